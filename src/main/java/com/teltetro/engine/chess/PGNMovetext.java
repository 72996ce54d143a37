package com.teltetro.engine.chess;

import java.io.Serializable;

/**
 * Movetext contains a complete game of chess. Each ply(turn taken by one player) consists of
 * the number of the turn, a period for white's move, the move in SAN, an optional comment in braces,
 * a period for black's move(if any), followed by the move in SAN, followed by an optional comment
 * in braces.
 *
 */
public class PGNMovetext implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * whose turn was taken by this ply
     */
    public final ChessColor m_color;

    /**
     * the ply made in Standard Algebra Notation(SAN)
     */
    public final PGNSAN m_SAN;

    /**
     * optional commentary enclosed in braces(i.e. {Excellent Strategy})
     */
    public final String m_comment;

    /**
     * m_comment may be null, meaning no commentary.
     */
    public PGNMovetext(ChessColor color, PGNSAN san, String comment) {
        m_color = color;
        m_SAN = san;
        m_comment = comment;
    }

    public Chessman.TypeCode getPromotion() {
        return m_SAN.m_promoType;
    }

    /**
     * SAN names the destination and piece but not always the origin, so the origin is resolved
     * against the board as it was before this ply.
     */
    public Location getSrc(Board pre) {
        return m_SAN.getSrc(pre, m_color);
    }

    public Location getDst() {
        return m_SAN.getDst(m_color);
    }

    @Override
    public String toString() {
        // Null and empty comments both print without braces, so a parsed "{}" comes back with no
        // braces.
        if (m_comment == null || m_comment.isEmpty()) {
            return m_SAN.toString();
        } else {
            return m_SAN.toString() + " {" + m_comment + "}";
        }
    }
}
