/*
 * Names a set of node composite keys under a subject key, with a type name and a facet map. KGraph
 * stores groups by that subject key.
 */
package com.alvitra.ds.schema.collection.cspace.instances;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KGroup {

    private String typeName;

    private String subjectKey;

    private Map<String, Object> facets = new HashMap<>();

    private List<String> nodes = new ArrayList<>();


    /**
     * Uses the type name "Group" with new, empty facet and node collections.
     */
    public static KGroup create(String subjectKey) {
        return create("Group", subjectKey, new HashMap<>(), new ArrayList<>());
    }

    /**
     * Stores the given map and list themselves rather than copies, so later changes to either are
     * seen by both the group and its creator.
     */
    public static KGroup create(String schemaName, String subjectKey, Map<String, Object> facets, List<String> nodes) {
        KGroup kGroup = new KGroup();
        kGroup.typeName = schemaName;
        kGroup.subjectKey = subjectKey;
        kGroup.facets = facets;
        kGroup.nodes = nodes;
        return kGroup;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getSubjectKey() {
        return this.subjectKey;
    }

    public Map<String, Object> getFacets() {
        return this.facets;
    }

    public List<String> getNodes() {
        return this.nodes;
    }

    public KGroup setTypeName(String typeName) {
        this.typeName = typeName;
        return this;
    }

    public KGroup setFacet(String name, Object value) {
        this.facets.put(name, value);
        return this;
    }

    public KGroup setFacets(Map<String, Object> facets) {
        this.facets = facets;
        return this;
    }

    /**
     * Appends without checking for duplicates, and fails if a null list was passed to create or
     * setNodes.
     */
    public KGroup addNode(String nodeCompositeKey) {
        this.nodes.add(nodeCompositeKey);
        return this;
    }

    public KGroup setNodes(List<String> nodes) {
        this.nodes = nodes;
        return this;
    }
}
