/*
 * Defines the "enable tasklist" command. It parses a task list name under the ENABLE action,
 * registered with TaskListState.DISABLED, and has the session's scheduler enable that list,
 * returning an empty response.
 */
package com.alvitra.runtime.mf.operation.scheduler.tasklist;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.sef.scheduler.TaskListState;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

/**
 * The operation to enable a task list.
 */
public class EnableTaskListOperation extends AbstractTaskListOperation
{
    public static final String NAME = "enable tasklist";

    public EnableTaskListOperation()
    {
        createDSLSyntax(NAME);
        setAction("ENABLE", TaskListState.DISABLED);
        
        syntax.setDescription(
            "Enables the specified Task List.\n" +
            "Enabled Task List can be executed (directly or by Job), but cannot be modified."
        );
        syntax.setExamples("enable tasklist Test");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
    {
        // The generic scheduler Definition is enough here because the only input is the list name.
        return new AbstractSchedulerOperation.Definition(NAME, dslStatement);
    }

    @Override
    protected SLResponse doInvoke(SLStatement slStatement, MFSession session, long timeout) throws Exception
    {
        // getTaskListName receives the raw DSLStatement held by the generic Definition.
        // enableTaskList takes no flags, so no modifier is read.
        getScheduler(session).enableTaskList(getTaskListName(((AbstractSchedulerOperation.Definition)slStatement).statement));
        return new SLResponse();
    }
}
