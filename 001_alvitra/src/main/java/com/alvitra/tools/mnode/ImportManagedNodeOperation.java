/*
 * Imports an FRM into an existing managed node, with the import itself done by
 * AbstractImportManagedNodeOperation. This class adds the rule that the node must not be checked
 * out, enforced both in isOperationAllowed and in the pre-execution check. After completion it
 * raises a NODE_UPDATED deployment advisory.
 */
package com.alvitra.tools.mnode;

import com.alvitra.sef.FabricException;
import com.alvitra.sef.deploy.DeploymentAdvisoryType;
import com.alvitra.sef.dispatcher.AbstractFrmNodeOperation;
import com.alvitra.slex.MFSession;

public class ImportManagedNodeOperation extends AbstractImportManagedNodeOperation {
	
	private static final String NAME = "import managed node";

	public ImportManagedNodeOperation() {
		super(NAME);
		
		syntax.setDescription("Imports the content of specified Fabric Resource Module into the specified managed node." + "\n"
		+ "This operation replaces existing files in the node directory with the files from the FRM." + "\n"
		+ "The original deployment descriptor is retained and not replaced by the one from FRM." + "\n"
		+ "The node must be stopped and not be checked out." + "\n" + "\n"
		+ "If you want to first erase all files in the node directory, use the 'restore managed node' command instead." + "\n");
		
		syntax.setExamples("import managed node TestNode1 from 'C:/Alvitra/resources/Node.frm' with wait");
	}
	
	@Override
	protected boolean isOperationAllowed(ManagedNode node) {
		// The base condition still applies, and a node with any checkout holder is excluded as
		// well.
		return super.isOperationAllowed(node) && node.getCheckedOutBy() == null;
	}
	
	@Override
	protected void doCheckBeforeExecute(ManagedNode node, MFSession clientSession) throws Exception {
		// The error names the holder so the user knows who must check in or revert.
		if (node.getCheckedOutBy() != null) {
			throw new FabricException("Node checked out by '" + node.getCheckedOutBy() + "'. It should be either checked in or reverted.");
		}
	}
	
	@Override
	protected void doCompleteExecution(AbstractFrmNodeOperation.Definition definition, ManagedNode node) throws Exception {
		// The advisory carries the node name and the name of this management node.
		raiseDeploymentAdvisory(callable, DeploymentAdvisoryType.NODE_UPDATED,
				definition.getNodeName(), callable.getName());
	}
	
}
