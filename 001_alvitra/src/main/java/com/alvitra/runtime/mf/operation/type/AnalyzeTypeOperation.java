/*
 * Implements the "analyze type" command. The constructor declares its grammar, and convertDslToSl
 * turns a parsed statement into a Definition holding the type name and option flags. invoke looks
 * the type up in the semantic type cache and then takes one of two paths. With the dependencies
 * option it builds a RowSet of component types and of dependents grouped by category across nodes.
 * Otherwise it builds a type graph and renders it to a string as XML, JSON or indented text.
 */
package com.alvitra.runtime.mf.operation.type;

import com.alvitra.lib.analyzer.SerializableFieldsAndParentTypesStrategy;
import com.alvitra.lib.analyzer.SerializableFieldsOnlyStrategy;
import com.alvitra.lib.analyzer.TypeAnalyzerFactory;
import com.alvitra.lib.analyzer.TypeGraph;
import com.alvitra.lib.analyzer.TypeGraphJsonPrintVisitor;
import com.alvitra.lib.analyzer.TypeGraphPrettyPrintVisitor;
import com.alvitra.lib.analyzer.TypeGraphPrintVisitor;
import com.alvitra.lib.analyzer.TypeGraphXmlPrintVisitor;
import com.alvitra.lib.utils.OrderedMap;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dispatcher.AbstractSemanticTypeOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.modifier.Action;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.modifier.Predicate;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Analyzes a specified semantic type and shows its structure (fields and, on
 * request, parent types) or its dependencies. By default, sends back a tree
 * view of the type.
 * </p>
 * <p>
 * Example:
 *
 * <pre>
 * analyze type Example1
 * analyze type Example1 as xml
 * analyze type Example1 full
 * analyze type Example1 full as json
 * analyze type Example1 dependencies
 * </pre>
 */
public class AnalyzeTypeOperation extends AbstractSemanticTypeOperation {
	/**
	 * Serves as the command keyword given to createDSLSyntax and as the statement name that
	 * Definition passes to its superclass.
	 */
	public static final String NAME = "analyze type";

	public AnalyzeTypeOperation() {
		createDSLSyntax(NAME);
		syntax.setAction(new Action("ANALYZE")).setPredicate(new Predicate("TYPE").addPossibleValues("SDO"));
		// "[]" is excluded from the delimiters so that a name such as Example1[] reaches invoke
		// whole, where the suffix marks an array type.
		syntax.addModifier(new Modifier().addParameter(new IdentifierParameter("TypeName").setExcludedDelimiters("[]"))
		        .setSyntaxHintSpace());
		// DEPENDENCIES is one branch of the choice and the FULL plus "AS XML|JSON" compound is the
		// other, so dependencies cannot be combined with full or a format.
		syntax.addModifier(new ChoiceModifier(false).addPossibleValue("DEPENDENCIES")
		        .addModifier(new CompoundModifier().addModifier(new Modifier("FULL", false))
		                .addModifier(new CompoundModifier(false).addModifier(new Modifier("AS"))
		                        .addModifier(new ChoiceModifier().addPossibleValues("XML", "JSON")))));
		syntax.setDescription(
		        "Shows information about structure or dependencies of the specified semantic type.\n"
		                + "By default, shows a structure of the type in a tree view.");
		syntax.setSyntaxDescription("Optional parameters:\n\n" + "   as xml       - Shows the type structure in XML format.\n"
		        + "   as json      - Shows the type structure in JSON format.\n"
		        + "   full         - Shows a structure of the type and its parent types.\n"
		        + "   dependencies - Shows all dependencies (types, event prototypes, etc) of the type.");
		syntax.setExamples("analyze type Example1\n" + "analyze type Example1 as xml\n"
		        + "analyze type Example1 full\n" + "analyze type Example1 full as json\n"
		        + "analyze type Example1 dependencies");
		syntax.addCompletionCommand("list types");
		syntax.setHiddenAlias("analyze semantic type");
	}

