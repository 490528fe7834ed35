package com.alvitra.runtime.mf.operation.scheduler.trigger;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.slex.MFSession;

/**
 * SL operation: disables existing task trigger
 */
public class DisableTaskTriggerOperation extends AbstractTaskTriggerOperation
{
    public final static String NAME = "disable task trigger";

    /**
     * Operation syntax constructor
     */
    public DisableTaskTriggerOperation()
    {
        createDSLSyntax(NAME);
        setAction("DISABLE", true);

        syntax.setDescription("Disables the specified job event trigger.\n" +
                              "Disabled trigger can be modified, but does not receive Scheduler Events.");
        syntax.setExamples("disable task trigger Test");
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
        // The trigger is looked up by the name in the statement and disabled in place; nothing
        // else about it changes.
        getTrigger(((AbstractSchedulerOperation.Definition)statement).statement).disable();
        return new SLResponse();
    }
}
