package com.alvitra.ds.parser.statement;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.SqlInvariants;
import org.hsqldb.lib.HsqlArrayList;
import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.parser.ParserCommand;
import com.alvitra.ds.parser.ParserDDL;
import com.alvitra.ds.parser.Scanner;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.persist.LogRecordType;
import com.alvitra.ds.persist.fulltext.DocumentIndex;
import com.alvitra.ds.persist.fulltext.FullTextIndex;
import com.alvitra.ds.persist.fulltext.IndexColumn;
import com.alvitra.ds.replication.AbstractReplicationEntity;
import com.alvitra.ds.replication.ReplicationTarget;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.DataspaceSchema;
import com.alvitra.ds.schema.RplSchemaObject;
import com.alvitra.ds.schema.SchemaManager;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.collection.cspace.CSpace;
import com.alvitra.ds.schema.collection.cspace.definitions.KGraphInstanceSchemaObject;
import com.alvitra.ds.schema.collection.cspace.instances.KNode;
import com.alvitra.ds.schema.collection.cspace.tables.CSpaceSysTablesManager;
import com.alvitra.ds.schema.constraint.Constraint;
import com.alvitra.ds.schema.event.Actor;
import com.alvitra.ds.schema.job.JobObject;
import com.alvitra.ds.schema.procedure.RoutineSchema;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.schema.sequence.NumberSequence;
import com.alvitra.ds.schema.server.ServerObject;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.schema.table.TableWorks;
import com.alvitra.ds.schema.table.View;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.trigger.ReplicationEventTrigger;
import com.alvitra.ds.trigger.ReplicationModifyTrigger;
import com.alvitra.ds.trigger.ReplicationValidateTrigger;
import com.alvitra.ds.trigger.TriggerDef;
import com.alvitra.ds.trigger.WindowTriggerDefSQL;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.lib.concurrent.ThreadPoolType;
import com.alvitra.sef.enums.EventScope;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A statement that changes the schema of a dataspace: it creates, alters or drops an object,
 * registers it with the schema manager, stores the definition of the objects that are compiled
 * again from it (routines, actors, triggers) and is written to the log.
 *
 * The arguments by type:
 * <ul>
 * <li>CREATE DATASPACE (64): { DataspaceSchema made by the parser, Boolean ifNotExists,
 * String[] schema elements (the CREATE statements written after it) or none }</li>
 * <li>DROP DATASPACE (31): { ObjectName, Boolean cascade, Boolean ifExists }</li>
 * <li>CREATE TABLE (77), also for a collection: { Table or Collection, constraint definitions
 * (HsqlArrayList, null or empty when already applied), Boolean ifNotExists }; the parser has
 * compiled the object</li>
 * <li>CREATE VIEW (84), CREATE SEQUENCE (133): { View or NumberSequence, Boolean ifNotExists }</li>
 * <li>CREATE INDEX (1073): { Table, int[] columns, ObjectName index, Boolean unique }; for
 * CREATE TEXT INDEX: { ObjectName index, Map of Table to its List of IndexColumn (empty for all
 * its text columns), Boolean ifNotExists }</li>
 * <li>CREATE (83) of the engine's other objects (timers, servers, jobs, reference links, facets,
 * aspects, KNode, KLink and KGraph types): { object, Boolean ifNotExists }; REDEFINE KGRAPH
 * (60): { KGraphTypeSchemaObject, unused }</li>
 * <li>DROP (30 routine, 32 table or collection, 34 trigger, 36 view, 135 sequence, 1077 index
 * and the other DROP types of schema objects): { ObjectName, Boolean cascade, Boolean ifExists }</li>
 * <li>CREATE FUNCTION or PROCEDURE (14): { RplScript, Boolean ifNotExists }</li>
 * <li>ALTER ROUTINE (17): { RplScript, a changed copy of the routine }</li>
 * <li>CREATE (3154) and ALTER (3155) ACTOR: { Actor, event set type, entries, scope, routine,
 * exec statement, arguments, event queues, window type, window size, time unit, worker pool
 * type, worker pool size, notify threshold, Boolean ifNotExists, consumer depth }</li>
 * <li>CREATE (3022) and ALTER (3026) EVENT TRIGGER: { trigger, other trigger name, Boolean
 * ifNotExists, Integer order }</li>
 * <li>CREATE (3141) and ALTER (3299) WINDOW TRIGGER: { trigger, unused, Boolean ifNotExists,
 * Integer order }</li>
 * <li>CREATE and ALTER of the replication event (3213, 3214), validate (3245, 3246) and modify
 * (3250, 3251) triggers: { trigger, Boolean ifNotExists }; the replica is the write name</li>
 * <li>CREATE KGRAPH (3334): { KGraphInstanceSchemaObject, Boolean ifNotExists }</li>
 * <li>KGRAPH ... LINK (3338): { kgraph, subject node type, subject key, subject node, object
 * node type, object key, object node, link type, link facets }</li>
 * <li>KGRAPH ... NODE (3342): { kgraph, node type, key, node, facets }</li>
 * </ul>
 */
public class StatementSchema extends Statement {

    public Object[] arguments = new Object[]{};

    /** The object the statement created, altered or dropped, for the log record. */
    NameManager.ObjectName logRecordName;

