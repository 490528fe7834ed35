/*
 * Defines the DISABLE USER statement. The constructor declares an identifier parameter "Name",
 * convertDslToSl wraps it in a Definition, and invoke passes that name to the security manager's
 * disableUser, returning an empty response.
 */
package com.alvitra.runtime.mf.operation.security;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

public class DisableUserOperation extends AbstractUserOperation
{
	private static final String NAME = "disable user";

	public DisableUserOperation()
	{
		super(true);
		createDSLSyntax(NAME);
		syntax.setAction("DISABLE USER")
			.addActionParameter(new IdentifierParameter("Name"));
		syntax.setDescription(
			"Disables the specified user.\n" +
			"Disabled user still exists in the sysplex, but further authentication will always fail for him.\n" +
			"So, such user cannot create new components (connections, services or dataspaces) or connect to the sysplex.");
		syntax.setExamples("disable user User1");
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
	{
		return new Definition(statement.getParameter("Name").getValue());
	}

	@Override
	public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception
	{
		// The cast assumes the statement came from convertDslToSl, and any exception from the
		// security manager propagates to the caller.
		getSecurityManager(session).disableUser(((Definition)statement).userName);
		return new SLResponse();
	}
	
	
	/**
	 * Statement payload holding only the name of the user to disable.
	 */
	public static class Definition extends AbstractSLStatement
	{
		private String userName;
		
		public Definition(String userName)
		{
			super(NAME);
			this.userName = userName;
		}
		
		public String getUserName()
		{
			return userName;
		}
	}
}
