package com.alvitra.ds.parser;

import com.alvitra.ds.DataspaceCompleteException;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.core.MemoryModel;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.parser.expression.QuerySpecification;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.parser.statement.StatementCollectionQuery;
import com.alvitra.ds.parser.statement.StatementCommand;
import com.alvitra.ds.parser.statement.StatementDML;
import com.alvitra.ds.parser.statement.StatementDfetch;
import com.alvitra.ds.parser.statement.StatementExpression;
import com.alvitra.ds.parser.statement.StatementRplExec;
import com.alvitra.ds.parser.statement.StatementSession;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.collection.fspace.table.JournalFileTableCollection;
import com.alvitra.ds.schema.collection.fspace.table.LogFileTableCollection;
import com.alvitra.ds.schema.collection.qspace.equeue.EventQueueCollection;
import com.alvitra.ds.schema.collection.qspace.pqueue.ProcessQueueCollection;
import com.alvitra.ds.schema.collection.stream.SourceStreamCollection;
import com.alvitra.ds.schema.collection.tspace.etable.EventTableCollection;
import com.alvitra.ds.schema.collection.tspace.table.SnapshotCollection;
import com.alvitra.ds.schema.event.Actor;
import com.alvitra.ds.schema.job.JobObject;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.schema.server.ServerObject;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.trigger.TriggerDef;
import com.alvitra.ds.types.Type;
import com.alvitra.sef.factory.connection.external.ExternalParserContext;
import org.hsqldb.lib.LongDeque;
import org.hsqldb.lib.OrderedHashSet;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Compiles one statement typed in a session or sent by the engine: queries and data changes,
 * definitions, transaction control, SET commands, the engine's commands on collections, servers,
 * jobs, triggers and actors, and RPL statements, which run as an anonymous block.
 *
 * <pre>
 * ParserCommand parser = new ParserCommand(session, new Scanner(sql));
 * Statement     cs     = parser.compileStatement(0);
 * </pre>
 */
public class ParserCommand extends ParserDDL {

    public ParserCommand(Session session, Scanner scanner) {
        super(session, scanner);
    }

    /** Returns the session's variables, the outer range of statements typed in a session. */
    private RangeVariable[] getSessionRanges() {

        RangeVariable[] ranges = session.sessionContext.sessionVariablesRange;

        return ranges == null ? RangeVariable.emptyArray
                              : ranges;
    }

    /**
     * Compiles the statement of the text. Semicolons after it are skipped; anything else after
     * it is an error.
     *
     * @param props the result properties asked for a query
     */
    public Statement compileStatement(int props) {

        if (token.tokenType == Tokens.X_STARTPARSE) {
            read();
        }

        while (token.tokenType == Tokens.SEMICOLON) {
            read();
        }

        compileContext.reset();

        parsePosition = scanner.getPosition();

        Statement cs;

        try {
            cs = compilePart(props);
        } catch (DataspaceCompleteException e) {
            throw e;
        } catch (DataspaceException e) {
            if (isCompleteMode() && getCompletions().size() > 0) {
                throw new DataspaceCompleteException();
            }

            throw e;
        }

        while (token.tokenType == Tokens.SEMICOLON) {
            read();
        }

        if (token.tokenType != Tokens.X_ENDPARSE) {
            throw unexpectedToken();
        }

        if (cs.getSQL() == null) {
            cs.setSQL(getLastPart());
        }

        return cs;
    }

    /** Compiles the statement at the current token. */
    private Statement compilePart(int props) {

        RangeVariable[] ranges = getSessionRanges();

        switch (token.tokenType) {

            case Tokens.SELECT :
            case Tokens.WITH :
            case Tokens.TABLE :
            case Tokens.OPENBRACKET :
                return compileCursorSpecification(props, false, ranges);

            case Tokens.INSERT :
                return compileInsertStatement(ranges);

            case Tokens.UPDATE :
                return compileUpdateStatement(ranges);

            case Tokens.DELETE :
                return compileDeleteStatement(ranges);

            case Tokens.MERGE :
                return compileMergeStatement(ranges);

            case Tokens.TRUNCATE :
                return compileTruncateStatement();

            case Tokens.CALL :
                return compileCallStatement(ranges, false);

            case Tokens.DFETCH :
                return compileDfetch();

            case Tokens.CREATE :
                return compileCreate();

            case Tokens.ALTER :
                if (isWord(peekNext().token, "SESSION")) {
                    return compileAlterSession();
                }

                return compileAlter();

            case Tokens.DROP :
                return compileDrop();

            case Tokens.DEFINE :
                read();
                readThis(Tokens.KGRAPH);

                return compileDefineKGraphDefinition();

            case Tokens.REDEFINE :
                read();
                readThis(Tokens.KGRAPH);

                return compileRedefineKGraphDefinition();

            case Tokens.COMMIT :
                return compileCommit();

            case Tokens.ROLLBACK :
                return compileRollback();

            case Tokens.SAVEPOINT :
                read();

                return new StatementSession(63, new Object[] {
                    readWord()
                });

            case Tokens.RELEASE :
                read();
                readIfThis(Tokens.SAVEPOINT);

                return new StatementSession(57, new Object[] {
                    readWord()
                });

            case Tokens.START :
                return compileStart();

            case Tokens.STOP :
                return compileStop();

            case Tokens.SUSPEND :
            case Tokens.RESUME :
                return compileSuspendResume();

            case Tokens.ENABLE :
            case Tokens.DISABLE :
                return compileEnableDisable();

            case Tokens.SET :
                return compileSet();

            case Tokens.CHECKPOINT :
                return compileCheckpoint();

            case Tokens.SCRIPT : {
                read();

                String file = null;

                if (token.tokenType == Tokens.X_VALUE) {
                    file = readQuotedString();
                }

                return new StatementCommand(1004, new Object[] {
                    file
                });
            }
            case Tokens.EXPLAIN :
                return compileExplain(props);

            case Tokens.LIST :
                return compileList();

            case Tokens.DESCRIBE :
                return compileDescribe();

            default :
                return compileRplStatement();
        }
    }

