/*
 * Implements "remove ruleset", which drops a whole Rule Set, named as TaskList.RuleSet, from its
 * Task List and then stores the changed list through the scheduler's updateTaskList.
 */
package com.alvitra.runtime.mf.operation.scheduler.tasklist;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.sef.scheduler.TaskList;
import com.alvitra.sef.scheduler.TaskListState;
import com.alvitra.slex.MFSession;

public class RemoveRuleSetOperation extends AbstractRuleSetOperation
{
    public static final String NAME = "remove ruleset";

    public RemoveRuleSetOperation()
    {
        createDSLSyntax(NAME);
        // Tying DISABLED to the name parameter matches the description's requirement that the Task
        // List be disabled.
        syntax.setAction("REMOVE RULESET").addActionParameter(new FullRuleSetNameParameter(TaskListState.DISABLED));

        syntax.setDescription("Removes a specified Rule Set from a specified Task List.\nThe Task List must be in a disabled state.");

        syntax.setExamples("remove ruleset TestList.RuleSet1");
    }

    @Override
    protected SLResponse doInvoke(SLStatement sl, MFSession session, long connectionId) throws Exception
    {
        Definition operation = (Definition) sl;
        Scheduler scheduler = getScheduler(session);
        TaskList taskList = lookupTaskList(scheduler, operation);
        // The Rule Set is removed by name directly on the Task List, with no separate Rule Set
        // lookup as in remove rule. The list is then handed back to the scheduler.
        taskList.removeRuleSet(getRuleSetName(operation));
        scheduler.updateTaskList(taskList);
        return new SLResponse();
    }
}
