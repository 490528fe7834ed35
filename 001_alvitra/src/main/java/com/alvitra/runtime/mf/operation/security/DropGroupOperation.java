/*
 * Defines the DROP GROUP statement. The constructor declares an identifier parameter "Name",
 * convertDslToSl wraps it in a Definition, and invoke passes it to the security manager's
 * dropGroup, returning an empty response.
 */
package com.alvitra.runtime.mf.operation.security;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

public class DropGroupOperation extends AbstractGroupOperation
{
	private static final String NAME = "drop group";

	public DropGroupOperation()
	{
		super(true);
		createDSLSyntax(NAME);
		syntax.setAction("DROP GROUP").addActionParameter(new IdentifierParameter("Name"));

		syntax.setDescription("Drops the specified group from the sysplex.");

		syntax.setExamples(NAME + " Group1");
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
		// dropGroup propagate unchanged.
		getSecurityManager(session).dropGroup(((Definition)statement).groupName);
		return new SLResponse();
	}

	
	
	/**
	 * Statement payload holding only the group name.
	 */
	public static class Definition extends AbstractSLStatement
	{
		private String groupName;
		
		public Definition(String groupName)
		{
			super(NAME);
			this.groupName = groupName;
		}
		
		/**
		 * Returns the stored group name.
		 */
		public String getUserName()
		{
			return groupName;
		}
	}
}
