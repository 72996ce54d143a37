/*
 * Plays over-the-board games on one device by touching the drawn board at each square's pixels,
 * then checks the game state, the two player panels and the archived PGN. start opens the game
 * screen with an owner colour and a guest name and returns the game it runs. touch and centre turn
 * a square into view coordinates for either orientation, and the Bluetooth tests reuse them.
 * Panels are fragments found by id, so a test can see which panel kind is shown and press its
 * buttons.
 */
package com.teltetro.chessfor2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltetro.engine.chess.Board;
import com.teltetro.engine.chess.ChessColor;
import com.teltetro.engine.chess.Clock;
import com.teltetro.engine.chess.Game;
import com.teltetro.engine.chess.Knight;
import com.teltetro.engine.chess.Location;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OTBGameTest {
    private final Phone phone = new Phone();
    private ActivityGame activity;
    private ViewBoard board;

    /**
     * The owner's colour decides which side is drawn at the bottom.
     */
    private Game start(ChessColor owner) {
        Intent intent = new Intent(phone.app, ActivityGame.class)
                .putExtra(ActivityGame.EXTRA_GAME_MODE, ActivityGame.GameMode.OTB)
                .putExtra(ActivityGame.EXTRA_OWNER_COLOR, owner)
                .putExtra(ActivityGame.EXTRA_GUEST_NAME, "Guest");
        activity = phone.start(ActivityGame.class, intent);
        board = activity.findViewById(R.id.chessboard);
        return activity.onGetGame();
    }

    /** Touches the square as a finger would, at its pixels on the board. */
    static void touch(ViewBoard board, int action, String square) {
        // The event has down time, event time and meta state all 0, and is sent to the board as a
        // finger at that point.
        float[] xy = centre(board, square);
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xy[0], xy[1], 0));
    }

    /** The pixel at the centre of the square on the board. */
    static float[] centre(ViewBoard board, String square) {
        Location loc = Location.getLoc(square);
        int file = loc.getFile();
        int rank = loc.getRank();
        // With black at the bottom the board is turned half round, so file and rank are both
        // mirrored: e2, file 4 and rank 1, is drawn at file 3, rank 6.
        if (board.getBottomColor() == ChessColor.BLACK) {
            file = 7 - file;
            rank = 7 - rank;
        }
        // The board is a square of the shorter side centred in the view, and y counts up from that
        // square's bottom edge because rank 0 is at the bottom. For an 800 by 1000 view, e2 is at
        // x = 4.5 * 100 = 450 and y = 900 - 1.5 * 100 = 750; size / 8 is integer division.
        int size = Math.min(board.getWidth(), board.getHeight());
        float square8 = size / 8;
        float x = (board.getWidth() - size) / 2 + (file + 0.5f) * square8;
        float y = (board.getHeight() + size) / 2 - (rank + 0.5f) * square8;
        return new float[] { x, y };
    }

    /** Drags a piece, e.g. "e2e4". */
    void drag(String... moves) {
        // Each move is down on the first square, move and up on the second, then settle, so moves
        // are played one after another.
        for (String move : moves) {
            touch(board, MotionEvent.ACTION_DOWN, move.substring(0, 2));
            touch(board, MotionEvent.ACTION_MOVE, move.substring(2, 4));
            touch(board, MotionEvent.ACTION_UP, move.substring(2, 4));
            phone.settle();
        }
    }

    /**
     * Two taps, on e7 then e5, play the same move as a drag.
     */
    private void tap(String square) {
        touch(board, MotionEvent.ACTION_DOWN, square);
        touch(board, MotionEvent.ACTION_UP, square);
        phone.settle();
    }

    private Fragment panel(int id) {
        return activity.getSupportFragmentManager().findFragmentById(id);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The resource id the turn indicator was created from, indicator_go or indicator_stop.
     */
    private static int turn(View panel) {
        return shadowOf(((ImageView) panel.findViewById(R.id.turn)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Expects exactly one .pgn file in the folder and returns its text.
     */
    private static String archived(File dir) throws Exception {
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".pgn"));
        return new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void foolsMateByDragAndTapsIsShownAndArchived() throws Exception {
        Game game = start(ChessColor.WHITE);
        assertTrue(board.getWidth() > 0);
        // No owner name was set, so Nameless is shown, and with no time limit the clock reads
        // --:--.
        assertEquals("Nameless", text(R.id.owner_info));
        assertEquals("Guest", text(R.id.guest_info));

        View ownerPanel = panel(R.id.owner_panel).getView();
        View guestPanel = panel(R.id.guest_panel).getView();
        assertEquals(R.drawable.indicator_go,
                turn(ownerPanel));
        assertEquals(R.drawable.indicator_stop,
                turn(guestPanel));
        assertEquals("--:--", ((TextView) ownerPanel.findViewById(R.id.clock)).getText().toString());

        drag("f2f3");
        assertNull(game.m_board.get(Location.F2));
        assertSame(ChessColor.BLACK, game.getGameCurrentPlayer());
        assertEquals(R.drawable.indicator_go,
                turn(guestPanel));
        drag("e7e4");   // refused: not a pawn's move
        assertNotNull(game.m_board.get(Location.E7));
        // Selecting e7 and then tapping e5 plays the pawn move the drag was refused.
        tap("e7");
        tap("e5");
        // g2g4 and d8h4 mate: both panels show the result and one archive file holds the score.
        drag("g2g4", "d8h4");

        assertSame(Game.GameOverReason.CHECKMATE, game.getGameOverReason());
        assertEquals("Black wins", text(R.id.owner_info));
        assertEquals("Black wins", text(R.id.guest_info));
        String pgn = archived(Globals.getPGNDir(activity));
        assertTrue(pgn, pgn.contains("[Result \"0-1\"]") && pgn.endsWith("1. f3 e5 2. g4 Qh4# 0-1"));
        // Once the game is over, back closes the screen without asking.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private int pixel(Bitmap bitmap, String square) {
        float[] xy = centre(board, square);
        return bitmap.getPixel((int) xy[0], (int) xy[1]);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void piecesAreDrawnWithEitherColourAtTheBottom() {
        // For each bottom colour the board is drawn into a bitmap with native graphics so pixels
        // can be compared.
        for (ChessColor bottom : ChessColor.values()) {
            start(bottom);
            assertSame(bottom, board.getBottomColor());
            Bitmap bitmap = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
            board.draw(new Canvas(bitmap));
            // e2 and e4 are light squares, e7 and e5 dark ones; the piece images come from ServiceIO.
            assertNotEquals(bottom.toString(), pixel(bitmap, "e4"), pixel(bitmap, "e2"));
            assertNotEquals(bottom.toString(), pixel(bitmap, "e5"), pixel(bitmap, "e7"));
        }
    }

    @Test
    public void backOnARunningGameAsksThenSavesItUnfinished() throws Exception {
        // The owner is black, so the guest plays white and is named in the White tag.
        start(ChessColor.BLACK);
        drag("e2e4");
        // Back mid-game opens a question and the screen stays open until it is confirmed, after
        // which the game is saved unfinished.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.settle();
        assertTrue(activity.isFinishing());
        String pgn = archived(Globals.getPGNDir(activity));
        assertTrue(pgn, pgn.contains("[Result \"*\"]") && pgn.contains("[White \"Guest\"]"));
    }

    @Test
    public void pawnReachingTheLastRankIsPromotedToTheChosenPiece() {
        Game game = start(ChessColor.WHITE);
        // White's h-pawn captures on g5, h6 and g7 and then steps to g8, where a promotion panel
        // replaces the owner panel and the pawn waits on g7 until a piece is chosen.
        drag("h2h4", "g7g5", "h4g5", "h7h6", "g5h6", "f8g7", "h6g7", "g8f6", "g7g8");
        assertTrue(panel(R.id.owner_panel) instanceof FragPanelPromotion);
        assertNotNull(game.m_board.get(Location.G7));
        panel(R.id.owner_panel).getView().findViewById(R.id.knight).performClick();
        phone.settle();
        assertTrue(game.m_board.get(Location.G8) instanceof Knight);
        assertSame(ChessColor.WHITE, game.m_board.get(Location.G8).m_color);
        assertTrue(panel(R.id.owner_panel) instanceof FragPanelMain);
        assertSame(ChessColor.BLACK, game.getGameCurrentPlayer());
    }

    private void extras(int id) {
        activity.findViewById(id).performClick();
        phone.settle();
    }

    @Test
    public void extrasCycleThroughControlsAndPositionAndUndoTakesBack() {
        Game game = start(ChessColor.WHITE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.owner_extras).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.guest_extras).getVisibility());
        // The extras button cycles three panels: game controls, with undo hidden before any move,
        // then the position as FEN, then the main panel again.
        extras(R.id.owner_extras);
        assertTrue(panel(R.id.owner_panel) instanceof FragPanelGameCtrl);
        assertEquals(View.INVISIBLE, panel(R.id.owner_panel).getView().findViewById(R.id.undo).getVisibility());
        extras(R.id.owner_extras);
        assertEquals(Board.FEN_STANDARD,
                ((TextView) panel(R.id.owner_panel).getView().findViewById(R.id.info)).getText().toString());
        extras(R.id.owner_extras);
        assertTrue(panel(R.id.owner_panel) instanceof FragPanelMain);

        drag("e2e4");
        // After white's move the guest panel's undo is visible; pressing it restores the start
        // position and white's turn.
        extras(R.id.guest_extras);
        View ctrl = panel(R.id.guest_panel).getView();
        assertEquals(View.VISIBLE, ctrl.findViewById(R.id.undo).getVisibility());
        ctrl.findViewById(R.id.undo).performClick();
        phone.settle();
        assertEquals(Board.FEN_STANDARD, game.m_board.toString());
        assertSame(ChessColor.WHITE, game.getGameCurrentPlayer());
        assertTrue(panel(R.id.guest_panel) instanceof FragPanelMain);
    }

    @Test
    public void offeredDrawIsAcceptedAndResignEndsTheGame() {
        Game game = start(ChessColor.WHITE);
        extras(R.id.owner_extras);
        View ctrl = panel(R.id.owner_panel).getView();
        assertEquals(View.GONE, ctrl.findViewById(R.id.accept_draw).getVisibility());
        // The offer goes with the next move; the guest panel then shows its draw marker, and
        // accept_draw ends the game as a draw.
        ctrl.findViewById(R.id.offer_draw).performClick();
        drag("e2e4");
        assertTrue(game.isDrawOffered());
        assertEquals(View.VISIBLE, panel(R.id.guest_panel).getView().findViewById(R.id.draw).getVisibility());
        extras(R.id.guest_extras);
        panel(R.id.guest_panel).getView().findViewById(R.id.accept_draw).performClick();
        phone.settle();
        assertSame(Game.GameOverReason.DRAW_AGREEMENT, game.getGameOverReason());
        assertEquals("Draw", text(R.id.owner_info));

        // With the owner black, the guest panel is white's, so its resign gives black the win.
        game = start(ChessColor.BLACK);
        extras(R.id.guest_extras);
        panel(R.id.guest_panel).getView().findViewById(R.id.resign).performClick();
        phone.settle();
        assertSame(Game.GameOverReason.RESIGN, game.getGameOverReason());
        assertEquals("Black wins", text(R.id.owner_info));
    }

    @Test
    public void killerChessStartsFromItsOwnPositionWithEachSidesClock() {
        // Killer chess with separate presets: the owner, black, gets five minutes and the guest,
        // white, ten.
        Globals.setGameOptions(phone.app, new Globals.GameOptions("Ann", Game.GameType.KILLER, null,
                Clock.Preset.TIME_5, Clock.Preset.TIME_10));
        Game game = start(ChessColor.BLACK);
        assertEquals(Board.FEN_KILLER, game.m_board.toString());
        assertEquals("Ann", text(R.id.owner_info));
        assertEquals("5:00", ((TextView) panel(R.id.owner_panel).getView().findViewById(R.id.clock)).getText().toString());
        // White is to move, so its clock may already read below 10:00, hence the 9:5 prefix.
        String white = ((TextView) panel(R.id.guest_panel).getView().findViewById(R.id.clock)).getText().toString();
        assertTrue(white, white.equals("10:00") || white.startsWith("9:5"));
    }

    @Test
    public void aClockSetAgainReplacesTheEarlierOne() {
        start(ChessColor.WHITE);
        ViewClock clock = panel(R.id.owner_panel).getView().findViewById(R.id.clock);
        // Setting a clock and then null must stop the first clock from updating the view, so a
        // second later the text still reads --:--.
        clock.setClock(new Clock(60000, 0));
        clock.setClock(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("--:--", clock.getText().toString());
    }
}
