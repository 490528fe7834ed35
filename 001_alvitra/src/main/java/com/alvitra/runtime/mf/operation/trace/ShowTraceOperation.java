/*
 * Defines the "show trace" console command, which takes nothing beyond an optional node target and
 * answers with the current trace configuration.
 */
package com.alvitra.runtime.mf.operation.trace;

import com.alvitra.Trace;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.lang.DSLStatement;

public class ShowTraceOperation extends AbstractTraceOperation<RuntimeContext> {

	public static final String NAME = "show trace";

	public ShowTraceOperation() {
		createDSLSyntax(NAME);
		syntax.setAction("SHOW TRACE");
		// The syntax description offers only "at node" for this command, not "at domain".
		syntax.addModifier(new AtNodeOrAtDomainModifier(false));
		
		syntax.setDescription("Shows a current configuration of the traces.");
		syntax.setSyntaxDescription("Optional parameters:\n\n" +
				"   at node <NodeName> - Executes the command in the specified node.");
	}

	/**
	 * Holds only the command name and the parsed statement; there is nothing else to carry.
	 */
	static public class Definition extends AbstractTraceOperation.AbstractDefinition {
		public Definition(DSLStatement dsl) {
			super(NAME, dsl);
		}
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
		return new Definition(dsl);
	}

	@Override
	public SLResponse invokeLocal(FabricNodeReference node, SLStatement request, AbstractMFSession session,
			long lockTimeout) throws Exception {
		// The configuration is read at invocation time on the node running this call and returned
		// in the response.
		return new SLResponse(Trace.getConfiguration());
	}

}
