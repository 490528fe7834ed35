/*
 * Base for organization commands. It adds a "list organizations" completion command to each syntax
 * and offers organization names from the security manager as completions. If the lookup fails, no
 * suggestions are offered.
 */
package com.alvitra.runtime.mf.operation.security;

import com.alvitra.sef.dispatcher.AbstractSecurityOperation;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatementSyntax;

import java.util.List;

abstract class AbstractOrganizationOperation extends AbstractSecurityOperation {
	
	AbstractOrganizationOperation(boolean isAdministrative) {
		super(isAdministrative);
	}

	protected AbstractOrganizationOperation(boolean isAdministrative, boolean isDiagnostic) {
		super(isAdministrative, isDiagnostic);
	}
	
	@Override
	protected void createDSLSyntax(String operationName) {
		super.createDSLSyntax(operationName);
		
		syntax.addCompletionCommand("list organizations");
	}

	@Override
	protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions) {
		try {
			// A SecurityManagerException is ignored, so a failed lookup adds no entries and does
			// not interrupt completion.
			completions.addAll(getSecurityManager(session).listOrganizations());
		} catch (SecurityManagerException ignored) {
		}
	}

}
