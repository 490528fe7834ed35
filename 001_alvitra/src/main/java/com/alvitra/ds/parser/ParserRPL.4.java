package com.alvitra.ds.parser;
import com.alvitra.cli.ds.CollectionType;
import com.alvitra.ds.DataspaceCompleteException;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.core.CollectionWindowType;
import org.hsqldb.lib.HashMappedList;
import com.alvitra.ds.parser.completion.CollectionFilter;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.parser.expression.ExpressionValue;
import com.alvitra.ds.parser.statement.StatementRplExec;
import com.alvitra.ds.parser.statement.StatementSchema;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.replication.AbstractReplicationEntity;
import com.alvitra.ds.replication.ReplicationData;
import com.alvitra.ds.replication.ReplicationEntityName;
import com.alvitra.ds.replication.ReplicationSource;
import com.alvitra.ds.replication.ReplicationTarget;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.collection.qspace.equeue.EventQueueCollection;
import com.alvitra.ds.schema.collection.tspace.etable.EventTableCollection;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.state.DataspaceStateHolder;
import com.alvitra.ds.trigger.ReplicationEventTrigger;
import com.alvitra.ds.trigger.WindowTriggerDefSQL;
import com.alvitra.ds.types.CharacterType;
import com.alvitra.ds.types.NumberType;
import com.alvitra.ds.types.Type;
import com.alvitra.ds.types.Types;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.enums.EventScope;
import java.util.List;

public abstract class ParserRPL extends ParserDML {

