/*
 * Base for the scheduler DSL operations that act on task lists and their tasks. Subclasses build
 * their syntax with the setAction, setTaskAction and addToModifier helpers, which attach task list
 * or task name parameters with completion advisers. At execution time they resolve tasks from the
 * parsed statement through the lookupTask chain, which also handles the special "Exception" task.
 * The static format helpers and row metadata builders produce the text and columns used in
 * describe-style output.
 */
package com.alvitra.runtime.mf.operation.scheduler.tasklist;

import com.alvitra.lib.utils.Pair;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.NamedObject;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.sef.scheduler.ActionTask;
import com.alvitra.sef.scheduler.ExceptionTask;
import com.alvitra.sef.scheduler.Scheduler;
import com.alvitra.sef.scheduler.Task;
import com.alvitra.sef.scheduler.TaskExecution;
import com.alvitra.sef.scheduler.TaskList;
import com.alvitra.sef.scheduler.TaskListExecution;
import com.alvitra.sef.scheduler.TaskListState;
import com.alvitra.sef.scheduler.TaskState;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.completion.CompletionAdviser;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.AbstractParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

abstract class AbstractTaskListOperation extends AbstractSchedulerOperation {
    /**
     * Lowercase prefixes, because getIndexOfTaskListNameFromScript searches a lowercased copy of
     * the script and an uppercase prefix would never match.
     */
    protected static final String TO = "to";
    protected static final String TO_TASKLIST = "to tasklist";
    protected static final String TO_TSKL = "to tskl";

    @Override
    protected void createDSLSyntax(String name) {
        // The tasklist tag, initial version and status are added to the syntax after the base
        // class has set it up.
        super.createDSLSyntax(name);
        syntax.addTag(OperationTag.tasklist);
        syntax.setInitialVersion("3.8 Build 4");
        syntax.setStatus("Current. Enhancements to existing syntax planned.");
    }

    /**
     * Registers "<action> TASKLIST" with the alias "<action> TSKL" (for example "DROP TASKLIST" /
     * "DROP TSKL"). It returns the list name parameter so callers can swap its adviser.
     */
    protected IdentifierParameter setAction(String action) {
        IdentifierParameter result = createTaskListNameParameter();
        syntax.setAction(action + " TASKLIST").setAlias(action + " TSKL").addActionParameter(result);
        return result;
    }

    /**
     * Replaces the DISABLED-only adviser set by createTaskListNameParameter with one built from
     * the given list states.
     */
    protected void setAction(String action, TaskListState... states) {
        setAction(action).setCompletionAdviser(new TaskListNameCompletionAdviser(states));
    }

    /**
     * Task actions get no TSKL-style alias. Completion is limited by both the owning list's state
     * and the task's own state.
     */
    protected void setTaskAction(String action, List<TaskListState> listStates, List<TaskState> taskStates) {
        syntax.setAction(action + " TASK").addActionParameter(new AbstractSchedulerOperation.FullTaskNameParameter(listStates, taskStates));
    }

    /**
     * Completion is offered only for tasks that are still active (running or waiting for
     * acknowledgement or completion) inside a running list.
     */
    protected void setCompleteTaskAction(String action) {
        setTaskAction(action, Arrays.asList(TaskListState.RUNNING, TaskListState.TASK_RUNNING),
                      Arrays.asList(TaskState.RUNNING, TaskState.WAITING_ACK, TaskState.WAITING_COMPLETION));
    }

    protected void addToTaskListModifier() {
        addToModifier(createTaskListNameParameter());
    }

    @Override
    protected IdentifierParameter createTaskListNameParameter() {
        return createTaskListNameParameter(new TaskListNameCompletionAdviser(TaskListState.DISABLED));
    }

    protected IdentifierParameter createTaskListNameParameter(CompletionAdviser<RuntimeContext> adviser) {
        return new IdentifierParameter("TaskListName").setCompletionAdviser(adviser);
    }

    protected void addToModifier(AbstractParameter parameter) {
        // Adds a TO modifier that carries the given parameter.
        syntax.addModifier((AbstractModifier) new Modifier("TO").addParameter(parameter).setSyntaxHintSpace());
    }

