package com.alvitra.ds.utils.schemaserialization;

import com.alvitra.ds.utils.schemaserialization.artifact.AbstractArtifact;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Base of the dumping and the loading of the artifacts that dumped objects depend on.
 */
public abstract class AbstractDependency {

    /**
     * The artifact kind, as the SLANG export and import commands name it, of each dependency
     * object type.
     */
    public static final Map<ObjectType, AbstractArtifact.Type> TYPE_ARTIFACT;
    static {
        Map<ObjectType, AbstractArtifact.Type> map = new EnumMap<>(ObjectType.class);
        map.put(ObjectType.SEMANTIC_TYPE, AbstractArtifact.Type.SDO);
        map.put(ObjectType.PACKAGE, AbstractArtifact.Type.PACKAGE);
        map.put(ObjectType.EVENT_PROTOTYPE, AbstractArtifact.Type.EVENT_PROTOTYPE);
        map.put(ObjectType.CLIENT_FACTORY, AbstractArtifact.Type.CLIENT_FACTORY);
        map.put(ObjectType.DB_FACTORY, AbstractArtifact.Type.DB_FACTORY);
        map.put(ObjectType.FILE_DESCRIPTOR, AbstractArtifact.Type.FILE_DESCRIPTOR);
        TYPE_ARTIFACT = Collections.unmodifiableMap(map);
    }
}
