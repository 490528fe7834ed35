package com.alvitra.ds.parser.statement;

import com.alvitra.Trace;
import com.alvitra.cli.ds.CollectionType;
import com.alvitra.cli.ds.collection.Facets;
import com.alvitra.cli.ds.collection.JournalFileTable;
import com.alvitra.ds.AbstractDataspace;
import com.alvitra.ds.CheckpointManager;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.DataspaceStoreManager;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.core.DataspaceStoreState;
import com.alvitra.ds.core.MemoryModel;
import com.alvitra.ds.io.scriptio.ScriptWriterText;
import com.alvitra.ds.lib.DataspaceDateTime;
import org.hsqldb.lib.HashMappedList;
import org.hsqldb.lib.Iterator;
import org.hsqldb.lib.OrderedHashSet;
import org.hsqldb.lib.WrapperIterator;
import org.hsqldb.lib.java.JavaSystem;
import org.hsqldb.store.ValuePool;
import com.alvitra.ds.navigator.RowSetNavigator;
import com.alvitra.ds.navigator.RowSetNavigatorClient;
import com.alvitra.ds.parser.completion.DataspaceFunctionUnitManagerForCompletion;
import com.alvitra.ds.parser.expression.ExecBlockExpression;
import com.alvitra.ds.parser.expression.ExecImmediateExpression;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.parser.expression.FindTextExpression;
import com.alvitra.ds.persist.BaseStoreProperties;
import com.alvitra.ds.persist.DataspaceStoreProperties;
import com.alvitra.ds.persist.LogRecordType;
import com.alvitra.ds.persist.PersistentStore;
import com.alvitra.ds.persist.fulltext.FullTextIndex;
import com.alvitra.ds.persist.index.Index;
import com.alvitra.ds.persist.jfq.FileQueueFilesManager;
import com.alvitra.ds.persist.snapshot.IndexSnapshot;
import com.alvitra.ds.replication.AbstractReplicationEntity;
import com.alvitra.ds.replication.ReplicaInfo;
import com.alvitra.ds.replication.ReplicaState;
import com.alvitra.ds.replication.ReplicationData;
import com.alvitra.ds.replication.ReplicationDataTransaction;
import com.alvitra.ds.replication.ReplicationEntityName;
import com.alvitra.ds.replication.ReplicationOperationType;
import com.alvitra.ds.replication.ReplicationQueue;
import com.alvitra.ds.replication.ReplicationQueueFileBased;
import com.alvitra.ds.replication.ReplicationResponse;
import com.alvitra.ds.replication.ReplicationSource;
import com.alvitra.ds.replication.ReplicationTarget;
import com.alvitra.ds.replication.ReplicationUtil;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.result.ResultMetaData;
import com.alvitra.ds.result.ResultPseudo;
import com.alvitra.ds.rights.Grantee;
import com.alvitra.ds.rights.Right;
import com.alvitra.ds.rights.UserWrapper;
import com.alvitra.ds.schema.DataspaceSchema;
import com.alvitra.ds.schema.RplSchemaObject;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.AbstractCollection;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.collection.CollectionMetaDataImpl;
import com.alvitra.ds.schema.collection.Tuple;
import com.alvitra.ds.schema.collection.cspace.CSpace;
import com.alvitra.ds.schema.collection.cspace.definitions.KAssertionTypeSchemaObject;
import com.alvitra.ds.schema.collection.cspace.definitions.KGraphInstanceSchemaObject;
import com.alvitra.ds.schema.collection.cspace.definitions.KGraphTypeSchemaObject;
import com.alvitra.ds.schema.collection.cspace.definitions.KLinkTypeSchemaObject;
import com.alvitra.ds.schema.collection.cspace.definitions.KNodeTypeSchemaObject;
import com.alvitra.ds.schema.collection.cspace.instances.KGraph;
import com.alvitra.ds.schema.collection.cspace.tables.CSpaceSysTablesManager;
import com.alvitra.ds.schema.collection.cspace.tables.KAssertionTableManager;
import com.alvitra.ds.schema.collection.cspace.tables.KNodeTableManager;
import com.alvitra.ds.schema.collection.fspace.hadoop.HadoopVirtualTableCollection;
import com.alvitra.ds.schema.collection.fspace.table.JournalFileTableCollection;
import com.alvitra.ds.schema.collection.fspace.table.LogFileTableCollection;
import com.alvitra.ds.schema.collection.qspace.equeue.EventQueueCollection;
import com.alvitra.ds.schema.collection.qspace.pqueue.ProcessQueueCollection;
import com.alvitra.ds.schema.collection.qspace.pqueue.ProcessQueueRecipientsTableManager;
import com.alvitra.ds.schema.collection.qspace.pqueue.ProcessState;
import com.alvitra.ds.schema.collection.qspace.queue.BlockingQueueCollection;
import com.alvitra.ds.schema.collection.stream.SourceStreamCollection;
import com.alvitra.ds.schema.collection.tspace.etable.EventTableCollection;
import com.alvitra.ds.schema.collection.tspace.table.SnapshotCollection;
import com.alvitra.ds.schema.collection.tspace.vtable.VirtualTableCollection;
import com.alvitra.ds.schema.column.ColumnBase;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.constraint.ReferenceLink;
import com.alvitra.ds.schema.event.Actor;
import com.alvitra.ds.schema.job.JobObject;
import com.alvitra.ds.schema.procedure.FunctionSQL;
import com.alvitra.ds.schema.procedure.RoutineSchema;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.schema.sequence.NumberSequence;
import com.alvitra.ds.schema.server.ServerObject;
import com.alvitra.ds.schema.server.ServerRole;
import com.alvitra.ds.schema.table.FileTable;
import com.alvitra.ds.schema.table.JournalFileQueueTable;
import com.alvitra.ds.schema.table.SnapshotDataspaceTable;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.schema.table.TableWorks;
import com.alvitra.ds.schema.timer.TimerObject;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.session.SessionData;
import com.alvitra.ds.stable.index.SIndex;
import com.alvitra.ds.state.DataspaceStateHolder;
import com.alvitra.ds.trigger.EventTriggerDefSQL;
import com.alvitra.ds.trigger.RecompiledTrigger;
import com.alvitra.ds.trigger.ReplicationEventTrigger;
import com.alvitra.ds.trigger.ReplicationModifyTrigger;
import com.alvitra.ds.trigger.ReplicationValidateTrigger;
import com.alvitra.ds.trigger.Trigger;
import com.alvitra.ds.trigger.TriggerDef;
import com.alvitra.ds.trigger.WindowTriggerDefSQL;
import com.alvitra.ds.types.AspectsSchemaObject;
import com.alvitra.ds.types.FacetsSchemaObject;
import com.alvitra.ds.types.FacetsUtils;
import com.alvitra.ds.types.OtherType;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.ds.types.TimestampData;
import com.alvitra.ds.types.Type;
import com.alvitra.ds.utils.RowSetFactoryForDSResult;
import com.alvitra.ds.utils.SourceEventFlowDataImpl;
import com.alvitra.ds.utils.SqlUtils;
import com.alvitra.ds.utils.schemaserialization.DumpLoadUtil;
import com.alvitra.ds.utils.schemaserialization.ObjectType;
import com.alvitra.ds.utils.schemaserialization.SchemaComparator;
import com.alvitra.ds.utils.schemaserialization.SchemaDumper;
import com.alvitra.ds.utils.schemaserialization.SchemaLoader;
import com.alvitra.lib.file.AbstractRecordTypeDefinition;
import com.alvitra.lib.file.FileDescriptor;
import com.alvitra.lib.file.FileDescriptorBuilder;
import com.alvitra.lib.file.FileDescriptorFactory;
import com.alvitra.lib.file.FileLinesReader;
import com.alvitra.lib.file.FileRecordsReader;
import com.alvitra.lib.file.FileRecordsWriter;
import com.alvitra.lib.timer.FabricTimer;
import com.alvitra.lib.timer.FabricTimerManager;
import com.alvitra.lib.timer.FabricTimerState;
import com.alvitra.lib.utils.Pair;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.omf.java.Utils;
import com.alvitra.omf.json.jackson.JsonNotation;
import com.alvitra.omf.json.jackson.JsonNotationLevel;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.repository.cli.RepositoryAccessor;
import com.alvitra.repository.enums.PackageType;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.enums.AcknowledgeAction;
import com.alvitra.sdo.event.AcknowledgementEvent;
import com.alvitra.sdo.operation.SLMessage;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.rowset.RowSetPrinter;
import com.alvitra.sef.dataspace.DataspaceManager;
import com.alvitra.sef.dispatcher.AbstractDataspaceComponent;
import com.alvitra.sef.dispatcher.AbstractModeratorOperation;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.sef.enums.ComponentState;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.mf.admin.FabricTimerFactory;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.EventFlowEntity;
import com.alvitra.sef.pkg.PackageDescriptor;
import com.alvitra.sef.pkg.PackageManifestManager;
import com.alvitra.sef.security.Group;
import com.alvitra.sef.security.User;
import com.alvitra.sef.service.ServiceDescriptor;
import com.alvitra.sef.service.ServiceManager;
import com.alvitra.sef.service.ServiceManagerException;
import com.alvitra.sef.trace.record.LogRecordMatcherPattern;
import com.alvitra.sef.trace.record.LogRecordMatcherResolver;
import com.alvitra.sef.trace.record.TimestampResolverUtils;
import com.alvitra.service.osf.config.ActiveEvent;
import com.alvitra.slex.file.SLFileInputStream;
import com.alvitra.slex.file.SLFileOutputStream;
import com.alvitra.tools.parser.ParserPositionalException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.nio.file.Paths;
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
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * A command statement. The constructor configures grouping, transaction and logging
 * behaviour by the statement type; execution runs the command and writes it to the log
 * when required.
 *
 * Executes a parsed statement command against a session.
 */
public class StatementCommand extends Statement {

    /**
     * Holds the caller's args array itself. Later changes to that array are visible through
     * getParameters.
     */
    Object[]                parameters;
    /**
     * Name of the object affected by the command, used to form the log record.
     * Starts null and is passed unchanged to the logger.
     */
    NameManager.ObjectName  logRecordName       = null;

    public StatementCommand(int type, Object[] args) {
        this(type, args, null, null);
    }

    public StatementCommand(int type, Object[] args, NameManager.ObjectName[] readNames,
                            NameManager.ObjectName[] writeNames) {
        super(type);

        // Defaults to true. Each case below clears it where needed, so a case that does not set it
        // leaves the statement transactional.
        isTransactionStatement = true;
        parameters             = args;

        // A null array keeps whatever read or write names the superclass already set.
        if (readNames != null) readTableNames = readNames;
        if (writeNames != null) writeTableNames = writeNames;

        switch (type) {

            case 43 :
                references             = new OrderedHashSet();
                isTransactionStatement = false;
                isLogged               = false;
                group                  = 2017;
                break;

            case 1002 :
                group    = 2014;
                isLogged = false;
                break;

            case 1003 :
                group                  = 2014;
                isTransactionStatement = false;
                isLogged               = false;
                break;

            // A null name in parameters[0] switches the return type to 2. Execution then falls
            // into the cases below, which replace group 2014 with 2013 and clear
            // isTransactionStatement. isLogged stays false.
            case 1004 : {
                String name = (String) parameters[0];

                if (name == null) {
                    statementReturnType = 2;
                }

                group    = 2014;
                isLogged = false;
            }
            // falls through
            case 1025 :
            case 1026 :
                isTransactionStatement = false;
                group                  = 2013;
                break;

            case 1005 :
                group                  = 2011;
                isTransactionStatement = false;
                isLogged               = false;
                break;

            case 1011 :
            case 1012 :
            case 1013 :
            case 1014 :
            case 1016 :
            case 1018 :
            case 1019 :
            case 1020 :
            case 1023 :
            case 1024 :
            case 1027 :
            case 1028 :
            case 1029 :
            case 1033 :
            case 1034 :
            case 1036 :
            case 1038 :
            case 1039 :
            case 1040 :
            case 1041 :
            case 1044 :
            case 1045 :
            case 3080 :
            case 3140 :
            case 3211 :
            case 3212 :
                group                  = 2013;
                isTransactionStatement = true;
                break;

            case 1015 :
                isTransactionStatement = false;
                group                  = 2013;
                break;

            case 1060 :
            case 1061 :
            case 1062 :
                group                  = 2013;
                isTransactionStatement = false;
                break;

            case 1191 :
                group                  = 2009;
                statementReturnType    = 2;
                isTransactionStatement = false;
                isLogged               = false;
                break;

            case 1193 :
                group                  = 2013;
                isTransactionStatement = false;
                isLogged               = false;
                break;

            case 1194 :
                group = 2012;

                // parameters[0] must be a Table, or the cast throws. Only snapshot tables skip
                // logging.
                if (((Table) parameters[0]).isSnapshot()) {
                    isLogged = false;
                }
                break;

            // Falls through with isLogged already false. The next case replaces references with a
            // new set, so only its single entry remains.
            case 1196 :
                references = new OrderedHashSet();
                isLogged   = false;
            // falls through
            case 1195 :
            // parameters[0] must be a NameManager.ObjectName. It becomes the only reference.
            case 3262 : {
                references = new OrderedHashSet();
                group      = 2012;

                references.add((NameManager.ObjectName) parameters[0]);
                break;
            }

            case 1197 :
                group = 2012;
                break;

            case 1198 :
                group = 2012;
                break;

            // parameters[0] is added as a reference without a cast. args[1] decides logging: the
            // break keeps the inherited isLogged for any value other than a FileTable or a
            // session-based Table.
            case 1205 : {
                references = new OrderedHashSet();
                group      = 2014;

                references.add(parameters[0]);

                // session based and file tables are not logged
                if (!(args[1] instanceof FileTable)
                        && (!(args[1] instanceof Table) || !((Table) args[1]).isSessionBased)) {
                    break;
                }

                isLogged = false;
                break;
            }

            case 3010 :
            case 3011 :
                references             = new OrderedHashSet();
                isTransactionStatement = true;
                isLogged               = false;
                group                  = 2017;
                break;

            case 3012 :
            case 3013 :
            case 3015 :
            case 3016 :
            case 3069 :
            case 3070 :
            case 3088 :
            case 3090 :
            case 3091 :
            case 3096 :
            case 3097 :
            case 3098 :
            case 3099 :
            case 3111 :
            case 3147 :
            case 3148 :
            case 3149 :
            case 3150 :
            case 3151 :
            case 3152 :
            case 3226 :
            case 3282 :
            case 3316 :
                references             = new OrderedHashSet();
                isTransactionStatement = true;
                isLogged               = false;
                group                  = 2017;
                break;

            case 3017 :
            case 3025 :
            case 3027 :
            case 3028 :
            case 3038 :
            case 3048 :
            case 3049 :
            case 3053 :
            case 3055 :
            case 3056 :
            case 3057 :
            case 3058 :
            case 3074 :
            case 3075 :
            case 3076 :
            case 3077 :
            case 3078 :
            case 3079 :
            case 3081 :
            case 3083 :
            case 3086 :
            case 3087 :
            case 3092 :
            case 3093 :
            case 3109 :
            case 3119 :
            case 3121 :
            case 3122 :
            case 3130 :
            case 3144 :
            case 3153 :
            case 3157 :
            case 3171 :
            case 3180 :
            case 3183 :
            case 3186 :
            case 3187 :
            case 3197 :
            case 3199 :
            case 3200 :
            case 3206 :
            case 3255 :
            case 3261 :
            case 3289 :
            case 3296 :
            case 3297 :
            case 3301 :
            case 3302 :
            case 3318 :
            case 3343 :
                references             = new OrderedHashSet();
                isTransactionStatement = false;
                isLogged               = false;
                group                  = 2017;
                break;

            case 3033 :
            case 3034 :
                references             = new OrderedHashSet();
                group                  = 2017;
                isTransactionStatement = true;
                break;

            case 3050 :
            case 3051 :
                references             = new OrderedHashSet();
                isTransactionStatement = false;
                isLogged               = true;
                group                  = 2017;
                break;

            case 3061 :
            case 3065 :
            case 3228 :
                references             = new OrderedHashSet();
                isTransactionStatement = true;
                isLogged               = false;
                group                  = 2017;
                break;

            case 3137 :
            case 3138 :
            case 3168 :
                references             = new OrderedHashSet();
                isTransactionStatement = true;
                isLogged               = false;
                group                  = 2017;
                break;

            case 3146 :
                group                  = 2017;
                isTransactionStatement = true;
                isLogged               = false;
                break;

            case 3159 :
            case 3160 :
                references             = new OrderedHashSet();
                isTransactionStatement = false;
                isLogged               = true;
                group                  = 2017;
                break;

            case 3165 :
            case 3166 :
                references             = new OrderedHashSet();
                isTransactionStatement = true;
                isLogged               = false;
                group                  = 2017;
                break;

            case 3172 :
            case 3208 :
            case 3236 :
            case 3237 :
            case 3260 :
                references             = new OrderedHashSet();
                isTransactionStatement = false;
                isLogged               = false;
                group                  = 2017;
                break;

            case 3173 :
            case 3174 :
            case 3175 :
                references             = new OrderedHashSet();
                isTransactionStatement = false;
                isLogged               = false;
                group                  = 2017;
                break;

            // args[0] must be a ReplicationEntityName. These two types stay transactional and are
            // logged only for the local node.
            case 3181 :
            case 3182 :
                references             = new OrderedHashSet();
                isTransactionStatement = true;

                if (((ReplicationEntityName) args[0]).isLocalNode()) {
                    isLogged = true;
                } else {
                    isLogged = false;
                }

                group = 2017;
                break;

            // Only a local node makes these transactional. They are never logged.
            case 3188 :
            case 3220 :
            case 3248 :
            case 3249 :
                references = new OrderedHashSet();

                if (((ReplicationEntityName) args[0]).isLocalNode()) {
                    isTransactionStatement = true;
                } else {
                    isTransactionStatement = false;
                }

                isLogged = false;
                group    = 2017;
                break;

            case 3217 :
            case 3218 :
            case 3219 :
            case 3272 :
            case 3273 :
            // parameters[0] must be an AbstractCollection. Its object name becomes the only
            // reference, and isLogged and isTransactionStatement keep their earlier values.
            case 3274 : {
                references = new OrderedHashSet();
                group      = 2017;

                references.add(((AbstractCollection) parameters[0]).getObjectName());
                break;
            }

            case 3227 :
                references             = new OrderedHashSet();
                isTransactionStatement = false;
                isLogged               = false;
                group                  = 2017;
                break;

            // Local node: transactional and logged. Any other node: neither.
            case 3229 :
            case 3230 :
            case 3231 :
            case 3232 :
                references = new OrderedHashSet();

                if (((ReplicationEntityName) args[0]).isLocalNode()) {
                    isTransactionStatement = true;
                    isLogged               = true;
                } else {
                    isTransactionStatement = false;
                    isLogged               = false;
                }

                group = 2017;
                break;

            case 3233 :
                references = new OrderedHashSet();

                if (((ReplicationEntityName) args[0]).isLocalNode()) {
                    isTransactionStatement = true;
                } else {
                    isTransactionStatement = false;
                }

                isLogged = false;
                group    = 2017;
                break;

            case 3239 :
                references             = new OrderedHashSet();
                isTransactionStatement = false;
                isLogged               = false;
                group                  = 2017;
                break;

            case 3240 :
            case 3252 :
                references             = new OrderedHashSet();
                isTransactionStatement = false;
                isLogged               = false;
                group                  = 2017;
                break;

            case 3253 :
            case 3254 :
                references             = new OrderedHashSet();
                isTransactionStatement = false;
                isLogged               = true;
                group                  = 2017;
                break;

            case 3271 :
                references             = new OrderedHashSet();
                isTransactionStatement = false;
                isLogged               = false;
                group                  = 2017;
                break;

            case 3275 :
                references             = new OrderedHashSet();
                isTransactionStatement = false;
                isLogged               = true;
                group                  = 2017;
                break;

            case 3278 :
                references             = new OrderedHashSet();
                isTransactionStatement = false;
                isLogged               = false;
                group                  = 2017;
                break;

            // A local node takes group 2014 and is both transactional and logged. Any other node
            // falls to group 2017 with both flags off.
            case 3281 :
                references = new OrderedHashSet();

                if (((ReplicationEntityName) args[0]).isLocalNode()) {
                    group                  = 2014;
                    isTransactionStatement = true;
                    isLogged               = true;
                    break;
                }

                group                  = 2017;
                isTransactionStatement = false;
                isLogged               = false;
                break;

            case 3283 :
                group                  = 2012;
                isLogged               = false;
                isTransactionStatement = false;
                break;

            case 3286 :
                references             = new OrderedHashSet();
                isTransactionStatement = false;
                isLogged               = false;
                group                  = 2017;
                break;

            case 3288 :
                references             = new OrderedHashSet();
                isTransactionStatement = false;
                isLogged               = false;
                group                  = 2017;
                break;

            // parameters[0] must be a Collection. Its object name becomes the only reference.
            case 3292 :
            case 3293 : {
                references = new OrderedHashSet();
                group      = 2012;

                references.add(((Collection) parameters[0]).getObjectName());
                break;
            }

            // Logged regardless of node. isTransactionStatement keeps its default of true.
            case 3304 :
            case 3305 :
                references = new OrderedHashSet();
                group      = 2014;
                isLogged   = true;
                break;

            case 3312 :
                references             = new OrderedHashSet();
                isTransactionStatement = true;
                isLogged               = false;
                group                  = 2017;
                break;

            case 3320 :
            case 3322 :
            case 3325 :
            case 3327 :
            case 3332 :
            case 3333 :
            case 3336 :
            case 3337 :
                references             = new OrderedHashSet();
                isTransactionStatement = false;
                isLogged               = false;
                group                  = 2017;
                break;

            // Every type this class accepts needs a case here. Any other value fails construction
            // with runtime error 201.
            default :
                throw com.alvitra.ds.error.Error.runtimeError(201, "StatementCommand");
        }
    }

    public Object[] getParameters() {
        return parameters;
    }

    /**
     * Runs the command and, when isLogged is set, writes its SQL to the dataspace log. Any
     * Throwable from getResult, including unchecked ones, becomes an error result, so callers
     * always get a Result back.
     */
    @Override
    public Result execute(Session session) {

        Result result;
        try {
            result = getResult(session);
        } catch (Throwable t) {
            result = Result.newErrorResult(t, null);
        }
        // On error the exception is tagged with this statement's group and type, and the method
        // returns before logging, so a failed command never reaches the log.
        if (result.isError()) {
            result.getException().setStatementType(group, type);

            return result;
        }

        try {
            if (isLogged) {
                LogRecordType logType   = LogRecordType.OTHER;
                // Types 1195, 3217 and 3292 log as LINK; 3262, 3218 and 3293 log as UNLINK. Every
                // other logged type, including 3272 and 3273, logs as OTHER.
                if (type == 1195 || type == 3217 && type != 3272 || type == 3292) {
                    logType = LogRecordType.LINK;
                } else if (type == 3262 || type == 3218 && type != 3273 || type == 3293) {
                    logType = LogRecordType.UNLINK;
                }
                session.dataspaceStore.dataspaceLogger.writeOtherStatement(session, logType, sql, logRecordName);
            }

        } catch (Throwable e) {
            // A logger failure replaces the successful result with an error that carries the SQL.
            // The command has already run by this point, and nothing here undoes its effects.
            return Result.newErrorResult(e, sql);
        }

        return result;
    }

