package com.alvitra.ds.parser.statement;

import com.alvitra.ds.NameManager;
import com.alvitra.ds.persist.TableTypesValidator;
import com.alvitra.ds.replication.ReplicationEntityName;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.session.Session;

/**
 * Statement over collection or replication commands whose behaviour is fixed by the type code; any
 * unlisted code is rejected at construction.
 */
public class StatementCollectionQuery extends Statement {

    Object[] parameters;

    public StatementCollectionQuery(int type, Object[] args) {
        this(type, args, null, null);
    }

    public StatementCollectionQuery(int type, Object[] args,
                                    NameManager.ObjectName readName, NameManager.ObjectName writeName) {
        super(type);

        isTransactionStatement = false;
        parameters = args;
        // A read name identical to the write name is recorded only as a write table, so the same
        // object is never listed twice; compared by reference, not by equals.
        if (readName != null && readName != writeName) {
            readTableNames = new NameManager.ObjectName[]{
                readName
            };
        }
        if (writeName != null) {
            writeTableNames = new NameManager.ObjectName[]{
                writeName
            };
        }

        // Group, logging and transaction flags depend on the statement type
        switch (type) {
            case 3268:
            case 3276:
            case 3280:
                group = 2017;
                isLogged = false;
                isTransactionStatement = true;
                break;
            case 3339:
            case 3340:
            case 3341:
                group = 2017;
                isTransactionStatement = true;
                isLogged = false;
                break;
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
            case 3002:
            case 3035:
            case 3036:
                group = 2017;
                isTransactionStatement = true;
                isLogged = false;
                break;
            case 3189:
                group = 2017;
                isLogged = false;
                // Transactional only when a normalize scope is given at args[9] and it is not
                // NONE; args must hold at least ten entries for this type.
                isTransactionStatement = args[9] != null
                        && args[9] != TableTypesValidator.NormalizeScope.NONE;
                break;
            case 3225:
                group = 2017;
                // args[0] must be a ReplicationEntityName here; otherwise the cast throws
                // ClassCastException. Only local-node targets run as transaction statements.
                if (((ReplicationEntityName) args[0]).isLocalNode()) {
                    isTransactionStatement = true;
                } else {
                    isTransactionStatement = false;
                }
                isLogged = false;
                break;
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
                // Unknown type codes fail here rather than producing a statement with unset group
                // and flags.
                throw com.alvitra.ds.error.Error.runtimeError(201, "StatementCollectionQuery");
        }
    }

    @Override
    public Result execute(Session session) {

        Result result;
        // Any Throwable from execution, including errors, is converted to an error result so
        // callers always receive a Result.
        try {
            result = getResult(session);
        } catch (Throwable t) {
            result = Result.newErrorResult(t, null);
        }
        if (result.isError()) {
            // Tags the failure with group and type so the error identifies which statement
            // produced it.
            result.getException()
                    .setStatementType(group, type);
            return result;
        }
        return result;
    }

}
