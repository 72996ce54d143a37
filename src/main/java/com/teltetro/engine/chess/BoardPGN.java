package com.teltetro.engine.chess;

import java.util.Collection;
import java.util.LinkedList;

/**
 * A board that also records every accepted move into m_pgn as SAN text.
 */
public class BoardPGN extends Board
{
  private static final long serialVersionUID = 1L;
  public final String m_FENStartPosition;
  public PGN m_pgn;
  
  
  /** Replays all moves of <code>pgn</code> on a new board */
  public BoardPGN(final PGN pgn)
  { this(pgn, pgn.m_mts.size()); }


  /**
   * Replays the first <code>moveCount</code> moves of <code>pgn</code>.
   * @throws IllegalArgumentException when a move is illegal or cannot be read
   */
  public BoardPGN(final PGN pgn, int moveCount)
  {
    // Setup board
    if (pgn.m_tags.containsKey(PGNTags.TAG_FEN))
      m_FENStartPosition = pgn.m_tags.get(PGNTags.TAG_FEN);
    else
      m_FENStartPosition = Board.FEN_STANDARD;
    // Replay starts from the game's FEN tag when one is present.
    setup(m_FENStartPosition);

    // Replay moves
    m_pgn = new PGN();
    for (int i = 0; i < moveCount; i++)
    {
      final PGNMovetext mt = pgn.m_mts.get(i);
      
      Chessman.TypeCode promo = mt.getPromotion();
      // A null promotion becomes Rook via setPromotionType.
      setPromotionType(promo);
      
      try
      {
        final Location from = mt.getSrc(this);
        final Location to = mt.getDst();
        // This calls this class's move, so every replayed move is also written into m_pgn.
        MoveResult result = move(from, to);
        if  (!result.isMoved())
          throw new IllegalArgumentException("Illegal move in PGN");
      }
      catch (NullPointerException e)
      { throw new IllegalArgumentException("PGN error"); }
    }

    // Populate new tags and body
    m_pgn.m_tags.putAll(pgn.m_tags);
    // Replaces the regenerated movetexts with the originals from the source game, index by index.
    for (int i = 0; i < m_pgn.m_mts.size(); i++)
    {
      final PGNMovetext mt = pgn.m_mts.get(i);
      m_pgn.m_mts.set(i, mt);
    }
  }




  /** Creates a board at the given FEN start position with an empty game */
  public BoardPGN(final String FENStartPosition)
  {
    m_FENStartPosition = FENStartPosition;
    m_pgn = new PGN();
    setup(m_FENStartPosition);
    if (!Board.FEN_STANDARD.equals(FENStartPosition))
      m_pgn.m_tags.put(PGNTags.TAG_FEN, FENStartPosition);
  }

  
  /** Only up to the most recent move may be undone, and not if game already over */
  public boolean isUndoAvailable()
  { 
    // Undo needs at least one recorded move and no Result tag.
    return 
        !m_pgn.m_mts.isEmpty() && 
        !m_pgn.m_tags.containsKey(PGNTags.STRTagName.RESULT.toString());      
  }
  
  public void undo()
  {
    // Saved because replaying sets the promotion type for each move.
    Chessman.TypeCode oldPromoType = getPromotionType();
    
    // Restart pgn
    setup(m_FENStartPosition);
    
    // Synchronize pgn tags, and remove last move
    PGN oldPGN = m_pgn;
    m_pgn = new PGN();
    m_pgn.m_tags.putAll(oldPGN.m_tags);
    // The last move is dropped from the old list before replay. The replay then rebuilds m_pgn
    // through move().
    oldPGN.m_mts.remove(oldPGN.m_mts.size() - 1);
    
    // Redo the moves
    for (PGNMovetext mt : oldPGN.m_mts)
    {
      Chessman.TypeCode promoType = mt.getPromotion();
      setPromotionType(promoType);

      Location src = mt.getSrc(this);
      Location dst = mt.getDst();
      move(src, dst);
    }
    
    // Redo promotion type
    setPromotionType(oldPromoType);
  }
  

