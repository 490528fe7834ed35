package com.alvitra.ds.parser.statement;

import com.alvitra.ds.NameManager;
import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.persist.LogRecordType;
import com.alvitra.ds.replication.ReplicationEntityName;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.collection.AbstractCollection;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.table.FileTable;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;

/**
 * A command statement. The constructor configures grouping, transaction and logging
 * behaviour by the statement type; execution runs the command and writes it to the log
 * when required.
 */
public class StatementCommand extends Statement {

    /**
     * Holds the caller's args array itself. Later changes to that array are visible through
     * getParameters.
     */
    Object[]                parameters;
    /**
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

}
