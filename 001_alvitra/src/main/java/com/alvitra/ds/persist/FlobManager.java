/*
 * Keeps a registry of file-backed large objects (flobs) in SQL tables under the SYS_FLOBS schema,
 * and reads, writes, truncates and deletes their files through a FlobFileManager. createSchema
 * must run first: it obtains the system session, runs the schema script and compiles every
 * statement field; open then registers the default location read from the dataspace logger. All
 * registry statements run on that one auto-commit session while sessionLock is held, and file
 * moves, truncation and deletions also take createDeleteFileLock, with sessionLock taken first
 * wherever both are held. Usage counts drive cleanup: adjustUsageCount queues ids whose count
 * falls to zero or below on the calling session, and deleteUnusedFlobs removes such rows and their
 * managed files. The nested classes collect listing results for locations and flobs.
 */
package com.alvitra.ds.persist;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import org.hsqldb.lib.LongDeque;
import com.alvitra.ds.navigator.RowSetNavigator;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.result.ResultLobFactoryFactory;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.FlobData;
import com.alvitra.ds.types.FlobDataID;
import com.alvitra.ds.types.FlobInfo;
import com.alvitra.ds.types.FlobType;
import com.alvitra.ds.types.LobData;
import com.alvitra.ds.types.Type;
import com.alvitra.sef.dropbox.DropBoxUtils;
import com.alvitra.tools.lexer.BufferUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.stream.Collectors;

public class FlobManager {
    /**
     * Classpath resource holding the SQL script run by createSchema; the leading slash makes
     * getResourceAsStream resolve it from the classpath root rather than relative to the package.
     */
    private static final String FLOB_SCHEMA_SQL = "/com/alvitra/ds/resources/flob-schema.sql";

    private DataspaceStore dataspaceStore;

    /**
     * Assigned in createSchema; every compiled statement below belongs to it, so no registry
     * method can work before createSchema has run.
     */
    private Session sysFlobSession;
    private FlobFileManager flobFileManager;
    /**
     * Default location used whenever a path argument or a column type's location is null; set by
     * open.
     */
    private String flobLocationPath;

    /**
     * Compiled once in compileStatements and reused; each is executed on sysFlobSession while
     * sessionLock is held.
     */
    private Statement getOrCreateLocationIdStm;
    private Statement getOrCreateFlobIdStm;

    private Statement getNextLobIdStm;
    private Statement insertNewFlobStm;

    private Statement selectFlobDataStm;
    private Statement selectAllFlobDataStm;
    private Statement updateFlobUsageStm;
    private Statement selectUsageCountStm;
    private Statement deleteUnusedFlobStm;
    private Statement selectUnusedFlobIdStm;
    private Statement deleteUnusedLocationsStm;

    private Statement selectAllFlobIdsStm;
    private Statement deleteFlobStm;
    private Statement selectCountOfFileReferencesStm;
    private Statement selectLocationsStm;
    private Statement updateFlobIsValidStm;
    private Statement updateFlobLocationIdStm;

    /**
     * Serialises use of sysFlobSession and its compiled statements; it is reentrant because locked
     * methods call other locked methods, for example deleteUnusedFlobs calling getFlobData.
     */
    private final Lock sessionLock = new ReentrantLock();
    /**
     * Guards moving temp files into place, truncation and file deletion so these file changes do
     * not interleave with each other.
     */
    private final Lock createDeleteFileLock = new ReentrantLock();

    /**
     * Reflective handle on FlobDataID's private isValid field, used by setFlobDataValid; stays
     * null if the lookup in the static block fails.
     */
    private static Field FlobDataIDIsValidField;

    static {
        try {
            FlobDataIDIsValidField = FlobDataID.class.getDeclaredField("isValid");
            // setAccessible lets setFlobDataValid write the private field; a missing field is only
            // logged, so class loading still succeeds.
            FlobDataIDIsValidField.setAccessible(true);
        } catch (NoSuchFieldException e) {
            Trace.logError(FlobManager.class, "Failed to get FlobDataID isValid: " + e.toString());
        }
    }

    public FlobManager(DataspaceStore dataspaceStore) {
        this.dataspaceStore = dataspaceStore;
        flobFileManager = new FlobFileManager(dataspaceStore);
    }

    /**
     * Runs the SYS_FLOBS schema script, then compiles the statement fields; must precede open and
     * every registry call. Failures while reading or executing the script are wrapped in a
     * DataspaceException, while compileStatements runs after that try block.
     */
    public void createSchema() {
        sysFlobSession = dataspaceStore.collectionSessionManager.getSysFlobSession();
        // Auto-commit makes each registry change permanent as soon as its statement runs; no
        // method here commits explicitly.
        sysFlobSession.setAutoCommit(true);
        // The resource is opened inside doPrivileged so a security manager's permission check
        // stops at this class instead of including every caller.
        try (InputStream fis = AccessController.doPrivileged(new PrivilegedAction<InputStream>() {
            @Override
            public InputStream run() {
                return getClass().getResourceAsStream(FLOB_SCHEMA_SQL);
            }
        })) {
            // The script is decoded as ISO-8859-1, one byte per character.
            BufferedReader reader= new BufferedReader(new InputStreamReader(fis, "ISO-8859-1"));
            String line = null;
            StringBuilder builder = new StringBuilder();
            while( (line = reader.readLine()) != null) {
                // Trimmed lines starting with -- and blank lines are dropped; the rest are joined
                // with newlines into one text that is compiled as a single statement. Only
                // whole-line comments are removed, so a trailing -- comment on a code line stays
                // in the text.
                if (!line.trim().startsWith("--") && line.trim().length() != 0) {
                    builder.append(line).append("\n");
                }
            }
            Statement statement = sysFlobSession.compileStatement(builder.toString());
            Result result = statement.execute(sysFlobSession);
            // An error result is turned into its exception and rethrown so the catch below wraps
            // it with the schema message.
            if (result.isError()) {
                throw result.getException();
            }
        } catch (Exception exception) {
            throw new DataspaceException("Failed to create schema 'SYS_FLOBS'.", exception);
        }
        compileStatements();
    }

