/*
 * Implements the ATTACH NODE statement, which joins the current node to the sysplex. The DSL form
 * takes no arguments and converts to an empty Definition. invoke hands the runtime context to a
 * static helper and returns an empty response if no exception is thrown.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.lib.utils.Pair;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.FabricException;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class AttachNodeOperation extends AbstractSysplexOperation {

	public static final String NAME = "attach node";

	public AttachNodeOperation() {
		super(true);
		createDSLSyntax(NAME);
		syntax.setAction("ATTACH NODE");
		syntax.setDescription("Attaches the current node to the sysplex.");
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement slStatement) throws ParsingException {
		return new Definition();
	}

	@Override
	public SLResponse invoke(SLStatement definition, MFSession session, long timeout) throws Exception {
		invoke(callable);
		return new SLResponse();
	}

	/**
	 * Refuses to start while a join is already in progress, then calls joinSysplex(false, false).
	 * A false first value means no suitable discovery link was found. A non-null second value is
	 * the failure cause, and it is formatted into the exception message.
	 */
	static void invoke(RuntimeContext callable) throws Exception {
		if (callable.exchange.isJoinInProgress())
			throw new FabricException("Operation 'JOIN SYSPLEX' is already in progress.");
		Pair<Boolean, Throwable> res = callable.exchange.joinSysplex(false, false);
		if (!res.first) {
			throw new FabricException("Joining the sysplex failed.\n       Cause: Suitable discovery links not found.");
		}
		if (res.second != null) {
			throw new FabricException("Joining the sysplex failed.\n       Cause: " + AbstractSLANGTool.formatException(res.second));
		}
	}

	public static class Definition extends AbstractSLStatement {

		public Definition() {
			super(NAME);
		}
	}

}
