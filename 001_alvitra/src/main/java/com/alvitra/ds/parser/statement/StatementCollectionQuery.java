/*
 * Answers describe, inspection and maintenance statements on collections, triggers, actors,
 * functions, types, replication entities, LOB and FLOB storage, snapshot indexes, dependencies and
 * knowledge graphs. Each answer is a tabular Result filled row by row. The constructor keeps the
 * parser's argument array, records read and written names, and sets group, logging and transaction
 * flags for each accepted code. execute runs getResult and turns any throwable into an error
 * result tagged with group and code. getResult switches on the code: most branches return
 * directly, and a few use labelled breaks to reach the replication-source, queue-statistics or
 * collection-describe code placed after the switch.
 */
package com.alvitra.ds.parser.statement;

import java.nio.file.Paths;
import java.nio.file.Files;
import com.alvitra.Trace;
import com.alvitra.cli.ds.CollectionType;
import com.alvitra.ds.AbstractDataspace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.DataspaceStoreManager;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.analyze.ResultSet;
import com.alvitra.ds.analyze.SchemaAnalyzer;
import com.alvitra.ds.lib.DataspaceDateTime;
import org.hsqldb.lib.Iterator;
import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.navigator.RowSetNavigator;
import com.alvitra.ds.navigator.RowSetNavigatorClient;
import com.alvitra.ds.parser.ParserBase;
import com.alvitra.ds.parser.ParserRPL;
import com.alvitra.ds.parser.Tokens;
import com.alvitra.ds.parser.completion.DataspaceFunctionUnitManagerForCompletion;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.persist.FlobManager;
import com.alvitra.ds.persist.LobValidator;
import com.alvitra.ds.persist.PersistentStore;
import com.alvitra.ds.persist.TableDuplicatesResolver;
import com.alvitra.ds.persist.TableTypesValidator;
import com.alvitra.ds.persist.fulltext.FullTextIndex;
import com.alvitra.ds.persist.fulltext.FullTextQuery;
import com.alvitra.ds.persist.fulltext.FullTextTableIndex;
import com.alvitra.ds.persist.fulltext.FullTextTuple;
import com.alvitra.ds.persist.fulltext.FullTextUtils;
import com.alvitra.ds.persist.index.Index;
import com.alvitra.ds.persist.jfq.FileQueueFilesManager;
import com.alvitra.ds.persist.snapshot.IndexSnapshot;
import com.alvitra.ds.replication.AbstractReplicationEntity;
import com.alvitra.ds.replication.ReplicaInfo;
import com.alvitra.ds.replication.ReplicaState;
import com.alvitra.ds.replication.ReplicationDataTransaction;
import com.alvitra.ds.replication.ReplicationDeliveryMetrics;
import com.alvitra.ds.replication.ReplicationEntityName;
import com.alvitra.ds.replication.ReplicationFlow;
import com.alvitra.ds.replication.ReplicationMetaSchema;
import com.alvitra.ds.replication.ReplicationOperationType;
import com.alvitra.ds.replication.ReplicationQueue;
import com.alvitra.ds.replication.ReplicationResponse;
import com.alvitra.ds.replication.ReplicationSource;
import com.alvitra.ds.replication.ReplicationSourceInfo;
import com.alvitra.ds.replication.ReplicationSourceMetrics;
import com.alvitra.ds.replication.ReplicationTarget;
import com.alvitra.ds.replication.ReplicationUtil;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.result.ResultMetaData;
import com.alvitra.ds.schema.DataspaceSchema;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.SemanticTypeAndPrototypeSchemaObjectsCache;
import com.alvitra.ds.schema.collection.AbstractCollection;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.collection.CollectionMetaDataImpl;
import com.alvitra.ds.schema.collection.Tuple;
import com.alvitra.ds.schema.collection.cspace.CSpace;
import com.alvitra.ds.schema.collection.cspace.KGraphValidator;
import com.alvitra.ds.schema.collection.cspace.definitions.KGraphInstanceSchemaObject;
import com.alvitra.ds.schema.collection.cspace.instances.KGraph;
import com.alvitra.ds.schema.collection.cspace.tables.CSpaceSysTablesManager;
import com.alvitra.ds.schema.collection.fspace.directory.DirectoryTableCollection;
import com.alvitra.ds.schema.collection.qspace.equeue.EventQueueCollection;
import com.alvitra.ds.schema.collection.qspace.pqueue.ProcessQueueCollection;
import com.alvitra.ds.schema.collection.tspace.map.MapCollection;
import com.alvitra.ds.schema.collection.tspace.vtable.VirtualTableCollection;
import com.alvitra.ds.schema.column.ColumnBase;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.constraint.Constraint;
import com.alvitra.ds.schema.constraint.ReferenceLink;
import com.alvitra.ds.schema.event.Actor;
import com.alvitra.ds.schema.job.JobObject;
import com.alvitra.ds.schema.procedure.FunctionCustom;
import com.alvitra.ds.schema.procedure.FunctionList;
import com.alvitra.ds.schema.procedure.FunctionSQL;
import com.alvitra.ds.schema.procedure.RoutineSchema;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.schema.procedure.SQLFunctionsMetaData;
import com.alvitra.ds.schema.sequence.NumberSequence;
import com.alvitra.ds.schema.server.ServerObject;
import com.alvitra.ds.schema.table.JournalFileQueueTable;
import com.alvitra.ds.schema.table.SnapshotDataspaceTable;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.schema.timer.TimerObject;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.stable.columns.AbstractStringColumn;
import com.alvitra.ds.stable.columns.Column;
import com.alvitra.ds.stable.columns.ColumnType;
import com.alvitra.ds.stable.index.SIndex;
import com.alvitra.ds.stable.index.SIndexType;
import com.alvitra.ds.stable.table.SnapshotTable;
import com.alvitra.ds.state.DataspaceStateHolder;
import com.alvitra.ds.trigger.EventTriggerDefSQL;
import com.alvitra.ds.trigger.RecompiledTrigger;
import com.alvitra.ds.trigger.ReplicationEventTrigger;
import com.alvitra.ds.trigger.ReplicationModifyTrigger;
import com.alvitra.ds.trigger.ReplicationValidateTrigger;
import com.alvitra.ds.trigger.TriggerDef;
import com.alvitra.ds.trigger.TriggerDefSQL;
import com.alvitra.ds.trigger.WindowTriggerDefSQL;
import com.alvitra.ds.trigger.event.FunctionUnit;
import com.alvitra.ds.trigger.event.FunctionUnitEntry;
import com.alvitra.ds.types.ArrayType;
import com.alvitra.ds.types.FlobData;
import com.alvitra.ds.types.OtherType;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.ds.types.TimestampData;
import com.alvitra.ds.types.Type;
import com.alvitra.ds.utils.DDLCollectionFormatter;
import com.alvitra.ds.utils.SqlUtils;
import com.alvitra.lib.timer.FabricTimer;
import com.alvitra.lib.timer.FabricTimerManager;
import com.alvitra.lib.timer.FabricTimerState;
import com.alvitra.lib.utils.Pair;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.lib.utils.Utils;
import com.alvitra.omf.json.jackson.JsonCustomization;
import com.alvitra.omf.json.jackson.JsonNotation;
import com.alvitra.omf.json.jackson.JsonNotationLevel;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.omf.serializer.SerializerUtils;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.mf.operation.type.EntityCompleter;
import com.alvitra.runtime.mf.operation.type.SemanticTypeEntitiesDescriber;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.sql.enums.SQLQueryParameterMode;
import com.alvitra.sef.dataspace.DataspaceManager;
import com.alvitra.sef.evtrigger.EventTriggerDefinition;
import com.alvitra.sef.evtrigger.TriggerActionTime;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;
import com.alvitra.slex.SizeUnit;
import com.alvitra.tools.lexer.BufferUtils;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Statement over collection or replication commands whose behaviour is fixed by the type code; any
 * unlisted code is rejected at construction.
 *
 * Executes the parsed query, describe and admin statements on collections, triggers, actors,
 * functions, replication entities, LOBs and schema objects, and builds the matching result set.
 * The statement code in type picks the branch, and parameters holds that branch's arguments in a
 * fixed order set by the parser.
 */
public class StatementCollectionQuery extends Statement {

    /**
     * Arguments from the parser, positional per statement code. getResult casts each slot to the
     * type its branch expects, so a wrong type or a short array fails with a cast or index
     * exception, which execute turns into an error result. The constructor also reads this array
     * directly for codes 3189, 3225, 3062 and 3066, so those codes need their argument in place at
     * construction time.
     */
    Object[] parameters;

    /**
     * Builds the statement without read or write names, so neither readTableNames nor
     * writeTableNames is set by this class.
     */
    public StatementCollectionQuery(int type, Object[] args) {
        this(type, args, null, null);
    }

    /**
     * Stores the arguments, records the access names and picks the flags for the code. Any code
     * outside the switch fails construction, so a statement object only exists for the accepted
     * codes.
     */
    public StatementCollectionQuery(int type, Object[] args,
                                    NameManager.ObjectName readName, NameManager.ObjectName writeName) {
        super(type);

        // Starts non-transactional. Only the branches below that set the flag make
        // isAutoCommitStatement return true.
        isTransactionStatement = false;
        parameters = args;
        // readName is kept only when it is non-null and is not the same object as writeName,
        // compared by reference. Passing one name for both therefore records it only as written,
        // not twice.
        if (readName != null && readName != writeName) {
            readTableNames = new NameManager.ObjectName[]{
                readName
            };
        }
        // A non-null write name becomes the single entry of writeTableNames, whether or not a read
        // name was recorded.
        if (writeName != null) {
            writeTableNames = new NameManager.ObjectName[]{
                writeName
            };
        }

        // Group, logging and transaction flags depend on the statement type
        switch (type) {
            // Full-text definition search, schema search and directory-table describe are unlogged
            // and flagged transactional.
            case 3268:
            case 3276:
            case 3280:
                group = 2017;
                isLogged = false;
                isTransactionStatement = true;
                break;
            // Knowledge-graph output, update and validation get the same three settings as the
            // group above; only the order of the last two assignments differs.
            case 3339:
            case 3340:
            case 3341:
                group = 2017;
                isTransactionStatement = true;
                isLogged = false;
                break;
            // These describe and validation codes are only marked unlogged; they stay
            // non-transactional because the default set before the switch is left untouched.
            case 3009:
            case 3052:
            case 3073:
            case 3084:
            case 3089:
            case 3095:
            case 3110:
            case 3120:
            case 3134:
            case 3158:
            case 3190:
            case 3191:
            case 3192:
            case 3193:
            case 3196:
            case 3201:
            case 3207:
            case 3234:
            case 3235:
            case 3242:
            case 3264:
            case 3265:
            case 3310:
            case 3311:
            case 3313:
            case 3315:
                group = 2017;
                isLogged = false;
                break;
            // Map queries, queue statistics and event retrieval by id are unlogged and
            // transactional.
            case 3002:
            case 3035:
            case 3036:
                group = 2017;
                isTransactionStatement = true;
                isLogged = false;
                break;
            // Collection validation is transactional only when a normalize scope other than NONE
            // was parsed, because getResult passes that scope on to validateTypes. The parser must
            // therefore supply at least ten arguments for this code. Example: a null scope or NONE
            // leaves the flag false.
            case 3189:
                group = 2017;
                isLogged = false;
                isTransactionStatement = args[9] != null
                        && args[9] != TableTypesValidator.NormalizeScope.NONE;
                break;
            case 3225:
                group = 2017;
                // Source queue describe is transactional only when the entity names the local
                // node. For a remote node getResult forwards the SQL text to that node instead of
                // reading local tables.
                if (((ReplicationEntityName) args[0]).isLocalNode()) {
                    isTransactionStatement = true;
                } else {
                    isTransactionStatement = false;
                }
                isLogged = false;
                break;
            // Replica describe and replication-source describe follow the same local-node rule and
            // read parameters[0] as a ReplicationEntityName, so that slot must hold one for these
            // codes.
            case 3062:
            case 3066:
                group = 2017;
                if (((ReplicationEntityName) args[0]).isLocalNode()) {
                    isTransactionStatement = true;
                } else {
                    isTransactionStatement = false;
                }
                isLogged = false;
                break;
            default:
                // Any other code fails construction with runtime error 201, so getResult only ever
                // runs for the accepted set; its own default branch repeats the same error.
                throw com.alvitra.ds.error.Error.runtimeError(201, "StatementCollectionQuery");
        }
    }

    /**
     * Never throws. Failures come back as error results whose exception is stamped with group and
     * type, so callers can tell which statement produced them.
     */
    @Override
    public Result execute(Session session) {

        Result result;
        try {
            result = getResult(session);
        } catch (Throwable t) {
            // Catching Throwable covers checked exceptions, runtime exceptions and Errors alike,
            // including the ClassCastException raised when an argument slot holds an unexpected
            // type.
            result = Result.newErrorResult(t, null);
        }
        // Only error results carry an exception to tag; successful results go back unchanged.
        if (result.isError()) {
            result.getException()
                    .setStatementType(group, type);
            return result;
        }
        return result;
    }

