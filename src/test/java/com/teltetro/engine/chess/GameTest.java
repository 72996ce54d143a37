/*
 * Plain JUnit tests of the chess engine, with no Android involved: Location arithmetic, FEN setup
 * and printing, move legality, SAN text, game-over results, clocks and undo. Whole games go
 * through Game's moveBegin/moveEnd pair via play(), which picks the side to move from the move
 * count. Single positions are built with board() as BoardPGN, so each accepted move is recorded as
 * SAN in m_pgn.m_mts, where the tests read it back.
 */
package com.teltetro.engine.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameTest {

    /** Plays "from-to" moves, each begun by the side to move; returns the last move's result. */
    static Game.GameOverReason play(Game game, String... moves) {
        // Stays null when no moves are given.
        Game.GameOverReason reason = null;
        for (String m : moves) {
            // An even move count means White is to move: 0 after the start, 1 after White's first
            // move.
            ChessColor side = game.m_board.getMoveCount() % 2 == 0 ? ChessColor.WHITE : ChessColor.BLACK;
            game.moveBegin(side);
            reason = game.moveEnd(m.substring(0, 2), m.substring(2, 4), false);
            // A refused move leaves a player set as current, so the assertion names the move that
            // failed.
            assertNull("refused: " + m, game.getGameCurrentPlayer());
        }
        return reason;
    }

    static BoardPGN board(String fen) {
        return new BoardPGN(fen);
    }

    @Test
    public void foolsMateEndsInCheckmateWithSAN() {
        // Null arguments give an untimed standard game.
        Game game = new Game(null, null);
        // f3, e5, g4, Qh4 mates in four half-moves; the last moveEnd returns CHECKMATE, and a
        // finished game offers no undo.
        assertEquals(Game.GameOverReason.CHECKMATE, play(game, "f2f3", "e7e5", "g2g4", "d8h4"));
        assertSame(ChessColor.BLACK, game.getGameWinner());
        assertEquals("1. f3 e5 2. g4 Qh4#", game.m_board.m_pgn.m_mts.toString());
        assertFalse(game.isUndoAvailable());
    }

    @Test
    public void locationNamesAndOffsets() {
        // getLoc(file, rank) counts both from 0, so e4 is file 4, rank 3, and the same Location
        // object comes back by name or by index.
        Location e4 = Location.getLoc("e4");
        assertSame(Location.getLoc(4, 3), e4);
        assertEquals("e4", e4.toString());
        // Rank 9, an uppercase file and file index 8 are all off the board and give null, as does
        // a step off the board from h8.
        assertNull(Location.getLoc("e9"));
        assertNull(Location.getLoc("E4"));
        assertNull(Location.getLoc(8, 0));
        assertNull(Location.H8.offset(1, 0));
        assertSame(Location.F6, e4.offset(1, 2));
        // e4 to e1 is 1 − 4 = −3 ranks; the Dir variants give only the sign, −1 toward e1 and +1
        // in files toward h1.
        assertEquals(-3, e4.getOffsetRank(Location.E1));
        assertEquals(-1, e4.getOffsetDirRank(Location.E1));
        assertEquals(1, e4.getOffsetDirFile(Location.H1));
        // Adjacency covers diagonals but not the square itself or a distance of two.
        assertTrue(e4.isAdjacent(Location.D5));
        assertFalse(e4.isAdjacent(e4));
        assertFalse(e4.isAdjacent(Location.E6));
        assertEquals(-1, Location.getFileFromNotation('B'));
        assertEquals(-1, Location.getRankFromNotation('9'));
    }

    @Test
    public void fenRoundTripKeepsCastlingEnPassantAndClocks() {
        // The castling field Kq, the en passant target d6 and both move counters 7 and 12 must
        // print back exactly as they were set up.
        String fen = "r3k2r/8/8/3pP3/8/8/8/R3K2R w Kq d6 7 12";
        Board b = new Board();
        b.setup(fen);
        assertEquals(fen, b.toString());
        assertEquals(Board.FEN_KILLER, new Game(Game.GameType.KILLER, null, null).m_board.toString());
    }

    @Test
    public void castlingAllowedAndRefusedThroughCheck() {
        BoardPGN b = board("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1");
        // Castling is asked for as the king's two-square move; the rook lands on f1 and the SAN is
        // O-O.
        assertEquals(Board.MoveResult.MOVED, b.move("e1", "g1"));
        assertTrue(b.get(Location.F1) instanceof Rook);
        assertEquals("O-O", b.m_pgn.m_mts.get(0).toString());
        // The bishop on a6 guards f1, which the king would cross.
        b = board("4k3/8/b7/8/8/8/8/4K2R w K - 0 1");
        assertEquals(Board.MoveResult.NOT_MOVED_ILLEGAL, b.move("e1", "g1"));
        // A rook that has moved gives no right.
        b = board("4k3/8/8/8/8/8/8/R3K3 w - - 0 1");
        assertEquals(Board.MoveResult.NOT_MOVED_ILLEGAL, b.move("e1", "c1"));
    }

    @Test
    public void enPassantOnlyRightAfterTheDoubleStep() {
        BoardPGN b = board("4k3/3p4/8/4P3/8/8/8/4K3 b - - 0 1");
        // The double step leaves d6 as the target; e5xd6 then removes the pawn on d5, and the SAN,
        // at index 1 after Black's move, carries the e.p. suffix.
        b.move("d7", "d5");
        assertEquals(Board.MoveResult.MOVED, b.move("e5", "d6"));
        assertNull(b.get(Location.D5));
        assertEquals("exd6e.p.", b.m_pgn.m_mts.get(1).toString());
        b = board("4k3/3p4/8/4P3/8/8/8/4K3 b - - 0 1");
        b.move("d7", "d5");
        // After one move by each side the target is gone, so the same capture is refused.
        b.move("e1", "e2");
        b.move("e8", "e7");
        assertEquals(Board.MoveResult.NOT_MOVED_ILLEGAL, b.move("e5", "d6"));
        // Only a one-rank diagonal step captures en passant, and only an enemy pawn.
        String afterA4 = "rnbqkbnr/pppppppp/8/8/P7/8/1PPPPPPP/RNBQKBNR b KQkq a3 0 1";
        b = board(afterA4);
        // b7 to a3 is a two-rank diagonal and the moving pawn is Black's own, so it is refused;
        // a7-a5 then sets a new target a6 and moves the full move count to 2.
        assertEquals(Board.MoveResult.NOT_MOVED_ILLEGAL, b.move("b7", "a3"));
        assertEquals(Board.MoveResult.MOVED, b.move("a7", "a5"));
        assertEquals("rnbqkbnr/1ppppppp/8/p7/P7/8/1PPPPPPP/RNBQKBNR w KQkq a6 0 2", b.toString());
    }

    @Test
    public void enPassantOnlyForwardAndJudgedWithTheNewTarget() {
        // The e7 pawn is White's, and d6 lies behind it, so it may not capture there even though
        // d6 is the target.
        BoardPGN b = board("k7/3pP3/8/8/8/8/8/4K3 b - - 0 1");
        b.move("d7", "d5");
        assertEquals(Board.MoveResult.NOT_MOVED_ILLEGAL, b.move("e7", "d6"));
        // Black's only move after f2-f4 is e4xf3 e.p., so it is no stalemate.
        b = board("k7/2K5/1P6/8/4p3/4P3/5P2/8 w - - 0 1");
        // f2-f4 sets the target to f3, and the capture onto it is legal in the new position.
        assertEquals(Board.MoveResult.MOVED, b.move("f2", "f4"));
        assertEquals(Board.MoveResult.MOVED, b.move("e4", "f3"));
    }

    @Test
    public void promotionPlacesTheChosenPiece() {
        // The chosen type is set before the move, and the SAN records it as =N.
        BoardPGN b = board("7k/P7/8/8/8/8/8/K7 w - - 0 1");
        b.setPromotionType(Chessman.TypeCode.KNIGHT);
        b.move("a7", "a8");
        assertTrue(b.get(Location.A8) instanceof Knight);
        assertEquals("a8=N", b.m_pgn.m_mts.get(0).toString());
        // With no type chosen yet, the pawn becomes a rook, as for a null type.
        b = board("7k/P7/8/8/8/8/8/K7 w - - 0 1");
        b.move("a7", "a8");
        assertTrue(b.get(Location.A8) instanceof Rook);
    }

    @Test
    public void stalemateEndsInDraw() {
        Game game = new Game(null, null);
        // Qf7 leaves the Black king on h8 with no legal move and not in check, so the game ends
        // with no winner.
        game.m_board.setup("7k/8/6K1/8/8/8/8/5Q2 w - - 0 1");
        assertEquals(Game.GameOverReason.DRAW_STALEMATE, play(game, "f1f7"));
        assertNull(game.getGameWinner());
    }

    @Test
    public void threefoldAndFiftyMoveNeedADrawOffer() {
        Game game = new Game(null, null);
        // The start position appears again after the fourth half-move; these seven moves plus
        // Black's f6-g8 make it the third time.
        play(game, "g1f3", "g8f6", "f3g1", "f6g8", "g1f3", "g8f6", "f3g1");
        game.moveBegin(ChessColor.BLACK);
        // Without a draw claim the repetition is only noted and the game goes on; undo takes the
        // move back so it can be played again with the claim set.
        assertNull(game.moveEnd("f6", "g8", false));
        assertTrue(game.is3Repeat());
        game.undo();
        game.moveBegin(ChessColor.BLACK);
        assertEquals(Game.GameOverReason.DRAW_3_REPEAT, game.moveEnd("f6", "g8", true));

        game = new Game(null, null);
        // The halfmove clock is already 99, so one quiet rook move makes 100 and, with the claim
        // set, ends in a draw.
        game.m_board.setup("4k3/8/8/8/8/8/8/R3K3 w - - 99 80");
        game.moveBegin(ChessColor.WHITE);
        assertEquals(Game.GameOverReason.DRAW_50_MOVE, game.moveEnd("a1", "a2", true));
    }

    @Test
    public void clockRunsOutAndUndoTakesBack() {
        // With no time on the clock the first move loses on time, and the opponent, Black, wins.
        Game timed = new Game(new Clock(0, 0), null);
        timed.moveBegin(ChessColor.WHITE);
        assertEquals(Game.GameOverReason.TIME, timed.moveEnd("e2", "e4", false));
        assertSame(ChessColor.BLACK, timed.getGameWinner());
        assertFalse(timed.isUndoAvailable());

        // A refused move gives no increment; a played one does.
        Game increment = new Game(new Clock(60000, 10000), null);
        increment.moveBegin(ChessColor.WHITE);
        // e2-e5 is illegal, so moveEnd returns null and the turn stays open; the next moveEnd is
        // called without a new moveBegin.
        assertNull(increment.moveEnd("e2", "e5", false));
        assertTrue(increment.getGameClock(ChessColor.WHITE).getTimeRemain() <= 60000);
        increment.moveEnd("e2", "e4", false);
        // Only the accepted e2-e4 adds the 10000 ms increment, which lifts White's time above the
        // 60000 ms it started with.
        assertTrue(increment.getGameClock(ChessColor.WHITE).getTimeRemain() > 60000);

        Game game = new Game(null, null);
        play(game, "e2e4", "e7e5");
        assertTrue(game.isUndoAvailable());
        // undo returns the colour whose move it took back and restores the position after e4, with
        // e3 as the target; only e4 stays in the move list, and Black may move again.
        assertSame(ChessColor.BLACK, game.undo());
        assertEquals("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1", game.m_board.toString());
        assertEquals(1, game.m_board.m_pgn.m_mts.size());
        play(game, "d7d5");
    }

    @Test
    public void sanDisambiguatesByFileThenRank() {
        // Knights on b1 and f3 can both reach d2, and their files differ, so the file letter is
        // added: Nbd2.
        BoardPGN b = board("4k3/8/8/8/8/5N2/8/1N2K3 w - - 0 1");
        b.move("b1", "d2");
        assertEquals("Nbd2", b.m_pgn.m_mts.get(0).toString());
        // Both rooks stand on the a-file, so the file cannot tell them apart and the rank is used:
        // R1a3.
        b = board("4k3/8/8/R7/8/8/8/R3K3 w - - 0 1");
        b.move("a1", "a3");
        assertEquals("R1a3", b.m_pgn.m_mts.get(0).toString());
    }
}
