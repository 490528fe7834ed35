package com.alvitra.ds.utils.schemaserialization;

import com.alvitra.Trace;
import com.alvitra.ds.AbstractDataspace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStoreManager;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.session.SessionData;
import com.alvitra.lib.concurrent.worker.MonitorWorker;
import com.alvitra.lib.utils.CryptoUtils;
import com.alvitra.sdo.operation.SLMessage;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.dispatcher.AbstractOperation;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Common part of dumping a dataspace or a collection to a file and of reading such a file back:
 * the file, the options, the object types taken, the encryption of the part after the manifest,
 * the progress messages and the data load statistics.
 * <p>
 * The file is a sequence of length-prefixed blocks: the manifest (never encrypted), then, when a
 * password is set, the "ST_AES" marker, the dependency artifacts and the object definitions,
 * each followed by its data. Definitions and the manifest are written as XML.
 */
public abstract class AbstractSchemaSerialization {

    /** The cipher of a password protected dump: AES as a stream, so every byte maps to one. */
    protected static final String CIPHER_TRANSFORMATION = "AES/CTR/NoPadding";

    protected Session session;
    protected String filename;
    protected boolean compressed;
    protected List<String> includeObjects;
    protected List<String> excludeObjects;

    protected boolean verbose;
    protected boolean ignoreErrors;
    protected boolean noData;
    /** Largest number of rows dumped or loaded per collection; 0 or less is no limit. */
    protected long limit;

    protected String password;
    protected boolean passwordProtected;
    /** Cipher.ENCRYPT_MODE for a dumper, Cipher.DECRYPT_MODE for a reader. */
    protected int cryptMode;
    protected Cipher cipher;
    /** Set while the manifest is written or read, which is never encrypted. */
    private boolean ignoreEnc;

    protected Logger logger;
    protected ProgressMonitor progressMonitor;
    protected Map<Collection, Long> dataLoadStats = new LinkedHashMap<>();

    private Set<ObjectType> availableObjectTypes;

    /**
     * @param includeObjects option names of the object types to take (ObjectType.getOptionName),
     *                       null or empty for all
     * @param excludeObjects option names of the object types to leave out, or null
     */
    protected AbstractSchemaSerialization(Session session, String filename, boolean compressed,
            List<String> includeObjects, List<String> excludeObjects) throws Exception {
        this.session = session;
        this.filename = filename;
        this.compressed = compressed;
        this.includeObjects = includeObjects;
        this.excludeObjects = excludeObjects;
        this.logger = new Logger();
    }

