/*
 * Checks the PGN import screen: pasted text is split into games, each game is written to its own
 * archive file, and the status line gives the count or where parsing failed. importText treats the
 * import button becoming visible again as the end of the import.
 */
package com.teltetro.chessfor2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    private final Phone phone = new Phone();
    /**
     * Started as a field initialiser, so each test gets a fresh screen.
     */
    private final ActivityImport activity = phone.start(ActivityImport.class, null);

    private String importText(String text) {
        ((TextView) activity.findViewById(R.id.pgn_texts)).setText(text);
        activity.findViewById(R.id.import_pgns).performClick();
        phone.waitFor(() -> activity.findViewById(R.id.import_pgns).getVisibility() == View.VISIBLE);
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    private Set<String> archive() throws Exception {
        Set<String> texts = new HashSet<>();
        File[] files = Globals.getPGNDir(activity).listFiles();
        // listFiles returns null when the folder does not exist, as happens when nothing was ever
        // saved.
        for (File f : files == null ? new File[0] : files) {
            assertTrue(f.getName().endsWith(".pgn"));
            texts.add(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        }
        return texts;
    }

    @Test
    public void eachImportedGameGetsItsOwnArchiveFile() throws Exception {
        assertEquals("2 games imported",
                importText("\n[White \"Ann\"]\n1. e4 {best} e5 1-0\n\n1. d4 d5 2. c4 *\n"));
        // Saved games are rewritten: a Result tag comes from the game's end marker, and black's
        // move after a comment gets its own 1... number.
        assertEquals(new HashSet<>(Arrays.asList("[White \"Ann\"]\n[Result \"1-0\"]\n\n1. e4 {best} 1... e5 1-0",
                "[Result \"*\"]\n\n1. d4 d5 2. c4 *")), archive());
        assertEquals("", ((TextView) activity.findViewById(R.id.pgn_texts)).getText().toString());
    }

    @Test
    public void badOrEmptyTextImportsNothing() throws Exception {
        // One bad game stops the whole import and leaves the text in place; the position is that
        // of the blank before the bad token, as index 10 of 1. e4 e5 * extra is the space before
        // extra.
        assertEquals("Not PGN data at 16; nothing imported", importText("1. e4 e5 *\n1. e4 Zz9 *"));
        assertEquals("Not PGN data at 10; nothing imported", importText("1. e4 e5 * extra"));
        assertEquals("1. e4 e5 * extra", ((TextView) activity.findViewById(R.id.pgn_texts)).getText().toString());
        assertEquals("0 games imported", importText("  "));
        // Nothing was written, so the folder was never created.
        assertNull(Globals.getPGNDir(activity).listFiles());
    }
}