    /** Returns true when the token is the given word, not quoted. */
    private static boolean isWord(Token token, String word) {
        return !token.isDelimitedIdentifier && token.tokenType != Tokens.X_VALUE
               && word.equalsIgnoreCase(token.tokenString);
    }

    // ----------------------------------------------------------------------------------------
    // transaction control

    /** Compiles COMMIT [WORK] [AND [NO] CHAIN]. */
    private Statement compileCommit() {

        readThis(Tokens.COMMIT);
        readIfThis(Tokens.WORK);

        return new StatementSession(11, new Object[] {
            Boolean.valueOf(readChain())
        });
    }

    /** Compiles ROLLBACK [WORK] [AND [NO] CHAIN] or ROLLBACK [WORK] TO SAVEPOINT name. */
    private Statement compileRollback() {

        readThis(Tokens.ROLLBACK);
        readIfThis(Tokens.WORK);

        if (readIfThis(Tokens.TO)) {
            readThis(Tokens.SAVEPOINT);

            return new StatementSession(1067, new Object[] {
                readWord()
            });
        }

        return new StatementSession(62, new Object[] {
            Boolean.valueOf(readChain())
        });
    }

    private boolean readChain() {

        if (!readIfThis(Tokens.AND)) {
            return false;
        }

        boolean chain = !readIfThis(Tokens.NO);

        readThis(Tokens.CHAIN);

        return chain;
    }

    // ----------------------------------------------------------------------------------------
    // commands on collections, servers, jobs and dataspaces

    /**
     * Reads an optional kind of object (a sequence of words such as EVENT QUEUE or JOURNAL FILE
     * TABLE) and the name of the object, and returns the object: a collection, a server, a job
     * or a snapshot.
     */
    private SchemaObject readCommandTarget() {

        int kind = -1;

        while (true) {
            switch (token.tokenType) {

                case Tokens.SERVER :
                    read();

                    kind = SchemaObject.SERVER;

                    continue;

                case Tokens.JOB :
                    read();

                    kind = SchemaObject.JOB;

                    continue;

                case Tokens.EVENT :
                case Tokens.PROCESS :
                case Tokens.SOURCE :
                case Tokens.JOURNAL :
                case Tokens.LOG :
                case Tokens.FILE :
                case Tokens.SNAPSHOT :
                case Tokens.QUEUE :
                case Tokens.TABLE :
                case Tokens.COLLECTION :
                    if (peekNext().token.tokenType == Tokens.X_ENDPARSE) {
                        break;
                    }

                    read();

                    kind = SchemaObject.COLLECTION;

                    continue;

                default :
                    if (isWord("STREAM")) {
                        read();

                        kind = SchemaObject.COLLECTION;

                        continue;
                    }
            }

            break;
        }

        if (kind != -1) {
            return readSchemaObjectName(kind);
        }

        int          position = getPosition();
        SchemaObject object   = readSchemaObjectNameOrNull(SchemaObject.COLLECTION);

        if (object == null) {
            rewind(position);

            object = readSchemaObjectNameOrNull(SchemaObject.SERVER);
        }

        if (object == null) {
            rewind(position);

            object = readSchemaObjectName(SchemaObject.JOB);
        }

        return object;
    }

    /** Returns the array of one write lock name, for a command that changes the object. */
    private static NameManager.ObjectName[] writeNames(SchemaObject object) {
        return new NameManager.ObjectName[] {
            object.getObjectName()
        };
    }

