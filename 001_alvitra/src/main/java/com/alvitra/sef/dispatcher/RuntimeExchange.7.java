package com.alvitra.sef.dispatcher;
import com.alvitra.lib.numalloc.ShortNumberAllocator;
import com.alvitra.lib.utils.Pair;
import com.alvitra.runtime.PeerState;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.discovery.DiscoveryLink;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.exchange.FabricExchange;
import com.alvitra.sef.exchange.OutOfMemoryErrorHandler;
import com.alvitra.sef.moderator.ModeratorAdvisoryType;
import com.alvitra.sef.network.Address;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

class RuntimeExchange extends AbstractExchange implements FabricExchange,
        RuntimeExchangeEventPublisher, OutOfMemoryErrorHandler {

    Scavenger scavenger = new Scavenger();

    transient Map<FabricAddress, NodeExchangeConnection> nodeConnections;
    transient Map<Address, ExchangeConnection> unboundConnections;
    transient Map<String, Pair<FabricNode, ExchangeConnection>> disconnectedNodes;
    transient SysplexSynchronizer sysplexSynchronizer;
    transient RoutingTable routingTable;
    transient ShortNumberAllocator nodeNumberAllocator;
    transient NetworkEventDispatcher networkDispatcher;
    transient RuntimeFabricGroupManager groupManager;

    transient volatile PeerState peerState;
    transient volatile boolean isDetachInProgress = false;
    transient volatile boolean isShuttingDown = false;

    private static final Method DETACH_FROM_SYSPLEX_METHOD;
    private static final Method DETACH_NODE_METHOD;
    private static final Method UNLINK_NODE_METHOD;

    /**
     * Acknowledgements go back as special internal events tagged with the type and source node set
     * by the subclass before it replies.
     */
    abstract class SpecialInternalEventListenerWithAck<TEventData,
            TConnection extends AbstractExchangeConnection>
            extends InternalEventListenerWithAck<TEventData, TConnection> {

        byte eventType;
        String sourceNodeName;

        void setAcknowledgementParameters(byte eventType, String sourceNodeName) {
            this.eventType = eventType;
            this.sourceNodeName = sourceNodeName;
        }

        @Override void acknowledgeBroadcast(TEventData eventData, TConnection connection,
                FabricAddress nodeAddress, Object data) throws FabricException {
            connection.raiseInternalEventSpecial(eventType, sourceNodeName,
                    RuntimeExchange.this.createInternalEvent(49, data));
            logReplied(eventData);
        }
    }

    // Marks a node that gave no acknowledgement.
    private static class MissingAck {
        /**
         * One shared marker instance; the code checks for it by type.
         */
        static final MissingAck OBJECT = new MissingAck();
    }

    /**
     * Every node is registered even if no connection could be made; it may be reachable through
     * routing. Only successful connections add an entry to the returned links.
     */
    private List<RoutingTable.Link> addNewNodes(List<FabricNode> fabricNodes) {
        List<RoutingTable.Link> newRoutingLinks = new ArrayList<>();

        for (FabricNode fabricNode : fabricNodes) {
            logDebug("Adding node " + fabricNode.getPrintName() + "...");
            RoutingTable.Link routingLink = null;
            ExchangeConnection connection = establishConnection(fabricNode.getName());

            if (connection != null) {
                try {
                    routingLink = routingTable.makeLink(node, fabricNode, connection);
                    connection.raiseInternalRequest(113, routingLink);
                    bindConnection(connection, fabricNode.getFabricAddress());
                    // A node that connected is no longer counted as absent, so the scavenger stops
                    // looking for it.
                    scavenger.absentNodes.remove(fabricNode.getName());
                } catch (Exception exception) {
                    logInternalRequestError(exception, 113);
                    connection.close(false);
                }
            }

            addFabricNode(fabricNode, true, true);
            if (connection != null) {
                newRoutingLinks.add(routingLink);
            }
        }

        return newRoutingLinks;
    }

    private void connectToNode(String nodeName) {
        doConnectToNode(nodeName, establishConnection(nodeName));
    }

    void connectToNode(DiscoveryLink link) throws Exception {
        doConnectToNode(link.getNodeName(), establishConnection(link));
    }

    private void doConnectToNode(String nodeName, ExchangeConnection connection) {
        if (connection != null) {
            try {
                FabricNode fabricNode = getFabricNode(nodeName);
                RoutingTable.Link routingLink = routingTable.makeLink(node, fabricNode, connection);
                connection.raiseInternalRequest(113, routingLink);

                bindConnection(connection, fabricNode.getFabricAddress());
                logInfo("Peer link created: Node " + node.getFullPrintName()
                        + " <==> Node " + fabricNode.getFullPrintName() + ", DIRECT.");

                // Other nodes are told about the new direct link so their routing tables pick it
                // up.
                broadcastWithAckToNodes(115, routingLink);
            } catch (Exception exception) {
                logInternalRequestError(exception, 113);
                connection.close(false);
            }
        }
    }

    private class EstablishConnectionRequestListener
            extends InternalRequestListener<RoutingTable.Link, ExchangeConnection> {

        @Override InternalEvent onRequest(FabricAddress sourceAddress,
                RoutingTable.Link link, ExchangeConnection connection) throws FabricException {
            bindConnection(connection, sourceAddress);
            ((NodeExchangeConnection)connection).bind(link);
            RuntimeExchange.this.logInfo("Peer link created: Node "
                    + RuntimeExchange.this.node.getFullPrintName() + " <==> Node "
                    + getNodePrintName(sourceAddress) + ", DIRECT.");
            return AbstractExchange.EmptyEvent.defaultInstance;
        }
    }

    /**
     * Primary links are tried in order and the first one that connects wins; each failure is
     * logged. Null means no link worked, or no links are known.
     */
    private ExchangeConnection establishConnection(String nodeName) {
        List<DiscoveryLink> discoveryLinks = scavenger.primaryLinks.get(nodeName);

        if (discoveryLinks != null) {
            for (DiscoveryLink link : discoveryLinks) {
                try {
                    return establishConnection(link);
                } catch (Exception exception) {
                    logException(exception, false);
                    logError("Connecting to " + link.getLinkAddress() + " failed.");
                }
            }
        }

        return null;
    }

    private ExchangeConnection establishConnection(DiscoveryLink link) throws Exception {
        ExchangeConnection connection = (ExchangeConnection)establishConnection(
                link.getLinkAddress(), connectionTimeout);
        connection.calculateLatency();

        return connection;
    }

    private void bindConnection(ExchangeConnection connection, FabricAddress fabricAddress) {
        // The connection leaves the unbound set before it is bound, so the same connection is
        // never both unbound and bound.
        unboundConnections.remove(connection.getNetworkAddress());
        doBindConnection(connection, fabricAddress);
    }

    private void bindConnection(Address networkAddress, FabricAddress fabricAddress)
            throws FabricException {
        ExchangeConnection connection = unboundConnections.remove(networkAddress);
        if (connection != null) {
            doBindConnection(connection, fabricAddress);
        }
    }

    private void doBindConnection(ExchangeConnection connection, FabricAddress fabricAddress) {
        connection.bind(fabricAddress);
        // nodeConnections is written under its own lock; other methods here read it without that
        // lock.
        synchronized (nodeConnections) {
            nodeConnections.put(fabricAddress, (NodeExchangeConnection)connection);
        }
    }

    private class AddRoutingLinkEventListener
            extends InternalEventListenerWithAck<RoutingTable.Link, ExchangeConnection> {

        @Override void onEvent(FabricAddress sourceAddress, RoutingTable.Link link,
                ExchangeConnection connection) throws Exception {
            routingTable.addLink(link);
        }
    }

    private void addFabricNode(FabricNode fabricNode, boolean notify, boolean outgoing) {
        // Step 1 registers the node instance and its consumers. Step 2 then joins the node to the
        // cluster, routing table and synchronizer, so consumers exist before the node can be
        // routed to.
        addFabricNodeStep1(fabricNode);
        addFabricNodeStep2(fabricNode, notify, outgoing);
    }

    private void addFabricNodeStep1(FabricNode fabricNode) {
        fabricNode.resolve(this);
        addFabricNodeInstance(fabricNode);
        addConsumers(fabricNode);
    }

    private void addFabricNodeStep2(FabricNode fabricNode, boolean notify, boolean outgoing) {
        addFabricNodeToCluster(fabricNode, false);
        routingTable.addNode(fabricNode);
        sysplexSynchronizer.addNode(fabricNode);
        if (notify) {
            notifyOnAddNode(fabricNode);
        }
        logInfo("Connection " + (outgoing ? "to" : "from") + " node " + fabricNode.getPrintName()
                + " " + (outgoing ? "established." : "accepted."));
        logInfo("Peer link created: Node " + this.node.getFullPrintName()
                + " <==> Node " + fabricNode.getFullPrintName() + ", "
                + (nodeConnections.containsKey(fabricNode.getFabricAddress()) ? "DIRECT."
                : "ROUTED."));
    }

    private void addConsumers(FabricNode fabricNode) {
        fabricNode.doGetDirectConsumers().forEach(this::addNetworkConsumer);
        fabricNode.doGetAsyncConsumers().forEach(this::addNetworkConsumer);
        fabricNode.doGetReceivers().forEach(this::addNetworkConsumer);
        fabricNode.doGetEventCaches().forEach(this::addNetworkConsumer);
    }

    private void addNetworkConsumer(NetworkExchangeConsumer consumer) {
        getNetworkDispatcher(consumer).addConsumer(consumer);
    }

    private void notifyOnAddNode(FabricNode fabricNode) {
        broadcastWithAckToClients(
                6,
                new NodeChangeEventData(fabricNode, ModeratorAdvisoryType.NODE_CONNECTED),
                null
        );
        onSysplexUpdate(ModeratorAdvisoryType.NODE_CONNECTED, fabricNode.getName());
        notifyContextOnNode(fabricNode, ModeratorAdvisoryType.NODE_CONNECTED);
    }

    void detachFromSysplex(boolean startScavenger, long timeout) {
        try {
            // Timeouts are given in seconds and converted to milliseconds, e.g. 5 becomes 5000. On
            // timeout the call falls back to a forced detach, which skips the peer broadcasts.
            sysplexSynchronizer.invokeWithTimeout(timeout * 1000, DETACH_FROM_SYSPLEX_METHOD,
                    startScavenger, false);
        } catch (TimeoutException exception) {
            logError(exception.getMessage());
            logError("Normal detaching from the sysplex failed.");
            doDetachFromSysplex(startScavenger, true);
        }
    }

    void detachFromSysplexForced(String message) {
        logError(message + " Transferring node " + getNodePrintName()
                + " to standalone mode...");
        doDetachFromSysplex(true, true);
    }

    private void doDetachFromSysplex(boolean startScavenger, boolean forced) {
        // Check and set happen under the exchange lock so only one detach runs at a time; a second
        // caller returns at once instead of waiting. The flag is reset in the finally block, so a
        // failed detach does not block later ones.
        synchronized (this) {
            if (isDetachInProgress) {
                return;
            } else {
                isDetachInProgress = true;
            }
        }

        try {
            // The scavenger is stopped first so it cannot reconnect nodes while connections are
            // being torn down; it is restarted only at the end, and only on request.
            scavenger.stop();

            if (inSysplex()) {
                logInfo((forced ? "Forced detaching" : "Detaching") + " node "
                        + getNodePrintName() + " from " + getSysplexPrintName() + "...");

                // A forced detach skips the goodbye broadcasts and token handover, because peers
                // may be unreachable or the synchronizer already timed out.
                if (!forced) {
                    broadcastWithAckToNodesSpecial(5,
                            node.getFabricAddress());
                    broadcastToNodesSpecial(110, node.getName());
                    // The token is handed over before connections close, since afterwards there is
                    // no link left to pass it on.
                    sysplexSynchronizer.handOverToken();
                }
                removeAllNodeConnections();
                resetNode(true, false);
                logInfo("FAIR: Node " + getNodePrintName() + " detached from "
                        + getSysplexPrintName() + ".");
            }

            if (startScavenger) {
                scavenger.start();
            }
        } finally {
            isDetachInProgress = false;
        }
    }

    private void removeAllNodeConnections() {
        for (ExchangeConnection connection : nodeConnections.values()) {
            connection.close(true);
        }
        nodeConnections.clear();
    }

    private class NodeDisconnectEventListener
            extends SpecialInternalEventListenerWithAck<FabricAddress, ExchangeConnection> {

        @Override void onEvent(FabricAddress sourceAddress, FabricAddress nodeAddress,
                ExchangeConnection connection) throws Exception {
            // The disconnected flag is set only when the departing node has a direct connection
            // here; routed nodes are just removed.
            if (nodeConnections.containsKey(nodeAddress)) {
                connection.isDisconnected = true;
            }

            FabricNode removedNode = getFabricNode(nodeAddress);

            if (removedNode != null) {
                // Acknowledgement parameters are set before removal so the special reply names the
                // departed node, not the relaying one.
                setAcknowledgementParameters((byte) 5, removedNode.getName());
                removeFabricNode(removedNode, true, false);
                // Losing a peer restarts the scavenger so this node looks for nodes to reconnect
                // to.
                scavenger.start();
            }
        }
    }

    private class NodeDisconnectConfirmEventListener
            extends InternalEventListener<String, ExchangeConnection> {

        @Override void onEvent(
                FabricAddress sourceAddress, String nodeName, ExchangeConnection connection)
                throws Exception {

            // Receiving confirmation for a disconnected node clears its pending entry, then forces
            // a token check because token ownership may have changed.
            disconnectedNodes.remove(nodeName);
            sysplexSynchronizer.forcedCheckToken();
        }
    }

    void detachNode(FabricNode node, long timeout) {
        try {
            sysplexSynchronizer.invokeWithTimeout(timeout * 1000,
                    DETACH_NODE_METHOD, node, true, false);
        } catch (TimeoutException exception) {
            logError(exception.getMessage());
            logError("Normal detaching node " + node.getFullPrintName()
                    + " from " + getSysplexPrintName() + " failed.");
            doDetachNode(node, true, true);
        }
    }

    private void doDetachNode(FabricNode fabricNode, boolean startScavenger, boolean forced) {
        doDetachNodeCore(fabricNode.getFabricAddress(), startScavenger, forced);
        // The node is detached locally first, then the detach is broadcast so the other nodes drop
        // it too; each of them runs the core step unforced.
        broadcastWithAckToNodes(145, new NodeDetachData(
                fabricNode.getFabricAddress(), startScavenger));
    }

    private static class NodeDetachData extends CloneableDataObject {
        FabricAddress nodeAddress;
        boolean startScavenger;

        NodeDetachData(FabricAddress nodeAddress, boolean startScavenger) {
            this.nodeAddress = nodeAddress;
            this.startScavenger = startScavenger;
        }
    }

    private class NodeDetachEventListener
            extends InternalEventListenerWithAck<NodeDetachData, ExchangeConnection> {

        @Override void onEvent(FabricAddress sourceAddress, NodeDetachData data,
                ExchangeConnection connection) throws Exception {
            doDetachNodeCore(data.nodeAddress, data.startScavenger, false);
        }
    }

    private void doDetachNodeCore(FabricAddress nodeAddress, boolean startScavenger,
            boolean forced) {
        FabricNode removedNode = getFabricNode(nodeAddress);

        if (removedNode != null) {
            logInfo((forced ? "Forced detaching" : "Detaching") + " node "
                    + removedNode.getPrintName() + " from " + getSysplexPrintName() + "...");
            // The direct connection is taken out of the map before it is closed; a routed node has
            // none, and removal still goes ahead.
            NodeExchangeConnection nodeConnection = nodeConnections.remove(nodeAddress);
            if (nodeConnection != null) {
                nodeConnection.close(true);
            }

            removeFabricNode(removedNode, false, false);
            logInfo("Node " + removedNode.getPrintName()
                    + " detached from " + getSysplexPrintName() + ".");

            if (startScavenger) {
                scavenger.start();
            }
        }
    }

    private boolean detachBadNodes(FabricAddress badNodeAddress) {
        boolean result = false;

        logInfo("Node " + getNodePrintName() + " is detecting unreachable nodes...");
        Map<FabricAddress, Object> nodeAddresses = survey();

        // The address that triggered detection is forced into the set as missing an
        // acknowledgement, so it is detached even if the survey omitted it.
        if (badNodeAddress != null) {
            nodeAddresses.put(badNodeAddress, MissingAck.OBJECT);
        }

        // The survey map is written to above without a null check, so a null result from survey()
        // would throw before this guard is reached.
        if (nodeAddresses != null) {
            List<Map.Entry<FabricAddress, Object>> badNodes = nodeAddresses.entrySet().stream()
                    .filter(entry -> existsNodeConnection(entry.getKey()))
                    .collect(Collectors.toList());

            // Split survey results so nodes that still have a direct connection come first and the
            // rest follow; each address is handled once, so a node is never detached twice in one
            // pass.
            badNodes.forEach(entry -> nodeAddresses.remove(entry.getKey()));
            badNodes.addAll(nodeAddresses.entrySet());

            for (Map.Entry<FabricAddress, Object> badNodeEntry : badNodes) {
                FabricNode fabricNode = getFabricNode(badNodeEntry.getKey());

                if (fabricNode != null) {
                    // The triggering node gets no extra error line; the caller already knows it is
                    // bad. Other nodes are logged as unreachable only when their survey value is
                    // the MissingAck marker.
                    if (badNodeAddress == null || !badNodeEntry.getKey().equals(badNodeAddress)) {
                        logError("Node " + fabricNode.getPrintName()
                                + (badNodeEntry.getValue() instanceof MissingAck
                                ? " is unreachable." : " is reachable, but in a bad state."));
                    }
                    // Detaches without starting the scavenger and without forcing; the result
                    // reports whether at least one known node was detached.
                    doDetachNode(fabricNode, false, false);
                    result = true;
                }
            }
        }

        return result;
    }

    void unlinkNode(FabricNode fabricNode, boolean forced, long timeout, boolean startScavenger) {
        if (forced) {
            // A forced unlink closes the connection without notifying peers; the normal path runs
            // through the synchronizer, falling back to the forced close on timeout.
            closeNodeConnectionForced(fabricNode, startScavenger);
        } else {
            try {
                sysplexSynchronizer.invokeWithTimeout(timeout * 1000,
                        UNLINK_NODE_METHOD, fabricNode, startScavenger);
            } catch (TimeoutException exception) {
                logError(exception.getMessage());
                logError("Normal closing connection with node " + fabricNode.getPrintName()
                        + " failed.");
                closeNodeConnectionForced(fabricNode, startScavenger);
            }
        }
    }

    private void closeNodeConnectionForced(FabricNode fabricNode, boolean startScavenger) {
        NodeExchangeConnection connection = getNodeConnection(fabricNode.getFabricAddress());

        if (connection != null) {
            logInfo("Forced closing connection with node "
                    + fabricNode.getPrintName() + "...");
            // The forced close passes false, unlike the orderly close(true) in the normal paths.
            connection.close(false);

            if (startScavenger) {
                scavenger.start();
            }
        }
    }

    private void doUnlinkNode(FabricNode fabricNode, boolean startScavenger) {
        NodeExchangeConnection connection = getNodeConnection(fabricNode.getFabricAddress());

        if (connection != null) {
            logInfo("Closing connection with node " + fabricNode.getPrintName() + "...");

            // When this is the last direct connection, closing it means leaving the sysplex, so
            // the full detach path is used instead of removing a single routing link.
            if (nodeConnections.size() == 1) {
                doDetachFromSysplex(true, false);
            } else {
                removeRoutingLink(connection.routingLink);
                broadcastWithAckToNodes(116, connection.routingLink);

                // With no remaining route to the node, a token request is raised on its behalf,
                // because that node can no longer be reached to take part in token passing.
                if (routingTable.getDestination(fabricNode.getFabricAddress()) == null) {
                    sysplexSynchronizer.raiseTokenRequest(fabricNode.getFabricAddress());
                }

                // Marking the connection disconnected before closing lets close-handling tell an
                // intentional unlink from a lost link.
                connection.isDisconnected = true;
                connection.close(true);

                if (startScavenger) {
                    scavenger.start();
                }
            }
        }
    }

    private class RemoveRoutingLinkEventListener
            extends InternalEventListenerWithAck<RoutingTable.Link, ExchangeConnection> {

        @Override void onEvent(FabricAddress sourceAddress, RoutingTable.Link link,
                ExchangeConnection connection) throws Exception {
            // Only the connection carrying this very link is marked disconnected; links between
            // other nodes just leave the routing table.
            if (link.equals(((NodeExchangeConnection)connection).routingLink)) {
                connection.isDisconnected = true;
            }
            removeRoutingLink(link);
            scavenger.start();
        }
    }

    private void removeRoutingLink(RoutingTable.Link link) {
        routingTable.removeLink(link);
        // Removing a link can make other nodes unreachable; any node with no destination left in
        // the routing table is then dropped as well.
        removeRoutedNodes(true, false);
    }

    private void removeFabricNode(FabricNode removedNode, boolean normal,
            boolean joinInterrupted) {
        doRemoveFabricNode(removedNode, normal, joinInterrupted);
        removeRoutedNodes(normal, joinInterrupted);
    }

    private void doRemoveFabricNode(FabricNode removedNode, boolean normal,
            boolean joinInterrupted) {
        doRemoveFabricNode(removedNode);
        notifyOnRemoveNode(removedNode, normal, true, joinInterrupted);

        // Dropping the last known node leaves this node outside the sysplex, so it resets itself
        // to standalone right here.
        if (!inSysplex()) {
            logInfo("FAIR: All connections to " + getSysplexPrintName()
                    + " closed. Transferring node " + getNodePrintName() + " to standalone state.");
            resetNode(true, joinInterrupted);
            logInfo("FAIR: Node " + getNodePrintName() + " assumed the role of a standalone root.");
        }
    }

    private void doRemoveFabricNode(FabricNode fabricNode) {
        doRemoveFabricNodeStep1(fabricNode);
        doRemoveFabricNodeStep2(fabricNode);
    }

    private void doRemoveFabricNodeStep1(FabricNode fabricNode) {
        if (fabricNode != null) {
            removeConsumers(fabricNode);
            removeFabricNodeInstance(fabricNode);
        }
    }

    private void doRemoveFabricNodeStep2(FabricNode fabricNode) {
        if (fabricNode != null) {
            removeFabricNodeFromCluster(fabricNode);
            // The node number goes back to the allocator so a later joining node can reuse it.
            nodeNumberAllocator.releaseNumber(fabricNode.getFabricAddress().getNodeNumber());
            sysplexSynchronizer.removeNode(fabricNode);
            routingTable.removeNode(fabricNode);

            logInfo("Peer link dropped: Node " + node.getFullPrintName()
                    + " <=/=> Node " + fabricNode.getFullPrintName() + ".");
        }
    }

    private void removeConsumers(FabricNode fabricNode) {
        fabricNode.doGetDirectConsumers().forEach(this::removeNetworkConsumer);
        fabricNode.doGetAsyncConsumers().forEach(this::removeNetworkConsumer);
        fabricNode.doGetReceivers().forEach(this::removeNetworkConsumer);
        fabricNode.doGetEventCaches().forEach(this::removeNetworkConsumer);
    }

    private void removeNetworkConsumer(NetworkExchangeConsumer consumer) {
        getNetworkDispatcher(consumer).removeConsumer(consumer);
    }

    /**
     * Addresses are collected into a list first, because doRemoveFabricNode changes the node set
     * being walked.
     */
    private void removeRoutedNodes(boolean normal, boolean joinInterrupted) {
        List<FabricAddress> removedNodes = getNodeAddresses().stream()
                .filter(nodeAddress -> routingTable.getDestination(nodeAddress) == null)
                .collect(Collectors.toList());

        for (FabricAddress nodeAddress : removedNodes) {
            FabricNode removedNode = getFabricNode(nodeAddress);

            if (removedNode != null) {
                doRemoveFabricNode(removedNode, normal, joinInterrupted);
            }
        }
    }

    private void switchToStandaloneRole(boolean joinInterrupted) {
        logWarning("Node " + getNodePrintName()
                + " lost all connections with other nodes. Detaching...");
        resetNode(false, joinInterrupted);
        logInfo("FAIR: Node " + getNodePrintName()
                + " detached from " + getSysplexPrintName()
                + ". Assuming the role of a standalone root.");
        scavenger.start();
    }

    /**
     * Local state is cleared before clients get the detach event and the advisory, so listeners
     * see standalone state. The normal flag decides which advisory is sent.
     */
    private void resetNode(boolean normal, boolean joinInterrupted) {
        networkDispatcher.clear();
        groupManager.clear();
        // Node numbers are released while node addresses are still known; clearFabricNodes runs
        // after this.
        clearNodeNumberAllocator();

        for (FabricNode fabricNode : getFabricNodes()) {
            notifyOnRemoveNode(fabricNode, normal, false, joinInterrupted);
        }

        clearFabricNodes();
        routingTable.reset();
        sysplexSynchronizer.reset();

        peerState = PeerState.STANDALONE;

        broadcastWithAckToClients(
                1,
                new DetachFromSysplexData(normal, isShuttingDown, joinInterrupted),
                null
        );

        onSysplexUpdate(normal ? ModeratorAdvisoryType.DETACHED_FROM_SYSPLEX
                : ModeratorAdvisoryType.DETACHED_FROM_SYSPLEX_FORCIBLY, null);
    }

    private void clearNodeNumberAllocator() {
        for (FabricAddress nodeAddress : getNodeAddresses()) {
            nodeNumberAllocator.releaseNumber(nodeAddress.getNodeNumber());
        }
    }

}
