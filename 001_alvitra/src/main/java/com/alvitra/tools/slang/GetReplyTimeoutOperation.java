/*
 * Serves "get reply timeout", which is also reachable through the "get session timeout" alias, and
 * returns the tool's reply timeout in whole seconds.
 */
package com.alvitra.tools.slang;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

class GetReplyTimeoutOperation extends AbstractSessionOperation
{
	private static final String NAME = "get reply timeout";

	GetReplyTimeoutOperation()
	{
		createDSLSyntax(NAME);

		syntax.setAction("GET REPLY TIMEOUT").setAlias("GET SESSION TIMEOUT");
		syntax.setDescription("Shows the wait time (in seconds) for a reply to SLANG request.");
	}

	@Override
	public SLResponse invoke(SLStatement sl, MFSession session, long requestId) throws Exception
	{
		// The stored value is divided by 1000, so it is held in milliseconds, and integer division
		// truncates: 2500 gives "2" and 999 gives "0".
		return new SLResponse(Long.toString(callable.getReplyTimeout() / 1000));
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
