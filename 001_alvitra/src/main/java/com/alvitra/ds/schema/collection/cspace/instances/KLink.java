/*
 * Describes the type of an assertion edge plus its facet map, with chained setters for changing
 * facets.
 */
package com.alvitra.ds.schema.collection.cspace.instances;

import com.alvitra.ds.stable.rplmethod.RPLMethod;

import java.util.HashMap;
import java.util.Map;

public class KLink
{
    private String typeName;
    private Map<String, Object> facets;

    @RPLMethod(description = "Create new KLink with specified type.")
    public static KLink create(String typeName, Map<String, Object> facets) {
        return new KLink(typeName, facets);
    }

    /**
     * Leaves typeName null; only the facets map is created.
     */
    public KLink()
    {
        facets = new HashMap<>();
    }


    /**
     * Copies the given facets into a new map, so later changes to the caller's map do not leak in.
     * A null argument gives an empty map.
     */
    public KLink(
        String typeName,
        Map<String, Object> facets
    ) {
        this.typeName = typeName;
        this.facets = facets != null ? new HashMap<>(facets) : new HashMap<>();
    }

    public String getTypeName()
    {
        return typeName;
    }

    @RPLMethod(description = "Sets facet with specified name.")
    public KLink setFacet(String name, Object value) {
        facets.put(name, value);
        return this;
    }

    /**
     * Stores the argument map itself, unlike the constructor, and addFacets then writes into that
     * same map.
     */
    @RPLMethod(description = "Replaces facets with specified facets.")
    public KLink setFacets(Map<String, Object> facets) {
        this.facets = facets;
        return this;
    }

    @RPLMethod(description = "Adds specified facets.")
    public KLink addFacets(Map<String, Object> facets) {
        this.facets.putAll(facets);
        return this;
    }

    public Map<String, Object> getFacets()
    {
        return facets;
    }

}
