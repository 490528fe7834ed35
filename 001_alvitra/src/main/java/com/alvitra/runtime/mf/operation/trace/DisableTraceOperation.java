/*
 * Defines the "disable trace" console command: the constructor builds its grammar, convertDslToSl
 * turns a parsed statement into a Definition, and invokeLocal applies that Definition to the
 * process-wide TraceConfigurator. The grammar lets the user choose broadcast mode or a
 * parenthesised class or package list, optionally followed by an at-node or at-domain target. The
 * broadcast flag decides whether the class list switches off trace broadcasting or disables
 * tracing for those classes.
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
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.ExpressionParameter;
import com.alvitra.slex.lang.parameter.SyntaxParameter;

public class DisableTraceOperation extends AbstractTraceOperation<RuntimeContext> {

	public static final String NAME = "disable trace";

	/**
	 * Optional keyword modifier spelled BROADCAST; setRequired(false) lets a statement parse
	 * without it.
	 */
	public static class TraceBroadcastModifier extends Modifier {
		
		TraceBroadcastModifier() {
			super("BROADCAST", false);
			setRequired(false);
			setSyntaxHint(SyntaxHint.SPACE);
		}
		
	}
	
	/**
	 * Modifier holding one parenthesised expression parameter named Classes, for a comma-separated
	 * list of class or package names.
	 */
	public static class TraceClassesModifier extends Modifier {
		TraceClassesModifier() {
			super(false);
			addParameter((SyntaxParameter)new ExpressionParameter("<ClassOrPackageName1>,...,<ClassOrPackageNameN>", 
					'(', ')').setName("Classes"));
			setSyntaxHint(SyntaxHint.SPACE);
		}
		
	}

	public DisableTraceOperation() {
		createDSLSyntax(NAME);
		syntax.setAction("DISABLE TRACE");
		
		// Either the broadcast modifier or the LevelClasses list may be given; the examples
		// include a bare "disable trace", so neither is needed.
		ChoiceModifier m1Body = new ChoiceModifier(false);
		m1Body.addModifier(createBroadcastModifier());
		m1Body.addParameter(createClassesParameter("LevelClasses", true));
		syntax.addModifier((AbstractModifier)m1Body.setSyntaxHintSpace());
		
		syntax.addModifier(new AtNodeOrAtDomainModifier());
		
		syntax.setDescription("Disables either traces broadcasting or traces for the specified classes or packages.\n" +
				"Names of classes or packages must be fully qualified (e.g. com.alvitra.sef.container.Container).\n" +
				"Packages can be also specified in special format: <PackageName>.* (e.g. com.alvitra.sef.container.*).\n" +
				"If no parameters are specified, traces will be disabled for all classes.");
		syntax.setSyntaxDescription("Optional parameters:\n\n" +
				"   at node <NodeName> - Executes the command in the specified node.\n" +
				"   at domain          - Executes the command in all nodes of the sysplex.");
		syntax.setExamples("disable trace\n" +
				"disable trace (com.alvitra.*)\n" +
				"disable trace at domain\n" +
				"disable trace broadcast\n" +
				"disable trace broadcast (com.alvitra.*)\n" +
				"disable trace broadcast (com.alvitra.*) at node TestNode1");
	}

	/**
	 * Carries what convertDslToSl extracted to invokeLocal: the class list already wrapped in
	 * parentheses, or null when none was given, and whether BROADCAST was present.
	 */
	static public class Definition extends AbstractTraceOperation.AbstractDefinition {
		private String parameters;
		private boolean broadcast = false;
		
		public Definition(DSLStatement dsl, String parameters, boolean broadcast) {
			super(NAME, dsl);
			this.parameters = parameters;
			this.broadcast = broadcast;
		}
		
		boolean isBroadcast() {
			return broadcast;
		}

		public String getParameters() {
			return parameters;
		}
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
		// BroadcastClasses takes precedence over LevelClasses; whichever is found is wrapped in
		// parentheses, so "com.alvitra.*" becomes "(com.alvitra.*)". Null means no classes
		// were given.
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
		// The broadcast flag depends only on whether the BROADCAST modifier exists, not on which
		// class parameter supplied the list.
		return new Definition(dsl, parameters, dsl.existsModifier("BROADCAST"));
	}

	@Override
	public SLResponse invokeLocal(FabricNodeReference node, SLStatement request, AbstractMFSession session,
			long lockTimeout) throws Exception {
		Definition def = (Definition)request;
		// Three outcomes: "disable trace broadcast (com.alvitra.*)" calls
		// setBroadcast("(com.alvitra.*)", false), "disable trace broadcast" calls
		// setBroadcastAll(false), and anything else calls disable with the class list.
		if (def.isBroadcast()) {
			if (def.getParameters() != null)
				TraceConfigurator.getInstance().setBroadcast(def.getParameters(), false);
			else
				TraceConfigurator.getInstance().setBroadcastAll(false);
		}
		else {
			// A missing class list is passed as an empty string instead of null; the command
			// description says that giving no parameters disables traces for all classes.
			TraceConfigurator.getInstance().disable(def.getParameters() == null ? "" : def.getParameters());
		}
		return new SLResponse();
	}

}