    Result getResult(Session session) {

        if (isExplain) {
            return Result.newSingleColumnStringResult("OPERATION",
                    describe(session));
        }
        switch (type) {

            case 43 : {
                ExecImmediateExpression execImmediateExpression = (ExecImmediateExpression) parameters[0];

                return execImmediateExpression.getResult(session);
            }
            case 1002 : {
                boolean newFile = ((Boolean) parameters[0]).booleanValue();
                ((Boolean) parameters[1]).booleanValue();
                CheckpointManager.CheckpointStats.CheckpointAttempt    auditAttempt = (CheckpointManager.CheckpointStats.CheckpointAttempt)parameters[3];
                Result  result = null;
                
                try {
                    // System administrator only
                    session.checkAdmin();
                    session.checkDDLWrite();
                    
                    result = session.dataspaceStore.dataspaceLogger.checkpoint(newFile, auditAttempt);
                } catch (DataspaceException e) {
                    result = Result.newErrorResult(e,sql);
                    return result;
                } finally {
                    if (auditAttempt != null && !auditAttempt.isAuto()) {
                        auditAttempt.setSuccess(result != null && !result.isError());
                        auditAttempt.setEndTimestamp(System.currentTimeMillis());
                        session.dataspaceStore.checkpointManager.addCheckpointAttempt(auditAttempt);
                        session.dataspaceStore.checkpointManager.updateCheckpointResult(result);
                    }
                }                
                
                return result;
            }
            case 1004 : {
                ScriptWriterText dsw = null;
                String file = (String)parameters[0];
                try {
                    session.checkAdmin();
                    if (file == null) {
                        return session.dataspaceStore.getScript(false);
                    }
                    dsw = new ScriptWriterText(session.dataspaceStore, file, true, true, true);
                    dsw.writeAll(null);
                    dsw.close();
                    return Result.updateNoResult;
                } catch (DataspaceException e) {

                    return Result.newErrorResult(e, sql);
                }
            }
            case 1005 : {
                try {
                    long  sessId     = ((Number)parameters[0]).longValue();
                    int   action     = ((Number)parameters[1]).intValue();
                    Session targetSession = session.dataspaceStore.collectionSessionManager.getSession( sessId );

                    if (sessId > 0) {
                        throw new DataspaceException("ALTER SESSION not supported because works with errors.");
                    }

                    if ( targetSession == null ) {
                        throw com.alvitra.ds.error.Error.error( 4500 ); // session is unknown
                    }

                    switch ( action ) {
                        case 2:
                            targetSession.resetSession();
                            break;

                        case 233:
                            targetSession.abortTransaction = true;
                            targetSession.latch.setCount(0);
                            break;

                        case 236:
                            targetSession.sessionData.closeAllNavigators();
                            break;

                        case 278:
                            targetSession.sessionData.persistentStoreCollection.clearAllTables();
                            break;
                            
                        case 39:
                            targetSession.abortTransaction = true;
                            targetSession.latch.setCount(0);
                            targetSession.close();
                            break;

                        default:
                            break;
                    }
                } catch (DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }
                return Result.updateNoResult;
            }

            case 1011 : {
                try {
                    boolean mode =
                        ((Boolean) parameters[0]).booleanValue();

                    session.checkAdmin();
                    session.checkDDLWrite();
                    session.dataspaceStore.dataspaceLogger.setIncrementBackup(mode);
                    setProperty(session, "dtspace.incremental_backup", mode);
                    return Result.updateNoResult;
                } catch (DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }
            }
            case 1012 : {
                try {
                    int value =
                        ((Integer) parameters[0]).intValue();

                    session.checkAdmin();
                    session.checkDDLWrite();
                    session.dataspaceStore.dataspaceLogger.setCacheMaxRows(value);
                    setProperty(session, "dtspace.cache_rows", value);
                    return Result.updateNoResult;
                } catch (DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }
            }
            case 1013 : {
                try {
                    int value =
                        ((Integer) parameters[0]).intValue();

                    session.checkAdmin();
                    session.checkDDLWrite();
                    session.dataspaceStore.dataspaceLogger.setCacheSize(value);
                    setProperty(session, "dtspace.cache_size", value);
                    return Result.updateNoResult;
                } catch (DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }
            }
            case 1014 : {
                try {
                    int value =
                        ((Integer) parameters[0]).intValue();

                    session.checkAdmin();
                    session.checkDDLWrite();
                    session.dataspaceStore.dataspaceLogger.setDefagLimit(value);
                    setProperty(session, "dtspace.defrag_limit", value);
                    return Result.updateNoResult;
                } catch (DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }
            }
            case 1015 : {
                try {
                    int value =
                        ((Integer) parameters[0]).intValue();

                    session.checkAdmin();
                    session.checkDDLWrite();
                    session.dataspaceStore.dataspaceLogger.setEventLogLevel(value, false);
                    setProperty(session, "dtspace.applog", value);
                    return Result.updateNoResult;
                } catch (DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }
            }
            case 1016 : {
                try {
                    int value =
                        ((Integer) parameters[0]).intValue();

                    session.checkAdmin();
                    session.checkDDLWrite();
                    
                    if (session.isProcessingLog) {
                        session.dataspaceStore.dataspaceLogger.setLobFileScaleNoCheck(value);
                    }
                    else {
                        session.dataspaceStore.dataspaceLogger.setLobFileScale(value);
                    }
                    
                    setProperty(session, "dtspace.lob_file_scale", value);
                    return Result.updateNoResult;
                } catch (DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }
            }
            case 1018 : {
                try {
                    boolean value =
                        ((Boolean) parameters[0]).booleanValue();

                    session.checkAdmin();
                    session.checkDDLWrite();
                    session.dataspaceStore.dataspaceLogger.setLogData(value);
                    setProperty(session, "dtspace.log_data", value);
                    return Result.updateNoResult;
                } catch (DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }
            }
            case 1019 : {
                try {
                    int value =
                        ((Integer) parameters[0]).intValue();

                    session.checkAdmin();
                    session.checkDDLWrite();
                    session.dataspaceStore.dataspaceLogger.setLogSize(value * 1024 * 1024);
                    setProperty(session, "dtspace.log_size", value);
                    return Result.updateNoResult;
                } catch (DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }
            }
            case 1020 : {
                try {
                    session.checkAdmin();
                    session.checkDDLWrite();

                    Object  v = parameters[0];

                    if (v instanceof Boolean) {
                        boolean value = (Boolean) parameters[0];

                        session.dataspaceStore.dataspaceLogger.setNioDataFile(value);
                        setProperty(session, "dtspace.nio_data_file", value);
                    }
                    else {
                        int value = (Integer) parameters[0];

                        session.dataspaceStore.dataspaceLogger.setNioMaxSize(value);
                        setProperty(session, "dtspace.nio_max_size", value);
                        
                    }
                    return Result.updateNoResult;
                } catch (DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }
            }
            case 1023 : {
                try {
                    int value =
                        ((Integer) parameters[0]).intValue();

                    session.checkAdmin();
                    session.checkDDLWrite();
                    
                    if (session.isProcessingLog) {
                        session.dataspaceStore.dataspaceLogger.setCacheFileScaleNoCheck(value);
                    }
                    else {
                        session.dataspaceStore.dataspaceLogger.setCacheFileScale(value);
                    }
                    
                    setProperty(session, "dtspace.cache_file_scale", value);
                    return Result.updateNoResult;
                } catch (DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }
            }
            case 1024 : {
                try {
                    String value =
                        ((String) parameters[0]);

                    session.checkAdmin();
                    session.checkDDLWrite();
                    session.dataspaceStore.dataspaceLogger.setScriptType(value);
                    setProperty(session, "dtspace.script_format", value);
                    return Result.updateNoResult;
                } catch (DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }
            }
            case 1026 : {
                try {
                    int value =
                        ((Integer) parameters[0]).intValue();

                    session.checkAdmin();
                    session.checkDDLWrite();
                    session.dataspaceStore.dataspaceLogger.setWriteDelay(value);
                    setProperty(session, "dtspace.write_delay_millis", value);
                    return Result.updateNoResult;
                } catch (DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }
            }
            case 1027 : {
                NameManager.ObjectName   schema = (NameManager.ObjectName) parameters[0];

                session.checkAdmin();
                session.checkDDLWrite();
                session.dataspaceStore.schemaManager.setDefaultSchemaHsqlName(schema);
                session.dataspaceStore.schemaManager.setSchemaChangeTimestamp();
                setProperty(session, "dtspace.default_dataspace", schema.name);
                return Result.updateNoResult;
            }
            case 1028 : {
                MemoryModel memoryModel = ( MemoryModel )parameters[0];

                session.checkAdmin();
                session.checkDDLWrite();
                session.dataspaceStore.schemaManager.setDefaultMemoryModel(memoryModel);
                setProperty(session, "dtspace.default_memory_model", memoryModel.name());
                return Result.updateNoResult;
            }
            case 1029 : {
                try {
                    int value =
                        ((Integer) parameters[0]).intValue();

                    session.checkAdmin();
                    JavaSystem.gcFrequency = value;
                    setProperty(session, "runtime.gc_interval", value);
                    return Result.updateNoResult;
                } catch (DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }
            }
            case 1033 : {
                int size = ((Integer) parameters[0]).intValue();

                session.checkAdmin();
                session.dataspaceStore.setResultMaxMemoryRows(size);
                setProperty(session, "dtspace.result_max_memory_rows", size);
                return Result.updateNoResult;
            }
            case 1034 : {
                try {
                    String name = ((String) parameters[0]);

                    session.checkAdmin();
                    session.checkDDLWrite();
                    session.dataspaceStore.collation.setCollation(name);
                    session.dataspaceStore.schemaManager.setSchemaChangeTimestamp();
                    return Result.updateNoResult;
                } catch (DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }
            }
            case 1036 : {
                boolean mode = ((Boolean) parameters[0]).booleanValue();

                session.checkAdmin();
                session.checkDDLWrite();
                session.dataspaceStore.setReferentialIntegrity(mode);
                setProperty(session, "sql.ref_integrity", mode);
                return Result.updateNoResult;
            }
            case 1038 : return getResult1038(session);
            case 1039 : {
                try {
                    int mode =
                        ((Integer) parameters[0]).intValue();

                    session.checkAdmin();
                    session.dataspaceStore.txManager.setTransactionControl(session,
                            mode);

                    switch (mode) {

                        case 0 :
                            setProperty(session, "dtspace.tx_management", "LOCKS");
                            break;
                        case 1 :
                            setProperty(session, "dtspace.tx_management", "MVLOCKS");
                            break;
                        case 2 :
                            setProperty(session, "dtspace.tx_management", "MVCC");
                            break;
                        default :
                            break;
                    }
                    return Result.updateNoResult;
                } catch (DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }
            }
            case 1040 : {
                try {
                    int mode =
                        ((Integer) parameters[0]).intValue();

                    session.checkAdmin();
                    session.dataspaceStore.defaultIsolationLevel = mode;
                    setProperty(session, "dtspace.tx_isolation_level", mode == 8 ? "SERIALIZABLE" : "READ_COMMITTED");
                    return Result.updateNoResult;
                } catch (DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }
            }
            case 1041 : {
                try {
                    boolean value = ((Boolean) parameters[0]).booleanValue();

                    session.checkAdmin();
                    session.dataspaceStore.dataspaceLogger.propTextAllowFullPath = value;
                    setProperty(session, "file.allow_full_path", value);
                    
                    return Result.updateNoResult;
                } catch (DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }
            }
            case 1044 : return getResult1044(session);
            case 1061 : {
                try {
                    UserWrapper user;
                    NameManager.ObjectName    objectName =
                        (NameManager.ObjectName) parameters[1];

                    session.checkDDLWrite();
                    if (parameters[0] == null) {
                        user = session.getUser();
                    } else {
                        session.checkAdmin();
                        session.checkDDLWrite();
                        
                        user = session.dataspaceStore.userManager.get(
                                ((UserWrapper) parameters[0]).getObjectName().getNameString());
                    }
                    if (objectName != null) {
                        objectName = session.dataspaceStore.schemaManager.getSchemaHsqlName(objectName.name);
                    }

                    user.setInitialSchema(objectName);
                    session.dataspaceStore.schemaManager.setSchemaChangeTimestamp();
                    return Result.updateNoResult;
                } catch (DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }
            }
            case 1062 : {
                try {
                    UserWrapper user;

                    if (parameters[0] == null) {
                        user = session.getUser();
                    } else {                        
                        user = (UserWrapper) parameters[0];
                    }
                    
                    session.checkDDLWrite();

                    session.setScripting(true);

                    return Result.updateNoResult;
                } catch (DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }
            }
            case 1191 : {
                boolean isJson = (Boolean) parameters[0];
                Statement statement = (Statement) parameters[1];

                if (isJson) {
                    try {
                        Object description = statement.describeJson(session);
                        String json = DataspaceStore.getContext().getJSONSerializerFactory()
                                .createSerializerDefaultBuilderLazy("JSONSerializer$DataspaceExplain")
                                .apply(builder -> {
                                    builder.setJsonNotation(JsonNotation.TYPE);
                                    builder.setJsonNotationLevel(JsonNotationLevel.NONE);
                                })
                                .getOrBuild()
                                .withPrettyPrint(true)
                                .serialize(description);

                        return Result.newSingleColumnStringResult("OPERATION", json);
                    } catch (SerializerException e) {
                        throw new RuntimeException(e);
                    }
                }

                return Result.newSingleColumnStringResult("OPERATION", statement.describe(session));
            }
            case 1194: {
                try {
                    Table	        t        = (Table) parameters[0];
                    boolean			value    = ((Boolean) parameters[1]).booleanValue();

                    StatementSchema.checkSchemaUpdateAuthorisation(session, 
                                                                   t.getSchemaName());
                    t.setDataReadOnly(value);
                    session.dataspaceStore.schemaManager.setSchemaChangeTimestamp();

                    return Result.updateNoResult;
                } catch (DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }
            }
            
            case 1195:
            case 3262: return getResult1195(session);
            case 1196 : {
                try {
                    NameManager.ObjectName    name = (NameManager.ObjectName)
                            parameters[0];

                    Table t = session.dataspaceStore.schemaManager.getTable(session,
                            name.name, name.schema.name);
                    
                    if (t instanceof FileTable && ((FileTable) t).getParent() instanceof JournalFileTable) {
                        throw new DataspaceException("Link/unlink/set operations is not allowed for JFT. Use start/stop instead.");
                    }                    

                    StatementSchema.checkSchemaUpdateAuthorisation(session, 
                                                                   t.getSchemaName());

                    // only Text tables for now
                    if (!t.isText()) {                        
                        return Result.newErrorResult(com.alvitra.ds.error.Error.error(321), sql);
                    }

                    ((FileTable) t).setHeader(( String )parameters[1]);

                    return Result.updateNoResult;
                } catch (Throwable ex) {
                    Throwable   e = ex;

                    if (!(e instanceof DataspaceException)) {
                        e = com.alvitra.ds.error.Error.error(467, e.toString());
                    }

                    return Result.newErrorResult(e, sql);
                }
            }
            case 1197: { // SET TABLE SOURCE
                try {
                    NameManager.ObjectName    name = (NameManager.ObjectName)
                            parameters[0];
                    int                    dsType = ((Integer)parameters[1]).intValue();

                    Table t = session.dataspaceStore.schemaManager.getUserTable(session,
                            name.name, name.schema.name);

                    StatementSchema.checkSchemaUpdateAuthorisation(session, 
                                                                   t.getSchemaName());

                    session.setScripting(true);
                    
                    TableWorks tw = new TableWorks(session, t);
                    tw.setTableType(session, dsType);
                    
                    session.dataspaceStore.schemaManager.setSchemaChangeTimestamp();
                    return Result.updateNoResult;
                } catch (DataspaceException ex) {
                    return Result.newErrorResult(ex, sql);
                }
            }
            
            case 1193: {
                try {
                    NameManager.ObjectName    name = (NameManager.ObjectName)
                            parameters[0];

                    Table t = session.dataspaceStore.schemaManager.getTable(session,
                            name.name, name.schema.name);

                    String                indexRoots = (String)parameters[1];

                    if (session.isProcessingLog()) {
                        t.setIndexRoots(session, indexRoots);
                    }

                    return Result.updateNoResult;
                } catch (DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }
            }
            case 1198 : {
                try {
                    NameManager.ObjectName name = (NameManager.ObjectName) parameters[0];
                    int[]          indexColumns = (int[]) parameters[1];
                    Table          table = session.dataspaceStore.schemaManager.getTable(session,
                            name.name, name.schema.name);

                    StatementSchema.checkSchemaUpdateAuthorisation(session, 
                                                                   table.getSchemaName());
                    
                    if ((!table.isCached() && !table.isText())) {
                        throw com.alvitra.ds.error.Error.error(457);
                    }

                    Index index = table.getIndexForColumns(session, indexColumns);

                    if (index != null) {
                        Index[] indexList = table.getIndexList();

                        for (int i = 0; i < indexList.length; i++) {
                            indexList[i].setClustered(false);
                        }

                        index.setClustered(true);
                    }

                    return Result.updateNoResult;
                } catch (DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }
            }
            case 1205 :
                return getTruncateResult(session);

            case 3010: 
                try {
                    ProcessQueueCollection queue = (ProcessQueueCollection) parameters[0];
                    queue.suspend(session);
                    return Result.updateNoResult;
                } catch (com.alvitra.ds.DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }
            
            case 3011: 
                try {
                    ProcessQueueCollection queue = (ProcessQueueCollection) parameters[0];
                    queue.resume(session);
                    return Result.updateNoResult;
                } catch (com.alvitra.ds.DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }
            
            case 3012: 
                try {
                    EventQueueCollection queue = (EventQueueCollection) parameters[0];
                    queue.start(session);
                    return Result.updateNoResult;
                } catch (com.alvitra.ds.DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }
            
            case 3013: 
                try {
                    EventQueueCollection queue = (EventQueueCollection) parameters[0];
                    queue.stop(session);
                    return Result.updateNoResult;
                } catch (com.alvitra.ds.DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }

            // ENQUEUE INTO queue: adds the current event of the block to the event queue.
            case 3033:
                try {
                    EventQueueCollection queue = (EventQueueCollection) parameters[0];
                    boolean added = queue.add(session, session.sessionContext.rplBlockCurrentEvent);
                    return Result.newUpdateCountResult(added ? 1 : 0);
                } catch (com.alvitra.ds.DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }

            // DEQUEUE FROM queue: takes the first event of the event queue, which becomes the
            // current event of the block (none when the queue is empty).
            case 3034:
                try {
                    EventQueueCollection queue = (EventQueueCollection) parameters[0];
                    ImmutableEventDatagram event = (ImmutableEventDatagram) queue.poll(session);
                    session.sessionContext.rplBlockCurrentEvent = event;
                    return Result.newUpdateCountResult(event == null ? 0 : 1);
                } catch (com.alvitra.ds.DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }
            
            case 3015: 
            case 3088: 
            case 3016:
            case 3147:
            case 3148:
            case 3149:
            case 3150:
            case 3151:
            case 3152:
            
                try {
                    ProcessQueueCollection sourceQueue = (ProcessQueueCollection) parameters[0];
                    String processId = (String) parameters[1];
                    ProcessQueueCollection targetQueue = null;
                    if (parameters.length > 2) {
                        targetQueue = (ProcessQueueCollection) parameters[2];
                    }
                    
                    switch (type) {
                        case 3015:
                            sourceQueue.retryProcess(session, processId, null);
                            break;
                        case 3088:
                            sourceQueue.reofferProcess(session, processId, null);
                            break;
                        case 3016:
                            sourceQueue.discardProcess(session, processId, null);
                            break;
                        case 3147:
                            sourceQueue.acknowledge(session, processId);
                            break;
                        case 3148:
                            sourceQueue.updateProcessState(session, processId, ProcessState.UNACKNOWLEDGED);
                            break;
                        case 3149:
                            sourceQueue.updateProcessState(session, processId, ProcessState.UNDELIVERED);
                            break;
                        case 3150:
                            sourceQueue.updateProcessState(session, processId, ProcessState.SKIPPED);
                            break;
                        case 3151:
                            sourceQueue.updateProcessState(session, processId, ProcessState.PENDING);
                            break;
                        case 3152:
                            sourceQueue.updateProcessState(session, processId, ProcessState.EXPIRED);
                            break;
                        default:
                            break;
                    }
                    
                    // Transfer process record to target queue
                    if (targetQueue != null) {
                        Object event = sourceQueue.read(session, "ProcessId='" + processId + "'");
                        targetQueue.add(session, event);
                    }
                    
                    return Result.updateNoResult;
                } catch (com.alvitra.ds.DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }
            case 3017:
                try {
                    ProcessQueueCollection queue = (ProcessQueueCollection) parameters[0];
                    
                    ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                        new Type[] {
                            Type.SQL_VARCHAR,
                            Type.SQL_VARCHAR,
                            Type.SQL_BOOLEAN,
                            Type.SQL_VARCHAR,
                            Type.SQL_BOOLEAN,
                            Type.SQL_VARCHAR
                        }, 
                        new String [] {"Name", "EventId", "Enabled", "Token", "Certified", "Subscription Rule"}
                    );
                    RowSetNavigatorClient navigator = new RowSetNavigatorClient();
                    Result result = Result.newDataResult(metaData);
                    result.setNavigator(navigator);
                    List<ProcessQueueRecipientsTableManager.RecipientInfo> recipients = queue.getRecipients(session);
                    for (ProcessQueueRecipientsTableManager.RecipientInfo recipientInfo : recipients) {
                        navigator.add(
                            new Object[] {
                                recipientInfo.getRecipientName(),
                                StringUtils.wrapEventId(recipientInfo.getEventId()),
                                recipientInfo.isEnabled(),
                                recipientInfo.getToken(),
                                recipientInfo.isCertified(),
                                recipientInfo.getSubscriptionRule()
                            }
                        );
                    }
                    return result;
                    
                } catch (com.alvitra.ds.DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }
            
            case 3090:
                try {
                    ProcessQueueCollection queue = (ProcessQueueCollection) parameters[0];
                    String id = (String) parameters[1];
                    ProcessState state = (ProcessState) parameters[2];
                    
                    queue.setProcessState(session, id, state);
                    return Result.updateNoResult;

                } catch (com.alvitra.ds.DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }

            case 3091: {
                try {
                    ProcessQueueCollection queue = (ProcessQueueCollection) parameters[0];
                    Expression processIdExpr = (Expression) parameters[1];
                    String metaName = (String) parameters[2];
                    Expression metaValueExpr = (Expression) parameters[3];
                    
                    queue.setProcessMeta(session, processIdExpr.getValue(session).toString(), metaName, metaValueExpr.getValue(session).toString());
                    return Result.updateNoResult;
                } catch (com.alvitra.ds.DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }
            }
            
            case 3092: {
                try {
                    ProcessQueueCollection queue = (ProcessQueueCollection) parameters[0];
                    Expression processIdExpr = (Expression) parameters[1];
                    String metaName = (String) parameters[2];
                    
                    Map<String, Object> meta = queue.getMetaset(session, processIdExpr.getValue(session).toString());
                    if (meta != null) {
                        Object value = meta.get(metaName);
                        if (value != null) {
                            ResultMetaData resultMetaData = ResultMetaData.newSimpleResultMetaData(new Type[] {Type.SQL_VARCHAR});
                            resultMetaData.columnLabels = new String [] {"Value"};
                            resultMetaData.columns = new ColumnBase [1];
                            ColumnBase column = new ColumnBase("", "", "", "");
                            column.setType(Type.SQL_VARCHAR);
                            resultMetaData.columns[0] = column;

                            RowSetNavigatorClient navigator = new RowSetNavigatorClient();

                            Result result = Result.newDataResult(resultMetaData);
                            result.setNavigator(navigator);
                            navigator.add(new Object[] {value.toString()});
                            return result;
                        }
                        else {
                            throw new DataspaceException("Metaset '" + metaName + "' is not set for processId '" + processIdExpr + "'.");
                        }
                    }
                    else {
                        return Result.updateNoResult;
                    }
                    
                } catch (com.alvitra.ds.DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }
            }
            
            case 3093: {
                try {
                    ProcessQueueCollection queue = (ProcessQueueCollection) parameters[0];
                    Expression processIdExpr = (Expression) parameters[1];
                    
                    Map<String, Object> meta = queue.getMetaset(session, processIdExpr.getValue(session).toString());
                    if (meta != null) {
                        ResultMetaData resultMetaData = ResultMetaData.newSimpleResultMetaData(new Type[] {Type.SQL_VARCHAR, Type.SQL_VARCHAR});
                        resultMetaData.columnLabels = new String [] {"Key", "Value"};
                        resultMetaData.columns = new ColumnBase [2];
                        ColumnBase column = new ColumnBase("", "", "", "");
                        column.setType(Type.SQL_VARCHAR);
                        resultMetaData.columns[0] = column;
                        
                        column = new ColumnBase("", "", "", "");
                        column.setType(Type.SQL_VARCHAR);
                        resultMetaData.columns[1] = column;

                        RowSetNavigatorClient navigator = new RowSetNavigatorClient();

                        Result result = Result.newDataResult(resultMetaData);
                        result.setNavigator(navigator);
                        
                        for (Map.Entry<String, Object> entry : meta.entrySet()) {
                            navigator.add(new Object [] {entry.getKey(), entry.getValue().toString()});
                        }
                        
                        return result;
                    }
                    else {
                        return Result.updateNoResult;
                    }
                    
                } catch (com.alvitra.ds.DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }
            }
            
            case 3055: {
                SourceStreamCollection      stream = (SourceStreamCollection) parameters[0];
                
                try {
                    return stream.start(null);
                    
                } catch (com.alvitra.ds.DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }
            }
            
            case 3056:
                try {
                    SourceStreamCollection      stream = (SourceStreamCollection) parameters[0];
                    stream.stop(null);
                    return Result.updateNoResult;
                } catch (com.alvitra.ds.DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }
            
            case 3057:
                try {
                    SourceStreamCollection      stream = (SourceStreamCollection) parameters[0];
                    stream.suspend(null);
                    return Result.updateNoResult;
                } catch (com.alvitra.ds.DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }
            
            case 3058:
                try {
                    SourceStreamCollection      stream = (SourceStreamCollection) parameters[0];
                    stream.resume(null);
                    return Result.updateNoResult;
                } catch (com.alvitra.ds.DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }
            
            case 3061: {
                try {
                    DataspaceSchema schema = (DataspaceSchema) parameters[0];
                    
                    ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                        new Type[] {
                            Type.SQL_VARCHAR,
                            Type.SQL_VARCHAR,
                            Type.SQL_VARCHAR,
                            Type.SQL_VARCHAR,
                            Type.SQL_VARCHAR,
                            Type.SQL_VARCHAR,
                            Type.SQL_VARCHAR,
                            Type.SQL_INTEGER,
                            Type.SQL_INTEGER
                        }, 
                        new String [] {"Collection Name", "Fully Qualified Name", "Event Scope", "Enabled", "Mode", 
                                       "Total Replicas", "Replica Names", "Replication Id", "Committed Id"}
                    );
                    RowSetNavigatorClient navigator = new RowSetNavigatorClient();
                    Result result = Result.newDataResult(metaData);
                    result.setNavigator(navigator);
                    
                    for (Iterator it = session.dataspaceStore.schemaManager.dataspaceObjectIterator(
                            schema.getObjectName().name, 
                            4); it.hasNext(); ) {
                        Collection collection = (Collection) it.next();
                        ReplicationSource r = collection.getReplicationSource();
                        
                        if (r != null) {
                            List<ReplicaInfo> replicas = r.listReplicas(session);
                            navigator.add(
                                new Object[] {
                                    collection.getObjectName().name,
                                    r.getReplicationEntityName().getFullName(),
                                    r.getEventScope(),
                                    r.isEnabled(),
                                    r.getReplicationSourceSettings().sync ? "Sync" : "Async",
                                    replicas.size(),
                                    ReplicationUtil.formattedOutputReplicaList(replicas, true),
                                    r.getReplicationId(),
                                    r.getCommittedReplicationId()
                                }
                            );
                        }
                    }
                    
                    return result;
                    
                } catch (DataspaceException ex) {
                    return Result.newErrorResult(ex, sql);
                }
            }
            
            case 3065: return getResult3065(session);
            
            case 3069: {
                try {
                    EventTableCollection eventTable = (EventTableCollection) parameters[0];
                    eventTable.start(session);
                    
                    return Result.updateNoResult;
                    
                } catch (com.alvitra.ds.DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }
            }
            
            case 3070: {
                try {
                    EventTableCollection eventTable = (EventTableCollection) parameters[0];
                    eventTable.stop(session);
                    
                    return Result.updateNoResult;
                    
                } catch (com.alvitra.ds.DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }
            }
            