    public StatementSchema(String sql, int type, Object[] args) {
        this(sql, type, args, null, null);
    }

    public StatementSchema(String sql, int type, Object[] args,
                           NameManager.ObjectName[] readNames,
                           NameManager.ObjectName[] writeNames) {

        super(type);

        this.sql = sql;

        if (args != null) {
            arguments = args;
        }

        if (readNames != null) {
            readTableNames = readNames;
        }

        if (writeNames != null) {
            writeTableNames = writeNames;
        }

        isTransactionStatement = true;

        switch (type) {

            case StatementTypes.KGRAPH_LINK :
            case StatementTypes.KGRAPH_NODE :
                group    = StatementTypes.X_SQL_DATA_CHANGE;
                isLogged = false;
                break;

            case StatementTypes.ALTER_TYPE :
            case StatementTypes.ALTER_SEQUENCE :
            case StatementTypes.ALTER_ROUTINE :
            case StatementTypes.ALTER_ACTOR :
            case StatementTypes.ALTER_EVENT_TRIGGER :
            case StatementTypes.ALTER_WINDOW_TRIGGER :
            case StatementTypes.ALTER_REPLICATION_EVENT_TRIGGER :
            case StatementTypes.ALTER_REPLICATION_VALIDATE_TRIGGER :
            case StatementTypes.ALTER_REPLICATION_MODIFY_TRIGGER :
            case StatementTypes.DROP_ROUTINE :
            case StatementTypes.DROP_TABLE :
            case StatementTypes.DROP_TRIGGER :
            case StatementTypes.DROP_VIEW :
            case StatementTypes.DROP_SEQUENCE :
            case StatementTypes.DROP_INDEX :
            case StatementTypes.DROP_SCHEMA :
            case StatementTypes.DROP_TYPE :
            case StatementTypes.DROP_DOMAIN :
            case StatementTypes.DROP_CONSTRAINT :
                group = StatementTypes.X_SQL_SCHEMA_MANIPULATION;
                break;

            case StatementTypes.CREATE_SCHEMA :
            case StatementTypes.CREATE_TABLE :
            case StatementTypes.CREATE_VIEW :
            case StatementTypes.CREATE_SEQUENCE :
            case StatementTypes.CREATE_INDEX :
            case StatementTypes.CREATE_TYPE :
            case StatementTypes.CREATE_ROUTINE :
            case StatementTypes.CREATE_ACTOR :
            case StatementTypes.CREATE_EVENT_TRIGGER :
            case StatementTypes.CREATE_WINDOW_TRIGGER :
            case StatementTypes.CREATE_REPLICATION_EVENT_TRIGGER :
            case StatementTypes.CREATE_REPLICATION_VALIDATE_TRIGGER :
            case StatementTypes.CREATE_REPLICATION_MODIFY_TRIGGER :
            case StatementTypes.CREATE_KGRAPH_INSTANCE :
                group = StatementTypes.X_SQL_SCHEMA_DEFINITION;
                break;

            default :
                throw com.alvitra.ds.error.Error.runtimeError(201, "StatementSchema");
        }
    }

    /**
     * Runs the statement and, when it is logged, writes it to the log of the dataspace. A
     * failed statement is not logged.
     */
    @Override
    public Result execute(Session session) {

        Result result;

        try {
            result = getResult(session);
        } catch (Throwable t) {
            result = Result.newErrorResult(t, sql);
        }

        if (result.isError()) {
            return result;
        }

        try {
            if (isLogged) {
                session.dataspaceStore.dataspaceLogger.writeOtherStatement(session,
                        getLogRecordType(), sql, logRecordName);
            }
        } catch (Throwable e) {
            return Result.newErrorResult(e, sql);
        }

        // the elements of a new dataspace follow it in the log, each logged by itself
        if (type == StatementTypes.CREATE_SCHEMA && logRecordName != null
                && arguments.length > 2) {
            return executeSchemaElements(session, (String[]) arguments[2]);
        }

        return result;
    }

    private LogRecordType getLogRecordType() {

        switch (group) {

            case StatementTypes.X_SQL_SCHEMA_DEFINITION :
                return LogRecordType.CREATE;

            default :
                switch (type) {

                    case StatementTypes.DROP_ROUTINE :
                    case StatementTypes.DROP_TABLE :
                    case StatementTypes.DROP_TRIGGER :
                    case StatementTypes.DROP_VIEW :
                    case StatementTypes.DROP_SEQUENCE :
                    case StatementTypes.DROP_INDEX :
                    case StatementTypes.DROP_SCHEMA :
                    case StatementTypes.DROP_TYPE :
                    case StatementTypes.DROP_DOMAIN :
                    case StatementTypes.DROP_CONSTRAINT :
                        return LogRecordType.DROP_OBJECT;

                    default :
                        return LogRecordType.OTHER;
                }
        }
    }