    /**
     * Completes task names for the list named in the script being typed. It looks that list up in
     * the scheduler of the enclosing operation's RuntimeContext. Subclasses narrow the result by
     * overriding the (TaskList, Pair) overload.
     */
    protected class TaskNameCompletionAdviser extends AbstractDSLOperation.AbstractCompletionAdviser<RuntimeContext> {
        /**
         * Maps the script to a (list name, second part) pair. The second part is read by
         * subclasses as a task or rule set name.
         */
        private Function<String, Pair<String, String>> taskListNameGetter;

        protected TaskNameCompletionAdviser() {
            this(null);
        }

        protected TaskNameCompletionAdviser(Function<String, Pair<String, String>> taskListNameGetter) {
            // With no getter given, the list name is taken from the token after the first "to" in
            // the script. In that case the second part is null.
            if (taskListNameGetter == null) {
                this.taskListNameGetter = this::getTaskListNameFromScript;
            } else {
                this.taskListNameGetter = taskListNameGetter;
            }
        }

        @Override
        protected List<String> doGetCompletions(String processedScript, MFSession session) {
            Pair<String, String> taskListName = taskListNameGetter.apply(processedScript);
            // Returns null, meaning no completions, when no list name can be read or the scheduler
            // has no list by that name.
            if (taskListName != null) {
                TaskList taskList = ((RuntimeContext) AbstractTaskListOperation.this.callable).getScheduler().getTaskList(taskListName.first);
                if (taskList != null) {
                    return doGetCompletions(taskList, taskListName);
                }
            }
            return null;
        }

        protected List<String> doGetCompletions(TaskList taskList, Pair<String, String> fullName) {
            return taskList.listTasks();
        }

        protected Pair<String, String> getTaskListNameFromScript(String script) {
            return new Pair<>(doGetTaskListNameFromScript(script, getIndexOfTaskListNameFromScript(script, TO)), null);
        }
    }

    /**
     * Reads the token after the prefix and splits it into list and task names. For example, "to
     * tasklist L1.T2" with prefix "to tasklist" gives ("L1", "T2").
     */
    protected static Pair<String, String> getFullTaskListNameFromScript(String script, String prefix) {
        return extractTaskListName(
                doGetTaskListNameFromScript(script, getIndexOfTaskListNameFromScript(script, prefix)));
    }

    private static int getIndexOfTaskListNameFromScript(String script, String prefix) {
        // The prefix is matched case-insensitively on a lowercased copy, but the token is later
        // cut from the original script, so its case is kept. If the prefix is absent, indexOf
        // returns -1 and scanning starts at prefix.length() - 1.
        String lcScript = script.toLowerCase();
        return skipWhitespaces(lcScript, lcScript.indexOf(prefix) + prefix.length());
    }

    private static Pair<String, String> extractTaskListName(String fullName) {
        // Splits on a literal dot. Only 2 or 3 tokens are accepted, and a third token is ignored:
        // "A.B.C" gives ("A", "B"), while "A" or "A.B.C.D" gives null.
        String[] tokens = fullName.split("\\.");
        return tokens.length != 2 && tokens.length != 3 ? null : new Pair<>(tokens[0], tokens[1]);
    }

    private static String doGetTaskListNameFromScript(String script, int iStart) {
        int iEnd = iStart;
        // The token ends at the first whitespace or at the end of the script. A start index at the
        // end yields an empty string.
        while (iEnd < script.length() && !Character.isWhitespace(script.charAt(iEnd))) {
            iEnd++;
        }
        return script.substring(iStart, iEnd);
    }

    private static int skipWhitespaces(String script, int index) {
        while (index < script.length() && Character.isWhitespace(script.charAt(index))) {
            index++;
        }
        return index;
    }

    /**
     * Offers tasks that are not chained after another task and are not already the exec task of
     * any rule set. It also excludes tasks whose rule set is named by the pair's second part.
     */
    protected class ExecTaskNameCompletionAdviser extends TaskNameCompletionAdviser {
        protected ExecTaskNameCompletionAdviser(Function<String, Pair<String, String>> taskListNameGetter) {
            super(taskListNameGetter);
        }

        @Override
        protected List<String> doGetCompletions(TaskList taskList, Pair<String, String> fullName) {
            return taskList.getTasks().stream().filter(
                    task -> (task.getRuleSet() == null || !task.getRuleSet().getName().equals(fullName.second))
                            && task.getAfterTaskOID() == null
                            && taskList.getRuleSetByExecTask(task.getOID()) == null).map(
                    NamedObject::getName).collect(Collectors.toList());
        }
    }

