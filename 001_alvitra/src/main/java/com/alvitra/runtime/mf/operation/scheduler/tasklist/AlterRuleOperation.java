/*
 * Defines the command that changes an existing Rule, addressed as TaskList.RuleSet.Rule in a
 * disabled Task List. Every option is optional: name, WHEN condition, EXEC TASK and description.
 * doInvoke resolves the Rule through its Task List and Rule Set, applies the supplied changes, and
 * submits the Task List with updateTaskList.
 */
package com.alvitra.runtime.mf.operation.scheduler.tasklist;

import com.alvitra.lib.utils.Pair;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.sef.scheduler.Rule;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.sef.scheduler.TaskList;
import com.alvitra.sef.scheduler.TaskListState;
import com.alvitra.slex.MFSession;

public class AlterRuleOperation extends AbstractRuleSetOperation {
    public static final String NAME = "alter rule";

    public AlterRuleOperation() {
        createDSLSyntax(NAME);

        syntax.setAction("ALTER RULE").addActionParameter(new FullRuleNameParameter(TaskListState.DISABLED));
        addNameModifier();
        addConditionModifier(false);
        // Uses "alter rule" as the keyword when reading the task list name from the statement
        // text, because here the list is the start of the rule path rather than a TO clause.
        addExecTaskModifier(false, AlterRuleOperation::getTaskListNameFromScript);
        addDescriptionModifier();

        syntax.setDescription("Alters the specified Rule (its Task List must be in a disabled state).");
        syntax.setDescription("Alters a specified Rule in a specified Rule Set in a specified Task List.\n" +
                              "The Task List must be in a disabled state.");
        syntax.setSyntaxDescription("Optional parameters:\n\n   name        - New name of the Rule.\n" +
                                    getWhenExecTaskDescription() + "\n" +
                                    "   description - " + getDescriptionDescription());
        syntax.setExamples(
                "alter rule TestList.RuleSet1.Rule1 name Rule2\n" +
                "alter rule TestList.RuleSet1.Rule1 when (id = 102)\n" +
                "alter rule TestList.RuleSet1.Rule1 exec task Task2 description 'Test Rule Set.'");
    }

    protected static Pair<String, String> getTaskListNameFromScript(String script) {
        return getFullTaskListNameFromScript(script, "alter rule");
    }

    @Override
    protected SLResponse doInvoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        AbstractSchedulerOperation.Definition definition = (AbstractSchedulerOperation.Definition) statement;
        Scheduler scheduler = getScheduler(session);
        TaskList taskList = lookupTaskList(scheduler, definition);
        Rule rule = lookupRule(lookupRuleSet(taskList, definition), definition);

        // The condition and exec task below change only when their clause is present, so an
        // omitted clause leaves that field as it was. For example, "alter rule
        // TestList.RuleSet1.Rule1 when (id = 102)" takes the condition branch and skips the exec
        // task branch.
        setName(rule, definition);
        setDescription(rule, definition);
        if (definition.statement.existsParameter("Condition")) {
            rule.setCondition(definition.statement.getParameter("Condition").getValue());
        }
        if (definition.statement.existsModifier("EXEC TASK")) {
            rule.setExecTask(getTaskName(definition));
        }

        // Reached only after every requested change has been applied. The altered Rule lives
        // inside the looked-up Task List, and that list is what gets submitted.
        scheduler.updateTaskList(taskList);

        return new SLResponse();
    }
}
