/*
 * Builds the optional target clause "at node <name>" or "at domain" for commands and reads the
 * chosen target back from a parsed statement. The clause is an AT/@ token followed by a choice
 * between NODE with a NodeName identifier and, when enabled, DOMAIN. By default NodeName completes
 * from the fabric node list. getValue turns the result into "*" for the domain, the given node
 * name, or null when no target was written.
 */
package com.alvitra.runtime.mf.operation;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.completion.CompletionAdviser;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.SyntaxParameter;

import java.util.List;

public class AtNodeOrAtDomainModifier extends CompoundModifier {

	public static class NodeCompletionAdviser<T extends RuntimeContext> implements CompletionAdviser<T> {

		@Override
		public List<String> getCompletions(String script, String processedScript, T callable, MFSession session) {
			// Suggests every node name the context's moderator reports, whatever has been typed so
			// far.
			return callable.getModerator().listFabricNodes();
		}

		@Override
		public boolean isCaseSensitive() {
			// Node names are completed case-sensitively.
			return true;
		}
	}

	public AtNodeOrAtDomainModifier() {
		this(true);
	}

	public AtNodeOrAtDomainModifier(boolean atDomain) {
		this(atDomain, new NodeCompletionAdviser<RuntimeContext>());
	}

	public AtNodeOrAtDomainModifier(boolean atDomain, CompletionAdviser adviser) {
		// Passing false leaves DOMAIN out, so only "at node <name>" can be written.
		this(atDomain ? makeAtDomainModifier() : null, adviser);
	}

	public AtNodeOrAtDomainModifier(AbstractModifier atDomain) {
		this(atDomain, new NodeCompletionAdviser<RuntimeContext>());
	}

	public AtNodeOrAtDomainModifier(AbstractModifier atDomain, CompletionAdviser adviser) {
		super(false);
		addModifier(new AtModifier());
		addModifier(makeMainModifier(atDomain, adviser));
	}

	public AtNodeOrAtDomainModifier(boolean atNode, boolean atDomain) {
		super(false);
		addModifier(new AtModifier());
		// With atNode false the choice part is just the domain modifier, giving an "at domain"
		// only clause.
		addModifier(makeMainModifier(atNode, new NodeCompletionAdviser<RuntimeContext>(), atDomain ? makeAtDomainModifier() : null));
	}

	private static AbstractModifier makeMainModifier(AbstractModifier atDomain, CompletionAdviser adviser) {
		return makeMainModifier(true, adviser, atDomain);
	}

	private static AbstractModifier makeMainModifier(boolean atNode, CompletionAdviser adviser, AbstractModifier atDomain) {
		if (atNode) {
			ChoiceModifier mainModifier = new ChoiceModifier();
			mainModifier.addModifier((AbstractModifier) new Modifier("NODE", "AtNode")
					.addParameter((SyntaxParameter) new IdentifierParameter("NodeName").setCompletionAdviser(adviser)));
			if (atDomain != null)
				mainModifier.addModifier(atDomain);
			return mainModifier;
		} else {
			return atDomain;
		}
	}

	public static Modifier makeAtDomainModifier() {
		return new Modifier("DOMAIN", "AtDomain");
	}

	public static String getValue(DSLStatement statement) {
		// DOMAIN is tested first, so a statement carrying both yields "*".
		if (statement.existsModifier("AtDomain"))
			return "*";
		if (statement.existsParameter("NodeName"))
			return statement.getParameter("NodeName").getValue();
		return null;
	}

	public static boolean atDomain(DSLStatement statement) {
		return statement.existsModifier("AtDomain");
	}
}
