/*
 * Keeps process-wide maps from a plain name to a NameManager.ObjectName for four kinds of objects,
 * so repeated requests for the same key return the same ObjectName instance. Each createOrGet
 * method reads its map, builds a candidate with NameManager.newSystemObjectName on a miss, and
 * stores it with putIfAbsent, so when threads race, all of them get the first stored instance.
 * Semantic type, file descriptor and connection factory names get their schema set to
 * SqlInvariants.SYS_SCHEMA_NAME before they are stored. mapTypeToSemanticType only reads the
 * semantic type map, so it substitutes a name only after createOrGetSemanticTypeObjectName has
 * registered it. isSystem instead asks the runtime semantic type cache. The maps are private, and
 * no method here removes entries.
 */
package com.alvitra.ds.schema;

import com.alvitra.ds.DataspaceStoreManager;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.SqlInvariants;
import com.alvitra.repository.types.SemanticType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SemanticTypeAndPrototypeSchemaObjectsCache {

    // Save Semantic Type obejct names
    private static Map<String, NameManager.ObjectName>  semanticTypeObjectNames = new ConcurrentHashMap<>();

    // Save Event Prototype obejct names
    private static Map<String, NameManager.ObjectName>  eventPrototypeObjectNames = new ConcurrentHashMap<>();

    // Save File Descriptors obejct names
    private static Map<String, NameManager.ObjectName>  fileDescriptorObjectNames = new ConcurrentHashMap<>();

    // Save Connection Factory obejct names
    private static Map<String, NameManager.ObjectName>  connectionFactoryObjectNames = new ConcurrentHashMap<>();

    /**
     * Returns the cached name for semanticTypeName, or creates one with type code 35 and the SYS
     * schema on the first request. A null key makes ConcurrentHashMap throw a
     * NullPointerException.
     */
    public static NameManager.ObjectName createOrGetSemanticTypeObjectName(String semanticTypeName) {
        NameManager.ObjectName objectName = semanticTypeObjectNames.get(semanticTypeName);
        if (objectName == null) {
            NameManager.ObjectName newObjectName = NameManager.newSystemObjectName(semanticTypeName, 35);
            newObjectName.schema= SqlInvariants.SYS_SCHEMA_NAME;

            // putIfAbsent returns null only when this thread's candidate was stored. Otherwise
            // another thread stored first, and its entry is read back so every caller shares one
            // instance while the losing candidate is dropped.
            if (semanticTypeObjectNames.putIfAbsent(semanticTypeName, newObjectName) == null) {
                objectName = newObjectName;
            } else {
                objectName = semanticTypeObjectNames.get(semanticTypeName);
            }
        }
        return objectName;
    }

    /**
     * Lookup only. Returns null until createOrGetSemanticTypeObjectName has run for this name.
     */
    public static NameManager.ObjectName getSemanticTypeObjectName(String semanticTypeName) {
        return semanticTypeObjectNames.get(semanticTypeName);
    }

    public static NameManager.ObjectName createOrGetEventPrototypeObjectName(String eventId) {
        NameManager.ObjectName objectName = eventPrototypeObjectNames.get(eventId);
        if (objectName == null) {
            // No schema is assigned here, unlike the other three kinds, so the name keeps whatever
            // schema newSystemObjectName gives it.
            NameManager.ObjectName newObjectName = NameManager.newSystemObjectName(eventId, 36);

            if (eventPrototypeObjectNames.putIfAbsent(eventId, newObjectName) == null) {
                objectName = newObjectName;
            } else {
                objectName = eventPrototypeObjectNames.get(eventId);
            }
        }
        return objectName;
    }

    public static NameManager.ObjectName createOrGetFileDescriptorObjectName(String fileDescriptorName) {
        NameManager.ObjectName objectName = fileDescriptorObjectNames.get(fileDescriptorName);
        if (objectName == null) {
            NameManager.ObjectName newObjectName = NameManager.newSystemObjectName(fileDescriptorName, 39);
            newObjectName.schema= SqlInvariants.SYS_SCHEMA_NAME;

            if (fileDescriptorObjectNames.putIfAbsent(fileDescriptorName, newObjectName) == null) {
                objectName = newObjectName;
            } else {
                objectName = fileDescriptorObjectNames.get(fileDescriptorName);
            }
        }
        return objectName;
    }

    public static NameManager.ObjectName createOrGetConnectionFactoryObjectName(String connectionFactoryName) {
        NameManager.ObjectName objectName = connectionFactoryObjectNames.get(connectionFactoryName);
        if (objectName == null) {
            NameManager.ObjectName newObjectName = NameManager.newSystemObjectName(connectionFactoryName, 40);
            newObjectName.schema= SqlInvariants.SYS_SCHEMA_NAME;

            if (connectionFactoryObjectNames.putIfAbsent(connectionFactoryName, newObjectName) == null) {
                objectName = newObjectName;
            } else {
                objectName = connectionFactoryObjectNames.get(connectionFactoryName);
            }
        }
        return objectName;
    }

    /**
     * Returns the argument unless its type code is 13 and a semantic type name is already cached
     * under the same simple name. In that case the cached ObjectName is returned instead. The
     * argument object itself is not modified.
     */
    public static NameManager.ObjectName mapTypeToSemanticType(NameManager.ObjectName name) {
        if (name.type == 13) {
            // Replace original entity name with semantic type object name
            NameManager.ObjectName semanticTypeName = SemanticTypeAndPrototypeSchemaObjectsCache.getSemanticTypeObjectName(name.name);
            if (semanticTypeName != null) {
                name = semanticTypeName;
            }
        }
        return name;
    }

    /**
     * Only names with type code 35, the code createOrGetSemanticTypeObjectName uses, can be
     * reported as system. The semantic type is looked up by simple name, and an unknown type gives
     * false. The result is boxed but never null.
     */
    public static Boolean isSystem(NameManager.ObjectName name) {
        // Entity name may be semantic type or prototype. We can check if Semantic Type is System
        if (name.type == 35) {
            SemanticType semanticType = DataspaceStoreManager.getRuntimeContext().getSemanticTypeCache().lookupSemanticType(name.name);
            if (semanticType != null && semanticType.isSystem()) {
                return true;
            }
        }
        return false;
    }
}
