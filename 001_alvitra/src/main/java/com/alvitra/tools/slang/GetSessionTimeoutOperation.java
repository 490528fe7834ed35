/*
 * Reports the session timeout in seconds for the "get session timeout" command, using the reply
 * timeout when no session timeout is set.
 */
package com.alvitra.tools.slang;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class GetSessionTimeoutOperation extends AbstractSessionOperation
{
	private static final String NAME = "get session timeout";

	GetSessionTimeoutOperation()
	{
		createDSLSyntax(NAME);

		syntax.setAction("GET SESSION TIMEOUT");
		syntax.setDescription("Shows session timeout.");
	}

	@Override
	public SLResponse invoke(SLStatement sl, MFSession session, long requestId) throws Exception
	{
		// A session timeout of 0 counts as unset, so the reply timeout is used instead. Either
		// value is in milliseconds and is truncated by integer division; for example, session 0
		// and reply 30000 give "30".
		return new SLResponse(Long.toString((callable.getSessionTimeout() != 0 ? callable.getSessionTimeout() : callable.getReplyTimeout()) / 1000));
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
