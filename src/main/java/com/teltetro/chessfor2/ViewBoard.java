/*
 * Draws a square 8×8 chess board from a Board with piece bitmaps, and turns touches into move
 * requests for a ViewBoardCB. onSizeChanged fixes the board as the largest centred square. onDraw
 * and getFile/getRank share one mapping in which one unit is one square and y grows upward,
 * rotated 180° when black is at the bottom. Touches are ignored until both setBoard and
 * setMovingPlayer have been called. Drag and tap-tap selection are enabled per colour, and three
 * selection fields updated by onTouchEvent are highlighted by onDraw.
 */
package com.teltetro.chessfor2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.teltetro.engine.chess.Board;
import com.teltetro.engine.chess.ChessColor;
import com.teltetro.engine.chess.Chessman;
import com.teltetro.engine.chess.Location;

public class ViewBoard extends View
{
	/**
	 * Called on touch-up when the released square completes a move of a dragged or tap-selected
	 * piece of the moving colour.
	 */
	interface ViewBoardCB {
		public void onMovementSelection(Location from, Location to);
	}

	private ViewBoardCB m_cb;
	private Board m_board;
	private ChessColor m_bottom = ChessColor.WHITE;
	private Bitmap[][] m_chessmen;
	private boolean m_isShowNotation;
	/**
	 * Indexed by ChessColor ordinal. 1Touch is drag-and-drop and 2Touch is tap the piece then tap
	 * the target; both are set through setPlayerTouchPreference.
	 */
	private boolean [] m_isEnable1Touch = { true, true };
	private boolean [] m_isEnable2Touch = { true, true };
	private ChessColor m_player;
	private Location m_lastFrom;
	private Location m_lastTo;
	/**
	 * Piece picked up on touch-down; cleared on every touch-up.
	 */
	private Chessman m_movementDrag;
	/**
	 * Piece chosen by a first tap, kept across touches until a second tap moves it or cancels it.
	 */
	private Chessman m_movementSrc;
	/**
	 * Square under the finger while touching, highlighted together with its whole rank and file.
	 */
	private Location m_movementInProgress;
	private float m_squareSize;
	private int m_offsetX;
	private int m_offsetY;
	private final Paint m_p = new Paint();
	/**
	 * One-square rectangle in board units, moved to a file and rank for each highlight or piece.
	 */
	private final Rect m_square = new Rect(0, 0, 1, 1);
	private final Rect m_bmBox = new Rect(0, 0, 1, 1);
	
