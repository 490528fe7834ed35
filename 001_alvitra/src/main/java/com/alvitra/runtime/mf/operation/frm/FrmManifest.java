/*
 * Holds, per entity type, which entities a module includes and which it excludes. A new manifest
 * includes the global entity of every type except ALL. Passing an entity equal to ALL to either
 * side makes it the sole entry of that side and clears the other side for the type. After that,
 * further single entities for that side are ignored.
 */
package com.alvitra.runtime.mf.operation.frm;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * FRM Manifest.
 */
public class FrmManifest {
    public static final String TFCACHE_FOLDER = ".tfcache";
    public static final String HTCACHE_FOLDER = ".htcache";
    public static final String DSCACHE_FOLDER = ".dscache";
    public static final String MLCACHE_FOLDER = ".mlcache";
    public static final String FRM_MANIFEST_FOLDER = "resources";
    public static final String FRM_MANIFEST_EXT = ".frmm";
    public static final String FRM_MANIFEST_NAME = "manifest.frmm";
    public final static FrmEntity ALL = new FrmEntity("*", "");

    /**
     * A type with no key in a map has no entries on that side.
     */
    Map<FrmEntityType, Set<FrmEntity>> includeEntities = new HashMap<>();
    Map<FrmEntityType, Set<FrmEntity>> excludeEntities = new HashMap<>();

    public FrmManifest() {
        for (FrmEntityType type : FrmEntityType.values()) {
            if (type != FrmEntityType.ALL) {
                includeEntity(type, FrmEntity.newGlobalEntity());
            }
        }
    }

    public void excludeEntity(FrmEntityType frmEntityType, FrmEntity frmEntity) {
        Set<FrmEntity> entities = excludeEntities.get(frmEntityType);
        if (entities == null) {
            entities = new HashSet<>();
            excludeEntities.put(frmEntityType, entities);
        }
        if (frmEntity.equals(ALL)) {
            entities.clear();
            entities.add(ALL);
            entities = includeEntities.get(frmEntityType);
            if (entities != null) {
                entities.clear();
            }
        } else if (!entities.contains(ALL)) {
            entities.add(frmEntity);
        }
    }

    /**
     * Empties both maps, so nothing is listed as included or excluded until entities are added
     * again.
     */
    public void excludeAll() {
        includeEntities.clear();
        excludeEntities.clear();
    }

    public void includeEntity(FrmEntityType frmEntityType, FrmEntity frmEntity) {
        Set<FrmEntity> entities = includeEntities.get(frmEntityType);
        if (entities == null) {
            entities = new HashSet<>();
            includeEntities.put(frmEntityType, entities);
        }
        if (frmEntity.equals(ALL)) {
            entities.clear();
            entities.add(ALL);
            entities = excludeEntities.get(frmEntityType);
            if (entities != null) {
                entities.clear();
            }
        } else if (!entities.contains(ALL)) {
            entities.add(frmEntity);
        }
    }

    /**
     * Drops every exclusion, then adds the global entity of each type except ALL through
     * includeEntity, as the constructor does.
     */
    public void includeAll() {
        excludeEntities.clear();
        for (FrmEntityType type : FrmEntityType.values()) {
            if (type != FrmEntityType.ALL) {
                includeEntity(type, FrmEntity.newGlobalEntity());
            }
        }
    }

    /**
     * Returns the live map, so changes made by the caller reach this manifest.
     */
    public Map<FrmEntityType, Set<FrmEntity>> getExcludeEntities() {
        return excludeEntities;
    }

    public Map<FrmEntityType, Set<FrmEntity>> getIncludeEntities() {
        return includeEntities;
    }
}