    Result getResult(Session session) {

        if (isExplain) {
            return Result.newSingleColumnStringResult("OPERATION", describe(session));
        }

        if (group != StatementTypes.X_SQL_DATA_CHANGE) {
            session.checkDDLWrite();
        }

        switch (type) {

            case StatementTypes.CREATE_SCHEMA :
                return createDataspace(session);

            case StatementTypes.DROP_SCHEMA :
                return dropDataspace(session, (NameManager.ObjectName) arguments[0],
                                     isTrue(arguments[1]), isTrue(arguments[2]));

            case StatementTypes.CREATE_TABLE :
                return createTable(session);

            case StatementTypes.ALTER_SEQUENCE :
                ((NumberSequence) arguments[0]).reset(((Number) arguments[1]).longValue());

                return Result.updateZeroResult;

            case StatementTypes.CREATE_VIEW :
            case StatementTypes.CREATE_SEQUENCE :
                return createObject(session, (SchemaObject) arguments[0],
                                    isTrue(arguments[1]));

            case StatementTypes.CREATE_INDEX :
                if (arguments[0] instanceof NameManager.ObjectName) {
                    return createTextIndex(session);
                }

                return createIndex(session);

            case StatementTypes.CREATE_TYPE :
                return createObject(session, (SchemaObject) arguments[0],
                                    isTrue(arguments[1]));

            case StatementTypes.ALTER_TYPE :
                return redefineObject(session, (SchemaObject) arguments[0]);

            case StatementTypes.DROP_ROUTINE :
            case StatementTypes.DROP_TABLE :
            case StatementTypes.DROP_TRIGGER :
            case StatementTypes.DROP_VIEW :
            case StatementTypes.DROP_SEQUENCE :
            case StatementTypes.DROP_INDEX :
            case StatementTypes.DROP_TYPE :
            case StatementTypes.DROP_DOMAIN :
            case StatementTypes.DROP_CONSTRAINT :
                return dropObject(session, (NameManager.ObjectName) arguments[0],
                                  isTrue(arguments[1]), isTrue(arguments[2]));

            case StatementTypes.CREATE_ROUTINE :
                return createRoutine(session);

            case StatementTypes.ALTER_ROUTINE :
                return alterRoutine(session);

            case StatementTypes.CREATE_ACTOR :
            case StatementTypes.ALTER_ACTOR :
                return createOrAlterActor(session);

            case StatementTypes.CREATE_EVENT_TRIGGER :
            case StatementTypes.ALTER_EVENT_TRIGGER :
            case StatementTypes.CREATE_WINDOW_TRIGGER :
            case StatementTypes.ALTER_WINDOW_TRIGGER :
                return createOrAlterTableTrigger(session);

            case StatementTypes.CREATE_REPLICATION_EVENT_TRIGGER :
            case StatementTypes.ALTER_REPLICATION_EVENT_TRIGGER :
            case StatementTypes.CREATE_REPLICATION_VALIDATE_TRIGGER :
            case StatementTypes.ALTER_REPLICATION_VALIDATE_TRIGGER :
            case StatementTypes.CREATE_REPLICATION_MODIFY_TRIGGER :
            case StatementTypes.ALTER_REPLICATION_MODIFY_TRIGGER :
                return createOrAlterReplicationTrigger(session);

            case StatementTypes.CREATE_KGRAPH_INSTANCE :
                return createKGraph(session);

            case StatementTypes.KGRAPH_LINK :
                return linkKNodes(session);

            case StatementTypes.KGRAPH_NODE :
                return putKNode(session);

            default :
                throw com.alvitra.ds.error.Error.runtimeError(201, "StatementSchema");
        }
    }

    /**
     * Checks that the user of the session may change the objects of the dataspace. The log and
     * the recovery log are replayed without the check.
     */
    public static void checkSchemaUpdateAuthorisation(Session session,
            NameManager.ObjectName schema) {

        if (session.isProcessingLog() || session.isProcessingRecoveryLog()) {
            return;
        }

        session.getGrantee().checkSchemaUpdateOrGrantRights(schema.name);
    }

    private static boolean isTrue(Object value) {
        return value instanceof Boolean && ((Boolean) value).booleanValue();
    }

    /**
     * Whether the changes of data that go with a schema change (stored definitions, rows of
     * system tables) are made: not while the log is replayed, which holds those changes
     * itself.
     */
    private static boolean isDataChangeDone(Session session) {
        return !session.isProcessingLog() && !session.isProcessingRecoveryLog();
    }

    /**
     * Returns whether an object of the name exists: when it does, IF NOT EXISTS makes the
     * statement do nothing, otherwise it fails.
     */
    private static boolean checkExists(SchemaManager schemaManager, NameManager.ObjectName name,
                                       boolean ifNotExists) {

        if (schemaManager.findSchemaObject(name) == null) {
            return false;
        }

        if (ifNotExists) {
            return true;
        }

        throw com.alvitra.ds.error.Error.error(5504, name.statementName);
    }

    //------------------------------------------------------------------------------------------
    //  dataspaces
    //------------------------------------------------------------------------------------------

    /**
     * Adds a dataspace the parser has made with its type, owner, event scope and state. The
     * store starts and opens it.
     */
    private Result createDataspace(Session session) {

        DataspaceSchema dataspace     = (DataspaceSchema) arguments[0];
        boolean         ifNotExists   = arguments.length > 1 && isTrue(arguments[1]);
        SchemaManager   schemaManager = session.dataspaceStore.schemaManager;

        if (!session.isProcessingLog() && !session.isProcessingRecoveryLog()) {
            session.checkAdmin();
        }

        if (schemaManager.findSchema(dataspace.getObjectName().name) != null) {
            if (ifNotExists) {
                return Result.updateZeroResult;
            }

            throw com.alvitra.ds.error.Error.error(5504, dataspace.getObjectName().statementName);
        }

        schemaManager.addSchema(dataspace);

        // a started dataspace is a component at once: the objects made in it after it, also
        // when the log is read, bind their events to it (the store keeps the LOBs' dataspaces)
        if (dataspace.isStarted()
                && !SqlInvariants.isLobsSchemaName(dataspace.getObjectName().name)) {
            dataspace.init(session);
        }

        logRecordName = dataspace.getObjectName();

        return Result.updateZeroResult;
    }

