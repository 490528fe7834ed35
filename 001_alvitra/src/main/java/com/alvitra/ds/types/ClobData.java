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

    /**
     * Returns the 1-based position of the text, searched from position start (0-based), or a
     * negative value if it is not found.
     */
    long position(SessionInterface session, String searchString, long start);

    /**
     * Writes the text at position pos (0-based).
     */
    void setString(SessionInterface session, long pos, String string);

    /**
     * Cuts the value to the given length.
     */
    void truncate(SessionInterface session, long length);
}
