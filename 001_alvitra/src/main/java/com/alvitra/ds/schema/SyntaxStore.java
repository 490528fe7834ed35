/*
 * Stores, reads and deletes textual entity definitions in the SDS.SYSLDEF table, keyed by
 * component type, component name, entity type and entity name. Public methods open a short-lived
 * session on the SYS dataspace through createSession, then delegate to a synchronized
 * package-level overload that takes a session. Each overload compiles its SQL once into a static
 * Statement field and reuses it, so setDataspaceStore must run before any public call, and unload
 * resets the store and the cached statements together. Inside a running statement the arguments go
 * through the session context; otherwise executeCompiledStatement is used. Writes are skipped
 * while a log is being replayed, and several methods do nothing or return null when SYSLDEF does
 * not yet exist.
 */
package com.alvitra.ds.schema;

import com.alvitra.Trace;
import com.alvitra.ds.AbstractDataspace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.lib.DataspaceDateTime;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.persist.TableDuplicatesResolver;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.collection.tspace.table.TableCollection;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.TimestampData;
import com.alvitra.lib.utils.Pair;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.utils.Utils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Persistent store of DDL syntax. Currently stored in SDS.SYSLDEF table.
 */
public class SyntaxStore {
    /**
     * Set by setDataspaceStore and read by createSession. While it is null, every public method
     * fails with a NullPointerException when it opens its session.
     */
    static DataspaceStore store = null;

    /**
     * Each field holds one query shape, compiled on first use by the matching method and shared by
     * all sessions afterwards. All methods that fill or run these fields are static synchronized,
     * so only one thread at a time compiles or executes them.
     */
    static Statement saveObjectDefinition = null;
    static Statement updateObjectDefinition = null;
    static Statement loadObjectDefinition = null;
    static Statement loadObjectTimestamps = null;
    static Statement deleteObjectDefinition = null;
    static Statement deleteObjectDefinitions = null;
    static Statement deleteObjectDefinitionsForSchema = null;
    static Statement listEntityNamesDefinition = null;

    // Set dataspace store when it is initialized
    public static void setDataspaceStore(DataspaceStore dataspaceStore) {
        store = dataspaceStore;
    }

    // Unload store when it is unloaded
    public static void unload() {
        // The cached statements are cleared together with the store because they were compiled
        // through sessions of that store. After a new setDataspaceStore, the next call of each
        // method compiles its statement again.
        store = null;
        saveObjectDefinition = null;
        updateObjectDefinition = null;
        loadObjectDefinition = null;
        loadObjectTimestamps = null;
        deleteObjectDefinition = null;
        deleteObjectDefinitions = null;
        deleteObjectDefinitionsForSchema = null;
        listEntityNamesDefinition = null;
    }

    /**
     * Inserts one definition row. Returns silently during log replay or when SYSLDEF is missing at
     * first compile. Otherwise it throws DataspaceException unless exactly one row was inserted.
     */
    static synchronized void saveSyntax(Session session, FabricComponent component, String type, String name, String def) {
        if (session.isProcessingRecoveryLog() || session.isProcessingLog()) {
            return;
        }
        // The SYSLDEF lookup happens only while the statement is uncompiled. Once compiled, later
        // calls skip it.
        if (saveObjectDefinition == null) {
            // check if SYSLDEF table exists and can process request
            Object syslToCheck = session.dataspaceStore.schemaManager.findSchemaObject("SYSLDEF", "SDS", 4);
            if (syslToCheck == null) {
                return;
            }
            // With sysldefHasTimestamps, all seven columns are filled by position, and CREATED and
            // MODIFIED get now(). Without it, only the five named columns are listed. The choice
            // is fixed when the statement is first compiled, so a later flag change has no effect
            // until unload.
            String sql = DataspaceStore.sysldefHasTimestamps ?
                    "insert into SDS.SYSLDEF " +
                    "  values (?, ?, ?, ?, ?, now(), now())" :
                    "insert into SDS.SYSLDEF (COMPONENT_TYPE,COMPONENT_NAME,ENTITY_TYPE,ENTITY_NAME,DEFINITION) " +
                    " values (?, ?, ?, ?, ?)";
            saveObjectDefinition = session.compileStatement(sql);
        }
        // Single quotes are doubled before storage, and loadSyntax undoes this. For example, it's
        // is stored as it''s and read back as it's. The value is bound as a parameter, so the
        // doubled form is what the table actually holds.
        def = def.replaceAll("'","''");
        Result result;
        // A statement counter above zero means the session is already executing a statement. The
        // arguments are then placed on the session context and the statement is executed directly.
        // In both branches the array order must match the placeholder order of the SQL.
        if (session.getCurrentStatementCounter() > 0) {
            session.sessionContext.setDynamicArguments(new Object[]{component.getType(), component.getName(), type, name, def});
            result = saveObjectDefinition.execute(session);
        } else {
            result = session.executeCompiledStatement(saveObjectDefinition,
                    new Object[]{component.getType(), component.getName(), type, name, def});
        }
        // The duplicate check runs before the result is inspected, so it also runs when the insert
        // failed.
        checkSysldefDuplicates(session, "saveSyntax");
        // Any update count other than 1 is treated as a failure, including 0.
        if (!result.isError() && result.getUpdateCount() == 1) {
            return;
        }
        String cause = result.getException() != null ? result.getException().getMessage() : "";
        String error = "Unable to store definition for '" + type + "." + name + "' object. " + cause;
        Trace.logError(SyntaxStore.class, error);
        throw new DataspaceException(error);
    }

