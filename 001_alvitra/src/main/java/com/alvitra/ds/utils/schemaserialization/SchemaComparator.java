/*
 * Compares a schema dump file with the live dataspace and returns, per object type, a list of
 * result rows. The dump is read strictly in sequence: manifest, encryption header, one byte block
 * per dependency artifact, then object definitions until none remain. Dependencies are compared
 * byte for byte here, while each object definition compares itself through its own compare method.
 * The session's current dataspace and SDS flag are switched to the target for the object phase and
 * restored in a finally block. The setters must be called before compareDataspace, because
 * dataspaceName selects the target schema.
 */
package com.alvitra.ds.utils.schemaserialization;

import com.alvitra.ds.AbstractDataspace;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.utils.schemaserialization.artifact.AbstractArtifact;
import com.alvitra.ds.utils.schemaserialization.artifact.ArtifactExporter;
import com.alvitra.ds.utils.schemaserialization.artifact.ArtifactImporter;
import com.alvitra.ds.utils.schemaserialization.manifest.ManifestEntity;

import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;

public class SchemaComparator extends AbstractSchemaSerializationReader {

    /**
     * One row per compared object; the three-argument constructor leaves both definitions and
     * timestamps null, which is how dependency rows are built.
     */
    public static class SchemaComparatorResult {
        /**
         * Each constant carries a readable label returned by getDisplayName.
         */
        public static enum SchemaComparatorStatus {
            OK("OK"),
            NOK("Not OK"),
            MISSING_IN_TARGET_DATASPACE("Missing in Target"),
            MISSING_IN_SOURCE_DUMP("Missing in Source");

            private final String displayName;

            SchemaComparatorStatus(String displayName) {
                this.displayName = displayName;
            }

            public String getDisplayName() {
                return displayName;
            }
        }

        private SchemaComparatorStatus status;

        /**
         * Holds the ObjectType code of the compared object, as passed from getCode() when
         * dependency rows are built.
         */
        private int type;

        private String name;

        private String dumpDefinition;
        private String dataspaceDefinition;

        private Timestamp dumpLastModifiedTimestamp;
        private Timestamp dataspaceLastModifiedTimestamp;

        public SchemaComparatorResult(SchemaComparatorStatus status, int type, String name) {
            this.status = status;
            this.type = type;
            this.name = name;
        }
        public SchemaComparatorResult(
                SchemaComparatorStatus status,
                int type,
                String name,
                String dumpDefinition,
                String dataspaceDefinition,
                Timestamp dumpLastModifiedTimestamp,
                Timestamp dataspaceLastModifiedTimestamp) {
            this(status, type, name);
            this.dumpDefinition = dumpDefinition;
            this.dataspaceDefinition = dataspaceDefinition;
            this.dumpLastModifiedTimestamp = dumpLastModifiedTimestamp;
            this.dataspaceLastModifiedTimestamp = dataspaceLastModifiedTimestamp;
        }

        public SchemaComparatorStatus getStatus() {
            return status;
        }

        public int getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public String getDumpDefinition() {
            return dumpDefinition;
        }

        public String getDataspaceDefinition() {
            return dataspaceDefinition;
        }

        public Timestamp getDumpLastModifiedTimestamp() {
            return dumpLastModifiedTimestamp;
        }

        public Timestamp getDataspaceLastModifiedTimestamp() {
            return dataspaceLastModifiedTimestamp;
        }
    }

    /**
     * Static and not final, so a change applies to every comparator; getBatchSize returns it.
     */
    protected static int DEFAULT_BATCH_SIZE = 100;

    protected String dataspaceName;
    /**
     * Stays true unless setArtifactGlobal is called.
     */
    protected boolean artifactGlobal = true;
    protected boolean ignoreFlobs;

    public SchemaComparator(Session session, String filename) throws Exception {
        super(session, filename, false, null, null);
        cryptMode = 2;
        // Only a lowercase extension counts: "schema.dump.gz" is compressed, "schema.dump.GZ" is
        // not.
        compressed = FilenameUtils.getExtension(filename).equals("gz");
    }

