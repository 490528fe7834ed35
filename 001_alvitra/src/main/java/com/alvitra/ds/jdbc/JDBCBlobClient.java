/*
 * Serves a BLOB held by the engine, passing each call through the session to the engine's
 * BlobData. JDBC positions are 1-based and are lowered by one for the engine. Each operation first
 * calls checkBlob, directly or through length(), so after free sets the reference to null every
 * call fails with error 423. Engine exceptions are rethrown as SQLException by Util.sqlException.
 * Streams for writing and views as result sets are not supported.
 */
package com.alvitra.ds.jdbc;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.session.SessionInterface;
import com.alvitra.ds.types.BlobData;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * A BLOB value of a result, kept by the session: each call reads or changes it through the
 * session. Positions are 1-based here and 0-based in the engine.
 */
public class JDBCBlobClient implements Blob {

    /**
     * Every read and write goes through this session, so the BLOB can only be used while that
     * session can reach it.
     */
    private final SessionInterface session;
    private BlobData               blob;

    public JDBCBlobClient(SessionInterface session, BlobData blob) {
        this.session = session;
        this.blob    = blob;
    }

    /** Returns the BLOB of the engine. */
    public BlobData getBlob() {
        // Returns the reference without any check, so after free it is null.
        return blob;
    }

    private BlobData checkBlob() throws SQLException {

        if (blob == null) {
            throw Util.sqlException(423, "blob is freed");
        }

        return blob;
    }

    @Override
    public long length() throws SQLException {

        try {
            return checkBlob().length(session);
        } catch (DataspaceException e) {
            throw Util.sqlException(e);
        }
    }

    @Override
    public byte[] getBytes(long pos, int length) throws SQLException {

        // Asks the engine for the length on each call; length() also performs the freed check
        // before blob is used directly below.
        long blobLength = length();

        if (pos < 1 || pos > blobLength + 1 || length < 0) {
            throw Util.outOfRangeArgument("pos: " + pos);
        }

        // Shortens the request to the bytes that remain: a 10-byte BLOB with pos 8 and length 5
        // reads 3 bytes from engine offset 7.
        length = (int) Math.min(length, blobLength - pos + 1);

        try {
            return blob.getBytes(session, pos - 1, length);
        } catch (DataspaceException e) {
            throw Util.sqlException(e);
        }
    }

    @Override
    public InputStream getBinaryStream() throws SQLException {

        try {
            return checkBlob().getBinaryStream(session);
        } catch (DataspaceException e) {
            throw Util.sqlException(e);
        }
    }

    @Override
    public InputStream getBinaryStream(long pos, long length) throws SQLException {

        // The range is read in full into memory through getBytes, so its length must fit in an
        // int.
        if (length > Integer.MAX_VALUE) {
            throw Util.outOfRangeArgument("length: " + length);
        }

        return new ByteArrayInputStream(getBytes(pos, (int) length));
    }

    /** Returns the 1-based position of the pattern from start, or -1 if it is not found. */
    @Override
    public long position(byte[] pattern, long start) throws SQLException {

        if (start < 1 || pattern == null) {
            throw Util.outOfRangeArgument("start: " + start);
        }

        try {
            // The engine takes a 0-based start; any negative result it returns is reported as -1,
            // and other results are returned as the engine gives them.
            long position = checkBlob().position(session, pattern, start - 1);

            return position < 0 ? -1 : position;
        } catch (DataspaceException e) {
            throw Util.sqlException(e);
        }
    }

    @Override
    public long position(Blob pattern, long start) throws SQLException {
        // Reads the whole pattern BLOB as bytes from position 1, so the pattern must be no longer
        // than Integer.MAX_VALUE.
        return position(pattern.getBytes(1, (int) pattern.length()), start);
    }

    @Override
    public int setBytes(long pos, byte[] bytes) throws SQLException {
        return setBytes(pos, bytes, 0, bytes.length);
    }

    @Override
    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {

        // Only the position's lower bound and the source range are checked here; the engine
        // decides how it handles a position past the end.
        if (pos < 1 || offset < 0 || len < 0 || offset + len > bytes.length) {
            throw Util.outOfRangeArgument("pos: " + pos);
        }

        try {
            checkBlob().setBytes(session, pos - 1, bytes, offset, len);
        } catch (DataspaceException e) {
            throw Util.sqlException(e);
        }

        // Reports len as written once the engine call returns without an exception.
        return len;
    }

    @Override
    public OutputStream setBinaryStream(long pos) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void truncate(long len) throws SQLException {

        // Only a negative length is rejected here; the engine handles a length greater than the
        // current size.
        if (len < 0) {
            throw Util.outOfRangeArgument("len: " + len);
        }

        try {
            checkBlob().truncate(session, len);
        } catch (DataspaceException e) {
            throw Util.sqlException(e);
        }
    }

    @Override
    public void free() throws SQLException {
        // Only drops the reference held by this object; calling it again does nothing.
        blob = null;
    }
}
