/*
 * Relays a chess game between the local Game and a remote peer over a Bluetooth socket. rx()
 * decodes incoming messages, each an int type followed by that type's fields, and posts every
 * resulting Game change to the main-thread Handler. In the other direction, the Game callbacks
 * registered in the constructor write the local player's moves, undos and game over to the socket.
 * Enums travel as ordinals, so both ends need the same enum order. Any IOException on either side
 * closes the socket, nulls m_conn and broadcasts BROADCAST_NET_IO with the error text.
 */
package com.teltetro.chessfor2;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.teltetro.engine.chess.ChessColor;
import com.teltetro.engine.chess.Chessman;
import com.teltetro.engine.chess.Clock;
import com.teltetro.engine.chess.Game;
import com.teltetro.engine.chess.Location;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

@SuppressWarnings("WeakerAccess")
class ServiceGameBTProxy implements Game.GameCB
{
	/**
	 * Message type tags written as the first int of every message; the fields that follow each tag
	 * are fixed by the matching rx and on methods.
	 */
	private final static int MSG_TYPE_MOVE_BEGIN = 1;
	private final static int MSG_TYPE_MOVE_END = 2;
	private final static int MSG_TYPE_GAME_OVER = 3;
	private final static int MSG_TYPE_UNDO = 4;
	
	/**
	 * Becomes null after the first I/O failure and stays null; volatile because rx() and the Game
	 * callbacks may run on different threads.
	 */
	private volatile BluetoothSocket m_conn;
	private final ChessColor m_lColor;
	private final Game m_game;
	private final Handler m_mainThread;
	private final Context m_ctx;
	
 	ServiceGameBTProxy(BluetoothSocket conn, ChessColor lColor, Game game, Handler mainThread, Context ctx)
	{
		m_conn = conn;
		m_lColor = lColor;
		m_game = game;
		m_mainThread = mainThread;
		m_ctx = ctx;
		
		m_game.addCB(this);
	}

	/**
	 * Reads messages only while available() reports buffered bytes, so it returns instead of
	 * waiting for the next message and must be called repeatedly. Once a type int is read, the
	 * field reads block until that message's remaining bytes arrive.
	 */
	void rx()
	{
		try
		{
			if (m_conn == null)
			{
				throw new IOException("Disconnected");
			}

			DataInputStream dis = new DataInputStream(m_conn.getInputStream());
			while (dis.available() > 0)
			{
				int msgType = dis.readInt();
				switch (msgType)
				{
				case MSG_TYPE_MOVE_BEGIN:
					rxMoveBegin(dis);
					break;

				case MSG_TYPE_MOVE_END:
					rxMoveEnd(dis);
					break;

				case MSG_TYPE_GAME_OVER:
					rxGameOver(dis);
					break;

				case MSG_TYPE_UNDO:
					rxUndo();
					break;

				// An unknown tag leaves the field length unknown, so the stream cannot be
				// resynchronized and the link is dropped through the catch below.
				default:
					String msg = "Unknown message type " + msgType;
					throw new IOException(msg);
				}
			}
		}
		catch (IOException e)
		{
			if (m_conn != null)
			{
				try
				{
					m_conn.close();
				}
				catch (IOException ignored) { }
			}
			m_conn = null;

			String errMsg = e.getMessage();
			Intent bi = new Intent(ServiceGameBT.BROADCAST_NET_IO);
			bi.putExtra(ServiceGameBT.PARAM_ERR_MSG, errMsg);
			LocalBroadcastManager.getInstance(m_ctx).sendBroadcast(bi);
		}
	}
	
	/**
	 * Body is one int, the ordinal of the player whose turn starts.
	 */
	private void rxMoveBegin(DataInputStream dis) throws IOException
	{
		final int cIdx = dis.readInt();

		final ChessColor player = valueAt(ChessColor.values(), cIdx);
		
		// Marshal back to main thread
		m_mainThread.post(new Runnable()
		{
			@Override
			public void run()
			{
				m_game.moveBegin(player);
			}
		});
	}

