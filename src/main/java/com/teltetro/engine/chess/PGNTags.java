/*
 * Stores PGN tag pairs as a map from tag name to value and renders them as the PGN tag section.
 * The update methods fill standard roster entries whose names come from STRTagName, and any other
 * key is treated as a custom tag. toString writes the roster tags in enum order, skipping absent
 * ones, then the custom tags sorted by name, with each value escaped by escapeValue; unescapeValue
 * reverses that escaping.
 */
package com.teltetro.engine.chess;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * A class extending HashMap for PGN tags<BR>
 */
public class PGNTags extends HashMap<String,String> implements Serializable
{
	private static final long serialVersionUID = 1L;
	public static final String TAG_BOARD_ORIENTATION = "BoardOrientation";
	public static final String TAG_FEN = "FEN";

	/**
	 * Correctly escape a PGN string tag value<BR>
	 * <BR>
	 * Only fix quotation marks and backslashes in the value itself<BR>
	 * <BR>
	 * @param value<BR>
	 * <BR>
	 * @return Escaped result for this string tag value<BR>
	 */
	public static String escapeValue(String value)
	{
		// The value a"b\c becomes a\"b\\c, so it can sit inside the quotes that writeTag adds.
		final StringBuilder sb = new StringBuilder();

		for(int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);

			if((c == '"') || (c == '\\'))
			{
				sb.append('\\');
				sb.append(c);
			}
			else
			{
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Correctly un-escape a PGN string tag value
	 * @param value
	 * @return Un-escaped result for this string tag value<BR>
	 */
	public static String unescapeValue(String value)
	{
		final StringBuilder sb = new StringBuilder();

		for(int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);

			// A backslash is dropped and the next char kept as it is, so \" gives " and \\ gives
			// \; a lone trailing backslash is dropped entirely.
			if(c == '\\')
			{
				if((++i) < value.length())
				{
					c = value.charAt(i);
					sb.append(c);
				}
			}
			else
			{
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public void updateSTRPlayer(ChessColor color, String value)
	{
		// Any color other than WHITE, null included, sets the Black tag.
		if(color == ChessColor.WHITE)
		{
			this.put(STRTagName.WHITE.toString(), value);
		}
		else
		{
			this.put(STRTagName.BLACK.toString(), value);
		}
	}

	public void updateSTRResult(ChessColor winner)
	{
		// A null winner records a draw, "1/2-1/2"; this path never writes the undefined result
		// "*".
		STRResultValue result = STRResultValue.getSTRResultValue(winner);
		this.put(STRTagName.RESULT.toString(), result.toString());
	}

	public void updateSTRDate(Date gameStart)
	{
		final String PATTERN = "yyyy.MM.dd";
		// Locale.US keeps the digits and separators of the date fixed whatever the default locale
		// is.
		SimpleDateFormat sdf = new SimpleDateFormat(PATTERN, Locale.US);
		String value = sdf.format(gameStart);
		this.put(STRTagName.DATE.toString(), value);
	}

	/**
	 * Return PGN text block<BR>
	 * <BR>
	 * The seven standard tags come first in their fixed order, then any custom tags sorted by name<BR>
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		for(STRTagName strTagName : STRTagName.values())
		{
			final String name = strTagName.toString();
			writeTag(name, sb);
		}

		// A key counts as custom when getSTRTag finds no exact, case-sensitive match, so "event"
		// is written as a custom tag rather than as Event.
		List<String> customTags = new ArrayList<String>(20);

		for(String strTagName : this.keySet())
		{
			if(STRTagName.getSTRTag(strTagName) == null)
			{
				customTags.add(strTagName);
			}
		}

		// Natural String order puts upper-case names before lower-case ones, so "FEN" comes before
		// "annotator".
		Collections.sort(customTags);

		for(String customTag : customTags)
		{
			final String name = customTag.toString();
			writeTag(name, sb);
		}

		return sb.toString();
	}

	private void writeTag(String name, StringBuilder sb)
	{
		String value = this.get(name);

		// An absent or null value writes nothing, so a roster tag that was never set is left out;
		// written lines look like [Result "1-0"].
		if(value != null)
		{
			String escaped = PGNTags.escapeValue(value);
			sb.append('[');
			sb.append(name);
			sb.append(" \"");
			sb.append(escaped);
			sb.append("\"]\n");
		}
	}

	public enum STRTagName
	{
		EVENT("Event"),
		SITE("Site"),
		DATE("Date"),
		ROUND("Round"),
		WHITE("White"),
		BLACK("Black"),
		RESULT("Result");

		@Override
		public String toString()
		{
			return m_name;
		}

		private final String m_name;

		public static STRTagName getSTRTag(String s)
		{
			STRTagName tag;

			for(STRTagName strTagName : STRTagName.values())
			{
				// This matches the display name case-sensitively and gives null when nothing
				// matches.
				if(strTagName.m_name.equals(s))
				{
					tag = strTagName;
					return tag;
				}
			}

			tag = null;
			return tag;
		}

		STRTagName(String name)
		{
			m_name = name;
		}
	}

	public enum STRResultValue
	{
		WHITE_WIN("1-0"),
		BLACK_WIN("0-1"),
		DRAW("1/2-1/2"),
		UNDEFINED("*");


		@Override
		public String toString()
		{
			return m_value;
		}

		public final String m_value;

		/**
		 * Text that is not one of the four result strings gives null.
		 */
		public static STRResultValue getSTRResultValue(String s)
		{
			STRResultValue v;

			for(STRResultValue value : STRResultValue.values())
			{
				if(value.m_value.equals(s))
				{
					v = value;
					return v;
				}
			}

			v = null;
			return v;
		}

		public static STRResultValue getSTRResultValue(ChessColor winner)
		{
			STRResultValue actual;

			if(winner == null)
			{
				actual = STRResultValue.DRAW;
			}
			else if(winner == ChessColor.WHITE)
			{
				actual = STRResultValue.WHITE_WIN;
			}
			else
			{
				actual = STRResultValue.BLACK_WIN;
			}

			return actual;
		}

		STRResultValue(String value)
		{
			m_value = value;
		}
	}
}
