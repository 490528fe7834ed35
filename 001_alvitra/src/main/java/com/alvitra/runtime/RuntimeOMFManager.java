/*
 * Keeps serialisation schemas per class name and version in a repository table file. Within a
 * class, each distinct schema is stored only once: a later version with an equal schema is
 * recorded as a reference to the first version instead. initSerialSchemas must run before anything
 * else, because it creates and loads the store, and it converts a store in the older nested-map
 * layout. Each mutation saves the whole store, and the methods that touch it are synchronized.
 * Listing methods work on clones when they build rows, counts and version lists.
 */
package com.alvitra.runtime;

import com.alvitra.Trace;
import com.alvitra.omf.java.SerialSchema;
import com.alvitra.repository.cache.SystemTableFile;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.enums.ArtifactState;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dispatcher.AbstractOMFManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runtime Semantic Class Manager.
 */

class RuntimeOMFManager extends AbstractOMFManager {

    /**
     * Null until initSerialSchemas runs.
     */
    private SerialSchemas serialSchemas;

    void initSerialSchemas() throws Exception {
        serialSchemas = new SerialSchemas();
        serialSchemas.load(false);

        // Old layout is detected by the first value being a plain Map rather than a
        // ClassSerialSchemas; only the first entry is inspected.
        if (!serialSchemas.store().isEmpty() &&
                serialSchemas.store().values().iterator().next() instanceof Map) {
            // Older format detected, convert to newer one.
            Map<String, Map<Long, SerialSchema>> oldStore = (Map<String, Map<Long, SerialSchema>>)
                    (Map) serialSchemas.store();
            Trace.logInfo(this, "WARNING: Serial Schemas store has old format and will be converted...");
            // The old map is already held in oldStore, because recreate replaces the store.
            // Re-adding each entry through addSerialSchema collapses equal schemas into references
            // and saves after every entry.
            serialSchemas.recreate();
            for (Map.Entry<String, Map<Long, SerialSchema>> classSchemas : oldStore.entrySet()) {
                for (Map.Entry<Long, SerialSchema> classSchema : classSchemas.getValue().entrySet()) {
                    addSerialSchema(classSchemas.getKey(), classSchema.getKey(), classSchema.getValue());
                }
            }
        }
    }

    @Override
    protected synchronized void addSerialSchema(String className, long version, SerialSchema schema) {
        // A class entry is created on its first schema.
        if (!serialSchemas.store().containsKey(className)) {
            serialSchemas.store().put(className, new ClassSerialSchemas());
        }

        ClassSerialSchemas classSerialSchemas = serialSchemas.store().get(className);
        // Example: versions 1 and 2 of a class with equal schemas, added in that order, are stored
        // as schema 1 plus reference 2→1.
        Long reference = classSerialSchemas.findReference(schema);
        if (reference != null) {
            classSerialSchemas.putReference(version, reference);
        } else {
            classSerialSchemas.putSchema(version, schema);
        }

        // Save failures are only logged, so the in-memory store can differ from the repository.
        updateSerialSchemasInRepository();
    }

    @Override
    protected synchronized SerialSchema getSerialSchema(String className, long version) {
        SerialSchema result = null;

        ClassSerialSchemas classSerialSchemas = serialSchemas.store().get(className);
        if (classSerialSchemas != null) {
            // A stored schema wins; otherwise the reference is followed one step to the schema of
            // the referenced version.
            result = classSerialSchemas.getSchema(version);

            if (result == null) {
                // Fall back to the schema of the referenced version.
                Long reference = classSerialSchemas.getReference(version);
                if (reference != null) {
                    result = classSerialSchemas.getSchema(reference);
                }
            }
        }

        return result;
    }

    @Override
    protected synchronized void clearSerialSchemas() {
        // Removes every class and persists the empty store.
        serialSchemas.store().clear();
        updateSerialSchemasInRepository();
    }

    private void updateSerialSchemasInRepository() {
        try {
            serialSchemas.save();
        } catch (Exception e) {
            Trace.logException(this, e, true);
            Trace.logError(this, "Saving Serial Schemas failed.");
        }
    }

    /**
     * Per-class holder: schemas maps a version to its schema, and references maps a version to an
     * earlier version holding an equal schema.
     */
    static class ClassSerialSchemas extends CloneableDataObject {

        /**
         * Both maps stay null until their first put, so every reader checks for null.
         */
        private HashMap<Long, SerialSchema> schemas;
        private HashMap<Long, Long> references;

        /**
         * @param version Serial schema version.
         * @return Null if no schema is stored for this version.
         */
        SerialSchema getSchema(long version) {
            return schemas != null ? schemas.get(version) : null;
        }

        void putSchema(long version, SerialSchema schema) {
            if (schemas == null) {
                schemas = new HashMap<>();
            }
            schemas.put(version, schema);
        }

        Long getReference(long version) {
            return references != null ? references.get(version) : null;
        }

        void putReference(long version, long masterVersion) {
            if (references == null) {
                references = new HashMap<>();
            }
            references.put(version, masterVersion);
        }

        /**
         * Compares with equals; when several versions match, the first one in HashMap iteration
         * order is returned.
         */
        Long findReference(SerialSchema schema) {
            if (schemas != null) {
                return schemas.entrySet()
                        .stream()
                        .filter(entry -> entry.getValue().equals(schema))
                        .findFirst()
                        .map(Map.Entry::getKey)
                        .orElse(null);
            } else {
                return null;
            }
        }