    /**
     * Compiles START TRANSACTION, START TIMER and START of a collection, server, job or snapshot.
     */
    private Statement compileStart() {

        read();

        if (token.tokenType == Tokens.TRANSACTION || token.tokenType == Tokens.TRAN) {
            read();

            return new StatementSession(111, new Object[0]);
        }

        if (token.tokenType == Tokens.TIMER) {
            return compileTimerOperation(3078);
        }

        if (token.tokenType == Tokens.REPLICA) {
            return compileReplicaResumeSuspendStartStopStatement(3231);
        }

        SchemaObject object = readCommandTarget();

        if (object instanceof EventQueueCollection) {
            return new StatementCommand(3012, new Object[] {
                object
            }, null, writeNames(object));
        }

        if (object instanceof SourceStreamCollection) {
            return new StatementCommand(3055, new Object[] {
                object
            }, null, writeNames(object));
        }

        if (object instanceof EventTableCollection) {
            return new StatementCommand(3069, new Object[] {
                object
            }, null, writeNames(object));
        }

        if (object instanceof SnapshotCollection) {
            return new StatementCommand(3253, new Object[] {
                object
            }, null, writeNames(object));
        }

        if (object instanceof JournalFileTableCollection) {
            boolean suspendOnFail = readSuspendOnFail();

            return new StatementCommand(3217, new Object[] {
                object, null, Long.valueOf(-1), null, Boolean.valueOf(suspendOnFail),
                Long.valueOf(0), Long.valueOf(0)
            }, null, writeNames(object));
        }

        if (object instanceof LogFileTableCollection) {
            boolean suspendOnFail = readSuspendOnFail();

            return new StatementCommand(3272, new Object[] {
                object, null, Long.valueOf(-1), null, Boolean.valueOf(suspendOnFail),
                Long.valueOf(0), Long.valueOf(0), null
            }, null, writeNames(object));
        }

        if (object instanceof ServerObject) {
            return new StatementCommand(3165, new Object[] {
                object
            });
        }

        if (object instanceof JobObject) {
            return new StatementCommand(3121, new Object[] {
                object
            });
        }

        throw unexpectedToken();
    }

    /** Reads the optional SUSPEND ON FAIL of a start; returns whether it was given. */
    private boolean readSuspendOnFail() {

        if (token.tokenType != Tokens.SUSPEND) {
            return false;
        }

        read();
        readThis(Tokens.ON);
        readThis(Tokens.FAIL);

        return true;
    }

    /** Compiles STOP TIMER, STOP REPLICA and STOP of a collection, server, job or snapshot. */
    private Statement compileStop() {

        read();

        if (token.tokenType == Tokens.TIMER) {
            return compileTimerOperation(3079);
        }

        if (token.tokenType == Tokens.REPLICA) {
            return compileReplicaResumeSuspendStartStopStatement(3232);
        }

        SchemaObject object = readCommandTarget();
        int          type;

        if (object instanceof EventQueueCollection) {
            type = 3013;
        } else if (object instanceof SourceStreamCollection) {
            type = 3056;
        } else if (object instanceof EventTableCollection) {
            type = 3070;
        } else if (object instanceof SnapshotCollection) {
            type = 3254;
        } else if (object instanceof JournalFileTableCollection) {
            type = 3218;
        } else if (object instanceof LogFileTableCollection) {
            type = 3273;
        } else if (object instanceof ServerObject) {
            return new StatementCommand(3166, new Object[] {
                object
            });
        } else if (object instanceof JobObject) {
            return new StatementCommand(3122, new Object[] {
                object
            });
        } else {
            throw unexpectedToken();
        }

        return new StatementCommand(type, new Object[] {
            object
        }, null, writeNames(object));
    }

    /**
     * Compiles SUSPEND and RESUME of a timer, a replica, a process queue, a source stream or a
     * journal or log file table.
     */
    private Statement compileSuspendResume() {

        boolean suspend = token.tokenType == Tokens.SUSPEND;

        read();

        if (token.tokenType == Tokens.TIMER) {
            return compileTimerOperation(suspend ? 3075
                                                 : 3076);
        }

        if (token.tokenType == Tokens.REPLICA) {
            return compileReplicaResumeSuspendStartStopStatement(suspend ? 3229
                                                                         : 3230);
        }

        SchemaObject object = readCommandTarget();
        int          type;

        if (object instanceof ProcessQueueCollection) {
            type = suspend ? 3010
                           : 3011;
        } else if (object instanceof SourceStreamCollection) {
            type = suspend ? 3057
                           : 3058;
        } else if (!suspend && object instanceof JournalFileTableCollection) {
            type = 3219;
        } else if (!suspend && object instanceof LogFileTableCollection) {
            type = 3274;
        } else {
            throw unexpectedToken();
        }

        return new StatementCommand(type, new Object[] {
            object
        }, null, writeNames(object));
    }

    /** Compiles ENABLE or DISABLE of a trigger or an actor. */
    private Statement compileEnableDisable() {

        boolean enable = token.tokenType == Tokens.ENABLE;

        read();

        boolean actor = false;

        if (token.tokenType == Tokens.ACTOR) {
            read();

            actor = true;
        } else {
            if (token.tokenType == Tokens.EVENT || token.tokenType == Tokens.WINDOW
                    || token.tokenType == Tokens.REPLICATION) {
                read();

                if (isWord("VALIDATE") || isWord("MODIFY")) {
                    read();
                }
            }

            readThis(Tokens.TRIGGER);
        }

        if (actor) {
            completeSchemaObject(null, Integer.valueOf(SchemaObject.ACTOR));

            Actor object = (Actor) readSchemaObjectName(SchemaObject.ACTOR);

            return new StatementCommand(enable ? 3159
                                               : 3160, new Object[] {
                object
            });
        }

        completeSchemaObject(null, Integer.valueOf(SchemaObject.TRIGGER));

        TriggerDef trigger = (TriggerDef) readSchemaObjectName(SchemaObject.TRIGGER);

        return new StatementCommand(enable ? 3050
                                           : 3051, new Object[] {
            trigger
        });
    }

