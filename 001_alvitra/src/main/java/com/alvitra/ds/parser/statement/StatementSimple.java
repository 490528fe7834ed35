/*
 * Represents the routine-body control statements that carry no data, and turns each into a result
 * when it runs. Each constructor stores one kind of operand: a label, a state and message, or an
 * expression. checkType then rejects every type outside the accepted set. execute calls getResult
 * and turns anything thrown into an error result. Flow types yield PSM results carrying their type
 * and, for ITERATE and LEAVE, the label name. REJECT, SIGNAL and RESIGNAL yield error results
 * whose exception comes from the stored fields or from the exception currently being handled.
 */
package com.alvitra.ds.parser.statement;

import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.NameManager;
import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.OtherTypeWrapper;

/**
 * The control statements of a routine body that take no data: ITERATE and LEAVE of a label,
 * BREAK and CONTINUE of a loop, RETURN without a value, ACCEPT of a replication validate
 * trigger, REJECT of an event trigger, THROW (SIGNAL) and RETHROW (RESIGNAL) of an exception.
 *
 * The flow statements give a value result of their type (Result.newPSMResult) that the
 * enclosing blocks act on; THROW, RETHROW and REJECT give an error result.
 */
public class StatementSimple extends Statement {

    /**
     * Set only by the second constructor; read by a THROW without an expression and by RETHROW.
     */
    String                 sqlState;
    String                 message;
    /**
     * ITERATE and LEAVE dereference this in both getSQL and getResult, so those types need a
     * non-null label.
     */
    NameManager.ObjectName label;
    /**
     * Only a THROW reads this, and when it is present it takes precedence over sqlState and
     * message.
     */
    Expression             expression;

    public StatementSimple(int type, NameManager.ObjectName label) {

        super(type, StatementTypes.X_SQL_CONTROL);

        this.label = label;

        checkType();
    }

    public StatementSimple(int type, String sqlState, String message) {

        super(type, StatementTypes.X_SQL_CONTROL);

        this.sqlState = sqlState;
        this.message  = message;

        checkType();
    }

    public StatementSimple(int type, Expression expression) {

        super(type, StatementTypes.X_SQL_CONTROL);

        this.expression = expression;

        checkType();
    }

    private void checkType() {

        // Cleared for every accepted type; the switch below only validates the type.
        isTransactionStatement = false;
        isLogged               = false;

        switch (type) {

            case StatementTypes.ITERATE :
            case StatementTypes.LEAVE :
            case StatementTypes.SIGNAL :
            case StatementTypes.RESIGNAL :
            case StatementTypes.BREAK :
            case StatementTypes.CONTINUE :
            case StatementTypes.RETURN_NO_VALUE :
            case StatementTypes.ACCEPT :
            case StatementTypes.REJECT :
                break;

            // An unaccepted type fails when the statement is built, with runtime error 201.
            default :
                throw com.alvitra.ds.error.Error.runtimeError(201, "StatementSimple");
        }
    }

    @Override
    public String getSQL() {

        // A stored sql text is returned as it is; otherwise the text is rebuilt on every call.
        if (sql != null) {
            return sql;
        }

        StringBuilder sb = new StringBuilder();

        switch (type) {

            case StatementTypes.ITERATE :
                sb.append("ITERATE ").append(label.getStatementName());
                break;

            case StatementTypes.LEAVE :
                sb.append("LEAVE ").append(label.getStatementName());
                break;

            case StatementTypes.BREAK :
                sb.append("BREAK");
                break;

            case StatementTypes.CONTINUE :
                sb.append("CONTINUE");
                break;

            case StatementTypes.RETURN_NO_VALUE :
                sb.append("RETURN");
                break;

            case StatementTypes.ACCEPT :
                sb.append("ACCEPT");
                break;

            case StatementTypes.REJECT :
                sb.append("REJECT");
                break;

            case StatementTypes.SIGNAL :
                sb.append("THROW EXCEPTION");

                // A THROW built from an expression prints only the expression, never a state or
                // message.
                if (expression != null) {
                    sb.append(' ').append(expression.getSQL());
                } else {
                    appendStateAndMessage(sb);
                }
                break;

            case StatementTypes.RESIGNAL :
                sb.append("RETHROW EXCEPTION");
                appendStateAndMessage(sb);
                break;

            default :
                break;
        }

        return sb.toString();
    }

