package com.alvitra.ds.parser.statement;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.session.Session;

/**
 * A statement on the session and its transaction. The arguments by type:
 * <ul>
 * <li>COMMIT (11), ROLLBACK (62): { Boolean chain }</li>
 * <li>SAVEPOINT (63), RELEASE SAVEPOINT (57), ROLLBACK TO SAVEPOINT (1067): { String name }</li>
 * <li>START TRANSACTION (111): none</li>
 * <li>SET AUTOCOMMIT (1064): { Boolean on }</li>
 * <li>SET SCHEMA (74): { ObjectName dataspace }</li>
 * <li>START TRANSACTION (3131) and COMMIT (3132) in a routine: { RplScript routine }</li>
 * <li>ROLLBACK in a routine (3133): { RplScript routine, Boolean withError, Expression
 * errorText or null }; with the error the routine fails with the text</li>
 * <li>a transient collection of a routine (3170): { Collection }; it joins the collections of
 * the session that runs the routine</li>
 * <li>a variable declaration of a routine (1076): nothing to do at run time</li>
 * </ul>
 */
public class StatementSession extends Statement {

    Object[] parameters;

    public StatementSession(int type, Object[] args) {

        super(type);

        this.parameters        = args;
        isTransactionStatement = false;
        isLogged               = false;

        switch (type) {

            case StatementTypes.COMMIT_WORK :
            case StatementTypes.ROLLBACK_WORK :
            case StatementTypes.SAVEPOINT :
            case StatementTypes.RELEASE_SAVEPOINT :
            case StatementTypes.ROLLBACK_SAVEPOINT :
            case StatementTypes.START_TRANSACTION :
                group = StatementTypes.X_SQL_TRANSACTION;
                break;

            case StatementTypes.SET_SESSION_AUTOCOMMIT :
            case StatementTypes.SET_SCHEMA :
                group = StatementTypes.X_SQL_SESSION;
                break;

            case StatementTypes.ROUTINE_START_TRANSACTION :
            case StatementTypes.ROUTINE_COMMIT :
            case StatementTypes.ROUTINE_ROLLBACK :
            case StatementTypes.DECLARE_TRANSIENT_COLLECTION :
            case StatementTypes.DECLARE_ROUTINE_VARIABLE :
                group = StatementTypes.X_SQL_CONTROL;
                break;

            default :
                throw com.alvitra.ds.error.Error.runtimeError(201, "StatementSession");
        }
    }

    @Override
    public Result execute(Session session) {

        Result result;

        try {
            result = getResult(session);
        } catch (Throwable t) {
            result = Result.newErrorResult(t, sql);
        }

        return result;
    }

    Result getResult(Session session) {

        if (isExplain) {
            return Result.newSingleColumnStringResult("OPERATION", describe(session));
        }

        switch (type) {

            case StatementTypes.COMMIT_WORK :
                session.commit(((Boolean) parameters[0]).booleanValue());

                return Result.updateZeroResult;

            case StatementTypes.ROLLBACK_WORK :
                session.rollback(((Boolean) parameters[0]).booleanValue());

                return Result.updateZeroResult;

            case StatementTypes.SAVEPOINT :
                session.savepoint((String) parameters[0]);

                return Result.updateZeroResult;

            case StatementTypes.RELEASE_SAVEPOINT :
                session.releaseSavepoint((String) parameters[0]);

                return Result.updateZeroResult;

            case StatementTypes.ROLLBACK_SAVEPOINT :
                session.rollbackToSavepoint((String) parameters[0]);

                return Result.updateZeroResult;

            case StatementTypes.START_TRANSACTION :
            case StatementTypes.ROUTINE_START_TRANSACTION :
                session.startTransaction();

                return Result.updateZeroResult;

            case StatementTypes.SET_SESSION_AUTOCOMMIT :
                session.setAutoCommit(((Boolean) parameters[0]).booleanValue());

                return Result.updateZeroResult;

            case StatementTypes.SET_SCHEMA :
                session.setCurrentDataspaceName((NameManager.ObjectName) parameters[0]);

                return Result.updateZeroResult;

            case StatementTypes.ROUTINE_COMMIT :
                session.commit(false);

                return Result.updateZeroResult;

            case StatementTypes.ROUTINE_ROLLBACK : {
                RplScript  routine   = (RplScript) parameters[0];
                boolean    withError = ((Boolean) parameters[1]).booleanValue();
                Expression errorText = (Expression) parameters[2];
                String     text      = null;

                // the text is taken before the rollback, while the data it may read is there
                if (withError && errorText != null) {
                    Object value = errorText.getValue(session);

                    text = value == null ? null
                                         : value.toString();
                }

                session.rollback(false);

                if (!withError) {
                    return Result.updateZeroResult;
                }

                if (text == null) {
                    text = "Transaction rolled back in routine "
                           + routine.getObjectName().getSchemaQualifiedStatementName() + ".";
                }

                return Result.newErrorResult(new DataspaceException(text), sql);
            }
            case StatementTypes.DECLARE_TRANSIENT_COLLECTION :
                session.sessionContext.addSessionCollection((Collection) parameters[0]);

                return Result.updateZeroResult;

            case StatementTypes.DECLARE_ROUTINE_VARIABLE :
                return Result.updateZeroResult;

            default :
                throw com.alvitra.ds.error.Error.runtimeError(201, "StatementSession");
        }
    }

    @Override
    public boolean isAutoCommitStatement() {
        return false;
    }

    @Override
    public String describe(Session session) {
        return sql;
    }
}
