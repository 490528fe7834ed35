/*
 * Defines the command that adds a named Rule Set to a Task List and attaches it to the Task given
 * by ON TASK. The constructor builds the syntax and help text. doInvoke looks up the Task List,
 * calls addRuleSet with the set name, description and task name, then passes the list to
 * updateTaskList.
 */
package com.alvitra.runtime.mf.operation.scheduler.tasklist;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.sef.scheduler.TaskList;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.SyntaxParameter;

public class AddRuleSetOperation extends AbstractRuleSetOperation {
    public static final String NAME = "add ruleset";

    public AddRuleSetOperation() {
        createDSLSyntax(NAME);

        // TO is excluded so that the keyword opening the target clause is not read as a Rule Set
        // name.
        syntax.setAction("ADD RULESET").addActionParameter((SyntaxParameter) new IdentifierParameter("RuleSetName").addExclusionValue("TO"));
        addToModifier(createTaskListNameParameter());
        addOnTaskModifier(true);
        addDescriptionModifier();
        syntax.setDescription("Adds a new Rule Set to a specified Task List.\n" +
                              "The Task List must be in a disabled state.");
        syntax.setSyntaxDescription("Parameters:\n\n" +
                                    "   on task     - Task that the new Rule Set is attached to.\n" +
                                    "                 Only one Rule Set can be attached to one Task.\n\n" +
                                    "Optional parameters:\n\n   description - " + getDescriptionDescription());
        syntax.setExamples(
                "add ruleset RuleSet1 to TestList on task Task1\n" +
                "add ruleset RuleSet1 to TestList on task Task1 description 'Test Rule Set.'");
    }

    @Override
    protected SLResponse doInvoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        AbstractSchedulerOperation.Definition definition = (AbstractSchedulerOperation.Definition) statement;
        Scheduler scheduler = getScheduler(session);
        TaskList taskList = lookupTaskList(scheduler, definition);
        // updateTaskList is reached only after the Task List lookup and addRuleSet both succeed;
        // any exception from either ends the call before the scheduler is updated.
        taskList.addRuleSet(getRuleSetName(definition), getDescription(definition), getTaskName(definition));
        scheduler.updateTaskList(taskList);
        return new SLResponse();
    }
}
