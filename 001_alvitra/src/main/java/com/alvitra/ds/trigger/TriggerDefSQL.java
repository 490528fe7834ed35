package com.alvitra.ds.trigger;

import com.alvitra.ds.NameManager;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;

/**
 * A trigger whose body is an RPL routine. The body sees the old and new rows of the change
 * through the range variables of the trigger.
 */
public class TriggerDefSQL extends TriggerDef {

    protected TriggerDefSQL() {}

    public TriggerDefSQL(NameManager.ObjectName name, int when, int operation,
                         boolean forEachRow, Table table, Table[] transitions,
                         RangeVariable[] rangeVars, Expression condition,
                         String conditionSQL, int[] updateColumns, RplScript routine) {

        super(name, when, operation, forEachRow, table, transitions, rangeVars, condition,
              conditionSQL, updateColumns);

        this.routine = routine;
    }

    /**
     * Runs the body with the old and new rows as the values of its row variables; an insert
     * has no old row and a delete no new one, and the body reads nulls for them. An error of
     * the body fails the change that fired the trigger.
     */
    public void pushPair(Session session, Object[] oldData, Object[] newData) {

        if (routine == null) {
            return;
        }

        Object[][] saved = session.sessionContext.triggerArguments;

        Object[] oldRow = oldData;
        Object[] newRow = newData;

        if (oldRow == null && newRow != null) {
            oldRow = new Object[newRow.length];
        }

        if (newRow == null && oldRow != null) {
            newRow = new Object[oldRow.length];
        }

        session.sessionContext.triggerArguments = new Object[][]{ oldRow, newRow };

        try {
            Result result = executeTriggerLogic(session, oldData, newData);

            if (result.isError()) {
                throw result.getException();
            }
        } finally {
            session.sessionContext.triggerArguments = saved;
        }
    }

    /**
     * Executes the body of the trigger in the dataspace of the trigger, with fresh routine
     * variables, and returns its result.
     */
    protected Result executeTriggerLogic(Session session, Object[] oldData, Object[] newData) {

        Object[]               savedVariables   = session.sessionContext.routineVariables;
        NameManager.ObjectName currentDataspace = session.currentDataspace;

        try {
            session.currentDataspace                = name.schema;
            session.sessionContext.routineVariables = new Object[routine.getVariableCount()];

            Result result = routine.statement.execute(session);

            session.sessionContext.closeRoutineVariables();

            return result;
        } finally {
            session.sessionContext.routineVariables = savedVariables;
            session.currentDataspace                = currentDataspace;
        }
    }
}