    // Parses a replication trigger declared on a source collection or a replica entity
    // (after success, after fail or on rollback) and compiles its RPL body.
    final StatementSchema compileCreateAlterReplicationTrigger(boolean alter) {

        read();

        boolean ifNotExists = false;
        NameManager.ObjectName name;

        if (alter) {
            completeSchemaObject((object) -> (object instanceof ReplicationEventTrigger), 9);
            ReplicationEventTrigger td = (ReplicationEventTrigger) readSchemaObjectName(9);
            name = td.getObjectName();
        } else {
            ifNotExists = readIfNotExists(false);

            name = readNewSchemaObjectName(9, true);

            // IF NOT EXISTS is accepted before or after the name, and either position sets the
            // flag.
            ifNotExists = readIfNotExists(true) || ifNotExists;
        }

        checkThatRuntimeOperationIsNotInSDS(name, (alter ? "alter" : "create") + " replication trigger");

        String replicationEntityTitle;
        ReplicationEventTrigger.Type triggerType = null;
        AbstractReplicationEntity replicationEntity = null;
        int entityType;
        EventScope eventScope = EventScope.INHERITED;

        completeSimpleTree("on source", "on replica");

        readThisTokenOrComplete(194, true, true);

        Collection replicationCollection = null;
        completeSimpleTree("source", "replica");

        switch (token.tokenType) {

            case 513:

                read();

                entityType = 34;

                completeSchemaObject(null, entityType);
                // In completion mode, pending candidates end parsing here with
                // DataspaceCompleteException, so they are returned instead of an object name being
                // read.
                if ((getCompletions().size() > 0)) {
                    throw new DataspaceCompleteException();
                }

                replicationEntityTitle = token.tokenString;

                replicationCollection = (Collection) readSchemaObjectName(4);
                if (replicationCollection != null) {
                    replicationEntity = replicationCollection.getReplicationSource();
                }

                break;

            case 1081:

                read();

                entityType = 29;

                completeSchemaObject(null, entityType);
                if ((getCompletions().size() > 0)) {
                    throw new DataspaceCompleteException();
                }

                replicationEntityTitle = token.tokenString;

                replicationEntity = (AbstractReplicationEntity) readSchemaObjectName(29);
                // A replica entity without its own collection falls back to the collection named
                // by the target's entity name. Other entity kinds then leave replicationCollection
                // null.
                if (replicationEntity.getCollection() != null) {
                    replicationCollection = replicationEntity.getCollection();
                } else if (replicationEntity instanceof ReplicationTarget) {
                    ReplicationEntityName targetInfo = ((ReplicationTarget) replicationEntity).getTargetEntityName();
                    replicationCollection = store.schemaManager.getCollection(session, targetInfo.getCollectionName(), targetInfo.getDataspaceName());
                }

                break;
            default:
                throw unexpectedToken();
        }

        if (replicationEntity == null) {
            throw new DataspaceException("Specified replication entity '" + replicationEntityTitle + "' does not exist.");
        }

        if (entityType == 29) {
            completeSimpleTree("after success", "after fail");
        } else {
            completeSimpleTree("on rollback");
        }

        if (readIfThis(336)) {

            completeSimpleTree("success", "fail");

            switch (token.tokenType) {

                case 1040:

                    // Success and fail triggers are accepted only on the branch that set
                    // entityType 29. Rollback triggers are accepted only where entityType is 34.
                    if (entityType != 29)
                        throw new DataspaceException("Replication Fail Triggers can only be declared on SYNC Replica entities.");

                    triggerType = ReplicationEventTrigger.Type.FAIL;

                    break;

                case 1091:

                    if (entityType != 29)
                        throw new DataspaceException("Replication Success Triggers can only be declared on Replica entities.");

                    triggerType = ReplicationEventTrigger.Type.SUCCESS;

                    break;

                default:
                    throw unexpectedToken();
            }

        } else if (readIfThis(194)) {

            switch (token.tokenType) {

                case 241:

                    if (entityType != 34)
                        throw new DataspaceException("Replication Rollback Triggers can only be declared on Source entities.");

                    // The cast holds because entityType 34 is only reached through
                    // getReplicationSource(). Rollback triggers also require the source's
                    // rollbackOnFailure setting.
                    if (!((ReplicationSource) replicationEntity).getReplicationSourceSettings().rollbackOnFailure)
                        throw new DataspaceException("Rollback trigger is available only for a source with option \"rollback on failure\".");

                    triggerType = ReplicationEventTrigger.Type.ROLLBACK;

                    break;

                default:
                    throw unexpectedToken();
            }

        } else {
            throw unexpectedToken();
        }

        // The switches above only inspect the trigger-kind token, so it is consumed here.
        read();

        completeSimpleTree("event scope");

        // event scope
        if (token.tokenType == 586) {
            eventScope = readEventScope();
        }

        // The trigger defaults to the entity's schema. This must happen before the authorisation
        // check, so that the check sees the resolved schema.
        name.setSchemaIfNull(replicationEntity.getObjectName().schema);
        checkSchemaUpdateAuthorisation(name.schema);

        // The duplicate-name check applies only to create without IF NOT EXISTS.
        if (!alter && !ifNotExists)
            store.schemaManager.checkSchemaObjectNotExists(name);

        NameManager.ObjectName repDataName = null;
        NameManager.SimpleName oldRowName = null, newRowName = null;
        Table[] transitions = new Table[3];
        // These are fixed slots indexed by role: 0 is the old row, 1 the new row, 2 replica data,
        // 3 the operation and 4 the exception. Each rangePosition matches its index. A slot stays
        // null when its clause is absent or no collection was resolved.
        RangeVariable[] rangeVars = new RangeVariable[5];
        ColumnSchema typeVariable, insertEnumVariable, deleteEnumVariable, updateEnumVariable, truncateEnumVariable;

        // operation type and its constants
        typeVariable = new ColumnSchema(NameManager.newSystemObjectName("type", 10),
                new NumberType(-6, 1L, 0), true, false, null);
        insertEnumVariable = new ColumnSchema(NameManager.newSystemObjectName("INSERT", 10),
                new NumberType(-6, 1L, 0), true, false, null);
        deleteEnumVariable = new ColumnSchema(NameManager.newSystemObjectName("DELETE", 10),
                new NumberType(-6, 1L, 0), true, false, null);
        updateEnumVariable = new ColumnSchema(NameManager.newSystemObjectName("UPDATE", 10),
                new NumberType(-6, 1L, 0), true, false, null);
        truncateEnumVariable = new ColumnSchema(NameManager.newSystemObjectName("TRUNCATE", 10),
                new NumberType(-6, 1L, 0), true, false, null);
        HashMappedList operationFields = new HashMappedList();
        operationFields.add("type", typeVariable);
        operationFields.add("INSERT", insertEnumVariable);
        operationFields.add("DELETE", deleteEnumVariable);
        operationFields.add("UPDATE", updateEnumVariable);
        operationFields.add("TRUNCATE", truncateEnumVariable);
        RangeVariable operationRange = new RangeVariable(operationFields, NameManager.getSimpleName("operation", false), false,
                2);
        // The operation variable is always present, whatever clauses follow. It exposes the
        // operation type alongside the INSERT, DELETE, UPDATE and TRUNCATE constants.
        operationRange.rangePosition = 3;
        rangeVars[3] = operationRange;

        // optional variables
        boolean end = false;
        // Clauses may come in any order and may repeat, and a repeat overwrites its slot. The loop
        // ends at the first token that is not a clause keyword.
        while (!end) {

            completeSimpleTree("old data as", "new data as", "replica data as", "exception as");

            switch (token.tokenType) {

                case 179:

                    readThisNameTokenForCompleteMode(179);

                    readThisTokenOrComplete(378, true, true);

                    readThisTokenOrComplete(10, true, true);

                    checkIsSimpleName();
                    newRowName = NameManager.getSimpleName(token.tokenString, token.isDelimitedIdentifier);
                    read();
                    String n = newRowName.name;
                    // Old and new row aliases must differ, whichever of the two is declared first.
                    if (oldRowName != null && n.equals(oldRowName.name))
                        throw unexpectedToken();
                    // Without a resolved collection, the alias is still read but gives no range
                    // variable.
                    if (replicationCollection != null) {
                        HashMappedList targetCollectionColumnList = replicationCollection.getBaseTable().columnList;
                        RangeVariable range = new RangeVariable(targetCollectionColumnList, newRowName, false,
                                2);
                        range.rangePosition = 1;
                        rangeVars[1] = range;
                    }

                    break;

                case 193:

                    readThisNameTokenForCompleteMode(193);

                    readThisTokenOrComplete(378, true, true);

                    readThisTokenOrComplete(10, true, true);

                    checkIsSimpleName();
                    oldRowName = NameManager.getSimpleName(token.tokenString, token.isDelimitedIdentifier);
                    read();
                    n = oldRowName.name;
                    if (newRowName != null && n.equals(newRowName.name))
                        throw unexpectedToken();
                    if (replicationCollection != null) {
                        HashMappedList targetCollectionColumnList = replicationCollection.getBaseTable().columnList;
                        RangeVariable range = new RangeVariable(targetCollectionColumnList, oldRowName, false,
                                2);
                        range.rangePosition = 0;
                        rangeVars[0] = range;
                    }

                    break;

                case 397:

                    readThisNameTokenForCompleteMode(397);

                    readThisTokenOrComplete(10, true, true);

                    NameManager.SimpleName exceptionRowName = NameManager.getSimpleName(token.tokenString, token.isDelimitedIdentifier);
                    read();

                    // The trigger kind is already fixed at this point. An exception alias is
                    // rejected unless the kind is FAIL or ROLLBACK, and this happens only after
                    // the alias token has been consumed.
                    if (triggerType != ReplicationEventTrigger.Type.FAIL && triggerType != ReplicationEventTrigger.Type.ROLLBACK)
                        throw new DataspaceException("Exception token is available only for fail and rollback triggers.");

                    ColumnSchema messageVar = new ColumnSchema(NameManager.newSystemObjectName("message", 10),
                            new CharacterType(12, 0L), true, false, null);
                    ColumnSchema stateVar = new ColumnSchema(NameManager.newSystemObjectName("state", 10),
                            new NumberType(4, 1L, 0), true, false, null);
                    ColumnSchema severityVar = new ColumnSchema(NameManager.newSystemObjectName("severity", 10),
                            new CharacterType(12, 0L), true, false, null);
                    HashMappedList excFields = new HashMappedList();
                    excFields.add("message", messageVar);
                    excFields.add("state", stateVar);
                    excFields.add("severity", severityVar);
                    RangeVariable excRange = new RangeVariable(excFields, exceptionRowName, false, 2);
                    excRange.rangePosition = 4;
                    rangeVars[4] = excRange;

                    break;

                case 1081:

                    readThisNameTokenForCompleteMode(1081);

                    readThisTokenOrComplete(378, true, true);

                    readThisTokenOrComplete(10, true, true);

                    checkIsSimpleName();
                    repDataName = readNewSchemaObjectName(23, false);

                    // The ReplicationData type must be registered in SYS. Otherwise the alias
                    // cannot be typed and creation fails.
                    Type type = store.schemaManager.getDomainOrDistinctType(
                            ReplicationData.class.getSimpleName(), "SYS", false);
                    if (type == null)
                        throw new DataspaceException("Unable to resolve ReplicationData type.");

                    ColumnSchema repDataVariable = new ColumnSchema(repDataName, type, true, false, null);
                    repDataVariable.setParameterMode((byte) 1);
                    HashMappedList aliases = new HashMappedList();
                    aliases.add(repDataName.name, repDataVariable);
                    rangeVars[2] = new RangeVariable(aliases, null, false, 3);

                    break;

                default:
                    end = true;

            }
        }

        readThisTokenOrComplete(10, true, true);

        // end of trigger declaration

        Exception lastParsingException = null;
        String rpl = null;
        RplScript routine = null;
        // The body is compiled straight from the scanner, so the start position is saved first. On
        // success, everything from there to the end of the SQL text is kept as the trigger's RPL
        // source.
        int currentPosition = scanner.getPosition();
        try {

            routine = compileRplRoutine(name, rangeVars);
            rpl = scanner.sqlString.substring(currentPosition);

        } catch (DataspaceException error) {
            // While a log or recovery log is being replayed, a body that no longer compiles does
            // not abort the statement. The error is kept, the raw text is recovered by rewinding,
            // and the trigger is still built. In any other session the error propagates.
            if (session.isProcessingLog() || session.isProcessingRecoveryLog()) {
                lastParsingException = error;
                rpl = getRplAndRewind(currentPosition);
            } else
                throw error;
        }

        // The routine takes one argument only when a replica data alias was declared. That
        // argument is a typed placeholder with a null value.
        Expression[] arguments = new Expression[0];
        if (repDataName != null) {
            arguments = new Expression[1];
            Type type = store.schemaManager.getDomainOrDistinctType(
                    ReplicationData.class.getSimpleName(), "SYS", false);
            if (type == null)
                throw new DataspaceException("Unable to resolve ReplicationData type.");
            arguments[0] = new ExpressionValue(null, type);
        }

        StatementRplExec stat = new StatementRplExec(session, routine, arguments, compileContext);

        stat.sql = "execute replication trigger " + name.name;
        stat.setSchemaHsqlName(name.schema);

        boolean isAutoEnable = false;
        // An optional auto-enable keyword may follow the body.
        if (token.tokenType == 948) {
            read();
            isAutoEnable = true;
        }

        ReplicationEventTrigger td = new ReplicationEventTrigger(name, triggerType, replicationEntity, routine, rangeVars, stat, eventScope);

        td.setArguments(arguments);
        if (isAutoEnable) {
            td.setAutoEnable(isAutoEnable);
        }
        if (lastParsingException != null) {
            // A trigger whose body failed to compile during replay is marked suspect with the
            // compile error, instead of being dropped.
            td.getStateHolder().setSuspectState(DataspaceStateHolder.syntax, lastParsingException);
        }
        if (rpl != null) {
            td.setRpl(rpl);
        }

        String sql = getLastPart();

        Object[] args = new Object[]{td, ifNotExists};

        // The statement references the replication entity, not the trigger itself.
        return new StatementSchema(sql, alter ? 3214 : 3213, args, null,
                new NameManager.ObjectName[]{replicationEntity.getObjectName()});
    }

