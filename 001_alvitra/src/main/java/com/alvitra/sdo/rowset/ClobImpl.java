package com.alvitra.sdo.rowset;

import com.alvitra.sdo.CloneableDataObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * ClobImpl is an implementation of Clob object backed by a String.
 */
public class ClobImpl extends CloneableDataObject implements Clob {

    /**
     * Null after free(); every other method then fails on access.
     */
    String data = null;

    public ClobImpl(final String data) throws SQLException {
        if (data == null) throw new SQLException("data is null");
        this.data = data;
    }

    @Override
    public long length() throws SQLException {
        return data.length();
    }

    @Override
    public String getSubString(long pos, int length) throws SQLException {
        // Positions are 1-based as in JDBC. pos may equal length+1 only when length is 0, which
        // returns an empty string.
        if (pos < 1 || pos > data.length() + 1) throw new SQLException("Argument pos is out of range");
        pos--;
        if (length < 0 || length > data.length() - pos) throw new SQLException("Argument length is out of range");
        return data.substring((int) pos, (int) pos + length);
    }

    @Override
    public Reader getCharacterStream() throws SQLException {
        return new StringReader(data);
    }

    @Override
    public Reader getCharacterStream(long pos, long length) throws SQLException {
        if (length > Integer.MAX_VALUE) throw new SQLException("Argument length is out of range.");
        return new StringReader(getSubString(pos, (int) length));
    }

    @Override
    public InputStream getAsciiStream() throws SQLException {
        return new ByteArrayInputStream(data.getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    public long position(String searchstr, long start) throws SQLException {
        if (start < 1) throw new SQLException("Argument start is out of range");
        if (start > data.length() || searchstr == null) return -1;
        int result = data.indexOf(searchstr, (int) start - 1);
        // Converts the 0-based match back to a 1-based position.
        return result == -1 ? -1 : result + 1;
    }

    @Override
    public long position(Clob searchstr, long start) throws SQLException {
        if (searchstr == null) return position((String) null, start);
        return position(searchstr.getSubString(1, (int) searchstr.length()), start);
    }

    @Override
    public int setString(long pos, String str) throws SQLException {
        if (str == null) throw new SQLException("Argument str is null");
        return setString(pos, str, 0, str.length());
    }

    /**
     * Writes over the characters from pos on; writing past the end makes the clob longer. pos may
     * be at most length+1, so no gap is left.
     */
    @Override
    public int setString(long pos, String str, int offset, int len) throws SQLException {
        if (str == null) throw new SQLException("Argument str is null");
        if (offset < 0 || offset > str.length()) throw new SQLException("Argument offset is out of range.");
        if (len < 0 || len > str.length() - offset) throw new SQLException("Argument len is out of range.");
        if (pos < 1 || pos > data.length() + 1) throw new SQLException("Argument pos is out of range.");
        pos--;

        StringBuilder result = new StringBuilder(data);
        result.replace((int) pos, (int) Math.min(pos + len, data.length()), str.substring(offset, offset + len));
        data = result.toString();

        return len;
    }

    @Override
    public OutputStream setAsciiStream(final long pos) throws SQLException {
        // Validates now, since the write happens only when the stream is closed.
        if (pos < 1 || pos > data.length() + 1) throw new SQLException("Argument pos is out of range.");

        return new ByteArrayOutputStream() {
            @Override
            public synchronized void close() throws IOException {
                try {
                    // Characters reach the clob only on close(); an unclosed stream writes nothing.
                    setString(pos, new String(toByteArray(), StandardCharsets.US_ASCII));
                } catch (SQLException se) {
                    throw new IOException(se);
                } finally {
                    super.close();
                }
            }
        };
    }

    @Override
    public Writer setCharacterStream(final long pos) throws SQLException {
        if (pos < 1 || pos > data.length() + 1) throw new SQLException("Argument pos is out of range.");

        return new StringWriter() {
            @Override
            public void close() throws IOException {
                try {
                    // As for setAsciiStream, characters reach the clob only on close().
                    setString(pos, toString());
                } catch (SQLException se) {
                    throw new IOException(se);
                } finally {
                    super.close();
                }
            }
        };
    }

    @Override
    public void truncate(long len) throws SQLException {
        if (len < 0 || len > data.length()) throw new SQLException("Argument len is out of range.");
        data = data.substring(0, (int) len);
    }

    @Override
    public void free() throws SQLException {
        this.data = null;
    }
}
