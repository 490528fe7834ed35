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
}
