package com.teltetro.engine.chess;

/**
 *
 * Handles the Rook chessman
 *
 */
public class Rook extends Chessman
{
	private static final long serialVersionUID = 1L;
	private boolean m_isNeverMoved;

	public Rook(ChessColor color, Board board, Location loc)
	{
		super(color, board, loc);
		m_isNeverMoved = true; /*initial board starts with a Rook in start location*/
	}

	/**
	 * Find a square the Rook should be able to move to<BR>
	 * <BR>
	 * Finds the first direction that works, no order or preference<BR>
	 * <BR>
	 * The search is an arbitrary order: right, left, up, down<BR>
	 * <BR>
	 *
	 * @return Move location if possible.
	 */
	@Override
	public Location isCanMove()
	{
		Location location;

	    // Directions: right, left, up and down

		final int DIRECTIONS[][] =
		{
			{1, 0}, {-1, 0}, {0, 1}, {0, -1}
		};

		Location from = this.getLoc();

		for(final int[] direction : DIRECTIONS)
		{
			location = from.offset(direction[0], direction[1]);
			Chessman blocker = m_board.get(location);

		    if((location != null) && !this.isFriend(blocker))
		    {
		        if(this.isMyKingSafe(location))
		        {
		            return location;
		        }
		    }
		}

		location = null;

		return location;
	}

	/**
	 * Is it possible to move to this location?<BR>
	 * <BR>
	 * @param to Location to move to
	 * @return Can move?
	 */
	@Override
	public boolean isCanMove(Location to)
	{
        boolean result = false;

		if(to != null && to != getLoc())
		{
			Location from = this.getLoc();
			int dx, dy;

			dx = from.getOffsetFile(to);
			dy = from.getOffsetRank(to);

			// Accepts only moves along the same rank or file.
			if((dx == 0) || (dy == 0))
			{
				// The first piece on the path must be absent or stand on the target, and it must
				// not be a friend.
				Chessman blocker = m_board.get(from, to, dx, dy);

				if((blocker == null) || (blocker.getLoc() == to))
				{
					if(!this.isFriend(blocker))
					{
						result = this.isMyKingSafe(to);
					}
				}
			}
		}

		return result;
	}

    /**
     * move
     * Moves the piece to a new location on the board.
     *
     *@return true if able to move chessman.
     */
	@Override
	public boolean move(Location to)
	{
		boolean result = false;

		if(isCanMove(to))
		{
			m_board.mvNormal(this.getLoc(), to);
			// The flag is cleared only after a successful move. A refused move leaves it as it
			// was.
			m_isNeverMoved = false;
			result = true;
		}

		return result;
	}

	/**
	 * Package-private so board code can set the flag when a rook is placed or restored.
	 */
	void setIsNeverMoved(boolean neverMoved)
	{
		m_isNeverMoved = neverMoved;
	}

	/**
	 * Has this Rook never moved?<BR>
	 * <BR>
	 * @return True if this Rook has not moved yet<BR>
	 */
	public boolean isNeverMoved()
	{
		return m_isNeverMoved;
	}
}
