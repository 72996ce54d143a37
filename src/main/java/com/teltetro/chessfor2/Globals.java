/*
 * Holds app-wide helpers: Bluetooth identity values read from string resources, the game archive
 * folder, a lazily built table of piece bitmaps, and the user's last game options. Those options
 * are kept in memory and mirrored to private shared preferences. loadChessmenImages builds the
 * image table once, and later calls return that table. peekChessmenImages only returns the table
 * and never loads it. Game options are read from preferences on the first getGameOptions call and
 * replaced by setGameOptions, which updates the cached copy before saving.
 */
package com.teltetro.chessfor2;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.teltetro.engine.chess.ChessColor;
import com.teltetro.engine.chess.Chessman;
import com.teltetro.engine.chess.Clock;
import com.teltetro.engine.chess.Game;

import java.io.File;
import java.lang.reflect.Array;
import java.util.UUID;

class Globals {
	private static final String PREF = "global";

	private static final String PREF_USER_NAME = "prefUserName";
	private static final String PREF_GAME_TYPE = "prefGameType";
	private static final String PREF_COLOR_SELF = "prefColorSelf";
	private static final String PREF_TIME_SELF = "prefTimeSelf";
	private static final String PREF_TIME_OPPONENT = "prefTimeOpponent";

	static BluetoothAdapter getBT() {
		return BluetoothAdapter.getDefaultAdapter();
	}

	static String getBTName(Context ctx) {
		return ctx.getString(R.string.app_name);
	}

	static UUID getBTID(Context ctx) {
		// UUID.fromString throws IllegalArgumentException if the app_id string is not in UUID
		// form.
		return UUID.fromString(ctx.getString(R.string.app_id));
	}

	static File getPGNDir(Context ctx) {
		File root = ctx.getFilesDir();
		return new File(root, "game_archive");
	}

	/**
	 * Indexed as [color ordinal][piece type ordinal]. It is volatile so that a table published by
	 * one thread is seen whole by other threads.
	 */
	private static volatile Bitmap[][] m_chessmen;

	// Peek chessmen images, without loading them
	static Bitmap[][] peekChessmenImages() {
		return m_chessmen;
	}

	static Bitmap[][] loadChessmenImages(Context ctx) {
		if (m_chessmen == null) {
			Resources res = ctx.getResources();
			String pkgName = ctx.getPackageName();
			final String[] suffix = new String[] { "_w", "_b" };

			// Build array
			int[] dims = new int[] { ChessColor.values().length, Chessman.TypeCode.values().length };
			Bitmap[][] images = (Bitmap[][]) Array.newInstance(Bitmap.class, dims);

			// Load images
			for (ChessColor c : ChessColor.values()) {
				for (Chessman.TypeCode t : Chessman.TypeCode.values()) {
					// The drawable name is the lowercased type name plus the suffix at the color's
					// ordinal, so QUEEN with the ordinal-0 color gives queen_w. If no drawable has
					// that name, getIdentifier returns 0.
					String resName = t.name().toLowerCase() + suffix[c.ordinal()];
					int id = res.getIdentifier(resName, "drawable", pkgName);
					Bitmap bm = BitmapFactory.decodeResource(res, id);
					images[c.ordinal()][t.ordinal()] = bm;
				}
			}

			// Publish
			m_chessmen = images;
		}
		return m_chessmen;
	}

	static class GameOptions {
		final String m_userNameSelf;
		final Game.GameType m_gameType;
		final ChessColor m_colorSelf;
		final Clock.Preset m_timeSelf;
		final Clock.Preset m_timeOpponent;

		GameOptions(String nameSelf, Game.GameType gameType, ChessColor colorSelf, Clock.Preset timeSelf,
				Clock.Preset timeOpponent) {
			m_userNameSelf = nameSelf;
			m_gameType = gameType;
			m_colorSelf = colorSelf;
			m_timeSelf = timeSelf;
			m_timeOpponent = timeOpponent;
		}

		Clock.Preset getTimeOpponent() {
			// A null opponent preset means both sides use the self preset.
			return m_timeOpponent == null ? m_timeSelf : m_timeOpponent;
		}
	}

	// Maintain the game options entered by user from last sitting
	private static GameOptions m_gp;

	static GameOptions getGameOptions(Context ctx) {
		if (m_gp == null) {
			// Retrieve from app settings
			final String DEFAULT_GAME_TYPE_LABEL = Game.GameType.STANDARD.m_label;
			final int DEFAULT_TIME_SELF_IDX = Clock.Preset.TIME_UNLIMITED.ordinal();
			SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
			String nameSelf = sp.getString(PREF_USER_NAME, "Nameless");
			String gameTypeLabel = sp.getString(PREF_GAME_TYPE, DEFAULT_GAME_TYPE_LABEL);
			// Color and clock presets are stored as enum ordinals, with -1 meaning none, so
			// reordering those enums changes what saved values mean.
			int colorSelfIdx = sp.getInt(PREF_COLOR_SELF, -1);
			int timeSelfIdx = sp.getInt(PREF_TIME_SELF, DEFAULT_TIME_SELF_IDX);
			int timeOpponentIdx = sp.getInt(PREF_TIME_OPPONENT, -1);

			Game.GameType gameType = Game.GameType.fromLabel(gameTypeLabel);
			// A saved -1 maps back to null for the color and the opponent time, matching how
			// setGameOptions writes them.
			ChessColor colorSelf = colorSelfIdx < 0 ? null : ChessColor.values()[colorSelfIdx];
			Clock.Preset timeSelf = Clock.Preset.values()[timeSelfIdx];
			Clock.Preset timeOpponent = timeOpponentIdx < 0 ? null : Clock.Preset.values()[timeOpponentIdx];

			m_gp = new GameOptions(nameSelf, gameType, colorSelf, timeSelf, timeOpponent);
		}
		return m_gp;
	}

	static void setGameOptions(Context ctx, GameOptions gp) {
		// Maintain it
		m_gp = gp;

		// Save it
		int colorSelfIdx = (m_gp.m_colorSelf == null) ? -1 : m_gp.m_colorSelf.ordinal();
		int timeSelfIdx = m_gp.m_timeSelf.ordinal();
		int timeOpponentIdx = (m_gp.m_timeOpponent == null) ? -1 : m_gp.m_timeOpponent.ordinal();
		SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putString(PREF_USER_NAME, m_gp.m_userNameSelf);
		spe.putString(PREF_GAME_TYPE, m_gp.m_gameType.m_label);
		spe.putInt(PREF_COLOR_SELF, colorSelfIdx);
		spe.putInt(PREF_TIME_SELF, timeSelfIdx);
		spe.putInt(PREF_TIME_OPPONENT, timeOpponentIdx);
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// a write failure is not reported here.
		spe.apply(); // Asynchronous
	}
}