    /**
     * Compiles every statement field against sysFlobSession; the ? markers are bound positionally
     * from the Object array each caller passes to executeCompiledStatement.
     */
    private void compileStatements() {
        getOrCreateLocationIdStm = sysFlobSession.compileStatement("SELECT SYS_FLOBS.GET_OR_CREATE_FLOB_LOCATION(?)");
        getOrCreateFlobIdStm = sysFlobSession.compileStatement("SELECT SYS_FLOBS.GET_OR_CREATE_FLOB_ID(?,?,?,?,?)");
        getNextLobIdStm = sysFlobSession.compileStatement("VALUES NEXT VALUE FOR SYS_FLOBS.FLOB_ID");
        insertNewFlobStm = sysFlobSession.compileStatement("INSERT INTO SYS_FLOBS.FLOB_IDS VALUES(?,?,?,?,?,?,?,?)");
        selectFlobDataStm = sysFlobSession.compileStatement("SELECT FLOB_FILENAME, FLOB_CHARSET, FLOB_IS_LINKED, FLOB_IS_MANAGED, l.LOCATION_PATH, FLOB_USAGE_COUNT, FLOB_IS_VALID FROM SYS_FLOBS.FLOB_IDS LEFT JOIN SYS_FLOBS.FLOB_LOCATIONS AS l ON LOCATION_ID=l.LOCATION_ID WHERE FLOB_ID=(?)");
        selectAllFlobDataStm = sysFlobSession.compileStatement("SELECT FLOB_ID, FLOB_FILENAME, FLOB_CHARSET, FLOB_IS_LINKED, FLOB_IS_MANAGED, l.LOCATION_PATH, FLOB_USAGE_COUNT, FLOB_IS_VALID FROM SYS_FLOBS.FLOB_IDS LEFT JOIN SYS_FLOBS.FLOB_LOCATIONS AS l ON LOCATION_ID=l.LOCATION_ID");
        // Adds the delta to the usage count, treating a stored Integer.MAX_VALUE as 0 first: a
        // count of 2147483647 with delta 1 becomes 1, and with delta -1 becomes -1. Any other
        // count simply gets the delta added.
        updateFlobUsageStm = sysFlobSession.compileStatement("UPDATE SYS_FLOBS.FLOB_IDS SET FLOB_USAGE_COUNT = (CASE FLOB_USAGE_COUNT WHEN 2147483647 THEN 0 ELSE FLOB_USAGE_COUNT END) + ? WHERE FLOB_ID = ?");
        selectUsageCountStm = sysFlobSession.compileStatement("SELECT FLOB_USAGE_COUNT FROM SYS_FLOBS.FLOB_IDS WHERE FLOB_ID = ?");
        // Deletes only while the count is zero or below, so a row whose count was raised after
        // being queued survives and reports an update count of 0.
        deleteUnusedFlobStm = sysFlobSession.compileStatement("DELETE FROM SYS_FLOBS.FLOB_IDS WHERE FLOB_ID = ? AND FLOB_USAGE_COUNT <= 0");
        selectUnusedFlobIdStm = sysFlobSession.compileStatement("SELECT FLOB_ID FROM SYS_FLOBS.FLOB_IDS WHERE FLOB_USAGE_COUNT<=0");
        deleteUnusedLocationsStm = sysFlobSession.compileStatement("DELETE FROM SYS_FLOBS.FLOB_LOCATIONS WHERE LOCATION_ID IN (SELECT LOCATION_ID FROM SYS_FLOBS.FLOB_IDS WHERE FLOB_USAGE_COUNT<=0)");

        selectAllFlobIdsStm = sysFlobSession.compileStatement("SELECT FLOB_ID FROM SYS_FLOBS.FLOB_IDS");
        deleteFlobStm = sysFlobSession.compileStatement("DELETE FROM SYS_FLOBS.FLOB_IDS WHERE FLOB_ID = ?");
        // Counts registry rows that still name the same file at the same location id; deleteFlobs
        // runs it after removing one row.
        selectCountOfFileReferencesStm = sysFlobSession.compileStatement("SELECT COUNT(*) FROM SYS_FLOBS.FLOB_IDS WHERE FLOB_FILENAME=? AND LOCATION_ID=?");
        selectLocationsStm = sysFlobSession.compileStatement("SELECT LOCATION_ID, LOCATION_PATH FROM SYS_FLOBS.FLOB_LOCATIONS");
        updateFlobIsValidStm = sysFlobSession.compileStatement("UPDATE SYS_FLOBS.FLOB_IDS SET FLOB_IS_VALID = ? WHERE FLOB_ID = ?");
        updateFlobLocationIdStm = sysFlobSession.compileStatement("UPDATE SYS_FLOBS.FLOB_IDS SET LOCATION_ID = ? WHERE FLOB_ID = ?");
    }

    /**
     * Reads the default location and registers it, which also runs the directory check in
     * getOrCreateFlobLocationPath; requires createSchema to have set sysFlobSession.
     */
    public void open() {
        flobLocationPath = dataspaceStore.dataspaceLogger.getFlobLocationPath();
        getOrCreateFlobLocationPath(flobLocationPath);
    }

    public void close() {
    }

    public void initialiseFlobSpace() {
    }

    /**
     * Public so callers such as LobValidator can hold the registry lock across several calls; each
     * lock must be paired with unlock on the same thread.
     */
    public void lock() {
        sessionLock.lock();
    }

    public void unlock() {
        sessionLock.unlock();
    }

    public void synch() {
    }

    public FlobFileManager getFlobFileManager() {
        return flobFileManager;
    }

    /**
     * Registers or looks up a location with the directory check enabled.
     */
    public long getOrCreateFlobLocationPath(String locationPath) {
        return getOrCreateFlobLocationPath(locationPath, false);
    }

    /**
     * Resolves null to the default location, optionally runs the file manager's directory check on
     * the raw path, then normalizes it and asks the SQL function for its id. Because the registry
     * receives the normalized form, /data/x/../flobs and /data/flobs are both sent as /data/flobs.
     */
    public long getOrCreateFlobLocationPath(String locationPath, boolean allowInvalidLocation) {
        locationPath = getLocationPath(locationPath);
        if (!allowInvalidLocation) {
            flobFileManager.checkAndCreateLocationDirectory(locationPath);
        }
        String normalizedUnifiedPath = normalizePath(locationPath);
        lock();
        try {
            Result result = sysFlobSession.executeCompiledStatement(getOrCreateLocationIdStm, new Object[]{normalizedUnifiedPath});
            // The first column of the first row is cast to Long; an error or empty result throws
            // with the normalized path in the message.
            return (Long) getResultData(result, "Failed to create flob location path '" + normalizedUnifiedPath + "'.");
        } finally {
            unlock();
        }
    }

    /**
     * Normalizes a filename with BufferUtils.unslashPath; createFlob applies it to every filename
     * before it reaches the registry.
     */
    public static String normalizeFilename(String filename) {
        return BufferUtils.unslashPath(filename);
    }

