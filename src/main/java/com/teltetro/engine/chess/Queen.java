package com.teltetro.engine.chess;

/**
 *
 * Handles the Queen chessman
 *
 */
public class Queen extends Chessman
{
	private static final long serialVersionUID = 1L;

	public Queen(ChessColor color, Board board, Location loc)
	{
		super(color, board, loc);
	}

	/**
	 * Find a square the Queen should be able to move to<BR>
	 * <BR>
	 * Finds the first direction that works, no order or preference<BR>
	 * <BR>
	 * The search is an arbitrary order
	 *
	 * @return Move location if possible.
	 */
	@Override
	public Location isCanMove()
	{
		Location location;

	    // Directions: right, left, up and down, diagonals

		final int DIRECTIONS[][] =
		{
			{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1},
		};

		Location from = this.getLoc();

		for(final int direction[] : DIRECTIONS)
		{
			Chessman blocker = m_board.get(from.offset(direction[0], direction[1]));
			location = from.offset(direction[0], direction[1]);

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

	    if((to != null) && (to != this.getLoc()))
	    {
		    Location from = this.getLoc();
		    int dx, dy;

		    dx = from.getOffsetFile(to);
		    dy = from.getOffsetRank(to);

		    // Accepts only straight lines and exact diagonals.
		    if((dx == 0) || (dy == 0) || (Math.abs(dx) == Math.abs(dy)))
		    {
			    // The first piece on the path must be absent or stand on the target itself, and it
			    // must not be a friend.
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
		boolean result;

		if(!isCanMove(to))
		{
			result = false;
		}
		else
		{
			m_board.mvNormal(this.getLoc(), to);
			result = true;
		}

		return result;
	}
}
