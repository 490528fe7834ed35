/*
 * Defines the command that adds an Exception Task to a Task List or, with the optional task name,
 * to one of its Tasks. It reuses the Action Task command and replaces its syntax pieces.
 * Completion offers only disabled Task Lists and only targets that have no Exception Task yet. A
 * script is mandatory. Creation goes through addExceptionTask, after which setOtherParameters
 * copies the script and encryption flag onto the new task.
 */
package com.alvitra.runtime.mf.operation.scheduler.tasklist;

import com.alvitra.lib.utils.StringUtils;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.sef.scheduler.ExceptionTask;
import com.alvitra.sef.scheduler.SchedulerException;
import com.alvitra.sef.scheduler.Task;
import com.alvitra.sef.scheduler.TaskList;
import com.alvitra.sef.scheduler.TaskListState;
import com.alvitra.sef.scheduler.TaskType;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.parameter.AbstractParameter;
import com.alvitra.slex.lang.parameter.CompoundParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

public class AddExceptionForTaskOperation extends AddActionTaskToListOperation {
    public static final String NAME = "add exception for";

    /**
     * Passes TaskType.EXCEPTION to the parent, then sets this command's own syntax description and
     * examples.
     */
    public AddExceptionForTaskOperation() {
        super(NAME, TaskType.EXCEPTION);
        syntax.setSyntaxDescription("Optional parameters:\n\n" +
                                    "   like        - Creates a new Exception Task based on the existing Exception Task.\n" + getMainParametersDescription("") +
                                    getSpecificParametersDescription());
        syntax.setExamples(
                "add exception for TestList as { log.info(getCurrentUser()); }\n" +
                "add exception for TestList.Task1 { as { log.info(getCurrentUser()); }");
    }

    @Override
    protected void addAction() {
        syntax.setAction("ADD EXCEPTION FOR")
                .addActionParameter(new FullTaskNameReducibleParameter());
    }

    /**
     * Compound action parameter in the form TaskListName[.TaskName], split on '.'. Only the list
     * name is required.
     */
    private class FullTaskNameReducibleParameter extends CompoundParameter {
        FullTaskNameReducibleParameter() {
            setReverseOrder(true);
            setParametersDelimiter('.');
            setCompactSyntax("<TaskListName>[.<TaskName>]");
            addParameter(createParameter("TaskListName", true));
            addParameter(createParameter("TaskName", false));
            // Completion is limited to DISABLED Task Lists. It skips lists whose
            // existsExceptionTask() is true and Tasks whose getExceptionTask() is non-null, so
            // suggested targets are those still without an Exception Task.
            setCompletionAdviser(new AbstractSchedulerOperation.FullTaskNameCompletionAdviser(TaskListState.DISABLED) {
                                     @Override
                                     protected boolean checkTaskList(TaskList taskList) {
                                         return !taskList.existsExceptionTask();
                                     }

                                     @Override
                                     protected boolean checkTask(Task task) {
                                         return task.getExceptionTask() == null;
                                     }
                                 }.reducible());
        }

        private IdentifierParameter createParameter(String name, boolean required) {
            return new IdentifierParameter(name).setRequired(required);
        }
    }

    /**
     * Replaces the parent's modifier set, registering like, description and task window first,
     * then script and encrypt.
     */
    @Override
    protected void addModifiers() {
        addLikeModifier();
        addDescriptionModifier();
        addTaskWindowModifier();

        addScriptModifier();
        addEncryptModifier();
    }

    @Override
    protected AbstractParameter createLikeParameter() {
        return new AbstractSchedulerOperation.FullTaskNameParameterWithException(taskType);
    }

    /**
     * Registers the RPL body with the compact form "as {<RPL>}".
     */
    protected void addScriptModifier() {
        syntax.addModifier((AbstractModifier) createScriptModifier(false).setCompactSyntax("as {<RPL>}"));
    }

    @Override
    protected String doGetDescription() {
        return "Adds a new Exception Task for a specified Task. The Task List must be in a disabled state.";
    }

    /**
     * Builds the description line, then the task window and specific parameter texts, all with the
     * same indent so their columns line up.
     */
    @Override
    protected String getMainParametersDescription(String indent) {
        return "   description" + indent + " - " + StringUtils.toCapitalized(getEntity()) +
               " description that may contain formatting characters same as RPL documentation.\n" +
               getTaskWindowDescription(indent) + getSpecificParametersDescription(indent);
    }

    @Override
    protected String getSpecificParametersDescription() {
        return "\n   encrypt     - Allows showing RPL script only to the Task owner or administrator.";
    }

    /**
     * The only check for this command: a statement without a script is rejected through
     * throwScriptMissedException.
     */
    @Override
    protected void checkParameters(DSLStatement statement, TaskList taskList) throws Exception {
        if (isScriptMissed(statement)) {
            throwScriptMissedException(statement);
        }
    }

    @Override
    protected ExceptionTask addTask(TaskList taskList, DSLStatement statement, MFSession session) throws SchedulerException {
        return addExceptionTask(taskList, statement, session);
    }

    /**
     * Runs after creation: sets the script first, then the encryption flag.
     */
    protected void setOtherParameters(ExceptionTask task, AbstractSchedulerOperation.Definition definition) throws Exception {
        setScript(task, definition);
        setEncrypted(task, definition);
    }
}
