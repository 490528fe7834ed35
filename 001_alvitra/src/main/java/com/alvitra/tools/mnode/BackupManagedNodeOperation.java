/*
 * Backs up a managed node into a Fabric Resource Module file by running the checkout step and then
 * the revert step in sequence. Parsing of the FRM path and options is inherited from
 * AbstractBackupNodeOperation. createDefinition adds the NodeName parameter, and execute converts
 * that definition into the definition of each step. Completion offers only nodes that have no
 * operation in progress and are not checked out.
 */
package com.alvitra.tools.mnode;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sef.dispatcher.AbstractBackupNodeOperation;
import com.alvitra.sef.dispatcher.AbstractFrmNodeOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.List;

/**
 * Operation performing the backup of the managed node into the FRM
 */
public class BackupManagedNodeOperation extends AbstractBackupNodeOperation<MNodeRuntimeContext> {
    private static final String NAME = "backup managed node";

    public BackupManagedNodeOperation() {
        super(NAME);
        syntax.addActionParameter(new IdentifierParameter("NodeName"));
        syntax.setDescription("Backs up the specified node into the Fabric Resource Module file.\n" +
                "This operation is equivalent to sequential call of 'checkout managed node' and 'revert managed node'.");
        syntax.setExamples("backup managed node Node1 at 'C:/Alvitra/resources/Node.frm'\n" +
                "backup managed node Node1 manifest TestManifest at 'C:/Alvitra/resources/Node.frm' no data");
        syntax.addTag(OperationTag.mnode);
        syntax.addCompletionCommand("list managed nodes");
    }

    /**
     * A node qualifies only when it has no current operation (null or NONE) and nobody has checked
     * it out.
     */
    boolean isOperationAllowed(ManagedNode node) {
        return (node.currentOperation == null || node.currentOperation == ManagedNode.Operation.NONE) &&
                node.getCheckedOutBy() == null;
    }

    @Override
    protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions) {
        for (ManagedNode node : ((MNodeRuntimeContext)callable).getManagedNodes()) {
            if (node != null && isOperationAllowed(node)) {
                completions.add(node.getName());
            }
        }
    }

    @Override
    protected SLResponse execute(AbstractFrmNodeOperation.Definition statement, MFSession session, long timeout) throws Exception {
        Definition stmt = (Definition)statement;
        // Checkout runs first and revert second; if checkout throws, the exception propagates and
        // revert is never called.
        CheckoutManagedNodeOperation.doInvoke(this, callable, new CheckoutManagedNodeOperation.Definition(stmt), session, timeout);
        RevertManagedNodeOperation.doInvoke(callable, new RevertManagedNodeOperation.Definition(stmt), session);
        // The fixed success text is returned only after both steps have finished without throwing.
        return new SLResponse("Operation completed successfully.");
    }

    @Override
    protected Definition createDefinition(DSLStatement statement, String frmPath, boolean async, String manifestName, boolean withoutData, boolean withoutDefrag, String password) {
        // The node name comes from the NodeName action parameter; the other values are supplied
        // already parsed by the base class.
        return new Definition(statement.getParameter("NodeName").getValue(), frmPath, async, manifestName, withoutData, withoutDefrag, password);
    }

    /**
     * Binds the generic backup definition to this operation's NAME; the checkout and revert
     * definitions are built from it in execute.
     */
    static class Definition extends AbstractBackupNodeOperation.Definition {
        Definition(String nodeName, String frmPath, boolean async, String manifestName, boolean withoutData, boolean withoutDefrag, String password) {
            super(NAME, nodeName, frmPath, async, manifestName, withoutData, withoutDefrag, password);
        }
    }
}
