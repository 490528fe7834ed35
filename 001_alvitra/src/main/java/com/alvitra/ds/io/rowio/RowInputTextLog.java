/*
 * Parses one row of comma-separated SQL literals from a line of text, using a cursor into the
 * string that every read method moves forward. setSource must be called first: it stores the
 * session, the text and the start position. Null checks and string reads skip the separator before
 * a value, while the other readers parse from wherever the cursor already is. Time, timestamp and
 * interval values are passed as text to the column type for conversion, and LOB columns hold only
 * a numeric id.
 */
package com.alvitra.ds.io.rowio;

import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.BinaryData;
import com.alvitra.ds.types.BlobData;
import com.alvitra.ds.types.BlobDataID;
import com.alvitra.ds.types.ClobData;
import com.alvitra.ds.types.ClobDataID;
import com.alvitra.ds.types.FlobData;
import com.alvitra.ds.types.FlobDataID;
import com.alvitra.ds.types.IntervalMonthData;
import com.alvitra.ds.types.IntervalSecondData;
import com.alvitra.ds.types.OtherTypeBytesWrapper;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.ds.types.TimeData;
import com.alvitra.ds.types.TimestampData;
import com.alvitra.ds.types.Type;
import org.hsqldb.lib.StringConverter;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Reads the SQL literals that RowOutputTextLog writes, from a position of a line of the script
 * or of the recovery log. Values are separated by commas; a value that is not a string, a
 * number or a hexadecimal string is a literal such as TIMESTAMP'...' that the type of the column
 * converts from its text.
 */
public class RowInputTextLog extends RowInputBase implements RowInputInterface {

    /**
     * The whole line being parsed; every reader indexes into this string rather than into the byte
     * buffer of the base class.
     */
    private String  text;
    /**
     * The cursor: the position of the next unread character, moved forward by each read and left
     * just past the last value.
     */
    private int     index;
    /**
     * Passed to Type.convertToType when a literal's text becomes a time, timestamp or interval
     * value.
     */
    private Session session;

    public RowInputTextLog() {
        // The base class gets an empty buffer because values are read from text, not bytes.
        super(new byte[0]);
    }

    /**
     * Reads from position start of the line.
     */
    public void setSource(Session session, String text, int start) {

        this.session = session;
        this.text    = text;
        this.index   = start;
        // size is the length of the whole text, not of what remains after start.
        this.size    = text.length();
    }

    /**
     * The position after the last value read.
     */
    public int getIndex() {
        return index;
    }

    private void skipBlanks() {

        while (index < text.length() && Character.isWhitespace(text.charAt(index))) {
            index++;
        }
    }

    /**
     * Skips the blanks and the comma before a value.
     */
    private void skipSeparator() {

        skipBlanks();

        // Only one comma is consumed, and it is optional, so the first value of a row, which has
        // no comma before it, reads the same way; for " , 'a'" the blanks, the comma and the blank
        // before the quote are all skipped.
        if (index < text.length() && text.charAt(index) == ',') {
            index++;

            skipBlanks();
        }
    }

    private boolean startsWithWord(String word) {

        int end = index + word.length();

        // The match ignores case, so null and NULL both match.
        if (end > text.length() || !text.regionMatches(true, index, word, 0, word.length())) {
            return false;
        }

        // The word must be followed by a character that is not a letter or digit, or by the end of
        // the text: NULL matches in "NULL," but not in "NULLX".
        return end == text.length() || !Character.isLetterOrDigit(text.charAt(end));
    }

    private IOException error(String expected) {
        // The message holds the cursor position and the whole line, so the failing value can be
        // located.
        return new IOException(expected + " expected at position " + index + " of: " + text);
    }

