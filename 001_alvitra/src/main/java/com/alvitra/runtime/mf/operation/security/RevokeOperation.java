package com.alvitra.runtime.mf.operation.security;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.security.AccessControlOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.tools.lexer.BufferUtils;

import java.util.List;

/**
 * REVOKE operation
 *
 */
public class RevokeOperation extends AbstractGrantRevokeOperation {
    private static final String NAME = "revoke";
    
    public RevokeOperation()
    {
        super(NAME, "from");
    }


    /**
     * Autocompletion of users and groups for 'REVOKE ...' statements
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

			// This is a substring test, so any text containing "from" starts user and group
			// completion.
			if (script.contains("from")) {
				fillUsersAndGroups(getSecurityManager(session),
						getPrefix(script, "from"), completions);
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
		
		// USE ON revokes go through invokeUseOn and skip the user and group lookup.
		if (definition.grantOption.equals(GrantOption.USEON)) {
			return invokeUseOn(definition);		
		}
		else {
			// A user is checked before a group, so the permission is removed from the user when
			// both share a name.
			if (securityMgr.existsUser(definition.grantee)) {
				securityMgr.removeUserPermission(
					definition.grantee, definition.permission);
			}
			else if (securityMgr.existsGroup(definition.grantee)) {
				securityMgr.removeGroupPermission(
					definition.grantee, definition.permission);
			}
			else {
				// An unknown grantee gives a failed response instead of an exception.
				return new SLResponse("User or group '" +
					definition.grantee + "' does not exist.", false);
			}
		}

		return new SLResponse();
	}
}
