package com.alvitra.ds.parser;

import com.alvitra.ds.types.BinaryData;
import com.alvitra.ds.types.Type;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Splits SQL and RPL text into tokens, one at a time. The current token is kept in one
 * {@link Token} object that is filled again by each {@link #scanNext()}.
 *
 * Blanks and comments (-- and // to the end of the line, and /* ... *&#47;) separate tokens and
 * are otherwise skipped. Identifiers are quoted with square brackets or double quotes; a '['
 * is an array bracket only after ARRAY or when the parser has set mightExpectBracket. A point
 * is a token of its own: the parser joins the parts of a dotted name.
 */
public class Scanner {

    /** The text being scanned. */
    public String sqlString = "";

    /** Where the current token starts. */
    public int tokenPosition;

    /** Where the scan of the current token started: the end of the previous token. */
    int scanStartPosition;

    /** Where the next scan starts: the end of the current token. */
    int currentPosition;

    /** When set, a '[' is read as an array bracket rather than the start of a quoted name. */
    public boolean mightExpectBracket;

    /** The current token. */
    final Token token = new Token();

    public Scanner() {
        reset("");
    }

    public Scanner(String sql) {
        reset(sql);
    }

    /**
     * Starts over on new text. The current token is X_STARTPARSE until the first scanNext.
     */
    public void reset(String sql) {

        sqlString          = sql == null ? ""
                                         : sql;
        tokenPosition      = 0;
        scanStartPosition  = 0;
        currentPosition    = 0;
        mightExpectBracket = false;

        token.reset();

        token.tokenType = Tokens.X_STARTPARSE;
        token.position  = 0;
    }

    public Token getToken() {
        return token;
    }

    /**
     * Returns where the scan of the current token started, which is the end of the previous
     * token; blanks and comments in front of the current token come after this position.
     */
    public int getPosition() {
        return scanStartPosition;
    }

    /** Returns where the current token starts. */
    public int getTokenPosition() {
        return tokenPosition;
    }

    /** Returns the end of the current token. */
    public int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Sets the position of the next scan; the token read by the following scanNext starts there
     * or after the blanks that follow.
     */
    public void position(int position) {

        currentPosition = position;

        token.reset();

        token.tokenType = Tokens.X_STARTPARSE;
    }

    /**
     * Puts text in front of the current token. The current token stays current; the inserted text
     * lies between the previous token and the current one.
     */
    public void insertBeforeCurrentToken(String text) {

        sqlString = sqlString.substring(0, tokenPosition) + text
                    + sqlString.substring(tokenPosition);
        tokenPosition   += text.length();
        currentPosition += text.length();
        token.position  = tokenPosition;
    }

    /** Returns true when the character right after the current token is '('. */
    public boolean isNextCharacterOpenBracket() {
        return currentPosition < sqlString.length()
               && sqlString.charAt(currentPosition) == '(';
    }

    /**
     * Returns the first character of the next token: the first character after the current
     * token that is not a blank or in a comment, or 0 at the end of the text.
     */
    public char currentCharacter() {

        int saved = currentPosition;
        int pos   = skipSeparators(currentPosition);

        currentPosition = saved;

        return charAt(pos);
    }

    /** Returns true when a blank or the end of the text follows the current token. */
    public boolean isBlankAfterCurrentToken() {
        return currentPosition >= sqlString.length()
               || Character.isWhitespace(sqlString.charAt(currentPosition));
    }

    /** Returns true when nothing but blanks and comments follows the current token. */
    public boolean isAtEnd() {

        int saved = currentPosition;
        int pos   = skipSeparators(currentPosition);

        currentPosition = saved;

        return pos >= sqlString.length();
    }

    /** Reads the next token. */
    public void scanNext() {

        // a word that is not reserved, such as DATA, is a name before a subscript too
        int previousType = token.isUndelimitedIdentifier && !token.isReservedIdentifier
                           ? Tokens.X_IDENTIFIER
                           : token.tokenType;

        scanStartPosition = currentPosition;

        token.reset();

        int pos = skipSeparators(currentPosition);

        tokenPosition  = pos;
        token.position = pos;

        if (pos >= sqlString.length()) {
            token.tokenType = Tokens.X_ENDPARSE;
            currentPosition = pos;

            return;
        }

        char c = sqlString.charAt(pos);

        if (c == '\'') {
            scanString(pos + 1);

            return;
        }

        if ((c == 'X' || c == 'x') && charAt(pos + 1) == '\'') {
            scanBinaryString(pos + 2);

            return;
        }

        if ((c == 'N' || c == 'n') && charAt(pos + 1) == '\'') {
            scanString(pos + 2);

            return;
        }

        if (Character.isDigit(c)
                || (c == '.' && Character.isDigit(charAt(pos + 1)))) {
            scanNumber(pos);

            return;
        }

        if (isIdentifierStart(c) || c == '"'
                || (c == '[' && !isBracketContext(previousType)
                    && !isSubscript(previousType, pos))) {
            scanName(pos);

            return;
        }

        scanSpecial(pos);
    }

    private boolean isBracketContext(int previousType) {
        return mightExpectBracket || previousType == Tokens.ARRAY;
    }

    /**
     * A '[' right after a name or a closing bracket, with no blank between, indexes an array:
     * a[1] or a[*].
     */
    private boolean isSubscript(int previousType, int pos) {

        if (pos != scanStartPosition || pos == 0) {
            return false;
        }

        switch (previousType) {

            case Tokens.X_IDENTIFIER :
            case Tokens.X_DELIMITED_IDENTIFIER :
            case Tokens.CLOSEBRACKET :
            case Tokens.RIGHTBRACKET :
                return true;

            default :
                return false;
        }
    }

    private char charAt(int pos) {
        return pos < sqlString.length() ? sqlString.charAt(pos)
                                        : '\0';
    }

    private int skipSeparators(int pos) {

        int length = sqlString.length();

        while (pos < length) {
            char c = sqlString.charAt(pos);

            if (Character.isWhitespace(c)) {
                pos++;

                continue;
            }

            if ((c == '-' && charAt(pos + 1) == '-')
                    || (c == '/' && charAt(pos + 1) == '/')) {
                while (pos < length && sqlString.charAt(pos) != '\n') {
                    pos++;
                }

                continue;
            }

            if (c == '/' && charAt(pos + 1) == '*') {
                int end = sqlString.indexOf("*/", pos + 2);

                if (end < 0) {
                    return pos;
                }

                pos = end + 2;

                continue;
            }

            break;
        }

        return pos;
    }

    private static boolean isIdentifierStart(char c) {
        return Character.isLetter(c) || c == '_' || c == '$';
    }

    private static boolean isIdentifierPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }

    private void scanString(int start) {

        StringBuilder sb  = new StringBuilder();
        int           pos = start;

        while (true) {
            if (pos >= sqlString.length()) {
                token.tokenType   = Tokens.X_MALFORMED_STRING;
                token.isMalformed = true;
                token.tokenString = sqlString.substring(tokenPosition);
                currentPosition   = sqlString.length();

                return;
            }

            char c = sqlString.charAt(pos);

            if (c == '\'') {
                if (charAt(pos + 1) == '\'') {
                    sb.append('\'');

                    pos += 2;

                    continue;
                }

                pos++;

                break;
            }

            sb.append(c);

            pos++;
        }

        token.tokenType   = Tokens.X_VALUE;
        token.tokenString = sb.toString();
        token.tokenValue  = token.tokenString;
        token.dataType    = Type.SQL_VARCHAR;
        currentPosition   = pos;
    }

    private void scanBinaryString(int start) {

        int end = sqlString.indexOf('\'', start);

        if (end < 0) {
            token.tokenType   = Tokens.X_MALFORMED_BINARY_STRING;
            token.isMalformed = true;
            token.tokenString = sqlString.substring(tokenPosition);
            currentPosition   = sqlString.length();

            return;
        }

        String hex = sqlString.substring(start, end).replaceAll("\\s", "");

        currentPosition   = end + 1;
        token.tokenString = hex;

        if (hex.length() % 2 != 0) {
            token.tokenType   = Tokens.X_MALFORMED_BINARY_STRING;
            token.isMalformed = true;

            return;
        }

        byte[] bytes = new byte[hex.length() / 2];

        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(i * 2), 16);
            int low  = Character.digit(hex.charAt(i * 2 + 1), 16);

            if (high < 0 || low < 0) {
                token.tokenType   = Tokens.X_MALFORMED_BINARY_STRING;
                token.isMalformed = true;

                return;
            }

            bytes[i] = (byte) ((high << 4) + low);
        }

        token.tokenType  = Tokens.X_VALUE;
        token.tokenValue = new BinaryData(bytes, false);
        token.dataType   = Type.SQL_VARBINARY;
    }

    private void scanNumber(int start) {

        int     pos        = start;
        boolean hasPoint   = false;
        boolean hasExpo    = false;
        int     length     = sqlString.length();

        while (pos < length && Character.isDigit(sqlString.charAt(pos))) {
            pos++;
        }

        // A point followed by a name is a dotted name after a number, which is not a number part;
        // a point followed by a digit or a blank belongs to the number.
        if (pos < length && sqlString.charAt(pos) == '.'
                && !isIdentifierStart(charAt(pos + 1))) {
            hasPoint = true;

            pos++;

            while (pos < length && Character.isDigit(sqlString.charAt(pos))) {
                pos++;
            }
        }

        if (pos < length
                && (sqlString.charAt(pos) == 'E' || sqlString.charAt(pos) == 'e')) {
            int expo = pos + 1;

            if (charAt(expo) == '+' || charAt(expo) == '-') {
                expo++;
            }

            if (Character.isDigit(charAt(expo))) {
                hasExpo = true;
                pos     = expo;

                while (pos < length && Character.isDigit(sqlString.charAt(pos))) {
                    pos++;
                }
            }
        }

        if (pos < length && isIdentifierStart(sqlString.charAt(pos))) {
            while (pos < length && isIdentifierPart(sqlString.charAt(pos))) {
                pos++;
            }

            token.tokenType   = Tokens.X_MALFORMED_NUMERIC;
            token.isMalformed = true;
            token.tokenString = sqlString.substring(start, pos);
            currentPosition   = pos;

            return;
        }

        String text = sqlString.substring(start, pos);

        token.tokenString = text;
        token.tokenType   = Tokens.X_VALUE;
        currentPosition   = pos;

        try {
            if (hasExpo) {
                token.tokenValue = Double.valueOf(text);
                token.dataType   = Type.SQL_DOUBLE;
            } else if (hasPoint) {
                BigDecimal value = new BigDecimal(text);

                token.tokenValue = value;
                token.dataType = Type.getType(Type.SQL_DECIMAL.typeCode, null, null,
                                              Math.max(value.precision(), value.scale()),
                                              value.scale());
            } else {
                BigInteger value = new BigInteger(text);

                if (value.bitLength() < 32) {
                    token.tokenValue = Integer.valueOf(value.intValue());
                    token.dataType   = Type.SQL_INTEGER;
                } else if (value.bitLength() < 64) {
                    token.tokenValue = Long.valueOf(value.longValue());
                    token.dataType   = Type.SQL_BIGINT;
                } else {
                    BigDecimal decimal = new BigDecimal(value);

                    token.tokenValue = decimal;
                    token.dataType = Type.getType(Type.SQL_DECIMAL.typeCode, null, null,
                                                  decimal.precision(), 0);
                }
            }
        } catch (NumberFormatException e) {
            token.tokenType   = Tokens.X_MALFORMED_NUMERIC;
            token.isMalformed = true;
        }
    }

    private void scanName(int start) {

        char c = sqlString.charAt(start);

        if (c == '"' || c == '[') {
            int end = c == '"' ? scanDoubleQuoted(start)
                               : scanBracketQuoted(start);

            if (end < 0) {
                token.tokenType   = Tokens.X_MALFORMED_IDENTIFIER;
                token.isMalformed = true;
                token.tokenString = sqlString.substring(start);
                currentPosition   = sqlString.length();

                return;
            }

            token.tokenType             = Tokens.X_DELIMITED_IDENTIFIER;
            token.isDelimitedIdentifier = true;
            currentPosition             = end;

            return;
        }

        int pos = start;

        while (pos < sqlString.length() && isIdentifierPart(sqlString.charAt(pos))) {
            pos++;
        }

        String word = sqlString.substring(start, pos);
        int    type = Tokens.getKeywordID(word.toUpperCase(), Tokens.X_IDENTIFIER);

        token.tokenString             = word;
        token.tokenType               = type;
        token.isUndelimitedIdentifier = true;
        currentPosition               = pos;

        if (type != Tokens.X_IDENTIFIER) {
            token.isReservedIdentifier = Tokens.isReservedKeyword(type)
                                         || Tokens.isCoreKeyword(type);
            token.isCoreReservedIdentifier = Tokens.isCoreKeyword(type);
        }
    }

    /** Reads a name in double quotes; two double quotes stand for one. */
    private int scanDoubleQuoted(int start) {

        StringBuilder sb  = new StringBuilder();
        int           pos = start + 1;

        while (true) {
            if (pos >= sqlString.length()) {
                return -1;
            }

            char c = sqlString.charAt(pos);

            if (c == '"') {
                if (charAt(pos + 1) == '"') {
                    sb.append('"');

                    pos += 2;

                    continue;
                }

                break;
            }

            sb.append(c);

            pos++;
        }

        token.tokenString = sb.toString();

        return pos + 1;
    }

    /** Reads a name in square brackets, which may hold nested brackets. */
    private int scanBracketQuoted(int start) {

        int depth = 0;

        for (int pos = start; pos < sqlString.length(); pos++) {
            char c = sqlString.charAt(pos);

            if (c == '[') {
                depth++;
            } else if (c == ']' && --depth == 0) {
                token.tokenString = sqlString.substring(start + 1, pos);

                return pos + 1;
            }
        }

        return -1;
    }

    private void scanSpecial(int pos) {

        char c    = sqlString.charAt(pos);
        char next = charAt(pos + 1);
        int  type;
        int  length = 1;

        switch (c) {

            case '(' :
                type = Tokens.OPENBRACKET;
                break;

            case ')' :
                type = Tokens.CLOSEBRACKET;
                break;

            case '{' :
                type = Tokens.OPENBRACE;
                break;

            case '}' :
                type = Tokens.CLOSEBRACE;
                break;

            case '[' :
                type = Tokens.LEFTBRACKET;
                break;

            case ']' :
                type = Tokens.RIGHTBRACKET;
                break;

            case ',' :
                type = Tokens.COMMA;
                break;

            case ';' :
                type = Tokens.SEMICOLON;
                break;

            case '@' :
                type = Tokens.AT_SIGN;
                break;

            case '?' :
                type = Tokens.QUESTION;
                break;

            case '*' :
                type = Tokens.ASTERISK;
                break;

            case '+' :
                type = Tokens.PLUS;
                break;

            case '/' :
                type = Tokens.DIVIDE;
                break;

            case '-' :
                if (next == '>') {
                    type   = Tokens.RIGHT_ARROW_OP;
                    length = 2;
                } else {
                    type = Tokens.MINUS;
                }
                break;

            case '.' :
                if (next == '.') {
                    type   = Tokens.DOUBLE_PERIOD_OP;
                    length = 2;
                } else {
                    type = Tokens.PERIOD;
                }
                break;

            case ':' :
                if (next == ':') {
                    type   = Tokens.DOUBLE_COLON_OP;
                    length = 2;
                } else {
                    type = Tokens.COLON;
                }
                break;

            case '|' :
                if (next == '|') {
                    type   = Tokens.CONCAT;
                    length = 2;
                } else {
                    type = Tokens.X_UNKNOWN_TOKEN;
                }
                break;

            case '=' :
                if (next == '=') {
                    length = 2;
                }

                type = Tokens.EQUALS;
                break;

            case '!' :
                if (next == '=') {
                    type   = Tokens.NOT_EQUALS;
                    length = 2;
                } else {
                    type = Tokens.X_UNKNOWN_TOKEN;
                }
                break;

            case '<' :
                if (next == '>') {
                    type   = Tokens.NOT_EQUALS;
                    length = 2;
                } else if (next == '=') {
                    type   = Tokens.LESS_EQUALS;
                    length = 2;
                } else {
                    type = Tokens.LESS;
                }
                break;

            case '>' :
                if (next == '=') {
                    type   = Tokens.GREATER_EQUALS;
                    length = 2;
                } else {
                    type = Tokens.GREATER;
                }
                break;

            default :
                type = Tokens.X_UNKNOWN_TOKEN;
        }

        token.tokenType   = type;
        token.tokenString = sqlString.substring(pos, pos + length);
        currentPosition   = pos + length;
    }
}
