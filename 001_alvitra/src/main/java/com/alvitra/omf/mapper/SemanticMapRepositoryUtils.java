/*
 * Static helpers that bind, look up, test, remove and list semantic maps in the repository,
 * scoping every call to SemanticMap.SEMANTIC_MAP_OBJECTS_NAMESPACE.
 */
package com.alvitra.omf.mapper;

import com.alvitra.repository.object.ReferenceContext;
import com.alvitra.runtime.mf.admin.obj.ObjectConfigurationException;
import com.alvitra.runtime.mf.admin.obj.SemanticObjectReferenceStore;
import com.alvitra.sef.utils.RepositoryUtils;

import java.util.List;

public class SemanticMapRepositoryUtils {

    public static ReferenceContext getReferenceContext() throws ObjectConfigurationException {
        return SemanticObjectReferenceStore.lookupReferenceContext(SemanticMap.SEMANTIC_MAP_OBJECTS_NAMESPACE);
    }

    public static boolean existsSemanticMap(String name) throws ObjectConfigurationException {
        return RepositoryUtils.existsObject(SemanticMap.SEMANTIC_MAP_OBJECTS_NAMESPACE, name);
    }

    public static SemanticMap lookupSemanticMap(String name) throws ObjectConfigurationException {
        // The stored object is cast to SemanticMap, so an object of another type bound under the
        // same name makes this throw ClassCastException.
        return (SemanticMap) RepositoryUtils.lookupObject(SemanticMap.SEMANTIC_MAP_OBJECTS_NAMESPACE, name);
    }

    public static void saveSemanticMap(String name, SemanticMap semanticMap) throws ObjectConfigurationException {
        // Binds the map under its name in the semantic map namespace; the name is passed
        // separately and is not stored in the map.
        RepositoryUtils.bindObject(SemanticMap.SEMANTIC_MAP_OBJECTS_NAMESPACE, name, semanticMap);
    }

    public static void removeSemanticMap(String name) throws ObjectConfigurationException {
        RepositoryUtils.unbindObject(SemanticMap.SEMANTIC_MAP_OBJECTS_NAMESPACE, name);
    }

    public static List<String> listSemanticMaps() throws ObjectConfigurationException {
        return RepositoryUtils.listObjects(SemanticMap.SEMANTIC_MAP_OBJECTS_NAMESPACE);
    }
}
