package com.alvitra.ds.types;

import com.alvitra.ds.session.SessionInterface;

import java.io.Reader;

/**
 * A CLOB held by the store and read through a session.
 */
public interface ClobData {

    long getId();

    long length(SessionInterface session);

    /**
     * Returns length characters from position pos (0-based).
     */
    char[] getChars(SessionInterface session, long pos, int length);

    Reader getCharacterStream(SessionInterface session);
}
