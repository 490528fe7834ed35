/*
 * Implements "remove rule", which deletes one Rule, named as TaskList.RuleSet.Rule, from its Rule
 * Set. The Task List is looked up, the rule is removed from the located Rule Set, and the changed
 * list is handed back to the scheduler through updateTaskList.
 */
package com.alvitra.runtime.mf.operation.scheduler.tasklist;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.sef.scheduler.TaskList;
import com.alvitra.sef.scheduler.TaskListState;
import com.alvitra.slex.MFSession;

public class RemoveRuleOperation extends AbstractRuleSetOperation
{
    public static final String NAME = "remove rule";

    public RemoveRuleOperation()
    {
        createDSLSyntax(NAME);
        // The DISABLED state given to the name parameter matches the help text's rule that the
        // Task List must be disabled.
        syntax.setAction("REMOVE RULE").addActionParameter(new FullRuleNameParameter(TaskListState.DISABLED));

        syntax.setDescription(
            "Removes a specified Rule from a specified Rule Set in a specified Task List.\nThe Task List must be in a disabled state.");

        syntax.setExamples("remove rule TestList.RuleSet1.Rule1");
    }

    @Override
    protected SLResponse doInvoke(SLStatement sl, MFSession session, long connectionId) throws Exception
    {
        Definition operation = (Definition) sl;
        Scheduler scheduler = getScheduler(session);

        TaskList taskList = lookupTaskList(scheduler, operation);
        lookupRuleSet(taskList, operation).removeRule(getRuleName(operation));

        // The removal is made on the looked-up TaskList object, and updateTaskList passes that
        // changed object back to the scheduler.
        scheduler.updateTaskList(taskList);
        return new SLResponse();
    }
}
