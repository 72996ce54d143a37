/*
 * Parses one SAN move string into color-free parts when the object is built, peeling suffixes off
 * the right end in order: annotation, check indicator, promotion, then either castling or an en
 * passant mark, destination square, capture mark, source rank, source file and piece letter.
 * Malformed text throws IllegalArgumentException from the constructor, so every built instance
 * holds a parsed move. getSrc and getDst later combine these fields with a Board and a ChessColor
 * to find the actual squares, searching the board when the SAN leaves the source open.
 */
package com.teltetro.engine.chess;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 *
 * Holds a single PGN SAN<BR>
 */
public class PGNSAN implements Serializable
{
	private static final long serialVersionUID = 1L;

	enum Castling
	{
		KING_SIDE("O-O"),
		QUEEN_SIDE("O-O-O");

		final String m_notation;
		Castling(String notation)
		{
			m_notation = notation;
		}
	}

	enum Indicator
	{
		CHECK("+"),
		ChECKMATE("#");

		final String m_symbol;
		Indicator(String symbol)
		{
			m_symbol = symbol;
		}
	}

	enum Annotation
	{
		GOOD_MOVE("!"),
		VERY_GOOD_MOVE("!!"),
		BAD_MOVE("?"),
		BLUNDER("??"),
		INTERESTING_POSSIBLY_BAD("!?"),
		DUBIOUS_MOVE("?!");

		final String m_symbol;
		Annotation(String symbol)
		{
			m_symbol = symbol;
		}
	}

	final String m_SAN;
	final Annotation m_annotation;
	final Indicator m_indicator;
	final Castling m_castling;
	final Chessman.TypeCode m_promoType;
	final boolean m_isCapturing;
	final Chessman.TypeCode m_mover;
	/**
	 * Files and ranks run 0 to 7 as Location reports them; -1 marks a part the SAN did not give,
	 * and castling leaves both ranks at -1 because its rank depends on color.
	 */
	final int m_dstFile;
	final int m_srcFile;
	final int m_dstRank;
	final int m_srcRank;

	private static final String EN_PASSANT_MARK = "e.p.";