    public Map<ObjectType, List<SchemaComparatorResult>> compareDataspace() throws Exception {
        // Saved so the finally block can put the session back however the comparison ends.
        NameManager.ObjectName initialDataspaceName = session.getCurrentDataspaceName();
        boolean isSDS = session.isSDSRuntimeSession();
        // LinkedHashMap keeps insertion order: dependency types first, in manifest order, then
        // object types in the order they first appear in the dump.
        Map<ObjectType, List<SchemaComparatorResult>> result = new LinkedHashMap<>();
        try(InputStream input = getInputStream()) {
            long time = System.currentTimeMillis();
            logger.log("\n", true);
            if (!verbose) {
                logger.log("    Comparing... ", true);
            }

            logger.log("    Loading Manifest... ");

            manifestDefinition = readManifest(input);

            logger.log("OK\n");

            // Must follow the manifest read, since the encryption header comes after the manifest
            // in the stream.
            initEncryption();
            readEncryptHeader(input);

            // Runs before the session is switched below, so dependency artifacts are checked in
            // whatever dataspace the session was on when the call began.
            compareDependencies(input, result);

            // If dataspaceName is unset or unknown, ds is null and object definitions are compared
            // in the session's current dataspace.
            AbstractDataspace ds = (AbstractDataspace) session.dataspaceStore.schemaManager.findSchema(dataspaceName);

            if (ds != null) {
                session.setCurrentDataspaceName(ds.getObjectName());
                session.setSDSRuntimeSession(false);
            }

            SchemaObjectDef def;
            // A null definition marks the end of the dump.
            while ((def = readObjectDefinition(input)) != null) {
                try {
                    ObjectType defType = ObjectType.getByCode(def.type);
                    SchemaComparatorResult defCompareResult = def.compare(this,  session, input);
                    result.putIfAbsent(defType, new ArrayList<>());
                    result.get(defType).add(defCompareResult);
                } catch (Exception e) {
                    // With ignoreErrors the failed definition adds no row; def.skip is given the
                    // stream before the next definition is read, and without ignoreErrors the
                    // exception ends the whole comparison.
                    if (ignoreErrors) {
                        logger.logError("    " + e.getMessage() + "\n", false);
                        def.skip(this, session, input);
                        continue;
                    }
                    throw e;
                }
            }
        } finally {
            // Runs on success and on failure, undoing the switch made above.
            session.setCurrentDataspaceName(initialDataspaceName);
            session.setSDSRuntimeSession(isSDS);
        }

        return result;
    }

    /**
     * Walks dependency types in manifest order and, for each entry not marked ignore, reads one
     * byte block and compares it with a fresh export of the same artifact. Ignored entries consume
     * no bytes, so the dump must hold blocks only for non-ignored names.
     */
    private void compareDependencies(InputStream input, Map<ObjectType, List<SchemaComparatorResult>> result) throws Exception {
        ArtifactImporter artifactImporter = new ArtifactImporter(session, logger);
        ArtifactExporter artifactExporter = new ArtifactExporter(session, logger);

        for (Map.Entry<ObjectType, List<ManifestEntity>> entry : DumpLoadUtil.getDumpedDependentObjectsInOrder(manifestDefinition).entrySet()) {

            List<String> names = entry.getValue().stream()
                    .filter(e -> !e.isIgnore())
                    .map(ManifestEntity::getName)
                    .collect(Collectors.toList());

            AbstractArtifact.Type artType = AbstractDependency.TYPE_ARTIFACT.get(entry.getKey());

            for (String name : names) {

                logger.log("    Comparing dependency " + entry.getKey().getName() + " " + name + "... OK\n");

                // Read before the existence check so the stream stays aligned even when the
                // artifact is missing.
                byte[] bytes = readBytes(input);

                // Created inside the loop, so a type whose entries are all ignored gets no key in
                // the result.
                result.putIfAbsent(entry.getKey(), new ArrayList<>());

                if (artifactImporter.existArtifact(artType, name)) {
                    byte[] thisBytes = artifactExporter.export(artType, new HashSet<>(Collections.singletonList(name)), true);

                    // Exact byte equality: any difference, even in ordering within the exported
                    // bytes, gives NOK.
                    if (Arrays.equals(bytes, thisBytes)) {
                        result.get(entry.getKey()).add(new SchemaComparatorResult(
                                SchemaComparatorResult.SchemaComparatorStatus.OK,
                                entry.getKey().getCode(),
                                name));
                    } else {
                        result.get(entry.getKey()).add(new SchemaComparatorResult(
                                SchemaComparatorResult.SchemaComparatorStatus.NOK,
                                entry.getKey().getCode(),
                                name));
                    }
                } else {
                    result.get(entry.getKey()).add(new SchemaComparatorResult(
                            SchemaComparatorResult.SchemaComparatorStatus.MISSING_IN_TARGET_DATASPACE,
                            entry.getKey().getCode(),
                            name));
                }
            }
        }
    }

    public int getBatchSize() {
        return DEFAULT_BATCH_SIZE;
    }

    public void setDataspaceName(String dataspaceName) {
        this.dataspaceName = dataspaceName;
    }

    public void setArtifactGlobal(boolean artifactGlobal) {
        this.artifactGlobal = artifactGlobal;
    }

    /**
     * Stored in the session's data rather than in this comparator, and compareDataspace's finally
     * block does not reset it.
     */
    public void setIgnoreDependencies(boolean ignoreDeps) {
        session.sessionData.setIgnoreDependencies(ignoreDeps);
    }

    public void setIgnoreFlobs(boolean ignoreFlobs) {
        this.ignoreFlobs = ignoreFlobs;
    }
}
