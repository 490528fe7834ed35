/*
 * Answers the argument-free "get noheader" command with the flag from callable.getNoHeader(),
 * which the command's description ties to suppressing headers in table responses.
 */
package com.alvitra.tools.slang;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

class GetNoHeaderOperation extends AbstractSessionOperation
{
	private static final String NAME = "get noheader";

	GetNoHeaderOperation()
	{
		createDSLSyntax(NAME);

		syntax.setAction("GET NOHEADER");
		syntax.setDescription("Shows a flag indicating if a suppression of header in table responses is enabled.");
	}

	@Override
	public SLResponse invoke(SLStatement sl, MFSession session, long requestId) throws Exception
	{
		// Boolean.toString gives exactly "true" or "false", so clients can compare the reply
		// against those two strings.
		return new SLResponse(Boolean.toString(callable.getNoHeader()));
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException
	{
		return new Definition();
	}

	static class Definition extends AbstractSLStatement
	{
		Definition()
		{
			super(NAME);
		}
    }
}