	public PGNSAN(String san)
	{
		this.m_SAN = san;
		// Suffixes are stripped in this fixed order, so "Qh5+!" loses "!" first and then "+".
		this.m_annotation = getAnnotation(san);
		String nonAnnotated;

		if(m_annotation == null)
		{
			nonAnnotated = san;
		}
		else
		{
			nonAnnotated = san.substring(0, san.length() - m_annotation.m_symbol.length());
		}

		this.m_indicator = getIndicator(nonAnnotated);
		String nonIndicator;

		if(m_indicator == null)
		{
			nonIndicator = nonAnnotated;
		}
		else
		{
			nonIndicator = nonAnnotated.substring(0, nonAnnotated.length() - m_indicator.m_symbol.length());
		}

		this.m_promoType = getPromoType(nonIndicator);
		String nonPromo;

		if(m_promoType == null)
		{
			nonPromo = nonIndicator;
		}
		else
		{
			// The promotion suffix is always two chars, "=" plus the piece letter, so "e8=Q"
			// becomes "e8".
			nonPromo = nonIndicator.substring(0, nonIndicator.length() - 2);
		}

		this.m_castling = getCastling(nonPromo);

		if(m_castling != null)
		{
			this.m_isCapturing = false;
			this.m_mover = Chessman.TypeCode.KING;

			// Castling fixes the king's files, from 4 to 6 on the king side and to 2 on the queen
			// side; getSrc and getDst pick rank 0 or 7 from the color.
			this.m_dstFile = (m_castling == Castling.KING_SIDE) ? 6 : 2;
			this.m_srcFile = 4;

			this.m_dstRank = -1;
			this.m_srcRank = -1;
		}
		else
		{
			boolean isEnPassant = isEnPassant(nonPromo);
			final String nonEnPassant;
			if(isEnPassant)
			{
				nonEnPassant = nonPromo.substring(0, nonPromo.length() - EN_PASSANT_MARK.length());
			}
			else
			{
				nonEnPassant = nonPromo;
			}

			Location dst = getDst(nonEnPassant);

			if(dst == null)
			{
				String msg = "SAN syntax error on dst: " + nonEnPassant;
				throw new IllegalArgumentException(msg);
			}

			// The destination came from the last two chars, so they are cut here; "exd6e.p." has
			// already lost "e.p." and now leaves "ex".
			final String nonDst = nonEnPassant.substring(0, nonEnPassant.length() - 2);
			this.m_dstFile = dst.getFile();
			this.m_dstRank = dst.getRank();

			// Both rank 0 and rank 7 are accepted because SAN carries no color; "e5=Q" throws.
			if(this.m_promoType != null && (this.m_dstRank != 0) && (this.m_dstRank != 7))
			{
				String msg = "SAN syntax error on bad promotion rank: " + nonEnPassant;
				throw new IllegalArgumentException(msg);
			}

			// A bare pawn push onto rank 0 or 7, such as "e8", must name a promotion piece.
			if(nonDst.isEmpty() && (m_promoType == null) && ((this.m_dstRank == 0) || (this.m_dstRank == 7)))
			{
				String msg = "SAN syntax error on missing promotion type: " + nonEnPassant;
				throw new IllegalArgumentException(msg);
			}

			final String nonCapturing;

			// With nothing before the square the move is a pawn push: the source file equals the
			// destination file and the rank is left for getSrcPawn to find.
			if(nonDst.isEmpty())
			{
				this.m_isCapturing = false;
				this.m_mover = Chessman.TypeCode.PAWN;
				this.m_srcFile = dst.getFile();
				this.m_srcRank = -1;
			}
			else
			{
				// An en passant capture lands on rank 2 or 5 for either color.
				if(isEnPassant && (this.m_dstRank != 2) && (this.m_dstRank != 5))
				{
					String msg = "SAN syntax error on en passant rank: " + nonEnPassant;
					throw new IllegalArgumentException(msg);
				}

				this.m_isCapturing = isCapturing(nonDst);

				if(m_isCapturing)
				{
					nonCapturing = nonDst.substring(0, nonDst.length() - 1);
				}
				else
				{
					nonCapturing = nonDst;
				}

				if(nonCapturing.isEmpty())
				{
					String msg = "SAN syntax error on capture: " + nonDst;
					throw new IllegalArgumentException(msg);
				}

				// Source qualifiers are read right to left, first an optional rank digit and then
				// an optional file letter; a char that is neither gives a negative value and stays
				// in the string, so "R1" yields a rank from '1' and leaves "R".
				this.m_srcRank = Location.getRankFromNotation(nonCapturing.charAt(nonCapturing.length() - 1));
				String nonRank;

				if(this.m_srcRank >= 0)
				{
					nonRank = nonCapturing.substring(0, nonCapturing.length() - 1);
				}
				else
				{
					nonRank = nonCapturing;
				}

				if(nonRank.isEmpty())
				{
					String msg = "SAN syntax error on src rank: " + nonCapturing;
					throw new IllegalArgumentException(msg);
				}

				this.m_srcFile = Location.getFileFromNotation(nonRank.charAt(nonRank.length() - 1));

				String nonFile;

				if(this.m_srcFile >= 0)
				{
					nonFile = nonRank.substring(0, nonRank.length() - 1);
				}
				else
				{
					nonFile = nonRank;
				}

				// A source square with no piece letter before it, such as "e1d4", is rejected.
				if(nonFile.isEmpty() && (this.m_srcRank >= 0))
				{
					String msg = "SAN syntax error on src file: " + nonRank;
					throw new IllegalArgumentException(msg);
				}

				// When only a file letter is left the move is a pawn capture, and that file must
				// be next to the destination: "exd5" passes, "axd5" throws.
				if(nonFile.isEmpty() && this.m_isCapturing && Math.abs(this.m_srcFile - this.m_dstFile) != 1)
				{
					String msg = "SAN syntax error on pawn capture: " + nonRank;
					throw new IllegalArgumentException(msg);
				}

				// A file letter without "x", such as "ed5", is not a valid pawn move.
				if(nonFile.isEmpty() && !this.m_isCapturing)
				{
					String msg = "SAN syntax error on pawn src file: " + nonRank;
					throw new IllegalArgumentException(msg);
				}

				if(nonFile.isEmpty())
				{
					this.m_mover = Chessman.TypeCode.PAWN;
				}
				else
				{
					// This is only reached for piece moves; a fully given source equal to the
					// destination, like "Nd4d4", is rejected.
					if( (this.m_srcFile == this.m_dstFile) && (this.m_srcRank == this.m_dstRank))
					{
						String msg = "SAN syntax error on dst same as src: " + nonRank;
						throw new IllegalArgumentException(msg);
					}

					// Only the last remaining char is matched as the piece letter, and any chars
					// before it then throw as extra data.
					this.m_mover = getMover(nonFile);
					String nonMover;

					// Can be null here; the check below throws for it
					if(this.m_mover == null)
					{
						nonMover = nonFile;
					}
					else
					{
						nonMover = nonFile.substring(0, nonFile.length() - 1);
					}

					if(m_mover == null)
					{
						String msg = "SAN syntax error on piece type: " + nonFile;
						throw new IllegalArgumentException(msg);
					}
					else if(!nonMover.isEmpty())
					{
						String msg = "SAN syntax error on extra data: " + nonMover;
						throw new IllegalArgumentException(msg);
					}
				}
			}
		}
	}