    /**
     * Turns backslashes into slashes, normalizes with java.nio Paths and unifies again, since the
     * platform's Path string may bring backslashes back. When DropBoxUtils reports a protocol
     * prefix, only the part after it is normalized and the result is rebuilt with dropbox:/ in
     * front.
     */
    public static String normalizePath(String locationPath) {
        locationPath = unifyPath(locationPath);
        String prefix = DropBoxUtils.getProtocolPrefix(locationPath);
        return prefix != null
                ? unifyPath("dropbox:/" + Paths.get(locationPath.substring(prefix.length())).normalize().toString())
                : unifyPath(Paths.get(locationPath).normalize().toString());
    }

    /**
     * Only swaps separators; it does not collapse .. segments or repeated slashes.
     */
    public static String unifyPath(String path) {
        return path.replace('\\', '/');
    }

    /**
     * Registers a new flob for a FlobType column and returns its identity. The location comes from
     * the type, falling back to the default, and is registered first, so a bad location fails
     * before any row is written unless allowInvalidLocation skips the directory check. Unlinked
     * files keep only their last path component: /tmp/up/a.txt becomes a.txt.
     */
    public FlobDataID createFlob(Type type, String filename, String charset, boolean isLinked, boolean isManaged, boolean allowInvalidLocation) {
        // Throws a ClassCastException if the type is not a FlobType.
        FlobType flobType = (FlobType) type;
        String locationPath = getLocationPath(flobType.getLocation());
        long locationId = getOrCreateFlobLocationPath(locationPath, allowInvalidLocation);
        if (!isLinked) {
            filename = Paths.get(filename).getFileName().toString();
        }
        filename = normalizeFilename(filename);
        // An explicit charset wins; the type's charset is used only when none is given and the
        // type says its charset comes from the definition.
        if (charset == null && flobType.isCharsetFromDefinition()) {
            charset = flobType.getCharset();
        }
        lock();
        try {
            Result result;
            Long flobId = null;
            // Autotag types reserve the next FLOB_ID sequence value and prefix it to the filename,
            // so id 42 and a.txt give 42_a.txt. They then insert the row directly and require
            // exactly one inserted row, with the literal 1 and true filling the remaining columns
            // in the table's order.
            if (flobType.getAutotag() != null && flobType.getAutotag()) {
                result = sysFlobSession.executeCompiledStatement(getNextLobIdStm, new Object[0]);
                flobId = (Long) getResultData(result, "Failed to get next flob id for file '" + filename + "' at location '" + locationId + "'.");
                filename = tagFilename(filename, flobId);
                result = sysFlobSession.executeCompiledStatement(insertNewFlobStm, new Object[]{flobId, filename, charset, isLinked, 1, locationId, isManaged, true});
                checkResultIsUpdateCount(result, 1, "Failed to insert new flob id '" + flobId + "' for file '" + filename + "' at location '" + locationId + "'.");
            } else {
                // Without autotag the id comes from the GET_OR_CREATE_FLOB_ID function, given
                // filename, charset, both flags and the location id.
                result = sysFlobSession.executeCompiledStatement(getOrCreateFlobIdStm, new Object[]{filename, charset, isLinked, isManaged, locationId});
                flobId = (Long) getResultData(result, "Failed to create flob id for file '" + filename + "' at location '" + locationId + "'.");
            }
            // The returned object carries the location path as resolved rather than normalized,
            // and a null autotag setting becomes false.
            return new FlobDataID(flobId.longValue(), filename, charset, locationPath, flobType.getAutotag() == null ? false : flobType.getAutotag(), isLinked, isManaged, true);
        } finally {
            unlock();
        }
    }

    /**
     * Maps null to the default location set by open; every other value, including an empty string,
     * passes through unchanged.
     */
    public String getLocationPath(String locationPath) {
        if (locationPath == null) {
            locationPath = flobLocationPath;
        }
        return locationPath;
    }

    /**
     * Drops any directory part before prefixing the id: tagFilename("in/b.csv", 7) returns
     * 7_b.csv.
     */
    public String tagFilename(String filename, long flobId) {
        filename = Paths.get(filename).getFileName().toString();
        return flobId + "_" + filename;
    }

    /**
     * Recognizes the format written by tagFilename: the text before the first underscore must
     * parse as a non-negative long, and at least one character must follow it. So 7_b.csv is
     * tagged, while _b.csv, x_b.csv and 7_ are not; parse failures give false.
     */
    private Boolean isFilenameTagged(String filename) {
        if (filename == null) {
            return false;
        }
        int pos = filename.indexOf("_");
        if (pos > 0 && pos < filename.length() - 1) {
            String prefix = filename.substring(0, pos);
            try {
                return (Long.valueOf(prefix) >= 0);
            } catch (Exception exception) {
            }
        }
        return false;
    }

    /**
     * Loads registry data and throws if the flob has no matching location row.
     */
    public FlobData getFlobData(long flobId) {
        return getFlobData(flobId, true);
    }

    /**
     * Reads one registry row by id, joined to its location path; positions 0 to 6 follow the
     * select list of selectFlobDataStm. The location is null when no location row matches, and the
     * flag decides whether that throws or is returned. Any failure, including a missing row or a
     * failed cast, is rethrown as a DataspaceException with the Flob is broken prefix and code
     * 3476.
     */
    public FlobData getFlobData(long flobId, boolean throwErrorIfLocationNotExist) {
        lock();
        try {
            Result result = sysFlobSession.executeCompiledStatement(selectFlobDataStm, new Object[]{flobId});
            checkResultIsData(result, "Cannot get flob '" + flobId + "' data.");
            RowSetNavigator navigator = result.getNavigator();
            if (!navigator.next()) {
                throw new DataspaceException("Flob '" + flobId + "' doesn't exist.");
            }
            String filename = (String) navigator.getCurrent()[0];
            String charset = (String) navigator.getCurrent()[1];
            boolean isLinked = (Boolean) navigator.getCurrent()[2];
            boolean isManaged = (Boolean) navigator.getCurrent()[3];
            String location = (String) navigator.getCurrent()[4];
            int usageCount = (Integer) navigator.getCurrent()[5];
            boolean isValid = (Boolean) navigator.getCurrent()[6];
            if (throwErrorIfLocationNotExist && location == null) {
                throw new DataspaceException("Flob '" + flobId + "' location doesn't exist in FLOB_LOCATIONS table.");
            }
            // Autotag is passed as null because the registry row does not carry it.
            return new FlobDataID(flobId, filename, charset, location, null, isLinked, isManaged, usageCount, isValid);
        } catch (Exception exception) {
            throw new DataspaceException("Flob is broken. " + exception.getMessage(), "0000", 3476);
        } finally {
            unlock();
        }
    }

