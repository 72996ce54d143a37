/*
 * Drives the start screen through the Phone harness: which play buttons are enabled, when the
 * archive button shows, and how the game options dialog saves its choices and starts a game. Each
 * test gets its own Phone, and a second Phone made inside one test clears Globals' cached options,
 * so it reads them back from the preferences the way a new process would. A click only records the
 * activity the app asks for; tests call settle() after clicks so posted work and dialog
 * transactions run, then read the recorded intent.
 */
package com.teltetro.chessfor2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.teltetro.engine.chess.Board;
import com.teltetro.engine.chess.ChessColor;
import com.teltetro.engine.chess.Clock;
import com.teltetro.engine.chess.Game;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    /**
     * JUnit builds a new test instance for each test method, so every test starts with its own
     * Phone and empty cached options.
     */
    private final Phone phone = new Phone();

    @Test
    public void startScreenOffersNewGamesAndOpensImportAndArchive() throws Exception {
        ActivityFirst first = phone.start(ActivityFirst.class, null);
        // On a fresh phone Continue is expected disabled, all three new-game buttons enabled and
        // the archive button hidden.
        assertFalse(first.findViewById(R.id.continue_game).isEnabled());
        assertTrue(first.findViewById(R.id.play_otb).isEnabled());
        assertTrue(first.findViewById(R.id.play_server).isEnabled());
        assertTrue(first.findViewById(R.id.play_client).isEnabled());
        assertEquals(View.INVISIBLE, first.findViewById(R.id.game_archive).getVisibility());

        // The button is found by its label, and only the recorded intent is checked;
        // ActivityImport itself is not started, since follow() is not called.
        Phone.withText(first, "Import PGN").performClick();
        assertEquals(ActivityImport.class.getName(),
                shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());

        // A file that does not end in .pgn must not reveal the archive, while one .pgn file must.
        // ActivityFirst is started again after each file change because the visibility is judged
        // when the screen is created.
        File dir = Globals.getPGNDir(first);
        dir.mkdirs();
        new File(dir, "notes.txt").createNewFile();
        assertEquals(View.INVISIBLE, phone.start(ActivityFirst.class, null)
                .findViewById(R.id.game_archive).getVisibility());
        new File(dir, "game.pgn").createNewFile();
        first = phone.start(ActivityFirst.class, null);
        assertEquals(View.VISIBLE, first.findViewById(R.id.game_archive).getVisibility());
        first.findViewById(R.id.game_archive).performClick();
        assertEquals(ActivityArchive.class.getName(),
                shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutBluetoothOnlyOverTheBoardIsOffered() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ActivityFirst first = phone.start(ActivityFirst.class, null);
        assertTrue(first.findViewById(R.id.play_otb).isEnabled());
        assertFalse(first.findViewById(R.id.play_server).isEnabled());
        assertFalse(first.findViewById(R.id.play_client).isEnabled());
    }

    /**
     * Clicks a play button and settles so the dialog's fragment transaction runs, then finds it by
     * its tag; if no dialog was shown this returns null and the caller's getView() throws.
     */
    private DlgGameOptions openOptions(ActivityFirst first, int button) {
        first.findViewById(button).performClick();
        phone.settle();
        return (DlgGameOptions) first.getSupportFragmentManager().findFragmentByTag("DlgGameOptions");
    }

    @Test
    public void gameOptionsAreSavedShownAgainAndStartTheGame() {
        ActivityFirst first = phone.start(ActivityFirst.class, null);
        // The defaults on a fresh phone are the name "Nameless", a random colour and one shared
        // clock, with the opponent's time spinner disabled while the shared clock is ticked.
        View dlg = openOptions(first, R.id.play_otb).getView();
        assertEquals("Nameless", ((EditText) dlg.findViewById(R.id.name_self)).getText().toString());
        assertTrue(((RadioButton) dlg.findViewById(R.id.play_as_random)).isChecked());
        assertTrue(((CheckBox) dlg.findViewById(R.id.same_clock)).isChecked());
        assertFalse(dlg.findViewById(R.id.time_opponent).isEnabled());

        ((EditText) dlg.findViewById(R.id.name_self)).setText("Ann");
        ((Spinner) dlg.findViewById(R.id.game_type)).setSelection(Game.GameType.KILLER.ordinal());
        ((RadioButton) dlg.findViewById(R.id.play_as_black)).setChecked(true);
        ((Spinner) dlg.findViewById(R.id.time_self)).setSelection(Clock.Preset.TIME_5.ordinal());
        // Unticking the shared clock enables the opponent's time, so each side can get its own
        // preset.
        dlg.findViewById(R.id.same_clock).performClick();
        assertTrue(dlg.findViewById(R.id.time_opponent).isEnabled());
        ((Spinner) dlg.findViewById(R.id.time_opponent)).setSelection(Clock.Preset.TIME_10.ordinal());
        dlg.findViewById(R.id.play).performClick();
        phone.settle();

        // The intent is only peeked so that follow() can still take it and start ActivityGame from
        // it.
        Intent intent = shadowOf(phone.app).peekNextStartedActivity();
        assertSame(ActivityGame.GameMode.OTB, intent.getSerializableExtra(ActivityGame.EXTRA_GAME_MODE));
        assertSame(ChessColor.BLACK, intent.getSerializableExtra(ActivityGame.EXTRA_OWNER_COLOR));
        ActivityGame game = (ActivityGame) phone.follow();
        // Only the first 40 characters of the Killer FEN are compared, so the fields after them
        // may differ from the start position.
        assertTrue(game.onGetGame().m_board.toString().startsWith(Board.FEN_KILLER.substring(0, 40)));
        // The owner plays Black, so Black gets the owner's preset: TIME_5 is 5 × 60000 = 300000 ms
        // exactly. White, the opponent, got TIME_10 and is only checked to be above nine minutes,
        // not to be exactly ten.
        assertEquals(5 * 60000, game.onGetGame().getGameClock(ChessColor.BLACK).getTimeRemain());
        assertTrue(game.onGetGame().getGameClock(ChessColor.WHITE).getTimeRemain() > 9 * 60000);

        // A new process reads the options back from the preferences.
        Phone later = new Phone();
        // Every choice made above, including the unticked shared clock and the separate opponent
        // time, must come back from the preferences.
        dlg = openOptions(later.start(ActivityFirst.class, null), R.id.play_otb).getView();
        assertEquals("Ann", ((EditText) dlg.findViewById(R.id.name_self)).getText().toString());
        assertSame(Game.GameType.KILLER, ((Spinner) dlg.findViewById(R.id.game_type)).getSelectedItem());
        assertTrue(((RadioButton) dlg.findViewById(R.id.play_as_black)).isChecked());
        assertSame(Clock.Preset.TIME_5, ((Spinner) dlg.findViewById(R.id.time_self)).getSelectedItem());
        assertFalse(((CheckBox) dlg.findViewById(R.id.same_clock)).isChecked());
        assertSame(Clock.Preset.TIME_10, ((Spinner) dlg.findViewById(R.id.time_opponent)).getSelectedItem());
    }

    @Test
    public void randomColourGivesWhiteOrBlackAndServerOptionsOpenTheServer() {
        ActivityFirst first = phone.start(ActivityFirst.class, null);
        // With the default random colour the started game must still get a concrete colour, White
        // or Black, not null.
        openOptions(first, R.id.play_otb).getView().findViewById(R.id.play).performClick();
        phone.settle();
        Object colour = shadowOf(phone.app).getNextStartedActivity()
                .getSerializableExtra(ActivityGame.EXTRA_OWNER_COLOR);
        assertTrue(colour == ChessColor.WHITE || colour == ChessColor.BLACK);

        openOptions(first, R.id.play_server).getView().findViewById(R.id.play).performClick();
        phone.settle();
        assertEquals(ActivityServer.class.getName(),
                shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());
        // The stored options keep the random choice as a null colour, even though each started
        // game is given a concrete one.
        assertNull(Globals.getGameOptions(first).m_colorSelf);
    }
}
