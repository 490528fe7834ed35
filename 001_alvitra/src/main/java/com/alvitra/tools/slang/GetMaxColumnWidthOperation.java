/*
 * Answers the argument-free "get max column width" command with the tool's current maximum column
 * width for table responses, given as a decimal string. Parsing always yields an empty Definition,
 * and invoke ignores it.
 */
package com.alvitra.tools.slang;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

class GetMaxColumnWidthOperation extends AbstractSessionOperation
{
	private static final String NAME = "get max column width";

	GetMaxColumnWidthOperation()
	{
		createDSLSyntax(NAME);

		syntax.setAction("GET MAX COLUMN WIDTH");
		syntax.setDescription("Shows a max column width of table responses.");
	}

	@Override
	public SLResponse invoke(SLStatement sl, MFSession session, long requestId) throws Exception
	{
		// The width is read from callable on each call, so the reply shows the tool's state at
		// that moment.
		return new SLResponse(Integer.toString(callable.getMaxColumnWidth()));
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