    /**
     * Sets CREATED on exactly one existing row. Unlike the other writers, it looks up SYSLDEF and
     * compiles its UPDATE on every call instead of caching the statement.
     */
    static synchronized void updateCreatedAt(Session session, FabricComponent component, String type, String name, Timestamp created) {
        if (session.isProcessingRecoveryLog() || session.isProcessingLog()) {
            return;
        }

        // check if SYSLDEF table exists and can process request
        Object syslToCheck = session.dataspaceStore.schemaManager.findSchemaObject("SYSLDEF", "SDS", 4);
        if (syslToCheck == null) {
            return;
        }

        String sql = "update SDS.SYSLDEF " +
                " set CREATED=? where " +
                "COMPONENT_TYPE = ?" +
                " and COMPONENT_NAME = ?" +
                " and ENTITY_TYPE = ?" +
                " and ENTITY_NAME = ?";
        Statement updateCreatedAtDefinition = session.compileStatement(sql);

        Result result;
        if (session.getCurrentStatementCounter() > 0) {
            session.sessionContext.setDynamicArguments(new Object[]{created, component.getType(), component.getName(), type, name});
            result = updateCreatedAtDefinition.execute(session);
        } else {
            result = session.executeCompiledStatement(updateCreatedAtDefinition,
                    new Object[]{created, component.getType(), component.getName(), type, name});
        }
        checkSysldefDuplicates(session, "updateCreatedAt");
        if (!result.isError() && result.getUpdateCount() == 1) {
            return;
        }
        String cause = result.getException() != null ? result.getException().getMessage() : "";
        String error = "Unable to update CREATED timestamp for  '" + type + "." + name + "' object. " + cause;
        Trace.logError(SyntaxStore.class, error);
        throw new DataspaceException(error);
    }

    /**
     * try-with-resources closes the SYS session even when saveSyntax throws.
     */
    public static void saveSyntax(FabricComponent component, String type, String name, String def) {
        try (Session sysSession = createSession(component)) {
            saveSyntax(sysSession, component, type, name, def);
        }
    }

    /**
     * Replaces DEFINITION on exactly one existing row, and also sets MODIFIED to now() when
     * timestamps exist. Zero matching rows, as for an entity never saved, ends in
     * DataspaceException.
     */
    static synchronized void updateSyntax(Session session, FabricComponent component, String type, String name, String def) {
        if (session.isProcessingRecoveryLog() || session.isProcessingLog()) {
            return;
        }
        if (updateObjectDefinition == null) {
            // check if SYSLDEF table exists and can process request
            Object syslToCheck = session.dataspaceStore.schemaManager.findSchemaObject("SYSLDEF", "SDS", 4);
            if (syslToCheck == null) {
                return;
            }

            String sql = DataspaceStore.sysldefHasTimestamps ?
                    "update SDS.SYSLDEF " +
                            "  set DEFINITION = ?, MODIFIED=now() where " +
                            "COMPONENT_TYPE = ?" +
                            " and COMPONENT_NAME = ?" +
                            "    and ENTITY_TYPE = ?" +
                            " and ENTITY_NAME = ?" :
                    "update SDS.SYSLDEF " +
                            "  set DEFINITION = ? where " +
                            "COMPONENT_TYPE = ?" +
                            " and COMPONENT_NAME = ?" +
                            "    and ENTITY_TYPE = ?" +
                            " and ENTITY_NAME = ?";
            updateObjectDefinition = session.compileStatement(sql);
        }
        // Same quote doubling as in saveSyntax, so loadSyntax can reverse it.
        def = def.replaceAll("'","''");
        Result result;
        if (session.getCurrentStatementCounter() > 0) {
            session.sessionContext.setDynamicArguments(new Object[]{def, component.getType(), component.getName(), type, name});
            result = updateObjectDefinition.execute(session);
        } else {
            result = session.executeCompiledStatement(updateObjectDefinition,
                    new Object[]{def, component.getType(), component.getName(), type, name});
        }
        checkSysldefDuplicates(session, "update");
        if (!result.isError() && result.getUpdateCount() == 1) {
            return;
        }
        String cause = result.getException() != null ? result.getException().getMessage() : "";
        String error = "Unable to update definition for '" + type + "." + name + "' object. " + cause;
        Trace.logError(SyntaxStore.class, error);
        throw new DataspaceException(error);
    }