	/**
	 * Get source of move based on color. SAN only stores color-unknown information<BR>
	 * <BR>
	 * @param board
	 * @param color
	 *
	 * @return Return the source location of this move. Null if doesn't exist
	 */
	public Location getSrc(Board board, ChessColor color)
	{
		Location loc;

		// When the SAN gives both source coordinates they are returned as they are, without
		// checking what stands there.
		if((m_srcFile >= 0) && (m_srcRank >= 0))
		{
			loc = Location.getLoc(m_srcFile, m_srcRank);
		}
		else if(m_castling != null)
		{
			// The king must stand on file 4 of its home rank and accept the destination through
			// isCanMove, or the result is null. getLoc is compared by identity with the instance
			// from Location.getLoc.
			int i = (color == ChessColor.WHITE) ? 0 : 7;
			loc = Location.getLoc(m_srcFile, i);
			Location dst = Location.getLoc(m_dstFile, i);
			King k = board.getKing(color);

			if((k == null) || (k.getLoc() != loc) || (!k.isCanMove(dst)))
			{
				loc = null;
			}
		}
		else if(m_mover == Chessman.TypeCode.PAWN)
		{
			loc = getSrcPawn(board, color);
		}
		else
		{
			loc = getSrcPiece(board, color);
		}

		return loc;
	}

	/**
	 * Get destination of move based on color. SAN only stores color-unknown information<BR>
	 * <BR>
	 * @param color
	 *
	 * @return Return the destination location of this move. Null if doesn't exist
	 */
	public Location getDst(ChessColor color)
	{
		Location loc;

		if(m_castling != null)
		{
			// This uses the same rank choice as getSrc; non-castling moves already carry their
			// rank from the SAN.
			int i = (color == ChessColor.WHITE) ? 0 : 7;
			loc = Location.getLoc(m_dstFile, i);
		}
		else
		{
			loc = Location.getLoc(m_dstFile, m_dstRank);
		}

		return loc;
	}

	@Override
	public String toString()
	{
		return m_SAN;
	}

	/**
	 * Note: This is for all piece types that are not pawns
	 *
	 * @param board
	 * @param color
	 *
	 * @return Source location of the piece.
	 */

	private Location getSrcPiece(Board board, ChessColor color)
	{
		// Narrows the side's men by type, then by any given file and rank, then keeps those that
		// can reach the destination. Exactly one survivor gives its location, while none, or two
		// or more as in an ambiguous SAN, give null.
		Location location = null;
		Chessman []everybody = board.get(color);
		List<Chessman> candidates = new ArrayList<Chessman>(4);

		//FETCH ALL MEN OF TYPE

		for(Chessman man : everybody)
		{
			if(man.m_typeCode == m_mover)
			{
				candidates.add(man);
			}
		}

		//REMOVE MEN NOT IN FILE

		if(m_srcFile >= 0)
		{
			Collection<Chessman> rejects = new ArrayList<Chessman>(4);
			for(Chessman man : candidates)
			{
				if(man.getLoc().getFile() != m_srcFile)
				{
					rejects.add(man);
				}
			}

			candidates.removeAll(rejects);
		}

		//REMOVE MEN NOT IN RANK

		if(m_srcRank >= 0)
		{
			Collection<Chessman> rejects = new ArrayList<Chessman>(4);
			for(Chessman man : candidates)
			{
				if(man.getLoc().getRank() != m_srcRank)
				{
					rejects.add(man);
				}
			}

			candidates.removeAll(rejects);
		}

		//CULL WHO CAN'T MOVE

		Location dst = Location.getLoc(m_dstFile, m_dstRank);
		Chessman mover = null;
		for(Chessman man : candidates)
		{
			if(man.isCanMove(dst))
			{
				if(mover == null)
				{
					mover = man;
				}
				else
				{
					// A second piece able to move means the SAN does not single one out, so the
					// result is null.
					return location;
				}
			}
			else
			{
				continue;
			}
		}

		if(mover != null)
		{
			location = mover.getLoc();
		}

		return location;
	}