    /** Compiles ALTER SESSION id {RESET ALL | RESET RESULT SETS | RESET TABLE DATA | RELEASE | CLOSE}. */
    private Statement compileAlterSession() {

        readThis(Tokens.ALTER);
        read();

        long id     = readLong();
        int  action;

        if (readIfThis(Tokens.RESET)) {
            if (readIfThis(Tokens.ALL)) {
                action = Tokens.ALL;
            } else if (readIfThis(Tokens.RESULT)) {
                readIfThis(Tokens.SETS);

                action = Tokens.RESULT;
            } else {
                readThis(Tokens.TABLE);
                readIfThis(Tokens.DATA);

                action = Tokens.TABLE;
            }
        } else if (readIfThis(Tokens.RELEASE)) {
            action = Tokens.RELEASE;
        } else {
            readThis(Tokens.CLOSE);

            action = Tokens.CLOSE;
        }

        return new StatementCommand(1005, new Object[] {
            Long.valueOf(id), Integer.valueOf(action)
        });
    }

    /** Compiles CHECKPOINT [DEFRAG]. */
    private Statement compileCheckpoint() {

        readThis(Tokens.CHECKPOINT);

        boolean defrag = readIfThis(Tokens.DEFRAG);

        return store.checkpointManager.getCheckpointStatement(defrag, false, 0, null);
    }

    /** Compiles EXPLAIN [PLAN FOR | JSON] statement. */
    private Statement compileExplain(int props) {

        readThis(Tokens.EXPLAIN);

        boolean isJson = false;

        if (readIfThis(Tokens.PLAN)) {
            readThis(Tokens.FOR);
        } else if (isWord("JSON")) {
            read();

            isJson = true;
        }

        int       start     = getPosition();
        Statement statement = compilePart(props);

        statement.setSQL(getLastPart(start));

        return new StatementCommand(1191, new Object[] {
            Boolean.valueOf(isJson), statement
        });
    }

    /** Compiles LIST USERS, LIST GROUPS, LIST TIMERS and LIST JOBS. */
    private Statement compileList() {

        readThis(Tokens.LIST);

        completeSimpleTree("users", "groups", "timers", "jobs");

        if (isWord("USERS")) {
            read();

            return new StatementCommand(3048, new Object[0]);
        }

        if (isWord("GROUPS")) {
            read();

            return new StatementCommand(3049, new Object[0]);
        }

        if (isWord("TIMERS")) {
            read();

            return new StatementCommand(3074, new Object[] {
                readInDataspace()
            });
        }

        if (isWord("JOBS")) {
            read();

            return new StatementCommand(3119, new Object[] {
                readInDataspace()
            });
        }

        throw unexpectedToken();
    }

    // ----------------------------------------------------------------------------------------
    // DESCRIBE

