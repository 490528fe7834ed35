/*
 * Wraps an engine ClobData together with a session and forwards each Clob operation to the
 * ClobData with that session. It turns 1-based JDBC positions into 0-based engine offsets and
 * DataspaceException into SQLException. Arguments are checked here before the engine is called.
 * After free, the calls that reach the CLOB fail with error 423, and writing through streams is
 * not supported.
 */
package com.alvitra.ds.jdbc;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.session.SessionInterface;
import com.alvitra.ds.types.ClobData;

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
 * A CLOB value of a result, kept by the session: each call reads or changes it through the
 * session. Positions are 1-based here and 0-based in the engine.
 */
public class JDBCClobClient implements Clob {

    private final SessionInterface session;
    /**
     * Null after free; checkClob turns that state into error 423.
     */
    private ClobData               clob;

    public JDBCClobClient(SessionInterface session, ClobData clob) {
        this.session = session;
        this.clob    = clob;
    }

    /** Returns the CLOB of the engine. */
    public ClobData getClob() {
        // Returns null once free has been called.
        return clob;
    }

    private ClobData checkClob() throws SQLException {

        if (clob == null) {
            throw Util.sqlException(423, "clob is freed");
        }

        return clob;
    }

    @Override
    public long length() throws SQLException {

        try {
            return checkClob().length(session);
        } catch (DataspaceException e) {
            throw Util.sqlException(e);
        }
    }

    @Override
    public String getSubString(long pos, int length) throws SQLException {

        // Reading the length first goes through checkClob, so a freed CLOB fails before the bounds
        // check. It also means the clob field used below is known not to be null.
        long clobLength = length();

        if (pos < 1 || pos > clobLength + 1 || length < 0) {
            throw Util.outOfRangeArgument("pos: " + pos);
        }

        // Example: for a CLOB of length 10, pos 8 and length 5, min(5, 3) = 3 characters are read
        // from offset 7.
        length = (int) Math.min(length, clobLength - pos + 1);

        try {
            return new String(clob.getChars(session, pos - 1, length));
        } catch (DataspaceException e) {
            throw Util.sqlException(e);
        }
    }

    @Override
    public Reader getCharacterStream() throws SQLException {

        try {
            return checkClob().getCharacterStream(session);
        } catch (DataspaceException e) {
            throw Util.sqlException(e);
        }
    }

    @Override
    public Reader getCharacterStream(long pos, long length) throws SQLException {

        // The length is cast to int for getSubString, so a larger value is rejected rather than
        // wrapped. Negative lengths are rejected in getSubString.
        if (length > Integer.MAX_VALUE) {
            throw Util.outOfRangeArgument("length: " + length);
        }

        return new StringReader(getSubString(pos, (int) length));
    }

    @Override
    public InputStream getAsciiStream() throws SQLException {

        // Reads the whole CLOB as one string; characters outside ASCII become the charset's
        // replacement byte.
        String text = getSubString(1, (int) length());

        return new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII));
    }

    /** Returns the 1-based position of the text from start, or -1 if it is not found. */
    @Override
    public long position(String searchstr, long start) throws SQLException {

        if (start < 1 || searchstr == null) {
            throw Util.outOfRangeArgument("start: " + start);
        }

        try {
            // The engine search starts at the 0-based offset start - 1, and any negative result is
            // reported as -1.
            long position = checkClob().position(session, searchstr, start - 1);

            return position < 0 ? -1 : position;
        } catch (DataspaceException e) {
            throw Util.sqlException(e);
        }
    }

    @Override
    public long position(Clob searchstr, long start) throws SQLException {
        return position(searchstr.getSubString(1, (int) searchstr.length()), start);
    }

    @Override
    public int setString(long pos, String str) throws SQLException {
        return setString(pos, str, 0, str.length());
    }

    @Override
    public int setString(long pos, String str, int offset, int len) throws SQLException {

        // pos is checked only from below; no upper bound is checked here, and an engine error
        // comes back as SQLException.
        if (pos < 1 || offset < 0 || len < 0 || offset + len > str.length()) {
            throw Util.outOfRangeArgument("pos: " + pos);
        }

        try {
            // Only the chosen slice of str is sent to the engine, written at offset pos - 1.
            checkClob().setString(session, pos - 1, str.substring(offset, offset + len));
        } catch (DataspaceException e) {
            throw Util.sqlException(e);
        }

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

        // Only a negative length is rejected here; any other limit is left to the engine, whose
        // error is rethrown as SQLException.
        if (len < 0) {
            throw Util.outOfRangeArgument("len: " + len);
        }

        try {
            checkClob().truncate(session, len);
        } catch (DataspaceException e) {
            throw Util.sqlException(e);
        }
    }

    @Override
    public void free() throws SQLException {
        // Only drops this object's reference; no call is made to the session.
        clob = null;
    }
}
