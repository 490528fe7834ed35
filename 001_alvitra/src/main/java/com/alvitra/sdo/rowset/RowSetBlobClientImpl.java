package com.alvitra.sdo.rowset;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * Server side holder of a BLOB too large to travel with its rows. The client reaches it through a
 * RowSetBlobProxy carrying the id of this object; the calls are made on the BLOB read from the
 * result set.
 */
public class RowSetBlobClientImpl extends AbstractRowSetLobClient implements Blob {

    private Blob blob;

    RowSetBlobClientImpl(Blob blob) {
        super();
        this.blob = blob;
    }

    @Override
    public RowSetBlobProxy getProxy() {
        return new RowSetBlobProxy(getId());
    }

    /**
     * Returns a CLOB holder over the characters of this BLOB (platform charset), for a client that
     * reads the column as a CLOB.
     */
    public RowSetClobClientImpl getClobAdapter() throws SQLException {
        return new RowSetClobClientImpl(new ClobImpl(new String(blob.getBytes(1, (int) blob.length()))));
    }

    @Override
    public long length() throws SQLException {
        return blob.length();
    }

    @Override
    public byte[] getBytes(long pos, int length) throws SQLException {
        return blob.getBytes(pos, length);
    }

    @Override
    public InputStream getBinaryStream() throws SQLException {
        return blob.getBinaryStream();
    }

    @Override
    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        return blob.getBinaryStream(pos, length);
    }

    @Override
    public long position(byte[] pattern, long start) throws SQLException {
        return blob.position(pattern, start);
    }

    @Override
    public long position(Blob pattern, long start) throws SQLException {
        return blob.position(pattern, start);
    }

    @Override
    public int setBytes(long pos, byte[] bytes) throws SQLException {
        return blob.setBytes(pos, bytes);
    }

    @Override
    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        return blob.setBytes(pos, bytes, offset, len);
    }

    @Override
    public OutputStream setBinaryStream(long pos) throws SQLException {
        return blob.setBinaryStream(pos);
    }

    @Override
    public void truncate(long len) throws SQLException {
        blob.truncate(len);
    }

    @Override
    public void free() throws SQLException {
        blob.free();
    }
}
