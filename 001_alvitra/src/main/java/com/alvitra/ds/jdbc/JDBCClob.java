/*
 * Keeps the CLOB text in a StringBuilder and serves Clob reads and writes from it, turning 1-based
 * positions into 0-based builder offsets. The calls that reach the text go through getData, so
 * after free they fail with error 423. Writing through streams is not supported.
 */
package com.alvitra.ds.jdbc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * A CLOB held in memory on the client side, as made by Connection.createClob or to pass text as
 * a CLOB value.
 */
public class JDBCClob implements Clob {

    /**
     * Null only after free; getData turns that state into an error.
     */
    private StringBuilder data;

    /**
     * Starts with empty text; this constructor can be reached only from subclasses and from this
     * package.
     */
    protected JDBCClob() {
        data = new StringBuilder();
    }

    public JDBCClob(String data) throws SQLException {

        if (data == null) {
            throw Util.nullArgument("data");
        }

        this.data = new StringBuilder(data);
    }

    private StringBuilder getData() throws SQLException {

        if (data == null) {
            throw Util.sqlException(423, "clob is freed");
        }

        return data;
    }

    /**
     * pos may be one past the end, where only length 0 fits. The first check calls getData
     * whenever pos is at least 1, so data is not null when the second check reads it.
     */
    private void checkPosition(long pos, long length) throws SQLException {

        if (pos < 1 || pos > getData().length() + 1) {
            throw Util.outOfRangeArgument("pos: " + pos);
        }

        if (length < 0 || pos - 1 + length > data.length()) {
            throw Util.outOfRangeArgument("length: " + length);
        }
    }

    @Override
    public long length() throws SQLException {
        return getData().length();
    }

    @Override
    public String getSubString(long pos, int length) throws SQLException {

        // The length is clipped to the characters left from pos, so asking past the end returns a
        // shorter string. For text "hello", pos 2 and length 10, min(10, 4) = 4 gives "ello".
        length = (int) Math.min(length, getData().length() - pos + 1);

        checkPosition(pos, length);

        return data.substring((int) pos - 1, (int) pos - 1 + length);
    }

    @Override
    public Reader getCharacterStream() throws SQLException {
        return new StringReader(getData().toString());
    }

    @Override
    public Reader getCharacterStream(long pos, long length) throws SQLException {

        checkPosition(pos, length);

        return new StringReader(data.substring((int) pos - 1, (int) (pos - 1 + length)));
    }

    @Override
    public InputStream getAsciiStream() throws SQLException {
        // Characters outside ASCII are replaced by the charset's replacement byte.
        return new ByteArrayInputStream(getData().toString().getBytes(StandardCharsets.US_ASCII));
    }

    /** Returns the 1-based position of the text from start, or -1 if it is not found. */
    @Override
    public long position(String searchstr, long start) throws SQLException {

        if (start < 1 || searchstr == null) {
            throw Util.outOfRangeArgument("start: " + start);
        }

        // Example: for text "abcabc", search "c" and start 4, indexOf from offset 3 finds 5, which
        // is returned as 6.
        int index = getData().indexOf(searchstr, (int) start - 1);

        return index < 0 ? -1 : index + 1;
    }

    @Override
    public long position(Clob searchstr, long start) throws SQLException {
        // Reads the whole other CLOB as one string, then searches for that string.
        return position(searchstr.getSubString(1, (int) searchstr.length()), start);
    }

    @Override
    public int setString(long pos, String str) throws SQLException {
        return setString(pos, str, 0, str.length());
    }

    /** Writes the text at the 1-based position, making the CLOB longer if needed. */
    @Override
    public int setString(long pos, String str, int offset, int len) throws SQLException {

        if (pos < 1 || pos > getData().length() + 1) {
            throw Util.outOfRangeArgument("pos: " + pos);
        }

        if (offset < 0 || len < 0 || offset + len > str.length()) {
            throw Util.outOfRangeArgument("len: " + len);
        }

        int start = (int) pos - 1;
        // Overwrites up to len characters and extends the text past its end. For "abcdef", pos 5
        // and "XYZ": start is 4 and end is min(7, 6) = 6, which gives "abcdXYZ".
        int end   = Math.min(start + len, data.length());

        data.replace(start, end, str.substring(offset, offset + len));

        return len;
    }

    @Override
    public OutputStream setAsciiStream(long pos) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public Writer setCharacterStream(long pos) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void truncate(long len) throws SQLException {

        if (len < 0 || len > getData().length()) {
            throw Util.outOfRangeArgument("len: " + len);
        }

        // This can only shorten the text, because len was checked not to exceed the current
        // length.
        data.setLength((int) len);
    }

    @Override
    public void free() throws SQLException {
        // Later calls through getData throw error 423; calling free again just keeps data null.
        data = null;
    }
}
