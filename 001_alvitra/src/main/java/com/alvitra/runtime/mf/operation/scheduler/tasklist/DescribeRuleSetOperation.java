/*
 * Defines the DESCRIBE RULESET command, which looks up a rule set by its full name and reports on
 * it as a row set. The optional choice modifier selects one of three layouts: the description
 * alone, one row per rule, or by default label/value rows for the owning task list, the set, its
 * task and its rule list.
 */
package com.alvitra.runtime.mf.operation.scheduler.tasklist;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.scheduler.Rule;
import com.alvitra.sef.scheduler.RuleSet;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.sef.scheduler.TaskListState;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Modifier;

/**
 * Implements the DESCRIBE RULESET operation.
 */
public class DescribeRuleSetOperation extends AbstractRuleSetOperation {

	public static final String NAME = "describe ruleset";
	
	public DescribeRuleSetOperation() {
		createDSLSyntax(NAME);

		// The cast gives the null argument a definite TaskListState[] type for the parameter's
		// constructor.
		syntax.setAction("DESCRIBE RULESET").addActionParameter(new FullRuleSetNameParameter((TaskListState[])null));
		
		// DESCRIPTION and RULES are grouped as alternatives in one choice modifier, and the
		// boolean passed to it is the same false as in the single-modifier case.
		syntax.addModifier(new ChoiceModifier(false).
				addModifier(new Modifier("DESCRIPTION")).
				addModifier(new Modifier("RULES")));
		
		syntax.setDescription("Shows information about a specified Rule Set in a specified Task List.");
		
		syntax.setSyntaxDescription(
			"Optional parameters:\n\n" +
			"   description - Shows the Rule description.\n" +
			"   rules       - Shows a list of all Rules in the Rule Set.");
		
		syntax.setExamples(
				"describe ruleset TestList.RuleSet1\n" +
				"describe ruleset TestList.RuleSet1 description\n" +
				"describe ruleset TestList.RuleSet1 rules");
	}
	
	@Override
	protected SLResponse doInvoke(SLStatement statement, MFSession session, long timeout) throws Exception {
		Definition def = (Definition)statement;
		Scheduler scheduler = getScheduler(session);
		RuleSet ruleSet = lookupRuleSet(scheduler, def);
		RowSet resultSet = null;
		// DESCRIPTION is tested before RULES, so if both were present the description layout would
		// be the one returned.
		if (def.statement.existsModifier("DESCRIPTION")) {
			resultSet = new RowSet(createResultDescriptorDescription());
			addValues(resultSet, skipNull(ruleSet.getDescription()));
		} else if (def.statement.existsModifier("RULES")) {
			resultSet = new RowSet(createResultDescriptorRules());
			// Adds one row per rule, in the order getRules yields them. An empty rule set gives a
			// result with the three columns and no rows.
			for (Rule rule : ruleSet.getRules()) {
				addValues(resultSet, rule.getName(), rule.getCondition(), rule.getExecTaskName());
			}
		} else {
			resultSet = new RowSet(createSimpleResultDescriptor());
			addValues(resultSet, "Task List", ruleSet.getTask().getTaskList().getName());
			addValues(resultSet, "Rule Set", ruleSet.getName());
			addValues(resultSet, "On Task", ruleSet.getTask().getName());
			// The Rules value comes from the rule set's own listRules summary rather than from
			// iterating the rules here.
			addValues(resultSet, "Rules", ruleSet.listRules());
		}
		return new SLResponse(resultSet);
	}

	/**
	 * Column order matches the values added in the RULES branch: rule name, then condition, then
	 * the executed task's name.
	 */
	private static RowMetaData createResultDescriptorRules() {
		RowMetaData resultDesc = new RowMetaData();
		addColumn(resultDesc, "Rule Name");
		addColumn(resultDesc, "Condition");
		addColumn(resultDesc, "Exec Task");
		return resultDesc;
	}
}
