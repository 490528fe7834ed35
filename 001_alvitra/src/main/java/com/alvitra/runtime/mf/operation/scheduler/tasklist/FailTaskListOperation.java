/*
 * Defines the "fail tasklist" command, which asks the session's scheduler to fail a whole Task
 * List identified by node and list name. The permitted states and the help text are supplied
 * through hooks of AbstractCompleteOperation.
 */
package com.alvitra.runtime.mf.operation.scheduler.tasklist;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.sef.scheduler.TaskListState;
import com.alvitra.slex.MFSession;

import java.util.Map;

public class FailTaskListOperation extends AbstractCompleteOperation
{
    public static final String NAME = "fail tasklist";

    public FailTaskListOperation()
    {
        super(NAME);
        syntax.setInitialVersion("3.8 Build 39");
    }

    @Override
    protected void setAction()
    {
        // Registers the FAIL action only for lists that are RUNNING or TASK_RUNNING.
        setAction("FAIL", TaskListState.RUNNING, TaskListState.TASK_RUNNING);
    }

    @Override
    protected String doGetDescription()
    {
        return "Fails a specified Task List by raising a Completion Event (<b>[event.Scheduler.Completion]</b>)\n"
               + "with the 'taskName' parameter set to null and the 'isFailed' parameter set to true.";
    }

    @Override
    protected String getExampleObjectName()
    {
        return "TestList";
    }

    @Override
    protected SLResponse doInvoke(AbstractSchedulerOperation.Definition sl, MFSession session, long connectionId, Map<String, Object> metaset)
        throws Exception
    {
        // Both the node name and the list name come from the parsed definition. No task name is
        // passed, so the list as a whole is failed.
        getScheduler(session).failTaskList(getNodeName(sl), getTaskListName(sl));
        return new SLResponse();
    }
}