    /**
     * Asks TableDuplicatesResolver for rows in SYSLDEF's base table that repeat an index key,
     * ordered by MODIFIED. When any are found, it logs one warning with the counts, the keys, the
     * statement counter and the current SQL. This method itself only logs and changes nothing.
     */
    private static void checkSysldefDuplicates(Session session, String operation) {
        // Duplicates checking could throw an error if SYSLDEF table is not ready.
        try {
            TableDuplicatesResolver resolver = new TableDuplicatesResolver(session.dataspaceStore,
                    ((TableCollection) session.dataspaceStore.schemaManager
                            .findSchemaObject("SYSLDEF", "SDS", 4)).getBaseTable());
            TableDuplicatesResolver.TableDuplicates tableDuplicates = resolver.
                    findDuplicates(new TableDuplicatesResolver.OrderBy("MODIFIED", true));
            if (tableDuplicates.indexDuplicates.size() > 0) {
                // Worked count: if one index reports keys a and b, with a matching 2 rows and b
                // matching 3, duplicatesKeysCount is 2, duplicatesCount is 5 and duplicatesValues
                // is a,b. Keys of different indexes are joined with semicolons. The outer reduce
                // always has a value here, because the list was just found non-empty.
                Integer duplicatesKeysCount = tableDuplicates.indexDuplicates.stream().
                        map(d-> d.duplicateValues.keySet().size()).
                        reduce((i1,i2)->i1+i2).get();
                Integer duplicatesCount = tableDuplicates.indexDuplicates.stream().
                        map(d-> (Integer)d.duplicateValues.values().stream().map(v->v.size()).
                                reduce((i1,i2)->i1+i2).get()).
                        reduce((i1,i2)->i1+i2).get();
                String duplicatesValues = tableDuplicates.indexDuplicates.stream().
                        map(d-> (String)d.duplicateValues.keySet().stream().collect(Collectors.joining(","))).
                        collect(Collectors.joining(";"));
                // The SQL of the current statement is logged only when both a session context and
                // a current statement exist; otherwise null is logged.
                Trace.logError(SyntaxStore.class,
                        "WARNING: Duplicates in SYSLDEF table after {}. currentStatementCounter: {}," +
                                " duplicatesKeysCount: {}, duplicatesCount: {}, duplicatesValues: {}, currentStatement: {}",
                        operation, session.getCurrentStatementCounter(),
                        duplicatesKeysCount, duplicatesCount,
                        duplicatesValues,
                        (session.sessionContext != null &&
                                session.sessionContext.currentStatement != null) ?
                                        session.sessionContext.currentStatement.sql : null);
            }
        } catch (Error e) {
            // Throwables of type Error are logged as warnings here instead of being rethrown, so
            // they do not fail the save, update or delete that called the check.
            Trace.logError(SyntaxStore.class, "WARNING: failed to check SYSLDEF duplicates");
            Trace.logException(SyntaxStore.class, e, true);
        }
    }

    public static void updateSyntax(FabricComponent component, String type, String name, String def) {
        try (Session sysSession = createSession(component)) {
            updateSyntax(sysSession, component, type, name, def);
        }
    }

