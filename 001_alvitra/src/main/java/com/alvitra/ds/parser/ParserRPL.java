package com.alvitra.ds.parser;

import com.alvitra.Trace;
import com.alvitra.cli.ds.CollectionType;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.ds.DataspaceCompleteException;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.SqlInvariants;
import com.alvitra.ds.core.CollectionWindowType;
import com.alvitra.ds.core.MemoryModel;
import org.hsqldb.lib.ArrayUtil;
import org.hsqldb.lib.HashMappedList;
import org.hsqldb.lib.HsqlArrayList;
import org.hsqldb.lib.HsqlList;
import org.hsqldb.lib.LongDeque;
import org.hsqldb.lib.OrderedHashSet;
import org.hsqldb.lib.OrderedIntHashSet;
import com.alvitra.ds.parser.completion.CollectionFilter;
import com.alvitra.ds.parser.completion.DataspaceFunctionUnitCompleter;
import com.alvitra.ds.parser.completion.DataspaceSessionSyntaxCompleter;
import com.alvitra.ds.parser.completion.FunctionSQLCompleter;
import com.alvitra.ds.parser.completion.SchemaObjectCompleter;
import com.alvitra.ds.parser.completion.SchemaObjectFilter;
import com.alvitra.ds.parser.completion.VariableCompleter;
import com.alvitra.ds.parser.expression.ExecBlockExpression;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.parser.expression.ExpressionColumn;
import com.alvitra.ds.parser.expression.ExpressionLogical;
import com.alvitra.ds.parser.expression.ExpressionValue;
import com.alvitra.ds.parser.expression.QuerySpecification;
import com.alvitra.ds.parser.expression.SubQuery;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.parser.statement.StatementCommand;
import com.alvitra.ds.parser.statement.StatementCompound;
import com.alvitra.ds.parser.statement.StatementDMQL;
import com.alvitra.ds.parser.statement.StatementExpression;
import com.alvitra.ds.parser.statement.StatementHandler;
import com.alvitra.ds.parser.statement.StatementProcedure;
import com.alvitra.ds.parser.statement.StatementQuery;
import com.alvitra.ds.parser.statement.StatementRplExec;
import com.alvitra.ds.parser.statement.StatementSchema;
import com.alvitra.ds.parser.statement.StatementSession;
import com.alvitra.ds.parser.statement.StatementSet;
import com.alvitra.ds.parser.statement.StatementSimple;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.replication.AbstractReplicationEntity;
import com.alvitra.ds.replication.ReplicationData;
import com.alvitra.ds.replication.ReplicationEntityName;
import com.alvitra.ds.replication.ReplicationSource;
import com.alvitra.ds.replication.ReplicationSourceInfo;
import com.alvitra.ds.replication.ReplicationTarget;
import com.alvitra.ds.schema.DataspaceSchema;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.collection.cspace.definitions.KGraphInstanceSchemaObject;
import com.alvitra.ds.schema.collection.cspace.definitions.KGraphTypeSchemaObject;
import com.alvitra.ds.schema.collection.cspace.definitions.KLinkTypeSchemaObject;
import com.alvitra.ds.schema.collection.cspace.definitions.KNodeTypeSchemaObject;
import com.alvitra.ds.schema.collection.fspace.table.FileTableCollection;
import com.alvitra.ds.schema.collection.fspace.table.JournalFileTableCollection;
import com.alvitra.ds.schema.collection.qspace.equeue.EventQueueCollection;
import com.alvitra.ds.schema.collection.qspace.queue.BlockingQueueCollection;
import com.alvitra.ds.schema.collection.tspace.etable.EventTableCollection;
import com.alvitra.ds.schema.collection.tspace.map.MapCollection;
import com.alvitra.ds.schema.collection.tspace.table.TableCollection;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.event.Actor;
import com.alvitra.ds.schema.procedure.FunctionCustom;
import com.alvitra.ds.schema.procedure.FunctionSQL;
import com.alvitra.ds.schema.procedure.FunctionSQLInvoked;
import com.alvitra.ds.schema.procedure.FunctionUnitCall;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.schema.table.View;
import com.alvitra.ds.schema.timer.TimerObject;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.state.DataspaceStateHolder;
import com.alvitra.ds.trigger.AbstractReplicationEventTrigger;
import com.alvitra.ds.trigger.EventTriggerDefSQL;
import com.alvitra.ds.trigger.ReplicationEventTrigger;
import com.alvitra.ds.trigger.ReplicationModifyTrigger;
import com.alvitra.ds.trigger.ReplicationValidateTrigger;
import com.alvitra.ds.trigger.SystemEventTrigger;
import com.alvitra.ds.trigger.SystemEventTriggerType;
import com.alvitra.ds.trigger.TriggerDef;
import com.alvitra.ds.trigger.WindowTriggerDefSQL;
import com.alvitra.ds.trigger.event.SysFunctionUnit;
import com.alvitra.ds.types.ArrayType;
import com.alvitra.ds.types.BinaryData;
import com.alvitra.ds.types.CharacterType;
import com.alvitra.ds.types.DropboxType;
import com.alvitra.ds.types.EventType;
import com.alvitra.ds.types.FlobType;
import com.alvitra.ds.types.NumberType;
import com.alvitra.ds.types.OtherType;
import com.alvitra.ds.types.RuntimeType;
import com.alvitra.ds.types.ServerType;
import com.alvitra.ds.types.ServiceType;
import com.alvitra.ds.types.Type;
import com.alvitra.ds.types.Types;
import com.alvitra.ds.utils.SqlUtils;
import com.alvitra.lib.concurrent.ThreadPoolType;
import com.alvitra.lib.timer.FabricTimer;
import com.alvitra.lib.timer.FabricTimerManager;
import com.alvitra.lib.timer.FabricTimerState;
import com.alvitra.lib.utils.Pair;
import com.alvitra.lib.utils.Utils;
import com.alvitra.omf.mapper.SemanticMapRepositoryUtils;
import com.alvitra.runtime.mf.admin.obj.ObjectConfigurationException;
import com.alvitra.sdo.enums.AcknowledgeAction;
import com.alvitra.sdo.excp.LanguageException;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dispatcher.AbstractDataspaceComponent;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser for RPL.
 *
 * Parser layer for event trigger definitions, built on the DML parser.
 *
 * Adds parsing of replication trigger definitions on top of the DML parser.
 *
 * Parses routine definitions (functions and actors) and the local declarations inside their
 * bodies, on top of the DML parser; every method reads from the shared token stream and some
 * rewind it.
 *
 * Parser for SQL statements
 *
 * Parser for procedural control-flow constructs (FOR, SWITCH, IF, CASE, THROW, RAISE, RETHROW),
 * event queue, timer and replica commands, and the acknowledge parameters of RAISE.
 */
public abstract class ParserRPL extends ParserDML {

    /**
     * Hands the session and scanner to the DML parser; every token read in this class goes through
     * that one scanner, so a parser instance parses one statement text at a time.
     */
    public ParserRPL(Session session, Scanner scanner) {

        super(session, scanner);
    }

    /**
     * Re-points the scanner at another SQL text. compileCreateAlterActor and
     * compileTransientVariable call this with the saved statement text, followed by a rewind,
     * after compiling helper collections, so parsing resumes at the body.
     */
    @Override
    public void reset(String sql) {
        super.reset(sql);
    }

    /**
     * Compiles a trigger body into an RplScript named after the trigger and placed in the table's
     * schema. It must be called with the scanner on the body's first token, because the stored SQL
     * is cut from that position to the position after the compiled statement. The triggerOrActor
     * flag of the compile context is raised only for the compile and cleared in the finally block,
     * so a failing body does not leave it set for the next statement.
     */
    public final RplScript compileTriggerRoutine(NameManager.ObjectName triggerName, Table table,
                                                 RangeVariable[] ranges, boolean forEventTrigger) {

        // The routine gets a fresh name object with the trigger's name text and object type 17,
        // the value readFunctionBody checks to apply its function return rules.
        NameManager.ObjectName routineName = store.nameManager.newObjectName(triggerName.name, false, 17);

        routineName.schema = table.getObjectName().schema;

        RplScript routine = new RplScript(store, routineName, table, ranges);

        // Saved before compilation so the exact body text can be sliced out afterwards; the slice
        // excludes anything already consumed before the body.
        int           position = scanner.getPosition();
        Statement statement;

        compileContext.triggerOrActor = true;

        try {
            statement = compileSQLProcedureStatementOrNull(routine, null);

            // A null result means no procedure statement starts at the current token, for example
            // an empty input at this point, and is reported as an unsupported request rather than
            // an empty routine.
            if (statement == null) {
                throw unsupportedRequest();
            }

            // The scanner now stands after the last token of the statement; substring(position,
            // blockEndPos) therefore holds exactly the body text, which becomes the statement's
            // SQL.
            int blockEndPos     = scanner.getPosition();
            String procedureSQL = this.scanner.sqlString.substring(position, blockEndPos);

            statement.setSQL(procedureSQL);

            // The body is attached before resolve so resolution runs against the compiled
            // statement; a resolution error propagates to the caller after the finally block
            // clears the flag.
            routine.setProcedure(statement);
            routine.resolve(session);

        } finally {
            compileContext.triggerOrActor = false;
        }

        return routine;
    }

    /**
     * Same body compilation and SQL slicing as compileTriggerRoutine, but with no table, no schema
     * override of the given name and no handling of the triggerOrActor flag, so callers such as
     * compileCreateAlterActor set that flag themselves. The ranges array supplies the variables
     * the body may refer to; slots may be null, as in compileExecBlockExpression which passes a
     * one-slot array with nothing in it. An empty body raises unexpectedToken here.
     */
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
        // Text from the body start to the scanner position after the body; callers that need the
        // whole remainder of the statement text take their own substring instead.
        String codeSQL = this.scanner.sqlString.substring(position, blockEndPos);

        statement.setSQL(codeSQL);

        routine.setProcedure(statement);
        routine.resolve(session);

