/*
 * Implements the "list clients" console operation, which lists external clients connected to a
 * node. The constructor declares the grammar: an optional protocol choice, the CLIENTS subject and
 * an at-node or at-domain modifier, plus the help text. convertDslToSl turns a parsed statement
 * into a Definition that holds the node name and an optional protocol. invoke passes that node
 * name to the inherited dispatch. invokeLocal then builds a nine-column row set from the
 * exchange's client lists on each node it is called for.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.runtime.mf.operation.moderator.ListComponentsOperation;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Subject;

import java.util.List;

public class ListClientsOperation extends AbstractOperation<RuntimeContext> {

	static class Definition extends AbstractSLStatement {
		
		/**
		 * The constant names supply the values of the Protocol choice in the grammar and are
		 * matched with valueOf against the parsed token, so a new constant also needs its own case
		 * in invokeLocal's switch.
		 */
		enum Protocol {
			TLP,
			HTTP,
			XMPP
		}
		
		private String nodeName;
		/**
		 * Null means no protocol was given, and invokeLocal then lists clients of every protocol.
		 */
		private Protocol protocol;
		
		Definition(String nodeName, Protocol protocol) {
			super(NAME);
			this.nodeName = nodeName;
			this.protocol = protocol;
		}
	}

	public static final String NAME = "list clients";

	public ListClientsOperation() {
		super(false, true);

		// SYNTAX
		createDSLSyntax(NAME);
		// The predicate values come straight from the Protocol enum, so the grammar and the switch
		// in invokeLocal must stay in step.
		syntax.setAction("LIST").
			setPredicate(new ChoiceModifier("Protocol", false).addPossibleValues(Definition.Protocol.class));

		syntax.setSubject(new Subject("CLIENTS"));

		syntax.addModifier(new AtNodeOrAtDomainModifier());

		// DOCUMENTATION

		syntax.setDescription(
			"Returns a list of external clients connected to the node."
		);

		syntax.setSyntaxDescription(
			"list clients                    - Returns a list of external clients in the current node.\n" +
			"list clients at node <NodeName> - Returns a list of external clients in the specified node.\n" +
			"list clients at domain          - Returns a list of external clients in all nodes of the sysplex."
		);

		syntax.setExamples(
			"list clients\n" +
			"list tlp clients at node Node1\n" +
			"list http clients at domain"
		);

		syntax.addTag(OperationTag.moderator);
		syntax.addTag(OperationTag.sysplex);
	}

	@Override
    public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
	    // The protocol stays null when the Protocol modifier is absent, as in "list clients at
	    // domain".
	    return new Definition(
				AtNodeOrAtDomainModifier.getValue(dsl),
	    		dsl.existsModifier("Protocol") ? Definition.Protocol.valueOf(dsl.getModifier("Protocol").getToken()) : null);
    }

	@Override
    public SLResponse invoke(SLStatement slStatement, MFSession session, long timeout) throws Exception {
		return invoke(((Definition) slStatement).nodeName, slStatement, session, timeout, true, false);
    }

	/**
	 * Generate several rows for a given node
	 */
	@Override
	public SLResponse invokeLocal(FabricNodeReference node, SLStatement slStatement, AbstractMFSession session, long timeout) throws Exception {
		RowSet resultSet = new RowSet(createResultDescriptor());

		Definition.Protocol protocol = ((Definition)slStatement).protocol;
		// When no protocol is given, the TLP, HTTP and XMPP lists are appended in that order, so
		// rows come out grouped by protocol.
		if (protocol != null) {
			switch (protocol) {
			case TLP:
				addClients(callable.exchange.getTLPClients(), session, resultSet);
				break;
			case HTTP:
				addClients(callable.exchange.getHTTPClients(), session, resultSet);
				break;
			case XMPP:
				addClients(callable.exchange.getXMPPClients(), session, resultSet);
				break;
			}
		}
		else {
			addClients(callable.exchange.getTLPClients(), session, resultSet);
			addClients(callable.exchange.getHTTPClients(), session, resultSet);
			addClients(callable.exchange.getXMPPClients(), session, resultSet);
		}
		return new SLResponse(resultSet);
	}

	private void addClients(List<RuntimeExchange.ClientInfo> clients, MFSession session, RowSet resultSet) throws Exception {
		for (RuntimeExchange.ClientInfo client : clients) {
			// Entries without a component or protocol are skipped, because createRow dereferences
			// both.
			if (client == null || client.component == null || client.protocol == null)
				continue;
			// createRow reads tokens 0, 1 and 2, so the split full name must yield at least three
			// parts; these become the Node, Type and Id columns.
			List<String> instanceFullNameTokens = ModeratorUtils.splitComponentFullName(client.component.getName());
			// do not display system components to non-sysadmin operators
			if (!ListComponentsOperation.checkSysadmin(session, client.component))
				continue;
			resultSet.addToRowSet(createRow(instanceFullNameTokens, client));
		}
	}
	
	/**
	 * The array order must match the column order in createResultDescriptor. Owner falls back to
	 * an empty string when the component has no security context.
	 */
	private static Object[] createRow(List<String> instanceFullNameTokens, RuntimeExchange.ClientInfo client) {
		return new Object[] {
			instanceFullNameTokens.get(0),
			instanceFullNameTokens.get(1),
			instanceFullNameTokens.get(2),
			client.protocol.name(),
			client.acceptor,
			formatHost(client),
			client.component.getEventScope().name(),
			client.component.getSecurityContext() != null ? client.component.getSecurityContext().getOwnerName() : "",
			getCreationTime(client.component)
		};
	}

	static String formatHost(RuntimeExchange.ClientInfo client) {
		if (client.host != null) {
			StringBuilder host = new StringBuilder();
			host.append(client.host.equals("127.0.0.1") ? "localhost" : client.host);
			if (client.ip != null)
				host.append("/").append(client.ip);
			return host.toString();
		}
		if (client.ip != null)
			return client.ip;
		return "N/A";
	}

	/**
	 * Create descriptor for result
	 */
	private static RowMetaData createResultDescriptor() {
		// Nine columns, in the same order as the values createRow emits.
		RowMetaData result = new RowMetaData();

		addColumn(result, "Node");
		addColumn(result, "Type");
		addColumn(result, "Id");
		addColumn(result, "Protocol");
		addColumn(result, "Acceptor");
		addColumn(result, "Client Host");
		addColumn(result, "Scope");
		addColumn(result, "Owner");
		addColumn(result, "Connected On");

		return result;
	}
}
