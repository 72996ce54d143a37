/*
 * King piece. It detects check by looking outward from its own square, judges ordinary moves and
 * castling, and runs a multi-stage checkmate test. Several checks place pieces on the board for a
 * trial and restore them, so the board is briefly in an altered state during these calls.
 * m_isNeverMoved is cleared on any king move and gates castling.
 */
package com.teltetro.engine.chess;

public class King extends Chessman {
	private static final long serialVersionUID = 1L;

	/**
	 * Offsets are (file, rank) pairs passed to Location.offset. These are the eight neighbours,
	 * and the next two tables split them into straight lines for rooks and queens and diagonals
	 * for bishops and queens.
	 */
	public static final int[][] ADJACENT_VECTORS = { { -1, 0 }, { -1, 1 },
			{ 0, 1 }, { 1, 1 }, { 1, 0 }, { 1, -1 }, { 0, -1 }, { -1, -1 }, };

	public static final int[][] STRAIGHT_VECTORS = { { -1, 0 }, { 0, 1 },
			{ 1, 0 }, { 0, -1 }, };

	public static final int[][] DIAGONAL_VECTORS = { { -1, 1 }, { 1, 1 },
			{ 1, -1 }, { -1, -1 }, };

	private boolean m_isNeverMoved = true;

	public King(ChessColor color, Board board, Location loc) {
		super(color, board, loc);
	}

	void setIsNeverMoved(boolean v) {
		m_isNeverMoved = v;
	}

	public boolean isNeverMoved() {
		return m_isNeverMoved;
	}

	public boolean isSafe() {
		return getThreat() == null;
	}

	/**
	 * The steps are: an escape square, then a double check that no single capture or block can
	 * answer, then capturing the attacker, then blocking its line.
	 */
	public boolean isCheckmate() {
		Chessman enemy1 = getThreat();
		if (enemy1 == null) {
			return false;
		}
		Location eLoc = enemy1.getLoc();
		Location kLoc = getLoc();
		/* no-escape condition 1 of checkmate */
		// offset may give null at the board edge, and isCanMove returns false for null.
		for (int[] d : ADJACENT_VECTORS) {
			Location to = kLoc.offset(d[0], d[1]);
			if (isCanMove(to)) {
				return false;
			}
		}
		/* no-escape condition 2 of checkmate */
		Chessman enemy2; // the current threat after my move
		// temporarily replace the attacker by a friendly piece to find a second threat
		new Rook(m_color, m_board, eLoc);
		enemy2 = getThreat();
		m_board.set(eLoc, enemy1);
		if (enemy2 != null) {
			return true;
		}
		/* no-protection condition of checkmate */
		Chessman[] friends = m_board.get(m_color);
		for (Chessman friend : friends) {
			// The king itself is skipped because capturing the attacker was already covered by the
			// adjacent-square loop.
			if (friend != this && friend.isCanMove(eLoc)) {
				return false;
			}
		}

		/*
		 * Final no-escape condition of checkmate: Defender blocking the attacker.
		 * Knight and pawn attacks cannot be blocked.
		 */
		if ((enemy1 instanceof Knight) || (enemy1 instanceof Pawn)) {
			return true;
		}
		// dx and dy step from the attacker toward the king. The walk ends when it reaches the
		// king's square, tested by reference, and every friendly piece is tried on each square in
		// between.
		int dx = eLoc.getOffsetDirFile(kLoc);
		int dy = eLoc.getOffsetDirRank(kLoc);
		for (Chessman friend : friends) {
			Location blockLoc = eLoc;
			do {
				blockLoc = blockLoc.offset(dx, dy);
				if (blockLoc == kLoc) {
					break;
				}
				if (friend.isCanMove(blockLoc)) {
					return false;
				}
			} while (true);
		}
		return true;
	}

	@Override
	public Location isCanMove() {
		Location from = getLoc();
		for (int[] dir : ADJACENT_VECTORS) {
			Location location = from.offset(dir[0], dir[1]);
			if (location != null && isCanMove(location)) {
				return location;
			}
		}
		return null;
	}

	@Override
	public boolean isCanMove(Location to) {
		boolean isCan = false;
		if (to != null && to != getLoc()) {
			Chessman man = m_board.get(to);
			if (!isFriend(man)) {
				// Ordinary steps must also leave the king safe. Castling is tried only when the
				// target square is empty.
				if (getLoc().isAdjacent(to) && isSafeAt(to)) {
					/* normal moves */
					isCan = true;
				} else if (man == null && isKingSideCastling(to)) {
					/* castling */
					isCan = true;
				} else if (man == null && isQueenSideCastling(to)) {
					isCan = true;
				}
			}
		}
		return isCan;
	}

