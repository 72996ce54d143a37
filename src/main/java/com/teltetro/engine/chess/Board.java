package com.teltetro.engine.chess;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** 
 * Represents chessboard and its operations.
 *
 * The chessboard is implemented with an 8x8 array indexed by file and rank,
 * together with a reverse map from each {@link Chessman Chesspiece} to its
 * location. In the array, the lowest indexed element is A1 and the highest
 * indexed element is H8.
 */
public class Board implements Serializable 
{
  /**
   * Both strings use the six space-separated fields that setup() reads in order.
   */
  public static final String FEN_STANDARD = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
  public static final String FEN_KILLER = "2bqkb2/2rnnr2/2pppp2/2pppp2/2PPPP2/2PPPP2/2RNNR2/2BQKB2 w - - 0 1";
  
  /** Possible results from board operations */
  public static enum MoveResult
  {
    /** No piece in origin location */
    NOT_MOVED_EMPTY,
    /** {@link Chessman Chesspiece} refuses to leave orgin to destinaton */
    NOT_MOVED_ILLEGAL,
    /** Piece moved, enemy king safe and able to move */
    MOVED,
    /** Piece moved, into stalemate */
    MOVED_STALEMATE,
    /** Piece moved, into checkmate */
    MOVED_CHECKMATE,
    /** Piece moved, while putting enemy king into check */
    MOVED_CHECK;
    
    /**
     * This relies on declaration order: every constant from MOVED onward means a move happened.
     * Any new moved result must be declared after MOVED.
     */
    public boolean isMoved()
    { return ordinal() >= MOVED.ordinal(); }
  };
  
  /** Default. Yes, we're Serializable */
  private static final long serialVersionUID = 1L;
  
  
  /** Stores a reference to all {@link Chessman Chesspiece}. Keys are unique. */
  private final Map<Chessman, Location> m_man2Loc;
  /** Stores a reference to all {@link Chessman Chesspiece}. */
  private final Chessman[][] m_loc2Man;
  /** Increments by one after each move by either player. */
  private int m_moveCount = 0;
  /** During {@link #move} to promote a pawn, this indicates the desired new {@link Chessman Chesspieces} */
  private Chessman.TypeCode m_promotionType = Chessman.TypeCode.ROOK;
  /** A Pawn that's open to en passant. Applicable only immediately after its move. */
  private Pawn m_enPassantTarget;
  /** White is here */
  private final Collection<Chessman> m_whites;
  /** Black is here */
  private final Collection<Chessman> m_blacks;
  /** Counts moves without pawn move or capture (cumulative). Reset to 0 at pawn move and capture. */
  private int m_noProgressMoveCount = 0;
  


  /** Default. Create empty chessboard */
  public Board()
  {
    // Attributes always initialized regardless of setup()
    m_loc2Man = new Chessman[8][8];
    // The array, this map and the two color lists describe the same pieces. Only set() changes
    // them, which keeps all four in step.
    m_man2Loc = new HashMap<Chessman, Location>();
    m_whites = new ArrayList<Chessman>(16);
    m_blacks = new ArrayList<Chessman>(16);
  }



  /**
   * Adjust promotion type for next pawn move.
   * @param type TypeCode of desired promotion, null for Rook
   */
  public void setPromotionType(Chessman.TypeCode type)
  {
    m_promotionType = type;
    // Validate
    if (m_promotionType == null)
      m_promotionType = Chessman.TypeCode.ROOK;
  }

  /** @return TypeCode of promotion, if set */
  public Chessman.TypeCode getPromotionType()
  { return m_promotionType; }


  /**
   * Returns a piece to be promoted to. Information is taken based on private
   * fields as this method is called during move() internally.
   * @return Chessman Promoted piece.
   */
  public Chessman getPromotionPiece(ChessColor color)
  {
    Chessman p;

    // Until a type is set it is Rook, as setPromotionType makes of null. Any type other than
    // queen, knight or bishop yields a Rook.
    switch (m_promotionType)
    {
      case QUEEN:
        {
          // The piece is created without a location; mvPromotion places it.
          p = new Queen(color, this, null);
          break;
        }
      case KNIGHT:
        {
          p = new Knight(color, this, null);
          break;
        }
      case BISHOP:
        {
          p = new Bishop(color, this, null);
          break;
        }
      default:
        {
          p = new Rook(color, this, null);
        }
    }

    return p;
  }