    /**
     * Compiles and runs the statements written after CREATE DATASPACE, one after the other, in
     * the new dataspace as the current one and as a schema definition, so that they may create
     * objects of the new dataspace only. The first that fails ends the statement.
     */
    private Result executeSchemaElements(Session session, String[] elements) {

        ParserCommand          outerParser    = session.parser;
        NameManager.ObjectName outerDataspace = session.getCurrentDataspaceName();

        session.setCurrentDataspaceName(logRecordName);

        try {
            for (int i = 0; i < elements.length; i++) {
                session.parser = new ParserCommand(session, new Scanner(elements[i]));
                session.parser.isSchemaDefinition = true;

                Statement cs     = session.parser.compileStatement(0);
                Result    result = session.executeCompiledStatement(cs, new Object[0]);

                if (result.isError()) {
                    return result;
                }
            }
        } catch (Throwable t) {
            return Result.newErrorResult(t, sql);
        } finally {
            session.parser = outerParser;

            session.setCurrentDataspaceName(outerDataspace);
        }

        return Result.updateZeroResult;
    }

    /**
     * Removes a dataspace; without CASCADE only one that holds no collections, routines or
     * actors.
     */
    private Result dropDataspace(Session session, NameManager.ObjectName name, boolean cascade,
                                 boolean ifExists) {

        SchemaManager   schemaManager = session.dataspaceStore.schemaManager;
        DataspaceSchema dataspace     = schemaManager.findSchema(name.name);

        if (dataspace == null) {
            if (ifExists) {
                return Result.updateZeroResult;
            }

            throw com.alvitra.ds.error.Error.error(4850, name.statementName);
        }

        checkSchemaUpdateAuthorisation(session, dataspace.getObjectName());

        if (!cascade) {
            int[] types = { SchemaObject.COLLECTION, SchemaObject.FUNCTION,
                            SchemaObject.PROCEDURE, SchemaObject.ACTOR };

            for (int i = 0; i < types.length; i++) {
                if (schemaManager.dataspaceObjectIterator(name.name, types[i]).hasNext()) {
                    throw com.alvitra.ds.error.Error.error(5502, name.statementName);
                }
            }
        }

        schemaManager.removeSchema(name.name);

        logRecordName = name;

        return Result.updateZeroResult;
    }

    //------------------------------------------------------------------------------------------
    //  tables, views, sequences, indexes
    //------------------------------------------------------------------------------------------

    private Result createTable(Session session) {

        SchemaObject   object        = (SchemaObject) arguments[0];
        SchemaManager  schemaManager = session.dataspaceStore.schemaManager;
        boolean        ifNotExists   = arguments.length > 2 && isTrue(arguments[2]);
        Table          table         = object instanceof Collection
                                       ? ((Collection) object).getBaseTable()
                                       : (Table) object;

        checkSchemaUpdateAuthorisation(session, object.getSchemaName());

        if (checkExists(schemaManager, object.getObjectName(), ifNotExists)) {
            return Result.updateZeroResult;
        }

        HsqlArrayList foreignConstraints = new HsqlArrayList();

        if (arguments[1] instanceof HsqlArrayList
                && ((HsqlArrayList) arguments[1]).size() > 0) {
            table = ParserDDL.addTableConstraintDefinitions(session, table,
                    (HsqlArrayList) arguments[1], foreignConstraints, true);
        }

        // the parser leaves the new table or collection to be compiled here, with its constraints
        object.compile(session, null);
        schemaManager.addSchemaObject(object);

        if (foreignConstraints.size() > 0) {
            TableWorks tableWorks = new TableWorks(session, table);

            for (int i = 0; i < foreignConstraints.size(); i++) {
                tableWorks.addForeignKey((Constraint) foreignConstraints.get(i));
            }
        }

        if (object instanceof Collection) {
            ((Collection) object).compileInternalStatements(session);
            ((Collection) object).open(session);
        }

        schemaManager.setSchemaChangeTimestamp();

        logRecordName = object.getObjectName();

        return Result.updateZeroResult;
    }

    private Result createObject(Session session, SchemaObject object, boolean ifNotExists) {

        SchemaManager schemaManager = session.dataspaceStore.schemaManager;

        checkSchemaUpdateAuthorisation(session, object.getSchemaName());

        if (checkExists(schemaManager, object.getObjectName(), ifNotExists)) {
            return Result.updateZeroResult;
        }

        // a server binds its advisories and reads its type; a job checks its file server, which
        // is not started while the log is replayed or a dataspace is copied
        if (object instanceof View || object instanceof ServerObject
                || (object instanceof JobObject && isDataChangeDone(session)
                    && !session.isCreatingDataspaceLike)) {
            object.compile(session, null);
        }

        schemaManager.addSchemaObject(object);
        schemaManager.setSchemaChangeTimestamp();

        logRecordName = object.getObjectName();

        return Result.updateZeroResult;
    }