	private Location getSrcPawn(Board board, ChessColor color)
	{
		// Looks one rank back, toward the mover's side, from the source file on the destination
		// rank; for white "exd5" that is file e one rank below d5, and for a push it is the square
		// straight behind.
		Location candidate1Loc = Pawn.getBackward(Location.getLoc(m_srcFile, m_dstRank), color);
		Chessman candidate1Man = board.get(candidate1Loc);

		if(candidate1Man == null)
		{
			// An empty first square allows a two-square push, which needs the mover's own pawn
			// standing on its initial rank, 1 for white or 6 for black.
			candidate1Loc = Pawn.getBackward(candidate1Loc, color);
			Chessman candidate2Man = board.get(candidate1Loc);

			if(candidate2Man != null)
			{
				if(   (candidate2Man.m_color == color)
				   && (Pawn.getInitialRank(color) == candidate1Loc.getRank())
				   && (candidate2Man instanceof Pawn))
				{
					return candidate1Loc;
				}
			}
		}
		else if( (candidate1Man.m_color == color) && (candidate1Man instanceof Pawn))
		{
			// The first square holds one of the mover's own pawns; whether it can legally reach
			// the destination is not checked here.
			return candidate1Loc;
		}

		return null;
	}

	private static Chessman.TypeCode getMover(String san)
	{
		Chessman.TypeCode code;
		// Only the last char is compared with each TypeCode's notation; null, when nothing
		// matches, makes the constructor report a piece type error.
		char typecode = san.charAt(san.length() - 1);
		final Chessman.TypeCode PIECE_TYPES[] = Chessman.TypeCode.values();

		for(Chessman.TypeCode c : PIECE_TYPES)
		{
			if(c.getNotation() == typecode)
			{
				code = c;
				return code;
			}
		}

		code = null;
		return code;
	}

	private static boolean isCapturing(String san)
	{
		return san.endsWith("x");
	}

	private static Location getDst(String san)
	{
		Location loc;
		// Strings shorter than two chars give null, which the constructor turns into a destination
		// syntax error; Location.getLoc decides whether the last two chars form a square.
		if(san.length() >= 2)
		{
			String notation = san.substring(san.length() - 2);
			loc = Location.getLoc(notation);
		}
		else
		{
			loc = null;
		}
		return loc;
	}

	private static Castling getCastling(String san)
	{
		Castling code;
		final Castling CASTLES[] = Castling.values();
		for(Castling c : CASTLES)
		{
			// This is a whole-string match, so "O-O-O" never matches KING_SIDE, and castling text
			// with extra chars left over is not treated as castling.
			if(san.equals(c.m_notation))
			{
				code = c;
				return code;
			}
		}
		code = null;
		return code;
	}

	private static boolean isEnPassant(String san)
	{
		return san.endsWith(EN_PASSANT_MARK);
	}

	private static Chessman.TypeCode getPromoType(String san)
	{
		// Only these four pieces are accepted after "="; any other letter, as in "e8=K", gives
		// null and leaves "=K" in place for the destination parse.
		final Chessman.TypeCode PROMOTIONS[] =
		{
			Chessman.TypeCode.QUEEN,
			Chessman.TypeCode.KNIGHT,
			Chessman.TypeCode.BISHOP,
			Chessman.TypeCode.ROOK
		};

		if((san.length() >= 2) && (san.charAt(san.length() - 2) == '='))
		{
			char promoType = san.charAt(san.length() - 1);
			for(Chessman.TypeCode c : PROMOTIONS)
			{
				if(c.getNotation() == promoType)
				{
					return c;
				}
			}
		}

		return null;
	}

	private static Indicator getIndicator(String nonAnnotatedSAN)
	{
		Indicator code;
		final Indicator INDICATORS[] = Indicator.values();
		// CHECK is tried before ChECKMATE, but the two symbols differ, so at most one of them can
		// match.
		for(Indicator c : INDICATORS)
		{
			if(nonAnnotatedSAN.endsWith(c.m_symbol))
			{
				code = c;
				return code;
			}
		}
		code = null;
		return code;
	}

	private static Annotation getAnnotation(String san)
	{
		//WE CAN'T MATCH ON FIRST FOUND BECAUSE ONLY ONE OF
		//THESE CAN APPLY. WE MAXIMUM MATCH ON SYMBOL LENGTH

		Annotation code = null;

		for(Annotation c : Annotation.values())
		{
			if(san.endsWith(c.m_symbol))
			{
				// "e4?!" ends with both "!" and "?!", and "Nf3!!" ends with both "!" and "!!"; the
				// longer symbol wins, giving DUBIOUS_MOVE and VERY_GOOD_MOVE.
				if((code == null) || (c.m_symbol.length() > code.m_symbol.length()))
				{
					code = c;
				}
			}
		}

		return code;
	}
}
