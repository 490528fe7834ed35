/*
 * Base for user commands. It extends each syntax with a "list users" completion command and fills
 * completion lists with user names from the session's security manager. If the security manager
 * fails, no suggestions are produced.
 */
package com.alvitra.runtime.mf.operation.security;

import com.alvitra.sef.dispatcher.AbstractSecurityOperation;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatementSyntax;

import java.util.List;

public abstract class AbstractUserOperation extends AbstractSecurityOperation {
	
	protected AbstractUserOperation(boolean isAdministrative) {
		super(isAdministrative);
	}
	
	protected AbstractUserOperation(boolean isAdministrative, boolean isDiagnostic) {
		super(isAdministrative, isDiagnostic);
	}

	@Override
	protected void createDSLSyntax(String operationName) {
		super.createDSLSyntax(operationName);
		
		syntax.addCompletionCommand("list users");
	}
	
	@Override
	protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions) {
		try {
			// A SecurityManagerException is dropped here, so completion quietly adds nothing when
			// users cannot be listed.
			completions.addAll(getSecurityManager(session).listUsers());
		} catch (SecurityManagerException ignored) {
		}
	}
	
}
