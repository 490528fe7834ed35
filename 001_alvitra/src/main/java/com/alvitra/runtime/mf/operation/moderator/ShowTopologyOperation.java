/*
 * Defines the "show topology" command, which lists the links between nodes. invoke gets the links
 * from the exchange and sorts them by target node. It then adds one row per link holding source
 * node, target node and link address, in the column order that createResultDescriptor defines.
 */
package com.alvitra.runtime.mf.operation.moderator;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dispatcher.AbstractModeratorOperation;
import com.alvitra.sef.exchange.TopologyLink;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

import java.util.Comparator;
import java.util.List;

/**
 * Operation: SHOW TOPOLOGY
 */
public class ShowTopologyOperation extends AbstractModeratorOperation {

	public static final String NAME = "show topology";

	public ShowTopologyOperation() {
		super(false, true);

		createDSLSyntax(NAME);

		syntax.setAction("SHOW TOPOLOGY");

		syntax.setDescription("Shows the current topology (a list of links between nodes) of the sysplex.");
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
		return new Definition();
	}

	@Override
	public SLResponse invoke(SLStatement definition, MFSession session, long timeout) throws Exception {
		RowSet result = new RowSet(createResultDescriptor());
		List<TopologyLink> links = callable.getExchange().getTopology();
		// List.sort reorders the list that getTopology returned, so rows come out grouped by
		// target node.
		links.sort(Comparator.comparing(TopologyLink::getToNode));
		for (TopologyLink link : links) {
			result.addToRowSet(new Object[] {
					link.getFromNode(),
					link.getToNode(),
					link.getLinkAddress()
			});
		}
		return new SLResponse(result);
	}

	/**
	 * Column order here must match the order of the three values in each row array built in
	 * invoke.
	 */
	static RowMetaData createResultDescriptor() {
		RowMetaData result = new RowMetaData();

		addColumn(result, "Source Node");
		addColumn(result, "Target Node");
		addColumn(result, "Access Point");

		return result;
	}

	public static class Definition extends AbstractSLStatement {
		public Definition() {
			super(NAME);
		}
	}
}
