/*
 * Runs a two-player Bluetooth chess game in a service that is both started and bound. A start
 * intent with the server action builds a server runnable; any other action builds a client
 * runnable for the given address. Either one runs on a single daemon thread and, once connected,
 * calls loopIO with the socket and the game. loopIO publishes the game, the local color and the
 * remote name, keeps the service in the foreground and announces the game by local broadcast. It
 * then pumps remote messages until the exit flag is set. Bound activities read the published state
 * through GameRetriever.
 */
package com.teltetro.chessfor2;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.teltetro.engine.chess.ChessColor;
import com.teltetro.engine.chess.Clock;
import com.teltetro.engine.chess.Game;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class ServiceGameBT extends Service {
	// Parameters for intents
	private static final String PARAM_SRV_MAC_ADDR = "com.teltetro.chessfor2.ActivityGameNet.PARAM_SRV_MAC_ADDR";
	static final String PARAM_ERR_MSG = "com.teltetro.chessfor2.ServiceGameBT.PARAM_ERR_MSG";
	static final String PARAM_OWNER_COLOR = "com.teltetro.chessfor2.ServiceGameBT.PARAM_OWNER_COLOR";
	static final String PARAM_GUEST_NAME = "com.teltetro.chessfor2.ServiceGameBT.PARAM_GUEST_NAME";

	// For intent that starts the service
	private static final String ACTION_START_SERVER = "com.teltetro.chessfor2.ServiceNet.ACTION_START_SERVER";
	private static final String ACTION_START_CLIENT = "com.teltetro.chessfor2.ServiceNet.ACTION_START_CLIENT";

	// For local broadcast messages
	static final String BROADCAST_NEW_GAME = "com.teltetro.chessfor2.ServiceGameBT.BORADCAST_NEW_GAME";
	static final String BROADCAST_NET_IO = "com.teltetro.chessfor2.ServiceGameBT.BROADCAST_NET_IO";

	private static final int FOREGROUND_NOTIFICATION_ID = 1;

	// Static helpers
	static void startServer(Context ctx) {
		Intent i = new Intent(ctx, ServiceGameBT.class);
		i.setAction(ACTION_START_SERVER);
		ctx.startService(i);
	}

	static void startClient(Context ctx, String srvMACAddr) {
		Intent i = new Intent(ctx, ServiceGameBT.class);
		i.setAction(ACTION_START_CLIENT);
		i.putExtra(PARAM_SRV_MAC_ADDR, srvMACAddr);
		ctx.startService(i);
	}

	static void stop(Context ctx) {
		Intent i = new Intent(ctx, ServiceGameBT.class);
		ctx.stopService(i);
	}

	private String m_rName;
	private Game m_game;
	private ChessColor m_lColor;
	private Thread m_thread;
	private ServiceGameBTServer m_server;
	private ServiceGameBTClient m_client;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Launch thread for establishing connection
		if (intent.getAction().equals(ACTION_START_SERVER)) {
			// Create thread
			m_server = new ServiceGameBTServer(this);
			m_thread = new Thread(m_server);
		} else {
			// Retrieve server address
			String srvAddr = intent.getStringExtra(PARAM_SRV_MAC_ADDR);

			// Create thread
			m_client = new ServiceGameBTClient(this, srvAddr);
			m_thread = new Thread(m_client);
		}
		// As a daemon, the thread does not keep the JVM alive. START_NOT_STICKY means the system
		// does not restart the service after killing it.
		m_thread.setDaemon(true);
		m_thread.start();
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// The exit request goes to whichever runnable was created. The join then waits at most 3
		// seconds, and an interrupt during that wait is ignored.
		if (m_server != null) {
			m_server.requestExit(m_thread);
		}
		if (m_client != null) {
			m_client.requestExit(m_thread);
		}
		if (m_thread != null) {
			try {
				m_thread.join(3000);
			} catch (InterruptedException e) {
			}
		}
	}

	// To let outsiders retrieve relevant components
	private final GameRetriever m_gameRetriever = new GameRetriever();

	@Override
	public IBinder onBind(Intent intent) {
		return m_gameRetriever;
	}

	/**
	 * Runs on the connection thread and blocks until isExit is set, then closes conn. Writes to
	 * the service fields, game tags and notification are posted to mainThread rather than done on
	 * this thread.
	 */
	void loopIO(AtomicBoolean isExit, final BluetoothSocket conn, final Handler mainThread, final Game game,
			final ChessColor lColor, final String lName, final String rName) {
		final Context ctx = getApplicationContext();

		mainThread.post(new Runnable() {
			@Override
			public void run() {
				// Update shared data
				m_game = game;
				m_lColor = lColor;
				m_rName = rName;

				// Update names on PGN tags
				m_game.m_board.m_pgn.m_tags.updateSTRPlayer(lColor, lName);
				m_game.m_board.m_pgn.m_tags.updateSTRPlayer(lColor.getOpposite(), rName);

				// Make a notification to user, who will be notified about the
				// ongoing connection when sent to background
				Intent i = new Intent(ctx, ActivityGame.class);
				i.putExtra(ActivityGame.EXTRA_GAME_MODE, ActivityGame.GameMode.NETWORK_BT);
				i.putExtra(ActivityGame.EXTRA_OWNER_COLOR, lColor);
				i.putExtra(ActivityGame.EXTRA_GUEST_NAME, rName);
				PendingIntent pi = PendingIntent.getActivity(ctx, 0, i, 0);
				Notification notification = new NotificationCompat.Builder(ctx).setSmallIcon(R.drawable.ic_stat_name)
						.setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.service_net_game))
						.setContentIntent(pi).build();
				// Going foreground shows the notification. Tapping it reopens ActivityGame in
				// Bluetooth mode with the same color and guest name; deleteGame removes it.
				startForeground(FOREGROUND_NOTIFICATION_ID, notification);

				// Broadcast the new game locally
				Intent bi = new Intent(BROADCAST_NEW_GAME);
				bi.putExtra(PARAM_OWNER_COLOR, lColor);
				bi.putExtra(PARAM_GUEST_NAME, rName);
				LocalBroadcastManager.getInstance(ctx).sendBroadcast(bi);
			}
		});

		// The proxy to remote player
		final ServiceGameBTProxy remotePlayer = new ServiceGameBTProxy(conn, lColor, game, mainThread, ctx);

		// IO loop, terminates when exit is requested
		while (!isExit.get()) {
			// Listen for remote player's message
			long tStart = System.currentTimeMillis();
			remotePlayer.rx();

			// It's possible the local clock hits 0 without any message coming in
			mainThread.post(new Runnable() {
				@Override
				public void run() {
					if (lColor == game.getGameCurrentPlayer()) {
						Clock clock = game.getGameClock(lColor);
						if (clock != null && clock.getTimeRemain() <= 0) {
							game.setGameOverTime();
						}
					}
				}
			});

			// At most 5 iterations per second
			long tEnd = System.currentTimeMillis();
			long tUsed = tEnd - tStart;
			// Pads each pass to 200 ms. If rx took 50 ms, the thread sleeps 150 ms; if it took 250
			// ms, tWait is -50 and there is no sleep.
			long tWait = 200 - tUsed;
			if (tWait > 0) {
				try {
					Thread.sleep(tWait);
				} catch (InterruptedException e) {
				}
			}
		}

		// Close socket
		try {
			conn.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Binder handed to bound clients. Its getters return what loopIO last published, which is null
	 * before a game starts or after deleteGame.
	 */
	class GameRetriever extends Binder {
		Game getGame() {
			return m_game;
		}

		ChessColor getLColor() {
			return m_lColor;
		}

		String getRName() {
			return m_rName;
		}

		void deleteGame() {
			stopForeground(true);
			m_game = null;
			m_lColor = null;
			m_rName = null;
		}
	}
}
