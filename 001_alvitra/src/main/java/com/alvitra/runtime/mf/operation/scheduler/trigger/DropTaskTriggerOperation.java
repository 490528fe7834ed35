package com.alvitra.runtime.mf.operation.scheduler.trigger;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.slex.MFSession;

/**
 * SL operation: drops task trigger
 */
public class DropTaskTriggerOperation extends AbstractTaskTriggerOperation
{
    public final static String NAME = "drop task trigger";

    /**
     * Operation syntax constructor
     */
    public DropTaskTriggerOperation()
    {
        createDSLSyntax(NAME);
        setAction("DROP", false);

        syntax.setDescription("Drops the specified task trigger.\n" +
                              "Trigger must be disabled before dropping.");
        syntax.setExamples("drop task trigger Test");
    }

    /**
     * Invoke operation
     * @param statement Operation definition
     * @param session   Operation session
     * @param timeout   Operation timeout
     * @return Operation result
     * @throws Exception Operation error occurred
     */
    protected SLResponse doInvoke(SLStatement statement, MFSession session, long timeout) throws Exception
    {
        // The trigger is dropped by name through the scheduler obtained from callable, not from
        // the session.
        callable.getScheduler().dropTrigger(getTriggerName(((AbstractSchedulerOperation.Definition)statement).statement));
        return new SLResponse();
    }
}
