/*
 * Defines the "select event flow" command, which fetches an EventFlowMap and returns it as XML, as
 * JSON or as a one-column row set. The constructor builds the syntax: a node or domain target, an
 * ALL flag and an optional "as XML/JSON" choice. convertDslToSl packs the parsed flags into a
 * Definition. invoke reads that Definition and asks either the moderator (target "*") or the named
 * node for the map, so each statement it receives must come from convertDslToSl.
 */
package com.alvitra.runtime.mf.operation.moderator;

import com.alvitra.lib.utils.Utils;
import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.moderator.EventFlowMap;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;

/**
 * Operation: SELECT EVENT FLOW
 */
public class SelectEventFlowOperation extends AbstractNodeOperation {

	public static final String NAME = "select event flow";

	public SelectEventFlowOperation() {
		createDSLSyntax(NAME);

		syntax.setAction("SELECT EVENT FLOW");

		syntax.addModifier(new AtNodeOrAtDomainModifier());
		// The ALL flag also accepts "*" and is passed straight on as the boolean argument of
		// getEventFlowMap.
		syntax.addModifier(new Modifier("ALL", false).setAlias("*"));
		syntax.addModifier(new CompoundModifier("AsFormat", false).
				addModifier(new Modifier("AS")).
				addModifier(new ChoiceModifier("Format").addPossibleValues("XML", "JSON")));

		final String prefix = "  " + NAME;
		syntax.setDescription("Returns an object containing event flows for all events in the current node.");
		syntax.setSyntaxDescription("Optional parameters:\n\n"
				+ "   at node     - Specifies the node.\n"
				+ "   at domain   - Specifies the whole sysplex.\n"
				+ "   all         - Specifies if system event flows should be included to the result.\n"
				+ "   as xml      - Shows the result object in XML format.\n"
				+ "   as json     - Shows the result object in JSON format.");
		syntax.setExamples(NAME +
				"\n" + NAME + " at node TestNode" +
				"\n" + NAME + " all" +
				"\n" + NAME + " at domain" +
				"\n" + NAME + " at domain all" +
				"\n" + NAME + " as XML" +
				"\n" + NAME + " at node TestNode as JSON\n");
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
		// existsModifier("XML") and existsModifier("JSON") test the values of the Format choice,
		// so "as json" gives asXML false and asJSON true.
		return new Definition(
				getNodeName(dslStatement),
				dslStatement.existsModifier("ALL"),
				dslStatement.existsModifier("XML"),
				dslStatement.existsModifier("JSON"));
	}

	@Override
	public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
		// The cast throws ClassCastException if the statement was not built by this operation's
		// convertDslToSl.
		Definition definition = (Definition) statement;
		String nodeName = definition.nodeName;
		boolean isAll = definition.isAll;
		boolean asXml = definition.asXML;

		EventFlowMap result;
		// A node name of "*" means the whole domain and is served by the moderator; equalsNullSafe
		// keeps a null name from throwing here, and any other name is looked up as a single node.
		if (Utils.equalsNullSafe(nodeName, "*"))
			result = callable.getModerator().getEventFlowMap(isAll);
		else
			result = getNode(nodeName).getEventFlowMap(isAll);

		// XML is checked before JSON, so if both flags are set the result is XML.
		if (asXml)
			return new SLResponse(callable.getXSerializer().serialize(result));
		if (definition.asJSON)
			return new SLResponse(callable.getJSONSerializer().serialize(result));

		// With neither format flag set, the map goes into a row set whose single column is built
		// by createResultDescriptor.
		RowSet rowSet = new RowSet(createResultDescriptor());
		addValues(rowSet, result);
		return new SLResponse(rowSet);
	}

	private static RowMetaData createResultDescriptor() {
		RowMetaData result = new RowMetaData();

		addGenericColumn(result, "Event Flows");

		return result;
	}

	/**
	 * Carries the node name through the parent Definition, plus the three flags read by invoke.
	 */
	public static class Definition extends AbstractNodeOperation.Definition {
		private boolean isAll;
		private boolean asXML;
		private boolean asJSON;

		public Definition(String nodeName, boolean isAll, boolean asXML, boolean asJSON) {
			super(NAME, nodeName);
			this.isAll = isAll;
			this.asXML = asXML;
			this.asJSON = asJSON;
		}

		public boolean isAll() {
			return isAll;
		}

		public boolean asXML() {
			return asXML;
		}

		public boolean asJSON() {
			return asJSON;
		}
	}

}
