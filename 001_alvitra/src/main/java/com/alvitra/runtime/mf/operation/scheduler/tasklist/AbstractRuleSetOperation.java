/*
 * Shared base for task-list operations that work on rule sets and their rules. It tags the syntax
 * as a rule-set operation and supplies dotted name parameters, list.ruleSet and list.ruleSet.rule,
 * whose completion advisers enumerate the session's task lists. It also offers EXEC TASK, ON TASK
 * and WHEN modifiers, each either optional or required. At execution the parsed statement is
 * wrapped in a Definition, and the lookup helpers walk from scheduler to task list to rule set to
 * rule. A fixed-message Exception is thrown when the rule set or the rule is missing.
 */
package com.alvitra.runtime.mf.operation.scheduler.tasklist;

import com.alvitra.lib.utils.Pair;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.sef.scheduler.Rule;
import com.alvitra.sef.scheduler.RuleSet;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.sef.scheduler.TaskList;
import com.alvitra.sef.scheduler.TaskListState;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.CompoundParameter;
import com.alvitra.slex.lang.parameter.ExpressionParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

abstract class AbstractRuleSetOperation extends AbstractTaskListOperation {
	/**
	 * These parameter names are shared by the syntax built here and the getters that read the
	 * parsed Definition, so renaming one side alone breaks the lookups.
	 */
	protected static final String RULESET_NAME = "RuleSetName";
	protected static final String RULE_NAME = "RuleName";

	//
	// Syntax
	//
	
	@Override
	protected void createDSLSyntax(String name) {
		// The base syntax is built first so that the version and tag below are added to it.
		super.createDSLSyntax(name);
		
		syntax.setInitialVersion("3.8 Build 31");
		
		syntax.addTag(OperationTag.ruleset);
	}
	
	// 
	// Completions
	//

	protected class FullRuleSetNameParameter extends CompoundParameter {
		/**
		 * Chains through the private constructors to add the two dotted parts, then attaches a
		 * completion adviser built from the given states.
		 */
		protected FullRuleSetNameParameter(TaskListState... states) {
			this();
			setCompletionAdviser(new FullRuleSetNameCompletionAdviser(states));
		}
		
		private FullRuleSetNameParameter() {
			this("TaskListName", RULESET_NAME);
		}
		
		private FullRuleSetNameParameter(String listName, String taskName) {
			// '.' separates the parts, so input reads as list.ruleSet.
			setParametersDelimiter('.');

			addParameter(createParameter(listName));
			addParameter(createParameter(taskName));
		}
		
		private IdentifierParameter createParameter(String name) {
			return new IdentifierParameter(name);
		}
	}
	
	protected class FullRuleSetNameCompletionAdviser extends AbstractSchedulerOperation.TaskListNameCompletionAdviser {
		protected FullRuleSetNameCompletionAdviser(TaskListState... states) {
			super(states);
		}
		
		@Override
		protected List<String> doGetCompletions(String processedScript, MFSession session) {
			List<String> result = new ArrayList<>();
			// processedScript is not consulted. Each task list from getTaskLists contributes its
			// listRules() names, sorted and prefixed by the list name: a list Alpha with names b
			// and a yields Alpha.a, then Alpha.b.
			getTaskLists(session).forEach(tl -> tl.listRules().stream().sorted().forEach(ruleSetName -> result.add(tl.getName() + "." + ruleSetName)));
			return result;
		}
	}
	
	protected class FullRuleNameParameter extends CompoundParameter {
		protected FullRuleNameParameter(TaskListState... states) {
			// Three parts joined by '.', read as list.ruleSet.rule; the adviser is attached once
			// the parts exist.
			this("TaskListName", RULESET_NAME, RULE_NAME);
			setCompletionAdviser(new FullRuleNameCompletionAdviser(states));
		}
		
		private FullRuleNameParameter(String listName, String setName, String ruleName) {
			setParametersDelimiter('.');

			addParameter(createParameter(listName));
			addParameter(createParameter(setName));
			addParameter(createParameter(ruleName));
		}
		
		private IdentifierParameter createParameter(String name) {
			return new IdentifierParameter(name);
		}
	}
	
	protected class FullRuleNameCompletionAdviser extends AbstractSchedulerOperation.TaskListNameCompletionAdviser {
		protected FullRuleNameCompletionAdviser(TaskListState... states) {
			super(states);
		}
		
		@Override
		protected List<String> doGetCompletions(String processedScript, MFSession session) {
			List<String> result = new ArrayList<>();
			// Rules are sorted only within each rule set; task lists and rule sets keep the order
			// their accessors return. A list Alpha with rule set S holding rules y and x gives
			// Alpha.S.x, then Alpha.S.y.
			getTaskLists(session).forEach(tl -> tl.getRuleSets().forEach(ruleSet -> ruleSet.listRules().stream().sorted().forEach(ruleName -> result.add(tl.getName() + "." + ruleSet.getName() + "." + ruleName))));
			return result;
		}
	}
	