  /**
   * Obtain a list of {@link Chessman Chesspieces} of the provided
   * {@link ChessColor}.
   * @param color_i ChessColor to look for.
   * @return Chessman[] Array of {@link Chessman Chesspieces}. May
   * be empty but is guaranteed to be valid.
   * @throws IllegalArgumentException if <code>color_i</code> is null
   */
  public Chessman[] get(final ChessColor color_i)
  {
    if (color_i == null)
      throw new IllegalArgumentException("Must provide valid color for search");

    Chessman[] men;
    Collection<Chessman> m;

    // Any color other than WHITE reads the black list.
    if (color_i == ChessColor.WHITE)
      m = m_whites;
    else
      m = m_blacks;
    // The pieces are copied into a new array, so later changes to the color lists, such as
    // captures while iterating, do not alter what the caller holds.
    men = new Chessman[m.size()];
    m.toArray(men);
    return men;
  }



  /**
   * Obtain a Chessman located on <code>loc_i</code>.
   * @param loc_i Input coordinates, may be null.
   * @return Chessman Chessman in <code>loc_i</code>,
   * <code>null</code> if nothing is there, or invalid input
   */
  public Chessman get(final Location loc_i)
  { return (loc_i == null)  ? null : get(loc_i.getFile(), loc_i.getRank()); }



  /**
   * Obtain a Chessman located on <code>file_i</code> and
   * <code>rank_i</code>.
   * @param file_i File grid number.
   * @param rank_i Rank grid number.
   * @return Chessman Chessman in <code>loc_i</code>,
   * <code>null</code> if nothing is there, or invalid input
   */
  public Chessman get(final int file_i, final int rank_i)
  { return Location.isInBounds(file_i, rank_i)  ? m_loc2Man[file_i][rank_i] : null; }



  /**
   * Traverses a grid starting from <code>from</code> to <code>to_i</code>
   * and return the Chessman if it's blocking the way.
   * @param from_i Starting point of traverse.
   * @param to_i End point of traverse.
   * @param dirX_i Traverse direction X.
   * @param dirY_i Traverse direction Y.
   * @return Chessman Blocking Chessman, or null if nothing
   * is blocking path.
   */
  public Chessman get(final Location from_i, final Location to_i,
                             final int dirX_i, final int dirY_i)
  {
    Chessman p;
    if (from_i == null)
      p = null;
    else if (from_i == to_i)
      p = get(from_i);
    else
    {
      // The direction is reduced to a unit step, e.g. (3, -3) becomes (1, -1).
      final int dx = (dirX_i == 0)  ? 0 : (dirX_i > 0)  ?  1 : -1;
      final int dy = (dirY_i == 0)  ? 0 : (dirY_i > 0)  ?  1 : -1;
      Location loc;
      // The walk ends when offset leaves the board. If to_i is not on this line, loc ends null and
      // the final lookup returns null.
      for (loc = from_i.offset(dx, dy); loc != null; loc = loc.offset(dx, dy))
      {
        // Locations are compared by reference, so the walk stops here only when offset yields the
        // same Location instance as to_i.
        if (loc == to_i)
          break;
        p = get(loc);
        if (p != null)
          return p;
      }
      // The path is clear, so this reports whatever stands on to_i itself, possibly null.
      p = get(loc);
    }
    return p;
  }



  /**
   * Returns the King of desired color.
   * @param color_i Desired color.
   * @return King. Null if King is not found.
   */
  public King getKing(final ChessColor color_i)
  {
    Chessman man;
    King king = null;
    // This scans all 64 squares and returns the first King of that color found.
    for (Location loc : Location.values())
    {
      man = get(loc);
      if (man != null && man.m_color == color_i &&  man instanceof King)
      {
        king = (King) man;
        break;
      }
    }
    return king;
  }



  /**
   * Get reverse location based on Chessman object.
   * @param key_i Chessman object of interest.
   * @return Location Location where this Chessman is.
   */
  public final Location get(final Chessman key_i)
  {
    return m_man2Loc.get(key_i);
  }