    /**
     * Compiles DESCRIBE of a collection, trigger, actor, function, timer, server, job, type,
     * sequence, dataspace or knowledge graph, with the part to describe:
     * <pre>
     * DESCRIBE [COLLECTION] name [COLUMNS | INDEXES | TRIGGERS | STORAGE | DDL
     *                             | METADATA [XML | JSON] | SIZE | VALUES | KEY_SET]
     * DESCRIBE [EVENT | WINDOW | REPLICATION] TRIGGER name [part] [WITHOUT COMMENTS | JAVADOC]
     * DESCRIBE ACTOR name [part] [WITHOUT COMMENTS | JAVADOC]
     * DESCRIBE FUNCTION name [part] [WITHOUT COMMENTS | JAVADOC]
     * DESCRIBE TIMER | SERVER | JOB | TYPE | SEQUENCE | KGRAPH name
     * DESCRIBE DATASPACE [name]
     * </pre>
     */
    private Statement compileDescribe() {

        readThis(Tokens.DESCRIBE);

        completeSimpleTree("collection", "trigger", "actor", "function", "timer", "server", "job",
                           "type", "sequence", "dataspace", "kgraph");

        switch (token.tokenType) {

            case Tokens.EVENT :
            case Tokens.WINDOW :
            case Tokens.REPLICATION :
            case Tokens.TRIGGER : {
                if (token.tokenType != Tokens.TRIGGER) {
                    read();

                    if (isWord("VALIDATE") || isWord("MODIFY")) {
                        read();
                    }
                }

                readThis(Tokens.TRIGGER);
                completeSchemaObject(null, Integer.valueOf(SchemaObject.TRIGGER));

                SchemaObject trigger = readSchemaObjectName(SchemaObject.TRIGGER);

                return compileDescribeBody(3052, trigger, null);
            }
            case Tokens.ACTOR : {
                read();
                completeSchemaObject(null, Integer.valueOf(SchemaObject.ACTOR));

                SchemaObject actor = readSchemaObjectName(SchemaObject.ACTOR);

                return compileDescribeBody(3158, actor, null);
            }
            case Tokens.FUNCTION : {
                read();
                completeSchemaObject(null, Integer.valueOf(SchemaObject.FUNCTION));

                String[]     name     = readQualifiedName();
                SchemaObject function = findSchemaObject(name[1], name[0],
                    SchemaObject.FUNCTION);

                return compileDescribeBody(3095, function, name[1]);
            }
            case Tokens.TIMER :
                read();

                return new StatementCollectionQuery(3073, new Object[] {
                    readSchemaObjectName(SchemaObject.TIMER)
                });

            case Tokens.SERVER :
                read();

                return new StatementCollectionQuery(3110, new Object[] {
                    readSchemaObjectName(SchemaObject.SERVER)
                });

            case Tokens.JOB :
                read();

                return new StatementCollectionQuery(3120, new Object[] {
                    readSchemaObjectName(SchemaObject.JOB)
                });

            case Tokens.TYPE : {
                read();

                String[] name = readQualifiedName();
                Type     type = store.schemaManager.getDomainOrDistinctType(name[1],
                    name[0] == null ? session.getCurrentDataspaceName().name
                                    : name[0], true);

                return new StatementCollectionQuery(3084, new Object[] {
                    type
                });
            }
            case Tokens.SEQUENCE :
                read();

                return new StatementCollectionQuery(3313, new Object[] {
                    readSchemaObjectName(SchemaObject.SEQUENCE)
                });

            case Tokens.KGRAPH :
                read();

                return new StatementCollectionQuery(3339, new Object[] {
                    readSchemaObjectName(SchemaObject.KGRAPH_INSTANCE)
                });

            case Tokens.DATASPACE :
            case Tokens.SCHEMA : {
                read();

                NameManager.ObjectName name = token.tokenType == Tokens.X_ENDPARSE
                                              || token.tokenType == Tokens.SEMICOLON
                                              ? session.getCurrentDataspaceName()
                                              : readSchemaName();

                return new StatementCollectionQuery(3193, new Object[] {
                    name
                });
            }
            case Tokens.COLLECTION :
            case Tokens.TABLE :
            case Tokens.MAP :
            case Tokens.QUEUE :
                read();
                break;

            default :
                break;
        }

        completeCollection();

        Collection collection = (Collection) readSchemaObjectName(SchemaObject.COLLECTION);

        if (isWord("SIZE") || isWord("VALUES") || isWord("KEY_SET")) {
            String option = token.tokenString.toUpperCase();

            read();

            return new StatementCollectionQuery(3002, new Object[] {
                collection, option
            }, collection.getObjectName(), null);
        }

        int describeType = 1035;
        int metaType     = Tokens.DEFAULT;

        switch (token.tokenType) {

            case Tokens.COLUMNS :
            case Tokens.INDEXES :
            case Tokens.TRIGGERS :
            case Tokens.STORAGE :
            case Tokens.DDL :
                describeType = token.tokenType;

                read();
                break;

            case Tokens.METADATA :
                describeType = token.tokenType;

                read();

                if (token.tokenType == Tokens.XML || token.tokenType == Tokens.JSON) {
                    metaType = token.tokenType;

                    read();
                }
                break;

            default :
        }

        return new StatementCollectionQuery(3009, new Object[] {
            collection, Integer.valueOf(describeType), null, Integer.valueOf(metaType)
        }, collection.getObjectName(), null);
    }

    /**
     * Reads the part of the text of a trigger, actor or function to describe, and whether to
     * leave out the comments (WITHOUT COMMENTS) or only the Javadoc (WITHOUT JAVADOC).
     */
    private Statement compileDescribeBody(int type, SchemaObject object, String name) {

        int what = type == 3095 ? -1
                                : Tokens.DEFINITION;

        switch (token.tokenType) {

            case Tokens.DEFINITION :
            case Tokens.BODY :
            case Tokens.JAVADOC :
            case Tokens.EVENTS :
            case Tokens.PROPERTIES :
            case Tokens.SIGNATURE :
            case Tokens.HELP :
            case Tokens.PARAMETERS :
            case Tokens.STATE :
                what = token.tokenType;

                read();
                break;

            default :
        }

        boolean stripComments = false;
        boolean stripJavadoc  = false;

        if (readIfThis(Tokens.WITHOUT)) {
            if (readIfThis(Tokens.JAVADOC)) {
                stripJavadoc = true;
            } else {
                if (!isWord("COMMENTS")) {
                    throw unexpectedToken();
                }

                read();

                stripComments = true;
            }
        }

        if (type == 3095) {
            return new StatementCollectionQuery(type, new Object[] {
                object, name, Integer.valueOf(what), Boolean.valueOf(stripComments),
                Boolean.valueOf(stripJavadoc)
            });
        }

        return new StatementCollectionQuery(type, new Object[] {
            object, Integer.valueOf(what), Boolean.valueOf(stripComments),
            Boolean.valueOf(stripJavadoc)
        });
    }

    /** Reads an optional IN dataspace and returns its name, or the current dataspace's. */
    private NameManager.ObjectName readInDataspace() {

        if (readIfThis(Tokens.IN)) {
            return readSchemaName();
        }

        return session.getCurrentDataspaceName();
    }

    // ----------------------------------------------------------------------------------------
    // SET

