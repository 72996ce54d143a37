/*
 * Runs file and image loading off the calling thread through an IntentService. Each static
 * startAction method optionally registers a receiver for its action, tags the request with a fresh
 * id and starts the service. onHandleIntent does the work on the service's worker thread and then
 * broadcasts a local Intent with the same action, the request id and PARAM_ERR_MSG on failure. A
 * receiver gets every result for its action, so PARAM_ID tells requests apart.
 */
package com.teltetro.chessfor2;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ServiceIO extends IntentService
{
	static final String ACTION_LOAD_PGN = "com.teltetro.chessfor2.ServiceIO.ACTION_LOAD_PGN";
	static final String ACTION_SAVE_PGN = "com.teltetro.chessfor2.ServiceIO.ACTION_SAVE_PGN";
	static final String ACTION_LOAD_CHESSMEN = "com.teltetro.chessfor2.ServiceIO.ACTION_LOAD_CHESSMEN";
	static final String PARAM_PGN = "com.teltetro.chessfor2.ServiceIO.PARAM_PGN";
	static final String PARAM_FILE = "com.teltetro.chessfor2.ServiceIO.PARAM_FILE";
	static final String PARAM_ERR_MSG = "com.teltetro.chessfor2.ServiceIO.PARAM_ERR_MSG";
	static final String PARAM_ID = "com.teltetro.chessfor2.ServiceIO.PARAM_ID";

	/**
	 * Starts at 1, so no request gets 0, the value onHandleIntent falls back to when PARAM_ID is
	 * absent.
	 */
	private static int m_nextID = 1;
	private static final Charset ENCODING = Charset.forName("UTF-8");

	public ServiceIO()
	{
		super("ServiceIO");
	}

	/**
	 * Returns the request id that the result broadcast will carry. On success the broadcast also
	 * holds the file text under PARAM_PGN and the file under PARAM_FILE.
	 */
	public static int startActionLoadPGN(Context ctx, File pgnFile, BroadcastReceiver recv)
	{
		final int id = m_nextID++;

		if (recv != null)
		{
			IntentFilter f = new IntentFilter(ACTION_LOAD_PGN);
			LocalBroadcastManager.getInstance(ctx).registerReceiver(recv, f);
		}
		
		Intent intent = new Intent(ctx, ServiceIO.class);
		intent.setAction(ACTION_LOAD_PGN);
		intent.putExtra(PARAM_ID, id);
		intent.putExtra(PARAM_FILE, pgnFile);
		ctx.startService(intent);
		return id;
	}

	/**
	 * A null pgnFile makes the service create a new, uniquely named file in the PGN directory.
	 */
	public static int startActionSavePGN(Context ctx, String pgnText, File pgnFile, BroadcastReceiver recv)
	{
		final int id = m_nextID++;

		if (recv != null)
		{
			IntentFilter f = new IntentFilter(ACTION_SAVE_PGN);
			LocalBroadcastManager.getInstance(ctx).registerReceiver(recv, f);
		}

		Intent intent = new Intent(ctx, ServiceIO.class);
		intent.setAction(ACTION_SAVE_PGN);
		intent.putExtra(PARAM_ID, id);
		intent.putExtra(PARAM_PGN, pgnText);
		intent.putExtra(PARAM_FILE, pgnFile);
		ctx.startService(intent);
		return id;
	}
	
	public static int startActionLoadChessmen(Context ctx, BroadcastReceiver recv)
	{
		final int id = m_nextID++;

		if (recv != null)
		{
			IntentFilter f = new IntentFilter(ACTION_LOAD_CHESSMEN);
			LocalBroadcastManager.getInstance(ctx).registerReceiver(recv, f);
		}
		
		Intent intent = new Intent(ctx, ServiceIO.class);
		intent.setAction(ACTION_LOAD_CHESSMEN);
		intent.putExtra(PARAM_ID, id);
		ctx.startService(intent);
		return id;
	}
	
	/**
	 * Every action other than the two PGN actions is handled as a chessmen load. A result is
	 * broadcast in all cases, with PARAM_ERR_MSG added only on failure.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final int id = intent.getIntExtra(PARAM_ID, 0);
			String action = intent.getAction();
			Intent bi = new Intent();
			bi.setAction(action);
			if (ACTION_LOAD_PGN.equals(action))
			{
				File pgnFile = (File)intent.getSerializableExtra(PARAM_FILE);
				String errMsg = handleActionLoadPGN(pgnFile, bi);
				if (errMsg != null)
				{
					bi.putExtra(PARAM_ERR_MSG, errMsg);
				}
			}
			else if (ACTION_SAVE_PGN.equals(action))
			{
				String errMsg = null;
				File pgnFile = (File)intent.getSerializableExtra(PARAM_FILE);
				if (pgnFile == null) // Auto file name
				{
					File dir = Globals.getPGNDir(this);
					dir.mkdirs();
					// The name prefix is the current date and time ending in a dot; createTempFile
					// adds generated characters after it and ".pgn" after those, so repeated saves
					// get distinct files.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm.", Locale.US);
					String s = sdf.format(new Date());
					try
					{
						pgnFile = File.createTempFile(s, ".pgn", dir);
					}
					catch (IOException e)
					{
						errMsg = e.getMessage();
					}
				}
				
				if (errMsg == null)
				{
					String pgnText = intent.getStringExtra(PARAM_PGN);
					errMsg = handleActionSavePGN(pgnText, pgnFile);
				}

				if (errMsg != null)
				{
					bi.putExtra(PARAM_ERR_MSG, errMsg);
				}
			}
			else
			{
                handleActionLoadChessmen();
			}
			bi.putExtra(PARAM_ID, id);
			LocalBroadcastManager.getInstance(this).sendBroadcast(bi);
        }
	}

	private void handleActionLoadChessmen()
	{
		Globals.loadChessmenImages(this);
	}

	/**
	 * Returns null on success or the exception message on failure; the text is encoded as UTF-8
	 * and the stream is closed whether or not the write worked.
	 */
	private String handleActionSavePGN(String text, File f)
	{
		OutputStream os;
		try
		{
			os = new FileOutputStream(f);
		}
		catch (IOException e)
		{
			return e.getMessage();
		}
		
		try
		{
			byte[] pgnText = text.getBytes(ENCODING);
			os.write(pgnText);
		}
		catch (IOException e)
		{
			return e.getMessage();
		}
		finally
		{
			try
			{
				os.close();
			}
			catch (IOException ignored) { }
		}
		
		return null;
	}

	/**
	 * Reads in 1000-byte chunks until read() returns -1, then decodes the bytes as UTF-8 and puts
	 * the text and file into the result Intent. Returns null on success or the exception message,
	 * in which case bi is left without PGN data.
	 */
	private String handleActionLoadPGN(File f, Intent bi)
	{
		InputStream is;
		try
		{
			is = new FileInputStream(f);
		}
		catch (IOException e)
		{
			return e.getMessage();
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try
		{
			byte[] buf = new byte[1000];
			while (true)
			{
				int bytesRead = is.read(buf);
				if (bytesRead < 0)
				{
					break;
				}
				bos.write(buf, 0, bytesRead);
			}
		}
		catch (IOException e)
		{
			return e.getMessage();
		}
		finally
		{
			try
			{
				is.close();
			}
			catch (IOException ignored) { }
			
			try
			{
				bos.close();
			}
			catch (IOException ignored) { }
		}

		String pgnText = new String(bos.toByteArray(), ENCODING);
		bi.putExtra(PARAM_PGN, pgnText);
		bi.putExtra(PARAM_FILE, f);
		return null;
	}
}
