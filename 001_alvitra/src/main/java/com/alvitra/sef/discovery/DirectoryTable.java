package com.alvitra.sef.discovery;

import com.alvitra.Trace;
import com.alvitra.lib.utils.MacroProcessor;
import com.alvitra.lib.utils.OrderedMap;
import com.alvitra.lib.utils.Utils;
import com.alvitra.omf.json.JSONSerializerFactory;
import com.alvitra.omf.xml.XSerializerFactory;
import com.alvitra.sef.dispatcher.AbstractDirectoryTable;
import com.alvitra.sef.moderator.FabricNodeRole;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

/**
 * DirectoryTable controls all fabric Nodes and Links to them
 * It is a tree-like struct with named nodes and table of discovery links for each
 * Discovery link contains address and logical node name
 */
public class DirectoryTable extends AbstractDirectoryTable {

    /**
     * Node describes fabric Node
     * Node contains table of discovery links for other fabric Node
     */
    public static class Node implements Comparable<Node> {

        private String name;
        private FabricNodeRole role;
        private List<DiscoveryLink> links = new ArrayList<>();

        Node(String name) {
            this.name = name;
        }

        public Node(String name, FabricNodeRole role) {
            this(name);
            this.role = role;
        }

        /**
         * Returns node name
         *
         * @return - node name
         */
        public String getName() {
            return name;
        }

        /**
         * Returns node role
         */
        public FabricNodeRole getRole() {
            return role;
        }

        /**
         * Returns `true` if node has links to other nodes
         *
         * @return `true` if node has links
         */
        public boolean hasLinks() {
            return links != null && !links.isEmpty();
        }

        /**
         * Returns node links
         *
         * @return list of node links
         */
        public List<DiscoveryLink> getLinks() {
            return links != null ? new ArrayList<>(links) : new ArrayList<DiscoveryLink>();
        }

        /**
         * Returns `true` if this Node has the specified link.
         *
         * @return `true` if this Node has the specified link
         */
        public boolean hasLink(DiscoveryLink link) {
            return links != null && links.contains(link);
        }

        /**
         * A link counts as primary only if the stored equal link is not backup; equality ignores
         * the backup flag, so the flag of the stored copy decides.
         */
        boolean hasPrimaryLink(DiscoveryLink link) {
            int index = links != null ? links.indexOf(link) : -1;
            return index != -1 && !links.get(index).isBackup();
        }

        @Override
        public int compareTo(Node o) {
            return this.name.compareTo(o.name);
        }

