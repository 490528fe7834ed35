package com.alvitra.ds.parser.statement;

import org.hsqldb.lib.OrderedHashSet;
import org.hsqldb.lib.OrderedIntHashSet;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.session.Session;

/**
 * A condition handler declared in a block of a routine: DECLARE CONTINUE | EXIT | UNDO HANDLER
 * FOR SQLEXCEPTION | SQLWARNING | NOT FOUND | SQLSTATE 'xxxxx' followed by at most one
 * statement. When a statement of the block fails with a condition the handler handles, the
 * block runs the handler statement and then goes on (CONTINUE), leaves the block (EXIT), or
 * undoes the changes of the block and leaves it (UNDO).
 */
public class StatementHandler extends Statement {

    // condition types
    public static final int NONE          = 0;
    public static final int SQL_EXCEPTION = 1;
    public static final int SQL_WARNING   = 2;
    public static final int SQL_NOT_FOUND = 3;
    public static final int SQL_STATE     = 4;

    // handler types
    public static final int CONTINUE = 5;
    public static final int EXIT     = 6;
    public static final int UNDO     = 7;

    public static final StatementHandler[] emptyExceptionHandlerArray = new StatementHandler[]{};

    public final int handlerType;

    private final OrderedIntHashSet conditionGroups = new OrderedIntHashSet();
    private final OrderedHashSet    conditionStates = new OrderedHashSet();

    /** The statement of the handler, or null. */
    Statement statement;

    public StatementHandler(int handlerType) {

        super(StatementTypes.HANDLER, StatementTypes.X_SQL_CONTROL);

        this.handlerType       = handlerType;
        isTransactionStatement = false;
        isLogged               = false;
    }

    public void addConditionState(String sqlState) {
        conditionStates.add(sqlState);
    }

    public void addConditionType(int conditionType) {
        conditionGroups.add(conditionType);
    }

    public void addStatement(Statement s) {
        statement = s;
    }

    /**
     * Whether the handler handles a condition of the given SQL state: SQLSTATE names it,
     * NOT FOUND handles class 02, SQLWARNING class 01 and SQLEXCEPTION every other class.
     */
    public boolean handlesCondition(String sqlState) {

        if (sqlState == null) {
            sqlState = "45000";
        }

        if (conditionStates.contains(sqlState)) {
            return true;
        }

        String sqlClass = sqlState.length() >= 2 ? sqlState.substring(0, 2)
                                                 : sqlState;

        if ("02".equals(sqlClass)) {
            return conditionGroups.contains(SQL_NOT_FOUND);
        }

        if ("01".equals(sqlClass)) {
            return conditionGroups.contains(SQL_WARNING);
        }

        return conditionGroups.contains(SQL_EXCEPTION);
    }

    /**
     * Runs the handler statement.
     */
    @Override
    public Result execute(Session session) {

        if (statement == null) {
            return Result.updateZeroResult;
        }

        return statement.execute(session);
    }

    @Override
    public void resolve(Session session) {

        if (statement != null) {
            statement.resolve(session);
        }
    }

    @Override
    public OrderedHashSet getReferences() {

        if (statement == null) {
            return new OrderedHashSet();
        }

        return statement.getReferences();
    }

    @Override
    public String getSQL() {

        StringBuilder sb = new StringBuilder("DECLARE ");

        switch (handlerType) {

            case CONTINUE :
                sb.append("CONTINUE");
                break;

            case EXIT :
                sb.append("EXIT");
                break;

            case UNDO :
                sb.append("UNDO");
                break;

            default :
                break;
        }

        sb.append(" HANDLER FOR ");

        for (int i = 0; i < conditionStates.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }

            sb.append("SQLSTATE '").append(conditionStates.get(i)).append('\'');
        }

        for (int i = 0; i < conditionGroups.size(); i++) {
            if (i > 0 || conditionStates.size() > 0) {
                sb.append(',');
            }

            switch (conditionGroups.get(i)) {

                case SQL_EXCEPTION :
                    sb.append("SQLEXCEPTION");
                    break;

                case SQL_WARNING :
                    sb.append("SQLWARNING");
                    break;

                case SQL_NOT_FOUND :
                    sb.append("NOT FOUND");
                    break;

                default :
                    break;
            }
        }

        if (statement != null) {
            sb.append(' ').append(statement.getSQL());
        }

        return sb.toString();
    }

    @Override
    public String describe(Session session) {
        return getSQL();
    }
}
