package com.teltetro.engine.chess;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Portable Game Notation Movetext Section
 *
 */
public class PGNMTS extends ArrayList<PGNMovetext> implements Serializable {

    private static final long serialVersionUID = 1L;

    public PGNMTS() {
        // 200 is only the starting capacity; the list still grows past it.
        super(200);
    }

    /**
     * Get the turn the movetext should display.
     * @param idx index of the movetext
     * @return the turn
     */
    public int getTurnNumber(int idx) {
        int turnNo;
        if (isEmpty()) {
            // An empty list always gives turn 1, whatever idx is.
            turnNo = 1;
        } else {
            boolean isFirstBlack = (get(0).m_color == ChessColor.BLACK);
            if (isFirstBlack) {
                // When Black moves first, index 0 is Black's turn 1 and index 1 already opens turn
                // 2. For example, idx 1 gives (1+1)/2+1 = 2 and idx 2 gives 3/2+1 = 2. A White
                // start maps idx 3 to 3/2+1 = 2.
                turnNo = (idx + 1) / 2 + 1;
            } else {
                turnNo = idx / 2 + 1;
            }
        }
        return turnNo;
    }

    /**
     * To check if need Turn number(i.e. 2... Nxe7) for display of
     * the movetext.
     * Normally, Turn number only needs to be output in front of the movetext if:
     * (1) it is the first movetext; (2) it is white's turn; (3) the previous movetext has a comment.
     * @param idx index of movetext
     * @return true - need Turn number for display
     * 			false - don't
     */
    public boolean isNeedTurnNumber(int idx) {
        if (idx == 0) {
            return true;
        }
        ChessColor color = get(idx).m_color;
        if (color == ChessColor.WHITE) {
            return true;
        } else {
            // A Black ply after a commented ply repeats its number, for example "2... Nxe7".
            return (idx > 0 && get(idx - 1).m_comment != null);
        }
    }

    /**
     * Get the movetext which would display for output.
     * @param idx index of the movetext
     * @return the movetext
     */
    public String getMTText(int idx) {
        StringBuilder sb = new StringBuilder();
        PGNMovetext mt = get(idx);
        if (isNeedTurnNumber(idx)) {
            int turn = getTurnNumber(idx);
            sb.append(turn);
            // White gets "N. " and Black gets "N... ".
            if (mt.m_color == ChessColor.WHITE) {
                sb.append(". ");
            } else {
                sb.append("... ");
            }
        }
        sb.append(mt.toString());
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size(); ++i) {
            String mtText = getMTText(i);
            sb.append(mtText);
            // Plies are joined by single spaces, with no trailing space.
            if (i < size() - 1) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }
}
