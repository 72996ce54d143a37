package com.teltetro.chessfor2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.teltetro.engine.chess.ChessColor;
import com.teltetro.engine.chess.Clock;
import com.teltetro.engine.chess.Game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Client side of a Bluetooth game: connects to the given server address, exchanges names and
 * settings, then hands over to the service's IO loop.
 */
class ServiceGameBTClient implements Runnable {
	private final ServiceGameBT m_service;
	private final AtomicBoolean m_isExit;
	private final Handler m_mainThread;
	private final Globals.GameOptions m_gp;
	private final String m_srvAddr;

	/**
	 * Volatile because requestExit closes the socket from another thread while run may be blocked
	 * on it.
	 */
	private volatile BluetoothSocket m_conn;
	private String m_rName;

	private Game m_game;
	private ChessColor m_lColor;

	ServiceGameBTClient(ServiceGameBT service, String srvMACAddr) {
		m_isExit = new AtomicBoolean(false);
		m_service = service;
		m_srvAddr = srvMACAddr;
		// The Handler binds to the looper of the constructing thread; onStartCommand, which
		// creates this object, runs on the main thread.
		m_mainThread = new Handler();
		m_gp = Globals.getGameOptions(m_service);
	}

	void requestExit(Thread bgRunner) {
		// Used by the service to terminate this thread
		m_isExit.set(true);
		if (m_conn != null) {
			try {
				m_conn.close();
			} catch (IOException e) {
				// Nothing
			}
		}
		bgRunner.interrupt();
	}

	@Override
	public void run() {
		try {
			// On failure the error goes out as a new-game broadcast with an error extra, and the
			// IO loop is never entered.
			connectToServer();
		} catch (IOException e) {
			// Report error
			Context ctx = m_service.getApplicationContext();
			String errMsg = e.getMessage();
			Intent bi = new Intent(ServiceGameBT.BROADCAST_NEW_GAME);
			bi.putExtra(ServiceGameBT.PARAM_ERR_MSG, errMsg);
			LocalBroadcastManager.getInstance(ctx).sendBroadcast(bi);
			// Exit, do not go to IO
			return;
		}

		// Loop IO
		m_service.loopIO(m_isExit, m_conn, m_mainThread, m_game, m_lColor, m_gp.m_userNameSelf, m_rName);
	}

	private void connectToServer() throws IOException {
		// Connect to remote server
		BluetoothAdapter adapter = Globals.getBT();
		BluetoothDevice device = adapter.getRemoteDevice(m_srvAddr);
		UUID btId = Globals.getBTID(m_service.getApplicationContext());
		m_conn = device.createInsecureRfcommSocketToServiceRecord(btId);
		try {
			// Discovery is cancelled first because an ongoing discovery slows down a connection
			// attempt.
			adapter.cancelDiscovery();
			m_conn.connect();
		} catch (IOException e) {
			// Make sure to close the socket
			try {
				m_conn.close();
			} catch (IOException e2) {
				// Nothing
			}
			// Re-throw
			throw e;
		}

		// Negotiate for opponent name, color, time
		Game.GameType type;
		Clock.Preset rClock, lClock;
		try {
			// Client talks first
			DataOutputStream dos = new DataOutputStream(m_conn.getOutputStream());
			dos.writeUTF(m_gp.m_userNameSelf);
			dos.flush();
			DataInputStream dis = new DataInputStream(m_conn.getInputStream());
			m_rName = dis.readUTF();
			String gameTypeLabel = dis.readUTF();
			String rColorLabel = dis.readUTF();
			String rClockLabel = dis.readUTF();
			String lClockLabel = dis.readUTF();
			type = Game.GameType.fromLabel(gameTypeLabel);
			// The server sends its own color, so the local color is the opposite.
			m_lColor = ChessColor.fromLabel(rColorLabel).getOpposite();
			rClock = Clock.Preset.fromLabel(rClockLabel);
			lClock = Clock.Preset.fromLabel(lClockLabel);

			// Create the game, with the white clock first. An unknown type or clock label fails
			// here.
			m_game = (m_lColor == ChessColor.WHITE) ? new Game(type, lClock.newClock(), rClock.newClock()) : new Game(type,
					rClock.newClock(), lClock.newClock());
		} catch (IOException e) {
			// Close the socket
			try {
				m_conn.close();
			} catch (IOException e2) {
			}
			// Re-throw
			throw e;
		} catch (NullPointerException e) {
			// Labels not understood by this version; the socket is closed as for an IO error
			try {
				m_conn.close();
			} catch (IOException e2) {
			}
			throw new IOException("Incompatible versions on devices");
		}
	}
}