    /**
     * REDEFINE KGRAPH: the new definition takes the place of the one of the same name. The
     * objects that refer to it keep their references, which go by name.
     */
    private Result redefineObject(Session session, SchemaObject object) {

        SchemaManager schemaManager = session.dataspaceStore.schemaManager;

        checkSchemaUpdateAuthorisation(session, object.getSchemaName());

        schemaManager.removeSchemaObject(object.getObjectName());
        schemaManager.addSchemaObject(object);
        schemaManager.setSchemaChangeTimestamp();

        logRecordName = object.getObjectName();

        return Result.updateZeroResult;
    }

    private Result createIndex(Session session) {

        Table                  table  = (Table) arguments[0];
        int[]                  cols   = (int[]) arguments[1];
        NameManager.ObjectName name   = (NameManager.ObjectName) arguments[2];
        boolean                unique = isTrue(arguments[3]);

        checkSchemaUpdateAuthorisation(session, table.getSchemaName());
        session.dataspaceStore.schemaManager.checkSchemaObjectNotExists(name);

        new TableWorks(session, table).addIndex(cols, name, unique, null);
        session.dataspaceStore.schemaManager.setSchemaChangeTimestamp();

        logRecordName = table.getObjectName();

        return Result.updateZeroResult;
    }

    /**
     * Creates a full text index over the columns of its tables, kept in the store's files. A new
     * index takes in the rows the tables hold; one whose files exist, as when the log is
     * replayed, opens them.
     */
    @SuppressWarnings("unchecked")
    private Result createTextIndex(Session session) {

        NameManager.ObjectName        name          = (NameManager.ObjectName) arguments[0];
        Map<Table, List<IndexColumn>> columns       =
            (Map<Table, List<IndexColumn>>) arguments[1];
        SchemaManager                 schemaManager = session.dataspaceStore.schemaManager;

        checkSchemaUpdateAuthorisation(session, name.schema);

        if (checkExists(schemaManager, name, isTrue(arguments[2]))) {
            return Result.updateZeroResult;
        }

        FullTextIndex index = session.dataspaceStore.getFullTextManager().createIndex(session,
            name, columns, DocumentIndex.StoreType.PERSISTENT, false, -1, -1, false);

        schemaManager.addSchemaObject(index);
        schemaManager.setSchemaChangeTimestamp();

        logRecordName = name;

        return Result.updateZeroResult;
    }

    /**
     * Drops an object, after the object kind has taken its own steps: a running actor or
     * trigger stops, a collection closes and its stored state goes, a trigger leaves its table or
     * replica. Without CASCADE an object that other objects refer to cannot be dropped.
     */
    private Result dropObject(Session session, NameManager.ObjectName name, boolean cascade,
                              boolean ifExists) {

        SchemaManager schemaManager = session.dataspaceStore.schemaManager;
        SchemaObject  object        = schemaManager.findSchemaObject(name);

        if (object == null) {
            if (ifExists) {
                return Result.updateZeroResult;
            }

            throw com.alvitra.ds.error.Error.error(5501, name.statementName);
        }

        checkSchemaUpdateAuthorisation(session, object.getSchemaName());

        if (!cascade && !(object instanceof Table) && !(object instanceof Collection)) {
            OrderedHashSet references = schemaManager.getReferencesTo(name);

            if (!references.isEmpty()) {
                throw com.alvitra.ds.error.Error.error(5502, name.statementName);
            }
        }

        if (object instanceof Collection) {
            Collection collection = (Collection) object;

            collection.close();

            if (isDataChangeDone(session)) {
                collection.destroy(session);
            }

            schemaManager.dropTableOrView(session, collection.getBaseTable(), cascade, true);
        } else if (object instanceof Table) {
            schemaManager.dropTableOrView(session, (Table) object, cascade, false);
        } else {
            if (object instanceof Actor) {
                ((Actor) object).disable();
                ((Actor) object).dropTempStructures(session);
            } else if (object instanceof TriggerDef) {
                removeTrigger(session, (TriggerDef) object);
            } else if (object instanceof RoutineSchema) {
                RplScript[] routines = ((RoutineSchema) object).getSpecificRoutines();

                for (int i = 0; i < routines.length; i++) {
                    routines[i].close();

                    if (isDataChangeDone(session)) {
                        schemaManager.deleteObjectDefinition(session, routines[i]);
                    }
                }
            } else if (object instanceof KGraphInstanceSchemaObject) {
                if (isDataChangeDone(session)) {
                    getCSpaceTables(session, object).deleteKGraph(session, name.name);
                }
            } else if (object instanceof ServerObject) {
                ServerObject server = (ServerObject) object;

                server.checkBeforeDrop(session, cascade);

                if (server.isRunning()) {
                    server.stopServerWithoutStateUpdate(session);
                }

                server.destroy();

                if (isDataChangeDone(session)) {
                    session.dataspaceStore.getSysTablesManager().getSysServersManager()
                        .dropServerConfiguration(session, name);
                }
            } else if (object instanceof FullTextIndex) {
                session.dataspaceStore.getFullTextManager().dropIndex((FullTextIndex) object);
            }

            if (object instanceof RplSchemaObject && !(object instanceof RoutineSchema)
                    && isDataChangeDone(session)) {
                schemaManager.deleteObjectDefinition(session, object);
            }

            schemaManager.removeSchemaObject(name);
        }

        schemaManager.setSchemaChangeTimestamp();

        logRecordName = name;

        return Result.updateZeroResult;
    }