    /**
     * A number or another unquoted token, up to a comma, a bracket or a blank.
     */
    private String readToken() throws IOException {

        int start = index;

        while (index < text.length()) {
            char c = text.charAt(index);

            // The token stops before these characters and leaves the cursor on them: for "42)" the
            // token is "42" and the cursor rests on ')'.
            if (c == ',' || c == ')' || c == ']' || Character.isWhitespace(c)) {
                break;
            }

            index++;
        }

        if (start == index) {
            // An empty token, for example with the cursor on a comma, is an error rather than an
            // empty string.
            throw error("value");
        }

        return text.substring(start, index);
    }

    /**
     * A string in single quotes, with doubled quotes inside.
     */
    private String readQuoted() throws IOException {

        if (index >= text.length() || text.charAt(index) != '\'') {
            throw error("string");
        }

        StringBuilder sb = new StringBuilder();

        index++;

        while (true) {
            if (index >= text.length()) {
                // Text that ends inside the string fails instead of returning a partial value.
                throw error("end of string");
            }

            char c = text.charAt(index++);

            if (c == '\'') {
                // A quote followed by a second quote is an escaped quote, so 'it''s' yields it's;
                // a single quote ends the string and leaves the cursor just past it.
                if (index < text.length() && text.charAt(index) == '\'') {
                    sb.append('\'');

                    index++;
                } else {
                    break;
                }
            } else {
                sb.append(c);
            }
        }

        return sb.toString();
    }

    /**
     * The text of a literal with a keyword before its string, such as TIMESTAMP'...' or
     * INTERVAL '1' DAY; the words after the string are skipped.
     */
    private String readLiteral() throws IOException {

        // Skips the keyword before the string, such as TIMESTAMP; a comma or closing bracket
        // before any quote means there is no string, which is an error.
        while (index < text.length() && text.charAt(index) != '\'') {
            char c = text.charAt(index);

            if (c == ',' || c == ')') {
                throw error("literal");
            }

            index++;
        }

        String value = readQuoted();

        // Trailing words are skipped, not returned: for INTERVAL '1' DAY the result is just 1, and
        // the cursor stops on the next comma or bracket.
        while (index < text.length()) {
            char c = text.charAt(index);

            if (c == ',' || c == ')' || c == ']') {
                break;
            }

            index++;
        }

        return value;
    }

    private byte[] readHex() throws IOException {

        skipBlanks();

        // The X prefix is optional; the quoted part is then parsed as a hexadecimal string.
        if (index < text.length() && (text.charAt(index) == 'X' || text.charAt(index) == 'x')) {
            index++;
        }

        return StringConverter.hexStringToByteArray(readQuoted());
    }

    public int readType() throws IOException {
        // Text rows carry no type tags, so this call always fails.
        throw com.alvitra.ds.error.Error.runtimeError(201, "RowInputTextLog");
    }

    public String readString() throws IOException {

        skipSeparator();

        return readQuoted();
    }

    protected boolean readNull() throws IOException {

        skipSeparator();

        // Besides testing for NULL, this consumes the blanks and comma before the value; of the
        // typed readers, only readString also skips the comma itself.
        if (startsWithWord("NULL")) {
            // Steps over the four letters of NULL; when the value is not NULL, the cursor stays on
            // its first character.
            index += 4;

            return true;
        }

        return false;
    }

    protected String readChar(Type type) throws IOException {
        return readQuoted();
    }

    protected Integer readSmallint() throws IOException {
        return Integer.valueOf(readToken());
    }

    protected Integer readInteger() throws IOException {
        return Integer.valueOf(readToken());
    }

    protected Long readLongO() throws IOException {
        return Long.valueOf(readToken());
    }

    protected BigInteger readBigint() throws IOException {
        return new BigInteger(readToken());
    }

    protected Double readReal() throws IOException {

        // Both a quoted and a bare number are accepted, and Double.valueOf parses either text.
        String token = index < text.length() && text.charAt(index) == '\'' ? readQuoted()
                                                                           : readToken();

        return Double.valueOf(token);
    }

    protected BigDecimal readDecimal(Type type) throws IOException {
        return new BigDecimal(readToken());
    }

