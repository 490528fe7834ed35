/*
 * Plain value form of a link type: its name, facet map and comment, with JSON conversion through
 * KGraphJsonSerializer. The facet map is kept and returned without copying. Because of that, the
 * putAll in KGraphTypeSchemaObject.toKGraphType, made through getFacets, changes this object's own
 * map.
 */
package com.alvitra.ds.schema.collection.cspace.definitions;

import com.alvitra.ds.schema.collection.cspace.KGraphJsonSerializer;
import com.alvitra.ds.stable.rplmethod.RPLMethodHidden;

import java.util.Map;

public class KLinkType {
    private String name;
    private Map<String, Object> facets;
    private String comment;

    public KLinkType(String name, Map<String, Object> facets, String comment) {
        this.name = name;
        this.facets = facets;
        this.comment = comment;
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

    public String toJSON() {
        return KGraphJsonSerializer.toJSON(this);
    }

    @RPLMethodHidden
    public static KLinkType fromJSON(String json) {
        return KGraphJsonSerializer.fromJSON(KLinkType.class, json);
    }
}
