/*
 * Implements java.sql.Blob over an in-memory byte array. It accepts the 1-based positions of JDBC
 * and converts them to 0-based array indexes internally. Reads copy slices out of the array,
 * searches use the HSQLDB KMP helper, and writes grow the array when they reach past its end. The
 * stream from setBinaryStream holds its bytes and writes them into the blob only when it is
 * closed.
 */
package com.alvitra.sdo.rowset;

import org.hsqldb.lib.KMPSearchAlgorithm;
import org.hsqldb.lib.StringConverter;
import org.hsqldb.lib.java.JavaSystem;
import com.alvitra.sdo.CloneableDataObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * BlobImpl is an implementation of Blob object backed by a byte array.
 */
public class BlobImpl extends CloneableDataObject implements Blob {

    /**
     * The array is replaced, not resized, when setBytes grows it or truncate shortens it. Another
     * BlobImpl reads it directly through data().
     */
    byte[] data = null;

    //It uses data to be assigned to the new object without cloning.
    public BlobImpl(final byte[] data) throws SQLException {
        // The array is stored without a copy, so later changes by the caller show up in the blob.
        if (data==null) throw new SQLException("data is null");
        this.data = data;
    }

    @Override
    public long length() throws SQLException {
        return data.length;
    }

    @Override
    public byte[] getBytes(long pos, int length) throws SQLException {
        // pos may equal length + 1 here, which only allows a zero-length read. For example, with
        // 10 bytes, getBytes(3, 4) returns indexes 2 to 5.
        if (pos < 1 || pos > data.length + 1) throw new SQLException("Argument pos is out of range");
        pos--;
        if (length < 0 || length > data.length - pos) throw new SQLException("Argument length is out of range");
        byte[] result = new byte[length];
        System.arraycopy(data, (int) pos, result, 0, length);
        return result;
    }

    @Override
    public InputStream getBinaryStream() throws SQLException {
        return new ByteArrayInputStream(data);
    }

    @Override
    public long position(byte[] pattern, long start) throws SQLException {
        if (start < 1) throw new SQLException("Argument pos is out of range");
        // A start past the end or a null pattern returns -1 instead of throwing.
        if (start > data.length || pattern == null) return -1;
        int s = (int) start - 1;
        // Rejects a pattern that cannot fit after s. For example, with 10 bytes, a 4-byte pattern
        // and start 8, s is 7, which is more than 6, so the result is -1.
        if (pattern.length == 0 || s > data.length - pattern.length) return -1;

        int result = KMPSearchAlgorithm.search(data, pattern, KMPSearchAlgorithm.computeTable(pattern), s);
        // The search gives a 0-based index; adding 1 turns it back into a JDBC position.
        return result == -1 ? -1 : result + 1;
    }


    @Override
    public long position(Blob pattern, long start) throws SQLException {
        if (start < 1) throw new SQLException("Argument po is out of range");
        if (start > data.length || pattern == null) return -1;
        int s = (int) start - 1;
        if (pattern.length() == 0 || s > data.length - pattern.length()) return -1;

        byte[] bytePattern = null;
        // A BlobImpl pattern is searched through its backing array without copying. Any other Blob
        // is read in full from position 1.
        if (pattern instanceof BlobImpl) {
            bytePattern = ((BlobImpl) pattern).data();
        } else {
            bytePattern = pattern.getBytes(1, (int) pattern.length());
        }

        int result = KMPSearchAlgorithm.search(data, bytePattern, KMPSearchAlgorithm.computeTable(bytePattern), s);
        return result == -1 ? -1 : result + 1;
    }


    @Override
    public int setBytes(long pos, byte[] bytes) throws SQLException {
        if (bytes == null) throw new SQLException("Argument bytes is null");
        return setBytes(pos, bytes, 0, bytes.length);
    }


    @Override
    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        if (bytes == null) throw new SQLException("Argument bytes is null");
        if (offset < 0 || offset > bytes.length) throw new SQLException("Argument offset is out of range.");
        if (len > bytes.length - offset) throw new SQLException("Argument len is out of range.");
        // The upper bound keeps pos - 1 + len inside int range. For example, with len 10, pos may
        // be at most 1 + Integer.MAX_VALUE - 10.
        if (pos < 1 || pos > 1 + (Integer.MAX_VALUE - len)) throw new SQLException("Argument pos is out of range.");
        pos--;

        // For example, with 5 bytes, pos 4 and len 5, the write covers indexes 3 to 7. A new
        // 8-byte array is made and the old 5 bytes are copied in. Writing past the end leaves zero
        // bytes in any gap.
        if (pos + len > data.length) {
            //Need to allocate new array and copy existing data
            byte[] temp = new byte[(int) pos + len];
            System.arraycopy(data, 0, temp, 0, data.length);
            data = temp;
            temp = null;
        }

        System.arraycopy(bytes, offset, data, (int) pos, len);

        return len;
    }

    @Override
    public OutputStream setBinaryStream(final long pos) throws SQLException {


        if (pos < 1 || pos > Integer.MAX_VALUE) throw new SQLException("Argument pos is out of range.");

        // Nothing reaches the blob before close. close then writes the whole buffer at pos through
        // setBytes, turns a SQLException into an IOException, and closes the buffer in every case.
        ByteArrayOutputStream os = new ByteArrayOutputStream() {
            @Override
            public synchronized void close() throws IOException {
                try {
                    setBytes(pos, toByteArray());
                } catch (SQLException se) {
                    throw JavaSystem.toIOException(se);
                } finally {
                    super.close();
                }
            }
        };

        return os;
    }

    @Override
    public void truncate(long len) throws SQLException {
        if (len < 0 || len > data.length) throw new SQLException("Argument len is out of range.");
        // A len equal to the current length keeps the same array; a shorter one copies the prefix
        // into a new array.
        if (len == data.length) return;
        byte[] newData = new byte[(int) len];
        System.arraycopy(data, 0, newData, 0, (int) len);
        data = newData;
    }

    @Override
    public void free() throws SQLException {
        // Only drops the array reference.
        this.data=null;
    }

    @Override
    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        // Unlike getBytes, pos must lie within the data here, so position length + 1 is rejected.
        if (pos < 1 || pos > data.length) throw new SQLException("Argument pos is out of range.");
        pos--;
        if (length < 0 || length > data.length - pos)
            throw new SQLException("Argument length is out of range.");

        // A request for the full range streams over the backing array itself; any other range
        // streams over a copied slice.
        if (pos == 0 && length == data.length) return new ByteArrayInputStream(data);

        byte[] result = new byte[(int) length];
        System.arraycopy(data, (int) pos, result, 0, (int) length);
        return new ByteArrayInputStream(result);
    }

    @Override
    public String toString(){
        // Renders the bytes as a hexadecimal string.
        return StringConverter.byteArrayToHexString(data);
    }

    /**
     * Returns the backing array itself, so writes to it change this blob.
     */
    protected byte[] data() {
        return data;
    }

}
