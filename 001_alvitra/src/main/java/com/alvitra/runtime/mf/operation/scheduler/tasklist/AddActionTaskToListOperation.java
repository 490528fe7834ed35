/*
 * Implements the "add action task" operation, which adds a task with an optional RPL script to a
 * task list. It fills in the hooks of AbstractAddTaskOperation: it registers the undo limit,
 * model, script and encrypt modifiers, supplies the help text and examples, and rejects an
 * autocomplete task that has no script. It creates the task through addActionTask and then copies
 * undo limit, model, script and encryption from the parsed definition onto it.
 */
package com.alvitra.runtime.mf.operation.scheduler.tasklist;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.sef.scheduler.ActionTask;
import com.alvitra.sef.scheduler.SchedulerException;
import com.alvitra.sef.scheduler.TaskList;
import com.alvitra.sef.scheduler.TaskType;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class AddActionTaskToListOperation extends AbstractAddTaskOperation<ActionTask> {
    public static final String NAME = "add action task";

    public AddActionTaskToListOperation() {
        // The public constructor fixes the operation name and the ACTION task type.
        this(NAME, TaskType.ACTION);
    }

    /**
     * Lets subclasses reuse this behaviour under another operation name and task type.
     */
    protected AddActionTaskToListOperation(String operationName, TaskType taskType) {
        super(operationName, taskType);
    }

    @Override
    protected void addOtherModifiers() {
        // These modifiers are added on top of the ones the base operation registers for every task
        // type.
        addUndoLimitModifier();
        addModelModifier();
        addScriptModifier(false);
        addEncryptModifier();
    }

    @Override
    protected String doGetDescription() {
        return "Adds a new Action Task to a specified Task List. The Task List must be in a disabled "
                + "state.\n\n"
                + "An Action Task functions like a conditional trigger and supports standard RPL Event Trigger\n"
                + "syntax. Tasks in a Task List are organized by ordinal value (sequence). Their order is shown\n"
                + "using DESCRIBE TASK LIST and may be changed using the ALTER TASK LIST command.\n\n"
                + "Internally, an Action Task is triggered by a Scheduler Event with LOCAL scope. As such it is\n"
                + "only visible to the task's RPL block. The event is accessible using this.getCurrentEvent() and\n"
                + "will contain basic information about what Task List and Node the Action Task belongs to. The\n"
                + "event also contains useful information about iteration, step and dependency of a task and will\n"
                + "contain tags, properties or MetaSet that may have been added to the Action Task at definition\n"
                + "time.\n\n"
                + "<b>Action Task Window</b>\n\n"
                + "Tasks may be given an execution window. If a task does not complete within the specified period,\n"
                + "the step is marked EXPIRED and the next task in the list can be triggered. Note that there is no\n"
                + "explicit cancellation of the logic that runs in the RPL block as a consequence of time window\n"
                + "expiration. One way to mitigate this is through usage of a control loop in the RPL that will\n"
                + "periodically check the state of the Task. When a task state is changed to EXPIRED the logic\n"
                + "can exit the loop. If a task performs external operations such as queries or callouts to an\n"
                + "external service (for example via Virtual Web Server or Virtual Database), it is a good idea\n"
                + "to set the Timeout of such an operation to be slightly less than the size of the task window.\n"
                + "This allows the query or operation to timeout, collect the response code or message and set\n"
                + "that for the Action Task, so it may be picked and reported by the Task List scheduler.\n"
                + "\n"
                + "<b>Resume On</b>\n\n"
                + "Tasks in a Task List are chained by default, meaning one follows the other based on ordinal\n"
                + "value (or sequential dependency). Prior to task execution the scheduler checks results of the\n"
                + "prior task and then checks if the current task can proceed. Users specify under what conditions\n"
                + "a Task List resumes execution by using the RESUME ON clause.\n"
                + "\n"
                + "<b>Weight</b>\n\n"
                + "Tasks in a list are treated as steps in a process. As such, each task may be assigned a weight\n"
                + "expressed as integer that defines what percent of the overall process a specific task represents.\n"
                + "All tasks weights in a list must add up to 100%. The engine will validate this at task addition\n"
                + "time and throw an error if the weight is invalid. Users can check the overall completion state\n"
                + "of a Task List using LIST and DESCRIBE commands as well as drive visual tools that report on\n"
                + "overall completion of Task Lists in real-time. Incomplete or skipped steps will not have their\n"
                + "weight added to overall completion status allowing for historical analysis of task completion.\n";
    }

    @Override
    protected String getTaskWindowDescription(String indent) {
        return "   task window" + indent
                + " - Time period that the Task will wait for execution of its RPL script.\n"
                + "              " + indent
                + "   Non-positive value means that the Task will wait for the script completion without a time limit.\n";
    }

    @Override
    protected String getSpecificParametersDescription() {
        // Extends the base parameter help with the undo limit, model, script and encrypt entries,
        // in the order the modifiers are registered.
        return super.getSpecificParametersDescription()
                + getUndoLimitDescription()
                + getModelDescription()
                + "\n"
                + "   as          - RPL script that is performed during the Task execution.\n"
                + "                 If the Task is not autocomplete, the RPL script can be omitted. This means that the Task\n"
                + "                 will be completed immediately after receiving a Completion Event.\n"
                + "   encrypt     - Allows showing RPL script only to the Task owner or administrator.";
    }

    protected String getUndoLimitDescription() {
        return "\n"
                + "   undo limit  - Maximum possible number of consecutive calls to the Task API method 'undo' in the RPL script.\n"
                + "                 If the limit is exceeded, the 'undo' call does nothing.\n"
                + "                 Negative value means that the number of calls is not limited. Default value is 3.";
    }

    protected String getModelDescription() {
        return "\n"
                + "   model       - Task model.";
    }

    @Override
    protected String getSpecificExamples() {
        return getExamplePrefix() + " as { log.info(getCurrentUser()); }\n"
                + getExamplePrefix() + " undo limit 5";
    }

    @Override
    protected void checkParameters(DSLStatement statement, TaskList taskList) throws Exception {
        // A script is required only when the task is autocomplete. An explicit AUTOCOMPLETE
        // modifier decides this (it is off if NO also appears); otherwise the list's own setting
        // is used. For example, "... AUTOCOMPLETE NO" without AS passes, but omitting AS in an
        // autocomplete list fails.
        if (isScriptMissed(statement) && (statement.existsModifier("AUTOCOMPLETE")
                                          ? !statement.existsModifier("NO")
                                          : taskList.isAutoComplete())) {
            throwScriptMissedException(statement);
        }
    }

    /**
     * A script counts as given when either an AS block or a LIKE modifier is present.
     */
    protected boolean isScriptMissed(DSLStatement statement) {
        return !statement.existsModifier("AS") && !statement.existsModifier("LIKE");
    }

    protected void throwScriptMissedException(DSLStatement statement) throws Exception {
        // The error quotes the whole original statement as the place where 'AS' was expected.
        throw new ParsingException(getSyntaxErrorMessage(
                "RPL script must be specified. Unexpected end of statement. "
                + "Expected token 'AS' after '" + statement.getOriginalStatement() + "'."));
    }

    @Override
    protected ActionTask addTask(TaskList taskList, DSLStatement statement,
            MFSession session) throws SchedulerException {
        return addActionTask(taskList, statement, session);
    }

    @Override
    protected void setOtherParameters(ActionTask task,
            AbstractSchedulerOperation.Definition definition) throws Exception {
        setUndoLimit(task, definition);
        setModel(task, definition);
        setScript(task, definition);
        setEncrypted(task, definition);
    }
}