            case 3074: {
                try {
                    NameManager.ObjectName schemaName = (NameManager.ObjectName) parameters[0];
                    
                    ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                            new Type[] {
                                Type.SQL_VARCHAR,
                                Type.SQL_VARCHAR
                        });
                    metaData.columnLabels = new String [] {"Timer", "Group"};
                    metaData.columns = new ColumnBase [2];
                    ColumnBase column = new ColumnBase("", "", "", "");
                    column.setType(Type.SQL_VARCHAR);
                    metaData.columns[0] = column;
                    column = new ColumnBase("", "", "", "");
                    column.setType(Type.SQL_VARCHAR);
                    metaData.columns[1] = column;
                    
                    RowSetNavigatorClient navigator = new RowSetNavigatorClient();
                    Result result = Result.newDataResult(metaData);
                    result.setNavigator(navigator);
                    
                    for (Iterator it = session.dataspaceStore.schemaManager.dataspaceObjectIterator(
                            schemaName.name, 
                            30); it.hasNext(); ) {
                        TimerObject timer = (TimerObject) it.next();
                        
                        navigator.add(
                            new Object [] {
                                timer.getObjectName().name,
                                timer.getTimerGroup(),
                            }
                        );
                    }
                    
                    return result;
                } catch (DataspaceException ex) {
                    return Result.newErrorResult(ex, sql);
                }
            }
            
            case 3075:
            case 3076:
            case 3077:
            case 3078:
            case 3079:
            case 3081:
                return getResult3075(session);
            
            case 3080: {
                try {
                    boolean mode =
                        ((Boolean) parameters[0]).booleanValue();

                    session.checkAdmin();
                    session.checkDDLWrite();
                    setProperty(session, "dtspace.lob_in_mem", mode);
                    return Result.updateNoResult;
                } catch (DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }
            }
            
            case 3083 : return getResult3083(session);
            case 3086: {
                try {
                    NameManager.ObjectName   objEx = (NameManager.ObjectName) parameters[0];

                    Table t = session.dataspaceStore.schemaManager.getTable( session, objEx.name, objEx.schema.name );

                    StatementSchema.checkSchemaUpdateAuthorisation( session, t.getSchemaName() );

                    if ( !t.isText() ) {
                        Exception e = com.alvitra.ds.error.Error.error( 321 );
                        
                        return Result.newErrorResult( e, sql );
                    }
                    
                    ( (FileTable) t ).compress( session );
                    
                    session.dataspaceStore.schemaManager.setSchemaChangeTimestamp();
                    
                    return Result.updateNoResult;
                } catch ( Throwable e ) {
                    if ( !( e instanceof DataspaceException ) ) {
                        e = com.alvitra.ds.error.Error.error( 467, e.toString() );
                    }

                    return Result.newErrorResult( e, sql );
                }
            }
            case 3087: {
                try {
                    NameManager.ObjectName   objEx = (NameManager.ObjectName) parameters[0];

                    Table t = session.dataspaceStore.schemaManager.getTable( session, objEx.name, objEx.schema.name );

                    StatementSchema.checkSchemaUpdateAuthorisation( session, t.getSchemaName() );

                    if ( !t.isText() ) {
                        Exception e = com.alvitra.ds.error.Error.error( 321 );
                        
                        return Result.newErrorResult( e, sql );
                    }
                    
                    ( (FileTable) t ).decompress( session );
                    
                    session.dataspaceStore.schemaManager.setSchemaChangeTimestamp();
                    
                    return Result.updateNoResult;
                } catch ( Throwable e ) {
                    if ( !( e instanceof DataspaceException ) ) {
                        e = com.alvitra.ds.error.Error.error( 467, e.toString() );
                    }

                    return Result.newErrorResult( e, sql );
                }
            }

            case 3096: {
                try {
                    Collection      collection = (Collection) parameters[0];
                    String          fileName = (String) parameters[2];
                    Boolean         compressed = (Boolean) parameters[3];
                    boolean         ignoreErrors = (Boolean) parameters[4];
                    Boolean         verbose = (Boolean) parameters[11];
                    Boolean         noData = (Boolean) parameters[8];
                    boolean         withWait = (Boolean) parameters[13];
                    long            limit = (Long) parameters[15];
                    List<String>    packages = (List<String>) parameters[18];
                    List<String>    includeObjects = (List<String>) parameters[5];
                    List<String>    excludeObjects = (List<String>) parameters[6];

                    SchemaDumper dumper = new SchemaDumper(session, fileName, compressed, includeObjects, excludeObjects);

                    dumper.setVerbose(verbose);
                    dumper.setNoData(noData);
                    dumper.setLimit(limit);
                    dumper.setPackages(packages);
                    dumper.setIgnoreErrors(ignoreErrors);

                    Result result = withWait ? Result.updateNoResult : ResultPseudo.emptyResult;

                    dumper.dumpCollection(collection, withWait);
                    session.dataspaceStore.schemaManager.setSchemaChangeTimestamp();

                    return result;
                } catch (Throwable ex) {
                    Throwable   e = ex;

                    if (!(e instanceof DataspaceException)) {
                        e = com.alvitra.ds.error.Error.error(467, e.toString());
                    }

                    return Result.newErrorResult(e, sql);
                }
            }

            case 3097: return getResult3097(session);

            case 3098: {
                try {
                    SchemaObject    object = (SchemaObject) parameters[0];
                    String          fileName = (String) parameters[2];
                    Boolean         compressed = (Boolean) parameters[3];
                    boolean         ignoreErrors = (Boolean) parameters[4];
                    List<String>    includeObjects = (List<String>) parameters[5];
                    List<String>    excludeObjects = (List<String>) parameters[6];
                    String          password = (String) parameters[7];
                    boolean         noData = (Boolean) parameters[8];
                    boolean         verbose = (Boolean) parameters[11];
                    boolean         withWait = (Boolean) parameters[13];
                    long            limit = (Long) parameters[15];
                    List<String>    packages = (List<String>) parameters[18];

                    SchemaDumper dumper = new SchemaDumper(session, fileName, compressed, includeObjects, excludeObjects);

                    dumper.setPassword(password);
                    dumper.setNoData(noData);
                    dumper.setVerbose(verbose);
                    dumper.setPackages(packages);
                    dumper.setIgnoreErrors(ignoreErrors);
                    dumper.setLimit(limit);

                    Result result = withWait ? Result.updateNoResult : ResultPseudo.emptyResult;

                    if (object instanceof AbstractDataspace) {
                        dumper.dumpDataspace((AbstractDataspace) object, withWait);
                        session.dataspaceStore.schemaManager.setSchemaChangeTimestamp();

                        return result;
                    }

                    return Result.newErrorResult(new IllegalArgumentException("Invalid object specified for dump."));
                } catch (Throwable ex) {
                    Throwable   e = ex;

                    if (!(e instanceof DataspaceException)) {
                        e = com.alvitra.ds.error.Error.error(467, e.toString());
                    }

                    return Result.newErrorResult(e, sql);
                }
            }

            case 3099: return getResult3099(session);

            case 3109: return getResult3109(session);

            case 3111: {
                try {
                    VirtualTableCollection virtualTable = (VirtualTableCollection) parameters[0];

                    virtualTable.invalidateCache();

                    return Result.updateNoResult;
                } catch (Throwable ex) {
                    Throwable   e = ex;

                    if (!(e instanceof DataspaceException)) {
                        e = com.alvitra.ds.error.Error.error(467, e.toString());
                    }

                    return Result.newErrorResult(e, sql);
                }
            }

            case 3119: {
                try {
                    NameManager.ObjectName schemaName = (NameManager.ObjectName) parameters[0];

                    ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                        new Type[] {Type.SQL_VARCHAR, Type.SQL_VARCHAR},
                        new String [] {"NAME", "TYPE"}
                    );
                    RowSetNavigatorClient navigator = new RowSetNavigatorClient();
                    Result result = Result.newDataResult(metaData);
                    result.setNavigator(navigator);

                    for (Iterator it = session.dataspaceStore.schemaManager.dataspaceObjectIterator(
                            schemaName.name,
                            31); it.hasNext(); ) {
                        JobObject job = (JobObject) it.next();

                        navigator.add(new Object[] {job.getObjectName().name, job.getJobType().getTypeName()});
                    }

                    return result;
                } catch (DataspaceException ex) {
                    return Result.newErrorResult(ex, sql);
                }
            }

            case 3121:
            case 3122: {
                JobObject job = (JobObject) parameters[0];

                switch (type) {
                    case 3121:
                        job.startJob();
                        break;
                    case 3122:
                        job.stopJob();
                        break;
                    default:
                        break;
                }

                return Result.updateNoResult;
            }

            case 3130: {
                try {
                    AbstractDataspaceComponent dataspace = (AbstractDataspaceComponent) parameters[0];
                    String eventId = (String) parameters[1];

                    dataspace.bindProducerFor(eventId,
                        new SourceEventFlowDataImpl(EventFlowEntity.DATASPACE_EVENT_PRODUCER, null, null, null));

                    return Result.updateNoResult;
                } catch (Throwable ex) {
                    return Result.newErrorResult(ex, sql);
                }
            }
            
            case 3286: {
                try {
                    
                    Result result = Result.updateNoResult;
                    
                    return result;
                } catch (Exception e) {
                    return Result.newErrorResult(e, sql);
                }
            }
            
            case 3282: return getResult3282(session);
            
            case 3283: {
                String  ccsid = (String) parameters[0];
                
                session.dataspaceStore.setCCSID( ccsid );
                
                return Result.updateNoResult;
            }
            
            case 3288:
                try {
                    boolean events = (Boolean) parameters[0];
                    Result result;
                    
                    if (events) {
                        result = Result.newDataResult(ResultMetaData.newSimpleResultMetaData(
                                new Type[] {Type.STRING},
                                new String [] {"Event Id"}
                        ));
                    }
                    else {
                        result = Result.newDataResult(ResultMetaData.newSimpleResultMetaData(
                                new Type[] {Type.STRING, Type.STRING},
                                new String[] {"Property", "Value"}
                        ));
                    }
                    
                    
                    RowSetNavigatorClient navigator = new RowSetNavigatorClient();
                    result.setNavigator(navigator);
                    
                    ComponentReference component = session.dataspaceStore.schemaManager.findSchema(session.currentDataspace.name).getComponentReference();
                    List<String> eventIds = component.listBoundEventIds();
                    if (events) {
                        Collections.sort(eventIds);

                        for (String eventId : eventIds) {
                            navigator.add(new Object[] {
                                    StringUtils.wrapEventId(eventId),
                            });
                        }
                    }
                    else {
                        
                        navigator.add(new Object[] {"Name", component.getName()});
                        navigator.add(new Object[] {"Description", StatementUtil.skipNull(component.getDescription())});
                        navigator.add(new Object[] {"Model", component.getModel().toString()});
                        navigator.add(new Object[] {"Scope", component.getEventScope()});
                        navigator.add(new Object[] {"Address", component.getAddress()});
                        navigator.add(new Object[] {"Events", AbstractModeratorOperation.formatEventIds(component.listBoundEventIds())});
                    }
                    return result;
                    
                } catch (Exception ex) {
                    return Result.newErrorResult(ex, sql);
                }
                
            case 3289: return getResult3289(session);

            case 3025: return getResult3025(session);
            case 3027: {

                String eventId = (String) parameters[0];
                Expression exp = (Expression) parameters[1];

                try {
                    ImmutableEventDatagram exception = (ImmutableEventDatagram) OtherTypeWrapper.unwrap(exp.getValue(session));

                    if (eventId != null) {
                        try {
                            FabricEventSourceFactoryImpl.setEventId(exception, eventId);
                        } catch (Throwable e) {
                            Trace.logError(this, "Unable to set EventId on event trigger outgoing event. " + 
                                e.getMessage() );
                            throw new DataspaceException(e.getMessage());
                        }
                    }
                    
                    if (exception instanceof ExceptionEventDatagram) {
                        DataspaceSchema dataspace = session.dataspaceStore.schemaManager.findSchema(
                                session.currentDataspace.name);

                        if (dataspace == null) {
                            throw new DataspaceException(
                                "Unable to get reference to parent dataspace.");
                        }

                        try {
                            dataspace.raiseException((ExceptionEventDatagram) exception);
                        } catch (Exception e) {
                            throw new DataspaceException("Exception raising failed.", e);
                        }
                    }
                    
                    return Result.updateNoResult;

                } catch (DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }
            }
            case 3028:
                try {
                    Expression raiseRequestExp = (Expression)parameters[0]; 
                    raiseRequestExp.getValue(session);
                    
                    return Result.updateNoResult;
                } catch (DataspaceException e) {
                    return Result.newErrorResult(e, sql);
        	}
            case 3038: return getResult3038(session);
            
            case 3048: {
                try {
                    Result result = Result.newSingleColumnResult("User");
                    RowSetNavigator navigator = result.getNavigator();

                    List<User> users = (DataspaceManager.getContext().getSecurityManager().getUsers() );
                    
                    Collections.sort( users );

                    for ( User user : users ) {
                        navigator.add( new Object[] { user.getName() } );
                    }

                    return result;
                } catch ( Exception e ) {
                    return Result.newErrorResult( e, sql );
                }
            }
            
            case 3049: {
                try {
                    Result result = Result.newSingleColumnResult("Group");
                    RowSetNavigator navigator = result.getNavigator();

                    List<Group> groups = (DataspaceManager.getContext().getSecurityManager().getGroups() );
                    
                    Collections.sort( groups );
                    
                    for ( Group group : groups ) {
                        navigator.add( new Object[] { group.getName() } );
                    }

                    return result;
                } catch ( Exception e ) {
                    return Result.newErrorResult( e, sql );
                }
            }
            
            case 3050: {
                try {
                    TriggerDef trigger = (TriggerDef) parameters[0];

                    trigger.enable(session);
                    trigger.setAutoEnable(true);
                    
                    logRecordName = trigger.getObjectName();
                    
                    return Result.updateNoResult;

                } catch (Exception ex) {
                    return Result.newErrorResult(ex, sql);
                }
            }

            case 3051: {
                try {
                    TriggerDef trigger = (TriggerDef) parameters[0];

                    trigger.disable();
                    trigger.setAutoEnable(false);
                    
                    logRecordName = trigger.getObjectName();
                    
                    return Result.updateNoResult;

                } catch (Exception ex) {
                    return Result.newErrorResult(ex, sql);
                }
            }

            case 3053: return getResult3053(session);

            case 3199: return getResult3199(session);
            
            case 3200: {
                SchemaObject schemaObject = (SchemaObject) parameters[0];
                
                ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                        new Type[] {Type.SQL_VARCHAR,
                                    Type.SQL_VARCHAR}, 
                            new String [] {"Object Type", "Object Name"});
                RowSetNavigatorClient navigator = new RowSetNavigatorClient();
                Result result = Result.newDataResult(metaData);
                result.setNavigator(navigator);
                
                OrderedHashSet references = session.dataspaceStore.schemaManager.getReferencesTo(
                        schemaObject.getObjectName());
                Iterator iterator = references.iterator();
                if (schemaObject.getObjectName().type == 4) {
                    // Also include references to the table of the same name
                    SchemaObject o = session.dataspaceStore.schemaManager.findSchemaObject(schemaObject.getObjectName().name, schemaObject.getObjectName().schema.name, 3);
                    if (o != null) {
                        iterator = new WrapperIterator(iterator, session.dataspaceStore.schemaManager.getReferencesTo(o.getObjectName()).iterator());
                    }
                }
                else if (schemaObject.getObjectName().type == 3) {
                    // Also include references to the collection of the same name
                    SchemaObject o = session.dataspaceStore.schemaManager.findSchemaObject(schemaObject.getObjectName().name, schemaObject.getObjectName().schema.name, 4);
                    if (o != null) {
                        iterator = new WrapperIterator(iterator, session.dataspaceStore.schemaManager.getReferencesTo(o.getObjectName()).iterator());
                    }
                }

                // For a function, also include references to its specific routine
                if (schemaObject.getObjectName().type == 17) {
                    SchemaObject o = session.dataspaceStore.schemaManager.findSchemaObject(schemaObject.getObjectName().name, schemaObject.getObjectName().schema.name, 25);
                    if (o != null && o instanceof RplScript) {
                        iterator = new WrapperIterator(iterator, session.dataspaceStore.schemaManager.getReferencesTo(((RplScript)o).getSpecificName()).iterator());
                    }
                }
                
                while (iterator.hasNext()) {
                    NameManager.ObjectName o = (NameManager.ObjectName) iterator.next();
                    if (o.type == 10 && o.parent != null) {
                        // columns are reported through their parent
                        o = o.parent;
                    }

                    navigator.add(new Object [] {SqlUtils.getSchemaObjectType(o.type), o.name});
                }
                
                return result;
            }

            case 3208: return getResult3208(session);

            case 3211 : {
                try {
                    boolean value = ((Boolean) parameters[0]).booleanValue();

                    session.checkAdmin();
                    session.checkDDLWrite();
                    setProperty(session, "sql.string_precision", value);
                    return Result.updateNoResult;
                } catch (DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }
            }

            case 3212 : {
                try {
                    boolean value = ((Boolean) parameters[0]).booleanValue();

                    session.checkAdmin();
                    session.checkDDLWrite();
                    setProperty(session, "dtspace.extended_sql_audit", value);
                    return Result.updateNoResult;
                } catch (DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }
            }

            // JFQ
            case 3217: {
                Throwable   e;

                try {
                    JournalFileTableCollection collection = (JournalFileTableCollection) parameters[0];
                    String                    source = ((String)parameters[1]);
                    Long                   sampleRate = (Long) parameters[2];
                    JournalFileTableCollection.ProcessingStrategy processingStrategy = (JournalFileTableCollection.ProcessingStrategy) parameters[3];
                    Boolean               suspendOnFail = (Boolean)parameters[4];
                    long                  initialRecordOffset = (Long)parameters[5];
                    long                  initialTimestamp = (Long)parameters[6];
                    
                    if (source != null) {
                        collection.setDataSource(session, source);
                    }
                    
                    if (sampleRate != -1) {
                        collection.setCheckInterval(session, sampleRate);
                    }
                    
                    collection.setProcessingStrategy(session, processingStrategy, initialRecordOffset, initialTimestamp);
                    collection.setSuspendOnFail(session, suspendOnFail);
                    
                    collection.start(session);
                    
                    if (processingStrategy != null && processingStrategy != JournalFileTableCollection.ProcessingStrategy.DEFAULT) {
                        sql = "start journal file table " + collection.getObjectName().getSchemaQualifiedStatementName();
                        
                        if (suspendOnFail) {
                            sql += " suspend on fail";
                        }
                    }
                    
                    logRecordName = collection.getObjectName();
                    
                    return Result.updateNoResult;
                } catch (Throwable ex) {
                    e = ex;

                    if (!(e instanceof DataspaceException)) {
                        e = com.alvitra.ds.error.Error.error(467, e.toString());
                    }

                    return Result.newErrorResult(e, sql);
                }
            }
            
            case 3218: {
                Throwable   e;

                try {
                    JournalFileTableCollection collection = (JournalFileTableCollection) parameters[0];
                    collection.stop(session);
                    
                    logRecordName = collection.getObjectName();
                    
                    return Result.updateNoResult;
                } catch (Throwable ex) {
                    e = ex;

                    if (!(e instanceof DataspaceException)) {
                        e = com.alvitra.ds.error.Error.error(467, e.toString());
                    }
                    
                    return Result.newErrorResult(e, sql);
                }
            }
            
            case 3219: {
                Throwable   e;

                try {
                    JournalFileTableCollection collection = (JournalFileTableCollection) parameters[0];
                    collection.resume(session);
                    
                    logRecordName = collection.getObjectName();
                    
                    return Result.updateNoResult;
                } catch (Throwable ex) {
                    e = ex;

                    if (!(e instanceof DataspaceException)) {
                        e = com.alvitra.ds.error.Error.error(467, e.toString());
                    }
                    
                    return Result.newErrorResult(e, sql);
                }
            }
            
            case 3226 : return getResult3226(session);

            case 3227 : return getResult3227(session);

            case 3228: {
                try {
                    DataspaceSchema schema = (DataspaceSchema)parameters[0];

                    ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                        new Type[] {Type.SQL_VARCHAR}, 
                            new String [] {"Replication Queue Name"});
                    RowSetNavigatorClient navigator = new RowSetNavigatorClient();
                    Result result = Result.newDataResult(metaData);

                    result.setNavigator(navigator);
                    
                    Iterator it = session.dataspaceStore.schemaManager.dataspaceObjectIterator(
                            schema.getObjectName().name, 
                            4);
                    while (it.hasNext()) {
                        Collection collection = (Collection)it.next();
                        
                        ReplicationSource r = collection.getReplicationSource();
                        
                        if (r != null) {
                            if (r.getReplicationQueue() != null) {
                                navigator.add(
                                    new Object[]{
                                        ReplicationQueue.getQueueName( collection.getObjectName().schema.name, collection.getObjectName().name )
                                    }
                                );
                            }
                        }
                    }

                    return result;
                } catch(DataspaceException ex) {
                    return Result.newErrorResult(ex, sql);
                }

            }

            case 3236: {
                try {
                    User user = (User) parameters[0];

                    ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                        new Type[] {Type.STRING, Type.STRING}, 
                        new String[] {"Property", "Value"}
                    );
                    RowSetNavigatorClient navigator = new RowSetNavigatorClient();

                    Result result = Result.newDataResult(metaData);
                    
                    result.setNavigator(navigator);

                    navigator.add(new Object[] {"Name", user.getName()});
                    navigator.add(new Object[] {"Alias", StatementUtil.skipNull(user.getAlias())});
                    navigator.add(new Object[] {"Description", StatementUtil.skipNull(user.getDescription())});
                    navigator.add(new Object[] {"Organization", user.getOrganization()});
                    navigator.add(new Object[] {"State", user.getState()});
                    navigator.add(new Object[] {"Permissions", user.hasOwnPermissions() ? "User" : "Inherited"});
                    navigator.add(new Object[] {"DN", StatementUtil.skipNull(user.getDNRecord())});
                    navigator.add(new Object[] {"Distinguished Entity", user.isDistinguishedEntity()});
                    navigator.add(new Object[] {"Sudo Capable", user.isSudoCapable()});
                    navigator.add(new Object[] {"Groups", user.listGroups()});

                    return result;
                } catch (Exception ex) {
                    return Result.newErrorResult(ex, sql);
                }
            }
            
            case 3237 : {
                try {
                    String    path = (String)parameters[0];

                    SchemaLoader loader = new SchemaLoader(session, path, false);
                    
                    ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                        new Type[] {Type.STRING, Type.STRING}, 
                        new String[] {"Property", "Value"}
                    );
                    RowSetNavigatorClient navigator = new RowSetNavigatorClient();

                    Result result = Result.newDataResult(metaData);
                    
                    result.setNavigator(navigator);

                    DumpLoadUtil.describeDataspaceColumns( loader ).forEach(navigator::add);
                    
                    return result;

                } catch (Exception ex) {
                    return Result.newErrorResult(ex, sql);
                }
            }
            
            case 3240: return getResult3240(session);
            case 3252: {
                try {
                    SnapshotCollection snapshotCollection = (SnapshotCollection) parameters[0];
                    boolean defrag = (Boolean) parameters[1];
                    
                    snapshotCollection.getBaseTable().store.writeLock();
                    
                    try {
                        ((SnapshotDataspaceTable) snapshotCollection.getBaseTable()).getSTable().defrag(defrag);
                    } finally {
                        snapshotCollection.getBaseTable().store.writeUnlock();
                    }
                    
                    return Result.updateNoResult;
                } catch (Throwable ex) {
                    Throwable   e = ex;

                    if (!(e instanceof DataspaceException)) {
                        e = com.alvitra.ds.error.Error.error(467, e.toString());
                    }

                    return Result.newErrorResult(e, sql);
                }
            }
            case 3253: {
                try {
                    SnapshotCollection snapshot = (SnapshotCollection) parameters[0];
                    snapshot.start(session);
                    return Result.updateNoResult;

                } catch (com.alvitra.ds.DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }
            }
            
            case 3254: {
                try {
                    SnapshotCollection snapshot = (SnapshotCollection) parameters[0];
                    snapshot.stop(session);
                    return Result.updateNoResult;

                } catch (com.alvitra.ds.DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }
            }
            
            case 3255: {
                try {
                    FindTextExpression findTextExp = (FindTextExpression)parameters[0];
                    return findTextExp.getResultValue( session);
                } catch (Exception ex) {
                    return Result.newErrorResult(ex, sql);
                }
            }
            
            case 3260: {
                try {
                    FullTextIndex index = (FullTextIndex)parameters[0];
                    int mode = (Integer)parameters[1];
                    
                    if (mode == 406) {
                        ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                            new Type[] {Type.STRING, Type.STRING}, 
                            new String[] {"Property", "Value"}
                        );
                        RowSetNavigatorClient navigator = new RowSetNavigatorClient();

                        Result result = Result.newDataResult(metaData);
                        
                        result.setNavigator(navigator);
                        
                        navigator.add(new Object[] {"Name", index.getObjectName().name});
                        navigator.add(new Object[] {"Columns", index.getColumnDescription()});

                        index.addSpecificProperties(result);
                        
                        index.aggregateStateHolder().exposeState(navigator, false, true, "State");

                        return result;
                    }

                    if (mode != 1126) {
                        break;
                    }

                    return index.getTupleStatistics();
                } catch (Exception ex) {
                    return Result.newErrorResult(ex, sql);
                }
            }
            
            case 3261: {
                try {
                    session.dataspaceStore.getFullTextManager();
                    
                    List<Type> types = new ArrayList<>();
                    types.add(Type.SQL_VARCHAR);//name
                    types.add(Type.SQL_VARCHAR);//list
                    List<String> columnNames = new ArrayList<>();
                    columnNames.add("Name");
                    columnNames.add("Collections");
                    ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                        types.toArray(new Type[0]), 
                        columnNames.toArray(new String[0])
                    );
                    
                    RowSetNavigatorClient navigator = new RowSetNavigatorClient();

                    Result result = Result.newDataResult(metaData);
                    
                    result.setNavigator(navigator);
                    Iterator it = session.dataspaceStore.schemaManager.dataspaceObjectIterator(session.currentDataspace.name, 38);
                    while(it.hasNext()){
                        FullTextIndex index = (FullTextIndex) it.next();
                        List<String> propValues = new ArrayList<>();
                        propValues.add(index.getObjectName().name);
                        propValues.add(index.getColumnDescription());
                        Collections.addAll(propValues, index.getListPropertyValues());
                        
                        navigator.add(propValues.toArray());
                    }

                    return result;
                } catch (Exception ex) {
                    return Result.newErrorResult(ex, sql);
                }
            }

            // Handled after the switch
            case 3271:
                break;
            
            case 3272: return getResult3272(session);
            
            case 3273: {
                Throwable   e;

                try {
                    LogFileTableCollection  collection = (LogFileTableCollection) parameters[0];

                    if (session.isProcessingLog() || session.isProcessingRecoveryLog()) {
                        collection.setNeedToStart(false);
                    }
                    else {
                        collection.stop(session);
                    }
                    
                    logRecordName = collection.getObjectName();
                    
                    return Result.updateNoResult;
                } catch (Throwable ex) {
                    e = ex;

                    if (!(e instanceof DataspaceException)) {
                        e = com.alvitra.ds.error.Error.error(467, e.toString());
                    }
                    
                    return Result.newErrorResult(e, sql);
                }
            }
            
            case 3274: {
                Throwable   e;

                try {
                    LogFileTableCollection  collection = (LogFileTableCollection) parameters[0];
                    collection.resume(session);
                    
                    logRecordName = collection.getObjectName();
                    
                    return Result.updateNoResult;
                } catch (Throwable ex) {
                    e = ex;

                    if (!(e instanceof DataspaceException)) {
                        e = com.alvitra.ds.error.Error.error(467, e.toString());
                    }
                    
                    return Result.newErrorResult(e, sql);
                }
            }

            case 3275: {
                LogFileTableCollection  logFileTableCollection = (LogFileTableCollection)parameters[0];
                long                    recordOffset = (Long)parameters[1];
                long                    timestamp = (Long)parameters[2];
                boolean                 skipFirstLine = (Boolean)parameters[3];
                
                if (session.isProcessingLog() || session.isProcessingRecoveryLog()) {
                    logFileTableCollection.setLogFileTableProperties(recordOffset, timestamp, skipFirstLine);
                }

                logRecordName = logFileTableCollection.getObjectName();
                
                return Result.updateNoResult;
            }
            
            case 3278: return getResult3278(session);
            
            case 3137: return getResult3137(session);
            
            case 3138: {
                try {
                    Expression  statementId = (Expression)parameters[0];
                    String      where = (String)parameters[1];
                    
                    if (where == null) { where = ""; }
                    else if (where.length() > 0) { where = " where " + where; }
                    
                    if (statementId != null) {
                        if (where != null && where.length() > 0) {
                            where += " and STATEMENT_ID = " + statementId.getValue(session);
                        }
                        else {
                            where = " where STATEMENT_ID = " + statementId.getValue(session);
                        }
                    }
                    
                    Result result = null;

                    result = session.executeDirectStatement("delete from SDS.RECOVERY_LOG" + where);
                    
                    setDataspaceOnlineAndStartServices(session);
                    
                    return result;
                }
                catch (DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }
            }
            
            case 3140: {
                try {
                    String value = (String) parameters[0];

                    session.checkAdmin();
                    session.checkDDLWrite();
                    setProperty(session, "dtspace.checkpoint_interval", value);
                    return Result.updateNoResult;
                } catch (DataspaceException e) {
                    return Result.newErrorResult(e, sql);
                }
            }
            
            case 3144 : {
                try {
                    Session sessionToKill = (Session) parameters[0];
                    
                    if (sessionToKill.getCurrentThreadId() != -1) {
                        throw new DataspaceException("Session cannot be closed when it is running a command. Interrupt it first.");
                    }
                    
                    sessionToKill.close();
                    
                    return Result.updateNoResult;
                } catch (Throwable ex) {
                    return Result.newErrorResult(ex, sql);
                }
            }
            
            case 3146: {
                BlockingQueueCollection srcCollection = (BlockingQueueCollection)parameters[0];
                BlockingQueueCollection dstCollection = (BlockingQueueCollection)parameters[1];
                Integer recordsCount = (Integer)parameters[2];
                String search = (String)parameters[3];
                
                int count = srcCollection.drainTo(session, dstCollection, recordsCount.intValue(), search);
                
                return Result.newUpdateCountResult(count);
            }
            
            case 3153: {
                ProcessQueueCollection queue = (ProcessQueueCollection) parameters[0];
                String id = (String) parameters[1];
                
                ProcessState state = queue.getProcessState(session, id);
                
                if (state == null) {
                    throw new DataspaceException("Process '" + id + "' doesn't exist.");
                }

                ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                    new Type[] {
                        Type.SQL_VARCHAR
                    }, 
                    new String [] {"Process State"}
                );
                RowSetNavigatorClient navigator = new RowSetNavigatorClient();
                Result result = Result.newDataResult(metaData);
                result.setNavigator(navigator);

                navigator.add(
                    new Object[] {
                        state
                    }
                );
                
                return result;
            }
            
            case 3157: return getResult3157(session);
            
            case 3159: {
                try {
                    Actor actor = (Actor) parameters[0];
                    
                    actor.setAutoEnable(true);
                    
                    if (DataspaceManager.getContext().getRunLevel() == 4) {
                        actor.enable(session);
                    }
                    
                    logRecordName = actor.getObjectName();
                    
                    return Result.updateNoResult;
                } catch (Exception ex) {
                    return Result.newErrorResult(ex, sql);
                }
            }
            
            case 3160: {
                try {
                    Actor actor = (Actor) parameters[0];
                    
                    actor.setAutoEnable(false);
                    
                    if (DataspaceManager.getContext().getRunLevel() == 4) {
                        actor.disable();
                    }
                    
                    logRecordName = actor.getObjectName();
                    
                    return Result.updateNoResult;
                } catch (Exception ex) {
                    return Result.newErrorResult(ex, sql);
                }
            }
            
            case 3165:
            case 3166: {
                try {
                    ServerObject server = (ServerObject) parameters[0];
                    if (type == 3165) {
                        server.startServer(session);
                    }
                    else {
                        server.stopServer(session);
                    }

                    return Result.updateNoResult;
                } catch (Exception ex) {
                    return Result.newErrorResult(ex, sql);
                }
            }
            
            case 3168: {
                int     statementId = (Integer)parameters[0];
                String  where = (String)parameters[1];
                
                if (where == null) { where = ""; }
                else if (where.length() > 0) { where = " where " + where; }
                
                if (statementId >= 0) {
                    return session.executeDirectStatement("select * from SDS.RECOVERY_LOG where STATEMENT_ID = " + statementId);
                }
                else {
                    return session.executeDirectStatement("select * from SDS.RECOVERY_LOG" + where + " order by STATEMENT_ID");
                }
            }
            
            case 3171: return getResult3171(session);
            
            case 3172 : {
                try {
                    DataspaceSchema       dataspace = session.dataspaceStore.schemaManager.findSchema( session.currentDataspace.name );
                    
                    if (dataspace == null) {
                        throw new DataspaceException( "Unable to retrieve reference to current dataspace." );
                    }
                    
                    PackageManifestManager      pMgr = dataspace.getPackageManifestManager();
                    ResultMetaData              metaData = ResultMetaData.newSimpleResultMetaData(
                        new Type[] {
                            Type.SQL_VARCHAR, 
                            Type.SQL_BOOLEAN, 
                            Type.SQL_BOOLEAN,
                            Type.SQL_BOOLEAN,
                            Type.SQL_BOOLEAN,
                            Type.SQL_BOOLEAN
                        }, 
                        new String [] {
                            "Package Name", 
                            "Autoload", 
                            "Chained Loader",
                            "Load As Root",
                            "Loaded",
                            "Valid"
                        }
                    );
                    RowSetNavigatorClient       navigator = new RowSetNavigatorClient();
                    Result                      result = Result.newDataResult( metaData );
                    
                    result.setNavigator( navigator );
                    
                    for ( String pkgName : pMgr.listPackages() ) {
                        PackageDescriptor   pkg = pMgr.getPackage( pkgName );

                        navigator.add( new Object[] {
                            pkgName, 
                            pkg.isAutoload(), 
                            pkg.useChainedLoader(), 
                            pkg.loadAsRoot(),
                            pMgr.isPackageLoaded( pkgName ),
                            pkg.isValid()
                        } );
                    }
                    
                    return result;
                } catch ( Exception e ) {
                    return Result.newErrorResult( e, sql );
                }
            }
            
            case 3173 : {
                try {
                    DataspaceSchema       dataspace = session.dataspaceStore.schemaManager.findSchema( session.currentDataspace.name );
                    
                    if (dataspace == null) {
                        throw new DataspaceException( "Unable to retrieve reference to current dataspace." );
                    }
                    
                    PackageManifestManager      pMgr = dataspace.getPackageManifestManager();
                    PackageType                 type = (PackageType) parameters[0];
                    String                      pkgName = (String) parameters[1];
                    boolean                     autoload = (Boolean) parameters[2];
                    long                        sequence = (Long) parameters[3];
                    RepositoryAccessor          ra = DataspaceManager.getContext().getRepositoryAccessor();
                    PackageDescriptor           desc = PackageDescriptor.create( ra.getPackage( type, pkgName ), autoload, false );
                    
                    if ( sequence > -1 ) {
                        pMgr.addPackageAt( Long.valueOf( sequence ).intValue(), desc );
                    }
                    else {
                        pMgr.addPackage( desc );
                    }
                }
                catch ( Exception e ) {
                    return Result.newErrorResult( e, sql );
                }
                
                return Result.updateNoResult;
            }
            
            case 3174 : {
                try {
                    DataspaceSchema       dataspace = session.dataspaceStore.schemaManager.findSchema( session.currentDataspace.name );
                    
                    if (dataspace == null) {
                        throw new DataspaceException( "Unable to retrieve reference to current dataspace." );
                    }
                    
                    PackageManifestManager      pMgr = dataspace.getPackageManifestManager();
                    PackageType                 type = (PackageType) parameters[0];
                    String                      pkgName = (String) parameters[1];
                    PackageDescriptor           desc = pMgr.getPackage( type.name() + "." + pkgName );
                    
                    if ( desc == null ) {
                        throw new DataspaceException( "Specified package '" + type.name() + "." + pkgName + "' does not exist." );
                    }
                    
                    if ( pMgr.isPackageLoaded( type.name() + "." + pkgName ) ) {
                        pMgr.unloadPackage( type.name() + "." + pkgName );
                    }
                    
                    pMgr.removePackage( type.name() + "." + pkgName );
                }
                catch ( Exception e ) {
                    return Result.newErrorResult( e, sql );
                }
                
                return Result.updateNoResult;
            }
            
            case 3175 : {
                try {
                    DataspaceSchema       dataspace = session.dataspaceStore.schemaManager.findSchema( session.currentDataspace.name );
                    
                    if ( dataspace == null ) {
                        throw new DataspaceException( "Unable to retrieve reference to current dataspace." );
                    }
                    
                    PackageManifestManager  pMgr = dataspace.getPackageManifestManager();
                    PackageType             type = (PackageType) parameters[0];
                    String                  pkgName = (String) parameters[1];
                    boolean                 autoload = (Boolean) parameters[2];
                    long                    sequence = (Long) parameters[3];
                    PackageDescriptor       desc = pMgr.getPackage( type.name() + "." + pkgName );
                    
                    if ( desc == null ) {
                        throw new DataspaceException( "Specified package '" + type.name() + "." + pkgName + "' does not exist." );
                    }
                    
                    if ( pMgr.isPackageLoaded( type.name() + "." + pkgName ) ) {
                        pMgr.unloadPackage( type.name() + "." + pkgName );
                    }
                    
                    desc.setAutoload( autoload );
                    
                    pMgr.removePackage( type.name() + "." + pkgName );
                    
                    if ( sequence > -1 ) {
                        pMgr.addPackageAt( Long.valueOf( sequence ).intValue(), desc );
                    }
                    else {
                        pMgr.addPackage( desc );
                    }
                }
                catch ( Exception e ) {
                    return Result.newErrorResult( e, sql );
                }
                
                return Result.updateNoResult;
            }
            case 3180: return getResult3180(session);

            case 3181:
            case 3182:
            case 3233:
            case 3239: {
                ReplicationEntityName sourceEntityName = (ReplicationEntityName) parameters[0];

                if (sourceEntityName.isLocalNode()) {
                    Collection collection = (Collection) session.dataspaceStore.schemaManager.getSchemaObject(
                            sourceEntityName.getSourceOrReplicaName(),
                            sourceEntityName.getDataspaceName(),
                            4);
                    ReplicationSource source = collection.getReplicationSource();

                    if (source == null) {
                        throw new DataspaceException("Source with specified name doesn't exist.");
                    }

                    if (type == 3233) {
                        ReplicationEntityName replicaEntityName = (ReplicationEntityName) parameters[1];
                        List<ReplicaInfo> replicas = source.listReplicas(session);

                        if (replicas.stream().filter(replicaInfo -> replicaInfo.getReplicaEntityName().equalsNoCollection(replicaEntityName)).count() == 0) {
                            throw new DataspaceException("Replica '" + replicaEntityName.getFullName() +
                                "' isn't paired with source '" + sourceEntityName.getFullName() + "'.");
                        }

                        source.evictReplica(replicaEntityName, session);
                        source.sendSourceUpdatedForReplica(session, replicaEntityName);
                    }
                    else if (type == 3181) {
                        source.enable(session);
                        source.listReplicas(session).forEach(replica -> source.sendSourceUpdatedForReplica(session, replica.getReplicaEntityName()));
                    }
                    else if (type == 3182) {
                        source.disable();
                        source.listReplicas(session).forEach(replica -> source.sendSourceUpdatedForReplica(session, replica.getReplicaEntityName()));
                    }
                    else {
                        if (type != 3239) {
                            throw new DataspaceException("Invalid type " + type + ", sql: " + sql);
                        }

                        source.resetMetrics();
                    }
                }
                else {
                    ReplicationResponse response = ReplicationUtil.sendSqlRequestTo(session, sourceEntityName, sql);

                    if (!response.isOk()) {
                        throw response.getException();
                    }
                }

                return Result.updateNoResult;
            }

            case 3183: return getResult3183(session);

            case 3186: {
                ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                    new Type[] {Type.STRING, Type.STRING},
                    new String[] {"Property", "Value"}
                );
                RowSetNavigatorClient navigator = new RowSetNavigatorClient();
                Result result = Result.newDataResult(metaData);
                result.setNavigator(navigator);

                DataspaceStoreProperties    properties = session.dataspaceStore.dataspaceStoreProperties;
                org.hsqldb.lib.Set  names = properties.listProperties();
                List<String>                nameList = new ArrayList<>();
                Iterator                    iterator = names.iterator();

                while (iterator.hasNext()) {
                    nameList.add((String) iterator.next());
                }

                Collections.sort(nameList);

                nameList.forEach(propertyName -> navigator.add(new Object[] {propertyName, properties.getPropertyString(propertyName)}));

                return result;
            }

            case 3187: {
                String propertyName = (String) parameters[0];
                Object propertyValue = parameters[1];

                if (propertyValue != null) {
                    propertyValue = String.valueOf(propertyValue);
                }

                Result result = Result.updateNoResult;

                if (propertyName.equals("dtspace.query_mem_limit")) {
                    session.dataspaceStore.queryMemoryMonitor.setThresholdPercent(Integer.valueOf((String) propertyValue));
                }
                else if (propertyName.equals("dtspace.query_mem_limit_chk_rows_start")) {
                    session.dataspaceStore.queryMemoryMonitor.setChkRowsStart(Integer.valueOf((String) propertyValue));
                }
                else if (propertyName.equals("dtspace.query_mem_limit_chk_rows_interval")) {
                    session.dataspaceStore.queryMemoryMonitor.setChkRowsInterval(Integer.valueOf((String) propertyValue));
                }
                else if (propertyName.equals("dtspace.typesafe")) {
                    OtherType.typeSafe = Boolean.valueOf(((String) propertyValue).toUpperCase());
                }
                else if (!propertyName.equals("dtspace.governor.unit_est_time_ms") &&
                         !propertyName.equals("dtspace.governor.unit_size") &&
                         !propertyName.equals("dtspace.governor") &&
                         !propertyName.equals("dtspace.serializer.date_format") &&
                         !propertyName.equals("dtspace.serializer.sqltimestamp_format") &&
                         !propertyName.equals("dtspace.serializer.sqltime_format") &&
                         !propertyName.equals("dtspace.serializer.sqldate_format")) {
                    if (propertyName.equals("dtspace.tx_conflict_spin_lock_timeout")) {
                        session.dataspaceStore.txConflictSpinLockTimeout = Integer.valueOf((String) propertyValue).intValue();
                    }
                    else {
                        result = Result.newSingleColumnStringResult("WARNING",
                            "Node should be restarted to take into account new property value.");
                    }
                }

                session.dataspaceStore.dataspaceStoreProperties.setProperty(propertyName, (String) propertyValue);
                session.dataspaceStore.persistStoreState();

                return result;
            }

            case 3188:
            case 3220:
            case 3229:
            case 3230:
            case 3231:
            case 3232:
            case 3248:
            case 3249: {
                ReplicationEntityName entityName = (ReplicationEntityName) parameters[0];

                if (entityName.isLocalNode()) {
                    ReplicationTarget replica = (ReplicationTarget) session.dataspaceStore.schemaManager.getSchemaObject(
                            entityName.getSourceOrReplicaName(),
                            entityName.getDataspaceName(),
                            29);

                    if (type == 3229) {
                        replica.suspend(session);
                    }
                    else if (type == 3230) {
                        replica.resume(session);
                    }
                    else if (type == 3232) {
                        replica.start(session);
                    }
                    else if (type == 3231) {
                        replica.stop(session);
                    }
                    else if (type == 3220) {
                        if (parameters[1] instanceof Boolean && (Boolean) parameters[1]) {
                            replica.resetMetrics();
                        }
                        else {
                            replica.reset(session);
                        }
                    }
                    else if (type == 3249) {
                        replica.setReplicationId(session, (Long) parameters[1]);
                    }
                    else if (type == 3248) {
                        replica.skipCurrentUnitOnReplica(session);
                    }
                    else {
                        if (type != 3188) {
                            throw new DataspaceException("Invalid type " + type + ", sql: " + sql);
                        }

                        replica.materialize(session, (Boolean) parameters[1]);
                    }
                }
                else {
                    ReplicationResponse response = ReplicationUtil.sendSqlRequestTo(session, entityName, sql);

                    if (!response.isOk()) {
                        throw response.getException();
                    }
                }

                return Result.updateNoResult;
            }

            case 3197: {
                try {
                    ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                        new Type[] {Type.SQL_VARCHAR, Type.SQL_VARCHAR},
                        new String [] {"Type Name", "State"}
                    );
                    RowSetNavigatorClient navigator = new RowSetNavigatorClient();
                    Result result = Result.newDataResult(metaData);
                    result.setNavigator(navigator);

                    Iterator it = session.dataspaceStore.schemaManager.dataspaceObjectIterator("SYS", 13);

                    while (it.hasNext()) {
                        Type distinctType = (Type) it.next();

                        if (distinctType.isDistinctType()) {
                            navigator.add(new Object[] {
                                distinctType.getObjectName().name,
                                distinctType.userTypeModifier.aggregateStateHolder().getState().toString()
                            });
                        }
                    }

                    return result;
                } catch (DataspaceException ex) {
                    return Result.newErrorResult(ex, sql);
                }
            }

            case 3206: {
                try {
                    DataspaceSchema schema = (DataspaceSchema) parameters[0];

                    ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                        new Type[] {
                            Type.SQL_VARCHAR,
                            Type.SQL_VARCHAR,
                            Type.SQL_VARCHAR,
                            Type.SQL_VARCHAR,
                            Type.SQL_VARCHAR,
                            Type.SQL_VARCHAR,
                            Type.SQL_VARCHAR,
                            Type.SQL_VARCHAR,
                            Type.SQL_VARCHAR,
                            Type.SQL_VARCHAR
                        },
                        new String [] {
                            "Name", "Source Column", "Source Spath", "Target Column", "Target Spath",
                            "Nullable", "Facet Join", "Aspect Join", "State", "Last Error"
                        }
                    );
                    RowSetNavigatorClient navigator = new RowSetNavigatorClient();
                    Result result = Result.newDataResult(metaData);
                    result.setNavigator(navigator);

                    Iterator it = session.dataspaceStore.schemaManager.dataspaceObjectIterator(schema.getObjectName().name, 37);

                    while (it.hasNext()) {
                        ReferenceLink referenceLink = (ReferenceLink) it.next();
                        DataspaceStateHolder stateHolder = referenceLink.aggregateStateHolder();

                        navigator.add(new Object[] {
                            referenceLink.getObjectName().name,
                            ReferenceLink.buildColumnName(referenceLink.getSourceColumnObjectName()),
                            referenceLink.getSourceSpath(),
                            ReferenceLink.buildColumnName(referenceLink.getTargetColumnObjectName()),
                            referenceLink.getTargetSpath(),
                            String.valueOf(referenceLink.isNullable()),
                            referenceLink.getFacetsJoin() != null ? referenceLink.getFacetsJoin().getSQL() : "",
                            referenceLink.getAspectsJoin() != null ? referenceLink.getAspectsJoin().getSQL() : "",
                            stateHolder.getState().toString(),
                            stateHolder.getLastOrSyntaxOrAllErrors()
                        });
                    }

                    return result;
                } catch (DataspaceException ex) {
                    return Result.newErrorResult(ex, sql);
                }
            }

            case 3281: {
                ReplicationEntityName replicationEntityName = (ReplicationEntityName) parameters[0];

                if (replicationEntityName.isLocalNode()) {
                    parameters[0] = ((SchemaObject) parameters[1]).getObjectName();

                    return getTruncateResult(session);
                }

                ReplicationResponse response = ReplicationUtil.sendSqlRequestTo(session, replicationEntityName, sql);

                if (!response.isOk()) {
                    throw response.getException();
                }

                return Result.updateNoResult;
            }

            case 3292: {
                SnapshotCollection snapshotCollection = (SnapshotCollection) parameters[0];
                String  filepath = (String) parameters[1];
                boolean readOnly = (Boolean) parameters[2];
                boolean toDelimitedFile = (Boolean) parameters[3];

                if (snapshotCollection.isLinked()) {
                    throw new DataspaceException("Snapshot '" + snapshotCollection.getObjectName().name + "' already linked. Unlink first.");
                }

                snapshotCollection.getBaseTable().store.writeLock();

                try {
                    snapshotCollection.setLinkFilepath(filepath);
                    snapshotCollection.setLinkToDelimited(toDelimitedFile);
                    snapshotCollection.materializeFrom(session, filepath, toDelimitedFile, false, false);
                    snapshotCollection.rebuildPrimaryKeyIfNeeded();

                    if (readOnly) {
                        snapshotCollection.getBaseTable().setDataReadOnly(readOnly);
                    }

                    snapshotCollection.setLinked(true);
                } catch (Exception ex) {
                    Exception e = ex;

                    snapshotCollection.setLinkException(e);

                    if (!session.isProcessingLog && !session.isProcessingRecoveryLog) {
                        if (!(e instanceof DataspaceException)) {
                            e = com.alvitra.ds.error.Error.error(467, e.toString());
                        }

                        return Result.newErrorResult(e, sql);
                    }

                    return Result.updateNoResult;
                } finally {
                    snapshotCollection.getBaseTable().store.writeUnlock();
                }

                return Result.updateNoResult;
            }

            case 3293: {
                SnapshotCollection snapshotCollection = (SnapshotCollection) parameters[0];

                snapshotCollection.getBaseTable().store.writeLock();

                try {
                    snapshotCollection.setLinkFilepath(null);
                    snapshotCollection.setLinkToDelimited(false);
                    snapshotCollection.setLinked(false);
                    snapshotCollection.setLinkException(null);
                    ((SnapshotDataspaceTable) snapshotCollection.getBaseTable()).getSTable().clear();
                } catch (Exception ex) {
                    Exception e = ex;

                    if (!(e instanceof DataspaceException)) {
                        e = com.alvitra.ds.error.Error.error(467, e.toString());
                    }

                    return Result.newErrorResult(e, sql);
                } finally {
                    snapshotCollection.getBaseTable().store.writeUnlock();
                }

                return Result.updateNoResult;
            }

            case 3296: return getResult3296(session);

            case 3297: {
                FacetsSchemaObject facets = (FacetsSchemaObject) parameters[0];
                boolean keys = (Boolean) parameters[1];
                boolean asDdl = (Boolean) parameters[2];

                if (keys) {
                    ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                        new Type[] {Type.SQL_VARCHAR, Type.SQL_VARCHAR},
                        new String [] {"Key", "Value Type"}
                    );
                    RowSetNavigatorClient navigator = new RowSetNavigatorClient();
                    Result result = Result.newDataResult(metaData);
                    result.setNavigator(navigator);

                    for (ColumnSchema columnSchema : facets.getColumns()) {
                        navigator.add(new Object[] {columnSchema.getNameString(), columnSchema.getDataType().getDefinition()});
                    }

                    return result;
                }

                if (asDdl) {
                    ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                        new Type[] {Type.SQL_VARCHAR},
                        new String [] {"STATEMENT"}
                    );
                    RowSetNavigatorClient navigator = new RowSetNavigatorClient();
                    Result result = Result.newDataResult(metaData);
                    result.setNavigator(navigator);

                    String ddl = facets.getSQL(facets.getObjectName().name);

                    navigator.add(new Object[] {ddl});

                    return result;
                }

                ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                    new Type[] {Type.SQL_VARCHAR, Type.SQL_VARCHAR},
                    new String [] {"Property", "Value"}
                );
                RowSetNavigatorClient navigator = new RowSetNavigatorClient();
                Result result = Result.newDataResult(metaData);
                result.setNavigator(navigator);

                navigator.add(new Object[] {"Facets Name", facets.getObjectName().getStatementName()});
                navigator.add(new Object[] {"Static", facets.isStatic()});
                navigator.add(new Object[] {"Searchable", facets.isIndexed()});
                navigator.add(new Object[] {"Description", Optional.ofNullable(facets.getDescription()).orElse("")});
                navigator.add(new Object[] {"Key Count", facets.getColumns().size()});

                return result;
            }

            case 3301: {
                ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                    new Type[] {
                        Type.SQL_VARCHAR,
                        Type.SQL_VARCHAR,
                        Type.SQL_VARCHAR,
                        Type.SQL_VARCHAR,
                        Type.SQL_VARCHAR,
                        Type.SQL_VARCHAR
                    },
                    new String [] {"Aspect Set", "Value Type", "Static", "Searchable", "Description", "Inferences"}
                );
                RowSetNavigatorClient navigator = new RowSetNavigatorClient();
                Result result = Result.newDataResult(metaData);
                result.setNavigator(navigator);

                Iterator it = session.dataspaceStore.schemaManager.dataspaceObjectIterator("SDS", 42);

                while (it.hasNext()) {
                    AspectsSchemaObject aspects = (AspectsSchemaObject) it.next();

                    navigator.add(new Object[] {
                        aspects.getObjectName().getStatementName(),
                        aspects.getType().getTypeDefinition(),
                        aspects.isStatic(),
                        aspects.isIndexed(),
                        Optional.ofNullable(aspects.getDescription()).orElse(""),
                        ""
                    });
                }

                return result;
            }

            case 3302: {
                AspectsSchemaObject aspects = (AspectsSchemaObject) parameters[0];
                boolean asDdl = (Boolean) parameters[1];

                if (asDdl) {
                    ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                        new Type[] {Type.SQL_VARCHAR},
                        new String [] {"STATEMENT"}
                    );
                    RowSetNavigatorClient navigator = new RowSetNavigatorClient();
                    Result result = Result.newDataResult(metaData);
                    result.setNavigator(navigator);

                    String ddl = aspects.getSQL(aspects.getObjectName().name);

                    navigator.add(new Object[] {ddl});

                    return result;
                }

                ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                    new Type[] {Type.SQL_VARCHAR, Type.SQL_VARCHAR},
                    new String [] {"Property", "Value"}
                );
                RowSetNavigatorClient navigator = new RowSetNavigatorClient();
                Result result = Result.newDataResult(metaData);
                result.setNavigator(navigator);

                navigator.add(new Object[] {"Aspects Name", aspects.getObjectName().getStatementName()});
                navigator.add(new Object[] {"Static", aspects.isStatic()});
                navigator.add(new Object[] {"Searchable", aspects.isIndexed()});
                navigator.add(new Object[] {"Description", Optional.ofNullable(aspects.getDescription()).orElse("")});
                navigator.add(new Object[] {"Value Type", aspects.getType().getTypeDefinition()});

                return result;
            }

            case 3304: {
                NameManager.ObjectName schemaName = (NameManager.ObjectName) parameters[0];
                boolean online = (Boolean) parameters[1];
                DataspaceSchema schema = session.dataspaceStore.schemaManager.findSchema(schemaName.name);

                if (schema == null) {
                    throw new DataspaceException("Dataspace '" + schemaName.name + "' does not exist.");
                }

                schema.setOnline(online);

                return Result.updateNoResult;
            }

            case 3305: {
                NameManager.ObjectName schemaName = (NameManager.ObjectName) parameters[0];
                boolean started = (Boolean) parameters[1];
                DataspaceSchema schema = session.dataspaceStore.schemaManager.findSchema(schemaName.name);

                if (schema == null) {
                    throw new DataspaceException("Dataspace '" + schemaName.name + "' does not exist.");
                }

                schema.setStarted(started);

                return Result.updateNoResult;
            }

            case 3312: {
                ExecBlockExpression execBlockExpression = (ExecBlockExpression) parameters[0];

                return execBlockExpression.getResult(session);
            }

            case 3316: return getResult3316(session);

            case 3318: {
                try {
                    Session sessionToInterrupt = (Session) parameters[0];

                    sessionToInterrupt.abortTransaction = true;
                    sessionToInterrupt.interruptCurrentProcessing();

                    return Result.updateNoResult;
                } catch (Throwable ex) {
                    return Result.newErrorResult(ex, sql);
                }
            }

            case 3320: {
                ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                    new Type[] {Type.SQL_VARCHAR, Type.SQL_VARCHAR, Type.SQL_VARCHAR, Type.SQL_VARCHAR},
                    new String [] {"Name", "Comment", "Subject Key", "Keys Count"}
                );
                RowSetNavigatorClient navigator = new RowSetNavigatorClient();
                Result result = Result.newDataResult(metaData);
                result.setNavigator(navigator);

                Iterator it = session.dataspaceStore.schemaManager.dataspaceObjectIterator("SDS", 43);

                while (it.hasNext()) {
                    KNodeTypeSchemaObject knode = (KNodeTypeSchemaObject) it.next();

                    navigator.add(new Object[] {
                        knode.getObjectName().getStatementName(),
                        Optional.ofNullable(knode.getComment()).orElse(""),
                        knode.getSubjectKey(),
                        knode.getColumns().size()
                    });
                }

                return result;
            }

            case 3322: return getResult3322(session);

            case 3325: {
                ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                    new Type[] {Type.SQL_VARCHAR, Type.SQL_VARCHAR, Type.SQL_VARCHAR},
                    new String [] {"Name", "Comment", "Keys Count"}
                );
                RowSetNavigatorClient navigator = new RowSetNavigatorClient();
                Result result = Result.newDataResult(metaData);
                result.setNavigator(navigator);

                Iterator it = session.dataspaceStore.schemaManager.dataspaceObjectIterator("SDS", 44);

                while (it.hasNext()) {
                    KLinkTypeSchemaObject klink = (KLinkTypeSchemaObject) it.next();

                    navigator.add(new Object[] {
                        klink.getObjectName().getStatementName(),
                        Optional.ofNullable(klink.getComment()).orElse(""),
                        klink.getColumns().size()
                    });
                }

                return result;
            }

            case 3327: return getResult3327(session);

            case 3332: return getResult3332(session);

            case 3333: {
                ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                    new Type[] {Type.SQL_VARCHAR, Type.SQL_VARCHAR},
                    new String [] {"Name", "Comment"}
                );
                RowSetNavigatorClient navigator = new RowSetNavigatorClient();
                Result result = Result.newDataResult(metaData);
                result.setNavigator(navigator);

                Iterator it = session.dataspaceStore.schemaManager.dataspaceObjectIterator(session.currentDataspace.name, 45);

                while (it.hasNext()) {
                    KGraphTypeSchemaObject kgraph = (KGraphTypeSchemaObject) it.next();

                    navigator.add(new Object[] {
                        kgraph.getObjectName().getStatementName(),
                        Optional.ofNullable(kgraph.getComment()).orElse("")
                    });
                }

                return result;
            }

            case 3336: return getResult3336(session);

            case 3337: {
                ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                    new Type[] {Type.SQL_VARCHAR, Type.SQL_VARCHAR},
                    new String [] {"Name", "Definition name", "Comment"}
                );
                RowSetNavigatorClient navigator = new RowSetNavigatorClient();
                Result result = Result.newDataResult(metaData);
                result.setNavigator(navigator);

                Iterator it = session.dataspaceStore.schemaManager.dataspaceObjectIterator(session.currentDataspace.name, 46);

                while (it.hasNext()) {
                    KGraphInstanceSchemaObject kgraph = (KGraphInstanceSchemaObject) it.next();

                    navigator.add(new Object[] {
                        kgraph.getObjectName().getStatementName(),
                        kgraph.getKgraphType().getObjectName().getStatementName(),
                        Optional.ofNullable(kgraph.getComment()).orElse("")
                    });
                }

                return result;
            }

            case 3343: {
                ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                    new Type[] {
                        Type.SQL_VARCHAR,
                        Type.SQL_VARCHAR,
                        Type.SQL_VARCHAR,
                        Type.SQL_VARCHAR,
                        Type.SQL_VARCHAR,
                        Type.SQL_VARCHAR,
                        Type.SQL_VARCHAR,
                        Type.SQL_VARCHAR,
                        Type.SQL_VARCHAR,
                        Type.SQL_VARCHAR
                    },
                    new String [] {
                        "Future Id", "User Key", "State", "Created At", "Scheduled At", "Interval Seconds",
                        "Session ID", "Function SQL", "Interval SQL", "Argument Values"
                    }
                );
                RowSetNavigatorClient navigator = new RowSetNavigatorClient();
                Result result = Result.newDataResult(metaData);
                result.setNavigator(navigator);

                session.dataspaceStore.futureFunctionManager.getFutures().values().stream()
                    .sorted((first, second) -> Long.compare(first.getInfo().getCreatedAtUtc(), second.getInfo().getCreatedAtUtc()))
                    .forEach(future -> navigator.add(new Object[] {
                        future.getId().toString(),
                        future.getInfo().getUserKey() != null ? future.getInfo().getUserKey() : "",
                        future.getFutureFucntionState(),
                        DataspaceDateTime.formatTimestamp(session, future.getInfo().getCreatedAtUtc()),
                        DataspaceDateTime.formatTimestamp(session,
                            future.getInfo().getCreatedAtUtc() + future.getInfo().getIntervalSeconds() * 1000),
                        future.getInfo().getIntervalSeconds(),
                        future.getInfo().getSessionId() != null ? future.getInfo().getSessionId() : "",
                        future.getInfo().getFunctionSql(),
                        future.getInfo().getFunctionIntervalSql(),
                        future.getFutureParams().stream().map(String::valueOf).collect(Collectors.joining(", "))
                    }));

                return result;
            }

            default:
                throw com.alvitra.ds.error.Error.runtimeError(201, "StatementCommand");
        }

        // Resolve the record structure of a log file from a sample of its lines
        String  fileName = (String)parameters[0];
        int     linesCount = (Integer)parameters[1];
        int     sampleRate = (Integer)parameters[2];
        String  timestampJavaFormat = (String)parameters[3];
        
        if (session.isSLFileStreamNeeded()) {
        }
        
        LogRecordMatcherPattern     pattern = null;
        LogRecordMatcherResolver    resolver = null;

        InputStream     fisBuf = null;
        
        try {
            fisBuf = SessionData.createFileInputStream(session, fileName, false, false, null);

            if (fisBuf instanceof SLFileInputStream) {
                ((SLFileInputStream) fisBuf).setVerbose(false);
            }

            fisBuf = new BufferedInputStream(fisBuf, 16384);
            
            resolver = LogRecordMatcherResolver.builder()
                .sourceReader(new InputStreamReader(fisBuf))
                .linesCount(linesCount)
                .skipJavaTraces(true)
                .wordsInSquareBrackets(false)
                .sampleRate(sampleRate)
                .javaTimestampFormat(timestampJavaFormat)
                .compactClassNames(true)
                .build();
            
            pattern = resolver.resolve();
        }
        catch (Exception e) {
            throw new DataspaceException(e);
        }
        finally {
            if (fisBuf != null) {
                try {
                    fisBuf.close();
                } catch (IOException e) {
                    Trace.logException( this, e, true );
                }
            }
        }
        
        if (pattern == null) {
            throw new DataspaceException( "Log file structure cannot be determined." );
        }
        
        ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
            new Type[] {Type.STRING, Type.STRING}, 
            new String[] {"Property", "Value"}
        );
        RowSetNavigatorClient navigator = new RowSetNavigatorClient();

        Result result = Result.newDataResult(metaData);

        result.setNavigator(navigator);
        
        TimestampResolverUtils.TimestampFragmentParser timestampResolver = (TimestampResolverUtils.TimestampFragmentParser)pattern.getFragmentParser("timestamp");
        
        navigator.add(new Object[] {"Lines Read", resolver.getLinesRead()});
        navigator.add(new Object[] {"Header Pattern", pattern.getPatternString()});
        navigator.add(new Object[] {"Records Regexp", pattern.getRecordRegexp()});
        navigator.add(new Object[] {"Timestamp Pattern", timestampResolver != null ? timestampResolver.getPattern() : "n/a"});
        navigator.add(new Object[] {"Timestamp Java Format", timestampResolver != null ? timestampResolver.getJavaFormat() : "n/a"});
        navigator.add(new Object[] {"Pattern Syntax", LogFileTableCollection.logRecordMatcherToString(pattern)});
            
        return result;
    }

    private Result getResult1038(Session session) {
        try {
            String  text = (String) parameters[0];
            session.checkAdmin();

            BaseStoreProperties props = null;

            if (text.length() > 0) {
                final String eq = "=";
                final String sep = ";";

                props = BaseStoreProperties.delimitedArgPairsToProps(text, eq, sep, null);

                if (props.getErrorKeys().length > 0) {
                    throw com.alvitra.ds.error.Error.error(482,
                            props.getErrorKeys()[0]);
                }
            }

            String s = props.getProperty( "file.fs" );
            
            if ( s != null ) {
                session.dataspaceStore.dataspaceStoreProperties.setProperty( "file.fs", s );
            }
            
            s = props.getProperty( "file.vs" );
            
            if ( s != null ) {
                session.dataspaceStore.dataspaceStoreProperties.setProperty( "file.vs", s );
            }
            
            s = props.getProperty( "file.lvs" );
            
            if ( s != null ) {
                session.dataspaceStore.dataspaceStoreProperties.setProperty( "file.lvs", s );
            }

            if ( props.isPropertyExist( "file.ignore_first" ) ) {
                Boolean ignoreFirst = props.isPropertyTrue( "file.ignore_first" );
                
                if ( ignoreFirst != null ) {
                    session.dataspaceStore.dataspaceStoreProperties.setProperty( "file.ignore_first", ignoreFirst.booleanValue() );
                }
            }
            
            if ( props.isPropertyExist( "file.ignore_first_lines" ) ) {
                int ignoreFirstLines = props.getIntegerProperty( "file.ignore_first_lines", 0 );
                
                session.dataspaceStore.dataspaceStoreProperties.setProperty( "file.ignore_first_lines", ignoreFirstLines );
            }
            
            if ( props.isPropertyExist( "file.quoted" ) ) {
                Boolean isQuoted = props.isPropertyTrue( "file.quoted" );
                
                if ( isQuoted != null ) {
                    session.dataspaceStore.dataspaceStoreProperties.setProperty( "file.quoted", isQuoted.booleanValue() );
                }
            }
            
            if ( props.isPropertyExist( "file.all_quoted" ) ) {
                Boolean isAllQuoted = props.isPropertyTrue( "file.all_quoted" );
                
                if ( isAllQuoted != null ) {
                    session.dataspaceStore.dataspaceStoreProperties.setProperty( "file.all_quoted", isAllQuoted.booleanValue() );
                }
            }
            
            if ( props.isPropertyExist( "file.cache_rows" ) ) {
                int currentValue = session.dataspaceStore.dataspaceStoreProperties.getIntegerProperty( "file.cache_rows" );
                int newValue = props.getIntegerProperty( "file.cache_rows", currentValue );
                
                if ( newValue != currentValue ) {
                    session.dataspaceStore.dataspaceStoreProperties.setProperty( "file.cache_rows", newValue );
                }
            }
            
            if ( props.isPropertyExist( "file.cache_scale" ) ) {
                int currentValue = session.dataspaceStore.dataspaceStoreProperties.getIntegerProperty( "file.cache_scale" );
                int newValue = props.getIntegerProperty( "file.cache_scale", currentValue );
                
                if ( newValue != currentValue ) {
                    session.dataspaceStore.dataspaceStoreProperties.setProperty( "file.cache_scale", newValue );
                }
            }
            
            if ( props.isPropertyExist( "file.cache_size" ) ) {
                int currentValue = session.dataspaceStore.dataspaceStoreProperties.getIntegerProperty( "file.cache_size" );
                int newValue = props.getIntegerProperty( "file.cache_size", currentValue );
                
                if ( newValue != currentValue ) {
                    session.dataspaceStore.dataspaceStoreProperties.setProperty( "file.cache_size", newValue );
                }
            }
            
            if ( props.isPropertyExist( "file.cache_size_scale" ) ) {
                int currentValue = session.dataspaceStore.dataspaceStoreProperties.getIntegerProperty( "file.cache_size_scale" );
                int newValue = props.getIntegerProperty( "file.cache_size_scale", currentValue );
                
                if ( newValue != currentValue ) {
                    session.dataspaceStore.dataspaceStoreProperties.setProperty( "file.cache_size_scale", newValue );
                }
            }
            
            if ( props.isPropertyExist( "file.compression_block_size" ) ) {
                int currentValue = session.dataspaceStore.dataspaceStoreProperties.getIntegerProperty( "file.compression_block_size" );
                int newValue = props.getIntegerProperty( "file.compression_block_size", currentValue );
                
                if ( newValue != currentValue ) {
                    session.dataspaceStore.dataspaceStoreProperties.setProperty( "file.compression_block_size", newValue );
                }
            }

        	if ( props.isPropertyExist( "file.file_table_ignore_unknown_records" ) ) {
        		boolean currentValue = session.dataspaceStore.dataspaceStoreProperties.isPropertyTrue( "file.file_table_ignore_unknown_records" );
        		boolean newValue = props.isPropertyTrue( "file.file_table_ignore_unknown_records", currentValue );
        		
        		if ( newValue != currentValue ) {
        			session.dataspaceStore.dataspaceStoreProperties.setProperty( "file.file_table_ignore_unknown_records", newValue );
        		}
        	}

            if ( props.isPropertyExist( "file.read_buffer_size" ) ) {
                int currentValue = session.dataspaceStore.dataspaceStoreProperties.getIntegerProperty( "file.read_buffer_size" );
                int newValue = props.getIntegerProperty( "file.read_buffer_size", currentValue );
                
                if ( newValue != currentValue ) {
                    session.dataspaceStore.dataspaceStoreProperties.setProperty( "file.read_buffer_size", newValue );
                }
            }

            session.dataspaceStore.persistStoreState();
            return Result.updateNoResult;
        } catch (DataspaceException e) {
            return Result.newErrorResult(e, sql);
        }
    }

    private Result getResult1044(Session session) {
        String property = (String)parameters[0];
        boolean enforce = ((Boolean) parameters[1]).booleanValue();
        int intValue = ((Number) parameters[2]).intValue();

        session.checkAdmin();
        session.checkDDLWrite();

        switch (property) {

            case "sql.enforce_names" :
                session.dataspaceStore.setStrictNames(enforce);
                break;
            case "sql.enforce_size" :
                session.dataspaceStore.setStrictColumnSize(enforce);
                break;
            case "sql.enforce_types" :
                session.dataspaceStore.setStrictTypes(enforce);
                break;
            case "sql.enforce_refs" :
                session.dataspaceStore.setStrictReferences(enforce);
                break;
            case "sql.enforce_tdc_delete" :
                session.dataspaceStore.setStrictTDCD(enforce);
                break;
            case "sql.enforce_tdc_update" :
                session.dataspaceStore.setStrictTDCU(enforce);
                break;
            case "jdbc.translate_tti_types" :
                session.dataspaceStore.setTranslateTTI(enforce);
                break;
            case "sql.concat_nulls" :
                session.dataspaceStore.setConcatNulls(enforce);
                break;
            case "sql.unique_nulls" :
                session.dataspaceStore.setUniqueNulls(enforce);
                break;
            case "sql.convert_trunc" :
                session.dataspaceStore.setConvertTrunc(enforce);
                break;
            case "sql.avg_scale" : 
                session.dataspaceStore.setAvgScale(intValue); 
                break;
            case "sql.double_nan" :
                session.dataspaceStore.setDoubleNaN(enforce);
                break;
            case "sql.longvar_is_lob" :
                session.dataspaceStore.setLongVarIsLob(enforce);
                break;
            case "sql.string_precision" :
                session.dataspaceStore.setDefaultStringPrecision(intValue);
                setProperty(session, property, intValue);
                return Result.updateNoResult;
            default :
                break;
        }
        
        setProperty(session, property, enforce);
        return Result.updateNoResult;
    }

    private Result getResult1195(Session session) { // LINK / UNLINK TABLE
        try {
            NameManager.ObjectName    name = (NameManager.ObjectName)
                    parameters[0];

            Table t = session.dataspaceStore.schemaManager.getTable(session,
                    name.name, name.schema.name);
            
            if (t instanceof FileTable && ((FileTable) t).getParent() instanceof JournalFileTable) {
                throw new DataspaceException("Link/unlink operations is not allowed for JFT. Use start/stop instead.");
            }

            StatementSchema.checkSchemaUpdateAuthorisation(session, 
                                                           t.getSchemaName());

            // only Text tables for now
            if (!t.isText()) {                        
                return Result.newErrorResult(com.alvitra.ds.error.Error.error(321), sql);
            }

            logRecordName = name;
            
            if (parameters.length == 1) {
                if (type == 1195) { // LINK TABLE
                    if ( ((FileTable) t).getDataSource() == null || ((FileTable) t).getDataSource().length() == 0 ) {
                        throw new DataspaceException( "File table data source is not set." );
                    }
                    
                    ((FileTable) t).connect(session);
                    
                    String  fullSql = ((FileTable) t).getDataSourceDDL();

                    if (fullSql != null) {
                        sql = fullSql;
                    }
                } else { // UNLINK TABLE
                    ((FileTable) t).disconnect();
                }

                session.dataspaceStore.schemaManager.setSchemaChangeTimestamp();

                return Result.updateNoResult;
            }

            // LINK TABLE WITH PROPERTIES
            String                dataSource = (String)parameters[1];
            boolean               readOnly = (Boolean) parameters[2];
            boolean               forStream = (Boolean) parameters[3];
            boolean               forAppend = (Boolean) parameters[4];
            long                  forAppendCheckInterval = ((Number)parameters[5]).longValue();

            if ( dataSource == null || dataSource.length() == 0 ) {
                throw new DataspaceException( "File table data source is empty." );
            }
            
            if (forAppend) {
                readOnly = true;
            }

            ((FileTable) t).setDataSource(session, dataSource);
            ((FileTable) t).setDataReadOnly(readOnly);
            ((FileTable) t).connect(session, readOnly, forStream, forAppend, forAppendCheckInterval);

            return Result.updateNoResult;
        } catch (Throwable ex) {
            Throwable   e = ex;

            if (!(e instanceof DataspaceException)) {
                e = com.alvitra.ds.error.Error.error(467, e.toString());
            }

            if ( session.isProcessingRecoveryLog() || session.isProcessingLog() ) {
                session.addWarning((DataspaceException) e);
                
                session.dataspaceStore.dataspaceLogger.logWarningEvent("Problem processing LINK/UNLINK FILE TABLE", e);
                
                return Result.updateNoResult;
            }
            else {
                return Result.newErrorResult(e, sql);
            }
        }
    }

    private Result getResult3065(Session session) {
        try {
            DataspaceSchema schema = (DataspaceSchema) parameters[0];
            
            ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                new Type[] {
                    Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR
                }, 
                new String [] {
                    "Replica Name", 
                    "Fully Qualified Source Name",
                    "Fully Qualified Target Name",
                    "Target Collection Name",
                    "Event Scope",
                    "Mode",
                    "State",
                    "Suspended",
                    "ReplicationId",
                    "Last Error",
                    "MetaSchema"
                }
            );
            RowSetNavigatorClient navigator = new RowSetNavigatorClient();
            Result result = Result.newDataResult(metaData);
            result.setNavigator(navigator);
            
            for (Iterator it = session.dataspaceStore.schemaManager.dataspaceObjectIterator(
                    schema.getObjectName().name, 
                    29); it.hasNext(); ) {
                ReplicationTarget target = (ReplicationTarget) it.next();
                
                navigator.add(
                    new Object[] {
                        target.getObjectName().name,
                        target.getSourceEntityName().getFullName(),
                        target.getTargetEntityName().getFullName(),
                        target.getTargetCollectionName(),
                        target.getEventScope().toString(),
                        target.isSyncSet() ? target.isSync() ? "Sync" : "Async" : "n/a",
                        target.getState().getStateWithSourceDisabled(target.isSourceEnabled()),
                        target.isSuspended(),
                        target.getReplicationId(),
                        target.getLastError() != null ? target.getLastError() : "",
                        target.getMetaSchema().toString()
                    }
                );
            }
            
            return result;
            
        } catch (DataspaceException ex) {
            return Result.newErrorResult(ex, sql);
        }
    }

    private Result getResult3075(Session session) {
        TimerObject timerObject = (TimerObject) parameters[0];
        
        try {
            FabricTimer timer = FabricTimerManager.getInstance().getTimer(timerObject.getTimerGroup(), timerObject.getObjectName().name);
            switch (type) {
                case 3075: {
                    if (timer != null && timer.getState() == FabricTimerState.STARTED) {
                        timer.suspend();
                    }
                    else {
                        throw new DataspaceException(
                            "Timer '" +  timerObject.getTimerGroup() + "." + timerObject.getObjectName().name + "' is not running and can not be suspended.");
                    }
                    break;
                }
                case 3076:
                    if (timer != null && timer.getState() == FabricTimerState.SUSPENDED) {
                        timer.resume();
                    }
                    else {
                        throw new DataspaceException(
                            "Timer '" +  timerObject.getTimerGroup() + "." + timerObject.getObjectName().name + "' is not running and can not be resumed.");
                    }
                    break;
                case 3077:
                    if (timer == null) {
                        throw new DataspaceException(
                            "Timer '" +  timerObject.getTimerGroup() + "." + timerObject.getObjectName().name + "' is not running and can not be reset.");
                    }
                    else {
                        timer.reset();
                    }
                    break;
                case 3078:
                    if (timer == null) {
                        // Create the timer in the current dataspace and pass it the evaluated parameters
                        AbstractDataspace dataspace = (AbstractDataspace) session.dataspaceStore.schemaManager.findSchema(session.getCurrentDataspaceName().name);
                        timer = FabricTimerFactory.createTimer(
                                timerObject.getTimerGroup(),
                                timerObject.getObjectName().name,
                                timerObject.getTimeUnit().toMillis(timerObject.getInterval()),
                                timerObject.getRepeatCount(),
                                dataspace);
                        
                        if (timerObject.getParams() != null) {
                            for (Map.Entry<String, Expression> entry : timerObject.getParams().entrySet()) {
                                Expression expr = entry.getValue();
                                expr.materialise(session);
                                Object value = expr.getValue(session);
                                if (value != null) {
                                    timer.addValue(entry.getKey(), value );
                                }
                            }
                        }
                    }
                    
                    if (timer.getState() == FabricTimerState.STARTED) {
                        throw new DataspaceException(
                            "Timer '" +  timerObject.getTimerGroup() + "." + timerObject.getObjectName().name + "' already started.");
                    }
                    else {
                        timer.start();
                    }
                    break;
                case 3079:
                    if (timer == null) {
                        throw new DataspaceException(
                            "Timer '" +  timerObject.getTimerGroup() + "." + timerObject.getObjectName().name + "' is not running and can not be stopped.");
                    }
                    else {
                        timer.stop();
                    }
                    break;
                case 3081:
                    if (timer == null) {
                        throw new DataspaceException(
                            "Timer '" +  timerObject.getTimerGroup() + "." + timerObject.getObjectName().name + "' is not running and can not be cancelled.");
                    }
                    else {
                        timer.cancel();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            return Result.newErrorResult(ex, sql);
        }
        
        return Result.updateNoResult;
    }

    private Result getResult3083(Session session) {
        Boolean all = (Boolean) parameters[0];

        try {
            ResultMetaData metaData;
            
            if (all) {
                metaData = ResultMetaData.newSimpleResultMetaData(
                    new Type[] {Type.SQL_VARCHAR, Type.SQL_VARCHAR}, 
                    new String [] {"System Domain", "User Domain"}
                );
            }
            else {
                metaData = ResultMetaData.newSimpleResultMetaData(
                    new Type[] {Type.SQL_VARCHAR, Type.SQL_VARCHAR}, 
                    new String [] {"Domain", "State"}
                );
            }
            RowSetNavigatorClient navigator = new RowSetNavigatorClient();
            Result result = Result.newDataResult(metaData);
            result.setNavigator(navigator);
            
            if (all) {
                // List system domains
                Iterator systemIt = session.dataspaceStore.schemaManager.dataspaceObjectIterator(
                        "SYS", 
                        14);
                
                // List user domains
                Iterator userIt = session.dataspaceStore.schemaManager.dataspaceObjectIterator(
                        session.getCurrentDataspaceName().name, 
                        14);
                
                while (systemIt.hasNext() || userIt.hasNext()) {
                    Type system = null;
                    Type user = null;
                    
                    if (systemIt.hasNext()) {
                        system = (Type) systemIt.next();
                    }
                    
                    if (userIt.hasNext()) {
                        user = (Type) userIt.next();
                    }
                    
                    if ((system != null && system.isDomainType()) || (user != null && user.isDomainType())) {
                        navigator.add(
                            new Object[] {
                                system != null && system.isDomainType() ? 
                                    system.getObjectName().name + (system.userTypeModifier.aggregateStateHolder().isSuspectState() ? "(SUSPECT)" : "") : 
                                    "", 
                                user != null && user.isDomainType() ? 
                                    user.getObjectName().name + (user.userTypeModifier.aggregateStateHolder().isSuspectState() ? "(SUSPECT)" : "") : 
                                    ""
                            }
                        );
                    }
                }
                
                return result;
            }
            else {
                Iterator it = session.dataspaceStore.schemaManager.dataspaceObjectIterator(
                        session.getCurrentDataspaceName().name, 
                        14);
                
                while (it.hasNext()) {
                    Type type = (Type) it.next();
                    
                    if (type.isDomainType()) {
                        navigator.add(
                            new Object[] {
                                type.getObjectName().name, 
                                type.userTypeModifier.aggregateStateHolder().getState().toString()
                            }
                        );
                    }
                }
                
                return result;
            }
            
        } catch (DataspaceException ex) {
            return Result.newErrorResult(ex, sql);
        }
    }

    private Result getResult3097(Session session) {
        try {
            String          collectionName = (String) parameters[1];
            String          mergeMode = (String) parameters[9];

            if (collectionName == null && parameters[0] != null) {
                collectionName = ((SchemaObject) parameters[0]).getObjectName().name;
            }

            String          fileName = (String) parameters[2];
            Boolean         compressed = (Boolean) parameters[3];
            Boolean         ignoreErrors = (Boolean) parameters[4];
            boolean         verbose = (Boolean) parameters[11];
            boolean         withWait = (Boolean) parameters[13];
            Map<String, Object> additionalOptions = (Map<String, Object>) parameters[17];

            SchemaLoader loader = new SchemaLoader(session, fileName, compressed.booleanValue());

            loader.setMergeMode(SchemaLoader.MergeMode.valueOf(mergeMode));
            loader.setVerbose(verbose);
            loader.setIgnoreErrors(ignoreErrors);

            boolean global = true;
            Object  globalValue = additionalOptions.get("packagesGlobal");

            if (globalValue != null) {
                global = (Boolean) globalValue;
            }

            loader.setArtifactGlobal(global);

            Boolean ignoreFlobs = (Boolean) additionalOptions.get("IGNOREFLOBS");

            if (ignoreFlobs == null) {
                ignoreFlobs = false;
            }

            loader.setIgnoreFlobs(ignoreFlobs);

            Result result = withWait ? Result.updateNoResult : ResultPseudo.emptyResult;
            int    memoryModel = 0;
            String newName = null;

            if (additionalOptions != null) {
                if (additionalOptions.get("newMemoryModel") != null) {
                    memoryModel = (Integer) additionalOptions.get("newMemoryModel");
                }

                newName = (String) additionalOptions.get("newCollectionName");
            }

            loader.loadCollection(collectionName, withWait, memoryModel, newName);
            session.dataspaceStore.schemaManager.setSchemaChangeTimestamp();

            return result;
        } catch (Throwable ex) {
            Throwable   e = ex;

            if (!(e instanceof DataspaceException)) {
                e = com.alvitra.ds.error.Error.error(467, e.toString());
            }

            return Result.newErrorResult(e, sql);
        }
    }

    private Result getResult3099(Session session) {
        try {
            String          dataspaceName = (String) parameters[1];

            if (dataspaceName == null && parameters[0] != null) {
                dataspaceName = ((SchemaObject) parameters[0]).getObjectName().name;
            }

            String          fileName = (String) parameters[2];
            boolean         compressed = (Boolean) parameters[3];
            boolean         ignoreErrors = (Boolean) parameters[4];
            String          password = (String) parameters[7];
            boolean         noData = (Boolean) parameters[8];
            String          mergeMode = (String) parameters[9];
            boolean         verbose = (Boolean) parameters[11];
            boolean         withWait = (Boolean) parameters[13];
            Map<String, Object> additionalOptions = (Map<String, Object>) parameters[17];
            List<String>    includeObjects = (List<String>) parameters[5];
            List<String>    excludeObjects = (List<String>) parameters[6];

            SchemaLoader loader = new SchemaLoader(session, fileName, compressed, includeObjects, excludeObjects);

            loader.setDataspaceName(dataspaceName);
            loader.setPassword(password);
            loader.setMergeMode(SchemaLoader.MergeMode.valueOf(mergeMode));
            loader.setNoData(noData);
            loader.setIgnoreErrors(ignoreErrors);
            loader.setVerbose(verbose);

            Object globalValue = additionalOptions.get("packagesGlobal");

            if (globalValue != null) {
                loader.setArtifactGlobal((Boolean) globalValue);
            }

            Object ignoreDependencies = additionalOptions.get("IGNOREDEPENDENCIES");

            if (ignoreDependencies != null) {
                loader.setIgnoreDependencies((Boolean) ignoreDependencies);
            }

            Result result = withWait ? Result.updateNoResult : ResultPseudo.emptyResult;

            loader.loadDataspace(withWait);
            session.dataspaceStore.schemaManager.setSchemaChangeTimestamp();

            return result;
        } catch (Throwable ex) {
            Throwable   e = ex;

            if (!(e instanceof DataspaceException)) {
                e = com.alvitra.ds.error.Error.error(467, e.toString());
            }

            return Result.newErrorResult(e, sql);
        }
    }

    private Result getResult3109(Session session) {
        try {
            ServerRole              serverRole = (ServerRole) parameters[0];
            String                  serverType = (String) parameters[1];
            NameManager.ObjectName  schemaName = (NameManager.ObjectName) parameters[2];

            ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                new Type[] {
                    Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR
                },
                new String [] {"Name", "Role", "Type", "Dataspace", "Factory", "Started", "State", "Invalid", "Last Error"}
            );
            RowSetNavigatorClient navigator = new RowSetNavigatorClient();
            Result result = Result.newDataResult(metaData);
            result.setNavigator(navigator);

            Iterator it = null;

            if (schemaName == null) {
                for (DataspaceSchema schema : session.dataspaceStore.schemaManager.getAllSchemas()) {
                    Iterator schemaIt = session.dataspaceStore.schemaManager.dataspaceObjectIterator(
                            schema.getObjectName().name,
                            27);

                    it = it != null ? new WrapperIterator(it, schemaIt) : schemaIt;
                }
            }
            else {
                it = session.dataspaceStore.schemaManager.dataspaceObjectIterator(schemaName.name, 27);
            }

            while (it.hasNext()) {
                ServerObject server = (ServerObject) it.next();

                if ((serverRole != null && server.getServerRole() != serverRole) ||
                    (serverType != null && server.getServerType() != null &&
                     !server.getServerType().toLowerCase().contains(serverType.toLowerCase()))) {
                    continue;
                }

                String factoryTypeName = server.getFactoryType() != null && server.getFactoryName() != null ?
                    server.getFactoryType() + "." + server.getFactoryName() : "";

                navigator.add(
                    new Object[] {
                        server.getObjectName().name,
                        server.getServerRole().getRoleName(),
                        server.getServerType(),
                        server.getObjectName().schema.name,
                        factoryTypeName,
                        server.isRunning() ? "x" : "",
                        server.getConnectionState().toString(),
                        server.isInvalid() ? "x" : "",
                        server.getLastError() != null ? server.getLastError() : ""
                    }
                );
            }

            return result;
        } catch (DataspaceException ex) {
            return Result.newErrorResult(ex, sql);
        }
    }

    private Result getResult3282(Session session) {
        Writer fos = null;

        try {
            String sql = (String) parameters[0];
            String file = (String) parameters[1];
            int format = (Integer) parameters[2];
            boolean headers = (Boolean) parameters[3];
            boolean allQuoted = (Boolean) parameters[4];
            Result r = session.executeDirectStatement( "exec immediate (" + sql + ")");
            if (r.isError()) {
                throw r.getException();
            }
            if (!r.isData()) {
                throw new DataspaceException("The statement does not contain a result.");
            }
            RowSet rs = new RowSetFactoryForDSResult().setWithBlobs(false).createRowSets(session, r).get(0);
            List<String> hs = new ArrayList<>();
            for (int i = 0; i < rs.getMeta().getColumnCount(); i++) {
                hs.add(rs.getMeta().getColumnName(i + 1));
            }
            OutputStream stream = SessionData.createFileOutputStream(session, file, true, false);

            if (stream instanceof SLFileOutputStream) {
                ((SLFileOutputStream) stream).setVerbose(false);
            }

            fos = new OutputStreamWriter(stream);
            if( format == 636 ) {
                FileDescriptorBuilder.CsvFileDescriptorBuilder csvFileDescriptorBuilder = FileDescriptorBuilder.csv()
                    .setAllQuoted( allQuoted )
                    .setTrimWhitespaces( false );

                FileDescriptorBuilder.UntypedRecordTypeDefinitionBuilderForDescriptor<FileDescriptorBuilder.CsvFileDescriptorBuilder> rtb = csvFileDescriptorBuilder 
                    .untypedRecordTypeDefinition();

                for (int i = 0; i < r.metaData.columns.length; i++) {
                    rtb.recordField()
                        .setFieldName( "field1" )
                        .setDataType( "string" )
                        .add();
                }

                csvFileDescriptorBuilder.addRecord( rtb.build() );

                FileDescriptor fd = csvFileDescriptorBuilder.build();

                FileDescriptorFactory fdf = new FileDescriptorFactory();
                fdf.init( fd, DataspaceStoreManager.getRuntimeContext().getSystemClassLoaderChain(), DataspaceStoreManager.getRuntimeContext() );

                FileRecordsWriter frw = fdf.createFileRecordsWriter( fos );

                if (headers) {
                    frw.writeRecord( null, hs);
                }

                while (rs.next()) {
                    frw.writeRecord( null, Arrays.asList(rs.getCurrentRow().getRawData()));
                }
            }
            else if ( format == 1110 ) {
                new StatementUtil.JSONRowSetSerializer(rs).serialize(fos);
            }
            else if ( format == 1109 ) {
                new StatementUtil.XMLRowSetSerializer(rs).serialize(fos);
            }

            return Result.updateNoResult;
        } catch (Exception e) {
            Trace.logException(this, e, true);
            return Result.newErrorResult(e, this.sql);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Trace.logException(this, e, true);
                }
            }
        }
    }

    private Result getResult3289(Session session) {
        Expression    dataExp = (Expression)parameters[1];
        boolean       copySourceData = ((Boolean)parameters[2]).booleanValue();
        AcknowledgeAction    action = (AcknowledgeAction)parameters[3];
        
        try {
            ImmutableEventDatagram sourceEvent = null;
            String                 sourceEventId = null;

            if (parameters[0] instanceof Expression) {
                Object value = OtherTypeWrapper.unwrap(((Expression) parameters[0]).getValue(session));
                if (value instanceof ImmutableEventDatagram) {
                    sourceEvent = (ImmutableEventDatagram) value;
                }
                else if (value instanceof String) {
                    sourceEventId = (String) value;
                }
            }
            else {
                sourceEventId = (String)parameters[0];
            }
            
            AcknowledgementEvent acknowledgementEvent = null;
            try {
                if (sourceEventId != null) {
                    acknowledgementEvent = session.sessionContext.eventDatagramFactory.createAcknowledgement(sourceEventId);
                }
                else if (sourceEvent instanceof EventDatagram) {
                    acknowledgementEvent = session.sessionContext.eventDatagramFactory.createAcknowledgement((EventDatagram) sourceEvent, copySourceData);
                }
                else if (sourceEvent instanceof ExceptionEventDatagram) {
                    acknowledgementEvent = session.sessionContext.eventDatagramFactory.createAcknowledgement((ExceptionEventDatagram) sourceEvent);
                }
                else if (sourceEvent == null) {
                    throw new DataspaceException("Source event is null.");
                }
                else {
                    throw new DataspaceException("Source event must be EventDatagram or ExceptionEventDatagram.");
                }
                
                if (action != null) {
                    acknowledgementEvent.setAction(action);
                }
                
                if (dataExp != null) {
                    Object data = OtherTypeWrapper.unwrap(dataExp.getValue(session));
                    acknowledgementEvent.setData(data);
                }
            } catch (Exception e) {
                throw new DataspaceException("Creating AcknowledgementEvent failed.", e);
            }                    
            
            DataspaceSchema dataspace = session.dataspaceStore.schemaManager.findSchema(
                session.currentDataspace.name);
            
            if (dataspace == null) {
                throw new DataspaceException(
                    "Unable to get reference to parent dataspace.");
            }
            
            try {
                dataspace.raiseAcknowledgement(acknowledgementEvent, -1L);
            } catch (Exception e) {
                throw new DataspaceException("Raising AcknowledgementEvent failed.", e);
            }
            
            return Result.updateNoResult;
        } catch (DataspaceException e) {
            return Result.newErrorResult(e, sql);
        }
    }

    private Result getResult3025(Session session) {

        String eventId = (String) parameters[0];
        Expression exp = (Expression) parameters[1];

        try {
            ImmutableEventDatagram event = (ImmutableEventDatagram) OtherTypeWrapper.unwrap(exp.getValue(session));

            if (event != null) {
                DataspaceSchema dataspace = session.dataspaceStore.schemaManager.findSchema(
                        session.currentDataspace.name);

                if (dataspace == null) {
                    throw new DataspaceException(
                        "Unable to get reference to parent dataspace.");
                }

                // Clear any previously assigned event id
                try {
                    FabricEventSinkFactoryImpl.reset(event);
                } catch (Throwable e) {
                    Trace.logError(this, "Unable to set EventId on event trigger outgoing event. " + 
                        e.getMessage() );
                    throw new DataspaceException(e.getMessage());
                }

                if (eventId != null) {
                    try {
                        FabricEventSourceFactoryImpl.setEventId(event, eventId);
                    } catch (Throwable e) {
                        Trace.logError(this, "Unable to set EventId on event trigger outgoing event. " + 
                            e.getMessage() );
                        throw new DataspaceException(e.getMessage());
                    }
                }

                try {
                    if (event instanceof AcknowledgementEvent) {
                        dataspace.raiseAcknowledgement((AcknowledgementEvent) event, 0 );
                    } else {
                        EventScope  scope = null;

                        if (parameters.length > 2 && parameters[2] instanceof EventScope) {
                            scope = (EventScope) parameters[2];
                        }
                        
                        if (scope == null) {
                            if (session.sessionContext.triggerDefinition != null) {
                                scope = session.sessionContext.triggerDefinition.getEventScope();
                            }
                            else if (session.sessionContext.eventScope != null){
                                scope = session.sessionContext.eventScope;
                            } else {
                                scope = dataspace.getEventScope();
                            }
                        }

                        dataspace.raiseEvent(event, scope, 0);
                    }
                } catch (Exception e) {
                    throw new DataspaceException("Raise event failed. " + e.getMessage(), e);
                }
            }
            return Result.updateNoResult;

        } catch (DataspaceException e) {
            return Result.newErrorResult(e, sql);
        }
    }

    private Result getResult3038(Session session) {

        try {
            NameManager.ObjectName schemaName = (NameManager.ObjectName) parameters[0];
            Collection collection = (Collection)parameters[1];
            
            ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                new Type[] {
                    Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR
                }, 
                new String [] {
                    "Event Trigger", 
                    "Collection Name",
                    "Trigger Type",
                    "Trigger Condition",
                    "Absolute Order",
                    "Relative Order",
                    "State",
                    "Last Error",
                    "Created",
                    "Last Modified",
                }
            );
            RowSetNavigatorClient navigator = new RowSetNavigatorClient();
            Result result = Result.newDataResult(metaData);
            result.setNavigator(navigator);
    
            Iterator it = session.dataspaceStore.schemaManager.dataspaceObjectIterator(
                schemaName.name, 
                9);
            
            // Rows are grouped by collection, then by trigger type, then by
            // action timing index. Each entry holds {trigger, row}; within one
            // index the rows are ordered by the trigger order, and the absolute
            // order is numbered sequentially per collection and type.
            Map<String, Map<String, TreeMap<Integer, List<Object[]>>>> triggersByCollection = new HashMap<>();
            while (it.hasNext()) {
                TriggerDef trigger = (TriggerDef) it.next();
                if (trigger instanceof RecompiledTrigger) {
                    RecompiledTrigger eventTrigger = (RecompiledTrigger) trigger;
                    DataspaceStateHolder stateHolder = eventTrigger.aggregateStateHolder();
                    String entityName = "n/a";
                    String type = "EVENT";
                    
                    if (eventTrigger instanceof ReplicationEventTrigger) {
                        AbstractReplicationEntity replicationEntity = ((ReplicationEventTrigger) eventTrigger).getReplicationEntity();
                        if (replicationEntity instanceof ReplicationSource) {
                            type = "REPLICA SOURCE";
                            entityName = ((ReplicationSource) replicationEntity).getReplicationEntityName().getSourceOrReplicaName();
                        }
                        else {
                            type = "REPLICA TARGET";
                            entityName = ((ReplicationTarget) replicationEntity).getTargetEntityName().getFullNameNoDataspaceTypeNoNodeName();
                        }
                    }
                    else if (eventTrigger instanceof ReplicationValidateTrigger) {
                        ReplicationTarget t = ((ReplicationValidateTrigger) eventTrigger).getReplicationTarget();
                        type = "VALIDATE TRIGGER";
                        entityName = t.getTargetEntityName().getFullNameNoDataspaceTypeNoNodeName();
                    }
                    else if (eventTrigger instanceof ReplicationModifyTrigger) {
                        ReplicationTarget t = ((ReplicationModifyTrigger) eventTrigger).getReplicationTarget();
                        type = "MODIFY TRIGGER";
                        entityName = t.getTargetEntityName().getFullNameNoDataspaceTypeNoNodeName();
                    }
                    else if (eventTrigger instanceof WindowTriggerDefSQL) {
                        type = "WINDOW";
                        if (eventTrigger.getObjectName().parent != null) {
                            entityName = eventTrigger.getObjectName().parent.name;
                        }
                    }
                    else {                                
                        if (eventTrigger.getObjectName().parent != null) {
                            entityName = eventTrigger.getObjectName().parent.name;
                        }
                    }
                   
                    // if an association is specified, check for a match and continue if there is no match
                    if (collection != null && !entityName.equals(collection.getObjectName().name)) {
                        continue;
                    }
                    
                    Map<String, TreeMap<Integer, List<Object[]>>> triggersByCollectionByType = triggersByCollection.getOrDefault(entityName, new HashMap<>());
                    triggersByCollection.put(entityName, triggersByCollectionByType);
                    
                    TreeMap<Integer, List<Object[]>> triggersByCollectionByTypeByAbsoluteIndex = triggersByCollectionByType.getOrDefault(type, new TreeMap<>());
                    triggersByCollectionByType.put(type, triggersByCollectionByTypeByAbsoluteIndex);
                    
                    List<Object[]> rows = triggersByCollectionByTypeByAbsoluteIndex.getOrDefault(trigger.getActionTimingIndex(), new ArrayList<>());
                    triggersByCollectionByTypeByAbsoluteIndex.put(trigger.getActionTimingIndex(), rows);
                    
                    rows.add(new Object[] {trigger, new Object[] {
                    	trigger.getObjectName().name,
                    	entityName,
                    	type,
                    	trigger.getActionTimingString() + " " + trigger.getOperationTypeString(),
                    	trigger.getActionTimingIndex(),
                    	trigger.getTriggerOrderString(),
                    	eventTrigger.getStateName(stateHolder.getState()),
                    	stateHolder.getLastOrSyntaxOrAllErrors(),
                    	SqlUtils.getObjectCreatedTimestamp(session, trigger),
                    	SqlUtils.getObjectModifiedTimestamp(session, trigger)
                    }});
                }
            }
            
            // For each collection
            for (Map<String, TreeMap<Integer, List<Object[]>>> triggersForCollection: triggersByCollection.values()) {
            	// For each type
            	for (TreeMap<Integer, List<Object[]>> triggersForCollectionForType: triggersForCollection.values()) {
            		int absoluteIndex = 1;
            		
            		for (List<Object[]> triggersForCollectionForTypeForAbsoluteIndex: triggersForCollectionForType.values()) {
            			// Within a block of triggers with the same absolute index process triggers in order of the 'ordering' property
            			// of the definition
            			triggersForCollectionForTypeForAbsoluteIndex.sort(Comparator.comparingInt((Object[] c) -> ((TriggerDef)(c[0])).triggerOrder));
            			
                    	for (Object[] row: triggersForCollectionForTypeForAbsoluteIndex) {
                    		// Update absolute index to match increment
                    		((Object[])(row[1]))[4] = ""+(absoluteIndex++);
                    		navigator.add((Object[])row[1]);
                    	}
            		}
            	}
            }
    
            return result;
        } catch (DataspaceException e) {

            return Result.newErrorResult(e, sql);
        }
    }

    private Result getResult3053(Session session) {
        try {
            DataspaceSchema schema = (DataspaceSchema)parameters[0];
            Boolean         all = (Boolean)parameters[1];
            Boolean         detailed = (Boolean)parameters[2];
            Boolean         units = (Boolean) parameters[3];

            ResultMetaData  metaData;
            
            if (all) {
                metaData = ResultMetaData.newSimpleResultMetaData(
                        new Type[] {Type.SQL_VARCHAR,
                                    Type.SQL_VARCHAR}, 
                            new String [] {"User Function", 
                                           "System Function"});
            } else if (detailed) {
                metaData = ResultMetaData.newSimpleResultMetaData(
                        new Type[] {Type.SQL_VARCHAR,
                                    Type.SQL_VARCHAR,
                                    Type.SQL_VARCHAR,
                                    Type.SQL_VARCHAR,
                                    Type.SQL_VARCHAR,
                                    Type.SQL_VARCHAR,
                                    Type.SQL_VARCHAR}, 
                            new String [] {"Function", 
                                           "State", 
                                           "Last Error", 
                                           "Created", 
                                           "Last Modified",
                                           "Event Capable",
                                           "Collection Capable"}); 
            } else if (units) {
                metaData = ResultMetaData.newSimpleResultMetaData(
                        new Type[] {Type.SQL_VARCHAR,
                                    Type.SQL_VARCHAR}, 
                            new String [] {"Function Unit Name", 
                                           "Functions"});
            } else {
                metaData = ResultMetaData.newSimpleResultMetaData(
                        new Type[] {Type.SQL_VARCHAR,
                                    Type.SQL_VARCHAR,
                                    Type.SQL_VARCHAR,
                                    Type.SQL_VARCHAR,
                                    Type.SQL_VARCHAR}, 
                            new String [] {"Function", 
                                           "State", 
                                           "Last Error", 
                                           "Created", 
                                           "Last Modified"});
            }

            RowSetNavigatorClient navigator = new RowSetNavigatorClient();
            Result result = Result.newDataResult(metaData);
            result.setNavigator(navigator);
            
            if (all) {
                // List user defined functions
                Iterator it = session.dataspaceStore.schemaManager.dataspaceObjectIterator(
                        schema.getObjectName().name, 
                        17);

                // List system functions and aggregates
                List<String> systemFunctions = FunctionSQL.listFunctions();
                
                int counter = -1;
                
                while (it.hasNext()) {
                    RoutineSchema function = (RoutineSchema) it.next();
                    
                    navigator.add(new Object[] {
                        function.getObjectName().name, 
                        ++counter < systemFunctions.size() ? systemFunctions.get(counter) : ""
                    });
                }
                
                while (counter < systemFunctions.size() - 1) {
                    navigator.add(new Object[] {"", systemFunctions.get(++counter)});
                }
            } else if (units) {
                DataspaceFunctionUnitManagerForCompletion m = new DataspaceFunctionUnitManagerForCompletion();
                
                m.listEntries()
                    .stream()
                    .sorted()
                    .map(entryName -> new Object[]{entryName, m.lookupFunctionUnit(entryName).listEntryNames().stream().sorted().collect(Collectors.joining("\n"))})
                    .forEach(row -> navigator.add(row));
            } else if (detailed) {
                Iterator it = session.dataspaceStore.schemaManager.dataspaceObjectIterator(
                        schema.getObjectName().name, 
                        17);
                
                // Add all user defined functions
                while (it.hasNext()) {
                    RoutineSchema function = (RoutineSchema) it.next();
                    RplScript routine = null;
                    DataspaceStateHolder stateHolder = null;
                    
                    try {
                        routine = function.routines[0];
                        stateHolder = routine.aggregateStateHolder();
                    } catch (Throwable t) {
                        stateHolder = new DataspaceStateHolder();
                        stateHolder.setLastError("Failed to get function state, error: " + t.toString());
                    }
                    
                    navigator.add(new Object[] {
                        function.getObjectName().name, 
                        stateHolder.getState().toString(), 
                        stateHolder.getLastOrSyntaxOrAllErrors(), 
                        SqlUtils.getObjectCreatedTimestamp(session, routine), 
                        SqlUtils.getObjectModifiedTimestamp(session, routine),
                        routine.isEventCapable() ? "x" : "-",
                        routine.isTableCapable() ? "x" : "-"
                    });
                }
            }
            else {
                Iterator it = session.dataspaceStore.schemaManager.dataspaceObjectIterator(
                        schema.getObjectName().name, 
                        17);
                
                // Add all user defined functions
                while (it.hasNext()) {
                    RoutineSchema function = (RoutineSchema) it.next();
                    
                    DataspaceStateHolder stateHolder = null;
                    
                    try {
                        stateHolder = function.routines[0].aggregateStateHolder();
                    } catch (Throwable t) {
                        stateHolder = new DataspaceStateHolder();
                        stateHolder.setLastError("Failed to get function state, error: " + t.toString());
                    }
                    
                    navigator.add(new Object[] {
                        function.getObjectName().name, 
                        stateHolder.getState().toString(), 
                        stateHolder.getLastOrSyntaxOrAllErrors(), 
                        SqlUtils.getObjectCreatedTimestamp(session, function), 
                        SqlUtils.getObjectModifiedTimestamp(session, function)
                    });
                }
            }
            
            return result;

        } catch (DataspaceException ex) {
            return Result.newErrorResult(ex, sql);
        }
    }

    private Result getResult3199(Session session) {
        try {
            NameManager.ObjectName schemaName = (NameManager.ObjectName) parameters[0];

            ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                    new Type[] {Type.SQL_VARCHAR,
                            Type.SQL_VARCHAR,
                            Type.SQL_VARCHAR,
                            Type.SQL_VARCHAR},
                    new String [] {"Object Type",
                            "Object Name",
                            "State",
                            "Last Error"});
            RowSetNavigatorClient navigator = new RowSetNavigatorClient();
            Result result = Result.newDataResult(metaData);
            result.setNavigator(navigator);

            List<ReplicationSource> replicationSources = new ArrayList<>();

            // Add collection replication activity
            Iterator iterator = session.dataspaceStore.schemaManager.dataspaceObjectIterator(
                    schemaName.name,
                    4);
            while (iterator.hasNext()) {
                AbstractCollection collection = (AbstractCollection) iterator.next();

                DataspaceStateHolder stateHolder = collection.aggregateStateHolder();

                navigator.add(new Object[] {
                        AbstractCollection.getCollectionTypeName(collection.getCollectionType()),
                        collection.getObjectName().name,
                        stateHolder.getState().toString(),
                        stateHolder.getLastOrSyntaxOrAllErrors()
                });

                if (collection.getReplicationSource() != null) {
                    replicationSources.add(collection.getReplicationSource());
                }
            }

            // Add replication source and replication queue activity
            for (ReplicationSource replicationSource: replicationSources) {
                ReplicationSource.ReplicationError errors = replicationSource.getReplicationErrors();
                navigator.add(new Object[] {
                        "REPLICATION SOURCE",
                        replicationSource.getObjectName().name,
                        ((AbstractCollection) replicationSource.getCollection()).getStateHolder().getState().toString(),
                        errors.getLastReplicationError() != null ? errors.getLastReplicationError() : ""
                });
            }

            // Add replication target replication activity
            iterator = session.dataspaceStore.schemaManager.dataspaceObjectIterator(
                    schemaName.name,
                    29);
            while (iterator.hasNext()) {
                ReplicationTarget replica = (ReplicationTarget) iterator.next();
                String error = replica.getLastError();
                navigator.add(new Object[] {
                        "REPLICA",
                        replica.getName(),
                        replica.getState().getStateWithSourceDisabled(replica.isSourceEnabled()),
                        error != null ? error : ""});
            }

            // Add function, actor and trigger activity
            iterator = session.dataspaceStore.schemaManager.dataspaceObjectIterator(
                    schemaName.name,
                    19);
            iterator = new WrapperIterator(iterator, session.dataspaceStore.schemaManager.dataspaceObjectIterator(
                    schemaName.name,
                    32));
            iterator = new WrapperIterator(iterator, session.dataspaceStore.schemaManager.dataspaceObjectIterator(
                    schemaName.name,
                    9));
            while (iterator.hasNext()) {
                SchemaObject schemaObject = (SchemaObject) iterator.next();
                RplSchemaObject rpl = null;
                String type = null;
                if (schemaObject instanceof Actor) {
                    type = "ACTOR";
                    rpl = (RplSchemaObject) schemaObject;
                } else if (schemaObject instanceof EventTriggerDefSQL) {
                    type = "TRIGGER";
                    rpl = (RplSchemaObject) schemaObject;
                } else if (schemaObject instanceof RoutineSchema) {
                    type = "FUNCTION";
                    rpl = ((RoutineSchema) schemaObject).routines[0];
                }
                if (rpl != null) {
                    DataspaceStateHolder stateHolder = rpl.aggregateStateHolder();
                    navigator.add(new Object[] {
                            type,
                            rpl.getObjectName().name,
                            rpl.getStateName(stateHolder.getState()),
                            stateHolder.getLastOrSyntaxOrAllErrors()
                    });
                }
            }

            // Add sequence activity
            iterator = session.dataspaceStore.schemaManager.dataspaceObjectIterator(
                    schemaName.name,
                    8);
            while (iterator.hasNext()) {
                NumberSequence sequence = (NumberSequence) iterator.next();
                navigator.add(new Object[] {
                        "SEQUENCE",
                        sequence.getObjectName().name,
                        "ONLINE",
                        ""
                });
            }

            // Add reference links
            iterator = session.dataspaceStore.schemaManager.dataspaceObjectIterator(
                    schemaName.name,
                    37);
            while (iterator.hasNext()) {
                ReferenceLink link = (ReferenceLink)iterator.next();
                DataspaceStateHolder stateHolder = link.aggregateStateHolder();
                navigator.add(new Object[] {
                        "REFERENCE LINK",
                        link.getObjectName().name,
                        stateHolder.getState().toString(),
                        stateHolder.getLastOrSyntaxOrAllErrors()
                });
            }

            // Add servers
            iterator = session.dataspaceStore.schemaManager.dataspaceObjectIterator(
                    schemaName.name,
                    27);
            while (iterator.hasNext()) {
                ServerObject server = (ServerObject)iterator.next();
                DataspaceStateHolder stateHolder = server.aggregateObjectStateHolder();
                navigator.add(new Object[] {
                    "SERVER",
                    server.getObjectName().name,
                    stateHolder.getState().toString(),
                    stateHolder.getLastOrSyntaxOrAllErrors()
                });
            }

            return result;
        } catch (DataspaceException ex) {
            return Result.newErrorResult(ex, sql);
        }
    }

    private Result getResult3208(Session session) {
        try {
            List<Grantee>        users = new ArrayList<>();
            List<String>         granteeList = (List<String>)parameters[0];
            List<SchemaObject>   objectList = (List<SchemaObject>)parameters[1];
            boolean              isTupleList = ((Boolean)parameters[2]).booleanValue();
            List<RplScript>      scriptFilterList = null;
            List<SchemaObject>   collectionFilterList = null;
            List<SchemaObject>   serverFilterList = null;
            
            if (!objectList.isEmpty()) {
                scriptFilterList = new ArrayList();
                collectionFilterList = new ArrayList();
                serverFilterList = new ArrayList();
                
                for (SchemaObject obj : objectList) {
                    if (obj instanceof RoutineSchema) {
                        scriptFilterList.add(((RoutineSchema)obj).routines[0]);
                    }
                    else if (obj.getObjectType() == 4) {
                        collectionFilterList.add(obj);
                    }
                    else if (obj.getObjectType() == 27) {
                        serverFilterList.add(obj);
                    }
                }
            }
            
            if (granteeList != null) {

               for (String granteeName : granteeList) {
                  users.add(session.dataspaceStore.granteeManager.get(granteeName));
               }
            } else {
                        
               Iterator iter = session.dataspaceStore.granteeManager.getGrantees().iterator();

               while ( iter.hasNext() ) {
                  users.add((Grantee)iter.next());
               }
            }

            Type[]   resultTypes = new Type[3 + users.size()];
            String[] resultTuples = new String[3 + users.size()];

            if (isTupleList) {
                resultTypes[0] = Type.SQL_VARCHAR;
                resultTuples[0] = "Collection";
                resultTypes[1] = Type.SQL_VARCHAR;
                resultTuples[1] = "Tuple Name";
                resultTypes[2] = Type.SQL_VARCHAR;
                resultTuples[2] = "Type";
            } else {
                resultTypes[0] = Type.SQL_VARCHAR;
                resultTuples[0] = "Context";
                resultTypes[1] = Type.SQL_VARCHAR;
                resultTuples[1] = "Object";
                resultTypes[2] = Type.SQL_VARCHAR;
                resultTuples[2] = "Type";
            }

            for (int i = 0; i < users.size(); ++i ) {
                resultTypes[i+3] = Type.SQL_VARCHAR;
                resultTuples[i+3] = users.get(i).getObjectName().name;
            }

            ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(resultTypes,resultTuples);
            RowSetNavigatorClient navigator = new RowSetNavigatorClient();
            Result result = Result.newDataResult(metaData);

            result.setNavigator(navigator);

            Iterator routines;
            String context = null;
            routines = session.dataspaceStore.schemaManager.dataspaceObjectIterator(
               session.currentDataspace.name, 
               25);

            while (!isTupleList && routines.hasNext()) {
                RplScript routine = (RplScript) routines.next();

                if (scriptFilterList != null && !scriptFilterList.contains(routine)) {
                    continue;
                }

                Object[] rowData = new Object[users.size() + 3];

                context = routine.getSchemaName().name;
                rowData[0] = context;
                rowData[1] = routine.getObjectName().name;
                rowData[2] = "FUNCTION";

                for (int k = 0; k < users.size(); ++k ) {
                   Grantee granteeUser = users.get(k);
                   boolean hasExecuteRight = false;
                   boolean hasFullRight = false;

                   // System users will be identified as Admin
                   // hence allowed unrestricted access

                   if (granteeUser.isAdmin() && granteeUser.isSudoCapable() == true) {
                      hasExecuteRight = true;
                   }

                   if ( hasExecuteRight == false ) {
                      OrderedHashSet grantees = granteeUser.getGranteeAndAllRolesWithPublic();

                      for (int i = 0; i < grantees.size() && hasExecuteRight == false; ++i ) {
                         Grantee granteeObject = (Grantee)grantees.get(i);

                         // direct privileges are those on this object

                         OrderedHashSet rights = granteeObject.getAllDirectPrivileges(routine);

                         OrderedHashSet grants = granteeObject.getAllGrantedPrivileges(routine);

                         // schema rights are for all objects in the schema

                         OrderedHashSet schemaRights = granteeObject.getSchemaRights(routine.getSchemaName());

                         rights.addAll(grants);
                         rights.addAll(schemaRights);

                         for (int j=0; j < rights.size(); ++j ) {
                            Right right = (Right)rights.get(j);

                            if (right.isFull()) {
                               hasFullRight = true;
                            }
                            else if (right.canAccessFully( 32 )) {
                               hasExecuteRight = true;
                            } 
                         }
                      }
                   }

                   if ( hasFullRight == true ) {
                      rowData[k+3] = "a-----";
                   } else if ( hasExecuteRight ) {
                      rowData[k+3] = "x-----";
                   } else {
                      rowData[k+3] = "------";
                   }
                }

                navigator.add( rowData );
            }

            Iterator iterator = session.dataspaceStore.schemaManager.dataspaceObjectIterator( 
               session.currentDataspace.name, 
               4);

            Collection collection = null;
            int[] colPrivilegeTypes = new int[] {1, 4, 8, 2};
            
            String[] colPrivilegeShortNames = new String[] {"s","i","u","d"};
            String[] colPrivilegePartialShortNames = new String[] {"S","I","U","D"};


            while (iterator.hasNext()) {
               collection = (Collection)iterator.next();

                if (collectionFilterList != null && !collectionFilterList.contains(collection)) {
                    continue;
                }

               if (!isTupleList) {
                  Object[] rowData = new Object[users.size() + 3];

                  rowData[0] = collection.getSchemaName().name;
                  rowData[1] = collection.getObjectName().name;
                  rowData[2] = collection.getCollectionType().name();

                  for (int k = 0; k < users.size(); ++k ) {
                      Grantee granteeUser = users.get(k);
                      char[] permissions = "------".toCharArray();

                      if (granteeUser.isAdmin() && granteeUser.isSudoCapable() == true) {
                         for (int m = 0; m < colPrivilegeTypes.length; ++m ) {
                            permissions[m+1] = colPrivilegeShortNames[m].charAt(0);
                         }
                      } else {

                          OrderedHashSet rights = granteeUser.getFullRights(collection.getBaseTable());

                         if (rights.size() > 0) {
                            for (int m = 0; m < colPrivilegeTypes.length; ++m ) {
                               for (int i=0; i < rights.size(); ++i ) {
                                  if (((Right)rights.get(i)).isFull()) {
                                     permissions[m+1] = 'a';
                                     break;
                                  }
                               }

                               if (permissions[m+1] == '-') {
                                  for (int i=0; i < rights.size(); ++i ) {
                                     if (( (Right)rights.get(i) ).canAccessFully( colPrivilegeTypes[m] )) {
                                        permissions[m+1] = colPrivilegeShortNames[m].charAt(0);
                                        break;
                                     } 
                                  }
                               }

                               if (permissions[m+1] == '-') {
                                  for (int i=0; i < rights.size(); ++i ) {

                                     if (( (Right)rights.get(i) ).canAccessPartially( colPrivilegeTypes[m])) {
                                        permissions[m+1] = colPrivilegePartialShortNames[m].charAt(0);
                                        break;
                                     } 
                                  }
                               }
                            }
                         }
                      }

                      rowData[k+3] = String.valueOf(permissions);
                   }

                  navigator.add( rowData);
               } else {
                       
                  OrderedHashSet disclosableFields = null;

                  disclosableFields = session.getGrantee().getDisclosableFields(collection.getBaseTable());
            
                  for (Tuple tuple : new CollectionMetaDataImpl(collection).getTuples()) {

                     String tupleName = tuple.getName();

                     // hide the names of tuples that may not be disclosed

                     if (disclosableFields != null && !disclosableFields.contains(((ColumnSchema)tuple.getColumnBase()).getObjectName())) {
                        tupleName = "***";
                     }

                     Object[] rowData = new Object[users.size() + 3];

                     rowData[0] = collection.getObjectName().name;
                     rowData[1] = tupleName;
                     rowData[2] = tuple.getTypeName();

                     for (int k = 0; k < users.size(); ++k ) {
                         Grantee granteeUser = users.get(k);
                         char[] permissions = "----".toCharArray();

                         if (granteeUser.isAdmin() && granteeUser.isSudoCapable() == true) {
                            for (int m = 0; m < colPrivilegeShortNames.length; ++m ) {
                               permissions[m] = colPrivilegeShortNames[m].charAt(0);
                            }
                         } else {
                             OrderedHashSet rights = granteeUser.getFullRights(collection.getBaseTable());

                            
                            if (rights.size() > 0) {

                               for (int m = 0; m < colPrivilegeTypes.length; ++m ) {
                                  for (int i=0; i < rights.size(); ++i ) {
                                     if ((( (Right)rights.get(i)   ).canAccessFully( colPrivilegeTypes[m])) ||
                                         (( (Right)rights.get(i)   ).canAccessPartially( colPrivilegeTypes[m], (ColumnSchema)tuple.getColumnBase()) )) {
                                        permissions[m] = colPrivilegeShortNames[m].charAt(0);
                                        break;
                                     }
                                  }
                               }
                            }
                         }
                         
                         rowData[k+3] = String.valueOf(permissions);
                     }

                    navigator.add( rowData);
                  }
               }
            }
            
            Iterator serversIt = session.dataspaceStore.schemaManager.dataspaceObjectIterator(
                 session.currentDataspace.name,
                 27);

            while (!isTupleList && serversIt.hasNext()) {
                ServerObject server = (ServerObject) serversIt.next();

                if (serverFilterList != null && !serverFilterList.contains(server)) {
                    continue;
                }

                Object[] rowData = new Object[users.size() + 3];

                context = server.getSchemaName().name;
                rowData[0] = context;
                rowData[1] = server.getObjectName().name;
                rowData[2] = "SERVER";

                for (int k = 0; k < users.size(); ++k ) {
                   Grantee granteeUser = users.get(k);
                   boolean hasUsageRight = false;

                   // System users will be identified as Admin
                   // hence allowed unrestricted access

                   if (granteeUser.isAdmin() && granteeUser.isSudoCapable() == true) {
                      hasUsageRight = true;
                   }
                   else {
                        OrderedHashSet rights = granteeUser.getFullRights(server);
                        
                        for (int i=0; i < rights.size(); ++i) {
                            hasUsageRight |= (( (Right)rights.get(i)   ).canAccess( 16 ));
                            if (hasUsageRight) {
                                break;
                            }
                        }
                   }

                   if ( hasUsageRight == true ) {
                      rowData[k+3] = "-----g";  // grant only
                   } else {
                      rowData[k+3] = "------";
                   }
                }

                navigator.add( rowData);
            }

            if (!isTupleList) {
                DataspaceSchema dataspace = session.dataspaceStore.schemaManager.findSchema( 
                    session.currentDataspace.name);
                
                if (dataspace != null) {
                    int[] schemaPrivilegeTypes = new int[] {32, 1, 4, 8, 2, 16};
                    
                    String[] privilegeShortNames = new String[] {"e","s","i","u","d","g"};
                    Object[] rowData = new Object[users.size() + 3];

                    context = dataspace.getObjectName().name;
                    rowData[0] = context;
                    rowData[1] = dataspace.getObjectName().name;
                    rowData[2] = "DATASPACE";
                    
                    for (int k = 0; k < users.size(); ++k ) {
                        Grantee granteeUser = users.get(k);
                        char[] permissions = "------".toCharArray();

                   if (granteeUser.isAdmin() && granteeUser.isSudoCapable() == true) {
                      for (int m = 0; m < schemaPrivilegeTypes.length; ++m ) {
                         permissions[m] = privilegeShortNames[m].charAt(0);
                      }
                   } else {

                         OrderedHashSet rights = granteeUser.getSchemaRights(dataspace.getObjectName());
                      
                      for (int m = 0; m < schemaPrivilegeTypes.length; ++m ) {
                         for (int i=0; i < rights.size(); ++i ) {
                            if (( (Right)rights.get(i)).canAccessFully( schemaPrivilegeTypes[m])) {
                               permissions[m] = privilegeShortNames[m].charAt(0);
                               break;
                            }
                         }

                         for (int i=0; i < rights.size(); ++i ) {
                            if (( (Right)rights.get(i)).isFull()) {
                               permissions[m] = 'a';
                               break;
                            }
                         }
                      }
                   }

                        rowData[k+3] = String.valueOf(permissions);
                    }

                    navigator.add( rowData);
                }
            }
            
            return result;
            
        } catch(Exception ex) {
            return Result.newErrorResult(ex, sql);
        }
    }

    private Result getResult3226(Session session) {      
        try {          
            FileDescriptor          fileDescriptor = (FileDescriptor)parameters[0];
            Table                   sourceTable = (Table)parameters[1];
            String                  filename = (String)parameters[2];
            ((Integer)parameters[3]).intValue();
            boolean                 logEvents = (Boolean)parameters[4];
            Set<Integer>            logTriggers = (Set<Integer>)parameters[5];

            ReplicationSource replSrc = sourceTable.getReplicationSource();
            
            if (replSrc == null) {
                throw new DataspaceException( "Replication source is null." );
            }
            
            if (!replSrc.isEnabled()) {
                throw new DataspaceException( "Replication source should be enabled to load replication queue." );
            }
            
            Function<TimestampData, Timestamp> tsd2ts = tsd -> {
                Timestamp ts = new Timestamp( tsd.getMilliseconds() );
                ts.setNanos( tsd.getNanos() );
                return ts;
            };
            
            List<ReplicaInfo> replicas = replSrc.listReplicas( session );

            if ( replicas == null || replicas.stream().filter( r -> r.getState() != ReplicaState.DROPPED && r.getState() != ReplicaState.EVICTED ).count() == 0 ) {
                throw new DataspaceException( "At least one replica should be created on source to load replication queue." );
            }

            FileDescriptorFactory fileDescriptorFactory = new FileDescriptorFactory();

            fileDescriptorFactory.init( 
                fileDescriptor, 
                DataspaceStoreManager.getRuntimeContext().getSystemClassLoaderChain(), 
                DataspaceStoreManager.getRuntimeContext() 
            );
            
            sourceTable.getObjectName();
            JournalFileQueueTable                   jfqTable = (JournalFileQueueTable)replSrc.getReplicationQueue().getReplicationQueueStorage();

            long                                    minReplicationOffset = Long.MAX_VALUE;

            for (ReplicaInfo replicaInfo : replicas) {
                if (replicaInfo.getReplicationId() >= 0) {
                    minReplicationOffset = Math.min(minReplicationOffset, replicaInfo.getReplicationId().longValue());
                }
            }

            long                                    currentReplicationId = minReplicationOffset;
            int                                     replicationIncrement = 1000;
            long                                    dumpRowId = 1;

            Writer      w= null;
            
            OutputStream    fos = null;

            try(FileQueueFilesManager.FileQueueDataReader fileQueueDataReader = jfqTable.getFilesManager().createDataReader()) {
                fos = SessionData.createFileOutputStream(session, filename, true, false);

                if (fos instanceof SLFileOutputStream) {
                    ((SLFileOutputStream) fos).setVerbose(false);
                }

                w = new OutputStreamWriter(fos);
                
                FileRecordsWriter   fileRecordsWriter = fileDescriptorFactory.createFileRecordsWriter(w);

                while (!Thread.currentThread().isInterrupted()) {
                    fileQueueDataReader.seekToFirst(
                        new ReplicationQueueFileBased.ReplicationQueueReplicationIdComparator(currentReplicationId + 1),
                        new ReplicationQueueFileBased.ReplicationQueueReplicationIdIndexes(),
                        FileQueueFilesManager.SeekType.LESS_EQUALS_OR_NEXT);

                    Object[][]                          batchArray = fileQueueDataReader.readNextBatch(replicationIncrement);

                    if (batchArray.length == 0) {
                        break;         // No records.
                    }

                    for (Object[] dataRow : batchArray) {
                        ReplicationDataTransaction  replicationDataTransaction = (ReplicationDataTransaction)OtherTypeWrapper.unwrap(dataRow[2]);

                        for (ReplicationData replicationData : replicationDataTransaction.getData()) {
                            if ( 
                                (replicationData.getOperationType().equals(ReplicationOperationType.INSERT) && !logTriggers.contains(135)) ||
                                (replicationData.getOperationType().equals(ReplicationOperationType.UPDATE) && !logTriggers.contains(303)) ||
                                (replicationData.getOperationType().equals(ReplicationOperationType.DELETE) && !logTriggers.contains(79))
                            ) {
                                continue;
                            }
                            
                            if (replicationData.getOperationType().equals(ReplicationOperationType.UPDATE)) {
                                List    recordList = new ArrayList();
                                
                                if (logEvents) {
                                    Object[]    oldRow = (Object[])replicationData.getRow()[0];

                                    recordList.add(dumpRowId++);
                                    recordList.add(new Timestamp(System.currentTimeMillis()));
                                    recordList.add("X");    // Old row
                                    for (Object obj : oldRow) {
                                        if (obj instanceof TimestampData) {
                                            obj = tsd2ts.apply( (TimestampData) obj );
                                        }
                                        recordList.add(obj);
                                    }
                                    
                                    fileRecordsWriter.writeRecord(null, recordList);
                                }
                                
                                recordList.clear();
                                
                                Object[]    newRow = (Object[])replicationData.getRow()[1];
                                
                                if (logEvents) {
                                    recordList.add(dumpRowId++);
                                    recordList.add(new Timestamp(System.currentTimeMillis()));
                                    recordList.add("U");
                                }
                                
                                for (Object obj : newRow) {
                                    if (obj instanceof TimestampData) {
                                        obj = tsd2ts.apply( (TimestampData) obj );
                                    }
                                    recordList.add(obj);
                                }

                                fileRecordsWriter.writeRecord( null, recordList );
                            }
                            else {      // Insert / delete
                                List    recordList = new ArrayList();
                                
                                if (logEvents) {
                                    recordList.add(dumpRowId++);
                                    recordList.add(new Timestamp(System.currentTimeMillis()));
                                    String  operation;
                                    
                                    if (replicationData.getOperationType().equals(ReplicationOperationType.INSERT)) {
                                        operation = "I";
                                    }
                                    else if (replicationData.getOperationType().equals(ReplicationOperationType.DELETE)) {
                                        operation = "D";
                                    }
                                    else {
                                        throw new DataspaceException("Wrong operation type");
                                    }
                                            
                                    recordList.add(operation);
                                }
                                
                                for (Object obj : replicationData.getRow()) {
                                    if (obj instanceof TimestampData) {
                                        obj = tsd2ts.apply( (TimestampData) obj );
                                    }
                                    recordList.add(obj);
                                }

                                fileRecordsWriter.writeRecord( null, recordList );
                            }
                        }
                    }

                    currentReplicationId += replicationIncrement;
                }
            }
            catch (Exception e) {
                Trace.logException( this, e, true );
            }
            finally {
                if (w != null) {
                    w.close();
                }
            }
            
            return Result.updateNoResult;
        } catch (Throwable ex) {
            Throwable   e = ex;

            if (!(e instanceof DataspaceException)) {
                e = com.alvitra.ds.error.Error.error(467, e.toString());
            }

            return Result.newErrorResult(e, sql);
        }
    }

    private Result getResult3227(Session session) {      
        try {            
            FileDescriptor          fileDescriptor = (FileDescriptor)parameters[0];
            Table                   sourceTable = (Table)parameters[1];
            String                  filename = (String)parameters[2];
            int                     unitSize = ((Integer)parameters[3]).intValue();
            boolean                 logEvents = (Boolean)parameters[4];
            Set<Integer>            logTriggers = (Set<Integer>)parameters[5];

            ReplicationSource replSrc = sourceTable.getReplicationSource();
            
            if (replSrc == null) {
                throw new DataspaceException( "Replication source is null." );
            }
            
            if (!replSrc.isEnabled()) {
                throw new DataspaceException( "Replication source should be enabled to load replication queue." );
            }
            
            Session localSession = session.dataspaceStore.getSessionManager().newSession( session.dataspaceStore, session.getUser(), false, false );
            
            try {
                List<ReplicaInfo>   replicas = replSrc.listReplicas( localSession );

                if ( replicas == null || replicas.stream().filter( r -> r.getState() != ReplicaState.DROPPED && r.getState() != ReplicaState.EVICTED ).count() == 0 ) {
                    throw new DataspaceException( "At least one replica should be created on source to load replication queue." );
                }
                
                localSession.commit( false );
                
                FileDescriptorFactory       fileDescriptorFactory = new FileDescriptorFactory();

                fileDescriptorFactory.init( 
                    fileDescriptor, 
                    DataspaceStoreManager.getRuntimeContext().getSystemClassLoaderChain(), 
                    DataspaceStoreManager.getRuntimeContext() 
                );

                FileRecordsReader       fileRecordsReader = fileDescriptorFactory.createFileRecordsReader();
                
                int[]                   counter = new int[1];
                Object[][]              xObj = new Object[1][];

                fileRecordsReader.setRecordListener(                        // Set-up callback to process records
                    new FileDescriptorFactory.RecordListener() {
                        @Override
                        public void onRecord(Object recordObject, AbstractRecordTypeDefinition recordDefinition) {
                            int                     type;
                            Object[]                dataRow;
                            
                            if (counter[0] == 0) {
                                localSession.startTransaction();
                            }
                            
                            if (!logEvents) {
                                if (logTriggers.contains(135)) {
                                    type = 135;
                                }
                                else if (logTriggers.contains(79)) {
                                    type = 79;
                                }
                                else {
                                    throw new DataspaceException("Wrong operation type.");
                                }

                                dataRow = ((ArrayList)recordObject).toArray();
                            }
                            else {
                                dataRow = ((ArrayList)recordObject).toArray();

                                dataRow = ((ArrayList)recordObject).subList(3, dataRow.length).toArray();
                                    
                                String  operation = (String)((ArrayList)recordObject).get(2);
                                
                                switch (operation) {
                                    case "I":
                                        type = 135;
                                        break;
                                    case "U":
                                        type = 303;
                                        break;
                                    case "X":
                                        type = 842;
                                        break;
                                    case "D":
                                        type = 79;
                                        break;
                                    default:
                                        throw new DataspaceException("Wrong operation type.");
                                }    
                            }

                            {
                                List    recordList = new ArrayList();
                    
                                for (Object object : dataRow) {
                                    if (object instanceof Timestamp) {
                                        object = new TimestampData(((Timestamp)object).getTime(), ((Timestamp)object).getNanos());
                                    }
                                    recordList.add(object);
                                }
                        
                                dataRow = recordList.toArray();
                            }
                   
                            if (type == 135) {
                                replSrc.onInsert( localSession, dataRow, null );
                            }
                            else if (type == 79) {
                                replSrc.onDelete( localSession, sourceTable, dataRow, false, null );
                            }
                            else if (type == 842) {
                                xObj[0] = dataRow;
                            }
                            else if (type == 303) {
                                if (xObj[0] == null) {
                                    throw new DataspaceException("Wrong sequence of records");
                                }

                                replSrc.onUpdate( localSession, sourceTable, xObj[0], dataRow, false, null );
                                xObj[0] = null;
                            }

                            ++counter[0];
                            
                            if (counter[0] > unitSize && xObj[0] == null) {
                                replSrc.onBeforeCommit( localSession );
                                localSession.commit( false );
                                replSrc.onAfterCommit( localSession );
                                counter[0] = 0;
                            }
                        }
    
                        @Override
                        public void onGroupRecord(Object recordObject, String string, String string1) {
                        }
                    }
                );
                
                fileRecordsReader.setExceptionStrategy(
                    exception -> { throw com.alvitra.ds.error.Error.error(467, exception.toString()); }
                );
                
                InputStream  fisBuf = null;

                try {
                    fisBuf = SessionData.createFileInputStream(session, filename, false, false, null);

                    if (fisBuf instanceof SLFileInputStream) {
                        ((SLFileInputStream) fisBuf).setVerbose(false);
                    }

                    fisBuf = new BufferedInputStream(fisBuf, 16384);

                    FileLinesReader fileLinesReader = fileDescriptorFactory.createFileLinesReader( fisBuf, null, true );

                    fileRecordsReader.readSingleFile( fileLinesReader );

                    if (counter[0] > 0 || localSession.isTransaction) {
                        replSrc.onBeforeCommit( localSession );
                        localSession.commit( false );
                        replSrc.onAfterCommit( localSession );
                    }
                }
                finally {
                    replSrc.onAfterCommitConfirm( localSession );
                    if (fisBuf != null) {
                        fisBuf.close();
                    }
                }
            }
            finally {
                if (localSession != null) {
                    localSession.close();
                }
            }
            
            
            return Result.updateNoResult;
        } catch (Throwable ex) {
            Throwable   e = ex;

            if (!(e instanceof DataspaceException)) {
                e = com.alvitra.ds.error.Error.error(467, e.toString());
            }

            return Result.newErrorResult(e, sql);
        }
    }

    private Result getResult3240(Session session) {
        try {
            SnapshotCollection snapshotCollection = (SnapshotCollection) parameters[0];
            Boolean from = (Boolean) parameters[1];
            String filepath = (String) parameters[2];
            Collection fromCollection = (Collection) parameters[3];
            boolean readOnly = (Boolean) parameters[4];
            boolean defrag = (Boolean) parameters[5];
            boolean delimited = (Boolean) parameters[6];
            boolean force = (Boolean) parameters[7];
            boolean merge = (Boolean) parameters[8];

            if (from) {
                snapshotCollection.getBaseTable().store.writeLock();

                try {
                    if (snapshotCollection.isLinked()) {
                        throw new com.alvitra.ds.DataspaceException("Snapshot collection is linked and cannot be loaded.");
                    }

                    if (filepath != null) {
                        snapshotCollection.materializeFrom(session, filepath, delimited, force, merge);
                    }
                    else {
                        snapshotCollection.materializeFrom(session, fromCollection);
                    }

                    snapshotCollection.rebuildPrimaryKeyIfNeeded();

                    if (defrag) {
                        ((SnapshotDataspaceTable) snapshotCollection.getBaseTable()).getSTable().defrag(true);
                    }

                    Index primaryIndex = snapshotCollection.getBaseTable().getPrimaryIndex();

                    if (primaryIndex != null && !primaryIndex.isBuilt()) {
                        SIndex sPrimaryIndex = ((IndexSnapshot) primaryIndex).getSIndex();

                        if (sPrimaryIndex.isValid()) {
                            Trace.logInfo(this, "Rebuilding primary key {} for snapshot {}.", sPrimaryIndex.getName(),
                                    snapshotCollection.getCollectionName());
                            sPrimaryIndex.reset();
                            sPrimaryIndex.build(((IndexSnapshot) primaryIndex).getTable().getSTable().getSelection());
                        } else {
                            Trace.logInfo(this, "Primary key {} for snapshot {} is not valid.", sPrimaryIndex.getName(),
                                    snapshotCollection.getCollectionName());
                        }
                    }

                    if (readOnly) {
                        snapshotCollection.getBaseTable().setDataReadOnly(readOnly);
                    }
	            }
                finally {
                    snapshotCollection.getBaseTable().store.writeUnlock();
                }
            }
            else {
                if (defrag) {
                    snapshotCollection.getBaseTable().store.writeLock();
                    
                    try {
                        ((SnapshotDataspaceTable) snapshotCollection.getBaseTable()).getSTable().defrag(true);
                    } finally {
                        snapshotCollection.getBaseTable().store.writeUnlock();
                    }
                }
                
                snapshotCollection.getBaseTable().store.readLock();
                
                snapshotCollection.autosaveLock.lock();
        
                try {
                    snapshotCollection.materializeTo(session, filepath);
                    snapshotCollection.startAutosaveAndConsumer();
                } finally {
                    snapshotCollection.autosaveLock.unlock();
                    snapshotCollection.getBaseTable().store.readUnlock();
                }
            }
            
            return Result.updateNoResult;
        } catch (Throwable ex) {
            Throwable   e = ex;

            if (!(e instanceof DataspaceException)) {
                e = com.alvitra.ds.error.Error.error(467, e.toString());
            }

            return Result.newErrorResult(e, sql);
        }
    }

    private Result getResult3272(Session session) {
        Throwable   e;

        try {
            LogFileTableCollection  collection = (LogFileTableCollection) parameters[0];
            String                  source = ((String)parameters[1]);
            Long                    sampleRate = (Long) parameters[2];
            LogFileTableCollection.ProcessingStrategy   processingStrategy = (LogFileTableCollection.ProcessingStrategy) parameters[3];
            Boolean                 suspendOnFail = (Boolean)parameters[4];
            long                    startRecordOffset = (Long)parameters[5];
            long                    startTimestamp = (Long)parameters[6];
            String                  rotationRegexp = (String)parameters[7];

            if (session.isProcessingRecoveryLog() || session.isProcessingLog()) {
                if (source != null) {
                    collection.setDataSource(session, source);
                    collection.setRotationFileRegexp(rotationRegexp);

                }

                if (rotationRegexp != null) {
                    collection.setRotationFileRegexp(rotationRegexp);
                }

                collection.setSuspendOnFail(session, suspendOnFail);
                collection.setNeedToStart(true);
            }
            else {
                if (collection.isStarted()) {
                    throw new DataspaceException("Log file table already started.");
                }
                
                if (source != null) {
                    // reset file/record info after redirecting to another file (after it was started after previous setup)
                    if (collection.getSourceFileName() == null ||
                            (!Paths
                                    .get(source).toAbsolutePath().toString()
                                    .equals(Paths.get(collection.getSourceFileName()).toAbsolutePath().toString()))) {
                        collection.setLogFileTableProperties(-1, -1, false);
                    }

                    collection.setDataSource(session, source);
                    collection.setRotationFileRegexp(rotationRegexp);
                }

                if (rotationRegexp != null) {
                    collection.setRotationFileRegexp(rotationRegexp);
                }

                if (sampleRate != -1) {
                    collection.setCheckInterval(session, sampleRate);
                }

                collection.setProcessingStrategy(session, processingStrategy, startRecordOffset, startTimestamp);
                collection.setSuspendOnFail(session, suspendOnFail);

                collection.start(session);

                if (processingStrategy != null && processingStrategy != LogFileTableCollection.ProcessingStrategy.DEFAULT) {
                    sql = collection.getStartLogFileTableSQL();
                }

                logRecordName = collection.getObjectName();
            }
            
            return Result.updateNoResult;
        } catch (Throwable ex) {
            e = ex;

            if (!(e instanceof DataspaceException)) {
                e = com.alvitra.ds.error.Error.error(467, e.toString());
            }

            return Result.newErrorResult(e, sql);
        }
    }

    private Result getResult3278(Session session) {
        Expression expr = (Expression) parameters[0];
        String     text = null;
        
        try {
            if (session.isInteractive() || session.isSDSRuntimeSession() || session.insideTryCatchScript) {
                Object value = expr.getValue(session);

                value = OtherTypeWrapper.unwrap(value);
                
                if (value instanceof ParserPositionalException) {
                    text = ((ParserPositionalException)value).getErrorMessage();
                    
                    if (((ParserPositionalException)value).getLineNumber() > 0) {
                        text += "\n\n" + ((ParserPositionalException)value).getLineAndPositionMessage();
                    }
                }
                else if (value instanceof Throwable) {
                    text = Utils.formatExceptionWithUnrepeatedCauses( (Throwable)value );
                }
                else if (value instanceof RowSet) {
                    text = new RowSetPrinter().printToString( (RowSet)value );
                }
                else if (value != null && value.getClass().isArray()) {
                    StringBuilder   sb = new StringBuilder();
                    
                    sb.append("[");
                    
                    for (int i = 0; i < Array.getLength(value); ++i) {
                        if (i > 0) {
                            sb.append(", ");
                        }
                        sb.append(String.valueOf(Array.get(value, i)));
                    }
                    
                    sb.append("]");
                    
                    text = sb.toString();
                }
                else {
                    text = String.valueOf( value );
                }
                
                text += "\n";
                
                
                if (!session.insideTryCatchScript && session.sessionContext.rplObject == null && session.sessionContext.depth <= 1) {
                    ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData( new Type[] {Type.STRING}, new String[] {"Message"} );
                    RowSetNavigatorClient navigator = new RowSetNavigatorClient();
                    Result result = Result.newDataResult( metaData );
                    result.setNavigator( navigator );
                    navigator.add( new Object[] { text } );
                    return result;
                }
                else {
                    AbstractOperation.raiseSLMessage(new SLMessage(text, session.getComponentName(), session.getSLSessionName()));
                }
            }
        }
        catch (Throwable e) {
            if (text != null) {
                Trace.logError( this, "Failed to send PRINT message: " + text );
            }
            Trace.logException( this, e, true );
        }
        
        return Result.updateNoResult;
    }

    private Result getResult3137(Session session) {
        try {
            Expression statementId = (Expression)parameters[0];
            String where = (String)parameters[1];
            
            if (where == null) { where = ""; }
            else if (where.length() > 0) { where = " where " + where; }
            
            if (statementId != null) {
                if (where != null && where.length() > 0) {
                    where += " and STATEMENT_ID = " + statementId.getValue(session);
                }
                else {
                    where = " where STATEMENT_ID = " + statementId.getValue(session);
                }
            }
            
            RowSetNavigator rows = null;
            Result r = null;
            r = session.executeDirectStatement( "select STATEMENT_ID, DATASPACE, STATEMENT from SDS.RECOVERY_LOG" + where + " order by STATEMENT_ID");
            
            if (r.isError() || !r.isData()) {
                return r;
            }
            
            rows = r.navigator;
            
            NameManager.ObjectName  currentDataspace = session.getCurrentDataspaceName();
            
            try {
                List<Pair<Integer, String>>   commands = new ArrayList<>();
                
                while (rows.next()) {
                    Integer         statId = ((Number)rows.getCurrent(0)).intValue();
                    String          dataspace = (String)rows.getCurrent(1);
                    String          stat = (String)rows.getCurrent(2);
                    
                    if (dataspace != null) {
                        if (dataspace.equals("SYSTEM_SCHEMA")) {
                            dataspace = "SYS";
                        }

                        commands.add(new Pair(-1, "set dataspace [" + dataspace + "]"));
                    }
                    
                    commands.add(new Pair(statId, stat));
                }
                
                boolean     isSessionRuntime = session.isSDSRuntimeSession();
                
                session.setSDSRuntimeSession(false);
                
                try {
                    for (Pair<Integer, String> command: commands) {
                        boolean isTemporaryNoLogging = session.dataspaceStore.dataspaceLogger.isLoggingEnabled();
                        
                        try {
                            session.dataspaceStore.dataspaceLogger.setLoggingEnabled(false);

                            r = session.executeDirectStatement(command.second);
                        }
                        finally {
                            session.dataspaceStore.dataspaceLogger.setLoggingEnabled(isTemporaryNoLogging);
                        }

                        if (r.isError()) {
                            break;
                        }
                        
                        if (command.first != -1) {
                            r = session.executeDirectStatement("delete from SDS.RECOVERY_LOG where STATEMENT_ID = " + String.valueOf(command.first));
                        
                            if (r.isError()) {
                                break;
                            }
                        }
                    }
                }
                finally {
                    session.setSDSRuntimeSession(isSessionRuntime);
                }
                
                if (!r.isError()) {
                    r = Result.updateNoResult;
                }
            }
            finally {
                session.setCurrentDataspaceName(currentDataspace);
            }

            setDataspaceOnlineAndStartServices(session);
            
            return r;
            
        } catch (DataspaceException e) {
            return Result.newErrorResult(e, sql);
        }
    }

    private Result getResult3157(Session session) {
        try {
            DataspaceSchema schema = (DataspaceSchema) parameters[0];
            
            ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                new Type[] {
                    Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR,
                }, 
                new String [] {
                    "Name", 
                    "Action Events",
                    "State",
                    "Last Error",
                    "Created",
                    "Last Modified"
                }
            );
            RowSetNavigatorClient navigator = new RowSetNavigatorClient();
            Result result = Result.newDataResult(metaData);
            result.setNavigator(navigator);
            
            for (Iterator it = session.dataspaceStore.schemaManager.dataspaceObjectIterator(
                schema.getObjectName().name, 
                32); it.hasNext(); ) {
                Actor handler = (Actor) it.next();
                boolean first = true;
                StringBuilder buffer = new StringBuilder();
                for(Actor.ActorEntry entry : handler.getActorEntries()) {
                    buffer.append(first ? "" : ", ").append(StringUtils.wrapEventId(entry.getEventId()));
                    if (entry.getSelector() != null) {
                        buffer.append(' ').append("WHEN").append(' ').append("(").append(entry.getSelector()).append(")");
                    }
                    first = false;
                }
                DataspaceStateHolder stateHolder = handler.aggregateStateHolder();
                navigator.add(
                    new Object [] {
                        handler.getObjectName().name,
                        buffer.toString(),
                        handler.getStateName(stateHolder.getState()),
                        stateHolder.getLastOrSyntaxOrAllErrors(),
                        SqlUtils.getObjectCreatedTimestamp(session, handler),
                        SqlUtils.getObjectModifiedTimestamp(session, handler)
                    }
                );
            }
            
            return result;
        } catch (DataspaceException ex) {
            return Result.newErrorResult(ex, sql);
        }
    }

    private Result getResult3171(Session session) {
        try {
            SchemaObject schemaObject = (SchemaObject) parameters[0];
            NameManager.ObjectName schemaName = (NameManager.ObjectName) parameters[1];
            
            if (schemaObject == null) {
                
                ResultMetaData metaData = createMetaData(
                		new Pair<String, Type>("Object Type", Type.SQL_VARCHAR),
                		new Pair<String, Type>("Object Name", Type.SQL_VARCHAR),
                		new Pair<String, Type>("Event Id", Type.SQL_VARCHAR),
                		new Pair<String, Type>("Event Type", Type.SQL_VARCHAR),
                		new Pair<String, Type>("Event Scope", Type.SQL_VARCHAR),
                		new Pair<String, Type>("Event Selector", Type.SQL_BOOLEAN),
                		new Pair<String, Type>("Trigger", Type.SQL_BOOLEAN),
                		new Pair<String, Type>("Event Model", Type.SQL_VARCHAR)
                	);
                	RowSetNavigatorClient navigator = new RowSetNavigatorClient();
                    Result result = Result.newDataResult(metaData);
                    result.setNavigator(navigator);
                
                for (Iterator it = session.dataspaceStore.schemaManager.dataspaceObjectIterator(schemaName.name, 4); it.hasNext(); ) {
                    Collection collection = (Collection) it.next();
                    processCollectionEvents(navigator, collection, true);
                }
                
                for (Iterator it = session.dataspaceStore.schemaManager.dataspaceObjectIterator(schemaName.name, 32); it.hasNext(); ) {
                    Actor actor = (Actor) it.next();
                    processActorEvents(navigator, actor, true);
                }
                
                for (Iterator it = session.dataspaceStore.schemaManager.dataspaceObjectIterator(schemaName.name, 17); it.hasNext(); ) {
                    RoutineSchema routineSchema = (RoutineSchema) it.next();
                    processFunctionEvents(navigator, routineSchema, true);
                }
                
                return result;
            }
            else {
                ResultMetaData metaData = createMetaData(
	                		new Pair<String, Type>("Event Id", Type.SQL_VARCHAR),
	                		new Pair<String, Type>("Event Type", Type.SQL_VARCHAR),
	                		new Pair<String, Type>("Event Scope", Type.SQL_VARCHAR),
	                		new Pair<String, Type>("Event Selector", Type.SQL_BOOLEAN),
	                		new Pair<String, Type>("Triggers", Type.SQL_BOOLEAN),
	                		new Pair<String, Type>("Event Model", Type.SQL_VARCHAR)
            	);

            	RowSetNavigatorClient navigator = new RowSetNavigatorClient();
	                    Result result = Result.newDataResult(metaData);
	                    result.setNavigator(navigator);
	                         
                if (schemaObject instanceof Collection) {
                    processCollectionEvents(navigator, (Collection) schemaObject, false);
                }
                else if (schemaObject instanceof EventTriggerDefSQL) {
                    processEventTriggerEvents(navigator, (EventTriggerDefSQL) schemaObject, false);
                }
                else if (schemaObject instanceof Actor) {
                    processActorEvents(navigator, (Actor) schemaObject, false);
                }
                else if (schemaObject instanceof RoutineSchema) {
                    processFunctionEvents(navigator, (RoutineSchema) schemaObject, false);
                }
                
                return result;
            }
            
        } catch (DataspaceException ex) {
            return Result.newErrorResult(ex, sql);
        }
    }

    private Result getResult3180(Session session) {
        DataspaceSchema schema = (DataspaceSchema) parameters[0];
        boolean withSystem = (Boolean)parameters[1];

        ResultMetaData metaData = createMetaData(
                new Pair<String, Type>("Type", Type.SQL_VARCHAR),
                new Pair<String, Type>("Name", Type.SQL_VARCHAR),
                new Pair<String, Type>("State", Type.SQL_VARCHAR),
                new Pair<String, Type>("Last Error", Type.SQL_VARCHAR),
                new Pair<String, Type>("Sample Element Count", Type.SQL_VARCHAR),
                new Pair<String, Type>("Data Scope", Type.SQL_VARCHAR)
            );
                
        RowSetNavigatorClient navigator = new RowSetNavigatorClient();
        Result result = Result.newDataResult(metaData);
        result.setNavigator(navigator);
        
        Set<String> collectionNames = new HashSet();
        
        Iterator it = session.dataspaceStore.schemaManager.dataspaceObjectIterator(schema.getObjectName().name, 4);
        while (it.hasNext()) {
            AbstractCollection collection = (AbstractCollection) it.next();
            
            if (collection instanceof HadoopVirtualTableCollection && !withSystem){
                continue;
            }
            
            DataspaceStateHolder stateHolder = collection.aggregateStateHolder();
            
            Table table = collection.getBaseTable();

            navigator.add(new Object[] {
                    AbstractCollection.getCollectionTypeName(collection.getCollectionType()),
                    collection.getObjectName().name,
                    stateHolder.getState().toString(),
                    stateHolder.getLastOrSyntaxOrAllErrors(),
                    table != null ? table.getSampleCountAsString(session) : "n/a",
                    table != null ? table.getDataScopeString() : "n/a"
                });

            collectionNames.add(collection.getObjectName().name);
        }
        
        // If system objects should be included, add tables that are not
        // collections.
        if (withSystem) {
            Iterator tableIt = session.dataspaceStore.schemaManager.dataspaceObjectIterator(schema.getObjectName().name, 3);
            while (tableIt.hasNext()) {
                Table table = (Table) tableIt.next();

                if (collectionNames.contains(table.getObjectName().name)) {
                    continue;
                }

                navigator.add(new Object[] {
                        CollectionType.TABLE.name(),
                        table.getObjectName().name,
                        "ONLINE",
                        "",
                        table.getSampleCountAsString(session),
                        table.getDataScopeString()
                });
            }
        }
        
        Iterator iterator = session.dataspaceStore.schemaManager.dataspaceObjectIterator(schema.getObjectName().name, 8);
        while (iterator.hasNext()) {
            NumberSequence sequence = (NumberSequence) iterator.next();
            
            navigator.add(new Object[] {
                    "SEQUENCE", 
                    sequence.getObjectName().name, 
                    "ONLINE",
                    "",
                    "n/a",
                    "DATASPACE"
                });
        }
        
        return result;
    }

    private Result getResult3183(Session session) {
        try {
            ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                new Type[] {
                    Type.SQL_VARCHAR,
                    Type.SQL_TIMESTAMP,
                    Type.SQL_VARCHAR,
                    Type.SQL_BOOLEAN,
                    Type.SQL_BOOLEAN,
                    Type.SQL_BOOLEAN,
                    Type.SQL_BIGINT,
                    Type.SQL_BOOLEAN,
                    Type.SQL_BIGINT,
                    Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR,
                    Type.SQL_BIGINT,
                    Type.SQL_BIGINT,
                    Type.SQL_VARCHAR,
                    Type.SQL_BIGINT,
                    Type.SQL_BIGINT,
                    Type.SQL_BIGINT
                },
                new String [] {
                    "ID", "CONNECTED", "USER", "IS_ADMIN", "AUTOCOMMIT", "READONLY", "LAST_IDENTITY",
                    "IN_TRAN", "TRAN_SIZE", "DATASPACE", "WAITING_FOR_THIS", "THIS_WAITING_FOR",
                    "CURRENT_STMT", "LAST_STMT", "LATCH_COUNT", "STMT_NESTED_LEVEL", "REPLICATION_LOCK",
                    "REPLICATION_NESTED", "CURRENT_THREAD", "LAST_THREAD"
                }
            );
            RowSetNavigatorClient navigator = new RowSetNavigatorClient();
            Result result = Result.newDataResult(metaData);
            result.setNavigator(navigator);

            long    lastIdentity = 0L;
            String  currentDataspace = "";
            long    currentThread = -1L;
            long    lastThread = -1L;
            boolean all = (Boolean) parameters[0];
            boolean active = (Boolean) parameters[1];

            Session[] sessions = session.dataspaceStore.collectionSessionManager.getVisibleSessions(session);

            for (int i = 0; i < sessions.length; i++) {
                if (sessions[i].isClosed() ||
                    !(session.isSDSRuntimeSession() || all || session.currentDataspace.equals(sessions[i].currentDataspace))) {
                    continue;
                }

                Session s = sessions[i];

                lastIdentity = 0L;
                currentDataspace = "";

                long            sessionId = ValuePool.getLong(s.getId());
                TimestampData   connectTime = new TimestampData(s.getConnectTime() + session.getZoneSeconds() * 1000);
                String          userName = s.getUsername();
                boolean         isAdmin = ValuePool.getBoolean(s.isAdmin());
                boolean         isAutocommit = s.sessionContext.isAutoCommit;
                boolean         isReadonly = s.isReadOnlyDefault;
                Number          lastId = s.getLastIdentity();

                if (lastId != null) {
                    lastIdentity = ValuePool.getLong(lastId.longValue());
                }

                boolean         inTran = Boolean.valueOf(s.isInMidTransaction());
                long            transactionSize = ValuePool.getLong(s.getTransactionSize());
                NameManager.ObjectName name = s.getCurrentDataspaceName();

                if (name != null) {
                    currentDataspace = name.name;
                }

                // Writes the ids of the sessions in the set, each followed by the text already in the builder
                BiConsumer<StringBuilder, OrderedHashSet> sessionsToString = (builder, set) -> {
                    String postfix = "";

                    if (builder.length() > 0) {
                        postfix = builder.toString();
                        builder.setLength(0);
                    }

                    if (set.size() > 0) {
                        Session[] array = new Session[set.size()];

                        set.toArray(array);

                        for (int j = 0; j < array.length; j++) {
                            if (j > 0) {
                                builder.append(',');
                            }
                            builder.append(array[j].getId()).append(postfix);
                        }
                    }
                };

                StringBuilder waitingBuilder = new StringBuilder();
                sessionsToString.accept(waitingBuilder, s.waitingSessions);
                String waitingForThis = waitingBuilder.toString();

                StringBuilder replicationWaitingBuilder = new StringBuilder();
                replicationWaitingBuilder.append("R");
                sessionsToString.accept(replicationWaitingBuilder, s.replicationWaitingSessions);

                if (replicationWaitingBuilder.length() > 0) {
                    if (waitingForThis.length() > 0) {
                        waitingForThis = waitingForThis + ",";
                    }
                    waitingForThis = waitingForThis + replicationWaitingBuilder.toString();
                }

                if (waitingForThis.length() == 0) {
                    waitingForThis = "-";
                }

                StringBuilder waitedBuilder = new StringBuilder();
                sessionsToString.accept(waitedBuilder, s.waitedSessions);
                String thisWaitingFor = waitedBuilder.toString();

                StringBuilder replicationWaitedBuilder = new StringBuilder();
                replicationWaitedBuilder.append("R");
                sessionsToString.accept(replicationWaitedBuilder, s.replicationWaitedSessions);

                if (replicationWaitedBuilder.length() > 0) {
                    if (thisWaitingFor.length() > 0) {
                        thisWaitingFor = thisWaitingFor + ",";
                    }
                    thisWaitingFor = thisWaitingFor + replicationWaitedBuilder.toString();
                }

                if (thisWaitingFor.length() == 0) {
                    thisWaitingFor = "-";
                }

                Statement   currentStatement = s.sessionContext.currentStatement;
                String      currentStat = currentStatement == null ? "-" : currentStatement.getSQL();
                String      lastStat = s.sessionContext.lastStatement;

                if (lastStat == null) {
                    lastStat = "-";
                }

                long        latchCount = new Long(s.latch.getCount());
                long        nestedLevel = s.getCurrentStatementCounter();
                String      replicationLock = s.replicationLockObjectName != null ?
                    s.replicationLockObjectName.getSchemaQualifiedStatementName() : "-";
                long        replicationNested = s.replicationLockManualDepth;

                currentThread = s.getCurrentThreadId();
                lastThread = s.getLastThreadId();

                if (!active || currentStatement != null) {
                    navigator.add(new Object[] {
                        sessionId, connectTime, userName, isAdmin, isAutocommit, isReadonly, lastIdentity,
                        inTran, transactionSize, currentDataspace, waitingForThis, thisWaitingFor,
                        currentStat, lastStat, latchCount, nestedLevel, replicationLock, replicationNested,
                        currentThread, lastThread
                    });
                }
            }

            return result;
        } catch (DataspaceException ex) {
            return Result.newErrorResult(ex, sql);
        }
    }

    private Result getResult3296(Session session) {
        boolean keys = (Boolean) parameters[0];

        ResultMetaData metaData;

        if (keys) {
            metaData = ResultMetaData.newSimpleResultMetaData(
                new Type[] {
                    Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR,
                    Type.SQL_ARRAY_ALL_TYPES,
                    Type.SQL_ARRAY_ALL_TYPES
                },
                new String [] {"Facet Set", "Static", "Searchable", "Description", "Inferences", "Keys", "Types"}
            );
        }
        else {
            metaData = ResultMetaData.newSimpleResultMetaData(
                new Type[] {
                    Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR
                },
                new String [] {"Facet Set", "Static", "Searchable", "Description", "Inferences"}
            );
        }

        RowSetNavigatorClient navigator = new RowSetNavigatorClient();
        Result result = Result.newDataResult(metaData);
        result.setNavigator(navigator);

        Iterator it = session.dataspaceStore.schemaManager.dataspaceObjectIterator("SDS", 41);

        while (it.hasNext()) {
            FacetsSchemaObject facets = (FacetsSchemaObject) it.next();

            if (keys) {
                List<String> columnKeys = facets.getColumns().stream()
                    .map(column -> column.getNameString())
                    .collect(Collectors.toList());
                List<String> columnTypes = facets.getColumns().stream()
                    .map(column -> column.dataType.getDefinition())
                    .collect(Collectors.toList());

                navigator.add(new Object[] {
                    facets.getObjectName().getStatementName(),
                    facets.isStatic(),
                    facets.isIndexed(),
                    Optional.ofNullable(facets.getDescription()).orElse(""),
                    "",
                    columnKeys,
                    columnTypes
                });
                continue;
            }

            navigator.add(new Object[] {
                facets.getObjectName().getStatementName(),
                facets.isStatic(),
                facets.isIndexed(),
                Optional.ofNullable(facets.getDescription()).orElse(""),
                ""
            });
        }

        return result;
    }

    private Result getResult3316(Session session) {
        try {
            String  dataspaceName = ((NameManager.ObjectName) parameters[0]).name;
            String  dumpName = (String) parameters[1];
            boolean verbose = (Boolean) parameters[2];
            String  password = (String) parameters[3];

            SchemaComparator comparator = new SchemaComparator(session, dumpName);

            comparator.setDataspaceName(dataspaceName);
            comparator.setPassword(password);
            comparator.setVerbose(verbose);

            Map<ObjectType, List<SchemaComparator.SchemaComparatorResult>> comparatorResult = comparator.compareDataspace();

            ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                new Type[] {
                    Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR,
                    Type.SQL_VARCHAR
                },
                new String [] {
                    "Type", "Name", "Status", "Source Dump Definition", "Target Database Definition",
                    "Source Last Change", "Target Last Change"
                }
            );
            RowSetNavigatorClient navigator = new RowSetNavigatorClient();
            Result result = Result.newDataResult(metaData);
            result.setNavigator(navigator);

            for (Map.Entry<ObjectType, List<SchemaComparator.SchemaComparatorResult>> entry : comparatorResult.entrySet()) {
                for (SchemaComparator.SchemaComparatorResult r : entry.getValue()) {
                    boolean differs = r.getStatus() != SchemaComparator.SchemaComparatorResult.SchemaComparatorStatus.OK;

                    navigator.add(new Object[] {
                        entry.getKey().getName(),
                        r.getName(),
                        r.getStatus().getDisplayName(),
                        differs && r.getDumpDefinition() != null ? r.getDumpDefinition() : "",
                        differs && r.getDataspaceDefinition() != null ? r.getDataspaceDefinition() : "",
                        differs && r.getDumpLastModifiedTimestamp() != null ?
                            DataspaceDateTime.getSqlTimestampString(r.getDumpLastModifiedTimestamp()) : "",
                        differs && r.getDataspaceLastModifiedTimestamp() != null ?
                            DataspaceDateTime.getSqlTimestampString(r.getDataspaceLastModifiedTimestamp()) : ""
                    });
                }
            }

            return result;
        } catch (Throwable ex) {
            Throwable   e = ex;

            if (!(e instanceof DataspaceException)) {
                e = com.alvitra.ds.error.Error.error(467, e.toString());
            }

            return Result.newErrorResult(e, sql);
        }
    }

    private Result getResult3322(Session session) {
        KNodeTypeSchemaObject schemaObject = (KNodeTypeSchemaObject) parameters[0];
        boolean keys = (Boolean) parameters[1];
        boolean asDdl = (Boolean) parameters[2];
        boolean asJson = (Boolean) parameters[3];

        if (keys) {
            ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                new Type[] {Type.SQL_VARCHAR, Type.SQL_VARCHAR},
                new String [] {"Key", "Value Type"}
            );
            RowSetNavigatorClient navigator = new RowSetNavigatorClient();
            Result result = Result.newDataResult(metaData);
            result.setNavigator(navigator);

            if (schemaObject.getColumns() != null) {
                for (ColumnSchema columnSchema : schemaObject.getColumns()) {
                    navigator.add(new Object[] {columnSchema.getNameString(), columnSchema.getDataType().getDefinition()});
                }
            }

            return result;
        }

        if (asDdl) {
            ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                new Type[] {Type.SQL_VARCHAR},
                new String [] {"STATEMENT"}
            );
            RowSetNavigatorClient navigator = new RowSetNavigatorClient();
            Result result = Result.newDataResult(metaData);
            result.setNavigator(navigator);

            String ddl = schemaObject.getSQL(schemaObject.getObjectName().name);

            navigator.add(new Object[] {ddl});

            return result;
        }

        if (asJson) {
            ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                new Type[] {Type.SQL_VARCHAR},
                new String [] {"JSON"}
            );
            RowSetNavigatorClient navigator = new RowSetNavigatorClient();
            Result result = Result.newDataResult(metaData);
            result.setNavigator(navigator);

            String json = schemaObject.toKNodeType().toJSON();

            navigator.add(new Object[] {json});

            return result;
        }

        ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
            new Type[] {Type.SQL_VARCHAR, Type.SQL_VARCHAR},
            new String [] {"Property", "Value"}
        );
        RowSetNavigatorClient navigator = new RowSetNavigatorClient();
        Result result = Result.newDataResult(metaData);
        result.setNavigator(navigator);

        navigator.add(new Object[] {"Name", schemaObject.getObjectName().getStatementName()});
        navigator.add(new Object[] {"Comment", Optional.ofNullable(schemaObject.getComment()).orElse("")});
        navigator.add(new Object[] {"Subject Key", schemaObject.getSubjectKey()});
        navigator.add(new Object[] {"Keys Count", schemaObject.getColumns().size()});

        return result;
    }

    private Result getResult3327(Session session) {
        KLinkTypeSchemaObject schemaObject = (KLinkTypeSchemaObject) parameters[0];
        boolean keys = (Boolean) parameters[1];
        boolean asDdl = (Boolean) parameters[2];
        boolean asJson = (Boolean) parameters[3];

        if (keys) {
            ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                new Type[] {Type.SQL_VARCHAR, Type.SQL_VARCHAR},
                new String [] {"Key", "Value Type"}
            );
            RowSetNavigatorClient navigator = new RowSetNavigatorClient();
            Result result = Result.newDataResult(metaData);
            result.setNavigator(navigator);

            if (schemaObject.getColumns() != null) {
                for (ColumnSchema columnSchema : schemaObject.getColumns()) {
                    navigator.add(new Object[] {columnSchema.getNameString(), columnSchema.getDataType().getDefinition()});
                }
            }

            return result;
        }

        if (asDdl) {
            ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                new Type[] {Type.SQL_VARCHAR},
                new String [] {"STATEMENT"}
            );
            RowSetNavigatorClient navigator = new RowSetNavigatorClient();
            Result result = Result.newDataResult(metaData);
            result.setNavigator(navigator);

            String ddl = schemaObject.getSQL(schemaObject.getObjectName().name);

            navigator.add(new Object[] {ddl});

            return result;
        }

        if (asJson) {
            ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                new Type[] {Type.SQL_VARCHAR},
                new String [] {"JSON"}
            );
            RowSetNavigatorClient navigator = new RowSetNavigatorClient();
            Result result = Result.newDataResult(metaData);
            result.setNavigator(navigator);

            String json = schemaObject.toKLinkType().toJSON();

            navigator.add(new Object[] {json});

            return result;
        }

        ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
            new Type[] {Type.SQL_VARCHAR, Type.SQL_VARCHAR},
            new String [] {"Property", "Value"}
        );
        RowSetNavigatorClient navigator = new RowSetNavigatorClient();
        Result result = Result.newDataResult(metaData);
        result.setNavigator(navigator);

        navigator.add(new Object[] {"Name", schemaObject.getObjectName().getStatementName()});
        navigator.add(new Object[] {"Comment", Optional.ofNullable(schemaObject.getComment()).orElse("")});
        navigator.add(new Object[] {"Keys Count", schemaObject.getColumns().size()});

        return result;
    }

    private Result getResult3332(Session session) {
        KGraphTypeSchemaObject schemaObject = (KGraphTypeSchemaObject) parameters[0];
        boolean asDdl = (Boolean) parameters[1];
        boolean facets = (Boolean) parameters[2];
        boolean knodes = (Boolean) parameters[3];
        boolean kassertions = (Boolean) parameters[4];
        boolean klinks = (Boolean) parameters[5];
        boolean asJson = (Boolean) parameters[6];

        if (asDdl) {
            ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                new Type[] {Type.SQL_VARCHAR},
                new String [] {"STATEMENT"}
            );
            RowSetNavigatorClient navigator = new RowSetNavigatorClient();
            Result result = Result.newDataResult(metaData);
            result.setNavigator(navigator);

            String ddl = schemaObject.getSQL(schemaObject.getObjectName().name);

            navigator.add(new Object[] {ddl});

            return result;
        }

        if (asJson) {
            ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                new Type[] {Type.SQL_VARCHAR},
                new String [] {"JSON"}
            );
            RowSetNavigatorClient navigator = new RowSetNavigatorClient();
            Result result = Result.newDataResult(metaData);
            result.setNavigator(navigator);

            String json = schemaObject.toKGraphType().toJSON();

            navigator.add(new Object[] {json});

            return result;
        }

        if (knodes) {
            ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                new Type[] {Type.SQL_VARCHAR, Type.SQL_VARCHAR},
                new String [] {"KNode Definition Name", "Subject Key Alias"}
            );
            RowSetNavigatorClient navigator = new RowSetNavigatorClient();
            Result result = Result.newDataResult(metaData);
            result.setNavigator(navigator);

            for (KNodeTypeSchemaObject knode : schemaObject.getKnodes()) {
                navigator.add(new Object[] {knode.getObjectName().name, knode.getSubjectKey()});
            }

            return result;
        }

        if (klinks) {
            ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                new Type[] {Type.SQL_VARCHAR, Type.SQL_VARCHAR},
                new String [] {"KLink Definition Name", "Facets"}
            );
            RowSetNavigatorClient navigator = new RowSetNavigatorClient();
            Result result = Result.newDataResult(metaData);
            result.setNavigator(navigator);

            for (KLinkTypeSchemaObject klink : schemaObject.getKlinks()) {
                Facets klinkFacets = (Facets) schemaObject.getKlinksFacets().get(klink.getObjectName().name);

                navigator.add(new Object[] {klink.getObjectName().name, FacetsUtils.facetsToString(klinkFacets)});
            }

            return result;
        }

        if (kassertions) {
            ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                new Type[] {Type.SQL_VARCHAR, Type.SQL_VARCHAR, Type.SQL_VARCHAR, Type.SQL_VARCHAR, Type.SQL_VARCHAR},
                new String [] {"Subject KNode", "KLink", "Object KNode", "KLink Facets", "Occurency"}
            );
            RowSetNavigatorClient navigator = new RowSetNavigatorClient();
            Result result = Result.newDataResult(metaData);
            result.setNavigator(navigator);

            for (KAssertionTypeSchemaObject kassertion : schemaObject.getAssertions()) {
                Facets klinkFacets = (Facets) schemaObject.getKlinksFacets().get(kassertion.getLinkType().getObjectName().name);

                navigator.add(new Object[] {
                    kassertion.getSubjectType().getObjectName().name,
                    kassertion.getLinkType().getObjectName().name,
                    kassertion.getObjectType().getObjectName().name,
                    FacetsUtils.facetsToString(klinkFacets),
                    kassertion.getOccurrency().toString()
                });
            }

            return result;
        }

        if (facets) {
            ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                new Type[] {Type.SQL_VARCHAR, Type.SQL_VARCHAR},
                new String [] {"Name", "Type"}
            );
            RowSetNavigatorClient navigator = new RowSetNavigatorClient();
            Result result = Result.newDataResult(metaData);
            result.setNavigator(navigator);

            for (ColumnSchema column : schemaObject.getColumns()) {
                navigator.add(new Object[] {column.getNameString(), column.getDataType().getNameString()});
            }

            return result;
        }

        ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
            new Type[] {Type.SQL_VARCHAR, Type.SQL_VARCHAR},
            new String [] {"Property", "Value"}
        );
        RowSetNavigatorClient navigator = new RowSetNavigatorClient();
        Result result = Result.newDataResult(metaData);
        result.setNavigator(navigator);

        navigator.add(new Object[] {"Name", schemaObject.getObjectName().getStatementName()});
        navigator.add(new Object[] {"Comment", Optional.ofNullable(schemaObject.getComment()).orElse("")});
        navigator.add(new Object[] {"KNodes",
            schemaObject.getKnodes().stream().map(knode -> knode.getObjectName().name).collect(Collectors.joining(", "))});
        navigator.add(new Object[] {"KLinks",
            schemaObject.getKlinks().stream().map(klink -> klink.getObjectName().name).collect(Collectors.joining(", "))});

        return result;
    }

    private Result getResult3336(Session session) {
        KGraphInstanceSchemaObject schemaObject = (KGraphInstanceSchemaObject) parameters[0];
        boolean asDdl = (Boolean) parameters[1];
        boolean knodes = (Boolean) parameters[2];
        boolean kassertions = (Boolean) parameters[3];
        boolean asJson = (Boolean) parameters[4];

        CSpaceSysTablesManager tablesManager = ((CSpace) session.dataspaceStore.schemaManager.findSchema(
                schemaObject.getSchemaName().name)).getCSpaceSysTablesManager();

        if (asDdl) {
            ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                new Type[] {Type.SQL_VARCHAR},
                new String [] {"STATEMENT"}
            );
            RowSetNavigatorClient navigator = new RowSetNavigatorClient();
            Result result = Result.newDataResult(metaData);
            result.setNavigator(navigator);

            String ddl = schemaObject.getSQL(schemaObject.getObjectName().name);

            navigator.add(new Object[] {ddl});

            return result;
        }

        if (knodes) {
            ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                new Type[] {Type.SQL_VARCHAR, Type.SQL_VARCHAR, Type.SQL_VARCHAR, Type.SQL_VARCHAR, Type.SQL_VARCHAR},
                new String [] {"KNode Id", "KNode Definition", "Subject Key", "Subject Key Alias", "Facets"}
            );
            RowSetNavigatorClient navigator = new RowSetNavigatorClient();
            Result result = Result.newDataResult(metaData);
            result.setNavigator(navigator);

            List<KNodeTableManager.KNodeRow> kNodesByGraphId = tablesManager.getKNodeTableManager().getKNodesByGraphId(
                session,
                tablesManager.getKGraphTableManager().getKGraph(session, schemaObject.getObjectName().name).getKGraphId());

            for (KNodeTableManager.KNodeRow kNodeRow : kNodesByGraphId) {
                KNodeTypeSchemaObject kNodeDefinition = (KNodeTypeSchemaObject) session.dataspaceStore.schemaManager.getSchemaObject(
                    kNodeRow.getTypeName(), "SDS", 43);

                navigator.add(new Object[] {
                    kNodeRow.getKNodeId(),
                    kNodeRow.getTypeName(),
                    kNodeRow.getSubjectKey(),
                    kNodeDefinition.getSubjectKey(),
                    FacetsUtils.facetsToString(kNodeRow.getFacets())
                });
            }

            return result;
        }

        if (kassertions) {
            ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                new Type[] {Type.SQL_VARCHAR, Type.SQL_VARCHAR, Type.SQL_VARCHAR, Type.SQL_VARCHAR, Type.SQL_VARCHAR},
                new String [] {"KAssertion Id", "KLink Definition", "Subject KNode", "Object KNode", "Facets"}
            );
            RowSetNavigatorClient navigator = new RowSetNavigatorClient();
            Result result = Result.newDataResult(metaData);
            result.setNavigator(navigator);

            List<KAssertionTableManager.KAssertionRow> kAssertionsByGraphId = tablesManager.getKAssertionTableManager().getKAssertionsByGraphId(
                session,
                tablesManager.getKGraphTableManager().getKGraph(session, schemaObject.getObjectName().name).getKGraphId());
            Map<Long, KNodeTableManager.KNodeRow> kNodesByGraphId = tablesManager.getKNodeTableManager().getKNodesByGraphId(
                session,
                tablesManager.getKGraphTableManager().getKGraph(session, schemaObject.getObjectName().name).getKGraphId())
                .stream()
                .collect(Collectors.toMap(KNodeTableManager.KNodeRow::getKNodeId, Function.identity()));

            for (KAssertionTableManager.KAssertionRow kAssertionRow : kAssertionsByGraphId) {
                KNodeTableManager.KNodeRow subjectKNodeRow = kNodesByGraphId.get(kAssertionRow.getSubjectKNodeId());
                KNodeTableManager.KNodeRow objectKNodeRow = kNodesByGraphId.get(kAssertionRow.getObjectKNodeId());
                KLinkTypeSchemaObject klinkDefinition = (KLinkTypeSchemaObject) session.dataspaceStore.schemaManager.getSchemaObject(
                    kAssertionRow.getTypeName(), "SDS", 44);
                KNodeTypeSchemaObject subjectKNodeDefinition = (KNodeTypeSchemaObject) session.dataspaceStore.schemaManager.getSchemaObject(
                    subjectKNodeRow.getTypeName(), "SDS", 43);
                KNodeTypeSchemaObject objectKNodeDefinition = (KNodeTypeSchemaObject) session.dataspaceStore.schemaManager.getSchemaObject(
                    objectKNodeRow.getTypeName(), "SDS", 43);
                Facets klinkFacets = (Facets) schemaObject.getKgraphType().getKlinksFacets().get(klinkDefinition.getObjectName().name);

                if (klinkFacets == null) {
                    klinkFacets = new Facets();
                }

                if (kAssertionRow.getFacets() != null) {
                    klinkFacets.putAll(kAssertionRow.getFacets());
                }

                navigator.add(new Object[] {
                    kAssertionRow.getkAssertionId(),
                    kAssertionRow.getTypeName(),
                    subjectKNodeDefinition.getObjectName().name + ":[" + subjectKNodeRow.getSubjectKey() + "]",
                    objectKNodeDefinition.getObjectName().name + ":[" + objectKNodeRow.getSubjectKey() + "]",
                    FacetsUtils.facetsToString(klinkFacets)
                });
            }

            return result;
        }

        if (asJson) {
            ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
                new Type[] {Type.SQL_VARCHAR},
                new String [] {"JSON"}
            );
            RowSetNavigatorClient navigator = new RowSetNavigatorClient();
            Result result = Result.newDataResult(metaData);
            result.setNavigator(navigator);

            KGraph kGraph = schemaObject.toKGraph(session);

            navigator.add(new Object[] {kGraph.toJSON()});

            return result;
        }

        ResultMetaData metaData = ResultMetaData.newSimpleResultMetaData(
            new Type[] {Type.SQL_VARCHAR, Type.SQL_VARCHAR},
            new String [] {"Property", "Value"}
        );
        RowSetNavigatorClient navigator = new RowSetNavigatorClient();
        Result result = Result.newDataResult(metaData);
        result.setNavigator(navigator);

        navigator.add(new Object[] {"Name", schemaObject.getObjectName().getStatementName()});
        navigator.add(new Object[] {"Definition Name", schemaObject.getKgraphType().getObjectName().getStatementName()});
        navigator.add(new Object[] {"Comment", Optional.ofNullable(schemaObject.getComment()).orElse("")});

        return result;
    }

    /**
     * Does nothing while the recovery log has recorded failures. Otherwise it marks the store
     * ONLINE, validates it, runs a system checkpoint and then starts every autostart service whose
     * state is null or INITIALIZED.
     */
    private void setDataspaceOnlineAndStartServices(Session session) {
        if ( !session.dataspaceStore.dataspaceLogger
                .isRecoveryLogFailuresEmpty(session)) {
            return;
        }
        session.dataspaceStore.setStoreState(DataspaceStoreState.ONLINE);
        session.dataspaceStore.validate(true);
        if (session.dataspaceStore.checkpointManager != null) {
            session.dataspaceStore.checkpointManager.setLastCheckpointAttemptTimestamp(false);
        }
        // Checkpoint the dataspace store
        CheckpointManager.CheckpointStats.CheckpointAttempt checkpoint = new CheckpointManager.CheckpointStats.CheckpointAttempt(
                CheckpointManager.CheckpointAction.CHECKPOINT_SYSTEM, System.currentTimeMillis(),
                0L, false,
                session.dataspaceStore.checkpointManager == null ? -1L
                        : session.dataspaceStore.checkpointManager
                                .getRecoveryLogSize());

        // The before-consistency figure must be taken before the checkpoint call below, and the
        // after-figure after it.
        if (session.dataspaceStore.checkpointManager != null) {
            checkpoint.setDuplicatesBefore(
                    session.dataspaceStore.checkpointManager.checkConsistencyAndLogBefore());
        }
        // The checkpoint runs even without a checkpoint manager; only the recording of its
        // statistics depends on one.
        Result cpResult =  session.dataspaceStore.dataspaceLogger.checkpoint(false, checkpoint);
        if (session.dataspaceStore.checkpointManager != null) {
            checkpoint.setSuccess(!cpResult.isError());
            checkpoint.setEndTimestamp(System.currentTimeMillis());
            if (session.dataspaceStore.checkpointManager != null) {
                checkpoint.setDuplicatesAfter(session.dataspaceStore.checkpointManager.checkConsistencyAndLogAfter());
            }
            session.dataspaceStore.checkpointManager.addCheckpointAttempt(checkpoint);
            session.dataspaceStore.checkpointManager.updateCheckpointResult(cpResult);
        }
        ServiceManager serviceManager = DataspaceStoreManager.getRuntimeContext().getServiceManager();
        List<String> remainingServices = new ArrayList<>();
        for (String serviceFullName : serviceManager.listRegisteredServices()) {
            ServiceDescriptor service = serviceManager.getService(serviceFullName);
            if (service != null && service.isAutostart()) {
                ComponentState state = serviceManager.getServiceState(serviceFullName);
                if (state == null || state == ComponentState.INITIALIZED) {
                    remainingServices.add(serviceFullName);
                }
            }
        }
        // Retry loop: each pass tries every remaining service, and the loop ends when the list is
        // empty or a pass removes nothing. For example, with A, B and C, where A fails with 6076
        // and B and C start, the size goes from 3 to 1; if A then starts, it goes to 0. A service
        // that keeps failing with 6076 is left unstarted rather than looping forever.
        int lastSize = 0;
        while ((remainingServices.size() > 0) && (lastSize != remainingServices.size()) ) {
            lastSize = remainingServices.size();
            for (java.util.Iterator<String> iterator = remainingServices.iterator(); iterator.hasNext();) {
                String full = iterator.next();
                try {
                    serviceManager.startService(full);
                } catch (ServiceManagerException sme) {
                    if (sme.getErrorCode() == 6076) {
                        // Skipping iterator.remove keeps this service in the list for the next
                        // pass.
                        continue; // OK will try later
                    }
                    Trace.logError(this, "Failed to start service '" + full + "'.");
                    Trace.logException(this, sme, true);
                } catch (Exception e) {
                    Trace.logError(this, "Failed to start service '" + full + "'.");
                    Trace.logException(this, e, true);
                }
                // Reached after a successful start or any failure other than 6076; such failures
                // are logged once and never retried.
                iterator.remove();
            }
        }
    }

    private void setProperty(Session session, String property, int value) {
        session.dataspaceStore.dataspaceStoreProperties.setProperty(property, value);
            session.dataspaceStore.persistStoreState();
    }

    private void setProperty(Session session, String property, boolean on) {
        session.dataspaceStore.dataspaceStoreProperties.setProperty(property, on);
            session.dataspaceStore.persistStoreState();
    }

    private void setProperty(Session session, String property, String value) {
        session.dataspaceStore.dataspaceStoreProperties.setProperty(property, value);
        session.dataspaceStore.persistStoreState();
    }

    /**
     * Parameters: [0] object name, [1] table or null, [2] restart identity, [3] no cascade, [4]
     * optional force, false when absent. Name types 3 and 4 truncate one table; any other name is
     * treated as a schema and all its tables are truncated. A DataspaceException is returned as an
     * error result, never thrown.
     */
    Result getTruncateResult(Session session) {

        try {
            NameManager.ObjectName      name         = (NameManager.ObjectName) parameters[0];
            Table    table        = (Table) parameters[1];
            boolean restartIdentity = ((Boolean) parameters[2]).booleanValue();
            boolean noCascade    = ((Boolean) parameters[3]).booleanValue();
            boolean force = parameters.length > 4 ? ((Boolean)parameters[4]).booleanValue() : false;
            Table[] tables;

            if (name.type == 3
                    || name.type == 4) {
                // A null table is resolved from the name.
                if (table == null) {
                    table = session.dataspaceStore.schemaManager.getUserTable(session, name);
                }
                tables = new Table[]{ table };

                // The delete privilege is checked before the reference check and before any row is
                // removed.
                session.getGrantee().checkDelete(table);

                // no foreign keys referencing this table
                if (!noCascade) {
                    // Self-references are skipped. Any other referencing table that is not empty
                    // aborts with error 8 before any table is touched.
                    for (int i = 0; i < table.fkMainConstraints.length; i++) {
                        if (table.fkMainConstraints[i].getRef() == table) {
                            continue;
                        }

                        NameManager.ObjectName tabName =
                            table.fkMainConstraints[i].getRef().getObjectName();
                        Table otherTable =
                            session.dataspaceStore.schemaManager.getUserTable(session, tabName);

                        if (!otherTable.isEmpty(session)) {
                            throw com.alvitra.ds.error.Error.error(8, otherTable.getObjectName().name);
                        }
                    }
                }
            } else {
                OrderedHashSet schemaReferences = null;

                session.dataspaceStore.schemaManager.getSchemaHsqlName(name.name);
                HashMappedList tablelist =
                    session.dataspaceStore.schemaManager.getTables(name.name);

                tables = new Table[tablelist.size()];

                tablelist.toValuesArray(tables);

                // Authorisation is checked after the tables are listed but before anything
                // changes.
                StatementSchema.checkSchemaUpdateAuthorisation(session, name);

                if (!noCascade) {
                    schemaReferences = new OrderedHashSet();
                    session.dataspaceStore.schemaManager.getCascadingReferencesToSchema(name,schemaReferences);

                    // Only references of type 6 whose parent has type 3 are checked; a non-empty
                    // parent table aborts with error 8.
                    for (int i = 0; i < schemaReferences.size(); i++) {
                        Object   object      = schemaReferences.get(i);
                        NameManager.ObjectName objectName = (NameManager.ObjectName) object;

                        if (objectName.type == 6) {
                            if (objectName.parent.type == 3) {
                                Table table1 =
                                    session.dataspaceStore.schemaManager.getUserTable(session,
                                        objectName.parent);

                                if (!table1.isEmpty(session)) {
                                    throw com.alvitra.ds.error.Error.error(8,
                                            table1.getObjectName().name);
                                }
                            }
                        }
                    }
                }

                // For a schema, every sequence in it is reset, in addition to each table's
                // identity sequence reset in the loop below.
                if (restartIdentity) {
                    Iterator i =
                        session.dataspaceStore.schemaManager.dataspaceObjectIterator(name.name,
                            8);

                    while (i.hasNext()) {
                        NumberSequence sequence = (NumberSequence) i.next();

                        sequence.reset();
                    }
                }
            }

            for (int i = 0; i < tables.length; i++) {
                table = tables[i];

                PersistentStore store  = table.getRowStore(session);

                // A FileTable is truncated with the force flag before its row store is cleared.
                if (table instanceof FileTable) {
                    ((FileTable)table).truncate(session, force);
                }

                store.removeAll();

                if (restartIdentity && table.identitySequence != null) {
                    table.identitySequence.reset();
                }
            }

            if (table.triggerLists[Trigger.Type.TRUNCATE.ordinal()].length > 0 ||
                table.getReplicationSource() != null) {

                // A trigger failure is held here so that replication still runs and the system
                // session is closed before the error is rethrown. An exception that is not a
                // DataspaceException is wrapped.
                Exception exc = null;
                AbstractDataspace ds = (AbstractDataspace)session.dataspaceStore.schemaManager.findSchema(name.schema.name);
                // The system session comes from the dataspace named by the schema part of the name
                // and inherits the caller's replication-disabled setting.
                try(Session sys = ds.createSystemSession()) {
                    sys.disableReplication(session.isReplicationDisabled());

                    try {
                        if (table.triggerLists[Trigger.Type.TRUNCATE.ordinal()].length > 0) {
                            table.fireTriggers(sys, Trigger.Type.TRUNCATE, null, null, null);
                            sys.commit(true);
                        }
                    }
                    catch(Exception e) {
                        exc = e;
                    }
                    // Replication runs only when a source exists, replication is enabled on the
                    // session and the table is replicated. The confirm callback is in finally, so
                    // it runs even if truncate or commit throws.
                    if (table.getReplicationSource() != null &&
                        !sys.isReplicationDisabled() && table.isReplicated()) {
                        try {
                            sys.setAutoCommit(false);
                            sys.setParentSessionId(session.getId());
                            table.getReplicationSource().onTruncate(sys, table);
                            table.getReplicationSource().onBeforeCommit(sys);
                            sys.commit(true);
                            table.getReplicationSource().onAfterCommit(sys);
                        } finally {
                            table.getReplicationSource().onAfterCommitConfirm(sys);
                        }
                    }
                }
                if (exc != null) {
                    throw exc instanceof DataspaceException ? (DataspaceException)exc : new DataspaceException(exc);
                }
            }

            // Full-text cleanup failures are only logged; the truncate still reports success.
            if (table.getFullTextIndexes() != null) {
                try {
                    for (FullTextIndex fti : table.getFullTextIndexes()) {
                        fti.deleteAllTable(table);
                    }
                } catch (Exception e) {
                    Trace.logException(this, e, true);
                }
            }

            // Set only on success; error paths leave it unchanged.
            logRecordName = name;
            return Result.updateNoResult;
        } catch (DataspaceException e) {
            return Result.newErrorResult(e, sql);
        }
    }

    @Override
    public ResultMetaData getResultMetaData() {

        // 1004 yields a COMMANDS column only when statementReturnType is 2, and otherwise falls
        // back to the superclass; 1191 always yields OPERATION.
        switch (type) {

            case 1004:
                if (statementReturnType == 2) {
                    return ResultMetaData.newSingleColumnMetaData("COMMANDS");
                }
                break;
            case 1191:
                return ResultMetaData.newSingleColumnMetaData("OPERATION");
            default:
                break;
        }
        return super.getResultMetaData();

    }

    /** Iterates through active events in 'collection' and in the event triggers of its base table
     * and adds them to the 'navigator' as response
     * @param all - whether each row also carries the owning object's type and name*/
    private void processCollectionEvents(RowSetNavigatorClient navigator, Collection collection, boolean all) {
        for (ActiveEvent event : collection.getEvents()) {
            addActiveEvent(collection.getObjectName(), event, navigator, all);
        }
        // The base table's trigger list may be null, and only EventTriggerDefSQL entries
        // contribute events.
        if (collection.getBaseTable().triggerList != null)
            for (TriggerDef triggerDef : collection.getBaseTable().triggerList) {
                processEventTriggerEvents(navigator, triggerDef, all);
            }
    }

    /** Iterates through active events in 'actor' and adds them to the 'navigator' as response
     * @param all - whether each row also carries the owning object's type and name*/
    private void processActorEvents(RowSetNavigatorClient navigator, Actor actor, boolean all) {
        for (ActiveEvent event : actor.getEvents()) {
            addActiveEvent(actor.getObjectName(), event, navigator, all);
        }
    }

    /** Iterates through active events in 'triggerDef' and adds them to the 'navigator' as response
     * @param all - whether each row also carries the owning object's type and name*/
    private void processEventTriggerEvents(RowSetNavigatorClient navigator,TriggerDef triggerDef, boolean all) {
        if (triggerDef instanceof EventTriggerDefSQL) {
            for (ActiveEvent event : ((EventTriggerDefSQL)triggerDef).getEvents()) {
                addActiveEvent(triggerDef.getObjectName(), event, navigator, all);
            }
        }
    }

    /** Iterates through active events in the routines of 'rplScript' and adds them to the 'navigator' as response
     * @param all - whether each row also carries the owning object's type and name*/
    private void processFunctionEvents(RowSetNavigatorClient navigator, RoutineSchema rplScript, boolean all) {
        if (rplScript.routines != null) {
            for (RplScript rpl : rplScript.routines) {
                for (ActiveEvent event : rpl.getEvents()) {
                    addActiveEvent(rpl.getObjectName(), event, navigator, all);
                }
            }
        }
    }

    @Override
    public boolean isAutoCommitStatement() {
         // Type 3312 never auto-commits; every other type follows isTransactionStatement.
         return type == 3312
             ? false : isTransactionStatement;
    }

    @Override
    public String describe(Session session){
        return sql;
    }

    @Override
    public Map<String,Object> describeJson(Session session){
        Map<String,Object> result = new LinkedHashMap<String,Object>();
        result.put("sql", sql);
        return result;
    }

    /**
     * Adds eight columns when all is set (object type and name first), otherwise six. A null
     * selector or trigger is shown as "-".
     */
    private void addActiveEvent(NameManager.ObjectName objectName, ActiveEvent activeEvent, RowSetNavigator navigator, boolean all) {
        if (all) {
            navigator.add(new Object[]{SqlUtils.getSchemaObjectType(objectName.type),
                    objectName.name,
                    activeEvent.getEventId(),
                    activeEvent.getType().name(),
                    activeEvent.getEventScope(),
                    activeEvent.getSelector() != null ? activeEvent.getSelector() : "-",
                    activeEvent.getTrigger() != null ? activeEvent.getTrigger() : "-",
                    activeEvent.getEventModel()});
        } else {
            navigator.add(new Object[]{activeEvent.getEventId(),
                    activeEvent.getType().name(),
                    activeEvent.getEventScope(),
                    activeEvent.getSelector() != null ? activeEvent.getSelector() : "-",
                    activeEvent.getTrigger() != null ? activeEvent.getTrigger() : "-",
                    activeEvent.getEventModel()});
        }
    }

}
