/*
 * Implements "drop depot image". The required version is parsed into a BroadcastDefinition, and
 * dispatch is left to AbstractUpgradeOperation. Where invokeLocal runs, it removes the image with
 * that version through callable.dropImage and returns an empty response. Broadcast replies are
 * labelled with the prefix "Drop from".
 */
package com.alvitra.tools.mnode.activator;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

class DropDepotImageOperation extends AbstractUpgradeOperation {

	//===================================
	//
	// Constants
	//
	//===================================

	public static final String NAME = "drop depot image";

	//===================================
	//
	// Constructors
	//
	//===================================

	DropDepotImageOperation() {
		createDSLSyntax(NAME);
		syntax.setAction("DROP DEPOT IMAGE");
		// Registers the Version parameter that convertDslToSl reads. The example below shows a
		// full image name as its value.
		addVersionModifier(true);
		syntax.setDescription("Drops the specified image from from the depot.");
		syntax.setExamples("drop depot image 3.5.008.55_jdk8");
	}

	//===================================
	//
	// Implementation of AbstractActivatorOperation methods
	//
	//===================================

	@Override
	public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
		return new Definition(dsl.getParameter("Version").getValue());
	}
	
	@Override
	public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
		// The cast gives the argument a more specific static type, so Java picks the inherited
		// overload for broadcast definitions. Without it, this method would call itself again.
		return invoke((Definition) statement, session, timeout);
	}
	
	@Override
	SLResponse invokeLocal(BroadcastDefinition definition, AbstractMFSession session, long timeout) throws Exception {
		// The nested Definition's private version field can be read directly here. A successful
		// drop returns an empty SLResponse.
		callable.dropImage(((Definition) definition).version);
		return new SLResponse();
	}

	@Override
	protected String getBroadcastResponsePrefix() {
		return "Drop from";
	}

	//===================================
	//
	// Internal types
	//
	//===================================

	static class Definition extends BroadcastDefinition {

		//===================================
		//
		// Private fields
		//
		//===================================

		private String version;

		//===================================
		//
		// Constructors
		//
		//===================================

		Definition(String version) {
			super(NAME, true);
			this.version = version;
		}
	}
}
