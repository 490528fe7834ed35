/*
 * Defines the "expire tasklist" command on top of AbstractCompleteOperation. The EXPIRE action is
 * registered with TaskListState.RUNNING and TASK_RUNNING, and doInvoke asks the session's
 * scheduler to expire the named list on the parsed node, returning an empty response.
 */
package com.alvitra.runtime.mf.operation.scheduler.tasklist;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.sef.scheduler.TaskListState;
import com.alvitra.slex.MFSession;

import java.util.Map;

/**
 * The operation to set an expired state of a Task List.
 */
public class ExpireTaskListOperation extends AbstractCompleteOperation
{
    public static final String NAME = "expire tasklist";

    public ExpireTaskListOperation()
    {
        super(NAME);
        // Records in the syntax the release where this command first appeared.
        syntax.setInitialVersion("3.8 Build 40");
    }

    @Override
    protected void setAction()
    {
        setAction("EXPIRE", TaskListState.RUNNING, TaskListState.TASK_RUNNING);
    }

    @Override
    protected String doGetDescription()
    {
        return "Expires a specified Task List by raising a Completion Event (<b>[event.Scheduler.Completion]</b>)\n" +
               "with the 'taskName' parameter set to null and the 'isExpired' parameter set to true.";
    }

    @Override
    protected String getExampleObjectName()
    {
        // Supplies a plain list name for examples, whereas expire task supplies the List.Task
        // form.
        return "TestList";
    }

    @Override
    protected SLResponse doInvoke(AbstractSchedulerOperation.Definition def, MFSession session, long timeout, 
            Map<String, Object> completeFacets) throws Exception
    {
        // completeFacets is part of the inherited signature, but expiring passes only the node and
        // list names to the scheduler.
        getScheduler(session).expireTaskList(getNodeName(def), getTaskListName(def));
        return new SLResponse();
    }
}
