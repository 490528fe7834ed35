/*
 * Runs a hidden "complete image" command that passes its Version identifier to
 * Activator.completeImage and returns an empty response. The operation never appears in general
 * listings. For a given statement it is visible only if the base check passes and the statement is
 * a Definition flagged visible.
 */
package com.alvitra.tools.mnode;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.tools.mnode.activator.Activator;

class CompleteImageOperation extends AbstractMNodeOperation {

	private static final String NAME = "complete image";

	public CompleteImageOperation() {
		createDSLSyntax(NAME);
		syntax.setAction("COMPLETE IMAGE").addActionParameter(new IdentifierParameter("Version"));
	}

	@Override
	public boolean isVisible(MFSession session) {
		return false;
	}

	@Override
	public boolean isVisible(MFSession session, SLStatement statement) {
		// Definitions parsed by convertDslToSl are always created with isVisible false, so they
		// fail this check.
		return super.isVisible(session) && (statement instanceof Definition) && ((Definition) statement).isVisible;
	}
	
	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
		return new Definition(statement.getParameter("Version").getValue(), false);
	}

	@Override
	public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
		// Returns a new empty SLResponse whatever completeImage does, unless it throws.
		Activator.completeImage(((Definition) statement).version);
		return new SLResponse();
	}

	static class Definition extends AbstractSLStatement {

		private String version;
		private boolean isVisible = false;

		Definition(String version, boolean isVisible) {
			super(NAME);
			this.version = version;
			this.isVisible = isVisible;
		}
	}
}
