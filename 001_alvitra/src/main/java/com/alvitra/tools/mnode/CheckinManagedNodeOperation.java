/*
 * Imports a Fabric Resource Module into a managed node that the current session's user has checked
 * out, then clears the checkout mark and saves the node list. It narrows the import operation's
 * eligibility to checked-out nodes and adds ownership checks before execution. After the import it
 * records the check-in and raises a NODE_CHECKED_IN deployment advisory.
 */
package com.alvitra.tools.mnode;

import com.alvitra.sef.FabricException;
import com.alvitra.sef.deploy.DeploymentAdvisoryType;
import com.alvitra.sef.dispatcher.AbstractFrmNodeOperation;
import com.alvitra.slex.MFSession;

/**
 * Operation checking in the content of the Fabric Resource Module into existing checked out managed node
 */
public class CheckinManagedNodeOperation extends AbstractImportManagedNodeOperation {
    public static final String NAME = "checkin managed node";

    public CheckinManagedNodeOperation() {
        super(NAME);
        syntax.setDescription("Imports the content of specified Fabric Resource Module into the specified managed node.\n" +
                "This operation replaces existing files in the node directory with files taken from the FRM.\n" +
                "The original deployment descriptor is retained and not replaced by the one from FRM.\n" +
                "The node must be stopped and checked out.");
        syntax.setExamples("checkin managed node TestNode1 from 'C:/Alvitra/resources/Node.frm'");
    }

    @Override
    protected boolean isOperationAllowed(ManagedNode node) {
        // Adds the requirement that someone has checked the node out on top of the base import
        // rules.
        return super.isOperationAllowed(node) && node.getCheckedOutBy() != null;
    }

    @Override
    protected void doCheckBeforeExecute(ManagedNode node, MFSession session) throws Exception {
        if (node.getCheckedOutBy() == null) {
            throw new FabricException("Node is not checked out. Use 'import managed node' instead.");
        }
        // Only the session owner whose name matches the checkout record may check the node in.
        if (!node.getCheckedOutBy().equals(session.getOwnerName())) {
            throw new FabricException("Node can be checked in only by the user who checked it out.");
        }
    }

    @Override
    protected void doCompleteExecution(AbstractFrmNodeOperation.Definition def, ManagedNode node) throws Exception {
        // The mark is cleared before saving, so the stored node list records the node as no longer
        // checked out. The advisory is raised only after the save succeeds.
        node.setCheckedOutBy(null);
        ((MNodeRuntimeContext)callable).container.getManagedNodes().save();
        raiseDeploymentAdvisory(callable, DeploymentAdvisoryType.NODE_CHECKED_IN, def.getNodeName(), callable.getName());
    }
}
