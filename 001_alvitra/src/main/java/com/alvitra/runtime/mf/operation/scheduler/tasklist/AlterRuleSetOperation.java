/*
 * Defines the command that renames a Rule Set or changes its description, addressed as
 * TaskList.RuleSet in a disabled Task List. doInvoke resolves the Task List and Rule Set from the
 * definition, then applies the inherited setName and setDescription helpers. Finally it submits
 * the list through updateTaskList.
 */
package com.alvitra.runtime.mf.operation.scheduler.tasklist;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.sef.scheduler.RuleSet;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.sef.scheduler.TaskList;
import com.alvitra.sef.scheduler.TaskListState;
import com.alvitra.slex.MFSession;

public class AlterRuleSetOperation extends AbstractRuleSetOperation {
    public static final String NAME = "alter ruleset";

    public AlterRuleSetOperation() {
        createDSLSyntax(NAME);

        // Uses the same target parameter, with TaskListState.DISABLED, that the add rule command
        // takes after TO.
        syntax.setAction("ALTER RULESET").addActionParameter(new FullRuleSetNameParameter(TaskListState.DISABLED));
        addNameModifier();
        addDescriptionModifier();

        syntax.setDescription("Alters a specified Rule Set in a specified Task List.\n" +
                              "The Task List must be in a disabled state.");
        syntax.setSyntaxDescription("Optional parameters:\n\n" +
                                    "   name        - New name of the Rule Set.\n" +
                                    "   description - " + getDescriptionDescription());
        syntax.setExamples(
                "alter ruleset TestList.RuleSet1 name RuleSet2\n" +
                "alter ruleset TestList.RuleSet1 description 'Test Rule Set.'");
    }

    @Override
    protected SLResponse doInvoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        AbstractSchedulerOperation.Definition definition = (AbstractSchedulerOperation.Definition) statement;
        Scheduler scheduler = getScheduler(session);
        TaskList taskList = lookupTaskList(scheduler, definition);
        RuleSet ruleSet = lookupRuleSet(taskList, definition);

        setName(ruleSet, definition);
        setDescription(ruleSet, definition);

        // Called after both setters, so one update carries the rename and the description change
        // together.
        scheduler.updateTaskList(taskList);

        return new SLResponse();
    }
}