  /**
   * Instructs this {@link Chessman Chesspiece} at
   * <code>startCoor_i.toString()</code> to move to <code>endCoor_i</code>.
   * @return MoveResult Possible results of this method. Note the caller is not
   * interested in exactly which side is in check or checkmate, so the results
   * are generalized. Additionally, this method does not check for draw
   * condition (impossible checkmate).
   * @param startCoor_i Algebraic chess notation of origin.
   * @param endCoor_i Algebraic chess notation of destination.
   */
  public MoveResult move(final String startCoor_i,
                         final String endCoor_i)
  { return move(Location.getLoc(startCoor_i), Location.getLoc(endCoor_i)); }
  


  /**
   * Instructs this {@link Chessman Chesspiece} to move to a particular
   * destination.
   * @param startCoor_i Location where you wish to move this
   * {@link Chessman Chesspiece} from.
   * @param endCoor_i Location where you wish to move this
   * {@link Chessman Chesspiece} to.
   * @return MoveResult Possible results of this method. Note the caller is not
   * interested in exactly which side is in check or checkmate, so the results
   * are generalized. Additionally, this method does not check for draw
   * condition (impossible checkmate).
   */
  public MoveResult move(final Location startCoor_i,
                         final Location endCoor_i)
  {
    MoveResult colorInCheckState;
    final Chessman man = get(startCoor_i);
    // The total is taken before the move so that a capture, including en passant, shows up as a
    // smaller total afterwards.
    final int startCount = m_whites.size() + m_blacks.size();
    
    // After a move, the enemy King's state decides the result. getKing's result is dereferenced,
    // so each side must have a King on the board.
    if (man == null)
      colorInCheckState = MoveResult.NOT_MOVED_EMPTY;
    else if (!man.move(endCoor_i))
      colorInCheckState = MoveResult.NOT_MOVED_ILLEGAL;
    else 
    {
      // Record whether this is a pawn-charging and whether there's a capture
      if  (man instanceof Pawn && Math.abs(startCoor_i.getOffsetRank(endCoor_i)) == 2)
        m_enPassantTarget = (Pawn) man;
      else
        m_enPassantTarget = null;
      
      // Check the enemy of the piece that actually moved
      final King enemyKing = getKing(man.m_color.getOpposite());

      // Compile results
      if (enemyKing.isSafe())
        if (isStalemate(enemyKing.m_color))
          colorInCheckState = MoveResult.MOVED_STALEMATE;          
        else
          colorInCheckState = MoveResult.MOVED;
      else if (enemyKing.isCheckmate())
        colorInCheckState = MoveResult.MOVED_CHECKMATE;
      else
        colorInCheckState = MoveResult.MOVED_CHECK;
      
      final int endCount = m_whites.size() + m_blacks.size();
      // man is still the original Pawn object after a promotion, so promotions also reset the
      // clock.
      if  ((man instanceof Pawn) || startCount > endCount) // pawn moved or capture
        m_noProgressMoveCount = 0;
      else
        m_noProgressMoveCount++;
      
      // The parity of this count gives the side to move in toString; even means white.
      m_moveCount++; // No update if no move
    }
    return colorInCheckState;
  }


  /**
   * Determines whether <code>color_i</code> is under stalemate, i.e. none of
   * its pieces can move.
   * @param color_i Color of side to check.
   * @return boolean True if no piece of that color can move.
   */
  public boolean isStalemate(final ChessColor color_i)
  {
    // A side with no pieces at all also counts as stalemated. This checks only that some piece has
    // a move, not whether the King is in check; move() calls it only when the King is safe.
    boolean stalemate = true;
    final Chessman[] friends = get(color_i);
    for (Chessman friend : friends)
    {
      if  (friend.isCanMove() != null)
      {
        stalemate = false;
        break;
      }
    }
    return stalemate;
  }

  

  /** @return Pawn which can be en passant target, or null. */
  public Chessman getEnPassantTarget()
  { return m_enPassantTarget; }
  

  
  /** @return Number of moves by any side, started by 0 at beginning. */
  public int getMoveCount()
  { return m_moveCount; }
  
  
  