        return routine;
    }

    /** check if the connected user can update (modify) the specified schema */
    final void checkSchemaUpdateAuthorisation(NameManager.ObjectName schema) {

        // While the recovery log is replayed every check is skipped, so replayed DDL is applied
        // regardless of the current user's rights.
        if (session.isProcessingRecoveryLog) {
            return;
        }

        SqlInvariants.checkSchemaNameNotSystem(schema.name);

        // In a schema definition the target must be the very name object of the current dataspace
        // (reference comparison, not name text); otherwise the grantee must hold update or grant
        // rights on the schema. Both paths end in checkDDLWrite.
        if (isSchemaDefinition) {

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

        // Overload for an explicit session: it consults that session's parser flag instead of this
        // parser's, raises 5503 itself for system schema names, and in a schema definition returns
        // before checkDDLWrite when the schema is the current dataspace.
        if (session.isProcessingRecoveryLog) {
            return;
        }

        if (SqlInvariants.isSystemSchemaName(schema.name)) {
            throw com.alvitra.ds.error.Error.error(5503);
        }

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

    /**
     * Convenience form that never changes the invocation mode of an existing actor on alter.
     */
    final StatementSchema compileCreateAlterActor(boolean asyncMode, boolean isAlter) {
        return compileCreateAlterActor(asyncMode, isAlter, false);
    }

    /**
     * Parses CREATE or ALTER of an actor clause by clause: name, event handler entries, event set
     * type and window, event scope, worker pool, consumer depth, optional RPL body and enable
     * flag, and packs everything into a 16-element argument array for a StatementSchema of type
     * 3155 on alter or 3154 on create. On alter, clauses that are absent keep the actor's existing
     * entries, routine, statement, arguments and event queues. When the body fails during log
     * processing, or fails with object-not-found while the session ignores dependencies, the raw
     * RPL is kept and the actor is marked suspect instead of failing.
     */
    final StatementSchema compileCreateAlterActor(
            boolean asyncMode, boolean isAlter, boolean changeInvocationMode) {

        Actor actor = null;
        NameManager.ObjectName actorName = null;
        boolean eventSetSignatureChanged = false;
        boolean ifNotExists = false;

        // On alter the actor must already exist; completion for object type 32 is offered before
        // the name is read, and the name is taken from the stored object rather than from the
        // token.
        if (isAlter) {
            readNameTokenForCompleteMode();
            completeSchemaObject(null, Integer.valueOf(32));
            actor = (Actor)readSchemaObjectName(32);
            actorName = actor.getObjectName();
        } else {
            // On create the current token is consumed first; IF NOT EXISTS may stand before the
            // name (no completion offered) or after it (with completion), and either occurrence
            // sets ifNotExists. A name without schema is placed in the current dataspace.
            read();
            ifNotExists = readIfNotExists(false);
            actorName = readNewSchemaObjectName(32, false);
            actorName.setSchemaIfNull(session.getCurrentDataspaceName());
            ifNotExists = readIfNotExists(true) || ifNotExists;
        }

        checkThatRuntimeOperationIsNotInSDS(actorName, (isAlter ? "alter" : "create") + " actor");

        // event set signature
        Actor.EventSetType eventSetType = null;
        // Starts empty; a create that ends with no entries is rejected further down, while an
        // alter without an event list takes the actor's stored entries.
        List<Actor.ActorEntry> eventHandlerEntries = new ArrayList<>();
        Actor.WindowType windowType = null;
        long windowSize = 0;
        // Defaults used when no window is given: size 0 and milliseconds, which also go into the
        // argument array unchanged.
        TimeUnit timeUnit = TimeUnit.MILLISECONDS;

        // Event list: each entry is an event id token followed, in either order, by one alias
        // clause (token 10) and one selector clause (token 314). Entries are separated by token
        // 774; any other token after an entry ends the list.
        if (token.tokenType == 194) {
            this.readThis(194);

            while (true) {
                // The event id is taken verbatim from the token text and not looked up here; its
                // data type is resolved later through SqlUtils.getEventDataType when the range
                // variables are built.
                String eventId = token.tokenString;
                read();

                String selector = null;
                NameManager.ObjectName alias = null;

                // Inner loop over the optional clauses of one entry. A second alias or a second
                // selector ends the loop instead of overwriting, so it is left for the enclosing
                // grammar to reject.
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

                // Each entry needs an alias because the alias names the event queue or variable
                // the body reads; the message quotes the event id.
                if (alias == null) {
                    throw this.unexpectedToken("Event [" + eventId + "] alias is not specified.");
                }

                Actor.ActorEntry entry = new Actor.ActorEntry(eventId, selector, alias);

                eventHandlerEntries.add(entry);

                if (token.tokenType != 774) {
                    break;
                }

                read();
            }

            // Marks that range variables and event queues must be rebuilt from the parsed entries,
            // which also makes an RPL body mandatory below.
            eventSetSignatureChanged = true;
        } else if (isAlter) {
            eventHandlerEntries = actor.getActorEntries();
        }

        // Event set clause. Token 6 after token 112 leaves eventSetType null and reads one more
        // token plus 586. Otherwise the type defaults to COMPLETE; a named type is upper-cased and
        // matched with valueOf, so 'complete' gives COMPLETE and an unknown name gives an
        // unexpectedToken carrying the text. Tokens 586 and 254 must follow.
        if (token.tokenType == 112) {
            this.readThis(112);

            if (token.tokenType == 6) {
                this.read();

                this.readThis(586);
            } else {
                // default event set type is complete
                eventSetType = Actor.EventSetType.COMPLETE;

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

                // Optional window: token 281 gives a TIME window whose size must be positive and
                // whose unit defaults to milliseconds, token 1032 gives a BATCH window with a
                // positive size and no unit. Any other token leaves windowType null and size 0.
                switch (token.tokenType) {
                    case 281:
                        windowType = Actor.WindowType.TIME;

                        this.read();
                        this.readThis(318);
                        windowSize = this.readLong();

                        // Example: a size of 0 or -5 is refused here; 1000 with no unit token
                        // becomes 1000 milliseconds through readTimeUnit's default.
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

        // Only create insists on entries; an alter may change other clauses and keep the stored
        // entries.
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

        // Worker pool clause. For tokens 89 and 1045 the token text is tried as a ThreadPoolType
        // name and consumed only when valueOf succeeds; tokens 986 and 1046 must then follow with
        // the pool size. -1 in size and threshold means the clause was absent.
        if (token.tokenType == 89 || token.tokenType == 1045 || token.tokenType == 986) {
            if (token.tokenType != 986) {
                try {
                    workerPoolType = ThreadPoolType.valueOf(token.tokenString.toUpperCase());

                    this.read();
                } catch (IllegalArgumentException ex) {
                }
            }

            this.readThis(986);
            this.readThis(1046);

            workerPoolSize = this.readInteger();

            // A positive size needs a named pool type; a size of 0 or less is accepted without
            // one.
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
        // Optional consumer depth after token 387; 0 means not given.
        if (readIfThis(387)) {
            consumerDepth = readInteger();
        }

        Map<String, EventQueueCollection> eventQueues = null;
        Expression[] arguments = null;
        StatementRplExec stat = null;
        Exception lastException = null;
        String rpl = null;

        // Token 10 starts the RPL body; the range variables the body sees depend on whether the
        // event signature was changed in this statement.
        if (token.tokenType == 10) {
            this.readThis(10);

            RangeVariable[] rangeVars;

            if (eventSetSignatureChanged) {
                // COMPLETE event sets: for each entry a memory EventQueueCollection named after
                // the alias is built in the actor's schema and temporarily registered, so the body
                // can query it as a table, and one range variable per entry is added in entry
                // order.
                if (eventSetType == Actor.EventSetType.COMPLETE) {
                    eventQueues = new HashMap<>();
                    rangeVars = new RangeVariable[eventHandlerEntries.size()];

                    // Scanner text and position are saved before the loop and restored after it
                    // with reset and rewind, so parsing resumes at the body whatever state the
                    // collection compile calls leave behind in this parser.
                    String currentSql = scanner.sqlString;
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

                        // Order matters: the collection is compiled, its base table registered in
                        // the schema manager, its internal statements compiled, and only then is
                        // its row store released and its table marked session-based.
                        collection.compile(session, null);
                        session.dataspaceStore.schemaManager.addSchemaObject(collection.getBaseTable());
                        collection.compileInternalStatements(session);
                        collection.getBaseTable().releaseRowStore(session);

                        collection.getBaseTable().persistenceScope = 23;
                        collection.getBaseTable().isSessionBased = true;

                        // Keyed by event id, so two entries with the same event id keep only the
                        // queue of the later entry in the map while both still get a range
                        // variable.
                        eventQueues.put(entry.getEventId(), collection);

                        // add range variable
                        RangeVariable range = new RangeVariable(collection.getBaseTable(),
                                this.compileContext.getNextRangeVarIndex());

                        rangeVars[i] = range;
                    }

                    this.reset(currentSql);
                    this.rewind(currentPosition);
                } else {
                    // Other event set types, including the null type from the token 6 form, expose
                    // every alias as a variable of the event's data type in a single range
                    // variable, in parameter mode 1.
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
                // Alter with an unchanged signature reuses the stored routine's parameter range
                // variables minus the last one; for example three stored range variables become
                // the first two.
                rangeVars = actor.getRoutine().getParameterRangeVariables();

                RangeVariable[] newRangeVars = Arrays.copyOf(rangeVars, rangeVars.length - 1);

                rangeVars = newRangeVars;
            }

            // The RPL text kept for the actor runs from here to the end of the statement string,
            // so it includes any trailing enable clause.
            int currentPosition = scanner.getPosition();

            // Raised for the body compile only and cleared in the finally block even when
            // compilation throws.
            this.compileContext.triggerOrActor = true;

            try {
                // routine is not declared in this method, so the assignment goes to a member of
                // the parser hierarchy and stays set after the call.
                routine = this.compileRplRoutine(actorName, rangeVars);
                rpl = this.scanner.sqlString.substring(currentPosition);
            } catch (DataspaceException ex) {
                // Failures are tolerated only while a log is processed, or for object-not-found
                // errors while the session ignores dependencies; the error is kept for the suspect
                // state and getRplAndRewind leaves the scanner before a trailing enable keyword so
                // it can still be read.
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

            // An actor may not raise an event it is subscribed to; routine.eventIds holds the ids
            // the compiled body raises, and the message names the offending event.
            if (routine != null && routine.eventIds != null) {
                for (Actor.ActorEntry entry : eventHandlerEntries) {
                    if (routine.eventIds.contains(entry.getEventId())) {
                        throw new DataspaceException(
                                "Event " + StringUtils.wrapEventId(entry.getEventId()) + " can not be raised, actor is subscribed to this event.");
                    }
                }
            }

            // The temporary queue tables were registered only so the body could resolve them; they
            // are removed from the schema manager again, while the collections themselves stay in
            // eventQueues and go into the arguments.
            if (eventQueues != null) {
                for (EventQueueCollection eventQueue : eventQueues.values()) {
                    session.dataspaceStore.schemaManager.removeSchemaObject(eventQueue.getBaseTable().getObjectName());
                }
            }

            // One null EVENT value per handler entry, so the argument count always equals the
            // number of entries.
            arguments = new Expression[eventHandlerEntries.size()];

            for (int i = 0; i < arguments.length; i++) {
                arguments[i] = new ExpressionValue(null, Type.EVENT);
            }

            stat = new StatementRplExec(session, routine, arguments, this.compileContext);
            // The statement's SQL is a fixed text naming the actor, not the parsed source.
            stat.sql = "execute actor " + actorName.name;
            stat.setSchemaHsqlName(actorName.schema);
        } else {
            // Without a body the statement is valid only as an alter that left the event signature
            // untouched; the stored routine, statement, arguments and queues are then reused.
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

        // An enable token sets auto-enable; its absence leaves an existing actor's setting as it
        // was, because setAutoEnable is called only with true.
        if (token.tokenType == 948) {
            this.read();

            isAutoEnable = true;
        }

        // create the actor unless altering an existing one
        if (!isAlter) {
            // A new Actor object is built only for create; an alter updates the object that was
            // read by name.
            actor = new Actor(store, actorName);
        }

        // The async mode is applied on create, and on alter only when changeInvocationMode asks
        // for it.
        if (!isAlter || changeInvocationMode) {
            ((Actor)actor).setAsync(asyncMode);
        }

        if (isAutoEnable) {
            ((Actor)actor).setAutoEnable(isAutoEnable);
        }

        // A tolerated compile failure leaves the actor in the syntax suspect state with a hint to
        // alter or re-enable it.
        if (lastException != null) {
            actor.getStateHolder()
                    .setSuspectState(DataspaceStateHolder.syntax, lastException, "Try to alter or re-enable actor.");
        }

        if (rpl != null) {
            actor.setRpl(rpl);
        }

        // The position of each value in this array is the contract with the statement executor;
        // changing the order or count breaks how the actor is created or altered.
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

        // Full text of the parsed statement, used as the SQL of the schema statement.
        String sql = this.getLastPart();

        return new StatementSchema(sql, isAlter ? 3155 : 3154, args);
    }

    // returns the remaining RPL text without a trailing "enable" keyword and rewinds to its end
    private String getRplAndRewind(int currentPosition) {
        // Used after a failed body compile: returns the statement text from currentPosition to its
        // end, minus a trailing 'enable' keyword, and rewinds the scanner to where that keyword
        // starts so the caller can still read it.
        int pos = scanner.sqlString.length();

        // The test is on the lower-cased, trimmed text. Example: for '... } enable  ' pos starts
        // at the string length, the loop steps back over the two trailing spaces, and pos then
        // moves back six more characters to the start of 'enable', so the returned text ends just
        // before it. The loop skips only space characters.
        if (this.scanner.sqlString.toLowerCase().trim().endsWith("enable")) {
            for (; (pos > 0) && (this.scanner.sqlString.charAt(pos - 1) == ' '); pos--) {
                ;
            }

            pos -= "enable".length();
        }

        String rpl = this.scanner.sqlString.substring(currentPosition, pos);

        // Rewinding to pos leaves the enable token, if any, as the next token for the caller's
        // auto-enable check.
        this.rewind(pos);

        return rpl;
    }

  /**
   * Parses CREATE or ALTER EVENT TRIGGER. A trigger either fires on a system event (MATERIALIZE or
   * PERSIST, no collection) or on a collection, with timing, operation, optional column list,
   * transition names, WHEN condition, order and RPL body. Checks depend on the collection kind
   * (journal file table, append-only file table) and the dataspace type. The result is a
   * StatementSchema of type 3026 on alter or 3022 on create whose arguments are the trigger,
   * otherName, the if-not-exists flag and the order.
   */
  final StatementSchema compileCreateAlterEventTrigger(
      boolean alter) {

    Collection trgCollection = null;
    Boolean forEachRow = null;
    int type = -1;
    int operation = -1;
    NameManager.ObjectName otherName = null;
    OrderedHashSet colNames = null;
    int[] columnList = null;
    EventScope scope = EventScope.INHERITED;
    String conditionSQL = null;
    Expression condition = null;
    SystemEventTriggerType seventType = null;

    read();

    boolean existed = false;
    NameManager.ObjectName triggerName;

    // On alter, completion offers only event triggers that are not replication event triggers, and
    // the name comes from the stored trigger.
    if (alter) {
      completeSchemaObject(object -> (object instanceof EventTriggerDefSQL)
          && !(object instanceof AbstractReplicationEventTrigger), new Integer[]{9});

      EventTriggerDefSQL td = (EventTriggerDefSQL) readSchemaObjectName(9);
      triggerName = td.getObjectName();
    } else {
      // IF NOT EXISTS is accepted before and after the name; existed is true when either
      // occurrence was read and later skips the existence check.
      existed = readIfNotExists(false);
      triggerName = readNewSchemaObjectName(9, true);
      existed = readIfNotExists(true) || existed;
    }

    checkThatRuntimeOperationIsNotInSDS(triggerName,
        (alter ? "alter" : "create") + " event trigger");

    completeSimpleTree("on materialize ", "on persist ",
        "on ");

    readThisTokenOrComplete(194, true, true);
    completeSimpleTree("materialize ", "persist ");

    // Two token types select the system events MATERIALIZE and PERSIST and leave trgCollection
    // null; any other token must name a collection of object type 4.
    switch (token.tokenType) {

      case 997:
        seventType = SystemEventTriggerType.MATERIALIZE;
        read();
        break;

      case 1072:
        seventType = SystemEventTriggerType.PERSIST;
        read();
        break;

      default:
        completeCollection();
        trgCollection = (Collection) readSchemaObjectName(4);

        // The error text uses the current token, which is the token after the name when
        // readSchemaObjectName has already consumed it.
        if (trgCollection == null) {
          throw new DataspaceException(
              "Specified collection '" + token.tokenString
                  + "' does not exist.");
        }
        break;
    }

    completeSimpleTree("event scope", "instead of",
        "before", "after", "after commit", "on");

    // Scope stays INHERITED unless a scope clause is present.
    if (token.tokenType == 586) {
      scope = readEventScope();
    }

    boolean fileTable = trgCollection instanceof FileTableCollection;

    if (trgCollection != null) {
      // timing: 5 before, 6 after, 7 instead of, 8 on, 9 after commit
      switch (token.tokenType) {

        case 194:
          type = 8;
          read();
          break;

        // Token 336 gives timing 6, and becomes 9 when token 44 follows; token 422 gives 7 and
        // requires token 191 next.
        case 336:
          read();
          type = 6;

          if (token.tokenType == 44) {
            type = 9;
            read();
          }

          break;

        case 343:
          type = 5;
          read();
          break;

        case 422:
          type = 7;
          read();
          readThis(191);
          break;

        default:
          throw unexpectedToken();
      }

      // The operation code chosen here, with the timing, decides which event id the collection
      // reports through getTriggerEventId.
      completeSimpleTree("insert", "delete", "put", "add",
          "remove", "take", "truncate", "update",
          "malformed data");

      switch (token.tokenType) {

        case 79:
          operation = 19;
          read();
          break;

        case 135:
          operation = 50;
          read();
          break;

        case 295:
          operation = 1205;
          read();
          break;

        // Operation 82 may take a column list after token 191, but not for timing 7; the names are
        // collected for mapping to column indexes later.
        case 303:
          operation = 82;
          read();

          if (token.tokenType == 191
              && type != 7) {
            read();
            colNames = new OrderedHashSet();
            readColumnNameList(colNames, null, false);
          }
          break;

        case 334:
          operation = 3031;
          read();
          break;

        case 550:
          operation = 3032;
          read();
          break;

        // Tokens 550 and 928 both map to operation 3032.
        case 928:
          operation = 3032;
          read();
          break;

        case 974:
          operation = 3001;
          read();
          break;

        // Operation 1206 is only for file table collections and needs token 378 after its keyword.
        case 1093:
          if (!fileTable) {
            throw new DataspaceException(
                "After Malformed Data trigger can be created on file table only.");
          }

          read();
          readThis(378);
          operation = 1206;
          break;

        default:
          throw unexpectedToken();
      }
    }

    // Journal file tables treat timing 9 as 6, then allow operation 1205 with any timing, or
    // timing 6 with operations 50, 1206, 82 or 19. Example: timing 5 with 1205 passes; timing 6
    // with 3031 fails with the message listing the supported kinds.
    if (trgCollection instanceof JournalFileTableCollection) {
      if (type == 9) {
        type = 6;
      }

      if ((type != 6
          || operation != 50
          && operation != 1206
          && operation != 82
          && operation != 19)
          && operation != 1205) {
        throw new DataspaceException(
            "After Insert, After Update, After Delete, After Malformed Data "
                + "and Truncate triggers are only supported for journal file table.");
      }
    } else if (fileTable) {
      // For an append-only file table the same downgrade of 9 to 6 applies; allowed are 1205 with
      // any timing or timing 6 with 50 or 1206.
      if (((FileTableCollection) trgCollection)
          .getFileTable().isForAppend()) {
        if (type == 9) {
          type = 6;
        }

        if ((type != 6
            || operation != 50
            && operation != 1206)
            && operation != 1205) {
          throw new DataspaceException(
              "File Table is for Append. "
                  + "After Insert, After Malformed Data"
                  + " and Truncate triggers are only supported.");
        }
      }
    }

    // A trigger name without schema takes the collection's schema, or the current dataspace for
    // system triggers.
    if (trgCollection != null) {
      triggerName.setSchemaIfNull(
          trgCollection.getSchemaName());
    } else {
      triggerName.setSchemaIfNull(
          session.currentDataspace);
    }

    checkSchemaUpdateAuthorisation(triggerName.schema);

    if (trgCollection != null) {
      // The schema must resolve because its dataspace type selects the operation restrictions
      // below.
      DataspaceSchema schema = store.schemaManager
        .findSchema(triggerName.schema.name);

      if (schema == null) {
        throw new DataspaceException("Unable to resolve dataspace for "
          + "new trigger.");
      }

      // TSPACE and FSPACE dataspaces refuse operation 3031; QSPACE refuses 50 and 19. The message
      // combines the timing and event strings from TriggerDef.
      if (schema
          .getDataspaceType()
          == DataspaceType.TSPACE
          || schema.getDataspaceType()
              == DataspaceType.FSPACE) {
        if (operation == 3031) {
          throw unexpectedToken("Unsupported trigger type '"
              + TriggerDef.getTimingString(type) + " "
              + TriggerDef
              .getEventTypeString(operation)
              + "' for the specified collection.");
        }
      } else if (schema
          .getDataspaceType()
          == DataspaceType.QSPACE) {
        if (operation == 50
            || operation == 19) {
          throw unexpectedToken("Unsupported trigger type '"
              + TriggerDef.getTimingString(type) + " "
              + TriggerDef
              .getEventTypeString(operation)
              + "' for the specified collection.");
        }

      }

      // Timing 7 needs a view whose check option is not 2; every other timing is refused on a
      // view. Both cases raise 5538 with the schema name.
      if (type == 7) {
        if (!trgCollection.getBaseTable().isView() || ((View) trgCollection
            .getBaseTable())
            .getCheckOption() == 2) {
          throw com.alvitra.ds.error.Error.error(5538,
              triggerName.schema.name);
        }
      } else if (trgCollection.getBaseTable().isView()) {
        throw com.alvitra.ds.error.Error.error(5538,
            triggerName.schema.name);
      }

      // The trigger must live in its collection's schema; the comparison is on name objects, so an
      // explicit schema different from the collection's raises 5505.
      if (triggerName.schema != trgCollection.getSchemaName()) {
        throw com.alvitra.ds.error.Error.error(5505,
            triggerName.schema.name);
      }

      // The base table becomes the trigger name's parent.
      triggerName.parent = trgCollection
        .getBaseTable()
        .getObjectName();
    }

    // Skipped on alter and when IF NOT EXISTS was given; otherwise an existing object of that name
    // fails here.
    if (!alter && !existed) {
      store.schemaManager.checkSchemaObjectNotExists(
          triggerName);
    }

    // Column names from the update column list are mapped to indexes; -1 marks an unknown column
    // and raises 5544 naming it.
    if (trgCollection != null && colNames != null) {
      columnList = trgCollection.getBaseTable().getColumnIndexes(
          colNames);

      for (int i = 0; i < columnList.length; i++) {

        if (columnList[i] == -1) {
          throw com.alvitra.ds.error.Error.error(5544,
              (String) colNames.get(i));
        }
      }
    }

    // FOR EACH clause: only token 243 is accepted, token 517 gives unsupportedFeature and anything
    // else unexpectedToken.
    if (trgCollection != null
        && token.tokenType == 112) {
      read();
      readThis(90);

      if (token.tokenType == 243) {
        if (Boolean.FALSE.equals(forEachRow)) {
          throw unexpectedToken();
        }

        forEachRow = Boolean.TRUE;

        read();
      } else {
        if (token.tokenType == 517) {
          throw unsupportedFeature();
        }

        throw unexpectedToken();
      }
    }

    // Without a FOR EACH clause the trigger is row-level.
    if (forEachRow == null) {
      forEachRow = Boolean.TRUE;
    }

    String oldTableName = null;
    String newTableName = null;
    NameManager.SimpleName oldRowName = null;
    NameManager.SimpleName newRowName = null;
    // slots: 0 old row, 1 new row, 2 old table, 3 new table, 4 actionable event
    Table[] transitionTables = new Table[5];
    RangeVariable[] ranges = new RangeVariable[5];
    String triggerEventId = null;

    if (trgCollection != null) {
      // Event id the trigger listens to, derived by the collection from timing and operation; it
      // also types the event variable and is published to the session while the body compiles.
      triggerEventId = trgCollection.getTriggerEventId(type,
          operation);

      boolean end = false;

      // Referencing clauses in any order: token 179 for new data, 193 for old data, 1054 for the
      // event variable, token 223 is read and skipped, and any other token ends the list.
      while (!end) {
        switch (token.tokenType) {

          case 179: {
            // A new-data reference is refused for operation 19, as an old-data reference is
            // refused for operation 50 below.
            if (operation == 19) {
              throw unexpectedToken();
            }

            read();

            // Token 907 selects a new table, allowed only while the trigger is not already
            // row-level, no new table was named and timing is not 5; it makes the trigger
            // statement-level and fills slot 3 with a copy of the base table under the given name
            // and object type 11.
            if (token.tokenType == 907) {
              if (!Boolean.TRUE.equals(forEachRow)
                  && newTableName == null
                  && type != 5) {
                read();
                readIfThis(10);
                checkIsSimpleName();
                newTableName = token.tokenString;
                read();
                forEachRow = Boolean.FALSE;
                String name = newTableName;

                if (name.equals(oldTableName)
                    || name.equals(oldRowName)
                    || name.equals(newRowName)) {
                  throw unexpectedToken();
                }

                NameManager.ObjectName tableName =
                    store.nameManager
                      .newHsqlName(
                          trgCollection
                              .getSchemaName(),
                          name, isDelimitedIdentifier(),
                          11);
                Table table =
                    new Table(
                        trgCollection
                            .getBaseTable(),
                        tableName);
                RangeVariable variable =
                    new RangeVariable(table,
                        null, null, null,
                        compileContext);

                transitionTables[3] =
                    table;
                ranges[3] =
                    variable;

                break;
              }

              throw unexpectedToken();
            }

            // New-row form: refused for a statement-level trigger or a second new-row name. Tokens
            // 378 and 10 must precede the name, and the trigger becomes row-level.
            if (Boolean.FALSE.equals(forEachRow)
                || newRowName != null) {
              throw unexpectedToken();
            }

            readThis(378);
            readThis(10);
            checkIsSimpleName();

            newRowName = NameManager.getSimpleName(token.tokenString,
                token.isDelimitedIdentifier);
            read();

            String name = newRowName.name;

            if (name.equals(oldTableName)
                || name.equals(newTableName)
                || name.equals(oldRowName)) {
              throw unexpectedToken();
            }

            forEachRow = Boolean.TRUE;

            // Row variable over the base table's columns named by the alias; rangePosition 1
            // matches slot 1 so the executor can bind the new row there.
            RangeVariable variable = new RangeVariable(
                trgCollection
                    .getBaseTable().columnList,
                newRowName, false,
                2);

            variable.rangePosition = 1;
            transitionTables[1] = null;
            ranges[1] = variable;

            break;
          }
          // Event variable clause: the name after tokens 586 and 10 becomes a parameter-mode-1
          // variable typed by the trigger's event data type and goes into slot 4 as a variable
          // range.
          case 1054: {
            read();
            readThis(586);
            readThis(10);
            checkIsSimpleName();

            NameManager.ObjectName name =
                readNewSchemaObjectName(23,
                    false);

            Type varType =
                SqlUtils.getEventDataType(session,
                    triggerEventId);

            ColumnSchema column =
                new ColumnSchema(name,
                    varType, true, false, null);

            column.setParameterMode((byte) 1);

            HashMappedList boundVariables =
                new HashMappedList();

            boundVariables.add(name.name, column);

            ranges[4] =
                new RangeVariable(boundVariables,
                    null, false,
                    3);

            break;
          }
          // Old-data references mirror the new-data case: old table in slot 2 via token 907, old
          // row in slot 0 with rangePosition 0.
          case 193: {
            if (operation == 50) {
              throw unexpectedToken();
            }

            read();

            if (token.tokenType == 907) {
              if (!Boolean.TRUE.equals(forEachRow)
                  && oldTableName == null
                  && type != 5) {
                read();
                readIfThis(10);
                checkIsSimpleName();

                oldTableName = token.tokenString;
                read();

                String name = oldTableName;

                if (name.equals(newTableName)
                    || name.equals(oldRowName)
                    || name.equals(newRowName)) {
                  throw unexpectedToken();
                }

                forEachRow = Boolean.FALSE;

                NameManager.ObjectName tableName =
                    store.nameManager
                      .newHsqlName(
                          trgCollection
                              .getSchemaName(),
                          name, isDelimitedIdentifier(),
                          11);
                Table table =
                    new Table(
                        trgCollection
                            .getBaseTable(),
                        tableName);
                RangeVariable variable =
                    new RangeVariable(table,
                        null, null, null,
                        compileContext);

                transitionTables[2] =
                    table;
                ranges[2] =
                    variable;

                break;
              }

              throw unexpectedToken();
            }

            if (Boolean.FALSE.equals(forEachRow)
                || oldRowName != null) {
              throw unexpectedToken();
            }

            readThis(378);
            readThis(10);
            checkIsSimpleName();

            oldRowName = NameManager.getSimpleName(token.tokenString,
                token.isDelimitedIdentifier);
            read();

            String name = oldRowName.name;

            if (name.equals(newTableName)
                || name.equals(oldTableName)
                || name.equals(newRowName)) {
              throw unexpectedToken();
            }

            forEachRow = Boolean.TRUE;

            RangeVariable variable = new RangeVariable(
                trgCollection
                    .getBaseTable().columnList,
                oldRowName, false,
                2);

            variable.rangePosition = 0;
            transitionTables[0] = null;
            ranges[0] = variable;

            break;
          }

          // Token 223 is consumed and otherwise ignored, so it may appear between the referencing
          // clauses.
          case 223:
            read();
            break;

          default:
            end = true;
            break;
        }
      }

      // WHEN condition, not for timing 7: after token 786 the boolean expression is parsed with
      // isCheckOrTriggerCondition raised, its text captured for conditionSQL, and token 772 must
      // close it.
      if (token.tokenType == 314
          && type != 7) {
        read();
        readThis(786);

        int pos = getPosition();

        isCheckOrTriggerCondition = true;
        condition = XreadBooleanValueExpression();
        conditionSQL = getLastPart(pos);
        isCheckOrTriggerCondition = false;

        readThis(772);

        // Resolved against all five slots, so the condition may use old and new rows, transition
        // tables and the event variable; an unresolved column or a non-boolean type raises an
        // error.
        HsqlList unresolved =
            condition.resolveColumnReferences(session, ranges, null);

        ExpressionColumn.checkColumnsResolved(unresolved);

        condition.resolveTypes(session, null);

        if (condition.getDataType() != Type.SQL_BOOLEAN) {
          throw com.alvitra.ds.error.Error.error(5568);
        }
      }
    }


    // Optional order: 0 means none, two keyword tokens select Integer.MIN_VALUE or
    // Integer.MAX_VALUE, and a number must be at least 1. Example: 3 gives 3, 0 raises the message
    // about the minimum.
    int trgIdx = 0;
    if (readIfThis(198)) {
      if (readIfThis(401)) {
        trgIdx = Integer.MIN_VALUE;
      } else if (readIfThis(430)) {
        trgIdx = Integer.MAX_VALUE;
      } else {
        trgIdx = readInteger();
        if (trgIdx < 1) {
          throw new DataspaceException(
              "Trigger order should be greater or equal to 1.");
        }
      }
    }


    // Token 10 must precede the body; there is no optional form here.
    readThis(10);

    Exception error = null;
    String rpl = null;
    RplScript routine = null;
    int pos = scanner.getPosition();

    try {
      if (trgCollection != null) {
        // The event id is visible in the session context only during the body compile.
        session.sessionContext.triggerEventId = triggerEventId;
        routine = compileTriggerRoutine(triggerName,
            trgCollection.getBaseTable(), ranges,
            true);
        session.sessionContext.triggerEventId = null;
      } else {
        // System triggers compile through compileRplRoutine with the five-slot array, whose slots
        // stay null because all referencing clauses need a collection.
        routine = compileRplRoutine(triggerName, ranges);
      }
      rpl = scanner.sqlString.substring(pos);
    } catch (DataspaceException e) {
      // Only log processing tolerates a failed body here, not the ignore-dependencies setting the
      // actor path checks.
      if (session.isProcessingLog() || session.isProcessingRecoveryLog()) {
        error = e;
        rpl = getRplAndRewind(pos);
      } else {
        throw e;
      }
    }

    boolean autoEnable = false;

    if (token.tokenType == 948) {
      read();
      autoEnable = true;
    }

    EventTriggerDefSQL trigger;


    if (trgCollection != null) {
      trigger = new EventTriggerDefSQL(triggerName, type, operation,
          forEachRow.booleanValue(), trgCollection, transitionTables, ranges,
          condition, conditionSQL, columnList, routine, scope);
    } else {
      // System triggers carry only event type, routine and scope; timing, operation and transition
      // data apply to collection triggers only.
      trigger = new SystemEventTrigger(triggerName, seventType, routine, scope);
    }
    if (autoEnable) {
      trigger.setAutoEnable(autoEnable);
    }

    if (error != null) {
      trigger.getStateHolder()
          .setSuspectState(DataspaceStateHolder.syntax, error);
    }
    if (rpl != null) {
      trigger.setRpl(rpl);
    }

    String sql = getLastPart();
    // Argument order is the executor's contract: trigger, otherName, if-not-exists flag, order.
    Object[] args = new Object[]{trigger, otherName, existed, trgIdx};

    // Collection triggers lock the collection's name; system triggers lock no names.
    if (trgCollection != null) {
      return new StatementSchema(sql, alter ? 3026
          : 3022, args, null,
          new NameManager.ObjectName[]{trgCollection.getObjectName()});
    } else {
      return new StatementSchema(sql, alter ? 3026
          : 3022, args, null, new NameManager.ObjectName[0]);
    }
  }

    /**
     * Compiles a create or alter statement for a replication validate trigger
     * on a local replica.
     */
    final StatementSchema compileCreateAlterReplicationValidateTrigger(boolean alter) {
        // Consumes the current token and requires token 291 before the trigger name.
        read();

        readThis(291);

        boolean ifNotExists = false;
        NameManager.ObjectName name;
        ReplicationValidateTrigger td = null;
        // On alter only replication validate triggers are offered for completion and read; on
        // create IF NOT EXISTS may appear before or after the name.
        if (alter) {
            completeSchemaObject(
                    o -> o instanceof ReplicationValidateTrigger,
                    new Integer[]{9});
            td = (ReplicationValidateTrigger) readSchemaObjectName(9);
            name = td.getObjectName();
        } else {
            ifNotExists = readIfNotExists(false);
            name = readNewSchemaObjectName(9, true);
            ifNotExists = readIfNotExists(true) || ifNotExists;
        }
        checkThatRuntimeOperationIsNotInSDS(name, (alter ? "alter" : "create") + " replication validate trigger");
        ReplicationEntityName replicaEntityName = null;
        readThisTokenOrComplete(194, true, true);
        // Completion offers only replication entities whose name starts with the local context
        // name followed by '://'.
        completeReplicationSourceNameGlobal(
                false,
                e -> e.getName().startsWith(DataspaceStore.getContext().getName() + "://"));

        replicaEntityName = readReplicationEntityName();
        // The replica must be on the local node; the target is then looked up as object type 29 by
        // its source-or-replica name and dataspace.
        if (!replicaEntityName.isLocalNode()) {
            throw new DataspaceException(
                    "Creation of replication validate trigger is allowed on local replica only.");
        }
        ReplicationTarget replicationTarget = (ReplicationTarget) store.schemaManager
                .findSchemaObject(
                        replicaEntityName.getSourceOrReplicaName(),
                        replicaEntityName.getDataspaceName(),
                        29);
        if (replicationTarget == null) {
            throw new DataspaceException("Specified replica does not exist.");
        }
        Collection replicationCollection = replicationTarget.getCollection();
        if (replicationCollection == null) {
            ReplicationEntityName targetInfo =
                    replicationTarget.getTargetEntityName();
            replicationCollection =
                    store.schemaManager.getCollection(
                            session,
                            targetInfo.getCollectionName(),
                            targetInfo.getDataspaceName());
        }
        // The trigger lives in the replica's schema: a missing schema is filled in from the
        // replica, a different one raises 5505, and the name gets no parent.
        name.setSchemaIfNull(replicationTarget.getObjectName().schema);
        checkSchemaUpdateAuthorisation(name.schema);

        if (name.schema != replicationTarget.getSchemaName()) {
            throw com.alvitra.ds.error.Error.error(5505, name.schema.name);
        }
        name.parent = null;
        if (!alter && !ifNotExists) {
            store.schemaManager.checkSchemaObjectNotExists(name);
        }
        readThisTokenOrComplete(343, true, true);
        completeSimpleTree(135, 303, 79);
        ReplicationValidateTrigger.Type type;
        // The three accepted tokens give DELETE, INSERT and UPDATE; the type decides which row
        // names are required.
        switch (token.tokenType) {
            case 79:
                type = ReplicationValidateTrigger.Type.DELETE;
                break;
            case 135:
                type = ReplicationValidateTrigger.Type.INSERT;
                break;
            case 303:
                type = ReplicationValidateTrigger.Type.UPDATE;
                break;
            default:
                throw unexpectedToken();
        }
        read();
        EventScope eventScope = EventScope.INHERITED;
        if(token.tokenType == 586){
            eventScope = readEventScope();
        }

        NameManager.SimpleName oldRowName = null;
        NameManager.SimpleName newRowName = null;
        // Slot 0 holds the old row and slot 1 the new row, both built from the replica's source
        // info.
        RangeVariable[] rangeVars = new RangeVariable[2];
        boolean end = false;
        // Reads old and new data names in any order, offering completion only for the kinds the
        // trigger type needs; an unrelated token ends the loop.
        while (!end) {
            if(type == ReplicationValidateTrigger.Type.INSERT){
                completeSimpleTree(179);
            }else if(type == ReplicationValidateTrigger.Type.DELETE){
                completeSimpleTree(193);
            }else if(type == ReplicationValidateTrigger.Type.UPDATE){
                completeSimpleTree(193, 179);
            }
            switch (token.tokenType) {
                case 179: {
                    read();
                    readThisTokenOrComplete(378, true, true);
                    readThisTokenOrComplete(10, true, true);
                    checkIsSimpleName();
                    newRowName = NameManager.getSimpleName(
                            token.tokenString, token.isDelimitedIdentifier);
                    read();

                    String n = newRowName.name;
                    if (oldRowName != null && n.equals(oldRowName.name)) {
                        throw unexpectedToken();
                    }
                    ReplicationModifyTrigger.fillSourceRangeVariable(
                            session,
                            replicationTarget.getReplicationSourceInfo(),
                            newRowName, 1, rangeVars);
                    // The loop stops once both names are set, or after the new name for INSERT;
                    // UPDATE keeps looping until it has both or meets another token.
                    if(oldRowName != null || type == ReplicationValidateTrigger.Type.INSERT){
                        end = true;
                    }
                    continue;
                }
                case 193: {
                    read();
                    readThisTokenOrComplete(378, true, true);
                    readThisTokenOrComplete(10, true, true);
                    checkIsSimpleName();
                    oldRowName = NameManager.getSimpleName(
                            token.tokenString, token.isDelimitedIdentifier);
                    read();

                    String n = oldRowName.name;
                    if (newRowName != null && n.equals(newRowName.name)) {
                        throw unexpectedToken();
                    }
                    ReplicationModifyTrigger.fillSourceRangeVariable(
                            session,
                            replicationTarget.getReplicationSourceInfo(),
                            oldRowName, 0, rangeVars);
                    if(newRowName != null || type == ReplicationValidateTrigger.Type.DELETE){
                        end = true;
                    }
                    continue;
                }
            }
            end = true;

        }
        // DELETE and UPDATE need an old name, INSERT and UPDATE a new one. Example: 'before update
        // new data as n' followed by token 10 leaves oldRowName null and fails here with the
        // 'before update' message.
        if(oldRowName == null && (type == ReplicationValidateTrigger.Type.DELETE || type == ReplicationValidateTrigger.Type.UPDATE) ) {
            throw new DataspaceException("Old data name should be specified for 'before " + type.toString().toLowerCase() + "' trigger.");
        }
        if(newRowName == null &&  (type == ReplicationValidateTrigger.Type.INSERT || type == ReplicationValidateTrigger.Type.UPDATE)){
            throw new DataspaceException("New data name should be specified for 'before " + type.toString().toLowerCase() + "' trigger.");
        }
        completeSimpleTree(10);
        readThisTokenOrComplete(10, true, true);
        completeSimpleTree(792);
        Exception lastParsingException = null;
        String rpl = null;


        RplScript routine = null;
        int currentPosition = scanner.getPosition();
        try{
            // Log processing keeps the raw text and a suspect state; otherwise a compile error
            // propagates.
            routine = compileRplRoutine(name, rangeVars);
            rpl = scanner.sqlString.substring(currentPosition);
        }catch (DataspaceException error){
            if(session.isProcessingLog() || session.isProcessingRecoveryLog()){
                lastParsingException = error;
                rpl = getRplAndRewind(currentPosition);
            }else {
                throw error;
            }
        }
        // The execution statement takes no arguments; the trigger's data reaches the body through
        // the two range variables.
        Expression[] arguments = new Expression[0];
        StatementRplExec stat =
                new StatementRplExec(session, routine, arguments, compileContext);
        stat.sql = "execute replication trigger " + name.name;
        stat.setSchemaHsqlName(name.schema);

        completeSimpleTree(948);
        boolean isAutoEnable = false;
        if(token.tokenType == 948) {
            read();
            isAutoEnable = true;
        }

        td = new ReplicationValidateTrigger(
                name, type, replicationTarget, routine, rangeVars, stat, eventScope);
        if(isAutoEnable){
            td.setAutoEnable(isAutoEnable);
        }
        if(lastParsingException != null){
            td.getStateHolder().setSuspectState(DataspaceStateHolder.syntax, lastParsingException);
        }
        if(rpl != null){
            td.setRpl(rpl);
        }
        String sql = getLastPart();
        // Arguments are the trigger and the if-not-exists flag; the replica's name is locked.
        Object[] args = new Object[]{td, Boolean.valueOf(ifNotExists)};
        return new StatementSchema(
                sql, alter ? 3246 : 3245, args, null,
                new NameManager.ObjectName[]{replicationTarget.getObjectName()});
    }

    /**
     * Compiles a create or alter statement for a replication modify trigger
     * on a local replica, either with a semantic mapper or with an RPL body.
     */
    final StatementSchema compileCreateAlterReplicationModifyTrigger(boolean alter) {
        // Consumes the current token and requires token 291 before the name.
        read();

        readThis(291);

        boolean ifNotExists = false;
        NameManager.ObjectName name;
        ReplicationModifyTrigger td = null;
        if (alter) {
            completeSchemaObject(
                    o -> o instanceof ReplicationModifyTrigger,
                    new Integer[]{9});
            td = (ReplicationModifyTrigger) readSchemaObjectName(9);
            name = td.getObjectName();
        } else {
            ifNotExists = readIfNotExists(false);
            name = readNewSchemaObjectName(9, true);
            ifNotExists = readIfNotExists(true) || ifNotExists;
        }
        checkThatRuntimeOperationIsNotInSDS(name, (alter ? "alter" : "create") + " replication modify trigger");
        ReplicationEntityName replicaEntityName;
        readThisTokenOrComplete(194, true, true);
        completeReplicationSourceNameGlobal(
                false,
                e -> e.getName().startsWith(DataspaceStore.getContext().getName() + "://"));
        replicaEntityName = readReplicationEntityName();

        if (!replicaEntityName.isLocalNode()) {
            throw new DataspaceException(
                    "Creation of replication modify trigger is allowed on local replica only.");
        }

        ReplicationTarget replicationTarget = (ReplicationTarget) store.schemaManager
                .findSchemaObject(
                        replicaEntityName.getSourceOrReplicaName(),
                        replicaEntityName.getDataspaceName(),
                        29);
        if (replicationTarget == null) {
            throw new DataspaceException("Specified replica does not exist.");
        }
        // A replica has at most one modify trigger: a create meets an existing one with an error
        // unless IF NOT EXISTS was given.
        if (!alter && replicationTarget.getReplicationModifyTrigger() != null
                && !ifNotExists) {
            throw new DataspaceException(
                    "Replication modify trigger on specified replica already exists. Drop or alter existing trigger.");
        }
        Collection replicationCollection = replicationTarget.getCollection();
        if (replicationCollection == null) {
            ReplicationEntityName targetInfo =
                    replicationTarget.getTargetEntityName();
            // Collection lookup failures are swallowed here, so replicationCollection can stay
            // null and the replica row variables are then filled from a null collection.
            try{
                replicationCollection =
                        store.schemaManager.getCollection(
                                session,
                                targetInfo.getCollectionName(),
                                targetInfo.getDataspaceName());
            }
            catch(Exception e){}
        }
        ReplicationSourceInfo replicationSourceInfo =
                replicationTarget.getReplicationSourceInfo();

        name.setSchemaIfNull(replicationTarget.getObjectName().schema);
        checkSchemaUpdateAuthorisation(name.schema);

        if (name.schema != replicationTarget.getSchemaName()) {
            throw com.alvitra.ds.error.Error.error(5505, name.schema.name);
        }
        // No parent is set; the trigger belongs to the replica, not to a table.
        name.parent = null;
        if (!alter && !ifNotExists) {
            store.schemaManager.checkSchemaObjectNotExists(name);
        }

        completeSimpleTree("using mapper", "event scope", "old", "new");

        // Mapper form: token 306 then 1138, then the mapper name, which must exist in the semantic
        // map repository. A configuration failure during the check becomes a DataspaceException
        // with its causes. This form has no event scope and no RPL body.
        if (token.tokenType == 306) {
            readThisTokenOrComplete(306, true, true);
            readThisTokenOrComplete(1138, true, true);
            String mapperName = token.tokenString;

            try{
                if(!SemanticMapRepositoryUtils.existsSemanticMap(mapperName)){
                    throw new DataspaceException("Semantic mapper '" + mapperName + "' doesn't exist.");
                }

            } catch (ObjectConfigurationException exception){
                throw new DataspaceException("Semantic mapper '" + mapperName + "' doesn't exist. " + Utils.formatExceptionWithUnrepeatedCauses(exception));
            }
            td = new ReplicationModifyTrigger(name, replicationTarget, mapperName);
            read();
        } else {
            EventScope eventScope = EventScope.INHERITED;
            if(token.tokenType == 586){
                eventScope = readEventScope();
            }
            NameManager.SimpleName oldSourceRowName = null;
            NameManager.SimpleName newSourceRowName = null;
            NameManager.SimpleName oldReplicaRowName = null;
            NameManager.SimpleName newReplicaRowName = null;
            // Slots: 0 old source row, 1 new source row, 2 old replica row, 3 new replica row.
            RangeVariable[] rangeVars = new RangeVariable[4];
            completeSimpleTree("old source data as", "old replica data as", "new source data as", "new replica data as");
            // The body form needs at least one old or new clause right away.
            if (token.tokenType != 193 && token.tokenType != 179) {
                throw unexpectedToken();
            }
            boolean end = false;
            while (!end) {
                completeSimpleTree("old data as", "old replica data as", "new data as", "new replica data as");
                switch (token.tokenType) {
                    // After the new keyword, token 1081 selects the replica row, token 513 the
                    // source row, and token 378 straight away means the source row; a second name
                    // for the same slot raises unexpectedToken.
                    case 179: {
                        read();
                        completeSimpleTree("replica data as", "source data as");
                        boolean replica = false;
                        switch (token.tokenType) {
                            case 378:
                                break;
                            case 513:
                            case 1081:
                                if (token.tokenType == 1081) {
                                    if (newReplicaRowName != null) {
                                        throw unexpectedToken();
                                    }
                                    replica = true;
                                } else if (token.tokenType == 513) {
                                    if (newSourceRowName != null) {
                                        throw unexpectedToken();
                                    }
                                    replica = false;
                                }
                                readThisTokenOrComplete(token.tokenType, true, true);
                                break;
                            default:
                                throw unexpectedToken();
                        }
                        readThisTokenOrComplete(378, true, true);
                        readThisTokenOrComplete(10, true, true);
                        checkIsSimpleName();
                        NameManager.SimpleName rowName = NameManager.getSimpleName(
                                token.tokenString, token.isDelimitedIdentifier);
                        read();

                        String n = rowName.name;
                        // All four names must differ from each other; the replica row is built
                        // from the replica collection's columns and the source row from the
                        // replica's source info.
                        if (replica) {
                            newReplicaRowName = rowName;
                            if ((newSourceRowName != null && n.equals(newSourceRowName.name)) ||
                                    (oldReplicaRowName != null && n.equals(oldReplicaRowName.name)) ||
                                    (oldSourceRowName != null && n.equals(oldSourceRowName.name))) {
                                throw unexpectedToken();
                            }
                            ReplicationModifyTrigger.fillReplicaRangeVariable(
                                    session,
                                    replicationCollection,
                                    rowName, 3, rangeVars);
                        } else {
                            if (newSourceRowName != null) {
                                throw unexpectedToken();
                            }
                            newSourceRowName = rowName;
                            if ((oldSourceRowName != null && n.equals(oldSourceRowName.name)) ||
                                    (newReplicaRowName != null && n.equals(newReplicaRowName.name)) ||
                                    (oldReplicaRowName != null && n.equals(oldReplicaRowName.name))) {
                                throw unexpectedToken();
                            }
                            ReplicationModifyTrigger.fillSourceRangeVariable(
                                    session,
                                    replicationSourceInfo,
                                    rowName, 1, rangeVars);
                        }
                        continue;
                    }
                    case 193: {
                        read();
                        completeSimpleTree("replica data as", "source data as");
                        boolean replica = false;
                        switch (token.tokenType) {
                            case 378:
                                break;
                            case 513:
                            case 1081:
                                if (token.tokenType == 1081) {
                                    if (oldReplicaRowName != null) {
                                        throw unexpectedToken();
                                    }
                                    replica = true;
                                } else if (token.tokenType == 513) {
                                    if (oldSourceRowName != null) {
                                        throw unexpectedToken();
                                    }
                                    replica = false;
                                }
                                readThisTokenOrComplete(token.tokenType, true, true);
                                break;
                            default:
                                throw unexpectedToken();
                        }
                        readThisTokenOrComplete(378, true, true);
                        readThisTokenOrComplete(10, true, true);
                        checkIsSimpleName();
                        NameManager.SimpleName rowName = NameManager.getSimpleName(
                                token.tokenString, token.isDelimitedIdentifier);
                        read();

                        String n = rowName.name;
                        if (replica) {
                            oldReplicaRowName = rowName;
                            if ((newSourceRowName != null && n.equals(newSourceRowName.name)) ||
                                    (newReplicaRowName != null && n.equals(newReplicaRowName.name)) ||
                                    (oldSourceRowName != null && n.equals(oldSourceRowName.name))) {
                                throw unexpectedToken();
                            }
                            ReplicationModifyTrigger.fillReplicaRangeVariable(
                                    session,
                                    replicationCollection,
                                    rowName, 2, rangeVars);
                        } else {
                            if (oldSourceRowName != null) {
                                throw unexpectedToken();
                            }
                            oldSourceRowName = rowName;
                            if ((newSourceRowName != null && n.equals(newSourceRowName.name)) ||
                                    (newReplicaRowName != null && n.equals(newReplicaRowName.name)) ||
                                    (oldReplicaRowName != null && n.equals(oldReplicaRowName.name))) {
                                throw unexpectedToken();
                            }
                            ReplicationModifyTrigger.fillSourceRangeVariable(
                                    session,
                                    replicationSourceInfo,
                                    rowName, 0, rangeVars);
                        }
                        continue;
                    }
                }
                end = true;
            }
            // Old source and old replica names come as a pair, as do the new pair, and at least
            // one pair is required. Example: 'old source data as os old replica data as orp' fills
            // slots 0 and 2 and passes.
            if ((oldSourceRowName != null &&
                    oldReplicaRowName == null) ||
                    (oldSourceRowName == null &&
                            oldReplicaRowName != null)) {
                throw new DataspaceException(
                        "Old source data and old replica data should be specified or not specified together.");
            }
            if ((newSourceRowName != null &&
                    newReplicaRowName == null) ||
                    (newSourceRowName == null &&
                            newReplicaRowName != null)) {
                throw new DataspaceException(
                        "New source data and new replica data should be specified or not specified together.");
            }
            if (oldSourceRowName == null && oldReplicaRowName == null &&
                    newSourceRowName == null && newReplicaRowName == null) {
                throw new DataspaceException(
                        "Row data names are not specified.");
            }

            // Token 10 must precede the body; the body sees the four slots, unfilled ones being
            // null.
            readThisTokenOrComplete(10, true, true);
            completeSimpleTree(792);
            Exception lastParsingException = null;
            String rpl = null;
            RplScript routine = null;
            int currentPosition = scanner.getPosition();
            try{
                routine = compileRplRoutine(name, rangeVars);
                rpl = scanner.sqlString.substring(currentPosition);
            }catch (DataspaceException error){
                if(session.isProcessingLog() || session.isProcessingRecoveryLog()){
                    lastParsingException = error;
                    rpl = getRplAndRewind(currentPosition);
                }else {
                    throw error;
                }
            }
            Expression[] arguments = new Expression[0];
            StatementRplExec stat =
                    new StatementRplExec(session, routine, arguments, compileContext);
            stat.sql = "execute replication trigger " + name.name;
            stat.setSchemaHsqlName(name.schema);

            td = new ReplicationModifyTrigger(
                    name, replicationTarget, routine, rangeVars, stat, eventScope);
            if(lastParsingException != null){
                td.getStateHolder().setSuspectState(DataspaceStateHolder.syntax, lastParsingException);
            }
            if(rpl != null){
                td.setRpl(rpl);
            }
        }
        // Auto-enable is read after either form, so the enable token also works for a mapper
        // trigger.
        completeSimpleTree(948);
        boolean isAutoEnable = false;
        if(token.tokenType == 948) {
            read();
            isAutoEnable = true;
        }
        if(isAutoEnable){
            td.setAutoEnable(isAutoEnable);
        }

        String sql = getLastPart();
        // Arguments are the trigger and the if-not-exists flag; type 3251 on alter, 3250 on
        // create.
        Object[] args = new Object[]{td, Boolean.valueOf(ifNotExists)};
        return new StatementSchema(
                sql, alter ? 3251 : 3250, args, null,
                new NameManager.ObjectName[]{replicationTarget.getObjectName()});
    }

    // Parses a replication trigger declared on a source collection or a replica entity
    // (after success, after fail or on rollback) and compiles its RPL body.
    final StatementSchema compileCreateAlterReplicationTrigger(boolean alter) {

        read();

        boolean ifNotExists = false;
        NameManager.ObjectName name;

        // On alter only replication event triggers are offered and read.
        if (alter) {
            completeSchemaObject((object) -> (object instanceof ReplicationEventTrigger), 9);
            ReplicationEventTrigger td = (ReplicationEventTrigger) readSchemaObjectName(9);
            name = td.getObjectName();
        } else {
            ifNotExists = readIfNotExists(false);

            name = readNewSchemaObjectName(9, true);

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

        // Token 513 names a source collection (entity type 34), whose replication source becomes
        // the entity; token 1081 names a replica (entity type 29), whose collection comes from the
        // entity or from its target entity name.
        switch (token.tokenType) {

            case 513:

                read();

                entityType = 34;

                completeSchemaObject(null, entityType);
                // In completion mode any gathered completions stop parsing here with a
                // DataspaceCompleteException.
                if ((getCompletions().size() > 0)) {
                    throw new DataspaceCompleteException();
                }

                // The token text is kept before reading so the not-found message can quote the
                // name as written.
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

        // A source collection without a replication source also ends up here, because
        // replicationEntity stays null.
        if (replicationEntity == null) {
            throw new DataspaceException("Specified replication entity '" + replicationEntityTitle + "' does not exist.");
        }

        if (entityType == 29) {
            completeSimpleTree("after success", "after fail");
        } else {
            completeSimpleTree("on rollback");
        }

        // After token 336, token 1040 gives FAIL and 1091 gives SUCCESS, both only for replicas.
        // After token 194, token 241 gives ROLLBACK, only for sources whose settings enable
        // rollback on failure.
        if (readIfThis(336)) {

            completeSimpleTree("success", "fail");

            switch (token.tokenType) {

                case 1040:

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

        // Consumes the trigger type token, which the switches above only inspected.
        read();

        completeSimpleTree("event scope");

        // event scope
        if (token.tokenType == 586) {
            eventScope = readEventScope();
        }

        // The trigger lives in the entity's schema unless a schema was given; authorisation is
        // checked on that schema.
        name.setSchemaIfNull(replicationEntity.getObjectName().schema);
        checkSchemaUpdateAuthorisation(name.schema);

        if (!alter && !ifNotExists)
            store.schemaManager.checkSchemaObjectNotExists(name);

        NameManager.ObjectName repDataName = null;
        NameManager.SimpleName oldRowName = null, newRowName = null;
        // Slots: 0 old row, 1 new row, 2 replica data variable, 3 operation constants, 4 exception
        // fields.
        Table[] transitions = new Table[3];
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
        // The 'operation' range exposes a 'type' field and INSERT, DELETE, UPDATE and TRUNCATE
        // constants of the same number type, so the body can compare the operation type with the
        // constants.
        HashMappedList operationFields = new HashMappedList();
        operationFields.add("type", typeVariable);
        operationFields.add("INSERT", insertEnumVariable);
        operationFields.add("DELETE", deleteEnumVariable);
        operationFields.add("UPDATE", updateEnumVariable);
        operationFields.add("TRUNCATE", truncateEnumVariable);
        RangeVariable operationRange = new RangeVariable(operationFields, NameManager.getSimpleName("operation", false), false,
                2);
        // rangePosition 3 matches the slot the executor binds it to.
        operationRange.rangePosition = 3;
        rangeVars[3] = operationRange;

        // optional variables
        boolean end = false;
        while (!end) {

            completeSimpleTree("old data as", "new data as", "replica data as", "exception as");

            switch (token.tokenType) {

                // New and old row names must differ; the row variables are built only when the
                // collection is known, so an unresolved collection leaves slots 0 and 1 null.
                case 179:

                    readThisNameTokenForCompleteMode(179);

                    readThisTokenOrComplete(378, true, true);

                    readThisTokenOrComplete(10, true, true);

                    checkIsSimpleName();
                    newRowName = NameManager.getSimpleName(token.tokenString, token.isDelimitedIdentifier);
                    read();
                    String n = newRowName.name;
                    if (oldRowName != null && n.equals(oldRowName.name))
                        throw unexpectedToken();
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

                    // The exception name is consumed before the trigger type is checked; only FAIL
                    // and ROLLBACK triggers get the message, state and severity fields in slot 4.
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

                // Replica data clause: a variable typed by the SYS domain named after
                // ReplicationData goes into slot 2 in parameter mode 1; the type must exist.
                case 1081:

                    readThisNameTokenForCompleteMode(1081);

                    readThisTokenOrComplete(378, true, true);

                    readThisTokenOrComplete(10, true, true);

                    checkIsSimpleName();
                    repDataName = readNewSchemaObjectName(23, false);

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

        // Token 10 ends the declaration; the remaining text is the body.
        readThisTokenOrComplete(10, true, true);

        // end of trigger declaration

        Exception lastParsingException = null;
        String rpl = null;
        RplScript routine = null;
        int currentPosition = scanner.getPosition();
        try {

            routine = compileRplRoutine(name, rangeVars);
            rpl = scanner.sqlString.substring(currentPosition);

        } catch (DataspaceException error) {
            if (session.isProcessingLog() || session.isProcessingRecoveryLog()) {
                lastParsingException = error;
                rpl = getRplAndRewind(currentPosition);
            } else
                throw error;
        }

        // With a replica data variable the statement gets one placeholder argument of the
        // ReplicationData type; otherwise no arguments.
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
        if (token.tokenType == 948) {
            read();
            isAutoEnable = true;
        }

        ReplicationEventTrigger td = new ReplicationEventTrigger(name, triggerType, replicationEntity, routine, rangeVars, stat, eventScope);

        // The arguments are stored on the trigger as well as on its execution statement.
        td.setArguments(arguments);
        if (isAutoEnable) {
            td.setAutoEnable(isAutoEnable);
        }
        if (lastParsingException != null) {
            td.getStateHolder().setSuspectState(DataspaceStateHolder.syntax, lastParsingException);
        }
        if (rpl != null) {
            td.setRpl(rpl);
        }

        String sql = getLastPart();

        Object[] args = new Object[]{td, ifNotExists};

        // Type 3214 on alter, 3213 on create, locking the replication entity's name.
        return new StatementSchema(sql, alter ? 3214 : 3213, args, null,
                new NameManager.ObjectName[]{replicationEntity.getObjectName()});
    }

    /**
     * Parses CREATE or ALTER of a window trigger on a queue or event table collection whose window
     * is enabled. Old and new window data are exposed as two variables, typed RowSet for event
     * tables and audit queues or List for event and process queues. The body compiles through
     * compileTriggerRoutine with the collection's base table. The result is a StatementSchema of
     * type 3299 on alter or 3141 on create.
     */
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

        // Completion offers only the four collection types that can carry a window.
        completeCollection(new CollectionFilter(CollectionType.PROCESS_QUEUE, CollectionType.AUDIT_QUEUE, CollectionType.EVENT_QUEUE,
                CollectionType.EVENT_TABLE));

        Collection collection = (Collection) readSchemaObjectName(4);
        if (collection == null) {
            throw new DataspaceException("Specified collection '" + token.tokenString + "' does not exist.");
        }

        checkThatRuntimeOperationIsNotInSDS(name, (alter ? "alter" : "create") + " window trigger");

        if (token.tokenType == 586)
            eventScope = readEventScope();

        // The trigger must live in the collection's schema and gets the base table as parent.
        name.setSchemaIfNull(collection.getSchemaName());
        checkSchemaUpdateAuthorisation(name.schema);

        if (name.schema != collection.getSchemaName()) {
            throw com.alvitra.ds.error.Error.error(5505, name.schema.name);
        }

        name.parent = collection.getBaseTable().getObjectName();

        // On create an existing name raises an error unless IF NOT EXISTS was given, in which case
        // the exception is swallowed.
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

        // After token 223, old (193) and new (179) data names follow in any order, each optionally
        // preceded by token 10; a repeated kind replaces the earlier name, and two equal names
        // raise unexpectedToken.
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
        // Names that were not given are filled in with a name object created by the name manager.
        if (oldDataName == null) {
            oldDataName = store.nameManager.newObjectName("oldWindowData", false, 23);
        }
        if (newDataName == null) {
            newDataName = store.nameManager.newObjectName("oldWindowData", false, 23);
        }

        // get appropriate type
        Type type;

        // The variable type follows the collection type; any other collection type raises an error
        // naming it.
        if (collection.getCollectionType() == CollectionType.EVENT_TABLE || collection.getCollectionType() == CollectionType.AUDIT_QUEUE) {
            type = Types.getParameterSQLType(session, RowSet.class);
        }
        else if (collection.getCollectionType() == CollectionType.EVENT_QUEUE || collection.getCollectionType() == CollectionType.PROCESS_QUEUE) {
            type = Types.getParameterSQLType(session, List.class);
        }
        else {
            throw new DataspaceException("Window trigger not supported by collection type " + collection.getCollectionType() + ", collection [" + collection.getObjectName().name + "].");
        }

        // Only EventTableCollection and EventQueueCollection report a window type; any other
        // class, or a window that is not enabled, leaves it null and is refused.
        CollectionWindowType windowType = null;

        if (collection instanceof EventTableCollection) {
            windowType = ((EventTableCollection) collection).getWindowType();
        }
        else if (collection instanceof EventQueueCollection) {
            windowType = ((EventQueueCollection) collection).getWindowType();
        }

        if (windowType == null) {
            throw new DataspaceException("Window is not enabled on collection [" + collection.getObjectName().name + "].");
        }

        // Both variables are in parameter mode 1 and share one variable range in slot 0.
        ColumnSchema oldVariable = new ColumnSchema(oldDataName, type, true, false, null);
        oldVariable.setParameterMode((byte) 1);

        ColumnSchema newVariable = new ColumnSchema(newDataName, type, true, false, null);
        newVariable.setParameterMode((byte) 1);

        oldNewVariables.add(oldDataName.name, oldVariable);
        oldNewVariables.add(newDataName.name, newVariable);

        RangeVariable[] rangeVars = new RangeVariable[1];

        rangeVars[0] = new RangeVariable(oldNewVariables, null, false, 3);

        // order
        int triggerOrder = 0;
        // Optional order after token 198, at least 1; 0 means no order.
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
        // Unlike the other trigger kinds the flag is always set, to false when no enable token
        // follows.
        td.setAutoEnable(isAutoEnable);
        if (lastParsingException != null)
            td.getStateHolder().setSuspectState(DataspaceStateHolder.syntax, lastParsingException);
        if (rpl != null)
            td.setRpl(rpl);

        String sql  = getLastPart();

        // Arguments: trigger, null, if-not-exists flag, order.
        Object[] args = new Object[]{td, null, ifNotExists, triggerOrder};

        return new StatementSchema(sql, alter? 3299 : 3141, args, null,
                new NameManager.ObjectName[]{collection.getObjectName()});
    }

    /**
     * Reads the value of a DEFAULT clause for an item of the given type.
     */

    Expression readDefaultClause(
            Type dataType) {

        // Returns an expression for a DEFAULT value of dataType. Literals are converted to the
        // declared type at parse time; datetime, character, boolean, bit and array types also
        // accept their own function or keyword forms.
        Expression e = null;

        boolean minus = false;

        // Token 186 yields a typed null value.
        if (token.tokenType == 186) {
            read();

            return new ExpressionValue(null, dataType);
        }

        if (dataType.isDateTimeType() || dataType.isIntervalType()) {
            switch (token.tokenType) {

                // Datetime and interval literal tokens must produce exactly the declared type code
                // and are evaluated right away; token 845 falls through to the literal handling at
                // the end.
                case 72 :
                case 140 :
                case 281 :
                case 282 :
                    e = readDateTimeIntervalLiteral();

                    if (e.dataType.typeCode != dataType.typeCode) {
                        throw unexpectedToken();
                    }

                    Object defaultValue = e.getValue(session, dataType);

                    return new ExpressionValue(defaultValue, dataType);

                case 845 :
                    break;

                // Other tokens are tried as datetime value functions with an optional modifier; no
                // function leaves e null and falls through.
                default :
                    e = XreadDateTimeValueFunctionOrNull();

                    if (e == null) {
                        break;
                    }

                    e = XreadModifier(e);
            }
        } else if (dataType.isNumberType()) {
            // A leading token 784 on a number sets minus, applied after conversion.
            if (token.tokenType == 784) {
                read();

                minus = true;
            }
        } else if (dataType.isCharacterType()) {
            // Character defaults may be one of the listed SQL functions, built from the token
            // text.
            switch (token.tokenType) {

                case 60 :
                case 63 :
                case 64 :
                case 65 :
                case 69 :
                case 253 :
                case 277 :
                case 305 :
                case 555 :
                    FunctionSQL function =
                        FunctionSQL.newSQLFunction(token.tokenString,
                                                   compileContext);

                    e = readSQLFunction(function);
                    break;

                default :
            }
        } else if (dataType.isBooleanType()) {
            // Boolean defaults return the shared TRUE and FALSE constants.
            switch (token.tokenType) {

                case 106 :
                    read();

                    return Expression.EXPR_FALSE;

                case 294 :
                    read();

                    return Expression.EXPR_TRUE;

                default :
            }
        } else if (dataType.isBitType()) {
            switch (token.tokenType) {

                case 106 :
                    read();

                    return new ExpressionValue(BinaryData.singleBitZero,
                                               dataType);

                case 294 :
                    read();

                    return new ExpressionValue(BinaryData.singleBitOne,
                                               dataType);

                default :
            }
        } else if (dataType.isArrayType()) {
            // Arrays accept only an empty collection (5562 otherwise), retyped to the declared
            // array type.
            e = readCollection(19);

            if (e.nodes.length > 0) {
                throw com.alvitra.ds.error.Error.error(5562);
            }

            e.dataType = dataType;

            return e;
        }

        // A function result must be in the same type comparison group as the declared type, else
        // 5562.
        if (e != null) {
            e.resolveTypes(session, null);

            if (dataType.typeComparisonGroup
                    != e.getDataType().typeComparisonGroup) {
                throw com.alvitra.ds.error.Error.error(5562);
            }

            return e;
        }

        // Token 845 holds a literal with its own type, converted to the target type. For type code
        // 40 the conversion goes through type 12 with the store collation and the declared
        // precision, for type code 30 through type 61 with the declared precision.
        if (token.tokenType == 845) {
            Object value        = token.tokenValue;
            Type   valueType    = token.dataType;
            Type   convertType  = dataType;

            if (dataType.typeCode == 40) {
                convertType = Type.getType(12, null,
                                           store.collation, dataType.precision,
                                           0);
            } else if (dataType.typeCode == 30) {
                convertType = Type.getType(61, null, null,
                                           dataType.precision, 0);
            }

            value = convertType.convertToType(session, value, valueType);

            read();

            // Example: number type, text '-5': token 784 sets minus, the literal 5 is converted,
            // then dataType.negate gives -5.
            if (minus) {
                value = dataType.negate(value);
            }

            return new ExpressionValue(value, convertType);
        }

        // Any other token cannot start a default value here.
        throw unexpectedToken();
    }

    /**
     * Shared by all parser instances and used when completing the start of a routine statement.
     */
    private static RoutineCommandsCompleter routineCommandsCompleter =
        new RoutineCommandsCompleter();

    /**
     * Returns the declared cursor statement itself, found by exact name in the context's cursors;
     * error 4680 when none matches. It reads context.cursors, so it needs an enclosing compound
     * statement.
     */
    Statement compileOpenCursorStatement(
            StatementCompound context) {

        readThis(196);
        checkIsSimpleName();

        String name = token.tokenString;

        read();

        for (int i = 0; i < context.cursors.length; i++) {
            if (context.cursors[i].getCursorName().name.equals(name)) {
                return context.cursors[i];
            }
        }

        throw com.alvitra.ds.error.Error.error(4680);
    }

    /**
     * Compiles an SQL SELECT ... INTO statement followed by the target
     * variables.
     */
    Statement compileSelectSingleRowStatement(
            RangeVariable[] rangeVars) {

        // SELECT ... INTO: the select list is parsed first, then token 141 and the target list,
        // then the FROM and following clauses; the targets come between the two parts of the
        // query.
        OrderedHashSet variableNames   = new OrderedHashSet();
        QuerySpecification select          = new QuerySpecification(compileContext);

        XreadSelect(select, 251);

        LongDeque   colIndexList = new LongDeque();

        readThis(141);
        readTargetSpecificationList(variableNames, rangeVars, colIndexList);
        XreadTableExpression(select);

        select.setReturningResult();

        int[]        columnMap   = new int[colIndexList.size()];
        Expression[] variables   = new Expression[variableNames.size()];

        colIndexList.toArray(columnMap);
        variableNames.toArray(variables);

        Type[] targetTypes = new Type[variables.length];

        for (int i = 0; i < variables.length; i++) {
            // Parameter-mode-1 variables cannot be targets (2500); their types are passed to
            // resolve so the select columns are typed for them.
            if (variables[i].getColumn().getParameterMode() == 1) {
                throw com.alvitra.ds.error.Error.error(2500);
            }

            targetTypes[i] = variables[i].getDataType();
        }

        select.setReturningResult();
        select.resolve(session, rangeVars, targetTypes);

        // The column count must equal the number of targets; example: 'select a, b into x' gives
        // 5564.
        if (select.getColumnCount() != variables.length) {
            throw com.alvitra.ds.error.Error.error(5564, "INTO");
        }

        Statement statement = new StatementSet(session, variables, select,
                columnMap, compileContext);

        return statement;
    }

    /**
     * Compiles an SQL SET statement followed by the target variables.
     */
    final Statement compileSetStatement(
            RangeVariable[] rangeVars) {
        // Reads the SET keyword first.
        return compileSetStatement(rangeVars, true, false);
    }

    /**
     * Compiles assignments after an optional SET keyword. Returns null when no clause was read,
     * which compileTypeDefinitionMethodCallOrFunctionUnitCall uses to rewind and try a call
     * instead.
     */
    final Statement compileSetStatement(
            RangeVariable[] rangeVars, boolean readSetKeyword,
            boolean isDeclaration) {

        if (readSetKeyword) {
            read();
        }

        OrderedHashSet targetSet = new OrderedHashSet();
        HsqlArrayList exprList  = new HsqlArrayList();
        LongDeque   colIndexList = new LongDeque();

        readSetClauseList(rangeVars, targetSet, colIndexList, exprList,
                          isDeclaration);

        if (exprList.size() == 0) {
            return null;
        }

        // Several source expressions need as many targets (5546); each pair is resolved and
        // type-checked in order.
        if (exprList.size() > 1) {
            if (exprList.size() != targetSet.size()) {
                throw com.alvitra.ds.error.Error.error(5546, "SET");
            }

            int[] columnMap = new int[colIndexList.size()];

            colIndexList.toArray(columnMap);

            Expression[] targets = new Expression[targetSet.size()];

            targetSet.toArray(targets);

            for (int i = 0; i < targets.length; i++) {
                resolveOuterReferencesAndTypes(rangeVars, targets[i]);
            }

            Expression[] sources = new Expression[exprList.size()];

            exprList.toArray(sources);

            for (int i = 0; i < sources.length; i++) {
                resolveOuterReferencesAndTypes(rangeVars, sources[i]);
            }

            for (int i = 0; i < targets.length; i++) {
                verifySourceTargetTypes(targets[i], sources[i].getDataType());
            }

            return new StatementSet(session, targets, sources, columnMap,
                                    compileContext);
        }

        Expression expression = (Expression) exprList.get(0);

        // One source expression must supply as many values as there are targets, except an
        // expression of type 22 assigned to a single OTHER target whose internal class is RowSet.
        // Example: SET (a, b) = a two-column row passes; SET rs = a two-column subquery passes
        // only when rs is such a RowSet variable.
        if (expression.getDegree() != targetSet.size()) {
            if (expression.getType() != 22
                    || targetSet.size() != 1) {
                throw com.alvitra.ds.error.Error.error(5546, "SET");
            }

            Expression expr = (Expression) targetSet.get(0);

            if (!(expr.getDataType() instanceof OtherType)
                    || ((OtherType) expr.getDataType()).getInternalClass(session) != RowSet.class) {
                throw com.alvitra.ds.error.Error.error(5546, "SET");
            }
        }

        int[] columnMap = new int[colIndexList.size()];

        colIndexList.toArray(columnMap);

        Expression[] targets = new Expression[targetSet.size()];

        targetSet.toArray(targets);

        for (int i = 0; i < targets.length; i++) {
            resolveOuterReferencesAndTypes(rangeVars, targets[i]);
        }

        // A parent query specification is pushed before resolving and popped in finally, so the
        // stack stays balanced when resolving throws.
        if (expression.subQuery != null && expression.subQuery.queryExpression instanceof QuerySpecification) {
            ExpressionColumn.addParentQuerySpecification((QuerySpecification)expression.subQuery.queryExpression);
        }

        try {
            resolveOuterReferencesAndTypes(rangeVars, expression);
        }
        finally {
            if (expression.subQuery != null && expression.subQuery.queryExpression instanceof QuerySpecification) {
                ExpressionColumn.removeParentQuerySpecificationLast();
            }
        }

        // For FunctionCustom kinds 162, 161, 106 and 231 the result type is taken from the first
        // target before the checks below.
        if (targets.length > 0 && targets[0].getDataType() != null && expression instanceof FunctionCustom) {

            if (((FunctionCustom)expression).funcType == 162
                || ((FunctionCustom)expression).funcType == 161) {

                expression.setDataType(session, targets[0].getDataType());
            }
            else if (((FunctionCustom)expression).funcType == 106) {
                expression.setDataType(session, targets[0].getDataType());
            }
            else if (((FunctionCustom)expression).funcType == 231) {
                expression.setDataType(session, targets[0].getDataType());
            }
        }
        for (int i = 0; i < targets.length; i++) {
            // FLOB targets are marked variable; laziness is true for FunctionCustom kinds 106,
            // 231, 182 and 183, copied from a variable FLOB source, and false otherwise.
            if (targets[i].getDataType() instanceof FlobType) {
                ((FlobType) targets[i].getDataType()).setVariable(true);

                if (expression instanceof FunctionCustom
                        && (((FunctionCustom) expression).funcType == 106
                                || ((FunctionCustom) expression).funcType == 231
                                || ((FunctionCustom) expression).funcType == 182
                                || ((FunctionCustom) expression).funcType == 183)) {
                    ((FlobType) targets[i].getDataType()).setLazy(true);
                } else if (expression.getDataType() instanceof FlobType
                        && ((FlobType) expression.getDataType()).isVariable()) {
                    ((FlobType) targets[i].getDataType()).setLazy(((FlobType) expression.getDataType()).isLazy());
                } else {
                    ((FlobType) targets[i].getDataType()).setLazy(false);
                }

                resolveFlobExpression(session, expression, targets[i].getDataType());
            }

            // Each target is checked against the matching element type of the single source
            // expression.
            verifySourceTargetTypes(targets[i], expression.getNodeDataType(i));
        }

        // For function unit calls the result type follows the first target: a lookup entry gets a
        // fresh instance of the target's type family, a ServiceType target also gets a ServiceType
        // bound to this call on its column, and a get entry takes the target type as it is.
        if (targets.length > 0 && targets[0].getDataType() != null && expression instanceof FunctionUnitCall) {
            if (((FunctionUnitCall)expression).getEntry() instanceof SysFunctionUnit.LookupEntry) {
                if (targets[0].getDataType() instanceof com.alvitra.ds.types.DataspaceType) {
                    ((FunctionUnitCall)expression).dataType = new com.alvitra.ds.types.DataspaceType();
                }
                else if (targets[0].getDataType() instanceof ServiceType) {
                    ((FunctionUnitCall)expression).dataType = new ServiceType();

                    targets[0].getColumn().dataType = new ServiceType((FunctionUnitCall)expression);
                }
                else if (targets[0].getDataType() instanceof RuntimeType) {
                    ((FunctionUnitCall)expression).dataType = new RuntimeType();
                }
                else if (targets[0].getDataType() instanceof ServerType) {
                    ((FunctionUnitCall)expression).dataType = new ServerType();
                }
                else if (targets[0].getDataType() instanceof DropboxType) {
                    ((FunctionUnitCall)expression).dataType = new DropboxType();
                }
            }
            else if (((FunctionUnitCall)expression).getEntry() instanceof SysFunctionUnit.GetEntry) {
                ((FunctionUnitCall)expression).dataType = targets[0].getDataType();
            }
        }

        // Kinds 162, 106 and 231 take the first target's type again, after the verification above.
        if (targets.length > 0 && targets[0].getDataType() != null && expression instanceof FunctionCustom) {
            if (((FunctionCustom)expression).funcType == 162) {
                expression.setDataType(session, targets[0].getDataType());
            }
            else if (((FunctionCustom)expression).funcType == 106) {
                expression.setDataType(session, targets[0].getDataType());
            }
            else if (((FunctionCustom)expression).funcType == 231) {
                expression.setDataType(session, targets[0].getDataType());
            }
        }

        StatementSet cs = new StatementSet(session, targets, expression,
                                           columnMap, compileContext);

        return cs;
    }

    /**
     * Checks that target can receive sourceType and carries type details from source to target.
     * Parameter-mode-1 targets are refused with 2500.
     */
    final void verifySourceTargetTypes(Expression target,
                                               Type sourceType) {

        Type targetType = target.getDataType();

        if (target.getColumn().getParameterMode() == 1) {
            throw com.alvitra.ds.error.Error.error(2500);
        }

        // Object types on either side are accepted as well.
        if (!targetType.canBeAssignedFrom(sourceType)
                && (!targetType.isArrayType() || !sourceType.isArrayType() ||
                    !sourceType.collectionBaseType().isObjectType()) &&
                !(sourceType instanceof OtherType) &&
                !(targetType instanceof OtherType)) {
            // Error 5561 quotes both type definitions.
            throw com.alvitra.ds.error.Error.error(
                5561, " source type: " + sourceType.getTypeDefinition() +
                                        ", target type: " +
                                        targetType.getTypeDefinition());
        }

        // The event id of an EventType source is copied into the target type; replacing a
        // different id is logged as an error but still done.
        if (sourceType instanceof EventType
                && targetType instanceof EventType
                && ((EventType) sourceType).getEventId() != null) {
            if (((EventType) targetType).getEventId() != null
                    && !((EventType) targetType).getEventId().equals(
                        ((EventType) sourceType).getEventId())) {
                Trace.logError(this, "Attempted to overwrite event type EventId ["+((EventType) targetType).getEventId()+"] with ["+((EventType) sourceType).getEventId()+"].");
            }

            ((EventType) targetType).setEventId(((EventType) sourceType).getEventId());

            // A generic Object target type also takes the source's user type modifier.
            if (targetType.userTypeModifier == null && ((OtherType) targetType).getInternalClass(session) == Object.class) {
               targetType.userTypeModifier = sourceType.userTypeModifier;
            }
        }

        // For OTHER types with a modifier, or with an internal class, a generic Object target gets
        // a new OtherType on the expression carrying that modifier or class.
        if (sourceType instanceof OtherType && sourceType.userTypeModifier != null &&
            targetType instanceof OtherType) {
            if (targetType.userTypeModifier == null && ((OtherType) targetType).getInternalClass(session) == Object.class) {
                target.dataType = new OtherType();
                target.dataType.userTypeModifier = sourceType.userTypeModifier;
            }
        }

        if (sourceType instanceof OtherType && sourceType.getInternalClass(session) != null &&
            targetType instanceof OtherType) {
            if (((OtherType) targetType).getInternalClass(session) == Object.class) {
                target.dataType = new OtherType();
                ((OtherType) target.dataType).setInternalClass(session, sourceType.getInternalClass(session));
            }
        }

        // Array targets whose max cardinality is not -1 take the source's max cardinality.
        if (sourceType instanceof ArrayType && targetType instanceof ArrayType &&
            ((ArrayType) targetType).maxCardinality != -1) {
            ((ArrayType) targetType).setMaxCardinality(((ArrayType) sourceType).maxCardinality);
        }
    }

    /**
     * Compiles an SQL SET statement for use in trigger definitions.
     */
    StatementDMQL compileTriggerSetStatement(
            Table table, RangeVariable[] rangeVars) {

        // SET inside a trigger: only slot 1 of rangeVars is offered for targets. Targets resolve
        // against no ranges; the caller rewinds and uses the ordinary SET when this throws.
        read();

        OrderedHashSet targetSet   = new OrderedHashSet();
        HsqlArrayList exprList    = new HsqlArrayList();

        RangeVariable[] targetRangeVars =
            { rangeVars[1] };
        LongDeque colIndexList        = new LongDeque();

        readSetClauseList(targetRangeVars, targetSet, colIndexList, exprList,
                          false);

        int[]          columnMap = new int[colIndexList.size()];

        colIndexList.toArray(columnMap);

        Expression[] targets = new Expression[targetSet.size()];

        targetSet.toArray(targets);

        for (int i = 0; i < targets.length; i++) {
            resolveOuterReferencesAndTypes(RangeVariable.emptyArray,
                                           targets[i]);
        }

        Expression[]   updateExpressions = new Expression[exprList.size()];

        exprList.toArray(updateExpressions);

        StatementDMQL cs;

        // When the slot is filled, the update expressions are resolved against the table and all
        // trigger ranges before the statement is built.
        if (rangeVars[1] != null) {
            resolveUpdateExpressions(table, rangeVars, columnMap,
                                     updateExpressions,
                                     RangeVariable.emptyArray);

            cs = new StatementSet(session, targets, table, rangeVars,
                                     columnMap, updateExpressions,
                                     compileContext);

            return cs;
        }

        cs = new StatementSet(session, targets, table, rangeVars,
                                   columnMap, updateExpressions, compileContext);

        return cs;
    }

    /**
     * Retrieves an ALTER ROUTINE or ALTER SPECIFIC ROUTINE statement
     *
     */
    StatementSchema compileAlterSpecificRoutine() {

        // ALTER of a routine: reads the name, works on a duplicate of the stored routine, refuses
        // a new parameter list, reads characteristics and a new body.
        boolean          restrict  = false;

        readThisNameTokenForCompleteMode(117);
        completeSchemaObject(null, ParserDQL.CompleteSchemaObjectParams.create().withSystem(false).onlyNames(true), Integer.valueOf(25));

        RplScript routine = (RplScript) readSchemaObjectName(25);

        routine = routine.duplicate();

        // Parameters of a function cannot be altered.
        if (token.tokenType == 786) {
            throw new DataspaceException("Parameters of the function could not be altered.");
        }

        // When token 10 is missing, the text 'AS ' is inserted before the current token.
        if (!readIfThis(10)) {
            scanner.insertBeforeCurrentToken("AS ");
        }

        readRoutineCharacteristics(routine);

        // With token 485, any reference to the routine's specific name raises 5502.
        restrict = readIfThis(485);

        if (restrict) {
            OrderedHashSet set =
                store.schemaManager.getReferencesTo(routine.getSpecificName());

            if (!set.isEmpty()) {
                throw com.alvitra.ds.error.Error.error(5502);
            }
        }

        if (token.tokenType == 567) {
            read();
        } else if (token.tokenType == 445) {
            read();
        }

        // The body is read with an empty variable map; on failure the previous map is put back
        // before the error propagates.
        HashMappedList currentVariables = routine.scopeVariables;

        try {
            routine.scopeVariables = new HashMappedList();

            readFunctionBody(routine, 17);
        } catch (DataspaceException error) {
            routine.scopeVariables = currentVariables;

            throw error;
        }

        routine.resolve(session);

        Object[] args     = new Object[] {
            routine
        };
        // Statement type 17 with the catalog names as locks.
        String statement = getLastPart();
        StatementSchema cs = new StatementSchema(statement,
            17, args, null,
            store.schemaManager.getCatalogNameArray());

        return cs;
    }

   /**
    * Creates an Actor or Function
    *
    * @return the create statement
    */
   final StatementSchema compileCreateFunction()
   {
      // Parses CREATE FUNCTION or CREATE ACTOR. Token 215 selects routine type 18, otherwise 17.
      // Parameters, return type or collection, specific name and characteristics precede the body;
      // a body that fails with object-not-found while dependencies are ignored is stored as raw
      // text in a suspect routine.
      boolean isAggregate   = false;
      int     routineType;

      // actors cannot be created from an interactive session
      if (token.tokenType == 215 && session.isInteractive())
      {
         throw unexpectedToken();
      }

      // Token 559 makes the routine an aggregate, which cannot be combined with token 215.
      if (token.tokenType == 559)
      {
         isAggregate = true;

         read();

         if (token.tokenType == 215)
         {
            throw super.unexpectedToken();
         }
      }

      routineType = token.tokenType == 215 ? 18
                                           : 17;

      read();

      boolean                boolIfNotExists = false;
      // IF NOT EXISTS may follow the name or the parameter list; either sets the flag.
      boolean                ifNotExists = readIfNotExists( false);
      NameManager.ObjectName name        = readNewSchemaObjectName(routineType,
         true);

      checkThatRuntimeOperationIsNotInSDS(name, "create function");

      // A name used by a built-in function is refused.
      if (FunctionSQL.listFunctions().contains(name.name))
      {
         throw new DataspaceException("Failed to create user function with specified name. System function with the same name exists.");
      }

      name.setSchemaIfNull(session.getCurrentDataspaceName());

      RplScript routine = new RplScript(store, name, routineType);

      routine.setAggregate(isAggregate);
      readThis(786);

      ColumnSchema newcolumn;

      // Parameters between tokens 786 and 772, separated by token 774; an empty list consumes
      // token 772 directly.
      if (token.tokenType != 772)
      {
         while (true)
         {
            newcolumn = readRoutineParameter(routine, true);

            routine.addParameter(newcolumn);

            if (token.tokenType != 774)
            {
               break;
            }

            read();
         }

         readThis(772);
      }
      else
      {
         read();
      }

      ifNotExists = readIfNotExists( true) || ifNotExists;

      // end of parameters. Should be followed by the return type.
      if (routineType != 18)
      {
         completeSimpleTree("returns");
         readThis(238);
         completeSimpleTree("table", "map", "queue");
         completeTypes(true, false);

         // Return forms: token 278 reads a column list into a memory table collection named
         // return_table in the module schema; tokens 436 and 908 followed by a bracket build a
         // memory map or blocking queue, and without a bracket the scanner rewinds and reads an
         // ordinary type.
         if (token.tokenType == 278)
         {
            read();

            NameManager.ObjectName tableName;

            tableName              = NameManager.newInfoSchemaObjectName("return_table", false,
               4);
            tableName.schema       = SqlInvariants.MODULE_NAME;

            TableCollection   collection = new TableCollection(store, tableName, MemoryModel.MEMORY, 12);
            Table table = collection.getBaseTable();

            readTableDefinition(routine, table);
            routine.setReturnCollection(collection);
         }
         else if(token.tokenType == 436)
         {
            int    pos = super.getPosition();

            read();
            if (token.tokenType != 786)
            {
               rewind(pos);
               completeTypes(true, false);

               Type type =
                  readTypeDefinition(false, true);

               routine.setReturnType(type);
            }
            else
            {
               NameManager.ObjectName mapName;

               mapName              = NameManager.newInfoSchemaObjectName("return_map", false,
                  4);
               mapName.schema       = SqlInvariants.MODULE_NAME;

               readThis(786);
               completeTypes(true, false);

               Type keyType =
                  readTypeDefinition(false, true);
               readThis(774);
               completeTypes(true, false);

               Type valueType =
                  readTypeDefinition(false, true);
               readThis(772);

               MapCollection map;

               map = new MapCollection(session.dataspaceStore, mapName, MemoryModel.MEMORY);
               map.defineKeyColumn(keyType, keyType.getNameString());
               map.defineValueColumn(valueType, valueType.getNameString());
               map.compile(session, null);
               routine.setReturnCollection(map);
            }
         }
         else if(token.tokenType == 908)
         {
            int    pos = super.getPosition();

            read();
            if (token.tokenType != 786)
            {
               rewind(pos);
               completeTypes(true, false);

               Type type =
                  readTypeDefinition(false, true);

               routine.setReturnType(type);
            }
            else
            {
               NameManager.ObjectName queueName;

               queueName              = NameManager.newInfoSchemaObjectName("return_queue", false,
                  4);
               queueName.schema       = SqlInvariants.MODULE_NAME;

               readThis(786);
               completeTypes(true, false);

               Type queueObjectType = readTypeDefinition(false, true);
               readThis(772);

               BlockingQueueCollection queue;

               queue = new BlockingQueueCollection(session.dataspaceStore, queueName, MemoryModel.MEMORY);
               queue.setConstraint(queueObjectType);
               queue.compile(session, null);
               routine.setReturnCollection(queue);
            }
         }
         else
         {
            Type type =
               readTypeDefinition(false, true);
            routine.setReturnType(type);
         }
      }

      // Column names of a returned collection may not repeat parameter names; the set collects the
      // parameters, and any column that add rejects is a clash.
      if (routine.returnCollection != null)
      {
         Set<String> names = new HashSet<String>();

         for (int i = 0; i < routine.getParameterCount(); i++)
         {
            names.add(routine.getParameter(i).getObjectName().name);
         }

         for (int i = 0; i < routine.returnCollection.getBaseTable().getColumnCount(); i++)
         {
            if (!names.add(
                     routine.returnCollection.getBaseTable().getColumn(i).getObjectName().name))
            {
               throw new DataspaceException("Returned table column names can not match function parameter names.");
            }
         }
      }

      // optional
      if (token.tokenType == 259)
      {
         // Token 259 introduces a specific name, an object of type 25.
         read();

         NameManager.ObjectName specificName = readNewSchemaObjectName(
            25, false);

         routine.setSpecificName(specificName);
      }

      // default \ language java \ data access etc.
      readRoutineCharacteristics(routine);

      if (!readIfThis(10))
      {
         scanner.insertBeforeCurrentToken("AS ");
      }

      try
      {
         readFunctionBody(routine, routineType);
      }
      catch (Exception e)
      {
         if (isObjectNotFoundException(e) && session.sessionData.isIgnoreDependencies())
         {
            // The tolerated failure keeps the text from the current position on in an empty
            // compound statement, and marks the routine suspect with a hint.
            int    currentPosition = scanner.getPosition();
            String bodySql = getRplAndRewind(currentPosition);

            StatementCompound cs;

            cs = new StatementCompound(12, null);

            cs.setSQL(bodySql);
            routine.setProcedure(cs);
            routine.getStateHolder().setSuspectState(DataspaceStateHolder.syntax, e,
               "Try to alter or check the function/actor or re-enable.");
         }
         else
         {
            throw e;
         }
      }

      Object[] args = new Object[]{ routine, ifNotExists};

      String                  sql = getLastPart();
      // Statement type 14, args routine and flag, locking catalog names.
      StatementSchema cs = new StatementSchema(sql, 14,
         args, null, store.schemaManager.getCatalogNameArray());

      return cs;
   }

   /**
    * Reads a bracketed column list into the table and creates its primary key.
    */
   final void readTableDefinition(RplScript routine, Table table) throws DataspaceException
   {
      // Reads a bracketed column list; columns are read as non-parameters and must have names. A
      // primary key is created once all columns are added.
      readThis(786);

      while (true)
      {
         ColumnSchema newcolumn = readRoutineParameter(routine, false);

         if (newcolumn.getObjectName() == null)
         {
            throw super.unexpectedToken();
         }

         table.addColumn(newcolumn);

         if (token.tokenType != 774)
         {
            break;
         }

         read();
      }

      readThis(772);
      table.createPrimaryKey();
   }

   final void readRoutineCharacteristics(RplScript routine)
   {
      // Reads routine characteristics until an unknown token. The set makes each group appear
      // once: both deterministic forms share key 83, tokens 237 and 25 share key 186, the two
      // savepoint forms share key 246.
      OrderedIntHashSet set        = new OrderedIntHashSet();
      boolean           end        = false;

      while (!end)
      {
         switch (token.tokenType)
         {
            case 83 :
               if (!set.add(83))
               {
                  throw unexpectedToken();
               }

               read();
               routine.setDeterministic(true);

               break;

            case 183 :
               if (!set.add(83))
               {
                  throw unexpectedToken();
               }

               read();
               readThis(83);
               routine.setDeterministic(false);

               break;

            // Token 146 consumes two tokens and changes nothing.
            case 146 :
               if (!set.add(146))
               {
                  throw unexpectedToken();
               }

               read();
               read();
               break;

            // Savepoint clauses are refused for object type 17; the form starting with token 193
            // always ends in unsupportedFeature.
            case 179 :
               if (routine.getObjectType() == 17
                   || !set.add(246))
               {
                  throw unexpectedToken();
               }

               read();
               readThis(246);
               readThis(432);
               routine.setNewSavepointLevel(true);
               break;

            case 193 :
               if (routine.getObjectType() == 17
                   || !set.add(246))
               {
                  throw unexpectedToken();
               }

               read();
               readThis(246);
               readThis(432);
               routine.setNewSavepointLevel(false);
               throw super.unsupportedFeature("OLD");

            // Allowed once and not for procedures; aggregates raise 5604.
            case 237 :
               if (set.add(186) && !routine.isProcedure())
               {
                  if (routine.isAggregate())
                  {
                     throw com.alvitra.ds.error.Error.error(5604, token.tokenString);
                  }

                  read();
                  readThis(194);
                  readThis(186);
               }
               else
               {
                  throw unexpectedToken();
               }
               break;

            // Result count must be 0 to 16; example: 20 raises 5604 with '20'. Not for functions.
            case 89 :
               if (set.add(236) && !routine.isFunction())
               {
                  read();
                  readThis(236);
                  readThis(510);

                  int results = readInteger();
                  if (results >= 0 && results <= 16)
                  {
                     routine.setMaxDynamicResults(results);
                  }
                  else
                  {
                     throw com.alvitra.ds.error.Error.error(5604, String.valueOf(results));
                  }
               }
               else
               {
                  throw unexpectedToken();
               }
               break;

            case 25 :
               if (set.add(186) && !routine.isProcedure())
               {
                  read();
                  readThis(194);
                  readThis(186);
               }
               else
               {
                  throw unexpectedToken();
               }
               break;

            default :
               end = true;
         }
      }
   }

   void readFunctionBody(RplScript routine, int routineType)
   {
      // Compiles a body, stores its text and statement on the routine, and manages the suspect
      // state. Failures are tolerated only during log processing.
      Statement       statement       = null;
      Exception       lastException   = null;
      String          rpl             = null;
      int             currentPosition = scanner.getPosition();

      try
      {
         statement = compileSQLProcedureStatementOrNull(routine, null);

         rpl = scanner.sqlString.substring(currentPosition);

      }
      catch (DataspaceException error)
      {
         if (session.isProcessingLog() || session.isProcessingRecoveryLog())
         {
            lastException = error;
            rpl           = getRplAndRewind(currentPosition);
         }
         else
         {
            throw error;
         }
      }

      // Interactive creation of type 17: -1 (no return) raises an error, 1 (return not on every
      // path) logs a warning.
      if (routineType == 17 && session.isInteractive())
      {
         int result = verifyReturnStatement(statement, 0);

         if (result == -1)
         {
            throw new DataspaceException("Function [" + routine.getObjectName().name
                                      + "] definition does not have 'return' statement.");
         }
         else if (result == 1)
         {
            Trace.logInfo(this, "WARNING: function [" + routine.getObjectName().name
                                + "] possibly does not return value, please check the logic.");
         }
      }

      if (lastException != null)
      {
         routine.getStateHolder().setSuspectState(DataspaceStateHolder.syntax, lastException,
            "Try to alter or check function.");
      }
      else
      {
         // A successful compile clears an earlier suspect state.
         routine.getStateHolder().resetSuspectState(DataspaceStateHolder.syntax);
      }

      if (rpl != null)
      {
         routine.setRpl(rpl);
      }

      // Statement SQL covers the body only.
      if (lastException == null && statement != null)
      {
         int    end = scanner.getPosition();
         String sql = scanner.sqlString.substring(currentPosition, end);

         statement.setSQL(sql);
      }

      routine.setProcedure(statement);
   }

   int verifyReturnStatement(Statement stat, int level)
   {
      // Returns 0 when a return is reached on the top-level path, 1 when one exists only inside a
      // branch, -1 when none. Statement type 58 is the return statement built by
      // compileReturnValue.
      if ((stat instanceof StatementExpression) && stat.type == 58)
      {
         return 0;
      }

      int             result = -1;
      StatementCompound compoundStatement;

      if (stat instanceof StatementCompound)
      {
         compoundStatement = (StatementCompound) stat;
      }
      else
      {
         return result;
      }

      for (Statement temp : compoundStatement.getStatements())
      {
         int currentResult = verifyReturnStatement(temp, level + 1);

         // At top level, any child result of 0 ends the search with 0.
         if (level == 0)
         {
            if (currentResult == 0)
            {
               return 0;
            }
         }

         if (currentResult >= 0)
         {
            // Compound types 88 (IF, CASE), 3177 (SWITCH) and 86 turn a found return into 1.
            // Example: {if(x){return 1;}} gives 1; {return 1;} gives 0.
            if (compoundStatement.type == 88
                || compoundStatement.type == 3177
                || compoundStatement.type == 86)
            {
               currentResult = 1;

               if (result < 0)
               {
                  result = 1;
               }
            }

            if (result < 0)
            {
               result = currentResult;
            }
         }
      }

      return result;
   }

   // PL1 sequence: table - var(s) / cond(s) - cursor decl(s) - handler(s)
   final Object[] readLocalDeclarationList(RplScript routine, StatementCompound context)
   {
      // Reads DECLARE items in the fixed order table, variable or condition, cursor, handler. Each
      // null result advances the state without consuming tokens, so an earlier kind after a later
      // one falls into the handler parser.
      HsqlArrayList  list = new HsqlArrayList();
      Object         var  = null;
      final int      table   = 0;
      final int      variableOrCondition = 1;
      final int      cursor  = 2;
      final int      handler = 3;
      int            objectType = 0;
      // Cursors resolve against the routine parameters or the context's ranges.
      RangeVariable[] rangeVariables = context == null
                                        ? routine.getParameterRangeVariables()
                                        : context.getRangeVariables();

      while (token.tokenType == 77)
      {
         var = null;

         switch (objectType)
         {

            case table :
               var = readLocalTableVariableDeclarationOrNull(routine);

               if (var == null)
               {
                  objectType = variableOrCondition;

                  continue;
               }

               list.add(var);
               readThis(791);

               break;

            case variableOrCondition :
               var = readLocalVariableDeclarationOrNull(true);

               if (var == null)
               {
                  objectType = cursor;

                  continue;
               }

               list.addAll((Object[]) var);
               break;

            case cursor :
               var = compileDeclareCursor(true, rangeVariables);

               if (var == null)
               {
                  objectType = handler;

                  continue;
               }

               list.add(var);
               readThis(791);

               break;

            // The handler state does not return null; a DECLARE that is no handler raises an
            // error.
            case handler :
               var = compileLocalHandlerDeclaration(routine, context);

               list.add(var);
               break;
         }
      }

      Object[] declarations = new Object[list.size()];

      list.toArray(declarations);

      return declarations;
   }

   Collection readLocalTableVariableDeclarationOrNull(RplScript routine)
   {
      // Returns null after rewinding when the declaration is not a table variable.
      int position = super.getPosition();

      readThis(77);

      if (token.tokenType == 278)
      {
         read();
         //declare variable table
         NameManager.ObjectName tableName = super.readNewSchemaObjectName(
            3, false);

         tableName.schema = SqlInvariants.MODULE_NAME;

         TableCollection   collection = new TableCollection(store, tableName, MemoryModel.MEMORY, 12);
         Table table = collection.getBaseTable();

         readTableDefinition(routine, table);

         return collection;
      }
      else
      {
         rewind(position);

         return null;
      }
   }

   ColumnSchema[] readLocalVariableDeclarationOrNull(boolean withSemicolon)
   {
      // Returns null after rewinding when the tokens do not form a variable declaration, for
      // example a reserved word after DECLARE or a failed type.
      int         position = super.getPosition();
      NameManager.ObjectName[]  names    = NameManager.ObjectName.emptyArray;
      Type        type;
      Expression  def      = null;
      ColumnSchema[] variable;

      try
      {
         readThis(77);

         if (isReservedKey())
         {
            rewind(position);

            return (null);
         }

         // Comma-separated names share one type and one default.
         while (true)
         {
            names    = (NameManager.ObjectName[]) ArrayUtil.resizeArray(names, names.length + 1);
            names[names.length - 1] = super.readNewSchemaObjectName(
               23, false);

            if (token.tokenType == 774)
            {
               read();

               continue;
            }

            break;
         }

         type = readTypeDefinition(false, true);
      }
      catch (Exception e)
      {
         rewind(position);

         return (null);
      }

      if (token.tokenType == 78)
      {
         read();

         def = readDefaultClause(type);
      }

      variable = new ColumnSchema[names.length];

      for (int i = 0; i < names.length; i++)
      {
         variable[i] = new ColumnSchema(names[i], type, true, false, def);

         // Mode 2 marks a writable local variable.
         variable[i].setParameterMode((byte) 2);
      }

      if (withSemicolon)
      {
         readThis(791);
      }
      else
      {
         readIfThis(791);
      }

      return variable;
   }

   NameManager.ObjectName[] readLocalVariableDeclarationAndAddJavaStyle(StatementCompound context, boolean transientVar)
   {
      // Java-style declaration: a type followed by one or more names, each with an optional
      // initializer. Returns empty when a schema prefix does not name a schema.
      int         position = super.getPosition();
      NameManager.ObjectName[]  names    = NameManager.ObjectName.emptyArray;
      Type        type;
      Expression[] defaults = new Expression[0];
      Map<String, Expression> transientVarsInitials = new HashMap<String, Expression>();

      String tokenPrefix = readTokenPrefixName();
      if (tokenPrefix != null)
      {
         if (store.schemaManager.findSchema(tokenPrefix) == null)
         {
            rewind(position);

            return names;
         }
      }

      try
      {
         String typeName = token.tokenString;

         try
         {
            // Brackets after the type are allowed only while reading type and names.
            scanner.mightExpectBracket = true;
            type = readTypeDefinition(false, true);
         }
         finally
         {
            scanner.mightExpectBracket = false;
         }

         if (type == null)
         {
            throw unexpectedToken();
         }

         // Array-ness is remembered for readArrayType, including byte declared as binary.
         boolean originalTypeIsArray = type.isArrayType() ||
               ("byte".equalsIgnoreCase(typeName) && type.isBinaryType());

         if (isReservedKey())
         {
            String reservedKey = scanner.token.tokenString;

            rewind(position);

            throw new DataspaceException(
               "Identifier '" + reservedKey + "' is a reserved keyword and can't be used.");
         }

         // Position is moved after the type; the non-transient rewind returns here so the caller
         // re-reads the names as an assignment.
         position = getPosition();
         while (true)
         {
            try
            {
               scanner.mightExpectBracket = true;
               names = (NameManager.ObjectName[]) ArrayUtil.resizeArray(names, names.length + 1);
               names[names.length - 1] = super.readNewSchemaObjectName(transientVar? 33: 23, false);
            }
            finally
            {
               scanner.mightExpectBracket = false;
            }
            type = readArrayType(type, 0, typeName, false, originalTypeIsArray);
            defaults = (Expression[]) ArrayUtil.resizeArray(defaults, defaults.length + 1);
            defaults[defaults.length - 1] = createArrayDefaults(type);

            if (token.tokenType == 396)
            {
               read();
               if (token.tokenType == 251) {
                  XreadSubqueryBody(RangeVariable.emptyArray, 22);
               } else {
                  completeSelectStatement(false, token.tokenType == 794);
                  Expression expression = XreadValueExpressionWithContext();
                  // For transient variables, the initializer is stored and evaluated now.
                  if (transientVar) {
                     transientVarsInitials.put(names[names.length - 1].name, expression);
                  }
               }
            }

            if (token.tokenType == 774)
            {
               read();

               continue;
            }

            break;
         }
      }
      catch (Exception e)
      {
         // On failure the scanner rewinds to after the type and the error propagates.
         rewind(position);

         throw e;
      }

      if (!transientVar) {
         rewind(position);
      }

      for (int i = 0; i < names.length; i++)
      {
         ColumnSchema variable = new ColumnSchema(names[i], type, true, false, defaults[i]);

         variable.setParameterMode((byte) 2);

         // With a context, the variable is added as a transient or local variable; without one it
         // becomes a session variable.
         if (context != null)
         {
            if (transientVar) {
               Object initialValue = null;
               Expression expr = transientVarsInitials.get(names[i].name);
               if (expr != null) {
                  expr.resolveTypes(session, null);
                  initialValue = expr.getValue(session);
               }
               context.addTransientVariable(variable, initialValue);
            } else {
               context.addLocalVariable(variable);
            }
         }
         else
         {
            session.sessionContext.addSessionVariable(variable);
         }
      }

      return names;
   }

   final StatementHandler compileLocalHandlerDeclaration(RplScript routine, StatementCompound context)
   {
      // Handler types 6, 7 and 5 come from tokens 102, 297 and 376; tokens 124 and 112 follow.
      readThis(77);

      int handlerType;

      switch (token.tokenType)
      {

         case 102 :
            read();

            handlerType = 6;
            break;

         case 297 :
            read();

            handlerType = 7;
            break;

         case 376 :
            read();

            handlerType = 5;
            break;

         default :
            throw unexpectedToken();
      }

      readThis(124);
      readThis(112);

      StatementHandler handler   = new StatementHandler(handlerType);
      boolean          end       = false;
      boolean          separator = true;

      // Conditions are separated by token 774; the first token that is no condition ends the list.
      while (!end)
      {
         int conditionType = 0;

         switch (token.tokenType)
         {

            // Token 183 gives kind 3 and requires token 404 after it; token 263 gives kind 4, an
            // SQLSTATE value; 262 gives 1; 264 gives 2.
            case 183 :
               break;

            case 263 :
               conditionType = 4;
            case 262 :
               if (conditionType == 0)
               {
                  conditionType = 1;
               }
            case 264 :
               if (conditionType == 0)
               {
                  conditionType = 2;
               }
               break;

            case 774 :
               if (separator)
               {
                  throw unexpectedToken();
               }

               read();

               separator = true;
               continue;

            default :
               if (separator)
               {
                  throw unexpectedToken();
               }

               end = true;
               continue;
         }

         if (conditionType == 0)
         {
            conditionType = 3;
         }

         if (!separator)
         {
            throw unexpectedToken();
         }

         separator = false;

         read();

         if (conditionType == 3)
         {
            readThis(404);
         }
         else if (conditionType == 4)
         {
            String sqlState = parseSQLStateValue();

            handler.addConditionState(sqlState);

            continue;
         }

         // other condition kinds are recorded by type
         handler.addConditionType(conditionType);
      }

      // A handler body is optional: a semicolon alone gives an empty handler.
      if (token.tokenType == 791)
      {
         read();
      }
      else
      {
         Statement e = compileSQLProcedureStatementOrNull(routine, context);

         if (e == null)
         {
            throw unexpectedToken();
         }

         readThis(791);
         handler.addStatement(e);
      }

      return handler;
   }

   String parseSQLStateValue()
   {
      // SQLSTATE must be a five-character value; example: '45000' passes, '4500' raises 5607.
      readIfThis(307);
      checkIsValue(1);

      String sqlState = token.tokenString;

      if (token.tokenString.length() != 5)
      {
         throw com.alvitra.ds.error.Error.error(5607);
      }

      read();

      return sqlState;
   }

    /**
     * Block in braces or starting with token 17. Declarations come first, then statements; routine
     * collections are pushed and popped around statements.
     */
    final Statement compileCompoundStatement(RplScript routine, StatementCompound context, NameManager.ObjectName label) {
        boolean      atomic      = true;
        boolean      openBracket = false;
        StatementCompound statement;
        if (token.tokenType == 792) {
            readThis(792);

            openBracket = true;
        } else {
            readThis(17);

            if (!readIfThis(526)) {
                readIfThis(1018);
            }
        }
        statement = new StatementCompound(12, label);
        statement.setAtomic(true);
        statement.setRoot(routine);
        statement.setParent(context);
        // The session's current compound is swapped and restored in finally.
        StatementCompound prevStat = session.sessionContext.compoundStatementContext;
        session.sessionContext.compoundStatementContext = statement;
        try {
			Object[] declarations = readLocalDeclarationList(routine, context);
			statement.setLocalDeclarations(declarations);
			session.sessionContext.pushRoutineCollections(statement.scopeTables);
			try {
				Statement[] statements = compileSQLProcedureStatementList(routine, statement);
				statement.setStatements(statements);
			} finally {
				session.sessionContext.popRoutineCollections();
			}
		} finally {
			session.sessionContext.compoundStatementContext = prevStat;
		}
        // A statement error recorded by the dispatcher fails the block.
        if (lastError != null) {
            throw lastError;
        }
        if (openBracket) {
            readThis(793);


        } else {
            // An end label must match the begin label.
            readThis(94);

            // an end label must match the begin label
            if(isSimpleName() && !isReservedKey()){

                if (label == null) {
                    throw unexpectedToken();
                } else if (!label.name.equals(token.tokenString)) {
                    throw com.alvitra.ds.error.Error.error(5508,
                            token.tokenString);
                }

                read();

            }
        }
        return statement;
    }

    /**
     * Collects statements until the dispatcher returns null, skipping extra semicolons.
     */
    final Statement[] compileSQLProcedureStatementList(RplScript routine,
            StatementCompound context) {
        HsqlArrayList list = new HsqlArrayList();
        while (true) {
            Statement stat = compileSQLProcedureStatementOrNull(routine, context);
            if (stat == null) {
                break;
            }
            while (token.tokenType == 791) {
                read();
            }
            list.add(stat);
        }
        Statement[] statements = new Statement[list.size()];
        list.toArray(statements);
        return statements;
    }

    /**
     * Implemented by subclasses; dispatched here for statements inside routines.
     */
    abstract Statement compileCreate();
    abstract Statement compileDefineKGraphDefinition();
    abstract Statement compileRedefineKGraphDefinition();
    abstract Statement compileAlter();
    abstract Statement compileDrop();
    abstract Statement compileFileTableLinkUnlink(boolean isLink);
    abstract Statement compileSnapshotLinkUnlink(boolean isLink);
    /**
     * High level method for parsing SQL procedure and function statements.
     */
    public Statement compileSQLProcedureStatementOrNull(RplScript routine,
            StatementCompound context) {

        // Parses one procedure statement and returns it, or null when none starts here. The
        // session's current routine, compound statement and dataspace are swapped for the parse
        // and restored in finally. On failure the error with the highest level is thrown after
        // rewinding to its position.
        Statement           cs    = null;
        NameManager.ObjectName label = null;
        RangeVariable[] rangeVariables = (context == null ? routine.getParameterRangeVariables()
                                                          : context.getRangeVariables());
        // Non-trigger routines may prefix a statement with a label followed by token 773;
        // otherwise the name is rewound.
        if(!routine.isTrigger() && isSimpleName() && !isReservedKey() && !isTypeToken(true)) {
            int position = super.getPosition();
            label = readNewSchemaObjectName(22,false);
            if(token.tokenType == 773) {
                readThis(773);
            } else {
                rewind(position);
            }
        }
        compileContext.reset();
        NameManager.ObjectName oldSchema = session.getCurrentDataspaceName();
        session.setCurrentDataspaceName(routine.getSchemaName());
        while(token.tokenType == 850) read();

        RplScript         currentRoutine         = session.sessionContext.currentRoutine;
        StatementCompound currentCompoundStatement = session.sessionContext.currentCompoundStatement;
        session.sessionContext.currentRoutine          = routine;
        session.sessionContext.currentCompoundStatement = context;
        try {
            while(true) {
                int    currentPos             = super.getPosition();
                int    errorPos               = -1;
                int    currentParsePosition   = -1;

                // In complete mode, the completers suggest functions, objects, types, variables
                // and commands.
                if(isCompleteMode()) {
                    new PrefixDataspaceCompleter().completers(new FunctionSQLCompleter(),
                                                           new SchemaObjectCompleter(session.dataspaceStore, session.currentDataspace.name, 17, 27),
                                                           new DataspaceFunctionUnitCompleter(false),
                                                           getTypesCompleter(),
                                                           new VariableCompleter(session),
                                                           routineCommandsCompleter,
                                                           new DataspaceSessionSyntaxCompleter()).withRead(false).spaceFirst(false).throwException(false).complete();
                }

                try {
                    switch (token.tokenType) {
                        // Alter and create parse with the parse position set to the statement
                        // start.
                        case 4: {
                            currentParsePosition = getParsePosition();
                            setParsePosition(getPosition());
                            cs = compileAlter();
                            setParsePosition(currentParsePosition);
                            break;
                        }
                        case 17:
                        case 792: {
                        	cs = compileCompoundStatement(routine, context, label);
                        	break;
                        }
                        case 25: {
                            completeCallStatement();
                            if(label != null) {
                                throw unexpectedToken();
                            }
                            cs = compileCallStatement(rangeVariables, true);
                            RplScript proc = ((StatementProcedure)cs).procedure;
                            break;
                        }
                        case 29: {
                            cs = compileCase(routine, context);
                            break;
                        }
                        case 44: {
                            read();
                            cs = new StatementSession(3132,
                                    new Object[] { routine });
                            break;
                        }
                        case 55: {
                            currentParsePosition = getParsePosition();
                            setParsePosition(getPosition());
                            cs = compileCreate();
                            // Tables and collections created inside a routine are compiled, get
                            // constraints or a primary key, and are registered in the transaction.
                            if(cs instanceof StatementSchema) {
                                if(((StatementSchema)cs).arguments != null && ((StatementSchema)cs).arguments.length > 0){
                                    if(((StatementSchema)cs).arguments[0] instanceof SchemaObject) {
                                        SchemaObject object = (SchemaObject)((StatementSchema)cs).arguments[0];
                                        if(object.getObjectType() == 4 ||
                                                object.getObjectType() == 3) {
                                            Table baseTable = null;
                                            object.compile(session, null);
                                            if(object instanceof Collection) {
                                                ((Collection)object).compileInternalStatements(session);
                                                baseTable = ((Collection)object).getBaseTable();
                                            } else if(object instanceof Table) {
                                                baseTable = (Table)object;
                                            }
                                            if(baseTable != null) {
                                                if(((StatementSchema)cs).arguments[1] instanceof HsqlArrayList) {
                                                    HsqlArrayList tempConstraints = (HsqlArrayList)((StatementSchema)cs).arguments[1];
                                                    HsqlArrayList foreignConstraints = null;
                                                    if(tempConstraints.size() != 0) {
                                                        baseTable = ParserDDL.addTableConstraintDefinitions(session, baseTable,
                                                                                              tempConstraints, foreignConstraints, true);
                                                        ((StatementSchema)cs).arguments[1] = foreignConstraints;
                                                    }
                                                } else {
                                                    baseTable.createPrimaryKey();
                                                }
                                            }
                                        } else if(object.getObjectType() == 17 || object.getObjectType() == 3) {
                                            RplScript function = (RplScript)object;
                                            function.resolve(session);
                                        }
                                        session.sessionContext.addSchemaObjectInTransaction(object);
                                    }
                                }
                            }
                            setParsePosition(currentParsePosition);
                            break;
                        }
                        case 79: {
                            if(label != null) {
                                throw unexpectedToken();
                            }
                            cs = compileDeleteStatement(rangeVariables);
                            break;
                        }
                        case 88: {
                            currentParsePosition = getParsePosition();
                            setParsePosition(getPosition());
                            cs = compileDrop();
                            setParsePosition(currentParsePosition);
                            break;
                        }
                        case 99: {
                            read();
                            if(token.tokenType == 414) {
                                cs = compileExecImmediate(routine, context);
                            } else if(token.tokenType == 1117) {
                                cs = compileExecBlock(routine, context);
                            } else {
                                throw unexpectedToken();
                            }
                            break;
                        }
                        case 112: {
                            cs = compileFor(routine, context,label);
                            break;
                        }
                        case 119: {
                            if(label != null) {
                                throw unexpectedToken();
                            }
                            cs = compileGetStatement(rangeVariables);
                            break;
                        }
                        // Import statements are recorded and the loop reads the next token.
                        case 129: {
                            read();
                            processImportStatement(routine, context);
                            continue;
                        }
                        case 135: {
                            if(label != null) {
                                throw unexpectedToken();
                            }
                            cs = compileInsertStatement(rangeVariables);
                            break;
                        }
                        case 143: {
                            if(label != null) {
                                throw unexpectedToken();
                            }
                            cs = compileIterate();
                            break;
                        }
                        case 152: {
                            if(label != null) {
                                throw unexpectedToken();
                            }
                            cs = compileLeave(routine, context);
                            break;
                        }
                        case 160: {

                            cs = compileLoop(routine, context,label);
                            break;
                        }
                        case 166: {
                            if(label != null) {
                                throw unexpectedToken();
                            }
                            cs = compileMergeStatement(rangeVariables);
                            break;
                        }
                        case 196: {
                            if(label != null) {
                                throw unexpectedToken();
                            }
                            cs = compileOpenCursorStatement(context);
                            break;
                        }
                        case 234: {

                            cs = compileRepeat(routine, context,label);
                            break;
                        }
                        // Return with semicolon gives a bare return; otherwise a value.
                        case 237: {
                            read();
                            if(token.tokenType == 791) {
                                cs = new StatementSimple(3129, (NameManager.ObjectName)null);
                            } else {
                                new PrefixDataspaceCompleter().completers(new VariableCompleter(session),
                                                                       new DataspaceFunctionUnitCompleter(false),
                                                                       new FunctionSQLCompleter()).withRead(false).spaceFirst(true).throwException(true)
                                                           .complete();
                                if(label != null) {
                                    throw unexpectedToken();
                                }
                                cs = compileReturnValue(routine, context);
                            }
                            break;
                        }
                        case 241: {
                            read();
                            boolean    withError           = true;
                            Expression errorTextExpression = null;
                            if(token.tokenType == 319) {
                                readThis(319);
                                readThis(1106);
                                // an error text is optional
                                if(token.tokenType != 848 && token.tokenType != 791) {
                                    errorTextExpression = XreadStringValueExpression();
                                    resolveOuterReferencesAndTypes(rangeVariables, errorTextExpression);
                                }
                                withError = true;
                            } else if(token.tokenType == 321) {
                                readThis(321);
                                readThis(1106);
                                withError = false;
                            }
                            cs = new StatementSession(3133,
                                    new Object[] { routine, Boolean.valueOf(withError), errorTextExpression });
                            break;
                        }
                        case 249: {

                            cs = compileFind();
                            break;
                        }
                        case 251: {
                            if(label != null) {
                                throw unexpectedToken();
                            }
                            cs = compileSelectSingleRowStatement(rangeVariables);
                            break;
                        }
                        case 254: {
                            if(label != null) {
                                throw unexpectedToken();
                            }
                            // In triggers, trigger SET is tried first, then ordinary SET.
                            if(routine.isTrigger()) {
                                int position = super.getPosition();
                                try {
                                    cs = compileTriggerSetStatement(routine.triggerTable, rangeVariables);
                                } catch (DataspaceException e) {
                                    rewind(position);
                                    cs = compileSetStatement(rangeVariables);
                                }
                            } else {
                                cs = compileSetStatement(rangeVariables);
                            }
                            break;
                        }
                        case 267: {
                            read();
                            if(token.tokenType == 965) {
                                cs = compileTimerOperation(3078);
                                break;
                            }
                            if(token.tokenType != 526 && token.tokenType != 1018) {
                                throw unexpectedToken();
                            }
                            read();
                            cs = new StatementSession(3131,
                                    new Object[] { routine });
                            break;
                        }
                        case 295: {
                            if(label != null) {
                                throw unexpectedToken();
                            }
                            cs = compileTruncateStatement();
                            break;
                        }
                        case 303: {
                            if(label != null) {
                                throw unexpectedToken();
                            }
                            cs = compileUpdateStatement(rangeVariables);
                            break;
                        }
                        case 322: {

                            cs = compileWhile(routine, context, label);
                            break;
                        }
                        case 376: {
                            read();
                            cs = new StatementSimple(3128, (NameManager.ObjectName)null);
                            break;
                        }
                        case 412: {
                            cs = compileIf(routine, context);
                            break;
                        }
                        case 480:
                        case 550: {
                            Expression expression = this.readReadTakeExpression();
                            resolveOuterReferencesAndTypes(session.sessionContext.sessionVariablesRange, expression);
                                cs = new StatementExpression(session, compileContext, 58, expression);
                            break;

                        }
                        case 621: {
                            read();
                            if(token.tokenType != 965) {
                                throw unexpectedToken();
                            }
                            cs = compileTimerOperation(3077);
                            break;
                        }
                        // Semicolons are skipped; token 793 ends the block.
                        case 791: {
                            read();
                            continue;
                        }
                        case 793: {
                            return null;
                        }
                        case 909: {
                            read();
                            switch(token.tokenType) {
                                case 965: {
                                    cs = compileTimerOperation(3075);
                                    break;
                                }
                                case 1081: {
                                    cs = compileReplicaResumeSuspendStartStopStatement(3229);
                                    break;
                                }
                                default:
                                    throw unexpectedToken();
                            }
                            break;
                        }
                        case 910: {
                            read();
                            switch(token.tokenType) {
                                case 965: {
                                    cs = compileTimerOperation(3076);
                                    break;
                                }
                                case 1081: {
                                    cs = compileReplicaResumeSuspendStartStopStatement(3230);
                                    break;
                                }
                                default:
                                    throw unexpectedToken();
                            }
                            break;
                        }
                        case 911: {
                            read();
                            if(token.tokenType != 965) {
                                throw unexpectedToken();
                            }
                            cs = compileTimerOperation(3079);
                            break;
                        }
                        case 916: {
                            cs = compileRaise(rangeVariables);
                            break;
                        }
                        case 918: {
                            read();
                            cs = new StatementSimple(3247, (NameManager.ObjectName)null);
                            break;
                        }
                        case 930:
                        case 931: {
                        	 cs = compileQueueOperations();
                             break;
                        }
                        case 945: {
                            cs = compileThrowException(routine, context, label);
                            break;
                        }
                        case 972: {
                            read();
                            if(readIfThis(588)) {
                                cs = compileFileTableLinkUnlink(true);
                                break;
                            }
                            else if(readIfThis(1122)) {
                            	cs = compileSnapshotLinkUnlink(true);
                            	break;
                            }
                            throw unexpectedToken("file,snapshot");
                        }
                        case 973: {
                            read();
                            if(readIfThis(588)) {
                                cs = compileFileTableLinkUnlink(false);
                                break;
                            }
                            else if(readIfThis(1122)) {
                            	cs = compileSnapshotLinkUnlink(false);
                            	break;
                            }
                            throw unexpectedToken("file,snapshot");
                        }
                        case 974: {
                            cs = compilePutStatement(rangeVariables);
                            break;
                        }
                        case 977: {
                            read();
                            if(token.tokenType != 965) {
                                throw unexpectedToken();
                            }
                            cs = compileTimerOperation(3081);
                            break;
                        }
                        case 983: {
                            cs = compileRethrowException(routine, context, label);
                            break;
                        }
                        case 1019: {
                            cs = compileTryCatch(routine, context);
                            break;
                        }
                        case 1022: {
                            read();
                            cs = new StatementSimple(3127, (NameManager.ObjectName)null);
                            break;
                        }
                        case 1029:{
                            cs = compileBindEventProducer();
                            break;
                        }
                        case 1041: {
                            read();
                            readThisTokenOrComplete(243, false, false);
                            cs = new StatementSimple(3309, (NameManager.ObjectName)null);
                            break;
                        }
                        case 1056: {
                            read();
                            cs = compileTransientVariable(routine, context, true);
                            break;
                        }
                        case 1067: {
                            cs = compileSwitch(routine, context,label);
                            break;
                        }
                        case 1155: {
                            cs = compilePrint(routine, context);
                            break;
                        }
                        case 1181: {
                            read();
                            cs = new StatementSimple(3309, (NameManager.ObjectName)null);
                            break;
                        }
                        case 1202: {
                            cs = compileKGraphOperation(rangeVariables);
                            break;
                        }
                        case 1203: {
                            currentParsePosition = getParsePosition();
                            setParsePosition(getPosition());
                            readThis(1203);
                            readThis(1202);
                            cs = compileDefineKGraphDefinition();
                            setParsePosition(currentParsePosition);
                            break;
                        }
                        case 1208: {
                            currentParsePosition = getParsePosition();
                            setParsePosition(getPosition());
                            readThis(1208);
                            readThis(1202);
                            cs = compileRedefineKGraphDefinition();
                            setParsePosition(currentParsePosition);
                            break;
                        }
                        default:
                            break;
                    }
                    // Statement SQL is the text since the statement start.
                    if (cs != null) {
                        cs.setSQL(getLastPart(currentPos));
                    }
                }catch (DataspaceException error) {
                    // Completions are recorded; the error with the highest level is kept.
                    if(error instanceof DataspaceCompleteException) {
                        addCompletion(((DataspaceCompleteException)error).getCompletion());
                        ((DataspaceCompleteException)error).setCompletion(null);
                    }
                    if (error.getLineNumber() == -1) {
                        initPositions(error);
                    }
                    if(lastError == null || lastError.getLevel() < error.getLevel()) {
                        lastError = error;
                        errorPos = super.getPosition();
                    }
                }

                // fall back to a type method call or a function unit call
                if(cs == null && token.tokenType != 94 && token.tokenType != 793 && token.tokenType != 302) {
                    try {
                        // Falls back to declaration, assignment or call; success clears lastError.
                        rewind(currentPos);
                        cs = compileTypeDefinitionMethodCallOrFunctionUnitCall(context);
                        if(cs != null) lastError = null;
                    } catch (DataspaceException e) {
                        if(e instanceof DataspaceCompleteException) {
                            addCompletion(((DataspaceCompleteException)e).getCompletion());
                            ((DataspaceCompleteException)e).setCompletion(null);
                        }
                        if (e.getLineNumber() == -1) {
                            initPositions(e);
                        }
                        if(lastError == null || lastError.getLevel() < e.getLevel()) {
                            lastError = e;
                            errorPos = super.getPosition();
                        }
                    }
                }

                // With no statement and an error, the parser rewinds and throws the error.
                if(cs == null && lastError != null){
                    if(errorPos != -1) {
                        rewind(errorPos);
                    }
                    throw lastError;
                }

                if(cs == null) {
                    return null;
                }
                if (cs == null) {
                    throw unsupportedRequest();
                }

                // Statements record their routine and enclosing compound.
                cs.setRoot(routine);
                cs.setParent(context);
                return cs;
            }
            
        } finally {
            session.sessionContext.currentRoutine           = currentRoutine;
            session.sessionContext.currentCompoundStatement = currentCompoundStatement;
            session.setCurrentDataspaceName(oldSchema);
        }
    }

	//----------------------------------------------------------------------------
	//  TRANSIENT COLLECTION RULE
	//----------------------------------------------------------------------------
    /**
     * <transient collection rule>
     */
    final Statement compileTransientVariable(RplScript routine, StatementCompound context, boolean preserveRows){
        // Declares a transient queue, map or table; anything else is a transient scalar variable.
        Collection collection = null;
        int position = super.getPosition();
        switch (token.tokenType) {
		    case 908: {
                read();

                NameManager.ObjectName name = super.readNewSchemaObjectName(4, false);
                name.schema = SqlInvariants.MODULE_NAME;
                
                readThis(786);
                Type queueObjectType = readTypeDefinition(false, true);
                readThis(772);
                
                collection = new BlockingQueueCollection(session.dataspaceStore, name, 
                		MemoryModel.MEMORY);
                ((BlockingQueueCollection) collection).setConstraint(queueObjectType);
                
                if (context != null){
                	context.addTransientCollection(collection);
                }
                
                break;
            }
		    case 436: {
		        read();

                NameManager.ObjectName name = super.readNewSchemaObjectName(4, false);
                name.schema = SqlInvariants.MODULE_NAME;
                
                readThis(786);
                Type keyType = readTypeDefinition(false, true);
                readThis(774);
                Type valueType = readTypeDefinition(false, true);
                readThis(772);

	            collection = new MapCollection(session.dataspaceStore, name, MemoryModel.MEMORY);
                ((MapCollection) collection).defineKeyColumn(keyType, keyType.getNameString());
                ((MapCollection) collection).defineValueColumn(valueType, valueType.getNameString());
	            
                if (context != null){
                	context.addTransientCollection(collection);
                }
	            
		        break;
		    }
		    case 278: {
                read();

                NameManager.ObjectName name = super.readNewSchemaObjectName(4, false);
                name.schema = SqlInvariants.MODULE_NAME;

                if (token.tokenType == 396) {
					read();
					
                    Expression expr = XreadValueExpressionWithContext();

                    // A table initialized from a function copies its return columns and
                    // persistence id.
                    if (expr instanceof FunctionSQLInvoked) {
					    resolveOuterReferencesAndTypes(context.getRangeVariables(), expr);
					    
					    Collection returnCollection = ((FunctionSQLInvoked)expr).routine.returnCollection;

                        collection = new TableCollection(store, name, MemoryModel.MEMORY, 12);
                        Table baseTable = returnCollection.getBaseTable();
                        Table newBaseTable = collection.getBaseTable();

                        for (int i = 0; i < baseTable.getColumnCount(); i++) {
                            newBaseTable.addColumn(baseTable.getColumn(i));
                        }

                        newBaseTable.createPrimaryKey();
                        newBaseTable.persistenceId = baseTable.persistenceId;

                        if (context != null){
                        	context.addTransientCollection(collection);
                        }
                    }
                    else {
					    throw new DataspaceException("Transient collection can only be initialized from function call which returns collection.");
                    }
				}
				else {
				    collection = new TableCollection(store, name, MemoryModel.MEMORY, 12);
                    readTableDefinition(routine, collection.getBaseTable());

                    if (context != null){
                    	context.addTransientCollection(collection);
                    }
                }
                
                break;
            }
		}

        // Compiling the collection saves scanner state and statement recording, restoring both.
        if (collection != null){
            String currentSql = scanner.sqlString;
            int currentPosition = super.getPosition();

            // suspend statement recording while the collection is compiled
            HsqlArrayList recStat = recordedStatement;
            boolean isRecordingValue = isRecording;
            recordedStatement = null;

            collection.compile(session, null);

            // preserveRows selects persistence scope 22, otherwise 21.
            if (preserveRows){
                collection.getBaseTable().persistenceScope = 22;
            }
            else {
                collection.getBaseTable().persistenceScope = 21;
            }

            // Add the collection to the collections of the current session,
            // so that it can be used out of the routine context
            session.sessionContext.addSessionCollection(collection);
            if(!isCompleteMode()){
                collection.compileInternalStatements(session);
            }

            reset(currentSql);
            rewind(currentPosition);

            recordedStatement = recStat;
            isRecording = isRecordingValue;

            return new StatementSession(3170, new Object[] {collection});
        }
        else{
            // Transient scalars use the Java-style reader; an empty result raises an error.
            rewind(position);
            NameManager.ObjectName[] objects = readLocalVariableDeclarationAndAddJavaStyle(context, true);
            if (objects.length == 0) {
                throw unexpectedToken();
            }
            return new StatementSession(1076, new Object[] {Boolean.valueOf(false), null});
        }
    }
	
	
    //----------------------------------------------------------------------------
    //  TYPE DEFINITION METHOD CALL OR FUNCTION UNIT CALL STATEMENT RULE
    //----------------------------------------------------------------------------
	/**
	* <type definition method call or function unit call statement rule>
	*/
	final Statement compileTypeDefinitionMethodCallOrFunctionUnitCall(StatementCompound context) {

	    // Handles declarations, assignments, method calls and function unit calls that the
	    // dispatcher does not recognize.
	    Statement cs = null;
        RangeVariable[] rangeVariables = null;
        
        if (context != null) {
        	rangeVariables = context.getRangeVariables();
        }
        else{
            rangeVariables = session.sessionContext.sessionVariablesRange;
        }
        
        // A type token starts a Java-style declaration; the following assignment is parsed, and on
        // failure the declared names are removed.
        if (isTypeToken(true) || (getDataspaceCollectionType() != null)) {
            // Variable declaration: Java style
            // Add this variable(s) as a compound statement local variable
            NameManager.ObjectName[] objects;
            int tokenType0 = token.tokenType;
            objects = readLocalVariableDeclarationAndAddJavaStyle(context, false);
            if (context != null && objects.length > 0) {
                rangeVariables = context.getRangeVariables();
            }
            try {
            	// Assignment statement; on failure the declared variable/s are
                // removed from the session variables list
            	int j2 = super.getPosition();
                cs = compileSetStatement(rangeVariables, false, true);
                if (cs == null && objects.length > 0) {
                    // return a dummy statement for the variable declaration
                    cs = new StatementSession(1076, new Object[] {Boolean.valueOf(false), null});
                }

                if (tokenType0 == 901) {
                    if (token.tokenType == 13 || token.tokenType == 794) {
                        throw unexpectedToken();
                    }
                }
                
                if (cs == null) {
                	rewind(j2);
                }
            }
            catch (Exception ex1) {
                if (objects.length > 0) {
                    session.sessionContext.removeSessionVariables(objects);
                }
                throw ex1;
            }
        }
        else {
            // Otherwise an assignment is tried; failures rewind, and codes 2500, -5561 and -5612
            // are rethrown.
            int currentPosition = super.getPosition();
            try {
                cs = compileSetStatement(rangeVariables, false, false);
                if (cs == null) {
                    rewind(currentPosition);
                }
            }
            catch (DataspaceException error) {
                rewind(currentPosition);
                // these errors are always passed to the caller
                if (error.getErrorCode() == 2500 || error.getErrorCode() == -5561
                        || error.getErrorCode() == -5612) {
                    throw error;
                }
                if (isObjectNotFoundException(error)
                        && (lastError == null || lastError.getLevel() < error.getLevel())) {
                    lastError = error;
                }
            }
        }
        
        // Last resort: an expression statement of type 3125.
        if (cs == null && token.tokenType != 848
                && token.tokenType != 94
                && token.tokenType != 793) {
            // method call or function unit call
            int position = super.getPosition();
            
            try{
                Expression expr = XreadValueExpressionWithContext();
                
                if (expr == null) {
                    rewind(position);
                }
                else {
                    if (expr.opType == 103 && expr.nodes != null
                            && expr.nodes.length == 1
                            && expr.nodes[0].opType == 2) {
                        expr.nodes[0].canBeStaticCall = 1;
                    }
                    resolveOuterReferencesAndTypes(rangeVariables, expr);

                    cs = new StatementExpression(session, compileContext, 3125, expr);
                }
            }catch(DataspaceCompleteException dce){
                throw dce;
            }catch(DataspaceException ex){
                if (ex.getLineNumber() == -1) {
                    initPositions(ex);
                }

                if (lastError == null || lastError.getLevel() < ex.getLevel()) {
                	lastError = ex;
                }
                
                rewind(position);
            }catch(Exception e){
                if (lastError == null) {
                    lastError = new DataspaceException(e.getMessage());
                }

                rewind(position);
            }
	    }
        
        return cs;
	}
	
    /**
     * Compiles the value of a RETURN statement
     */
    final Statement compileReturnValue(RplScript routine, StatementCompound context) {
        // Parses a return value; an unresolved transient collection reference becomes a subquery
        // over its table.
        Expression e = XreadValueExpressionOrNull();
        
        if (e == null) {
            checkIsValue();
            
            if (token.tokenValue == null) {
                e = new ExpressionValue(null, null);
            }
        }

        try {
            resolveOuterReferencesAndTypes(routine, context, e);
        }catch(DataspaceException e0){
        	if(!(e instanceof ExpressionColumn) || context == null
            		|| !context.hasTransientCollection(e.getColumnName())){
        		initPositions(e0); // set position and rethrow
        		throw e0;
        	}
        	
        	// reference to a transient collection: wrap its table in a subquery
        	Collection transientCollection = context.getTransientCollection(e.getColumnName());
			QuerySpecification query = new QuerySpecification(session, transientCollection
			        .getBaseTable(), compileContext, false);

            query.resolve(session);

            SubQuery sq = new SubQuery(store, compileContext.subqueryDepth, query, 23);
            e = new Expression(23, sq);
        	
            resolveOuterReferencesAndTypes(routine, context, e);
        	
        	read();
        }

        // Procedures cannot return values (5602).
        if (routine.isProcedure()){
            throw com.alvitra.ds.error.Error.error(5602);
        }
        
        return new StatementExpression(session, compileContext, 58, e);
    }
    
    final Statement compileIterate() {

        Statement cs;

        // Iterate needs a label.
        readThis(143);

        NameManager.ObjectName label = readNewSchemaObjectName(22, false);

        cs = new StatementSimple(102, label);  

        return cs;
    }

    final Statement compileLeave(RplScript routine, StatementCompound context) {

        Statement cs;

        readThis(152);

        NameManager.ObjectName label = readNewSchemaObjectName(22, false);
        
        cs = new StatementSimple(89, label);  

        return cs;
    }

    /**
     * Compile WHILE statement: a bracketed search condition followed by a
     * block or a single statement, optionally followed by the label.
     */
    final Statement compileWhile(RplScript routine, StatementCompound context,
    		NameManager.ObjectName label) {

        // While condition is bracketed; the body is a block or one statement.
        boolean blockStatment = false;
        readThis(322);
        readThis(786);
        Expression e = XreadBooleanValueExpression();
        readThis(772);
        
        resolveOuterReferencesAndTypes(routine, context, e);

        blockStatment = token.tokenType == 792;

        StatementExpression condition = null;
        condition = new StatementExpression(session, compileContext, 1201, e);
        
        HsqlArrayList list   = new HsqlArrayList();
        
        if(blockStatment){
        	readThis(792);
        	Statement[] statements = compileSQLProcedureStatementList(routine, context);
        	
            for (int i = 0; i < statements.length; i++) {
	            list.add(statements[i]);
	        }
        	
            readThis(793);
        }
        else{
        	Statement stat = compileSQLProcedureStatementOrNull(routine, context);
        	list.add(stat);
        	while (token.tokenType == 791){
        		read();
        	}
        }
        
        Statement[] statements = new Statement[list.size()];

        list.toArray(statements);

        if (label != null && isSimpleName() && !isReservedKey()) {
            if (label.name.equals(token.tokenString)) {
                read();
            }
            else {
                throw com.alvitra.ds.error.Error.error(5508, token.tokenString);
            }
        }
        
        StatementCompound statement = new StatementCompound(97,
        		label);
        
        statement.setStatements(statements);
        statement.setCondition(condition);

        return statement;
    }
    
    final Statement compileTryCatch(RplScript routine, StatementCompound context){
    	// Try needs a non-empty body; catch or a braced finally is required.
    	readThis(1019);
    	
		StatementCompound statement = new StatementCompound(3126,
    		null);
    	statement.setAtomic(true);
    	statement.setRoot(routine);
    	statement.setParent(context);
    	
    	StatementCompound prevStat = session.sessionContext.compoundStatementContext;
    	session.sessionContext.compoundStatementContext = statement;
    	
    	try{
    		Object[] declarations = readLocalDeclarationList(routine, context);
    		statement.setLocalDeclarations(declarations);
    		
    		session.sessionContext.pushRoutineCollections(statement.scopeTables);
    		
    		try{
	    		HsqlArrayList list = new HsqlArrayList();
	    		readBlockOrSingleStatement(list, routine, statement);
	    		
	            if(list.size() == 0) {
	                throw this.unexpectedToken();
	            }
	            
	    		Statement[] tryStatements = new Statement[list.size()];
	            list.toArray(tryStatements);
	            statement.setStatements(tryStatements);
	            
	            
	    		boolean handlerSpecified = false;
	    		Statement[] catchStatements = null;
	    		if(token.tokenType == 1020){
	    			readThis(1020);
	    			readThis(786);
	    			handlerSpecified = true;
	    			
	    			NameManager.ObjectName exceptionName = super.readNewSchemaObjectName(23, false);
	    			
	    			Type exceptionType =
			            Types.getParameterSQLType(session, LanguageException.class);
	    			ColumnSchema exceptionVar = new ColumnSchema(exceptionName, exceptionType, true, false, null);
	    			exceptionVar.setParameterMode((byte) 2);
	    			statement.addLocalVariable(exceptionVar);
	    			statement.setExceptionName(exceptionName);
	    			
	    			readThis(772);
	    			
	    			list.clear();
	    			readBlockOrSingleStatement(list, routine, statement);
	    			
	        		if(list.size() > 0) {
		    			catchStatements = new Statement[list.size()];
	                    list.toArray(catchStatements);
	                    statement.setCatchStatements(catchStatements);
	        		}
	    		}
	    		
	    		Statement[] finallyStatements = null;
	    		if(token.tokenType == 1021){
	    			readThis(1021);
	    			if(token.tokenType == 792){
	    				handlerSpecified = true;
	    			}
	    			
	    			list.clear();
	    			readBlockOrSingleStatement(list, routine, statement);
	    			
	        		if(list.size() > 0) {
	        			finallyStatements = new Statement[list.size()];
	                    list.toArray(finallyStatements);
	                    statement.setFinallyStatements(finallyStatements);
	        		}
	    		}
	    		
	    		if(!handlerSpecified){
	    			throw this.unexpectedToken(
	    				"Invalid try statement syntax: 'catch' or 'finally' block has to be specified.");
	    		}
    		}finally{
    			session.sessionContext.popRoutineCollections();
    		}
    	}finally{
    		session.sessionContext.compoundStatementContext = prevStat;
    	}
		
		return statement;
    }
    
    final void processImportStatement(RplScript routine, StatementCompound context){
    	// Alias is explicit or the last part of the class name.
    	String className = token.tokenString;
    	read();
    	String alias = null;
    	if(token.tokenType == 10){
    		readThis(10);
    		
    		alias = token.tokenString;
    		read();
    	}else{
	    	//[packagePath].[className]
    		int index = className.lastIndexOf('.');
    		if(index > 0){
    			alias = className.substring(index + 1);
    		}else{
    			alias = className;
    		}
    	}
    	
    	if(context != null){
    		context.addImportedType(alias, className);
    	}
    }
    
    final void readBlockOrSingleStatement(HsqlArrayList list, RplScript routine, StatementCompound context){
    	boolean blockStatement = token.tokenType == 792;
		if(blockStatement){
			readThis(792);
			
			Statement statements[] = compileSQLProcedureStatementList(routine, context);
			
		    for (int i = 0; i < statements.length; i++) {
		        list.add(statements[i]);
		    }
			
		    readThis(793);
		}else{
	        Statement stat;

	        stat = compileSQLProcedureStatementOrNull(routine, context);
	        
	        if (stat != null) {
	        	list.add(stat);
	        	
	            while (token.tokenType == 791){
	        		read();
	        	}
	        }
		}
    }
    
    /**
     * Compile REPEAT statement:
     * 
     * <pre>
     *      { label: REPEAT procedure_statement_list UNTIL search_condition END REPEAT [label] }
     * </pre>
     */
    final Statement compileRepeat(RplScript routine, StatementCompound context,
    		NameManager.ObjectName label) {
        // Repeat until condition, ending with END REPEAT and an optional label.
        readThis(234);

        Statement[] statements = compileSQLProcedureStatementList(routine, context);

        readThis(302);
        Expression e = XreadBooleanValueExpression();
        
        resolveOuterReferencesAndTypes(routine, context, e);

        StatementExpression condition = null;
        condition = new StatementExpression(session, compileContext, 1201, e);

        readThis(94);
        readThis(234);

        if (isSimpleName() && !isReservedKey()) {
        	if (label == null) {
        		throw unexpectedToken();
        	}
        	
            if (label.name.equals(token.tokenString)) {
                read();
            }
            else {
                throw com.alvitra.ds.error.Error.error(5508, token.tokenString);
            }
        }
        
        StatementCompound statement = new StatementCompound(95,
        		label);

        statement.setStatements(statements);
        statement.setCondition(condition);

        return statement;
    }

    /**
     * Compile LOOP statement:
     * 
     * <pre>
     *      { label: LOOP procedure_statement_list END LOOP [label] }
     * </pre>
     */
    final Statement compileLoop(RplScript routine, StatementCompound context,
    		NameManager.ObjectName label) {
    	// Loop until END LOOP with an optional label.
    	readThis(160);

        Statement[] statements = compileSQLProcedureStatementList(routine, context);

        readThis(94);
        readThis(160);
        
        if (isSimpleName() && !isReservedKey()) {
        	if (label == null) {
        		throw unexpectedToken();
        	}
        	
            if (label.name.equals(token.tokenString)) {
                read();
            }
            else {
                throw com.alvitra.ds.error.Error.error(5508, token.tokenString);
            }
        }

        StatementCompound statement = new StatementCompound(90,
        		label);

        statement.setStatements(statements);
        
        return statement;
    }

    /**
     * Compile FOR statement:
     */
    final Statement compileFor(RplScript routine, StatementCompound context, NameManager.ObjectName label) {
    	// For with a select, a cursor, a three-part loop or a foreach.
    	RangeVariable[] rangeVariables = (context == null) ? routine
		        .getParameterRangeVariables() : context.getRangeVariables();
    	
		readThis(112);
    	
        // Check for a forCursor loop
		if (token.tokenType == 251) {
			return compileForSelect(routine, context, label);
		}
		
		readThis(786);
		
		// FOR loop has to have one of the following form:
		//  'for(init_statement; loop_condition; loop_statement)'
		//  'for(cursor_specification)'
		//  'for(var_name : expression)' - foreach statement
		
		StatementQuery cursorStatement = null;
		Statement initStat = null;
		StatementExpression condition = null;
		List<Statement> loopStatements = new ArrayList<>();
		NameManager.ObjectName loopVarName = null;
		Expression foreachExpression = null;
		
		int currentPosition = super.getPosition();
		
		//Try to read cursor specification
		Exception cursorException = null;
		
		try{
			cursorStatement = compileCursorSpecification(0, false, rangeVariables);
		}catch(Exception error){
			rewind(currentPosition);
			cursorException = error;
			cursorStatement = null;
		}
		
		StatementCompound forStatement = new StatementCompound(46,
        		label);
		forStatement.setAtomic(true);
		forStatement.setRoot(routine);
		forStatement.setParent(context);
		
    	StatementCompound prevStat = session.sessionContext.compoundStatementContext;
    	session.sessionContext.compoundStatementContext = forStatement;

        try {
            Object[] declarations = readLocalDeclarationList(routine, forStatement);

            forStatement.setLocalDeclarations(declarations);

			if (cursorStatement == null) {
				if(token.tokenType != 791){
	            	try{
	            		initStat = compileSQLProcedureStatementOrNull(routine, forStatement);
	            	}catch(Exception exception){
	            		if(isObjectNotFoundException(cursorException)){
	            			lastError = (DataspaceException)cursorException;
	            			throw (DataspaceException)cursorException;
	            		}
	            	}
				}
	            
	            if (initStat != null && token.tokenType == 773 &&
	            		forStatement.variables != null && forStatement.variables.length == 1) {
	            	loopVarName = forStatement.variables[0].getObjectName();
	            
	            	//FOR (varName : collection_name)
	            	readThis(773);
	            	
	                Expression expression = XreadValueExpressionWithContext();
	                
	                resolveOuterReferencesAndTypes(routine, forStatement, expression);
	            	foreachExpression = expression;
	            }else{
	            	//FOR ([initial...];[loop condition]; [loop options];)
	            	
	            	readThis(791);
	            	
	            	if(token.tokenType != 791){
		            	Expression conditionExpression = XreadBooleanValueExpression();
		            	condition = new StatementExpression(session, compileContext, 1201, conditionExpression);
		            	
		                resolveOuterReferencesAndTypes(routine, forStatement, conditionExpression);
	            	}
	            	
	            	readThis(791);
	            	
	            	while(token.tokenType != 772){
		            	Statement stat = compileSQLProcedureStatementOrNull(routine, forStatement);

		            	if(stat == null) {
		            		throw unexpectedToken();
		                }
		            	
		            	loopStatements.add(stat);
		            	
		            	if (token.tokenType == 774){
		            		read();
		            	}
	            	}
	            }
			}
			
			readThis(772);
			
			if(cursorStatement != null){
				forStatement.setLoopStatement(cursorStatement);
			}else if(loopVarName != null && foreachExpression != null){
				//FOR (varName : collection_name)
				forStatement.setForeachVarName(loopVarName);
				forStatement.setExpression(foreachExpression);
            }else{
		        //FOR
				forStatement.setInitStat(initStat);
		        forStatement.setCondition(condition);		        
				if(loopStatements.size() > 0){
					Statement[] loopStatArray = new Statement[loopStatements.size()];
					loopStatArray = loopStatements.toArray(loopStatArray);
					forStatement.setLoopStatements(loopStatArray);
				}
            }
			
	        Statement[] statements = null;
	        
	        if(token.tokenType == 792){
	        	readThis(792);
	        	statements = compileSQLProcedureStatementList(routine, forStatement);
	        	readThis(793);
	        }else{
	        	Statement temp = compileSQLProcedureStatementOrNull(routine, forStatement);
	        	
	        	statements = new Statement[1];
	        	statements[0] = temp;
	        	
	        	while(token.tokenType == 791){
	        		read();
	        	}
	        }
	        
	        if (label != null && isSimpleName() && !isReservedKey()) {
	            if (label.name.equals(token.tokenString)) {
	                read();
	            }
	            else {
	                throw com.alvitra.ds.error.Error.error(5508, token.tokenString);
	            }
	        }

	        forStatement.setStatements(statements);
        } finally {
            session.sessionContext.compoundStatementContext = prevStat;
        }
        
        return forStatement;
    }

    /**
     * Creates a FOR statement.
     */
    final Statement compileForSelect(RplScript routine, StatementCompound context, NameManager.ObjectName label) {
        // FOR SELECT ... DO list END FOR with an optional label.
        RangeVariable[] rangeVariables = context == null ? routine.getParameterRangeVariables() :
            context.getRangeVariables();
        StatementQuery cursorStatement = compileCursorSpecification(0, false, rangeVariables);
        readThis(86);
        StatementCompound forStatement = new StatementCompound(46, label);
        forStatement.setAtomic(true);
        forStatement.setRoot(routine);
        forStatement.setParent(context);
        forStatement.setLoopStatement(cursorStatement);
        Statement[] statements = compileSQLProcedureStatementList(routine, forStatement);
        readThis(94);
        readThis(112);
        // see if this is an optional, trailing label
        if (isSimpleName() && !isReservedKey()) {
            if (label == null) {
                throw unexpectedToken();
            }
            if (!label.name.equals(token.tokenString)) {
                throw com.alvitra.ds.error.Error.error(5508, token.tokenString);
            }
            read();
        }
        forStatement.setStatements(statements);
        return forStatement;
    }

    /**
     * Checks whether a specific exception is of type "object not found".
     * @return {@code true} if the exception is of type "object not found", otherwise {@code false}.
     */
    protected boolean isObjectNotFoundException(Exception e) {
        // Codes -5501 and -4850 mean object not found.
        return e instanceof DataspaceException && (
            ((DataspaceException)e).getErrorCode() == -5501 ||
            ((DataspaceException)e).getErrorCode() == -4850);
    }

    /**
     * Creates a SWITCH statement.
     */
    final Statement compileSwitch(RplScript routine, StatementCompound context, NameManager.ObjectName label) {
        // Each case holds one statement.
        readThis(1067);
        Expression switchExpression = null;
        List<Pair<Expression, Statement>> switchStatements = new ArrayList<Pair<Expression, Statement>>();
        StatementCompound switchStatement = new StatementCompound(3177, label);
        switchStatement.setAtomic(true);
        switchStatement.setRoot(routine);
        switchStatement.setParent(context);

        StatementCompound prevStat = session.sessionContext.compoundStatementContext;
        session.sessionContext.compoundStatementContext = switchStatement;
        try {
            Object[] declarations = readLocalDeclarationList(routine, context);
            switchStatement.setLocalDeclarations(declarations);

            readThis(786);
            switchExpression = XreadAllTypesCommonValueExpression(false);
            resolveOuterReferencesAndTypes(routine, switchStatement, switchExpression);
            switchStatement.setExpression(switchExpression);
            readThis(772);
            readThis(792);

            while (token.tokenType != 793) {
                readThis(29);
                Expression caseExp = XreadAllTypesCommonValueExpression(false);
                resolveOuterReferencesAndTypes(routine, switchStatement, caseExp);
                readThis(773);
                Statement stat = compileSQLProcedureStatementOrNull(routine, context);
                switchStatements.add(new Pair<Expression, Statement>(caseExp, stat));

                while (token.tokenType == 791) {
                    read();
                }
            }

            readThis(793);

            switchStatement.setSwitchStatements(switchStatements);
        }
        finally {
            // Restore context
            session.sessionContext.compoundStatementContext = prevStat;
        }
        return switchStatement;
    }

    /**
     * Creates an IF statement.
     */
    final Statement compileIf(RplScript routine, StatementCompound context) {
        // IF list alternates conditions and bodies.
        HsqlArrayList list  = new HsqlArrayList();
        readThis(412);
        readThis(786);
        Expression  e         = XreadBooleanValueExpression();
        readThis(772);
        resolveOuterReferencesAndTypes(routine, context, e);
        Statement  statement = new StatementExpression(session, compileContext, 1201, e);
        list.add(statement);
        boolean isSingleStat = token.tokenType != 792;
        if (!isSingleStat) {
            readThis(792);
            Statement[] statements = compileSQLProcedureStatementList(routine, context);
            if (statements.length > 0) {
                for (int i = 0; i < statements.length; i++) {
                    list.add(statements[i]);
                }
            }
            else {
                list.add(new StatementExpression(session, compileContext, 3125, new ExpressionValue(Integer.valueOf(0), NumberType.SQL_INTEGER)));
            }
            readThis(793);
        }
        else {
            Statement stat = compileSQLProcedureStatementOrNull(routine, context);
            list.add(stat);
            while (token.tokenType == 791) {
                read();
            }
        }
        while (token.tokenType == 93) {
            read();
            readThis(786);
            e         = XreadBooleanValueExpression();
            readThis(772);
            resolveOuterReferencesAndTypes(routine, context, e);
            statement = new StatementExpression(session, compileContext, 1201, e);
            list.add(statement);
            isSingleStat = token.tokenType != 792;
            if (!isSingleStat) {
                readThis(792);
                Statement[] statements = compileSQLProcedureStatementList(routine, context);
                readThis(793);
                if (statements.length > 0) {
                    for (int i = 0; i < statements.length; i++) {
                       list.add(statements[i]);
                    }
                }
                else {
                    list.add(new StatementExpression(session, compileContext, 3125, new ExpressionValue(Integer.valueOf(0), NumberType.SQL_INTEGER)));
                }
            }
            else {
                Statement stat = compileSQLProcedureStatementOrNull(routine, context);
                list.add(stat);
                while (token.tokenType == 791) {
                    read();
                }
            }
        }
        boolean elseFound = false;
        while (token.tokenType == 92) {
            read();
            if (token.tokenType == 412) {
                if (elseFound) {
                    throw unexpectedToken();
                }
                read();
                readThis(786);
                e  = XreadBooleanValueExpression();
                readThis(772);
                resolveOuterReferencesAndTypes(routine, context, e);
                statement  = new StatementExpression(session, compileContext, 1201, e);
                list.add(statement);
            }
            else {
                elseFound  = true;
                e          = Expression.EXPR_TRUE;
                statement  = new StatementExpression(session, compileContext, 1201, e);
                list.add(statement);
            }
            isSingleStat = token.tokenType != 792;
            if (!isSingleStat) {
                readThis(792);
                Statement[] statements = compileSQLProcedureStatementList(routine, context);
                readThis(793);
                if (statements.length > 0) {
                    for (int i = 0; i < statements.length; i++) {
                       list.add(statements[i]);
                    }
                }
                else {
                    list.add(new StatementExpression(session, compileContext, 3125, new ExpressionValue(Integer.valueOf(0), NumberType.SQL_INTEGER)));
                }
            }
            else {
                Statement stat = compileSQLProcedureStatementOrNull(routine, context);
                list.add(stat);
                while (token.tokenType == 791) {
                    read();
                }
            }
        }

        Statement[] statements = new Statement[list.size()];
        list.toArray(statements);
        StatementCompound result = new StatementCompound(88, null);
        result.setStatements(statements);
        return result;
    }

    /**
     * Creates a CASE statement.
     */
    final Statement compileCase(RplScript routine, StatementCompound context) {
        // CASE uses type 88 like IF.
        HsqlArrayList list  = new HsqlArrayList();
        Expression  condition = null;
        readThis(29);
        if (token.tokenType == 314) {
            list = readCaseWhen(routine, context);
        }
        else {
            list = readSimpleCaseWhen(routine, context);
        }

        // Optional ELSE clause
        if (token.tokenType == 92) {
            read();
            condition = Expression.EXPR_TRUE;
            Statement  statement = new StatementExpression(session, compileContext, 1201, condition);
            list.add(statement);
            Statement[] statements = compileSQLProcedureStatementList(routine, context);
            for (int i = 0; i < statements.length; i++) {
                list.add(statements[i]);
            }
        }

        readThis(94);
        readThis(29);

        Statement[] statements = new Statement[list.size()];
        list.toArray(statements);
        StatementCompound result = new StatementCompound(88, null);
        result.setStatements(statements);
        return result;
    }

    /**
     * Reads a simple WHEN structure contained within a CASE statement.
     */
    final HsqlArrayList readSimpleCaseWhen(RplScript routine, StatementCompound context) {
        // Simple case: values per WHEN are combined.
        HsqlArrayList list  = new HsqlArrayList();
        Expression  condition = null;
        // Handle one or more expressions
        Expression predicand = XreadRowValuePredicand();
        do {
            readThis(314);
            while (true) {
                Expression newCondition = XreadPredicateRightPart(predicand);
                if (predicand == newCondition) {
                    newCondition = new ExpressionLogical(predicand, XreadRowValuePredicand());
                }
                resolveOuterReferencesAndTypes(routine, context, newCondition);
                if (condition == null) {
                    condition = newCondition;
                }
                else {
                    condition = new ExpressionLogical(50, condition, newCondition);
                }
                if (token.tokenType != 774) {
                    break;
                }
                read();
            }
            Statement  statement = new StatementExpression(session, compileContext, 1201, condition);
            list.add(statement);
            readThis(280);
            Statement[] statements = compileSQLProcedureStatementList(routine, context);
            for (int i = 0; i < statements.length; i++) {
                list.add(statements[i]);
            }
        }
        while (token.tokenType == 314);
        return list;
    }

    /**
     * Reads the WHEN structures of a searched CASE statement.
     */
    final HsqlArrayList readCaseWhen(RplScript routine, StatementCompound context) {
        HsqlArrayList list      = new HsqlArrayList();
        Expression  condition = null;
        do {
            readThis(314);
            condition = XreadBooleanValueExpression();
            resolveOuterReferencesAndTypes(routine, context, condition);
            Statement  statement = new StatementExpression(session, compileContext, 1201, condition);
            list.add(statement);
            readThis(280);
            Statement[] statements = compileSQLProcedureStatementList(routine, context);
            for (int i = 0; i < statements.length; i++) {
                list.add(statements[i]);
            }
        }
        while (token.tokenType == 314);
        return list;
    }
    
    /**
     * Creates a THROW procedural SQL statement.
     */
    final Statement compileThrowException(RplScript routine, StatementCompound context, NameManager.ObjectName label) {
        // Throw uses an SQLSTATE or an expression.
        readThis(945);
        
        if (token.tokenType == 397) {
            readThis(397);
            readThis(263);
            
            String errorMessage = null;
            if (token.tokenType == 933) {
                readThis(933);
                errorMessage = readQuotedString();
            }
            
            String sqlState = parseSQLStateValue();            
            StatementSimple cs = new StatementSimple(92, sqlState, errorMessage);
            return cs;
        }
        else {
            Expression exp = XreadValueExpressionOrNull();
            resolveOuterReferencesAndTypes(context.rangeVariables, exp);
            StatementSimple cs = new StatementSimple(92, exp);
            return cs;
        }
    }

    /**
     * Creates a BIND PRODUCER procedural SQL statement.
     */
    final Statement compileBindEventProducer() {
        // Binds an event producer for the current dataspace.
        readThis(1029);
        readThis(1030);

        readThisNameTokenForCompleteMode(112);
        completeEventId(null);

        String eventId = token.tokenString;
        read();

        AbstractDataspaceComponent dataspace = session.dataspaceStore.schemaManager.findSchema(
                session.currentDataspace.name);

        return new StatementCommand(
                3130, new Object[] { dataspace, eventId });
    }

    /**
     * Creates a RAISE EVENT/ADVISORY/EXCEPTION/REQUEST/ACK procedural SQL statement.
     */
    final Statement compileRaise(RangeVariable[] rangeVars) {
        // Raise forms produce commands 3027, 3028, 3289 and 3025.
        readThis(916);

        completeSimpleTree("event", "advisory", "exception", "request", "ack", "acknowledge");
        switch (token.tokenType) {
            case 397: {
                readThis(397);

                Expression exp = XreadValueExpressionOrNull();
                resolveOuterReferencesAndTypes(rangeVars, exp);

                String eventId = null;
                if (readIfThisTokenOrComplete(194, true)) {
                    eventId = token.tokenString;
                    read();
                }

                return new StatementCommand(
                        3027, new Object[] { eventId, exp });
            }

            case 586:
            case 922: {
                read();
                break;
            }

            case 925: {
                read();
                Expression raiseRequestExp = readRaiseRequestExpression(rangeVars);
                return new StatementCommand(3028, new Object[] { raiseRequestExp });
            }

            case 1038:
            case 1167: {
                read();
                completeSimpleTree("for", "on");

                Object eventOrEventId;
                Object[] params;
                if (token.tokenType == 112) {
                    read();
                    eventOrEventId = XreadValueExpressionOrNull();
                    resolveOuterReferencesAndTypes(rangeVars, (Expression) eventOrEventId);
                    params = readAckParameters(rangeVars, false);
                }
                else
                if (token.tokenType == 194) {
                    // an event id in brackets is read as a name
                    if (scanner.currentCharacter() == '[') {
                        read();
                        eventOrEventId = token.tokenString;
                        read();
                    }
                    else {
                        read();
                        eventOrEventId = XreadValueExpressionOrNull();
                        resolveOuterReferencesAndTypes(rangeVars, (Expression) eventOrEventId);
                    }
                    
                    params = readAckParameters(rangeVars, true);
                }
                else {
                    throw unexpectedToken();
                }

                return new StatementCommand(3289,
                        new Object[] { eventOrEventId, params[0], params[1], params[2] });
            }
        }
        
        Expression exp = XreadValueExpressionOrNull();
        resolveOuterReferencesAndTypes(rangeVars, exp);
        
        String eventId = null;
        if (readIfThisTokenOrComplete(194, true)) {
            eventId = token.tokenString;
            read();
        }
        
        EventScope eventScope = null;
        if (readIfThis(247)) {
            try {
                eventScope = EventScope.valueOf(token.tokenString.trim().toUpperCase());
                read();
                
                // Event scope CLUSTER is not supported
                if (eventScope == EventScope.CLUSTER) {
                    throw new DataspaceException("Event scope CLUSTER is not supported.");
                }
            }
            catch (IllegalArgumentException ex) {
                throw unexpectedToken("Invalid event scope '" + token.tokenString + "' specified.");
            }
        }
        
        return new StatementCommand(
                3025, new Object[] { eventId, exp, eventScope });
    }

    /**
     * Ack parameters: data, source data and action; later clauses overwrite earlier ones.
     */
    private Object[] readAckParameters(RangeVariable[] rangeVars, boolean withEventId) {
        Expression dataExp = null;
        boolean withSourceData = false;
        AcknowledgeAction acknowledgeAction = null;

        boolean end;
        do {
            end = false;

            if (withEventId) {
                completeSimpleTree("with data", "action");
            }
            else {
                completeSimpleTree("with source data", "with data", "action");
            }

            switch (token.tokenType) {
                case 319: {
                    read();

                    if (withEventId) {
                        completeSimpleTree("data");
                    }
                    else {
                        completeSimpleTree("source data", "data");
                    }
                    
                    if (!withEventId && readIfThisTokenOrComplete(513, true)) {
                        readThisTokenOrComplete(378, true, true);
                        withSourceData = true;
                    }
                    else
                    if (readIfThisTokenOrComplete(378, true)) {
                        dataExp = XreadValueExpressionOrNull();
                        resolveOuterReferencesAndTypes(rangeVars, dataExp);
                    }
                    else {
                        throw unexpectedToken();
                    }

                    break;
                }

                case 332: {
                    read();
                    acknowledgeAction = readEnum(AcknowledgeAction.class);
                    break;
                }

                default:
                    end = true;
            }
        } while (!end);

        return Arrays.asList(dataExp, withSourceData, acknowledgeAction).toArray();
    }
    
    /**
     * Creates a FIND procedural SQL statement.
     */
    Statement compileFind() {
    	read();
    	Expression findTextExp = readFindTextExpression();
    	return new StatementCommand(3255, new Object[] { findTextExp} );
    }

    /**
     * Creates an event queue operation statement.
     */
    final Statement compileQueueOperations() {
    	// Event queue operations need an event queue collection.
    	switch (token.tokenType) {
            case 930: {
                readThis(930);
                readThis(141);
                
                SchemaObject collection = readSchemaObjectName(4);
                if (!(collection instanceof EventQueueCollection)) {
                    throw unexpectedToken("Event queue name should be specified.");
                }

                return new StatementCommand(3033, new Object[] { collection });
            }

            case 931: {
                readThis(931);
                readThis(115);
                
                SchemaObject collection = readSchemaObjectName(4);
                if (!(collection instanceof EventQueueCollection)) {
                    throw unexpectedToken("Event queue name should be specified.");
                }

                return new StatementCommand(3034, new Object[] { collection });
            }

            default:
                throw unexpectedToken();
    	}
    }

    /** 
     * Creates a timer related operation.
     */
    final StatementCommand compileTimerOperation(final int operation) {
        // Completion filters timers by state.
        readNameTokenForCompleteMode();
        completeSchemaObject(new SchemaObjectFilter() {
            @Override
            public boolean filter(SchemaObject object) {
                if (object instanceof TimerObject) {
                    TimerObject timerObject = (TimerObject) object;
                    FabricTimer timer = FabricTimerManager.getInstance().getTimer(
                            timerObject.getTimerGroup(), timerObject.getObjectName().name);

                    switch (operation) {
                        case 3075: {
                            return (timer != null && timer.getState() == FabricTimerState.STARTED);
                        }

                        case 3076: {
                            return (timer != null && timer.getState() == FabricTimerState.SUSPENDED);
                        }

                        case 3077: {
                            return (timer != null);
                        }

                        case 3078: {
                            return (timer == null || timer.getState() != FabricTimerState.STARTED);
                        }

                        case 3079: {
                            return (timer != null);
                        }

                        case 3081: {
                            return (timer != null);
                        }

                        default:
                            return true;
                    }
                }

                return false;
            }
        }, Integer.valueOf(30));

    	SchemaObject timer = readSchemaObjectName(30);
    	return new StatementCommand(operation, new Object[] { timer });
    }

    /**
     * Creates a replica resume/suspend/start/stop statement.
     */
    final StatementCommand compileReplicaResumeSuspendStartStopStatement(int statementType) {
        // Local replicas must exist.
        readThisNameTokenForCompleteMode(1081);
        completeReplicationSourceNameGlobal(false);

        ReplicationEntityName replicaEntityName = readReplicationEntityName();

        boolean metrics = false;
        if (statementType == 3220) {
            completeSimpleTree(Arrays.asList(Integer.valueOf(1119)));
            if (readIfThis(1119)) {
                metrics = true;
            }
        }

        // a local replica must exist
        if (replicaEntityName.isLocalNode()) {
            store.schemaManager.getSchemaObject(replicaEntityName.getSourceOrReplicaName(),
                    replicaEntityName.getDataspaceName(), 29);
        }

        return new StatementCommand(statementType, new Object[] { replicaEntityName, Boolean.valueOf(metrics) });
    }
    
    /**
     * Creates a RETHROW EXCEPTION procedural SQL statement.
     */
    final Statement compileRethrowException(RplScript routine, StatementCompound context, NameManager.ObjectName label) {
        // Rethrow with optional SQLSTATE and message.
        String sqlState = null;
        String message = null;

        readThis(983);
        readThis(397);
        if (readIfThis(263)) {
            sqlState = parseSQLStateValue();
            if (readIfThis(254)) {
                readThis(441);
                readThis(396);

                message = readQuotedString();
            }
        }

        StatementSimple cs = new StatementSimple(91, sqlState, message);
        return cs;
    }

    /**
     * Return a new ColumnSchema with data read from the current
     * parse position.
     */
    final ColumnSchema readRoutineParameter(RplScript routine, boolean isParam) {

        // Parameter mode defaults to 1; mode 4 only for actors.
        NameManager.ObjectName hsqlName = null;
        Type typeObject;
        byte parameterMode = 1;
        boolean sqlFormatUsed = true;

        if (isParam) {
            switch (token.tokenType) {

                case 130 : {
                    read();

                    break;
                }
                case 133 : {
                    if (routine.getObjectType() != 18 && !routine.isAggregate()) {
                    }
                    read();

                    parameterMode = 2;

                    break;
                }
                case 199 : {
                    if (routine.getObjectType() != 18) {
                        throw unexpectedToken();
                    }

                    read();

                    parameterMode = 4;

                    break;
                }
                default :
                    sqlFormatUsed = false;
            }
        }

        // Without a parameter mode the type may come before the name
        if (!sqlFormatUsed && isTypeToken(true)) {
            completeTypes(true, false);

            typeObject = readTypeDefinition(false, true);

            if (!isReservedKey()) {
                hsqlName = readNewDependentSchemaObjectName(
                    routine.getObjectName(), 24);
            } else {
                if (token.tokenString!=null) {
                    if (token.tokenString.length()>0) {
                        throw initPositions(new DataspaceException("Unexpected reserved word '"+token.tokenString+"' encountered at position."));
                    }
                }
            }
        }
        else {
            if (!isReservedKey()) {
                hsqlName = readNewDependentSchemaObjectName(
                    routine.getObjectName(), 24);
            }

            completeTypes(true, false);

            typeObject = readTypeDefinition(false, true);
        }

        // FLOB parameters are loaded lazily
        if (typeObject instanceof FlobType) {
          ((FlobType)typeObject).setLazy(true);
        }
        
        ColumnSchema column = new ColumnSchema(hsqlName, typeObject, true,
                                               false, null);

        if (isParam) {
            column.setParameterMode(parameterMode);
        }

        return column;
    }

    final Expression XreadAllTypesCommonValueExpressionAndResolve() {
        // Resolves against the current compound or session variables.
        final int pos = getPosition();
        try {
            Expression result = XreadAllTypesCommonValueExpression(false);
            if (result!=null) {
                RangeVariable[] vars=null;
                if (session.sessionContext.compoundStatementContext!=null) {
                    // Get variables of the current compound statement
                    vars=session.sessionContext.compoundStatementContext.getRangeVariables();
                } else {
                    // Get variables from the global session
                    vars=session.sessionContext.sessionVariablesRange;
                }
                resolveOuterReferencesAndTypes(vars, result);
            }
            return result;
        } catch (DataspaceException ex) {
            rewind(pos);
            throw ex;
        }
    }

    final void completeCallStatement() {
    	if (isCompleteMode()) {
    		new PrefixDataspaceCompleter()
	    		.completers(
	    				new FunctionSQLCompleter(), 
	    				new SchemaObjectCompleter(session.dataspaceStore, session.currentDataspace.name, 17)
	    		).withRead(true)
	    		.spaceFirst(true)
	    		.throwException(true)
	    		.complete();
    	}
	}	

    /**
     * Splits a CREATE or ALTER statement of a routine into comment,
     * signature and RPL body.
     */
    public static final class FunctionSyntaxSplitter extends AbstractSyntaxSplitter { 

    	public FunctionSyntaxSplitter(Session session) { super(session); }
    	public FunctionSyntaxSplitter(Session session, String sql) { super(session, sql); }
    	
		public void reset(String sql) {
			super.reset(sql);
		}
		
    	/**
		 * Splits the statement into its parts.
		 * 
		 * If the return result is false, then parsing
    	 *  failed and the other forms should be discarded.
		 */
		public boolean split() {
			// Splits a routine statement into comment, signature and body.
			String sql = parser.scanner.sqlString;
			boolean isCreate = true;
			
			if (parser.token.tokenType==849) {
				parser.read();
			}
			int start = 0, end = 0;
			/*
			 * CREATE or ALTER
			 */
			start = parser.getPosition();
			if (parser.readIfThis(4)) {
				isCreate = false;
			} else {
				parser.readThis(55);
			}			
			int commandLength = isCreate ? "CREATE".length() : "ALTER".length(); 			
			if (parser.getPosition() > commandLength) {
				comment = sql.substring(0, parser.getPosition() - commandLength - 1);
			}
			if (isCreate) {
				boolean isFunction = true;
				if (parser.readIfThis(215)) {
					isFunction = false;
				}
				// parameter list
				if (!scanNextBlock(786, 772)) {
					return false;
				}
				parser.read();
				if (isFunction) {
					// return type
					parser.readThis(238);
					if (parser.token.tokenType!=278 && parser.token.tokenType!=436 && parser.token.tokenType!=908) {
						parser.read();
					} else {
						parser.read();
						if (parser.token.tokenType==786) {
							if (!scanNextBlock(786, 772)) {
								return false;
							}
							parser.read();
						}
					}
				}
				while (parser.token.tokenType != 10 && parser.token.tokenType != 848) {
					parser.read();
				}
				if (parser.token.tokenType != 10) {
					return false;
				}
			} else {
				parser.read();
				parser.read();
				if (parser.token.tokenType==1015) {
					parser.read();
					parser.read();
				}
			}
			end = parser.getPosition();
			signature = sql.substring(start, end);
			/*
			 * RPL body
			 */
			start = parser.getPosition();
			if (parser.token.tokenType==10) {
				parser.read();
			}
			if (parser.token.tokenType==945) {
				rpl = "";
			} else {
				if (!scanNextBlock(792, 793)) {
					return false;
				}
				parser.read();
				end = parser.getPosition();
				rpl = sql.substring(start, end);
			}
			return true;
		}
    }
    
    /**
     * Extracts a called function name.
     */
    public static final class FunctionCallSplitter {
    	
    	private ParserBase parser;
    	
		public FunctionCallSplitter(Session session) {
			this.parser = new ParserBase(session, new Scanner());
		}

    	public FunctionCallSplitter(Session session, String sql) {
			this(session);
			parser.reset(sql);
		}
    	
		public void reset(String sql) {
			parser.reset(sql);
		}
		/**
    	 * If this sql is a CALL statement, return the function name.
    	 * Return null if the expected token is not found.
    	 */
		public String getFunctionName() {
			parser.read();
			if (!parser.readIfThis(25)) {
				return null;
			} else {
				return parser.token.tokenString;
			}			
		}
    }    

    public static final class ActorSyntaxSplitter extends AbstractSyntaxSplitter { 

    	String async;
    	String events;
    	String eventSetType;
    	String window;
    	String parallelWorkers;
    	String depth;
    	
    	public ActorSyntaxSplitter(Session session) { super(session); }
    	public ActorSyntaxSplitter(Session session, String sql) { super(session, sql); }
    	
		/**
		 * Clears actor clause texts.
		 */
		public void reset(String sql) {
			super.reset(sql);
			async = null;
			events = null;
			eventSetType = null;
			window = null;
			parallelWorkers = null;
			depth = null;
		}
		
    	/**
		 * Splits the statement into its parts.
		 * 
		 * If the return result is false, then parsing
    	 *  failed.
		 */
		public boolean split() {
			return split(null);
		}
		
    	/**
		 * Splits the statement into its parts, forcing the given
		 * async mode into the signature when it is not null.
		 * 
		 * If the return result is false, then parsing
    	 *  failed.
		 */
		public boolean split(Boolean async) {
			// Splits an actor statement, optionally adjusting sync in the signature.
			String sql = parser.scanner.sqlString;
			boolean isCreate = true;
			
			if (parser.token.tokenType==849) {
				parser.read();
			}
			int start = 0, end = 0;
			/*
			 * CREATE or ALTER
			 */
			start = parser.getPosition();
			if (parser.readIfThis(4)) {
				isCreate = false;
			} else {
				parser.readThis(55);				
			}
			int commandLength = isCreate ? "CREATE".length() : "ALTER".length(); 			
			if (parser.getPosition() > commandLength) {
				comment = sql.substring(0, parser.getPosition() - commandLength - 1);
			}
			/* Requested async mode matches the statement */
			if ((async!=null) && async && parser.token.tokenType==944) {
				end = parser.getPosition();
				signature = sql.substring(start, end);				
				
				parser.readThis(944);
				start = parser.getPosition();
				parser.read();
				parser.read();
				if (parser.token.tokenType==1015) {
					parser.read();
					parser.read();
				}				
				end = parser.getPosition();
				signature = signature + sql.substring(start, end);
			} else if ((async!=null) && !async && parser.token.tokenType!=944) {
				end = parser.getPosition();
				signature = sql.substring(start, end).trim() + " sync ";
				start = parser.getPosition();
				parser.read();
				parser.read();
				if (parser.token.tokenType==1015) {
					parser.read();
					parser.read();
				}				
				end = parser.getPosition();
				signature = signature + sql.substring(start, end);
			} else {
				/* Optional async keyword */
				parser.readIfThis(944);

				parser.read();
				parser.read();
				if (parser.token.tokenType==1015) {
					parser.read();
					parser.read();
				}				
				end = parser.getPosition();
				signature = sql.substring(start, end);
			}
			/*
			 * Events, joined by token 774
			 */			
			if (parser.token.tokenType==194) {
				start = parser.getPosition();
				parser.read();
				while(true) {
					parser.read();
					boolean finished = false;
					boolean whenSet = false;
					boolean aliasSet = false;
					while(!finished) {				
						switch(parser.token.tokenType) {
						case 10:
							if (aliasSet) {
								finished = true;
							} else {
								parser.read();
								parser.read();
								aliasSet = true;
							}
							break;
						case 314:
							if (whenSet) {
								finished = true;
							} else {
								parser.read();
								if (scanNextBlock(786, 772)) {
									parser.read();									
								} else {
									return false;
								}
								whenSet = true;
							}
							break;
						default:
							finished = true;
						}
					}
					if (parser.token.tokenType != 774) {
						end = parser.getPosition();
						events = sql.substring(start, end);
						break;
					}
					parser.read();
				}
			}
			/*
			 * Event set type and window
			 */
			if (parser.token.tokenType==112) {
				start = parser.getPosition();
				parser.read();
				if (parser.token.tokenType==6) {
					parser.read();
					parser.read();					
					end = parser.getPosition();
					eventSetType  = sql.substring(start, end);
				} else {
					if (parser.token.tokenType!=586) {
						parser.read();
					}
					parser.read();
					parser.read();					
					end = parser.getPosition();
					eventSetType  = sql.substring(start, end);
					switch(parser.token.tokenType) {	
					case 281:
						start = parser.getPosition();
						parser.read();
						parser.read();
						parser.readLong();					
						// optional time unit
						switch(parser.token.tokenType) {
						case 168:
						case 675:
						case 969:
						case 970:
						case 982:
							parser.read();
							break;
						default:						
						}
						end = parser.getPosition();
						window  = sql.substring(start, end);
						break;
					case 1032:
						start = parser.getPosition();
						parser.read();						
						parser.read();					
						parser.readLong();						
						end = parser.getPosition();
						window  = sql.substring(start, end);
						break;
					default:
					}	
				}
			}
			readEventScope();
			/*
			 * Parallel workers
			 */
			if (parser.token.tokenType==89
				|| parser.token.tokenType==1045
				|| parser.token.tokenType==986				
			) {
				start = parser.getPosition();
				if (parser.token.tokenType!=986) {
					try {
						parser.read(); 
					} catch (IllegalArgumentException ie) {
						
					}
				}			
				parser.read();
				parser.read();
				parser.readLong();
				if (parser.token.tokenType==1047) {
        				parser.read();				
        				parser.read();
        				parser.read();				
				}
				end = parser.getPosition();
				parallelWorkers  = sql.substring(start, end);
			}			
			/*
			 * Depth
			 */
			if (parser.token.tokenType==387) {
				start = parser.getPosition();				
				parser.readThis(387);
				parser.readInteger();
				end = parser.getPosition();
				depth  = sql.substring(start, end);
			}
			/*
			 * RPL body
			 */
			if (parser.token.tokenType==10) {
				start = parser.getPosition();				
				parser.read();

				if (!scanNextBlock(792, 793)) {
					return false;
				} else {
					parser.read();
				}
				end = parser.getPosition();
				rpl = sql.substring(start, end);
			}
			
			if (parser.token.tokenType==948) {
				start = parser.getPosition();
				parser.read();
				end = parser.getPosition();
				enable  = sql.substring(start, end);
			}
			return true;
		}
		
		public String getEvents() {
			return events;
		}
		
		public String getEventSetType() {
			return eventSetType;
		}
		
		public String getWindow() {
			return window;
		}

		public String getParallelWorkers() {
			return parallelWorkers;
		}
		
		public String getDepth() {
			return depth;
		}
	}

    public static final class EventTriggerSyntaxSplitter extends AbstractSyntaxSplitter { 

    	String triggerType;    	
    	String forEachType;
    	String references;
    	String whenClause;
    	String order;
    	
    	public EventTriggerSyntaxSplitter(Session session) { super(session); }
    	public EventTriggerSyntaxSplitter(Session session, String sql) { super(session, sql); }
    	
		/**
		 * Clears event trigger clause texts.
		 */
		public void reset(String sql) {
			super.reset(sql);
			eventScope = null;
			triggerType = null;
			forEachType = null;
			references = null;
			whenClause = null;
			order = null;
		}
		
    	/**
		 * Splits the statement into its parts.
		 * 
		 * If the return result is false, then parsing
    	 *  failed and the other forms should be discarded.
		 */
		public boolean split() {
			// Splits an event trigger statement.
			String sql = parser.scanner.sqlString;
			boolean isCreate = true;
			
			if (parser.token.tokenType==849) {
				parser.read();
			}
			int start = 0, end = 0;
			/*
			 * CREATE or ALTER
			 */
			start = parser.getPosition();
			if (parser.readIfThis(4)) {
				isCreate = false;
			} else {
				parser.readThis(55);
			}			
			int commandLength = isCreate ? "CREATE".length() : "ALTER".length(); 			
			if (parser.getPosition() > commandLength) {
				comment = sql.substring(0, parser.getPosition() - commandLength - 1);
			}
			/*
			 * Signature
			 */	
			parser.read();
			parser.read();
			parser.read();
			parser.readThis(194);
			parser.read();
			end = parser.getPosition();
			signature = sql.substring(start, end);

			readEventScope();
			
			/*
			 * Trigger type
			 */
			start = parser.getPosition();
			boolean insteadTrigger = false;
			switch(parser.token.tokenType) {
			case 194:
			case 343:
				parser.read();
				break;
			case 336:
				parser.read();
				if (parser.token.tokenType==44) {
					parser.read();
				}
				if (parser.token.tokenType==1093) {
					parser.read();
				}
				break;
			case 422:					
				parser.read();
				parser.readThis(191);
				insteadTrigger = true;
				break;
			default:
				return false;
			}
			switch(parser.token.tokenType) {
			case 79:
			case 135:
			case 295:
			case 334:
			case 378:
			case 550:
			case 928:
			case 974:
				parser.read();
				break;
			case 303:
				parser.read();
				// column list of an instead trigger
				if (parser.token.tokenType==191 && insteadTrigger) {
					parser.read();
					do {
						parser.read();
					} while (parser.readIfThis(774));					
				}
				break;
			default:
				return false;
			}
			end = parser.getPosition();
			triggerType = sql.substring(start, end);			
			/*
			 * For each type
			 */
			boolean forEachRow = true;
			if (parser.token.tokenType==112) {
				start = parser.getPosition();
				parser.read();
				parser.readThis(90);
				switch(parser.token.tokenType) {
				case 243:
					if (Boolean.FALSE.equals(forEachRow)) {
						return false;
					}
					forEachRow = Boolean.TRUE;
					break;
				case 517:
					return false;
				default:
					return false;
				}
				parser.read();
				end = parser.getPosition();
				forEachType = sql.substring(start, end);
			}
			/*
			 * References
			 */
			boolean finished = false;
			start = parser.getPosition();
			while (!finished) {
				switch(parser.token.tokenType) {
				case 179: 
				case 193:
					parser.read();
					if (parser.token.tokenType == 907) {
						parser.read();
						parser.read();
						parser.read();
					} else {
						parser.read();
						parser.read();
						parser.read();
					}
					break;
				case 223:
					parser.read();
					break;
				case 1054: 
					parser.read();
					parser.readThis(586);
					parser.readThis(10);
					parser.read();
					break;
				default:
					finished = true;
				}
			}
			end = parser.getPosition();
			references = sql.substring(start, end);			
			if (references.trim().length()==0) {
				references = null;
			}
			/*
			 * When clause
			 */
			if (parser.token.tokenType==314 && !insteadTrigger) {
				start = parser.getPosition();
				parser.read();
				if (scanNextBlock(786, 772)) {
					parser.read();
				} else {
					return false;
				}
				end = parser.getPosition();
				whenClause = sql.substring(start, end);
			}			
			/*
			 * Order
			 */
			if (parser.token.tokenType==198) {
				start = parser.getPosition();
				parser.read();
				parser.read();
				
				end = parser.getPosition();
				order = sql.substring(start, end);
			}
			if (!readRpl()) {
				return false;
			}
			readEnable();
			
			return true;
		}
		
		public String getComment() {
			return comment;
		}
		
		public String getTriggerType() {
			return triggerType;
		}
		
		public String getForEachType() {
			return forEachType;
		}
		
		public String getReferences() {
			return references;
		}
		
		public String getWhenClause() {
			return whenClause;
		}
		
		public String getOrder() {
			return order;
		}
		
	    private static String orderRegexp = "(?i)(order\\s*)(\\d+|first|last)([\\s\\S]*?AS[\\s\\S]*?\\{)";
	    private static Pattern orderPattern= Pattern.compile(orderRegexp);
	    
	    /**
	     * Replaces the first order value before the body.
	     */
	    public static synchronized String replaceOrder(String sql, String newOrder) {
	    		Matcher matcher = orderPattern.matcher(sql);
	    		StringBuffer sb = new StringBuffer();
	    		if (matcher.find()) {
	    			String replacedBlock = matcher.group(1) + newOrder + matcher.group(3);
	    			matcher.appendReplacement(sb, replacedBlock);
	    		}
	    		matcher.appendTail(sb);
	    		return sb.toString();
	    }
	    
	}

    public static final class ReplicationEventTriggerSyntaxSplitter extends AbstractSyntaxSplitter { 

    	private String triggerType;    	
    	private String references;
    	
    	public ReplicationEventTriggerSyntaxSplitter(Session session) { super(session); }
    	public ReplicationEventTriggerSyntaxSplitter(Session session, String sql) { super(session, sql); }
    	
		public void reset(String sql) {
			super.reset(sql);
		}
		
		/**
		 * Splits the statement into its parts.
		 * 
		 * If the return result is false, then parsing
		 *  failed and the other forms should be discarded.
		 */
		public boolean split() {
			// Splits a replication trigger statement.
			String sql = parser.scanner.sqlString;
			boolean isCreate = true;
			
			if (parser.token.tokenType==849) {
				parser.read();
			}
			int start = 0, end = 0;
			/*
			 * CREATE or ALTER
			 */
			start = parser.getPosition();
			if (parser.readIfThis(4)) {
				isCreate = false;
			} else {
				parser.readThis(55);
			}			
			int commandLength = isCreate ? "CREATE".length() : "ALTER".length(); 			
			if (parser.getPosition() > commandLength) {
				comment = sql.substring(0, parser.getPosition() - commandLength - 1);
			}
			/*
			 * Signature
			 */	
			parser.read();
			parser.read();
			parser.read();
			parser.readThis(194);
			parser.read();
			parser.read();
			end = parser.getPosition();
			signature = sql.substring(start, end);

			/*
			 * Trigger type
			 */
			start = parser.getPosition();			
			if (parser.token.tokenType==336) {
				parser.read();
				parser.read();
			} else if (parser.token.tokenType==194) {
				parser.read();
				parser.read();
			}
			end = parser.getPosition();
			triggerType = sql.substring(start, end);		
			readEventScope();
			/*
			 * References
			 */
			boolean finished = false;
			start = parser.getPosition();
			while (!finished) {
				switch(parser.token.tokenType) {
				case 179: 
				case 193: 
				case 1081:
					parser.read();
					parser.read();
					parser.read();
					parser.read();
					break;				
				case 397:
					parser.read();
					parser.readThis(10);
					parser.read();
					break;				
				default:
					finished = true;
				}
			}
			end = parser.getPosition();
			references = sql.substring(start, end);			
			if (references.trim().length()==0) {
				references = null;
			}
			if (!readRpl()) {
				return false;
			}
			readEnable();
			
			return true;
		}
		
		public String getComment() {
			return comment;
		}
		
		public String getSignature() {
			return signature;
		}
		
		public String getTriggerType() {
			return triggerType;
		}
		
		public String getReferences() {
			return references;
		}
		
		public String getRpl() {
			return rpl;
		}
		
	}

    // ------------------------------
    // Syntax Parsers

    /**
     * Provides a simple parse of a trigger creation statement to enable lazy parsing and compilation.
     */
    public static final class ReplicationValidateTriggerSyntaxSplitter extends ParserBase.AbstractSyntaxSplitter {

        /** (Cached) The table column references. */
        private String references;

        /** (Cached) The trigger type. */
        private String triggerType;

        public ReplicationValidateTriggerSyntaxSplitter(Session session) {
            super(session);
        }

        public ReplicationValidateTriggerSyntaxSplitter(Session session, String sql) {
            super(session,sql);
        }

        @Override
        public void reset(String sql) {
            super.reset(sql);
        }

        @Override
        public boolean split() {
            // Splits a validate trigger statement.
            final String sql = parser.scanner.sqlString;
            boolean isCreate = true;
            if (parser.token.tokenType == 849) {
                parser.read();
            }
            int start = 0;
            int end = 0;
            start = parser.getPosition();
            if (parser.readIfThis(4)) {
                isCreate = false;
            } else {
                parser.readThis(55);
            }
            int commandLength = isCreate ? "CREATE".length() : "ALTER".length();
            if (parser.getPosition() > commandLength) {
                comment = sql.substring(0, parser.getPosition() - commandLength - 1);
            }
            // TRIGGER TR_VALIDATE_PAYMENT
            parser.read();
            parser.read();
            // AFTER
            parser.read();
            // INSERT ON KHIST INNER 
            parser.read();
            parser.readThis(194);
            parser.read();
            end = parser.getPosition();
            signature = sql.substring(start, end);
            // Read everything until the parentheses which specify the (optional) references.
            start = parser.getPosition();
            parser.read();
            parser.read();
            end = parser.getPosition();
            triggerType = sql.substring(start, end);
            start = parser.getPosition();
            boolean finished = false;
            while (finished == false) {
                switch (parser.token.tokenType) {
                case 179:
                case 193:
                    parser.read();
                    parser.read();
                    parser.read();
                    parser.read();
                    break;
                default:
                    finished = true;
                }
            }
            end = parser.getPosition();
            references = sql.substring(start, end);
            if (references.trim().length() == 0) {
                 references = null;
            }
            if (!readRpl()) {
                return false;
            }
            readEnable();
            return true;
        }

        @Override
        public String getComment() {
            return comment;
        }

        @Override
        public String getSignature() {
            return signature;
        }

        public String getTriggerType() {
            return triggerType;
        }

        public String getReferences() {
            return references;
        }

        @Override
        public String getRpl() {
            return rpl;
        }

    }

    /**
     * Provides a simple parse of a trigger creation statement to enable lazy parsing and compilation.
     */
    public static final class ReplicationModifyTriggerSyntaxSplitter extends ParserBase.AbstractSyntaxSplitter {

        /** (Cached) The table column references. */
        private String references;

        /** (Cached) The trigger type. */
        private String triggerType;

        
        public ReplicationModifyTriggerSyntaxSplitter(Session session) {
            super(session);
        }

        public ReplicationModifyTriggerSyntaxSplitter(Session session, String sql) {
            super(session,sql);
        }

        @Override
        public void reset(String sql) {
            super.reset(sql);
        }

        @Override
        public boolean split() {
            // Splits a modify trigger statement; the mapper form has no body.
            final String sql = parser.scanner.sqlString;
            boolean isCreate = true;
            if (parser.token.tokenType == 849) {
                parser.read();
            }
            int start = 0;
            int end = 0;
            start = parser.getPosition();
            if (parser.readIfThis(4)) {
                isCreate = false;
            } else {
                parser.readThis(55);
            }
            int commandLength = isCreate ? "CREATE".length() : "ALTER".length();
            if (parser.getPosition() > commandLength) {
                comment = sql.substring(0, parser.getPosition() - commandLength - 1);
            }
            
            // TRIGGER TR_VALIDATE_PAYMENT
            parser.read();
            parser.read();
            // AFTER
            parser.read();
            // INSERT ON KHIST INNER 
            parser.read();
            parser.readThis(194);
            parser.read();
            end = parser.getPosition();
            signature = sql.substring(start, end);
            
            // Read everything until the parentheses which specify the (optional) references.
            start = parser.getPosition();
            if (parser.token.tokenType == 306) {
                // the trigger type spans three tokens and has no RPL body
                parser.read();
                parser.read();
                parser.read();
                end = parser.getPosition();
                triggerType = sql.substring(start, end);
                rpl = "";
                readEventScope();
            }
            else {
                readEventScope();
                
                start = parser.getPosition();
                boolean finished = false;
                while (finished == false) {
                    switch (parser.token.tokenType) {
                    case 179:
                    case 193:
                        parser.read();
                        parser.read();
                        parser.read();
                        parser.read();
                        parser.read();
                        break;
                    default:
                        finished = true;
                    }
                }
                end = parser.getPosition();
                references = sql.substring(start, end);
                if (references.trim().length() == 0) {
                     references = null;
                }
                if (!readRpl()) {
                    return false;
                }
            }
            readEnable();
            return true;
        }

        @Override
        public String getComment() {
            return comment;
        }

        @Override
        public String getSignature() {
            return signature;
        }

        public String getTriggerType() {
            return triggerType;
        }

        public String getReferences() {
            return references;
        }

        @Override
        public String getRpl() {
            return rpl;
        }

    }

    /**
     * Provides a simple parse of a trigger creation statement to enable lazy parsing and compilation.
     */
    public static final class WindowTriggerSyntaxSplitter extends ParserBase.AbstractSyntaxSplitter {

        /** (Cached) The table column references. */
        private String references;

        public WindowTriggerSyntaxSplitter(Session session) {
            super(session);
        }

        public WindowTriggerSyntaxSplitter(Session session, String sql) {
            super(session,sql);
        }

        @Override
        public void reset(String sql) {
            super.reset(sql);
        }

        @Override
        public boolean split() {
            // Splits a window trigger statement.
            final String sql = parser.scanner.sqlString;
            boolean isCreate = true;
            if (parser.token.tokenType == 849) {
                parser.read();
            }
            int start = 0;
            int end = 0;
            start = parser.getPosition();
            if (parser.readIfThis(4)) {
                isCreate = false;
            } else {
                parser.readThis(55);
            }
            int commandLength = isCreate ? "CREATE".length() : "ALTER".length();
            if (parser.getPosition() > commandLength) {
                comment = sql.substring(0, parser.getPosition() - commandLength - 1);
            }
            // TRIGGER TR_VALIDATE_PAYMENT ...
            parser.read();
            parser.read();
            parser.read();
            if (isCreate) {
                // ON WIN
                parser.readThis(194);
                parser.read();
            }
            end = parser.getPosition();
            signature = sql.substring(start, end);
            // Read everything until the parentheses which specify the (optional) references.
            readEventScope();
            start = parser.getPosition();
            
            if (parser.token.tokenType == 223) {
                // WHEN
                parser.read();
                boolean finished = false;
                while (finished == false) {
                    switch (parser.token.tokenType) {
                    case 179:
                    case 193:
                        parser.read();
                        parser.read();
                        parser.read();
                        break;
                    default:
                        finished = true;
                    }
                }
            }
            end = parser.getPosition();
            references = sql.substring(start, end);
            if (references.trim().length() == 0) {
                 references = null;
            }
            if (!readRpl()) {
                return false;
            }
            readEnable();
            return true;
        }

        @Override
        public String getComment() {
            return comment;
        }

        @Override
        public String getSignature() {
            return signature;
        }

        public String getReferences() {
            return references;
        }

        @Override
        public String getRpl() {
            return rpl;
        }

    }

    /**
     * @return true if and only if the next tokens are [ IF NOT EXISTS ].
     */
    boolean readIfNotExists(boolean withComplete) {
        // Reads IF NOT EXISTS, rewinding when not present.
        if (withComplete) {
            completeSimpleTree("if not exists");
            if (readIfThis(412)) {
                readThisTokenOrComplete(183, true, true);
                readThisTokenOrComplete(101, true, true);
                return true;
            }
            return false;
        } else {
            if (token.tokenType == 412) {
                final int position = getPosition();
                read();
                if (token.tokenType == 183) {
                    read();
                    readThisTokenOrComplete(101, true, true);
                    return true;
                }
                rewind(position);
            }
            return false;
        }
    }

    // ------------------------------
    // Statement Parsers

    /**
     * Parse an RPL PRINT statement.
     */
    Statement compilePrint(RplScript routine, StatementCompound context) {
        // Print resolves against routine or session variables.
        readThisTokenOrComplete(1155, true, true);
        readThisTokenOrComplete(786, true, true);
        final Expression expression = XreadValueExpression();
        readThisTokenOrComplete(772, true, true);
        if (routine != null) {
            resolveOuterReferencesAndTypes(routine, context, expression);
        } else {
            resolveOuterReferencesAndTypes(session.sessionContext.sessionVariablesRange, expression);
        }
        final Object[] args = new Object[] { expression };
        return new StatementCommand(3278, args);

    }

    final Statement compileExecBlock(RplScript routine, StatementCompound context) {
        var execBlockExpression = compileExecBlockExpression();
        
        if (routine != null) {
            resolveOuterReferencesAndTypes(routine, context, execBlockExpression);
        } else {
            resolveOuterReferencesAndTypes(session.sessionContext.sessionVariablesRange, execBlockExpression);
        }
        final Object[] args = { execBlockExpression };
        return new StatementCommand(3312, args);
    }
    
    /**
     * Compiles an exec block, optionally for the scheduler.
     */
    final ExecBlockExpression compileExecBlockExpression() {
        var startPosition = scanner.tokenPosition;
        readThis(1117);
        if (readIfThis(112))
            compileContext.isSchedulerExecBlock = true;
        NameManager.ObjectName blocName = store.nameManager.newObjectName("exec_block", false, 32);
        if (token.tokenType != 792) 
            blocName = store.nameManager.newObjectName(readQuotedString(), false, 32);
        RangeVariable[] rangeVars;
        try {
            int currentPosition = scanner.getPosition();
            rangeVars = new RangeVariable[1];
            blocName.setSchemaIfNull(session.currentDataspace);
            var routine = compileRplRoutine(blocName, rangeVars);
            var rpl = scanner.sqlString.substring(currentPosition);
            return new ExecBlockExpression(routine, rpl);
        } finally {
            compileContext.isSchedulerExecBlock = false;
        }
        
    }
    
    StatementSchema compileKGraphOperation(RangeVariable[] rangeVariables) {
        // Parses a kgraph link or node operation with validation.
        readThisTokenOrComplete(1202, true, true);
        completeSchemaObject(null, Integer.valueOf(46));
        KGraphInstanceSchemaObject kgraph = (KGraphInstanceSchemaObject)readSchemaObjectName(46);
        KGraphTypeSchemaObject kgraphType = kgraph.getKgraphType();
        completeSimpleTree("link");
        if (readIfThis(972)) {
            completeSchemaObject(o -> kgraphType.getKnodes().contains(o), 
                    new Integer[]{Integer.valueOf(43)});
            SchemaObject subjectKNodeType = readSchemaObjectNameOrNull(43);
            Expression subjectKNodeKeyExpression = null;
            Expression subjectKNodeExpression = null;
            if (subjectKNodeType != null) {
                readThisTokenOrComplete(773, true, true);
                if (token.tokenType == 794) {
                    subjectKNodeKeyExpression = XreadSimpleValueExpressionPrimary();
                } else {
                    subjectKNodeKeyExpression = new ExpressionValue(token.tokenString, Type.STRING);
                    read();
                }
            } else {
                subjectKNodeExpression = XreadSimpleValueExpressionPrimary();
            }
            readThisTokenOrComplete(285, true, true);
            completeSchemaObject(o -> kgraphType.getKnodes().contains(o), 
                     new Integer[]{Integer.valueOf(43)});
            SchemaObject objectKNodeType = readSchemaObjectNameOrNull(43);
            Expression objectKNodeKeyExpression = null;
            Expression objectKNodeExpression = null;
            if (objectKNodeType != null) {
                readThisTokenOrComplete(773, true, true);
                if (token.tokenType == 794) {
                    objectKNodeKeyExpression = XreadSimpleValueExpressionPrimary();
                } else {
                    objectKNodeKeyExpression = new ExpressionValue(token.tokenString, Type.STRING);
                    read();
                }
            } else {
                objectKNodeExpression = XreadSimpleValueExpressionPrimary();
            }
            readThisTokenOrComplete(10, true, true);
            completeSimpleTree(":");
            readThisTokenOrComplete(773, true, false);
            completeSchemaObject(o -> kgraphType.getKlinks().contains(o) && 
                    kgraphType.getAssertions().stream()
                    .filter(a -> a.getSubjectType() == subjectKNodeType && a.getObjectType() == objectKNodeType)
                    .count() > 0, 
                     new Integer[]{Integer.valueOf(44)});
            KLinkTypeSchemaObject klinkType = (KLinkTypeSchemaObject)readSchemaObjectName(44);
            Expression klinkFacetsExpression = null;
            if (readIfThisTokenOrComplete(786, true)) {
                klinkFacetsExpression = readFacetsValue(klinkType.getColumns());
                readThisTokenOrComplete(772, true, false);
            }
            
            if (subjectKNodeType != null && !kgraphType.getKnodes().contains(subjectKNodeType))
                throw new DataspaceException("KGraph " + NameManager.quoteNameIfNeeded(kgraphType.getObjectName().name) + 
                        " doesn't allow KNode " + NameManager.quoteNameIfNeeded(subjectKNodeType.getObjectName().name) + ".");
            if (objectKNodeType != null && !kgraphType.getKnodes().contains(objectKNodeType))
                throw new DataspaceException("KGraph " + NameManager.quoteNameIfNeeded(kgraphType.getObjectName().name) + 
                        " doesn't allow KNode " + NameManager.quoteNameIfNeeded(objectKNodeType.getObjectName().name) + ".");
            if (!kgraphType.getKlinks().contains(klinkType))
                throw new DataspaceException("KGraph " + NameManager.quoteNameIfNeeded(kgraphType.getObjectName().name) + 
                        " doesn't allow KLink " + NameManager.quoteNameIfNeeded(klinkType.getObjectName().name) + ".");
            if (subjectKNodeType != null && objectKNodeType != null &&  
                    kgraphType.getAssertions().stream()
                        .filter(a -> a.getSubjectType() == subjectKNodeType && a.getObjectType() == objectKNodeType && a.getLinkType() == klinkType)
                        .count() == 0)
                throw new DataspaceException("KGraph " + NameManager.quoteNameIfNeeded(kgraphType.getObjectName().name) + 
                        " doesn't allow assertion " + NameManager.quoteNameIfNeeded(subjectKNodeType.getObjectName().name) + " -> " + 
                        NameManager.quoteNameIfNeeded(klinkType.getObjectName().name) + " -> " + 
                        NameManager.quoteNameIfNeeded(objectKNodeType.getObjectName().name) + ".");
            
            final String sql = getLastPart();
            final Object[] args = { kgraph, subjectKNodeType, subjectKNodeKeyExpression, subjectKNodeExpression, objectKNodeType, objectKNodeKeyExpression, objectKNodeExpression, klinkType, klinkFacetsExpression };
            final NameManager.ObjectName[] writeLockNames = store.schemaManager.catalogNameArray;
    
            return new StatementSchema(sql, 3338, args, null, writeLockNames);
        } else if (readIfThis(1197)) {
            completeSchemaObject(o -> kgraphType.getKnodes().contains(o), 
                     new Integer[]{Integer.valueOf(43)});
            KNodeTypeSchemaObject kNodeType = (KNodeTypeSchemaObject)readSchemaObjectNameOrNull(43);
            Expression kNodeKeyExpression = null;
            Expression kNodeExpression = null;
            Expression facetsExpression = null;
            
            if (kNodeType != null ) {
                readThisTokenOrComplete(773, true, true);
                if (token.tokenType == 794) {
                    kNodeKeyExpression = XreadSimpleValueExpressionPrimary();
                } else {
                    kNodeKeyExpression = new ExpressionValue(token.tokenString, Type.STRING);
                    read();
                }
                
                readThis(786);
                facetsExpression = readFacetsValue(kNodeType.getColumns());
                readThis(772);
            } 
            else {
                kNodeExpression = XreadSimpleValueExpressionPrimary();
            }
            
            if (kNodeExpression != null) {
                HsqlList unresolved =
                    kNodeExpression.resolveColumnReferences(session,
                        rangeVariables, null);

                ExpressionColumn.checkColumnsResolved(unresolved);

                kNodeExpression.resolveTypes(session, null);
            }
            
            if (facetsExpression != null) {
                HsqlList unresolved =
                    facetsExpression.resolveColumnReferences(session,
                        rangeVariables, null);

                ExpressionColumn.checkColumnsResolved(unresolved);

                facetsExpression.resolveTypes(session, null);
            }
            
            if (kNodeKeyExpression != null) {
                HsqlList unresolved =
                    kNodeKeyExpression.resolveColumnReferences(session,
                        rangeVariables, null);

                ExpressionColumn.checkColumnsResolved(unresolved);

                kNodeKeyExpression.resolveTypes(session, null);
            }
            
            if (kNodeType != null && !kgraphType.getKnodes().contains(kNodeType))
                throw new DataspaceException("KGraph " + NameManager.quoteNameIfNeeded(kgraphType.getObjectName().name) + 
                        " doesn't allow KNode " + NameManager.quoteNameIfNeeded(kNodeType.getObjectName().name) + ".");
            
            final String sql = getLastPart();
            final Object[] args = { kgraph, kNodeType, kNodeKeyExpression, kNodeExpression, facetsExpression };
            final NameManager.ObjectName[] writeLockNames = store.schemaManager.catalogNameArray;
    
            return new StatementSchema(sql, 3342, args, null, writeLockNames);
        } else {
            throw unexpectedToken();
        }
    }
    
    StatementSchema compileCreateKGraphInstance() {
        // Creates a kgraph instance with type, comment and flag.
        NameManager.ObjectName name = readNewSchemaObjectName(46, false);
        name.setSchemaIfNull(session.getCurrentDataspaceName());
        KGraphTypeSchemaObject kgraphType = null;
        String comment = null;
        boolean ifNotExists = false;
        boolean done = false;
        completeSimpleTree("constrained by");
        readThis(914);
        readThis(24);
        completeSchemaObject(null, Integer.valueOf(45));
        kgraphType = (KGraphTypeSchemaObject)readSchemaObjectName(45);
        while (!done) {
            if (comment == null)
                completeSimpleTree("comment");
            if (!ifNotExists) 
                completeSimpleTree("if not exists");
            if (readIfThis(412)) {
                readThis(183);
                readThis(101);
                ifNotExists = true;
            } else if (readIfThis(575)) {
                comment = readQuotedString();
            } else {
                done = true;
            }
        }
        KGraphInstanceSchemaObject schemaObject = new KGraphInstanceSchemaObject(name, kgraphType, comment);
        final String sql = getLastPart();
        final Object[] args = { schemaObject, ifNotExists };
        final NameManager.ObjectName[] writeLockNames = store.schemaManager.catalogNameArray;

        return new StatementSchema(sql, 3334, args, null, writeLockNames);
    }

}
