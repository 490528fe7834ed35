/*
 * Defines the command that adds a Rule to an existing Rule Set of a Task List. The constructor
 * builds the syntax: a rule name, TO with a TaskList.RuleSet target limited to disabled lists, a
 * WHEN condition, EXEC TASK and an optional description. doInvoke resolves the scheduler, Task
 * List and Rule Set from the parsed definition. It then adds the rule and hands the whole Task
 * List back to the scheduler.
 */
package com.alvitra.runtime.mf.operation.scheduler.tasklist;

import com.alvitra.lib.utils.Pair;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.sef.scheduler.RuleSet;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.sef.scheduler.TaskList;
import com.alvitra.sef.scheduler.TaskListState;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.SyntaxParameter;

public class AddRuleOperation extends AbstractRuleSetOperation {
    public static final String NAME = "add rule";

    public AddRuleOperation() {
        createDSLSyntax(NAME);

        // TO is excluded as a rule name so that the keyword starting the target clause is not read
        // as the name.
        syntax.setAction("ADD RULE").addActionParameter((SyntaxParameter) new IdentifierParameter("RuleName").addExclusionValue("TO"));
        addToModifier(new FullRuleSetNameParameter(TaskListState.DISABLED));
        addConditionModifier(true);
        addExecTaskModifier(true, AddRuleOperation::getTaskListNameFromScript);
        addDescriptionModifier();
        syntax.setDescription("Adds a new Rule to a specified Rule Set in a specified Task List.\n" +
                              "The Task List must be in a disabled state.");
        syntax.setSyntaxDescription("Parameters:\n\n" + getWhenExecTaskDescription() + "\n\n" +
                                    "Optional parameters:\n\n   description - " + getDescriptionDescription());
        syntax.setExamples(
                "add rule Rule1 to TestList.RuleSet1 when (id = 101) exec task Task1\n" +
                "add rule Rule2 to TestList.RuleSet1 when (key1 = '1' and key2 = '2') exec task Task2 description 'Test Rule Set.'");
    }

    /**
     * Passed to the exec task modifier. It reads the full task list name from the statement text,
     * using "to" as the keyword, and returns it as a pair.
     */
    protected static Pair<String, String> getTaskListNameFromScript(String script) {
        return getFullTaskListNameFromScript(script, "to");
    }

    @Override
    protected SLResponse doInvoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        AbstractSchedulerOperation.Definition definition = (AbstractSchedulerOperation.Definition) statement;
        Scheduler scheduler = getScheduler(session);
        TaskList taskList = lookupTaskList(scheduler, definition);
        RuleSet ruleSet = lookupRuleSet(taskList, definition);
        // The rule is added to the looked-up Task List first, and updateTaskList then submits the
        // changed list. An exception from any lookup or from addRule stops the method before the
        // update.
        ruleSet.addRule(getRuleName(definition), getDescription(definition), getCondition(definition), getTaskName(definition));
        scheduler.updateTaskList(taskList);
        return new SLResponse();
    }
}