    /**
     * Offers tasks that belong to no rule set and have no task chained after them.
     */
    protected class OnTaskNameCompletionAdviser extends TaskNameCompletionAdviser {
        protected OnTaskNameCompletionAdviser() {
            super();
        }

        @Override
        protected List<String> doGetCompletions(TaskList taskList, Pair<String, String> fullName) {
            return taskList.getTasks().stream().filter(
                    task -> task.getRuleSet() == null && !taskList.existsNextTaskAfter(task.getOID())).map(
                    NamedObject::getName).collect(Collectors.toList());
        }
    }

    /**
     * Offers every task except the one named by the pair's second part, as long as no task is
     * already chained after it.
     */
    protected class AfterTaskNameCompletionAdviser extends TaskNameCompletionAdviser {
        protected AfterTaskNameCompletionAdviser(Function<String, Pair<String, String>> taskListNameGetter) {
            super(taskListNameGetter);
        }

        @Override
        protected List<String> doGetCompletions(TaskList taskList, Pair<String, String> fullName) {
            return taskList.getTasks().stream().filter(
                    task -> !task.getName().equals(fullName.second) && !taskList.existsNextTaskAfter(task.getOID())).map(
                    NamedObject::getName).collect(Collectors.toList());
        }
    }

    protected IdentifierParameter createTaskNameParameter() {
        // Passes a null adviser through to the parameter.
        return createTaskNameParameter(null);
    }

    protected IdentifierParameter createTaskNameParameter(TaskNameCompletionAdviser adviser) {
        return createTaskNameParameter("TaskName", adviser);
    }

    protected IdentifierParameter createTaskNameParameter(String parameterName,
            TaskNameCompletionAdviser adviser) {
        return new IdentifierParameter(parameterName).setCompletionAdviser(adviser);
    }

    /**
     * Resolves the task list from the statement first, then looks up the task inside it.
     */
    protected Task lookupTask(Scheduler scheduler, Definition definition) throws Exception {
        return lookupTask(lookupTaskList(scheduler, definition.statement), definition);
    }

    protected Task lookupTask(TaskList taskList, Definition definition)
            throws Exception {
        return lookupTask(taskList, definition.statement);
    }

    /**
     * When the named task is itself the list's exception task, it is returned as is. Otherwise a
     * trailing EXCEPTION item may still redirect the lookup to the task's own exception task.
     */
    protected Task lookupTask(Scheduler scheduler, DSLStatement statement) throws Exception {
        Task task = doLookupTask(scheduler, statement);
        if (task instanceof ExceptionTask) {
            return task;
        }
        return processExceptionTask(task, statement);
    }

    /**
     * Unlike the Scheduler overload, this one always runs processExceptionTask, even on an
     * exception task.
     */
    protected Task lookupTask(TaskList taskList, DSLStatement statement) throws Exception {
        Task task = doLookupTask(taskList, statement);
        return processExceptionTask(task, statement);
    }

    protected Task doLookupTask(Scheduler scheduler, DSLStatement statement)
            throws Exception {
        return doLookupTask(lookupTaskList(scheduler, statement), statement);
    }

    protected Task doLookupTask(TaskList taskList, DSLStatement statement)
            throws Exception {
        Task result = null;

        // The name "Exception" is compared case-sensitively here and selects the list-level
        // exception task instead of a regular task. Both branches throw rather than return null.
        if (getTaskName(statement).equals("Exception")) {
            result = taskList.getExceptionTask();
            if (result == null) {
                throw new Exception("Exception not found for " + toFullNameWithPrefix(taskList) + ".");
            }
        } else {
            result = taskList.getTask(getTaskName(statement));
            if (result == null) {
                throw new Exception("Task not found.");
            }
        }

        return result;
    }

    /**
     * A word after the task name is allowed only if it equals "Exception", ignoring case. For
     * example, "... TASK L.T EXCEPTION" returns T's exception task. Any other word causes a
     * ParsingException, and a task without an exception task causes a plain Exception.
     */
    protected Task processExceptionTask(Task task, DSLStatement statement)
            throws Exception {
        if (hasExceptionTaskName(statement)) {
            String exceptionTaskName = getExceptionTaskName(statement);
            if (!exceptionTaskName.equalsIgnoreCase("Exception")) {
                throw new ParsingException(getSyntaxErrorMessage(
                        "Invalid item after &lt;TaskName&gt; parameter. Only 'Exception' allowed."));
            }
            ExceptionTask exceptionTask = task.getExceptionTask();
            if (exceptionTask == null) {
                throw new Exception("Exception not found for " + toFullNameWithPrefix(task) + ".");
            }
            return exceptionTask;
        }
        return task;
    }

