/*
 * Forwards every Clob call unchanged to the wrapped clob, so range checks, exceptions and the
 * effect of free() are those of that clob. The only state is that clob plus the id inherited from
 * AbstractRowSetLobClient. getProxy turns the id into a RowSetClobProxy for the client.
 */
package com.alvitra.sdo.rowset;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * Server side holder of a CLOB too large to travel with its rows. The client reaches it through a
 * RowSetClobProxy carrying the id of this object; the calls are made on the CLOB read from the
 * result set.
 */
public class RowSetClobClientImpl extends AbstractRowSetLobClient implements Clob {

    private Clob clob;

    /**
     * Package-private; RowSetBlobClientImpl.getClobAdapter builds one over a ClobImpl. A null clob
     * is not rejected here and would fail on the first forwarded call.
     */
    RowSetClobClientImpl(Clob clob) {
        super();
        this.clob = clob;
    }

    @Override
    public RowSetClobProxy getProxy() {
        // Each call returns a new proxy, but all proxies of one holder carry the same id.
        return new RowSetClobProxy(getId());
    }

    @Override
    public long length() throws SQLException {
        return clob.length();
    }

    @Override
    public String getSubString(long pos, int length) throws SQLException {
        return clob.getSubString(pos, length);
    }

    @Override
    public Reader getCharacterStream() throws SQLException {
        return clob.getCharacterStream();
    }

    @Override
    public Reader getCharacterStream(long pos, long length) throws SQLException {
        return clob.getCharacterStream(pos, length);
    }

    @Override
    public InputStream getAsciiStream() throws SQLException {
        return clob.getAsciiStream();
    }

    @Override
    public long position(String searchstr, long start) throws SQLException {
        return clob.position(searchstr, start);
    }

    @Override
    public long position(Clob searchstr, long start) throws SQLException {
        return clob.position(searchstr, start);
    }

    @Override
    public int setString(long pos, String str) throws SQLException {
        return clob.setString(pos, str);
    }

    @Override
    public int setString(long pos, String str, int offset, int len) throws SQLException {
        return clob.setString(pos, str, offset, len);
    }

    @Override
    public OutputStream setAsciiStream(long pos) throws SQLException {
        // Bytes written to the returned stream reach the wrapped clob as that clob decides; with a
        // ClobImpl they arrive only when the stream is closed.
        return clob.setAsciiStream(pos);
    }

    @Override
    public Writer setCharacterStream(long pos) throws SQLException {
        return clob.setCharacterStream(pos);
    }

    @Override
    public void truncate(long len) throws SQLException {
        clob.truncate(len);
    }

    @Override
    public void free() throws SQLException {
        // With a ClobImpl, free() nulls its data, so any later call through this holder throws.
        clob.free();
    }
}
