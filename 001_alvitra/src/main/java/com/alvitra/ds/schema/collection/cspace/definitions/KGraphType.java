/*
 * Plain value form of a graph type: its name, facet defaults and comment, plus the node, link and
 * assertion types it allows. It converts to and from JSON through KGraphJsonSerializer.
 * KGraphTypeSchemaObject.toKGraphType builds it from schema objects.
 */
package com.alvitra.ds.schema.collection.cspace.definitions;

import com.alvitra.ds.schema.collection.cspace.KGraphJsonSerializer;
import com.alvitra.ds.stable.rplmethod.RPLMethodHidden;

import java.util.List;
import java.util.Map;

public class KGraphType {
    private String name;
    private Map<String, Object> facets;
    private String comment;

    private List<KNodeType> knodes;
    private List<KLinkType> klinks;
    private List<KAssertionType> assertions;

    /**
     * The passed map and lists are kept as they are, without copying, and the getters hand back
     * the same objects. Changes made through either side are therefore shared.
     */
    public KGraphType(String name, Map<String, Object> facets, String comment, List<KNodeType> knodes, List<KLinkType> klinks, List<KAssertionType> assertions) {
        this.name = name;
        this.facets = facets;
        this.comment = comment;
        this.knodes = knodes;
        this.klinks = klinks;
        this.assertions = assertions;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getFacets() {
        return facets;
    }

    public String getComment() {
        return comment;
    }

    public List<KNodeType> getKnodes() {
        return knodes;
    }

    public List<KLinkType> getKlinks() {
        return klinks;
    }

    public List<KAssertionType> getAssertions() {
        return assertions;
    }

    public String toJSON() {
        return KGraphJsonSerializer.toJSON(this);
    }

    @RPLMethodHidden
    public static KGraphType fromJSON(String json) {
        return KGraphJsonSerializer.fromJSON(KGraphType.class, json);
    }
}
