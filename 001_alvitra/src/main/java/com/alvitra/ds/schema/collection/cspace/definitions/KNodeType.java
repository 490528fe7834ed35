/*
 * Plain value form of a node type: its name, subject key, facet map and comment, with JSON
 * conversion through KGraphJsonSerializer. KGraphTypeSchemaObject.toKGraphType produces these from
 * node type schema objects.
 */
package com.alvitra.ds.schema.collection.cspace.definitions;

import com.alvitra.ds.schema.collection.cspace.KGraphJsonSerializer;
import com.alvitra.ds.stable.rplmethod.RPLMethodHidden;

import java.util.Map;

public class KNodeType {
    private String name;
    private String subjectKey;
    private Map<String, Object> facets;
    private String comment;

    /**
     * The facet map is stored and returned as passed, not copied, so changes made by a caller show
     * up in this object.
     */
    public KNodeType(String name, String subjectKey, Map<String, Object> facets, String comment) {
        this.name = name;
        this.subjectKey = subjectKey;
        this.facets = facets;
        this.comment = comment;
    }

    public String getName() {
        return name;
    }

    public String getSubjectKey() {
        return subjectKey;
    }

    public Map<String, Object> getFacets() {
        return facets;
    }

    public String getComment() {
        return comment;
    }

    public String toJSON() {
        return KGraphJsonSerializer.toJSON(this);
    }

    @RPLMethodHidden
    public static KNodeType fromJSON(String json) {
        return KGraphJsonSerializer.fromJSON(KNodeType.class, json);
    }
}
