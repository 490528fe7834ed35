/*
 * Holds a BLOB entirely in a client-side byte array and uses 1-based JDBC positions, turning them
 * into 0-based array indexes. Reads return copies or streams over the array, while setBytes and
 * truncate swap in a resized array when the length changes. checkPosition applies the shared range
 * rule: a position from 1 to length + 1, and a range that does not pass the end. After free the
 * array is null, and every call that goes through getData throws.
 */
package com.alvitra.ds.jdbc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * A BLOB held in memory on the client side, as made by Connection.createBlob or to pass bytes
 * as a BLOB value.
 */
public class JDBCBlob implements Blob {

    /**
     * Replaced rather than resized in place whenever the length changes; null means freed.
     */
    private byte[] data;

    public JDBCBlob(byte[] data) throws SQLException {

        if (data == null) {
            throw Util.nullArgument("data");
        }

        this.data = data;
    }

    private byte[] getData() throws SQLException {

        if (data == null) {
            throw Util.sqlException(423, "blob is freed");
        }

        return data;
    }

    /**
     * pos may equal length + 1, which is the empty range just after the last byte. The first test
     * reads the array through getData, so data is known to be non-null when the second test reads
     * it directly.
     */
    private void checkPosition(long pos, long length) throws SQLException {

        if (pos < 1 || pos > getData().length + 1) {
            throw Util.outOfRangeArgument("pos: " + pos);
        }

        if (length < 0 || pos - 1 + length > data.length) {
            throw Util.outOfRangeArgument("length: " + length);
        }
    }

    @Override
    public long length() throws SQLException {
        return getData().length;
    }

    @Override
    public byte[] getBytes(long pos, int length) throws SQLException {

        // Shortens the request to the bytes that remain: with 10 bytes, pos 8 and length 5 becomes
        // 3. If pos is past length + 1 the result is negative, and checkPosition then rejects the
        // position.
        length = (int) Math.min(length, getData().length - pos + 1);

        checkPosition(pos, length);

        return Arrays.copyOfRange(data, (int) pos - 1, (int) pos - 1 + length);
    }

    @Override
    public InputStream getBinaryStream() throws SQLException {
        return new ByteArrayInputStream(getData());
    }

    @Override
    public InputStream getBinaryStream(long pos, long length) throws SQLException {

        checkPosition(pos, length);

        // Streams straight over the held array, so bytes changed through setBytes before the
        // stream is read show up in it.
        return new ByteArrayInputStream(data, (int) pos - 1, (int) length);
    }

    /** Returns the 1-based position of the pattern from start, or -1 if it is not found. */
    @Override
    public long position(byte[] pattern, long start) throws SQLException {

        byte[] bytes = getData();

        // Data is fetched first, so a freed BLOB reports as freed before the arguments are
        // checked.
        if (start < 1 || pattern == null) {
            throw Util.outOfRangeArgument("start: " + start);
        }

        // Brute-force scan: bytes {1,2,3,2,3}, pattern {2,3} and start 3 try i = 2 (no match) and
        // then i = 3 (match), which returns 4. An empty pattern matches at start when start is at
        // most length + 1.
        search:
        for (int i = (int) start - 1; i <= bytes.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (bytes[i + j] != pattern[j]) {
                    continue search;
                }
            }

            return i + 1;
        }

        return -1;
    }

    @Override
    public long position(Blob pattern, long start) throws SQLException {
        return position(pattern.getBytes(1, (int) pattern.length()), start);
    }

    @Override
    public int setBytes(long pos, byte[] bytes) throws SQLException {
        return setBytes(pos, bytes, 0, bytes.length);
    }

    /** Writes the bytes at the 1-based position, making the BLOB longer if needed. */
    @Override
    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {

        // Writing may begin at length + 1, which appends; a position beyond that would leave a gap
        // and is refused.
        if (pos < 1 || pos > getData().length + 1) {
            throw Util.outOfRangeArgument("pos: " + pos);
        }

        if (offset < 0 || len < 0 || offset + len > bytes.length) {
            throw Util.outOfRangeArgument("len: " + len);
        }

        int end = (int) pos - 1 + len;

        // Grows the array to fit: with 4 bytes, pos 4 and len 3 give end 6. The array becomes 6
        // bytes long, and copyOf fills the new bytes with zero before they are overwritten.
        if (end > data.length) {
            data = Arrays.copyOf(data, end);
        }

        System.arraycopy(bytes, offset, data, (int) pos - 1, len);

        return len;
    }

    @Override
    public OutputStream setBinaryStream(long pos) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public void truncate(long len) throws SQLException {

        if (len < 0 || len > getData().length) {
            throw Util.outOfRangeArgument("len: " + len);
        }

        // Only shortening or the same length is allowed; copyOf cuts the array to len bytes.
        data = Arrays.copyOf(data, (int) len);
    }

    @Override
    public void free() throws SQLException {
        data = null;
    }
}