        /**
         * Both maps are set back to null, so later lookups return null as they do for a new
         * holder.
         */
        void clear() {
            if (schemas != null) {
                schemas.clear();
                schemas = null;
            }

            if (references != null) {
                references.clear();
                references = null;
            }
        }

        @Override
        public ClassSerialSchemas clone() {
            // Schemas are cloned one by one, but references get only a shallow copy, which is
            // enough because Long keys and values are immutable.
            ClassSerialSchemas clone = (ClassSerialSchemas) super.clone();

            if (schemas != null) {
                clone.schemas = new HashMap<>();
                for (Map.Entry<Long, SerialSchema> entry : schemas.entrySet()) {
                    clone.schemas.put(entry.getKey(), entry.getValue().clone());
                }
            }

            clone.references = references != null ? (HashMap) references.clone() : null;

            return clone;
        }

    }

    /**
     * Serial schemas store wrapper for repository table file.
     * Format: Map<ClassName, ClassSerialSchemas>
     */
    private static class SerialSchemas extends SystemTableFile<Map<String, ClassSerialSchemas>> {

        protected SerialSchemas() {
            // Table name, cache path and the artifact state used for recovering this table.
            super("SerialSchemas", SerialSchema.TABLE_PATH_IN_CACHE, ArtifactState.RECOVER_SERIAL_SCHEMAS_TABLE);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void createStore() {
            store = new HashMap<>();
        }

        @Override
        protected void recreate() {
            // Recreates with the argument false.
            super.recreate(false);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected Map<String, ClassSerialSchemas> cloneStore() {
            // Each class holder is cloned, so callers can read the copy outside the lock.
            HashMap<String, ClassSerialSchemas> clone = new HashMap<>();
            for (Map.Entry<String, ClassSerialSchemas> entry : store.entrySet()) {
                clone.put(entry.getKey(), entry.getValue().clone());
            }
            return clone;
        }

        Map<String, ClassSerialSchemas> store() {
            // Raw cast that exposes the inherited store with its typed map view.
            return (Map) store;
        }

    }

    /**
     * Returns a clone or null, so row building never iterates the live maps.
     */
    synchronized ClassSerialSchemas getClassSchemas(String className) {
        ClassSerialSchemas schema = serialSchemas.store().get(className);
        return schema != null ? schema.clone() : null;
    }

    synchronized Map<String, ClassSerialSchemas> getAllSchemas() {
        return serialSchemas.cloneStore();
    }

    @Override
    protected void fillSerialSchemas(String className, RowSet rowSet) throws Exception {
        // For one class, each stored schema adds a row of version, true and empty text, and each
        // reference adds version, false and the referenced version; for schema 1 and reference 2→1
        // this gives (1, true, "") and (2, false, 1).
        if (className != null) {
            ClassSerialSchemas classSchemas = getClassSchemas(className);
            if (classSchemas != null) {
                if (classSchemas.schemas != null) {
                    for (Map.Entry<Long, SerialSchema> entry : classSchemas.schemas.entrySet()) {
                        rowSet.addToRowSet(new Object[] { entry.getKey(), true, "" });
                    }
                }

                if (classSchemas.references != null) {
                    for (Map.Entry<Long, Long> entry : classSchemas.references.entrySet()) {
                        rowSet.addToRowSet(new Object[] { entry.getKey(), false, entry.getValue() });
                    }
                }
            }
        } else {
            // Without a class name, one row per class sorted by name: name, semantic type,
            // stored-schema count and reference count.
            List<Map.Entry<String, ClassSerialSchemas>> entries = new ArrayList<>(getAllSchemas().entrySet());
            entries.sort(Comparator.comparing(Map.Entry::getKey));
            for (Map.Entry<String, ClassSerialSchemas> e : entries) {
                rowSet.addToRowSet(new Object[] { e.getKey(), formatSemanticType(e.getKey()),
                        getCount(e.getValue().schemas), getCount(e.getValue().references) });
            }
        }
    }

    private String formatSemanticType(String className) {
        String semanticType = getContext().getSemanticTypeCache().resolveSemanticClass(className);
        // Classes with no resolvable semantic type are shown as "n/a".
        return semanticType != null ? semanticType : "n/a";
    }

    @Override
    protected Map<String, Integer> getSerialSchemaCount() throws Exception {
        Map<String, Integer> counts = new HashMap<>();
        for (Map.Entry<String, ClassSerialSchemas> entry : getAllSchemas().entrySet()) {
            // A class's count includes both stored schemas and references; schema 1 with reference
            // 2→1 counts 2.
            counts.put(entry.getKey(), getCount(entry.getValue().schemas) + getCount(entry.getValue().references));
        }
        return counts;
    }

    /**
     * A null map counts as zero, matching the holder's lazily created maps.
     */
    private int getCount(Map<?, ?> cache) {
        return cache != null ? cache.size() : 0;
    }

    @Override
    protected List<Long> getSerialSchemaVersions(String className) {
        List<Long> result = new ArrayList<>();
        ClassSerialSchemas classSchemas = getClassSchemas(className);
        if (classSchemas != null) {
            if (classSchemas.schemas != null) {
                // Stored-schema versions come first, then reference versions, each in HashMap
                // order, so the list is not sorted.
                result.addAll(classSchemas.schemas.keySet());
            }

            if (classSchemas.references != null) {
                result.addAll(classSchemas.references.keySet());
            }
        }

        return result;
    }

}