        @Override
        public boolean equals(Object other) {
            // Equality and hash use the name only, so the map, list removal and contains treat two
            // nodes with the same name as one node.
            return this == other || other instanceof Node && name.equals(((Node) other).name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        /**
         * Overload used by DirectoryTable.equals; it also compares role and links, so a role or
         * link change makes tables unequal even when names match.
         */
        public boolean equals(Node other) {
            return this == other || name.equals(other.name)
                    && Utils.equalsNullSafe(role, other.role)
                    && Utils.equalsNullSafe(links, other.links);
        }

        /**
         * Add the new link to the Node. Node links have unique values.
         *
         * @param link - link
         * @return true if the link was added.
         */
        boolean addLink(DiscoveryLink link) {
            // Duplicates are judged by DiscoveryLink.equals, which compares node name exactly and
            // address ignoring case.
            if (!this.links.contains(link)) {
                this.links.add(link);
                return true;
            }
            return false;
        }

        /**
         * Rebuilds the link list, dropping duplicates, links without node name or address, links
         * pointing to this node itself, and links whose address fails to resolve. A null list
         * becomes empty.
         */
        void normalize(MacroProcessor macroProcessor) {
            if (this.links == null) {
                this.links = new ArrayList<>();
            } else {
                List<DiscoveryLink> links = new ArrayList<>();
                for (DiscoveryLink link : this.links) {
                    if (links.contains(link)) {
                        Trace.logError(DiscoveryLink.class, "Duplicated discovery link '" + link + "'.");
                        continue;
                    }
                    link.init(macroProcessor);
                    if (link.getNodeName() == null || link.getNodeName().isEmpty()) {
                        Trace.logError(DiscoveryLink.class, "Invalid discovery link '" + link + "': node name is absent.");
                        continue;
                    }
                    if (link.getNodeName().equals(name)) {
                        Trace.logError(DiscoveryLink.class, "Invalid discovery link '" + link + "': node name is the same.");
                        continue;
                    }
                    if (link.getAddress() == null) {
                        Trace.logError(DiscoveryLink.class, "Invalid discovery link '" + link + "': address is absent.");
                        continue;
                    }
                    // getLinkAddress resolves lazily and logs then returns null on failure, so
                    // unresolvable links are dropped silently apart from the log.
                    if (link.getLinkAddress() != null) {
                        links.add(link);
                    }
                }
                this.links = links;
            }
        }
    }

    /**
     * Persisted list that serializers read; nodeMap is the working view, and
     * prepareForSerialization copies it back here before output.
     */
    List<Node> nodes = new ArrayList<>();
    /**
     * Built lazily by initNodeMap from nodes; transient, so a freshly deserialized table rebuilds
     * it on first access.
     */
    private transient OrderedMap<String, Node> nodeMap;
    private transient DiscoveryModule module;
    private transient MacroProcessor macroProcessor;

    /**
     * Creates an empty DirectoryTable
     */
    public DirectoryTable() {
    }

    /**
     * Copy constructor
     */
    DirectoryTable(DirectoryTable directoryTable) {
        // A null source leaves an empty, uninitialized table.
        if (directoryTable != null) {
            init(directoryTable.module, directoryTable.macroProcessor);
            doMerge(directoryTable, false);
        }
    }

    /**
     * Initialize DirectoryTable with the module and the macro processor
     */
    void init(DiscoveryModule module, MacroProcessor macroProcessor) {
        if (module != null) {
            this.module = module;
            // Only runtime modules carry a context; with a context set, the public mutators route
            // through update instead of applying directly.
            if (module instanceof RuntimeDiscoveryModule) {
                init(((RuntimeDiscoveryModule) module).context);
            }
        }
        if (macroProcessor != null) {
            this.macroProcessor = macroProcessor;
            // Re-initializes links already present, so tables loaded before a macro processor was
            // known use it for later address resolution.
            for (Node node : nodes) {
                for (DiscoveryLink link : node.getLinks()) {
                    link.init(macroProcessor);
                }
            }
        }
    }

    /**
     * Replace the current DirectoryTable with the other
     */
    protected void replace(DirectoryTable other) throws DiscoveryModuleException {
        // With a context the change is dispatched through update with the method id; without one
        // it is applied locally at once.
        if (context != null) {
            update(REPLACE_METHOD, other);
        } else {
            doReplace(other);
        }
    }

    @Override
    public synchronized boolean doReplace(DirectoryTable other) throws DiscoveryModuleException {
        // The incoming table must share this module and macro processor before its map is built,
        // because normalize resolves addresses with them.
        other.init(this.module, this.macroProcessor);
        other.initNodeMap();
        // Nothing is replaced and no update event fires when the tables are equal in node order,
        // roles and links.
        if (!this.equals(other)) {
            this.nodeMap = other.nodeMap;
            prepareForSerialization();
            onUpdate();
            return true;
        }
        return false;
    }

    /**
     * Adds the discovery link for the specified task node
     * If node with this name is not found in the Directory Table
     * a new task node with this name will be automatically created
     *
     * @param nodeName logical node name
     * @param link     discovery link to be added
     * @throws DiscoveryModuleException
     */
    public void addLink(String nodeName, DiscoveryLink link) throws DiscoveryModuleException {
        addLink(nodeName, FabricNodeRole.TASK_NODE, link);
    }

    /**
     * Adds the discovery link for the fabric node with the specified role
     * If node with this name is not found in the Directory Table
     * a new node with this name will be automatically created
     *
     * @param nodeName logical node name
     * @param nodeRole logical node role
     * @param link     discovery link to be added
     * @throws DiscoveryModuleException
     */
    public void addLink(String nodeName, FabricNodeRole nodeRole, DiscoveryLink link) throws DiscoveryModuleException {
        if (context != null) {
            update(ADD_LINK_METHOD, nodeName, nodeRole, link);
        } else {
            doAddLink(nodeName, nodeRole, link);
        }
    }

    @Override
    protected synchronized boolean doAddLink(String nodeName, FabricNodeRole nodeRole, DiscoveryLink link) throws DiscoveryModuleException {
        initNodeMap();
        if (nodeName == null || link == null) {
            return false;
        }
        Node node = nodeMap.get(nodeName);
        // Backup links need an existing node with at least one link, and must not duplicate a
        // primary link; both cases fail with error 6130.
        if (link.isBackup()) {
            if (node == null || !node.hasLinks()) {
                throw new DiscoveryModuleException(6130,
                        "First link of the node '" + nodeName + "' cannot be backup.");
            }
            if (node.hasPrimaryLink(link)) {
                throw new DiscoveryModuleException(6130,
                        "Primary link with the same parameters already exists.");
            }
        }
        // Resolves before the node is created, so an unresolvable address throws without adding an
        // empty node.
        link.resolve(macroProcessor);
        if (node == null) {
            node = doAddNodeCore(nodeName, nodeRole);
        }
        if (node.addLink(link)) {
            onUpdate();
            return true;
        }
        return false;
    }

    /**
     * Removes the discovery link for the specified task node
     *
     * @param nodeName logical node name
     * @param link     discovery link to be removed
     * @throws DiscoveryModuleException
     */
    public void removeLink(String nodeName, DiscoveryLink link) throws DiscoveryModuleException {
        if (context != null) {
            update(REMOVE_LINK_METHOD, nodeName, link);
        } else {
            doRemoveLink(nodeName, link);
        }
    }

    @Override
    protected synchronized boolean doRemoveLink(String nodeName, DiscoveryLink link) throws DiscoveryModuleException {
        initNodeMap();
        Node node = nodeMap.get(nodeName);
        if (node != null) {
            boolean update = false;
            // A link with no address acts as a wildcard: every link of the node with the same
            // target node name is removed.
            if (link.getAddress() != null) {
                update = node.links.remove(link);
            } else {
                Iterator<DiscoveryLink> iter = node.links.iterator();
                while (iter.hasNext()) {
                    if (iter.next().getNodeName().equals(link.getNodeName())) {
                        iter.remove();
                        update = true;
                    }
                }
            }
            if (update) {
                onUpdate();
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the discovery links for the specified node
     *
     * @see DiscoveryLink
     */
    public synchronized List<DiscoveryLink> getLinks(String nodeName) {
        initNodeMap();
        Node node = nodeMap.get(nodeName);
        return node != null ? new ArrayList<>(node.links) : new ArrayList<>();
    }

    /**
     * Returns list of all discovery links from this directory table
     */
    public synchronized List<DiscoveryLink> getAllLinks() {
        initNodeMap();
        final List<DiscoveryLink> result = new ArrayList<>();
        // Links equal across nodes are reported once, in first-seen node order.
        nodeMap.values().forEach(node -> node.links.stream()
                .filter(link -> !result.contains(link))
                .forEach(result::add));
        return result;
    }

    /**
     * Returns list of nodes from this directory table
     */
    public synchronized List<Node> getAllNodes() {
        initNodeMap();
        return new ArrayList<>(nodeMap.values());
    }

    /**
     * Adds the fabric node with the specified role
     * If node with this name already exists nothing is changed
     *
     * @param nodeName logical node name
     * @param nodeRole logical node role
     * @throws DiscoveryModuleException
     */
    public void addNode(String nodeName, FabricNodeRole nodeRole) throws DiscoveryModuleException {
        if (context != null) {
            update(ADD_NODE_METHOD, nodeName, nodeRole);
        } else {
            doAddNode(nodeName, nodeRole);
        }
    }

    @Override
    protected synchronized boolean doAddNode(String nodeName, FabricNodeRole nodeRole) throws DiscoveryModuleException {
        initNodeMap();
        // An existing node is left unchanged, including its role.
        if (!nodeMap.containsKey(nodeName)) {
            doAddNodeCore(nodeName, nodeRole);
            onUpdate();
            return true;
        }
        return false;
    }

    private Node doAddNodeCore(String nodeName, FabricNodeRole nodeRole) {
        Node result = new Node(nodeName, nodeRole);
        nodes.add(result);
        nodeMap.put(nodeName, result);
        return result;
    }

    /**
     * Removes the fabric node with the specified name
     *
     * @param nodeName logical node name
     * @throws DiscoveryModuleException
     */
    public void removeNode(String nodeName) throws DiscoveryModuleException {
        if (context != null) {
            update(REMOVE_NODE_METHOD, nodeName);
        } else {
            doRemoveNode(nodeName);
        }
    }

    @Override
    protected synchronized boolean doRemoveNode(String nodeName) throws DiscoveryModuleException {
        initNodeMap();
        // Removes from both views so they stay consistent before the next serialization.
        Node node = nodeMap.remove(nodeName);
        if (node != null) {
            nodes.remove(node);
            onUpdate();
            return true;
        }
        return false;
    }

    /**
     * Returns the node by node name
     */
    public synchronized Node getNode(String nodeName) {
        initNodeMap();
        return nodeMap.get(nodeName);
    }

    /**
     * Returns `true` if the node exists in this directory table
     */
    public boolean existsNode(String nodeName) {
        // Not synchronized, unlike the other readers.
        initNodeMap();
        return nodeMap.containsKey(nodeName);
    }

    /**
     * Merges this directory table with the other
     */
    protected synchronized boolean merge(DirectoryTable other, boolean addOnly) {
        if (doMerge(other, addOnly)) {
            onUpdate();
            return true;
        }
        return false;
    }

    @Override
    public boolean merge(DirectoryTable other) {
        return merge(other, true);
    }

    /**
     * Initializes the other table with this module and processor so its links resolve the same way
     * as ours.
     */
    private synchronized boolean doMerge(DirectoryTable other, boolean addOnly) {
        other.init(this.module, this.macroProcessor);
        other.initNodeMap();
        // Serialization list is refreshed only when the merge changed something.
        if (merge(other.getNodeMap(), addOnly)) {
            prepareForSerialization();
            return true;
        }
        return false;
    }

    /**
     * Runs once; later calls return at once. Nodes with a null name are dropped from the list and
     * never enter the map.
     */
    private synchronized void initNodeMap() {
        if (nodeMap == null) {
            nodeMap = new OrderedMap<>();
            if (nodes == null) {
                nodes = new ArrayList<>();
            } else {
                List<Node> invalidNodes = new ArrayList<>();
                for (Node node : nodes) {
                    if (node.name == null) {
                        invalidNodes.add(node);
                        continue;
                    }
                    node.normalize(macroProcessor);
                    nodeMap.put(node.name, node);
                }
                nodes.removeAll(invalidNodes);
            }
        }
    }

    synchronized Map<String, Node> getNodeMap() {
        // Returns a copy, so callers cannot change the map, though the Node objects are shared.
        return new OrderedMap<>(nodeMap);
    }

    /**
     * Merges this directory table with the incoming directory from another node.
     * If addOnly parameter is set to <code>true</code> the method will only add new nodes,
     * but not contribute to the existing ones.
     *
     * @param otherNodeMap
     * @param addOnly
     */
    synchronized boolean merge(Map<String, Node> otherNodeMap, boolean addOnly) {
        boolean result = false;
        if (otherNodeMap != null) {
            initNodeMap();
            // Unknown nodes are adopted as the same object. Known nodes are touched only when
            // addOnly is false: a missing role is filled in and new links are appended.
            for (Map.Entry<String, Node> entry : otherNodeMap.entrySet()) {
                Node node = nodeMap.get(entry.getKey());
                if (node == null) {
                    Node otherNode = entry.getValue();
                    for (DiscoveryLink link : otherNode.links) {
                        link.init(macroProcessor);
                    }
                    nodeMap.put(entry.getKey(), otherNode);
                    result = true;
                } else if (!addOnly) {
                    Node otherNode = entry.getValue();
                    // An existing role is never overwritten by the incoming one.
                    if (node.role == null && otherNode.role != null) {
                        node.role = otherNode.role;
                        result = true;
                    }
                    for (DiscoveryLink link : otherNode.links) {
                        link.init(macroProcessor);
                        if (node.addLink(link)) {
                            result = true;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Copies map order into nodes; must run before any serialization or nodes may be stale.
     */
    synchronized void prepareForSerialization() {
        if (nodeMap != null) {
            nodes.clear();
            nodes.addAll(new ArrayList<>(nodeMap.values()));
        }
    }

    void onUpdate() {
        if (module != null) {
            module.onDirectoryTableUpdate();
        }
    }

    /**
     * Returns String with the content of this DirectoryTable in a XML format
     *
     * @return String with the DirectoryTable in XML format.
     */
    public String asXML() throws Exception {
        prepareForSerialization();
        return XSerializerFactory.getInstance().getDefaultSerializer().serialize(this);
    }

    /**
     * Returns String with the content of this DirectoryTable in a JSON format
     *
     * @return String with the DirectoryTable in JSON format.
     */
    public String asJSON() throws Exception {
        prepareForSerialization();
        return JSONSerializerFactory.getInstance().getDefaultSerializer().serialize(this);
    }

    /**
     * Order-sensitive comparison of the serialized lists; the same nodes in another order are
     * unequal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof DirectoryTable) {
            return this.nodes.size() == ((DirectoryTable) other).nodes.size() &&
                    IntStream.range(0, this.nodes.size())
                            .allMatch(i -> this.nodes.get(i).equals(((DirectoryTable) other).nodes.get(i)));
        }
        return false;
    }

    /**
     * Returns XML string if possible
     */
    @Override
    public String toString() {
        try {
            return asXML();
        } catch (Exception e) {
            return super.toString();
        }
    }
}
