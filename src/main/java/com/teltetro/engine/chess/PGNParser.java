package com.teltetro.engine.chess;

import java.util.ArrayList;
import java.util.List;

/**
 * Portable Game Notation Syntax Parser
 *
 */
public class PGNParser {

    /**
     * PGN file contains two section: tag pairs section and movetext section.
     * @param text input
     * @param sIdx input: index of the start position to start parsing
     * @param pgn output: pgn object created from parsing
     * @return number of characters in the input section
     */
    public static int parsePGN(String text, int sIdx, PGN pgn) {
        // Sections are read in order, each starting where the previous one stopped, and each may
        // consume nothing. A return of 0 means either rejected input or empty input.
        int pos = sIdx;

        // tag pairs section
        List<Tag> tags = new ArrayList<>(20);
        int usedTagSection = parseTagSection(text, pos, tags);
        pos += usedTagSection;

        // movetext section
        List<Movetext> mts = new ArrayList<>(200);
        int usedMovetextSection = parseMovetextSection(text, pos, mts);
        pos += usedMovetextSection;

        // game result
        StringBuilder gameResult = new StringBuilder();
        int usedGameResult = parseGameResult(text, pos, gameResult);
        pos += usedGameResult;

        // Validation
        if (!isValid(tags, mts, gameResult.toString())) {
            // Rejection happens before pgn is touched, so a rejected game leaves it unchanged.
            return 0;
        }

        // A null pgn lets a caller only measure and validate the text.
        if (pgn != null) {
            for (Tag tag : tags) {
                pgn.m_tags.put(tag.m_name, tag.m_value);
            }

            for (Movetext mt : mts) {
                PGNSAN san = new PGNSAN(mt.m_SAN);
                PGNMovetext pmt = new PGNMovetext(mt.m_color, san, mt.m_commentary);
                pgn.m_mts.add(pmt);
            }

            // overwrite the result in the Result tag pair if any
            if (usedGameResult > 0) {
                // The terminator after the movetext replaces any Result tag value. isValid has
                // already required the two to match when both exist.
                pgn.m_tags.put(PGNTags.STRTagName.RESULT.toString(), gameResult.toString());
            }
        }

        return pos - sIdx;

    }

    /**
     * Valid PGN should meet the restrictions below:
     * (1) the game result in the tag pair should be consistent with
     *     the result at the end of the movetext
     * (2) all SAN ply in the movetext is valid
     *
     * @param tags parsed tag pairs
     * @param mts parsed movetext
     * @param gameResult game result parsed at the end of the movetext
     * @return true - valid. false otherwise
     */
    private static boolean isValid(List<Tag> tags, List<Movetext> mts, String gameResult) {
        // Without a terminator the result check is skipped. If several Result tags exist, only the
        // last one is compared.
        if (!gameResult.isEmpty()) {
            Tag rTag = null;
            String resultTagName = PGNTags.STRTagName.RESULT.toString();
            for (Tag t : tags) {
                if (resultTagName.equals(t.m_name)) {
                    rTag = t;
                }
            }
            if (rTag != null && !gameResult.equals(rTag.m_value)) {
                return false;
            }
        }

        for (Movetext mt : mts) {
            try {
                new PGNSAN(mt.m_SAN);
            } catch (IllegalArgumentException e) {
                return false;
            }
        }

        return true;
    }

    /**
     * parse tag section.
     * @param text input
     * @param sIdx input: start index to parse section
     * @param tags output
     * @return number of parsed characters
     */
    public static int parseTagSection(String text, int sIdx, List<Tag> tags) {
        int iStart = sIdx;
        // One scratch Tag is reused for every parse, so each success is cloned; otherwise every
        // list entry would be the same object.
        Tag tag = new Tag();
        while (true) {
            // parse tag one by one
            int used = parseTag(text, iStart, tag);
            // The first text that is not a complete tag ends the section without failing it.
            if (used <= 0) {
                break;
            }
            iStart += used;
            if (tags != null) {
                tags.add((Tag) tag.clone());
            }
        }

        return iStart - sIdx;
    }

    /**
     * parse one tag
     * @param text input
     * @param sIdx input: start index to parse the tag
     * @param tag output tag
     * @return number of parsed characters
     */
    static int parseTag(String text, int sIdx, Tag tag) {
        // Accepts [ name "value" ] with optional whitespace around each part. Any mismatch returns
        // 0, and tag is written only on success.
        int pos = sIdx;

        // skip whitespace if any
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            ++pos;
        }

        // '['
        if (pos == text.length() || text.charAt(pos) != '[') {
            return 0;
        }
        ++pos;