    /**
     * Rechecks the file behind a flob: it counts as valid when the file exists and, if notEmpty is
     * set, its length is not zero. The registry flag and the returned object are updated only when
     * the state changed, so an unchanged flob costs no update. For example, with notEmpty true an
     * existing zero-length file marks a valid flob invalid.
     */
    public FlobData validateFlob(long flobId, boolean notEmpty) {
        FlobData flobData = getFlobData(flobId);
        if (flobFileManager.isFlobFileExists(flobData) && (!notEmpty || getLength(flobData) != 0)) {
            if (!flobData.isValid()) {
                updateFlobIsValid(flobId, true);
                setFlobDataValid((FlobDataID) flobData, true);
            }
        } else {
            if (flobData.isValid()) {
                updateFlobIsValid(flobId, false);
                setFlobDataValid((FlobDataID) flobData, false);
            }
        }
        return flobData;
    }

    /**
     * Marks the registry row invalid without touching any file or any FlobData object already
     * loaded.
     */
    public void invalidateFlob(long flobId) {
        updateFlobIsValid(flobId, false);
    }

    /**
     * Uses the same row mapping as getFlobData, shifted by one column because FLOB_ID comes first.
     * Rows without a location get a null location instead of an error, and an empty registry
     * yields an empty list.
     */
    public List<FlobData> getAllFlobData() {
        lock();
        try {
            Result result = sysFlobSession.executeCompiledStatement(selectAllFlobDataStm, new Object[0]);
            checkResultIsData(result, "Cannot get all flob data.");
            RowSetNavigator navigator = result.getNavigator();
            List<FlobData> flobs = new ArrayList<FlobData>();
            while (navigator.next()) {
                long flobId = (Long) navigator.getCurrent()[0];
                String filename = (String) navigator.getCurrent()[1];
                String charset = (String) navigator.getCurrent()[2];
                boolean isLinked = (Boolean) navigator.getCurrent()[3];
                boolean isManaged = (Boolean) navigator.getCurrent()[4];
                String location = (String) navigator.getCurrent()[5];
                int usageCount = (Integer) navigator.getCurrent()[6];
                boolean isValid = (Boolean) navigator.getCurrent()[7];
                flobs.add(new FlobDataID(flobId, filename, charset, location, null, isLinked, isManaged, usageCount, isValid));
            }
            return flobs;
        } finally {
            unlock();
        }
    }

    /**
     * Returns each stored location path in result order; the ids are discarded.
     */
    public List<String> getFlobLocations() {
        lock();
        try {
            Result result = sysFlobSession.executeCompiledStatement(selectLocationsStm, new Object[0]);
            checkResultIsData(result, "Cannot get flob locations.");
            RowSetNavigator navigator = result.getNavigator();
            List<String> locations = new ArrayList<String>();
            while (navigator.next()) {
                locations.add((String) navigator.getCurrent()[1]);
            }
            return locations;
        } finally {
            unlock();
        }
    }

    /**
     * Sets the flag without checking the update count, so an unknown id passes silently; only an
     * error result throws.
     */
    public void updateFlobIsValid(long flobId, boolean isValid) {
        lock();
        try {
            Result result = sysFlobSession.executeCompiledStatement(updateFlobIsValidStm, new Object[]{isValid, flobId});
            checkResultNoError(result, "Failed to update FLOB_IS_VALID.");
        } finally {
            unlock();
        }
    }

    public void updateFlobLocationId(long flobId, long locationId) {
        lock();
        try {
            Result result = sysFlobSession.executeCompiledStatement(updateFlobLocationIdStm, new Object[]{locationId, flobId});
            checkResultNoError(result, "Failed to update FLOB_LOCATION_ID.");
        } finally {
            unlock();
        }
    }

    /**
     * Loads the registry data first, so an unknown id throws before the file is measured.
     */
    public Result getLengthResult(long flobId) {
        return getLengthResult(getFlobData(flobId));
    }

    public Result getLengthResult(FlobData flobData) {
        return ResultLobFactoryFactory.getFlobResultFactory().newLobSetResponse(flobData.getId(), getLength(flobData));
    }

    /**
     * Measures the file from its filename and location; an IOException becomes a
     * DataspaceException naming the flob id.
     */
    public long getLength(FlobData flobData) {
        try {
            return flobFileManager.getLength(flobData.getFilename(), flobData.getLocation());
        } catch (IOException exception) {
            throw new DataspaceException("Failed to get length for flob '" + flobData.getId() + "'. Cause: " + exception.getMessage());
        }
    }

    /**
     * Reads from the file with the stored charset; offset and length go unchanged to the file
     * manager, and the response carries the chars it returned.
     */
    public Result getChars(Session session, long flobId, long offset, int length) {
        FlobData flobData = getFlobData(flobId);
        try {
            char[] chars = flobFileManager.getChars(session, flobData.getFilename(), flobData.getCharset(), flobData.getLocation(), offset, length);
            return ResultLobFactoryFactory.getFlobResultFactory().newLobGetCharsResponse(flobId, offset, chars);
        } catch (IOException exception) {
            throw new DataspaceException("Failed to get chars for flob '" + flobId + "'. Cause: " + exception.getMessage());
        }
    }

    /**
     * Writes the content to a temporary file without holding the file lock, then passes the first
     * two entries of the returned array, as strings, to moveTmpFileToFlob under
     * createDeleteFileLock, so the lock covers only the move. The third entry is cast to Long and
     * reported as the length. Unlike the read methods, any failure comes back as an error Result
     * instead of being thrown.
     */
    public Result setChars(FlobData lob, Reader reader, long length, String charset) {
        try {
            Object[] result = flobFileManager.createFlobTmpFile(lob, reader, length, charset);
            createDeleteFileLock.lock();
            try {
                flobFileManager.moveTmpFileToFlob(result[0].toString(), result[1].toString());
            } finally {
                createDeleteFileLock.unlock();
            }
            return ResultLobFactoryFactory.getFlobResultFactory().newLobSetResponse(lob.getId(), (Long) result[2]);
        } catch (Exception exception) {
            return Result.newErrorResult(exception);
        }
    }