    protected void setOwner(Scheduler scheduler,
            Definition definition)
            throws Exception {
        // The owner is changed only when the statement has an Owner parameter; otherwise the
        // current owner is kept.
        if (definition.statement.existsParameter("Owner")) {
            scheduler.setTaskListOwner(getTaskListName(definition.statement), definition.statement.getParameter("Owner").getValue());
        }
    }

    protected static String formatTaskWindow(Task task) {
        // The task's window value is unboxed with longValue before being passed to formatInterval
        // along with its unit.
        return formatTaskWindow(task.getTaskWindow().longValue(), task.getTaskWindowUnit());
    }

    protected static String formatTaskWindow(TaskExecution taskExecution) {
        return formatTaskWindow(taskExecution.getTaskWindow(), taskExecution.getTaskWindowUnit());
    }

    protected static String formatTaskWindow(long taskWindow, TimeUnit taskWindowUnit) {
        return formatInterval(taskWindow, taskWindowUnit);
    }

    protected static String formatWeight(Task task) {
        return formatWeight(task.getWeight(), false);
    }

    protected static String formatWeight(double weight, boolean showNull) {
        // A zero weight shows as "system" unless showNull is set. Other weights are truncated, not
        // rounded: 33.7 gives "33%", and zero with showNull gives "0%".
        return weight == 0 && !showNull ? "system" : doFormatWeight(weight);
    }

    private static String doFormatWeight(double weight) {
        return (int) weight + "%";
    }

    /**
     * Requires the definition to have been parsed with the EXEC modifier, because definition.exec
     * is dereferenced for the execution id.
     */
    protected static TaskListExecution getExecution(Scheduler scheduler,
            AbstractDescribeDefinition definition) throws Exception{
        TaskListExecution result = scheduler.getExecution(
                AbstractSchedulerOperation.getTaskListName(definition.statement),
                definition.exec.eid);

        if (result == null) {
            throw new Exception("Execution not found.");
        }

        return result;
    }

    protected static String getResumeOn(Task task) {
        // "[*]" means the task resumes on any state. Otherwise the listed resumption states are
        // printed.
        return task.isResumptionEnabledTotally() ? "[*]" : task.listResumptionStates().toString();
    }

    protected static String formatRplScript(Task task) {
        // "Yes" means a non-empty script and "Empty" an empty one. Non-action tasks and action
        // tasks with a null script give "No".
        if (task instanceof ActionTask) {
            String rpl = ((ActionTask)task).getScript();
            if (rpl != null) {
                return rpl.isEmpty() ? "Empty" : "Yes";
            }
        }
        return "No";
    }

    /**
     * Columns for the property rows of describe output: name, raw value and resolved value.
     */
    protected static RowMetaData createResultDescriptorProperties() {
        RowMetaData result = new RowMetaData();

        addColumn(result, "Name");
        addColumn(result, "Value");
        addColumn(result, "Resolved Value");

        return result;
    }

    protected static RowMetaData createResultDescriptorTags() {
        RowMetaData result = new RowMetaData();

        addColumn(result, "Tag");

        return result;
    }

    /**
     * Parsed options for describe statements. Each flag records whether its modifier is present,
     * and nodeName comes from the AT NODE / AT DOMAIN modifier.
     */
    protected static class AbstractDescribeDefinition extends Definition {
        boolean description;
        boolean metadata;
        boolean properties;
        boolean tags;
        ExecDefinition exec;
        String nodeName;

        AbstractDescribeDefinition(AbstractSchedulerOperation operation,
                DSLStatement statement) throws ParsingException {
            super(operation.getName(), statement);

            description = statement.existsModifier("DESCRIPTION");
            metadata = statement.existsModifier("METADATA");
            properties = statement.existsModifier("PROPERTIES");
            tags = statement.existsModifier("TAGS");
            nodeName = AtNodeOrAtDomainModifier.getValue(statement);

            // exec stays null when the statement has no EXEC modifier.
            if (statement.existsModifier("EXEC")) {
                exec = new ExecDefinition(operation, statement);
            }
        }
    }
}