    final StatementSchema compileAlterCreateWindowTrigger(boolean alter) {

        // Parses a window trigger declared on a queue or event table collection with an
        // enabled window and compiles its RPL body.

        WindowTriggerDefSQL td = null;
        EventScope eventScope = EventScope.INHERITED;
        boolean ifNotExists = false;
        NameManager.ObjectName name;

        if (alter) {
            completeSchemaObject((object) -> (object instanceof WindowTriggerDefSQL), 9);
            td = (WindowTriggerDefSQL) readSchemaObjectName(9);
            name = td.getObjectName();
        } else {
            ifNotExists = readIfNotExists(false);

            name = readNewSchemaObjectName(9, true);

            ifNotExists = readIfNotExists(true) || ifNotExists;
        }

        readThisTokenOrComplete(194, true, true);

        completeCollection(new CollectionFilter(CollectionType.PROCESS_QUEUE, CollectionType.AUDIT_QUEUE, CollectionType.EVENT_QUEUE,
                CollectionType.EVENT_TABLE));

        Collection collection = (Collection) readSchemaObjectName(4);
        if (collection == null) {
            throw new DataspaceException("Specified collection '" + token.tokenString + "' does not exist.");
        }

        // This check runs after the collection is read, so a missing collection is reported first.
        checkThatRuntimeOperationIsNotInSDS(name, (alter ? "alter" : "create") + " window trigger");

        if (token.tokenType == 586)
            eventScope = readEventScope();

        name.setSchemaIfNull(collection.getSchemaName());
        checkSchemaUpdateAuthorisation(name.schema);

        // The trigger must live in its collection's schema, even when a schema is given
        // explicitly.
        if (name.schema != collection.getSchemaName()) {
            throw com.alvitra.ds.error.Error.error(5505, name.schema.name);
        }

        // Parenting the name to the collection's base table ties the trigger to that table.
        name.parent = collection.getBaseTable().getObjectName();

        // On create, a clash with an existing name is ignored when IF NOT EXISTS was given and
        // rethrown otherwise. Alter skips the check.
        try {
            if (!alter) {
                store.schemaManager.checkSchemaObjectNotExists(name);
            }
        } catch (Exception exception) {
            if (!ifNotExists) {
                throw exception;
            }
        }

        NameManager.ObjectName oldDataName = null;
        NameManager.ObjectName newDataName = null;

        // Once this keyword appears, at least one old or new alias must follow. The aliases may
        // repeat in any order, the last one wins, and the two names must differ.
        if (token.tokenType == 223) {

            read();

            if (token.tokenType == 193 || token.tokenType == 179) {
                while (true) {
                    if (token.tokenType == 193) {
                        read();
                        readIfThis(10);
                        oldDataName = readNewSchemaObjectName(23, false);
                        String n = oldDataName.name;
                        if (newDataName != null && n.equals(newDataName.name))
                            throw unexpectedToken();
                    } else if (token.tokenType == 179) {
                        read();
                        readIfThis(10);
                        newDataName = readNewSchemaObjectName(23, false);
                        String n = newDataName.name;
                        if (oldDataName != null && n.equals(oldDataName.name))
                            throw unexpectedToken();
                    } else break;
                }
            } else {
                throw unexpectedToken();
            }
        }

        HashMappedList oldNewVariables = new HashMappedList();
        // Aliases left undeclared get system default names, so both variables always exist.
        if (oldDataName == null) {
            oldDataName = store.nameManager.newObjectName("oldWindowData", false, 23);
        }
        if (newDataName == null) {
            newDataName = store.nameManager.newObjectName("oldWindowData", false, 23);
        }

        // get appropriate type
        Type type;

        // Event tables and audit queues expose window data as a RowSet, while event and process
        // queues expose it as a List. Any other collection type is rejected.
        if (collection.getCollectionType() == CollectionType.EVENT_TABLE || collection.getCollectionType() == CollectionType.AUDIT_QUEUE) {
            type = Types.getParameterSQLType(session, RowSet.class);
        }
        else if (collection.getCollectionType() == CollectionType.EVENT_QUEUE || collection.getCollectionType() == CollectionType.PROCESS_QUEUE) {
            type = Types.getParameterSQLType(session, List.class);
        }
        else {
            throw new DataspaceException("Window trigger not supported by collection type " + collection.getCollectionType() + ", collection [" + collection.getObjectName().name + "].");
        }

        CollectionWindowType windowType = null;

        // Only event table and event queue collections can report a window type. Any other
        // collection, or one without a window, fails here.
        if (collection instanceof EventTableCollection) {
            windowType = ((EventTableCollection) collection).getWindowType();
        }
        else if (collection instanceof EventQueueCollection) {
            windowType = ((EventQueueCollection) collection).getWindowType();
        }

        if (windowType == null) {
            throw new DataspaceException("Window is not enabled on collection [" + collection.getObjectName().name + "].");
        }

        ColumnSchema oldVariable = new ColumnSchema(oldDataName, type, true, false, null);
        oldVariable.setParameterMode((byte) 1);

        ColumnSchema newVariable = new ColumnSchema(newDataName, type, true, false, null);
        newVariable.setParameterMode((byte) 1);

        oldNewVariables.add(oldDataName.name, oldVariable);
        oldNewVariables.add(newDataName.name, newVariable);

        // Both window variables share a single range variable.
        RangeVariable[] rangeVars = new RangeVariable[1];

        rangeVars[0] = new RangeVariable(oldNewVariables, null, false, 3);

        // order
        int triggerOrder = 0;
        // An order of 0 means none was given. An explicit order must be at least 1.
        if (readIfThis(198)) {
            triggerOrder = readInteger();
            if (triggerOrder < 1) {
                throw new DataspaceException("Trigger order should be greater or equal to 1.");
            }
        }

        // end of trigger declaration
        readIfThis(10);

        RplScript routine = null;
        int currentPosition = scanner.getPosition();
        String rpl = null;
        DataspaceException lastParsingException = null;

        try {

            routine = compileTriggerRoutine(name, collection.getBaseTable(), rangeVars, true);
            rpl = scanner.sqlString.substring(currentPosition);

        } catch (DataspaceException error) {
            if (session.isProcessingLog() || session.isProcessingRecoveryLog()) {
                lastParsingException = error;
                rpl = getRplAndRewind(currentPosition);
            } else
                throw error;
        }

        boolean isAutoEnable = false;
        if (token.tokenType == 948) {
            read();
            isAutoEnable = true;
        }

        td = new WindowTriggerDefSQL(name, collection, routine, eventScope, oldDataName, newDataName);
        td.setAutoEnable(isAutoEnable);
        if (lastParsingException != null)
            td.getStateHolder().setSuspectState(DataspaceStateHolder.syntax, lastParsingException);
        if (rpl != null)
            td.setRpl(rpl);

        String sql  = getLastPart();

        // The args carry the definition, an unused null slot, the IF NOT EXISTS flag and the
        // order.
        Object[] args = new Object[]{td, null, ifNotExists, triggerOrder};

        // Alter and create map to different statement codes.
        return new StatementSchema(sql, alter? 3299 : 3141, args, null,
                new NameManager.ObjectName[]{collection.getObjectName()});
    }
}