	//
	// Task List modifiers
	//
	
	protected void addExecTaskModifier(boolean required, Function<String, Pair<String, String>> listNameGetter) {
		// The listNameGetter is handed only to the completion adviser for the task name.
		Modifier exec = new Modifier("EXEC TASK", required).addParameter(createTaskNameParameter(new ExecTaskNameCompletionAdviser(listNameGetter)));
		// Only a required modifier gets the syntax hint spacing; ON TASK and WHEN below follow the
		// same pattern.
		if (required) {
			exec.setSyntaxHintSpace();
		}
		syntax.addModifier(exec);
	}

	protected void addOnTaskModifier(boolean required) {
		Modifier onTask = new Modifier("ON TASK", required).addParameter(createTaskNameParameter(new OnTaskNameCompletionAdviser()));
		if (required) {
			onTask.setSyntaxHintSpace();
		}
		syntax.addModifier(onTask);
	}
	
	protected void addConditionModifier(boolean required) {
		// Here the flag makes the WHEN modifier itself required, and the condition parameter is
		// always attached to it.
		Modifier condition = new Modifier("WHEN", required).addParameter(new ExpressionParameter("Condition", '(', ')'));
		if (required) {
			condition.setSyntaxHintSpace();
		}
		syntax.addModifier(condition);
	}
	
	//
	// Description
	//
	
	protected static String getWhenExecTaskDescription() {
		return "   when        - Condition that based on the Selector and determines whether the Exec Task will be executed."
				+ "\n                 This Condition uses the Task List Metaset as a source of its variables."
				+ "\n   exec task   - Task that will be executed if the Condition is met.";
	}

	protected static String getDescriptionDescription() {
		return "Description that may contain formatting characters same as RPL documentation.";
	}

	//
	// Execution
	//

	@Override
	public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
		// Keeps the parsed DSL statement together with the operation name; the static getters
		// below read parameters from it.
		return new AbstractSchedulerOperation.Definition(getName(), statement);
	}

	protected static String getRuleSetName(AbstractSchedulerOperation.Definition definition) {
		// Assumes RuleSetName was parsed; unlike getDescription and getCondition, no existence
		// check is made first.
		return definition.statement.getParameter(RULESET_NAME).getValue();
	}

	protected static String getRuleName(AbstractSchedulerOperation.Definition definition) {
		return definition.statement.getParameter(RULE_NAME).getValue();
	}

	protected static String getDescription(AbstractSchedulerOperation.Definition definition) {
		// Returns null when the optional Description parameter was not given; getCondition below
		// does the same for Condition.
		return definition.statement.existsParameter("Description") ? definition.statement.getParameter("Description").getValue() : null;
	}

	protected static String getCondition(AbstractSchedulerOperation.Definition definition) {
		return definition.statement.existsParameter("Condition") ? definition.statement.getParameter("Condition").getValue() : null;
	}

	protected RuleSet lookupRuleSet(Scheduler scheduler, AbstractSchedulerOperation.Definition definition) throws Exception {
		// The task list is resolved from the statement first, then the rule set is looked up
		// inside it.
		return lookupRuleSet(lookupTaskList(scheduler, definition), definition);
	}
	
	protected RuleSet lookupRuleSet(TaskList taskList, AbstractSchedulerOperation.Definition definition) throws Exception {
		var result = taskList.getRuleSet(getRuleSetName(definition));
		// A missing rule set becomes an Exception with a fixed message, so callers never receive
		// null from this helper.
		if (result == null) {
			throw new Exception("Rule Set not found.");
		}
		return result;
	}

	protected Rule lookupRule(Scheduler scheduler, AbstractSchedulerOperation.Definition definition) throws Exception {
		return lookupRule(lookupTaskList(scheduler, definition), definition);
	}
	
	protected Rule lookupRule(TaskList taskList, AbstractSchedulerOperation.Definition definition) throws Exception {
		// Each level throws its own message, so the error shows whether the rule set or the rule
		// was missing.
		return lookupRule(lookupRuleSet(taskList, definition), definition);
	}

	protected Rule lookupRule(RuleSet ruleSet, AbstractSchedulerOperation.Definition definition) throws Exception {
		var result = ruleSet.getRule(getRuleName(definition));
		// A missing rule likewise raises an Exception instead of returning null.
		if (result == null) {
			throw new Exception("Rule not found.");
		}
		return result;
	}
}
