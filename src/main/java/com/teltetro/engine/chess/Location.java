package com.teltetro.engine.chess;

/**
 * The 64 squares of the chessboard. There is one instance per square, so squares may be compared
 * by reference. Files and ranks are zero-based: A1 is file 0, rank 0 and H8 is file 7, rank 7.
 * The ordinal is file * 8 + rank; the Bluetooth game sends squares by ordinal.
 */
public enum Location
{
  A1, A2, A3, A4, A5, A6, A7, A8,
  B1, B2, B3, B4, B5, B6, B7, B8,
  C1, C2, C3, C4, C5, C6, C7, C8,
  D1, D2, D3, D4, D5, D6, D7, D8,
  E1, E2, E3, E4, E5, E6, E7, E8,
  F1, F2, F3, F4, F5, F6, F7, F8,
  G1, G2, G3, G4, G5, G6, G7, G8,
  H1, H2, H3, H4, H5, H6, H7, H8;

  private static final String FILE_LABELS = "abcdefgh";
  private static final String RANK_LABELS = "12345678";


  /** @return true if both grid numbers are on the board */
  public static boolean isInBounds(final int file_i, final int rank_i)
  { return file_i >= 0 && file_i < 8 && rank_i >= 0 && rank_i < 8; }


  /** @return Location of the grid numbers, or <code>null</code> off the board */
  public static Location getLoc(final int file_i, final int rank_i)
  { return isInBounds(file_i, rank_i)  ? values()[file_i * 8 + rank_i] : null; }


  /**
   * @param notation_i Square in algebraic notation, e.g. "e4".
   * @return Location, or <code>null</code> if the text is not a square
   */
  public static Location getLoc(final String notation_i)
  {
    if (notation_i == null || notation_i.length() != 2)
      return null;
    return getLoc(getFileFromNotation(notation_i.charAt(0)),
                  getRankFromNotation(notation_i.charAt(1)));
  }


  /** @return File grid number of 'a' to 'h', or -1 for any other character */
  public static int getFileFromNotation(final char file_i)
  { return FILE_LABELS.indexOf(file_i); }


  /** @return Rank grid number of '1' to '8', or -1 for any other character */
  public static int getRankFromNotation(final char rank_i)
  { return RANK_LABELS.indexOf(rank_i); }


  /** @return File grid number, 0 to 7 */
  public int getFile()
  { return ordinal() / 8; }


  /** @return Rank grid number, 0 to 7 */
  public int getRank()
  { return ordinal() % 8; }


  /** @return File in notation, 'a' to 'h' */
  public char getFileLabel()
  { return FILE_LABELS.charAt(getFile()); }


  /** @return Rank in notation, '1' to '8' */
  public char getRankLabel()
  { return RANK_LABELS.charAt(getRank()); }


  /** @return Files from this to <code>to_i</code>, positive toward the h-file */
  public int getOffsetFile(final Location to_i)
  { return to_i.getFile() - getFile(); }


  /** @return Ranks from this to <code>to_i</code>, positive toward rank 8 */
  public int getOffsetRank(final Location to_i)
  { return to_i.getRank() - getRank(); }


  /** @return -1, 0 or 1: the direction of the file offset to <code>to_i</code> */
  public int getOffsetDirFile(final Location to_i)
  { return Integer.signum(getOffsetFile(to_i)); }


  /** @return -1, 0 or 1: the direction of the rank offset to <code>to_i</code> */
  public int getOffsetDirRank(final Location to_i)
  { return Integer.signum(getOffsetRank(to_i)); }


  /** @return Location <code>dx_i</code> files and <code>dy_i</code> ranks away, or <code>null</code> off the board */
  public Location offset(final int dx_i, final int dy_i)
  { return getLoc(getFile() + dx_i, getRank() + dy_i); }


  /** @return true if <code>to_i</code> is one of the up to eight squares around this one */
  public boolean isAdjacent(final Location to_i)
  {
    return to_i != null && to_i != this
        && Math.abs(getOffsetFile(to_i)) <= 1 && Math.abs(getOffsetRank(to_i)) <= 1;
  }


  /** @return Square in algebraic notation, e.g. "e4" */
  @Override
  public String toString()
  { return "" + getFileLabel() + getRankLabel(); }
}
