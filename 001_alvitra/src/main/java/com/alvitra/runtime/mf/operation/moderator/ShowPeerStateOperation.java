/*
 * Defines the "show peer state" command, which takes no modifiers. convertDslToSl returns an empty
 * Definition, and invoke ignores its statement and returns the string form of the peer state
 * reported by callable.
 */
package com.alvitra.runtime.mf.operation.moderator;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.dispatcher.AbstractModeratorOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

/**
 * Operation: SHOW PEER STATE
 */
public class ShowPeerStateOperation extends AbstractModeratorOperation {

	public static final String NAME = "show peer state";

	public ShowPeerStateOperation() {
		createDSLSyntax(NAME);
		syntax.setAction("SHOW PEER STATE");

		syntax.setDescription("Shows a peer state of the node.");
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
		return new Definition();
	}

	@Override
	public SLResponse invoke(SLStatement definition, MFSession session, long timeout) throws Exception {
		// toString() throws NullPointerException if getPeerState() returns null.
		return new SLResponse(callable.getPeerState().toString());
	}

	public static class Definition extends AbstractSLStatement {
		public Definition() {
			super(NAME);
		}
	}

}