    /**
     * Returns the definition of the newest matching row, ordered by MODIFIED descending, with
     * doubled quotes undone. Returns null when SYSLDEF is absent at first compile or no row
     * matches, and throws on a query error. Unlike the writers, it also runs during log replay.
     */
    static synchronized String loadSyntax(Session session, FabricComponent component, String type, String name) {
        if (loadObjectDefinition == null) {
            // check if SYSLDEF table exists and can process request
            Object syslToCheck = session.dataspaceStore.schemaManager.findSchemaObject("SYSLDEF", "SDS", 4);
            if (syslToCheck == null) {
                return null;
            }

            loadObjectDefinition = session.compileStatement("select DEFINITION from SDS.SYSLDEF " +
                    "  where" +
                    " COMPONENT_TYPE = ?" +
                    " and COMPONENT_NAME = ?" +
                    "    and ENTITY_TYPE = ?" +
                    " and ENTITY_NAME = ?" +
                    " order by MODIFIED desc");
        }
        Result result;
        if (session.getCurrentStatementCounter() > 0) {
            session.sessionContext.setDynamicArguments(new Object[]{component.getType(), component.getName(), type, name});
            result = loadObjectDefinition.execute(session);
        } else {
            result = session.executeCompiledStatement(loadObjectDefinition,
                    new Object[]{component.getType(), component.getName(), type, name});
        }
        if (result.isError()) {
            String cause = result.getException() != null ? result.getException().getMessage() : "";
            String error = "Unable to load definition for '" + type + "." + name + "' object. " + cause;
            Trace.logError(SyntaxStore.class, error);
            throw new DataspaceException(error);
        }
        // first() both tests for a row and positions on it. The repeated call below positions on
        // the first row again before it is read.
        if (!result.isData() || !result.getNavigator().first()) {
            return null;
        }
        result.getNavigator().first();
        String def = result.getNavigator().getCurrent(0).toString();
        if (def != null) {
            def = def.replaceAll("''", "'");
        }
        return def;
    }

    public static String loadSyntax(FabricComponent component, String type, String name) {
        try (Session sysSession = createSession(component)) {
            return loadSyntax(sysSession, component, type, name);
        }
    }

    /**
     * Returns CREATED and MODIFIED of the newest matching row. Null comes back only when SYSLDEF
     * is absent at first compile. Missing timestamp columns, a query error and no match all give a
     * pair of nulls, and errors are logged rather than thrown. Without timestamp columns the
     * statement stays uncompiled, so the table lookup repeats on every call.
     */
    static synchronized Pair<Timestamp, Timestamp> loadObjectTimestamps(Session session, FabricComponent component,
                                                                        String type, String name) {
        if (loadObjectTimestamps == null) {
            // check if SYSLDEF table exists and can process request
            Object syslToCheck = session.dataspaceStore.schemaManager.findSchemaObject("SYSLDEF", "SDS", 4);
            if (syslToCheck == null) {
                return null;
            } else if (!DataspaceStore.sysldefHasTimestamps) {
                // no timestamp columns so return null timestamps
                return new Pair<Timestamp, Timestamp>(null, null);
            }

            loadObjectTimestamps = session.compileStatement("select CREATED, MODIFIED from SDS.SYSLDEF " +
                    "  where" +
                    " COMPONENT_TYPE = ?" +
                    " and COMPONENT_NAME = ?" +
                    "    and ENTITY_TYPE = ?" +
                    " and ENTITY_NAME = ?" +
                    " order by MODIFIED desc");
        }
        Result result;
        if (session.getCurrentStatementCounter() > 0) {
            session.sessionContext.setDynamicArguments(new Object[]{component.getType(), component.getName(), type, name});
            result = loadObjectTimestamps.execute(session);
        } else {
            result = session.executeCompiledStatement(loadObjectTimestamps,
                    new Object[]{component.getType(), component.getName(), type, name});
        }
        if (result.isError()) {
            String cause = result.getException() != null ? result.getException().getMessage() : "";
            String error = "Unable to load definition for '" + type + "." + name + "' object. " + cause;
            Trace.logError(SyntaxStore.class, error);
            // return empty pair instead of throwing
            return new Pair<Timestamp, Timestamp>(null, null);
        }
        if (!result.isData() || !result.getNavigator().first()) {
            return new Pair<Timestamp, Timestamp>(null, null);
        }

        result.getNavigator().first();
        TimestampData created = (TimestampData)result.getNavigator().getCurrent(0);
        TimestampData modified = (TimestampData)result.getNavigator().getCurrent(1);
        // A null column becomes 0 milliseconds. From here on, 0 stands for absent: it skips the
        // calendar conversion and produces a null Timestamp.
        long createdMillis = created != null ? created.getMilliseconds() : 0;
        long modifiedMillis = modified != null ? modified.getMilliseconds() : 0;
        // When the session carries a calendar, each non-zero value is converted with
        // DataspaceDateTime.convertMillisToCalendar before its Timestamp is built.
        if (session.getCalendar() != null) {
            if (createdMillis != 0) {
                createdMillis = DataspaceDateTime.
                        convertMillisToCalendar(session.getCalendar(), createdMillis);
            }
            if (modifiedMillis != 0) {
                modifiedMillis = DataspaceDateTime.
                        convertMillisToCalendar(session.getCalendar(), modifiedMillis);
            }
        }

        Timestamp createdTimestamp = (createdMillis != 0) ? new Timestamp(createdMillis) : null;
        Timestamp modifiedTimestamp = (modifiedMillis != 0) ? new Timestamp(modifiedMillis) : null;
        // copy nanos
        if (created != null) {
            createdTimestamp.setNanos(created.getNanos());
        }
        if (modified != null) {
            modifiedTimestamp.setNanos(modified.getNanos());
        }

        return new Pair<Timestamp, Timestamp>(createdTimestamp, modifiedTimestamp);
    }