    /**
     * Compiles SET AUTOCOMMIT, SET DATASPACE, SET FILES ..., SET DATABASE ..., SET TABLE ...,
     * SET CCSID, or an assignment to session variables.
     */
    private Statement compileSet() {

        int position = getPosition();

        read();

        switch (token.tokenType) {

            case Tokens.AUTOCOMMIT :
                read();

                return new StatementSession(1064, new Object[] {
                    Boolean.valueOf(readOnOff())
                });

            case Tokens.DATASPACE :
            case Tokens.SCHEMA : {
                read();

                NameManager.ObjectName name = readSchemaName();

                return new StatementSession(74, new Object[] {
                    name
                });
            }
            case Tokens.FILES :
                read();

                return compileSetFiles();

            case Tokens.DATABASE :
                read();

                return compileSetDatabase();

            case Tokens.TABLE :
                read();

                return compileSetTable();

            default :
                if (isWord("CCSID")) {
                    read();

                    return new StatementCommand(3283, new Object[] {
                        readQuotedString()
                    });
                }
        }

        rewind(position);

        Statement cs = compileSetStatement(getSessionRanges());

        if (cs == null) {
            throw unexpectedToken();
        }

        return cs;
    }

    /** Reads TRUE, FALSE, ON or OFF. */
    private boolean readOnOff() {

        if (readIfThis(Tokens.ON) || readIfThis(Tokens.TRUE)) {
            return true;
        }

        if (isWord("OFF")) {
            read();

            return false;
        }

        readThis(Tokens.FALSE);

        return false;
    }

    private Statement setting(int type, Object value) {
        return new StatementCommand(type, new Object[] {
            value
        });
    }

    /** Compiles the settings of the files of the store, after SET FILES. */
    private Statement compileSetFiles() {

        switch (token.tokenType) {

            case Tokens.BACKUP :
                read();
                readThis(Tokens.INCREMENT);

                return setting(1011, Boolean.valueOf(readOnOff()));

            case Tokens.CACHE :
                read();

                if (readIfThis(Tokens.ROWS)) {
                    return setting(1012, Integer.valueOf(readInteger()));
                }

                readThis(Tokens.SIZE);

                return setting(1013, Integer.valueOf(readInteger()));

            case Tokens.DEFRAG :
                read();

                return setting(1014, Integer.valueOf(readInteger()));

            case Tokens.EVENT :
                read();
                readThis(Tokens.LOG);

                return setting(1015, Integer.valueOf(readInteger()));

            case Tokens.LOB :
                read();
                readThis(Tokens.SCALE);

                return setting(1016, Integer.valueOf(readInteger()));

            case Tokens.LOG :
                read();

                if (readIfThis(Tokens.SIZE)) {
                    return setting(1019, Integer.valueOf(readInteger()));
                }

                return setting(1018, Boolean.valueOf(readOnOff()));

            case Tokens.NIO :
                read();

                if (readIfThis(Tokens.SIZE)) {
                    return setting(1020, Integer.valueOf(readInteger()));
                }

                return setting(1020, Boolean.valueOf(readOnOff()));

            case Tokens.SCALE :
                read();

                return setting(1023, Integer.valueOf(readInteger()));

            case Tokens.SCRIPT :
                read();
                readThis(Tokens.FORMAT);

                return setting(1024, readWord().toUpperCase());

            case Tokens.WRITE :
                read();
                readThis(Tokens.DELAY);

                int delay;

                if (token.tokenType == Tokens.TRUE || token.tokenType == Tokens.FALSE) {
                    delay = readBoolean() ? 500
                                          : 0;
                } else {
                    delay = readInteger();

                    if (!readIfThis(Tokens.MILLIS)) {
                        delay = delay * 1000;
                    }
                }

                return setting(1026, Integer.valueOf(delay));

            default :
                throw unexpectedToken();
        }
    }

    /** Compiles the settings of the store, after SET DATABASE. */
    private Statement compileSetDatabase() {

        switch (token.tokenType) {

            case Tokens.DEFAULT :
                read();

                if (token.tokenType == Tokens.DATASPACE || token.tokenType == Tokens.SCHEMA) {
                    read();

                    return setting(1027, readSchemaName());
                }

                if (token.tokenType == Tokens.MEMORY) {
                    read();
                    readThis(Tokens.MODEL);

                    return setting(1028, readEnum(MemoryModel.class));
                }

                readThis(Tokens.ISOLATION);
                readThis(Tokens.LEVEL);

                if (readIfThis(Tokens.SERIALIZABLE)) {
                    return setting(1040, Integer.valueOf(8));
                }

                readThis(Tokens.READ);
                readThis(Tokens.COMMITTED);

                return setting(1040, Integer.valueOf(2));

            case Tokens.GC :
                read();

                return setting(1029, Integer.valueOf(readInteger()));

            case Tokens.RESULT :
                read();
                readThis(Tokens.MEMORY);
                readThis(Tokens.ROWS);

                return setting(1033, Integer.valueOf(readInteger()));

            case Tokens.COLLATION :
                read();

                return setting(1034, readWord());

            case Tokens.REFERENTIAL :
                read();
                readThis(Tokens.INTEGRITY);

                return setting(1036, Boolean.valueOf(readOnOff()));

            case Tokens.TRANSACTION :
                read();
                readThis(Tokens.CONTROL);

                int mode;

                if (isWord("LOCKS")) {
                    mode = 0;
                } else if (isWord("MVLOCKS")) {
                    mode = 1;
                } else if (isWord("MVCC")) {
                    mode = 2;
                } else {
                    throw unexpectedToken();
                }

                read();

                return setting(1039, Integer.valueOf(mode));

            case Tokens.TEXT :
                read();
                readThis(Tokens.TABLE);
                readThis(Tokens.DEFAULTS);

                return setting(1041, Boolean.valueOf(readOnOff()));

            default :
                throw unexpectedToken();
        }
    }