    /**
     * Produces the answer for one execution. Explain mode short-circuits everything else.
     * Otherwise the switch on type returns a result, throws, or leaves the switch: break
     * collectionDescribe jumps to the collection-describe code at the end, break queueStatistics
     * jumps to the process-queue statistics call, and a plain break runs the replication-source
     * code placed right after the switch.
     */
    Result getResult(Session session) {

        // In explain mode no object is touched; the single OPERATION column holds the statement
        // text returned by describe.
        if (isExplain) {
            return Result.newSingleColumnStringResult("OPERATION",
                    describe(session));
        }

        // Outer label. Breaking it skips everything inside the braces and lands on the code that
        // reads parameters as collection, describe type, tuple path and meta type.
        collectionDescribe:
        {
            // Inner label. Breaking it skips the replication-source code and lands on the
            // statistics call for the process queue in parameters[0].
            queueStatistics:
            {
                switch (type) {
                    // Map query. parameters[0] is the collection and parameters[1] the option
                    // text, compared without case. Only map collections answer SIZE, VALUES or
                    // KEY_SET; any other option, or any other collection type, breaks to the
                    // collection-describe code after the labelled blocks.
                    case 3002: {
                        Collection collection = (Collection) parameters[0];
                        String option = (String) parameters[1];

                        switch (collection.getCollectionType()) {
                            case MAP: {
                                MapCollection map = (MapCollection) collection;
                                if (option.equalsIgnoreCase("SIZE")) {
                                    // Hand-built metadata with one SIZE label and one column
                                    // object. The map's size for this session becomes the only
                                    // row.
                                    ResultMetaData meta = ResultMetaData.newSimpleResultMetaData(new Type[]{ Type.SQL_INTEGER });
                                    meta.columnLabels = new String[] { "SIZE" };
                                    meta.columns = new ColumnBase[1];
                                    ColumnBase col = new ColumnBase("", "", "", "");
                                    col.setType(Type.SQL_VARCHAR);
                                    meta.columns[0] = col;

                                    RowSetNavigatorClient nav = new RowSetNavigatorClient();
                                    Result response = Result.newDataResult(meta);
                                    response.setNavigator(nav);
                                    response.getNavigator().add(new Object[] { map.size(session) });
                                    return response;
                                }
                                else if (option.equalsIgnoreCase("VALUES")) {
                                    // VALUES and KEY_SET leave the whole result, metadata
                                    // included, to the map collection.
                                    return map.valuesWithResultSet(session);
                                }
                                else if (option.equalsIgnoreCase("KEY_SET")) {
                                    return map.keySetWithResult(session);
                                }
                                break collectionDescribe;
                            }
                            default:
                                break collectionDescribe;
                        }
                    }

                    // Plain collection describe. Nothing happens here; the labelled break lands on
                    // the code that reads the describe type from parameters[1].
                    case 3009:
                        break collectionDescribe;

                    // Queue statistics. The break lands on the call that casts parameters[0] to
                    // ProcessQueueCollection.
                    case 3035:
                        break queueStatistics;

                    // Fetches the source event with the given id from a process or event queue.
                    // Both kinds are handled through the EventQueueCollection cast; any other
                    // collection type raises an error instead of falling through to the next case.
                    case 3036: {
                        Collection collection = (Collection) parameters[0];
                        String eventId = (String) parameters[1];

                        switch (collection.getCollectionType()) {
                            case PROCESS_QUEUE:
                            case EVENT_QUEUE:
                                return ((EventQueueCollection) collection).getSourceEvent(session, eventId);
                            default:
                                throw new DataspaceException("Specified collection does not support event retrieval.");
                        }
                    }

                    // Trigger (3052) and actor (3158) describe. Arguments: the object, a mode code
                    // choosing the output, and flags asking to strip all comments or only Javadoc.
                    // Mode codes 989, 567 and 634 produce one text cell, 635 an event table, 935 a
                    // property table; any other code raises an error naming its keyword.
                    case 3052:
                    case 3158:
                    {
                        SchemaObject object = (SchemaObject) parameters[0];
                        int what = (Integer) parameters[1];
                        boolean stripComments = (Boolean) parameters[2];
                        boolean stripJavadoc = (Boolean) parameters[3];

                        // A null object means no such object was found; the message says trigger
                        // or actor according to the statement code.
                        if (object == null) {
                            throw new DataspaceException("Specified " + (type == 3052 ? "trigger" : "actor") + " doesn't exist.");
                        }

                        switch (what) {
                            case 989:
                            case 567:
                            case 634: {
                                // Prefers the stored definition. When none is stored, recompiled
                                // triggers and actors fall back to their pretty-printed SQL; any
                                // other object with no stored text keeps sql null.
                                String sql = session.dataspaceStore.schemaManager.loadObjectDefinition(session, object);

                                if (sql == null) {
                                    if (object instanceof RecompiledTrigger trigger) {
                                        sql = trigger.getPrettyPrintedSQL();
                                    }
                                    else if (object instanceof Actor actor) {
                                        sql = actor.getPrettyPrintedSQL();
                                    }
                                }

                                // Mode 567 keeps only the body. For triggers the splitter is
                                // picked by class, with the replication and window subclasses
                                // checked first and the generic event splitter serving every
                                // trigger not matched earlier.
                                if (what == 567) {
                                    if (type == 3052) {
                                        // Split options from the RPL and keep the performer code only
                                        ParserBase.AbstractSyntaxSplitter splitter;

                                        if (object instanceof ReplicationEventTrigger) {
                                            splitter = new ParserRPL.ReplicationEventTriggerSyntaxSplitter(session, sql);
                                        }
                                        else if (object instanceof ReplicationValidateTrigger) {
                                            splitter = new ParserRPL.ReplicationValidateTriggerSyntaxSplitter(session, sql);
                                        }
                                        else if (object instanceof ReplicationModifyTrigger) {
                                            splitter = new ParserRPL.ReplicationModifyTriggerSyntaxSplitter(session, sql);
                                        }
                                        else if (object instanceof WindowTriggerDefSQL) {
                                            splitter = new ParserRPL.WindowTriggerSyntaxSplitter(session, sql);
                                        }
                                        else {
                                            splitter = new ParserRPL.EventTriggerSyntaxSplitter(session, sql);
                                        }

                                        // A failed split replaces the output with a message rather
                                        // than raising an error, so the describe still returns its
                                        // single row.
                                        if (!splitter.split()) {
                                            sql = "Failed to split signature/body.";
                                        }
                                        else {
                                            sql = splitter.getRpl();
                                        }

                                        // A splitter can yield null RPL; an empty string keeps the
                                        // AS search below from failing.
                                        if (sql == null) {
                                            sql = "";
                                        }

                                        // Finds the first "AS " in an uppercase copy where each
                                        // newline becomes one space, so positions still match the
                                        // original text. Example: X AS, a newline, then BEGIN END
                                        // becomes X AS BEGIN END in the copy, AS starts at 2, and
                                        // substring(4).trim() leaves BEGIN END. With no AS the
                                        // text is kept whole.
                                        int pos = sql.toUpperCase().replaceAll("\n", " ").indexOf("AS ");
                                        if (pos > -1) {
                                            sql = sql.substring(pos + "AS".length()).trim();
                                        }
                                    }
                                    else if (type == 3158) {
                                        // Split options from the RPL and keep the performer code only
                                        ParserRPL.ActorSyntaxSplitter splitter = new ParserRPL.ActorSyntaxSplitter(session, sql);

                                        // Actor bodies use the actor splitter, with the same
                                        // failure message approach and the same cut after AS as
                                        // triggers.
                                        if (!splitter.split()) {
                                            sql = "Failed to split signatire/body.";
                                        }
                                        else {
                                            sql = splitter.getRpl();
                                        }

                                        int pos = sql.toUpperCase().replaceAll("\n", " ").indexOf("AS ");
                                        if (pos > -1) {
                                            sql = sql.substring(pos + "AS".length()).trim();
                                        }
                                    }
                                }
                                else if (what == 634) {
                                    // Mode 634 returns only the unwrapped Javadoc extracted from
                                    // the definition.
                                    sql = BufferUtils.extractUnwrappedJavaDoc(sql);
                                }

                                // Stripping is skipped for Javadoc output, since it would remove
                                // the very text asked for. stripComments wins when both flags are
                                // set, because it also removes Javadoc.
                                if (what != 634) {
                                    if (stripComments) {
                                        sql = BufferUtils.removeComments(sql);
                                    } else if (stripJavadoc) {
                                        sql = BufferUtils.removeJavaDoc(sql);
                                    }
                                }

                                // For full-definition output of a trigger, the order clause in the
                                // text is rewritten from the trigger's current order string.
                                if (what == 989 && object instanceof TriggerDef triggerDef) {
                                    sql = ParserRPL.EventTriggerSyntaxSplitter.replaceOrder(sql, triggerDef.getTriggerOrderString());
                                }

                                // One VARCHAR column labelled with the keyword text of the mode
                                // code, holding the whole text as one row.
                                ResultMetaData meta = ResultMetaData.newSimpleResultMetaData(new Type[]{ Type.SQL_VARCHAR },
                                        new String[]{ Tokens.getKeyword(what) });

                                RowSetNavigatorClient nav = new RowSetNavigatorClient();
                                Result result = Result.newDataResult(meta);
                                result.setNavigator(nav);
                                nav.add(new Object[]{ sql });

                                return result;
                            }
                            // Event table for mode 635. Each row gives the wrapped event id, its
                            // role (Actionable, Source or Sink), a selector where x stands for no
                            // selector, and the event model or Unknown.
                            case 635: {
                                ResultMetaData meta = ResultMetaData.newSimpleResultMetaData(new Type[]{ Type.SQL_VARCHAR, Type.SQL_VARCHAR, Type.SQL_VARCHAR, Type.SQL_VARCHAR },
                                        new String[]{ "Event", "Type", "Selector", "Model" });
                                RowSetNavigatorClient nav = new RowSetNavigatorClient();
                                Result result = Result.newDataResult(meta);
                                result.setNavigator(nav);

                                if (type == 3052) {
                                    // Event triggers report the events they act on. An empty or
                                    // null selector is normalised to x before use.
                                    if (object instanceof EventTriggerDefSQL actionable) {
                                        String eventSelector = actionable.getTriggerDefinition().getEventSelector();
                                        if (eventSelector == null || eventSelector.length() == 0) {
                                            eventSelector = "x";
                                        }

                                        // AFTER triggers expose their actionable event
                                        if (actionable.getTriggerDefinition().getTriggerActionTime() == TriggerActionTime.AFTER) {
                                            // For AFTER triggers only the single actionable event
                                            // id is listed, and no row at all when that id is
                                            // null.
                                            String eventId = actionable.getTriggerDefinition().getActionableEventId();
                                            if (eventId != null) {
                                                nav.add(new Object[]{StringUtils.wrapEventId(eventId), "Actionable", eventSelector, resolveEventModel(eventId)});
                                            }
                                        }
                                        // Otherwise the events come from the actor the trigger performs, there might be more than one
                                        else {
                                            // Otherwise scans every object of kind 32, cast to
                                            // Actor, keeps those whose name equals the trigger's
                                            // handler name, and adds one row per entry of such
                                            // actors.
                                            Iterator it = session.dataspaceStore.schemaManager.databaseObjectIterator(32);
                                            while (it.hasNext()) {
                                                Actor eventHandler = (Actor) it.next();
                                                if (eventHandler.getObjectName().name.equals(actionable.getTriggerDefinition().getEventHandlerName()) &&
                                                    eventHandler.getActorEntries() != null) {
                                                    for (Actor.ActorEntry ae : eventHandler.getActorEntries()) {
                                                        String eventId = ae.getEventId();

                                                        // The selector accumulates across entries. Starting
                                                        // from x, the first entry's selector replaces it,
                                                        // and each later non-empty one is ANDed in front.
                                                        // Example: trigger selector x, entries a>1 then b
                                                        // give rows with a>1, then (b) && (a>1).
                                                        if (eventSelector.equals("x")) {
                                                            eventSelector = ae.getSelector();
                                                        }
                                                        else if (!eventSelector.equals("x") && ae.getSelector() != null && ae.getSelector().length() > 0) {
                                                            eventSelector = "(" + ae.getSelector() + ") && (" + eventSelector + ")";
                                                        }

                                                        // Taking an entry's null or empty selector as the
                                                        // first one would blank the running selector;
                                                        // resetting to x keeps the column filled.
                                                        if (eventSelector == null || eventSelector.length() == 0) {
                                                            eventSelector = "x";
                                                        }

                                                        nav.add(new Object[]{StringUtils.wrapEventId(eventId), "Actionable", eventSelector, resolveEventModel(eventId)});
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Checked independently of the block above, so a trigger that
                                    // is both kinds gets its actionable rows followed by one
                                    // Source row per event id its compiled routine declares.
                                    if (object instanceof TriggerDefSQL sqlTrigger) {
                                        String eventSelector = "x";

                                        if (sqlTrigger.routine.eventIds != null) {
                                            for (String eventId : sqlTrigger.routine.eventIds) {
                                                nav.add(new Object[]{ StringUtils.wrapEventId(eventId), "Source", eventSelector, resolveEventModel(eventId) });
                                            }
                                        }
                                    }
                                }
                                else if (type == 3158) {
                                    // Actor describe: one Sink row per actor entry with that
                                    // entry's own selector, then Source rows for the events its
                                    // routine declares. getRoutine must return a routine here,
                                    // since eventIds is read from it directly.
                                    Actor eventHandler = (Actor) object;
                                    if (eventHandler.getActorEntries() != null) {
                                        for (Actor.ActorEntry ae : eventHandler.getActorEntries()) {
                                            String eventId = ae.getEventId();
                                            String eventSelector = ae.getSelector();

                                            if (eventSelector == null || eventSelector.length() == 0) {
                                                eventSelector = "x";
                                            }

                                            nav.add(new Object[]{ StringUtils.wrapEventId(eventId), "Sink", eventSelector, resolveEventModel(eventId) });
                                        }
                                    }
                                    String eventSelector = "x";
                                    if (eventHandler.getRoutine().eventIds != null) {
                                        for (String eventId : eventHandler.getRoutine().eventIds) {
                                            nav.add(new Object[]{ StringUtils.wrapEventId(eventId), "Source", eventSelector, resolveEventModel(eventId) });
                                        }
                                    }
                                }
                                return result;
                            }
                            // Property table for mode 935. Trigger describes handle event triggers
                            // and window triggers; actor describes delegate to the actor's own
                            // property result and then append creation and modification
                            // timestamps.
                            case 935:
                                if (type == 3052) {
                                    if (parameters[0] instanceof EventTriggerDefSQL actionable) {
                                        EventTriggerDefinition trigger = actionable.getTriggerDefinition();

                                        ResultMetaData meta = ResultMetaData.newSimpleResultMetaData(new Type[]{ Type.SQL_VARCHAR, Type.SQL_VARCHAR },
                                                new String[]{ "Property", "Value" });

                                        RowSetNavigatorClient nav = new RowSetNavigatorClient();
                                        Result result = Result.newDataResult(meta);
                                        result.setNavigator(nav);

                                        // Rows follow a fixed order: name, owning collection or
                                        // empty, scope, timing and operation, fixed flags, events,
                                        // condition, enabled, order, state and timestamps.
                                        nav.add(new Object[]{ "Name", actionable.getObjectName().name });
                                        nav.add(new Object[]{ "Collection", actionable.getTable() != null ? actionable.getTable().getObjectName().name : "" });
                                        nav.add(new Object[]{ "Event Scope", trigger != null ? trigger.getEventScope().name() : "unknown" });
                                        nav.add(new Object[]{ "Trigger Condition", actionable.getActionTimingString() + " " + actionable.getOperationTypeString() });
                                        nav.add(new Object[]{ "For Each Statement", false });
                                        nav.add(new Object[]{ "Actionable Event", StringUtils.wrapEventId(trigger.getActionableEventId()) });
                                        // Source events are joined with commas, e.g. two ids give
                                        // two wrapped ids separated by a comma. A null routine is
                                        // reported as not compiled, and a compiled routine with no
                                        // events as an empty value.
                                        if (actionable.routine != null && actionable.routine.eventIds != null) {
                                            StringBuilder sb = new StringBuilder();
                                            boolean first = true;
                                            for (String eventId : actionable.routine.eventIds) {
                                                if (!first) {
                                                    sb.append(",");
                                                }
                                                else {
                                                    first = false;
                                                }

                                                sb.append(StringUtils.wrapEventId(eventId));
                                            }
                                            nav.add(new Object[]{ "Source Events", sb.toString() });
                                        }
                                        else if (actionable.routine == null) {
                                            nav.add(new Object[]{ "Source Events", "routine not compiled" });
                                        }
                                        else {
                                            nav.add(new Object[]{ "Source Events", "" });
                                        }
                                        nav.add(new Object[]{ "Advisory Capable", false });
                                        nav.add(new Object[]{ "RPL Expression", actionable.getConditionSQL() != null ? actionable.getConditionSQL() : "" });
                                        nav.add(new Object[]{ "Enabled", actionable.isEnabled() });
                                        nav.add(new Object[]{ "Order", actionable.getTriggerOrderString() });
                                        // exposeState appends the aggregated state rows under the
                                        // State label; the helper then adds Created and Last
                                        // Modified from stored timestamps.
                                        actionable.aggregateStateHolder().exposeState(nav, false, true, "State");
                                        addCreatedModifiedTimestampToDescribe(nav, session, object);

                                        return result;
                                    }
                                    // Window triggers show the same rows as event triggers except
                                    // For Each Statement and Order, and take the event scope from
                                    // the trigger itself instead of from a trigger definition.
                                    if (parameters[0] instanceof WindowTriggerDefSQL actionable) {
                                        ResultMetaData meta = ResultMetaData.newSimpleResultMetaData(new Type[]{ Type.SQL_VARCHAR, Type.SQL_VARCHAR },
                                                new String[]{ "Property", "Value" });

                                        RowSetNavigatorClient nav = new RowSetNavigatorClient();
                                        Result result = Result.newDataResult(meta);
                                        result.setNavigator(nav);

                                        nav.add(new Object[]{ "Name", actionable.getObjectName().name });
                                        nav.add(new Object[]{ "Collection", actionable.getTable() != null ? actionable.getTable().getObjectName().name : "" });
                                        nav.add(new Object[]{ "Event Scope", actionable != null ? actionable.getEventScope().name() : "unknown" });
                                        nav.add(new Object[]{ "Trigger Condition", actionable.getActionTimingString() + " " + actionable.getOperationTypeString() });
                                        if (actionable.routine != null && actionable.routine.eventIds != null) {
                                            StringBuilder sb = new StringBuilder();
                                            boolean first = true;
                                            for (String eventId : actionable.routine.eventIds) {
                                                if (!first) {
                                                    sb.append(",");
                                                }
                                                else {
                                                    first = false;
                                                }

                                                sb.append(StringUtils.wrapEventId(eventId));
                                            }
                                            nav.add(new Object[]{ "Source Events", sb.toString() });
                                        }
                                        else if (actionable.routine == null) {
                                            nav.add(new Object[]{ "Source Events", "routine not compiled" });
                                        }
                                        else {
                                            nav.add(new Object[]{ "Source Events", "" });
                                        }
                                        nav.add(new Object[]{ "Advisory Capable", false });
                                        nav.add(new Object[]{ "RPL Expression", actionable.getConditionSQL() != null ? actionable.getConditionSQL() : "" });
                                        nav.add(new Object[]{ "Enabled", actionable.isEnabled() });
                                        actionable.aggregateStateHolder().exposeState(nav, false, true, "State");
                                        addCreatedModifiedTimestampToDescribe(nav, session, object);

                                        return result;
                                    }
                                }
                                else {
                                    // For actors, parameters[0] is the same object as object, so
                                    // the timestamps are appended to the navigator of the actor's
                                    // own property result.
                                    Actor eventHandler = (Actor) parameters[0];
                                    Result result = eventHandler.getActorProperties(session);
                                    addCreatedModifiedTimestampToDescribe(result.getNavigator(), session, object);
                                    return result;
                                }

                                // A trigger that is neither an event trigger nor a window trigger
                                // reaches this break and then the one after the inner switch,
                                // which exits the outer switch into the replication-source code.
                                break;
                            default:
                                throw new DataspaceException("Invalid mode specified " + Tokens.getKeyword(what));
                        }
                        break;
                    }

                    // Replication source describe. The plain break leaves the switch; the code
                    // right after it reads the source name, metrics flags, metric name and replica
                    // name from parameters.
                    case 3062:
                        break;

                    // Replica describe. For a local replica the parameters hold a metrics flag, a
                    // full-metrics flag, a metric name, and flags for the last replication unit or
                    // only the state. They are tested in that order, so metrics wins over the
                    // others. For a remote replica the whole statement is re-run on its node.
                    case 3066: {
                        ReplicationEntityName replicaEntityName = (ReplicationEntityName)parameters[0];

                        if (replicaEntityName.isLocalNode()) {
                            boolean metrics = (boolean) parameters[1];
                            boolean metricsFull = (boolean) parameters[2];
                            String metricsName = (String)parameters[3];
                            boolean replicationUnit = (boolean) parameters[4];
                            boolean replicationState = (boolean) parameters[5];

                            // Looks up the ReplicationTarget by replica name and dataspace as
                            // schema object kind 29.
                            ReplicationTarget replica = (ReplicationTarget) session.dataspaceStore.schemaManager.getSchemaObject(replicaEntityName.getSourceOrReplicaName(), replicaEntityName.getDataspaceName(), 29);

                            // Backlog is computed lazily, only when a row needs it, because it
                            // queries the source. It is the source's current replication id minus
                            // the replica's, e.g. 1500 − 1420 gives 80. It stays n/a unless the
                            // replica is ACTIVE, OUTSYNC or SYNCING, the reply is OK and both ids
                            // are non-negative.
                            Supplier<String> getReplicationQueueBacklog = () -> {
                                String backlog = "n/a";

                                if (replica.getState() == ReplicaState.ACTIVE || replica.getState() == ReplicaState.OUTSYNC || replica.getState() == ReplicaState.SYNCING) {
                                    try {
                                        ReplicationResponse replicationResponse = ReplicationUtil.getSourceReplicationId(
                                            session,
                                            replica.getSourceEntityName(),
                                            replicaEntityName);

                                        if (replicationResponse != null && replicationResponse.isOk()) {
                                            long replicationId = replicationResponse.getReplicationId();
                                            if (replicationId >= 0 && replica.getReplicationId() >= 0) {
                                                backlog = String.valueOf(replicationId - replica.getReplicationId());
                                            }
                                        }
                                    } catch (Exception e) {
                                        // The backlog stays "n/a" when the source can't be asked
                                        if (Trace.isDebugEnabled(getClass())) {
                                            // The stack trace is written only when debug tracing
                                            // is on for this class; otherwise the failure is
                                            // silent and the value stays n/a.
                                            Trace.logException(this, e, true);
                                        }
                                    }
                                }

                                return backlog;
                            };

                            // Zero means never set and prints n/a; any other millisecond value is
                            // rendered in the session's time zone.
                            Function<Long, String> timestampString = value ->
                                    value == 0 ? "n/a" : DataspaceDateTime.getSqlTimestampString(value, session.getTimeZone());
                            if (metrics) {
                                // Full metrics give one row per metric name; without metricsFull a
                                // fixed summary table follows instead.
                                ReplicationDeliveryMetrics.ReplicaMetricsReport replicaMetricsReport = replica.getReplicaMetricsReport();
                                if (metricsFull) {
                                    // One-element holder so the lambdas can create and replace the
                                    // result; a plain local would have to be effectively final.
                                    Result[] result = new Result[]{null};

                                    // Takes [name, facet, metric]. The metric may be null, already
                                    // an average, or a raw metric, which is wrapped in an average
                                    // so every case renders through the same getters.
                                    Consumer<Object[]> fillMetric = obj -> {
                                        String name = (String)obj[0];
                                        ReplicationDeliveryMetrics.ReplicaMetricsReportFacet reportFacet = (ReplicationDeliveryMetrics.ReplicaMetricsReportFacet)obj[1];
                                        ReplicationDeliveryMetrics.ReplicationDeliveryMetricAverage metricMetadata =
                                                obj[2] == null || obj[2] instanceof ReplicationDeliveryMetrics.ReplicationDeliveryMetricAverage ? (ReplicationDeliveryMetrics.ReplicationDeliveryMetricAverage)obj[2] :
                                                        new ReplicationDeliveryMetrics.ReplicationDeliveryMetricAverage((ReplicationDeliveryMetrics.ReplicationDeliveryMetric)obj[2]);

                                        // With no metric name all metrics go into one table
                                        // created on the first call. A missing facet or metric
                                        // yields a placeholder row of n/a and zeros, so the metric
                                        // still appears.
                                        if (metricsName == null) {
                                            if (result[0] == null) {
                                                ResultMetaData meta = ResultMetaData.newSimpleResultMetaData(
                                                        new Type[]{Type.STRING, Type.STRING, Type.STRING, Type.STRING, Type.STRING,
                                                                Type.STRING, Type.STRING, Type.STRING },
                                                        new String[]{"Metric Name", "First Batch Time", "Last Batch Time", "Total Batches Count",
                                                                "Batch Size(in units)", "Statements Count", "Batch Size(bytes)", "Target Processing Time(ms)" });
                                                RowSetNavigatorClient nav = new RowSetNavigatorClient();

                                                result[0] = Result.newDataResult(meta);
                                                result[0].setNavigator(nav);
                                            }

                                            if (reportFacet == null || metricMetadata == null) {
                                                result[0].navigator.add(new Object[] { name, "n/a", "n/a", 0, 0, 0, 0, "n/a"});
                                                return;
                                            }

                                            result[0].navigator.add(new Object[] { name,
                                                    timestampString.apply(reportFacet.getMinTimestamp()),
                                                    timestampString.apply(reportFacet.getMaxTimestamp()),
                                                    formatMetric(reportFacet.getCount()),
                                                    formatMetric(metricMetadata.getUnitsCount()),
                                                    formatMetric(metricMetadata.getStatementsCount()),
                                                    formatMetric(metricMetadata.getBatchSizeInBytes()),
                                                    formatMetric(metricMetadata.getTargetProcessingTime()) });
                                        }
                                        else {
                                            // With a metric name, other names are ignored and the
                                            // match gets a two-column Name/Value layout, replacing
                                            // any result built before.
                                            if (!name.equals(metricsName)) {
                                                return;
                                            }

                                            ResultMetaData meta = ResultMetaData.newSimpleResultMetaData(
                                                    new Type[]{Type.STRING, Type.STRING },
                                                    new String[]{"Name", "Value"});
                                            RowSetNavigatorClient nav = new RowSetNavigatorClient();

                                            result[0] = Result.newDataResult(meta);
                                            result[0].setNavigator(nav);

                                            result[0].navigator.add(new Object[]{"Metric Name", name});
                                            result[0].navigator.add(new Object[]{"First Batch Time", reportFacet != null ? timestampString.apply(reportFacet.getMinTimestamp()) : "n/a"});
                                            result[0].navigator.add(new Object[]{"Last Batch Time", reportFacet != null ? timestampString.apply(reportFacet.getMaxTimestamp()) : "n/a"});
                                            result[0].navigator.add(new Object[]{"Total Batches Count", reportFacet != null ? formatMetric(reportFacet.getCount()) : "0"});
                                            result[0].navigator.add(new Object[]{"Batch Size(in units)", metricMetadata != null ? formatMetric(metricMetadata.getUnitsCount()) : "0"});
                                            result[0].navigator.add(new Object[]{"Statements Count", metricMetadata != null ? formatMetric(metricMetadata.getStatementsCount()) : "0"});
                                            // One row per operation type, indexing the statements
                                            // map by the enum's position, so the map needs at
                                            // least as many slots as there are operation types.
                                            for (int i = 0; i < ReplicationOperationType.values().length; i++) {
                                                result[0].navigator.add(new Object[]{"  " + ReplicationOperationType.values()[i].toString(), metricMetadata != null ? formatMetric(metricMetadata.getStatementsMap()[i]) : "0"});
                                            }

                                            result[0].navigator.add(new Object[]{"Not Processed Units Count", metricMetadata != null ? formatMetric(metricMetadata.getUnprocessedUnitsCount()) : "0"});
                                            result[0].navigator.add(new Object[]{"Not Processed Statements Count", metricMetadata != null ? formatMetric(metricMetadata.getUnprocessedStatementsCount()) : "0"});

                                            // Per-operation unprocessed counts are listed only
                                            // when some statements are unprocessed, which keeps
                                            // the table short otherwise.
                                            if (metricMetadata != null && metricMetadata.getUnprocessedStatementsCount() > 0) {
                                                for (int i = 0; i < ReplicationOperationType.values().length; i++) {
                                                    result[0].navigator.add(new Object[]{"  Not Processed " + ReplicationOperationType.values()[i].toString(), metricMetadata != null ? formatMetric(metricMetadata.getUnprocessedStatementsMap()[i]) : "0"});
                                                }
                                            }

                                            result[0].navigator.add(new Object[]{"Failed Units", metricMetadata != null ? formatMetric(metricMetadata.getFailedUnitsCount()) : "0"});

                                            result[0].navigator.add(new Object[]{"Batch Size(bytes)", metricMetadata == null ? "0" : formatMetric(metricMetadata.getBatchSizeInBytes())});
                                            result[0].navigator.add(new Object[]{"Target Processing Time(ms)", metricMetadata != null ? formatMetric(metricMetadata.getTargetProcessingTime()) : "n/a"});
                                        }
                                    };

                                    // Expands a facet into metrics named prefix_TOTAL,
                                    // prefix_AVERAGE and prefix_key_MIN and prefix_key_MAX for
                                    // each min/max entry. Example: prefix GLOBAL and key X give
                                    // GLOBAL_X_MIN and GLOBAL_X_MAX. A null facet produces
                                    // nothing.
                                    Consumer<Object[]> fillReportFace = obj -> {
                                        String name = (String)obj[0];
                                        ReplicationDeliveryMetrics.ReplicaMetricsReportFacet reportFacet = (ReplicationDeliveryMetrics.ReplicaMetricsReportFacet)obj[1];

                                        if (reportFacet == null) {
                                            return;
                                        }

                                        fillMetric.accept(new Object[] { name + "_TOTAL", reportFacet, reportFacet.getTotal() });
                                        fillMetric.accept(new Object[] { name + "_AVERAGE", reportFacet, reportFacet.getAverageInBatches() });

                                        for (Map.Entry<String, Pair<ReplicationDeliveryMetrics.ReplicationDeliveryMetric,
                                                ReplicationDeliveryMetrics.ReplicationDeliveryMetric>> m : reportFacet.getMinMax().entrySet()) {

                                            fillMetric.accept(new Object[] { name + "_" + m.getKey() + "_MIN", reportFacet, m.getValue().first });
                                            fillMetric.accept(new Object[] { name + "_" + m.getKey() + "_MAX", reportFacet, m.getValue().second });
                                        }
                                    };

                                    // Only the replica's global facet is reported.
                                    fillReportFace.accept(new Object[] { "GLOBAL", replicaMetricsReport.getGlobal() });

                                    // A null result means no row was produced, which happens when
                                    // a metric name was given but matched nothing, or the global
                                    // facet was null.
                                    if (result[0] == null) {
                                        throw new DataspaceException("Metric with name '" + metricsName + "' doesn't exist.");
                                    }

                                    return result[0];
                                }

                                // Summary mode: Metric/Value rows grouped by dashed separator
                                // rows.
                                ResultMetaData meta = ResultMetaData.newSimpleResultMetaData(
                                        new Type[]{ Type.STRING, Type.STRING },
                                        new String[]{ "Metric", "Value"});
                                RowSetNavigatorClient nav = new RowSetNavigatorClient();

                                Result result = Result.newDataResult(meta);
                                result.setNavigator(nav);

                                // Totals, per-batch averages and per-unit averages all come from
                                // the global facet.
                                ReplicationDeliveryMetrics.ReplicaMetricsReportFacet global = replicaMetricsReport.getGlobal();
                                ReplicationDeliveryMetrics.ReplicationDeliveryMetric total = replicaMetricsReport.getGlobal().getTotal();
                                ReplicationDeliveryMetrics.ReplicationDeliveryMetricAverage averageBatch = replicaMetricsReport.getGlobal().getAverageInBatches();
                                ReplicationDeliveryMetrics.ReplicationDeliveryMetricAverage averageUnit = replicaMetricsReport.getGlobal().getAverageInUnits();

                                nav.add(new Object[] { "Collector Start Time", timestampString.apply(global.getStartTime()) });
                                nav.add(new Object[] { "Collector Elapsed Time", (global.getEndTime() - global.getStartTime()) + " ms" });
                                nav.add(new Object[] { "----------------------------", "-----------------------" });
                                nav.add(new Object[] { "Total RU Count", total.getUnitsCount() });
                                nav.add(new Object[] { "Total Statements", total.getStatementsCount() });
                                // Per-operation totals read the statements map at the operation's
                                // ordinal position.
                                nav.add(new Object[] { "Total Inserts", total.getStatementsMap()[ReplicationOperationType.INSERT.ordinal()] });
                                nav.add(new Object[] { "Total Updates", total.getStatementsMap()[ReplicationOperationType.UPDATE.ordinal()] });
                                nav.add(new Object[] { "Total Deletes", total.getStatementsMap()[ReplicationOperationType.DELETE.ordinal()] });
                                nav.add(new Object[] { "Total Truncates", total.getStatementsMap()[ReplicationOperationType.TRUNCATE.ordinal()] });
                                nav.add(new Object[] { "Total Failed RU", total.getFailedUnitsCount() });
                                nav.add(new Object[] { "Total Discarded Statements", total.getDiscardedStatementsCount() });
                                nav.add(new Object[] { "Total Ignored Statements", total.getIgnoredStatementsCount() });
                                nav.add(new Object[] { "----------------------------", "-----------------------" });
                                nav.add(new Object[] { "Average Insert Time", formatMetric(averageUnit.getStatementsMapTime()[ReplicationOperationType.INSERT.ordinal()]) + " ms" });
                                nav.add(new Object[] { "Average Update Time", formatMetric(averageUnit.getStatementsMapTime()[ReplicationOperationType.UPDATE.ordinal()]) + " ms" });
                                nav.add(new Object[] { "Average Delete Time", formatMetric(averageUnit.getStatementsMapTime()[ReplicationOperationType.DELETE.ordinal()]) + " ms" });
                                nav.add(new Object[] { "Average Truncate Time", formatMetric(averageUnit.getStatementsMapTime()[ReplicationOperationType.TRUNCATE.ordinal()]) + " ms" });
                                // Average statement time divides total transaction time by the
                                // statement count, e.g. 500 ms over 200 statements gives 2.50 ms.
                                // Zero statements give 0 instead of a division by zero.
                                nav.add(new Object[] { "Average Statement Time", formatMetric(total.getStatementsCount() > 0 ? (double) total.getStatementsMapTime()[ReplicationOperationType.TRANSACTION.ordinal()]/total.getStatementsCount() : 0) + " ms" });
                                nav.add(new Object[] { "Average RU Process Time", formatMetric(averageUnit.getStatementsMapTime()[ReplicationOperationType.TRANSACTION.ordinal()]) + " ms" });

                                // Precision 0 rounds to a whole number, e.g. 7.6 prints as 8.
                                nav.add(new Object[] { "Average RU Statements", formatMetric(averageUnit.getStatementsCount(), 0) } );

                                // The backlog row appears only when sync mode is known and the
                                // replica is asynchronous, since a synchronous replica has no
                                // queue to lag behind.
                                if (replica.isSyncSet() && !replica.isSync()) {
                                    nav.add(new Object[] { "----------------------------", "-----------------------" });
                                    nav.add(new Object[] { "Replication Queue Backlog", getReplicationQueueBacklog.get() + " RU"  });
                                }

                                nav.add(new Object[] { "----------------------------", "-----------------------" });
                                nav.add(new Object[] { "Transfer Batch Start", timestampString.apply(global.getMinTimestamp()) });
                                nav.add(new Object[] { "Transfer Batch Last", timestampString.apply(global.getMaxTimestamp()) });
                                nav.add(new Object[] { "Total Transfer Batches", global.getCount() });
                                nav.add(new Object[] { "Total Batch Read Time", total.getBatchReadTime() + " ms"});
                                // Batch size is shown in the best-fitting size unit with two
                                // decimals, or n/a when nothing was transferred.
                                nav.add(new Object[] { "Total Batch Size", total.getBatchSizeInBytes() > 0 ? SizeUnit.convertToBestFractional(total.getBatchSizeInBytes(), SizeUnit.BYTES).toStringWithPrecision(2) : "n/a"});
                                nav.add(new Object[] { "Total Batch Process Time", total.getTargetProcessingTime() + " ms" });
                                nav.add(new Object[] { "Total RU Process Time", total.getStatementsMapTime()[ReplicationOperationType.TRANSACTION.ordinal()] + " ms" });
                                nav.add(new Object[] { "Total Unprocessed RU", total.getUnprocessedUnitsCount() });
                                nav.add(new Object[] { "Total Unprocessed Statements", total.getUnprocessedStatementsCount() });
                                // A missing unprocessed map is reported as 0 for each operation.
                                nav.add(new Object[] { "Total Unprocessed Inserts", total.getUnprocessedStatementsMap() != null ? total.getUnprocessedStatementsMap()[ReplicationOperationType.INSERT.ordinal()] : 0L });
                                nav.add(new Object[] { "Total Unprocessed Updates", total.getUnprocessedStatementsMap() != null ? total.getUnprocessedStatementsMap()[ReplicationOperationType.UPDATE.ordinal()] : 0L });
                                nav.add(new Object[] { "Total Unprocessed Deletes", total.getUnprocessedStatementsMap() != null ? total.getUnprocessedStatementsMap()[ReplicationOperationType.DELETE.ordinal()] : 0L });
                                nav.add(new Object[] { "Total Unprocessed Truncates", total.getUnprocessedStatementsMap() != null ? total.getUnprocessedStatementsMap()[ReplicationOperationType.TRUNCATE.ordinal()] : 0L });
                                nav.add(new Object[] { "----------------------------", "-----------------------" });

                                nav.add(new Object[] { "Average Batch Read Time", formatMetric(averageBatch.getBatchReadEndTime()) + " ms" });
                                nav.add(new Object[] { "Average Batch Process Time", formatMetric(averageBatch.getTargetProcessingTime()) + " ms" });
                                // The average batch size is truncated to whole bytes before unit
                                // conversion.
                                nav.add(new Object[] { "Average Batch Size", SizeUnit.convertToBestFractional((long) averageBatch.getBatchSizeInBytes(), SizeUnit.BYTES).toStringWithPrecision(2) });
                                nav.add(new Object[] { "Average RU In Batch", formatMetric(averageBatch.getUnitsCount(), 0) + " RU" });
                                nav.add(new Object[] { "Average RU Batch Statements", formatMetric(averageBatch.getStatementsCount(), 0) } );

                                return result;
                            }
                            else if (replicationUnit) {
                                ResultMetaData meta = ResultMetaData.newSimpleResultMetaData(
                                        new Type[]{Type.SQL_VARCHAR},
                                        new String[]{ "Value"});
                                RowSetNavigatorClient nav = new RowSetNavigatorClient();

                                Result result = Result.newDataResult(meta);
                                result.setNavigator(nav);

                                ReplicationDataTransaction trx = replica.getLastReplicationUnit();

                                String jsonStatement = "";
                                if (trx != null) {
                                    try {
                                        JsonCustomization serializeJson = JsonCustomization.builder()
                                                .setPrettyPrint(true)
                                                .build();

                                        jsonStatement = HTTPUtils.getJsonSerializerForRest(DataspaceStore.getContext(), serializeJson).serialize(trx);
                                    }
                                    catch (SerializerException e) {
                                        throw new DataspaceException(e);
                                    }
                                }

                                nav.add(new Object[] { jsonStatement });

                                return result;
                            }
                            else if (replicationState) {
                                ResultMetaData meta = ResultMetaData.newSimpleResultMetaData(
                                        new Type[]{Type.SQL_VARCHAR},
                                        new String[]{ "State"});
                                RowSetNavigatorClient nav = new RowSetNavigatorClient();

                                Result result = Result.newDataResult(meta);
                                result.setNavigator(nav);

                                nav.add(new Object[] { replica.getState().getStateWithSourceDisabled(replica.isSourceEnabled())
                                });

                                return result;
                            }
                            else {
                                // Default view: Property/Value rows from a ReplicaInfo snapshot.
                                // metrics is always false on this path, since the metrics branch
                                // returned earlier.
                                ResultMetaData meta = ResultMetaData.newSimpleResultMetaData(
                                        new Type[]{ Type.SQL_VARCHAR, Type.SQL_VARCHAR },
                                        new String[]{ "Property", "Value"});
                                RowSetNavigatorClient nav = new RowSetNavigatorClient();

                                Result result = Result.newDataResult(meta);
                                result.setNavigator(nav);

                                ReplicaInfo replicaInfo = replica.getReplicaInfo(metrics);

                                nav.add(new Object[] { "Name", replicaInfo.getReplicaEntityName().getSourceOrReplicaName()  });
                                nav.add(new Object[] { "Fully Qualified Source Name", replicaInfo.getSourceEntityName().getFullName()  });
                                nav.add(new Object[] { "Source Dataspace Type", replicaInfo.getSourceEntityName().getDataspaceType() });
                                nav.add(new Object[] { "Fully Qualified Target Name", replicaInfo.getReplicaEntityName().getFullName()  });
                                nav.add(new Object[] { "Target Dataspace Type", replicaInfo.getReplicaEntityName().getDataspaceType()  });
                                nav.add(new Object[] { "Target Collection Name", replicaInfo.getReplicaEntityName().getCollectionName() });
                                nav.add(new Object[] { "Target Collection Type", replicaInfo.getTargetCollectionType() != null ? AbstractCollection.getCollectionTypeName(replicaInfo.getTargetCollectionType()) : "n/a" });
                                // Virtual-table targets add the virtual server name, followed by
                                // its type in parentheses when both are known, or n/a.
                                if (replicaInfo.getTargetCollectionType() == CollectionType.VTABLE) {
                                    String vserverName = replicaInfo.getTargetVirtualServerName();
                                    if (vserverName != null && replicaInfo.getTargetVirtualServerType() != null) {
                                        vserverName += " (" + replicaInfo.getTargetVirtualServerType() + ")";
                                    }
                                    nav.add(new Object[] { "Target Virtual Server", vserverName != null ? vserverName : "n/a" });
                                }
                                nav.add(new Object[] { "Target Event Scope", replicaInfo.getEventScope() });
                                nav.add(new Object[] { "State", replicaInfo.getState().getStateWithSourceDisabled(replicaInfo.isSourceEnabled()) });

                                nav.add(new Object[] { "State Changed At", timestampString.apply(replicaInfo.getLastTimeStateChanged()) });

                                // Stopped replicas show when they stopped, evicted and dropped
                                // ones show neither, and all others show when they started; all
                                // three read the same timestamp.
                                if (replicaInfo.getState() == ReplicaState.STOPPED) {
                                    nav.add(new Object[]{"Replica Stopped At", timestampString.apply(replicaInfo.getLastTimeStartedStopped())});
                                }
                                else if (replicaInfo.getState() != ReplicaState.EVICTED && replicaInfo.getState() != ReplicaState.DROPPED) {
                                    nav.add(new Object[]{"Replica Started At", timestampString.apply(replicaInfo.getLastTimeStartedStopped())});
                                }

                                nav.add(new Object[] { "Suspended", replicaInfo.isSuspended() });

                                // The same timestamp is labelled suspended or resumed according to
                                // the current suspended flag.
                                if (replicaInfo.isSuspended()) {
                                    nav.add(new Object[]{"Replica Suspended At", timestampString.apply(replicaInfo.getLastTimeResumedSuspended())});
                                }
                                else {
                                    nav.add(new Object[]{"Replica Resumed At", timestampString.apply(replicaInfo.getLastTimeResumedSuspended())});
                                }

                                // Mode is n/a when sync is unknown; the backlog row is added only
                                // for known asynchronous replicas.
                                nav.add(new Object[] { "Mode", replicaInfo.getSync() != null ? (replicaInfo.getSync() ? "Sync" : "Async") : "n/a" });

                                if (replicaInfo.getSync() != null && !replicaInfo.getSync()) {
                                    nav.add(new Object[] { "Replication Queue Backlog", getReplicationQueueBacklog.get() + " RU"  });
                                }
                                nav.add(new Object[]{ "Renew", replicaInfo.isRenew() });

                                nav.add(new Object[] { "Materialize", replicaInfo.isWithMaterialization() });
                                nav.add(new Object[] { "Retry Count", replicaInfo.getRetryCount() });
                                nav.add(new Object[] { "ReplicationId", replicaInfo.getReplicationId() });
                                nav.add(new Object[] { "Meta Schema", replicaInfo.getMetaSchema().toString() });
                                nav.add(new Object[] { "On Update", replicaInfo.isUpsert() ? "UPSERT" : "UPDATE" });
                                nav.add(new Object[] { "Ignore On Fail Delete", replicaInfo.isIgnoreOnFailDelete() ? "x" : "" });
                                nav.add(new Object[] { "Ignore On Fail Update", replicaInfo.isIgnoreOnFailUpdate() ? "x" : "" });
                                nav.add(new Object[] { "Ignore On Fail Insert", replicaInfo.isIgnoreOnFailInsert() ? "x" : "" });
                                nav.add(new Object[] { "On Success Triggers", replicaInfo.getSuccessTriggers() != null ? replicaInfo.getSuccessTriggers().toString() : "[]" });
                                nav.add(new Object[] { "On Fail Triggers", replicaInfo.getFailTriggers() != null ? replicaInfo.getFailTriggers().toString() : "[]" });
                                nav.add(new Object[] { "Validate Triggers", replicaInfo.getValidationTriggers() != null ? replicaInfo.getValidationTriggers().toString() : "[]" });
                                nav.add(new Object[] { "Modify Trigger", replicaInfo.getTransformTrigger() != null ? replicaInfo.getTransformTrigger() : "" });
                                nav.add(new Object[] { "Primary Key", replicaInfo.getPrimaryReplicationKey() != null ? replicaInfo.getPrimaryReplicationKey().toString() : "[]" });
                                // A zero window prints disabled; otherwise the value followed by
                                // its time unit text.
                                nav.add(new Object[] { "Publish Time Window", replicaInfo.getPublishTimeWindow() != 0 ? (replicaInfo.getPublishTimeWindow() + " " + SqlUtils.timeUnitToString(replicaInfo.getPublishTimeWindowUnit())) : "disabled" });
                                nav.add(new Object[] { "Publish Batch Window", replicaInfo.getPublishBatchWindow() != 0 ? replicaInfo.getPublishBatchWindow() : "disabled" });

                                nav.add(new Object[] { "Last Error", replicaInfo.getLastError() != null ? replicaInfo.getLastError() : "" });

                                return result;
                            }
                        }
                        else {
                            // Run the statement on the remote node and present its results
                            ReplicationResponse response = ReplicationUtil.sendSqlRequestTo(session, replicaEntityName, this.sql);
                            // An error reply from the remote node is rethrown as is and becomes
                            // this statement's error result.
                            if (!response.isOk()) {
                                throw response.getException();
                            }
                            if (response.getRowSet() == null) {
                                throw new DataspaceException("Returned RowSet is null");
                            }
                            try {
                                // Column names come from the remote metadata through 1-based
                                // descriptor indexes, while every column here is typed STRING
                                // whatever its remote type; rows are copied as raw arrays.
                                Type[] columnTypes = new Type[response.getRowSet().getRowMetaData().getColumnCount()];
                                String[] columnNames = new String[response.getRowSet().getRowMetaData().getColumnCount()];

                                for (int i = 0; i < columnTypes.length; i++) {
                                    columnNames[i] = response.getRowSet().getRowMetaData().getColumnDescriptor(i + 1).getName();
                                    columnTypes[i] = Type.STRING;
                                }

                                ResultMetaData meta = ResultMetaData.newSimpleResultMetaData(
                                        columnTypes,
                                        columnNames);
                                RowSetNavigatorClient nav = new RowSetNavigatorClient();

                                Result result = Result.newDataResult(meta);
                                result.setNavigator(nav);

                                while(response.getRowSet().next()) {
                                    nav.add(response.getRowSet().getCurrentRow().getRawData());
                                }

                                return result;
                            } catch (SQLException e) {
                                throw new DataspaceException(e);
                            }
                        }
                    }

                    // Timer describe. The timer manager is asked for the live timer by group and
                    // name. When found, state and counters come from it; when absent, the timer is
                    // shown as EXPIRED with its configured interval and repeat count and zeroed
                    // runtime values.
                    case 3073: {
                        TimerObject schemaObject = (TimerObject) parameters[0];
                        // Metadata columns are created by hand, each a VARCHAR ColumnBase,
                        // alongside the Property and Value labels.
                        ResultMetaData meta = ResultMetaData.newSimpleResultMetaData(new Type[]{ Type.SQL_VARCHAR, Type.SQL_VARCHAR });
                        meta.columnLabels = new String[]{ "Property", "Value" };
                        meta.columns = new ColumnBase[2];
                        ColumnBase col = new ColumnBase("", "", "", "");
                        col.setType(Type.SQL_VARCHAR);
                        meta.columns[0] = col;
                        col = new ColumnBase("", "", "", "");
                        col.setType(Type.SQL_VARCHAR);
                        meta.columns[1] = col;

                        RowSetNavigatorClient nav = new RowSetNavigatorClient();
                        Result result = Result.newDataResult(meta);
                        result.setNavigator(nav);

                        FabricTimer timer = FabricTimerManager.getInstance().getTimer(schemaObject.getTimerGroup(), schemaObject.getObjectName().name);
                        nav.add(new Object[]{ "Name", schemaObject.getObjectName().name });
                        nav.add(new Object[]{ "Group", schemaObject.getTimerGroup() });
                        if (timer != null) {
                            nav.add(new Object[]{ "State", timer.getState().name() });
                            nav.add(new Object[]{ "Interval", schemaObject.getInterval() + " " + schemaObject.getTimeUnit().name().toLowerCase() });
                            nav.add(new Object[]{ "Repeat Count", timer.getRepeatCount() });
                            nav.add(new Object[]{ "Duration", timer.getDuration() });
                            nav.add(new Object[]{ "Remaining Time", timer.getRemainingTime() });
                            nav.add(new Object[]{ "Remaining Repeat Count", timer.getRemainingRepeatCount() });
                        }
                        else {
                            nav.add(new Object[]{ "State", FabricTimerState.EXPIRED.name() });
                            nav.add(new Object[]{ "Interval", schemaObject.getInterval() + " " + schemaObject.getTimeUnit().name().toLowerCase() });
                            nav.add(new Object[]{ "Repeat Count", schemaObject.getRepeatCount() });
                            nav.add(new Object[]{ "Duration", 0 });
                            nav.add(new Object[]{ "Remaining Time", 0 });
                            nav.add(new Object[]{ "Remaining Repeat Count", 0 });
                        }
                        // Timer parameters become rows of name = SQL expression; only the first
                        // carries the Parameters label so they read as one block.
                        boolean first = true;
                        if (schemaObject.getParams() != null) {
                            for (Map.Entry<String, Expression> entry : schemaObject.getParams().entrySet()) {
                                nav.add(new Object[]{ first ? "Parameters" : "", entry.getKey() + " = " + entry.getValue().getSQL() });
                                first = false;
                            }
                        }
                        return result;
                    }

                    // User-defined type describe. The base type name comes from the base data
                    // type's type code, falling back to that type's object name when the code has
                    // no name. System is true only for the SYS schema.
                    case 3084: {
                        Type object = (Type)parameters[0];
                        ResultMetaData meta = ResultMetaData.newSimpleResultMetaData(new Type[]{ Type.SQL_VARCHAR, Type.SQL_VARCHAR },
                                new String[]{ "Property", "Value" });
                        RowSetNavigatorClient nav = new RowSetNavigatorClient();
                        Result result = Result.newDataResult(meta);
                        result.setNavigator(nav);
                        String baseTypeName = Type.getTypeName(object.userTypeModifier.dataType.typeCode);
                        if (baseTypeName == null) {
                            baseTypeName = object.userTypeModifier.dataType.getObjectName().name;
                        }
                        nav.add(new Object[]{ "Name", object.getObjectName().name });
                        nav.add(new Object[]{ "Base Type", baseTypeName });
                        nav.add(new Object[]{ "System", object.getObjectName().schema.name.equals("SYS")});
                        // Constraints are listed one per row, labelled only on the first.
                        boolean first = true;
                        for (Constraint c : object.userTypeModifier.getConstraints()) {
                            nav.add(new Object[]{ first ? "Constraints" : "", c.getSQL() });
                            first = false;
                        }
                        if (object.userTypeModifier != null) {
                            object.userTypeModifier.exposeStateHolder(nav);
                        }
                        return result;
                    }

                    // Process queue state: one STATE row holding the state's enum name.
                    case 3089: {
                        ProcessQueueCollection collection = (ProcessQueueCollection) parameters[0];
                        Result response = Result.newSingleColumnResult("STATE");
                        response.getNavigator().add(new Object[]{ collection.getQueueState(session).name() });
                        return response;
                    }

                    // Function describe. Arguments: the resolved function object (a routine schema
                    // for user functions, anything else for system ones), the name as written, a
                    // mode code where -1 means default, and the two stripping flags. User
                    // functions default to the full definition (989), system functions to the
                    // signature (1002).
                    case 3095: {
                        Object function = parameters[0];
                        String objectName = (String)parameters[1];
                        int what = (Integer)parameters[2];
                        boolean stripComments = (Boolean)parameters[3];
                        boolean stripJavadoc = (Boolean)parameters[4];

                        if (function instanceof RoutineSchema object) {
                            // A routine schema with no compiled routines raises error 5501 with
                            // the name; otherwise the first routine supplies the text, parameters
                            // and state.
                            if (object.routines == null || object.routines.length <= 0) {
                                throw com.alvitra.ds.error.Error.error(5501, objectName);
                            }

                            RplScript f = object.routines[0];

                            if (what == -1) {
                                what = 989;
                            }
                            switch (what) {
                                case 989:
                                case 567:
                                case 634:
                                case 1002:
                                case 1159: {
                                    // Fallback text when no definition is stored; splitting and
                                    // stripping run only when text was found.
                                    String sql = "Function SQL not found.";
                                    String text = session.dataspaceStore.schemaManager.loadObjectDefinition(session, f);
                                    if (text != null) {
                                        sql = text;
                                        // Modes 567, 1002 and 1159 need the signature split from
                                        // the body: 567 keeps what follows the first AS, the other
                                        // two keep the signature.
                                        if (what == 567 || what == 1002 || what == 1159) {
                                            ParserRPL.FunctionSyntaxSplitter splitter =
                                                    new ParserRPL.FunctionSyntaxSplitter(session, sql);
                                            if (!splitter.split()) {
                                                sql = "Failed to split SQL signature from body.";
                                            }
                                            else {
                                                if (what == 567) {
                                                    sql = splitter.getRpl();
                                                    if (sql != null) {
                                                        // Line breaks of both styles become spaces in the
                                                        // uppercase copy, so an AS that ends a line is still
                                                        // found.
                                                        int pos = sql.toUpperCase().replaceAll("(\r\n|\n)", " ").indexOf("AS ");
                                                        if (pos > -1) {
                                                            sql = sql.substring(pos + "AS".length()).trim();
                                                        }
                                                    }
                                                }
                                                else {
                                                    sql = splitter.getSignature();
                                                }
                                            }
                                        }
                                        else if (what == 634) {
                                            sql = BufferUtils.extractUnwrappedJavaDoc(sql);
                                        }

                                        if (what != 634) {
                                            if (stripComments) {
                                                sql = BufferUtils.removeComments(sql);
                                            }
                                            else if (stripJavadoc) {
                                                sql = BufferUtils.removeJavaDoc(sql);
                                            }
                                        }
                                    }

                                    ResultMetaData meta = ResultMetaData.newSimpleResultMetaData(new Type[]{ Type.SQL_VARCHAR }, new String[] { Tokens.getKeyword(what) });
                                    RowSetNavigatorClient nav = new RowSetNavigatorClient();
                                    Result result = Result.newDataResult(meta);
                                    result.setNavigator(nav);
                                    nav.add(new Object[]{ sql });
                                    return result;
                                }
                                // Parameter list (990): name, type name and mode for each
                                // parameter, closed by a RETURNS row marked OUT.
                                case 990: {
                                    ResultMetaData meta = ResultMetaData.newSimpleResultMetaData(new Type[]{ Type.SQL_VARCHAR, Type.SQL_VARCHAR, Type.SQL_VARCHAR }, new String[]{ "Name", "Type", "Mode" });
                                    RowSetNavigatorClient nav = new RowSetNavigatorClient();
                                    Result result = Result.newDataResult(meta);
                                    result.setNavigator(nav);
                                    for (int i = 0; i < f.getParameterCount(); i++) {
                                        ColumnSchema p = f.getParameter(i);
                                        nav.add(new Object[]{ p.getNameString(), Tuple.getTypeName(p.getDataType()), StatementUtil.parameterModeToString(p.getParameterMode()) });
                                    }
                                    nav.add(new Object[]{ "RETURNS", Tuple.getTypeName(f.getReturnType()), SQLQueryParameterMode.OUT.name() });
                                    return result;
                                }
                                // Property list (935): name, comment or --- when absent, routine
                                // state rows, and the routine's own timestamps.
                                case 935: {
                                    ResultMetaData meta = ResultMetaData.newSimpleResultMetaData(new Type[]{ Type.STRING, Type.STRING }, new String[]{ "Property", "Value" });
                                    RowSetNavigatorClient nav = new RowSetNavigatorClient();
                                    Result result = Result.newDataResult(meta);
                                    result.setNavigator(nav);
                                    nav.add(new Object[]{ "Name", object.getObjectName().name });
                                    String comment = object.getObjectName().comment;
                                    nav.add(new Object[]{ "Comment", comment != null ? comment : "---" });
                                    f.aggregateStateHolder().exposeState(nav, false, true, "State");
                                    addCreatedModifiedTimestampToDescribe(nav, session, f);
                                    return result;
                                }
                                // User functions with any other mode raise an error rather than
                                // returning an empty table.
                                default:
                                    throw new DataspaceException("Unsupportable parameter.");
                            }
                        }
                        else {
                            // System functions: custom metadata is tried before built-in SQL
                            // metadata; an unknown name raises error 5501.
                            SQLFunctionsMetaData.SQLFunctionMetaData fun = FunctionCustom.getFunctionMetaData(objectName);
                            if (fun == null) {
                                fun = FunctionSQL.getFunctionMetaData(objectName);
                            }
                            if (fun == null) {
                                throw com.alvitra.ds.error.Error.error(5501, objectName);
                            }

                            if (what == -1) what = 1002;

                            // System functions have no body or stored definition, so modes 567 and
                            // 989 are refused.
                            if (what == 567 || what == 989) {
                                throw new DataspaceException("Body and definition not available for system function.");
                            }

                            if (what == 1002) {
                                ResultMetaData meta = ResultMetaData.newSimpleResultMetaData(new Type[]{ Type.SQL_VARCHAR }, new String[] { "Function Definition" });
                                RowSetNavigatorClient nav = new RowSetNavigatorClient();
                                Result result = Result.newDataResult(meta);
                                result.setNavigator(nav);
                                String definition = fun.getSignature();

                                nav.add(new Object[]{ definition });
                                return result;
                            }
                            if (what == 634) {
                                ResultMetaData meta = ResultMetaData.newSimpleResultMetaData(new Type[]{ Type.SQL_VARCHAR }, new String[] { "Function Description" });
                                RowSetNavigatorClient nav = new RowSetNavigatorClient();
                                Result result = Result.newDataResult(meta);
                                result.setNavigator(nav);
                                String description = fun.getDescription();
                                nav.add(new Object[]{ description });
                                return result;
                            }
                            // Mode 1159 combines signature and description separated by a blank
                            // line.
                            if (what == 1159) {
                                ResultMetaData meta = ResultMetaData.newSimpleResultMetaData(new Type[]{ Type.SQL_VARCHAR }, new String[] { "Function Description" });
                                RowSetNavigatorClient nav = new RowSetNavigatorClient();
                                Result result = Result.newDataResult(meta);
                                result.setNavigator(nav);
                                String definition = fun.getSignature();
                                String description = fun.getDescription();
                                nav.add(new Object[]{ definition + "\n\n" + description });
                                return result;
                            }
                            // Arguments list name, type text, the optional flag and IN, then a
                            // RETURNS row marked OUT and not optional.
                            if (what == 990) {
                                ResultMetaData meta = ResultMetaData.newSimpleResultMetaData(new Type[]{ Type.SQL_VARCHAR, Type.SQL_VARCHAR, Type.SQL_BOOLEAN, Type.SQL_VARCHAR }, new String[]{ "Name", "Type", "Optional", "Mode" });
                                RowSetNavigatorClient nav = new RowSetNavigatorClient();
                                Result result = Result.newDataResult(meta);
                                result.setNavigator(nav);
                                for (int i = 0; i < fun.getArgumentsCount(); i++) {
                                    SQLFunctionsMetaData.SQLFunctionMetaData.Argument p = fun.getArgument(i);
                                    nav.add(new Object[]{ p.getName(), StatementUtil.functionArgumentTypesToString(p),
                                            p.isOptional(), "IN" });
                                }
                                nav.add(new Object[]{ "RETURNS", SQLFunctionsMetaData.SQLFunctionMetaData.getTypeName(fun.getResultType()), false, "OUT" });
                                return result;
                            }
                            // The state of a system function is always reported as ONLINE.
                            if (what == 516) {
                                ResultMetaData meta = ResultMetaData.newSimpleResultMetaData(new Type[]{ Type.STRING, Type.STRING }, new String[]{ "Property", "Value" });
                                RowSetNavigatorClient nav = new RowSetNavigatorClient();
                                Result result = Result.newDataResult(meta);
                                result.setNavigator(nav);
                                nav.add(new Object[]{ "State", "ONLINE" });
                                return result;
                            }
                        }
                        // Reached only for system functions whose mode matched none of the checks
                        // above.
                        throw new DataspaceException("Unknown option specified.");
                    }

                    // Server describe: the server object fills the Property/Value rows itself,
                    // using the session.
                    case 3110: {
                        ServerObject schemaObject = (ServerObject) parameters[0];
                        ResultMetaData meta = ResultMetaData.newSimpleResultMetaData(new Type[]{ Type.SQL_VARCHAR, Type.SQL_VARCHAR }, new String[]{ "Property", "Value" });
                        RowSetNavigatorClient nav = new RowSetNavigatorClient();
                        Result result = Result.newDataResult(meta);
                        result.setNavigator(nav);
                        schemaObject.describeProperties(session, nav);

                        return result;
                    }

                    // Job describe: the job fills the rows itself, without a session.
                    case 3120: {
                        JobObject schemaObject = (JobObject) parameters[0];
                        ResultMetaData meta = ResultMetaData.newSimpleResultMetaData(new Type[]{ Type.SQL_VARCHAR, Type.SQL_VARCHAR }, new String[]{ "Property", "Value" });
                        RowSetNavigatorClient nav = new RowSetNavigatorClient();
                        Result result = Result.newDataResult(meta);
                        result.setNavigator(nav);
                        schemaObject.describeProperties(nav);

                        return result;
                    }

                    // Store describe: the dataspace store exposes its own state as Property/Value
                    // rows.
                    case 3134: {
                        ResultMetaData meta = ResultMetaData.newSimpleResultMetaData(new Type[]{ Type.SQL_VARCHAR, Type.SQL_VARCHAR }, new String[]{ "Property", "Value" });
                        RowSetNavigatorClient nav = new RowSetNavigatorClient();
                        Result result = Result.newDataResult(meta);
                        result.setNavigator(nav);
                        session.dataspaceStore.exposeDataspaceStoreState(nav);

                        return result;
                    }

                    // Collection validation. Arguments: collection, flags for FLOBs, LOBs, types
                    // and duplicates, whether to resolve duplicates, an order-by column, a
                    // descending flag, a row limit and a normalize scope. Only the first set flag
                    // is honoured, in the order FLOBs, LOBs, types, duplicates; with none set a
                    // general validation runs.
                    case 3189: {
                        AbstractCollection collection = (AbstractCollection)parameters[0];
                        boolean lobs = (Boolean)parameters[1];
                        boolean flobs = (Boolean)parameters[2];
                        boolean types = (Boolean)parameters[3];

                        boolean duplicates = (Boolean)parameters[4];
                        boolean duplicatesResolve = (Boolean)parameters[5];
                        String orderBy = (String)parameters[6];
                        boolean orderByDesc = (Boolean)parameters[7];
                        Integer limit = (Integer)parameters[8];
                        TableTypesValidator.NormalizeScope normalizeScope = (TableTypesValidator.NormalizeScope)parameters[9];

                        // An order-by object exists only when a column was named; it steers
                        // findDuplicates and adds a detail column to the report.
                        TableDuplicatesResolver.OrderBy orderByObj = orderBy != null ? new TableDuplicatesResolver.OrderBy(orderBy, orderByDesc) : null;

                        // Both validators are fetched up front, before the branch that uses at
                        // most one of them.
                        LobValidator lobValidator = session.dataspaceStore.lobManager.getValidator();
                        LobValidator flobValidator = session.dataspaceStore.flobManager.getValidator(false);

                        if (flobs) {
                            RowSetNavigatorClient navigator = new RowSetNavigatorClient();
                            Result result = Result.newDataResult(ResultMetaData.newSimpleResultMetaData(
                                    new Type[]{ Type.STRING, Type.STRING, Type.LONG, Type.STRING, Type.STRING, Type.STRING },
                                    new String[]{ "Identity", "Column Name", "FlobID", "Location", "Filename", "Error" }));
                            result.setNavigator(navigator);

                            // Checks every LOB column of the base table. Each invalid column of
                            // each invalid row becomes one row with identity, column name, FLOB
                            // id, the FLOB's location and file name, and the error message; a null
                            // result adds nothing.
                            LobValidator.InvalidTable invalidFlobs = flobValidator.checkTableLobs(collection.getBaseTable(), null, null, true);
                            if (invalidFlobs != null) {
                                for (LobValidator.InvalidRow r : invalidFlobs.getInvalidRows()) {
                                    for (LobValidator.InvalidColumn c : r.getInvalidColumns()) {
                                        navigator.add(new Object[]{
                                                r.getIdentity().toString(),
                                                invalidFlobs.getColumnNames().get(c.getColumnId()),
                                                c.getLobId(),
                                                ((FlobData)c.getLobData()).getLocation(),
                                                ((FlobData)c.getLobData()).getFilename(),
                                                c.getException().getMessage()
                                        });
                                    }
                                }
                            }
                            return result;
                        }
                        else if (lobs) {
                            // Same report for LOBs, without location and file name.
                            RowSetNavigatorClient navigator = new RowSetNavigatorClient();
                            Result result = Result.newDataResult(ResultMetaData.newSimpleResultMetaData(
                                    new Type[]{ Type.STRING, Type.STRING, Type.LONG, Type.STRING },
                                    new String[]{ "Identity", "Column Name", "LobID", "Error" }));
                            result.setNavigator(navigator);

                            LobValidator.InvalidTable invalidLobs = lobValidator.checkTableLobs(collection.getBaseTable(), null, null, true);
                            if (invalidLobs != null) {
                                for (LobValidator.InvalidRow r : invalidLobs.getInvalidRows()) {
                                    for (LobValidator.InvalidColumn c : r.getInvalidColumns()) {
                                        navigator.add(new Object[]{
                                                r.getIdentity().toString(),
                                                invalidLobs.getColumnNames().get(c.getColumnId()),
                                                c.getLobId(),
                                                c.getException().getMessage()
                                        });
                                    }
                                }
                            }
                            return result;
                        }
                        else if (types) {
                            RowSetNavigatorClient navigator = new RowSetNavigatorClient();
                            Result result = Result.newDataResult(ResultMetaData.newSimpleResultMetaData(
                                    new Type[]{ Type.STRING, Type.STRING, Type.STRING, Type.STRING },
                                    new String[]{ "Column Name", "Column Type", "Identity", "Error" }));
                            result.setNavigator(navigator);

                            // A null limit is passed as 0. Only the first invalid table recorded
                            // for each type is read, and every invalid row of every invalid column
                            // in it becomes a row of column, type name, identity and error.
                            TableTypesValidator.InvalidTypes invalidTypes = collection.validateTypes(limit != null ? limit : 0, normalizeScope);
                            if (invalidTypes != null) {
                                invalidTypes.getInvalidTypes().entrySet().stream().forEach(e -> e.getValue().get(0).getInvalidColumns().stream().
                                        forEach(c -> c.getInvalidRows().stream().forEach(r -> navigator.add(new Object[] {
                                    c.getColumnName(),
                                    e.getKey().getNameString(),
                                    r.getIdentity(),
                                    c.getError() }))));
                            }
                            return result;
                        }
                        else if (duplicates) {
                            // Duplicate report over the base table's unique keys.
                            Table table = collection.getBaseTable();

                            TableDuplicatesResolver duplicatesResolver = new TableDuplicatesResolver(session.dataspaceStore, table);

                            // When resolving, duplicates are found and fixed per index before the
                            // report is built.
                            if (duplicatesResolve) {
                                TableDuplicatesResolver.TableDuplicates foundDuplicates = duplicatesResolver.findDuplicates(orderByObj);
                                for (TableDuplicatesResolver.TableIndexDuplicates duplicatesEntry : foundDuplicates.indexDuplicates) {
                                    duplicatesResolver.fixDuplicates(duplicatesEntry);
                                }
                            }

                            // The report comes from a fresh search after any fixes, so it lists
                            // the duplicates found at that moment.
                            TableDuplicatesResolver.TableDuplicates duplicatesEntries = duplicatesResolver.findDuplicates(orderByObj);

                            RowSetNavigatorClient navigator = new RowSetNavigatorClient();

                            // Four fixed columns come first, then one column per distinct
                            // constraint column name across all indexes, mapped by name to its
                            // position. Example: constraints on (A) and on (A, B) give A at
                            // position 4 and B at 5; an order-by column C then lands at 6.
                            List<Type> types_ = new ArrayList<>();
                            types_.add(Type.STRING); types_.add(Type.STRING); types_.add(Type.STRING); types_.add(Type.STRING);
                            List<String> names = new ArrayList<>();
                            names.add("Constraint Name");
                            names.add("Is Primary Key");
                            if (duplicatesResolve) {
                                names.add("Count Of Resolved Duplicate Keys");
                                names.add("Total Count Resolved Of Duplicates");
                            }
                            else {
                                names.add("Count Of Duplicate Keys");
                                names.add("Total Count Of Duplicates");
                            }

                            Map<String, Integer> indexes = new HashMap<>();

                            for (TableDuplicatesResolver.TableIndexDuplicates indexDup : duplicatesEntries.indexDuplicates) {
                                for (String columnName : indexDup.constraintColumnNames) {
                                    if (!indexes.containsKey(columnName)) {
                                        types_.add(Type.STRING);
                                        names.add(columnName);
                                        indexes.put(columnName, names.size() - 1);
                                    }
                                }
                            }

                            // The order-by column is appended even when it shares a name with a
                            // constraint column; the map then points that name at the new
                            // position.
                            if (orderByObj != null) {
                                types_.add(Type.STRING); names.add(orderByObj.getColumnName());
                                indexes.put(orderByObj.getColumnName(), names.size() - 1);
                            }

                            Result result = Result.newDataResult(ResultMetaData.newSimpleResultMetaData(
                                    types_.toArray(new Type[] {}),
                                    names.toArray(new String[] {})));
                            result.setNavigator(navigator);

                            // Each duplicate key group gets a summary row: constraint name,
                            // primary-key flag, the number of rows in the group, and the sum of
                            // those row arrays' lengths. Key values are taken from the group's
                            // first row.
                            for (TableDuplicatesResolver.TableIndexDuplicates indexDup : duplicatesEntries.indexDuplicates) {
                                for (List<Object[]> duplicates_ : indexDup.duplicateValues.values()) {
                                    Object data[] = new Object[names.size()];
                                    data[0] = indexDup.constraintName;
                                    data[1] = indexDup.isPrimaryKey;
                                    data[2] = duplicates_.size();
                                    data[3] = duplicates_.stream().map(d -> d.length).reduce(0, (a, b) -> a + b);
                                    for (int i = 0; i < indexDup.constraintColumnIndexes.size(); i++) {
                                        data[indexes.get(indexDup.constraintColumnNames.get(i))] = duplicates_.get(0)[indexDup.constraintColumnIndexes.get(i)];
                                    }
                                    navigator.add(data);

                                    // With an order-by column, each duplicate row also gets a
                                    // detail row that blanks the summary and key columns and shows
                                    // only the order-by value, so the rows can be told apart.
                                    if (orderByObj != null) {
                                        for (Object[] rowData : duplicates_) {
                                            Object[] data_ = new Object[names.size()];

                                            data_[0] = ""; data_[1] = ""; data_[2] = ""; data_[3] = "";
                                            for (int i = 0; i < indexDup.constraintColumnIndexes.size(); i++) {
                                                data_[indexes.get(indexDup.constraintColumnNames.get(i))] = "";
                                            }

                                            // The value is found by the order-by column's position
                                            // among the index's column names; timestamps are
                                            // formatted for the session.
                                            Object value = rowData[indexDup.columnNames.indexOf(orderByObj.getColumnName())];
                                            if (value instanceof TimestampData) {
                                                value =  DataspaceDateTime.formatTimestamp(session, ((TimestampData)value).getMilliseconds());
                                            }

                                            data_[indexes.get(orderByObj.getColumnName())] = value;
                                            navigator.add(data_);
                                        }
                                    }
                                }
                            }
                            return result;
                        }
                        else {
                            // General validation: validate is called with true and the limit (0
                            // when absent), then tuple count, entry count and collection state are
                            // reported.
                            collection.validate(true, limit != null ? limit : 0);

                            RowSetNavigatorClient navigator = new RowSetNavigatorClient();
                            Result result = Result.newDataResult(ResultMetaData.newSimpleResultMetaData(
                                    new Type[]{Type.STRING, Type.STRING},
                                    new String[]{"Property", "Value"}));
                            result.setNavigator(navigator);

                            navigator.add(new Object[]{"Number of Tuples", new CollectionMetaDataImpl(collection).getTuples().size()});
                            navigator.add(new Object[]{"Number of Entries", collection.count(session)});

                            collection.exposeCollectionState(navigator, true);
                            return result;
                        }
                    }

                    case 3190:
                    {
                        // FLOB check across collections. Arguments: a set of collection names, a
                        // flag for all tables of the current dataspace, and a flag for per-row
                        // details.
                        Set<String> collections = (Set<String>)parameters[0];
                        boolean all = (Boolean)parameters[1];
                        boolean details = (Boolean)parameters[2];
                        // The validator's callback throws for any FLOB whose stored data is not
                        // valid, and hands valid ones back unchanged.
                        LobValidator flobValidator = session.dataspaceStore.flobManager.getValidator(fd -> {
                            if (!session.dataspaceStore.flobManager.getFlobData(fd.getId()).isValid()) {
                                throw new RuntimeException("Flob is not valid");
                            }
                            return fd;
                        });
                        // With all set, every table name in the current dataspace's schema is
                        // added to the set taken from parameters, which is then iterated.
                        if (all) {
                            DataspaceSchema schema = session.dataspaceStore.schemaManager.findSchema(session.currentDataspace.statementName);

                            if (schema == null) {
                                throw new DataspaceException("Schema '" + schemaName + "' doesn't exist.");
                            }

                            for (int i = 0; i < schema.getTables().size(); i++) {
                                collections.add(((Table) schema.getTables().get(i)).getObjectName().name);
                            }
                        }
                        // Details: one row per invalid column per invalid row, with collection
                        // name, identity, column, FLOB id, location, file name and error.
                        if (details) {
                            RowSetNavigatorClient navigator = new RowSetNavigatorClient();
                            Result result = Result.newDataResult(ResultMetaData.newSimpleResultMetaData(
                                    new Type[]{ Type.STRING, Type.STRING, Type.LONG, Type.STRING, Type.STRING, Type.STRING, Type.STRING },
                                    new String[]{ "Collection Name", "Identity", "Column Name", "FlobID", "Location", "Filename", "Error" }));
                            result.setNavigator(navigator);

                            for (String collectionName : collections) {
                                AbstractCollection collection = (AbstractCollection) session.dataspaceStore.schemaManager.getCollection(session, collectionName, null);
                                Trace.logInfo(this, "Checking collection '" + collectionName + "'");
                                LobValidator.InvalidTable invalidFlobs = flobValidator.checkTableLobs(collection.getBaseTable(), null, null, true);
                                if (invalidFlobs != null) {
                                    for (LobValidator.InvalidRow r : invalidFlobs.getInvalidRows()) {
                                        for (LobValidator.InvalidColumn c : r.getInvalidColumns()) {
                                            navigator.add(new Object[]{
                                                    collection.getObjectName().name,
                                                    r.getIdentity().toString(),
                                                    invalidFlobs.getColumnNames().get(c.getColumnId()),
                                                    c.getLobId(),
                                                    ((FlobData)c.getLobData()).getLocation(),
                                                    ((FlobData)c.getLobData()).getFilename(),
                                                    c.getException().getMessage()});
                                        }
                                    }
                                }
                            }

                            return result;
                        }
                        else {
                            // Summary: one row per column and location pair with valid and invalid
                            // counts, plus whether the location exists.
                            RowSetNavigatorClient navigator = new RowSetNavigatorClient();
                            Result result = Result.newDataResult(ResultMetaData.newSimpleResultMetaData(
                                    new Type[]{Type.STRING, Type.STRING, Type.STRING, Type.SQL_BOOLEAN, Type.LONG, Type.LONG },
                                    new String[]{"Collection Name", "Tuple", "Location", "Location Valid", "Valid Flobs", "Invalid FLobs" }));
                            result.setNavigator(navigator);

                            for (String collectionName : collections) {
                                AbstractCollection collection = (AbstractCollection) session.dataspaceStore.schemaManager.getCollection(session, collectionName, null);
                                Trace.logInfo(this, "Checking collection '" + collectionName + "'");
                                LobValidator.FlobValidationPerColumnAndLocationResult invalidFlobs = flobValidator.validateFlobsForTable(collection.getBaseTable(), null);

                                for (Map.Entry<LobValidator.FlobValidationPerColumnAndLocationKey, LobValidator.FlobValidationPerColumnAndLocationValidCount> entry : invalidFlobs.getMap().entrySet()) {
                                    String location = entry.getKey().getLocation();
                                    boolean locationValid = false;
                                    // A null or empty location is reported as not existing without
                                    // asking the file manager.
                                    if (location != null && location.length() > 0) {
                                        locationValid = session.dataspaceStore.flobManager.getFlobFileManager().isFlobLocationExists(location);
                                    }
                                    navigator.add(new Object[] {
                                            collection.getObjectName().name,
                                            entry.getKey().getColumn(),
                                            location,
                                            locationValid,
                                            entry.getValue().getValidCount(),
                                            entry.getValue().getInvalidCount()});
                                }
                            }
                            return result;
                        }
                    }

                    case 3191: {
                        // FLOB listing. Arguments: optional dataspace, table and column filters,
                        // then flags for locations only, with referencing tables, unreferenced,
                        // invalid and all. Without unreferenced or invalid it lists locations or
                        // FLOBs; otherwise it reports validation failures.
                        String dataspaceName = (String)parameters[0];
                        String tableName = (String)parameters[1];
                        String columnName = (String)parameters[2];
                        boolean onlyLocations = (Boolean)parameters[3];
                        boolean withTables = (Boolean)parameters[4];
                        boolean unreferenced = (Boolean)parameters[5];
                        boolean invalid = (Boolean)parameters[6];
                        boolean all = (Boolean)parameters[7];

                        Result result = null;

                        if (!unreferenced && !invalid) {
                            // Locations only: each location and whether it exists, plus the tables
                            // that reference it when withTables is set.
                            if (onlyLocations) {
                                if (withTables) {
                                    RowSetNavigatorClient navigator = new RowSetNavigatorClient();
                                    result = Result.newDataResult(ResultMetaData.newSimpleResultMetaData(
                                            new Type[]{ Type.STRING, Type.SQL_BOOLEAN, Type.STRING },
                                            new String[]{ "Location", "Exists", "References from" }));
                                    result.setNavigator(navigator);

                                    for (FlobManager.FlobLocation location : session.dataspaceStore.flobManager.listLocations(true)) {
                                        navigator.add(new Object[]{ location.getLocation(), location.exists(),  location.getReferences().toString() });
                                    }
                                }
                                else {
                                    RowSetNavigatorClient navigator = new RowSetNavigatorClient();
                                    result = Result.newDataResult(ResultMetaData.newSimpleResultMetaData(
                                            new Type[]{ Type.STRING, Type.SQL_BOOLEAN },
                                            new String[]{ "Location", "Exists" }));
                                    result.setNavigator(navigator);

                                    for (FlobManager.FlobLocation location : session.dataspaceStore.flobManager.listLocations(false)) {
                                        navigator.add(new Object[]{ location.getLocation(), location.exists() });
                                    }
                                }
                            }
                            else {
                                // Listing every FLOB requires all; otherwise at least one mode
                                // flag is missing and an error is raised.
                                if (!all) {
                                    throw new DataspaceException("At least one of locations, unreferenced, invalid or all must be specified.");
                                }

                                if (withTables) {
                                    RowSetNavigatorClient navigator = new RowSetNavigatorClient();
                                    result = Result.newDataResult(ResultMetaData.newSimpleResultMetaData(
                                            new Type[]{ Type.LONG, Type.STRING, Type.STRING, Type.SQL_BOOLEAN, Type.SQL_INTEGER, Type.LONG, Type.STRING },
                                            new String[]{ "FlobID", "Location", "Filename", "Exists", "References Count", "Size", "References from"}));
                                    result.setNavigator(navigator);

                                    FlobManager.AllFlobsInfo flobInfo;

                                    // A dataspace filter selects the filtered listing; otherwise
                                    // all FLOBs are listed, with references collected only when
                                    // withTables is set.
                                    if (dataspaceName != null) {
                                        flobInfo = session.dataspaceStore.flobManager.listAllFlobs(dataspaceName, tableName, columnName);
                                    }
                                    else {
                                        flobInfo = session.dataspaceStore.flobManager.listAllFlobs(true);
                                    }

                                    for (FlobManager.FlobDataIdWrapper entry : flobInfo.getFlobDataIdWrappers()) {
                                        navigator.add(new Object[]{
                                                entry.getFlobData().getId(),
                                                entry.getFlobData().getLocation(),
                                                entry.getFlobData().getFilename(),
                                                entry.exists(),
                                                entry.getFlobData().getUsageCount(),
                                                entry.getLength(),
                                                flobInfo.resolveReferences(entry.getReferences()).toString() });
                                    }
                                }
                                else {
                                    RowSetNavigatorClient navigator = new RowSetNavigatorClient();
                                    result = Result.newDataResult(ResultMetaData.newSimpleResultMetaData(
                                            new Type[]{ Type.LONG, Type.STRING, Type.STRING, Type.SQL_BOOLEAN, Type.SQL_INTEGER, Type.LONG },
                                            new String[]{ "FlobID", "Location", "Filename", "Exists", "References Count", "Size" }));
                                    result.setNavigator(navigator);

                                    FlobManager.AllFlobsInfo flobInfo;

                                    if (dataspaceName != null)
                                        flobInfo = session.dataspaceStore.flobManager.listAllFlobs(dataspaceName, tableName, columnName);
                                    else
                                        flobInfo = session.dataspaceStore.flobManager.listAllFlobs(false);
                                    for (FlobManager.FlobDataIdWrapper entry : flobInfo.getFlobDataIdWrappers()) {
                                        navigator.add(new Object[]{
                                                entry.getFlobData().getId(),
                                                entry.getFlobData().getLocation(),
                                                entry.getFlobData().getFilename(),
                                                entry.exists(),
                                                entry.getFlobData().getUsageCount(),
                                                entry.getLength() });
                                    }
                                }
                            }
                        }
                        else {
                            // Validation branch: rows give dataspace, collection, identity,
                            // column, FLOB id, location, file name and error; unreferenced FLOBs
                            // leave the first four empty.
                            RowSetNavigatorClient navigator = new RowSetNavigatorClient();
                            result = Result.newDataResult(ResultMetaData.newSimpleResultMetaData(
                                    new Type[]{ Type.STRING, Type.STRING, Type.STRING, Type.STRING, Type.LONG, Type.STRING, Type.STRING, Type.STRING },
                                    new String[]{ "Dataspace Name", "Collection Name", "Identity", "Column Name", "FlobID", "Location", "Filename", "Error" }));
                            result.setNavigator(navigator);

                            LobValidator flobValidator = session.dataspaceStore.flobManager.getValidator(false);
                            LobValidator.InvalidLobs invalidFlobs = null;
                            List<Long> unreferencedLobs = null;

                            if (unreferenced) {
                                // The unreferenced scan also checks invalid FLOBs when invalid is
                                // set and no dataspace filter exists, so one scan serves both.
                                // Example: unreferenced and invalid without a filter run
                                // checkAllLobs(true) once; with a filter this runs with false, and
                                // a filtered check replaces the result below.
                                invalidFlobs = flobValidator.checkAllLobs(invalid && dataspaceName == null);
                                unreferencedLobs = invalidFlobs.getUnreferencedLobs();
                            }

                            // Invalid without a filter reuses the earlier scan when there was one;
                            // with a filter, the filtered result replaces it, while the
                            // unreferenced list taken earlier stays.
                            if (invalid) {
                                if (dataspaceName == null) {
                                    if (invalidFlobs == null) {
                                        invalidFlobs = flobValidator.checkAllLobs(true);
                                    }
                                }
                                else {
                                    invalidFlobs = flobValidator.checkAllLobs(dataspaceName, tableName, columnName, null, true);
                                }
                            }

                            if (invalidFlobs != null && invalid) {
                                for (LobValidator.InvalidTable t : invalidFlobs.getInvalidTables()) {
                                    for (LobValidator.InvalidRow r : t.getInvalidRows()) {
                                        for (LobValidator.InvalidColumn c : r.getInvalidColumns()) {
                                            navigator.add(new Object[]{
                                                    t.getObjectName().schema.getNameString(),
                                                    t.getObjectName().getNameString(),
                                                    r.getIdentity().toString(),
                                                    t.getColumnNames().get(c.getColumnId()),
                                                    c.getLobId(),
                                                    ((FlobData)c.getLobData()).getLocation(),
                                                    ((FlobData)c.getLobData()).getFilename(),
                                                    c.getException().getMessage()
                                            });
                                        }
                                    }
                                }
                            }

                            if (unreferenced && unreferencedLobs != null) {
                                for (Long flobId : unreferencedLobs) {
                                    try {
                                        // Each unreferenced id is looked up for its location and
                                        // file name; a failed lookup still yields a row carrying
                                        // the exception message.
                                        FlobData flobData = session.dataspaceStore.flobManager.getFlobData(flobId);
                                        navigator.add(new Object[]{ null, null, null, null, flobId, flobData.getLocation(), flobData.getFilename(), "Unreferenced FLOB." });
                                    }
                                    catch (Exception e) {
                                        navigator.add(new Object[]{ null, null, null, null, flobId, null, null, e.getMessage() });
                                    }
                                }
                            }
                        }

                        return result;
                    }

                    case 3192:
                    {
                        // LOB check of all stored LOBs: one row per invalid column, then one row
                        // per unreferenced LOB id with the name columns empty.
                        RowSetNavigatorClient navigator = new RowSetNavigatorClient();
                        Result result = Result.newDataResult(ResultMetaData.newSimpleResultMetaData(
                                new Type[]{ Type.STRING, Type.STRING, Type.STRING, Type.STRING, Type.LONG, Type.STRING },
                                new String[]{ "Dataspace Name", "Collection Name", "Identity", "Column Name", "LobID", "Error" }));
                        result.setNavigator(navigator);

                        LobValidator lobValidator = session.dataspaceStore.lobManager.getValidator();
                        LobValidator.InvalidLobs invalidLobs = lobValidator.checkAllLobs(true);
                        if (invalidLobs != null) {
                            for (LobValidator.InvalidTable t : invalidLobs.getInvalidTables()) {
                                for (LobValidator.InvalidRow r : t.getInvalidRows()) {
                                    for (LobValidator.InvalidColumn c : r.getInvalidColumns()) {
                                        navigator.add(new Object[]{
                                                t.getObjectName().schema.getNameString(),
                                                t.getObjectName().getNameString(),
                                                r.getIdentity().toString(),
                                                t.getColumnNames().get(c.getColumnId()),
                                                c.getLobId(),
                                                c.getException().getMessage()
                                        });
                                    }
                                }
                            }

                            for (Long r : invalidLobs.getUnreferencedLobs()) {
                                navigator.add(new Object[]{null, null, null, null, r, "Unreferenced LOB." });
                            }
                        }
                        return result;
                    }

                    case 3193: {
                        ResultMetaData meta = ResultMetaData.newSimpleResultMetaData(new Type[]{ Type.SQL_VARCHAR, Type.SQL_VARCHAR }, new String[]{ "Property", "Value" });
                        RowSetNavigatorClient nav = new RowSetNavigatorClient();
                        Result result = Result.newDataResult(meta);
                        result.setNavigator(nav);

                        // Dataspace describe: a null name means the session's current dataspace.
                        NameManager.ObjectName dataspaceName = (NameManager.ObjectName) parameters[0];
                        if (dataspaceName == null) {
                            dataspaceName = session.currentDataspace;
                        }
                        AbstractDataspace dataspace = (AbstractDataspace) session.dataspaceStore.lookup(dataspaceName.name);
                        String owner = dataspace.getOwner() != null ? dataspace.getOwner().getObjectName().name : "unknown";
                        // An owner named sysadmin, in any case, is shown blank; a missing owner
                        // shows unknown.
                        if (owner.equalsIgnoreCase("sysadmin")) {
                            owner = "";
                        }
                        nav.add(new Object[]{ "Type", dataspace.getType() });
                        nav.add(new Object[]{ "Name", dataspace.getName() });
                        nav.add(new Object[]{ "Owner", owner });
                        nav.add(new Object[]{ "Event Scope", dataspace.getEventScope().toString() });
                        nav.add(new Object[]{ "Log Level", dataspace.getLogger() != null ? dataspace.getLogger().getLogLevel().name() : "" });
                        nav.add(new Object[]{ "MetaSet", dataspace.getMetasetName() != null ? dataspace.getMetasetName() : "n/a" });
                        dataspace.exposeDataspaceState(nav, false, dataspace.getState());
                        // Creation time is shown only when positive, in the session's time zone;
                        // otherwise n/a.
                        nav.add(new Object[]{ "Created Timestamp", dataspace.getCreatedAt() > 0 ? DataspaceDateTime.getSqlTimestampString(dataspace.getCreatedAt(), session.getTimeZone()) : "n/a" });
                        return result;
                    }

                    // Type describe variant: Base Type is the modifier's name when a modifier
                    // exists, else the type's own name.
                    case 3196: {
                        Type object = (Type) parameters[0];
                        ResultMetaData meta = ResultMetaData.newSimpleResultMetaData(new Type[]{ Type.SQL_VARCHAR, Type.SQL_VARCHAR }, new String[]{ "Property", "Value" });
                        RowSetNavigatorClient nav = new RowSetNavigatorClient();
                        Result result = Result.newDataResult(meta);
                        result.setNavigator(nav);
                        nav.add(new Object[]{ "Name", object.getObjectName().name });
                        nav.add(new Object[]{ "Base Type", object.userTypeModifier != null ? object.userTypeModifier.getName().name : object.getObjectName().name });
                        nav.add(new Object[]{ "System", object.getObjectName().schema.name.equals("SYS") });
                        boolean first = true;
                        for (Constraint c : object.userTypeModifier.getConstraints()) {
                            nav.add(new Object[]{ first ? "Constraints" : "", c.getSQL() });
                            first = false;
                        }
                        if (object.userTypeModifier != null) {
                            object.userTypeModifier.exposeStateHolder(nav);
                        }
                        return result;
                    }

                    // Type validation of the current dataspace: one row per invalid column per
                    // table per type, naming the type, collection, column and error.
                    case 3201: {
                        ResultMetaData meta = ResultMetaData.newSimpleResultMetaData(new Type[]{ Type.STRING, Type.STRING, Type.STRING, Type.STRING },
                                new String[]{ "Type", "Collection", "Column", "Error" });
                        RowSetNavigatorClient nav = new RowSetNavigatorClient();
                        Result result = Result.newDataResult(meta);
                        result.setNavigator(nav);

                        AbstractDataspace dataspace = (AbstractDataspace) session.dataspaceStore.lookup(session.currentDataspace.name);
                        TableTypesValidator.InvalidTypes invalidTypes = dataspace.validateTypes();
                        if (invalidTypes != null) {
                            for (Map.Entry<OtherType, List<TableTypesValidator.InvalidTable>> invalidTypeEntry : invalidTypes.getInvalidTypes().entrySet()) {
                                for (TableTypesValidator.InvalidTable invalidTable : invalidTypeEntry.getValue()) {
                                    for (TableTypesValidator.InvalidColumn column : invalidTable.getInvalidColumns()) {
                                        nav.add(new Object[]{ invalidTypeEntry.getKey().getObjectName().name,
                                                invalidTable.getObjectName().name, column.getColumnName(), column.getError() });
                                    }
                                }
                            }
                        }
                        return result;
                    }

                    // Reference link describe: source and target columns and spaths, nullability,
                    // description, join expressions as SQL, and the aggregated state with its
                    // errors.
                    case 3207: {
                        ResultMetaData meta = ResultMetaData.newSimpleResultMetaData(new Type[]{ Type.SQL_VARCHAR, Type.SQL_VARCHAR }, new String[]{ "Property", "Value" });
                        RowSetNavigatorClient nav = new RowSetNavigatorClient();
                        Result result = Result.newDataResult(meta);
                        result.setNavigator(nav);

                        ReferenceLink link = (ReferenceLink) parameters[0];
                        DataspaceStateHolder stateHolder = link.aggregateStateHolder();
                        nav.add(new Object[]{ "Name", link.getObjectName().name });
                        nav.add(new Object[]{ "Source Column", ReferenceLink.buildColumnName(link.getSourceColumnObjectName()) });
                        nav.add(new Object[]{ "Source Spath", link.getSourceSpath() });
                        nav.add(new Object[]{ "Target Column", ReferenceLink.buildColumnName(link.getTargetColumnObjectName()) });
                        nav.add(new Object[]{ "Target Spath", link.getTargetSpath() });
                        nav.add(new Object[]{ "Nullable", String.valueOf(link.isNullable()) });
                        nav.add(new Object[]{ "Description", link.getDescription() != null ? link.getDescription() : "" });
                        nav.add(new Object[]{ "Facet Join", link.getFacetsJoin() != null ? link.getFacetsJoin().getSQL() : "" });
                        nav.add(new Object[]{ "Aspect Join", link.getAspectsJoin() != null ? link.getAspectsJoin().getSQL() : "" });
                        nav.add(new Object[]{ "State", stateHolder.getState().toString() });
                        nav.add(new Object[]{ "Error", stateHolder.getLastOrSyntaxOrAllErrors() });
                        return result;
                    }

                    // Replication source queue describe. For the local node it reads the source's
                    // queue table in schema RDS with direct SQL and derives counts from it; for a
                    // remote node it re-runs the statement there and copies the first two columns
                    // of each returned row.
                    case 3225: {
                        ReplicationEntityName supportedSourceEntityName = (ReplicationEntityName)parameters[0];

                        ResultMetaData meta = ResultMetaData.newSimpleResultMetaData(
                                new Type[]{ Type.STRING, Type.STRING },
                                new String[]{ "Property", "Value"});
                        RowSetNavigatorClient nav = new RowSetNavigatorClient();

                        Result result = Result.newDataResult(meta);
                        result.setNavigator(nav);

                        if (supportedSourceEntityName.isLocalNode()) {
                            Long minReplicationId = null;
                            Long minUnprocessedReplicaId = null;
                            Long maxUnprocessedReplicaId = null;
                            String minUnprocessedTimestamp = "none";
                            String maxUnprocessedTimestamp = "none";

                            List<String> replicasHasUnprocessedTransactions = new ArrayList<>();

                            String queueTableName = ReplicationQueue.getQueueName(supportedSourceEntityName.getDataspaceName(), supportedSourceEntityName.getSourceOrReplicaName());

                            Table replicationQueue = session.dataspaceStore.schemaManager.getTable(session, queueTableName, "RDS");

                            String whereClause = "";
                            // Lowest replication id reached by any replica, among non-negative
                            // ids; Long.MAX_VALUE marks none found and is turned into -1 below.
                            long minReplicaId = Long.MAX_VALUE;

                            Collection collection = session.dataspaceStore.schemaManager.getCollection(
                                    session,
                                    supportedSourceEntityName.getSourceOrReplicaName(),
                                    supportedSourceEntityName.getDataspaceName());
                            if (collection != null) {
                                ReplicationSource replicationSource = collection.getReplicationSource();

                                if (replicationSource != null) {
                                    List<ReplicaInfo> listReplicas = replicationSource.listReplicas(session);
                                    for (ReplicaInfo ri : listReplicas) {
                                        if (ri.getReplicationId() >= 0) {
                                            minReplicaId = Math.min(minReplicaId, ri.getReplicationId());
                                        }
                                    }
                                }
                            }

                            if (Long.MAX_VALUE == minReplicaId) {
                                minReplicaId = -1;
                            }

                            long unprocessedReplicaUnits = -1;
                            long allReplicaUnits = 0;

                            // Units past the slowest replica count as unprocessed; with no replica
                            // position there is no filter.
                            if (minReplicaId >= 0) {
                                whereClause = " where ReplicationId > " + minReplicaId;
                            }

                            // Smallest id still in the queue, used below to decide whether rows at
                            // or before the slowest replica remain.
                            Result minRs = session.executeDirectStatement("select min(ReplicationId) from " + replicationQueue.getObjectName().getSchemaQualifiedStatementName());
                            if (minRs.navigator.next() && minRs.navigator.getCurrent(0) != null) {
                                minReplicationId = ((Number)minRs.navigator.getCurrent(0)).longValue();
                            }

                            // The first row after the filter supplies the lowest unprocessed id
                            // and its timestamp; no row means nothing is unprocessed.
                            Result rs = session.executeDirectStatement("select ReplicationId, Timestamp from " + replicationQueue.getObjectName().getSchemaQualifiedStatementName() + whereClause + " limit 1");
                            if (rs.navigator.next()) {
                                if (rs.navigator.getCurrent(0) != null) {
                                    minUnprocessedReplicaId = ((Number)rs.navigator.getCurrent(0)).longValue();
                                }

                                if (rs.navigator.getCurrent(1) != null) {
                                    minUnprocessedTimestamp = DataspaceDateTime.formatTimestampForResultSet(session,
                                            DataspaceDateTime.convertMillisToCalendar(session.getCalendar(), ((TimestampData)rs.navigator.getCurrent(1)).getMilliseconds()));
                                }
                            }

                            Result allRs = session.executeDirectStatement("select count(*) from " + replicationQueue.getObjectName().getSchemaQualifiedStatementName());
                            if (allRs.navigator.next()) {
                                allReplicaUnits = ((Number)allRs.navigator.getCurrent(0)).longValue();
                            }

                            // Unprocessed starts as all rows, drops to 0 when no row passed the
                            // filter, and is recounted with the filter only when the queue also
                            // holds rows before the first unprocessed id. Example: queue ids 90 to
                            // 130, replicas at 100 and 120, first returned row 101: 30 unprocessed
                            // of 41, so 11 acknowledged.
                            unprocessedReplicaUnits = allReplicaUnits;

                            if (minUnprocessedReplicaId == null) {
                                unprocessedReplicaUnits = 0;
                            }
                            else if (whereClause.length() > 0 && minReplicationId != null && minReplicationId < minUnprocessedReplicaId) {
                                rs = session.executeDirectStatement("select count(*) from " + replicationQueue.getObjectName().getSchemaQualifiedStatementName() + whereClause);
                                if (rs.navigator.next()) {
                                    unprocessedReplicaUnits = ((Number)rs.navigator.getCurrent(0)).longValue();
                                }
                            }

                            // The queue type text depends on whether the queue table is a journal
                            // file queue.
                            String queueType = replicationQueue instanceof JournalFileQueueTable ? ReplicationQueue.QueueType.JOURNAL_FILE.ddlName() : ReplicationQueue.QueueType.DATASPACE.ddlName();

                            // Maximum id and timestamp are read only when something is
                            // unprocessed; otherwise they stay none.
                            if (unprocessedReplicaUnits > 0) {
                                rs = session.executeDirectStatement("select max(ReplicationId) from " + replicationQueue.getObjectName().getSchemaQualifiedStatementName());
                                if (rs.navigator.next()) {
                                    if (rs.navigator.getCurrent(0) != null) {
                                        maxUnprocessedReplicaId = ((Number) rs.navigator.getCurrent(0)).longValue();
                                    }
                                }

                                rs = session.executeDirectStatement("select max(Timestamp) from " + replicationQueue.getObjectName().getSchemaQualifiedStatementName());
                                if (rs.navigator.next()) {
                                    if (rs.navigator.getCurrent(0) != null) {
                                        maxUnprocessedTimestamp = DataspaceDateTime.formatTimestampForResultSet(session,
                                                DataspaceDateTime.convertMillisToCalendar(session.getCalendar(), ((TimestampData)rs.navigator.getCurrent(0)).getMilliseconds()));
                                    }
                                }
                            }

                            // Replicas whose id is below the maximum queued id are listed as
                            // backlogged, each as name(id).
                            ReplicationSource replicationSource = null;
                            Collection table = session.dataspaceStore.schemaManager.getCollection(
                                    session,
                                    supportedSourceEntityName.getSourceOrReplicaName(),
                                    supportedSourceEntityName.getDataspaceName());
                            if (table != null) {
                                replicationSource = table.getReplicationSource();
                                if (replicationSource != null) {
                                    if (maxUnprocessedReplicaId != null) {
                                        List<ReplicaInfo> listReplicas = replicationSource.listReplicas(session);

                                        for (ReplicaInfo ri : listReplicas) {
                                            if (ri.getReplicationId() >= 0 && ri.getReplicationId() < maxUnprocessedReplicaId) {
                                                replicasHasUnprocessedTransactions.add(ri.getReplicaEntityName().toString() + "(" + ri.getReplicationId() + ")");
                                            }
                                        }
                                    }
                                }
                            }

                            nav.add(new Object[] {"Name", supportedSourceEntityName.getSourceOrReplicaName() });
                            nav.add(new Object[] {"Source Collection", supportedSourceEntityName.getFullName() });
                            nav.add(new Object[] {"Queue Name", ReplicationQueue.getQueueName(supportedSourceEntityName.getDataspaceName(), supportedSourceEntityName.getSourceOrReplicaName())});
                            nav.add(new Object[] {"Queue Type", queueType });
                            nav.add(new Object[] {"Unprocessed RU Count", unprocessedReplicaUnits });
                            nav.add(new Object[] {"Min Replication Id", minUnprocessedReplicaId != null ? minUnprocessedReplicaId : "none" });
                            nav.add(new Object[] {"Min Timestamp", minUnprocessedTimestamp });
                            nav.add(new Object[] {"Max Replication Id", maxUnprocessedReplicaId != null ? maxUnprocessedReplicaId : "none"});
                            nav.add(new Object[] {"Max Timestamp", maxUnprocessedTimestamp });
                            nav.add(new Object[] {"Backlogged Replicas", replicasHasUnprocessedTransactions.toString() });
                            // Max queue size is shown in the best unit when positive, otherwise
                            // unlimited.
                            nav.add(new Object[] {"Max Queue Size", replicationSource != null && replicationSource.getReplicationQueueSettings().queueMaxSize > 0 ? SizeUnit.convertToBestEvent(replicationSource.getReplicationQueueSettings().queueMaxSize, SizeUnit.BYTES).toString() : "unlimited" });
                            nav.add(new Object[] {"-----------", "" });
                            // Acknowledged units are total rows minus unprocessed ones.
                            nav.add(new Object[] {"Acknowledged RU Count", allReplicaUnits - unprocessedReplicaUnits });

                            // Journal file queues add the disk size summed over the queue's files,
                            // the file count and the file manager's size, persistence and flush
                            // settings.
                            if (replicationQueue instanceof JournalFileQueueTable) {
                                FileQueueFilesManager fileManager = ((JournalFileQueueTable) replicationQueue).getFilesManager();
                                nav.add(new Object[] {"Size On Disk", SizeUnit.convertToBestFractional(fileManager.listFilePaths().stream()
                                        .mapToLong(p -> p.toFile().length()).sum(), SizeUnit.BYTES).toStringWithPrecision(2) });
                                nav.add(new Object[] {"Block File Count", fileManager.listFileNames().size() });
                                nav.add(new Object[] {"Block File Size", SizeUnit.convertToBestEvent(fileManager.getMaxFileSizeBytes(), SizeUnit.BYTES).toString() });
                                nav.add(new Object[] {"RU Persistence", fileManager.getTransactionPersistentType().toString() });
                                nav.add(new Object[] {"Write Flush Interval", fileManager.getFlushTimeout() + " ms" });
                                nav.add(new Object[] {"Write Buffer Size", SizeUnit.convertToBestEvent(fileManager.getWriteBufferSizeBytes(), SizeUnit.BYTES).toString() });
                            }
                        }
                        else {
                            // Run the statement on the remote node and present its results
                            ReplicationResponse response = ReplicationUtil.sendSqlRequestTo(session, supportedSourceEntityName, this.sql);
                            // A failed remote reply is rethrown; the remote rows are read as two
                            // string columns.
                            if (!response.isOk()) {
                                throw response.getException();
                            }
                            if (response.getRowSet() == null) {
                                throw new DataspaceException("Returned RowSet is null");
                            }
                            try {
                                while(response.getRowSet().next()) {
                                    nav.add(new Object[] { response.getRowSet().getString(1), response.getRowSet().getString(2) });
                                }
                            } catch (SQLException e) {
                                throw new DataspaceException(e);
                            }
                        }

                        return result;
                    }

                    // Flow export. Arguments: entity name, JSON and XML flags, a metrics-only
                    // flag, a with-metrics flag and an at-replica flag. The object built is a
                    // metrics holder or a full flow, serialized later when a format is requested.
                    case 3234: {
                        ReplicationEntityName supportedEntityName = (ReplicationEntityName)parameters[0];

                        boolean asJson = (Boolean)parameters[1];
                        boolean asXml = (Boolean)parameters[2];
                        boolean metrics = (Boolean)parameters[3];
                        boolean withMetrics = (Boolean)parameters[4];
                        boolean atReplica = (Boolean)parameters[5];

                        Object toExport = null;

                        // At a replica, only that replica's metrics report is exported, keyed by
                        // the replica's full name.
                        if (atReplica) {
                            ReplicationResponse response = ReplicationUtil.getReplicaInfo(session, supportedEntityName, true);
                            if (!response.isOk()) {
                                throw new DataspaceException(response.getErrorMessage());
                            }
                            ReplicationFlow.ReplicationFlowMetrics flowMetrics = new ReplicationFlow.ReplicationFlowMetrics();
                            flowMetrics.addReplicaMetricReport(response.getReplicaInfo().getReplicaEntityName().getFullName(),  response.getReplicaInfo().getReplicaMetricsReport());

                            toExport = flowMetrics;
                        }
                        else {
                            // The source definition is requested with metrics when either metrics
                            // flag is set.
                            ReplicationResponse response = ReplicationUtil.getSourceDefinition(session, supportedEntityName, null, true, metrics || withMetrics);

                            if (!response.isOk()) {
                                throw new DataspaceException(response.getErrorMessage());
                            }

                            ReplicationFlow.ReplicationFlowMetrics flowMetrics = null;

                            if (metrics || withMetrics) {
                                flowMetrics = new ReplicationFlow.ReplicationFlowMetrics();
                                flowMetrics.setReplicaMetricReports(response.getReplicationSourceInfo().getReplicaMetricsReportMap());
                            }

                            // Metrics-only exports just the per-replica reports; otherwise a flow
                            // is assembled from the source definition.
                            if (metrics) {
                                toExport = flowMetrics;
                            }
                            else {
                                ReplicationFlow replicationFlow = new ReplicationFlow();

                                ReplicationSourceInfo replicationSourceInfo = response.getReplicationSourceInfo();

                                replicationFlow.setNodeName(supportedEntityName.getNodeName());
                                replicationFlow.setDataspaceType(supportedEntityName.getDataspaceType());
                                replicationFlow.setDataspaceName(supportedEntityName.getDataspaceName());

                                replicationFlow.setReplicationSourceName(supportedEntityName.getSourceOrReplicaName());
                                replicationFlow.setSourceCollectionType(replicationSourceInfo.getSourceCollectionType());
                                replicationFlow.setEnabled(replicationSourceInfo.isEnabled());
                                replicationFlow.setEventScope(replicationSourceInfo.getEventScope());
                                replicationFlow.setRollbackOnFailure(replicationSourceInfo.isRollbackOnFailure());
                                replicationFlow.setSync(replicationSourceInfo.isSync());
                                replicationFlow.setVersion(replicationSourceInfo.getVersion());
                                replicationFlow.setReplicationId(replicationSourceInfo.getReplicationId());
                                replicationFlow.setCommittedReplicationId(replicationSourceInfo.getCommittedReplicationId());
                                replicationFlow.setPublishMetricsTimeWindow(replicationSourceInfo.getReplicationSourceSettings().publishMetricsTimeWindow);
                                replicationFlow.setPublishMetricsTimeWindowUnit(replicationSourceInfo.getReplicationSourceSettings().publishMetricsTimeWindowUnit);
                                replicationFlow.setPublishMetricsUnitWindow(replicationSourceInfo.getReplicationSourceSettings().publishMetricsUnitWindow);
                                replicationFlow.setReplicationErrorsSince(replicationSourceInfo.getReplicationErrors().getReplicationErrorsSince());
                                replicationFlow.setReplicationErrorsCount(replicationSourceInfo.getReplicationErrors().getReplicationErrorsCount());
                                replicationFlow.setLastReplicationError(replicationSourceInfo.getReplicationErrors().getLastReplicationError() != null ? replicationSourceInfo.getReplicationErrors().getLastReplicationError().getMessage() : null );
                                replicationFlow.setRollbackTriggers(replicationSourceInfo.getRollbackTriggerNames());

                                // Queue settings are included only for asynchronous sources.
                                if (!replicationSourceInfo.isSync()) {
                                    ReplicationFlow.ReplicationQueue replicationQueue = new ReplicationFlow.ReplicationQueue();
                                    replicationQueue.setBatchInterval(replicationSourceInfo.getReplicationQueueSettings().batchInterval);
                                    replicationQueue.setBatchIntervalError(replicationSourceInfo.getReplicationQueueSettings().batchIntervalError);
                                    replicationQueue.setBatchSize(replicationSourceInfo.getReplicationQueueSettings().batchSize);
                                    replicationQueue.setQueueFileMaxFileSize(replicationSourceInfo.getReplicationQueueSettings().queueFileMaxFileSize);
                                    replicationQueue.setQueueFileWriteBufferSize(replicationSourceInfo.getReplicationQueueSettings().queueFileWriteBufferSize);
                                    replicationQueue.setQueueFileWriteFlushDelay(replicationSourceInfo.getReplicationQueueSettings().queueFileWriteFlushDelay);
                                    replicationQueue.setTransactionPersistenceType(replicationSourceInfo.getReplicationQueueSettings().transactionPersistenceType);
                                    replicationFlow.setQueue(replicationQueue);
                                }

                                // Each replica starts from the source's view; attached means it
                                // has a state. Unless marked as not existing, its own info is
                                // fetched and overrides names, settings and triggers, filling the
                                // state only when it is still missing.
                                replicationSourceInfo.getListReplicas().forEach(ri -> {
                                    ReplicationFlow.Replica replica = new ReplicationFlow.Replica();

                                    replica.setNodeName(ri.getReplicaEntityName().getNodeName());
                                    replica.setDataspaceType(ri.getReplicaEntityName().getDataspaceType());
                                    replica.setDataspaceName(ri.getReplicaEntityName().getDataspaceName());
                                    replica.setReplicaName(ri.getReplicaEntityName().getSourceOrReplicaName());
                                    replica.setReplicaCollectionName(ri.getReplicaEntityName().getCollectionName());
                                    replica.setReplicaReplicationId(ri.getReplicationId());
                                    replica.setReplicaState(ri.getState());
                                    replica.setAttached(ri.getState() != null);
                                    replica.setSuspended(ri.isSuspended());
                                    replica.setNotExists(ri.isNotExists());
                                    replica.setMetaSchema(ReplicationMetaSchema.NONE);

                                    if (!replica.isNotExists()) {
                                        try {
                                            ReplicationResponse response1 = ReplicationUtil.getReplicaInfo(session, ri.getReplicaEntityName(), false);

                                            if (response1.isOk() && response1.getReplicaInfo() != null) {
                                                ri =  response1.getReplicaInfo();
                                                if (replica.getReplicaState() == null) {
                                                    replica.setReplicaState(ri.getState());
                                                }
                                                replica.setReplicaCollectionName(ri.getReplicaEntityName().getCollectionName());
                                                replica.setTargetCollectionType(ri.getTargetCollectionType());
                                                replica.setTargetVirtualServerName(ri.getTargetVirtualServerName());
                                                replica.setTargetVirtualServerType(ri.getTargetVirtualServerType());
                                                replica.setWithMaterialization(ri.isWithMaterialization());
                                                replica.setRenew(ri.isRenew());
                                                replica.setSuccessTriggers(ri.getSuccessTriggers());
                                                replica.setFailTriggers(ri.getFailTriggers());
                                                replica.setValidationTriggers(ri.getValidationTriggers());
                                                replica.setTransformTrigger(ri.getTransformTrigger());
                                                replica.setTransformTriggerUsingMapper(ri.isTransformTriggerUsingMapper());
                                                replica.setTransformTriggerMappers(ri.getTransformTriggerMappers());
                                                replica.setMetaSchema(ri.getMetaSchema());
                                                replica.setRetryCount(ri.getRetryCount());
                                                replica.setLastTimeResumedSuspended(ri.getLastTimeResumedSuspended());
                                                replica.setLastTimeStateChanged(ri.getLastTimeStateChanged());
                                                replica.setLastTimeStartedStopped(ri.getLastTimeStartedStopped());
                                                replica.setLastError(ri.getLastError());
                                                replica.setUpsert(ri.isUpsert());
                                                replica.setIgnoreOnFailDelete(ri.isIgnoreOnFailDelete());
                                                replica.setIgnoreOnFailUpdate(ri.isIgnoreOnFailUpdate());
                                                replica.setIgnoreOnFailInsert(ri.isIgnoreOnFailInsert());
                                                replica.setPrimaryReplicationKey(ri.getPrimaryReplicationKey());
                                            }
                                        } catch (Exception e) {
                                            // Any failure reaching the replica marks it
                                            // unreachable instead of failing the whole export.
                                            replica.setUnreachable(true);
                                        }
                                    }
                                    replicationFlow.addReplica(replica);
                                });

                                if (withMetrics) {
                                    replicationFlow.setMetrics(flowMetrics);
                                }

                                toExport = replicationFlow;
                            }
                        }

                        // The single Flow column is OTHER when a format was requested and STRING
                        // otherwise; XML takes precedence over JSON when both are set.
                        ResultMetaData meta = ResultMetaData.newSimpleResultMetaData(
                                new Type[]{ !asJson && !asXml ? Type.STRING : Type.OTHER },
                                new String[]{ "Flow"});
                        RowSetNavigatorClient nav = new RowSetNavigatorClient();

                        Result result = Result.newDataResult(meta);
                        result.setNavigator(nav);

                        try {
                            if (asXml) {
                                toExport = DataspaceStore.getContext().getXSerializer().serialize(toExport);
                            }
                            else if (asJson) {
                                JsonCustomization serializeJson = JsonCustomization.builder()
                                        .setNotation(JsonNotation.TYPE)
                                        .addNotationLevel(JsonNotationLevel.NONE)
                                        .setPrettyPrint(true)
                                        .build();

                                toExport = HTTPUtils.getJsonSerializerForRest(DataspaceStore.getContext(), serializeJson).serialize(toExport);
                            }
                        }
                        catch (SerializerException e) {
                            throw new DataspaceException("Failed to serialize flow. Cause: " + Utils.formatExceptionWithUnrepeatedCauses(e));
                        }

                        nav.add(new Object[] { toExport });

                        return result;
                    }

                    // Function list export. Arguments: namespace, export format code, a detail
                    // code, a namespace selection code and an optional group filter. Selection
                    // code 305 takes user routines, 276 system functions, and 2 satisfies both
                    // tests so it takes both.
                    case 3235: {
                        NameManager.ObjectName namespace = (NameManager.ObjectName)parameters[0];
                        int export = (Integer)parameters[1];
                        int exportFunctionCode = (Integer)parameters[2];
                        int exportNamespaceCode = (Integer)parameters[3];
                        SQLFunctionsMetaData.SQLFunctionMetaData.Group groupFilter = (SQLFunctionsMetaData.SQLFunctionMetaData.Group)parameters[4];
                        FunctionList functionList = new FunctionList();

                        functionList.setGroups(SQLFunctionsMetaData.SQLFunctionMetaData.Group.getOrderedGroupList());

                        if ((exportNamespaceCode == 305 || exportNamespaceCode == 2)) {
                            // User routines are iterated as objects of kind 17 in the namespace;
                            // one without compiled routines raises error 5501, which aborts the
                            // whole list.
                            Iterator functions = session.dataspaceStore.schemaManager.dataspaceObjectIterator(namespace.name, 17);
                            while (functions.hasNext()) {
                                RoutineSchema function = (RoutineSchema) functions.next();
                                if (function.routines == null || function.routines.length == 0) {
                                    throw com.alvitra.ds.error.Error.error(5501, function.getObjectName().name);
                                }

                                RplScript f = function.routines[0];

                                FunctionList.Function fm = new FunctionList.Function();

                                fm.setName(function.getObjectName().name);
                                for (int i = 0; i < f.getParameterCount(); i++) {
                                    ColumnSchema p = f.getParameter(i);
                                    String arg = StatementUtil.parameterModeToString(p.getParameterMode());
                                    fm.getArguments().add(new FunctionList.Argument(p.getNameString(), Tuple.getTypeName(p.getDataType()), arg));
                                }

                                // Detail code 116 adds the stored definition and the Javadoc
                                // extracted from it.
                                if (exportFunctionCode == 116) {
                                    String sql = session.dataspaceStore.schemaManager.loadObjectDefinition(session, f);

                                    fm.setDefinition(sql);
                                    fm.setDescription(BufferUtils.extractUnwrappedJavaDoc(sql));
                                }
                                fm.setReturns(new FunctionList.Argument(null, Tuple.getTypeName(f.getReturnType()), SQLQueryParameterMode.OUT.name()));

                                functionList.getFunctions().add(fm);
                            }
                        }

                        if ((exportNamespaceCode == 276 || exportNamespaceCode == 2)) {
                            List<String> names = FunctionSQL.listFunctions();
                            for (String name : names) {

                                FunctionList.Function function = new FunctionList.Function();
                                function.setName(name);

                                // System function metadata is taken from the custom set first,
                                // then the built-in SQL set.
                                SQLFunctionsMetaData.SQLFunctionMetaData fn = FunctionCustom.getFunctionMetaData(name);
                                if (fn == null) {
                                    fn = FunctionSQL.getFunctionMetaData(name);
                                }

                                function.setGroup(fn.getGroup().getTitle());
                                function.setSystem(true);

                                // The group filter applies only to system functions; entries
                                // outside it are skipped after their group is set.
                                if (groupFilter != null && !fn.getGroup().equals(groupFilter)) continue;

                                for (int i = 0; i < fn.getArgumentsCount(); i++) {
                                    SQLFunctionsMetaData.SQLFunctionMetaData.Argument p = fn.getArgument(i);
                                    String typesStr = StatementUtil.functionArgumentTypesToString(p);
                                    function.getArguments().add(new FunctionList.Argument(p.getName(), typesStr, SQLQueryParameterMode.IN.name(), p.isOptional()));
                                }

                                if (exportFunctionCode == 116) {
                                    function.setDescription(fn.getDescription());
                                }
                                function.setReturns(new FunctionList.Argument(null, Tuple.getTypeName(fn.getResultType()), SQLQueryParameterMode.OUT.name()));

                                functionList.getFunctions().add(function);
                            }
                        }

                        // The column is OTHER for any export code other than -1; 1109 serializes
                        // to XML, 1110 to JSON, and any other code returns the list object itself.
                        ResultMetaData meta = ResultMetaData.newSimpleResultMetaData(
                                new Type[]{ export != -1 ? Type.OTHER : Type.STRING },
                                new String[]{ "Flow"});
                        RowSetNavigatorClient nav = new RowSetNavigatorClient();

                        Result result = Result.newDataResult(meta);
                        result.setNavigator(nav);

                        Object toExport = functionList;
                        try {
                            if (export == 1109) {
                                toExport = DataspaceStore.getContext().getXSerializer().serialize(functionList);
                            }
                            else if (export == 1110) {
                                JsonCustomization serializeJson = JsonCustomization.builder()
                                        .setNotation(JsonNotation.TYPE)
                                        .addNotationLevel(JsonNotationLevel.NONE)
                                        .setPrettyPrint(true)
                                        .build();

                                toExport = HTTPUtils.getJsonSerializerForRest(DataspaceStore.getContext(), serializeJson).serialize(functionList);
                            }
                        }
                        catch (SerializerException e) {
                            throw new DataspaceException("Failed to serialize flow. Cause: " + Utils.formatExceptionWithUnrepeatedCauses(e));
                        }

                        nav.add(new Object[] { toExport });

                        return result;
                    }

                    // Snapshot index build. Each list element is [index, reset flag, read-only
                    // flag]. All indexes are checked before any store is locked, so a missing or
                    // invalid index fails without anything being built.
                    case 3242: {
                        List<Object[]> indexes = (List<Object[]>)parameters[0];
                        Set<PersistentStore> stores = new HashSet<>();

                        for (Object[] i : indexes) {
                            Index index = (Index)i[0];

                            SIndex sIndex = ((IndexSnapshot)index).getSIndex();

                            if (sIndex == null) {
                                throw new DataspaceException("SIndex '" + index.getObjectName().getNameString() + "' isn't found.");
                            }
                            if (!sIndex.isValid()) {
                                throw new DataspaceException("SIndex '" + index.getObjectName().getNameString() + "' isn't valid.");
                            }

                            // Collect the stores involved so they can be locked
                            stores.add(((IndexSnapshot)index).getTable().store);
                        }

                        // Tables of indexes built read-only are collected here and switched to
                        // read-only data after all builds.
                        Set<Table> dirtyTables = new HashSet<>();
                        // Builds one index from its table's current selection, resetting it first
                        // when asked.
                        Consumer<Object[]> consumer = ie -> {
                            Index index = (Index)ie[0];
                            boolean reset = (Boolean)ie[1];
                            boolean readOnly = (Boolean)ie[2];

                            SIndex sIndex = ((IndexSnapshot)index).getSIndex();

                            if (reset) {
                                sIndex.reset();
                            }

                            sIndex.build(((IndexSnapshot)index).getTable().getSTable().getSelection());

                            if (readOnly) {
                                dirtyTables.add(((IndexSnapshot)index).getTable());
                            }
                        };

                        // Each distinct store is write-locked once for the whole build and
                        // unlocked in the finally block, even when a build fails.
                        for (PersistentStore store : stores) {
                            store.writeLock();
                        }

                        try {
                            // Build the indexes in parallel when there is more than one
                            if (indexes.size() > 1) {
                                // The pool has one thread per index, so all builds start together.
                                ExecutorService executorService = Executors.newFixedThreadPool(indexes.size());
                                try {
                                    CompletionService<Void> completionService = new ExecutorCompletionService<>(executorService);

                                    for (Object[] ie : indexes) {
                                        completionService.submit(() -> {
                                            consumer.accept(ie);

                                            return null;
                                        });
                                    }

                                    DataspaceException exception = null;

                                    // Waits for every submitted build. An interrupt aborts at
                                    // once; a failed build is remembered, a later failure
                                    // overwriting an earlier one, and thrown after all have
                                    // finished.
                                    for (int i = 0; i < indexes.size(); i++) {
                                        try {
                                            Future<Void> future = completionService.take();
                                            future.get();
                                        } catch (InterruptedException e) {
                                            throw new DataspaceException("Execution interrupted.");
                                        } catch (ExecutionException e) {
                                            exception = new DataspaceException(e.getCause());
                                        }
                                    }

                                    if (exception != null) {
                                        throw exception;
                                    }
                                } finally {
                                    // The pool is shut down in every case; the store unlock
                                    // further out still follows.
                                    executorService.shutdown();
                                }
                            }
                            else {
                                // A single index is built on the calling thread.
                                consumer.accept(indexes.get(0));
                            }

                            // Read-only marking runs only when no build failed, since a thrown
                            // exception skips this line.
                            dirtyTables.stream().forEach(tb -> tb.setDataReadOnly(true));
                        } finally {
                            for (PersistentStore store : stores) {
                                store.writeUnlock();
                            }
                        }
                        // Returns an update result with no rows.
                        return Result.updateNoResult;
                    }

                    // Outgoing references. Arguments: object or schema name, local and external
                    // flags, depth and whether to show system objects. Each row gives the
                    // dependant, its type, the referenced path, that type and the system flag.
                    case 3264: {
                        ResultMetaData meta = ResultMetaData.newSimpleResultMetaData(new Type[]{ Type.SQL_VARCHAR, Type.SQL_VARCHAR, Type.SQL_VARCHAR, Type.SQL_VARCHAR, Type.SQL_VARCHAR },
                                new String[]{ "DEPENDANT OBJECT", "DEPENDANT TYPE", "DEPENDS ON", "OBJECT TYPE", "SYS" });

                        RowSetNavigatorClient nav = new RowSetNavigatorClient();
                        Result result = Result.newDataResult(meta);
                        result.setNavigator(nav);

                        NameManager.ObjectName schemaObjectName = (NameManager.ObjectName) parameters[0];
                        boolean withLocal    = (Boolean) parameters[1];
                        boolean withExternal = (Boolean) parameters[2];
                        int     depth        = (Integer) parameters[3];
                        boolean withSYS      = (Boolean) parameters[4];
                        BiConsumer<NameManager.ObjectName, Map<NameManager.ObjectName, List<NameManager.ObjectName>>> exportRefsFrom = (name, references) -> {
                            for (Map.Entry<NameManager.ObjectName, List<NameManager.ObjectName>> referenceTo : references.entrySet()) {
                                // Each referenced key is mapped to its semantic type. The value
                                // list is a path, appended in reverse with <- arrows. Example: key
                                // T with path [A, B] gives T<-B<-A.
                                NameManager.ObjectName referencedTypeObjectName = SemanticTypeAndPrototypeSchemaObjectsCache.mapTypeToSemanticType(referenceTo.getKey());
                                String referencedType = referencedTypeObjectName.getSchemaQualifiedStatementNameNoSys();
                                boolean isSystemObject  = SemanticTypeAndPrototypeSchemaObjectsCache.isSystem(referencedTypeObjectName);

                                // System objects are skipped unless withSYS is set.
                                if (isSystemObject && !withSYS) {
                                    continue;
                                }

                                // List the path to the referenced type for nested references
                                if (referenceTo.getValue().size() > 0) {
                                    for (int i = referenceTo.getValue().size() - 1; i >= 0; i--) {
                                        referencedType += "<-" + SemanticTypeAndPrototypeSchemaObjectsCache.mapTypeToSemanticType(referenceTo.getValue().get(i)).getSchemaQualifiedStatementNameNoSys();
                                    }
                                }

                                // A path starting with module, in any case, has that word removed;
                                // a module reference with no path is dropped.
                                if (referencedType.toLowerCase().startsWith("module")) {
                                    referencedType = referencedType.substring("module".length()).trim();
                                    if (!referencedType.contains("<-")) {
                                        continue;
                                    }
                                }

                                nav.add(new Object[]{name.getStatementName(),
                                        SqlUtils.getSchemaObjectTypeName(name, session),
                                        referencedType,
                                        SqlUtils.getSchemaObjectTypeName(referencedTypeObjectName, session),
                                        isSystemObject});
                            }
                        };

                        // Name type 2 is handled as a schema, with references gathered for each of
                        // its objects; any other type is a single object.
                        switch (schemaObjectName.type) {
                            case 2: {
                                LinkedHashMap<NameManager.ObjectName, Map<NameManager.ObjectName, List<NameManager.ObjectName>>> references = session.dataspaceStore.schemaManager.getCascadingReferencesFromSchema(schemaObjectName, withLocal, withExternal, depth);

                                for (Map.Entry<NameManager.ObjectName, Map<NameManager.ObjectName, List<NameManager.ObjectName>>> entry : references.entrySet()) {
                                    exportRefsFrom.accept(entry.getKey(), entry.getValue());
                                }
                                break;
                            }
                            default:
                            {
                                Map<NameManager.ObjectName, List<NameManager.ObjectName>> references = session.dataspaceStore.schemaManager.getCascadingReferencesFromObject(session.dataspaceStore.schemaManager.getSchemaObject(schemaObjectName), withLocal, withExternal, depth, schemaObjectName.schema);

                                exportRefsFrom.accept(schemaObjectName, references);
                                break;
                            }
                        }
                        return result;
                    }

                    // Incoming references. Same arguments except the fifth is a deduplicate flag.
                    // Rows list the referenced object, its type, the referencing path joined with
                    // -> in reverse order, the reference type and a SYS column that is always
                    // false.
                    case 3265: {
                        ResultMetaData meta = ResultMetaData.newSimpleResultMetaData(new Type[]{Type.SQL_VARCHAR, Type.SQL_VARCHAR, Type.SQL_VARCHAR, Type.SQL_VARCHAR, Type.SQL_VARCHAR },
                                new String[]{ "REFERENCED OBJECT", "OBJECT TYPE", "REFERENCED BY", "REFERENCE TYPE", "SYS" });

                        RowSetNavigatorClient nav = new RowSetNavigatorClient();
                        Result result = Result.newDataResult(meta);
                        result.setNavigator(nav);

                        NameManager.ObjectName schemaObjectName = (NameManager.ObjectName) parameters[0];
                        boolean withLocal    = (Boolean) parameters[1];
                        boolean withExternal = (Boolean) parameters[2];
                        int     depth        = (Integer) parameters[3];
                        boolean deduplicate  = (Boolean) parameters[4];
                        BiConsumer<NameManager.ObjectName, Map<NameManager.ObjectName, List<NameManager.ObjectName>>> exportRefsTo = (name, references) -> {
                            for (Map.Entry<NameManager.ObjectName, List<NameManager.ObjectName>> referencedTypeEntry : references.entrySet()) {
                                NameManager.ObjectName objectName = SemanticTypeAndPrototypeSchemaObjectsCache.mapTypeToSemanticType(referencedTypeEntry.getKey());
                                String referencedType             = objectName.getSchemaQualifiedStatementNameNoSys();
                                for (int i = referencedTypeEntry.getValue().size() - 1; i >= 0; i--) {
                                    NameManager.ObjectName referenceObjectName = SemanticTypeAndPrototypeSchemaObjectsCache.mapTypeToSemanticType(referencedTypeEntry.getValue().get(i));

                                    referencedType += "->" + referenceObjectName.getSchemaQualifiedStatementNameNoSys();
                                }

                                nav.add(new Object[]{name.getStatementName(),
                                        SqlUtils.getSchemaObjectTypeName(name, session),
                                        referencedType,
                                        SqlUtils.getSchemaObjectTypeName(objectName, session),
                                        false});
                            }
                        };

                        switch (schemaObjectName.type) {
                            case 2: {
                                LinkedHashMap<NameManager.ObjectName, Map<NameManager.ObjectName, List<NameManager.ObjectName>>> references;
                                references = session.dataspaceStore.schemaManager.getCascadingReferencesToSchema(schemaObjectName, withLocal, withExternal, depth);
                                for (Map.Entry<NameManager.ObjectName, Map<NameManager.ObjectName, List<NameManager.ObjectName>>> entry : references.entrySet()) {
                                    exportRefsTo.accept(entry.getKey(), entry.getValue());
                                }
                                break;
                            }
                            default:
                            {
                                Map<NameManager.ObjectName, List<NameManager.ObjectName>> references = session.dataspaceStore.schemaManager.getCascadingReferencesToObject(schemaObjectName, withLocal, withExternal, depth);
                                exportRefsTo.accept(schemaObjectName, references);
                                break;
                            }
                        }
                        return result;
                    }

                    // Full-text search over the definition index. The query selects component
                    // name, entity type, entity name and the matched Entry from the SYSLDEF table
                    // of SDS, ordered descending, and runs in the session returned by
                    // retrieveSDSSession.
                    case 3268: {
                        String query = (String) parameters[0];
                        FullTextQuery.SearchType mode = (FullTextQuery.SearchType) parameters[1];

                        FullTextIndex fti = session.dataspaceStore.getFullTextManager().getSysldefIndex();
                        // A missing index means it is not initialized; the message asks for
                        // reindexing.
                        if (fti == null) {
                            throw new DataspaceException("Index is not initialized. Need to be re-indexed.");
                        }

                        Table sysldefTable =  (Table) session.dataspaceStore.schemaManager.findSchemaObject("SYSLDEF", "SDS", 3);

                        List<FullTextTuple> selectList = new ArrayList<FullTextTuple>();
                        selectList.add(new FullTextTuple(sysldefTable, "COMPONENT_NAME"));
                        selectList.add(new FullTextTuple(sysldefTable, "ENTITY_TYPE"));
                        selectList.add(new FullTextTuple(sysldefTable, "ENTITY_NAME"));
                        selectList.add(new FullTextTuple(FullTextTuple.FIND_TABLE_NAME, FullTextTuple.FIELD_ENTRIES_NAME, "Entry"));

                        FullTextQuery searchQuery =
                                new FullTextQuery(
                                        query,
                                        new HashMap<>(),
                                        Arrays.asList(new FullTextIndex[]{ fti }),
                                        FullTextQuery.ReturnType.DATA,
                                        selectList,
                                        mode,
                                        FullTextQuery.OrderType.DESC,
                                        true,
                                        true,
                                        true,
                                        0);

                        Session sdsSession = FullTextUtils.retrieveSDSSession(session);

                        return session.dataspaceStore.getFullTextManager().search(searchQuery, sdsSession).toResult();
                    }

                    // Schema search: each match gives name, type and parent, with --- when there
                    // is no parent.
                    case 3276: {
                        String query = (String) parameters[0];
                        SchemaAnalyzer searchEngine = new SchemaAnalyzer();
                        ResultSet rs = searchEngine.find(session, query);
                        ResultMetaData meta = ResultMetaData.newSimpleResultMetaData(new Type[]{ Type.SQL_VARCHAR, Type.SQL_VARCHAR, Type.SQL_VARCHAR },
                                new String[] { "Name", "Type", "Parent" });
                        RowSetNavigatorClient navigator = new RowSetNavigatorClient();
                        Result searchResult = Result.newDataResult(meta);
                        searchResult.setNavigator(navigator);

                        rs.getRows().forEach(row -> {
                            navigator.add(new Object[]{ row.getName(), row.getTypeName(), row.getParentName() == null ? "---" : row.getParentName() });
                        });

                        return searchResult;
                    }

                    // Directory table describe. Arguments: collection, optional file name, and a
                    // tuples flag choosing a one-row wide layout instead of Property/Value rows.
                    case 3280: {
                        DirectoryTableCollection collection = (DirectoryTableCollection) parameters[0];
                        String file = (String) parameters[1];
                        boolean tuples = (Boolean) parameters[2];

                        Function<String[], Result> initResult = columns -> {
                            Type[] columnTypes = new Type[columns.length];
                            Arrays.fill(columnTypes, Type.STRING);
                            ResultMetaData columnsMeta = ResultMetaData.newSimpleResultMetaData(columnTypes, columns);
                            Result emptyResult = Result.newDataResult(columnsMeta);
                            RowSetNavigatorClient emptyNavigator = new RowSetNavigatorClient();
                            emptyResult.setNavigator(emptyNavigator);
                            return emptyResult;
                        };

                        // The entry count is read before branching, also when a single file is
                        // described.
                        long count = collection.size(session);
                        Result res;
                        if (file != null) {
                            try {
                                // The file name is embedded in a filter with single quotes
                                // doubled, e.g. O'Neil.txt becomes 'O''Neil.txt'.
                                RowSet rs = collection.select(session, "Name = '" + file.replace("'", "''") + "'");
                                if (!rs.next()) {
                                    throw new DataspaceException("File '" + file + "' not found in directory table '" + collection.getCollectionName() + "'");
                                }
                                // Size and modification time come from the matched row; the MIME
                                // type is probed from the directory path joined with the file
                                // name, and Files.probeContentType may return null.
                                if (tuples) {
                                    res = initResult.apply(new String[]{ "Name", "Size", "Timestamp", "Mime Type" });
                                    res.navigator.add(new Object[]{ file, rs.getString("Size"), rs.getString("ModificationTime"),
                                            Files.probeContentType(Paths.get(collection.getPath() + "/" + file)) });
                                }
                                else {
                                    res = initResult.apply(new String[]{ "Property", "Value" });
                                    res.navigator.add(new Object[]{ "Name", file });
                                    res.navigator.add(new Object[]{ "Size", rs.getString("Size") });
                                    res.navigator.add(new Object[]{ "Timestamp", rs.getString("ModificationTime") });
                                    res.navigator.add(new Object[]{ "Mime Type", Files.probeContentType(Paths.get(collection.getPath() + "/" + file)) });
                                }
                            }
                            catch (Exception e) {
                                // Every failure here, including the not-found error, is wrapped in
                                // a new DataspaceException.
                                throw new DataspaceException(e);
                            }
                        }
                        else if (tuples) {
                            res = initResult.apply(new String[]{ "Name", "Entry count", "Dir Path", "FS type" });
                            res.navigator.add(new Object[]{ collection.getCollectionName(), count, collection.getPath(), collection.getServerType(session) });
                        }
                        else {
                            res = initResult.apply(new String[]{ "Property", "Value" });
                            res.navigator.add(new Object[]{ "Name", collection.getCollectionName() });
                            res.navigator.add(new Object[]{ "Entry count", count });
                            res.navigator.add(new Object[]{ "Dir Path", collection.getPath() });
                            res.navigator.add(new Object[]{ "FS type", collection.getServerType(session) });
                        }
                        return res;
                    }

                    // FLOB validation per collection and column. Arguments: a map of collection
                    // name to column names, where an empty set means all columns, a not-empty flag
                    // passed to validateFlob, and a details flag.
                    case 3310:
                    {
                        Map<String, Set<String>> collections = (Map<String, Set<String>>)parameters[0];
                        boolean notEmpty = (Boolean)parameters[1];
                        boolean details = (Boolean)parameters[2];
                        LobValidator flobValidator = session.dataspaceStore.flobManager.getValidator(fd -> {
                            if (!session.dataspaceStore.flobManager.validateFlob(fd.getId(), notEmpty).isValid()) {
                                throw new RuntimeException("Flob is not valid");
                            }
                            return fd;
                        });

                        if (details) {
                            RowSetNavigatorClient navigator = new RowSetNavigatorClient();
                            Result result = Result.newDataResult(ResultMetaData.newSimpleResultMetaData(
                                    new Type[]{ Type.STRING, Type.STRING, Type.LONG, Type.STRING, Type.STRING, Type.STRING, Type.STRING },
                                    new String[]{ "Collection Name", "Identity", "Column Name", "FlobID", "Location", "Filename", "Error" }));
                            result.setNavigator(navigator);

                            for (Map.Entry<String, Set<String>> entry : collections.entrySet()) {
                                AbstractCollection collection = (AbstractCollection) session.dataspaceStore.schemaManager.getCollection(session, entry.getKey(), null);
                                for (String c : entry.getValue()) {
                                    // All requested columns are checked before scanning, so a
                                    // missing column fails before any rows are produced for that
                                    // collection.
                                    if (collection.getBaseTable().findColumn(c) < 0) {
                                        throw new DataspaceException("Column '" + c + "' doesn't exist in table '" + entry.getKey() + "'.");
                                    }
                                }

                                Trace.logInfo(this, "Validating collection '" + entry.getKey() + "' and columns " + (entry.getValue().size() == 0 ? "all" : entry.getValue().stream().collect(Collectors.joining(","))));
                                LobValidator.InvalidTable invalidFlobs = flobValidator.checkTableLobs(collection.getBaseTable(), entry.getValue(), null, true);
                                if (invalidFlobs != null) {
                                    for (LobValidator.InvalidRow r : invalidFlobs.getInvalidRows()) {
                                        for (LobValidator.InvalidColumn c : r.getInvalidColumns()) {
                                            navigator.add(new Object[]{
                                                    collection.getObjectName().name,
                                                    r.getIdentity().toString(),
                                                    invalidFlobs.getColumnNames().get(c.getColumnId()),
                                                    c.getLobId(),
                                                    ((FlobData)c.getLobData()).getLocation(),
                                                    ((FlobData)c.getLobData()).getFilename(),
                                                    c.getException().getMessage()});
                                        }
                                    }
                                }
                            }

                            return result;
                        }
                        else {
                            RowSetNavigatorClient navigator = new RowSetNavigatorClient();
                            Result result = Result.newDataResult(ResultMetaData.newSimpleResultMetaData(
                                    new Type[]{ Type.STRING, Type.STRING, Type.STRING, Type.LONG, Type.LONG },
                                    new String[]{ "Collection Name", "Tuple", "Location", "Valid Flobs", "Invalid FLobs" }));
                            result.setNavigator(navigator);

                            for (Map.Entry<String, Set<String>> entry : collections.entrySet()) {
                                AbstractCollection collection = (AbstractCollection) session.dataspaceStore.schemaManager.getCollection(session, entry.getKey(), null);
                                for (String c : entry.getValue()) {
                                    if (collection.getBaseTable().findColumn(c) < 0) {
                                        throw new DataspaceException("Column '" + c + "' doesn't exist in table '" + entry.getKey() + "'.");
                                    }
                                }

                                Trace.logInfo(this, "Validating collection '" + entry.getKey() + "' and columns " + (entry.getValue().size() == 0 ? "all" : entry.getValue().stream().collect(Collectors.joining(","))));
                                LobValidator.FlobValidationPerColumnAndLocationResult invalidFlobs = flobValidator.validateFlobsForTable(collection.getBaseTable(), entry.getValue());

                                for (Map.Entry<LobValidator.FlobValidationPerColumnAndLocationKey, LobValidator.FlobValidationPerColumnAndLocationValidCount> fe : invalidFlobs.getMap().entrySet()) {
                                    navigator.add(new Object[] { collection.getObjectName().name, fe.getKey().getColumn(),
                                            fe.getKey().getLocation(), fe.getValue().getValidCount(), fe.getValue().getInvalidCount() });
                                }
                            }

                            return result;
                        }
                    }

                    // FLOB invalidation: the validator's callback invalidates each FLOB it is
                    // given through the flob manager and then throws; results are counted per
                    // column and location as in validation.
                    case 3311:
                    {
                        Map<String, Set<String>> collections = (Map<String, Set<String>>)parameters[0];
                        RowSetNavigatorClient navigator = new RowSetNavigatorClient();
                        Result result = Result.newDataResult(ResultMetaData.newSimpleResultMetaData(
                                new Type[]{ Type.STRING, Type.STRING, Type.STRING, Type.LONG, Type.LONG },
                                new String[]{ "Collection Name", "Tuple", "Location", "Valid Flobs", "Invalid FLobs" }));
                        result.setNavigator(navigator);
                        LobValidator flobValidator = session.dataspaceStore.flobManager.getValidator(fd -> {
                            session.dataspaceStore.flobManager.invalidateFlob(fd.getId());
                            throw new RuntimeException("Flob is invalidated");
                        });
                        for (Map.Entry<String, Set<String>> entry : collections.entrySet()) {
                            AbstractCollection collection = (AbstractCollection) session.dataspaceStore.schemaManager.getCollection(session, entry.getKey(), null);
                            for (String c : entry.getValue()) {
                                if (collection.getBaseTable().findColumn(c) < 0) {
                                    throw new DataspaceException("Column '" + c + "' doesn't exist in table '" + entry.getKey() + "'.");
                                }
                            }

                            Trace.logInfo(this, "Invalidating collection '" + entry.getKey() + "' and columns " + (entry.getValue().size() == 0 ? "all" : entry.getValue().stream().collect(Collectors.joining(","))));
                            LobValidator.FlobValidationPerColumnAndLocationResult invalidFlobs = flobValidator.validateFlobsForTable(collection.getBaseTable(), null);

                            for (Map.Entry<LobValidator.FlobValidationPerColumnAndLocationKey, LobValidator.FlobValidationPerColumnAndLocationValidCount> fe : invalidFlobs.getMap().entrySet()) {
                                navigator.add(new Object[] { collection.getObjectName().name, fe.getKey().getColumn(),
                                        fe.getKey().getLocation(), fe.getValue().getValidCount(), fe.getValue().getInvalidCount() });
                            }
                        }

                        return result;
                    }

                    // Sequence describe: settings, the next value from peek, cycle and limit
                    // flags, and the objects referencing the sequence, labelled only on the first.
                    case 3313: {
                        NumberSequence sequence = (NumberSequence)parameters[0];
                        ResultMetaData meta = ResultMetaData.newSimpleResultMetaData(new Type[]{ Type.STRING, Type.STRING }, new String[]{ "Property", "Value" });
                        RowSetNavigatorClient nav = new RowSetNavigatorClient();
                        Result result = Result.newDataResult(meta);
                        result.setNavigator(nav);

                        nav.add(new Object[]{ "Name", sequence.getObjectName().name });
                        nav.add(new Object[]{ "Start Value", sequence.getStartValue() });
                        nav.add(new Object[]{ "Increment", sequence.getIncrement() });
                        nav.add(new Object[]{ "Type", sequence.getDataType().getNameString() });
                        nav.add(new Object[]{ "Min Value", sequence.getMinValue() });
                        nav.add(new Object[]{ "Max Value", sequence.getMaxValue() });
                        nav.add(new Object[]{ "Next Value", sequence.peek() });
                        nav.add(new Object[]{ "Cycle", sequence.isCycle() });
                        nav.add(new Object[]{ "Limit Reached", sequence.isLimitReached() });
                        nav.add(new Object[]{ "Comment", sequence.getComment() != null ? sequence.getComment() : "" });

                        boolean firstReference = true;
                        OrderedHashSet names = session.dataspaceStore.schemaManager.getReferencesTo(sequence.getObjectName());
                        for (int i = 0; i < names.size(); i++) {
                            NameManager.ObjectName object = (NameManager.ObjectName)names.get(i);
                            nav.add(new Object[]{ firstReference ? "References" : "", object.getSchemaQualifiedStatementName()});
                            firstReference = false;
                        }
                        return result;
                    }

                    // Function-unit entry describe. Mode -1 means signature (1002); 634 gives the
                    // description and 1159 the full description; other modes return an empty table
                    // labelled with the keyword.
                    case 3315: {
                        String functionUnitName = (String)parameters[0];
                        String functionName = (String)parameters[1];
                        int mode = (Integer)parameters[2];

                        DataspaceFunctionUnitManagerForCompletion m = new DataspaceFunctionUnitManagerForCompletion();
                        FunctionUnit functionUnit = m.lookupFunctionUnit(functionUnitName);
                        if (functionUnit == null) {
                            throw new DataspaceException("Function unit '" + functionUnitName + "' does not exist.");
                        }
                        FunctionUnitEntry f = functionUnit.getEntry(functionName);
                        if (f == null) {
                            throw new DataspaceException("Function '" + functionName + "' doesn't exist in function unit '" + functionUnitName + "'.");
                        }
                        if (mode == -1) {
                            mode = 1002;
                        }
                        ResultMetaData meta = ResultMetaData.newSimpleResultMetaData(new Type[]{ Type.SQL_VARCHAR }, new String[] { Tokens.getKeyword(mode) });
                        RowSetNavigatorClient nav = new RowSetNavigatorClient();
                        Result result = Result.newDataResult(meta);
                        result.setNavigator(nav);
                        if (mode == 1002) {
                            nav.add(new Object[]{ f.getMetaData().getFunctionSignature() });
                        }
                        else if (mode == 634) {
                            nav.add(new Object[]{ f.getMetaData().getDescription() });
                        }
                        else if (mode == 1159) {
                            nav.add(new Object[]{ f.getMetaData().getFullDescription() });
                        }
                        return result;
                    }

                    // Knowledge graph text of one instance, in a single KGRAPH row.
                    case 3339: {
                        KGraphInstanceSchemaObject kgraphInstance = (KGraphInstanceSchemaObject) parameters[0];
                        ResultMetaData meta = ResultMetaData.newSimpleResultMetaData(new Type[]{ Type.SQL_VARCHAR }, new String[]{ "KGRAPH" });
                        RowSetNavigatorClient nav = new RowSetNavigatorClient();
                        Result result = Result.newDataResult(meta);
                        result.setNavigator(nav);
                        nav.add(new Object[]{ kgraphInstance.toKGraph(session) });
                        return result;
                    }

                    // Replaces a stored knowledge graph from an expression. The value must unwrap
                    // to a KGraph, an instance of that name (kind 46) must exist in the current
                    // dataspace, and its type may not change. Validation runs before the delete,
                    // so an invalid graph leaves the stored one untouched.
                    case 3340: {
                        Expression kgraphExpression = (Expression) parameters[0];
                        Object kgraphObject = OtherTypeWrapper.unwrap(kgraphExpression.getValue(session));
                        if (!(kgraphObject instanceof KGraph kgraph)) {
                            throw new DataspaceException("Provided expression does not evaluate to KGraph instance.");
                        }
                        KGraphInstanceSchemaObject kGraphInstanceSchemaObject = (KGraphInstanceSchemaObject) session.dataspaceStore.schemaManager.findSchemaObject(kgraph.getName(), session.currentDataspace.name, 46);
                        if (kGraphInstanceSchemaObject == null) {
                            throw new DataspaceException("KGraph with specified name doesn't exist in dataspace. First create it with command CREATE KGRAPH.");
                        }
                        if (!kGraphInstanceSchemaObject.getKgraphType().getObjectName().name.equals(kgraph.getTypeName())) {
                            throw new DataspaceException("KGraph type cannot be changed.");
                        }
                        new KGraphValidator().validate(session, kgraph);
                        // The current dataspace's schema is cast to CSpace to reach its system
                        // tables manager.
                        CSpace cSpace = (CSpace) session.dataspaceStore.schemaManager.findSchema(session.currentDataspace.name);
                        CSpaceSysTablesManager tableManager = cSpace.getCSpaceSysTablesManager();
                        // Delete then create rewrites the graph under the same name.
                        tableManager.deleteKGraph(session, kgraph.getName());
                        tableManager.createKGraph(session, kgraph);
                        return Result.updateNoResult;
                    }

                    case 3341: {
                        Expression kgraphExpression = (Expression) parameters[0];
                        Object kgraphObject = OtherTypeWrapper.unwrap(kgraphExpression.getValue(session));
                        if (!(kgraphObject instanceof KGraph)) {
                            throw new DataspaceException("Provided expression does not evaluate to KGraph instance.");
                        }
                        // Validation only, with no change to stored data.
                        new KGraphValidator().validate(session, (KGraph) kgraphObject);
                        return Result.updateNoResult;
                    }

                    // Unreachable for codes accepted by the constructor.
                    default:
                        throw com.alvitra.ds.error.Error.runtimeError(201, "StatementCollectionQuery");
                }

                // Replication source definition or metrics
                ReplicationEntityName sourceEntityName = (ReplicationEntityName)parameters[0];

                // Reached by a plain break, as for code 3062. Arguments: source name, metrics
                // flag, full-metrics flag, metric name and an optional replica name restricting
                // full metrics.
                boolean sourceEntityMetrics =  (Boolean)parameters[1];
                boolean metricsFull = (Boolean)parameters[2];
                String metricsName = (String)parameters[3];

                ReplicationEntityName metricsForReplicaEntityName = (ReplicationEntityName)parameters[4];

                // The source definition is fetched with metrics only when they are asked for; an
                // error reply becomes a DataspaceException with its message.
                ReplicationResponse response = ReplicationUtil.getSourceDefinition(
                        session,
                        sourceEntityName,
                        null,
                        true,
                        sourceEntityMetrics);
                if (!response.isOk()) {
                    throw new DataspaceException(response.getErrorMessage());
                }

                ReplicationSourceInfo sourceInfo = response.getReplicationSourceInfo();

                if (sourceEntityMetrics) {
                    Function<Long, String> timestampString = value ->
                            value == 0 ? "n/a" : DataspaceDateTime.getSqlTimestampString(value, session.getTimeZone());

                    if (metricsFull) {
                        Map<String, ReplicationDeliveryMetrics.ReplicaMetricsReport> replicaMetricReportMap = sourceInfo.getReplicaMetricsReportMap();
                        // Naming a replica limits the report to that replica's entry, keyed by
                        // full name; an unknown name is an error.
                        if (metricsForReplicaEntityName != null) {
                            ReplicationDeliveryMetrics.ReplicaMetricsReport report = replicaMetricReportMap.get(metricsForReplicaEntityName.getFullName());
                            if (report == null) {
                                throw new DataspaceException("Metric for replica with name '" + metricsForReplicaEntityName.getFullName() + "' not found.");
                            }
                            replicaMetricReportMap = Collections.singletonMap(metricsForReplicaEntityName.getFullName(), report);
                        }
                        // Holder array so the lambdas can create the result, as in replica
                        // describe.
                        Result[] result = new Result[] {null};

                        Map<String, ReplicationDeliveryMetrics.ReplicaMetricsReport> finalReplicaMetricReportMap = replicaMetricReportMap;
                        BiConsumer<String, Object[]> fillReport = (replicaName, obj) -> {

                            String name = (String)obj[0];
                            ReplicationDeliveryMetrics.ReplicaMetricsReportFacet reportFacet = (ReplicationDeliveryMetrics.ReplicaMetricsReportFacet)obj[1];
                            ReplicationDeliveryMetrics.ReplicationDeliveryMetricAverage metricMetadata =
                                    obj[2] == null || obj[2] instanceof ReplicationDeliveryMetrics.ReplicationDeliveryMetricAverage ? (ReplicationDeliveryMetrics.ReplicationDeliveryMetricAverage)obj[2] :
                                            new ReplicationDeliveryMetrics.ReplicationDeliveryMetricAverage((ReplicationDeliveryMetrics.ReplicationDeliveryMetric)obj[2]);

                            // Table layout is used when no metric name was given or several
                            // replicas are reported; a name then only filters rows. With one
                            // replica and a name, the matching metric gets a Name/Value layout.
                            if (metricsName == null || finalReplicaMetricReportMap.size() > 1) {
                                if (metricsName != null && !name.equals(metricsName)) {
                                    return;
                                }

                                if (result[0] == null) {
                                    ResultMetaData meta = ResultMetaData.newSimpleResultMetaData(
                                            new Type[]{ Type.STRING, Type.STRING, Type.STRING, Type.STRING, Type.STRING, Type.STRING,
                                                    Type.STRING, Type.STRING, Type.STRING, Type.STRING, Type.STRING, Type.STRING },
                                            new String[]{"Replica Name", "Metric Name", "First Batch Time", "Last Batch Time", "Total Batches Count",
                                                    "Batch Size(in units)", "Statements Count", "Batch Size(bytes)", "Batch Read Start Time",
                                                    "Batch Read Time(ms)", "Delivery Time(ms)", "Target Processing Time(ms)" });
                                    RowSetNavigatorClient nav = new RowSetNavigatorClient();

                                    result[0] = Result.newDataResult(meta);
                                    result[0].setNavigator(nav);
                                }

                                if (reportFacet == null || metricMetadata == null) {
                                    result[0].navigator.add(new Object[]{replicaName, name, "n/a", "n/a", 0, 0, 0, 0, "n/a", "n/a", "n/a", "n/a", "n/a", "n/a"});
                                    return;
                                }

                                result[0].navigator.add(new Object[]{replicaName, name,
                                        timestampString.apply(reportFacet.getMinTimestamp()),
                                        timestampString.apply(reportFacet.getMaxTimestamp()),
                                        formatMetric(reportFacet.getCount()),
                                        formatMetric(metricMetadata.getUnitsCount()),
                                        formatMetric(metricMetadata.getStatementsCount()),
                                        formatMetric(metricMetadata.getBatchSizeInBytes()),
                                        timestampString.apply((long) metricMetadata.getBatchReadStartTime()),
                                        formatMetric(metricMetadata.getBatchReadTime()),
                                        formatMetric(metricMetadata.getDeliveryTime()),
                                        formatMetric(metricMetadata.getTargetProcessingTime())});
                            }
                            else {
                                if (!name.equals(metricsName)) {
                                    return;
                                }

                                ResultMetaData meta = ResultMetaData.newSimpleResultMetaData(
                                           new Type[]{Type.STRING, Type.STRING },
                                           new String[]{"Name", "Value"});
                                RowSetNavigatorClient nav = new RowSetNavigatorClient();

                                result[0] = Result.newDataResult(meta);
                                result[0].setNavigator(nav);

                                result[0].navigator.add(new Object[]{"Replica Name", replicaName});
                                result[0].navigator.add(new Object[]{"Metric Name", name});
                                result[0].navigator.add(new Object[]{"First Batch Time", reportFacet != null ? timestampString.apply(reportFacet.getMinTimestamp()) : "n/a"});
                                result[0].navigator.add(new Object[]{"Last Batch Time", reportFacet != null ? timestampString.apply(reportFacet.getMaxTimestamp()) : "n/a"});
                                result[0].navigator.add(new Object[]{"Total Batches Count", reportFacet != null ? formatMetric(reportFacet.getCount()) : "0"});
                                result[0].navigator.add(new Object[]{"Batch Size(in units)", metricMetadata != null ? formatMetric(metricMetadata.getUnitsCount()) : "0"});
                                result[0].navigator.add(new Object[]{"Statements Count", metricMetadata != null ? formatMetric(metricMetadata.getStatementsCount()) : "0"});
                                for(int i = 0; i < ReplicationOperationType.values().length; i++) {
                                    result[0].navigator.add(new Object[]{"  " + ReplicationOperationType.values()[i].toString(), metricMetadata != null ? formatMetric(metricMetadata.getStatementsMap()[i]) : "0"});
                                }

                                result[0].navigator.add(new Object[]{"Not Processed Units Count", metricMetadata != null ? formatMetric(metricMetadata.getUnprocessedUnitsCount()) : "0" });
                                result[0].navigator.add(new Object[]{"Not Processed Statements Count", metricMetadata != null ? formatMetric(metricMetadata.getUnprocessedStatementsCount()) : "0" });

                                if (metricMetadata != null && metricMetadata.getUnprocessedStatementsCount() > 0) {
                                    for(int i = 0; i < ReplicationOperationType.values().length; i++) {
                                        result[0].navigator.add(new Object[]{"  Not Processed " + ReplicationOperationType.values()[i].toString(), metricMetadata != null ? formatMetric(metricMetadata.getUnprocessedStatementsMap()[i]) : "0"});
                                    }
                                }

                                result[0].navigator.add(new Object[]{"Failed Units Count", metricMetadata != null ? formatMetric(metricMetadata.getFailedUnitsCount()) : "0" });

                                result[0].navigator.add(new Object[]{"Batch Size(bytes)", metricMetadata == null ? "0" : formatMetric(metricMetadata.getBatchSizeInBytes())});
                                result[0].navigator.add(new Object[]{"Batch Read Start Time", metricMetadata != null ? timestampString.apply((long) metricMetadata.getBatchReadStartTime()) : "n/a"});
                                result[0].navigator.add(new Object[]{"Batch Read Time(ms)", metricMetadata != null ? formatMetric(metricMetadata.getBatchReadTime()) : "n/a"});
                                result[0].navigator.add(new Object[]{"Delivery Time(ms)", metricMetadata != null ? formatMetric(metricMetadata.getDeliveryTime()) : "n/a"});
                                result[0].navigator.add(new Object[]{"Target Processing Time(ms)", metricMetadata != null ? formatMetric(metricMetadata.getTargetProcessingTime()) : "n/a"});
                            }
                        };

                        // Expands each replica's facet into TOTAL, AVERAGE and per-key MIN and MAX
                        // metrics, as in replica describe, passing the replica name along.
                        BiConsumer<String, Object[]> fillReportFace = (replicaName, obj) -> {
                            String name = (String)obj[0];
                            ReplicationDeliveryMetrics.ReplicaMetricsReportFacet reportFacet = (ReplicationDeliveryMetrics.ReplicaMetricsReportFacet)obj[1];

                            if (reportFacet == null) {
                                return;
                            }

                            fillReport.accept(replicaName, new Object[] { name + "_TOTAL", reportFacet, reportFacet.getTotal() });
                            fillReport.accept(replicaName, new Object[] { name + "_AVERAGE", reportFacet, reportFacet.getAverageInBatches() });

                            for (Map.Entry<String, Pair<ReplicationDeliveryMetrics.ReplicationDeliveryMetric,
                                    ReplicationDeliveryMetrics.ReplicationDeliveryMetric>> m : reportFacet.getMinMax().entrySet()) {

                                fillReport.accept(replicaName, new Object[] { name + "_" + m.getKey() + "_MIN", reportFacet, m.getValue().first });
                                fillReport.accept(replicaName, new Object[] { name + "_" + m.getKey() + "_MAX", reportFacet, m.getValue().second });
                            }
                        };

                        for (Map.Entry<String, ReplicationDeliveryMetrics.ReplicaMetricsReport> report : replicaMetricReportMap.entrySet()) {
                            fillReportFace.accept(report.getKey(), new Object[]{"GLOBAL", report.getValue().getGlobal()});
                        }

                        // A null result means nothing matched the metric name.
                        if (result[0] == null) {
                            throw new DataspaceException("Metric with name '" + metricsName + "' doesn't exist.");
                        }

                        return result[0];
                    }

                    // Summary of the source's own metrics from its global facet.
                    ResultMetaData meta = ResultMetaData.newSimpleResultMetaData(
                                new Type[]{ Type.STRING, Type.STRING },
                                new String[]{ "Metric", "Value"});
                    RowSetNavigatorClient nav = new RowSetNavigatorClient();

                    Result result = Result.newDataResult(meta);
                    result.setNavigator(nav);

                    ReplicationSourceMetrics.ReplicationSourceMetricsReport metricsReport = sourceInfo.getReplicationSourceMetricsReport();

                    ReplicationSourceMetrics.ReplicationSourceMetricsReportFacet metricsReportFacet = metricsReport.getGlobal();
                    ReplicationSourceMetrics.ReplicationSourceMetric total = metricsReportFacet.getTotal();
                    ReplicationSourceMetrics.ReplicationSourceMetricAverage average = metricsReportFacet.getAverageInUnits();
                    nav.add(new Object[] { "Collector Start Time", timestampString.apply(metricsReportFacet.getStartTime())});
                    nav.add(new Object[] { "Collector Elapsed Time", (metricsReportFacet.getEndTime() - metricsReportFacet.getStartTime()) + " ms" });
                    nav.add(new Object[] { "----------------------------------", "-----------------------" });
                    nav.add(new Object[] { "Total RU Count", metricsReportFacet.getUnitsCount() });
                    nav.add(new Object[] { "Total Statements", total.getStatementsCount() });
                    nav.add(new Object[] { "Total Inserts", total.getInsertsCount() });
                    nav.add(new Object[] { "Total Updates", total.getUpdatesCount() });
                    nav.add(new Object[] { "Total Deletes", total.getDeletesCount() });
                    nav.add(new Object[] { "Total Truncates", total.getTruncatesCount() });
                    nav.add(new Object[] { "Total Rollbacks", metricsReportFacet.getRollbacksCount() });
                    nav.add(new Object[] { "----------------------------------", "-----------------------" });
                    nav.add(new Object[] { "Total RU Commit Time ", total.getUnitCommitTime() + " ms" });
                    nav.add(new Object[] { "Total RU Processing Time ", total.getUnitProcessingTime() + " ms" });
                    // Replica processing time is known only for synchronous sources.
                    nav.add(new Object[] { "Total RU Replica Processing Time ",
                            sourceInfo.isSync() ? total.getUnitProcessingTargetTime() + " ms" : "n/a" });
                    nav.add(new Object[] { "----------------------------------", "-----------------------" });
                    nav.add(new Object[] { "Average RU Statements", formatMetric(average.getStatementsCount(), 0) });
                    nav.add(new Object[] { "Average RU Inserts", formatMetric(average.getInsertsCount(), 0) });
                    nav.add(new Object[] { "Average RU Updates", formatMetric(average.getUpdatesCount(), 0) });
                    nav.add(new Object[] { "Average RU Deletes", formatMetric(average.getDeletesCount(), 0) });
                    nav.add(new Object[] { "Average RU Truncates", formatMetric(average.getTruncatesCount(), 0) });
                    // Async sources scale the per-unit average by the batch size, e.g. 4.5 × 100
                    // gives 450; sync sources use the plain average; missing queue settings give
                    // n/a.
                    nav.add(new Object[] { "Average RU Batch Statements", sourceInfo.isSync() ? formatMetric(average.getStatementsCount(), 0) :
                            sourceInfo.getReplicationQueueSettings() != null ? formatMetric(average.getStatementsCount() * sourceInfo.getReplicationQueueSettings().batchSize, 0) : "n/a"});
                    nav.add(new Object[] { "----------------------------------", "-----------------------" });
                    nav.add(new Object[] { "Average RU Commit Time ", formatMetric(average.getUnitCommitTime()) + " ms" });
                    nav.add(new Object[] { "Average RU Processing Time ", formatMetric(average.getUnitProcessingTime()) + " ms" });
                    nav.add(new Object[] { "Average RU Replica Processing Time ", sourceInfo.isSync() ? formatMetric(average.getUnitProcessingTargetTime()) + " ms" : "n/a" });
                    nav.add(new Object[] { "----------------------------------", "-----------------------" });
                    nav.add(new Object[] { "First RU Time", timestampString.apply(metricsReportFacet.getMinTimestamp()) });
                    nav.add(new Object[] { "Last RU Time", timestampString.apply(metricsReportFacet.getMaxTimestamp()) });

                    return result;
                }

                // Default view: Property/Value description of the source.
                ResultMetaData meta = ResultMetaData.newSimpleResultMetaData(
                            new Type[]{ Type.STRING, Type.STRING },
                            new String[]{ "Property", "Value"});
                RowSetNavigatorClient nav = new RowSetNavigatorClient();

                Result result = Result.newDataResult(meta);
                result.setNavigator(nav);

                boolean sync = sourceInfo.isSync();
                ReplicationSource.ReplicationSourceSettings metaData = sourceInfo.getReplicationSourceSettings();
                ReplicationQueue.ReplicationQueueSettings batchSettings = sourceInfo.getReplicationQueueSettings();

                nav.add(new Object[] { "Source Name", sourceEntityName.getSourceOrReplicaName() });
                nav.add(new Object[] { "Fully Qualified Name", sourceEntityName.getFullName()  });
                nav.add(new Object[] { "Dataspace Type", sourceEntityName.getDataspaceType() });
                nav.add(new Object[] { "Source Collection Type", AbstractCollection.getCollectionTypeName(sourceInfo.getSourceCollectionType()) });
                nav.add(new Object[] { "Enabled", sourceInfo.isEnabled() });
                nav.add(new Object[] { "Event Scope", sourceInfo.getEventScope() });
                nav.add(new Object[] { "Mode", sync ? "Sync" : "Async" });
                // Sync sources show rollback behaviour; async sources show the queue name, scan
                // intervals and, further down, the batch size.
                if (sync) {
                    nav.add(new Object[] { "Rollback On Failure", sourceInfo.isRollbackOnFailure() });
                }
                if (!sync) {
                    nav.add(new Object[] { "Replication Queue", ReplicationQueue.getQueueName(sourceEntityName.getDataspaceName(), sourceEntityName.getSourceOrReplicaName())  });
                    nav.add(new Object[] { "Replication Queue Scan", batchSettings.batchInterval + " ms" });
                    nav.add(new Object[] { "Replication Queue Scan After Error", batchSettings.batchIntervalError + " ms"  });
                }
                nav.add(new Object[] { "Replication Id", sourceInfo.getReplicationId() });
                nav.add(new Object[] { "Committed Id", sourceInfo.getCommittedReplicationId()  });

                if (!sync) {
                    nav.add(new Object[] { "RU Batch Size", batchSettings.batchSize });
                }
                nav.add(new Object[] { "RU Batch Timeout", metaData.batchTimeout + " ms" });
                nav.add(new Object[] { "Total Replicas", sourceInfo.getListReplicas().size() });
                nav.add(new Object[] { "Replica Names", ReplicationUtil.formattedOutputReplicaList(sourceInfo.getListReplicas(), true) });
                nav.add(new Object[] { "Publish Metrics Time Window", metaData.publishMetricsTimeWindow > 0 ? (metaData.publishMetricsTimeWindow + " " + SqlUtils.timeUnitToString(metaData.publishMetricsTimeWindowUnit)) : "n/a" });
                nav.add(new Object[] { "Publish Metrics Batch Window", metaData.publishMetricsUnitWindow > 0 ? metaData.publishMetricsUnitWindow: "n/a" });

                if (sync) {
                    nav.add(new Object[]{"On Rollback Triggers", sourceInfo.getRollbackTriggerNames() != null ? sourceInfo.getRollbackTriggerNames().toString() : "[]"
                    });
                    // Failed transactions are counted only for exactly one replica with a
                    // non-negative id, as committed id minus replica id, e.g. 1000 − 990 gives 10;
                    // otherwise 0.
                    long failedTransactionCount = 0;
                    if (sourceInfo.getListReplicas().size() == 1 && sourceInfo.getListReplicas().get(0).getReplicationId() >= 0) {//calculate transactions not propagated for 1 target
                        failedTransactionCount = sourceInfo.getCommittedReplicationId() - sourceInfo.getListReplicas().get(0).getReplicationId();
                    }
                    nav.add(new Object[]{ "Failed Transactions Count", failedTransactionCount });
                }
                nav.add(new Object[] { "RU Batch Error Count", sourceInfo.getReplicationErrors().getReplicationErrorsCount() });
                // A zero errors-since value prints none; the last error is formatted with its
                // distinct causes, or none.
                nav.add(new Object[] { "Batch Transfer Error Since", sourceInfo.getReplicationErrors().getReplicationErrorsSince() == 0 ? "none" : DataspaceDateTime.formatTimestampForResultSet(session, sourceInfo.getReplicationErrors().getReplicationErrorsSince()) });
                nav.add(new Object[] { "Batch Transfer Last Error", sourceInfo.getReplicationErrors().getLastReplicationError() == null ? "none" : Utils.formatExceptionWithUnrepeatedCauses(sourceInfo.getReplicationErrors().getLastReplicationError()) });

                return result;
            }

            // Target of break queueStatistics (code 3035).
            ProcessQueueCollection pqc = (ProcessQueueCollection)parameters[0];

            return pqc.getQueueStatistics(session);
        }

        // Target of break collectionDescribe. Arguments: collection, describe type, optional tuple
        // path and export format code. Each describe type returns its own table; with none
        // matched, a tuple path gives tuple detail, otherwise the collection's own properties.
        Collection collection = (Collection) parameters[0];
        int describeType = (Integer) parameters[1];
        List<String> tupleNames = (List<String>) parameters[2];
        int metaType = (Integer) parameters[3];

        // Tuple table (1035) with precision, scale and flags for each tuple.
        if (describeType == 1035) {
            ResultMetaData metaData = createMetaData(new Pair<>("Name", Type.SQL_VARCHAR),
                    new Pair<>("Type", Type.SQL_VARCHAR), new Pair<>("Precision", Type.SQL_INTEGER),
                    new Pair<>("Scale", Type.SQL_INTEGER), new Pair<>("Nullable", Type.SQL_BOOLEAN),
                    new Pair<>("Searchable", Type.SQL_BOOLEAN), new Pair<>("Primary Key", Type.SQL_BOOLEAN),
                    new Pair<>("Index", Type.SQL_BOOLEAN), new Pair<>("Identity", Type.SQL_BOOLEAN),
                    new Pair<>("Comment", Type.SQL_VARCHAR));
            RowSetNavigatorClient navigator = new RowSetNavigatorClient();
            Result result = Result.newDataResult(metaData);
            result.setNavigator(navigator);

            // When the grantee has a disclosable-field set, names of tuples outside it are masked
            // as *** while their other attributes still show; a null set masks nothing.
            OrderedHashSet disclosableFields = session.getGrantee().getDisclosableFields(collection.getBaseTable());
            for (Tuple tuple : new CollectionMetaDataImpl(collection).getTuples()) {
                String tupleName = tuple.getName();
                NameManager.ObjectName columnName = ((ColumnSchema) tuple.getColumnBase()).getObjectName();
                if (disclosableFields != null && !disclosableFields.contains(columnName)) {
                    tupleName = "***";
                }
                String comment = tuple.getComment();
                navigator.add(new Object[]{ tupleName, tuple.getTypeName(), tuple.getPrecision(), tuple.getScale(),
                        tuple.isNullable(), tuple.isSearchable(), tuple.isPrimaryKey(), tuple.isIndex(),
                        tuple.isIdentity(), comment != null ? comment : "" });
            }
            return result;
        }
        // Index table (1124): column lists, primary flag by identity with the primary index,
        // uniqueness, built and valid flags, and type.
        if (describeType == 1124) {
            ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(new Type[]{ Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR, Type.SQL_BOOLEAN, Type.SQL_BOOLEAN, Type.SQL_BOOLEAN, Type.SQL_BOOLEAN,
                    Type.STRING }, new String[]{ "Name", "Columns", "Primary Key", "Unique", "Built", "Valid", "Type" });
            RowSetNavigatorClient navigator = new RowSetNavigatorClient();
            Result result = Result.newDataResult(metaData);
            result.setNavigator(navigator);

            for (Index index : collection.getBaseTable().getIndexList()) {
                List<String> columns = new ArrayList<>();
                for (int i = 0; i < index.getColumns().length; i++) {
                    int columnIndex = index.getColumns()[i];
                    String columnName = collection.getBaseTable().getColumn(columnIndex).getNameString();
                    // Descending columns get (desc) after their name.
                    if (index.getColumnDesc()[i]) {
                        columnName = columnName + "(desc)";
                    }
                    columns.add(columnName);
                }
                // An index named IDX with no columns is skipped.
                if (columns.size() != 0 || !index.getObjectName().name.equals("IDX")) {
                    String indexType = "AVL";
                    // Snapshot indexes report their own type; all others are shown as AVL.
                    if (index instanceof IndexSnapshot) {
                        indexType = ((IndexSnapshot) index).getSIndexType().toString();
                    }
                    navigator.add(new Object[]{ index.getObjectName().getNameString(), columns.toString(),
                            collection.getBaseTable().getPrimaryIndex() == index, index.isUnique(), index.isBuilt(),
                            index.isValid(), indexType });
                }
            }
            // Full-text indexes follow, listing each table with its indexed columns, with fixed
            // flags and the type Full-Text.
            List<FullTextIndex> fullTextIndexes = collection.getBaseTable().getFullTextIndexes();
            if (fullTextIndexes != null) {
                for (FullTextIndex index : fullTextIndexes) {
                    List<String> tableColumns = new ArrayList<>();
                    List<FullTextTableIndex> tableIndexes = index.getTableIndexes();
                    for (int i = 0; i < tableIndexes.size(); i++) {
                        FullTextTableIndex tableIndex = tableIndexes.get(i);
                        String tableName = tableIndex.getTable().getObjectName().name;
                        String columnsList = tableIndex.getTable().getColumnListSQL(tableIndex.getColumnIndexes(), tableIndex.getIndexColumns().size());
                        tableColumns.add(tableName + columnsList);
                    }
                    navigator.add(new Object[]{ index.getObjectName().getNameString(), tableColumns.toString(), false,
                            false, true, true, "Full-Text" });
                }
            }
            return result;
        }
        // Trigger table (937): only recompiled triggers, grouped by kind.
        if (describeType == 937) {
            ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(new Type[]{ Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR, Type.SQL_VARCHAR, Type.SQL_VARCHAR, Type.SQL_VARCHAR, Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR, Type.SQL_VARCHAR, Type.SQL_VARCHAR },
                    new String[]{ "Event Trigger", "Trigger Type", "Trigger Condition", "Absolute Order",
                    "Relative Order", "State", "Last Error", "Created", "Last Modified" });
            RowSetNavigatorClient navigator = new RowSetNavigatorClient();
            Result result = Result.newDataResult(metaData);
            result.setNavigator(navigator);

            // Triggers grouped by kind, then by action timing
            Map<String, TreeMap<Integer, List<TriggerDef>>> triggersByType = new LinkedHashMap<>();
            // Kinds keep first-seen order. Within a kind, a TreeMap orders groups by action timing
            // index, and each group is later sorted by trigger order.
            for (TriggerDef trigger : collection.getBaseTable().triggerList) {
                if (trigger instanceof RecompiledTrigger eventTrigger) {
                    String triggerType = "EVENT";
                    // Replication event triggers are source or target kind by their entity;
                    // validate, modify and window triggers have kinds of their own; all others are
                    // EVENT.
                    if (eventTrigger instanceof ReplicationEventTrigger) {
                        AbstractReplicationEntity replicationEntity = ((ReplicationEventTrigger) eventTrigger).getReplicationEntity();
                        if (replicationEntity instanceof ReplicationSource) {
                            triggerType = "REPLICA SOURCE";
                        }
                        else {
                            triggerType = "REPLICA TARGET";
                        }
                    }
                    else if (eventTrigger instanceof ReplicationValidateTrigger) {
                        triggerType = "VALIDATE TRIGGER";
                    }
                    else if (eventTrigger instanceof ReplicationModifyTrigger) {
                        triggerType = "MODIFY TRIGGER";
                    }
                    else if (eventTrigger instanceof WindowTriggerDefSQL) {
                        triggerType = "WINDOW";
                    }
                    // getOrDefault followed by put creates the group on first use.
                    TreeMap<Integer, List<TriggerDef>> treeMap = triggersByType.getOrDefault(triggerType, new TreeMap<>());
                    triggersByType.put(triggerType, treeMap);
                    List<TriggerDef> list = treeMap.getOrDefault(trigger.getActionTimingIndex(), new ArrayList<>());
                    treeMap.put(trigger.getActionTimingIndex(), list);
                    list.add(trigger);
                }
            }
            for (Map.Entry<String, TreeMap<Integer, List<TriggerDef>>> entry : triggersByType.entrySet()) {
                // Absolute order restarts at 1 per kind and runs across timing groups. Example: P
                // with order 2 and Q with order 1 at timing 0, R at timing 1, give Q 1, P 2, R 3.
                int absoluteIndex = 1;
                for (List<TriggerDef> list : entry.getValue().values()) {
                    list.sort(Comparator.comparingInt(t -> t.triggerOrder));
                    for (TriggerDef trigger : list) {
                        RecompiledTrigger eventTrigger = (RecompiledTrigger) trigger;
                        DataspaceStateHolder stateHolder = eventTrigger.aggregateStateHolder();
                        navigator.add(new Object[]{ eventTrigger.getObjectName().name, entry.getKey(),
                                trigger.getActionTimingString() + " " + trigger.getOperationTypeString(),
                                "" + absoluteIndex++, trigger.getTriggerOrderString(),
                                eventTrigger.getStateName(stateHolder.getState()),
                                stateHolder.getLastOrSyntaxOrAllErrors(),
                                SqlUtils.getObjectCreatedTimestamp(session, trigger),
                                SqlUtils.getObjectModifiedTimestamp(session, trigger) });
                    }
                }
            }
            return result;
        }
        // Storage statistics (1126), only for snapshot tables: a row for each column, each index
        // and the delete bitmap, then a total.
        if (describeType == 1126) {
            ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(new Type[]{ Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR, Type.SQL_VARCHAR, Type.SQL_VARCHAR, Type.SQL_VARCHAR, Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR, Type.SQL_VARCHAR },
                    new String[]{ "Tuple", "Type", "Data Size In Memory", "Deleted Size In Memory",
                    "Total Size In Memory", "Size On Disk", "Deleted", "Nulls" });
            RowSetNavigatorClient navigator = new RowSetNavigatorClient();
            Result result = Result.newDataResult(metaData);
            result.setNavigator(navigator);

            if (!collection.getBaseTable().isSnapshot()) {
                throw new DataspaceException("Statistics is available for snapshots only.");
            }

            // Formats a raw row: sizes in the best unit with two decimals, a negative disk size as
            // n/a, and percentages with two decimals or n/a when negative.
            Consumer<Object[]> addRow = values -> {
                String rowName = (String) values[0];
                String rowType = (String) values[1];
                long dataSize = (Long) values[2];
                long removedSize = (Long) values[3];
                long fullSize = (Long) values[4];
                long diskSize = (Long) values[5];
                double deleted = (Double) values[6];
                double nulls = (Double) values[7];
                navigator.add(new Object[]{ rowName, rowType,
                        SizeUnit.convertToBestFractional(dataSize, SizeUnit.BYTES).toStringWithPrecision(2),
                        SizeUnit.convertToBestFractional(removedSize, SizeUnit.BYTES).toStringWithPrecision(2),
                        SizeUnit.convertToBestFractional(fullSize, SizeUnit.BYTES).toStringWithPrecision(2),
                        diskSize >= 0 ? SizeUnit.convertToBestFractional(diskSize, SizeUnit.BYTES).toStringWithPrecision(2) : "n/a",
                        deleted >= 0.0 ? String.format("%.2f ", deleted) + "%" : "n/a",
                        nulls >= 0.0 ? String.format("%.2f ", nulls) + "%" : "n/a" });
            };

            SnapshotTable sTable = ((SnapshotDataspaceTable) collection.getBaseTable()).getSTable();
            long totalInMemoryData = 0L;
            long totalInMemoryRemoved = 0L;
            long totalInMemoryFull = 0L;
            // The disk total starts at -1 and is reset to -1 whenever a part reports -1.
            long totalOnDisk = -1L;
            double totalNullsPercentage = 0.0;
            double totalDeletedPercentage = 0.0;
            // Deleted fraction over rows including deleted ones, e.g. 25 of 1000 gives 0.025,
            // shown as 2.50 %.
            if (sTable.getDeletedRows().count() > 0) {
                totalDeletedPercentage = (double) sTable.getDeletedRows().count() / sTable.rowCountWithDeleted();
            }
            for (int i = 0; i < collection.getBaseTable().columnList.size(); i++) {
                ColumnSchema columnSchema = (ColumnSchema) collection.getBaseTable().columnList.get(i);
                Column column = sTable.column(columnSchema.getNameString());
                long sizeInMemoryData = column.sizeInMemoryData();
                long sizeInMemoryFull = column.sizeInMemoryFull();
                long sizeOnDisk = column.sizeOnDisk();
                double nullsPercentage = 0.0;
                // Null percentage per column, 0 for an empty column.
                if (column.size() > 0) {
                    nullsPercentage = (double) column.countMissing() / column.size() * 100.0;
                }
                long sizeInMemoryRemoved;
                // Non-string columns estimate deleted bytes proportionally, e.g. 4000 bytes ×
                // 0.025 gives 100; string and category columns measure the deleted rows directly.
                if (column.type() != ColumnType.STRING && column.type() != ColumnType.CATEGORY) {
                    sizeInMemoryRemoved = (long) (sizeInMemoryData * totalDeletedPercentage);
                }
                else {
                    sizeInMemoryRemoved = ((AbstractStringColumn) column).sizeInMemory(sTable.getDeletedRows().getSelection());
                }
                // The data size reported excludes the deleted part.
                sizeInMemoryData -= sizeInMemoryRemoved;
                addRow.accept(new Object[]{ column.name(), columnSchema.getDataType().getNameString(), sizeInMemoryData,
                        sizeInMemoryRemoved, sizeInMemoryFull, sizeOnDisk, totalDeletedPercentage * 100.0,
                        nullsPercentage });
                totalInMemoryData += sizeInMemoryData;
                totalInMemoryRemoved += sizeInMemoryRemoved;
                totalInMemoryFull += sizeInMemoryFull;
                totalOnDisk += sizeOnDisk;
                if (sizeOnDisk == -1L) {
                    totalOnDisk = -1L;
                }
                // Running mean of column null percentages, e.g. 10 then 30 gives (10×1 + 30)/2 =
                // 20.
                totalNullsPercentage = (totalNullsPercentage * i + nullsPercentage) / (i + 1);
            }
            for (SIndex sIndex : sTable.listSIndexes()) {
                long sizeInMemoryData = sIndex.sizeInMemoryData();
                long sizeInMemoryFull = sIndex.sizeInMemoryFull();
                long sizeOnDisk = sIndex.sizeOnDisk();
                String indexType = (sIndex.getType() == SIndexType.READ_ONLY ? "READ_ONLY " : "AVL ") + "INDEX("
                        + sIndex.getColumns().stream().map(indexColumn -> indexColumn.name()).collect(Collectors.joining(","))
                        + ")";
                long sizeInMemoryRemoved = 0L;
                double deletedPercentage = 0.0;
                // Read-only indexes get the table's deleted share; AVL indexes report none.
                if (sIndex.getType() == SIndexType.READ_ONLY) {
                    sizeInMemoryRemoved = (long) (sizeInMemoryData * totalDeletedPercentage);
                    sizeInMemoryData -= sizeInMemoryRemoved;
                    deletedPercentage = totalDeletedPercentage;
                }
                addRow.accept(new Object[]{ sIndex.getName(), indexType, sizeInMemoryData, sizeInMemoryRemoved,
                        sizeInMemoryFull, sizeOnDisk, deletedPercentage * 100.0, -1.0 });
                totalInMemoryData += sizeInMemoryData;
                totalInMemoryRemoved += sizeInMemoryRemoved;
                totalInMemoryFull += sizeInMemoryFull;
                totalOnDisk += sizeOnDisk;
                if (sizeOnDisk == -1L) {
                    totalOnDisk = -1L;
                }
            }
            // The delete bitmap adds to the data total, and to the disk total only while that is
            // still known.
            long sizeInMemoryData = sTable.getDeletedRows().sizeInMemory();
            long sizeOnDisk = sTable.getDeletedRows().sizeOnDisk();
            addRow.accept(new Object[]{ "delete_map", "BITMAP", sizeInMemoryData, 0L, sizeInMemoryData, sizeOnDisk, -1.0, -1.0 });
            totalInMemoryData += sizeInMemoryData;
            if (totalOnDisk >= 0L) {
                totalOnDisk += sizeOnDisk;
            }
            addRow.accept(new Object[]{ "total", "*", totalInMemoryData, totalInMemoryRemoved, totalInMemoryFull,
                    totalOnDisk, totalDeletedPercentage * 100.0, totalNullsPercentage });
            return result;
        }
        // Metadata export (1139): 1109 gives XML, 1110 JSON, any other code the RowMetaData object
        // itself; the column is OTHER only for meta type 78.
        if (describeType == 1139) {
            RowMetaData rowMetaData = collection.getBaseTable().getRowMetaData();
            ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(new Type[]{ metaType == 78 ? Type.OTHER : Type.STRING },
                    new String[]{ "Meta Data" });
            RowSetNavigator navigator = new RowSetNavigatorClient();
            Result result = Result.newDataResult(metaData);
            result.setNavigator(navigator);

            Object toExport = rowMetaData;
            try {
                if (metaType == 1109) {
                    toExport = DataspaceStore.getContext().getXSerializer().serialize(rowMetaData);
                }
                else if (metaType == 1110) {
                    JsonCustomization serializeJson = JsonCustomization.builder()
                            .setNotation(JsonNotation.TYPE)
                            .addNotationLevel(JsonNotationLevel.NONE)
                            .setPrettyPrint(true)
                            .build();

                    toExport = HTTPUtils.getJsonSerializerForRest(DataspaceStore.getContext(), serializeJson).serialize(rowMetaData);
                }
            }
            catch (SerializerException e) {
                throw new DataspaceException("Failed to serialize meta data. Cause: " + Utils.formatExceptionWithUnrepeatedCauses(e));
            }
            navigator.add(new Object[]{ toExport });
            return result;
        }
        // DDL (639): virtual tables give their own SQL, other collections SQL built with two empty
        // sets; comment statements are appended and everything is formatted into one text.
        if (describeType == 639) {
            ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(new Type[]{ Type.SQL_VARCHAR }, new String[]{ "STATEMENT" });
            RowSetNavigatorClient navigator = new RowSetNavigatorClient();
            Result result = Result.newDataResult(metaData);
            result.setNavigator(navigator);

            List<String> sqls = new ArrayList<>();
            if (collection instanceof VirtualTableCollection) {
                sqls.add(((VirtualTableCollection) collection).getSQL(false));
            }
            else {
                sqls.addAll(Arrays.asList(collection.getSQL(new OrderedHashSet(), new OrderedHashSet())));
            }
            sqls.addAll(Arrays.asList(collection.getBaseTable().getCommentsSQL()));
            navigator.add(new Object[]{ new DDLCollectionFormatter(collection.getObjectName()).format(sqls) });
            return result;
        }
        // Tuple detail: the first name finds a top-level tuple; array types are described by their
        // element type.
        if (tupleNames != null) {
            String tupleName = tupleNames.stream().collect(Collectors.joining("."));
            Tuple tuple = (Tuple) new CollectionMetaDataImpl(collection).getTuples().stream()
                    .filter(t -> t.getName().equals(tupleNames.get(0))).findAny().orElse(null);
            if (tuple == null) {
                throw new DataspaceException("Tuple '" + tupleNames.get(0) + "' doesn't exist.");
            }
            ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(new Type[]{ Type.STRING, Type.STRING },
                    new String[]{ "Property", "Value" });
            Result result = Result.newDataResult(metaData);
            RowSetNavigatorClient navigator = new RowSetNavigatorClient();
            result.setNavigator(navigator);

            Type dataType = tuple.getDataspaceType();
            if (dataType instanceof ArrayType) {
                dataType = ((ArrayType) dataType).collectionBaseType();
            }
            if (tupleNames.size() == 1) {
                String comment = tuple.getComment();
                navigator.add(new Object[]{ "Name", tuple.getName() });
                navigator.add(new Object[]{ "Type", tuple.getTypeName() });
                navigator.add(new Object[]{ "Precision", tuple.getPrecision() });
                navigator.add(new Object[]{ "Scale", tuple.getScale() });
                navigator.add(new Object[]{ "Nullable", tuple.isNullable() });
                navigator.add(new Object[]{ "Searchable", tuple.isSearchable() });
                navigator.add(new Object[]{ "Primary Key", tuple.isPrimaryKey() });
                navigator.add(new Object[]{ "Index", tuple.isIndex() });
                navigator.add(new Object[]{ "Comment", comment != null ? comment : "" });
                // Semantic details are added only for non-primitive internal classes with a
                // semantic type whose ancestor name is not a SemanticTypeAncestor constant, since
                // valueOf throws for unknown names and the catch adds the rows.
                Class<?> clazz = dataType.getInternalClass(session);
                if (clazz != null && !EntityCompleter.isPrimitive(clazz)) {
                    SemanticType semanticType = DataspaceStoreManager.getContext().getSemanticTypeCache().lookupSemanticClass(clazz);
                    if (semanticType != null) {
                        // Details are shown only for types that are not built-in ancestors
                        try {
                            SerializerUtils.SemanticTypeAncestor.valueOf(semanticType.getAncestorType());
                        }
                        catch (Exception e) {
                            navigator.add(new Object[]{ "Ancestor", semanticType.getAncestorType() });
                            navigator.add(new Object[]{ "Description", semanticType.getDescription() });
                            navigator.add(new Object[]{ "System", semanticType.isSystem() });
                            navigator.add(new Object[]{ "Valid", semanticType.isValid() });
                            navigator.add(new Object[]{ "Dirty", semanticType.isDirty() });
                            com.alvitra.repository.pkg.Package pkg = DataspaceStoreManager.getRuntimeContext()
                                    .getPackageLoaderRegistry().lookupPackageBySemanticType(semanticType);
                            if (pkg != null) {
                                navigator.add(new Object[]{ "Package", pkg.getFullName() });
                            }
                        }
                    }
                }
            }
            else {
                // Nested paths need the internal class to describe.
                Class<?> clazz = dataType.getInternalClass(session);
                if (clazz == null) {
                    throw new DataspaceException("Failed to load class for tuple '" + tuple.getName() + "' of type '"
                            + tuple.getTypeName() + "'.");
                }
                // Removes the first name from the list held in parameters itself; the remaining
                // names joined with dots form the path that is described.
                tupleNames.remove(0);
                try {
                    RowSet rowSet = new SemanticTypeEntitiesDescriber(false,
                            tupleNames.stream().collect(Collectors.joining(".")), DataspaceStoreManager.getContext())
                            .describe(clazz);
                    // Only the first describer row is used, one property per column.
                    if (rowSet.next()) {
                        for (int i = 1; i <= rowSet.getMeta().getColumnCount(); i++) {
                            navigator.add(new Object[]{ rowSet.getMeta().getColumnName(i), rowSet.getString(i) });
                        }
                    }
                }
                catch (Exception e) {
                    // Failures name the full original path, joined before the removal.
                    throw new DataspaceException("Failed to analyze tuple '" + tupleName + "'. Cause: " + e.getMessage());
                }
            }
            return result;
        }
        // No describe type matched and no path given: the collection provides its own property
        // table.
        return collection.getCollectionProperties(session);
    }

    /**
     * Appends Created and Last Modified rows from stored timestamps; a missing pair or a missing
     * half prints n/a.
     */
    private void addCreatedModifiedTimestampToDescribe(RowSetNavigator nav, Session session, SchemaObject schemaObject) {
        Pair<Timestamp, Timestamp> timestampPair = session.dataspaceStore.schemaManager.loadObjectTimestamps(session, schemaObject);

        nav.add(new Object[]{ "Created", timestampPair == null || timestampPair.first == null ? "n/a" : DataspaceDateTime.getSqlTimestampString(timestampPair.first)});
        nav.add(new Object[]{ "Last Modified", timestampPair == null || timestampPair.second == null ? "n/a" : DataspaceDateTime.getSqlTimestampString(timestampPair.second)});
    }

    /**
     * Two decimals, e.g. 3.14159 prints as 3.14.
     */
    private String formatMetric(double metric) {
        return formatMetric(metric, 2);
    }

    /**
     * String.format uses the default locale, so the decimal separator follows it.
     */
    private String formatMetric(double metric, int precision) {
        return String.format("%." + precision + "f", metric);
    }

    /**
     * Looks up the event's model; on failure it logs and returns Unknown, so a table row never
     * fails on a missing model.
     */
    private Object resolveEventModel(String eventId) {
        try {
            return DataspaceManager.getContext().getDatagramPrototypeCache().getModel(eventId);
        }
        catch (DatagramFactoryException e) {
            Trace.logError(this, "Event model not found for event [" + eventId + "]. Cause: " + e.getMessage());
            return "Unknown";
        }
    }

    /**
     * Reports the transaction flag chosen in the constructor.
     */
    @Override
    public boolean isAutoCommitStatement() {
        return isTransactionStatement;
    }

    /**
     * Returns the statement's SQL text, which explain mode shows.
     */
    @Override
    public String describe(Session session) {
        return sql;
    }

    /**
     * JSON description holding only the sql key; LinkedHashMap keeps insertion order.
     */
    @Override
    public Map<String, Object> describeJson(Session session) {
        Map<String, Object> result = new LinkedHashMap<>();

        result.put("sql", sql);

        return result;
    }

    /**
     * Returns null instead of failing when no array exists or order is past its end.
     */
    public Object getParameter(int order) {
        return parameters != null && parameters.length > order ? parameters[order] : null;
    }

}
