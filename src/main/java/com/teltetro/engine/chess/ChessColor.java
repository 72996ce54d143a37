package com.teltetro.engine.chess;

/**
 * Color scheme of a player.
 */
public enum ChessColor
{
  WHITE("White"), BLACK("Black");

  /** Human-friendly label */
  public final String m_label;
  
  /** @return Other color, {@link #WHITE} for {@link #BLACK}, etc */
  public ChessColor getOpposite()
  { return this == WHITE  ? BLACK : WHITE; }
  
  
  /** @return ChessColor, or <code>null</code> for invalid input */
  public static ChessColor fromLabel(final String label)
  {
    // This is an exact, case-sensitive match on the label; unknown or null input returns null.
    ChessColor color = null;
    
    for (ChessColor c : values())
    {
      if  (c.m_label.equals(label))
      {
        color = c;
        break;
      }
    }
    return color;
  }
  
  
  /** Constructor */
  private ChessColor(final String label)
  { m_label = label; }
}
