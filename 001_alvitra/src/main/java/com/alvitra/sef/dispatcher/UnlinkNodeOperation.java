/*
 * Defines the "unlink node" command. The constructor sets the help text, and the hook methods
 * declare an optional SourceNode, a FROM TargetNode, a force-or-timeout choice and a
 * stop-scavenger modifier. convertDslToSl packs the parsed values into a Definition. invoke checks
 * that a named source node exists, then passes to the inherited invoke. invokeLocal checks the
 * target node and its live connection, starts a thread that waits 500 ms and calls
 * exchange.unlinkNode, and returns an empty response at once.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.lib.utils.Utils;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.List;
import java.util.stream.Collectors;

/**
 * <p>
 * Operation to unlink nodes.
 * </p>
 */
public class UnlinkNodeOperation extends AbstractDetachUnlinkNodeOperation {
    /**
     * Used both as the command keyword and as the name carried by each Definition.
     */
    public static final String NAME = "unlink node";

    /**
     * <p>
     * Creates UnlinkNodeOperation
     * </p>
     */
    public UnlinkNodeOperation() {
        super(NAME);

        syntax.setDescription(
            "Closes an existing connection (i.e. a direct link) between the specified nodes.\n"
            + "If the parameter <SourceNode> is not specified, the current node is used as a source node.\n");
        syntax.setSyntaxDescription("Optional parameters:\n\n"
            + "  force                  - Tries to forcibly close a corresponding network connection.\n"
            + "                           This operation is potentially unsafe, "
            + "so use it only if a normal way does not work.\n"
            + "  with timeout <Timeout> - Wait time (in seconds) for normal closing a link.\n"
            + "                           If the timeout expires before closing completion, "
            + "the link will be closed forcibly.\n"
            + "                           Non-positive value means that forced closing will not be used. "
            + "Default is 10 seconds.\n"
            + "  stop scavenger         - Stops the Scavenger thread in the source node.");
        syntax.setExamples("unlink node from TestNode2\n"
                + "unlink node TestNode1 from TestNode2\n"
                + "unlink node from TestNode2 stop scavenger\n"
                + "unlink node TestNode1 from TestNode2 with timeout 30\n"
                + "unlink node from TestNode2 with timeout 30 stop scavenger\n"
                + "unlink node from TestNode2 force");
    }

    @Override
    void addNodeModifiers() {
        // "FROM" is excluded as a SourceNode value, so in "unlink node from TestNode2" the word
        // from is not taken as the source node.
        syntax.addActionParameter(
            new IdentifierParameter("SourceNode")
                .addExclusionValue("FROM")
                .setCompletionAdviser(new SourceNodeCompletionAdviser())
                .setRequired(false));

        // TargetNode is read by convertDslToSl without an existence check, unlike SourceNode.
        syntax.addModifier(
            new Modifier("FROM")
                .addParameter(
                    new IdentifierParameter("TargetNode")
                    .setCompletionAdviser(new TargetNodeCompletionAdviser()))
                .setSyntaxHintSpace());
    }

    @Override
    void addOptionalModifiers() {
        // force and with timeout are grouped under one ChoiceModifier; the examples never combine
        // them.
        syntax.addModifier(
            new ChoiceModifier(false)
                .addModifier(makeForceModifier(true))
                .addModifier(makeWithTimeoutModifier(true)));

        // stop scavenger is added separately, so it can follow either choice, as in "unlink node
        // from TestNode2 with timeout 30 stop scavenger".
        syntax.addModifier(makeStopScavengerModifier());
    }

    private class SourceNodeCompletionAdviser extends AbstractDSLOperation.AbstractCompletionAdviser {
        @Override
        protected List<String> doGetCompletions(String processedScript, MFSession session) {
            // Suggests every fabric node the moderator lists, sorted by name.
            return (((RuntimeContext) callable).getModerator().listFabricNodes())
                    .stream().sorted().collect(Collectors.toList());
        }
    }

    private class TargetNodeCompletionAdviser extends AbstractDSLOperation.AbstractCompletionAdviser {
        @Override
        protected List<String> doGetCompletions(String processedScript, MFSession session) {
            try {
                // Suggests the names of nodes this node has connections to, sorted. Any failure
                // gives null instead of a list.
                return ((RuntimeContext) callable).exchange.getNodeConnectionAddresses().stream().map(
                    address -> ((RuntimeContext) callable).exchange.getFabricNode(address).getName())
                            .sorted().collect(Collectors.toList());
            } catch (Exception e) {
                return null;
            }
        }
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        // SourceNode becomes null when it is omitted. The force, timeout and stop-scavenger values
        // come from inherited helpers.
        return new UnlinkNodeOperation.Definition(
                statement.existsParameter("SourceNode")
                    ? statement.getParameter("SourceNode").getValue() : null,
                statement.getParameter("TargetNode").getValue(),
                getForceParameter(statement),
                getTimeoutParameter(statement),
                getStopScavengerParameter(statement));
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        UnlinkNodeOperation.Definition definition = (UnlinkNodeOperation.Definition) statement;
        // The source node is checked only when one was given. Null means the current node.
        if (definition.sourceNode != null) {
            if (((RuntimeContext) callable).moderator.lookupFabricNode(definition.sourceNode) == null) {
                throw new Exception("Source node not found.");
            }
        }
        return invoke(definition.sourceNode, definition, session, timeout);
    }

    @Override
    public SLResponse invokeLocal(FabricNodeReference node,
            SLStatement statement, AbstractMFSession session, long timeout) throws Exception {

        UnlinkNodeOperation.Definition definition = (UnlinkNodeOperation.Definition) statement;
        // The target name is resolved through the exchange of the node running this call.
        FabricNode targetNode = ((RuntimeContext) callable).exchange.getFabricNode(definition.targetNode);
        if (targetNode == null) {
            throw new Exception("Target node not found.");
        }
        // Without a live connection to the target, the command fails with "Link not found."
        if (((RuntimeContext) callable).exchange.existsNodeConnection(targetNode)) {
            // Schedule the unlink task to be executed in another thread.
            FabricThreadManager.getInstance().createThread(
                "EXCH:Unlink.Node", "Closes a direct link between '" + node.getName() + "'"
                    + " and '" + definition.targetNode + "' nodes.", () -> {
                // Short delay before closing the link.
                Utils.sleep(500L);
                // Runs on the new thread after the 500 ms delay, after invokeLocal has already
                // returned. Failures here are not reported back to the caller.
                unlink(targetNode, definition);
            }).start();
            // An empty response means the unlink has been scheduled, not that it has finished.
            return new SLResponse();
        }
        throw new Exception("Link not found.");
    }

    /**
     * The stop-scavenger flag is inverted for unlinkNode, so its last argument is true when the
     * scavenger should keep running.
     */
    private void unlink(FabricNodeReference targetNode,
            UnlinkNodeOperation.Definition definition) {

        // Unlink the nodes.
        ((RuntimeContext) callable).exchange.unlinkNode(
            (FabricNode) targetNode, definition.force, getTimeout(definition), !definition.stopScavenger);
    }

    /**
     * Holds the source and target node names in addition to the inherited force, timeout and
     * stop-scavenger values. The outer class reads its private fields directly.
     */
    static class Definition extends AbstractDetachUnlinkNodeOperation.Definition {
        private String sourceNode;
        private String targetNode;

        public Definition(String sourceNode, String targetNode, boolean force,
                Long timeout, boolean stopScavenger) {

            super(NAME, force, timeout, stopScavenger);
            this.sourceNode = sourceNode;
            this.targetNode = targetNode;
        }
    }
}
