/*
 * Handles knight moves: it finds a legal destination by trying the eight L-shaped offsets in
 * order, checks a given target against those offsets, a friendly occupant and its king's safety,
 * and then moves through the board.
 */
package com.teltetro.engine.chess;

public class Knight extends Chessman {
    private static final long serialVersionUID = 1L;

    public Knight(ChessColor color, Board board, Location loc) {
        super(color, board, loc);
    }

    /**
     * These are the eight offsets passed to Location.offset, and their order decides which legal
     * square isCanMove() returns first.
     */
    public static final int[][] MOVE_VECTORS = {
        { 2, -1}, { 2, 1},
        {-2, -1}, {-2, 1},
        { 1, -2}, { 1, 2},
        {-1, -2}, {-1, 2}
    };

    @Override
    public Location isCanMove() {
        for (int[] vector : MOVE_VECTORS) {
            Location from = getLoc();
            Location to = from.offset(vector[0], vector[1]);
            if (isCanMove(to)) {
                return to;
            }
        }
        return null;
    }

    @Override
    public boolean isCanMove(Location to) {
        if (to == null || to == getLoc()) {
            return false;
        }
        Location from = getLoc();
        // A target more than two files or ranks away cannot be a knight move, so the eight offset
        // comparisons are skipped.
        if (Math.abs(from.getOffsetFile(to)) > 2 ||
                Math.abs(from.getOffsetRank(to)) > 2) {
            return false;
        }
        // The target must be the same object as one of the eight offset squares.
        if (to  != from.offset(MOVE_VECTORS[0][0], MOVE_VECTORS[0][1]) &&
                to  != from.offset(MOVE_VECTORS[1][0], MOVE_VECTORS[1][1]) &&
                to  != from.offset(MOVE_VECTORS[2][0], MOVE_VECTORS[2][1]) &&
                to  != from.offset(MOVE_VECTORS[3][0], MOVE_VECTORS[3][1]) &&
                to  != from.offset(MOVE_VECTORS[4][0], MOVE_VECTORS[4][1]) &&
                to  != from.offset(MOVE_VECTORS[5][0], MOVE_VECTORS[5][1]) &&
                to  != from.offset(MOVE_VECTORS[6][0], MOVE_VECTORS[6][1]) &&
                to  != from.offset(MOVE_VECTORS[7][0], MOVE_VECTORS[7][1])) {
            return false;
        }
        if (isFriend(m_board.get(to))) {
            return false;
        }
        return isMyKingSafe(to);
    }

    @Override
    public boolean move(Location to) {
        if (!isCanMove(to)) {
            return false;
        }
        // The board is changed only after the full legality check passes.
        m_board.mvNormal(getLoc(), to);
        return true;
    }
}
