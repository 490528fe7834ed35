/*
 * Removes a named managed node from this management node's list. It refuses the removal when the
 * node is missing or running. Completion offers only the names of nodes that are not running. The
 * static doInvoke does the actual work and returns the removed node.
 */
package com.alvitra.tools.mnode;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.FabricException;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.List;

public class RemoveManagedNodeOperation extends AbstractMNodeOperation {

	private static final String NAME = "remove managed node";

	public RemoveManagedNodeOperation() {
		super(true, false);
		createDSLSyntax(NAME);
		syntax.setAction("REMOVE MANAGED NODE").addActionParameter(new IdentifierParameter("NodeName"));
		syntax.setDescription("Removes the specified node from the list of managed nodes.");
		syntax.addCompletionCommand("list managed nodes");
	}

	@Override
	protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions) {
		// Null entries are skipped so isRunning is never called on null.
		for (ManagedNode node : callable.getManagedNodes())
			if (node != null && ! node.isRunning())
				completions.add(node.getName());
	}

	@Override
	public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
		return new Definition(dslStatement.getParameter("NodeName").getValue());
	}

	@Override
	public SLResponse invoke(SLStatement slStatement, MFSession session, long timeout) throws Exception {
		doInvoke(callable, ((Definition) slStatement).nodeName);
		return new SLResponse();
	}

	/**
	 * The node's management object is removed before the node is taken out of the list.
	 */
	static ManagedNode doInvoke(MNodeRuntimeContext callable, String nodeName) throws Exception {
		ManagedNode node = callable.container.getManagedNodes().getNode(nodeName);
		if (node == null)
			throw new FabricException("Node not found.");
		if (node.isRunning())
			throw new FabricException("Node is running.");
		ManagementNodeFactory.removeObject(node);
		callable.container.getManagedNodes().removeNode(node.getName());
		return node;
	}

	public static class Definition extends AbstractSLStatement {

		private String nodeName;

		public Definition(String nodeName) {
			super(NAME);
			this.nodeName = nodeName;
		}

		/**
		 * Lets a statement carry a different operation name while still holding a node name.
		 */
		public Definition(String operationName, String nodeName) {
			super(operationName);
			this.nodeName = nodeName;
		}

		public String getNodeName() {
			return nodeName;
		}
	}
}
