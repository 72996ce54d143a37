package com.teltetro.engine.chess;

/**
 * Defines a Bishop piece.  Rules of movement are implemented along with basic
 * functions such as the ability to move.
 * @see Chessman#move(Location)
 */
public class Bishop extends Chessman
{
  /** Default for this class */
  private static final long serialVersionUID = 1L;



  /**
   * Public constructor.
   * This taps into the constructor in abstract class {@link Chessman}
   */
  public Bishop(final ChessColor color_i, final Board board_i, final Location loc_i)
  { super(color_i, board_i, loc_i); }



  /**
   * Returns one valid location that a Bishop can move to.
   * @return Location One valid location that a Bishop can move to, null if
   * none exists.
   */
  public Location isCanMove()
  {
    // For each of 4 diagonal directions, check 1 square away.
    // There's no need to search for its entire range of movement.
    final int[][] DIRECTIONS = { {+1,+1}, {+1,-1}, {-1,+1}, {-1,-1} };
    Location location = null;
    Chessman blocker;
    final Location from = getLoc();
    for (int[] dir : DIRECTIONS)
    {
      // Off the board the offset is null, and Board.get(null) returns null, so the lookup can come
      // before the null test below.
      location = from.offset(dir[0], dir[1]);
      blocker = m_board.get(location);

      // On the board, not occupied by a friend, and my King stays safe
      if  ( location != null
         && !isFriend(blocker)
         && isMyKingSafe(location))
      { return location; }
    }

    return null;
  }



  /**
   * Indicates whether a potential move is valid.
   * This implementation utilizes the rules of movement for Bishop.
   * @param to_i Desired destination.
   * @return boolean True if <code>to_i</code> is a valid destination. False if
   * <code>to_i</code> is null, unreachable, occupied by a friendly of this
   * Bishop, or would leave my King unsafe.
   *
   * @see #move(Location)
   */
  public boolean isCanMove(final Location to_i)
  {
    // null and same location are invalid inputs
    if ( to_i == null || to_i == getLoc() )
    { return false; }

    boolean isCanMove = false;
    final Location from = getLoc();

    // These are signed file and rank distances. Equal magnitudes, such as 3 and -3, put to_i on a
    // diagonal.
    final int dx = from.getOffsetFile(to_i);
    final int dy = from.getOffsetRank(to_i);
    if  ( Math.abs(dx) == Math.abs(dy)  ) // from & to is diagonal
    {
      // There mustn't be any man between us
      final Chessman blocker = m_board.get(from, to_i, dx, dy);
      // The board returns the first piece strictly between the squares, or the piece on to_i if
      // the path is clear. A piece found on to_i therefore counts only if it is an enemy.
      if  (  blocker == null
          || (blocker.getLoc() == to_i && isEnemy(blocker)) )
      { isCanMove = isMyKingSafe(to_i); }
    }

    return isCanMove;
  }



  /**
   * Instructs this Bishop to move to a particular destination.
   *
   * @param to_i Location that you wish to move this Bishop to.
   * @return boolean True if the move was successful.  False if the move was a
   * no-op.
   *
   * @see #isCanMove(Location)
   */
  public boolean move(final Location to_i)
  {
    boolean moved = true;

    // The board changes only after isCanMove succeeds, so a refused move leaves the board
    // untouched.
    if  (!isCanMove(to_i))
    { moved = false; }
    else
    { m_board.mvNormal(this.getLoc(), to_i); }

    return moved;
  }
}