	@Override
	protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session,
	        List<String> completions) {
		// Appends to the given list rather than replacing it, offering every user semantic type
		// name as a completion.
		completions.addAll(callable.getSemanticTypeCache().listUserSemanticTypes());
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
		// Each flag is just whether the modifier occurred. XML and JSON come from one choice, so
		// at most one of them is set.
		return new Definition(resolveTypeName(statement.getParameter("TypeName").getValue()),
		        statement.existsModifier("DEPENDENCIES"), statement.existsModifier("FULL"),
		        statement.existsModifier("XML"), statement.existsModifier("JSON"));
	}

	@Override
	public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
		Definition definition = (Definition) statement;

		boolean isArray = false;
		String typeName = definition.getTypeName();
		// For example, "Example1[]" becomes "Example1" with isArray true. The suffix is stripped
		// for the cache lookup and added back to the class name when the graph is built.
		if (typeName.endsWith("[]")) {
			isArray = true;
			typeName = typeName.substring(0, typeName.length() - 2);
		}

		// Check existent type:
		SemanticType type = callable.getSemanticTypeCache().lookupSemanticType(typeName);
		if (type == null) {
			// An unknown type gives a failure response rather than an exception.
			return new SLResponse("Semantic type not found.", false);
		}

		if (definition.dependencies) {
			RowSet result = new RowSet(createSimpleResultDescriptor());
			// The first row lists the types this type is built from. The rows after it list what
			// depends on it.
			add(result, new Object[] { "Depends On Types",
			        callable.getSemanticTypeCache().listComponentSemanticTypes(type.getTypeName()) });

			// Keyed by node name, then by category name such as "Types" or "Services", with
			// dependent names as values.
			Map<String, Map<String, List<String>>> allDependencies = getSemanticTypeDependenciesInSysplex(
			        type.getTypeName());

			// The preset keys fix both the row order of the output and the only categories read
			// from each node's map. Any other category a node reports is ignored.
			Map<String, List<String>> resultDependencies = new OrderedMap<String, List<String>>();
			resultDependencies.put("Types", new ArrayList<String>());
			resultDependencies.put("Events", new ArrayList<String>());
			resultDependencies.put("Services", new ArrayList<String>());
			resultDependencies.put("Artifacts", new ArrayList<String>());
			resultDependencies.put("Collections", new ArrayList<String>());
			resultDependencies.put("Functions", new ArrayList<String>());
			resultDependencies.put("Actors", new ArrayList<String>());
			resultDependencies.put("Triggers", new ArrayList<String>());

			// The local node is removed before the loop so that its entries come first and are not
			// added twice. Its name is passed only when remote nodes also reported, otherwise null
			// is passed.
			Map<String, List<String>> localNodeDependencies = allDependencies.remove(callable.getName());
			if (localNodeDependencies != null) {
				addDependencies(allDependencies.isEmpty() ? null : callable.getName(), localNodeDependencies,
				        resultDependencies);
			}
			// Process dependencies on remote nodes:
			allDependencies
			        .forEach((nodeName, nodeDependencies) -> addDependencies(nodeName, nodeDependencies, resultDependencies));

			// Every preset category yields a row, such as "Dependent Events", even when its list
			// is empty.
			resultDependencies.entrySet().forEach(
			        entry -> add(result, new Object[] { "Dependent " + entry.getKey(), entry.getValue() }));
			return new SLResponse(result);
		}

		// Analyze type:
		TypeGraph typeGraph = TypeAnalyzerFactory.getInstance().createTypeAnalyzer(definition.full
		        ? new SerializableFieldsAndParentTypesStrategy()
		        : new SerializableFieldsOnlyStrategy()).getTypeGraph("//{" + type.getClassName() + (isArray ? "[]" : "")
		                + "}");
		TypeGraphPrintVisitor printVisitor;
		// XML is checked before JSON, and plain text is the fallback when neither flag is set.
		if (definition.asXML()) {
			printVisitor = new TypeGraphXmlPrintVisitor();
		}
		else if (definition.asJSON()) {
			printVisitor = new TypeGraphJsonPrintVisitor();
		}
		else // NOTE: default output format is a pretty text
		{
			printVisitor = new TypeGraphPrettyPrintVisitor();
		}
		// The visitor writes into this in-memory buffer during traverse, and the buffer is decoded
		// as UTF-8 only afterwards.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		printVisitor.setOutput(os);
		typeGraph.traverse(printVisitor);

		return new SLResponse(os.toString("UTF-8"));
	}

	private void addDependencies(String nodeName, Map<String, List<String>> nodeDependencies,
	        Map<String, List<String>> result) {
		// Loops over the result's keys rather than the node's, so a node's missing category is
		// skipped and its unknown categories are dropped.
		for (Map.Entry<String, List<String>> entry : result.entrySet()) {
			List<String> dependencies = nodeDependencies.get(entry.getKey());
			if (dependencies != null) {
				entry.getValue().addAll(processNames(dependencies, entry.getKey(), nodeName));
			}
		}
	}

	private List<String> processNames(List<String> names, String entityName, String nodeName) {
		// Type and event names are returned unchanged. Names in every other category go through
		// the inherited two-argument processNames together with the node name.
		return entityName.equals("Types") || entityName.equals("Events") ? names : processNames(names, nodeName);
	}

	/**
	 * Carries the parsed options from convertDslToSl to invoke. Because it is nested, invoke reads
	 * its private dependencies and full fields directly.
	 */
	public static class Definition extends AbstractSLStatement {
		private String typeName;
		private boolean dependencies = false;
		private boolean full = false;
		private boolean asXML = false;
		private boolean asJSON = false;

		public Definition(String typeName, boolean dependencies, boolean full, boolean asXML, boolean asJSON) {
			super(NAME);
			this.typeName = typeName;
			this.dependencies = dependencies;
			this.full = full;
			this.asXML = asXML;
			this.asJSON = asJSON;
		}

		public String getTypeName() {
			return typeName;
		}

		public boolean isDependencies() {
			return dependencies;
		}

		public boolean isFull() {
			return full;
		}

		public boolean asXML() {
			return asXML;
		}

		public boolean asJSON() {
			return asJSON;
		}
	}
}
