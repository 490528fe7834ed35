package com.alvitra.sdo.rowset;

import com.alvitra.lib.utils.SQLType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * Implement BLOB interface for remote access.
 *
 */
public class RowSetBlobProxy extends AbstractRowSetLobProxy implements Blob {

    /**
     * Constructor instantiates BLOB proxy.
     *
     * @param  id the unique ID associated with this BLOB object.
     */
    RowSetBlobProxy(long id) {
        super(id);
    }

    /**
     * Return length of the binary large object.
     *
     * @return length of the binary large object.
     */
    @Override
    public long length() throws SQLException {
        // The remote call may return any Number subtype, so it is widened through Number.
        return ((Number)invokeMethodWithReturn("length")).longValue();
    }

    /**
     * Get specified number of octets given the offset.
     *
     * @param pos the offset to desired octets.
     * @param length the number of octets to get.
     *
     * @return octet string value.
     */
    @Override
    public byte[] getBytes(long pos, int length) throws SQLException {
        Object result = invokeMethodWithReturn("getBytes", pos, length);
        // The remote side may send the bytes encoded as a String, which is decoded back using the
        // BLOB conversion.
        if (result instanceof String) {
            result = RowSet.convertStringToBytes((String)result, SQLType.BLOB);
        }
        return (byte[])result;
    }

    /**
     * Get position within blob where specified pattern exists.
     *
     * @param pattern the pattern to locate within this blob.
     * @param start the starting point for pattern location search.
     *
     * @return the offset to the found pattern.
     */
    @Override
    public long position(byte[] pattern, long start) throws SQLException {
        return ((Number)invokeMethodWithReturn("position", pattern, start)).longValue();
    }

    /**
     * Get position within blob where specified pattern exists.
     *
     * @param pattern the pattern to locate within this blob.
     * @param start the starting point for pattern location search.
     *
     * @return the offset to the found pattern.
     */
    @Override
    public long position(Blob pattern, long start) throws SQLException {
        // Blob positions are 1-based, yet 0 is passed here as the start position.
        return position(pattern.getBytes(0, (int) pattern.length()), start);
    }

    /**
     * Set specified array of octet at specified position.
     *
     * @param pos the position to start location for octet set.
     * @param bytes the array containing bytes to be set.
     *
     * @return the actual number of written octets.
     */
    @Override
    public int setBytes(long pos, byte[] bytes) throws SQLException {
        return ((Number)invokeMethodWithReturn("setBytes", pos, bytes)).intValue();
    }

