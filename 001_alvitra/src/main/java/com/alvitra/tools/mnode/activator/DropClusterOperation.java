/*
 * Defines the "drop cluster" command on top of AbstractCreateDropClusterOperation, which builds
 * the shared syntax and the description tails. This class supplies the command name, the progress
 * message, request id 13, a null request payload and the name of the worker thread.
 */
package com.alvitra.tools.mnode.activator;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.lang.DSLStatement;

class DropClusterOperation extends AbstractCreateDropClusterOperation {

	//===================================
	//
	// Constants
	//
	//===================================

	public static final String NAME = "drop cluster";

	//===================================
	//
	// Constructors
	//
	//===================================

	DropClusterOperation() {
		// The base constructor creates the syntax, so the description text is set after it.
		super(NAME);
		syntax.setDescription("Drops the specified cluster.\n"
				+ "All cluster-specific data will be removed from the associated management node and all of its task nodes.\n"
				+ getDescriptionEnd());
		syntax.setSyntaxDescription("Optional parameters:\n\n"
				+ getSyntaxDescriptionEnd());
		syntax.setExamples("drop cluster Primary\ndrop cluster Primary restart mnode");
	}

	//===================================
	//
	// Implementation of AbstractActivatorOperation methods
	//
	//===================================

	@Override
	public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
		// Builds the shared Definition from the Name parameter, a timeout from getTimeout with 90
		// passed as its second argument, and a flag set when the RESTART MNODE modifier is
		// present.
		return new AbstractCreateDropClusterOperation.Definition(NAME, dsl.getParameter("Name").getValue(), getTimeout(dsl, 90L), dsl.existsModifier("RESTART MNODE"));
	}

	@Override
	String getPreRequestMessage() {
		return "Removing cluster descriptor from management node and its tnodes...";
	}

	@Override
	int getRequestId() {
		// Fixed request id handed to the base class for this operation.
		return 13;
	}

	@Override
	Object getRequestData(AbstractCreateDropClusterOperation.Definition definition) {
		// Dropping sends no extra request data.
		return null;
	}

	@Override
	String getThreadName() {
		return "FSYS:Activator.DropCluster";
	}
}
