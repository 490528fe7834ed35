/*
 * Base for commands that unpack an FRM archive into a managed node's working directory. The
 * constructor builds the syntax from a node name, a FROM path and an optional WITH WAIT, and
 * convertDslToSl turns it into a Definition. checkBeforeExecute rejects missing, running or busy
 * nodes before calling the subclass check. execute extracts the archive, then hands off to
 * doCompleteExecution; subclasses supply both abstract hooks.
 */
package com.alvitra.tools.mnode;

import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.runtime.mf.operation.frm.FrmFileReader;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.dispatcher.AbstractFrmNodeOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.SLFilePathParameter;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

abstract class AbstractImportManagedNodeOperation extends AbstractFrmNodeOperation<MNodeRuntimeContext> {

    public AbstractImportManagedNodeOperation(String operationName) {
        createDSLSyntax(operationName);
        syntax.setAction(operationName)
            .addActionParameter(new IdentifierParameter("NodeName"));
        // The FROM modifier is renamed FrmPathModifier and WITH WAIT is named WithWait;
        // convertDslToSl tests the latter by that name.
        syntax
            .addModifier(
            ((Modifier) new Modifier("FROM")
                .setName("FrmPathModifier"))
                .addParameter(new SLFilePathParameter("FrmPath"))
                .setSyntaxHintSpace()
        );
        syntax.addModifier(new Modifier("WITH WAIT", false).setName("WithWait"));

        syntax.addCompletionCommand("list managed nodes");
        syntax.addTag(OperationTag.mnode);
    }

    /**
     * Offers the names of nodes that pass isOperationAllowed as completions, skipping null list
     * entries.
     */
    @Override
    protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion completion, MFSession session, List<String> completions) {
        callable.getManagedNodes().stream()
            .filter(node -> node != null && isOperationAllowed(node))
            .map(ManagedNode::getName)
            .forEach(completions::add);
    }

    /**
     * Default allows only nodes that are not running; checkBeforeExecute enforces the running
     * check separately, so this only affects completions.
     */
    protected boolean isOperationAllowed(ManagedNode node) {
        return !node.isRunning();
    }

    /**
     * isAsync is true unless WITH WAIT was given.
     */
    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
        return new Definition(
            getName(),
            dslStatement.getParameter("NodeName").getValue(),
            dslStatement.getParameter("FrmPath").getValue(),
            !dslStatement.existsModifier("WithWait")
        );
    }

    /**
     * Checks run in order: missing node, running node, operation in progress. The first match
     * throws before the subclass check runs.
     */
    @Override
    protected void checkBeforeExecute(AbstractFrmNodeOperation.Definition sl, MFSession session) throws Exception {
        ManagedNode node = callable.container.getManagedNodes().getNode(sl.getNodeName());
        if (node == null) {
            throw new FabricException("Node not found.");
        } else if (node.isRunning()) {
            throw new FabricException("Node is running.");
        } else if (node.isOperationInProgress()) {
            throw new FabricException("Another operation is in progress.");
        }
        doCheckBeforeExecute(node, session);
    }

    protected abstract void doCheckBeforeExecute(ManagedNode node, MFSession session) throws Exception;

    /**
     * Looks the node up again by name, creates its working directory if absent, and extracts the
     * archive into it. manifest.frmm is always skipped. stdeploy.jar in the descriptor folder is
     * also skipped when that folder lies within the node dir, e.g. ddx <dir>/deploy excludes
     * deploy/stdeploy.jar. doCompleteExecution runs only after extraction succeeds, and both the
     * reader and the stream are closed on exit.
     */
    @Override
    protected SLResponse execute(AbstractFrmNodeOperation.Definition sl, MFSession session, long timeout) throws Exception {
        raiseSLMessage("\n", session);
        ManagedNode node = callable.container.getManagedNodes().getNode(sl.getNodeName());
        try (InputStream frmInput = openFrmInputStream(session, sl)
        ) {
            File dir = new File(node.getDir());
            if (!dir.exists()) {
                FileIOUtils.newFileDir(dir.getAbsolutePath());
            }
            Set<String> exclusionFiles = new HashSet<>(Arrays.asList("manifest.frmm"));
            String relativeDdx = AbstractMNodeOperation.getRelativeDdx(node);
            if (relativeDdx != null) {
                exclusionFiles.add(new File(relativeDdx, "stdeploy.jar").getPath());
            }
            try (FrmFileReader frmFile = new FrmFileReader(frmInput)
            ) {
                frmFile.extractTo(dir, exclusionFiles);
            }
            raiseSLMessage("\nFRM file extracted.\n", session);

            doCompleteExecution(sl, node);
            return new SLResponse();
        }
    }

    protected abstract void doCompleteExecution(AbstractFrmNodeOperation.Definition sl, ManagedNode node) throws Exception;

    /**
     * Every message is followed by Utils.sleep(10L) before returning.
     */
    @Override
    protected void raiseSLMessage(String responseString, MFSession session) {
        super.raiseSLMessage(responseString, session);
        Utils.sleep(10L);
    }

    protected static class Definition extends AbstractFrmNodeOperation.Definition {

        public Definition(String name, String nodeName, String frmPath, boolean isAsync) {
            super(name, nodeName, frmPath, isAsync);
        }

    }

}
