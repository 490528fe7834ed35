/*
 * Defines the "enable trace" console command. The constructor builds a grammar in which the user
 * chooses either broadcast mode or a class list with a trace level of ERROR, INFO or DEBUG,
 * optionally followed by an at-node or at-domain target. convertDslToSl folds the class list and
 * level into one string inside a Definition. invokeLocal then applies that string to the
 * process-wide TraceConfigurator, either as a broadcast setting or as a level setting.
 */
package com.alvitra.runtime.mf.operation.trace;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.trace.TraceConfigurator;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.parameter.EnumParameter;

public class EnableTraceOperation extends AbstractTraceOperation<RuntimeContext> {

	public static final String NAME = "enable trace";
	
	public EnableTraceOperation() {
		createDSLSyntax(NAME);
		syntax.setAction("ENABLE TRACE");
		
		// The choice keeps broadcast and level setting apart, matching the description's rule that
		// BROADCAST and a log level cannot be given together.
		ChoiceModifier m1 = new ChoiceModifier();
		m1.addModifier(createBroadcastModifier());
		
		// Groups the LevelClasses list with the TraceLevel enum; the examples show the class list
		// may be left out, as in "enable trace error".
		CompoundModifier m1Body = new CompoundModifier();
		m1Body.addParameter(createClassesParameter("LevelClasses", false));
		m1Body.addParameter(new EnumParameter("TraceLevel").addPossibleValues(
				"ERROR", "INFO", "DEBUG"));
		m1.addModifier(m1Body);

		syntax.addModifier((AbstractModifier)m1.setSyntaxHintSpace());

		syntax.addModifier(new AtNodeOrAtDomainModifier());
		
		syntax.setDescription("Enables either trace broadcast or the specified Trace level " +
				"(ERROR or INFO or DEBUG) " +
				"for the specified classes or packages.\n" +
				"Names of classes or packages must be fully qualified (e.g. com.alvitra.sef.container.Container).\n" +
				"Packages can be also specified in special format: <PackageName>.* (e.g. com.alvitra.sef.container.*).\n" +
				"If no classes or packages are specified, the specified level will be enabled for all classes.\n" +
				"BROADCAST and Log Level directives cannot be specified simultaneously.");
		syntax.setSyntaxDescription("Optional parameters:\n\n" +
				"   at node <NodeName> - Executes the command in the specified node.\n" +
				"   at domain          - Executes the command in all nodes of the sysplex.");
		
		syntax.setExamples("enable trace error\n" +
				"enable trace (com.alvitra.*) info\n" +
				"enable trace (com.alvitra.*) info at domain\n" +
				"enable trace broadcast\n" +
				"enable trace broadcast (com.alvitra.*)\n" +
				"enable trace broadcast at node TestNode1");
	}

	/**
	 * Carries, together with the BROADCAST flag, either the wrapped broadcast class list, the
	 * combined class-and-level string, or null, from convertDslToSl to invokeLocal.
	 */
	static public class Definition extends AbstractTraceOperation.AbstractDefinition {
		private String parameters;
		private boolean broadcast = false;
		
		public Definition(DSLStatement dsl, String parameters, boolean broadcast) {
			super(NAME, dsl);
			this.parameters = parameters;
			this.broadcast = broadcast;
		}
		
		public String getParameters() {
			return parameters;
		}

		public boolean isBroadcast() {
			return broadcast;
		}
		
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
		// BroadcastClasses is checked before LevelClasses, and whichever is found is wrapped in
		// parentheses.
		String parameters = dsl.getParameter("BroadcastClasses").getValue();
		if (parameters != null) {
			parameters = "(" + parameters + ")";
		}
		else {
			parameters = dsl.getParameter("LevelClasses").getValue();
			if (parameters != null) {
				parameters = "(" + parameters + ")";
			}
		}
		// The level is appended after a space, e.g. "(com.alvitra.*) INFO", or " INFO" when no
		// classes were named, because parameters starts empty.
		if (dsl.existsParameter("TraceLevel")) {
			if (parameters == null) {
				parameters = "";
			}
			parameters += " " + dsl.getParameter("TraceLevel").getValue();
		}
		// In broadcast mode the choice leaves out TraceLevel, so parameters stays as the wrapped
		// class list or null.
		return new Definition(dsl, parameters, dsl.existsModifier("BROADCAST"));
	}

	@Override
	public SLResponse invokeLocal(FabricNodeReference node, SLStatement request, AbstractMFSession session,
			long lockTimeout) throws Exception {
		Definition def = (Definition)request;
		// Broadcast with classes calls setBroadcast("(com.alvitra.*)", true) and broadcast alone
		// calls setBroadcastAll(true); otherwise enable gets the combined string, e.g.
		// "(com.alvitra.*) INFO" or " ERROR".
		if (def.isBroadcast()) {
			if (def.getParameters() != null)
				TraceConfigurator.getInstance().setBroadcast(def.getParameters(), true);
			else
				TraceConfigurator.getInstance().setBroadcastAll(true);
		}
		else {
			TraceConfigurator.getInstance().enable(def.getParameters());
		}
		return new SLResponse();
	}

}
