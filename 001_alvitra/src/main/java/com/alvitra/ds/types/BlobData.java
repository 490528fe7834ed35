package com.alvitra.ds.types;

import com.alvitra.ds.session.SessionInterface;

import java.io.InputStream;

/**
 * A binary value: either held in memory (BinaryData) or a BLOB held by the store and read through
 * a session (BlobDataID).
 */
public interface BlobData {

    long getId();

    long length(SessionInterface session);

    /**
     * Returns length bytes from position pos (0-based).
     */
    byte[] getBytes(SessionInterface session, long pos, int length);

    /**
     * Returns all bytes of the value.
     */
    byte[] getBytes();

    InputStream getBinaryStream(SessionInterface session);

    /**
     * Returns the 1-based position of the pattern, searched from position start (0-based), or a
     * negative value if it is not found.
     */
    long position(SessionInterface session, byte[] pattern, long start);

    /**
     * Writes length bytes of the array from offset at position pos (0-based).
     */
    void setBytes(SessionInterface session, long pos, byte[] bytes, int offset, int length);

    /**
     * Cuts the value to the given length.
     */
    void truncate(SessionInterface session, long length);
}
