/*
 * Lists the started network acceptors of a node as rows with node name, protocol, host, port and
 * an admin flag, optionally filtered by protocol. convertDslToSl builds a Definition with the
 * protocol filter and a target node name. invoke hands that node name to the inherited invoke
 * overload, and invokeLocal builds the rows for one node by walking every registered acceptor
 * factory. The factories whose protocol passes match contribute their acceptors through
 * addAcceptor, which skips null or stopped acceptors. The column order set by
 * createResultDescriptor must stay aligned with the row arrays built in addAcceptor.
 */
package com.alvitra.runtime.mf.operation.moderator;

import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.network.LinkAddress;
import com.alvitra.sef.network.LinkProtocol;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptor;
import com.alvitra.sef.network.mf.admin.Acceptor;
import com.alvitra.sef.network.mf.admin.AcceptorFactory;
import com.alvitra.sef.network.mf.admin.AcceptorFactoryManager;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.EnumParameter;

public class ListAccessPointsOperation extends AbstractNodeOperation {
	public static final String NAME = "list access points";
	

	public static class Definition extends AbstractNodeOperation.Definition {
		/**
		 * ALL is not a link protocol; it tells match to accept every factory.
		 */
		public enum Protocol {
			TLP, HTTP, XMPP, ALL
		}

		private Protocol protocol;

		public Definition(Protocol protocol, String nodeName) {
			super(ListAccessPointsOperation.NAME, nodeName);
			this.protocol = protocol;
		}
		
		public Protocol getProtocol() {
			return protocol;
		}
	}
	
	
	public ListAccessPointsOperation() {
		createDSLSyntax(NAME);
		syntax.setAction("LIST ACCESS POINTS");
		syntax.addModifier((AbstractModifier) new Modifier("PROTOCOL", false).addParameter(new EnumParameter("Protocol", Definition.Protocol.class)));
		syntax.addModifier(new AtNodeOrAtDomainModifier());
		syntax.setDescription("Returns a list of active access points.");
		syntax.setSyntaxDescription(
				  "list access points                                    - Returns a list of all access points in the current node.\n"
				+ "list access points at node <Node>                     - Returns a list of all access points in the specified node.\n"
				+ "list access points at domain                          - Returns a list of all access points in the sysplex.\n"
				+ "list access points protocol <Protocol>                - Returns a list of access points of the specified protocol in the current node.\n"
				+ "list access points protocol <Protocol> at node <Node> - Returns a list of access points of the specified protocol in the specified node.\n"
				+ "list access points protocol <Protocol> at domain      - Returns a list of access points of the specified protocol in the sysplex."
		);
		syntax.setExamples(
				  "list access points\n"
				+ "list access points at node TestNode\n"
				+ "list access points at domain\n"
				+ "list access points protocol tlp\n"
				+ "list access points protocol all at node TestNode\n"
				+ "list access points protocol http at domain"		
		);
	}
	
	
	@Override
	public SLStatement convertDslToSl(DSLStatement injoin) throws ParsingException {
        // The parameter value is upper-cased before Enum.valueOf, so "http" maps to HTTP; a name
        // matching no constant would make valueOf throw IllegalArgumentException. Without a
        // PROTOCOL modifier the filter defaults to ALL.
        Definition.Protocol protocol = injoin.existsParameter("Protocol")
        								? Definition.Protocol.valueOf(injoin.getParameter("Protocol").getValue().toUpperCase())
        								: Definition.Protocol.ALL;
		return new Definition(protocol, getNodeName(injoin));
	}

	@Override
	public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
		return invoke(((Definition)statement).nodeName, statement, session, timeout, true, false);
	}

	@Override
	public SLResponse invokeLocal(FabricNodeReference node, SLStatement statement, AbstractMFSession session, long timeout) throws Exception {
		Definition definition = (Definition)statement;
		RowSet result = new RowSet(createResultDescriptor());
		AcceptorFactoryManager manager = callable.getAcceptorManager();
		
		for (String factoryName : manager.listRegisteredFactories()) {
			AcceptorFactory factory = manager.lookupFactory(factoryName);
			// A factory is filtered by its declared protocol, so all of its acceptors are either
			// listed together or skipped together.
			if (match(factory.getAcceptorProtocol(), definition.protocol)) {
				for (Acceptor acceptor : factory.getAcceptors()) {
					addAcceptor(node, acceptor, result);
				}
				// The admin acceptor from getAdminAcceptor is reported together with the HTTP
				// factory's acceptors. It therefore appears only when the filter is HTTP or ALL,
				// and only if it is non-null and started.
				if (factory.getAcceptorProtocol() == LinkProtocol.HTTP) {
					addAcceptor(node, getAdminAcceptor(), result);
				}
			}
		}
	
		return new SLResponse(result);
	}

	private boolean match(LinkProtocol linkProtocol, Definition.Protocol protocol) {
		// Each enum constant is matched against the link protocol of the same name, except ALL,
		// which accepts any protocol.
		switch(protocol) {
		case TLP: return linkProtocol == LinkProtocol.TLP;
		case HTTP: return linkProtocol == LinkProtocol.HTTP;
		case XMPP: return linkProtocol == LinkProtocol.XMPP;
		case ALL: return true;
		default: throw new RuntimeException("Invalid Definition.Protocol!");
		}
	}
	
	private void addAcceptor(FabricNodeReference node, Acceptor acceptor, RowSet result) throws Exception {
		// Null or not-yet-started acceptors add no row, so the list shows only acceptors that are
		// actively started.
		if ((acceptor != null) && acceptor.isStarted()) {
			LinkAddress address = acceptor.getAddress();  
			// The values must follow the column order Node, Protocol, Host, Port, Admin defined in
			// createResultDescriptor.
			result.addToRowSet(new Object[] {
					node.getName(),
					acceptor.getProtocol().name(),
					address.getAddress().getHostString(),
					address.getAddress().getPort(),
					isAdminAcceptor(acceptor)
			});
		}
	}
	
	private boolean isAdminAcceptor(Acceptor acceptor) {
		// Only an HTTPAcceptor can be flagged as admin; acceptors of every other type report
		// false.
		return (acceptor instanceof HTTPAcceptor) && ((HTTPAcceptor)acceptor).isAdmin();
	}
	
	private static RowMetaData createResultDescriptor() {
		RowMetaData result = new RowMetaData();
		addColumn(result, "Node");
		addColumn(result, "Protocol");
		addColumn(result, "Host");
		addColumn(result, "Port");
		addColumn(result, "Admin");
		return result;
	}
}
