/*
 * Implements SET SESSION CONTEXT, which switches the current session between CLIENT and SERVER.
 * The syntax offers those two enum values. convertDslToSl wraps the chosen constant in a
 * Definition, and invoke writes it into the session's SLSessionData, where SHOW SESSION CONTEXT
 * reads it back. No rows are produced: invoke returns an empty SLResponse.
 */
package com.alvitra.slex;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLCallable;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.file.SLFileSessionContext;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.parameter.EnumParameter;

public class SetSessionContextOperation<T extends SLCallable> extends AbstractDSLOperation<T>
{
	public static final String NAME = "set session context";
	public static final String description = "Sets a default session context for the current session.\n" +
			"If session context is set to CLIENT then file operations will lookup for files on a client side.\n" + 
			"If session context is set to SERVER then file operations will lookup for files on a server side.\n" + 
			"In case of SERVER context the Dataspace file access restrictions will be applied.\n" +
			"Current session context can be checked with 'describe session' command.\n" +
			"All interactive sessions by default have CLIENT context set. All internal sessions have SERVER context set by default.";

	public SetSessionContextOperation()
	{
		createDSLSyntax(NAME);
		
		syntax.setAction("SET SESSION CONTEXT");
		syntax.addActionParameter(new EnumParameter("sessionContext", SLFileSessionContext.class, SLFileSessionContext.CLIENT, SLFileSessionContext.SERVER).setCaseSensitive(false));
		syntax.setDescription(description);
		syntax.addTag(OperationTag.session);
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
	{
		// Unlike the notation command, the value is not re-cased here: Enum.valueOf needs the
		// exact constant name, CLIENT or SERVER, and any other text throws
		// IllegalArgumentException rather than ParsingException.
		return new Definition(SLFileSessionContext.valueOf(statement.getParameter("sessionContext").getValue()));
	}

	@Override
	public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception
	{
	    // The cast assumes the statement was built by convertDslToSl; other SLStatement types
	    // throw ClassCastException before the session data is touched.
	    session.getSLSessionData().setSLFileSessionContext(((Definition) statement).sessionContext);
        
        return new SLResponse();
	}

	public static class Definition extends AbstractSLStatement
	{
        private SLFileSessionContext sessionContext;

		protected Definition(SLFileSessionContext sessionContext)
		{
			super(NAME);
			this.sessionContext = sessionContext;
		}
	}
}