    protected Boolean readBoole() throws IOException {

        String token = readToken();

        // Any token other than TRUE, in any case, gives FALSE, including text that is not a
        // boolean word.
        return "TRUE".equalsIgnoreCase(token) ? Boolean.TRUE
                                              : Boolean.FALSE;
    }

    protected TimeData readTime(Type type) throws IOException {
        return (TimeData) convertLiteral(type);
    }

    protected TimestampData readDate(Type type) throws IOException {
        return (TimestampData) convertLiteral(type);
    }

    protected TimestampData readTimestamp(Type type) throws IOException {
        return (TimestampData) convertLiteral(type);
    }

    protected IntervalMonthData readYearMonthInterval(Type type) throws IOException {
        return (IntervalMonthData) convertLiteral(type);
    }

    protected IntervalSecondData readDaySecondInterval(Type type) throws IOException {
        return (IntervalSecondData) convertLiteral(type);
    }

    private Object convertLiteral(Type type) throws IOException {
        // The quoted text returned by readLiteral is converted by the column type from a character
        // value, using the session.
        return type.convertToType(session, readLiteral(), Type.SQL_VARCHAR);
    }

    protected Object readOther() throws IOException {

        byte[] bytes = readHex();

        // In types check mode the bytes are kept in an OtherTypeBytesWrapper, which
        // RowOutputBase.toOtherTypeWrapper writes back from the same bytes.
        if (typesCheck) {
            return new OtherTypeBytesWrapper(bytes);
        }

        return new OtherTypeWrapper(bytes, false);
    }

    protected Object readFacets() throws IOException {
        return readOther();
    }

    protected Object readAspects() throws IOException {
        return readOther();
    }

    protected BinaryData readBinary() throws IOException {
        return new BinaryData(readHex(), false);
    }

    protected BinaryData readBit() throws IOException {

        skipBlanks();

        // An optional B prefix comes before the quoted string of bit characters.
        if (index < text.length() && (text.charAt(index) == 'B' || text.charAt(index) == 'b')) {
            index++;
        }

        String bits  = readQuoted();
        // Bits are packed eight to a byte, first bit in the high position: '101' gives one byte
        // 0xA0 (0x80 | 0x20) with a bit length of 3, and any character other than 1 counts as 0.
        byte[] bytes = new byte[(bits.length() + 7) / 8];

        for (int i = 0; i < bits.length(); i++) {
            if (bits.charAt(i) == '1') {
                bytes[i / 8] |= (byte) (0x80 >>> (i % 8));
            }
        }

        return new BinaryData(bytes, bits.length());
    }

    protected ClobData readClob() throws IOException {
        // LOB columns hold only the numeric id of the LOB, read as a bare token.
        return new ClobDataID(Long.parseLong(readToken()));
    }

    protected BlobData readBlob() throws IOException {
        return new BlobDataID(Long.parseLong(readToken()));
    }

    protected FlobData readFlob(Type type) throws IOException {
        return new FlobDataID(Long.parseLong(readToken()));
    }

    protected Object[] readArray(Type elementType) throws IOException {

        skipBlanks();

        // ARRAY must stand as a whole word, in any case, followed by optional blanks and an
        // opening bracket.
        if (!startsWithWord("ARRAY")) {
            throw error("ARRAY");
        }

        index += 5;

        skipBlanks();

        if (index >= text.length() || text.charAt(index) != '[') {
            throw error("[");
        }

        index++;

        java.util.ArrayList<Object> list = new java.util.ArrayList<>();

        skipBlanks();

        // Each element is read by the inherited readData for the element type; the loop ends on
        // the closing bracket, so ARRAY[] gives an empty array.
        while (index < text.length() && text.charAt(index) != ']') {
            list.add(readData(elementType));
            skipBlanks();
        }

        // Reaching the end of the text before the closing bracket means the array is unterminated.
        if (index >= text.length()) {
            throw error("]");
        }

        // Leaves the cursor just past the closing bracket.
        index++;

        return list.toArray();
    }
}