	/**
	 * Fields are read in the order onMoveEnd writes them: from, to, draw flag, promotion ordinal,
	 * remaining time in the clock's units.
	 */
	private void rxMoveEnd(DataInputStream dis) throws IOException
	{
		final int fromIdx = dis.readInt();
		final int toIdx = dis.readInt();
		final boolean isDrawOffered = dis.readBoolean();
		final int promoIdx = dis.readInt();
		final long tRemain = dis.readLong();
		
		final Location from = valueAt(Location.values(), fromIdx);
		final Location to = valueAt(Location.values(), toIdx);
		final Chessman.TypeCode promo = valueAt(Chessman.TypeCode.values(), promoIdx);

		// Marshal back to main thread
		m_mainThread.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Set before moveEnd so that a pawn reaching the last rank is promoted to the
				// remote player's choice. A move without promotion arrives as ordinal 0, because
				// onMoveEnd writes 0 for a null type.
				m_game.m_board.setPromotionType(promo);
				Game.GameOverReason reason = m_game.moveEnd(from, to, isDrawOffered);
				
				// The remote player is the opposite of the local color; their clock is overwritten
				// with the time the remote device reported.
				Clock c = m_game.getGameClock(m_lColor.getOpposite());
				if (c != null)
				{
					c.setTimeRemain(tRemain);
				}
				
				// A null reason means the game goes on, so the turn passes to the local player.
				if (reason == null)
				{
					m_game.moveBegin(m_lColor);
				}
			}
		});
	}

	private void rxGameOver(DataInputStream dis) throws IOException
	{
		final int reasonIdx = dis.readInt();
		final Game.GameOverReason reason = valueAt(Game.GameOverReason.values(), reasonIdx);

		// Marshal back to main thread
		m_mainThread.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Skipped if the game already ended locally, so a game over seen on both devices
				// is applied once. Reason values not listed in the switch change nothing here.
				if (m_game.getGameOverReason() == null)
				{
					switch (reason)
					{
					case DRAW_50_MOVE:
						m_game.setGameOverDraw(Game.GameOverReason.DRAW_50_MOVE);
						break;
					
					case DRAW_3_REPEAT:
						m_game.setGameOverDraw(Game.GameOverReason.DRAW_3_REPEAT);
						break;

					case DRAW_AGREEMENT:
						m_game.setGameOverDraw(Game.GameOverReason.DRAW_AGREEMENT);
						break;

					case TIME:
						m_game.setGameOverTime();
						break;

					case RESIGN:
						m_game.setGameOverResign();
						break;
					}
				}
			}
		});
	}

	/**
	 * Turns an out-of-range ordinal into an IOException so bad input takes the disconnect path in
	 * rx(). Example: with 2 values, idx 2 or -1 throws and idx 1 returns values[1].
	 */
	private static <T> T valueAt(T[] values, int idx) throws IOException
	{
		if (idx < 0 || idx >= values.length)
		{
			throw new IOException("Invalid index " + idx);
		}
		return values[idx];
	}

	private void rxUndo() throws IOException
	{
		// Marshal back to main thread
		m_mainThread.post(new Runnable()
		{
			@Override
			public void run()
			{
				// undo() returns the player now to move; only the local player's turn is started
				// here.
				ChessColor playerUp = m_game.undo();
				if (playerUp == m_lColor)
				{
					m_game.moveBegin(playerUp);
				}
			}
		});
	}

	/**
	 * Fires for both players' turns; the check below keeps the remote player's turns from being
	 * sent back to them.
	 */
	@Override
	public void onMoveBegin(Game game)
	{
		// Only send message if it's local player's turn
		if (m_game.getGameCurrentPlayer() ==  m_lColor)
		{
			try
			{
				// After a disconnect, each later callback reports the error again, as rx() does.
				if (m_conn == null)
				{
					throw new IOException("Disconnected");
				}
				DataOutputStream dos = new DataOutputStream(m_conn.getOutputStream());
				dos.writeInt(MSG_TYPE_MOVE_BEGIN);
				dos.writeInt(m_game.getGameCurrentPlayer().ordinal());
				dos.flush();
			}
			catch (IOException e)
			{
				if (m_conn != null)
				{
					try
					{
						m_conn.close();
					}
					catch (IOException ignored) { }
				}

				m_conn = null;

				String errMsg = e.getMessage();
				Intent bi = new Intent(ServiceGameBT.BROADCAST_NET_IO);
				bi.putExtra(ServiceGameBT.PARAM_ERR_MSG, errMsg);
				LocalBroadcastManager.getInstance(m_ctx).sendBroadcast(bi);
			}
		}
	}

	@Override
	public void onMoveEnd(Game game, Location from, Location to)
	{
		// Only send message if it's local player's move
		if (m_game.m_board.get(to).m_color == m_lColor)
		{
			int fromIdx = from.ordinal();
			int toIdx = to.ordinal();
			boolean isDrawOffered = m_game.isDrawOffered();
			Chessman.TypeCode promo = m_game.m_board.getPromotionType();
			// A null promotion type is sent as 0 and an absent clock as time 0, so the message
			// always has the same size.
			int promoIdx = promo == null ? 0 : promo.ordinal();
			Clock lClock = m_game.getGameClock(m_lColor);
			long tRemain = lClock == null ? 0 : lClock.getTimeRemain();
			
			try
			{
				// After a disconnect, each later callback reports the error again, as rx() does.
				if (m_conn == null)
				{
					throw new IOException("Disconnected");
				}
				DataOutputStream dos = new DataOutputStream(m_conn.getOutputStream());
				dos.writeInt(MSG_TYPE_MOVE_END);
				dos.writeInt(fromIdx);
				dos.writeInt(toIdx);
				dos.writeBoolean(isDrawOffered);
				dos.writeInt(promoIdx);
				dos.writeLong(tRemain);
				dos.flush();
			}
			catch (IOException e)
			{
				if (m_conn != null)
				{
					try
					{
						m_conn.close();
					}
					catch (IOException ignored) { }
				}

				m_conn = null;

				String errMsg = e.getMessage();
				Intent bi = new Intent(ServiceGameBT.BROADCAST_NET_IO);
				bi.putExtra(ServiceGameBT.PARAM_ERR_MSG, errMsg);
				LocalBroadcastManager.getInstance(m_ctx).sendBroadcast(bi);
			}
		}
	}

	/**
	 * Sends for every game over, including ones applied by rxGameOver; the receiver ignores a
	 * reason when its game is already over.
	 */
	@Override
	public void onGameOver(Game game)
	{
		Game.GameOverReason reason = game.getGameOverReason();
		try
		{
			// After a disconnect, each later callback reports the error again, as rx() does.
			if (m_conn == null)
			{
				throw new IOException("Disconnected");
			}
			DataOutputStream dos = new DataOutputStream(m_conn.getOutputStream());
			dos.writeInt(MSG_TYPE_GAME_OVER);
			dos.writeInt(reason.ordinal());
		}
		catch (IOException e)
		{
			if (m_conn != null)
			{
				try
				{
					m_conn.close();
				}
				catch (IOException ignored) { }
			}

			m_conn = null;

			String errMsg = e.getMessage();
			Intent bi = new Intent(ServiceGameBT.BROADCAST_NET_IO);
			bi.putExtra(ServiceGameBT.PARAM_ERR_MSG, errMsg);
			LocalBroadcastManager.getInstance(m_ctx).sendBroadcast(bi);
		}
	}

	@Override
	public void onUndo(Game game, ChessColor playerUp, ChessColor initiator)
	{
		if (initiator == m_lColor) // Local player won't get a beginMove cb, so let remote player know
		{
			try
			{
				// After a disconnect, each later callback reports the error again, as rx() does.
				if (m_conn == null)
				{
					throw new IOException("Disconnected");
				}
				// The message has no body; the receiver calls undo() on its own Game.
				DataOutputStream dos = new DataOutputStream(m_conn.getOutputStream());
				dos.writeInt(MSG_TYPE_UNDO);
			}
			catch (IOException e)
			{
				if (m_conn != null)
				{
					try
					{
						m_conn.close();
					}
					catch (IOException ignored) { }
				}

				m_conn = null;

				String errMsg = e.getMessage();
				Intent bi = new Intent(ServiceGameBT.BROADCAST_NET_IO);
				bi.putExtra(ServiceGameBT.PARAM_ERR_MSG, errMsg);
				LocalBroadcastManager.getInstance(m_ctx).sendBroadcast(bi);
			}
		}
	}
}