    //------------------------------------------------------------------------------------------
    //  routines
    //------------------------------------------------------------------------------------------

    private Result createRoutine(Session session) {

        RplScript     routine       = (RplScript) arguments[0];
        boolean       ifNotExists   = arguments.length > 1 && isTrue(arguments[1]);
        SchemaManager schemaManager = session.dataspaceStore.schemaManager;

        checkSchemaUpdateAuthorisation(session, routine.getSchemaName());

        if (ifNotExists && schemaManager.findSchemaObject(routine.getObjectName()) != null) {
            return Result.updateZeroResult;
        }

        routine.resolve(session);
        schemaManager.addSchemaObject(routine);

        if (isDataChangeDone(session)) {
            schemaManager.saveObjectDefinition(session, routine, sql);
        }

        if (routine.isEventCapable()) {
            routine.open(session);
        }

        schemaManager.setSchemaChangeTimestamp();

        logRecordName = routine.getObjectName();

        return Result.updateZeroResult;
    }

    /**
     * ALTER of a routine: the routine takes the body of its changed copy, and its event
     * producers are bound again.
     */
    private Result alterRoutine(Session session) {

        RplScript     altered       = (RplScript) arguments[0];
        SchemaManager schemaManager = session.dataspaceStore.schemaManager;
        RplScript     routine       =
            (RplScript) schemaManager.getSchemaObject(altered.getSpecificName());

        checkSchemaUpdateAuthorisation(session, routine.getSchemaName());

        routine.close();
        routine.setAsAlteredRoutine(altered);
        routine.resolveReferences(session);
        routine.open(session);
        schemaManager.replaceReferences(routine, routine);

        if (isDataChangeDone(session)) {
            schemaManager.saveObjectDefinition(session, routine, sql);
        }

        schemaManager.setSchemaChangeTimestamp();

        logRecordName = routine.getObjectName();

        return Result.updateZeroResult;
    }

    //------------------------------------------------------------------------------------------
    //  actors
    //------------------------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private Result createOrAlterActor(Session session) {

        Actor         actor         = (Actor) arguments[0];
        boolean       isAlter       = type == StatementTypes.ALTER_ACTOR;
        boolean       ifNotExists   = isTrue(arguments[14]);
        SchemaManager schemaManager = session.dataspaceStore.schemaManager;

        checkSchemaUpdateAuthorisation(session, actor.getSchemaName());

        if (!isAlter && checkExists(schemaManager, actor.getObjectName(), ifNotExists)) {
            return Result.updateZeroResult;
        }

        boolean wasEnabled = isAlter && actor.isEnabled();

        if (wasEnabled) {
            actor.disable();
        }

        actor.setEventSetType((Actor.EventSetType) arguments[1]);
        actor.setActorEntries((List<Actor.ActorEntry>) arguments[2]);
        actor.setEventScope((EventScope) arguments[3]);
        actor.setRoutine((RplScript) arguments[4]);
        actor.setStatement((StatementRplExec) arguments[5]);
        actor.setArguments((Expression[]) arguments[6]);

        if (arguments[7] != null) {
            actor.setEventQueues(
                (Map<String, com.alvitra.ds.schema.collection.qspace.equeue.EventQueueCollection>) arguments[7]);
        }

        actor.setWindow((Actor.WindowType) arguments[8], ((Long) arguments[9]).longValue(),
                        (TimeUnit) arguments[10]);
        actor.setParallelWorkers((ThreadPoolType) arguments[11],
                                 ((Integer) arguments[12]).intValue(),
                                 ((Integer) arguments[13]).intValue());
        actor.setMaxQueueDepth(((Integer) arguments[15]).intValue());

        if (!isAlter) {
            schemaManager.addSchemaObject(actor);
        } else {
            schemaManager.replaceReferences(actor, actor);
        }

        if (isDataChangeDone(session)) {
            schemaManager.saveObjectDefinition(session, actor, sql);
        }

        if (wasEnabled || actor.isAutoEnable()) {
            actor.enable(session);
        }

        schemaManager.setSchemaChangeTimestamp();

        logRecordName = actor.getObjectName();

