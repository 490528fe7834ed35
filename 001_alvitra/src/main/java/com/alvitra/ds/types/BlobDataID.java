/*
 * Represents a BLOB kept in the store, known only by its id. Each operation builds a LOB request
 * through the result factory, runs it with the given session, and reads the answer; the helper
 * execute turns an error result into a thrown exception. No bytes or length are cached in the
 * object. The input stream fetches the BLOB lazily in blocks of up to 64 KiB per request.
 */
package com.alvitra.ds.types;

import com.alvitra.ds.result.Result;
import com.alvitra.ds.result.ResultLob;
import com.alvitra.ds.result.ResultLobFactory;
import com.alvitra.ds.result.ResultLobFactoryFactory;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.session.SessionInterface;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * A BLOB held by the store, known by its id. Its length and bytes are fetched through the session
 * with LOB requests on each call.
 */
public class BlobDataID implements BlobData, LobData {

    /** The number of bytes that a stream reads per request. */
    private static final int BLOCK_SIZE = 64 * 1024;

    private final long id;

    public BlobDataID(long id) {
        this.id = id;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public boolean isBinary() {
        return true;
    }

    @Override
    public long length(SessionInterface session) {
        ResultLob resultOut = getResultLobFactory().newLobGetLengthRequest(id);

        // A new length request runs on each call, so the length is current as of that call.
        return ((ResultLob) execute(session, resultOut)).getBlockLength();
    }

    @Override
    public byte[] getBytes(SessionInterface session, long pos, int length) {
        ResultLob resultOut = getResultLobFactory().newLobGetBytesRequest(id, pos, length);

        return ((ResultLob) execute(session, resultOut)).getByteArray();
    }

    /**
     * Reads the whole BLOB through the session of the current thread.
     */
    @Override
    public byte[] getBytes() {
        // A session must be bound to the current thread, because no session is passed in.
        Session session = Session.sessionThreadLocal.get();

        return getBytes(session, 0, (int) length(session));
    }

    @Override
    public InputStream getBinaryStream(final SessionInterface session) {
        return new InputStream() {

            // The length is fetched once, when the stream is created, and bounds all later reads.
            private final long length   = BlobDataID.this.length(session);
            private long       position = 0;
            private byte[]     buffer   = new byte[0];
            private int        offset   = 0;

            @Override
            public int read() throws IOException {
                if (!fill()) {
                    return -1;
                }

                // Masking to 0..255 keeps a byte of value -1 apart from the end-of-stream result.
                return buffer[offset++] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // A zero-length read returns 0 at once, with no request sent.
                if (len == 0) {
                    return 0;
                }
                if (!fill()) {
                    return -1;
                }
                // Copies only what remains in the current block, so a read may return fewer bytes
                // than len.
                int count = Math.min(len, buffer.length - offset);

                System.arraycopy(buffer, offset, b, off, count);

                offset += count;

                return count;
            }

            private boolean fill() {
                if (offset < buffer.length) {
                    return true;
                }
                // At the known length, the stream ends without another request.
                if (position >= length) {
                    return false;
                }
                // For example, a 150000-byte BLOB is fetched as blocks of 65536, 65536 and 18928
                // bytes.
                int count = (int) Math.min(BLOCK_SIZE, length - position);

                buffer   = getBytes(session, position, count);
                offset   = 0;
                // Advancing by the bytes actually returned keeps the position right if a block
                // comes back short. An empty block ends the stream.
                position += buffer.length;

                return buffer.length > 0;
            }
        };
    }

    @Override
    public long position(SessionInterface session, byte[] pattern, long start) {
        ResultLob resultOut = getResultLobFactory().newLobGetBytePatternPositionRequest(id, pattern,
                start);

        return ((ResultLob) execute(session, resultOut)).getOffset();
    }

    @Override
    public void setBytes(SessionInterface session, long pos, byte[] bytes, int offset,
                         int length) {
        execute(session, getResultLobFactory().newLobSetBytesRequest(id, pos,
                Arrays.copyOfRange(bytes, offset, offset + length)));
    }

    @Override
    public void truncate(SessionInterface session, long length) {
        execute(session, getResultLobFactory().newLobTruncateRequest(id, length));
    }

    protected ResultLobFactory getResultLobFactory() {
        return ResultLobFactoryFactory.getLobResultFactory();
    }

    static Result execute(SessionInterface session, Result resultOut) {
        // Error results become thrown exceptions, so callers may cast the result to ResultLob
        // without checking.
        Result resultIn = session.execute(resultOut);

        if (resultIn.isError()) {
            throw resultIn.getException();
        }

        return resultIn;
    }

    @Override
    public boolean equals(Object other) {
        // Two handles with the same id are equal, whatever their content.
        return other instanceof BlobDataID && id == ((BlobDataID) other).id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