  /**
   * See parent for public documentation. This additionally records the move
   * in SAN into the PGN object.
   * @see Board#move(Location, Location)
   */
  public MoveResult move(final Location fromLoc, final Location toLoc)
  {
    // The move text is built before the board changes, since capture marks and disambiguation need
    // the pre-move position.
    final Chessman oldMan = get(fromLoc);
    final MoveResult result;
    if (oldMan == null)
      result = MoveResult.NOT_MOVED_EMPTY;
    else if (!oldMan.isCanMove(toLoc))
      result = MoveResult.NOT_MOVED_ILLEGAL;
    else
    {
      // Pre-determine on how to write "from" due to ambiguity 
      // caused by other pieces of the same type
      final StringBuilder moveTxt = new StringBuilder();      
      if  (oldMan instanceof Pawn)
        moveTxt.append(getMoveTextPawn(fromLoc, toLoc));
      else if (oldMan instanceof King)
        moveTxt.append(getMoveTextKing(fromLoc, toLoc));
      else
        moveTxt.append(getMoveTextPiece(fromLoc, toLoc));

      // Independently determine whether there's a new enemy check
      result = super.move(fromLoc, toLoc);
      final Chessman newMan = get(toLoc);
      // A different object on toLoc after the move means the pawn was replaced by promotion.
      if (oldMan != newMan)
      {
        moveTxt.append('=');
        moveTxt.append(newMan.m_typeCode.getNotation());
      }
      if (result == MoveResult.MOVED_CHECK)
        moveTxt.append('+');
      else if (result == MoveResult.MOVED_CHECKMATE)
        moveTxt.append('#');
      
      // Store in PGN object and return result
      PGNSAN san = new PGNSAN(moveTxt.toString());
      m_pgn.m_mts.add(new PGNMovetext(oldMan.m_color, san, null));
    }
    return result;
  }
  
  
  
  /** See notes in move */
  private String getMoveTextPawn(final Location from, final Location to)
  {
    final Pawn mover = (Pawn) get(from);
    String s;
    // A move along the same file is a push. A diagonal move onto an empty square can only be en
    // passant.
    if (mover.getLoc().getFile() == to.getFile())
      s = to.toString();
    else
    {
      StringBuilder sb = new StringBuilder();
      sb.append(from.getFileLabel());
      sb.append('x');
      sb.append(to.toString());
      if (get(to) == null)
        sb.append("e.p.");
      s = sb.toString();
    }
    return s;
  }
  
  
  /** See notes in move */
  private String getMoveTextKing(final Location from, final Location to)
  {
    final King mover = (King) get(from);
    String s;
    // A King move to a non-adjacent square is castling, and moving toward higher files is
    // king-side.
    if (from.isAdjacent(to))
    {
      StringBuilder sb = new StringBuilder();
      sb.append(mover.m_typeCode.getNotation());      
      if (get(to) != null)
        sb.append('x');
      sb.append(to.toString());
      s = sb.toString();
    }
    else
      s = (from.getFile() < to.getFile())  ? "O-O" : "O-O-O";
    return s;
  }
  
  
  /** See notes in move */
  private String getMoveTextPiece(final Location from, final Location to)
  {
    final Chessman mover = get(from); 
    StringBuilder sb = new StringBuilder();
    sb.append(mover.m_typeCode.getNotation());
    
    final Collection<Chessman> others = getOtherCandidates(mover, to);
    if (!others.isEmpty())
    {
      // File is preferred, then rank, then the full square. For example, knights on b1 and f1 that
      // can both reach d2 give "Nbd2".
      if (!isOnFile(others, from.getFile()))
        sb.append(from.getFileLabel());
      else if (!isOnRank(others, from.getRank()))
        sb.append(from.getRankLabel());
      else
        sb.append(from.toString());
    }
    
    if (get(to) != null)
      sb.append('x');
    sb.append(to.toString());
    
    return sb.toString();
  }
  
  
  /** See notes in move */
  private Collection<Chessman> getOtherCandidates(
      final Chessman selected, final Location to)
  {
    Collection<Chessman> others = new LinkedList<Chessman>();
    final Chessman[] men = get(selected.m_color);
    for (Chessman man : men)
    {
      // Only other pieces of the same color and type that can legally reach the square make the
      // move ambiguous.
      if  (man == selected || man.m_typeCode != selected.m_typeCode)
        continue;
      if (man.isCanMove(to))
        others.add(man);
    }
    return others;
  }
  

  /** See notes in move */  
  private boolean isOnFile(final Collection<Chessman> men, final int n)
  {
    boolean found = false;
    for (Chessman man : men)
    {
      if  (man.getLoc().getFile() == n)
      {
        found = true;
        break;
      }
    }
    return found;
  }
  

  /** See notes in move */  
  private boolean isOnRank(final Collection<Chessman> men, final int n)
  {
    boolean found = false;
    for (Chessman man : men)
    {
      if  (man.getLoc().getRank() == n)
      {
        found = true;
        break;
      }
    }
    return found;
  }
}
