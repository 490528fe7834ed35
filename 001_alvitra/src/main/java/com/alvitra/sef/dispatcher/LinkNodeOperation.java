package com.alvitra.sef.dispatcher;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.discovery.DiscoveryLink;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.network.LinkAddress;
import com.alvitra.sef.network.LinkProtocol;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.List;
import java.util.stream.Collectors;

/**
 * <p>
 * Operation to link nodes: opens a direct connection between two nodes of the sysplex.
 * </p>
 */
public class LinkNodeOperation extends AbstractSysplexOperation {
    /**
     * This name is also passed to each Definition so statements identify their operation.
     */
    public static final String NAME = "link node";

    /**
     * <p>
     * Creates LinkNodeOperation
     * </p>
     */
    public LinkNodeOperation() {
        super(true);

        createDSLSyntax(NAME);
        this.syntax.setAction(NAME);

        // The source node is optional, and TO is excluded as a value so "link node to X" parses
        // TO as the modifier and not as a node name.
        syntax.addActionParameter(
            new IdentifierParameter("SourceNode")
                .addExclusionValue("TO")
                .setCompletionAdviser(new NodeCompletionAdviser())
                .setRequired(false));

        syntax.addModifier(
            new Modifier("TO")
                .addParameter(
                    new IdentifierParameter("TargetNode")
                    .setCompletionAdviser(new NodeCompletionAdviser()))
                .setSyntaxHintSpace());

        syntax.setDescription(
            "Opens a new connection (i.e. a direct link) between the specified nodes of the sysplex.\n"
            + "The source node connects to a TLP acceptor of the target node.\n"
            + "If the parameter <SourceNode> is not specified, the current node is used as a source node.\n");
        syntax.setExamples("link node to TestNode2\n"
                + "link node TestNode1 to TestNode2");
    }

    private class NodeCompletionAdviser extends AbstractDSLOperation.AbstractCompletionAdviser {
        @Override
        protected List<String> doGetCompletions(String processedScript, MFSession session) {
            return (((RuntimeContext) callable).getModerator().listFabricNodes())
                    .stream().sorted().collect(Collectors.toList());
        }
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        // A missing SourceNode becomes null, which the invoke path treats as the current node.
        return new LinkNodeOperation.Definition(
                statement.existsParameter("SourceNode")
                    ? statement.getParameter("SourceNode").getValue() : null,
                statement.getParameter("TargetNode").getValue());
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        LinkNodeOperation.Definition definition = (LinkNodeOperation.Definition) statement;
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

        LinkNodeOperation.Definition definition = (LinkNodeOperation.Definition) statement;
        RuntimeExchange exchange = ((RuntimeContext) callable).exchange;
        FabricNode targetNode = exchange.getFabricNode(definition.targetNode);
        if (targetNode == null) {
            throw new Exception("Target node not found.");
        }
        if (targetNode.isLocal()) {
            throw new Exception("Target node is the source node.");
        }
        if (exchange.existsNodeConnection(definition.targetNode)) {
            throw new Exception("Link already exists.");
        }
        // The target's TLP acceptors are the addresses a node link can use.
        List<LinkAddress> addresses = targetNode.getAcceptors().stream()
                .filter(address -> address.getProtocol() == LinkProtocol.TLP || address.getProtocol() == LinkProtocol.TLPS)
                .collect(Collectors.toList());
        if (addresses.isEmpty()) {
            throw new Exception("Target node has no TLP acceptors.");
        }
        // The addresses are tried in order and the first one that connects wins; each failure is
        // logged.
        for (LinkAddress address : addresses) {
            try {
                exchange.connectToNode(new DiscoveryLink(targetNode.getName(), address.toString()));
            } catch (Exception exception) {
                exchange.logException(exception, false, "Connecting to " + address + " failed.");
            }
            if (exchange.existsNodeConnection(targetNode)) {
                return new SLResponse();
            }
        }
        throw new Exception("Link to target node failed.");
    }

    /**
     * Holds parsed statement values; sourceNode null means the current node.
     */
    static class Definition extends AbstractSLStatement {
        private String sourceNode;
        private String targetNode;

        public Definition(String sourceNode, String targetNode) {
            super(NAME);
            this.sourceNode = sourceNode;
            this.targetNode = targetNode;
        }
    }
}
