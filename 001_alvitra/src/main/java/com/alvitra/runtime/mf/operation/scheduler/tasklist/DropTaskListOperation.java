/*
 * Defines the "drop tasklist" command, which takes a task list name and has the scheduler remove
 * that list, returning an empty response. The action is registered with TaskListState.DISABLED,
 * which matches the help text requiring a disabled list.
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
 * The operation to drop a task list.
 */
public class DropTaskListOperation extends AbstractTaskListOperation
{
    public static final String NAME = "drop tasklist";

    public DropTaskListOperation()
    {
        createDSLSyntax(NAME);
        setAction("DROP", TaskListState.DISABLED);
        
        syntax.setDescription(
            "Drops the specified Task List.\n" +
            "The Task List must be in a disabled state."
        );
        syntax.setExamples("drop tasklist Test");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
    {
        return new AbstractSchedulerOperation.Definition(NAME, dslStatement);
    }

    @Override
    protected SLResponse doInvoke(SLStatement slStatement, MFSession session, long timeout) throws Exception
    {
        // Unlike the sibling operations, this takes the scheduler from callable instead of
        // resolving it through the session. The list name is read from the raw statement held by
        // the Definition.
        callable.getScheduler().dropTaskList(getTaskListName(((AbstractSchedulerOperation.Definition)slStatement).statement));
        return new SLResponse();
    }
}
