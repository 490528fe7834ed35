/*
 * Specialises AbstractExecOperation for running a single task of a task list. It supplies the
 * action, help text, examples, and thread name and description. Its doInvoke gives the session's
 * scheduler the list name, the task name and the same execution options that exec tasklist uses.
 */
package com.alvitra.runtime.mf.operation.scheduler.tasklist;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.sef.scheduler.TaskListState;
import com.alvitra.slex.MFSession;

/**
 * The operation to execute a task.
 */
public class ExecTaskOperation extends AbstractExecOperation
{
    public static final String NAME = "exec task";
    
    public ExecTaskOperation()
    {
        super(NAME);
    }

    @Override
    protected void setAction()
    {
        // Unlike exec tasklist, the action takes a full task name such as TestList.Task1,
        // restricted with TaskListState.ENABLED. doInvoke later splits the list and task parts
        // back out of the statement.
        syntax.setAction("EXEC TASK")
            .addActionParameter(new FullTaskNameParameter(TaskListState.ENABLED));
    }

    @Override
    protected String doGetDescription()
    {
        return "Executes a specified Task. Tasks must be part of a Task List defined on the node\n" +
            "where the command is run.";
    }

    @Override
    protected String doGetExamples()
    {
        return 
            "execute task TestList.Task1\n" +
            "exec task Test metaset @m1\n" +
            "exec task Test until '02-02-2024 08:34:03 AM'";
    }

    @Override
    protected String getThreadName()
    {
        return "FSYS:SLANG.ExecTask";
    }

    @Override
    protected String getThreadDescription()
    {
        return "Directly executes a Task.";
    }

    @Override
    protected SLResponse doInvoke(AbstractSchedulerOperation.Definition def, MFSession session, long timeout) throws Exception
    {
        // Same argument order as executeTaskList with the task name inserted; the listener flag is
        // false here where exec tasklist passes true.
        getScheduler(session).executeTask(getTaskListName(def.statement), getTaskName(def.statement), 
                getMetaset(def, session), new ExecutionListenerImpl(session, false),
                getUntilTime(def), isAutoExpire(def));
        return new SLResponse();
    }
}