        return Result.updateZeroResult;
    }

    //------------------------------------------------------------------------------------------
    //  triggers
    //------------------------------------------------------------------------------------------

    /**
     * Event triggers (of a collection, or of the materialize or persist event of the dataspace)
     * and window triggers. ALTER puts the new trigger in the place of the old one, which stops;
     * a trigger that was running, or that enables itself, starts.
     */
    private Result createOrAlterTableTrigger(Session session) {

        TriggerDef    td            = (TriggerDef) arguments[0];
        boolean       ifNotExists   = isTrue(arguments[2]);
        int           order         = arguments[3] == null ? 0
                                                           : ((Integer) arguments[3]).intValue();
        boolean       isAlter       = type == StatementTypes.ALTER_EVENT_TRIGGER
                                      || type == StatementTypes.ALTER_WINDOW_TRIGGER;
        SchemaManager schemaManager = session.dataspaceStore.schemaManager;
        boolean       wasEnabled    = false;

        checkSchemaUpdateAuthorisation(session, td.getSchemaName());

        if (isAlter) {
            TriggerDef old = (TriggerDef) schemaManager.findSchemaObject(td.getObjectName());

            if (old != null) {
                wasEnabled = old.isEnabled();

                if (order == 0) {
                    order = old.triggerOrder;
                }

                removeTrigger(session, old);
                schemaManager.removeSchemaObject(old.getObjectName());
            }
        } else if (checkExists(schemaManager, td.getObjectName(), ifNotExists)) {
            return Result.updateZeroResult;
        }

        Table table = td instanceof WindowTriggerDefSQL
                      ? ((WindowTriggerDefSQL) td).getCollection().getBaseTable()
                      : td.getTable();

        if (table != null) {
            table.addTrigger(session, td, (NameManager.ObjectName) arguments[1], order);
        }

        schemaManager.addSchemaObject(td);

        if (isDataChangeDone(session)) {
            schemaManager.saveObjectDefinition(session, td, sql);
        }

        if (wasEnabled || td.isAutoEnable()) {
            td.enable(session);
        }

        schemaManager.setSchemaChangeTimestamp();

        logRecordName = td.getObjectName();

        return Result.updateZeroResult;
    }

    /**
     * The triggers of a replication: event triggers belong to the replication entity, validate
     * and modify triggers to the replica.
     */
    private Result createOrAlterReplicationTrigger(Session session) {

        TriggerDef    td            = (TriggerDef) arguments[0];
        boolean       ifNotExists   = isTrue(arguments[1]);
        SchemaManager schemaManager = session.dataspaceStore.schemaManager;
        boolean       isAlter;
        boolean       wasEnabled    = false;

        switch (type) {

            case StatementTypes.ALTER_REPLICATION_EVENT_TRIGGER :
            case StatementTypes.ALTER_REPLICATION_VALIDATE_TRIGGER :
            case StatementTypes.ALTER_REPLICATION_MODIFY_TRIGGER :
                isAlter = true;
                break;

            default :
                isAlter = false;
                break;
        }

        checkSchemaUpdateAuthorisation(session, td.getSchemaName());

        if (isAlter) {
            TriggerDef old = (TriggerDef) schemaManager.findSchemaObject(td.getObjectName());

            if (old != null) {
                wasEnabled = old.isEnabled();

                removeTrigger(session, old);
                schemaManager.removeSchemaObject(old.getObjectName());
            }
        } else if (checkExists(schemaManager, td.getObjectName(), ifNotExists)) {
            return Result.updateZeroResult;
        }

        if (td instanceof ReplicationEventTrigger) {
            ((ReplicationEventTrigger) td).getReplicationEntity().addTrigger(
                (ReplicationEventTrigger) td);
        } else if (td instanceof ReplicationValidateTrigger) {
            ((ReplicationValidateTrigger) td).getReplicationTarget().addValidationTrigger(
                (ReplicationValidateTrigger) td);
        } else if (td instanceof ReplicationModifyTrigger) {
            ((ReplicationModifyTrigger) td).getReplicationTarget().setReplicationModifyTrigger(
                (ReplicationModifyTrigger) td);
        }

        schemaManager.addSchemaObject(td);

        if (isDataChangeDone(session)) {
            schemaManager.saveObjectDefinition(session, td, sql);
        }

        if (wasEnabled || td.isAutoEnable()) {
            td.enable(session);
        }

        schemaManager.setSchemaChangeTimestamp();

        logRecordName = td.getObjectName();

        return Result.updateZeroResult;
    }

    /**
     * Stops a trigger and takes it from its table, replication entity or replica.
     */
    private static void removeTrigger(Session session, TriggerDef td) {

        td.disable();

        if (td instanceof ReplicationEventTrigger) {
            AbstractReplicationEntity entity =
                ((ReplicationEventTrigger) td).getReplicationEntity();

            if (entity != null) {
                entity.removeTrigger((ReplicationEventTrigger) td);
            }
        } else if (td instanceof ReplicationValidateTrigger) {
            ((ReplicationValidateTrigger) td).getReplicationTarget().removeValidationTrigger(
                (ReplicationValidateTrigger) td);
        } else if (td instanceof ReplicationModifyTrigger) {
            ReplicationTarget target = ((ReplicationModifyTrigger) td).getReplicationTarget();

            if (target.getReplicationModifyTrigger() == td) {
                target.setReplicationModifyTrigger(null);
            }
        } else {
            Table table = td instanceof WindowTriggerDefSQL
                          ? ((WindowTriggerDefSQL) td).getCollection().getBaseTable()
                          : td.getTable();

            if (table != null) {
                table.removeTrigger(td);
            }
        }
    }

    //------------------------------------------------------------------------------------------
    //  KGraphs
    //------------------------------------------------------------------------------------------

    private static CSpaceSysTablesManager getCSpaceTables(Session session, SchemaObject object) {

        CSpace cspace = (CSpace) session.dataspaceStore.schemaManager.findSchema(
            object.getSchemaName().name);

        return cspace.getCSpaceSysTablesManager();
    }

    private Result createKGraph(Session session) {

        KGraphInstanceSchemaObject kgraph        = (KGraphInstanceSchemaObject) arguments[0];
        boolean                    ifNotExists   = isTrue(arguments[1]);
        SchemaManager              schemaManager = session.dataspaceStore.schemaManager;

        checkSchemaUpdateAuthorisation(session, kgraph.getSchemaName());

        if (checkExists(schemaManager, kgraph.getObjectName(), ifNotExists)) {
            return Result.updateZeroResult;
        }

        if (isDataChangeDone(session)) {
            getCSpaceTables(session, kgraph).getKGraphTableManager().createKGraph(session,
                    kgraph.getObjectName().name,
                    kgraph.getKgraphType().getObjectName().name, kgraph.getComment());
        }

        schemaManager.addSchemaObject(kgraph);
        schemaManager.setSchemaChangeTimestamp();

        logRecordName = kgraph.getObjectName();

        return Result.updateZeroResult;
    }

    /**
     * Links two nodes of a KGraph: the subject and the object are each given by their node type
     * and key, or as a KNode value.
     */
    @SuppressWarnings("unchecked")
    private Result linkKNodes(Session session) {

        KGraphInstanceSchemaObject kgraph = (KGraphInstanceSchemaObject) arguments[0];
        CSpaceSysTablesManager     tables = getCSpaceTables(session, kgraph);
        long graphId = tables.getKGraphTableManager().getKGraph(session,
            kgraph.getObjectName().name).getKGraphId();
        long subjectId = getKNodeId(session, tables, graphId, (SchemaObject) arguments[1],
                                    (Expression) arguments[2], (Expression) arguments[3]);
        long objectId = getKNodeId(session, tables, graphId, (SchemaObject) arguments[4],
                                   (Expression) arguments[5], (Expression) arguments[6]);
        SchemaObject        linkType = (SchemaObject) arguments[7];
        Map<String, Object> facets   = getFacets(session, (Expression) arguments[8]);

        tables.getKAssertionTableManager().createKAssertion(session, graphId, subjectId,
                objectId, linkType.getObjectName().name, facets);

        return Result.newUpdateCountResult(1);
    }

    private static long getKNodeId(Session session, CSpaceSysTablesManager tables, long graphId,
                                   SchemaObject nodeType, Expression keyExpression,
                                   Expression nodeExpression) {

        String typeName;
        String key;

        if (nodeType != null) {
            typeName = nodeType.getObjectName().name;
            key      = String.valueOf(keyExpression.getValue(session));
        } else {
            KNode node = getKNode(session, nodeExpression);

            typeName = node.getTypeName();
            key      = node.getSubjectKey();
        }

        long id = tables.getKNodeTableManager().getKNodeIdBySubjectKey(session, graphId, typeName,
                  key);

        if (id < 0) {
            throw new DataspaceException("KNode '" + typeName + ":" + key + "' doesn't exist.");
        }

        return id;
    }

    private static KNode getKNode(Session session, Expression nodeExpression) {

        Object value = OtherTypeWrapper.unwrap(nodeExpression.getValue(session));

        if (!(value instanceof KNode)) {
            throw new DataspaceException("Provided expression does not evaluate to KNode instance.");
        }

        return (KNode) value;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> getFacets(Session session, Expression expression) {

        if (expression == null) {
            return null;
        }

        Object value = OtherTypeWrapper.unwrap(expression.getValue(session));

        return (Map<String, Object>) value;
    }

    /**
     * Puts a node in a KGraph: a node of the type and key that exists gets the facets, else the
     * node is created.
     */
    private Result putKNode(Session session) {

        KGraphInstanceSchemaObject kgraph = (KGraphInstanceSchemaObject) arguments[0];
        CSpaceSysTablesManager     tables = getCSpaceTables(session, kgraph);
        long graphId = tables.getKGraphTableManager().getKGraph(session,
            kgraph.getObjectName().name).getKGraphId();
        SchemaObject        nodeType = (SchemaObject) arguments[1];
        String              typeName;
        String              key;
        Map<String, Object> facets;

        if (nodeType != null) {
            typeName = nodeType.getObjectName().name;
            key      = String.valueOf(((Expression) arguments[2]).getValue(session));
            facets   = getFacets(session, (Expression) arguments[4]);
        } else {
            KNode node = getKNode(session, (Expression) arguments[3]);

            typeName = node.getTypeName();
            key      = node.getSubjectKey();
            facets   = node.getFacets();
        }

        if (tables.getKNodeTableManager().getKNodeBySubjectKey(session, graphId, typeName, key)
                == null) {
            tables.getKNodeTableManager().createKNode(session, graphId, typeName, key, facets);
        } else {
            tables.getKNodeTableManager().updateKNode(session, graphId, typeName, key, facets);
        }

        return Result.newUpdateCountResult(1);
    }

    /**
     * A schema change commits the work before it and itself; the KGraph node and link changes
     * are data changes of the transaction.
     */
    @Override
    public boolean isAutoCommitStatement() {
        return group != StatementTypes.X_SQL_DATA_CHANGE;
    }

    @Override
    public String describe(Session session) {
        return sql;
    }
}
