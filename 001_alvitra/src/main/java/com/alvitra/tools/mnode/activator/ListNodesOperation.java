/*
 * Implements "list nodes", which takes no parameters. The statement carries only the command name,
 * and invoke ignores it: it sends request id 10 to the management node through
 * callable.invokeMNodeRequest and returns the reply cast to SLResponse.
 */
package com.alvitra.tools.mnode.activator;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

/**
 *  Returns list of nodes.
 */
class ListNodesOperation extends AbstractActivatorOperation {
	
	//===================================
	//
	// Constants
	//
	//===================================

	public static final String NAME = "list nodes";

	//===================================
	//
	// Constructors
	//
	//===================================

	ListNodesOperation() {
		createDSLSyntax(NAME);
		syntax.setAction("LIST NODES");
		syntax.setDescription("Shows a list of all nodes in the sysplex.");
	}

	//===================================
	//
	// Implementation of AbstractActivatorOperation methods
	//
	//===================================

	@Override
	public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
		return new Definition();
	}

	@Override
	public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
		// The cast throws ClassCastException if the reply is not an SLResponse.
		return (SLResponse) callable.invokeMNodeRequest(10, session, timeout);
	}

	//===================================
	//
	// Internal types
	//
	//===================================

	static class Definition extends AbstractSLStatement {
		//===================================
		//
		// Constructors
		//
		//===================================

		Definition() {
			// No fields: the command name is all the statement needs.
			super(NAME);
		}
	}
}
