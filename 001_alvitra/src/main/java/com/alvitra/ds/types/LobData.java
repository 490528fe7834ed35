/*
 * Declares the id, session-dependent length and binary flag of large-object data.
 */
package com.alvitra.ds.types;

import com.alvitra.ds.session.SessionInterface;

public interface LobData {

    long      getId();

    long      length(SessionInterface session);

    boolean   isBinary();

}
