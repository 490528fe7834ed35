/*
 * Represents a graph node as a type name plus a facet map, where the facet named by
 * subjectKeyAlias holds the node's subject key. The composite key built from these is how KGraph,
 * KAssertion and KGroup refer to the node.
 */
package com.alvitra.ds.schema.collection.cspace.instances;

import com.alvitra.ds.stable.rplmethod.RPLMethod;

import java.util.HashMap;
import java.util.Map;

public class KNode
{
    private String typeName;
    private String subjectKeyAlias;
    private Map<String, Object> facets;

    @RPLMethod(description = "Create new KNode with specified type.")
    public static KNode create(String typeName, String subjectKeyAlias, Map<String, Object> facets) {
        return new KNode(typeName, subjectKeyAlias, facets);
    }

    public KNode(
        String typeName,
        String subjectKeyAlias,
        Map<String, Object> facets
    ) {
        this.typeName = typeName;
        this.subjectKeyAlias = subjectKeyAlias;
        this.facets = facets != null ? new HashMap<>(facets) : new HashMap<>();
    }

    public KNode()
    {
        facets = new HashMap<>();
    }

    /**
     * Copies the facet map shallowly: the copy gets its own map, but the values inside are the
     * same objects.
     */
    public KNode(KNode kNode)
    {
        this.typeName = kNode.typeName;
        this.subjectKeyAlias = kNode.subjectKeyAlias;
        this.facets = new HashMap<>(kNode.getFacets());
    }

    public String getTypeName()
    {
        return typeName;
    }

    public String getSubjectKeyAlias()
    {
        return subjectKeyAlias;
    }

    /**
     * Casts the facet to String, so a non-string value under the alias throws ClassCastException;
     * a missing facet gives null.
     */
    public String getSubjectKey()
    {
        return (String) facets.get(subjectKeyAlias);
    }

    public KNode setSubjectKey(String subjectKey)
    {
        this.facets.put(subjectKeyAlias, subjectKey);
        return this;
    }

    public Map<String, Object> getFacets()
    {
        return facets;
    }

    @RPLMethod(description = "Sets facet with specified name.")
    public KNode setFacet(String name, Object value) {
        facets.put(name, value);
        return this;
    }

    @RPLMethod(description = "Replaces facets with specified facets.")
    public KNode setFacets(Map<String, Object> facets) {
        this.facets = facets;
        return this;
    }

    @RPLMethod(description = "Adds specified facets.")
    public KNode addFacets(Map<String, Object> facets) {
        this.facets.putAll(facets);
        return this;
    }


    /**
     * With type "Person", alias "id" and facet id = "42" this gives "Person:42"; a missing subject
     * key facet gives "Person:null".
     */
    public String getCompositeKey()
    {
        return typeName + ":" + getSubjectKey();
    }
}