        // skip whitespace if any
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            ++pos;
        }

        // tag name
        StringBuilder name = new StringBuilder();
        // The name ends only at whitespace, so a quote or ']' placed directly after it becomes
        // part of the name.
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos)) == false) {
            name.append(text.charAt(pos));
            ++pos;
        }
        if (name.length() == 0) {
            return 0;
        }

        // skip whitespace if any
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            ++pos;
        }

        // Tag value is quoted string
        if (pos == text.length() || text.charAt(pos) != '\"') {
            return 0;
        }
        ++pos;
        StringBuilder value = new StringBuilder();
        while (pos < text.length() && text.charAt(pos) != '\"') {

            // "\\" -> "\"; "\"" -> "\""; "\" -> Error
            if (text.charAt(pos) == '\\') {
                ++pos;
                if (pos == text.length()) {
                    return 0;
                } else if (text.charAt(pos) != '\\' && text.charAt(pos) != '\"') {
                    return 0;
                }
            }

            // After an escape this appends the escaped character, so \" adds a quote without
            // closing the value.
            value.append(text.charAt(pos));
            ++pos;
        }
        // A value with no closing quote rejects the whole tag.
        if (pos == text.length()) {
            return 0;
        }
        ++pos;

        // skip whitespace if any
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            ++pos;
        }

        if (pos == text.length() || text.charAt(pos) != ']') {
            return 0;
        }
        ++pos;

        if (tag != null) {
            tag.m_name = name.toString();
            tag.m_value = value.toString();
        }

        return pos - sIdx;
    }

    /**
     * parse game movetext section
     * @param text input
     * @param sIdx start index for parsing
     * @param mts output movetext list
     * @return number of parsed characters
     */
    static int parseMovetextSection(String text, int sIdx, List<Movetext> mts) {
        int iStart = sIdx;
        // Same scratch-object reuse as parseTagSection: each parsed ply is cloned before it is
        // stored.
        Movetext mt = new Movetext();
        while (true) {
            int used = parseMovetext(text, iStart, mt);
            if (used <= 0) {
                break;
            }
            iStart += used;
            if (mts != null) {
                mts.add((Movetext) mt.clone());
            }
        }
        return iStart - sIdx;
    }

    /**
     * parse movetext piece.
     * The syntax looks like 6. Nf3 {注释2} axb {注释3}
     * @param text input: movetext
     * @param sIdx start index for parsing
     * @param mt output movetext
     * @return number of parsed characters
     */
    public static int parseMovetext(String text, int sIdx, Movetext mt) {
        int pos = sIdx;

        // skip whitespace if any
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            ++pos;
        }

        // if there is turn
        // turn: <number>. <whitespace> SAN.
        // turn: <number> ... <whitespace> SAN.
        int usedTurn = parseTurn(text, pos, null);
        pos += usedTurn;
        ChessColor color;
        if (usedTurn > 0) {
            // skip whitespace if any
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                ++pos;
            }
            // dots
            StringBuilder dots = new StringBuilder();
            int usedDots = parseDots(text, pos, dots);
            // Digits without exactly one or three dots reject the ply. This is how a terminator
            // such as "1-0" ends the movetext: "1" parses as a turn, "-0" has no dots, and
            // parseGameResult then reads the terminator.
            if (usedDots == 0) {
                return 0;
            }
            pos += usedDots;
            // One dot marks White and three dots mark Black.
            if (dots.length() == 1) {
                color = ChessColor.WHITE;
            } else {
                color = ChessColor.BLACK;
            }
        } else {
            // if there is no turn, default color is BLACK.
            // See the specification for the game result of a known incomplete game.
            // The result line would look like 6. Nf3 { White places opponent in zugzwang” } 1-0
            // That means, it is white's turn, but no next plies(6... xxx)
            color = ChessColor.BLACK;
        }

        // skip whitespace if any
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            ++pos;
        }

        // SAN
        StringBuilder san = new StringBuilder();
        int usedSAN = parseSAN(text, pos, san);
        if (usedSAN == 0) {
            return 0;
        }
        pos += usedSAN;

        // SAN might be followed by a commentary
        // commentary: <whitespace> { any char }
        int iPreCommentary = pos;

        // skip whitespace if any
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            ++pos;
        }

        // commentary
        StringBuilder commentary = new StringBuilder();
        int usedCommentary = parseCommentary(text, pos, commentary);
        if (usedCommentary == 0) {
            // Without a comment, the whitespace after the SAN is given back, so the count ends at
            // the SAN.
            pos = iPreCommentary;
        } else {
            pos += usedCommentary;
        }

        if (mt != null) {
            mt.m_color = color;
            mt.m_SAN = san.toString();
            // null means no comment was present, while "{}" yields an empty string.
            mt.m_commentary = usedCommentary > 0? commentary.toString() : null;
        }

        return pos - sIdx;
    }

    /**
     * parse the turn number.
     * <turn> == <whitespace><digit><digit ...>
     * @param text input
     * @param sIdx start index for parsing
     * @param turn output
     * @return number of parsed characters
     */
    static int parseTurn(String text, int sIdx, StringBuilder turn) {
        int pos = sIdx;

        // skip whitespace if any
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            ++pos;
        }

        // Leading whitespace counts toward the returned length only when at least one digit
        // follows.
        int turnCnt = 0;
        while (pos < text.length()) {
            char ch = text.charAt(pos);
            if (Character.isDigit(ch)) {
                if (turn != null) {
                    turn.append(ch);
                }
                ++pos;
                ++turnCnt;
            } else {
                break;
            }
        }
        if (turnCnt == 0) {
            return 0;
        }

        return pos - sIdx;
    }

    /**
     * parse the dots following the turn number.
     * <dots> == <whitespace>. or <whitespace>...
     * @param text input
     * @param sIdx start index for parsing
     * @param dots output
     * @return number of parsed characters
     */
    static int parseDots(String text, int sIdx, StringBuilder dots) {
        int pos = sIdx;

        // skip whitespace if any
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            ++pos;
        }

        int dotCnt = 0;
        while (pos < text.length()) {
            char ch = text.charAt(pos);
            if (ch == '.') {
                ++pos;
                ++dotCnt;
            } else {
                break;
            }
        }

        // Any other dot count, such as "2..", rejects the turn.
        if (dotCnt != 1 && dotCnt != 3) {
            return 0;
        }

        if (dots != null) {
            if (dotCnt == 1) {
                dots.append('.');
            } else {
                dots.append("...");
            }
        }
        return pos - sIdx;
    }

    /**
     * parse SAN simply find <WhiteSpace><NonWhiteSpace ... NotNon-WhiteSpace>
     * @see PGNSAN
     * @param text input
     * @param sIdx start index to parse within text
     * @param san output SAN
     * @return number of parsed characters
     */
    static int parseSAN(String text, int sIdx, StringBuilder san) {
        if (san == null) {
            // A local builder stands in for a null output because the token text is still needed
            // for validation.
            san = new StringBuilder();
        }

        int pos = sIdx;

        // skip whitespace if any
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            ++pos;
        }

        // non-whitespace
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos)) == false) {
            san.append(text.charAt(pos));
            ++pos;
        }

        // validation
        try {
            new PGNSAN(san.toString());
        } catch (IllegalArgumentException e) {
            return 0;
        }

        return pos - sIdx;
    }

    /**
     * parse comment piece <whitespace> { anything except brace } }
     * @param text input
     * @param sIdx start index for parsing
     * @param commentary output commentary
     * @return number of parsed characters
     */
    static int parseCommentary(String text, int sIdx, StringBuilder commentary) {
        int pos = sIdx;

        // skip whitespace if any
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            ++pos;
        }

        // look for {
        if (pos == text.length() || text.charAt(pos) != '{') {
            return 0;
        }
        ++pos;

        // looking for commentary until end reached or } is found
        while (pos < text.length() && text.charAt(pos) != '}') {
            if (commentary != null) {
                commentary.append(text.charAt(pos));
            }
            ++pos;
        }
        if (pos == text.length()) {
            return 0;
        }
        ++pos;

        return pos - sIdx;
    }

    /**
     *
     * The PGN specification says the game should end
     * at the final ply of the game with the game termination marker:
     * one of the four strings "1-0", "0-1", "1/2-1/2", or "*", re-posted here:
     * WhiteWon "1-0"
     * BlackWon "0-1"
     * Drawn "1/2-1/2"
     * Result is unknown(*)
     * parseGameResult tries to find one of the four tokens and output it.
     * If there is some trailing text following the token,
     * it still counts as token found.
     *
     * @param text input
     * @param sIdx start index within text
     * @param result output game result
     * @return number of parsed characters
     */
    static int parseGameResult(String text, int sIdx, StringBuilder result) {
        int pos = sIdx;

        // skip whitespace if any
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            ++pos;
        }

        // No token is a prefix of another, so the order here does not change the result. Text
        // after the token is neither consumed nor counted.
        String[] VALID_RESULTS = {"1-0", "0-1", "1/2-1/2", "*"};
        for (String r : VALID_RESULTS) {
            if (text.startsWith(r, pos)) {
                if (result != null) {
                    result.append(r);
                }
                pos += r.length();
                return pos - sIdx;
            }
        }

        return 0;
    }

    /**
     *
     * recorded movetext piece in a game.
     *
     */
    static class Movetext implements Cloneable {

        ChessColor m_color;

        String m_SAN;

        String m_commentary;

        @Override
        public Object clone() {
            Object twin = null;
            try {
                // Movetext implements Cloneable, so this cannot throw, and null is never returned.
                twin = super.clone();
            } catch (CloneNotSupportedException e) {
                // do nothing
            }
            return twin;
        }
    }

    /**
     * a Tag pair consists of a "tag name" and a "tag value".
     *
     */
    static class Tag implements Cloneable {
        String m_name;
        String m_value;

        @Override
        public Object clone() {
            Object twin = null;
            try {
                // Tag implements Cloneable, so this cannot throw, and null is never returned.
                twin = super.clone();
            } catch (CloneNotSupportedException e) {
                // do nothing
            }
            return twin;
        }
    }
}
