/*
 * Holds a graph of KNode values joined by KAssertion edges, plus graph facets and named groups of
 * node composite keys. Nodes and edges refer to each other only through composite keys, so each
 * lookup is a linear scan over the lists. Edge creation checks that both end nodes exist and that
 * an ordered pair carries at most one assertion; node removal either refuses or also removes the
 * node's edges. getKGraphUnder walks outgoing edges depth first to build a subgraph of copied
 * nodes and assertions.
 */
package com.alvitra.ds.schema.collection.cspace.instances;

import com.alvitra.ds.schema.collection.cspace.KGraphJsonSerializer;
import com.alvitra.ds.stable.rplmethod.RPLMethod;
import com.alvitra.ds.stable.rplmethod.RPLMethodHidden;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class KGraph
{

    private String typeName;
    private String name;
    private String comment;
    private Map<String, Object> facets;

    private List<KNode> nodes;
    private List<KAssertion> assertions;
    /**
     * Keyed by each group's subject key. The argument constructor leaves it null, so every use
     * checks for null first.
     */
    private Map<String, KGroup> groups;

    @RPLMethod(description = "Create new KGraph.")
    public static KGraph create(String typeName, String name, String comment, Map<String, Object> facets, List<KNode> nodes, List<KAssertion> assertions) {
        return new KGraph(typeName, name, comment, facets, nodes, assertions);
    }

    public KGraph() {
        this.facets = new HashMap<>();
        this.nodes = new ArrayList<>();
        this.assertions = new ArrayList<>();
        this.groups = new HashMap<>();
    }

    /**
     * Keeps the given node and assertion lists as they are, so they must be non-null and mutable
     * for the add and remove methods. A null facets map is replaced by an empty one.
     */
    public KGraph(String typeName, String name, String comment, Map<String, Object> facets, List<KNode> nodes, List<KAssertion> assertions) {
        this.typeName = typeName;
        this.name = name;
        this.comment = comment;
        this.facets = facets != null ? facets : new HashMap<>();
        this.nodes = nodes;
        this.assertions = assertions;
    }

    public String getTypeName()
    {
        return typeName;
    }

    public String getName()
    {
        return name;
    }

    public KGraph setName(String name)
    {
        this.name = name;
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public KGraph setComment(String comment) {
        this.comment = comment;
        return this;
    }

    public Map<String, Object> getFacets()
    {
        return facets;
    }

    @RPLMethod(description = "Sets facet with specified name.")
    public KGraph setFacet(String name, Object value) {
        facets.put(name, value);
        return this;
    }

    /**
     * Merges the given entries into the existing map, just as addFacets does; keys not in the
     * argument are kept.
     */
    @RPLMethod(description = "Replaces facets with specified facets.")
    public KGraph setFacets(Map<String, Object> facets) {
        this.facets.putAll(facets);
        return this;
    }

    @RPLMethod(description = "Adds specified facets.")
    public KGraph addFacets(Map<String, Object> facets) {
        this.facets.putAll(facets);
        return this;
    }

    public List<KNode> getNodes()
    {
        return nodes;
    }

    public Set<String> getNodeCompositeKeys() {
        return nodes.stream().map(n -> n.getCompositeKey()).collect(Collectors.toSet());
    }

    /**
     * Returns the first node whose composite key matches, or null. addNode does not reject a
     * second node with the same key.
     */
    public KNode getNode(String compositeKey) {
        return nodes.stream().filter(o -> o.getCompositeKey().equals(compositeKey)).findFirst().orElse(null);
    }

    @RPLMethod(description = "Adds KNode to the graph. KNode schema should be allowed in KGraph schema.")
    public KGraph addNode(KNode node) {
        nodes.add(node);
        return this;
    }

    /**
     * Checks outgoing edges before incoming ones and throws before touching the node list, so a
     * refused removal leaves the graph unchanged. An unknown key removes nothing and throws
     * nothing.
     */
    @RPLMethod(description = "Removes node if there is no links to or from this node. Throws exception otherwise.")
    public void removeNode(String compositeKey) {
        if (assertions.stream().anyMatch(t -> t.getSubjectCompositeKey().equals(compositeKey))) {
            throw new KGraphException("Cannot remove node " + compositeKey + " because it has links from this node.");
        }

        if (assertions.stream().anyMatch(t -> t.getObjectCompositeKey().equals(compositeKey))) {
            throw new KGraphException("Cannot remove node " + compositeKey + " because it has links to this node.");
        }

        nodes.removeIf(n -> n.getCompositeKey().equals(compositeKey));
    }

    /**
     * Drops edges in both directions before the node itself. No error is raised when the key
     * matches nothing.
     */
    @RPLMethod(description = "Removes node and in and out links.")
    public void removeNodeAndLinks(String subjectCompositeKey) {
        assertions.removeIf(t -> t.getSubjectCompositeKey().equals(subjectCompositeKey));
        assertions.removeIf(t -> t.getObjectCompositeKey().equals(subjectCompositeKey));
        nodes.removeIf(n -> n.getCompositeKey().equals(subjectCompositeKey));
    }

    /**
     * Only one assertion is allowed per ordered pair, whatever the link type: with A->B present,
     * adding A->B again throws, while B->A is accepted. Both nodes must already exist.
     */
    @RPLMethod(description = "Create assertion from subjectCompositeKey to objectKey with specified link.")
    public KAssertion addAssertion(String subjectCompositeKey, KLink link, String objectCompositeKey)
    {
        assertNodeExists(subjectCompositeKey);
        assertNodeExists(objectCompositeKey);

        KAssertion existingAssertion = getAssertion(subjectCompositeKey, objectCompositeKey);
        if (existingAssertion != null) {
            throw new KGraphException("Assertion " + subjectCompositeKey + " - " + objectCompositeKey + " already exists.");
        }

        KAssertion assertion = new KAssertion(subjectCompositeKey, link, objectCompositeKey);
        assertions.add(assertion);

        return assertion;
    }

    /**
     * Wraps the type name in a new KLink with an empty facet map.
     */
    @RPLMethod(description = "Create assertion from subjectCompositeKey to objectKey with specified link.")
    public KAssertion addAssertion(String subjectCompositeKey, String kLinkType, String objectCompositeKey)
    {
        return addAssertion(subjectCompositeKey, new KLink(kLinkType, new HashMap<>()), objectCompositeKey);
    }

    /**
     * Returns true when a matching assertion was removed and false when none existed.
     */
    @RPLMethod(description = "Removes assertion between nodes.")
    public boolean removeAssertion(String subjectCompositeKey, String objectCompositeKey)
    {
        return assertions.removeIf(assertion -> assertion.getSubjectCompositeKey().equals(subjectCompositeKey) && assertion.getObjectCompositeKey().equals(objectCompositeKey));
    }

    public boolean hasAssertion(String subjectCompositeKey , String objectCompositeKey)
    {
        return assertions.stream().anyMatch(assertion -> assertion.getSubjectCompositeKey().equals(subjectCompositeKey) && assertion.getObjectCompositeKey().equals(objectCompositeKey));
    }

    @RPLMethod(description = "Returns assertion between two nodes. If no assertion exists, returns null.")
    public KAssertion getAssertion(String subjectCompositeKey, String objectCompositeKey)
    {
        return assertions.stream().filter(assertion -> assertion.getSubjectCompositeKey().equals(subjectCompositeKey) && assertion.getObjectCompositeKey().equals(objectCompositeKey)).findAny().orElse(null);
    }

    @RPLMethod(description = "Returns link between two nodes. If no link exists, returns null.")
    public KLink getLink(String subjectCompositeKey, String objectCompositeKey)
    {
        KAssertion assertion = getAssertion(subjectCompositeKey, objectCompositeKey);
        return assertion != null ? assertion.getLink() : null;
    }

    @RPLMethod(description = "Returns all assertion from node with specified name.")
    public List<KAssertion> getAssertionsFrom(String subjectCompositeKey) {
        return assertions.stream().filter(assertion -> assertion.getSubjectCompositeKey().equals(subjectCompositeKey)).collect(Collectors.toList());
    }

    @RPLMethod(description = "Returns all assertion to node with specified name.")
    public List<KAssertion> getAssertionsTo(String objectCompositeKey) {
        return assertions.stream().filter(assertion -> assertion.getObjectCompositeKey().equals(objectCompositeKey)).collect(Collectors.toList());
    }

    @RPLMethod(description = "Returns KGraph under the node with specified name.")
    public KGraph getKGraphUnder(String subjectCompositeKey)
    {
        return getKGraphUnder(subjectCompositeKey, 0);
    }

    /**
     * A depth of zero or less means no limit. With edges A->B and B->C, depth 1 from A yields
     * nodes A and B and the edge A->B, because the recursive call for B gets depth 0 and stops
     * after adding B.
     */
    @RPLMethod(description = "Returns KGraph of specified depth under the node with specified name.")
    public KGraph getKGraphUnder(String subjectCompositeKey, int depth)
    {
        if (depth <= 0) {
            depth = Integer.MAX_VALUE;
        }

        assertNodeExists(subjectCompositeKey);

        // The subgraph's type name stays null. Its name is built from this graph's name and the
        // start key, and the facet entries are copied shallowly.
        KGraph subGraph = new KGraph();

        subGraph.setName(name + " under " + subjectCompositeKey);
        subGraph.getFacets().putAll(new HashMap<>(this.facets));
        // The visited set stops cycles: with A->B and B->A, the edge B->A is still copied, but the
        // second visit to A returns at once. A node reached first along a deep path is not
        // expanded again from a shorter one.
        addNodesUnder(subGraph, subjectCompositeKey, new HashSet<>(), depth);

        Set<String> nodesSet = new HashSet<>();

        subGraph.assertions.stream().forEach(assertion -> nodesSet.add(assertion.getSubjectCompositeKey()));
        subGraph.assertions.stream().forEach(assertion -> nodesSet.add(assertion.getObjectCompositeKey()));

        nodesSet.forEach(nodeCompositeKey -> subGraph.addNode(new KNode(getNode(nodeCompositeKey))));

        if (this.groups != null) {
            this.groups.values().forEach(group -> {
                // Each group is narrowed to the keys present in the subgraph, and groups left with
                // no keys are dropped. The narrowed group shares its facets map with the original
                // group.
                KGroup subGroup = KGroup.create(group.getTypeName(), group.getSubjectKey(), group.getFacets(), group.getNodes().stream().filter(nodesSet::contains).collect(Collectors.toList()));
                if (!subGroup.getNodes().isEmpty()) {
                    subGraph.addGroup(subGroup);
                }
            });
        }

        return subGraph;
    }

    /**
     * Returns the live list, so changes made by the caller alter this graph directly.
     */
    @RPLMethod(description = "Returns all assertions.")
    public List<KAssertion> getAssertions() {
        return assertions;
    }

    @RPLMethod(description = "Returns all groups.")
    public Map<String, KGroup> getGroups()
    {
        return this.groups;
    }


    /**
     * Creates the map on first use when the graph was built by the argument constructor. A group
     * whose subject key is already present replaces the old group.
     */
    @RPLMethod(description = "Adds group.")
    public void addGroup(KGroup group)
    {
        if (this.groups == null) {
            this.groups = new HashMap<>();
        }
        this.groups.put(group.getSubjectKey(), group);
    }

    public KGroup getGroupByKey(String key)
    {
        return this.groups != null ? this.groups.get(key) : null;
    }

    public void removeGroup(String subjectKey)
    {
        if (this.groups != null) {
            this.groups.remove(subjectKey);
        }
    }


    /**
     * Adds the start node before checking depth, so the node at the depth limit is still included.
     * Each copied edge shares its KLink with this graph's assertion.
     */
    private void addNodesUnder(KGraph subGraph, String subjectCompositeKey, Set<String> visitedNodes, int depth) {
        if (visitedNodes.contains(subjectCompositeKey)) {
            return;
        }

        visitedNodes.add(subjectCompositeKey);
        subGraph.addNode(new KNode(getNode(subjectCompositeKey)));

        if (depth <= 0) {
            return;
        }

        List<KAssertion> assertionsFrom = getAssertionsFrom(subjectCompositeKey);
        for (KAssertion assertion : assertionsFrom) {
            subGraph.assertions.add(new KAssertion(assertion));
            addNodesUnder(subGraph, assertion.getObjectCompositeKey(), visitedNodes, depth - 1);
        }
    }

    /**
     * Used before edge creation and subgraph extraction; throws KGraphException naming the missing
     * key.
     */
    void assertNodeExists(String compositeKey) {
        if (getNode(compositeKey) == null) {
            throw new KGraphException("Node " + compositeKey + " doesn't exist");
        }
    }

    /**
     * Delegates JSON conversion in both directions to KGraphJsonSerializer.
     */
    public String toJSON() {
        return KGraphJsonSerializer.toJSON(this);
    }

    @RPLMethodHidden
    public static KGraph fromJSON(String json) {
        return KGraphJsonSerializer.fromJSON(KGraph.class, json);
    }

    @RPLMethodHidden
    public static KGraph fromJSON(InputStream inputStream) {
        return KGraphJsonSerializer.fromJSON(KGraph.class, inputStream);
    }

}
