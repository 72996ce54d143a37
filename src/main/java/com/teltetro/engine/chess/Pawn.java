package com.teltetro.engine.chess;

/**
 *
 * Handles the Pawn chessman<BR>
 * <BR>
 * <LI>Pawns move forward but capture diagonally
 * <LI>2sq applies on starting ranks
 * <LI>En passant is available right after a 2sq but not thereafter
 *
 */
public class Pawn extends Chessman
{
	private static final long serialVersionUID = 1L;

	public Pawn(ChessColor color, Board board, Location loc)
	{
		super(color, board, loc);
	}

	/**
	 * Find a square the Pawn should be able to move to<BR>
	 * <BR>
	 * Pawn is biased so that it check those in order:<BR>
	 * <BR>
	 * Forward
	 * Upward left capture
	 * Upward right capture
	 * <BR>
	 *
	 * @return Move location if possible.
	 */
	@Override
	public Location isCanMove()
	{
		// Order of preference: forward push, then left diagonal, then right diagonal. Returns null
		// if none is legal.
		Location location;

		Location from = this.getLoc();
		Location forward = Pawn.getForward(from, m_color);

		if(this.isCanMove(forward))
		{
			location = forward;
		}
		else
		{
			Location diagA = forward.offset(-1, 0);
			Location diagB = forward.offset(+1, 0);

			if(this.isCanMove(diagA))
			{
				location = diagA;
			}
			else if(this.isCanMove(diagB))
			{
				location = diagB;
			}
			else
			{
				location = null;
			}
		}

		return location;
	}

	/**
	 * Is it possible to move to this location?<BR>
	 * <BR>
	 *
	 * @param to Location to move to
	 * @return Can move?
	 */
	@Override
	public boolean isCanMove(Location to)
	{
		boolean result = false;

		if(to != null && to != this.getLoc())
		{
			Location from = this.getLoc();

			// A two-rank step is allowed only from the initial rank. Direction is enforced by the
			// move checks below.
			if
			(
				(from.getRank() == Pawn.getInitialRank(m_color))
				||
				(Math.abs(from.getOffsetRank(to)) == 1)
			)
			{
				if(Math.abs(from.getOffsetFile(to)) <= 1)
				{
					if(this.isSimpleMove(to) && this.isMyKingSafe(to))
					{
						result = true;
					}
					else if(this.is2SquareMove(to) && this.isMyKingSafe(to))
					{
						result = true;
					}
					else
					{
						// A move that is neither a push nor a plain capture can only be legal as
						// en passant.
						Pawn captured = this.isEnPassantMove(to);

						if(captured != null)
						{
							// Temporarily apply the en passant capture to test king safety, then restore

							Location capturedLoc = captured.getLoc();

							// The captured pawn is removed before moving in and restored before
							// moving back, so the board ends unchanged after the king safety test.
							m_board.set(capturedLoc, null); /*remove captured*/
							m_board.set(to, this); /*move to new loc*/
							result = m_board.getKing(m_color).isSafe();
							m_board.set(capturedLoc, captured); /*set back captured*/
							m_board.set(from, this); /*move back from new loc*/
						}
					}
				}
			}
		}

		return result;
	}

    /****************************************************************************
     * move
     * Moves the piece to a new location on the board.
     *
     *@return true if able to move chessman.
     */
	@Override
	public boolean move(Location to)
	{
		boolean result;

		if(!isCanMove(to))
		{
			result = false;
		}
		else
		{
			Location from = this.getLoc();

			// Promotion is tested first because a push onto the last rank also passes
			// isSimpleMove.
			if(this.isPromotion(to))
			{
				Chessman replacement = m_board.getPromotionPiece(m_color);
				m_board.mvPromotion(from, to, replacement);
			}
			else if(this.isSimpleMove(to) || this.is2SquareMove(to))
			{
				m_board.mvNormal(from, to);
			}
			else
			{
				// The only legal case left is en passant.
				Pawn captured = this.isEnPassantMove(to);
				m_board.mvEnPassant(from, to, captured);
			}

			result = true;
		}

		return result;
	}

	public boolean isPromotionRank(int rank)
	{
		// White promotes on rank 7, black on rank 0.
		return
		(
			(m_color == ChessColor.WHITE) && (rank == 7)
			||
			(m_color == ChessColor.BLACK) && (rank == 0)
		);
	}

	public static Location getBackward(Location start, ChessColor color)
	{
		return start.offset(0, (color == ChessColor.WHITE) ? -1 : +1);
	}

	public static Location getForward(Location start, ChessColor color)
	{
		return start.offset(0, (color == ChessColor.WHITE) ? 1 : -1);
	}

	static int getInitialRank(ChessColor color)
	{
		// White pawns start on rank 1, black pawns on rank 6.
		return (color == ChessColor.WHITE) ?
				1 :
				6;
	}

	private boolean isPromotion(Location to)
	{
		int i = (m_color == ChessColor.WHITE) ? 7 : 0;
		return to.getRank() == i;
	}

	private boolean isSimpleMove(Location to)
	{
		boolean result = true;

		Location from = this.getLoc();
		Location forward = Pawn.getForward(from, m_color);

		// Locations are compared by reference. A simple move is a push onto an empty square, or a
		// diagonal step onto an enemy.
		if((forward != to) || (m_board.get(to) != null))
		{
			if(to == forward.offset(1, 0) || to == forward.offset(-1, 0))
			{
				Chessman capture = m_board.get(to);

				if(this.isEnemy(capture))
				{
					return result;
				}
			}

			result = false;
		}

		return result;
	}

	private boolean is2SquareMove(Location to)
	{
		boolean result = false;

		Location from = this.getLoc();

		if(from.getRank() == Pawn.getInitialRank(m_color))
		{
			Location forward1 = Pawn.getForward(from, m_color);
			Location forward2 = Pawn.getForward(forward1, m_color);

			// Both squares passed over must be empty.
			if((to == forward2) && (m_board.get(forward1) == null) && (m_board.get(forward2) == null))
			{
				result = true;
			}
		}

		return result;
	}

	private Pawn isEnPassantMove(Location to)
	{
		// The captured pawn sits one square behind the landing square, seen from the mover, which
		// steps one rank forward. If both that square and the board's target are null, the result
		// is still null.
		Location enemyAt = Pawn.getBackward(to, m_color);
		Chessman enemy = m_board.get(enemyAt);

	    if(enemy == m_board.getEnPassantTarget() && isEnemy(enemy)
	        && getLoc().getOffsetRank(to) == ((m_color == ChessColor.WHITE) ? 1 : -1))
	    {
	    	enemy = (Pawn)enemy;
	    }
	    else
	    {
	    	enemy = null;
	    }

		return (Pawn)enemy;
	}
}
