/*
 * Turns the tokens of one statement into a compiled Statement. It dispatches on the first token,
 * and then on the words after it, to one compile method per family of commands. Each compile
 * method reads tokens through the inherited helpers (read, readThis, readIfThis, peekNext,
 * rewind). It packs what it read into an Object array, which it hands to a StatementSession,
 * StatementCommand or StatementCollectionQuery together with a numeric statement type; commands
 * that change one object also pass that object's name in the write-name list. A first token that
 * is not a keyword command is tried as a word command and then as an RPL statement, and control
 * statements are wrapped in an anonymous routine over the session's variables. The parser keeps a
 * single scanner position, so code that looks ahead either peeks or saves a position and rewinds
 * to it when the guess fails.
 */
package com.alvitra.ds.parser;

import com.alvitra.ds.DataspaceCompleteException;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.core.MemoryModel;
import com.alvitra.ds.parser.completion.DataspaceFunctionUnitManagerForCompletion;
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
import com.alvitra.ds.persist.TableTypesValidator;
import com.alvitra.ds.persist.fulltext.FullTextQuery;
import com.alvitra.ds.persist.index.Index;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.replication.ReplicationEntityName;
import com.alvitra.ds.replication.ReplicationTarget;
import com.alvitra.ds.rights.UserWrapper;
import com.alvitra.ds.schema.DataspaceSchema;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.AbstractCollection;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.collection.fspace.directory.DirectoryTableCollection;
import com.alvitra.ds.schema.collection.fspace.table.JournalFileTableCollection;
import com.alvitra.ds.schema.collection.fspace.table.LogFileTableCollection;
import com.alvitra.ds.schema.collection.qspace.equeue.EventQueueCollection;
import com.alvitra.ds.schema.collection.qspace.pqueue.ProcessQueueCollection;
import com.alvitra.ds.schema.collection.qspace.pqueue.ProcessState;
import com.alvitra.ds.schema.collection.qspace.queue.BlockingQueueCollection;
import com.alvitra.ds.schema.collection.stream.SourceStreamCollection;
import com.alvitra.ds.schema.collection.tspace.etable.EventTableCollection;
import com.alvitra.ds.schema.collection.tspace.table.SnapshotCollection;
import com.alvitra.ds.schema.collection.tspace.vtable.VirtualTableCollection;
import com.alvitra.ds.schema.event.Actor;
import com.alvitra.ds.schema.job.JobObject;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.schema.procedure.SQLFunctionsMetaData;
import com.alvitra.ds.schema.server.ServerObject;
import com.alvitra.ds.schema.server.ServerRole;
import com.alvitra.ds.schema.table.FileTable;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.trigger.TriggerDef;
import com.alvitra.ds.types.Type;
import com.alvitra.ds.utils.schemaserialization.CommandOptions;
import com.alvitra.lib.file.FileDescriptor;
import com.alvitra.repository.enums.PackageType;
import com.alvitra.sef.factory.connection.external.ExternalParserContext;
import org.hsqldb.lib.LongDeque;
import org.hsqldb.lib.OrderedHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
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

    /**
     * Both arguments go to the superclass. Every method below reads its tokens from this scanner
     * and resolves names and the current dataspace through this session.
     */
    public ParserCommand(Session session, Scanner scanner) {
        super(session, scanner);
    }

    /** Returns the session's variables, the outer range of statements typed in a session. */
    private RangeVariable[] getSessionRanges() {

        // The session may not have a variable range yet, in which case this is null. Returning
        // RangeVariable.emptyArray in that case lets every caller pass the result straight to name
        // resolution without a null check.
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

        // A leading start marker is passed over, so that the dispatch in compilePart sees the
        // first word of the statement itself.
        if (token.tokenType == Tokens.X_STARTPARSE) {
            read();
        }

        // Empty statements before the text are skipped, so ";;SELECT 1" compiles exactly like
        // "SELECT 1".
        while (token.tokenType == Tokens.SEMICOLON) {
            read();
        }

        // Reset before each statement so that parameters and other state gathered while compiling
        // an earlier statement do not carry over into this one.
        compileContext.reset();

        // Marks where the statement text starts. getLastPart uses it below to recover the SQL when
        // the compiled statement did not record its own.
        parsePosition = scanner.getPosition();

        Statement cs;

        // In completion mode, a parse error on an unfinished statement becomes a
        // DataspaceCompleteException whenever candidates for the next word were collected, so the
        // caller can offer completions instead of reporting an error. With no candidates, or
        // outside completion mode, the original error propagates.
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

        // Trailing semicolons are accepted, so "COMMIT;" and "COMMIT;;" both end cleanly. Any
        // other token left over after the statement is reported as unexpected by the check that
        // follows.
        while (token.tokenType == Tokens.SEMICOLON) {
            read();
        }

        if (token.tokenType != Tokens.X_ENDPARSE) {
            throw unexpectedToken();
        }

        // Statements that set their own text, such as EXPLAIN or DFETCH, keep it. All others
        // receive the text read so far through getLastPart.
        if (cs.getSQL() == null) {
            cs.setSQL(getLastPart());
        }

        return cs;
    }

    /** Compiles the statement at the current token. */
    private Statement compilePart(int props) {

        // Looked up once, so that every query and DML branch resolves names with the session's
        // variables as the outer scope.
        RangeVariable[] ranges = getSessionRanges();

        switch (token.tokenType) {

            // Every token that can start a query expression goes to the cursor specification. A
            // leading open bracket counts as a parenthesised query, so "(SELECT 1)" compiles as a
            // query.
            case Tokens.SELECT :
            case Tokens.WITH :
            case Tokens.TABLE :
            case Tokens.VALUES :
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

            // TRUNCATE REPLICA is told apart from a table truncate by peeking at the next token.
            // Only on the replica path is TRUNCATE consumed here; the table path receives the
            // TRUNCATE token itself.
            case Tokens.TRUNCATE :
                if (peekNext().token.tokenType == Tokens.REPLICA) {
                    read();

                    return compileTruncateReplica();
                }

                return compileTruncateStatement();

            case Tokens.CHECK :
                return compileCheck();

            case Tokens.CALL :
                return compileCallStatement(ranges, false);

            case Tokens.DFETCH :
                return compileDfetch();

            case Tokens.CREATE :
                return compileCreate();

            // Three ALTER forms are recognised by peeking at the second word. compileAlterSession
            // and compileAlterUser read ALTER themselves. The PACKAGE form consumes ALTER first,
            // because compilePackageManifest expects to see PACKAGE. Any other ALTER goes to
            // compileAlter.
            case Tokens.ALTER :
                if (isWord(peekNext().token, "SESSION")) {
                    return compileAlterSession();
                }

                if (peekNext().token.tokenType == Tokens.USER) {
                    return compileAlterUser();
                }

                if (isWord(peekNext().token, "PACKAGE")) {
                    read();

                    return compilePackageManifest(3175);
                }

                return compileAlter();

            case Tokens.DROP :
                return compileDrop();

            // DEFINE and REDEFINE are accepted here only before KGRAPH. readThis reports any other
            // word as an error.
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

            // The savepoint name is read as a plain word and becomes the only argument.
            case Tokens.SAVEPOINT :
                read();

                return new StatementSession(63, new Object[] {
                    readWord()
                });

            // SAVEPOINT is optional after RELEASE, so "RELEASE SAVEPOINT s1" and "RELEASE s1"
            // compile to the same statement.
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

            // Without a quoted file name, SCRIPT passes null as its single argument. What a null
            // file means is left to the command.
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

            // A token that is not a keyword command is first tried as a word command such as DUMP,
            // LOAD, KILL or a process verb. compileWordCommand returns null without consuming any
            // token when nothing matches, and only then is the text parsed as RPL.
            default : {
                Statement cs = compileWordCommand();

                if (cs != null) {
                    return cs;
                }

                return compileRplStatement();
            }
        }
    }

    /** Returns true when the token is the given word, not quoted. */
    private static boolean isWord(Token token, String word) {
        // Quoted identifiers and literal values never match, so neither a column named "USERS" in
        // quotes nor the string 'USERS' counts as the word USERS. The comparison of the word
        // itself ignores case.
        return !token.isDelimitedIdentifier && token.tokenType != Tokens.X_VALUE
               && word.equalsIgnoreCase(token.tokenString);
    }

    // ----------------------------------------------------------------------------------------
    // transaction control

    /** Compiles COMMIT [WORK] [AND [NO] CHAIN]. */
    private Statement compileCommit() {

        // WORK is optional. The chain flag read afterwards is the only argument of the commit.
        readThis(Tokens.COMMIT);
        readIfThis(Tokens.WORK);

        return new StatementSession(11, new Object[] {
            Boolean.valueOf(readChain())
        });
    }

    /** Compiles ROLLBACK [WORK] [AND [NO] CHAIN] or ROLLBACK [WORK] TO SAVEPOINT name. */
    private Statement compileRollback() {

        // ROLLBACK and the optional WORK are consumed before the form is decided.
        readThis(Tokens.ROLLBACK);
        readIfThis(Tokens.WORK);

        // TO introduces ROLLBACK TO SAVEPOINT name, where SAVEPOINT is required. Without TO, the
        // plain rollback is built below with its chain flag.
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

    /**
     * Reads the optional AND [NO] CHAIN clause. Without AND the result is false, AND CHAIN gives
     * true and AND NO CHAIN gives false. Once AND has been read, CHAIN is required.
     */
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

        // -1 means that no kind word was read. Kind words only decide how the name is looked up;
        // they never change which name is read.
        int kind = -1;

        // Several kind words may follow one another, as in EVENT QUEUE or JOURNAL FILE TABLE. Each
        // word read sets the kind and the loop continues, so the last word decides: SERVER and JOB
        // set their own kinds, and every collection word sets COLLECTION.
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
                    // A collection word directly before the end of the statement is left in place,
                    // so that the name lookup below reads it as the object's name instead of
                    // failing on a missing name.
                    if (peekNext().token.tokenType == Tokens.X_ENDPARSE) {
                        break;
                    }

                    read();

                    kind = SchemaObject.COLLECTION;

                    continue;

                // STREAM has no token type of its own in this switch, so it is matched as a plain
                // word.
                default :
                    if (isWord("STREAM")) {
                        read();

                        kind = SchemaObject.COLLECTION;

                        continue;
                    }
            }

            break;
        }

        // Once a kind word was read, the name is looked up only as that kind, with the lookup that
        // does not return null.
        if (kind != -1) {
            return readSchemaObjectName(kind);
        }

        // Without a kind, the same name is tried as a collection, then as a server, then as a job.
        // The position is rewound before each retry because a failed lookup has already consumed
        // the name. The job lookup is the one that does not return null, so a name that matches
        // none of the three ends in its error.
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
        // Goes in the last argument of StatementCommand, after a null for the other name list, for
        // the commands here that change a single collection or queue.
        return new NameManager.ObjectName[] {
            object.getObjectName()
        };
    }

    /**
     * Compiles START TRANSACTION, START TIMER and START of a collection, server, job or snapshot.
     */
    private Statement compileStart() {

        // START is consumed. The next token picks the transaction, timer, replica, dataspace or
        // object form.
        read();

        // START TRANSACTION and START TRAN compile to the same session statement, which takes no
        // arguments.
        if (token.tokenType == Tokens.TRANSACTION || token.tokenType == Tokens.TRAN) {
            read();

            return new StatementSession(111, new Object[0]);
        }

        // The token is still TIMER when it is passed on, and the same holds for REPLICA below. The
        // shared timer and replica compilers start reading at that word.
        if (token.tokenType == Tokens.TIMER) {
            return compileTimerOperation(3078);
        }

        if (token.tokenType == Tokens.REPLICA) {
            return compileReplicaResumeSuspendStartStopStatement(3231);
        }

        // START and STOP of a dataspace share one command type. The second argument is TRUE for
        // START and FALSE for STOP.
        if (token.tokenType == Tokens.DATASPACE || token.tokenType == Tokens.SCHEMA) {
            read();

            return new StatementCommand(3305, new Object[] {
                readSchemaName(), Boolean.TRUE
            });
        }

        // The class of the object picks the command. The checks test particular collection classes
        // first and then servers and jobs; an object of any other class is rejected as an
        // unexpected token.
        SchemaObject object = readCommandTarget();

        // Collection commands name the collection in the write-name list. The server and job
        // commands further down pass no name list.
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

        // Journal and log file tables take extra arguments with fixed starting values: null, -1,
        // null, the SUSPEND ON FAIL flag, 0 and 0. The log file form adds one more trailing null.
        if (object instanceof JournalFileTableCollection) {
            boolean suspendOnFail = readSuspendOnFail();

            return new StatementCommand(3217, new Object[] {
                object, null, Long.valueOf(-1), null, Boolean.valueOf(suspendOnFail),
                Long.valueOf(0), Long.valueOf(0)
            }, null, writeNames(object));
        }

        // SUSPEND ON FAIL is read here as well, and goes in the fifth slot as in the journal form
        // above.
        if (object instanceof LogFileTableCollection) {
            boolean suspendOnFail = readSuspendOnFail();

            return new StatementCommand(3272, new Object[] {
                object, null, Long.valueOf(-1), null, Boolean.valueOf(suspendOnFail),
                Long.valueOf(0), Long.valueOf(0), null
            }, null, writeNames(object));
        }

        // Servers and jobs take only the object itself, with no lock names.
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

        // Only the full phrase SUSPEND ON FAIL is accepted. SUSPEND followed by anything else
        // raises an error from readThis; it does not give false.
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

        // STOP follows the same paths as START, except that every collection kind takes a single
        // argument. The command type is therefore chosen first and the statement is built once at
        // the end, while servers and jobs return early without lock names.
        read();

        if (token.tokenType == Tokens.TIMER) {
            return compileTimerOperation(3079);
        }

        if (token.tokenType == Tokens.REPLICA) {
            return compileReplicaResumeSuspendStartStopStatement(3232);
        }

        if (token.tokenType == Tokens.DATASPACE || token.tokenType == Tokens.SCHEMA) {
            read();

            return new StatementCommand(3305, new Object[] {
                readSchemaName(), Boolean.FALSE
            });
        }

        // The object is found the same way as for START, including the collection, server and job
        // fallback for a bare name.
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

        // Captured before the verb is consumed, because the token moves on right after.
        boolean suspend = token.tokenType == Tokens.SUSPEND;

        read();

        // The timer and replica forms pick the suspend or resume type from the flag and read the
        // rest themselves.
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

        // Process queues and source streams accept both verbs. Journal and log file tables accept
        // only RESUME, so SUSPEND on one of them, like any other object, reaches the error branch.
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

        // Captured before the verb is consumed; it picks between each pair of command types below.
        boolean enable = token.tokenType == Tokens.ENABLE;

        read();

        boolean actor = false;

        // ENABLE REPLICATION SOURCE name needs one token of lookahead, because REPLICATION can
        // also begin a trigger prefix. Both words are consumed before the source name, which is
        // checked to exist when it belongs to this node.
        if (token.tokenType == Tokens.REPLICATION
                && peekNext().token.tokenType == Tokens.SOURCE) {
            read();
            read();

            return new StatementCommand(enable ? 3181
                                               : 3182, new Object[] {
                readReplicationSourceName()
            });
        }

        // ACTOR selects an actor. Otherwise an optional EVENT, WINDOW or REPLICATION prefix,
        // itself optionally followed by VALIDATE or MODIFY, comes before the required TRIGGER, as
        // in ENABLE EVENT VALIDATE TRIGGER t. The prefix does not change the lookup: each of these
        // forms reads a trigger by name.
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
            // Registers actor names as completion candidates before the name is read, so that
            // completion mode can offer them at this point.
            completeSchemaObject(null, Integer.valueOf(SchemaObject.ACTOR));

            Actor object = (Actor) readSchemaObjectName(SchemaObject.ACTOR);

            return new StatementCommand(enable ? 3159
                                               : 3160, new Object[] {
                object
            });
        }

        // The same completion hook for trigger names, placed before the trigger is looked up.
        completeSchemaObject(null, Integer.valueOf(SchemaObject.TRIGGER));

        TriggerDef trigger = (TriggerDef) readSchemaObjectName(SchemaObject.TRIGGER);

        return new StatementCommand(enable ? 3050
                                           : 3051, new Object[] {
            trigger
        });
    }

    /** Compiles ALTER SESSION id {RESET ALL | RESET RESULT SETS | RESET TABLE DATA | RELEASE | CLOSE}. */
    private Statement compileAlterSession() {

        // ALTER is consumed and then SESSION, without testing it again, since compilePart only
        // comes here after peeking SESSION.
        readThis(Tokens.ALTER);
        read();

        // The session id must be a number. The action is recorded as the token type of the chosen
        // keyword, so the command sees one of Tokens.ALL, RESULT, TABLE, RELEASE or CLOSE.
        long id     = readLong();
        int  action;

        // After RESET comes ALL, RESULT [SETS] or TABLE [DATA]. When none of these follows,
        // readThis(TABLE) reports the error.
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

        // The checkpoint statement is built by the store's checkpoint manager rather than here.
        // DEFRAG is the only option taken from the text; the other arguments are fixed.
        readThis(Tokens.CHECKPOINT);

        boolean defrag = readIfThis(Tokens.DEFRAG);

        return store.checkpointManager.getCheckpointStatement(defrag, false, 0, null);
    }

    /** Compiles EXPLAIN [PLAN FOR | JSON] statement. */
    private Statement compileExplain(int props) {

        // EXPLAIN PLAN must be followed by FOR. EXPLAIN JSON sets the JSON flag, and a bare
        // EXPLAIN behaves like EXPLAIN PLAN FOR.
        readThis(Tokens.EXPLAIN);

        boolean isJson = false;

        if (readIfThis(Tokens.PLAN)) {
            readThis(Tokens.FOR);
        } else if (isWord("JSON")) {
            read();

            isJson = true;
        }

        // The explained statement goes through compilePart, so anything that compilePart accepts
        // can be explained, including another EXPLAIN.
        int       start     = getPosition();
        Statement statement = compilePart(props);

        // Overwrites whatever text the inner statement recorded with the text from its own first
        // token, so it carries none of the EXPLAIN words.
        statement.setSQL(getLastPart(start));

        // The inner statement is wrapped, not run here. The JSON flag comes first in the
        // arguments.
        return new StatementCommand(1191, new Object[] {
            Boolean.valueOf(isJson), statement
        });
    }

    /**
     * Compiles LIST:
     * <pre>
     * LIST USERS | GROUPS | TYPES | PROPERTIES | PACKAGES | FUTURES | TEXT INDEXES
     * LIST TIMERS | JOBS | ACTORS | EVENT HANDLERS | REFERENCE LINKS | STATES
     *      | REPLICATION SOURCES | REPLICAS | REPLICATION QUEUES [IN dataspace]
     * LIST COLLECTIONS [(SYSTEM)] [IN dataspace]
     * LIST FUNCTIONS [(ALL) | (DETAILED) | (UNITS)] [IN dataspace]
     * LIST EVENT TRIGGERS [FOR collection] [IN dataspace]
     * LIST EVENTS [OF object] [IN dataspace]
     * LIST DOMAINS [(ALL)]
     * LIST SERVERS [SQL | FILE | NOSQL | WEB | MESSAGE] [TYPE 'type'] [IN dataspace]
     * LIST SESSIONS [(ALL)] [ACTIVE]
     * LIST FACETS [(KEYS)] | ASPECTS | KNODE TYPES | KLINK TYPES | KGRAPH TYPES | KGRAPHS
     * LIST RECIPIENTS OF queue
     * LIST RECOVERY LOG [statement id] [WHERE condition]
     * LIST PRIVILEGES [OF grantee, ...] [ON object, ...] [(TUPLES)]
     * LIST FLOBS [LOCATIONS] [WITH TABLES] [UNREFERENCED] [INVALID] [ALL]
     *            [IN dataspace [. collection [. tuple]]]
     * LIST REFERENCES TO object
     * LIST DEPENDENCIES OF object [LOCAL] [EXTERNAL] [DEPTH n] [WITH SYSTEM]
     * LIST DEPENDANTS OF object [LOCAL] [EXTERNAL] [DEPTH n] [DISTINCT]
     * </pre>
     */
    private Statement compileList() {

        readThis(Tokens.LIST);

        // Offers the listable words as completions right after LIST. The matching below compares
        // plain words in a fixed order until one of them matches.
        completeSimpleTree("users", "groups", "timers", "jobs", "collections", "functions",
                           "actors", "event triggers", "events", "replication sources",
                           "replicas", "replication queues", "domains", "types", "servers",
                           "sessions", "properties", "packages", "reference links",
                           "text indexes", "facets", "aspects", "knode types", "klink types",
                           "kgraph types", "kgraphs", "futures", "recipients", "recovery log",
                           "privileges", "flobs", "references", "dependencies", "dependants",
                           "states");

        // USERS and GROUPS take no arguments. Most later forms read an optional IN clause, either
        // as a bare dataspace name or as a resolved dataspace, depending on the form.
        if (isWord("USERS")) {
            read();

            return new StatementCommand(3048, new Object[0]);
        }

        if (isWord("GROUPS")) {
            read();

            return new StatementCommand(3049, new Object[0]);
        }

        // TIMERS, JOBS, EVENT TRIGGERS, EVENTS and STATES take the dataspace name, which defaults
        // to the current one. COLLECTIONS, FUNCTIONS, ACTORS and others use readInDataspaceSchema,
        // which fails when the dataspace does not exist.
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

        if (isWord("COLLECTIONS")) {
            read();

            // The option may be written bare or in brackets, so LIST COLLECTIONS SYSTEM and LIST
            // COLLECTIONS (SYSTEM) both set the flag.
            boolean withSystem = readOption("SYSTEM") != null;

            return new StatementCommand(3180, new Object[] {
                readInDataspaceSchema(), Boolean.valueOf(withSystem)
            });
        }

        if (isWord("FUNCTIONS")) {
            read();

            // At most one of the three options is read, and it becomes three booleans. For
            // example, LIST FUNCTIONS (DETAILED) gives false, true, false, and no option gives all
            // three false.
            String option = readOption("ALL", "DETAILED", "UNITS");

            return new StatementCommand(3053, new Object[] {
                readInDataspaceSchema(), Boolean.valueOf("ALL".equals(option)),
                Boolean.valueOf("DETAILED".equals(option)), Boolean.valueOf("UNITS".equals(option))
            });
        }

        if (isWord("ACTORS")) {
            read();

            return new StatementCommand(3157, new Object[] {
                readInDataspaceSchema()
            });
        }

        // EVENT leads to two listings: EVENT HANDLERS, or EVENT TRIGGERS with an optional FOR or
        // ON collection. Any other word after EVENT fails at readThis(TRIGGERS).
        if (token.tokenType == Tokens.EVENT) {
            read();

            if (isWord("HANDLERS")) {
                read();

                return new StatementCommand(3157, new Object[] {
                    readInDataspaceSchema()
                });
            }

            readThis(Tokens.TRIGGERS);

            Collection collection = null;

            // FOR and ON are interchangeable here. Without either, the collection argument stays
            // null.
            if (readIfThis(Tokens.FOR) || readIfThis(Tokens.ON)) {
                completeCollection();

                collection = (Collection) readSchemaObjectName(SchemaObject.COLLECTION);
            }

            return new StatementCommand(3038, new Object[] {
                readInDataspace(), collection
            });
        }

        // EVENTS OF (or FOR) accepts a reference to any kind of object, not only to a collection.
        if (readIfThis(Tokens.EVENTS)) {
            SchemaObject object = null;

            if (readIfThis(Tokens.OF) || readIfThis(Tokens.FOR)) {
                object = readObjectReference();
            }

            return new StatementCommand(3171, new Object[] {
                object, readInDataspace()
            });
        }

        // After REPLICATION only SOURCES and QUEUES are accepted. The word is checked before it is
        // consumed, so an error points at that word.
        if (readIfThis(Tokens.REPLICATION)) {
            int type;

            if (isWord("SOURCES")) {
                type = 3061;
            } else if (isWord("QUEUES")) {
                type = 3228;
            } else {
                throw unexpectedToken();
            }

            read();

            return new StatementCommand(type, new Object[] {
                readInDataspaceSchema()
            });
        }

        // REPLICAS takes a resolved dataspace, just as the replication listings above do.
        if (isWord("REPLICAS")) {
            read();

            return new StatementCommand(3065, new Object[] {
                readInDataspaceSchema()
            });
        }

        // The option may be bare or bracketed. Its presence becomes the single boolean argument.
        if (isWord("DOMAINS")) {
            read();

            return new StatementCommand(3083, new Object[] {
                Boolean.valueOf(readOption("ALL") != null)
            });
        }

        if (readIfThis(Tokens.TYPES)) {
            return new StatementCommand(3197, new Object[0]);
        }

        // SERVERS may be narrowed by role and by type. The role word is compared with the names of
        // the ServerRole constants, the first constant that matches is taken, and no matching word
        // leaves the role null.
        if (isWord("SERVERS")) {
            read();

            ServerRole role = null;
            String     type = null;

            for (ServerRole value : ServerRole.values()) {
                if (isWord(value.name())) {
                    read();

                    role = value;

                    break;
                }
            }

            // TYPE is followed by a string or a word.
            if (readIfThis(Tokens.TYPE)) {
                type = readStringOrWord();
            }

            // Unlike the forms that default to the current dataspace, IN is optional here, and
            // leaving it out passes a null dataspace.
            NameManager.ObjectName schema = readIfThis(Tokens.IN) ? readSchemaName()
                                                                  : null;

            return new StatementCommand(3109, new Object[] {
                role, type, schema
            });
        }

        if (isWord("SESSIONS")) {
            read();

            // (ALL) is read before ACTIVE, so the two must appear in that order. Written the other
            // way round, the bracket is left unread and the statement fails at its end.
            boolean all    = readOption("ALL") != null;
            boolean active = false;

            if (isWord("ACTIVE")) {
                read();

                active = true;
            }

            return new StatementCommand(3183, new Object[] {
                Boolean.valueOf(all), Boolean.valueOf(active)
            });
        }

        if (readIfThis(Tokens.PROPERTIES)) {
            return new StatementCommand(3186, new Object[0]);
        }

        if (isWord("PACKAGES")) {
            read();

            return new StatementCommand(3172, new Object[0]);
        }

        // REFERENCE must be followed by LINKS. REFERENCE alone is an error here; it is not tried
        // against the later words.
        if (isWord("REFERENCE")) {
            read();

            if (!isWord("LINKS")) {
                throw unexpectedToken();
            }

            read();

            return new StatementCommand(3206, new Object[] {
                readInDataspaceSchema()
            });
        }

        if (isWord("STATES")) {
            read();

            return new StatementCommand(3199, new Object[] {
                readInDataspace()
            });
        }

        // TEXT is read as a token, and INDEXES must follow it.
        if (readIfThis(Tokens.TEXT)) {
            readThis(Tokens.INDEXES);

            return new StatementCommand(3261, new Object[0]);
        }

        if (isWord("FACETS")) {
            read();

            return new StatementCommand(3296, new Object[] {
                Boolean.valueOf(readOption("KEYS") != null)
            });
        }

        if (isWord("ASPECTS")) {
            read();

            return new StatementCommand(3301, new Object[0]);
        }

        // KNODE and KLINK share the syntax, and the command type is chosen before the word is
        // consumed. TYPES is required after either word.
        if (isWord("KNODE") || isWord("KLINK")) {
            int type = isWord("KNODE") ? 3320
                                       : 3325;

            read();
            readThis(Tokens.TYPES);

            return new StatementCommand(type, new Object[0]);
        }

        if (readIfThis(Tokens.KGRAPH)) {
            readThis(Tokens.TYPES);

            return new StatementCommand(3333, new Object[0]);
        }

        if (isWord("KGRAPHS")) {
            read();

            return new StatementCommand(3337, new Object[0]);
        }

        if (isWord("FUTURES")) {
            read();

            return new StatementCommand(3343, new Object[0]);
        }

        // RECIPIENTS takes OF or FOR and then a collection that must be a process queue. A
        // collection of any other class fails with a message that names the expected kind.
        if (isWord("RECIPIENTS")) {
            read();

            if (!readIfThis(Tokens.OF)) {
                readThis(Tokens.FOR);
            }

            return new StatementCommand(3017, new Object[] {
                readCollectionOf(ProcessQueueCollection.class, "process queue")
            });
        }

        // RECOVERY is not consumed here, because compileRecoveryLog checks and reads the words
        // RECOVERY LOG itself.
        if (isWord("RECOVERY")) {
            return compileRecoveryLog(3168);
        }

        if (isWord("PRIVILEGES")) {
            read();

            // grantees stays null when OF or FOR is absent, while objects is an empty list when ON
            // is absent, so the two missing clauses reach the command in different forms.
            List<String>       grantees = null;
            List<SchemaObject> objects  = new ArrayList<>();

            if (readIfThis(Tokens.OF) || readIfThis(Tokens.FOR)) {
                grantees = new ArrayList<>();

                while (true) {
                    grantees.add(readWord());

                    if (!readIfThis(Tokens.COMMA)) {
                        break;
                    }
                }
            }

            if (readIfThis(Tokens.ON)) {
                while (true) {
                    objects.add(readObjectReference());

                    if (!readIfThis(Tokens.COMMA)) {
                        break;
                    }
                }
            }

            // A trailing (TUPLES) or TUPLES switches the listing flag on.
            boolean tuples = readOption("TUPLES") != null;

            return new StatementCommand(3208, new Object[] {
                grantees, objects, Boolean.valueOf(tuples)
            });
        }

        if (isWord("FLOBS")) {
            read();

            return compileListFlobs();
        }

        if (isWord("REFERENCES")) {
            read();
            readThis(Tokens.TO);

            return new StatementCommand(3200, new Object[] {
                readObjectReference()
            });
        }

        // DEPENDENCIES and DEPENDANTS share the syntax and differ only in the extra flag word:
        // SYSTEM for dependencies and DISTINCT for dependants.
        if (isWord("DEPENDENCIES") || isWord("DEPENDANTS")) {
            boolean dependencies = isWord("DEPENDENCIES");

            read();

            if (!readIfThis(Tokens.OF)) {
                readThis(Tokens.FOR);
            }

            SchemaObject object  = readObjectReference();
            // The four values of readDependencyOptions follow the object's name in a fixed order:
            // local, external, depth, flag.
            Object[]     options = readDependencyOptions(dependencies ? "SYSTEM"
                                                                      : "DISTINCT");

            return new StatementCollectionQuery(dependencies ? 3264
                                                             : 3265, new Object[] {
                object.getObjectName(), options[0], options[1], options[2], options[3]
            });
        }

        // No LIST word matched.
        throw unexpectedToken();
    }

    /** Compiles the rest of LIST FLOBS. */
    private Statement compileListFlobs() {

        // The LIST FLOBS options are independent of one another and may come in any order or
        // repeat. The loop stops at the first token that is none of them.
        String  dataspace     = null;
        String  table         = null;
        String  column        = null;
        boolean onlyLocations = false;
        boolean withTables    = false;
        boolean unreferenced  = false;
        boolean invalid       = false;
        boolean all           = false;

        while (true) {
            if (isWord("LOCATIONS")) {
                read();

                onlyLocations = true;
            } else if (token.tokenType == Tokens.WITH) {
                read();

                if (!isWord("TABLES")) {
                    throw unexpectedToken();
                }

                read();

                withTables = true;
            } else if (isWord("UNREFERENCED")) {
                read();

                unreferenced = true;
            } else if (isWord("INVALID")) {
                read();

                invalid = true;
            } else if (readIfThis(Tokens.ALL)) {
                all = true;
            } else if (readIfThis(Tokens.IN)) {
                // IN reads up to three parts separated by dots, and parts that are not given stay
                // null. For example, IN ds.t sets dataspace ds and table t and leaves column null.
                dataspace = readSchemaName().name;

                if (readIfThis(Tokens.PERIOD)) {
                    table = readWord();

                    if (readIfThis(Tokens.PERIOD)) {
                        column = readWord();
                    }
                }
            } else {
                break;
            }
        }

        return new StatementCollectionQuery(3191, new Object[] {
            dataspace, table, column, Boolean.valueOf(onlyLocations), Boolean.valueOf(withTables),
            Boolean.valueOf(unreferenced), Boolean.valueOf(invalid), Boolean.valueOf(all)
        });
    }

    // ----------------------------------------------------------------------------------------
    // DESCRIBE

    /**
     * Compiles DESCRIBE of a collection, trigger, actor, function, timer, server, job, type,
     * sequence, dataspace, knowledge graph or of the engine's other objects, with the part to
     * describe:
     * <pre>
     * DESCRIBE [COLLECTION] name [TUPLES | COLUMNS | INDEXES | TRIGGERS | STORAGE | DDL
     *                             | METADATA [XML | JSON] | SIZE | VALUES | KEY_SET
     *                             | TUPLE tuple[.field ...] | STATE | STATISTICS
     *                             | SOURCE EVENT id | FILE 'name']
     * DESCRIBE [EVENT | WINDOW | REPLICATION] TRIGGER name [part] [WITHOUT COMMENTS | JAVADOC]
     * DESCRIBE ACTOR name [part] [WITHOUT COMMENTS | JAVADOC]
     * DESCRIBE FUNCTION [unit.]name [part] [WITHOUT COMMENTS | JAVADOC]
     * DESCRIBE TIMER | SERVER | JOB | TYPE | DOMAIN | SEQUENCE | USER | REFERENCE LINK name
     * DESCRIBE DATASPACE [name] | DATASPACE STORE | DATASPACE DUMP 'file'
     * DESCRIBE REPLICATION SOURCE name [METRICS [FULL] ['metric'] [FOR REPLICA name]]
     * DESCRIBE REPLICATION QUEUE name
     * DESCRIBE REPLICATION FLOW name [METRICS] [WITH METRICS] [AT REPLICA] [AS JSON | XML]
     * DESCRIBE REPLICA name [METRICS [FULL] ['metric'] | UNIT | STATE]
     * DESCRIBE TEXT INDEX name [STORAGE]
     * DESCRIBE FACETS name [KEYS | DDL] | ASPECTS name [DDL]
     * DESCRIBE KNODE TYPE | KLINK TYPE name [KEYS | DDL | JSON]
     * DESCRIBE KGRAPH TYPE name [DDL | FACETS | KNODES | KASSERTIONS | KLINKS | JSON]
     * DESCRIBE KGRAPH name [DDL | KNODES | KASSERTIONS | JSON | VALUE]
     * DESCRIBE PROCESS id [STATE] IN queue | PROCESS id METASET [name] IN queue
     * DESCRIBE COMPONENT [EVENTS]
     * DESCRIBE LOG FILE 'file' [LINES n] [SAMPLE RATE n] [TIMESTAMP FORMAT 'format']
     * </pre>
     */
    private Statement compileDescribe() {

        // DESCRIBE is consumed. Completion candidates for the next word are registered before
        // anything else is read.
        readThis(Tokens.DESCRIBE);

        completeSimpleTree("collection", "trigger", "actor", "function", "timer", "server", "job",
                           "type", "domain", "sequence", "dataspace", "kgraph", "replication",
                           "replica", "user", "text index", "facets", "aspects", "knode type",
                           "klink type", "reference link", "process", "component", "log file");

        switch (token.tokenType) {

            // REPLICATION is described here only when SOURCE, QUEUE or FLOW follows. Otherwise the
            // case falls through to the trigger handling as a REPLICATION [VALIDATE | MODIFY]
            // TRIGGER prefix.
            case Tokens.REPLICATION : {
                Token next = peekNext().token;

                if (next.tokenType == Tokens.SOURCE || next.tokenType == Tokens.QUEUE
                        || isWord(next, "FLOW")) {
                    read();

                    return compileDescribeReplication();
                }
            }

            // fall through
            case Tokens.EVENT :
            case Tokens.WINDOW :
            case Tokens.TRIGGER : {
                // EVENT that is not followed by TRIGGER, VALIDATE or MODIFY is the kind word of an
                // event collection, so it breaks out to the collection path below with EVENT still
                // unread.
                if (token.tokenType == Tokens.EVENT && peekNext().token.tokenType != Tokens.TRIGGER
                        && !isWord(peekNext().token, "VALIDATE")
                        && !isWord(peekNext().token, "MODIFY")) {
                    break;
                }

                // Consumes the optional prefix and its optional VALIDATE or MODIFY, so that the
                // required TRIGGER comes next.
                if (token.tokenType != Tokens.TRIGGER) {
                    read();

                    if (isWord("VALIDATE") || isWord("MODIFY")) {
                        read();
                    }
                }

                // The trigger is described through compileDescribeBody, which reads the optional
                // part and WITHOUT clause.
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

                // The function name may be qualified, and name[0] holds the qualifier or null.
                String[] name = readQualifiedName();

                // When the qualifier is not a dataspace but is a function unit known to the
                // completion manager, the name refers to a unit function. That gets its own query
                // with an optional SIGNATURE, JAVADOC or HELP part, stored as its token type, or
                // -1 when none is given.
                if (name[0] != null && store.schemaManager.findSchema(name[0]) == null
                        && new DataspaceFunctionUnitManagerForCompletion().lookupFunctionUnit(
                            name[0]) != null) {
                    int what = -1;

                    if (token.tokenType == Tokens.SIGNATURE || token.tokenType == Tokens.JAVADOC
                            || token.tokenType == Tokens.HELP) {
                        what = token.tokenType;

                        read();
                    }

                    return new StatementCollectionQuery(3315, new Object[] {
                        name[0], name[1], Integer.valueOf(what)
                    });
                }

                // Otherwise the qualifier is read as a dataspace. The simple name is passed on
                // separately, because compileDescribeBody adds it to the arguments only for
                // functions.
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

            // TYPE and DOMAIN are looked up the same way, in the named dataspace or else the
            // current one; only the command type differs.
            case Tokens.TYPE :
            case Tokens.DOMAIN : {
                boolean  domain = token.tokenType == Tokens.DOMAIN;
                String[] name;

                read();

                name = readQualifiedName();

                // The qualifier, when given, is used as the dataspace name. Otherwise the
                // session's current dataspace is used.
                Type type = store.schemaManager.getDomainOrDistinctType(name[1],
                    name[0] == null ? session.getCurrentDataspaceName().name
                                    : name[0], true);

                return new StatementCollectionQuery(domain ? 3196
                                                           : 3084, new Object[] {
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

                return compileDescribeKGraph();

            case Tokens.REPLICA :
                read();

                return compileDescribeReplica();

            // The user must exist. An unknown name raises error 4001 with the name while the
            // statement is being compiled, not when it runs.
            case Tokens.USER : {
                read();

                String      name = readWord();
                UserWrapper user = store.userManager.get(name);

                if (user == null) {
                    throw com.alvitra.ds.error.Error.error(4001, name);
                }

                return new StatementCommand(3236, new Object[] {
                    user.getUser()
                });
            }
            case Tokens.TEXT : {
                read();
                readThis(Tokens.INDEX);
                completeSchemaObject(null, Integer.valueOf(SchemaObject.TEXT_INDEX));

                SchemaObject index = readSchemaObjectName(SchemaObject.TEXT_INDEX);
                // GENERAL is the default part, and STORAGE switches to the storage view of the
                // index.
                int          mode  = Tokens.GENERAL;

                if (readIfThis(Tokens.STORAGE)) {
                    mode = Tokens.STORAGE;
                }

                return new StatementCommand(3260, new Object[] {
                    index, Integer.valueOf(mode)
                });
            }
            // PROCESS QUEUE q is a collection kind, so it breaks to the collection path. PROCESS
            // followed by anything else describes a single process record.
            case Tokens.PROCESS :
                if (peekNext().token.tokenType == Tokens.QUEUE) {
                    break;
                }

                read();

                return compileDescribeProcess();

            case Tokens.LOG :
                // LOG starts a log file only when FILE and a quoted path follow, as in LOG FILE
                // 'app.log'. LOG FILE TABLE t takes the collection path instead. Both words are
                // consumed once the path form has been confirmed.
                if (!isLogFilePath()) {
                    break;
                }

                read();
                read();

                return compileDescribeLogFile();

            case Tokens.DATASPACE :
            case Tokens.SCHEMA : {
                read();

                // STORE and DUMP are the special forms. DUMP counts only when a quoted value
                // follows, so a dataspace named DUMP can still be described.
                if (isWord("STORE")) {
                    read();

                    return new StatementCollectionQuery(3134, new Object[0]);
                }

                if (isWord("DUMP") && peekNext().token.tokenType == Tokens.X_VALUE) {
                    read();

                    return new StatementCommand(3237, new Object[] {
                        readQuotedString()
                    });
                }

                // With nothing after DATASPACE, the current dataspace is described.
                NameManager.ObjectName name = token.tokenType == Tokens.X_ENDPARSE
                                              || token.tokenType == Tokens.SEMICOLON
                                              ? session.getCurrentDataspaceName()
                                              : readSchemaName();

                return new StatementCollectionQuery(3193, new Object[] {
                    name
                });
            }
            // The leading kind word is consumed and the switch exits to the collection path.
            case Tokens.COLLECTION :
            case Tokens.TABLE :
            case Tokens.MAP :
            case Tokens.QUEUE :
                read();
                break;

            default :
                // FACETS and ASPECTS are plain words here; the method that handles them tests the
                // word again before consuming it.
                if (isWord("FACETS") || isWord("ASPECTS")) {
                    return compileDescribeFacetsAspects();
                }

                if (isWord("KNODE") || isWord("KLINK")) {
                    boolean knode = isWord("KNODE");

                    read();
                    readThis(Tokens.TYPE);

                    SchemaObject type = readSchemaObjectName(knode ? SchemaObject.KNODE_TYPE
                                                                   : SchemaObject.KLINK_TYPE);
                    String option = readOption("KEYS", "DDL", "JSON");

                    return new StatementCommand(knode ? 3322
                                                      : 3327, new Object[] {
                        type, Boolean.valueOf("KEYS".equals(option)),
                        Boolean.valueOf("DDL".equals(option)), Boolean.valueOf("JSON".equals(option))
                    });
                }

                // REFERENCE LINK is confirmed by peeking at the second word, so a collection named
                // REFERENCE is still reachable through the collection path.
                if (isWord("REFERENCE") && isWord(peekNext().token, "LINK")) {
                    read();
                    read();

                    return new StatementCollectionQuery(3207, new Object[] {
                        readSchemaObjectName(SchemaObject.REFERENCE_LINK)
                    });
                }

                // By Java precedence this reads as isCommandWord(COMPONENT) or (COMPONENT followed
                // by the end of the statement). A bare DESCRIBE COMPONENT is therefore accepted,
                // while COMPONENT followed by a dot, bracket, equals sign or colon is left to be
                // read as a collection name.
                if (isCommandWord("COMPONENT") || isWord("COMPONENT")
                        && isEndOfStatement(peekNext().token)) {
                    read();

                    boolean events = readIfThis(Tokens.EVENTS);

                    return new StatementCommand(3288, new Object[] {
                        Boolean.valueOf(events)
                    });
                }
                break;
        }

        // Kind words before the collection name, such as PROCESS QUEUE or JOURNAL FILE TABLE, are
        // skipped. A kind word directly before the end is kept and read as the name itself.
        while (isCollectionKindWord()) {
            if (isEndOfStatement(peekNext().token)) {
                break;
            }

            read();
        }

        // Completion candidates for collection names are offered before the name is read.
        completeCollection();

        Collection collection = (Collection) readSchemaObjectName(SchemaObject.COLLECTION);

        // SIZE, VALUES and KEY_SET are tested before the class-specific parts, so they apply to a
        // collection of any class. The word, upper-cased, is passed as the option.
        if (isWord("SIZE") || isWord("VALUES") || isWord("KEY_SET")) {
            String option = token.tokenString.toUpperCase();

            read();

            return new StatementCollectionQuery(3002, new Object[] {
                collection, option
            }, collection.getObjectName(), null);
        }

        // STATE and STATISTICS have a meaning here only for process queues. For other collections
        // these words reach the general switch below, where none of its cases consumes them.
        if (collection instanceof ProcessQueueCollection) {
            if (isWord("STATE")) {
                read();

                return new StatementCollectionQuery(3089, new Object[] {
                    collection
                });
            }

            if (isWord("STATISTICS")) {
                read();

                return new StatementCollectionQuery(3035, new Object[] {
                    collection
                }, collection.getObjectName(), null);
            }
        }

        // SOURCE EVENT id describes one source event of the collection; the id is a string or a
        // word.
        if (token.tokenType == Tokens.SOURCE) {
            read();
            readThis(Tokens.EVENT);

            return new StatementCollectionQuery(3036, new Object[] {
                collection, readStringOrWord()
            }, collection.getObjectName(), null);
        }

        // Directory tables have their own description with an optional FILE 'name' and TUPLES. For
        // them, the general part words below are not read.
        if (collection instanceof DirectoryTableCollection) {
            String  file   = null;
            boolean tuples = false;

            if (readIfThis(Tokens.FILE)) {
                file = readQuotedString();
            }

            if (isWord("TUPLES")) {
                read();

                tuples = true;
            }

            return new StatementCollectionQuery(3280, new Object[] {
                collection, file, Boolean.valueOf(tuples)
            }, collection.getObjectName(), null);
        }

        // describeType stays -1 when no part is named. metaType stays DEFAULT unless METADATA is
        // followed by XML or JSON.
        int          describeType = -1;
        int          metaType     = Tokens.DEFAULT;
        List<String> tupleNames   = null;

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

                // The format after METADATA is optional and is recorded as its token type.
                if (token.tokenType == Tokens.XML || token.tokenType == Tokens.JSON) {
                    metaType = token.tokenType;

                    read();
                }
                break;

            default :
                // TUPLES means the same as COLUMNS. TUPLE reads a dotted path of names: TUPLE
                // t.a.b gives the list [t, a, b] and leaves describeType at -1.
                if (isWord("TUPLES")) {
                    read();

                    describeType = Tokens.COLUMNS;
                } else if (isWord("TUPLE")) {
                    read();

                    tupleNames = new ArrayList<>();

                    tupleNames.add(readWord());

                    while (readIfThis(Tokens.PERIOD)) {
                        tupleNames.add(readWord());
                    }
                }
        }

        // The collection's name is passed alongside the arguments, and null fills the position
        // after it.
        return new StatementCollectionQuery(3009, new Object[] {
            collection, Integer.valueOf(describeType), tupleNames, Integer.valueOf(metaType)
        }, collection.getObjectName(), null);
    }

    /**
     * Returns true when the current token is a word of the kind of a collection, such as the
     * PROCESS and QUEUE of PROCESS QUEUE name.
     */
    private boolean isCollectionKindWord() {

        // The token types below cover the kind words that have tokens of their own. The other kind
        // words have no token type here and are compared as plain words.
        switch (token.tokenType) {

            case Tokens.EVENT :
            case Tokens.PROCESS :
            case Tokens.SOURCE :
            case Tokens.JOURNAL :
            case Tokens.LOG :
            case Tokens.FILE :
            case Tokens.SNAPSHOT :
            case Tokens.QUEUE :
            case Tokens.TABLE :
            case Tokens.MAP :
            case Tokens.COLLECTION :
                return true;

            default :
                // Each of these words is tested without consuming it; the callers read it when it
                // matches.
                return isWord("AUDIT") || isWord("VIRTUAL") || isWord("DIRECTORY")
                       || isWord("STREAM") || isWord("MESSAGE") || isWord("SEMAGRAPH");
        }
    }

    /** Returns true when the token ends a statement. */
    private static boolean isEndOfStatement(Token token) {
        return token.tokenType == Tokens.X_ENDPARSE || token.tokenType == Tokens.SEMICOLON;
    }

    /**
     * Returns true when LOG at the current token starts LOG FILE 'path', not the kind of a log
     * file table.
     */
    private boolean isLogFilePath() {

        // peekNext gives a scanner placed after the current token. Scanning it once more inspects
        // the token after that, so two tokens are checked without moving the parser.
        Scanner peek = peekNext();

        if (peek.token.tokenType != Tokens.FILE) {
            return false;
        }

        // Now the token after FILE; it must be a literal value for the path form.
        peek.scanNext();

        return peek.token.tokenType == Tokens.X_VALUE;
    }

    /** Compiles, after DESCRIBE REPLICATION: SOURCE ... | QUEUE name | FLOW .... */
    private Statement compileDescribeReplication() {

        // SOURCE name reads the source and checks that it exists when it belongs to this node.
        if (readIfThis(Tokens.SOURCE)) {
            ReplicationEntityName name        = readReplicationSourceName();
            boolean               metrics     = false;
            boolean               full        = false;
            String                metricsName = null;
            ReplicationEntityName replica     = null;

            // The METRICS options must follow in this order: FULL, a quoted metric name, then FOR
            // REPLICA name. Each one is optional.
            if (readIfThis(Tokens.METRICS)) {
                metrics = true;
                full    = readIfThis(Tokens.FULL);

                if (token.tokenType == Tokens.X_VALUE) {
                    metricsName = readQuotedString();
                }

                // The replica name is read without the local-node check that DESCRIBE REPLICA
                // applies.
                if (readIfThis(Tokens.FOR)) {
                    readThis(Tokens.REPLICA);
                    completeReplicationSourceNameGlobal(false);

                    replica = readReplicationEntityName();
                }
            }

            return new StatementCollectionQuery(3062, new Object[] {
                name, Boolean.valueOf(metrics), Boolean.valueOf(full), metricsName, replica
            });
        }

        // QUEUE takes a source name, checked as in the SOURCE form.
        if (readIfThis(Tokens.QUEUE)) {
            return new StatementCollectionQuery(3225, new Object[] {
                readReplicationSourceName()
            });
        }

        // Only FLOW is left after SOURCE and QUEUE; compileDescribe reached here only after
        // peeking one of the three.
        if (!isWord("FLOW")) {
            throw unexpectedToken();
        }

        read();
        completeReplicationSourceNameGlobal(true);

        ReplicationEntityName name        = readReplicationEntityName();
        boolean               json        = false;
        boolean               xml         = false;
        boolean               metrics     = false;
        boolean               withMetrics = false;
        boolean               atReplica   = false;

        // The FLOW options may come in any order and may repeat. AS must be followed by JSON or
        // XML, and WITH or AT must be followed by METRICS or REPLICA.
        while (true) {
            if (readIfThis(Tokens.METRICS)) {
                metrics = true;
            } else if (token.tokenType == Tokens.WITH) {
                read();
                readThis(Tokens.METRICS);

                withMetrics = true;
            } else if (token.tokenType == Tokens.AT) {
                read();
                readThis(Tokens.REPLICA);

                atReplica = true;
            } else if (readIfThis(Tokens.AS)) {
                if (readIfThis(Tokens.JSON)) {
                    json = true;
                } else {
                    readThis(Tokens.XML);

                    xml = true;
                }
            } else {
                break;
            }
        }

        return new StatementCollectionQuery(3234, new Object[] {
            name, Boolean.valueOf(json), Boolean.valueOf(xml), Boolean.valueOf(metrics),
            Boolean.valueOf(withMetrics), Boolean.valueOf(atReplica)
        });
    }

    /** Compiles, after DESCRIBE REPLICA: name [METRICS [FULL] ['metric'] | UNIT | STATE]. */
    private Statement compileDescribeReplica() {

        // Offers replica names for completion. The false argument is the one the replica forms
        // pass, where the source forms pass true.
        completeReplicationSourceNameGlobal(false);

        ReplicationEntityName name        = readReplicationEntityName();
        boolean               metrics     = false;
        boolean               full        = false;
        String                metricsName = null;
        boolean               unit        = false;
        boolean               state       = false;

        // At most one of METRICS, UNIT and STATE is read. FULL and a quoted metric name may follow
        // METRICS.
        if (readIfThis(Tokens.METRICS)) {
            metrics = true;
            full    = readIfThis(Tokens.FULL);

            if (token.tokenType == Tokens.X_VALUE) {
                metricsName = readQuotedString();
            }
        } else if (isWord("UNIT")) {
            read();

            unit = true;
        } else if (isWord("STATE")) {
            read();

            state = true;
        }

        // A replica on this node must exist; names on other nodes are not checked here.
        checkLocalReplica(name);

        return new StatementCollectionQuery(3066, new Object[] {
            name, Boolean.valueOf(metrics), Boolean.valueOf(full), metricsName,
            Boolean.valueOf(unit), Boolean.valueOf(state)
        });
    }

    /** Compiles, after DESCRIBE KGRAPH: [TYPE | DEFINITION] name [part]. */
    private Statement compileDescribeKGraph() {

        // TYPE and DEFINITION both select the graph type, and without either the name is a graph
        // instance. At most one option word is read, and it becomes six booleans.
        if (readIfThis(Tokens.TYPE) || readIfThis(Tokens.DEFINITION)) {
            completeSchemaObject(null, Integer.valueOf(SchemaObject.KGRAPH_TYPE));

            SchemaObject type   = readSchemaObjectName(SchemaObject.KGRAPH_TYPE);
            String       option = readOption("DDL", "FACETS", "KNODES", "KASSERTIONS", "KLINKS",
                                             "JSON");

            return new StatementCommand(3332, new Object[] {
                type, Boolean.valueOf("DDL".equals(option)),
                Boolean.valueOf("FACETS".equals(option)),
                Boolean.valueOf("KNODES".equals(option)),
                Boolean.valueOf("KASSERTIONS".equals(option)),
                Boolean.valueOf("KLINKS".equals(option)), Boolean.valueOf("JSON".equals(option))
            });
        }

        completeSchemaObject(null, Integer.valueOf(SchemaObject.KGRAPH_INSTANCE));

        SchemaObject kgraph = readSchemaObjectName(SchemaObject.KGRAPH_INSTANCE);

        // VALUE is tested before the option words and returns the graph's value as a query rather
        // than a command.
        if (readIfThis(Tokens.VALUE)) {
            return new StatementCollectionQuery(3339, new Object[] {
                kgraph
            });
        }

        // At most one of the four options is read; each becomes its own boolean in the arguments.
        String option = readOption("DDL", "KNODES", "KASSERTIONS", "JSON");

        return new StatementCommand(3336, new Object[] {
            kgraph, Boolean.valueOf("DDL".equals(option)),
            Boolean.valueOf("KNODES".equals(option)),
            Boolean.valueOf("KASSERTIONS".equals(option)), Boolean.valueOf("JSON".equals(option))
        });
    }

    /** Compiles DESCRIBE FACETS name [KEYS | DDL] or DESCRIBE ASPECTS name [DDL]. */
    private Statement compileDescribeFacetsAspects() {

        // The word is tested before it is consumed, because the flag decides the lookup kind and
        // the options allowed.
        boolean facets = isWord("FACETS");

        read();

        if (facets) {
            completeSchemaObject(null, Integer.valueOf(SchemaObject.FACETS));

            SchemaObject object = readSchemaObjectName(SchemaObject.FACETS);
            String       option = readOption("KEYS", "DDL");

            return new StatementCommand(3297, new Object[] {
                object, Boolean.valueOf("KEYS".equals(option)), Boolean.valueOf("DDL".equals(option))
            });
        }

        completeSchemaObject(null, Integer.valueOf(SchemaObject.ASPECTS));

        SchemaObject object = readSchemaObjectName(SchemaObject.ASPECTS);

        return new StatementCommand(3302, new Object[] {
            object, Boolean.valueOf(readOption("DDL") != null)
        });
    }

    /**
     * Compiles, after DESCRIBE LOG FILE: 'file' [LINES n] [SAMPLE RATE n] [TIMESTAMP FORMAT
     * 'format']: works out the record structure of a log file from a sample of its lines.
     */
    private Statement compileDescribeLogFile() {

        // The defaults are 1000 lines, a sample rate of 1 and no timestamp format. The options may
        // come in any order, and RATE after SAMPLE is optional.
        String file       = readQuotedString();
        int    lines      = 1000;
        int    sampleRate = 1;
        String format     = null;

        while (true) {
            if (isWord("LINES")) {
                read();

                lines = readInteger();
            } else if (isWord("SAMPLE")) {
                read();

                if (isWord("RATE")) {
                    read();
                }

                sampleRate = readInteger();
            } else if (token.tokenType == Tokens.TIMESTAMP) {
                read();
                readThis(Tokens.FORMAT);

                format = readQuotedString();
            } else {
                break;
            }
        }

        return new StatementCommand(3271, new Object[] {
            file, Integer.valueOf(lines), Integer.valueOf(sampleRate), format
        });
    }

    /**
     * Reads the part of the text of a trigger, actor or function to describe, and whether to
     * leave out the comments (WITHOUT COMMENTS) or only the Javadoc (WITHOUT JAVADOC).
     */
    private Statement compileDescribeBody(int type, SchemaObject object, String name) {

        // Functions default to -1, meaning no part, while triggers and actors default to
        // DEFINITION. For example, DESCRIBE ACTOR a gives DEFINITION and DESCRIBE FUNCTION f gives
        // -1.
        int what = type == 3095 ? -1
                                : Tokens.DEFINITION;

        // The part is recorded as its token type. DOC is accepted as a plain word and means
        // JAVADOC.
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
                if (isWord("DOC")) {
                    what = Tokens.JAVADOC;

                    read();
                }
        }

        boolean stripComments = false;
        boolean stripJavadoc  = false;

        // WITHOUT is followed by JAVADOC or the word COMMENTS, so only one of the two flags can be
        // set.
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

        // Only the function form carries the simple name, in second place; the other forms have
        // four arguments.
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

        // Without IN, the current dataspace's name is returned; no lookup is made here.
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

        // Saved so that the generic SET can be parsed again from SET itself when the word after it
        // is not one of the settings below.
        int position = getPosition();

        read();

        switch (token.tokenType) {

            // AUTOCOMMIT accepts ON, TRUE, OFF or FALSE through readOnOff.
            case Tokens.AUTOCOMMIT :
                read();

                return new StatementSession(1064, new Object[] {
                    Boolean.valueOf(readOnOff())
                });

            case Tokens.DATASPACE :
            case Tokens.SCHEMA : {
                read();

                NameManager.ObjectName name = readSchemaName();

                // SET DATASPACE name ONLINE or OFFLINE compiles to a command with the name and the
                // online flag. Without either word, it compiles to a session statement with the
                // name alone.
                if (isWord("ONLINE") || isWord("OFFLINE")) {
                    boolean online = isWord("ONLINE");

                    read();

                    return new StatementCommand(3304, new Object[] {
                        name, Boolean.valueOf(online)
                    });
                }

                return new StatementSession(74, new Object[] {
                    name
                });
            }
            case Tokens.PROCESS :
                read();

                return compileSetProcess();

            case Tokens.REPLICA :
                // The token is still REPLICA, which compileReplicaCommand reads itself.
                return compileReplicaCommand(3249);

            case Tokens.INITIAL :
                read();

                return compileSetInitialDataspace(null);

            // SET PASSWORD passes null in the user slot, where ALTER USER passes the user it
            // found.
            case Tokens.PASSWORD :
                read();

                return new StatementCommand(1062, new Object[] {
                    null, readQuotedString()
                });

            case Tokens.PROPERTY :
                read();

                return compileSetProperty();

            // The interval is kept as the text written, a string or a word. It is not parsed as a
            // number here.
            case Tokens.CHECKPOINT :
                read();
                readThis(Tokens.INTERVAL);

                return setting(3140, readStringOrWord());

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

        // None of the named settings matched, so the parser goes back to SET and
        // compileSetStatement sees the whole statement, for example an assignment to a session
        // variable. A null result means the text is not a SET statement of that kind either.
        rewind(position);

        Statement cs = compileSetStatement(getSessionRanges());

        if (cs == null) {
            throw unexpectedToken();
        }

        return cs;
    }

    /** Reads TRUE, FALSE, ON or OFF. */
    private boolean readOnOff() {

        // ON and TRUE give true. OFF, matched as a plain word, and FALSE give false. Anything else
        // fails at readThis(FALSE).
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

    /**
     * Wraps a single value as the only argument of a command of the given type. It serves the SET
     * forms that take one value.
     */
    private Statement setting(int type, Object value) {
        return new StatementCommand(type, new Object[] {
            value
        });
    }

    /** Compiles the settings of the files of the store, after SET FILES. */
    private Statement compileSetFiles() {

        // Each branch consumes the words of its setting and then reads the value that setting
        // needs: a flag through readOnOff, an integer, or a word.
        switch (token.tokenType) {

            case Tokens.BACKUP :
                read();
                readThis(Tokens.INCREMENT);

                return setting(1011, Boolean.valueOf(readOnOff()));

            case Tokens.CACHE :
                read();

                // CACHE must be followed by ROWS or SIZE, and then a number.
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

                // LOB IN MEMORY takes a flag. Otherwise SCALE and a number are required.
                if (readIfThis(Tokens.IN)) {
                    readThis(Tokens.MEMORY);

                    return setting(3080, Boolean.valueOf(readOnOff()));
                }

                readThis(Tokens.SCALE);

                return setting(1016, Integer.valueOf(readInteger()));

            case Tokens.LOG :
                read();

                // LOG SIZE n sets a size. LOG followed directly by a flag switches it.
                if (readIfThis(Tokens.SIZE)) {
                    return setting(1019, Integer.valueOf(readInteger()));
                }

                return setting(1018, Boolean.valueOf(readOnOff()));

            case Tokens.NIO :
                read();

                // NIO takes either SIZE and a number, or a flag.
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

                // The format word is stored in upper case, so "text" and TEXT give the same value.
                return setting(1024, readWord().toUpperCase());

            case Tokens.WRITE :
                read();
                readThis(Tokens.DELAY);

                int delay;

                // WRITE DELAY accepts TRUE, stored as 500, FALSE, stored as 0, or a number. A
                // number counts seconds unless MILLIS follows it, and the value is stored in
                // milliseconds: WRITE DELAY 2 gives 2000 and WRITE DELAY 20 MILLIS gives 20.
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

            // DEFAULT introduces three settings: DATASPACE name, MEMORY MODEL followed by a
            // constant of MemoryModel, or ISOLATION LEVEL.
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

                // Only SERIALIZABLE and READ COMMITTED are accepted, stored as the numbers 8 and 2
                // under the same command type.
                if (readIfThis(Tokens.SERIALIZABLE)) {
                    return setting(1040, Integer.valueOf(8));
                }

                readThis(Tokens.READ);
                readThis(Tokens.COMMITTED);

                return setting(1040, Integer.valueOf(2));

            // GC takes a number.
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

                // The word is checked before it is read, so an unknown mode is reported at that
                // word. LOCKS, MVLOCKS and MVCC map to 0, 1 and 2.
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

                // A quoted value sets the defaults text, while a flag selects a different setting.
                if (token.tokenType == Tokens.X_VALUE) {
                    return setting(1038, readQuotedString());
                }

                return setting(1041, Boolean.valueOf(readOnOff()));

            case Tokens.SQL :
                read();

                return compileSetDatabaseSql();

            case Tokens.CHECKPOINT :
                read();
                readThis(Tokens.INTERVAL);

                return setting(3140, readStringOrWord());

            case Tokens.PROPERTY :
                read();

                return compileSetProperty();

            default :
                // EXTENDED and AUDIT are plain words, with SQL between them as a token: SET
                // DATABASE EXTENDED SQL AUDIT ON.
                if (isWord("EXTENDED")) {
                    read();
                    readThis(Tokens.SQL);

                    if (!isWord("AUDIT")) {
                        throw unexpectedToken();
                    }

                    read();

                    return setting(3212, Boolean.valueOf(readOnOff()));
                }

                throw unexpectedToken();
        }
    }

    /** The SQL settings of SET DATABASE SQL and the property each one sets. */
    private static final String[][] SQL_SETTINGS = {
        {
            "NAMES", "sql.enforce_names"
        }, {
            "SIZE", "sql.enforce_size"
        }, {
            "TYPES", "sql.enforce_types"
        }, {
            "REFERENCES", "sql.enforce_refs"
        }, {
            "CONCAT", "sql.concat_nulls"
        }, {
            "UNIQUE", "sql.unique_nulls"
        }, {
            "CONVERT", "sql.convert_trunc"
        }, {
            "AVG", "sql.avg_scale"
        }, {
            "DOUBLE", "sql.double_nan"
        }, {
            "LONGVAR", "sql.longvar_is_lob"
        }, {
            "STRING", "sql.string_precision"
        }, {
            "TRANSLATE", "jdbc.translate_tti_types"
        }
    };

    /**
     * Compiles, after SET DATABASE SQL: NAMES | SIZE | TYPES | REFERENCES | TDC DELETE | TDC
     * UPDATE | CONCAT NULLS | UNIQUE NULLS | CONVERT TRUNCATE | DOUBLE NAN | LONGVAR IS LOB |
     * TRANSLATE TTI TYPES followed by TRUE or FALSE, AVG SCALE n, or STRING PRECISION n | TRUE |
     * FALSE.
     */
    private Statement compileSetDatabaseSql() {

        // The first word is matched against SQL_SETTINGS. Several settings then need a fixed
        // second word, such as NULLS, TRUNCATE, NAN, IS LOB or TTI TYPES, before the value. For
        // example, CONCAT NULLS FALSE gives property sql.concat_nulls with false.
        String property = null;

        // TDC is handled before the table because its second word, DELETE or UPDATE, picks the
        // property.
        if (isWord("TDC")) {
            read();

            if (readIfThis(Tokens.DELETE)) {
                property = "sql.enforce_tdc_delete";
            } else {
                readThis(Tokens.UPDATE);

                property = "sql.enforce_tdc_update";
            }
        } else {
            // The first matching entry wins, and its word is consumed only on a match.
            for (String[] setting : SQL_SETTINGS) {
                if (isWord(setting[0])) {
                    property = setting[1];

                    read();

                    break;
                }
            }

            if (property == null) {
                throw unexpectedToken();
            }

            // The switch on the property name reads the second words. The two numeric settings
            // return from inside it.
            switch (property) {

                case "sql.concat_nulls" :
                case "sql.unique_nulls" :
                    readThis(Tokens.NULLS);
                    break;

                case "sql.convert_trunc" :
                    readThis(Tokens.TRUNCATE);
                    break;

                // AVG SCALE takes a number, not a flag. It is passed with FALSE and the integer,
                // where flag settings pass the flag and 0.
                case "sql.avg_scale" :
                    readThis(Tokens.SCALE);

                    return new StatementCommand(1044, new Object[] {
                        property, Boolean.FALSE, Integer.valueOf(readInteger())
                    });

                case "sql.double_nan" :
                    readThis(Tokens.NAN);
                    break;

                case "sql.longvar_is_lob" :
                    readThis(Tokens.IS);
                    readThis(Tokens.LOB);
                    break;

                case "jdbc.translate_tti_types" :
                    readThis(Tokens.TTI);
                    readThis(Tokens.TYPES);
                    break;

                case "sql.string_precision" :
                    readThis(Tokens.PRECISION);

                    // STRING PRECISION n passes the number in the same form as AVG SCALE. STRING
                    // PRECISION followed by TRUE, FALSE, ON or OFF compiles to a separate command
                    // that carries only the flag.
                    if (token.tokenType != Tokens.TRUE && token.tokenType != Tokens.FALSE
                            && token.tokenType != Tokens.ON && !isWord("OFF")) {
                        return new StatementCommand(1044, new Object[] {
                            property, Boolean.FALSE, Integer.valueOf(readInteger())
                        });
                    }

                    return setting(3211, Boolean.valueOf(readOnOff()));

                default :
            }
        }

        // Flag settings carry the flag with 0 as the number.
        return new StatementCommand(1044, new Object[] {
            property, Boolean.valueOf(readOnOff()), Integer.valueOf(0)
        });
    }

    /** Compiles, after SET [DATABASE] PROPERTY: 'name' [=] value. */
    private Statement compileSetProperty() {

        // The name may be quoted or bare, and = before the value is optional.
        String name = readStringOrWord();

        readIfThis(Tokens.EQUALS);

        Object value;

        // The value keeps its type: NULL gives null, TRUE or FALSE a Boolean, a numeric literal a
        // number, and anything else, whether a quoted string or a word, a String. For example, 'x'
        // = 10 gives the number 10, while 'x' = '10' gives the string.
        if (token.tokenType == Tokens.X_NULL || token.tokenType == Tokens.NULL) {
            read();

            value = null;
        } else if (token.tokenType == Tokens.TRUE || token.tokenType == Tokens.FALSE) {
            value = Boolean.valueOf(readBoolean());
        } else if (token.tokenType == Tokens.X_VALUE && token.dataType != null
                   && token.dataType.isNumberType()) {
            value = readNumber();
        } else {
            value = readStringOrWord();
        }

        return new StatementCommand(3187, new Object[] {
            name, value
        });
    }

    /**
     * Compiles, after SET INITIAL or ALTER USER name SET INITIAL: DATASPACE name | DEFAULT, the
     * dataspace a session of the user starts in.
     */
    private Statement compileSetInitialDataspace(UserWrapper user) {

        // DATASPACE or SCHEMA is required.
        if (!readIfThis(Tokens.DATASPACE)) {
            readThis(Tokens.SCHEMA);
        }

        // DEFAULT passes null in place of a name.
        NameManager.ObjectName name = readIfThis(Tokens.DEFAULT) ? null
                                                                 : readSchemaName();

        return new StatementCommand(1061, new Object[] {
            user, name
        });
    }

    /**
     * Compiles ALTER USER name SET PASSWORD 'password' | SET INITIAL DATASPACE name | DEFAULT.
     */
    private Statement compileAlterUser() {

        readThis(Tokens.ALTER);
        readThis(Tokens.USER);

        // The user must exist while the statement is compiled; otherwise error 4001 is raised with
        // the name.
        String      name = readWord();
        UserWrapper user = store.userManager.get(name);

        if (user == null) {
            throw com.alvitra.ds.error.Error.error(4001, name);
        }

        // SET is followed by PASSWORD 'text' or by INITIAL DATASPACE.
        readThis(Tokens.SET);

        if (readIfThis(Tokens.PASSWORD)) {
            return new StatementCommand(1062, new Object[] {
                user, readQuotedString()
            });
        }

        readThis(Tokens.INITIAL);

        return compileSetInitialDataspace(user);
    }

    /**
     * Compiles the settings of a table, after SET TABLE: name READ ONLY | READ WRITE, SOURCE
     * HEADER 'text', TYPE MEMORY | CACHED, INDEX 'roots', CLUSTERED ON (columns).
     */
    private Statement compileSetTable() {

        // Every form below passes the table's name in the write-name list.
        Table table = readTableName();

        NameManager.ObjectName[] names = new NameManager.ObjectName[] {
            table.getObjectName()
        };

        // READ ONLY gives true and READ WRITE false. READ followed by anything else is an error.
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

            // The header may be quoted or a bare word.
            String header = token.tokenType == Tokens.X_VALUE ? readQuotedString()
                                                              : readWord();

            return new StatementCommand(1196, new Object[] {
                table.getObjectName(), header
            }, null, names);
        }

        if (readIfThis(Tokens.TYPE)) {
            int type;

            // CACHED is stored as 6 and MEMORY as 4, and one of the two is required.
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

        // INDEX takes a quoted value, passed as text.
        if (readIfThis(Tokens.INDEX)) {
            return new StatementCommand(1193, new Object[] {
                table.getObjectName(), readQuotedString()
            }, null, names);
        }

        // The bracketed column names are collected in the order written and turned into the
        // table's column indexes before the command is built.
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

        // Saved so that the statement's SQL is the DFETCH text itself.
        int start = getPosition();

        // A query specification is assembled by hand: the select list, one table range, an
        // optional condition and ordering, and a fixed limit.
        QuerySpecification select = new QuerySpecification(compileContext);

        // Reads the select list, with DFETCH standing where SELECT would.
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

        // Offset 0 and limit 1, so the query yields at most the first row in the given order.
        select.setLimitExpressions(new com.alvitra.ds.parser.expression.ExpressionValue(
            Integer.valueOf(0), Type.SQL_INTEGER), new com.alvitra.ds.parser.expression
                .ExpressionValue(Integer.valueOf(1), Type.SQL_INTEGER));

        boolean     deleteRow = false;
        Expression[] targets  = null;
        int[]        columnMap = null;
        Expression[] values   = null;

        // The optional bracket holds the action on the fetched row: DELETE ROW, or [UPDATE [ROW]]
        // SET assignments.
        if (readIfThis(Tokens.OPENBRACKET)) {
            if (readIfThis(Tokens.DELETE)) {
                readThis(Tokens.ROW);

                deleteRow = true;
            } else {
                if (readIfThis(Tokens.UPDATE)) {
                    readIfThis(Tokens.ROW);
                }

                readThis(Tokens.SET);

                // readSetClauseList fills three collections in step: the target expressions, the
                // targets' column indexes as longs, and the value expressions. They are copied
                // into arrays below.
                OrderedHashSet targetSet = new OrderedHashSet();
                LongDeque      indexes   = new LongDeque();
                org.hsqldb.lib.HsqlArrayList exprList = new org.hsqldb.lib.HsqlArrayList();

                readSetClauseList(new RangeVariable[] {
                    range
                }, targetSet, indexes, exprList, false);

                // LongDeque.toArray fills the int array with the column indexes in the order of
                // the SET clause.
                columnMap = new int[indexes.size()];

                indexes.toArray(columnMap);

                targets = new Expression[targetSet.size()];

                targetSet.toArray(targets);

                values = new Expression[exprList.size()];

                exprList.toArray(values);
            }

            readThis(Tokens.CLOSEBRACKET);
        }

        // A timeout of -1 means no WAIT clause. WAIT n takes an optional time unit, which defaults
        // to milliseconds.
        long     timeout = -1;
        TimeUnit unit    = TimeUnit.MILLISECONDS;

        if (readIfThis(Tokens.WAIT)) {
            timeout = readLong();
            unit    = readTimeUnit(TimeUnit.MILLISECONDS);
        }

        // The query is resolved against the session's variables only after the limit and ordering
        // are set, and before the statement is created from it.
        select.setReturningResult();
        select.resolve(session, getSessionRanges(), null);

        StatementDfetch cs = new StatementDfetch(session, select, compileContext, deleteRow);

        cs.setTimeout(timeout, unit);

        // For the update form, the targets are resolved against the fetched table alone. The
        // values also see the session's variables as the outer scope.
        if (targets != null) {
            RangeVariable[] rangeVars = new RangeVariable[] {
                range
            };

            for (int i = 0; i < targets.length; i++) {
                resolveOuterReferencesAndTypes(rangeVars, targets[i]);
            }

            resolveUpdateExpressions(range.rangeTable, rangeVars, columnMap, values,
                                     getSessionRanges());

            // added holds the names of the updated columns and checkColumns marks their positions.
            // For a table of four columns where column 2 is updated, checkColumns is [false,
            // false, true, false].
            Set<String> added = new HashSet<>();

            for (int i = 0; i < columnMap.length; i++) {
                added.add(range.rangeTable.getColumn(columnMap[i]).getNameString());
            }

            boolean[] checkColumns = new boolean[range.rangeTable.getColumnCount()];

            for (int i = 0; i < columnMap.length; i++) {
                checkColumns[columnMap[i]] = true;
            }

            cs.setAddedColumns(added);
            // The update runs as a separate DML statement over the same table and column map, and
            // the DFETCH statement holds it.
            cs.setUpdateRowStatement(new StatementDML(session, targets, range.rangeTable,
                    rangeVars, columnMap, values, checkColumns, compileContext));
        }

        // Overwrites any text recorded earlier with the whole DFETCH text.
        cs.setSQL(getLastPart(start));

        return cs;
    }

    // ----------------------------------------------------------------------------------------
    // the engine's commands that start with a word of their own

    /**
     * Returns true when the current token is the given word and the token after it does not
     * make it a name in an expression (a call, a member or an assignment).
     */
    private boolean isCommandWord(String word) {

        // A word that is not the given one, or is quoted, is never a command word.
        if (!isWord(word)) {
            return false;
        }

        // A following dot, bracket, equals sign or colon means the word is being used as a name,
        // as in x.y, f(...), x = 1 or label:. A word standing alone at the end is not a command
        // either. For example, KILL SESSION 5 is a command while KILL = 1 is not.
        switch (peekNext().token.tokenType) {

            case Tokens.PERIOD :
            case Tokens.OPENBRACKET :
            case Tokens.EQUALS :
            case Tokens.COLON :
            case Tokens.X_ENDPARSE :
            case Tokens.SEMICOLON :
                return false;

            default :
                return true;
        }
    }

    /**
     * Compiles a command that starts with a word of its own (DUMP, LOAD, KILL, RETRY PROCESS
     * ...), or returns null when the current token starts no such command.
     */
    private Statement compileWordCommand() {

        // DUMP REPLICATION and LOAD REPLICATION go to the replication queue form. Plain DUMP and
        // LOAD handle collections and dataspaces.
        if (isCommandWord("DUMP")) {
            read();

            if (readIfThis(Tokens.REPLICATION)) {
                return compileReplicationQueueDumpLoad(true);
            }

            return compileDumpLoad(true);
        }

        if (isCommandWord("LOAD")) {
            read();

            if (readIfThis(Tokens.REPLICATION)) {
                return compileReplicationQueueDumpLoad(false);
            }

            return compileDumpLoad(false);
        }

        if (isCommandWord("COMPARE")) {
            return compileCompareDataspace();
        }

        // EXPORT is also accepted when an open bracket follows directly, which isCommandWord
        // rejects, so EXPORT (query) TO 'file' is recognised.
        if (isCommandWord("EXPORT") || isWord("EXPORT")
                && peekNext().token.tokenType == Tokens.OPENBRACKET) {
            return compileExport();
        }

        // KILL and INTERRUPT share the syntax, and the word picks the command type. The target
        // session is found by its id at compile time.
        if (isCommandWord("KILL") || isCommandWord("INTERRUPT")) {
            boolean kill = isWord("KILL");

            read();
            readThis(Tokens.SESSION);

            return new StatementCommand(kill ? 3144
                                             : 3318, new Object[] {
                readSession()
            });
        }

        // REPLAY is consumed here, and compileRecoveryLog then requires RECOVERY LOG.
        if (isCommandWord("REPLAY")) {
            read();

            return compileRecoveryLog(3137);
        }

        // CLEAR is a command only before RECOVERY, and the RECOVERY word is left for
        // compileRecoveryLog.
        if (isCommandWord("CLEAR") && isWord(peekNext().token, "RECOVERY")) {
            read();

            return compileRecoveryLog(3138);
        }

        if (isCommandWord("DRAIN")) {
            return compileDrain();
        }

        // The word is tested before it is read; compilePackageManifest then expects PACKAGE.
        if (isCommandWord("REGISTER") || isCommandWord("UNREGISTER")) {
            boolean register = isWord("REGISTER");

            read();

            return compilePackageManifest(register ? 3173
                                                   : 3174);
        }

        // FILE is required after the verb, TABLE is optional, and the table is passed by name.
        if (isCommandWord("COMPRESS") || isCommandWord("DECOMPRESS")) {
            boolean compress = isWord("COMPRESS");

            read();
            readThis(Tokens.FILE);
            readIfThis(Tokens.TABLE);

            Table table = readTableName();

            return new StatementCommand(compress ? 3086
                                                 : 3087, new Object[] {
                table.getObjectName()
            });
        }

        // INVALIDATE FLOBS takes a map from collections to columns. Any other word after
        // INVALIDATE starts the virtual table cache form.
        if (isCommandWord("INVALIDATE")) {
            read();

            if (isWord("FLOBS")) {
                read();

                return new StatementCollectionQuery(3311, new Object[] {
                    readCollectionColumnsMap()
                });
            }

            return compileInvalidateCache();
        }

        // VALIDATE KGRAPH takes a value expression and VALIDATE FLOBS a list of collections; any
        // other word is an error.
        if (isCommandWord("VALIDATE")) {
            read();

            if (readIfThis(Tokens.KGRAPH)) {
                return new StatementCollectionQuery(3341, new Object[] {
                    readResolvedValueExpression()
                });
            }

            if (!isWord("FLOBS")) {
                throw unexpectedToken();
            }

            read();

            return compileValidateFlobs();
        }

        // REPLACE is taken here only when KGRAPH follows; both tokens are consumed before the
        // expression.
        if (token.tokenType == Tokens.REPLACE && peekNext().token.tokenType == Tokens.KGRAPH) {
            read();
            read();

            return new StatementCollectionQuery(3340, new Object[] {
                readResolvedValueExpression()
            });
        }

        // The second test covers DEFRAG SNAPSHOT when DEFRAG comes as a keyword token. Either way,
        // SNAPSHOT is required, and a trailing FULL sets the flag.
        if (isCommandWord("DEFRAG") || token.tokenType == Tokens.DEFRAG
                && peekNext().token.tokenType == Tokens.SNAPSHOT) {
            read();
            readThis(Tokens.SNAPSHOT);

            SnapshotCollection snapshot = (SnapshotCollection) readCollectionOf(
                SnapshotCollection.class, "snapshot");

            return new StatementCommand(3252, new Object[] {
                snapshot, Boolean.valueOf(readIfThis(Tokens.FULL))
            });
        }

        // MATERIALIZE REPLICA is compiled as a replica command. Otherwise SNAPSHOT is required.
        if (token.tokenType == Tokens.MATERIALIZE) {
            read();

            if (token.tokenType == Tokens.REPLICA) {
                return compileReplicaCommand(3188);
            }

            readThis(Tokens.SNAPSHOT);

            return compileMaterializeSnapshot();
        }

        // EVICT is consumed, and compileEvictReplica requires REPLICA next.
        if (isCommandWord("EVICT")) {
            read();

            return compileEvictReplica();
        }

        // SKIP PROCESS is excluded here, so it goes to the process verbs below. In this form
        // CURRENT and REPLICATION are optional, UNIT is required and ON is optional before
        // REPLICA, as in SKIP UNIT ON REPLICA r.
        if (token.tokenType == Tokens.SKIP && !isProcessCommandWord()) {
            read();
            readIfThis(Tokens.CURRENT);
            readIfThis(Tokens.REPLICATION);

            if (!isWord("UNIT")) {
                throw unexpectedToken();
            }

            read();
            readIfThis(Tokens.ON);

            return compileReplicaCommand(3248);
        }

        // BUILD is left for compileBuildSnapshotIndexes to consume.
        if (isCommandWord("BUILD")) {
            return compileBuildSnapshotIndexes();
        }

        // The process verbs are tested last, and match only when PROCESS follows the verb.
        if (isProcessCommandWord()) {
            return compileProcessCommand();
        }

        // A null result tells compilePart to try an RPL statement. No token has been consumed on
        // this path.
        return null;
    }

    /** Reads the id of a session of the store and returns the session. */
    private Session readSession() {

        // The session must exist when the statement is compiled; otherwise error 4500 is raised.
        long    id     = readLong();
        Session target = store.collectionSessionManager.getSession(id);

        if (target == null) {
            throw com.alvitra.ds.error.Error.error(4500);
        }

        return target;
    }

    /** Reads a value expression and resolves it against the session's variables. */
    private Expression readResolvedValueExpression() {

        // Resolved at once against the session's variables, so names in the expression may refer
        // to them.
        Expression e = XreadValueExpression();

        resolveOuterReferencesAndTypes(getSessionRanges(), e);

        return e;
    }

    /**
     * Reads the rest of the statement as text, for a condition that the command puts into a
     * query of its own.
     */
    private String readRemainingText() {

        // Reads token by token up to the end of the statement and returns the text in between, so
        // the condition keeps its original wording. The tokens themselves are not checked here.
        int start = getPosition();

        while (token.tokenType != Tokens.X_ENDPARSE && token.tokenType != Tokens.SEMICOLON) {
            read();
        }

        return getLastPart(start);
    }

    /**
     * Reads optional kind words and the name of a collection, and checks that it is of the given
     * class.
     */
    private Collection readCollectionOf(Class<?> collectionClass, String kind) {

        // Kind words before the name are skipped, except a last one directly before the end of the
        // statement, which is then read as the name.
        while (isCollectionKindWord()) {
            if (isEndOfStatement(peekNext().token)) {
                break;
            }

            read();
        }

        // Completion candidates for collection names are offered before the name is read.
        completeCollection();

        Collection collection = (Collection) readSchemaObjectName(SchemaObject.COLLECTION);

        // The test uses isInstance, so a subclass of the expected class passes. The message shows
        // the name as written.
        if (!collectionClass.isInstance(collection)) {
            throw new DataspaceException("Collection '" + lastReadName + "' is not a " + kind
                                         + ".");
        }

        return collection;
    }

    /** Reads an optional IN dataspace and returns the dataspace, or the current one. */
    private DataspaceSchema readInDataspaceSchema() {

        // Fails with error 4850, carrying the name, when the named or current dataspace is not
        // found.
        NameManager.ObjectName name   = readInDataspace();
        DataspaceSchema        schema = store.schemaManager.findSchema(name.name);

        if (schema == null) {
            throw com.alvitra.ds.error.Error.error(4850, name.name);
        }

        return schema;
    }

    /**
     * Reads an option word, written bare or in brackets as in LIST FUNCTIONS (ALL); returns the
     * option read in upper case, or null when none of the options follows.
     */
    private String readOption(String... options) {

        // Options are compared in the order given, and the first one that matches is returned.
        // When none matches, a bracket that was read is given back by rewinding, so a bracketed
        // clause that follows still parses. For example, (ALL) and ALL both return ALL, while (x)
        // returns null and leaves the bracket unread.
        int     position = getPosition();
        boolean bracket  = readIfThis(Tokens.OPENBRACKET);

        for (String option : options) {
            if (isWord(option)) {
                read();

                if (bracket) {
                    readThis(Tokens.CLOSEBRACKET);
                }

                return option;
            }
        }

        // Without a bracket nothing has been consumed, so no rewind is needed.
        if (bracket) {
            rewind(position);
        }

        return null;
    }

    /** Reads a bracketed list of strings or words, as ('a', b). */
    private List<String> readStringList() {

        // At least one item is required, and the list keeps the order written.
        List<String> list = new ArrayList<>();

        readThis(Tokens.OPENBRACKET);

        while (true) {
            list.add(readStringOrWord());

            if (!readIfThis(Tokens.COMMA)) {
                break;
            }
        }

        readThis(Tokens.CLOSEBRACKET);

        return list;
    }

    // ----------------------------------------------------------------------------------------
    // process queues

    /** Process verbs and the statement each makes. */
    private static final String[] PROCESS_VERBS = {
        "RETRY", "REOFFER", "DISCARD", "ACKNOWLEDGE", "ACK", "UNACKNOWLEDGE", "FAIL", "SKIP",
        "PEND", "EXPIRE"
    };
    /**
     * Parallel to PROCESS_VERBS: the verb at an index selects the type at the same index, so
     * ACKNOWLEDGE and ACK share a type. The two arrays must keep the same length and order.
     */
    private static final int[] PROCESS_VERB_TYPES = {
        3015, 3088, 3016, 3147, 3147, 3148, 3149, 3150, 3151, 3152
    };

    /** Returns true when the current token is a process verb followed by PROCESS. */
    private boolean isProcessCommandWord() {

        // Returns false at once when PROCESS does not follow. A quoted identifier is never taken
        // as a verb.
        if (peekNext().token.tokenType != Tokens.PROCESS) {
            return false;
        }

        for (String verb : PROCESS_VERBS) {
            if (verb.equalsIgnoreCase(token.tokenString) && !token.isDelimitedIdentifier) {
                return true;
            }
        }

        return false;
    }

    /** Reads the id of a process: a string or a word. */
    private String readProcessId() {
        // Process ids are kept as text, quoted or bare.
        return readStringOrWord();
    }

    /** Reads IN | ON | FROM [PROCESS QUEUE] name and returns the process queue. */
    private ProcessQueueCollection readProcessQueue() {

        // The preposition may be IN, ON or FROM, and the queue name may be preceded by kind words
        // such as PROCESS QUEUE.
        if (!readIfThis(Tokens.IN) && !readIfThis(Tokens.ON)) {
            readThis(Tokens.FROM);
        }

        return (ProcessQueueCollection) readCollectionOf(ProcessQueueCollection.class,
                "process queue");
    }

    /**
     * Compiles verb PROCESS id IN [PROCESS QUEUE] queue [TO [PROCESS QUEUE] queue], where the
     * verb is RETRY, REOFFER, DISCARD, ACKNOWLEDGE (ACK), UNACKNOWLEDGE, FAIL, SKIP, PEND or
     * EXPIRE; TO moves the process record to another process queue.
     */
    private Statement compileProcessCommand() {

        // type stays -1 only when no verb matches, which cannot happen after isProcessCommandWord
        // has returned true, as compileWordCommand checks before calling.
        int type = -1;

        for (int i = 0; i < PROCESS_VERBS.length; i++) {
            if (PROCESS_VERBS[i].equalsIgnoreCase(token.tokenString)) {
                type = PROCESS_VERB_TYPES[i];
            }
        }

        read();
        readThis(Tokens.PROCESS);

        String                 processId = readProcessId();
        ProcessQueueCollection queue     = readProcessQueue();

        // TO names a target process queue. The write-name list holds only the source queue, in
        // both forms.
        if (readIfThis(Tokens.TO)) {
            ProcessQueueCollection target =
                (ProcessQueueCollection) readCollectionOf(ProcessQueueCollection.class,
                    "process queue");

            return new StatementCommand(type, new Object[] {
                queue, processId, target
            }, null, writeNames(queue));
        }

        return new StatementCommand(type, new Object[] {
            queue, processId
        }, null, writeNames(queue));
    }

    /**
     * Compiles, after SET PROCESS: id STATE state IN queue, or id METASET name = value IN queue.
     */
    private Statement compileSetProcess() {

        // The STATE form is recognised by peeking at the word after the id, so that form takes a
        // single-token id. The other form reads the id as a full expression, which METASET must
        // follow.
        if (isWord(peekNext().token, "STATE")) {
            String processId = readProcessId();

            read();

            // The state word must name a constant of ProcessState.
            ProcessState           state = readEnum(ProcessState.class);
            ProcessQueueCollection queue = readProcessQueue();

            return new StatementCommand(3090, new Object[] {
                queue, processId, state
            }, null, writeNames(queue));
        }

        // The METASET form resolves the id, the metadata name and the value against the session's
        // variables before the queue is read.
        Expression processIdExpr = readResolvedValueExpression();

        if (!isWord("METASET")) {
            throw unexpectedToken();
        }

        read();

        String metaName = readStringOrWord();

        readThis(Tokens.EQUALS);

        Expression             value = readResolvedValueExpression();
        ProcessQueueCollection queue = readProcessQueue();

        return new StatementCommand(3091, new Object[] {
            queue, processIdExpr, metaName, value
        }, null, writeNames(queue));
    }

    /**
     * Compiles, after DESCRIBE PROCESS: id METASET [name] IN queue, or id [STATE] IN queue.
     */
    private Statement compileDescribeProcess() {

        // An id of a single token followed by STATE, IN, ON or FROM is read as text. Otherwise the
        // id is an expression and METASET must follow it.
        Token next = peekNext().token;

        if (isWord(next, "STATE") || next.tokenType == Tokens.IN || next.tokenType == Tokens.ON
                || next.tokenType == Tokens.FROM) {
            String processId = readProcessId();

            if (isWord("STATE")) {
                read();
            }

            return new StatementCommand(3153, new Object[] {
                readProcessQueue(), processId
            });
        }

        // The expression form is tried only when the peek above did not see STATE or a
        // preposition.
        Expression processIdExpr = readResolvedValueExpression();

        if (!isWord("METASET")) {
            throw unexpectedToken();
        }

        read();

        // When METASET is followed directly by a preposition, no metadata name is given and the
        // command takes only the queue and the id.
        if (token.tokenType == Tokens.IN || token.tokenType == Tokens.ON
                || token.tokenType == Tokens.FROM) {
            return new StatementCommand(3093, new Object[] {
                readProcessQueue(), processIdExpr
            });
        }

        String metaName = readStringOrWord();

        return new StatementCommand(3092, new Object[] {
            readProcessQueue(), processIdExpr, metaName
        });
    }

    /** Compiles DRAIN [QUEUE] queue TO [QUEUE] queue [MAX n] [WHEN (selector)]. */
    private Statement compileDrain() {

        // DRAIN is consumed. Both queues must be blocking queues, and the word TO is required
        // between them.
        read();

        BlockingQueueCollection source =
            (BlockingQueueCollection) readCollectionOf(BlockingQueueCollection.class, "queue");

        readThis(Tokens.TO);

        BlockingQueueCollection target =
            (BlockingQueueCollection) readCollectionOf(BlockingQueueCollection.class, "queue");
        // MAX defaults to Integer.MAX_VALUE and the selector to an empty string when there is no
        // WHEN clause. Both queues are passed in the write-name list.
        int    count    = Integer.MAX_VALUE;
        String selector = "";

        if (readIfThis(Tokens.MAX)) {
            count = readInteger();
        }

        if (token.tokenType == Tokens.WHEN) {
            selector = readWhenClause();
        }

        return new StatementCommand(3146, new Object[] {
            source, target, Integer.valueOf(count), selector
        }, null, new NameManager.ObjectName[] {
            source.getObjectName(), target.getObjectName()
        });
    }

    // ----------------------------------------------------------------------------------------
    // replication

    /**
     * Compiles the rest of a command on a replica, after the command words: REPLICA name and,
     * for MATERIALIZE, [APPEND]; for SET REPLICA, REPLICATION ID n. The statement of a replica on
     * another node is sent there as it is written.
     */
    private Statement compileReplicaCommand(int type) {

        // The token is REPLICA on entry; callers leave it unread.
        readThis(Tokens.REPLICA);
        completeReplicationSourceNameGlobal(false);

        ReplicationEntityName name = readReplicationEntityName();
        Object                value;

        // The value depends on the command: whether APPEND follows for the materialize type, the
        // id after REPLICATION ID for the set type, and FALSE for any other type.
        switch (type) {

            case 3188 :
                value = Boolean.valueOf(isWord("APPEND"));

                if (((Boolean) value).booleanValue()) {
                    read();
                }
                break;

            case 3249 :
                readThis(Tokens.REPLICATION);

                if (!isWord("ID")) {
                    throw unexpectedToken();
                }

                read();

                value = Long.valueOf(readLong());
                break;

            default :
                value = Boolean.FALSE;
        }

        // Checked after the whole command has been read, so syntax errors are reported first.
        checkLocalReplica(name);

        return new StatementCommand(type, new Object[] {
            name, value
        });
    }

    /** Checks that a replica of this node exists. */
    private void checkLocalReplica(ReplicationEntityName name) {

        // Only names on this node are looked up. The result is not used; the lookup serves as the
        // existence check.
        if (name.isLocalNode()) {
            store.schemaManager.getSchemaObject(name.getSourceOrReplicaName(),
                                                name.getDataspaceName(),
                                                SchemaObject.REPLICA);
        }
    }

    /** Reads the name of a replication source and checks that a source of this node exists. */
    private ReplicationEntityName readReplicationSourceName() {

        // Sources of this node are checked as collections, and names on other nodes pass without a
        // check.
        completeReplicationSourceNameGlobal(true);

        ReplicationEntityName name = readReplicationEntityName();

        if (name.isLocalNode()) {
            store.schemaManager.getSchemaObject(name.getSourceOrReplicaName(),
                                                name.getDataspaceName(),
                                                SchemaObject.COLLECTION);
        }

        return name;
    }

    /** Compiles, after EVICT: REPLICA name FROM [REPLICATION SOURCE] source. */
    private Statement compileEvictReplica() {

        // The replica comes first in the text, but the source comes first in the arguments.
        // REPLICATION SOURCE before the source name is optional.
        readThis(Tokens.REPLICA);
        completeReplicationSourceNameGlobal(false);

        ReplicationEntityName replica = readReplicationEntityName();

        readThis(Tokens.FROM);

        if (readIfThis(Tokens.REPLICATION)) {
            readThis(Tokens.SOURCE);
        }

        ReplicationEntityName source = readReplicationSourceName();

        return new StatementCommand(3233, new Object[] {
            source, replica
        });
    }

    /** Compiles, after TRUNCATE: REPLICA name. */
    private Statement compileTruncateReplica() {

        // The token is REPLICA on entry, and compilePart has already consumed TRUNCATE.
        readThis(Tokens.REPLICA);
        completeReplicationSourceNameGlobal(false);

        ReplicationEntityName name  = readReplicationEntityName();
        Table                 table = null;

        // For a replica on this node, the table to truncate is the base table of the replica's
        // target collection, found at compile time. For a replica on another node the table stays
        // null. The two trailing FALSE flags are fixed.
        if (name.isLocalNode()) {
            ReplicationTarget replica =
                (ReplicationTarget) store.schemaManager.getSchemaObject(
                    name.getSourceOrReplicaName(), name.getDataspaceName(),
                    SchemaObject.REPLICA);

            table = store.schemaManager.getCollection(session, replica.getTargetCollectionName(),
                    name.getDataspaceName()).getBaseTable();
        }

        return new StatementCommand(3281, new Object[] {
            name, table, Boolean.FALSE, Boolean.FALSE
        });
    }

    /**
     * Compiles, after DUMP REPLICATION or LOAD REPLICATION: QUEUE [OF] collection TO | FROM
     * 'file' CONSTRAINED BY descriptor [UNIT SIZE n] [WITH EVENTS] [FOR (INSERT, UPDATE,
     * DELETE)]: writes the queue of an asynchronous replication source to a file of the
     * descriptor, or reads one into it.
     */
    private Statement compileReplicationQueueDumpLoad(boolean dump) {

        // QUEUE is required after DUMP REPLICATION or LOAD REPLICATION.
        readThis(Tokens.QUEUE);

        // OF or FOR may come before the table, and neither is required.
        if (!readIfThis(Tokens.OF)) {
            readIfThis(Tokens.FOR);
        }

        Table table = readTableName();

        // DUMP writes TO a file and LOAD reads FROM one.
        readThis(dump ? Tokens.TO
                      : Tokens.FROM);

        String file = readQuotedString();

        readThis(Tokens.CONSTRAINED);
        readThis(Tokens.BY);

        // The descriptor is looked up by the name given after CONSTRAINED BY, a string or a word.
        FileDescriptor descriptor = FileTable.getFileDescriptor(readStringOrWord());
        int            unitSize   = 1000;
        boolean        withEvents = false;
        Set<Integer>   operations = new HashSet<>();

        // The options may come in any order. The unit size defaults to 1000.
        while (true) {
            if (isWord("UNIT")) {
                read();
                readThis(Tokens.SIZE);

                unitSize = readInteger();
            } else if (token.tokenType == Tokens.WITH) {
                read();
                readThis(Tokens.EVENTS);

                withEvents = true;
            } else if (token.tokenType == Tokens.FOR) {
                read();
                readThis(Tokens.OPENBRACKET);

                // FOR lists at least one of INSERT, UPDATE and DELETE. Each is stored by its token
                // type, and a repeated one is kept only once in the set.
                while (true) {
                    if (token.tokenType != Tokens.INSERT && token.tokenType != Tokens.UPDATE
                            && token.tokenType != Tokens.DELETE) {
                        throw unexpectedToken();
                    }

                    operations.add(Integer.valueOf(token.tokenType));
                    read();

                    if (!readIfThis(Tokens.COMMA)) {
                        break;
                    }
                }

                readThis(Tokens.CLOSEBRACKET);
            } else {
                break;
            }
        }

        // Without a FOR clause, all three operations are included.
        if (operations.isEmpty()) {
            operations.add(Integer.valueOf(Tokens.INSERT));
            operations.add(Integer.valueOf(Tokens.UPDATE));
            operations.add(Integer.valueOf(Tokens.DELETE));
        }

        return new StatementCommand(dump ? 3226
                                         : 3227, new Object[] {
            descriptor, table, file, Integer.valueOf(unitSize), Boolean.valueOf(withEvents),
            operations
        });
    }

    // ----------------------------------------------------------------------------------------
    // dump, load and compare

    /**
     * Compiles, after DUMP or LOAD:
     * <pre>
     * DUMP COLLECTION name TO 'file' [options]
     * DUMP DATASPACE [name] TO 'file' [options]
     * LOAD COLLECTION name FROM 'file' [options] [AS new name] [MEMORY | LOGGED | PERSISTENT]
     * LOAD DATASPACE [name] FROM 'file' [options]
     * </pre>
     * Without a name, DUMP DATASPACE dumps the current dataspace and LOAD DATASPACE loads the
     * dataspace of the dump.
     * <pre>
     * options: COMPRESSED | IGNORE ERRORS | IGNORE FLOBS | IGNORE DEPENDENCIES | NO DATA
     *          | VERBOSE | WAIT | LIMIT n | PASSWORD 'password' | INCLUDE (kinds)
     *          | EXCLUDE (kinds) | PACKAGES (names) | GLOBAL TRUE | FALSE
     *          | MERGE | NEW | REPLACE [WITH TRUNCATE]
     * </pre>
     * The kinds are the option names of the object types, such as collections, functions or
     * flobs. WAIT runs the command to its end before the statement returns.
     */
    private Statement compileDumpLoad(boolean dump) {

        // COLLECTION or TABLE selects the collection form, DATASPACE or SCHEMA the dataspace form;
        // no other word is accepted.
        boolean collection;

        if (readIfThis(Tokens.COLLECTION) || readIfThis(Tokens.TABLE)) {
            collection = true;
        } else if (readIfThis(Tokens.DATASPACE) || readIfThis(Tokens.SCHEMA)) {
            collection = false;
        } else {
            throw unexpectedToken();
        }

        // The word that must follow the name: TO for DUMP, FROM for LOAD.
        int          direction = dump ? Tokens.TO
                                      : Tokens.FROM;
        SchemaObject object    = null;
        String       name      = null;

        // A name is present unless the direction word follows at once. A collection being dumped
        // must exist. For a collection load, an unknown name is kept as the name of the collection
        // to load into: the parser rewinds, reads it as a qualified name and keeps its last part,
        // so LOAD COLLECTION ds.newc FROM 'f' passes the name newc and no object.
        if (token.tokenType != direction) {
            if (collection) {
                completeCollection();

                int position = getPosition();

                object = readSchemaObjectNameOrNull(SchemaObject.COLLECTION);

                if (object == null) {
                    if (dump) {
                        throw com.alvitra.ds.error.Error.error(5501, lastReadName);
                    }

                    rewind(position);

                    name = readQualifiedName()[1];
                }
            } else {
                NameManager.ObjectName schemaName = readSchemaName();

                object = store.schemaManager.findSchema(schemaName.name);
            }
        } else if (collection) {
            // A collection command must name its collection.
            throw unexpectedToken();
        } else if (dump) {
            // DUMP DATASPACE without a name dumps the current dataspace. LOAD DATASPACE without a
            // name leaves both object and name null.
            object = store.schemaManager.findSchema(session.getCurrentDataspaceName().name);
        }

        // When an object was found, its own name replaces the name as written.
        if (object != null) {
            name = object.getObjectName().name;
        }

        readThis(direction);

        String              file        = readQuotedString();
        boolean             compressed  = false;
        boolean             ignore      = false;
        List<String>        include     = null;
        List<String>        exclude     = null;
        String              password    = null;
        boolean             noData      = false;
        // The merge mode is DEFAULT unless MERGE, NEW or REPLACE WITH TRUNCATE is given, and the
        // last one written wins.
        String              mergeMode   = "DEFAULT";
        boolean             verbose     = false;
        boolean             wait        = false;
        long                limit       = 0;
        List<String>        packages    = null;
        Map<String, Object> options     = new HashMap<>();

        // The options may come in any order and repeat. The loop stops at the first token that is
        // none of them.
        while (true) {
            if (isWord("COMPRESSED")) {
                read();

                compressed = true;
            } else if (token.tokenType == Tokens.IGNORE) {
                read();

                if (isWord("ERRORS")) {
                    ignore = true;
                } else if (isWord("FLOBS")) {
                    options.put("IGNOREFLOBS", Boolean.TRUE);
                } else if (isWord("DEPENDENCIES")) {
                    options.put("IGNOREDEPENDENCIES", Boolean.TRUE);
                } else {
                    throw unexpectedToken();
                }

                read();
            } else if (token.tokenType == Tokens.NO) {
                read();
                readThis(Tokens.DATA);

                noData = true;
            } else if (isWord("VERBOSE")) {
                read();

                verbose = true;
            } else if (token.tokenType == Tokens.WAIT) {
                read();

                wait = true;
            } else if (token.tokenType == Tokens.LIMIT) {
                read();

                limit = readLong();
            } else if (token.tokenType == Tokens.PASSWORD) {
                read();

                password = readQuotedString();
            } else if (isWord("INCLUDE")) {
                read();

                include = readStringList();
            } else if (token.tokenType == Tokens.EXCLUDE) {
                read();

                exclude = readStringList();
            } else if (isWord("PACKAGES")) {
                read();

                packages = readStringList();
            } else if (token.tokenType == Tokens.GLOBAL) {
                read();

                options.put(CommandOptions.PACKAGES_GLOBAL, Boolean.valueOf(readBoolean()));
            } else if (token.tokenType == Tokens.MERGE) {
                read();

                mergeMode = "MERGE";
            } else if (token.tokenType == Tokens.NEW) {
                read();

                mergeMode = "NEW";
            } else if (token.tokenType == Tokens.REPLACE) {
                read();
                readThis(Tokens.WITH);
                readThis(Tokens.TRUNCATE);

                mergeMode = "REPLACE_WITH_TRUNCATE";
            } else if (!dump && collection && token.tokenType == Tokens.AS) {
                // AS new name and the MEMORY, LOGGED or PERSISTENT model are options of a
                // collection load only. In the other commands these tokens end the option list.
                read();

                options.put(CommandOptions.NEW_COLLECTION_NAME, readWord());
            } else if (!dump && collection && (token.tokenType == Tokens.MEMORY
                       || token.tokenType == Tokens.LOGGED
                       || token.tokenType == Tokens.PERSISTENT)) {
                options.put(CommandOptions.NEW_MEMORY_MODEL, Integer.valueOf(token.tokenType));
                read();
            } else {
                break;
            }
        }

        // Four command types, selected by the two flags dump and collection.
        int type = dump ? (collection ? 3096
                                      : 3098)
                        : (collection ? 3097
                                      : 3099);

        // The argument array has fixed slots, several of them null here. The options map carries
        // the less common options by key.
        return new StatementCommand(type, new Object[] {
            object, name, file, Boolean.valueOf(compressed), Boolean.valueOf(ignore), include,
            exclude, password, Boolean.valueOf(noData), mergeMode, null, Boolean.valueOf(verbose),
            null, Boolean.valueOf(wait), null, Long.valueOf(limit), null, options, packages
        });
    }

    /**
     * Compiles COMPARE DATASPACE [name] WITH DUMP 'file' [PASSWORD 'password'] [VERBOSE]: lists
     * how the objects of the dataspace differ from those of a dump.
     */
    private Statement compileCompareDataspace() {

        // COMPARE is consumed, and DATASPACE or SCHEMA is required after it.
        read();

        if (!readIfThis(Tokens.DATASPACE)) {
            readThis(Tokens.SCHEMA);
        }

        // The name is optional: WITH directly after the kind word means the current dataspace.
        NameManager.ObjectName name = token.tokenType == Tokens.WITH
                                      ? session.getCurrentDataspaceName()
                                      : readSchemaName();

        readThis(Tokens.WITH);

        if (!isWord("DUMP")) {
            throw unexpectedToken();
        }

        read();

        String  file     = readQuotedString();
        String  password = null;
        boolean verbose  = false;

        while (true) {
            if (readIfThis(Tokens.PASSWORD)) {
                password = readQuotedString();
            } else if (isWord("VERBOSE")) {
                read();

                verbose = true;
            } else {
                break;
            }
        }

        return new StatementCommand(3316, new Object[] {
            name, file, Boolean.valueOf(verbose), password
        });
    }

    /**
     * Compiles EXPORT:
     * <pre>
     * EXPORT (query) TO 'file' [FORMAT CSV | JSON | XML] [WITH HEADERS] [ALL QUOTED]
     * EXPORT FUNCTIONS [USER | SYSTEM | ALL] [FULL] [GROUP group] [AS JSON | XML] [IN dataspace]
     * EXPORT FUNCTION name AS FUNCTION TABLE table [INCLUDE PARAMETERS]
     * EXPORT SEMAGRAPH FOR service AS table
     * </pre>
     */
    private Statement compileExport() {

        read();

        // The bracketed query is not parsed here. Tokens are skipped while the bracket depth is
        // counted, and the text of the brackets is kept, so EXPORT ((SELECT 1)) TO 'f' keeps
        // (SELECT 1). Reaching the end of the text inside the brackets is an error.
        if (token.tokenType == Tokens.OPENBRACKET) {
            int start = getPosition();

            read();

            // Depth 1 stands for the opening bracket just read. The loop ends after the token that
            // brings the depth back to 0.
            int depth = 1;

            while (depth > 0) {
                if (token.tokenType == Tokens.X_ENDPARSE) {
                    throw unexpectedToken();
                }

                if (token.tokenType == Tokens.OPENBRACKET) {
                    depth++;
                } else if (token.tokenType == Tokens.CLOSEBRACKET) {
                    depth--;
                }

                read();
            }

            String query = getLastPart(start);

            // Drops the first and last characters of the captured text and trims the rest.
            query = query.substring(1, query.length() - 1).trim();

            readThis(Tokens.TO);

            String  file      = readQuotedString();
            // The format defaults to CSV. FORMAT must name CSV, JSON or XML.
            int     format    = Tokens.CSV;
            boolean headers   = false;
            boolean allQuoted = false;

            while (true) {
                if (readIfThis(Tokens.FORMAT)) {
                    if (token.tokenType != Tokens.CSV && token.tokenType != Tokens.JSON
                            && token.tokenType != Tokens.XML) {
                        throw unexpectedToken();
                    }

                    format = token.tokenType;

                    read();
                } else if (token.tokenType == Tokens.WITH) {
                    read();

                    if (!isWord("HEADERS")) {
                        throw unexpectedToken();
                    }

                    read();

                    headers = true;
                } else if (token.tokenType == Tokens.ALL) {
                    read();

                    if (!isWord("QUOTED")) {
                        throw unexpectedToken();
                    }

                    read();

                    allQuoted = true;
                } else {
                    break;
                }
            }

            return new StatementCommand(3282, new Object[] {
                query, file, Integer.valueOf(format), Boolean.valueOf(headers),
                Boolean.valueOf(allQuoted)
            });
        }

        // The other EXPORT forms are FUNCTIONS, FUNCTION and SEMAGRAPH, each consumed here before
        // its own compiler runs.
        if (isWord("FUNCTIONS")) {
            read();

            return compileExportFunctions();
        }

        if (token.tokenType == Tokens.FUNCTION) {
            read();

            return compileCreateFunctionTable();
        }

        if (isWord("SEMAGRAPH")) {
            read();

            return compileCreateSemagraph();
        }

        throw unexpectedToken();
    }

    /** Compiles the rest of EXPORT FUNCTIONS. */
    private Statement compileExportFunctions() {

        // namespace defaults to ALL. full and format stay -1 unless FULL or AS JSON | XML is
        // given, and group stays null without GROUP.
        int                                       namespace = Tokens.ALL;
        int                                       full      = -1;
        int                                       format    = -1;
        SQLFunctionsMetaData.SQLFunctionMetaData.Group group = null;

        if (token.tokenType == Tokens.USER || token.tokenType == Tokens.SYSTEM
                || token.tokenType == Tokens.ALL) {
            namespace = token.tokenType;

            read();
        }

        // FULL, GROUP and AS may come in any order after the optional namespace word.
        while (true) {
            if (token.tokenType == Tokens.FULL) {
                read();

                full = Tokens.FULL;
            } else if (token.tokenType == Tokens.GROUP) {
                read();

                group = readEnum(SQLFunctionsMetaData.SQLFunctionMetaData.Group.class);
            } else if (token.tokenType == Tokens.AS) {
                read();

                if (token.tokenType != Tokens.JSON && token.tokenType != Tokens.XML) {
                    throw unexpectedToken();
                }

                format = token.tokenType;

                read();
            } else {
                break;
            }
        }

        // IN dataspace is read after the options, since readInDataspace runs while the arguments
        // are built.
        return new StatementCollectionQuery(3235, new Object[] {
            readInDataspace(), Integer.valueOf(format), Integer.valueOf(full),
            Integer.valueOf(namespace), group
        });
    }

    // ----------------------------------------------------------------------------------------
    // recovery log, packages, caches, flobs, snapshots

    /**
     * Compiles, after REPLAY or CLEAR: RECOVERY LOG [statement id] [WHERE condition] (3137
     * replays the statements of the recovery log, 3138 deletes them); or, after LIST, the
     * listing (3168).
     */
    private Statement compileRecoveryLog(int type) {

        // Callers leave RECOVERY unread, and it is checked here along with the LOG that follows.
        if (!isWord("RECOVERY")) {
            throw unexpectedToken();
        }

        read();
        readThis(Tokens.LOG);

        Expression id = null;

        // An id is any value expression that stands before WHERE or the end of the statement.
        if (token.tokenType != Tokens.WHERE && token.tokenType != Tokens.X_ENDPARSE
                && token.tokenType != Tokens.SEMICOLON) {
            id = readResolvedValueExpression();
        }

        String where = null;

        if (readIfThis(Tokens.WHERE)) {
            where = readRemainingText();
        }

        // The listing needs the id as a number when the statement is compiled, so the expression
        // is evaluated now: LIST RECOVERY LOG 7 gives 7, and no id gives -1. REPLAY and CLEAR keep
        // the expression itself.
        if (type == 3168) {
            int statementId = id == null ? -1
                                         : ((Number) id.getValue(session)).intValue();

            return new StatementCommand(type, new Object[] {
                Integer.valueOf(statementId), where
            });
        }

        return new StatementCommand(type, new Object[] {
            id, where
        });
    }

    /**
     * Compiles, after REGISTER, UNREGISTER or ALTER: PACKAGE [MANIFEST] type.name [AUTOLOAD TRUE |
     * FALSE] [SEQUENCE n]: changes the packages that the dataspace loads.
     */
    private Statement compilePackageManifest(int type) {

        // PACKAGE is required, and MANIFEST after it is optional.
        if (!isWord("PACKAGE")) {
            throw unexpectedToken();
        }

        read();

        if (isWord("MANIFEST")) {
            read();
        }

        String[]    name        = readQualifiedName();
        PackageType packageType;

        // The name must be qualified: the qualifier gives the package type and the second part the
        // package name.
        if (name[0] == null) {
            throw unexpectedToken();
        }

        // The qualifier is lower-cased before it is matched against the PackageType constants, so
        // it may be written in any case. An unknown type is reported with its name.
        try {
            packageType = PackageType.valueOf(name[0].toLowerCase());
        } catch (IllegalArgumentException e) {
            throw unexpectedToken("Invalid package type '" + name[0] + "'.");
        }

        // Unregistering takes only the type and the name.
        if (type == 3174) {
            return new StatementCommand(type, new Object[] {
                packageType, name[1]
            });
        }

        // autoload is false and sequence is -1 unless given. AUTOLOAD and SEQUENCE may come in
        // either order.
        boolean autoload = false;
        long    sequence = -1;

        while (true) {
            if (isWord("AUTOLOAD")) {
                read();

                autoload = readBoolean();
            } else if (readIfThis(Tokens.SEQUENCE)) {
                sequence = readLong();
            } else {
                break;
            }
        }

        return new StatementCommand(type, new Object[] {
            packageType, name[1], Boolean.valueOf(autoload), Long.valueOf(sequence)
        });
    }

    /** Compiles, after INVALIDATE: [VIRTUAL TABLE] name [CACHE]. */
    private Statement compileInvalidateCache() {

        // The collection must be a virtual table, optionally preceded by kind words such as
        // VIRTUAL TABLE. A trailing CACHE is optional.
        VirtualTableCollection table =
            (VirtualTableCollection) readCollectionOf(VirtualTableCollection.class,
                "virtual table");

        if (isWord("CACHE")) {
            read();
        }

        return new StatementCommand(3111, new Object[] {
            table
        });
    }

    /**
     * Reads collections with optional column lists, as c1 (a, b), c2, and returns the columns
     * by collection name; no list means every column.
     */
    private Map<String, Set<String>> readCollectionColumnsMap() {

        // A LinkedHashMap keeps the collections in the order written, and a collection named twice
        // keeps the columns of its last mention. An empty set means every column: FOR a (x, y), b
        // gives {a=[x, y], b=[]}.
        Map<String, Set<String>> collections = new LinkedHashMap<>();

        readIfThis(Tokens.FOR);

        while (true) {
            completeCollection();

            Collection  collection = (Collection) readSchemaObjectName(SchemaObject.COLLECTION);
            Set<String> columns    = new LinkedHashSet<>();

            if (readIfThis(Tokens.OPENBRACKET)) {
                while (true) {
                    columns.add(readWord());

                    if (!readIfThis(Tokens.COMMA)) {
                        break;
                    }
                }

                readThis(Tokens.CLOSEBRACKET);
            }

            collections.put(collection.getObjectName().name, columns);

            if (!readIfThis(Tokens.COMMA)) {
                break;
            }
        }

        return collections;
    }

    /** Compiles, after VALIDATE FLOBS: collections [NOT EMPTY] [DETAILS]. */
    private Statement compileValidateFlobs() {

        // The collections come first and the options after them, in any order.
        Map<String, Set<String>> collections = readCollectionColumnsMap();
        boolean                  notEmpty    = false;
        boolean                  details     = false;

        // NOT must be followed by the word EMPTY. DETAILS is a plain word.
        while (true) {
            if (token.tokenType == Tokens.NOT) {
                read();

                if (!isWord("EMPTY")) {
                    throw unexpectedToken();
                }

                read();

                notEmpty = true;
            } else if (isWord("DETAILS")) {
                read();

                details = true;
            } else {
                break;
            }
        }

        return new StatementCollectionQuery(3310, new Object[] {
            collections, Boolean.valueOf(notEmpty), Boolean.valueOf(details)
        });
    }

    /**
     * Compiles, after MATERIALIZE SNAPSHOT: name FROM 'file' | [COLLECTION] collection
     * [DELIMITED] [FORCE] [MERGE] [READ ONLY] [DEFRAG], or name TO 'file' [DEFRAG]: fills the
     * snapshot from a file or a collection, or saves it to a file.
     */
    private Statement compileMaterializeSnapshot() {

        // The first name must be a snapshot, optionally preceded by kind words.
        SnapshotCollection snapshot = (SnapshotCollection) readCollectionOf(
            SnapshotCollection.class, "snapshot");
        // FROM fills the snapshot, and without FROM, TO is required.
        boolean    from       = readIfThis(Tokens.FROM);
        String     path       = null;
        Collection collection = null;

        if (!from) {
            readThis(Tokens.TO);
        }

        // A quoted path is accepted in either direction. A collection source, with COLLECTION
        // optional before its name, is accepted only after FROM.
        if (token.tokenType == Tokens.X_VALUE) {
            path = readQuotedString();
        } else if (from) {
            readIfThis(Tokens.COLLECTION);
            completeCollection();

            collection = (Collection) readSchemaObjectName(SchemaObject.COLLECTION);
        } else {
            throw unexpectedToken();
        }

        // The options may come in any order and are not checked against the direction here.
        boolean readOnly  = false;
        boolean defrag    = false;
        boolean delimited = false;
        boolean force     = false;
        boolean merge     = false;

        while (true) {
            if (token.tokenType == Tokens.READ) {
                read();
                readThis(Tokens.ONLY);

                readOnly = true;
            } else if (readIfThis(Tokens.DEFRAG)) {
                defrag = true;
            } else if (isWord("DELIMITED")) {
                read();

                delimited = true;
            } else if (isWord("FORCE")) {
                read();

                force = true;
            } else if (readIfThis(Tokens.MERGE)) {
                merge = true;
            } else {
                break;
            }
        }

        return new StatementCommand(3240, new Object[] {
            snapshot, Boolean.valueOf(from), path, collection, Boolean.valueOf(readOnly),
            Boolean.valueOf(defrag), Boolean.valueOf(delimited), Boolean.valueOf(force),
            Boolean.valueOf(merge)
        });
    }

    /**
     * Compiles BUILD [SNAPSHOT] INDEX name [RESET] [READ ONLY] [, name ...]: builds indexes of
     * snapshot tables, in parallel when there are several.
     */
    private Statement compileBuildSnapshotIndexes() {

        // BUILD is consumed. SNAPSHOT is optional, and INDEX or INDEXES is required.
        read();
        readIfThis(Tokens.SNAPSHOT);

        if (!readIfThis(Tokens.INDEX)) {
            readThis(Tokens.INDEXES);
        }

        // Each entry is a three-element array of index, reset flag and read-only flag, one per
        // named index.
        List<Object[]> indexes = new ArrayList<>();

        while (true) {
            Index   index    = (Index) readSchemaObjectName(SchemaObject.INDEX);
            boolean reset    = false;
            boolean readOnly = false;

            while (true) {
                if (readIfThis(Tokens.RESET)) {
                    reset = true;
                } else if (token.tokenType == Tokens.READ) {
                    read();
                    readThis(Tokens.ONLY);

                    readOnly = true;
                } else {
                    break;
                }
            }

            indexes.add(new Object[] {
                index, Boolean.valueOf(reset), Boolean.valueOf(readOnly)
            });

            if (!readIfThis(Tokens.COMMA)) {
                break;
            }
        }

        return new StatementCollectionQuery(3242, new Object[] {
            indexes
        });
    }

    // ----------------------------------------------------------------------------------------
    // CHECK

    /**
     * Compiles CHECK:
     * <pre>
     * CHECK COLLECTION name [LOBS | FLOBS | TYPES [NORMALIZE OBSOLETE | ALL]
     *                       | DUPLICATES [RESOLVE] [ORDER BY column [DESC]] [LIMIT n]]
     * CHECK FLOBS [IN collection, ... | ALL] [DETAILS]
     * CHECK LOBS
     * CHECK TYPES
     * </pre>
     */
    private Statement compileCheck() {

        // CHECK is consumed, and completion is offered for the four forms.
        readThis(Tokens.CHECK);
        completeSimpleTree("collection", "flobs", "lobs", "types");

        if (readIfThis(Tokens.COLLECTION) || readIfThis(Tokens.TABLE)) {
            return compileCheckCollection();
        }

        if (isWord("FLOBS")) {
            read();

            // Collections are kept by name, in the order written, with duplicates dropped. ALL and
            // IN are alternatives; with neither, the set stays empty and all stays false.
            Set<String> collections = new LinkedHashSet<>();
            boolean     all         = false;
            boolean     details     = false;

            // FOR may stand in place of IN.
            if (readIfThis(Tokens.ALL)) {
                all = true;
            } else if (readIfThis(Tokens.IN) || readIfThis(Tokens.FOR)) {
                while (true) {
                    completeCollection();

                    Collection collection =
                        (Collection) readSchemaObjectName(SchemaObject.COLLECTION);

                    collections.add(collection.getObjectName().name);

                    if (!readIfThis(Tokens.COMMA)) {
                        break;
                    }
                }
            }

            if (isWord("DETAILS")) {
                read();

                details = true;
            }

            return new StatementCollectionQuery(3190, new Object[] {
                collections, Boolean.valueOf(all), Boolean.valueOf(details)
            });
        }

        if (isWord("LOBS")) {
            read();

            return new StatementCollectionQuery(3192, new Object[0]);
        }

        if (readIfThis(Tokens.TYPES)) {
            return new StatementCollectionQuery(3201, new Object[0]);
        }

        throw unexpectedToken();
    }

    /** Compiles the rest of CHECK COLLECTION. */
    private Statement compileCheckCollection() {

        // Completion candidates for collection names are offered before the name is read.
        completeCollection();

        AbstractCollection collection =
            (AbstractCollection) readSchemaObjectName(SchemaObject.COLLECTION);
        boolean                            lobs       = false;
        boolean                            flobs      = false;
        boolean                            types      = false;
        boolean                            duplicates = false;
        boolean                            resolve    = false;
        String                             orderBy    = null;
        boolean                            desc       = false;
        Integer                            limit      = null;
        TableTypesValidator.NormalizeScope scope      = null;

        // At most one of LOBS, FLOBS, TYPES and DUPLICATES is read, and the others stay false.
        if (isWord("LOBS")) {
            read();

            lobs = true;
        } else if (isWord("FLOBS")) {
            read();

            flobs = true;
        } else if (readIfThis(Tokens.TYPES)) {
            types = true;

            if (isWord("NORMALIZE")) {
                read();

                // NORMALIZE is followed by a constant of NormalizeScope. Without it, scope stays
                // null.
                scope = readEnum(TableTypesValidator.NormalizeScope.class);
            }
        } else if (isWord("DUPLICATES")) {
            read();

            duplicates = true;

            if (isWord("RESOLVE")) {
                read();

                resolve = true;
            }

            // ORDER BY takes one column name, with an optional ASC or DESC.
            if (readIfThis(Tokens.ORDER)) {
                readThis(Tokens.BY);

                orderBy = readWord();

                if (readIfThis(Tokens.DESC)) {
                    desc = true;
                } else {
                    readIfThis(Tokens.ASC);
                }
            }

            // LIMIT takes a number, and the limit stays null when LIMIT is absent.
            if (readIfThis(Tokens.LIMIT)) {
                limit = Integer.valueOf(readInteger());
            }
        }

        // The collection's name is passed alongside the arguments, and null fills the position
        // after it.
        return new StatementCollectionQuery(3189, new Object[] {
            collection, Boolean.valueOf(lobs), Boolean.valueOf(flobs), Boolean.valueOf(types),
            Boolean.valueOf(duplicates), Boolean.valueOf(resolve), orderBy, Boolean.valueOf(desc),
            limit, scope
        }, collection.getObjectName(), null);
    }

    // ----------------------------------------------------------------------------------------
    // a reference to an object of any kind

    /**
     * Reads an optional kind of object and its name, and returns the object: a collection,
     * view, function, actor, trigger, timer, server, job, sequence, type, domain, facets,
     * aspects, index, text index, reference link, knowledge graph type or instance, replica or
     * dataspace. Without a kind, the name is looked for among collections, functions, actors,
     * triggers and views.
     */
    private SchemaObject readObjectReference() {

        int kind = -1;

        switch (token.tokenType) {

            // A dataspace is looked up by name and returned directly. The result is null when no
            // dataspace has that name.
            case Tokens.DATASPACE :
            case Tokens.SCHEMA : {
                read();

                NameManager.ObjectName name = readSchemaName();

                return store.schemaManager.findSchema(name.name);
            }
            case Tokens.COLLECTION :
            case Tokens.TABLE :
            case Tokens.MAP :
            case Tokens.QUEUE :
                read();

                kind = SchemaObject.COLLECTION;
                break;

            case Tokens.VIEW :
                read();

                kind = SchemaObject.VIEW;
                break;

            case Tokens.FUNCTION :
                read();

                kind = SchemaObject.FUNCTION;
                break;

            case Tokens.PROCEDURE :
                read();

                kind = SchemaObject.PROCEDURE;
                break;

            case Tokens.ACTOR :
                read();

                kind = SchemaObject.ACTOR;
                break;

            // The trigger prefixes are the same as in ENABLE: EVENT, WINDOW or REPLICATION,
            // optionally followed by VALIDATE or MODIFY, and then TRIGGER.
            case Tokens.EVENT :
            case Tokens.WINDOW :
            case Tokens.REPLICATION :
            case Tokens.TRIGGER :
                if (token.tokenType != Tokens.TRIGGER) {
                    read();

                    if (isWord("VALIDATE") || isWord("MODIFY")) {
                        read();
                    }
                }

                readThis(Tokens.TRIGGER);

                kind = SchemaObject.TRIGGER;
                break;

            case Tokens.TIMER :
                read();

                kind = SchemaObject.TIMER;
                break;

            case Tokens.SERVER :
                read();

                kind = SchemaObject.SERVER;
                break;

            case Tokens.JOB :
                read();

                kind = SchemaObject.JOB;
                break;

            case Tokens.SEQUENCE :
                read();

                kind = SchemaObject.SEQUENCE;
                break;

            case Tokens.TYPE :
                read();

                kind = SchemaObject.TYPE;
                break;

            case Tokens.DOMAIN :
                read();

                kind = SchemaObject.DOMAIN;
                break;

            case Tokens.INDEX :
                read();

                kind = SchemaObject.INDEX;
                break;

            case Tokens.TEXT :
                read();
                readThis(Tokens.INDEX);

                kind = SchemaObject.TEXT_INDEX;
                break;

            case Tokens.REPLICA :
                read();

                kind = SchemaObject.REPLICA;
                break;

            case Tokens.KGRAPH :
                read();

                // KGRAPH TYPE and KGRAPH DEFINITION name a graph type, while a bare KGRAPH names a
                // graph instance.
                if (readIfThis(Tokens.TYPE) || readIfThis(Tokens.DEFINITION)) {
                    kind = SchemaObject.KGRAPH_TYPE;
                } else {
                    kind = SchemaObject.KGRAPH_INSTANCE;
                }
                break;

            default :
                if (isWord("FACETS")) {
                    read();

                    kind = SchemaObject.FACETS;
                } else if (isWord("ASPECTS")) {
                    read();

                    kind = SchemaObject.ASPECTS;
                } else if (isWord("REFERENCE")) {
                    read();

                    if (!isWord("LINK")) {
                        throw unexpectedToken();
                    }

                    read();

                    kind = SchemaObject.REFERENCE_LINK;
                } else if (isWord("KNODE") || isWord("KLINK")) {
                    kind = isWord("KNODE") ? SchemaObject.KNODE_TYPE
                                           : SchemaObject.KLINK_TYPE;

                    read();
                    readThis(Tokens.TYPE);
                }
        }

        // Types and domains are resolved through the schema manager in the named or current
        // dataspace, not by a lookup by kind.
        if (kind == SchemaObject.TYPE || kind == SchemaObject.DOMAIN) {
            String[] name = readQualifiedName();
            Type     type = store.schemaManager.getDomainOrDistinctType(name[1],
                name[0] == null ? session.getCurrentDataspaceName().name
                                : name[0], true);

            return type;
        }

        // With a kind word, the name is looked up as that kind, and a miss is handled below.
        if (kind != -1) {
            SchemaObject object = readSchemaObjectNameOrNull(kind);

            // A collection name that is not found is tried once more as a table. lastReadName is
            // split at the dots: the last part is the name and, when there are several parts, the
            // first part is the dataspace, so ds.orders looks for table orders in ds.
            if (object == null && kind == SchemaObject.COLLECTION) {
                String[] parts = lastReadName.split("\\.");

                object = findSchemaObject(parts[parts.length - 1],
                                          parts.length > 1 ? parts[0]
                                                           : null, SchemaObject.TABLE);
            }

            // A kind lookup that still found nothing is reported with the name as read.
            if (object == null) {
                throw com.alvitra.ds.error.Error.error(5501, lastReadName);
            }

            return object;
        }

        // Without a kind, the name is tried as a collection, function, actor, trigger, view and
        // table, in that order, and the first match wins.
        String[]     name   = readQualifiedName();
        SchemaObject object = null;
        int[]        kinds  = {
            SchemaObject.COLLECTION, SchemaObject.FUNCTION, SchemaObject.ACTOR,
            SchemaObject.TRIGGER, SchemaObject.VIEW, SchemaObject.TABLE
        };

        for (int i = 0; i < kinds.length && object == null; i++) {
            object = findSchemaObject(name[1], name[0], kinds[i]);
        }

        if (object == null) {
            throw com.alvitra.ds.error.Error.error(5501,
                    name[0] == null ? name[1]
                                    : name[0] + "." + name[1]);
        }

        return object;
    }

    /** Reads [LOCAL] [EXTERNAL] [DEPTH n] and one more flag word; returns the four values. */
    private Object[] readDependencyOptions(String flagWord) {

        // Defaults: neither LOCAL nor EXTERNAL, depth 0, and no flag. The options may come in any
        // order.
        boolean local    = false;
        boolean external = false;
        int     depth    = 0;
        boolean flag     = false;

        while (true) {
            if (token.tokenType == Tokens.LOCAL) {
                read();

                local = true;
            } else if (token.tokenType == Tokens.EXTERNAL) {
                read();

                external = true;
            } else if (token.tokenType == Tokens.DEPTH) {
                read();

                depth = readInteger();
            } else if (isWord(flagWord)) {
                read();

                flag = true;
            } else if (token.tokenType == Tokens.WITH) {
                read();

                if (!isWord(flagWord)) {
                    throw unexpectedToken();
                }

                read();

                flag = true;
            } else {
                break;
            }
        }

        // When neither LOCAL nor EXTERNAL is given, both are set. LIST DEPENDENCIES OF x therefore
        // covers local and external dependencies.
        if (!local && !external) {
            local    = true;
            external = true;
        }

        // The order is fixed, because compileList copies these four values by index into the
        // command's arguments.
        return new Object[] {
            Boolean.valueOf(local), Boolean.valueOf(external), Integer.valueOf(depth),
            Boolean.valueOf(flag)
        };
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

        // The session's variables act as the outer scope for the expressions read by RAISE, READ,
        // TAKE and KGRAPH.
        RangeVariable[] ranges = getSessionRanges();

        switch (token.tokenType) {

            case Tokens.PRINT :
                return compilePrint(null, null);

            case Tokens.RAISE :
                return compileRaise(ranges);

            case Tokens.ENQUEUE :
            case Tokens.DEQUEUE :
                return compileQueueOperations();

            // RESET is consumed. REPLICA, or REPLICATION SOURCE name METRICS, come next; any other
            // word after RESET is read as a timer operation.
            case Tokens.RESET :
                read();

                if (token.tokenType == Tokens.REPLICA) {
                    return compileReplicaResumeSuspendStartStopStatement(3220);
                }

                if (token.tokenType == Tokens.REPLICATION) {
                    read();
                    readThis(Tokens.SOURCE);

                    ReplicationEntityName source = readReplicationSourceName();

                    readThis(Tokens.METRICS);

                    return new StatementCommand(3239, new Object[] {
                        source
                    });
                }

                // The timer compiler reads whatever follows RESET.
                return compileTimerOperation(3077);

            case Tokens.CANCEL :
                read();

                return compileTimerOperation(3081);

            case Tokens.BIND :
                return compileBindEventProducer();

            // SEARCH DEFINITIONS and SEARCH OBJECTS are told apart by peeking, and any other
            // SEARCH goes to compileFind. DEFINITIONS searches in TEXT mode unless MATCH is given.
            case Tokens.SEARCH :
                if (isWord(peekNext().token, "DEFINITIONS")) {
                    read();
                    read();

                    FullTextQuery.SearchType mode = FullTextQuery.SearchType.TEXT;

                    if (readIfThis(Tokens.MATCH)) {
                        mode = FullTextQuery.SearchType.MATCH;
                    } else {
                        readIfThis(Tokens.TEXT);
                    }

                    return new StatementCollectionQuery(3268, new Object[] {
                        readQuotedString(), mode
                    });
                }

                if (isWord(peekNext().token, "OBJECTS")) {
                    read();
                    read();

                    return new StatementCollectionQuery(3276, new Object[] {
                        readQuotedString()
                    });
                }

                return compileFind();

            // EXEC is consumed, and the token after it picks between the immediate form and the
            // block form.
            case Tokens.EXEC :
                read();

                if (token.tokenType == Tokens.IMMEDIATE) {
                    return compileExecImmediate(null, null);
                }

                return compileExecBlock(null, null);

            // LINK and UNLINK accept only FILE or SNAPSHOT after the verb; the error names both
            // choices.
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
            // READ and TAKE are expressions. They are resolved against the session's variables and
            // wrapped as an expression statement.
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

        // Control statements cannot stand alone in a session, so they are compiled as the body of
        // a routine. Anything else must be a type definition, method call or function unit call,
        // and a null from that compiler is an error.
        if (isControlStatementStart()) {
            return compileSessionBlock();
        }

        // The null argument stands where a routine context would be passed.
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

        // The routine gets a new name of the actor kind and is placed in the current dataspace
        // when the name has no dataspace yet.
        NameManager.ObjectName name = store.nameManager.newObjectName("session_block", false,
            SchemaObject.ACTOR);

        name.setSchemaIfNull(session.getCurrentDataspaceName());

        // Unlike getSessionRanges, a missing variable range becomes an array with one null slot,
        // not an empty array.
        RangeVariable[] ranges = session.sessionContext.sessionVariablesRange;

        if (ranges == null) {
            ranges = new RangeVariable[1];
        }

        RplScript routine = compileRplRoutine(name, ranges);

        // The routine is run with no arguments.
        return new StatementRplExec(session, routine, Expression.emptyArray, compileContext);
    }

    // ----------------------------------------------------------------------------------------
    // expressions parsed for an external query language

    /**
     * Returns the context in which the parser of an external server's query language has the
     * value expressions within its text parsed by this parser, starting at the position.
     */
    public ExternalParserContext<Expression> createExternalParserContext(int position) {

        // The context shares this parser's scanner and position. Moving the context's position
        // moves the parser, and each expression it parses is resolved against the session's
        // variables.
        return new ExternalParserContext<Expression>() {

            {
                // The instance initializer moves the scanner to the given offset before the
                // context is returned.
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
                // Reports the parser's own position, so the value can be passed back to
                // setPosition.
                return ParserCommand.this.getPosition();
            }

            @Override
            public void setPosition(int pos) {

                // The scanner is moved and one token is read, so that the current token is the one
                // that starts at that offset.
                scanner.position(pos);
                read();
            }

            @Override
            public Class<?> resolveType(Object parsedExpr) {

                // An expression with no data type yet maps to Object. Any other maps to its type's
                // JDBC class.
                Type type = ((Expression) parsedExpr).getDataType();

                return type == null ? Object.class
                                    : type.getJDBCClass();
            }
        };
    }
}