  /** @return Number of no-progress turns by both sides, started by 0 at beginning, used fo draw rule 50. */
  public int getNoProgressTurnCount()
  { return m_noProgressMoveCount / 2; }
  

  
  /**
   * Writes the board in FEN. <br>
   * '/' Symbol that demarcates information for different ranks.<br>
   * / [PNBRQK] For white pieces, using algebraic notation.<br>
   * / [pnbrqk] For black pieces, using algebraic notation.<br>
   * / [12345678] One or more continuous empty spaces, indicated by a number
   * range of [1-8].<br>
   * Followed by side to move, castling rights, en passant target square,
   * no-progress half-move clock and turn number.
   */
  public String toString()
  {
    final StringBuilder sb = new StringBuilder();
    // A run of empty squares is written as one digit, flushed before the next piece and at the end
    // of each rank. For example, a rook on a8 and a king on h8 give "r6k".
    int emptyCount = 0;

    // Draw piece layout.
    for (int r = 7; r >= 0; r--)
    {
      for (int f = 0; f < 8; f++)
      {
        final Chessman man = get(f, r);
        if (man == null)
          emptyCount++;
        else
        {
          if (emptyCount > 0)
          {
            sb.append(emptyCount);
            emptyCount = 0;
          }
          sb.append(man.getFENLetter());
        }
      }
      if (emptyCount > 0)
      {
        sb.append(emptyCount);
        emptyCount = 0;
      }

      // There is no separator after rank 1; the fields below follow instead.
      if (r != 0)
        sb.append('/');
    }

    // 1. Side to move next.
    if ((m_moveCount % 2) == 0)
      sb.append(" w ");
    else
      sb.append(" b ");

    // 2. Indicate castling rights.
    final StringBuilder castle = new StringBuilder();
    // A right is written only when the King and that Rook stand on their home squares and have
    // never moved. For example, an unmoved e1 king with only the h1 rook unmoved gives "K".
    Chessman man = get(Location.getLoc("e1"));
    if (man instanceof King && man.m_color == ChessColor.WHITE && ((King) man).isNeverMoved())
    {
      final Chessman kr = get(Location.getLoc("h1"));
      final Chessman qr = get(Location.getLoc("a1"));
      if (kr instanceof Rook && kr.m_color == ChessColor.WHITE && ((Rook) kr).isNeverMoved())
        castle.append('K');
      if (qr instanceof Rook && qr.m_color == ChessColor.WHITE && ((Rook) qr).isNeverMoved())
        castle.append('Q');
    }
    man = get(Location.getLoc("e8"));
    if (man instanceof King && man.m_color == ChessColor.BLACK && ((King) man).isNeverMoved())
    {
      final Chessman kr = get(Location.getLoc("h8"));
      final Chessman qr = get(Location.getLoc("a8"));
      if (kr instanceof Rook && kr.m_color == ChessColor.BLACK && ((Rook) kr).isNeverMoved())
        castle.append('k');
      if (qr instanceof Rook && qr.m_color == ChessColor.BLACK && ((Rook) qr).isNeverMoved())
        castle.append('q');
    }
    if (castle.length() == 0)
      castle.append('-');
    sb.append(castle);

    // 3. En passant target square, then no-progress clock.
    if (m_enPassantTarget == null)
      sb.append(" - ");
    else
    {
      sb.append(' ');
      // FEN names the square the pawn passed over, derived here from the pawn's square and color.
      sb.append(Pawn.getBackward(m_enPassantTarget.getLoc(), m_enPassantTarget.m_color));
      sb.append(' ');
    }
    // The clock is written as half-moves; getNoProgressTurnCount halves it.
    sb.append(m_noProgressMoveCount);

    // Turn refers to each side making one move, each counting for 0.5.
    final int turnCount = (m_moveCount / 2) + 1;
    // Full turns start at 1 and grow after black moves. For example, a move count of 5 gives turn
    // 3 with black to move.
    sb.append(' ');
    sb.append(turnCount);
    return sb.toString();
  }
  


  /** Empties the board and resets counters */
  void reset()
  {
    // Each set(loc, null) also drops the piece from the map and the color lists. The promotion
    // type is left as it is.
    for (Location loc : Location.values()) // clear array
      set(loc, null);
    m_moveCount = 0;
    m_enPassantTarget = null;
    m_noProgressMoveCount = 0;
  }
  


