/*
 * Imports a dump file into the session's dataspace, either in full or only as far as one named
 * collection. Both load methods read the stream in the same order: the manifest, then encryption
 * setup and the encryption header, then the dependency section through DependencyLoader, then
 * object definitions until readObjectDefinition returns null. Each definition is handed to its
 * SchemaObjectDef subclass to load or skip. Per-type counts and the inherited data load statistics
 * are printed at the end. The merge mode and the other setters should be applied before a load
 * method is called, because definitions ask the loader about its mode while they load.
 */
package com.alvitra.ds.utils.schemaserialization;

import com.alvitra.Trace;
import com.alvitra.cli.http.HTTPFabricConnection;
import com.alvitra.ds.AbstractDataspace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.session.Session;
import com.alvitra.lib.concurrent.FabricThreadManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Loads a dataspace dump.
 */
public class SchemaLoader extends AbstractSchemaSerializationReader {

    /**
     * Dataspace operation options of 'load' command.
     */
    public enum MergeMode {
        /**
         * Only MERGE, NEW and REPLACE_WITH_TRUNCATE are tested by the is* methods below. DEFAULT
         * matches none of them, so under DEFAULT an existing object makes SchemaObjectDef.load
         * fail.
         */
        DEFAULT,
        MERGE,
        NEW,
        REPLACE_WITH_TRUNCATE
    }

    /**
     * Static and not final, so one value is shared by every loader. getBatchSize returns it
     * unchanged.
     */
    protected static int DEFAULT_BATCH_SIZE = 100;

    protected boolean ignoreFlobs;
    protected MergeMode mergeMode;
    protected String dataspaceName;
    /**
     * Starts as true and changes only through setArtifactGlobal.
     */
    protected boolean artifactGlobal = true;

    /**
     * The super call is passed false for compression, and compression is then set from the
     * filename extension, which must be exactly gz (case-sensitive). For example, 'dump.gz'
     * counts, while 'dump.GZ' and 'dump.tgz' do not.
     */
    public SchemaLoader(Session session, String filename, boolean compressed, List<String> includeObjects, List<String> excludeObjects) throws Exception {
        super(session, filename, false, includeObjects, excludeObjects);
        this.cryptMode = 2;
        this.compressed = FilenameUtils.getExtension(filename).equals("gz");
    }

    /**
     * Loads with no include or exclude object lists.
     */
    public SchemaLoader(Session session, String filename, boolean compressed) throws Exception {
        this(session, filename, compressed, null, null);
    }

    /**
     * Creates a loader without a session.
     */
    public SchemaLoader(String filename, boolean compressed) throws Exception {
        this(null, filename, compressed, null, null);
    }

