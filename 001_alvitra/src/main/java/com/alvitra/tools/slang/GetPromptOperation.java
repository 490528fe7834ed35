/*
 * Answers the "get prompt" command with the name of the tool's prompt mode. Parsing yields an
 * argument-free Definition that invoke does not inspect.
 */
package com.alvitra.tools.slang;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

class GetPromptOperation extends AbstractSessionOperation
{
	private static final String NAME = "get prompt";

	GetPromptOperation()
	{
		createDSLSyntax(NAME);

		syntax.setAction("GET PROMPT");
		syntax.setDescription("Shows the type of prompt.");
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException
	{
		return new Definition();
	}

	@Override
	public SLResponse invoke(SLStatement statement, MFSession session, long requestId) throws Exception
	{
		// Only two replies exist: "basic" when isBasicPrompt() is true, and "extended" for every
		// other state.
		return new SLResponse(callable.isBasicPrompt() ? "basic" : "extended");
	}

	static class Definition extends AbstractSLStatement
	{
		Definition()
		{
			super(NAME);
		}
	}
}
