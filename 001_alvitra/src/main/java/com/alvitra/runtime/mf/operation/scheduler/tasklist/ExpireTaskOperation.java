/*
 * Defines the "expire task" command on top of AbstractCompleteOperation. It declares the
 * task-level EXPIRE action, and doInvoke asks the session's scheduler to expire the named task in
 * its list on the parsed node, returning an empty response.
 */
package com.alvitra.runtime.mf.operation.scheduler.tasklist;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.slex.MFSession;

import java.util.Map;

/**
 * The operation to set an expired state of a Task in the given Task List.
 */
public class ExpireTaskOperation extends AbstractCompleteOperation
{
    public static final String NAME = "expire task";

    public ExpireTaskOperation()
    {
        super(NAME);
        syntax.setInitialVersion("3.8 Build 40");
    }

    @Override
    protected void setAction()
    {
        // Delegates the task-level action syntax to the base class with EXPIRE as keyword, instead
        // of the list-level setAction that expire tasklist uses.
        setCompleteTaskAction("EXPIRE");
    }

    @Override
    protected String doGetDescription()
    {
        return "Expires a specified Task by raising a Completion Event (<b>[event.Scheduler.Completion]</b>)\n" +
               " with the 'isExpired' parameter set to true.";
    }

    @Override
    protected String getExampleObjectName()
    {
        return "TestList.Task1";
    }

    @Override
    protected SLResponse doInvoke(AbstractSchedulerOperation.Definition def, MFSession session, long timeout, 
            Map<String, Object> completeFacets) throws Exception
    {
        // Node, list and task names all come from the parsed Definition; no completion facets
        // reach the scheduler call.
        getScheduler(session).expireTask(getNodeName(def), getTaskListName(def), getTaskName(def));
        return new SLResponse();
    }
}
