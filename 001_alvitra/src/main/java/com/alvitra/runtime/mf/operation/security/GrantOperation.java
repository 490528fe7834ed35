package com.alvitra.runtime.mf.operation.security;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.security.AccessControlOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.tools.lexer.BufferUtils;

import java.util.List;

/**
 * 
 * Grant operation
 *
 */
public class GrantOperation extends AbstractGrantRevokeOperation 
{
	private static final String NAME = "grant";


    public GrantOperation()
    {
        super(NAME, "to");
    }

    
    /**
     * Autocompletion of users and groups for 'GRANT ...' statements
     * 
     * @param comp
     * @param session
     * @param completions list filled with the completions
     */
	@Override
	protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp,
		MFSession session, List<String> completions)
	{
		try {
			String script = BufferUtils.normalizeCommand(
				comp.scriptToComplete).toLowerCase().trim();
			
			// This is a plain substring test on the lower-cased script, so any word containing
			// "to" also triggers user and group completion.
			if (script.contains("to")) {
				fillUsersAndGroups(getSecurityManager(session),
						getPrefix(script, "to"), completions);
			}	
		}
		catch (Exception e) { }
	}

	
	/**
	 * Creates the operation-specific statement definition
	 * 
	 * @param operation
	 * @param grantee
	 * @param option
	 * @param dataspace
	 * @return AbstractGrantRevokeOperation.Definition
	 */
	@Override
	AbstractGrantRevokeOperation.Definition createDefinition(
		AccessControlOperation operation,
		String grantee,
		GrantOption option,
		String dataspace)
	{
		return new Definition(NAME, operation, grantee, option, dataspace);
	}


	/**
	 * Executes the required operation
	 * 
	 * @param statement
	 * @param session
	 * @return SLResponse object
	 * @throws Exception
	 */
	@Override
	public SLResponse invoke(SLStatement statement,
		MFSession session, long timeout)
		throws Exception 
	{
		Definition definition = (Definition)statement;
		com.alvitra.sef.security.SecurityManager securityMgr = getSecurityManager(session);
		
		// USE ON grants are handled apart from user and group permissions.
		if (definition.grantOption.equals(GrantOption.USEON)) {
			return invokeUseOn(definition);		
		}
		else {
			// A user is checked before a group, so when a user and a group share a name, the user
			// receives the permission.
			if (securityMgr.existsUser(definition.grantee)) {
				securityMgr.addUserPermission(
					definition.grantee, definition.permission);
			}
			else if (securityMgr.existsGroup(definition.grantee)) {
				securityMgr.addGroupPermission(
					definition.grantee, definition.permission);
			}
			else {
				// The false flag marks this response as a failure, while the statement itself
				// throws nothing.
				return new SLResponse(
					"User or group '" + definition.grantee + "' does not exist.",
					false);			
			}		
		}
		
		return new SLResponse();
	}
}
