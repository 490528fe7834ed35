/*
 * Defines the DESCRIBE RULE command, which looks up one rule by its full name and returns it as a
 * row set. With the DESCRIPTION modifier the result is a single value holding the rule's
 * description. Otherwise it is label/value rows naming the owning task list and rule set, the
 * rule, its condition and the task it executes.
 */
package com.alvitra.runtime.mf.operation.scheduler.tasklist;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.scheduler.Rule;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.sef.scheduler.TaskListState;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.modifier.Modifier;

/**
 * Implements the DESCRIBE RULE operation.
 */
public class DescribeRuleOperation extends AbstractRuleSetOperation {

	public static final String NAME = "describe rule";
	
	public DescribeRuleOperation() {
		createDSLSyntax(NAME);

		// The cast gives the null argument a definite TaskListState[] type for the parameter's
		// constructor.
		syntax.setAction("DESCRIBE RULE").addActionParameter(new FullRuleNameParameter((TaskListState[])null));
		
		syntax.addModifier(new Modifier("DESCRIPTION", false));
		
		syntax.setDescription("Shows information about a specified Rule from a specified Rule Set in a specified Task List.");
		
		syntax.setSyntaxDescription(
			"Optional parameters:\n\n" +
			"   description - Shows the Rule description.");
		
		syntax.setExamples(
				"describe rule TestList.RuleSet1.Rule1\n" +
				"describe rule TestList.RuleSet1.Rule1 description");
	}
	
	@Override
	protected SLResponse doInvoke(SLStatement statement, MFSession session, long timeout) throws Exception {
		Definition def = (Definition)statement;
		Scheduler scheduler = getScheduler(session);
		Rule rule = lookupRule(scheduler, def);
		RowSet resultSet = null;
		// When DESCRIPTION is given, only the description row is returned, built with the
		// description column layout.
		if (def.statement.existsModifier("DESCRIPTION")) {
			resultSet = new RowSet(createResultDescriptorDescription());
			// The description is passed through skipNull before being added.
			addValues(resultSet, skipNull(rule.getDescription()));
		} else {
			resultSet = new RowSet(createSimpleResultDescriptor());
			// Reaches the task list by walking from the rule to its rule set, then that set's
			// task, then the task's list.
			addValues(resultSet, "Task List", rule.getRuleSet().getTask().getTaskList().getName());
			addValues(resultSet, "Rule Set", rule.getRuleSet().getName());
			addValues(resultSet, "Rule Name", rule.getName());
			// Wraps the stored condition in display form. For example, a condition x > 1 is shown
			// as when (x > 1).
			addValues(resultSet, "Condition", "when (" + rule.getCondition() + ")");
			addValues(resultSet, "Exec Task", rule.getExecTaskName());
		}
		return new SLResponse(resultSet);
	}

}
