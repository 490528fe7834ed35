/*
 * Handles "detach node" with an optional node name, the force flag, a timeout and scavenger
 * stopping. convertDslToSl fills a Definition, and invoke chooses between two paths by the force
 * flag. The normal path sends the statement to the named node through the inherited invoke, and
 * that node's invokeLocal detaches itself from the sysplex on a background thread. The forced path
 * runs on the current node: a local target is detached in place, and a remote target is detached
 * through the exchange's detachNode call. With force, the scavenger is stopped on the current
 * node.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.lib.utils.Utils;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.List;
import java.util.stream.Collectors;

public class DetachNodeOperation extends AbstractDetachUnlinkNodeOperation {

    public static final String NAME = "detach node";

    public DetachNodeOperation() {
        super(NAME);
        this.syntax.setDescription("Detaches node from the sysplex.");
        this.syntax.setSyntaxDescription("detach node                  - Detaches the current node from the sysplex.\n" +
                "detach node <NodeName>       - Detaches the specified node from the sysplex.\n" +
                "                               Tries to open a session with the specified node and to detach the node then.\n" +
                "detach node <NodeName> force - Performs forced detaching the specified node from the sysplex.\n" +
                "                               Tries to forcibly close all network connections with the specified node.\n" +
                "                               This operation is potentially unsafe, so use it only if a normal way does not work or\n" +
                "                               the specified node is not reachable.\n\n" +
                "Optional parameters:\n\n" +
                "  with timeout <Timeout> - Wait time (in seconds) for normal detaching the current node.\n" +
                "                           If the timeout expires before detaching completion, the current node forcibly detaches from the sysplex.\n" +
                "                           Non-positive value means that forced detaching will not be used. Default is 10 seconds.\n" +
                "  stop scavenger         - Stops the Scavenger thread in the detached node.\n" +
                "                           If the parameter 'force' is specified, the Scavenger will be stopped in the current node."
        );
        this.syntax.setExamples("detach node\n" +
                "detach node TestNode1\n" +
                "detach node stop scavenger\n" +
                "detach node TestNode1 with timeout 30\n" +
                "detach node TestNode1 force\n" +
                "detach node force with timeout 100"
        );

        addCompletionCommandInPreservedOrder("list nodes");
    }

    @Override
    void addNodeModifiers() {
        // NodeName is optional, and FORCE, WITH and STOP are excluded as node names. This keeps a
        // keyword from being taken as a node name, so "detach node stop scavenger" parses as the
        // modifier.
        syntax.addModifier(((CompoundModifier) new CompoundModifier(false).setCompactSyntax("[<NodeName> [force]]").setSyntaxHintSpace()).
                addParameter(new IdentifierParameter("NodeName").
                        addExclusionValues("FORCE", "WITH", "STOP").setRequired(false)).
                addModifier(makeForceModifier(false)));
    }

    @Override
    void addOptionalModifiers() {
        syntax.addModifier(makeWithTimeoutModifier(false));
        syntax.addModifier(makeStopScavengerModifier());
    }

    @Override
    protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion completion, MFSession context, List<String> completions) {
        // Completion offers every fabric node name known to the moderator, sorted alphabetically.
        completions.addAll(callable.getModerator().listFabricNodes().stream().sorted().collect(Collectors.toList()));
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
        Definition def = new Definition(getTimeoutParameter(dslStatement), getStopScavengerParameter(dslStatement));
        boolean force = getForceParameter(dslStatement);
        // nodeName stays null when it is omitted and is passed on as is. force is only stored
        // together with a node name.
        if (dslStatement.existsParameter("NodeName")) {
            def.setNode(dslStatement.getParameter("NodeName").getValue(), force);
        } else if (force) {
            // "detach node force" without a name is rejected here, because the forced path needs a
            // node to look up.
            throw new ParsingException(getSyntaxErrorMessage("Expected parameter with syntax <NodeName>, after 'detach node '."));
        }

        return def;
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession context, long time) throws Exception {
        Definition def = (Definition) statement;
        // Forced detaching bypasses the node dispatch entirely and runs on the node that received
        // the command.
        return def.force ? forcedDetach(def) : invoke(def.nodeName, statement, context, time);
    }

    @Override
    public SLResponse invokeLocal(FabricNodeReference localNode, SLStatement statement, AbstractMFSession context, long time) throws Exception {
        // Detaching a node that is not in the sysplex fails at once, before any thread is started.
        if (!((RuntimeContext) callable).exchange.inSysplex()) {
            throw new FabricException("Node is not in sysplex.");
        }
        Definition def = (Definition) statement;
        // detach asynchronously after a short delay
        FabricThreadManager.getInstance().createThread("EXCH:Detach.Node", "Detaches the '" + localNode.getName() + "' node.", () -> {
            Utils.sleep(500L);
            detach(def);
        }).start();
        return new SLResponse();
    }

    /**
     * The scavenger is stopped only after detachFromSysplex returns. The meaning of the true
     * argument is defined by the exchange.
     */
    private void detach(Definition def) {
        ((RuntimeContext) callable).exchange.detachFromSysplex(true, getTimeout(def));
        stopScavenger(def);
    }

    private SLResponse forcedDetach(Definition def) {
        FabricNodeReference node = callable.getModerator().lookupFabricNode(def.nodeName);
        if (node == null) {
            // An unknown node name gives a failed response instead of an exception.
            return new SLResponse("Node not found.", false);
        }
        if (node.isLocal()) {
            // A forced detach of the local node uses the same steps as the normal path, but
            // synchronously and without the delay.
            detach(def);
        } else {
            ((RuntimeContext) callable).exchange.detachNode((FabricNode) node, getTimeout(def));
            stopScavenger(def);
        }
        return new SLResponse();
    }

    /**
     * Adds the target node name to the inherited timeout and scavenger settings. The force field
     * is set only through setNode.
     */
    static class Definition extends AbstractDetachUnlinkNodeOperation.Definition {

        private String nodeName;

        Definition(Long timeout, boolean stopScavenger) {
            super(NAME, false, timeout, stopScavenger);
        }

        void setNode(String nodeName, boolean force) {
            this.nodeName = nodeName;
            this.force = force;
        }
    }
}
