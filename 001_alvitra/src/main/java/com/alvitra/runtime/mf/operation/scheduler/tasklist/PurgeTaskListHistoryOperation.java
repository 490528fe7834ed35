/*
 * Implements "purge tasklist history", which removes the stored execution records of a Task List,
 * optionally bounded by FROM and TO times. The constructor declares the HISTORY keyword and two
 * date modifiers parsed with SCHEDULER_DATE_FORMAT. convertDslToSl turns the statement into a
 * Definition, and doInvoke passes that Definition's inherited fromTime and toTime straight to the
 * scheduler's purgeExecutions.
 */
package com.alvitra.runtime.mf.operation.scheduler.tasklist;

import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.scheduler.TaskListState;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.DateParameter;

public class PurgeTaskListHistoryOperation extends AbstractTaskListOperation
{
    public static final String NAME = "purge tasklist history";

    public PurgeTaskListHistoryOperation()
    {
        createDSLSyntax(NAME);
        // The cast passes null as the varargs array itself, not as an array holding one null
        // state.
        setAction("PURGE", (TaskListState[]) null);

        syntax.addModifier(new Modifier("HISTORY").setIncludeToDefinition(true).setSyntaxHintSpace());
        // Both bounds are parsed with SCHEDULER_DATE_FORMAT, so values must follow the pattern
        // shown in the examples, such as '05-31-2013 08:31:12 PM'.
        syntax.addModifier(new Modifier("FROM", false).addParameter(new DateParameter("FromTime", SCHEDULER_DATE_FORMAT)));
        syntax.addModifier(
            new Modifier("TO", false).addParameter(new DateParameter("ToTime", SCHEDULER_DATE_FORMAT)).setSyntaxHintSpace());
        syntax.addModifier(new AtNodeOrAtDomainModifier());

        syntax.setDescription("Removes all stored historical records of a specified Task List in the current node.");

        syntax.setSyntaxDescription(
            "Optional parameters:" + "\n\n"
            + "   from      - Removes historical records for executions started before this time (including the boundary).\n"
            + "   to        - Removes historical records for executions started after this time (including the boundary).\n"
            + "   at node   - Removes all historical records of the Task List in the specified node.\n"
            + "   at domain - Removes all historical records of the Task List in all nodes of the sysplex."
            + "\n\n" + getTimeFormat());

        syntax.setExamples(
            "purge tasklist TestList history"
            + "\npurge tasklist TestList history from '05-31-2013 08:31:12 PM'"
            + "\npurge tasklist TestList history to '05-31-2013 08:31:13 PM'"
            + "\npurge tasklist TestList history from '05-31-2013 08:31:12 PM' to '05-31-2013 08:31:13 PM'"
            + "\npurge tasklist TestList history at node Node1"
            + "\npurge tasklist TestList history at domain");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement operation) throws ParsingException
    {
        return new Definition(operation);
    }

    @Override
    protected SLResponse doInvoke(SLStatement sl, MFSession session, long connectionId) throws Exception
    {
        Definition def = (Definition) sl;
        // Only the Task List name and the two parsed time bounds reach the scheduler, which is
        // taken from the current session.
        getScheduler(session).purgeExecutions(getTaskListName(def.statement), def.fromTime, def.toTime);

        return new SLResponse();
    }

    /**
     * Adds nothing to AbstractPurgeDefinition beyond fixing the command name. The statement and
     * the time bounds read in doInvoke come from that base class.
     */
    static class Definition extends AbstractPurgeDefinition
    {
        Definition(DSLStatement operation) throws ParsingException
        {
            super(NAME, operation);
        }
    }
}
