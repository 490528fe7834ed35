package com.alvitra.sef.dispatcher;
import com.alvitra.lib.utils.TimeWindow;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.AbstractNamedObject;
import com.alvitra.sef.coherence.CoherenceAgentAdvisory;
import com.alvitra.sef.coherence.CoherenceAgentAdvisoryType;
import com.alvitra.sef.discovery.DirectoryTable;
import com.alvitra.sef.discovery.DiscoveryModuleException;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.exchange.FabricExchange;
import com.alvitra.sef.exchange.OutOfMemoryErrorHandler;
import com.alvitra.sef.exchange.TopologyLink;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.moderator.ModeratorAdvisoryType;
import com.alvitra.sef.network.LinkAddress;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.sef.scheduler.SchedulerException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.stream.Collectors;

/**
 * The Exchange layer implementation for the Dispatcher.
 * <p/>
 * The Exchange layer is responsible for managing communications between
 * nodes in the SEF Sysplex.
 */
class RuntimeExchange extends AbstractExchange implements FabricExchange, RuntimeExchangeEventPublisher,
        OutOfMemoryErrorHandler {

    transient RuntimeContext context;

    /**
     * Maps FabricAddress to ExchangeConnection for nodes only.
     */
    transient Map<FabricAddress, NodeExchangeConnection> nodeConnections;
    transient RoutingTable routingTable;

    transient SysplexSynchronizer sysplexSynchronizer;

    transient RuntimeFabricGroupManager groupManager;

    private static final Method ADD_TIME_WINDOW_METHOD;
    private static final Method REMOVE_TIME_WINDOW_METHOD;
    private static final Method CHANGE_TIME_WINDOW_METHOD;
    private static final Method UPDATE_DIRECTORY_TABLE_METHOD;

    void onCoherenceUpdate(CoherenceAgentAdvisoryType type, String entity) {
        CoherenceAgentAdvisory advisory = new CoherenceAgentAdvisory(type, entity);
        // Clients are told with acknowledgement before the advisory is handled locally.
        broadcastWithAckToClients(43, advisory, null);
        onCoherenceUpdate(advisory);
    }

    void onCoherenceUpdate(CoherenceAgentAdvisoryType type1, CoherenceAgentAdvisoryType type2, String entity) {
        CoherenceAgentAdvisory advisory1 = new CoherenceAgentAdvisory(type1, entity);
        CoherenceAgentAdvisory advisory2 = new CoherenceAgentAdvisory(type2, entity);
        // Both advisories go to clients in order before local handling of the pair.
        broadcastWithAckToClients(43, advisory1, null);
        broadcastWithAckToClients(43, advisory2, null);
        onCoherenceUpdate(advisory1, advisory2);
    }

    /**
     * Gets the scheduler's time windows as a map of
     * &lt;String timewindow_name, TimeWindow timewindow&gt; objects.
     *
     * @return Map of time windows.
     */
    private Map<String, TimeWindow> getTimeWindows() {
        return context.schedulerImpl.getTimeWindowsMap();
    }

    private Map<String, TimeWindow> getTimeWindowsCopy() {
        // A copy, so later changes to the scheduler's map do not affect the returned map.
        return new HashMap<>(context.schedulerImpl.getTimeWindowsMap());
    }

    /**
     * Synchronizes the sysplex time windows with the time windows of a node.
     *
     * @param nodeTimeWindows Map of time windows in the node.
     * @param newOnly         Passed on to the scheduler's synchronization.
     */
    private void synchronizeTimeWindowsInSysplex(Map<String, TimeWindow> nodeTimeWindows, boolean newOnly) {
        try {
            logDebug("Time Windows synchronization...");
            context.schedulerImpl.synchronizeTimeWindowsInSysplex(nodeTimeWindows, newOnly);
            logInfo("Time Windows synchronized.");
        } catch (SchedulerException e) {
            logException(e, true, "Synchronization of Time Windows failed.");
        }
    }

    /**
     * Synchronizes the time windows of this node with the sysplex time windows.
     *
     * @param sysplexTimeWindows Time windows in the SEF Network.
     */
    private void synchronizeTimeWindowsInNode(Map<String, TimeWindow> sysplexTimeWindows) {
        try {
            logDebug("Time Windows synchronization...");
            context.schedulerImpl.synchronizeTimeWindowsInNode(sysplexTimeWindows);
            logInfo("Time Windows synchronized.");
        } catch (SchedulerException e) {
            logException(e, true, "Synchronization of Time Windows failed.");
        }
    }

    /**
     * Adds new time window through the sysplex synchronizer.
     *
     * @param timeWindow    New time window information.
     */
    void addTimeWindow(AbstractSchedulerImpl schedulerImpl, TimeWindow timeWindow) throws Exception {
        sysplexSynchronizer.invoke(ADD_TIME_WINDOW_METHOD, schedulerImpl, timeWindow);
    }

    private void doAddTimeWindow(AbstractSchedulerImpl schedulerImpl, TimeWindow timeWindow) throws SchedulerException {
        schedulerImpl.doAddTimeWindow(timeWindow);
        notifyOnUpdateTimeWindow(137, timeWindow, ModeratorAdvisoryType.TIME_WINDOW_ADDED, timeWindow.getName());
    }

    private class AddTimeWindowEventListener extends InternalEventListenerWithAck<TimeWindow, ExchangeConnection> {

        @Override
        void onEvent(FabricAddress nodeFabricAddress, TimeWindow timeWindow, ExchangeConnection nodeConnection) throws Exception {
            // A node applies the change directly, not through the synchronizer, so it is not
            // broadcast again.
            context.schedulerImpl.doAddTimeWindow(timeWindow);
        }
    }

    /**
     * Removes time window through the sysplex synchronizer.
     *
     * @param timeWindowName The name of the time window to be removed.
     */
    void removeTimeWindow(AbstractSchedulerImpl schedulerImpl, String timeWindowName) throws Exception {
        sysplexSynchronizer.invoke(REMOVE_TIME_WINDOW_METHOD, schedulerImpl, timeWindowName);
    }

    private void doRemoveTimeWindow(AbstractSchedulerImpl schedulerImpl, String timeWindowName) throws SchedulerException {
        boolean updated = schedulerImpl.doRemoveTimeWindow(timeWindowName);
        // Nodes and the sysplex are notified only when the removal changed the scheduler.
        if (updated) {
            notifyOnUpdateTimeWindow(138, timeWindowName, ModeratorAdvisoryType.TIME_WINDOW_REMOVED, timeWindowName);
        }
    }

    private class RemoveTimeWindowEventListener extends InternalEventListenerWithAck<String, ExchangeConnection> {

        @Override
        void onEvent(FabricAddress nodeFabricAddress, String timeWindowName, ExchangeConnection nodeConnection) throws Exception {
            context.schedulerImpl.doRemoveTimeWindow(timeWindowName);
        }
    }

    /**
     * Changes time window information through the sysplex synchronizer.
     *
     * @param timeWindow    The new data for the time window.
     */
    void changeTimeWindow(AbstractSchedulerImpl schedulerImpl, TimeWindow timeWindow) throws Exception {
        sysplexSynchronizer.invoke(CHANGE_TIME_WINDOW_METHOD, schedulerImpl, timeWindow);
    }

    private void doChangeTimeWindow(AbstractSchedulerImpl schedulerImpl, TimeWindow timeWindow) throws SchedulerException {
        boolean updated = schedulerImpl.doSetTimeWindow(timeWindow);
        // An update that changed nothing is not broadcast.
        if (updated) {
            notifyOnUpdateTimeWindow(139, timeWindow, ModeratorAdvisoryType.TIME_WINDOW_CHANGED, timeWindow.getName());
        }
    }

    private class ChangeTimeWindowEventListener extends InternalEventListenerWithAck<TimeWindow, ExchangeConnection> {

        @Override
        void onEvent(FabricAddress nodeFabricAddress, TimeWindow timeWindow, ExchangeConnection nodeConnection) throws Exception {
            context.schedulerImpl.doSetTimeWindow(timeWindow);
        }
    }

    private void notifyOnUpdateTimeWindow(int eventId, Object data, ModeratorAdvisoryType type, String entity) {
        broadcastWithAckToNodes(eventId, data);
        onSysplexUpdate(type, entity);
    }

    private class SchedulerOperationRequestListener extends InternalRequestListener<OperationData, ExchangeConnection> {
        @Override
        InternalEvent onRequest(FabricAddress nodeFabricAddress, OperationData operationData, ExchangeConnection nodeConnection) throws Exception {
            return createInternalEvent(invokeSchedulerOperation(operationData, nodeConnection, false));
        }
    }

    @SuppressWarnings("unchecked")
    <T> List<T> broadcastSchedulerRequest(OperationData operationData) {
        List<T> result = new ArrayList<>();
        // Only List replies are gathered; null replies and returned exceptions are skipped, and an
        // empty list comes back when there are no replies.
        Map<FabricAddress, Object> values = broadcastWithAckToNodesUser(140, operationData);
        if (values != null) {
            values.entrySet()
                    .stream()
                    .filter(m -> m.getValue() instanceof List)
                    .forEach(m -> result.addAll((List<T>) m.getValue()));
        }
        return result;
    }

    private class SchedulerOperationEventListener extends UserInternalEventListenerWithAck<OperationData, ExchangeConnection> {

        @Override
        Object onEventWithAck(FabricAddress nodeFabricAddress, OperationData operationData, ExchangeConnection nodeConnection) throws Exception {
            return invokeSchedulerOperation(operationData, nodeConnection, true);
        }
    }

    private Object invokeSchedulerOperation(OperationData operationData, ExchangeConnection nodeConnection,
            boolean isEvent) throws ExchangeException {
        try {
            // The method is looked up by name and parameter types on Scheduler, so the operation
            // data must name a method declared there with matching types.
            Method method = Scheduler.class.getDeclaredMethod(operationData.methodName, getParameterTypes(operationData));
            Object result = method.invoke(context.scheduler, operationData.parameters);
            return result;
        } catch (InvocationTargetException e) {
            // A scheduler failure is returned to the requester instead of being thrown, except for events.
            if (!(e.getCause() instanceof SchedulerException) || isEvent) {
                throw new ExchangeException("Processing of internal " + (isEvent ? "event [" : "request [") +
                        INTERNAL_EVENT_NAMES.get(140) + "] failed.", e.getCause());
            }
            return e.getCause();
        } catch (Exception e) {
            throw new ExchangeException("Processing of internal " + (isEvent ? "event [" : "request [") +
                    INTERNAL_EVENT_NAMES.get(140) + "] failed.", e);
        }
    }

    @Override
    public List<TopologyLink> getTopology() {
        return routingTable.getLinks()
                .stream()
                .map(l -> new TopologyLink(((RoutingTable.Link) l).node1.getName(), ((RoutingTable.Link) l).node2.getName(), ((RoutingTable.Link) l).address))
                .collect(Collectors.toList());
    }

    /**
     * Checks by <code>FabricAddress</code> whether a node connection exists.
     *
     * @param nodeAddress The <code>FabricAddress</code> of the node to be checked.
     * @return true if connection exists, false otherwise
     */
    boolean existsNodeConnection(FabricAddress nodeAddress) {
        return nodeConnections.containsKey(nodeAddress);
    }

    /**
     * Checks by node name whether a node connection exists.
     *
     * @param nodeName The node name of the node to be checked.
     * @return true if the node is known and its connection exists, false otherwise
     */
    boolean existsNodeConnection(String nodeName) {
        FabricNode fabricNode = getFabricNode(nodeName);
        return fabricNode != null && existsNodeConnection(fabricNode);
    }

    /**
     * Checks whether a node connection exists.
     *
     * @param fabricNode The <code>FabricNode</code> of the node to be checked.
     * @return true if connection exists, false otherwise
     */
    boolean existsNodeConnection(FabricNodeReference fabricNode) {
        return existsNodeConnection(fabricNode.getFabricAddress());
    }

    private DirectoryTable getDirectoryTable() {
        return context.discoveryModule.getDirectoryTable();
    }

    /**
     * Merges the directory table of another node into the sysplex directory table.
     *
     * @param tableInNode The directory table on the other node.
     * @return The sysplex directory table if the merge changed it or it differs
     * from the node's table, <code>null</code> otherwise.
     */
    private DirectoryTable synchronizeDirectoryTableInSysplex(DirectoryTable tableInNode) {
        DirectoryTable result = null;
        logDebug("Directory Table synchronization...");
        DirectoryTable tableInSysplex = getDirectoryTable();
        // If either table is missing nothing is merged and null is returned, the same as no
        // change.
        if (tableInSysplex != null && tableInNode != null) {
            // The sysplex table is returned when the merge changed it or it still differs from the
            // node's table, so the node knows it must take the sysplex copy.
            if (tableInSysplex.merge(tableInNode) || !tableInSysplex.equals(tableInNode)) {
                result = tableInSysplex;
            }
        }
        logInfo("Directory Table synchronized.");
        return result;
    }

    /**
     * Replaces the content of the local directory table with the given table.
     *
     * @param newTable The new directory table.
     */
    private void synchronizeDirectoryTable(DirectoryTable newTable) {
        try {
            logDebug("Directory Table synchronization...");
            updateDirectoryTable(newTable);
            logInfo("Directory Table synchronized.");
        } catch (DiscoveryModuleException e) {
            logException(e, true, "Synchronization of Directory Table failed.");
        }
    }

    /**
     * Updates directory table information through the sysplex synchronizer.
     * The updated table is forwarded to the other nodes when the update changed it.
     *
     * @param table The directory table to be updated.
     */
    void updateDirectoryTable(AbstractDirectoryTable table, Method method, Object... parameters) throws DiscoveryModuleException {
        try {
            sysplexSynchronizer.invoke(UPDATE_DIRECTORY_TABLE_METHOD, table, method, parameters);
        } catch (Throwable e) {
            // The reflective call wraps the real failure; it is unwrapped so a
            // DiscoveryModuleException reaches the caller unchanged, while anything else is
            // wrapped with code 6011.
            if (e instanceof InvocationTargetException) {
                e = ((InvocationTargetException) e).getTargetException();
            }
            if (e instanceof DiscoveryModuleException) {
                throw (DiscoveryModuleException) e;
            }
            throw new DiscoveryModuleException(6011,
                    "Unexpected exception", e);
        }
    }

    private void doUpdateDirectoryTable(AbstractDirectoryTable table, Method method, Object... parameters)
            throws Exception {
        // The update method must return a Boolean; only a change to the table is broadcast to the
        // other nodes.
        if ((Boolean) method.invoke(table, parameters)) {
            broadcastWithAckToNodes(141, table);
        }
    }

    private class UpdateDirectoryTableEventListener extends InternalEventListenerWithAck<DirectoryTable, ExchangeConnection> {

        @Override
        void onEvent(FabricAddress nodeFabricAddress, DirectoryTable newTable, ExchangeConnection nodeConnection) throws Exception {
            updateDirectoryTable(newTable);
        }
    }

    private void updateDirectoryTable(DirectoryTable newTable) throws DiscoveryModuleException {
        DirectoryTable oldTable = getDirectoryTable();
        // The local table is replaced in place, so existing holders of it see the new content;
        // nothing happens if either table is null.
        if (oldTable != null && newTable != null) {
            oldTable.doReplace(newTable);
        }
    }

    @Override
    AbstractFabricGroupManager getGroupManager() {
        return groupManager;
    }

    /**
     * Processes events on the system thread pool, or in the calling thread
     * when the pool rejects the task.
     */
    abstract class UserInternalEventListenerWithAck<TEventData, TConnection extends AbstractExchangeConnection>
            extends ConcurrentInternalEventListenerWithAck<TEventData, TConnection> {

        @Override
        void processEvent(FabricAddress nodeFabricAddress, InternalEvent<TEventData> event, TConnection connection) {
            try {
                systemThreadPool.addTask(() -> UserInternalEventListenerWithAck.super.processEvent(nodeFabricAddress, event, connection));
            } catch (RejectedExecutionException e) {
                super.processEvent(nodeFabricAddress, event, connection);
            }
        }

        @Override
        int getAckEventId() {
            return 51;
        }
    }

    /**
     * Links between the nodes of the sysplex; the next hop to every node
     * is found by a shortest path calculation over the link distances.
     */
    private static class RoutingTable {

        static class Node extends AbstractNamedObject {

            int index = -1;

            private Node(String name) {
                super(name);
            }

            private Node(FabricNode fabricNode) {
                this(fabricNode.getName());
            }

            @Override
            public String toString() {
                return getName();
            }
        }

        static class Link implements Comparable<Link> {
            private Node node1;
            private Node node2;
            private int distance;
            private LinkAddress address;

            private Link(Node node1, Node node2) {
                this(node1, node2, -1, null);
            }

            private Link(Node node1, Node node2, int distance, LinkAddress address) {
                this.node1 = node1;
                this.node2 = node2;
                this.distance = distance;
                this.address = address;
            }

            private boolean contains(Node node) {
                return node1.equals(node) || node2.equals(node);
            }

            @Override
            public boolean equals(Object o) {
                // Equality is ordered: A---B and B---A are different links, so removing a link
                // needs the same node order it was added with; hashCode follows the same order.
                return this == o || !(o == null || !(o instanceof Link)) &&
                        node1.equals(((Link)o).node1) && node2.equals(((Link)o).node2);
            }

            @Override
            public int hashCode() {
                // The names are concatenated without a separator, so different pairs such as
                // "ab"+"c" and "a"+"bc" share a hash code; equals still tells them apart.
                return (node1.getName() + node2.getName()).hashCode();
            }

            @Override
            public int compareTo(Link link) {
                int result = node1.compareTo(link.node1);
                return result != 0 ? result : node2.compareTo(link.node2);
            }

            @Override
            public String toString() {
                return node1.toString() + "---" + node2.toString() + "(" + distance + ")";
            }
        }

        private RuntimeExchange exchange;
        private ArrayList<Node> nodes = new ArrayList<>();
        private Set<Link> links = new HashSet<>();

        RoutingTable(RuntimeExchange exchange) {
            this.exchange = exchange;
            init();
        }

        private void init() {
            addNode(exchange.node);
        }

        Node addNode(FabricNode fabricNode) {
            return addNode(fabricNode.getName());
        }

        private Node addNode(String name) {
            Node result = new Node(name);
            // Nodes compare by name, so a name already present is not added twice, but the newly
            // built Node is returned rather than the stored one and its index stays -1.
            if (!nodes.contains(result)) {
                nodes.add(result);
            }
            return result;
        }

        void removeNode(FabricNode fabricNode) {
            Node node = new Node(fabricNode);
            nodes.remove(node);
            // Every link touching the removed node is dropped before recalculating, so no matrix
            // entry refers to a node that is no longer indexed.
            links.removeIf(link -> link.contains(node));
            calculate();
        }

        private Node getNode(String name) {
            return getNode(name, false);
        }

        private Node getNode(String name, boolean addNew) {
            for (Node node : nodes) {
                if (node.getName().equals(name)) {
                    return node;
                }
            }
            return addNew ? addNode(name) : null;
        }

        private List<Node> getNodes() {
            return new ArrayList<>(nodes);
        }

        Link addLink(FabricNode node1, FabricNode node2, ExchangeConnection connection) {
            Link result = makeLink(node1, node2, connection);
            doAddLink(result);
            return result;
        }

        void addLink(Link link) {
            doAddLink(makeLink(link));
        }

        private void doAddLink(Link link) {
            addLinkToList(link);
            calculate();
        }

        void addLinks(List<Link> links) {
            if (links != null && !links.isEmpty()) {
                for (Link link: links) {
                    addLinkToList(makeLink(link));
                }
                // The recalculation runs once after all links are added rather than once per link.
                calculate();
            }
        }

        private void addLinkToList(Link link) {
            links.add(link);
            exchange.logDebug("Routing link '" + link.toString() + "' added.");
        }

        private RoutingTable.Link makeLink(Link baseLink) {
            return doMakeLink(baseLink.node1.getName(), baseLink.node2.getName(), baseLink.distance, baseLink.address);
        }

        Link makeLink(FabricNode node1, FabricNode node2, ExchangeConnection connection) {
            // Link distance is the connection latency, so routes prefer the lowest total latency;
            // the connection is bound to the link it produced.
            Link result = doMakeLink(node1.getName(), node2.getName(), connection.latency, connection.getLinkAddress());
            ((NodeExchangeConnection) connection).bind(result);
            return result;
        }

        private Link doMakeLink(String node1Name, String node2Name, int latency, LinkAddress address) {
            return new Link(getNode(node1Name, true), getNode(node2Name, true), latency, address);
        }

        private Link removeLink(FabricNode node1, FabricNode node2) {
            // Unknown node names give null nodes here and are not added; the lookup does not
            // create them.
            Link result = new Link(getNode(node1.getName()), getNode(node2.getName()));
            removeLink(result);
            return result;
        }

        void removeLink(Link link) {
            removeLinkFromList(link);
            calculate();
        }

        private void removeLinkFromList(Link link) {
            links.remove(link);
            exchange.logDebug("Routing link '" + link.toString() + "' removed.");
        }

        private List<Link> getLinks() {
            return new ArrayList<>(links);
        }

        /**
         * After clearing everything, init puts this node back so the table always holds at least
         * the local node.
         */
        void reset() {
            nodes.clear();
            links.clear();
            destinations.clear();
            init();
        }

        @Override
        public String toString() {
            return links.toString() + "\n : " + destinations.toString() +
                    (paths != null ? "\n : " + paths.toString() : "");
        }

        private static class Path {
            List<Node> nodes = new ArrayList<>();
            long distance;

            Path(List<Node> nodes, long distance) {
                this.nodes = nodes;
                this.distance = distance;
            }

            void addNode(Node node) {
                nodes.add(node);
            }

            @Override
            public String toString() {
                return nodes.toString() + " : " + distance;
            }
        }

        private Map<FabricAddress, FabricAddress> destinations = new HashMap<>();
        private int[][] distances;
        private Map<String, Path> paths;

        synchronized FabricAddress getDestination(FabricAddress nodeAddress) {
            return destinations.get(nodeAddress);
        }

        /**
         * Recalculates the shortest paths from this node to every fabric node
         * and the next hop to each of them.
         */
        synchronized void calculate() {
            prepareCalculation();
            doCalculate();
        }

        /**
         * Indexes are reassigned on every calculation because removing a node shifts positions in
         * the list; a stale index would address the wrong row of the matrix.
         */
        private void prepareCalculation() {
            for (int i = 0; i < nodes.size(); i++) {
                nodes.get(i).index = i;
            }
            // The matrix is rebuilt from scratch with both directions filled, so links are
            // undirected and a pair added twice keeps only the last distance written.
            distances = new int[nodes.size()][nodes.size()];
            for (Link link : links) {
                distances[link.node1.index][link.node2.index] = link.distance;
                distances[link.node2.index][link.node1.index] = link.distance;
            }
        }

        private void doCalculate() {
            paths = new HashMap<>();
            // Paths are calculated only to nodes the exchange currently knows; routing-table nodes
            // without a fabric node get no destination.
            for (FabricNode fabricNode: exchange.getFabricNodes()) {
                paths.put(fabricNode.getName(),
                        calculateShortestPath(getNode(exchange.getNodeName()), getNode(fabricNode.getName())));
            }
            destinations.clear();
            for (Map.Entry<String, Path> entry: paths.entrySet()) {
                FabricNode fabricNode = exchange.getFabricNode(entry.getKey());
                Path path = entry.getValue();
                // A path with fewer than two nodes is either empty (unreachable) or the local node
                // itself, so it has no next hop; such nodes get no entry in destinations.
                if (path.nodes.size() < 2) {
                    exchange.logDebug("WARNING: Calculating routing path to node "
                            + fabricNode.getFullPrintName() + " failed.");
                    continue;
                }
                // Only the next hop is stored: the second node on the path is where traffic for
                // the target node is sent, e.g. for path A, B, C from local node A, C maps to B.
                destinations.put(fabricNode.getFabricAddress(),
                        exchange.getFabricNode(path.nodes.get(1).getName()).getFabricAddress());
            }
        }

        /**
         * Calculates the paths around the sysplex token ring, starting and ending at this node.
         */
        private void calculateTokenRing() {
            int size = exchange.getFabricNodesNumber();
            if (size > 0) {
                List<Path> paths = new ArrayList<>(size);
                FabricNode previous = exchange.getNode();
                // Each leg goes from the previous ring member to the next, and the final leg
                // returns to this node, so the list has one more path than the ring has members.
                for (FabricAddress address: exchange.sysplexSynchronizer.tokenRing) {
                    FabricNode next = exchange.getFabricNode(address);
                    paths.add(calculateShortestPath(getNode(previous.getName()), getNode(next.getName())));
                    previous = next;
                }
                paths.add(calculateShortestPath(getNode(previous.getName()), getNode(exchange.getNodeName())));
                exchange.sysplexSynchronizer.setTokenRingPaths(paths);
            }
        }

        private static class PathNode {
            /**
             * Half of Integer.MAX_VALUE keeps workingNode.distance + link distance from
             * overflowing to a negative value when a tentative distance is still infinite, e.g.
             * (2^31-1)/2 + 1000 stays positive.
             */
            static final int INFINITY = Integer.MAX_VALUE / 2;

            int iNextNode = -1;
            int distance = INFINITY;
            boolean isPermanent = false;
        }

        /**
         * Calculates the shortest path from startNode to endNode, searching
         * backwards from endNode (Dijkstra).
         *
         * @return the nodes of the path from startNode to endNode with its distance,
         * or an empty path if endNode is not reachable
         */
        private Path calculateShortestPath(Node startNode, Node endNode) {
            PathNode[] path = new PathNode[nodes.size()];
            for (int i = 0; i < path.length; i++) {
                path[i] = new PathNode();
            }
            // The search runs backwards from endNode, so each node's iNextNode points one hop
            // closer to endNode; walking iNextNode from startNode then yields the path in forward
            // order, ending at endNode whose iNextNode stays -1.
            path[endNode.index].distance = 0;
            path[endNode.index].isPermanent = true;

            int iWorkingNode = endNode.index;
            for (; iWorkingNode != startNode.index; ) {
                processAdjacentNodes(path, iWorkingNode);
                int iNewWorkingNode = findNewWorkingNode(path, iWorkingNode);

                // findNewWorkingNode returns its input unchanged when no non-permanent node has a
                // finite distance, meaning startNode cannot be reached; the loop stops and an
                // empty path with distance 0 is returned.
                if (iNewWorkingNode == iWorkingNode) { // NOT found
                    break;
                }
                iWorkingNode = iNewWorkingNode;
                path[iWorkingNode].isPermanent = true;
            }
            long distance = 0;
            List<Node> result = new ArrayList<>();
            // Reaching startNode makes its distance final, because Dijkstra fixes a node only when
            // no shorter tentative distance remains; this holds only while link distances are
            // non-negative.
            if (iWorkingNode == startNode.index) { // found
                for (int iNode = startNode.index; iNode != -1; iNode = path[iNode].iNextNode) {
                    result.add(nodes.get(iNode));
                }
                distance = path[startNode.index].distance;
            }
            return new Path(result, distance);
        }

        private void processAdjacentNodes(PathNode[] path, int iWorkingNode) {
            PathNode workingNode = path[iWorkingNode];

            for (int iNode = 0; iNode < nodes.size(); iNode++) {
                PathNode adjacentNode = path[iNode];

                // A zero entry in the distance matrix means no link, so a link whose latency is 0
                // is treated as absent, and the default link distance of -1 would count as a
                // negative edge.
                if (distances[iWorkingNode][iNode] == 0 || adjacentNode.isPermanent) {
                    continue;
                }
                int adjacentNodeDistance = workingNode.distance + distances[iWorkingNode][iNode];
                if (adjacentNodeDistance < adjacentNode.distance) {
                    adjacentNode.iNextNode = iWorkingNode;
                    adjacentNode.distance = adjacentNodeDistance;
                }
            }
        }

        private int findNewWorkingNode(PathNode[] path, int iWorkingNode) {
            int minDistance = PathNode.INFINITY;
            for (int iNode = 0; iNode < nodes.size(); iNode++) {
                PathNode node = path[iNode];
                if (!node.isPermanent && (node.distance < minDistance)) {
                    minDistance = node.distance;
                    iWorkingNode = iNode;
                }
            }
            return iWorkingNode;
        }
    }
}