    public Result getBytes(long flobId, long offset, int length) {
        FlobData flobData = getFlobData(flobId);
        try {
            byte[] bytes = flobFileManager.getBytes(flobData.getFilename(), flobData.getLocation(), offset, length);
            return ResultLobFactoryFactory.getFlobResultFactory().newLobGetBytesResponse(flobId, offset, bytes);
        } catch (IOException exception) {
            throw new DataspaceException("Failed to get chars for flob '" + flobId + "'. Cause: " + exception.getMessage());
        }
    }

    /**
     * Byte counterpart of setChars, with the same temp-file-then-move order and the same error
     * handling.
     */
    public Result setBytes(FlobData lob, InputStream inputStream, long length) {
        try {
            Object[] result = flobFileManager.createFlobTmpFile(lob, inputStream, length);
            createDeleteFileLock.lock();
            try {
                flobFileManager.moveTmpFileToFlob(result[0].toString(), result[1].toString());
            } finally {
                createDeleteFileLock.unlock();
            }
            return ResultLobFactoryFactory.getFlobResultFactory().newLobSetResponse(lob.getId(), (Long) result[2]);
        } catch (Exception exception) {
            return Result.newErrorResult(exception);
        }
    }

    /**
     * Searches the file for a byte pattern from offset. A non-negative index is raised by one
     * before it is returned, so a match at index 0 is reported as 1; negative results pass through
     * unchanged.
     */
    public Result position(long flobId, long offset, byte[] byteArray) {
        FlobData flobData = getFlobData(flobId);
        try {
            int position = flobFileManager.position(flobData, offset, byteArray);
            if (position >= 0) {
                position++;
            }
            return ResultLobFactoryFactory.getFlobResultFactory().newLobGetBytePatternPositionResponse(flobId, position);
        } catch (IOException exception) {
            throw new DataspaceException("Failed to get chars for flob '" + flobId + "'. Cause: " + exception.getMessage());
        }
    }

    /**
     * Char pattern version of the search above, with the same shift of found positions by one.
     */
    public Result position(long flobId, long offset, char[] charArray) {
        FlobData flobData = getFlobData(flobId);
        try {
            int position = flobFileManager.position(flobData, offset, charArray);
            if (position >= 0) {
                position++;
            }
            return ResultLobFactoryFactory.getFlobResultFactory().newLobGetCharPatternPositionResponse(flobId, position);
        } catch (IOException exception) {
            throw new DataspaceException("Failed to get chars for flob '" + flobId + "'. Cause: " + exception.getMessage());
        }
    }

    /**
     * Truncates under createDeleteFileLock so it cannot overlap a move or delete; the response
     * carries the value the file manager returns instead of the requested offset.
     */
    public Result truncate(long flobId, long offset) {
        FlobData flobData = getFlobData(flobId);
        createDeleteFileLock.lock();
        try {
            offset = flobFileManager.truncate(flobData.getFilename(), flobData.getLocation(), offset);
            return ResultLobFactoryFactory.getFlobResultFactory().newLobTruncateResponse(flobId, offset);
        } catch (IOException exception) {
            throw new DataspaceException("Failed to get chars for flob '" + flobId + "'. Cause: " + exception.getMessage());
        } finally {
            createDeleteFileLock.unlock();
        }
    }

    public Result getFlob(long id, long offset, long blockLength) {
        return null;
    }

    public Result setBytes(long id, long offset, byte[] byteArray, int blockLength) {
        return null;
    }

    public Result setChars(long id, long offset, char[] charArray) {
        return null;
    }

    public Result createDuplicateLob(long id) {
        return null;
    }

    /**
     * Applies delta to one row's usage count and fails unless exactly one row changed. After a
     * decrease the new count is read, and a count of zero or below queues the id in the given
     * session's data for deletion; errors while reading that count are only logged. If the update
     * fails, the exception is rethrown for a positive delta and logged otherwise. Example: count 1
     * with delta -1 leaves 0 and queues the id.
     */
    public void adjustUsageCount(Session session, long flobId, int delta) {
        lock();
        try {
            Result result = sysFlobSession.executeCompiledStatement(updateFlobUsageStm, new Object[]{delta, flobId});
            checkResultIsUpdateCount(result, 1,
                    "Failed to adjust flob '" + flobId + "' usage count. Probably flob is no longer valid.");
            if (delta < 0) {
                try {
                    result = sysFlobSession.executeCompiledStatement(selectUsageCountStm, new Object[]{flobId});
                    checkResultIsData(result, "Failed to get usage count for flob '" + flobId + "'.");
                    if (result.navigator.next()) {
                        if ((Integer) result.navigator.getCurrent()[0] <= 0) {
                            session.sessionData.addFlobToDelete(flobId);
                        }
                    }
                } catch (Exception exception) {
                    Trace.logException(this, exception, true);
                }
            }
        } catch (Exception exception) {
            if (delta > 0) {
                throw exception;
            } else {
                Trace.logException(this, exception, false);
            }
        } finally {
            unlock();
        }
    }

    /**
     * Subtracts one from the count of a flob just created, accepting any update count; failures
     * are only logged. Unlike adjustUsageCount it does not queue the id for deletion when the
     * count drops to zero.
     */
    public void adjustUsageCountForNewlyCreatedFlob(long flobId) {
        lock();
        try {
            Result result = sysFlobSession.executeCompiledStatement(updateFlobUsageStm, new Object[]{-1, flobId});
            checkResultIsUpdateCount(result, "Failed to adjust usage count for newly created flob " + flobId + ".");
        } catch (Exception exception) {
            Trace.logException(this, exception, false);
        } finally {
            unlock();
        }
    }

    /**
     * Collects every id whose count is zero or below, deletes them through the overload below,
     * then runs the location cleanup statement. sessionLock is held throughout, and the overload's
     * own lock calls nest inside it. An error from the select or the location delete throws, while
     * per-flob failures are only logged.
     */
    public void deleteUnusedFlobs() {
        lock();
        try {
            Result result = sysFlobSession.executeCompiledStatement(selectUnusedFlobIdStm, new Object[0]);
            checkResultIsData(result, "Failed to get unused flobs.");
            LongDeque ids = new LongDeque();
            while (result.navigator.next()) {
                ids.add((Long) result.navigator.getCurrent()[0]);
            }
            deleteUnusedFlobs(ids);
            result = sysFlobSession.executeCompiledStatement(deleteUnusedLocationsStm, new Object[0]);
            checkResultNoError(result, "Failed to remove unused flob locations.");
        } finally {
            unlock();
        }
    }