    /**
     * Loads a collection object.
     */
    public void loadCollection(String collectionName, boolean withWait, int newMemoryModel, String newName) throws Exception {
        // The steps are wrapped in a RunnableException so they can run either on the caller's
        // thread or on a new fabric thread, as chosen by withWait at the end of the method.
        HTTPFabricConnection.RunnableException loader = () -> {

            // try-with-resources closes the stream even when a definition throws midway.
            try (InputStream input = getInputStream()) {
                // start counting time
                long startTime = System.currentTimeMillis();

                logger.log("\n", true);
                if (!verbose) {
                    logger.log("    Loading... ", true);
                }

                // load the manifest
                logger.log("    Loading Manifest... ");
                // The stream parts are read strictly in order: manifest, encryption header,
                // dependency section, then object definitions. Each read consumes its part, so
                // moving any of these calls would make the next read start at the wrong position.
                manifestDefinition = readManifest(input);
                logger.log("OK\n");

                initEncryption();

                // read encryption header
                readEncryptHeader(input);

                // build dependencies
                DependencyLoader depLoader = new DependencyLoader(this);

                // collect load stats
                Map<ObjectType, Integer> stats = new HashMap<>();
                // Counts from the dependency section seed the map, and later increments add to
                // them. For example, a type with 2 there plus one more definition read below
                // reports 3.
                stats.putAll(depLoader.load(input));

                // create objects
                Collection collection = null;
                SchemaObjectDef def;
                // Definitions are read one at a time until readObjectDefinition returns null.
                // Every definition read is counted, including collections that are skipped.
                while ((def = readObjectDefinition(input)) != null) {
                    try {
                        ObjectType defType = ObjectType.getByCode(def.type);
                        stats.putIfAbsent(defType, 0);
                        stats.put(defType, stats.get(defType) + 1);

                        // Only collection definitions are compared with collectionName. Every
                        // other definition is loaded, so objects that come before the wanted
                        // collection in the dump are created as well.
                        if (def instanceof CollectionDef defCol) {
                            if (!def.name.equals(collectionName)) {
                                // skip is given the stream so that the unwanted collection is
                                // passed over instead of being created.
                                defCol.skip(this, session, input);
                            } else {
                                // The matching collection is loaded under the given memory model
                                // and new name, and the loop stops here, so definitions after it
                                // are never read.
                                collection = (Collection) defCol.load(this, session, input, newMemoryModel, newName);
                                break;
                            }
                        } else {
                            def.load(this, session, input);
                        }
                    } catch (Exception e) {
                        // With ignoreErrors, the message is logged and reading continues with the
                        // next definition. Otherwise the first failure ends the whole load.
                        if (ignoreErrors) {
                            // report error
                            logger.logError("    " + e.getMessage() + "\n", false);
                        } else {
                            throw e;
                        }
                    }
                }

                // the dump does not contain the collection
                if (collection == null) {
                    // Reached when the stream ends without a collection named collectionName, even
                    // if other objects were already created along the way.
                    throw new DataspaceException("There is no collection '" + collectionName + "' in the dump");
                }

                if (input != null) {
                    input.close();
                }

                // end time counting
                long processingTime = System.currentTimeMillis() - startTime;

                logCollectionPreStats(processingTime);

                // collection stats
                int pad = 19;// length of longest key
                // Every type from getTypesForStats gets a line. A type with no entry in stats
                // prints 0.
                for (ObjectType type : ObjectType.getTypesForStats()) {
                    int cnt = 0;
                    if (stats.get(type) != null) {
                        cnt = stats.get(type);
                    }
                    String title = DumpLoadUtil.getTypeLogPluralName(type) + ":";
                    // Padding every title to 19 characters lines the counts up in one column. For
                    // example, a 12-character title is followed by 7 spaces.
                    title = StringUtils.rightPad(title, pad);
                    logger.log("    " + title + cnt + "\n", true);
                }

                // dataLoadStats is an inherited map keyed by Collection. This section is printed
                // only when the map has entries.
                if (!dataLoadStats.isEmpty()) {
                    logger.log("\n    Data Load Statistics\n", true);
                    logger.log("    ------------------------------------\n\n", true);
                    for (Collection col : dataLoadStats.keySet()) {
                        String title = StringUtils.rightPad(col.getCollectionName() + ":", pad);
                        logger.log("    " + title + dataLoadStats.get(col) + "\n", true);
                    }
                }

            }
        };


        // With withWait, the load runs on the caller's thread and its exceptions reach the caller.
        // Otherwise it runs on a new thread, and failures are reported only through Trace and the
        // logger.
        if (withWait) {
            loader.run();
        } else {
            FabricThreadManager.getInstance().createThread("FSYS:StatementCommand.LoadCollection", "Loads a collection.", () -> {
                try {
                    // The progress monitor runs only for the background load. It is stopped in
                    // finally on every outcome.
                    initProgressMonitor();
                    loader.run();
                } catch (Exception ex) {
                    // Failures while reporting are swallowed so the finally block still runs its
                    // cleanup.
                    try {
                        Trace.logException(this, ex, true);
                        logger.raiseErrorMessage(ex.getMessage());
                    } catch (Exception e) {
                        // ignore
                    }
                } finally {
                    stopProgressMonitor();
                    try {
                        // raiseMessage(null) is sent after both success and failure.
                        logger.raiseMessage(null);
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }).start();
        }
    }

    /**
     * Imports a dataspace dump into a dataspace instance.
     */
    public void loadDataspace(boolean withWait) throws Exception {
        HTTPFabricConnection.RunnableException loader = () -> {
            // The session's current dataspace and its SDS runtime flag are captured before
            // anything changes, so the finally block can restore them whether the load succeeds or
            // throws.
            NameManager.ObjectName initialDataspaceName = session.getCurrentDataspaceName();
            boolean isSDS = session.isSDSRuntimeSession();
            try (InputStream input = getInputStream()) {

                // start counting time
                long startTime = System.currentTimeMillis();

                logger.log("\n", true);
                if (!verbose) {
                    logger.log("    Loading... ", true);
                }

                // load the manifest
                logger.log("    Loading Manifest... ");
                manifestDefinition = readManifest(input);
                logger.log("OK\n");

                initEncryption();

                // read encryption header
                readEncryptHeader(input);

                // collect load stats
                Map<ObjectType, Integer> stats = new HashMap<>();

                // build dependencies
                DependencyLoader depLoader = new DependencyLoader(this);
                stats.putAll(depLoader.load(input));

                // create objects
                AbstractDataspace ds = (AbstractDataspace) this.session.dataspaceStore.schemaManager.findSchema(dataspaceName);// for stats
                if (ds != null) {
                    session.setCurrentDataspaceName(ds.getObjectName());
                    session.setSDSRuntimeSession(false);
                }

                List<SchemaObjectDef> functionDefs = new ArrayList<>(); // altered after the next object is loaded
                SchemaObjectDef def;
                while ((def = readObjectDefinition(input)) != null) {
                    try {
                        ObjectType defType = ObjectType.getByCode(def.type);
                        // Types rejected by isAvailableObjectType are neither counted nor loaded;
                        // they are only skipped.
                        if (isAvailableObjectType(defType)) {
                            stats.putIfAbsent(defType, 0);
                            stats.put(defType, stats.get(defType) + 1);

                            SchemaObject current = def.load(this, session, input);
                            // A loaded dataspace object replaces ds, so the final summary names
                            // the dataspace that came from the dump.
                            if (current instanceof AbstractDataspace) {
                                ds = (AbstractDataspace) current;
                            }

                            // Definitions with type code 17 or 19 are created at once, but their
                            // second statement waits in functionDefs. The next definition of any
                            // other type that loads releases the whole queue through load2. For
                            // example, 17, 19 and then another type give create, create, create,
                            // alter, alter.
                            if (def.type == 17 || def.type == 19) {
                                functionDefs.add(def); // defer to later
                            } else {
                                if (functionDefs.size() > 0) {
                                    for (SchemaObjectDef functionDef : functionDefs) {
                                        functionDef.load2(this, session);
                                    }
                                    functionDefs.clear();
                                }
                            }
                        } else {
                            // skip
                            def.skip(this, session, input);
                        }
                    } catch (Exception e) {
                        // With ignoreErrors, the failing definition is logged and skipped, and
                        // anything already queued in functionDefs stays queued for a later
                        // release.
                        if (ignoreErrors) {
                            // report error
                            logger.logError("    " + e.getMessage() + "\n", false);
                            // skip
                            def.skip(this, session, input);
                        } else {
                            throw e;
                        }
                    }
                }

                // Deferred definitions that no later object released are altered here, after the
                // last definition has been read.
                for (SchemaObjectDef functionDef : functionDefs) {
                    functionDef.load2(this, session);
                }

                if (input != null) {
                    input.close();
                }

                // dataspace stats
                int pad = 19;// length of longest key
                long processingTime = System.currentTimeMillis() - startTime;

                // ds comes either from the dataspaceName lookup or from the last dataspace
                // definition loaded, and logDataspacePreStats reads its name and model.
                logDataspacePreStats(ds, processingTime);

                for (ObjectType type : ObjectType.getTypesForStats()) {
                    int cnt = 0;
                    if (stats.get(type) != null) {
                        cnt = stats.get(type);
                    }
                    String title = DumpLoadUtil.getTypeLogPluralName(type) + ":";
                    title = StringUtils.rightPad(title, pad);
                    logger.log("    " + title + cnt + "\n", true);
                }

                if (!dataLoadStats.isEmpty()) {
                    logger.log("\n    Data Load Statistics\n", true);
                    logger.log("    ------------------------------------\n\n", true);
                    for (Collection col : dataLoadStats.keySet()) {
                        String title = StringUtils.rightPad(col.getCollectionName() + ":", pad);
                        logger.log("    " + title + dataLoadStats.get(col) + "\n", true);
                    }
                }
            } finally {
                // This undoes the session switch made above, also when the load throws.
                this.session.setCurrentDataspaceName(initialDataspaceName);
                this.session.setSDSRuntimeSession(isSDS);
            }
        };

        if (withWait) {
            loader.run();
        } else {
            // Unlike loadCollection, the exception is traced outside the inner try, so only
            // failures of the logger call are swallowed.
            FabricThreadManager.getInstance().createThread("FSYS:StatementCommand.LoadDataspace", "Loads a dataspace.", () -> {
                try {
                    initProgressMonitor();
                    loader.run();
                } catch (Exception e) {
                    Trace.logException(this, e, true);
                    try {
                        logger.raiseErrorMessage(e.getMessage());
                    } catch (Exception e1) {
                        // ignore
                    }
                } finally {
                    stopProgressMonitor();
                    try {
                        logger.raiseMessage(null);
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }).start();
        }
    }

    public void setMergeMode(MergeMode mergeMode) {
        this.mergeMode = mergeMode;
    }

    /**
     * mergeMode has no initial value, so these checks require setMergeMode to have been called
     * first.
     */
    public boolean isNew() {
        return this.mergeMode.equals(MergeMode.NEW);
    }

    public boolean isMerge() {
        return this.mergeMode.equals(MergeMode.MERGE);
    }

    public boolean isReplaceWithTruncate() {
        return this.mergeMode.equals(MergeMode.REPLACE_WITH_TRUNCATE);
    }

    public int getBatchSize() {
        return DEFAULT_BATCH_SIZE;
    }

    /**
     * Read by loadDataspace to find the target dataspace schema that the session is switched to.
     */
    public void setDataspaceName(String dataspaceName) {
        this.dataspaceName = dataspaceName;
    }

    public void setArtifactGlobal(boolean artifactGlobal) {
        this.artifactGlobal = artifactGlobal;
    }

    /**
     * Stored on the session's data rather than on the loader, so the setting stays with the
     * session after this loader is done. A session is required.
     */
    public void setIgnoreDependencies(boolean ignoreDeps) {
        session.sessionData.setIgnoreDependencies(ignoreDeps);
    }

    /**
     * Prints the header that precedes the per-type counts. With pad 19, 'Time:' (5 characters) is
     * followed by 14 spaces, so every value starts in the same column.
     */
    private void logCollectionPreStats(long processingTime) throws Exception {
        int pad = 19;// length of longest key
        logger.log("\n    Collection Load Completed\n", true);
        logger.log("    ------------------------------------\n\n", true);
        logger.log("    " + StringUtils.rightPad("Created On:", pad) + dateNowFormatted() + "\n", true);
        logger.log("    " + StringUtils.rightPad("Time:", pad) + DumpLoadUtil.formatNumber(processingTime) + " ms\n", true);
        logger.log("    " + StringUtils.rightPad("File Size:", pad) + DumpLoadUtil.formatFileSize(getFileSize()) + " bytes\n\n", true);
    }

    /**
     * Same layout as the collection header, plus the dataspace name and model, which are taken
     * from ds.
     */
    private void logDataspacePreStats(AbstractDataspace ds, long processingTime) throws Exception {
        int pad = 19;// length of longest key
        logger.log("\n    Dataspace Load Completed\n", true);
        logger.log("    ------------------------------------\n\n", true);
        logger.log("    " + StringUtils.rightPad("Dataspace Name:", pad) + ds.getName() + "\n", true);
        logger.log("    " + StringUtils.rightPad("Dataspace Model:", pad) + ds.getDataspaceType().name() + "\n", true);
        logger.log("    " + StringUtils.rightPad("Created On:", pad) + dateNowFormatted() + "\n", true);
        logger.log("    " + StringUtils.rightPad("Time:", pad) + DumpLoadUtil.formatNumber(processingTime) + " ms\n", true);
        logger.log("    " + StringUtils.rightPad("File Size:", pad) + DumpLoadUtil.formatFileSize(getFileSize()) + " bytes\n\n", true);
    }

    public void setIgnoreFlobs(boolean ignoreFlobs) {
        this.ignoreFlobs = ignoreFlobs;
    }
}