    /**
     * Compiles the settings of a table, after SET TABLE: name READ ONLY | READ WRITE, SOURCE
     * HEADER 'text', TYPE MEMORY | CACHED, INDEX 'roots', CLUSTERED ON (columns).
     */
    private Statement compileSetTable() {

        Table table = readTableName();

        NameManager.ObjectName[] names = new NameManager.ObjectName[] {
            table.getObjectName()
        };

        if (readIfThis(Tokens.READ)) {
            boolean readOnly = readIfThis(Tokens.ONLY);

            if (!readOnly) {
                readThis(Tokens.WRITE);
            }

            return new StatementCommand(1194, new Object[] {
                table, Boolean.valueOf(readOnly)
            }, null, names);
        }

        if (readIfThis(Tokens.SOURCE)) {
            readThis(Tokens.HEADER);

            String header = token.tokenType == Tokens.X_VALUE ? readQuotedString()
                                                              : readWord();

            return new StatementCommand(1196, new Object[] {
                table.getObjectName(), header
            }, null, names);
        }

        if (readIfThis(Tokens.TYPE)) {
            int type;

            if (readIfThis(Tokens.CACHED)) {
                type = 6;
            } else {
                readThis(Tokens.MEMORY);

                type = 4;
            }

            return new StatementCommand(1197, new Object[] {
                table.getObjectName(), Integer.valueOf(type)
            }, null, names);
        }

        if (readIfThis(Tokens.INDEX)) {
            return new StatementCommand(1193, new Object[] {
                table.getObjectName(), readQuotedString()
            }, null, names);
        }

        if (readIfThis(Tokens.CLUSTERED)) {
            readThis(Tokens.ON);
            readThis(Tokens.OPENBRACKET);

            OrderedHashSet set = new OrderedHashSet();

            readColumnNameList(set, null, false);

            return new StatementCommand(1198, new Object[] {
                table.getObjectName(), table.getColumnIndexes(set)
            }, null, names);
        }

        throw unexpectedToken();
    }

    // ----------------------------------------------------------------------------------------
    // DFETCH

    /**
     * Compiles DFETCH columns FROM table [WHERE condition] [ORDER BY ...]
     * [(DELETE ROW | UPDATE SET assignments)] [WAIT n unit]: fetches the first row that the
     * condition selects, waiting for one when there is none, and deletes or updates it.
     */
    private Statement compileDfetch() {

        int start = getPosition();

        QuerySpecification select = new QuerySpecification(compileContext);

        XreadSelect(select, Tokens.DFETCH);

        readThis(Tokens.FROM);

        RangeVariable range = readTableRangeVariable();

        select.addRangeVariable(range);

        if (readIfThis(Tokens.WHERE)) {
            select.addQueryCondition(XreadBooleanValueExpression());
        }

        if (token.tokenType == Tokens.ORDER) {
            read();
            readThis(Tokens.BY);
            readOrderByList(select);
        }

        select.setLimitExpressions(new com.alvitra.ds.parser.expression.ExpressionValue(
            Integer.valueOf(0), Type.SQL_INTEGER), new com.alvitra.ds.parser.expression
                .ExpressionValue(Integer.valueOf(1), Type.SQL_INTEGER));

        boolean     deleteRow = false;
        Expression[] targets  = null;
        int[]        columnMap = null;
        Expression[] values   = null;

        if (readIfThis(Tokens.OPENBRACKET)) {
            if (readIfThis(Tokens.DELETE)) {
                readThis(Tokens.ROW);

                deleteRow = true;
            } else {
                if (readIfThis(Tokens.UPDATE)) {
                    readIfThis(Tokens.ROW);
                }

                readThis(Tokens.SET);

                OrderedHashSet targetSet = new OrderedHashSet();
                LongDeque      indexes   = new LongDeque();
                org.hsqldb.lib.HsqlArrayList exprList = new org.hsqldb.lib.HsqlArrayList();

                readSetClauseList(new RangeVariable[] {
                    range
                }, targetSet, indexes, exprList, false);

                columnMap = new int[indexes.size()];

                indexes.toArray(columnMap);

                targets = new Expression[targetSet.size()];

                targetSet.toArray(targets);

                values = new Expression[exprList.size()];

                exprList.toArray(values);
            }

            readThis(Tokens.CLOSEBRACKET);
        }

        long     timeout = -1;
        TimeUnit unit    = TimeUnit.MILLISECONDS;

        if (readIfThis(Tokens.WAIT)) {
            timeout = readLong();
            unit    = readTimeUnit(TimeUnit.MILLISECONDS);
        }

        select.setReturningResult();
        select.resolve(session, getSessionRanges(), null);

        StatementDfetch cs = new StatementDfetch(session, select, compileContext, deleteRow);

        cs.setTimeout(timeout, unit);

        if (targets != null) {
            RangeVariable[] rangeVars = new RangeVariable[] {
                range
            };

            for (int i = 0; i < targets.length; i++) {
                resolveOuterReferencesAndTypes(rangeVars, targets[i]);
            }

            resolveUpdateExpressions(range.rangeTable, rangeVars, columnMap, values,
                                     getSessionRanges());

            Set<String> added = new HashSet<>();

            for (int i = 0; i < columnMap.length; i++) {
                added.add(range.rangeTable.getColumn(columnMap[i]).getNameString());
            }

            boolean[] checkColumns = new boolean[range.rangeTable.getColumnCount()];

            for (int i = 0; i < columnMap.length; i++) {
                checkColumns[columnMap[i]] = true;
            }

            cs.setAddedColumns(added);
            cs.setUpdateRowStatement(new StatementDML(session, targets, range.rangeTable,
                    rangeVars, columnMap, values, checkColumns, compileContext));
        }

        cs.setSQL(getLastPart(start));

        return cs;
    }