  /**
   * @param FENBoard_i FEN presentation of the board, starting from rank 8
   * piece definition of all ranks, followed by side to move, castling,
   * en passant, no-progress clock and ended by turn count.
   * @see #toString()
   */
  public void setup(final String FENBoard_i)
  {
    // The input must have six fields separated by single spaces. A missing separator makes indexOf
    // return -1 so substring throws, and a non-numeric count makes parseInt throw.
    reset();
    int i = 0;
    
    // Setup 8 ranks
    for (int r = 7; r >= 0; r--)
    {
      // Ranks 8 to 2 end at '/', and rank 1 ends at the first space.
      int end = FENBoard_i.indexOf('/', i);
      if (end < 0)
        end = FENBoard_i.indexOf(' ', i);
      final String fenRank = FENBoard_i.substring(i, end);
      setupRank(r, fenRank);
      i = end + 1;
    }
    
    // Who has next move
    char playerMove = FENBoard_i.charAt(i);
    // Skips the side letter and the space after it.
    i+= 2;
    
    // Castling
    String castle = FENBoard_i.substring(i, FENBoard_i.indexOf(' ', i));
    i+= castle.length() + 1;
    // This must run after the ranks are placed, since it reads the pieces on the king and corner
    // squares.
    setupCastling(castle);
    
    // En passant
    String ep = FENBoard_i.substring(i, FENBoard_i.indexOf(' ', i));
    i+= ep.length() + 1;
    // A lone "-" means no target, and m_enPassantTarget then stays null from reset().
    if (ep.length() > 1)
    {
      final Location epTarget = Location.getLoc(ep);
      final int hint;
      // Ranks are zero-based. A target on index 2 means the pawn stands on index 3; any other
      // target means index 4, e.g. "e6" points to e5.
      if (epTarget.getRank() == 2)
        hint = 3; // target square on rank 3 means a white pawn on rank 4
      else
        hint = 4;
      final Chessman target = get(Location.getLoc(epTarget.getFile(), hint));
      if (target instanceof Pawn)
        m_enPassantTarget = (Pawn) target;
      else
        m_enPassantTarget = null;
    }
    
    // No-progress clock
    String npClock = FENBoard_i.substring(i, FENBoard_i.indexOf(' ', i));
    i+= npClock.length() + 1;
    m_noProgressMoveCount = Integer.parseInt(npClock);
    
    
    // Move count is end.
    String turnCount = FENBoard_i.substring(i);
    // Turn 1 with white to move gives 0; turn 10 with black to move gives 19.
    m_moveCount = (Integer.parseInt(turnCount) - 1) * 2;
    if (playerMove == 'b')
      m_moveCount++;
  }
  
  
  /**
   * Every King and Rook flag is cleared first, so only the listed rights survive. Each letter
   * requires a King and a Rook on the matching squares; otherwise the cast or the call throws.
   */
  private void setupCastling(String fenCastle)
  {
    for (Chessman man : m_whites)
    {
      if (man instanceof King)
        ((King) man).setIsNeverMoved(false);
      else if (man instanceof Rook)
        ((Rook) man).setIsNeverMoved(false);
    }
    for (Chessman man : m_blacks)
    {
      if (man instanceof King)
        ((King) man).setIsNeverMoved(false);
      else if (man instanceof Rook)
        ((Rook) man).setIsNeverMoved(false);
    }
    // Letters other than KQkq, including '-', are ignored.
    for (int i = 0; i < fenCastle.length(); i++)
    {
      final char letter = fenCastle.charAt(i);
      
      if (letter == 'K')
      {
        ((King) get(Location.getLoc("e1"))).setIsNeverMoved(true);
        ((Rook) get(Location.getLoc("h1"))).setIsNeverMoved(true);
      }
      else if (letter == 'k')
      {
        ((King) get(Location.getLoc("e8"))).setIsNeverMoved(true);
        ((Rook) get(Location.getLoc("h8"))).setIsNeverMoved(true);
      }
      else if (letter == 'Q')
      {
        ((King) get(Location.getLoc("e1"))).setIsNeverMoved(true);
        ((Rook) get(Location.getLoc("a1"))).setIsNeverMoved(true);
      }
      else if (letter == 'q')
      {
        ((King) get(Location.getLoc("e8"))).setIsNeverMoved(true);
        ((Rook) get(Location.getLoc("a8"))).setIsNeverMoved(true);
      }
    }
  }