    /**
     * Deletes each listed flob whose count is still zero or below, together with its file when the
     * flob is managed and has a known location. Each id gets its own lock scope and try, so one
     * failure is logged and the loop moves on. A null deque does nothing.
     */
    public void deleteUnusedFlobs(LongDeque flobIDsToDelete) {
        if (flobIDsToDelete == null) {
            return;
        }
        for (int i=0; i < flobIDsToDelete.size(); ++i) {
            long flobId = flobIDsToDelete.get(i);
            lock();
            try {
                Result result;
                // Passing false keeps a flob whose location row is gone deletable; its location is
                // then null and the file step is skipped.
                FlobData flobData = getFlobData(flobId, false);
                createDeleteFileLock.lock();
                try {
                    result = sysFlobSession.executeCompiledStatement(deleteUnusedFlobStm, new Object[]{flobId});
                    checkResultIsUpdateCount(result, "Failed to delete unused flob for '" + flobId + "'.");
                    // The file is removed only when the row was actually deleted; an update count
                    // of 0 means the count rose again, so the file stays.
                    if (result.getUpdateCount() == 1) {
                        if (flobData.isManaged() && flobData.getLocation() != null) {
                            flobFileManager.deleteFlobFile(flobData.getFilename(), flobData.getLocation());
                        }
                    }
                } finally {
                    createDeleteFileLock.unlock();
                }
            } catch (Exception exception) {
                Trace.logError(this, "Failed to delete unused flob: " + exception.toString());
            } finally {
                unlock();
            }
        }
    }

    /**
     * Removes each listed registry row whatever its usage count and logs a warning for each
     * removal. For managed flobs it then counts rows still naming the same file and location and
     * logs when none remain, but deletes no file. Ids whose location row is missing fail in
     * getFlobData and are logged and skipped.
     */
    public void deleteFlobs(List<Long> flobIDsToDelete) {
        if (flobIDsToDelete == null) {
            return;
        }
        for (int i=0; i < flobIDsToDelete.size(); ++i) {
            long flobId = flobIDsToDelete.get(i);
            lock();
            try {
                Result result;
                FlobData flobData = getFlobData(flobId);
                createDeleteFileLock.lock();
                try {
                    result = sysFlobSession.executeCompiledStatement(deleteFlobStm, new Object[]{flobId});
                    checkResultIsUpdateCount(result, "Failed to delete unreferenced flob for '" + flobId + "'.");
                    Trace.logError(this, "WARNING: Unreferenced FLOB({}, {}/{}) has been removed from FLOB_IDS table.", flobData.getId(), flobData.getLocation(), flobData.getFilename());
                    if (flobData != null && flobData.isManaged()) {
                        result = sysFlobSession.executeCompiledStatement(
                                selectCountOfFileReferencesStm,
                                new Object[]{
                                        flobData.getFilename(),
                                        getOrCreateFlobLocationPath(flobData.getLocation())
                                }
                        );
                        checkResultIsData(result, "Failed to count flobs for '" + flobData.getLocation() + "/" + flobData.getFilename() + "'.");
                        if (result.navigator.next()) {
                            if ((Integer) result.navigator.getCurrent()[0] == 0) {
                                Trace.logError(this, "WARNING: Unreferenced FLOB file {}/{} found.", flobData.getLocation(), flobData.getFilename());
                            }
                        }
                    }
                } finally {
                    createDeleteFileLock.unlock();
                }
            } catch (Exception exception) {
                Trace.logException(this, exception, true);
            } finally {
                unlock();
            }
        }
    }

    /**
     * Builds a validator that walks every registry id with this manager's lock hooks and accepts
     * only FlobType columns. For each value it loads the registry data into the given FlobDataID,
     * then fails if the location directory is missing, or if the file is missing or, with
     * notEmpty, empty. The value passed in must be a FlobDataID or the cast fails.
     */
    public LobValidator getValidator(boolean notEmpty) {
        return new LobValidator(dataspaceStore,
                                sysFlobSession,
                                this::lock,
                                this::unlock,
                                this::getAllFlobIds,
                                type -> type instanceof FlobType,
                                lobData -> {
            FlobData flobData = getFlobData(lobData.getId());
            ((FlobDataID) lobData).initialize(flobData);
            if (!getFlobFileManager().isFlobLocationExists(flobData.getLocation())) {
                throw new DataspaceException("Flob location doesn't exist.");
            }
            if (!(getFlobFileManager().isFlobFileExists(flobData) && (!notEmpty || getLength(flobData) != 0))) {
                throw new DataspaceException("Flob file doesn't exist or flob is empty");
            }
            return lobData;
        });
    }

    /**
     * Same validator wiring, with a caller-supplied check applied to each value.
     */
    public LobValidator getValidator(Function<LobData, LobData> oneLobValidator) {
        return new LobValidator(dataspaceStore,
                                sysFlobSession,
                                this::lock,
                                this::unlock,
                                this::getAllFlobIds,
                                type -> type instanceof FlobType,
                                oneLobValidator);
    }

    /**
     * Reads every registry id. On failure the error is logged and the ids read so far, possibly
     * none, are returned instead of throwing.
     */
    private List<Long> getAllFlobIds() {
        List<Long> flobIds = new ArrayList<Long>();
        lock();
        try {
            Result result = sysFlobSession.executeCompiledStatement(selectAllFlobIdsStm, new Object[0]);
            checkResultIsData(result, "Failed to get all flob ids.");
            while (result.navigator.next()) {
                flobIds.add((Long) result.navigator.getCurrent()[0]);
            }
        } catch (Exception exception) {
            Trace.logException(this, exception, true);
        } finally {
            unlock();
        }
        return flobIds;
    }

    /**
     * Returns the stored locations whose directory the file manager reports as missing; an empty
     * list means every location exists.
     */
    public List<String> validateLocations() {
        List<String> locations = new ArrayList<String>();
        for (String location: getFlobLocations()) {
            if (!flobFileManager.isFlobLocationExists(location)) {
                locations.add(location);
            }
        }
        return locations;
    }