    // ----------------------------------------------------------------------------------------
    // RPL statements typed in a session

    /**
     * Compiles an RPL statement typed in a session. Statements that need no block (PRINT,
     * RAISE, timer, queue and replica commands, EXEC, FIND, READ and TAKE, declarations of
     * session variables and calls) are compiled on their own against the session's variables;
     * control statements run as an anonymous block.
     */
    private Statement compileRplStatement() {

        RangeVariable[] ranges = getSessionRanges();

        switch (token.tokenType) {

            case Tokens.PRINT :
                return compilePrint(null, null);

            case Tokens.RAISE :
                return compileRaise(ranges);

            case Tokens.ENQUEUE :
            case Tokens.DEQUEUE :
                return compileQueueOperations();

            case Tokens.RESET :
                read();

                return compileTimerOperation(3077);

            case Tokens.CANCEL :
                read();

                return compileTimerOperation(3081);

            case Tokens.BIND :
                return compileBindEventProducer();

            case Tokens.SEARCH :
                return compileFind();

            case Tokens.EXEC :
                read();

                if (token.tokenType == Tokens.IMMEDIATE) {
                    return compileExecImmediate(null, null);
                }

                return compileExecBlock(null, null);

            case Tokens.LINK :
            case Tokens.UNLINK : {
                boolean link = token.tokenType == Tokens.LINK;

                read();

                if (readIfThis(Tokens.FILE)) {
                    return compileFileTableLinkUnlink(link);
                }

                if (readIfThis(Tokens.SNAPSHOT)) {
                    return compileSnapshotLinkUnlink(link);
                }

                throw unexpectedToken("file,snapshot");
            }
            case Tokens.READ :
            case Tokens.TAKE : {
                Expression e = readReadTakeExpression();

                resolveOuterReferencesAndTypes(ranges, e);

                return new StatementExpression(session, compileContext, 58, e);
            }
            case Tokens.KGRAPH :
                return compileKGraphOperation(ranges);

            case Tokens.TRANSIENT :
                read();

                return compileTransientVariable(null, null, true);

            default :
                break;
        }

        if (isControlStatementStart()) {
            return compileSessionBlock();
        }

        Statement cs = compileTypeDefinitionMethodCallOrFunctionUnitCall(null);

        if (cs == null) {
            throw unexpectedToken();
        }

        return cs;
    }

    /** Returns true when the current token starts a statement that only runs in a block. */
    private boolean isControlStatementStart() {

        switch (token.tokenType) {

            case Tokens.BEGIN :
            case Tokens.OPENBRACE :
            case Tokens.WHILE :
            case Tokens.FOR :
            case Tokens.IF :
            case Tokens.CASE :
            case Tokens.REPEAT :
            case Tokens.LOOP :
            case Tokens.SWITCH :
            case Tokens.TRY :
            case Tokens.THROW :
            case Tokens.DECLARE :
                return true;

            default :
                return false;
        }
    }

    /**
     * Compiles the statement at the current token as the body of an anonymous routine over the
     * session's variables, and returns the statement that runs it.
     */
    private Statement compileSessionBlock() {

        NameManager.ObjectName name = store.nameManager.newObjectName("session_block", false,
            SchemaObject.ACTOR);

        name.setSchemaIfNull(session.getCurrentDataspaceName());

        RangeVariable[] ranges = session.sessionContext.sessionVariablesRange;

        if (ranges == null) {
            ranges = new RangeVariable[1];
        }

        RplScript routine = compileRplRoutine(name, ranges);

        return new StatementRplExec(session, routine, Expression.emptyArray, compileContext);
    }

    // ----------------------------------------------------------------------------------------
    // expressions parsed for an external query language

    /**
     * Returns the context in which the parser of an external server's query language has the
     * value expressions within its text parsed by this parser, starting at the position.
     */
    public ExternalParserContext<Expression> createExternalParserContext(int position) {

        return new ExternalParserContext<Expression>() {

            {
                setPosition(position);
            }

            @Override
            public Expression parseExpression() {

                Expression e = XreadValueExpression();

                resolveOuterReferencesAndTypes(getSessionRanges(), e);

                return e;
            }

            @Override
            public int getPosition() {
                return ParserCommand.this.getPosition();
            }

            @Override
            public void setPosition(int pos) {

                scanner.position(pos);
                read();
            }

            @Override
            public Class<?> resolveType(Object parsedExpr) {

                Type type = ((Expression) parsedExpr).getDataType();

                return type == null ? Object.class
                                    : type.getJDBCClass();
            }
        };
    }
}
