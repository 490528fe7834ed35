/*
 * Base for group commands. It adds a "list groups" completion command to each syntax and offers
 * the security manager's group names as completions. If the security manager fails, completion
 * produces no suggestions instead of an error.
 */
package com.alvitra.runtime.mf.operation.security;

import com.alvitra.sef.dispatcher.AbstractSecurityOperation;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatementSyntax;

import java.util.List;

abstract class AbstractGroupOperation extends AbstractSecurityOperation {
	
	AbstractGroupOperation(boolean isAdministrative) {
		super(isAdministrative);
	}

	protected AbstractGroupOperation(boolean isAdministrative, boolean isDiagnostic) {
		super(isAdministrative, isDiagnostic);
	}
	
	@Override
	protected void createDSLSyntax(String operationName) {
		super.createDSLSyntax(operationName);
		
		syntax.addCompletionCommand("list groups");
	}

	@Override
	protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions) {
		try {
			// A SecurityManagerException is swallowed, so completion adds nothing rather than
			// failing.
			completions.addAll(getSecurityManager(session).listGroups());
		} catch (SecurityManagerException ignored) {
		}
	}

}
