package com.teltetro.engine.chess;

import java.io.Serializable;

/**
 * Portable Game Notation (PGN). The file is divided into two logical
 * sections: tag pairs section and movetext section.
 *
 */
public class PGN implements Serializable {

    private static final long serialVersionUID = 1L;

    public final PGNTags m_tags = new PGNTags();

    public final PGNMTS m_mts = new PGNMTS();

    /**
     * Builds a copy that carries the new commentary, because PGNMovetext fields are final. idx
     * must be an existing index.
     */
    public void updateCommentary(int idx, String commentary) {
        PGNMovetext oldMT = m_mts.get(idx);
        PGNMovetext newMT = new PGNMovetext(oldMT.m_color,
                oldMT.m_SAN, commentary);
        m_mts.set(idx, newMT);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // tag pairs section
        sb.append(m_tags.toString());
        // The blank separator line is written only when both sections have content.
        if (!m_tags.isEmpty() && !m_mts.isEmpty()) {
            sb.append('\n');
        }

        // movetext section
        sb.append(m_mts.toString());

        // add game result
        String result = m_tags.get(PGNTags.STRTagName.RESULT.toString());
        // The result follows the movetext only, so a game with tags but no plies prints no result.
        if (result != null && !m_mts.isEmpty()) {
            sb.append(' ');
            sb.append(result);
        }

        return sb.toString();
    }
}