    public String getFilename() {
        return filename;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public void setIgnoreErrors(boolean ignoreErrors) {
        this.ignoreErrors = ignoreErrors;
    }

    public boolean isIgnoreErrors() {
        return ignoreErrors;
    }

    public void setNoData(boolean noData) {
        this.noData = noData;
    }

    public boolean isNoData() {
        return noData;
    }

    public void setLimit(long limit) {
        this.limit = limit;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    protected boolean isIgnoreEnc() {
        return ignoreEnc;
    }

    protected void setIgnoreEnc(boolean ignoreEnc) {
        this.ignoreEnc = ignoreEnc;
    }

    /**
     * Returns the object types that the include and exclude options leave; an option name that
     * names no type is passed over.
     */
    public Set<ObjectType> getAvailableObjectTypes() {
        if (availableObjectTypes == null) {
            Set<ObjectType> types = new LinkedHashSet<>();
            boolean all = includeObjects == null || includeObjects.isEmpty();
            for (ObjectType type : all ? ObjectType.getWithOptions() : toObjectTypes(includeObjects)) {
                types.add(type);
            }
            if (excludeObjects != null) {
                types.removeAll(toObjectTypes(excludeObjects));
            }
            availableObjectTypes = types;
        }
        return availableObjectTypes;
    }

    /**
     * The schema, the dataspace itself, is always taken.
     */
    public boolean isAvailableObjectType(ObjectType type) {
        return ObjectType.SCHEMA.equals(type) || getAvailableObjectTypes().contains(type);
    }

    private static List<ObjectType> toObjectTypes(List<String> optionNames) {
        List<ObjectType> types = new ArrayList<>();
        for (String optionName : optionNames) {
            ObjectType type = ObjectType.getByOptionName(optionName.toLowerCase());
            if (type != null) {
                types.add(type);
            }
        }
        return types;
    }

    /**
     * Returns the objects of the given type in the dataspace, none when the type is not taken.
     */
    protected List<SchemaObject> getFilteredSchemaObjects(AbstractDataspace ds, ObjectType type) {
        if (!isAvailableObjectType(type)) {
            return new ArrayList<>();
        }
        return DumpLoadUtil.getSchemaObjects(session, ds, type);
    }

    public void addDataLoadStats(Collection collection, long entries) {
        dataLoadStats.put(collection, entries);
    }

    protected void flushDataLoadStats() {
        dataLoadStats.clear();
    }

    /**
     * Sets up the cipher when the dump is password protected.
     */
    protected void initEncryption() throws Exception {
        if (!passwordProtected) {
            return;
        }
        if (password == null) {
            throw new DataspaceException("The dump '" + filename + "' is password protected: a password is required.");
        }
        byte[] key = CryptoUtils.calcSha256Hash(password.getBytes(StandardCharsets.UTF_8));
        cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(cryptMode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
    }

    protected String serialize(Object object) throws Exception {
        return DataspaceStoreManager.getRuntimeContext().getXSerializer().serialize(object);
    }

    protected Object deserialize(String text) throws Exception {
        return DataspaceStoreManager.getRuntimeContext().getXSerializer().deserialize(text);
    }

    /**
     * Returns the size of the file in bytes.
     */
    public long getFileSize() throws Exception {
        long[] length = new long[1];
        try (InputStream input = SessionData.createFileInputStream(session, filename, false, true, length)) {
            return length[0];
        }
    }

    protected String dateNowFormatted() {
        return DumpLoadUtil.formatDate(System.currentTimeMillis());
    }

    /**
     * Starts the monitor that raises a dot every second while it is awake; it sleeps until a long
     * step such as the data of a collection wakes it.
     */
    protected void initProgressMonitor() throws Exception {
        progressMonitor = new ProgressMonitor();
        progressMonitor.start();
        progressMonitor.sleep();
    }

    protected void stopProgressMonitor() {
        if (progressMonitor != null) {
            progressMonitor.stop();
            progressMonitor = null;
        }
    }

    /**
     * Sends the progress of a dump or load to the SLANG session of the dataspace session, as
     * asynchronous messages. Logged messages go out only in verbose mode unless forced.
     */
    public class Logger {

        public void log(String message) {
            log(message, false);
        }

        public void log(String message, boolean force) {
            if (verbose || force) {
                raise(message, true);
            }
        }

        /**
         * Errors go to the trace in every case.
         */
        public void logError(String message, boolean force) {
            Trace.logError(AbstractSchemaSerialization.this, message);
            if (verbose || force) {
                raise(message, false);
            }
        }

        /**
         * Raises a message whatever the verbose mode; a null message tells the session that the
         * operation has ended.
         */
        public void raiseMessage(String message) {
            raise(message, true);
        }

        public void raiseErrorMessage(String message) {
            raise(message, false);
        }

        private void raise(String message, boolean ok) {
            AbstractOperation.raiseSLMessage(new SLMessage(message, ok,
                    session != null ? session.getComponentName() : null,
                    session != null ? session.getSLSessionName() : null));
        }
    }

    /**
     * Raises a dot once a second while it is awake.
     */
    protected class ProgressMonitor extends MonitorWorker {

        public ProgressMonitor() throws FabricException {
            super("FSYS:DumpLoad.ProgressMonitor", "Monitors the progress of a dataspace dump or load.", 1000);
        }

        @Override
        protected void doExecute() throws FabricException {
            logger.raiseMessage(".");
        }
    }
}
