/*
 * Base for list operations over named entities. The constructor assembles the command syntax: an
 * optional ALL, a like pattern, a type, an event scope and an at node or at domain target. Then
 * convertDslToSl parses a command into a Definition, and invoke sends it to the node named by that
 * Definition. On each node, invokeLocal makes an empty five-column row set, compiles the like
 * pattern once and hands both to the subclass's fillResult. That method is expected to test
 * entities through isSuitable, which combines the overridable matchers.
 */
package com.alvitra.runtime.mf.operation;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.AbstractParameter;

import java.util.regex.Pattern;

public abstract class AbstractListServicesDataspacesOperation extends AbstractOperation<RuntimeContext> {

	public enum ModelType {
		MODEL, AND_MODEL
	}

	public static class Definition extends AbstractSLStatement {

		public boolean all;
		/**
		 * Stays null when neither MODEL nor AND was given.
		 */
		public ModelType modelType;
		public String pattern;
		public String type;
		public EventScope eventScope;
		public String nodeName;

		protected Definition(String name, DSLStatementSyntax syntax, DSLStatement statement) throws ParsingException {
			super(name);
			all = statement.existsModifier("ALL");
			if (statement.existsModifier("MODEL"))
				modelType = ModelType.MODEL;
			// Checked after MODEL, so when both are present AND_MODEL wins.
			if (statement.existsModifier("AND"))
				modelType = ModelType.AND_MODEL;
			pattern = getLikeParameterValue(statement);
			if (statement.existsParameter("Type"))
				type = statement.getParameter("Type").getValue();
			eventScope = EventScopeModifier.getValue(syntax, statement);
			// Holds null for the current node, a node name, or "*" for the whole domain.
			nodeName = AtNodeOrAtDomainModifier.getValue(statement);
		}
	}

	protected AbstractListServicesDataspacesOperation(String name) {
		createDSLSyntax(name);
		// For example a name of "list services" gives the action "LIST SERVICES".
		syntax.setAction(name.toUpperCase());

		addSelectionModifiers();

		syntax.addModifier(createLikeModifier());

		syntax.addModifier(new Modifier("TYPE", false).addParameter(createTypeParameter()));

		syntax.addModifier(new EventScopeModifier(false));

		syntax.addModifier(new AtNodeOrAtDomainModifier());

		syntax.setDescription("Returns a list of user " + getEntityName() + "s.");
		// The plural is just the entity name plus "s", e.g. "service" becomes "services" in all
		// help text.
		String entitiesName = getEntityName() + "s";

		syntax.setSyntaxDescription(name
				+ "           - Returns a list of "
				+ entitiesName
				+ " in the current node.\n"
				+ name
				+ " at node   - Returns a list of "
				+ entitiesName
				+ " in the specified node.\n"
				+ name
				+ " at domain - Returns a list of "
				+ entitiesName
				+ " in all nodes of the sysplex.\n\nParameters:\n\n   all         - Returns a list of all (system and user) "
				+ entitiesName
				+ ".\n" + getSelectionParametersDescription() + getLikeParameterDescription(entitiesName)
				+ "   type        - Returns a list of " + entitiesName + " of the specified type.\n"
				+ "   event scope - Returns a list of " + entitiesName + " of the specified event scope.");
		syntax.setExamples(name + "\n" + name
				+ " at node Node1\n" + name
				+ " at domain\n" + name
				+ " like 'Test%'\n" + name
				+ " type " + getTypeForExamples()
				+ "\n" + name
				+ " type " + getTypeForExamples()
				+ " event scope global\n" + name
				+ " all event scope observable at node Node1\n" + name
				+ " type " + getTypeForExamples() + " event scope global at domain" + getOtherExamples());
	}

	protected void addSelectionModifiers() {
		// ALL is optional and also accepted as "*"; subclasses that override this to add other
		// selectors describe them through getSelectionParametersDescription.
		syntax.addModifier((AbstractModifier) createAllModifier().setRequired(false));
	}

	protected static Modifier createAllModifier() {
		return new Modifier("ALL").setAlias("*");
	}

	protected String getSelectionParametersDescription() {
		return "";
	}

	protected String getLikeParameterDescription(String entitiesName) {
		return "   like        - Returns a list of " + entitiesName + " whose name matches the specified pattern.\n"
				+ getLikeModifierDescription("                 ", "\n");
	}

	protected abstract String getEntityName();

	protected abstract AbstractParameter createTypeParameter();

	protected abstract String getTypeForExamples();

	protected String getOtherExamples() {
		return "";
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
		return new Definition(getName(), syntax, statement);
	}

	@Override
	public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
		// The target comes from the parsed at node or at domain modifier, so a null nodeName, a
		// node name and "*" reach different nodes.
		return invoke(((Definition) statement).nodeName, statement, session, timeout, true, false);
	}

	@Override
	public SLResponse invokeLocal(FabricNodeReference node, SLStatement statement, AbstractMFSession session,
			long timeout) throws Exception {
		RowSet result = new RowSet(createResultDescriptor());
		// The pattern is compiled once per call and the same Pattern is reused for every candidate
		// that fillResult tests.
		fillResult((Definition) statement, session, compileExtendedPattern(((Definition) statement).pattern), result);
		return new SLResponse(result);
	}

	protected abstract void fillResult(Definition statement, MFSession session, Pattern pattern, RowSet result)
			throws Exception;

	protected boolean isSuitable(String type, String name, EventScope eventScope, Definition statement,
			MFSession session, Pattern pattern) {
		// All four tests must pass, and evaluation stops at the first failing one in this order.
		return matchesSelection(type, name, statement, session) && matchesType(type, statement)
				&& matchesEventScope(eventScope, statement) && matchesPattern(name, statement, pattern);
	}

	protected boolean matchesSelection(String type, String name, Definition statement, MFSession session) {
		// Non-system entities always pass; system ones pass only when isAll accepts the ALL flag
		// for this session.
		return isAll(statement.all, session) || !isSystem(type, name);
	}

	protected boolean matchesType(String type, Definition statement) {
		// Accepts every type by default, so the TYPE filter has effect only in subclasses that
		// override this with statement.type.
		return true;
	}

	protected boolean matchesEventScope(EventScope eventScope, Definition statement) {
		// A statement without an event scope accepts entities of any scope.
		return (statement.eventScope == null) || statement.eventScope.equals(eventScope);
	}

	protected boolean matchesPattern(String name, Definition statement, Pattern pattern) {
		// Uses matches(), so the whole name must fit the pattern, not just part of it.
		return (pattern == null) || pattern.matcher(name).matches();
	}

	protected abstract boolean isSystem(String type, String name);

	/**
	 * Rows added by fillResult must follow this column order: Node, Type, Name, Event Scope,
	 * State.
	 */
	private static RowMetaData createResultDescriptor() {
		RowMetaData result = new RowMetaData();
		addColumn(result, "Node");
		addColumn(result, "Type");
		addColumn(result, "Name");
		addColumn(result, "Event Scope");
		addColumn(result, "State");
		return result;
	}
}
