/*
 * Implements the "list serial schemas" console operation. The constructor declares the grammar: an
 * optional FOR CLASS identifier and an at-node modifier, plus the help text. convertDslToSl stores
 * the node name and class name in a Definition. invoke routes by that node name through the
 * inherited dispatch. invokeLocal picks a column layout from whether a class name was given, and
 * lets the manager fill the rows for that same class name.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

public class ListSerialSchemasOperation extends AbstractSerialOperation {

	public static final String NAME = "list serial schemas";

	public ListSerialSchemasOperation() {
		super(true);

		// SYNTAX
		createDSLSyntax(NAME);
		syntax.setAction("LIST SERIAL SCHEMAS");

		syntax.addModifier(new Modifier("FOR CLASS", false).
			addParameter(new IdentifierParameter("ClassName")).
			setSyntaxHintSpace()
		);
		syntax.addModifier(new AtNodeOrAtDomainModifier(false));

		// DOCUMENTATION

		syntax.setDescription(
			"Returns a list of Serial Schemas in the node."
		);

		syntax.setSyntaxDescription(
			"list serial schemas                       - Returns a list of Serial Schemas " +
				"for all classes in the current node.\n" +
			"list serial schemas for class <ClassName> - Returns a list of Serial Schemas " +
				"for the specified class in the current node.\n" +
			"\n" +
			"Optional parameters:\n" +
			"\n" +
			"   at node <NodeName> - Returns a list of Serial Schemas at the specified node."
		);

		syntax.setExamples(
			"list serial schemas\n" +
			"list serial schemas for class example.Example\n" +
			"list serial schemas at node Node1\n" +
			"list serial schemas for class example.Example at node Node1"
		);
	}

	/**
	 * Carries the parsed target node and optional class name from convertDslToSl to invokeLocal.
	 */
	public static class Definition extends AbstractSLStatement {
		private String nodeName;
		private String className;

		public Definition(String nodeName, String className) {
			super(NAME);
			this.nodeName = nodeName;
			this.className = className;
		}

		public String getNodeName() {
			return nodeName;
		}

		public String getClassName() {
			return className;
		}
	}

	@Override
    public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
	    return new Definition(
				AtNodeOrAtDomainModifier.getValue(dsl),
				dsl.getParameter("ClassName").getValue());
    }

	@Override
    public SLResponse invoke(SLStatement slStatement, MFSession session, long timeout)
    	throws Exception {

		// Dispatches by the node name taken from the Definition.
		return invoke(((Definition) slStatement).nodeName, slStatement, session, timeout, false, false);
    }

	@Override
	public SLResponse invokeLocal(FabricNodeReference node, SLStatement slStatement, AbstractMFSession session, long timeout) throws Exception {
		// A non-null class name selects the detailed columns (one row per schema version of that
		// class). Null selects the summary, one row per class.
		RowSet result = new RowSet(createResultDescriptor(((Definition) slStatement).className != null));
		// The same class name goes to fillSerialSchemas, so the rows it adds must match the layout
		// chosen above.
		getManager().fillSerialSchemas(((Definition) slStatement).className, result);
		return new SLResponse(result);
	}

	/**
	 * Create descriptor for result row set
	 */
	private static RowMetaData createResultDescriptor(boolean detailed) {
		RowMetaData result = new RowMetaData();

		// Detailed layout has three columns and summary layout four, so the two layouts are never
		// mixed in one result.
		if (detailed) {
			addColumn(result, "Serial Version");
			addColumn(result, "Unique Schema");
			addColumn(result, "Reference Version");
		}
		else {
			addColumn(result, "Class");
			addColumn(result, "Semantic Type");
			addColumn(result, "Unique Schema Count");
			addColumn(result, "Schema Reference Count");
		}

		return result;
	}
}