    /**
     * Deletes the row of one entity. Matching no row is not an error; only a failed statement
     * throws. This path does not look up SYSLDEF before compiling.
     */
    static synchronized void deleteSyntax(Session session, FabricComponent component, String type, String name) {
        if (session.isProcessingRecoveryLog() || session.isProcessingLog()) {
            return;
        }
        if (deleteObjectDefinition == null) {
            deleteObjectDefinition = session.compileStatement("delete from SDS.SYSLDEF " +
                    "  where" +
                    " COMPONENT_TYPE = ?" +
                    " and COMPONENT_NAME = ?" +
                    "   and ENTITY_TYPE = ?" +
                    " and ENTITY_NAME = ? ");
        }
        Object[] arguments = {component.getType(), component.getName(), type, name};
        Result result;
        if (session.getCurrentStatementCounter() > 0) {
            session.sessionContext.setDynamicArguments(arguments);
            result = deleteObjectDefinition.execute(session);
        } else {
            result = session.executeCompiledStatement(deleteObjectDefinition, arguments);
        }
        if (result.isError()) {
            String cause = result.getException() != null ? result.getException().getMessage() : "";
            String error = "Unable to delete definition for '" + type + "." + name + "' object. " + cause;
            Trace.logError(SyntaxStore.class, error);
            throw new DataspaceException(error);
        }
    }

    /**
     * Deletes every entity of the given type under the component, with the same error rule as
     * deleteSyntax.
     */
    static synchronized void deleteSyntaxes(Session session, FabricComponent component, String type) {
        if (session.isProcessingRecoveryLog() || session.isProcessingLog()) {
            return;
        }
        if (deleteObjectDefinitions == null) {
            deleteObjectDefinitions = session.compileStatement("delete from SDS.SYSLDEF " +
                    "  where" +
                    " COMPONENT_TYPE = ?" +
                    " and COMPONENT_NAME = ?" +
                    "   and ENTITY_TYPE = ?");
        }
        Object[] arguments = {component.getType(), component.getName(), type};
        Result result;
        if (session.getCurrentStatementCounter() > 0) {
            session.sessionContext.setDynamicArguments(arguments);
            result = deleteObjectDefinitions.execute(session);
        } else {
            result = session.executeCompiledStatement(deleteObjectDefinitions, arguments);
        }
        if (result.isError()) {
            String cause = result.getException() != null ? result.getException().getMessage() : "";
            String error = "Unable to delete definitions for " + component.getType() +
                    "." + component.getName() + "." + type + ". " + cause;
            Trace.logError(SyntaxStore.class, error);
            throw new DataspaceException(error);
        }
    }