    /**
     * Builds one entry per stored location, keyed by id and marked by whether it exists on disk.
     * With withTables, each FlobType column of every table adds a schema-qualified table/column
     * reference to its location, resolved through getOrCreateFlobLocationPath after sessionLock is
     * released, so a column location not yet stored is registered and its directory checked.
     */
    public List<FlobLocation> listLocations(boolean withTables) {
        Map<Long, FlobLocation> locations = new HashMap<>();
        lock();
        try {
            Result result = sysFlobSession.executeCompiledStatement(selectLocationsStm, new Object[0]);
            checkResultIsData(result, "Cannot get flob locations.");
            RowSetNavigator navigator = result.getNavigator();
            while (navigator.next()) {
                String location = (String) navigator.getCurrent()[1];
                locations.put((Long) navigator.getCurrent()[0], new FlobLocation(location, flobFileManager.isFlobLocationExists(location)));
            }
        } finally {
            unlock();
        }
        if (withTables) {
            for (Object object: dataspaceStore.schemaManager.getAllTables(false).toArray()) {
                Table table = (Table) object;
                for (int i = 0; i < table.getColumnCount(); ++i) {
                    ColumnSchema column = table.getColumn(i);
                    if (column.getDataType() instanceof FlobType) {
                        String location = ((FlobType) column.getDataType()).getLocation();
                        // Null falls back to the default location before normalizing, matching how
                        // createFlob resolves column locations.
                        location = normalizePath(getLocationPath(location));
                        long id = getOrCreateFlobLocationPath(location);
                        FlobLocation flobLocation = locations.get(id);
                        if (flobLocation == null) {
                            flobLocation = new FlobLocation(getLocationPath(location), flobFileManager.isFlobLocationExists(location));
                            locations.put(id, flobLocation);
                        }
                        flobLocation.addReference(table.getObjectName().getSchemaQualifiedStatementName() + "/" + column.getNameString());
                    }
                }
            }
        }
        // Sorting by path string gives a listing order that does not depend on HashMap iteration.
        return locations.values().stream().sorted((c1, c2) -> c1.location.compareTo(c2.location)).collect(Collectors.toList());
    }

    /**
     * Starts from every registry row, recording whether the file exists and its length, which is
     * -1 when the location is null, the file is missing or measuring fails. With withTables each
     * table is scanned, and each value found adds a table/column reference to the registry entry
     * with the same id; values whose id is not in the registry are ignored.
     */
    public AllFlobsInfo listAllFlobs(boolean withTables) {
        AllFlobsInfo allFlobsInfo = new AllFlobsInfo();
        for (FlobData flobData: getAllFlobData()) {
            boolean exists = false;
            if (flobData.getLocation() != null) {
                exists = flobFileManager.isFlobFileExists(flobData);
            }
            long length = -1;
            if (exists) {
                try {
                    length = flobFileManager.getLength(flobData.getFilename(), flobData.getLocation());
                } catch (IOException exception) {
                }
            }
            allFlobsInfo.addFlobInfo(new FlobDataIdWrapper((FlobDataID) flobData, exists, length));
        }
        if (withTables) {
            for (Object object: dataspaceStore.schemaManager.getAllTables(false).toArray()) {
                getValidator(false).selectAllLobsFromTable((Table) object, false, null, new LobValidator.LobListener() {
                    @Override
                    public void onLob(LobData flobDataID, List<String> flobColumnNames, int index, Object[] current, int identityStart) {
                        // References are stored as indexes into the shared list in AllFlobsInfo,
                        // so each distinct table/column string is kept only once.
                        FlobDataIdWrapper flobDataIdWrapper = allFlobsInfo.getFlobDataIdWrapper(flobDataID.getId());
                        if (flobDataIdWrapper != null) {
                            flobDataIdWrapper.addReference(allFlobsInfo.addReference(((Table) object).getObjectName().getSchemaQualifiedStatementName() + "/" + flobColumnNames.get(index)));
                        }
                    }
                });
            }
        }
        return allFlobsInfo;
    }

    /**
     * Scans only tables in the named schema, optionally one table and one column, and builds
     * entries from the values found rather than from the registry. The first value seen for an id
     * creates its entry, with length -1 when the location or filename is null, the file is missing
     * or measuring fails; every value adds its table/column reference.
     */
    public AllFlobsInfo listAllFlobs(String dataspaceName, String tableName, String columnName) {
        AllFlobsInfo allFlobsInfo = new AllFlobsInfo();
        for (Object object: dataspaceStore.schemaManager.getAllTables(false).toArray()) {
            Table table = (Table) object;
            if (table.getObjectName().schema.name.equals(dataspaceName) &&
                    (tableName == null || table.getObjectName().name.equals(tableName))) {
                Set<String> columns = null;
                if (columnName != null) {
                    columns = new HashSet<String>();
                    columns.add(columnName);
                }
                getValidator(false).selectAllLobsFromTable((Table) object, false, columns, new LobValidator.LobListener() {
                    @Override
                    public void onLob(LobData flobDataID, List<String> flobColumnNames, int index, Object[] current, int identityStart) {
                        FlobDataIdWrapper flobDataIdWrapper = allFlobsInfo.getFlobDataIdWrapper(flobDataID.getId());
                        if (flobDataIdWrapper == null) {
                            FlobData flobData = (FlobData) flobDataID;
                            boolean exists = false;
                            if (flobData.getLocation() != null && flobData.getFilename() != null) {
                                exists = flobFileManager.isFlobFileExists(flobData);
                            }
                            long length = -1;
                            if (exists) {
                                try {
                                    length = flobFileManager.getLength(flobData.getFilename(), flobData.getLocation());
                                } catch (IOException exception) {
                                }
                            }
                            flobDataIdWrapper = new FlobDataIdWrapper((FlobDataID) flobData, exists, length);
                            allFlobsInfo.addFlobInfo(flobDataIdWrapper);
                        }
                        flobDataIdWrapper.addReference(allFlobsInfo.addReference(((Table) object).getObjectName().getSchemaQualifiedStatementName() + "/" + flobColumnNames.get(index)));
                    }
                });
            }
        }
        return allFlobsInfo;
    }

    /**
     * Collects listing entries keyed by flob id, plus a shared list of reference strings that
     * entries point to by index. Adding an entry with an id already present replaces the earlier
     * one.
     */
    public static class AllFlobsInfo {
        private Map<Long, FlobDataIdWrapper> flobDataIdWrappers = new HashMap<>();
        private List<String> references = new ArrayList<>();

        public void addFlobInfo(FlobDataIdWrapper flobDataIdWrapper) {
            flobDataIdWrappers.put(flobDataIdWrapper.flobDataID.getId(), flobDataIdWrapper);
        }

        /**
         * Returns the index of an equal string already stored, or appends it: adding S.T/C twice
         * returns 0 both times when it was the first reference. The lookup is linear in the number
         * of references.
         */
        public int addReference(String reference) {
            int index = references.indexOf(reference);
            if (index == -1) {
                references.add(reference);
                index = references.size() - 1;
            }
            return index;
        }