    private void appendStateAndMessage(StringBuilder sb) {

        // The order differs by type: SIGNAL gives " MESSAGE 'x' SQLSTATE '45001'", while RESIGNAL
        // gives " SQLSTATE '45001' SET MESSAGE_TEXT = 'x'".
        if (message != null && type == StatementTypes.SIGNAL) {
            sb.append(" MESSAGE '").append(message).append('\'');
        }

        if (sqlState != null) {
            sb.append(" SQLSTATE '").append(sqlState).append('\'');
        }

        if (message != null && type == StatementTypes.RESIGNAL) {
            sb.append(" SET MESSAGE_TEXT = '").append(message).append('\'');
        }
    }

    @Override
    public Result execute(Session session) {

        Result result;

        // Anything getResult throws becomes an error result carrying this statement's SQL instead
        // of propagating. This covers the unknown-type error and a failing THROW expression.
        try {
            result = getResult(session);
        } catch (Throwable t) {
            result = Result.newErrorResult(t, getSQL());
        }

        return result;
    }

    Result getResult(Session session) {

        switch (type) {

            case StatementTypes.ITERATE :
            case StatementTypes.LEAVE :
                // The label's name identifies the block that the enclosing statements must iterate
                // or leave.
                return Result.newPSMResult(type, label.name, null);

            case StatementTypes.BREAK :
            case StatementTypes.CONTINUE :
            case StatementTypes.RETURN_NO_VALUE :
            case StatementTypes.ACCEPT :
                return Result.newPSMResult(type, null, null);

            case StatementTypes.REJECT :
                // Exceptions are returned inside error results rather than thrown.
                return Result.newErrorResult(new RejectException(), null);

            case StatementTypes.SIGNAL :
                return Result.newErrorResult(getSignalException(session), null);

            case StatementTypes.RESIGNAL :
                return Result.newErrorResult(getResignalException(), null);

            default :
                throw com.alvitra.ds.error.Error.runtimeError(201, "StatementSimple");
        }
    }

    /**
     * The exception of a THROW: the given SQL state and message, or the value of the
     * expression: an exception as it is, anything else as the message.
     */
    private DataspaceException getSignalException(Session session) {

        if (expression == null) {
            return newUserException(sqlState, message, null);
        }

        // Unwrapping lets an exception held in an OTHER-typed value be recognised as an exception.
        Object value = OtherTypeWrapper.unwrap(expression.getValue(session));

        if (value instanceof DataspaceException) {
            return (DataspaceException) value;
        }

        if (value instanceof Throwable) {
            // Any other Throwable is wrapped with its own message, SQL state 45000 and code -5800.
            return new DataspaceException((Throwable) value, ((Throwable) value).getMessage(),
                                          "45000", -5800);
        }

        // A non-exception value becomes the message through toString. A null value falls back to
        // the default text "Exception with SQL state 45000".
        return newUserException(null, value == null ? null : value.toString(), null);
    }

    /**
     * The exception of a RETHROW: the exception being handled, or a new one with the given SQL
     * state and message that has it as its cause.
     */
    private DataspaceException getResignalException() {

        Throwable current = StatementCompound.getHandledException();

        if (current == null) {
            // A RETHROW with no exception being handled fails with error 1900.
            return com.alvitra.ds.error.Error.error(1900);
        }

        // A bare RETHROW passes the handled exception on unchanged if it is a DataspaceException,
        // else wraps it with state 45000.
        if (sqlState == null && message == null) {
            if (current instanceof DataspaceException) {
                return (DataspaceException) current;
            }

            return new DataspaceException(current, current.getMessage(), "45000", -5800);
        }

        // With a state or message given, a new exception has the handled one as its cause. A
        // missing message takes the cause's message, and a missing state becomes 45000.
        return newUserException(sqlState, message == null ? current.getMessage()
                                                          : message, current);
    }

    private static DataspaceException newUserException(String state, String text,
                                                       Throwable cause) {

        // Example: state null and text null give state 45000 and the message "Exception with SQL
        // state 45000".
        String sqlState = state == null ? "45000"
                                        : state;
        String message  = text == null ? "Exception with SQL state " + sqlState
                                       : text;

        return new DataspaceException(cause, message, sqlState, -5800);
    }

    @Override
    public OrderedHashSet getReferences() {

        // Only the expression contributes references; labels, states and messages add none, so the
        // set is empty without an expression.
        OrderedHashSet set = new OrderedHashSet();

        if (expression != null) {
            expression.collectObjectNames(set);
        }

        return set;
    }

    @Override
    public String describe(Session session) {
        return getSQL();
    }
}
