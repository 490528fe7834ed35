/*
 * Getter and setter pair that links an object to its parent session.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.ds.session.Session;

public interface AccessorParentSessionLink {

	void setParentSession(Session parentSession);

	Session getParentSession();

}
