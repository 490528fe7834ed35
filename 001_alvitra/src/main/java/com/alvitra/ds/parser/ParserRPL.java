package com.alvitra.ds.parser;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.SqlInvariants;
import com.alvitra.ds.core.MemoryModel;
import org.hsqldb.lib.HashMappedList;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.parser.expression.ExpressionValue;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.parser.statement.StatementRplExec;
import com.alvitra.ds.parser.statement.StatementSchema;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.schema.collection.qspace.equeue.EventQueueCollection;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.event.Actor;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.state.DataspaceStateHolder;
import com.alvitra.ds.types.Type;
import com.alvitra.ds.utils.SqlUtils;
import com.alvitra.lib.concurrent.ThreadPoolType;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public abstract class ParserRPL extends ParserDML {

    public ParserRPL(Session session, Scanner scanner) {

        super(session, scanner);
    }

    @Override
    public void reset(String sql) {
        super.reset(sql);
    }

    public final RplScript compileTriggerRoutine(NameManager.ObjectName triggerName, Table table,
                                                 RangeVariable[] ranges, boolean forEventTrigger) {

        NameManager.ObjectName routineName = store.nameManager.newObjectName(triggerName.name, false, 17);

        routineName.schema = table.getObjectName().schema;

        RplScript routine = new RplScript(store, routineName, table, ranges);

        int           position = scanner.getPosition();
        Statement statement;

        compileContext.triggerOrActor = true;

        try {
            statement = compileSQLProcedureStatementOrNull(routine, null);

            if (statement == null) {
                throw unsupportedRequest();
            }

            int blockEndPos     = scanner.getPosition();
            String procedureSQL = this.scanner.sqlString.substring(position, blockEndPos);

            statement.setSQL(procedureSQL);

            routine.setProcedure(statement);
            routine.resolve(session);

        } finally {
            // Reset in finally so a failed compile does not leave later statements compiled in
            // trigger/actor mode.
            compileContext.triggerOrActor = false;
        }

        return routine;
    }

    public final RplScript compileRplRoutine(NameManager.ObjectName handlerName,
                                             RangeVariable[] ranges) {

        RplScript routine = new RplScript(store, handlerName, ranges);

        int           position = scanner.getPosition();
        Statement statement;

        statement = compileSQLProcedureStatementOrNull(routine, null);

        if (statement == null) {
            throw unexpectedToken();
        }

        int blockEndPos     = scanner.getPosition();
        // The routine's SQL is the exact source slice between the scanner positions before and
        // after the statement. Anything the scanner has already read past the block end is left
        // out.
        String codeSQL = this.scanner.sqlString.substring(position, blockEndPos);

        statement.setSQL(codeSQL);

        routine.setProcedure(statement);
        routine.resolve(session);

        return routine;
    }

    /** check if the connected user can update (modify) the specified schema */
    final void checkSchemaUpdateAuthorisation(NameManager.ObjectName schema) {

        // Replaying the recovery log skips every check, including the DDL write check at the end.
        if (session.isProcessingRecoveryLog) {
            return;
        }

        SqlInvariants.checkSchemaNameNotSystem(schema.name);

        if (isSchemaDefinition) {

            // This compares object identity, not names. During a schema definition, only the
            // current dataspace's name object is accepted.
            if (schema != session.getCurrentDataspaceName()) {
                throw com.alvitra.ds.error.Error.error(5505);
            }
        } else {
            session.getGrantee().checkSchemaUpdateOrGrantRights(
                    schema.name);
        }

        session.checkDDLWrite();
    }

    /** check if the connected user can update (modify) the specified schema */
    final void checkSchemaUpdateAuthorisation(
            Session session, NameManager.ObjectName schema) {

        if (session.isProcessingRecoveryLog) {
            return;
        }

        if (SqlInvariants.isSystemSchemaName(schema.name)) {
            throw com.alvitra.ds.error.Error.error(5503);
        }

        // This reads the flag from the given session's parser, which need not be this parser.
        if (session.parser.isSchemaDefinition) {

            if (schema == session.getCurrentDataspaceName()) {
                return;
            }

            throw com.alvitra.ds.error.Error.error(5505, schema.name);
        }

        session.getGrantee().checkSchemaUpdateOrGrantRights(
                schema.name);
        session.checkDDLWrite();
    }

    final StatementSchema compileCreateAlterActor(boolean asyncMode, boolean isAlter) {
        return compileCreateAlterActor(asyncMode, isAlter, false);
    }

    final StatementSchema compileCreateAlterActor(
            boolean asyncMode, boolean isAlter, boolean changeInvocationMode) {

        Actor actor = null;
        NameManager.ObjectName actorName = null;
        boolean eventSetSignatureChanged = false;
        boolean ifNotExists = false;

        if (isAlter) {
            readNameTokenForCompleteMode();
            completeSchemaObject(null, Integer.valueOf(32));
            actor = (Actor)readSchemaObjectName(32);
            actorName = actor.getObjectName();
        } else {
            read();
            // IF NOT EXISTS is accepted either before or after the actor name, and either one sets
            // it.
            ifNotExists = readIfNotExists(false);
            actorName = readNewSchemaObjectName(32, false);
            actorName.setSchemaIfNull(session.getCurrentDataspaceName());
            ifNotExists = readIfNotExists(true) || ifNotExists;
        }

        checkThatRuntimeOperationIsNotInSDS(actorName, (isAlter ? "alter" : "create") + " actor");

        // event set signature
        Actor.EventSetType eventSetType = null;
        List<Actor.ActorEntry> eventHandlerEntries = new ArrayList<>();
        Actor.WindowType windowType = null;
        long windowSize = 0;
        TimeUnit timeUnit = TimeUnit.MILLISECONDS;

        if (token.tokenType == 194) {
            this.readThis(194);

            while (true) {
                String eventId = token.tokenString;
                read();

                String selector = null;
                NameManager.ObjectName alias = null;

                // The alias and the WHEN selector may come in either order, each at most once. A
                // repeated or any other token ends this entry's clauses.
                for (boolean done = false; !done; ) {
                    switch (token.tokenType) {
                        case 10:
                            if (alias != null) {
                                done = true;
                            } else {
                                read();
                                alias = readNewSchemaObjectName(23, false);
                            }
                            break;
                        case 314:
                            if (selector != null) {
                                done = true;
                            } else {
                                selector = readWhenClause();
                            }
                            break;
                        default:
                            done = true;
                    }
                }

                // Every entry needs an alias because the alias names the range variable or
                // parameter the RPL block refers to.
                if (alias == null) {
                    throw this.unexpectedToken("Event [" + eventId + "] alias is not specified.");
                }

                Actor.ActorEntry entry = new Actor.ActorEntry(eventId, selector, alias);

                eventHandlerEntries.add(entry);

                // Only token 774 continues the list. Anything else ends the event set signature.
                if (token.tokenType != 774) {
                    break;
                }

                read();
            }

            eventSetSignatureChanged = true;
        } else if (isAlter) {
            eventHandlerEntries = actor.getActorEntries();
        }

        if (token.tokenType == 112) {
            this.readThis(112);

            if (token.tokenType == 6) {
                this.read();

                this.readThis(586);
            } else {
                // default event set type is complete
                eventSetType = Actor.EventSetType.COMPLETE;

                // The type keyword is optional and defaults to COMPLETE. An unknown name is
                // rejected instead of falling back.
                if (token.tokenType != 586) {
                    try {
                        eventSetType = Actor.EventSetType.valueOf(token.tokenString.toUpperCase());
                    } catch (IllegalArgumentException ex) {
                        throw this.unexpectedToken("Invalid event set type '" + token.tokenString + "' specified.");
                    }

                    this.read();
                }

                this.readThis(586);
                this.readThis(254);

                // Any other token leaves windowType null and windowSize 0. BATCH keeps the
                // MILLISECONDS default unit because it reads none.
                switch (token.tokenType) {
                    case 281:
                        windowType = Actor.WindowType.TIME;

                        this.read();
                        this.readThis(318);
                        windowSize = this.readLong();

                        if (windowSize <= 0) {
                            throw this.unexpectedToken("Invalid time window size specified.");
                        }

                        timeUnit = this.readTimeUnit(TimeUnit.MILLISECONDS);
                        break;

                    case 1032:
                        windowType = Actor.WindowType.BATCH;

                        this.read();
                        this.readThis(318);
                        windowSize = this.readLong();

                        if (windowSize <= 0) {
                            throw this.unexpectedToken("Invalid time window size specified.");
                        }

                        break;
                }
            }

            eventSetSignatureChanged = true;
        }

        // A new actor needs at least one event. An alter may keep the existing entries taken at
        // line 239.
        if (!isAlter && eventHandlerEntries.size() == 0) {
            throw this.unexpectedToken();
        }

        EventScope scope = null;

        if (token.tokenType == 586) {
            scope = this.readEventScope();
        }

        ThreadPoolType workerPoolType = null;
        int workerPoolSize = -1;
        int notifyThreshold = -1;

        if (token.tokenType == 89 || token.tokenType == 1045 || token.tokenType == 986) {
            if (token.tokenType != 986) {
                try {
                    // An unknown pool type name is swallowed and left unread, so it must then
                    // match 986 or parsing fails.
                    workerPoolType = ThreadPoolType.valueOf(token.tokenString.toUpperCase());

                    this.read();
                } catch (IllegalArgumentException ex) {
                }
            }

            this.readThis(986);
            this.readThis(1046);

            workerPoolSize = this.readInteger();

            // A positive size requires a pool type. A size of 0 or below is accepted without one.
            // notifyThreshold stays -1 unless given.
            if (workerPoolSize > 0 && workerPoolType == null) {
                throw this.unexpectedToken("Worker pool type is not specified.");
            }

            if (token.tokenType == 1047) {
                this.read();
                this.readThis(1048);

                notifyThreshold = this.readInteger();
            }
        }

        // consumer depth
        int consumerDepth = 0;
        if (readIfThis(387)) {
            consumerDepth = readInteger();
        }

        Map<String, EventQueueCollection> eventQueues = null;
        Expression[] arguments = null;
        StatementRplExec stat = null;
        Exception lastException = null;
        String rpl = null;

        if (token.tokenType == 10) {
            this.readThis(10);

            RangeVariable[] rangeVars;

            // For COMPLETE, each entry gets its own in-memory event queue table as a range
            // variable. For any other type, including none, one range variable holds an
            // EVENT-typed parameter column per alias.
            if (eventSetSignatureChanged) {
                if (eventSetType == Actor.EventSetType.COMPLETE) {
                    eventQueues = new HashMap<>();
                    rangeVars = new RangeVariable[eventHandlerEntries.size()];

                    String currentSql = scanner.sqlString;
                    // The loop's compile calls may leave the parser on other text. Saving and
                    // restoring the SQL and position lets the RPL block be read from just after
                    // AS.
                    int currentPosition = super.getPosition();

                    for (int i = 0; i < eventHandlerEntries.size(); i++) {
                        Actor.ActorEntry entry = eventHandlerEntries.get(i);
                        NameManager.ObjectName eventQueueName = NameManager.newSystemObjectName(entry.getAlias().name,
                                4);

                        eventQueueName.schema = actorName.schema;

                        // create the event queue
                        EventQueueCollection collection =
                                new EventQueueCollection(store, eventQueueName, MemoryModel.MEMORY, entry.getEventId(),
                                        null, null, null, true, false, false, false, 0);

                        collection.compile(session, null);
                        session.dataspaceStore.schemaManager.addSchemaObject(collection.getBaseTable());
                        collection.compileInternalStatements(session);
                        collection.getBaseTable().releaseRowStore(session);

                        // These flags are set after compiling the queue's internal statements, so
                        // those statements ran with the table's earlier settings.
                        collection.getBaseTable().persistenceScope = 23;
                        collection.getBaseTable().isSessionBased = true;

                        eventQueues.put(entry.getEventId(), collection);

                        // add range variable
                        RangeVariable range = new RangeVariable(collection.getBaseTable(),
                                this.compileContext.getNextRangeVarIndex());

                        rangeVars[i] = range;
                    }

                    this.reset(currentSql);
                    this.rewind(currentPosition);
                } else {
                    rangeVars = new RangeVariable[1];

                    HashMappedList eventAliases = new HashMappedList();

                    for (int i = 0; i < eventHandlerEntries.size(); i++) {
                        Actor.ActorEntry entry = eventHandlerEntries.get(i);
                        Type type = SqlUtils.getEventDataType(session, entry.getEventId());

                        ColumnSchema eventVariable = new ColumnSchema(entry.getAlias(), type, true, false, null);

                        eventVariable.setParameterMode((byte) 1);
                        eventAliases.add(entry.getAlias().name, eventVariable);
                    }

                    rangeVars[0] = new RangeVariable(eventAliases, null, false, 3);
                }
            } else {
                // This reuses the existing routine's parameter range variables without the last
                // one. For example, 3 stored variables give 2 here.
                rangeVars = actor.getRoutine().getParameterRangeVariables();

                RangeVariable[] newRangeVars = Arrays.copyOf(rangeVars, rangeVars.length - 1);

                rangeVars = newRangeVars;
            }

            int currentPosition = scanner.getPosition();

            this.compileContext.triggerOrActor = true;

            try {
                routine = this.compileRplRoutine(actorName, rangeVars);
                // The stored text runs from the block start to the end of the whole SQL string, so
                // it includes any trailing clauses.
                rpl = this.scanner.sqlString.substring(currentPosition);
            } catch (DataspaceException ex) {
                // When replaying logs, or when a dependency is missing and dependencies are
                // ignored, the failure is kept. The actor is still built, and line 498 puts it in
                // a suspect state.
                if (session.isProcessingLog() || session.isProcessingRecoveryLog()
                        || (isObjectNotFoundException(ex)
                        && session.sessionData.isIgnoreDependencies())) {
                    lastException = ex;
                    rpl = this.getRplAndRewind(currentPosition);
                } else {
                    throw ex;
                }
            } finally {
                this.compileContext.triggerOrActor = false;
            }

            // The block is rejected if it raises any event the actor itself subscribes to.
            if (routine != null && routine.eventIds != null) {
                for (Actor.ActorEntry entry : eventHandlerEntries) {
                    if (routine.eventIds.contains(entry.getEventId())) {
                        throw new DataspaceException(
                                "Event " + StringUtils.wrapEventId(entry.getEventId()) + " can not be raised, actor is subscribed to this event.");
                    }
                }
            }

            // The queue tables were registered only so the RPL block could resolve them. They are
            // removed once compilation has succeeded.
            if (eventQueues != null) {
                for (EventQueueCollection eventQueue : eventQueues.values()) {
                    session.dataspaceStore.schemaManager.removeSchemaObject(eventQueue.getBaseTable().getObjectName());
                }
            }

            // There is one EVENT argument per entry, each created with a null value.
            arguments = new Expression[eventHandlerEntries.size()];

            for (int i = 0; i < arguments.length; i++) {
                arguments[i] = new ExpressionValue(null, Type.EVENT);
            }

            stat = new StatementRplExec(session, routine, arguments, this.compileContext);
            stat.sql = "execute actor " + actorName.name;
            stat.setSchemaHsqlName(actorName.schema);
        } else {
            // Without an AS block, only an alter that keeps the event set signature may reuse the
            // existing routine, statement, arguments and queues.
            if (!isAlter || eventSetSignatureChanged) {
                throw this.unexpectedToken("Event actor RPL block is missing.");
            }

            routine = ((Actor)actor).getRoutine();
            stat = actor.getStatement();
            arguments = actor.getArguments();
            eventQueues = actor.getEventQueues();
        }

        // auto-enable
        boolean isAutoEnable = false;

        if (token.tokenType == 948) {
            this.read();

            isAutoEnable = true;
        }

        // create the actor unless altering an existing one
        if (!isAlter) {
            actor = new Actor(store, actorName);
        }

        // The async mode is always set on create. On alter it is set only when
        // changeInvocationMode asks for it.
        if (!isAlter || changeInvocationMode) {
            ((Actor)actor).setAsync(asyncMode);
        }

        // This is only ever set to true, so an alter without the keyword leaves the existing
        // setting.
        if (isAutoEnable) {
            ((Actor)actor).setAutoEnable(isAutoEnable);
        }

        if (lastException != null) {
            actor.getStateHolder()
                    .setSuspectState(DataspaceStateHolder.syntax, lastException, "Try to alter or re-enable actor.");
        }

        if (rpl != null) {
            actor.setRpl(rpl);
        }

        // The order is positional and must match the indexes the schema statement reads.
        // ifNotExists is boxed to Boolean here.
        Object[] args = new Object[]{actor,
                eventSetType,
                eventHandlerEntries,
                scope,
                routine,
                stat,
                arguments,
                eventQueues,
                windowType,
                windowSize,
                timeUnit,
                workerPoolType,
                workerPoolSize,
                notifyThreshold,
                ifNotExists ? Boolean.TRUE : Boolean.FALSE,
                consumerDepth};

        String sql = this.getLastPart();

        // 3155 is used for alter and 3154 for create.
        return new StatementSchema(sql, isAlter ? 3155 : 3154, args);
    }

    // returns the remaining RPL text without a trailing "enable" keyword and rewinds to its end
    private String getRplAndRewind(int currentPosition) {
        // Example: for text ending in "END ENABLE  ", pos moves back over the two trailing spaces
        // and then back 6 more, to just before "ENABLE". The kept RPL ends with "END ", and
        // rewinding there lets the keyword be read next.
        int pos = scanner.sqlString.length();

        if (this.scanner.sqlString.toLowerCase().trim().endsWith("enable")) {
            for (; (pos > 0) && (this.scanner.sqlString.charAt(pos - 1) == ' '); pos--) {
                ;
            }

            pos -= "enable".length();
        }

        String rpl = this.scanner.sqlString.substring(currentPosition, pos);

        this.rewind(pos);

        return rpl;
    }

}