	@Override
	public boolean move(Location to) {
		boolean isDone = false;
		if (to != null && to != getLoc()) {
			Chessman man = m_board.get(to);
			if (!isFriend(man)) {
				if (getLoc().isAdjacent(to) && isSafeAt(to)) {
					/* normal moves */
					m_isNeverMoved = false;
					m_board.mvNormal(getLoc(), to);
					isDone = true;
				} else if (man == null && isKingSideCastling(to)) {
					/* castling */
					m_isNeverMoved = false;
					// The king-side rook sits on file 7 of the target rank and lands just inside
					// the king. For a king going from file 4 to 6, the rook goes from 7 to 5.
					Rook rook = (Rook) m_board.get(Location
							.getLoc(7, to.getRank()));
					m_board.mvCastling(this, rook, to, to.offset(-1, 0));
					isDone = true;
				} else if (man == null && isQueenSideCastling(to)) {
					m_isNeverMoved = false;
					Rook rook = (Rook) m_board.get(Location.getLoc(0,
							to.getRank()));
					m_board.mvCastling(this, rook, to, to.offset(1, 0));
					isDone = true;
				}
			}
		}
		return isDone;
	}

	boolean isKingSideCastling(Location to) {
		boolean isCan = false;
		// Requires an unmoved king and an unmoved rook on file 7, two empty squares, and a king
		// that is not in check and does not pass through or land on an attacked square.
		if (to == null || !isNeverMoved()) {
			return isCan;
		} else {
			Location from = getLoc();
			if (to == from.offset(2, 0)) {
				Chessman rook = m_board.get(7, to.getRank());
				if (rook instanceof Rook && (((Rook) rook).isNeverMoved())) {
					if (m_board.get(from.offset(1, 0)) == null
							&& m_board.get(from.offset(2, 0)) == null) {
						if (isSafe() && isSafeAt(from.offset(1, 0))
								&& isSafeAt(from.offset(2, 0))) {
							isCan = true;
						}
					}
				}
			}
		}
		return isCan;
	}

	boolean isQueenSideCastling(Location to) {
		boolean isCan = false;
		if (to == null || !isNeverMoved()) {
			return isCan;
		} else {
			Location from = getLoc();
			if (to == from.offset(-2, 0)) {
				// With the king on file 4, offset -4 reaches the rook on file 0. All three squares
				// between must be empty, but only the two the king crosses must be safe.
				Chessman rook = m_board.get(from.offset(-2 - 2, 0));
				if (rook instanceof Rook && (((Rook) rook).isNeverMoved())) {
					if (m_board.get(from.offset(-1, 0)) == null
							&& m_board.get(from.offset(-2, 0)) == null
							&& m_board.get(from.offset(-3, 0)) == null) {
						if (isSafe() && isSafeAt(from.offset(-1, 0))
								&& isSafeAt(from.offset(-2, 0))) {
							isCan = true;
						}
					}
				}
			}
		}
		return isCan;
	}

	private boolean isSafeAt(Location to) {
		Location from = getLoc();
		// Places the king on 'to' for the trial, then puts it back on 'from' and returns the
		// displaced piece to 'to'.
		Chessman displaced = m_board.set(to, this);
		boolean isSafe = isSafe();
		m_board.set(from, this);
		m_board.set(to, displaced);
		return isSafe;
	}

	private Chessman getThreat() {
		Chessman enemy;
		for (int[] d : STRAIGHT_VECTORS) {
			// Takes the piece that the four-argument get returns for each direction. A king counts
			// only when adjacent, while rooks and queens count at any distance.
			enemy = m_board.get(getLoc(), null, d[0], d[1]);
			if (isEnemy(enemy)
					&& (enemy instanceof Rook
							|| enemy instanceof Queen || (enemy instanceof King && enemy
								.getLoc().isAdjacent(getLoc())))) {
				return enemy;
			}
		}
		for (int[] d : DIAGONAL_VECTORS) {
			enemy = m_board.get(getLoc(), null, d[0], d[1]);
			if (isEnemy(enemy)
					&& (enemy instanceof Bishop || enemy instanceof Queen || (enemy instanceof King && enemy
							.getLoc().isAdjacent(getLoc())))) {
				return enemy;
			}
		}
		for (int[] d : Knight.MOVE_VECTORS) {
			Location loc = getLoc().offset(d[0], d[1]);
			enemy = m_board.get(loc);
			if (isEnemy(enemy) && enemy instanceof Knight) {
				return enemy;
			}
		}
		// An enemy pawn threatens the king from the two squares diagonally ahead of the king in
		// its own forward direction. For a king on file 4, files 3 and 5 on the next rank are
		// checked.
		Location pLoc = Pawn.getForward(getLoc(), m_color);
		if (pLoc != null) {
			enemy = m_board.get(pLoc.getFile() + 1, pLoc
					.getRank());
			Chessman pawn2 = m_board.get(pLoc.getFile() - 1, pLoc
					.getRank());
			if (isEnemy(enemy) && enemy instanceof Pawn) {
				return enemy;
			}
			if (isEnemy(pawn2) && pawn2 instanceof Pawn) {
				return pawn2;
			}
		}
		return null;
	}
}