  /**
   * Import the {@link Chessman Chesspieces} of a single rank based on FEN
   * notation.
   * @param rank_i Current rank.
   * @param fen_i FEN text of this rank.
   */
  private void setupRank(final int rank_i, final String fen_i)
  {
    char symbol;
    int f = 0;
    int i = 0;
    while (f < 8)
    {
      // A digit skips that many empty files, e.g. "3p4" puts a pawn on file index 3. Text covering
      // fewer than 8 files runs past the end, and charAt throws.
      symbol = fen_i.charAt(i++);

      if (Character.isDigit(symbol))
      {
        // Converts the digit character to its value, e.g. '3' to 3.
        f+= symbol - '0';
        continue;
      }

      final Location loc = Location.getLoc(f, rank_i);
      Chessman.newMan(symbol, this, loc);
      f++;
    }
  }



  /**
   * Internally used by a particular {@link Chessman Chesspiece} using
   * Strategy Pattern.  The user should never call this method directly.
   * @see #move(Location, Location)
   */
  void mvNormal(final Location from_i, final Location to_i)
  {
    // set() removes the mover from its old square and drops any captured piece on to_i.
    final Chessman mover = get(from_i); // Remember moving man
    set(to_i, mover);
  }



  /**
   * Internally used by a particular {@link Pawn} using Strategy Pattern.
   * Performs the normal task of a move and removes the captured Pawn.
   * The user should never call this method directly.
   * @see #move(Location, Location)
   */
  void mvEnPassant(
    final Location from_i, final Location to_i, final Pawn captured_i)
  {
    // The captured pawn is not on to_i, so its square must be cleared separately.
    final Chessman mover = get(from_i); // Remember moving man
    set(captured_i.getLoc(), null);    // Open up target.
    set(to_i, mover);
  }



  /**
   * Internally used by a particular {@link Pawn} using Strategy Pattern.
   * Clears the starting location and put a new {@link Chessman Chesspiece}
   * in place of the {@link Pawn}.
   * @see #move(Location, Location)
   */
  void mvPromotion(final Location from_i, final Location to_i,
                             final Chessman replacement_i)
  {
    set(from_i, null);
    set(to_i, replacement_i);
  }



  /**
   * Internally used by {@link King} using Strategy Pattern.
   * Moves {@link King} to <code>toKing_i</code> and
   * {@link Rook} to <code>toRook_i</code>. The user should never call this
   * method directly.
   * @see #move(Location, Location)
   */
  void mvCastling(final King king_i, final Rook rook_i,
                          final Location toKing_i, final Location toRook_i)
  {
    set(toKing_i, king_i);
    set(toRook_i, rook_i);
  }


 /**
  * Modify or wipe out Chessman on <code>loc_i</code>.
  * @param loc_i Location to write to.
  * @param man_i Chessman to write to <code>loc_i</code>, may be null as null
  * out this location with no replacement.
  * @return Chessman Reference to {@link Chessman} that used to be on the
  * location, null if empty.
  */
  Chessman set(final Location loc_i, final Chessman man_i)
  { 
    // Keeps the array, the map and the color lists in step for both the old occupant and the
    // incoming piece.
    final Chessman oldMan;
    if (loc_i == null)
      oldMan = null;
    else
    {
      // replace old tracking info
      oldMan = get(loc_i);
      if  (oldMan != null) // clears all containers
      {
        m_man2Loc.remove(oldMan);
        m_whites.remove(oldMan);
        m_blacks.remove(oldMan);
        m_loc2Man[loc_i.getFile()][loc_i.getRank()] = null;
      }

      // replace new tracking info      
      if  (man_i != null)
      {
        // If the piece already stands elsewhere, clearing that square first keeps it from being
        // listed twice. A piece not on the board gives null here, and the call does nothing. When
        // man_i already occupied loc_i, it was removed above, so this is also null.
        final Location oldLoc = get(man_i); 
        set(oldLoc, null); // uninstall self in old place
        m_loc2Man[loc_i.getFile()][loc_i.getRank()] = man_i;
        m_man2Loc.put(man_i, loc_i);
        if (man_i.m_color == ChessColor.WHITE)
          m_whites.add(man_i);
        else
          m_blacks.add(man_i);
      }
    }
    return oldMan;
  }
}
