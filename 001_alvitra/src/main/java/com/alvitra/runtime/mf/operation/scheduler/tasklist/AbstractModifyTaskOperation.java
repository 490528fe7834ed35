/*
 * Base for scheduler operations that change a single task in a task list. Subclasses call the
 * add…Modifier helpers to build their command syntax. After parsing, the static setAfterTask and
 * setWeight helpers apply the parsed values, reading the same modifier and parameter names that
 * the syntax declared. The task type is stored for subclasses, and the help text for the after and
 * weight options is assembled here.
 */
package com.alvitra.runtime.mf.operation.scheduler.tasklist;

import com.alvitra.lib.utils.Pair;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.sef.scheduler.ExecutableObject;
import com.alvitra.sef.scheduler.Task;
import com.alvitra.sef.scheduler.TaskList;
import com.alvitra.sef.scheduler.TaskType;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.ExpressionParameter;
import com.alvitra.slex.lang.parameter.IntegerParameter;
import com.alvitra.slex.lang.parameter.StringParameter;

import java.util.function.Function;

abstract class AbstractModifyTaskOperation<T extends ExecutableObject> extends AbstractModifyTaskListOperation {
	protected TaskType taskType;
	
	protected AbstractModifyTaskOperation(String operationName, TaskType taskType) {
		// Assigned before createDSLSyntax runs, so any syntax-building override that reads
		// taskType, for example through getTaskType, sees the value and not null.
		this.taskType = taskType;
		createDSLSyntax(operationName);
	}

	@Override
	protected String getEntity() {
		return "Task";
	}

	protected String getTaskType() {
		// Lowercased text of the task type's toString, for use in wording rather than as an enum.
		return taskType.toString().toLowerCase();
	}

	protected void addPositionModifier() {
		// Optional STEP whose integer range starts at 1, so zero and negative positions fall
		// outside it.
		syntax.addModifier(new Modifier("STEP", false).addParameter(new IntegerParameter("Step").setRange(1, Integer.MAX_VALUE)));
	}

	protected void addAfterTaskModifier(Function<String, Pair<String, String>> listNameGetter) {
		// Optional AFTER followed by one of START, TASK with a name, or NULL. NULL is offered only
		// when a listNameGetter is supplied, and the getter is passed to the adviser that
		// completes the task name.
		syntax.addModifier(new CompoundModifier("AfterTaskModifier", false)
				.addModifier(new Modifier("AFTER"))
				.addModifier(new ChoiceModifier()
						.addPossibleValues(listNameGetter != null ? new String[] { "NULL", "START" } : new String[] { "START" })
						.addModifier(new Modifier("TASK")
								.addParameter(createTaskNameParameter("AfterTaskName", new AfterTaskNameCompletionAdviser(listNameGetter))))));
	}
	
	protected void addWeightModifier() {
		// The range of 0 to 100 also fits in a byte, which setWeight relies on when it parses with
		// Byte.parseByte.
		syntax.addModifier(new Modifier("WEIGHT", false).addParameter(new IntegerParameter("Weight").setRange(0, 100)));
	}
	
	protected void addConditionModifier(boolean forAdd) {
		// With forAdd true, both the parenthesised condition and RULE are required; otherwise both
		// may be omitted. The enclosing group is optional either way.
		syntax.addModifier(new CompoundModifier(false)
				.addModifier(new Modifier("WHEN").addParameter(new ExpressionParameter("Condition", '(', ')').setRequired(forAdd)))
				.addModifier(new Modifier("RULE", forAdd).addParameter(new StringParameter("RuleName"))));
	}

	@Override
	protected String getSpecificParametersDescription(String indent) {
		return "";
	}

	protected String getSpecificParametersDescription() {
		return getAfterParameterDescription() 
				+ "\n   weight      - Percent of the entire Task List process that this Task represents, expressed as a number."
				+ "\n                 Sum of the weights of all tasks in a Task List must be 100%."
				+ "\n                 If no tasks have a weight set, system values are set (proportional to tasks number).";
	}

	protected String getAfterParameterDescription() {
		return "\n   after       - Determines the position of the Task in the execution chain of the Task List."
				+ "\n                    start - Indicates that the Task will be executed first."
				+ "\n                    task  - Indicates that the Task will be executed after the specified Task.";
	}

	protected abstract String getSpecificExamples();
	protected abstract String getExamplePrefix();

	protected static void setAfterTask(TaskList taskList, Task task, AbstractSchedulerOperation.Definition definition) throws Exception {
		// Without AFTER, the task's current predecessor is left unchanged. NULL clears it, START
		// stores the literal "Start", and otherwise the name parsed into AfterTaskName is used.
		if (definition.statement.existsModifier("AFTER")) {
			if (definition.statement.existsModifier("NULL")) {
				task.setAfterTask(null);
			} else if (definition.statement.existsModifier("START")) {
				task.setAfterTask("Start");
			} else {
				task.setAfterTask(AbstractTaskListOperation.getTaskName(definition.statement, "AfterTaskName"));
			}
		}
	}
	
	protected static void setWeight(Task task, AbstractSchedulerOperation.Definition definition) throws Exception {
		if (definition.statement.existsParameter("Weight")) {
			// A value outside the byte range would make Byte.parseByte throw
			// NumberFormatException; the 0–100 syntax range keeps it inside. If Weight is absent,
			// the task's weight is not touched.
			task.setWeight(Byte.parseByte(definition.statement.getParameter("Weight").getValue()));
		}
	}
}
