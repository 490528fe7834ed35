/*
 * Clears the checked-out state of a managed node. convertDslToSl turns the statement into a
 * Definition holding only the node name, and invoke passes it to the static doInvoke. doInvoke
 * looks up the node, checks that the caller may revert it, resets its operation and checked-out
 * user, saves the managed node list and raises a NODE_REVERTED advisory. Because doInvoke is
 * static and a Definition can be built from a BackupManagedNodeOperation.Definition, the revert
 * can run without an instance of this operation.
 */
package com.alvitra.tools.mnode;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.deploy.DeploymentAdvisoryType;
import com.alvitra.sef.dispatcher.AbstractFrmNodeOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.List;

/**
 * Reverts the result of 'CHECKOUT MANAGED NODE' command.
 */
public class RevertManagedNodeOperation extends AbstractFrmNodeOperation<MNodeRuntimeContext> {
	private final static String NAME = "revert managed node";
	
	public RevertManagedNodeOperation() {
		createDSLSyntax(NAME);
		this.syntax.setAction("REVERT MANAGED NODE")
			.addActionParameter(new IdentifierParameter("NodeName"));
		this.syntax.setDescription("Reverts the checked out managed node back into its normal state.");
		this.syntax.addCompletionCommand("list managed nodes");
		this.syntax.addTag(OperationTag.mnode);
	}
	
	/**
	 * Returns {@code true} if the node is checked out and can be reverted.
	 */
	boolean isOperationAllowed(ManagedNode node) {
		// A node counts as checked out exactly when its checked-out user is non-null.
		return (node.getCheckedOutBy() != null);
	}
	
	@Override
	protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions) {
		for (ManagedNode node : callable.getManagedNodes()) {
			if (node != null) {
				if (isOperationAllowed(node)) {
					completions.add(node.getName());					
				}
			}
		}
	}
	
	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
		// Only the NodeName parameter is read; the Definition constructor fixes the FRM path to
		// null and the async flag to false.
		return new Definition(statement.getParameter("NodeName").getValue());
	}
	
	@Override
	public SLResponse invoke(SLStatement statement, MFSession session, long timeoutValue) throws Exception {
		return doInvoke(callable, (Definition) statement, session);
	}

	static SLResponse doInvoke(MNodeRuntimeContext callable, Definition definition, MFSession session) throws Exception {
		ManagedNode node = callable.container.getManagedNodes().getNode(definition.getNodeName());
		if (node == null) {
			throw new FabricException("Node not found.");
		}
		// Rejects the revert only when another user holds the checkout and the session owner is
		// not sudo-capable. For example, a node checked out by "userA" and reverted by "userB"
		// without sudo fails, while a node that is not checked out passes and is reset anyway.
		if ((node.getCheckedOutBy() != null) && (!node.getCheckedOutBy().equals(session.getOwnerName())) && (!session.getOwner().isSudoCapable())) {
			throw new FabricException("Node already checked out by '" + node.getCheckedOutBy()
				+ "' user and cannot be reverted.");
		}
		
		// Both fields are cleared in memory before save, so the persisted list records the
		// reverted state; the advisory is raised only after save returns without throwing.
		node.currentOperation = ManagedNode.Operation.NONE;
		node.setCheckedOutBy(null);
		
		callable.container.getManagedNodes().save();
	
		raiseDeploymentAdvisory(callable, DeploymentAdvisoryType.NODE_REVERTED, definition.getNodeName(), callable.getName());

		return new SLResponse();
	}
	
	static class Definition extends AbstractFrmNodeOperation.Definition {
		Definition(String nodeName) {
			super(NAME, nodeName, null, false);
		}

		/**
		 * Copies just the node name from a backup definition, so its other settings are not
		 * carried over.
		 */
		Definition(BackupManagedNodeOperation.Definition definition) {
			this(definition.getNodeName());
		}
	}
}
