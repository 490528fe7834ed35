/*
 * Defines the console statement "add access point <URL>", which parses the URL expression into a
 * Definition and, when run, hands the URL to the tool so that the session can use it on reconnect.
 */
package com.alvitra.tools.slang;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.parameter.ExpressionParameter;

/**
 * add access point
 */
@SuppressWarnings("JavaDoc")
class AddAccessPointOperation extends AbstractSessionOperation
{
	private static final String NAME = "add access point";

	AddAccessPointOperation()
	{
		createDSLSyntax(NAME);
		syntax.setAction("ADD ACCESS POINT");
		syntax.addActionParameter(new ExpressionParameter("URL"));
		syntax.setDescription(
		"Adds the access point that is used during reconnect of the session.");
		syntax.setExamples("add access point localhost:5001");
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
	{
		// Reads the parameter named "URL", the name given to the action parameter in the
		// constructor.
		return new Definition(statement.getParameter("URL").getValue());
	}

	@Override
	public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception
	{
		// Registers the URL with the tool and returns an empty response.
		callable.addURL(((Definition)statement).url);
		return new SLResponse();
	}

	static class Definition extends AbstractSLStatement
	{
		private String url;

		Definition(String url)
		{
			super(NAME);
			this.url = url;
		}
	}
}
