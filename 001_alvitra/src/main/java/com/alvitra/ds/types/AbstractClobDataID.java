/*
 * Wraps a character LOB held by the store and known only by its id. Each operation builds a
 * request with the subclass's factory and runs it on the given session through BlobDataID.execute.
 * The reader reads the length once, then fetches blocks of up to BLOCK_SIZE characters and hands
 * them out over many read calls. Two objects are equal only when their concrete classes and ids
 * match.
 */
package com.alvitra.ds.types;

import com.alvitra.ds.result.ResultLob;
import com.alvitra.ds.result.ResultLobFactory;
import com.alvitra.ds.session.SessionInterface;

import java.io.IOException;
import java.io.Reader;

/**
 * A CLOB held by the store, known by its id. Subclasses choose the factory of the LOB requests
 * (LOB or FLOB store); the length and characters are fetched through the session on each call.
 */
public abstract class AbstractClobDataID implements ClobData, LobData {

    /** The number of characters that a reader reads per request. */
    private static final int BLOCK_SIZE = 32 * 1024;

    /**
     * The id is the only state, so equals and hashCode rest on it alone.
     */
    protected final long id;

    public AbstractClobDataID(long id) {
        this.id = id;
    }

    protected abstract ResultLobFactory getResultLobFactory();

    @Override
    public long getId() {
        return id;
    }

    @Override
    public boolean isBinary() {
        return false;
    }

    @Override
    public long length(SessionInterface session) {
        ResultLob resultOut = getResultLobFactory().newLobGetLengthRequest(id);

        return ((ResultLob) BlobDataID.execute(session, resultOut)).getBlockLength();
    }

    @Override
    public char[] getChars(SessionInterface session, long pos, int length) {
        ResultLob resultOut = getResultLobFactory().newLobGetCharsRequest(id, pos, length);

        return ((ResultLob) BlobDataID.execute(session, resultOut)).getCharArray();
    }

    @Override
    public Reader getCharacterStream(final SessionInterface session) {
        return new Reader() {

            // The length is read once, when the reader is made, so a later change to the CLOB's
            // length is not seen by this reader.
            private final long length   = AbstractClobDataID.this.length(session);
            private long       position = 0;
            private char[]     buffer   = new char[0];
            private int        offset   = 0;

            @Override
            public int read(char[] c, int off, int len) throws IOException {
                if (len == 0) {
                    return 0;
                }
                // The buffer starts empty, so the first read fetches a block. After that, a new
                // block is fetched only when the current one is used up.
                if (offset >= buffer.length) {
                    if (position >= length) {
                        return -1;
                    }
                    // For a length of 70000, the blocks are 32768, 32768 and 4464 characters.
                    int count = (int) Math.min(BLOCK_SIZE, length - position);

                    buffer   = getChars(session, position, count);
                    offset   = 0;
                    position += buffer.length;

                    // An empty reply ends the stream, so a store that returns fewer characters
                    // than the length cannot make this loop forever.
                    if (buffer.length == 0) {
                        return -1;
                    }
                }
                // A call returns at most what is left in the current block, even when len is
                // larger, so callers must loop.
                int count = Math.min(len, buffer.length - offset);

                System.arraycopy(buffer, offset, c, off, count);

                offset += count;

                return count;
            }

            @Override
            public void close() {}
        };
    }

    @Override
    public long position(SessionInterface session, String searchString, long start) {
        ResultLob resultOut = getResultLobFactory().newLobGetCharPatternPositionRequest(id,
                searchString.toCharArray(), start);

        return ((ResultLob) BlobDataID.execute(session, resultOut)).getOffset();
    }

    @Override
    public void setString(SessionInterface session, long pos, String string) {
        BlobDataID.execute(session, getResultLobFactory().newLobSetCharsRequest(id, pos,
                string.toCharArray()));
    }

    @Override
    public void truncate(SessionInterface session, long length) {
        BlobDataID.execute(session, getResultLobFactory().newLobTruncateRequest(id, length));
    }

    @Override
    public boolean equals(Object other) {
        // The getClass check keeps two subclasses with the same id apart.
        return other instanceof AbstractClobDataID && getClass() == other.getClass()
               && id == ((AbstractClobDataID) other).id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