	public ViewBoard(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ViewBoard, 0, 0);
		try {
			m_isShowNotation = a.getBoolean(R.styleable.ViewBoard_showNotation, true);
		}
		finally {
			a.recycle();
		}
	}

	void setBoard(Board b)
	{
		m_board = b;
		invalidate();
	}
	
	void setCB(ViewBoardCB cb)
	{
		m_cb = cb;
	}
	
	void setChessmen(Bitmap[][] chessman)
	{
		m_chessmen = chessman;
		invalidate();
	}
	
	void setBottomColor(ChessColor c)
	{
		m_bottom = c;
		invalidate();
	}
	
	ChessColor getBottomColor()
	{
		return m_bottom;
	}
	
	void setPlayerTouchPreference(ChessColor c, boolean isEnableTwoTouch, boolean isEnableDrag)
	{
		m_isEnable1Touch[c.ordinal()] = isEnableDrag;
		m_isEnable2Touch[c.ordinal()] = isEnableTwoTouch;
	}
	
	void setMovingPlayer(ChessColor c)
	{
		m_player = c;
		// Drops any selection from the previous turn so the next player can't move it.
		m_movementInProgress = null;
		m_movementDrag = null;
		m_movementSrc = null;
		invalidate();
	}
	
	void setLastMovement(Location from, Location to)
	{
		m_lastFrom = from;
		m_lastTo = to;
		invalidate();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Without a board and a moving player, false is returned and the gesture is not consumed.
		boolean res = ((m_board != null) && (m_player != null));

		if (res) {
			int action = event.getActionMasked();
			int file = getFile(event.getX());
			int rank = getRank(event.getY());
			Location loc = Location.getLoc(file, rank);
			Chessman man = m_board.get(loc);
			boolean isEnable1Touch = m_isEnable1Touch[m_player.ordinal()];
			boolean isEnable2Touch = m_isEnable2Touch[m_player.ordinal()];
			
			// Turning a mode off drops any selection made through it.
			if (!isEnable1Touch) {
				m_movementDrag = null;
			}
			if (!isEnable2Touch) {
				m_movementSrc = null;
			}
			
			if (action == MotionEvent.ACTION_MOVE) {
				m_movementInProgress = loc;
				invalidate();
			}
			else if (action == MotionEvent.ACTION_DOWN) {
				if (isEnable1Touch && (m_movementSrc == null) && (man != null) && (man.m_color == m_player)) {
					m_movementDrag = man;
				}
				m_movementInProgress = loc;
				invalidate();
			}
			else if (action == MotionEvent.ACTION_UP) {
				Location from = null;
				Location to = null;
				// Release order: a valid drop of the dragged piece wins, then a valid second tap,
				// then a first tap on an own piece selects it; any other release clears the tap
				// selection. With both modes on, tapping an own piece starts a drag, and if it
				// can't move to its own square, that piece becomes the tap selection.
				if ((m_movementDrag != null) && m_movementDrag.isCanMove(loc)) { // From pickup to drop
					from = m_movementDrag.getLoc();
					to = loc;
				}
				else if ((m_movementSrc != null) && m_movementSrc.isCanMove(loc)) { // From click to click
					from = m_movementSrc.getLoc();
					to = loc;
					m_movementSrc = null;
				}
				else if (isEnable2Touch && (m_movementSrc == null) && (man != null) && (man.m_color == m_player)) { // First click on a chessman
					m_movementSrc = man;
				}
				else { // Cancel changes
					m_movementSrc = null;
				}
				// from stays null unless one of the first two branches matched.
				if ((m_board.get(from) != null) && (m_cb != null)) { // Chessman movement requested
					m_cb.onMovementSelection(from, to);
				}
				m_movementDrag = null;
				m_movementInProgress = null;
				invalidate();
				// DOWN and MOVE keep res true so later events of the gesture keep arriving; UP
				// returns false.
				res = false;
			}
			else {
				res = super.onTouchEvent(event); 
			}
		}
		return res;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// offsetY is the board's bottom edge in pixels. For 1080×1500: s=1080, offsetX=0,
		// offsetY=1290, squareSize=135; the integer division drops any remainder of s/8.
		int s = Math.min(w, h);
		m_offsetX = (w - s) / 2;
		m_offsetY = (h + s) / 2;
		m_squareSize = s / 8;
	}
	
	@Override
	protected void onDraw(Canvas c)
	{
		if (m_board != null) {
			c.save();
			c.translate(m_offsetX, m_offsetY);
			// From here square (f, r) fills (f, r)-(f+1, r+1); rotating about (4,4) puts a1 at the
			// top right when black is at the bottom.
			c.scale(m_squareSize, -m_squareSize);
			if (m_bottom == ChessColor.BLACK) {
				c.rotate(180, 4, 4);
			}
			drawSquares(c);
			// Notation and last-move marks are drawn in pixels, so the transform is undone and
			// then rebuilt, and highlights and pieces are drawn over the marks.
			c.restore();			
			if (m_isShowNotation) {
				drawNotation(c);
			}
			drawMark(c, m_lastFrom);
			drawMark(c, m_lastTo);
			c.save();
			c.translate(m_offsetX, m_offsetY);
			c.scale(m_squareSize, -m_squareSize);
			if (m_bottom == ChessColor.BLACK) {
				c.rotate(180, 4, 4);
			}
			if (m_movementDrag != null) {
				drawHighlight(c, m_movementDrag.getLoc(), false);
			}
			if (m_movementSrc != null) {
				drawHighlight(c, m_movementSrc.getLoc(), false);
			}
			drawHighlight(c, m_movementInProgress, true);			
			drawChessmen(c);
			c.restore();
		}
	}
	
	private void drawSquares(Canvas c)
	{
		m_p.setAlpha(255);
		m_p.setColor(Color.BLUE);
		m_p.setStyle(Paint.Style.FILL);
		c.drawRect(0, 0, 8, 8, m_p);
		m_p.setColor(Color.WHITE);
		m_p.setStyle(Paint.Style.FILL);
		for (int file = 0; file < 8; file++) {
			for (int rank = 0; rank < 8; rank++) {
				// a1 has file+rank 0, so it keeps the blue background as a dark square.
				boolean isLightSquare = ((file + rank) % 2) == 1;
				if (isLightSquare) {
					c.drawRect(file, rank, file + 1, rank + 1, m_p);
				}
			}
		}
	}

	private void drawNotation(Canvas c)
	{
		float x, y, tSize;
		m_p.setTextSize(36);
		Rect maxBB = new Rect();
		m_p.getTextBounds("G", 0, 1, maxBB);
		// Sizes text so a 'G' is about a quarter square wide, capped at 36; e.g. a G 24 px wide at
		// size 36 with 60 px squares gives 36*15/24 = 22.5.
		tSize = Math.min(36 * m_squareSize * 0.25f / maxBB.width(), 36); 
		m_p.setTextSize(tSize);
		m_p.setColor(Color.DKGRAY);
		String alphas;
		if (m_bottom == ChessColor.WHITE) {
			alphas = "abcdefgh";
		}
		else {
			alphas = "hgfedcba";
		}
		for (int f = 0; f < 8; f++) {
			// Each letter sits in the right quarter of its bottom-row square, just above the lower
			// edge.
			x = m_offsetX + (f + 0.75f) * m_squareSize; 
			y = m_offsetY - tSize / 3;  
			c.drawText(alphas.substring(f), 0, 1, x, y, m_p);
		}
		String digits;
		if (m_bottom == ChessColor.WHITE) {
			digits = "12345678";
		} 
		else {
			digits = "87654321";
		}
		for (int d = 0; d < 8; d++) {
			x = m_offsetX; 
			// Each digit is at the left edge, about a quarter square below the top of its row.
			y = m_offsetY + tSize / 3 - (d + 0.75f) * m_squareSize;  
			c.drawText(digits.substring(d), 0, 1, x, y, m_p);
		}
	}
	
	private void drawMark(Canvas c, Location loc)
	{
		if (loc != null) {
			m_p.setColor(Color.RED);
			m_p.setStyle(Paint.Style.STROKE);
			m_p.setStrokeWidth(3);
			int adjFile = (m_bottom == ChessColor.WHITE) ? loc.getFile() : (7 - loc.getFile());
			float minX = m_offsetX + adjFile * m_squareSize;
			float maxX = minX + m_squareSize;
			// Canvas height minus the bottom edge gives the top edge, e.g. 1500 - 1290 = 210; rows
			// count down from rank 7 for white or from rank 0 for black.
			int adjOffsetY = c.getHeight() - m_offsetY;
			float minY = adjOffsetY + ((m_bottom == ChessColor.WHITE) ? (7 - loc.getRank()) : (loc.getRank())) * m_squareSize + 3;
			float maxY = minY + m_squareSize - 3;
			c.drawRect(minX, minY, maxX, maxY, m_p);
		}
	}

	private void drawHighlight(Canvas c, Location loc, boolean isExtend)
	{
		int HILITE_COLOR = Color.argb(128, 255, 34, 34);
		int x, y;
		if (loc != null) {
			m_p.setColor(HILITE_COLOR);
			m_p.setStyle(Paint.Style.FILL);
			if (!isExtend) {
				m_square.offsetTo(loc.getFile(), loc.getRank());
				c.drawRect(m_square, m_p);
			}
			else {
				// The loop paints loc's own square in both passes, so at half alpha it shows
				// darker than the rest of the cross.
				for (x = 0; x < 8; x++) {
					m_square.offsetTo(x, loc.getRank());
					c.drawRect(m_square, m_p);
				}
				for (y = 0; y < 8; y++) {
					m_square.offsetTo(loc.getFile(), y);
					c.drawRect(m_square, m_p);
				}
			}
		}
	}
	
	private void drawChessmen(Canvas c)
	{
		if (m_chessmen != null) {
			// The shared paint may still hold the highlight's alpha of 128; resetting it keeps the
			// bitmaps opaque.
			m_p.setAlpha(255);
			for (Location loc : Location.values()) {
				Chessman man = m_board.get(loc);
				if (man != null) {
					// Indexed by colour ordinal, then piece type ordinal; a null bitmap leaves the
					// square empty.
					Bitmap bm = m_chessmen[man.m_color.ordinal()][man.m_typeCode.ordinal()];
					if (bm != null) {
						// The board transform mirrors the image (upside down with white at the
						// bottom, left to right with black), so the canvas is flipped back about
						// the square's centre for the draw and the image stays upright.
						m_bmBox.set(0, 0, bm.getWidth(), bm.getHeight());
						m_square.offsetTo(loc.getFile(), loc.getRank());
						c.save();
						if (m_bottom == ChessColor.WHITE) {
							c.scale(1, -1, loc.getFile() + 0.5f, loc.getRank() + 0.5f);
						}
						else {
							c.scale(-1, 1, loc.getFile() + 0.5f, loc.getRank() + 0.5f);
						}
						c.drawBitmap(bm, m_bmBox, m_square, m_p);
						c.restore();
					}
				}
			}
		}
	}
	
	private int getFile(float xPixel)
	{
		// Inverse of the draw mapping; the cast truncates toward zero, so a point less than one
		// square left of the board also gives file 0.
		int res = (int)((xPixel - m_offsetX) / m_squareSize);
		if (m_bottom == ChessColor.BLACK) {
			res = 7 - res;
		}
		return res;
	}
	
	private int getRank(float yPixel)
	{
		// Measures y upward from the bottom edge; e.g. offsetY 1290, squareSize 135, y 1200 gives
		// 90/135, so rank 0, or rank 7 with black at the bottom.
		int res = (int)(-(yPixel - m_offsetY) / m_squareSize);
		if (m_bottom == ChessColor.BLACK) {
			res = 7 - res;
		}
		return res;
	}
}
