/*
 * Enumerates the kinds of schema objects handled by dumping and loading, each with a numeric code,
 * a display name, a CLI option name and two flags. The static helpers filter the constants in
 * declaration order: non-basic types form the dependency list, and stats-flagged ones form the
 * statistics list. Every helper built on list() leaves out SCHEMA, while the lookups by code or
 * option name search all constants.
 */
package com.alvitra.ds.utils.schemaserialization;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum ObjectType {
    
    /**
     * Declaration order is the order returned by every list helper, so reordering constants
     * changes, for example, the order of the dependency types.
     */
    SEMANTIC_TYPE(35, "SDO", "types", false, true),

    PACKAGE(103, "Package", "packages", false, true),

    EVENT_PROTOTYPE(36, "Event Prototype", "event prototypes", false, true),

    CLIENT_FACTORY(104, "Client Factory", "client factories", false, true),

    DB_FACTORY(105, "DB Factory", "db factories", false, true),

    FILE_DESCRIPTOR(106, "File Descriptor", "file descriptors", false, true),

    FLOB(107, "Flob", "flobs", false, false),

    SCHEMA(2, "Schema", "schema", true, true),

    SERVER(27, "Server", "servers", true, true),

    ASPECTS(42, "Aspects", "aspects", true, true),

    FACETS(41, "Facets", "facets", true, true),

    COLLECTION(4, "Collection", "collections", true, true),

    VIEW(5, "View", "views", true, true),
    
    FULL_TEXT_INDEX(38, "Text Index", "textindexes", true, true),

    SEQUENCE(8, "Sequence", "sequences", true, true),

    FUNCTION(17, "Function", "functions", true, true),

    ACTOR(32, "Actor","actors", true, true),

    TRIGGER(9, "Trigger", "triggers", true, true),

    TIMER(30, "Timer", "timers", true, true);

    private final int code;

    private final String name;

    private final String optionName;

    /**
     * False marks a dependency type: the seven constants from SEMANTIC_TYPE to FLOB.
     */
    private final boolean isBasic;

    /**
     * Only FLOB and SCHEMA are left out of getTypesForStats, FLOB by this flag and SCHEMA by
     * list().
     */
    private final boolean stats;

    private ObjectType(int code, String name, String optionName, boolean isBasic, boolean stats) {
        this.code = code;
        this.name = name;
        this.optionName = optionName;
        this.isBasic = isBasic;
        this.stats = stats;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getOptionName() {
        return optionName;
    }

    public static List<ObjectType> getWithOptions() {
       // Every constant has a non-null option name, so this returns the same list as list().
       return list().stream().filter(t -> t.optionName != null).collect(Collectors.toList());
    }

    public static ObjectType getByOptionName(String typeOptionName) {
        // A null argument throws NullPointerException and an unknown name returns null; "schema"
        // still returns SCHEMA because values() is searched.
        return Arrays.stream(ObjectType.values())
                .filter(t -> typeOptionName.equals(t.optionName)).findFirst().orElse(null);
    }

    public static List<ObjectType> getTypesForStats() {
        return list().stream().filter(t -> t.stats).collect(Collectors.toList());
    }

    public static List<ObjectType> getDependencyTypes() {
        return list().stream().filter(t -> !t.isBasic).collect(Collectors.toList());
    }

    public static List<ObjectType> getBasicTypes() {
        return list().stream().filter(t -> t.isBasic).collect(Collectors.toList());
    }    
    
    public static List<String> getOptions() {
        return list().stream().filter(t -> t.optionName != null)
                .map(t -> t.optionName)
                .collect(Collectors.toList());
    }
    
    public  static ObjectType getByCode(int typeCode) {
        // Codes are distinct across constants, so findFirst returns the only match or null.
        return Arrays.stream(ObjectType.values())
                .filter(t -> t.code == typeCode).findFirst().orElse(null);
    }
    
    public  static String  getNameByCode(int typeCode) {
        ObjectType type = Arrays.stream(ObjectType.values())
                .filter(t -> t.code == typeCode).findFirst().orElse(null);
        
        if (type != null) {
            return type.getName();
        }
        
        return null;
    }
       
    private static List<ObjectType> list() {
        return Arrays.stream(ObjectType.values()).filter(t -> !t.equals(SCHEMA))
                .collect(Collectors.toList());
    }
    
}
