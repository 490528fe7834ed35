/*
 * Specialises AbstractExecOperation for running a whole task list. It supplies the hooks that
 * class declares: the EXEC action with TaskListState.ENABLED, help text, examples, and the name
 * and description of the executing thread. Its doInvoke starts the list through the session's
 * scheduler and returns an empty response.
 */
package com.alvitra.runtime.mf.operation.scheduler.tasklist;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.sef.scheduler.TaskListState;
import com.alvitra.slex.MFSession;

/**
 * The operation to execute a task list.
 */
public class ExecTaskListOperation extends AbstractExecOperation
{
    public static final String NAME = "exec tasklist";
    
    public ExecTaskListOperation()
    {
        super(NAME);
    }

    @Override
    protected void setAction()
    {
        setAction("EXEC", TaskListState.ENABLED);
    }

    @Override
    protected String doGetDescription()
    {
        return "Executes a specified Task List defined on the node where the command is run.";
    }

    @Override
    protected String doGetExamples()
    {
        return 
            "exec tasklist Test\n" +
            "exec tasklist Test metaset @m1\n" +
            "exec tasklist Test until '02-02-2024 08:34:03 AM'";
    }

    @Override
    protected String getThreadName()
    {
        return "FSYS:SLANG.ExecTaskList";
    }
    
    @Override
    protected String getThreadDescription()
    {
        return "Directly executes a Task List.";
    }

    @Override
    protected SLResponse doInvoke(AbstractSchedulerOperation.Definition def, MFSession session, long timeout) throws Exception
    {
        // Metaset, until time and auto-expire flag are read from the parsed statement by inherited
        // helpers. The listener is built with true here, where exec task passes false, so list
        // runs and single-task runs get differently flagged listeners.
        getScheduler(session).executeTaskList(getTaskListName(def.statement), getMetaset(def, session), 
                new ExecutionListenerImpl(session, true), getUntilTime(def), isAutoExpire(def));
        return new SLResponse();
    }
    
}
