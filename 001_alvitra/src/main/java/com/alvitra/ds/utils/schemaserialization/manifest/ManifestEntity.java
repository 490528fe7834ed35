/*
 * A serializable manifest entry: a name plus an optional map of named properties. The public key
 * constants are the keys that ManifestDefinition writes into that map.
 */
package com.alvitra.ds.utils.schemaserialization.manifest;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ManifestEntity implements Serializable {

    private String name;
    private Map<String, Object> properties;
    public static String COLLECTION_TYPE_PROP = "collectionType";
    public static String JARS_PROP = "jars";
    public static String IGNORE  = "ignore";

    /**
     * Builds a new map holding exactly the one given property.
     */
    public ManifestEntity(String name, String propName, Object propVal) {
        this.name = name;
        properties = new HashMap<>();
        properties.put(propName, propVal);
    }

    /**
     * Keeps the caller's map itself rather than a copy, so later changes to that map show up in
     * this entity.
     */
    public ManifestEntity(String name, Map<String, Object> properties) {
        this.name = name;
        this.properties = properties;
    }

    public ManifestEntity(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Object getProperty(String name) {
        // entities created by name only have no properties
        return properties != null ? properties.get(name) : null;
    }

    /**
     * Produces the names in list order. A null name stays as a null element.
     */
    static public List<String> toNames(List<ManifestEntity> entities) {
        return entities.stream().map(ManifestEntity::getName).collect(Collectors.toList());
    }

    public boolean isIgnore() {
        // The value stored under IGNORE must be a Boolean, or the cast throws. A missing value, or
        // an entity with no property map, yields false.
        Boolean ignore = (Boolean)getProperty(IGNORE);
        return ignore != null && ignore.booleanValue();
    }
}