    /**
     * Set number of octets in array at specified position.
     *
     * @param pos the position to start location for octet set.
     * @param bytes the array containing bytes to be set.
     * @param offset the position of the first byte to write the array.
     * @param len the number of bytes to be written.
     *
     * @return the actual number of written octets.
     */
    @Override
    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        return ((Number)invokeMethodWithReturn("setBytes", pos, bytes, offset, len)).intValue();
    }

    /**
     * Truncate the blob to a given length.
     *
     * @param len the length to be truncated to.
     */
    @Override
    public void truncate(long len) throws SQLException {
        invokeMethod("truncate", len);
    }

    @Override
    public void free() throws SQLException {
        invokeMethod("free");
    }

    @Override
    public InputStream getBinaryStream() throws SQLException {
        return new RowSetBlobInputStreamProxy();
    }

    @Override
    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        return new RowSetBlobInputStreamProxy(pos, length);
    }

    @Override
    public OutputStream setBinaryStream(long pos) throws SQLException {
        // Writing through a stream is unsupported; callers must use setBytes.
        throw new SQLException("setBinaryStream for blob not implemented yet.");
    }

    public RowSetClobProxy castToRowSetClobProxy() throws SQLException {
        // The cast runs on the remote side, keyed by this proxy's id.
        return (RowSetClobProxy)rowSetProxy.invokeRowSetMethodWithReturn(getId(), "castToRowSetClobProxy");
    }

    /**
     * Reads through the remote getBytes call, one call per read, with no local buffering.
     */
    private class RowSetBlobInputStreamProxy extends InputStream {

        private long startOffset = 0;
        private long offset = 0;
        private long maxLength = Long.MAX_VALUE;
        private boolean isClosed = false;

        public RowSetBlobInputStreamProxy() throws SQLException {
            // A start at pos 1 with unlimited length streams the whole blob.
            this(1L, Long.MAX_VALUE);
        }

        public RowSetBlobInputStreamProxy(long pos, long length) throws SQLException {
            // Converts the 1-based Blob position to a 0-based offset. For example, pos 1 gives 0.
            startOffset = pos - 1;
            maxLength = length;
            // length() here is the outer Blob method. It makes a remote call and throws for an
            // empty blob, since offset 0 is not below a length of 0.
            length = length();
            if (startOffset<0 || startOffset>=length) {
                throw new IllegalArgumentException("pos is negative of greater than blob length");
            }
            // Clamps the window to the blob end. For example, with a length of 10, pos 4 and a
            // requested 100, maxLength becomes 7.
            if (startOffset + maxLength>length) {
                maxLength = length - startOffset;
            }
        }

        @Override
        public int read() throws IOException {
            checkClosed();
            if (offset>=maxLength) {
                return -1;
            }
            byte[] bytes = getBytesForStream(startOffset + offset, 1);
            if (bytes == null || bytes.length == 0) {
                return -1;
            } else {
                offset++;
                // The mask returns 0..255, as InputStream requires, instead of a sign-extended
                // byte.
                return bytes[0] & 0xFF;
            }
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            checkClosed();
            if (b==null) {
                throw new NullPointerException();
            }
            else if (off<0 || len<0 || len>b.length-off) {
                throw new IndexOutOfBoundsException();
            }
            else if (len==0) {
                return 0;
            }
            if (offset >= maxLength) {
                return -1;
            }
            // Never asks for more than the window has left.
            len = (int) Math.min(len, maxLength - offset);
            if (len<=0) {
                return -1;
            }
            byte[] bytes = getBytesForStream(startOffset + offset, len);
            if (bytes == null || bytes.length == 0) {
                return -1;
            } else {
                // The remote side may return fewer bytes than requested.
                len = Math.min(bytes.length, len);
                System.arraycopy(bytes, 0, b, off, len);
                offset += len;
                return len;
            }
        }

        @Override
        public long skip(long n) throws IOException {
            checkClosed();
            // Uses the current remote length, so a blob truncated after the stream opened shrinks
            // the window.
            long length = Math.min(maxLength, lengthForStream() - startOffset);
            long oldOffset = offset;
            offset += n;
            // Negative skips are allowed and can move back, but never before the window start.
            if (offset<0) {
                offset = 0;
            }
            if (offset>length) {
                offset = length;
            }
            return offset - oldOffset;
        }

        @Override
        public int available() throws IOException {
            checkClosed();
            long length = Math.min(maxLength, lengthForStream() - startOffset);
            long avaliable = length - offset;
            // InputStream.available() returns an int, so the value is capped.
            if (avaliable>Integer.MAX_VALUE) {
                avaliable = Integer.MAX_VALUE;
            }
            return (int)avaliable;
        }

        @Override
        public void close() throws IOException {
            isClosed = true;
        }

        private void checkClosed() throws IOException {
            if (isClosed) {
                throw new IOException("Blob input strea is closed.");
            }
        }

        private byte[] getBytesForStream(long offset, int length) throws IOException {
            try {
                // Converts back to the 1-based Blob position.
                return getBytes(offset + 1, length);
            }
            catch (SQLException exception) {
                throw new IOException(exception.getMessage());
            }
        }

        private long lengthForStream() throws IOException {
            try {
                return length();
            }
            catch (SQLException exception) {
                throw new IOException(exception.getMessage());
            }
        }

    }

}
