/*
 * Tests PGN reading and printing: PGNParser.parsePGN fills a PGN and returns how many characters
 * it used from the start offset, with 0 for a rejected game. PGNSAN refuses malformed move text,
 * and BoardPGN replays a parsed game onto a board, rejecting illegal moves.
 */
package com.teltetro.engine.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class PGNTest {
    /**
     * Includes an escaped quote in a tag value, a brace comment followed by an explicit "1..."
     * move number, and a custom tag Zone.
     */
    static final String GAME = "[Event \"Club \\\"A\\\"\"]\n[White \"Ann\"]\n[Result \"0-1\"]\n[Zone \"x\"]\n\n"
            + "1. f3 {weak} 1... e5 2. g4 Qh4# 0-1";

    @Test
    public void parsesTagsCommentsAndResultAndPrintsThemBack() {
        PGN pgn = new PGN();
        // Parsing the whole text uses every character of it.
        assertEquals(GAME.length(), PGNParser.parsePGN(GAME, 0, pgn));
        assertEquals("Club \"A\"", pgn.m_tags.get("Event"));
        assertEquals("0-1", pgn.m_tags.get("Result"));
        assertEquals(4, pgn.m_mts.size());
        assertEquals("weak", pgn.m_mts.get(0).m_comment);
        assertNull(pgn.m_mts.get(1).m_comment);
        // Seven standard tags come first, custom ones after them.
        assertEquals("[Event \"Club \\\"A\\\"\"]\n[White \"Ann\"]\n[Result \"0-1\"]\n[Zone \"x\"]\n\n"
                + "1. f3 {weak} 1... e5 2. g4 Qh4# 0-1", pgn.toString());

        // Replaying keeps the comments; BoardPGN(pgn, 2) stops after two half-moves.
        BoardPGN replay = new BoardPGN(pgn);
        assertTrue(replay.get(Location.H4) instanceof Queen);
        assertEquals("weak", replay.m_pgn.m_mts.get(0).m_comment);
        assertEquals(2, new BoardPGN(pgn, 2).getMoveCount());
    }

    @Test
    public void rejectsSyntaxErrorsAndMismatchedResults() {
        // The Result tag says 1-0 but the movetext ends 0-1, so nothing is accepted.
        assertEquals(0, PGNParser.parsePGN("[Result \"1-0\"] 1. e4 0-1", 0, new PGN()));
        String twoGames = "1. e4 *\n1. d4 d5 *";
        int used = PGNParser.parsePGN(twoGames, 0, new PGN());
        assertEquals("1. e4 *".length(), used);
        // The count returned is measured from the given offset, so parsing the second game from
        // used returns the rest of the text, including the newline.
        assertEquals(twoGames.length() - used, PGNParser.parsePGN(twoGames, used, new PGN()));
        // Movetext stops at a token that is not SAN; the rest is left unparsed.
        assertEquals("1. e4".length(), PGNParser.parsePGN("1. e4 e9 *", 0, new PGN()));
        // Each of these strings must make PGNSAN throw IllegalArgumentException; any that parses
        // reaches fail().
        for (String bad : new String[] { "e2e4", "axd5", "ed5", "e8", "Zf3", "Ne4e.p." }) {
            try {
                new PGNSAN(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void replayRejectsAnIllegalMove() {
        PGN pgn = new PGN();
        // Ke3 is well-formed SAN, so parsing accepts it; only the replay finds it cannot be
        // played.
        PGNParser.parsePGN("1. e4 e5 2. Ke3 *", 0, pgn);
        try {
            new BoardPGN(pgn);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
