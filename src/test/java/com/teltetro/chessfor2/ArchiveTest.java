/*
 * Drives the archive screen under Robolectric against real .pgn files written into the app's PGN
 * folder, and checks what it lists, replays, renames, deletes and saves. Each test writes its
 * files with save before calling open, so the screen finds them when it is created. The helpers
 * read views by id, and selected reads the highlighted span of the PGN editor. The two names share
 * the text before their last dot pattern but differ after it, so both ordering and renaming can be
 * checked.
 */
package com.teltetro.chessfor2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltetro.engine.chess.ChessColor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {
    /**
     * Archive names without the .pgn suffix; NEW is expected first in the spinner, and a rename
     * replaces only what follows the last dot, turning the 2 of NEW into fools mate.
     */
    private static final String OLD = "2026.01.01 10:00.1";
    private static final String NEW = "2026.02.01 10:00.2";
    /**
     * Fool's mate with one tag, so after the last move black has mated and the position and
     * selection can be checked at Qh4#.
     */
    private static final String FOOLS_MATE = "[White \"Ann\"]\n\n1. f3 e5 2. g4 Qh4# 0-1";

    private final Phone phone = new Phone();
    /**
     * Resolved from the application before any screen starts, so files saved here are the ones the
     * archive screen lists.
     */
    private final File dir = Globals.getPGNDir(phone.app);
    private ActivityController<ActivityArchive> controller;
    private ActivityArchive activity;

    /**
     * Creates the folder on first use and adds the .pgn suffix; writing UTF-8 lets read give back
     * exactly the same text.
     */
    private void save(String name, String text) throws Exception {
        dir.mkdirs();
        Files.write(new File(dir, name + ".pgn").toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name + ".pgn").toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The controller is kept so tests can later pause and resume the screen.
     */
    private void open() {
        controller = phone.launch(ActivityArchive.class, null);
        activity = controller.get();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String info() {
        return ((TextView) view(R.id.info)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        phone.settle();
    }

    /**
     * The editor highlights the move shown on the board, so the selected span names the current
     * step.
     */
    private String selected() {
        EditText text = (EditText) view(R.id.pgn_text);
        return text.getText().toString().substring(text.getSelectionStart(), text.getSelectionEnd());
    }

    @Test
    public void replaysTheNewestGameStepByStep() throws Exception {
        save(OLD, "1. e4 *");
        save(NEW, FOOLS_MATE);
        // A file without the .pgn suffix; the count of 2 below shows the spinner leaves it out.
        new File(dir, "notes.txt").createNewFile();
        open();
        Spinner names = (Spinner) view(R.id.pgn_names);
        assertEquals(2, names.getCount());
        assertEquals(NEW, names.getItemAtPosition(0));
        assertEquals(OLD, names.getItemAtPosition(1));
        assertEquals(FOOLS_MATE, ((EditText) view(R.id.pgn_text)).getText().toString());
        // The newest game opens at its final position, white to move after Qh4, with the next
        // button hidden because no move follows.
        assertEquals("rnb1kbnr/pppp1ppp/8/4p3/6Pq/5P2/PPPPP2P/RNBQKBNR w KQkq - 1 3", info());
        assertEquals("Qh4#", selected());
        assertEquals(View.VISIBLE, view(R.id.chessboard).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.next_move).getVisibility());

        // One step back shows the position after 2. g4, with g3 as the en passant square and the
        // whole numbered move selected.
        click(R.id.prev_move);
        assertEquals("rnbqkbnr/pppp1ppp/8/4p3/6P1/5P2/PPPPP2P/RNBQKBNR b KQkq g3 0 2", info());
        assertEquals("2. g4", selected());
        assertEquals(View.VISIBLE, view(R.id.next_move).getVisibility());
        // Three more steps go back past 1... e5 and 1. f3 to the initial position, where prev is
        // hidden.
        for (int i = 0; i < 3; i++) {
            click(R.id.prev_move);
        }
        assertEquals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", info());
        assertEquals(View.INVISIBLE, view(R.id.prev_move).getVisibility());
        click(R.id.next_move);
        assertEquals("1. f3", selected());

        // Rotate flips the board so black is drawn at the bottom.
        ViewBoard board = (ViewBoard) view(R.id.chessboard);
        Phone.withText(activity, "Rotate").performClick();
        assertEquals(ChessColor.BLACK, board.getBottomColor());
    }

    /**
     * Presses a menu item by its label, then the positive button of the dialog it opened.
     */
    private void confirm(String button) {
        Phone.withText(activity, button).performClick();
        phone.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.settle();
    }

    @Test
    public void renameKeepsTheDatePrefixAndDeleteAsksFirst() throws Exception {
        save(OLD, "1. e4 *");
        save(NEW, FOOLS_MATE);
        open();
        Phone.withText(activity, "Rename").performClick();
        phone.settle();
        // The rename dialog offers only the part after the last dot, here 2.
        EditText name = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.commentary);
        assertEquals("2", name.getText().toString());
        name.setText("fools mate");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.settle();
        String renamed = "2026.02.01 10:00.fools mate";
        assertEquals(FOOLS_MATE, read(renamed));
        assertEquals(renamed, ((Spinner) view(R.id.pgn_names)).getSelectedItem());
        assertFalse(new File(dir, NEW + ".pgn").exists());

        // Delete only asks first: the file is still there while the question is open, so that
        // dialog is dismissed and confirm repeats the action.
        Phone.withText(activity, "Delete").performClick();
        phone.settle();
        assertTrue(new File(dir, renamed + ".pgn").exists());
        ShadowDialog.getLatestDialog().dismiss();
        confirm("Delete");
        assertFalse(new File(dir, renamed + ".pgn").exists());
        assertEquals(1, ((Spinner) view(R.id.pgn_names)).getCount());
        // With one game left the screen stays open; deleting the last one empties the folder and
        // closes the screen.
        assertFalse(activity.isFinishing());
        confirm("Delete");
        assertEquals(0, dir.listFiles().length);
        assertTrue(activity.isFinishing());
    }

    /**
     * Each edit is parsed at once: an illegal move and an unclosed comment put their messages in
     * the info line and hide the board and step buttons, valid text shows the board again, and
     * pausing writes the text to the file.
     */
    @Test
    public void editsAreSavedOnPauseAndErrorsShownInPlaceOfTheBoard() throws Exception {
        save(NEW, FOOLS_MATE);
        open();
        EditText text = (EditText) view(R.id.pgn_text);
        text.setText("1. e4 e5 2. Ke3 *");
        assertEquals("Move Ke3 cannot be played", info());
        assertEquals(View.INVISIBLE, view(R.id.chessboard).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.prev_move).getVisibility());
        text.setText("1. e4 e5 {open");
        assertEquals("PGN syntax error: non-PGN data", info());
        text.setText("1. d4 *");
        assertEquals(View.VISIBLE, view(R.id.chessboard).getVisibility());
        controller.pause();
        phone.settle();
        assertEquals("1. d4 *", read(NEW));
    }

    @Test
    public void leavingBeforeAChosenFileHasLoadedKeepsItsText() throws Exception {
        save(OLD, "1. e4 *");
        save(NEW, FOOLS_MATE);
        open();
        ((Spinner) view(R.id.pgn_names)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle(); // chosen; its text is not loaded yet
        // Choosing the other name does not load its text at once, so pausing here must leave that
        // file as it was, and resuming then shows its text in the editor.
        controller.pause();
        phone.settle();
        assertEquals("1. e4 *", read(OLD));
        controller.resume();
        phone.settle();
        assertEquals("1. e4 *", ((EditText) view(R.id.pgn_text)).getText().toString());
    }
}
