/*
 * Hosts a Bluetooth game on a background thread. run() fixes the local color (random when none is
 * set), builds the Game with clocks and waits for one client on an RFCOMM server socket. It then
 * swaps setup details with the client and hands the connection to ServiceGameBT.loopIO.
 * requestExit may be called from another thread: it sets the exit flag and closes both sockets so
 * a blocked accept or read fails. A failure before loopIO is reported as a BROADCAST_NEW_GAME
 * broadcast carrying the error text.
 */
package com.teltetro.chessfor2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.teltetro.engine.chess.ChessColor;
import com.teltetro.engine.chess.Game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("WeakerAccess")
class ServiceGameBTServer implements Runnable
{
	private final ServiceGameBT m_service;

	private final Handler m_mainThread;
	private final Globals.GameOptions m_gp;
	
	/**
	 * Checked after the server socket is created, to cover an exit requested before m_ss was
	 * assigned.
	 */
	private final AtomicBoolean m_isExit = new AtomicBoolean(false);
	private volatile BluetoothServerSocket m_ss;
	private volatile BluetoothSocket m_conn;

	ServiceGameBTServer(ServiceGameBT service)
	{
		m_service = service;
		// A Handler built with no arguments binds to the Looper of the constructing thread, which
		// is where game updates will be posted.
		m_mainThread = new Handler();
		m_gp = Globals.getGameOptions(m_service);
	}

	void requestExit(Thread bgRunner)
	{
		m_isExit.set(true);

		if (m_ss != null)
		{
			try
			{
				m_ss.close();
			}
			catch (IOException ignored) { }
		}

		if (m_conn != null)
		{
			try
			{
				m_conn.close();
			}
			catch (IOException ignored) { }
		}

		bgRunner.interrupt();
	}

	@Override
	public void run()
	{
		// Resolve local color (if random)
		ChessColor lColor;
		if (m_gp.m_colorSelf == null)
		{
			// nextInt(2) yields 0 or 1, an index into ChessColor.values().
			int cIdx = new Random().nextInt(2);
			lColor = ChessColor.values()[cIdx];
		}
		else
		{
			lColor = m_gp.m_colorSelf;
		}
		
		// Build game
		final Game game;
		if (lColor == ChessColor.WHITE)
		{
			// The clock arguments are ordered white then black, so the local player's clock goes
			// first only when the local color is WHITE.
			game = new Game(m_gp.m_gameType,
							m_gp.m_timeSelf.newClock(),
							m_gp.getTimeOpponent().newClock());
		}
		else
		{
			game = new Game(m_gp.m_gameType,
					m_gp.getTimeOpponent().newClock(),
					m_gp.m_timeSelf.newClock());
		}

		// Sync
		String rName;
		try
		{
			rName = waitForClient(lColor);
		}
		catch (IOException e)
		{
			Context ctx = m_service.getApplicationContext();
			String errMsg = e.getMessage();
			Intent bi = new Intent(ServiceGameBT.BROADCAST_NEW_GAME);
			bi.putExtra(ServiceGameBT.PARAM_ERR_MSG, errMsg);
			LocalBroadcastManager.getInstance(ctx).sendBroadcast(bi);
			return;
		}
		
		m_service.loopIO(m_isExit, m_conn, m_mainThread, game, lColor, m_gp.m_userNameSelf, rName);
	}

	private String waitForClient(ChessColor lColor) throws IOException
	{
		// Setup server socket
		BluetoothAdapter BT = Globals.getBT();
		String BTName = Globals.getBTName(m_service.getApplicationContext());
		UUID BTID = Globals.getBTID(m_service.getApplicationContext());
		// If requestExit ran before this assignment it saw a null m_ss, so the flag check below
		// closes the socket and stops here.
		m_ss = BT.listenUsingInsecureRfcommWithServiceRecord(BTName, BTID);
		
		if (m_isExit.get())
		{
			try
			{
				m_ss.close();
			}
			catch (IOException ignored) { }
			
			throw new IOException("User request server exit");
		}
		
		// Wait for client
		try
		{
			// Blocks until one client connects; the finally closes the listener, so no second
			// client is accepted.
			m_conn = m_ss.accept();
		}
		finally
		{
			try
			{
				m_ss.close();
			}
			catch (IOException ignored) { }
		}

		// Read client info & send server info
		String rName; // m_conn already connected, throw IOException after closing
		try
		{
			// Handshake order is fixed: server name, game type, server color, server time,
			// opponent time, then the client's name is read. The client must read and write in the
			// same order.
			DataOutputStream dos = new DataOutputStream(m_conn.getOutputStream());
			dos.writeUTF(m_gp.m_userNameSelf);
			dos.writeUTF(m_gp.m_gameType.m_label);
			dos.writeUTF(lColor.m_label);
			dos.writeUTF(m_gp.m_timeSelf.m_label);
			dos.writeUTF(m_gp.getTimeOpponent().m_label);
			dos.flush();

			DataInputStream dis = new DataInputStream(m_conn.getInputStream());
			rName = dis.readUTF();
		}
		catch (IOException e)
		{
			try
			{
				m_conn.close();
			}
			catch (IOException ignored) { }
			
			throw e;
		}

		return rName;
	}
}
