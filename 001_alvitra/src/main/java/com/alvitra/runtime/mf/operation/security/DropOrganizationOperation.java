/*
 * Defines the DROP ORGANIZATION statement. The constructor declares an identifier parameter
 * "Name", convertDslToSl wraps it in a Definition, and invoke hands that name to the security
 * manager's dropOrganization, returning an empty response.
 */
package com.alvitra.runtime.mf.operation.security;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

public class DropOrganizationOperation extends AbstractOrganizationOperation
{
	private static final String NAME = "drop organization";

	public DropOrganizationOperation()
	{
		super(true);
		createDSLSyntax(NAME);
		syntax.setAction("DROP ORGANIZATION")
			.addActionParameter(new IdentifierParameter("Name"));
		syntax.setDescription("Drops the specified organization from the sysplex.");
		syntax.setExamples(NAME + " Org1");
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
	{
		return new Definition(statement.getParameter("Name").getValue());
	}

	@Override
	public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception
	{
		// The cast relies on the statement having been built by convertDslToSl, and failures from
		// dropOrganization propagate unchanged.
		getSecurityManager(session).dropOrganization(((Definition)statement).organizationName);
		return new SLResponse();
	}
	
	
	
	/**
	 * Statement payload holding only the organization name.
	 */
	public static class Definition extends AbstractSLStatement
	{
		private String organizationName;
		
		public Definition(String organizationName) 
		{
			super(NAME);
			this.organizationName = organizationName;
		}
		
		/**
		 * Returns the stored organization name.
		 */
		public String getUserName()
		{
			return organizationName;
		}
	}
}