    /**
     * Deletes all rows of the component. If the caller's session is not admin, the statement is
     * compiled in a separate SYS session through compileAsAdmin. Duplicates are checked before the
     * result is inspected.
     */
    static synchronized void deleteSyntaxes(Session session, FabricComponent component) {
        if (session.isProcessingRecoveryLog() || session.isProcessingLog()) {
            return;
        }
        deleteObjectDefinitionsForSchema = compileAsAdmin(session, component, deleteObjectDefinitionsForSchema,
                "delete from SDS.SYSLDEF " +
                        "  where" +
                        " COMPONENT_TYPE = ?" +
                        " and COMPONENT_NAME = ?");
        Object[] arguments = {component.getType(), component.getName()};
        Result result;
        if (session.getCurrentStatementCounter() > 0) {
            session.sessionContext.setDynamicArguments(arguments);
            result = deleteObjectDefinitionsForSchema.execute(session);
        } else {
            result = session.executeCompiledStatement(deleteObjectDefinitionsForSchema, arguments);
        }
        checkSysldefDuplicates(session, "delete");
        if (result.isError()) {
            // The message comes from Utils.formatExceptionWithUnrepeatedCauses instead of
            // getMessage alone.
            String cause = result.getException() != null ? Utils.formatExceptionWithUnrepeatedCauses(result.getException()) : "";
            String error = "Unable to delete definitions for schema " + component.getType() + "." + component.getName() + ". " + cause;
            Trace.logError(SyntaxStore.class, error);
            throw new DataspaceException(error);
        }
    }

    /**
     * The scope depends on which arguments are null. A name deletes one entity, a null name with a
     * type deletes all entities of that type, and both null delete every row of the component. A
     * non-null name with a null type still takes the single-entity path, with the type passed as
     * is.
     */
    public static void deleteSyntax(FabricComponent component, String type, String name) {
        try (Session sysSession = createSession(component)) {
            if (name != null) {
                deleteSyntax(sysSession, component, type, name);
            } else if (type != null) {
                deleteSyntaxes(sysSession, component, type);
            } else {
                deleteSyntaxes(sysSession, component);
            }
        }
    }

    /**
     * Returns the entity names of one type under the component, in the order the query returns
     * them, or an empty list when none match. A query error throws. No SYSLDEF lookup is done
     * before compiling.
     */
    static synchronized List<String> listEntityNames(Session session, FabricComponent component, String type) {
        if (listEntityNamesDefinition == null) {
            listEntityNamesDefinition = session.compileStatement("select ENTITY_NAME from SDS.SYSLDEF " +
                    "  where" +
                    " COMPONENT_TYPE = ?" +
                    " and COMPONENT_NAME = ?" +
                    "   and ENTITY_TYPE = ?");
        }
        Result result;
        if (session.getCurrentStatementCounter() > 0) {
            session.sessionContext.setDynamicArguments(new Object[]{component.getType(), component.getName(), type});
            result = listEntityNamesDefinition.execute(session);
        } else {
            result = session.executeCompiledStatement(listEntityNamesDefinition, new Object[]{component.getType(), component.getName(), type});
        }
        if (result.isError()) {
            String cause = result.getException() != null ? result.getException().getMessage() : "";
            String error = "Unable to get entity names definition for " + component.getType() + "." + component.getName() + "." + type + " object. " + cause;
            Trace.logError(SyntaxStore.class, error);
            throw new DataspaceException(error);
        }
        List<String> names = new ArrayList<>();
        // Rows are read with next() from the start, so each matching row adds one name, and
        // duplicate rows add duplicate names.
        while (result.navigator.next()) {
            names.add((String) result.navigator.getCurrent()[0]);
        }
        return names;
    }

    public static List<String> listEntityNames(FabricComponent component, String type) {
        try (Session sysSession = createSession(component)) {
            return listEntityNames(sysSession, component, type);
        }
    }

    /**
     * Opens a session on the schema named SYS, found through the store set by setDataspaceStore.
     * The caller owns the returned session and must close it, which the public methods do with
     * try-with-resources.
     */
    private static Session createSession(FabricComponent component) {
        AbstractDataspace dataspace = (AbstractDataspace) store.schemaManager.findSchema("SYS");
        if (dataspace != null) {
            return dataspace.createSession();
        } else {
            throw new DataspaceException("Dataspace 'SYS' not found.");
        }
    }

    /**
     * Compiles sql only when statement is null, and otherwise returns it unchanged, so the caller
     * must store the result back into its cache field. A non-admin caller gets a temporary SYS
     * session, which is closed in finally even if compilation throws. The caller's own session is
     * never closed here.
     */
    private static Statement compileAsAdmin(Session session, FabricComponent component,
                                            Statement statement, String sql) {
        if (statement == null) {
            Session compileSession = session;
            if (!session.isAdmin()) {
                compileSession = createSession(component);
            }
            try {
                statement = compileSession.compileStatement(sql);
            } finally {
                if (compileSession != session) {
                    compileSession.close();
                }
            }
        }
        return statement;
    }
}
