/*
 * Models a chess piece bound to a Board. The constructor derives the type code from the runtime
 * subclass and, when a board is given, places the piece at its starting square. newMan builds
 * pieces from FEN letters, and getFENLetter maps a piece back to its letter using its color and
 * type ordinals. isMyKingSafe moves the piece onto a square for a trial, asks the own king whether
 * it is safe, and then restores the board. Subclasses supply the move checks and the move itself.
 */
package com.teltetro.engine.chess;

import java.io.Serializable;

public abstract class Chessman implements Serializable {
	private static final long serialVersionUID = 1L;

	public static enum TypeCode {
		PAWN, ROOK, KNIGHT, BISHOP, QUEEN, KING;

		public char getNotation() {
			switch (this) {
			case BISHOP:
				return 'B';
			case KING:
				return 'K';
			case KNIGHT:
				return 'N';
			case PAWN:
				return ' ';
			case QUEEN:
				return 'Q';
			case ROOK:
				return 'R';
			}
			// Every constant returns above, so this is reached only if a constant is added without
			// its own case.
			throw new InternalError("Invald Typecode");
		}

		public static TypeCode get(Object man) {
			// Anything that is not one of the five listed subclasses, null included, maps to KING.
			return man instanceof Pawn ? PAWN : man instanceof Rook ? ROOK
					: man instanceof Knight ? KNIGHT : man instanceof Bishop ? BISHOP
							: man instanceof Queen ? QUEEN : KING;
		}
	}

	public final TypeCode m_typeCode;
	public final ChessColor m_color;
	public final Board m_board;

	protected Chessman(ChessColor color, Board board, Location loc) {
		// TypeCode.get tests the runtime subclass, so it works here even though the subclass
		// constructor has not run yet.
		m_typeCode = TypeCode.get(this);
		m_color = color;
		m_board = board;
		if (m_board != null) {
			m_board.set(loc, this);
		}
	}

	public static Chessman newMan(char fenLetter, Board board, Location loc) {
		ChessColor color = Character.isUpperCase(fenLetter) ? ChessColor.WHITE
				: ChessColor.BLACK;
		Chessman chessman;
		// Case gives the color and the upper-cased letter gives the type. Any letter not listed,
		// such as 'k' or 'x', becomes a King, so 'k' yields a black king.
		switch (Character.toUpperCase(fenLetter)) {
		case 'P':
			chessman = new Pawn(color, board, loc);
			break;
		case 'R':
			chessman = new Rook(color, board, loc);
			break;
		case 'N':
			chessman = new Knight(color, board, loc);
			break;
		case 'B':
			chessman = new Bishop(color, board, loc);
			break;
		case 'Q':
			chessman = new Queen(color, board, loc);
			break;
		default:
			chessman = new King(color, board, loc);
		}
		return chessman;
	}

	public char getFENLetter() {
		char[][] FENLetters = { { 'P', 'R', 'N', 'B', 'Q', 'K' },
				{ 'p', 'r', 'n', 'b', 'q', 'k' } };
		// Rows are picked by color ordinal and columns by TypeCode ordinal, so the column order
		// must follow the TypeCode declaration order.
		return FENLetters[m_color.ordinal()][m_typeCode.ordinal()];
	}

	public Location getLoc() {
		return m_board.get(this);
	}

	// returns false for null
	public boolean isEnemy(Chessman chessman) {
		return chessman == null ? false : m_color != chessman.m_color;
	}

	// returns false for null
	public boolean isFriend(Chessman chessman) {
		return chessman == null ? false : m_color == chessman.m_color;
	}

	/* prohibits auto-mated suicide moves */
	protected boolean isMyKingSafe(Location to) {
		King myKing = m_board.getKing(m_color);
		boolean ret;
		// With no target square, only the current position is judged.
		if (to == null) {
			ret = myKing.isSafe();
		} else {
			Location from = getLoc();
			// set returns the piece it displaced. That piece is put back on 'to' and this piece on
			// 'from', so the trial move leaves no trace.
			Chessman capture = m_board.set(to, this);
			ret = myKing.isSafe();
			m_board.set(to, capture);
			m_board.set(from, this);
		}
		return ret;
	}

	public abstract Location isCanMove();

	public abstract boolean isCanMove(Location to);

	public abstract boolean move(Location to);
}