        public FlobDataIdWrapper getFlobDataIdWrapper(long id) {
            return flobDataIdWrappers.get(id);
        }

        /**
         * Sorted by flob id; the comparator returns -1 when either entry has no FlobDataID.
         */
        public List<FlobDataIdWrapper> getFlobDataIdWrappers() {
            return flobDataIdWrappers.values().stream().sorted((i1, i2) -> i1.flobDataID != null && i2.flobDataID != null ? Long.compare(i1.flobDataID.getId(), i2.flobDataID.getId()) : -1).collect(Collectors.toList());
        }

        /**
         * Maps indexes back to strings; an index not handed out by addReference throws
         * IndexOutOfBoundsException.
         */
        public List<String> resolveReferences(Collection<Integer> references) {
            return references.stream().map(i -> this.references.get(i)).collect(Collectors.toList());
        }
    }

    /**
     * One listing entry: the flob identity, whether its file exists, its length or -1, and
     * reference indexes into the owning AllFlobsInfo.
     */
    public static class FlobDataIdWrapper {
        private FlobDataID flobDataID;
        private boolean exists;
        /**
         * A set, so the same table/column reported by several rows is recorded once.
         */
        private Set<Integer> references = new HashSet<>();
        private long length;

        public FlobDataIdWrapper(FlobDataID flobDataID, boolean exists, long length) {
            this.flobDataID = flobDataID;
            this.exists = exists;
            this.length = length;
        }

        public void addReference(int reference) {
            references.add(reference);
        }

        public boolean exists() {
            return exists;
        }

        /**
         * Returns a new ascending list, so callers cannot change the stored set through it.
         */
        public List<Integer> getReferences() {
            return references.stream().sorted().collect(Collectors.toList());
        }

        public FlobDataID getFlobData() {
            return flobDataID;
        }

        public long getLength() {
            return length;
        }
    }

    /**
     * One location in the listing, with its on-disk existence and the table/column strings that
     * use it; duplicates are kept because references is a list.
     */
    public static class FlobLocation {
        private String location;
        private List<String> references = new ArrayList<>();
        private boolean exists;

        public FlobLocation(String location, boolean exists) {
            this.location = location;
            this.exists = exists;
        }

        public void addReference(String reference) {
            references.add(reference);
        }

        /**
         * Returns the live list rather than a copy.
         */
        public List<String> getReferences() {
            return references;
        }

        public String getLocation() {
            return location;
        }

        public boolean exists() {
            return exists;
        }
    }

    /**
     * Returns the first column of the first row, cast unchecked to the type the caller assigns it
     * to, so a wrong type surfaces as a ClassCastException at the call site. A result with no row
     * throws with the given message.
     */
    private <T> T getResultData(Result result, String error) {
        checkResultIsData(result, error);
        RowSetNavigator navigator = result.getNavigator();
        if (!navigator.next()) {
            throw new DataspaceException(error + " Statement returned no data.");
        }
        return (T) navigator.getCurrent()[0];
    }

    /**
     * Throws when the result is an error, appending the message of a DataspaceException built from
     * that result.
     */
    public static void checkResultNoError(Result result, String error) {
        if (result.isError()) {
            throw new DataspaceException(error + " Cause: " + new DataspaceException(result).getMessage());
        }
    }

    /**
     * Requires a non-error result that carries rows; an update-count result throws.
     */
    private void checkResultIsData(Result result, String error) {
        checkResultNoError(result, error);
        if (!result.isData()) {
            throw new DataspaceException(error + " Statement returned no data.");
        }
    }

    private void checkResultIsUpdateCount(Result result, String error) {
        checkResultNoError(result, error);
        if (!result.isUpdateCount()) {
            throw new DataspaceException(error + " Statement returned not update count.");
        }
    }

    /**
     * Also requires an exact count: createFlob's insert expects 1, and a 0 in adjustUsageCount
     * means no row had that id.
     */
    private void checkResultIsUpdateCount(Result result, int updateCount, String error) {
        checkResultIsUpdateCount(result, error);
        if (result.getUpdateCount() != updateCount) {
            throw new DataspaceException(error + " Statement update count is '" + result.getUpdateCount() + "' but expected '" + updateCount + "'.");
        }
    }

    /**
     * Converts registry data into a FlobInfo. A null charset falls back to the session's CCSID.
     * Autotag starts false, takes flobData's setting when present, and otherwise the datum's when
     * the datum is a FlobDataID. Size comes from the flob file through the store's flob manager
     * when the datum is a FlobDataID, and otherwise from the session data by filename; any failure
     * gives -1.
     */
    public static Object convertFlobDataToFlobInfo(Session session, Object datum, FlobDataID flobData) {
        FlobInfo flobInfo = new FlobInfo(flobData.getId());
        flobInfo.setFilename(flobData.getFilename());
        flobInfo.setLinked(flobData.getLinked());
        flobInfo.setManaged(flobData.isManaged());
        flobInfo.setLocation(flobData.getLocation());
        flobInfo.setUsageCount(flobData.getUsageCount());
        flobInfo.setValid(flobData.isValid());
        if (flobData.getCharset() != null) {
            flobInfo.setCharset(flobData.getCharset());
        } else {
            flobInfo.setCharset(session.getSessionCCSID().toString());
        }
        flobInfo.setAutotag(false);
        if (flobData.getAutotag() != null) {
            flobInfo.setAutotag(flobData.getAutotag());
        }
        if (datum instanceof FlobDataID) {
            if (flobData.getAutotag() == null && ((FlobDataID) datum).getAutotag() != null) {
                flobInfo.setAutotag(((FlobDataID) datum).getAutotag());
            }
            try {
                flobInfo.setSize(session.dataspaceStore.flobManager.getLength(flobData));
            } catch (Exception exception) {
                flobInfo.setSize(-1);
            }
        } else {
            try {
                flobInfo.setSize(session.sessionData.getFilelLength(flobData.getFilename()));
            } catch (Exception exception) {
                flobInfo.setSize(-1);
            }
        }
        return flobInfo;
    }

    /**
     * Writes the private isValid field through reflection so validateFlob can update an already
     * loaded object in place. If the static lookup failed, the field is null, and the resulting
     * exception is logged with the object left unchanged.
     */
    public static void setFlobDataValid(FlobDataID flobDataID, boolean isValid) {
        try {
            FlobDataIDIsValidField.setBoolean(flobDataID, isValid);
        } catch (Exception e) {
            Trace.logError(FlobManager.class, "Failed to set FlobDataID isValid: " + e.toString());
        }
    }
}
