/*
 * Provides the base for scheduler DSL operations. It has syntax builders for name, script,
 * time-unit, execution-selector and facet-property modifiers, and completion advisers that list
 * jobs, task lists, tasks, triggers and metasets from the scheduler. Lookup helpers throw when an
 * object is missing, and formatters render dates and intervals. Subclasses assemble their grammar
 * with the add/create methods and implement doInvoke, which runs only after invoke has checked
 * that the scheduler is ready. Parsed statements are carried as Definition objects wrapping a
 * DSLStatement, and static getters read parameters by the same names the builders assign, so a
 * renamed parameter must change in both places.
 */
package com.alvitra.sef.scheduler;

import com.alvitra.lib.selector.SelectorExpression;
import com.alvitra.lib.selector.SelectorFormatException;
import com.alvitra.lib.selector.parser.SelectorParser;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.RuntimeMFSession;
import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.EventPropertyValidator;
import com.alvitra.sdo.NamedObject;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.sef.security.User;
import com.alvitra.sef.utils.Utils;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.AbstractDSLOperation;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.completion.DSLCompletion;
import com.alvitra.slex.lang.completion.TokenSuggestion;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.AbstractParameter;
import com.alvitra.slex.lang.parameter.CompoundParameter;
import com.alvitra.slex.lang.parameter.DataspaceVariableReferenceParameter;
import com.alvitra.slex.lang.parameter.DateParameter;
import com.alvitra.slex.lang.parameter.EnumParameter;
import com.alvitra.slex.lang.parameter.ExpressionParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.IntegerParameter;
import com.alvitra.slex.lang.parameter.StringParameter;
import com.alvitra.slex.lang.parameter.SyntaxParameter;
import com.alvitra.slex.lang.value.StatementBlockValue;
import com.alvitra.slex.lang.value.StatementValueList;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractSchedulerOperation extends AbstractOperation<RuntimeContext> {

    public static final String SCHEDULER_ACTION_TASK_PREFIX = "SCHEDULER_TASK_";
    /**
     * Header of a placeholder function declaration that the RPL completer puts before the user's
     * script, so the dataspace completer sees the script as a function body.
     */
    public static final String RPL_COMPLETION_WRAPPER = "create function SCHEDULER_TASK_FAKE_FUNC() returns int as ";

    protected AbstractSchedulerOperation() {
        this(false);
    }

    /**
     * The no-argument constructor passes false here, so operations are non-administrative unless a
     * subclass asks otherwise.
     */
    protected AbstractSchedulerOperation(boolean isAdministrative) {
        super(isAdministrative, false);
        setExportable();
    }

    @Override
    protected void createDSLSyntax(String name) {
        super.createDSLSyntax(name);
        // Tags every operation built on this base as a scheduler operation, after the inherited
        // syntax object has been created by the super call.
        syntax.addTag(OperationTag.scheduler);
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        // The readiness check runs before any subclass logic, so doInvoke can assume the scheduler
        // is usable; if the check throws, doInvoke is never reached.
        checkSchedulerReady();
        return doInvoke(statement, session, timeout);
    }

    protected abstract SLResponse doInvoke(SLStatement statement, MFSession session, long timeout) throws Exception;

    @Override
    protected Scheduler getScheduler(User user) {
        return super.getScheduler(user);
    }

    public static String formatDate(Date date) {
        // A null date renders as an empty string rather than throwing, so optional timestamps can
        // be printed directly.
        return date != null ? DateParameter.formatDate(date, SCHEDULER_DATE_FORMAT) : "";
    }

    protected static Date parseDate(String str) throws ParsingException {
        try {
            // Uses the same shared scheduler format as formatDate, so text produced by formatDate
            // can be parsed back here.
            return DateParameter.parseDate(str, SCHEDULER_DATE_FORMAT);
        } catch (ParseException e) {
            // Rewraps the java.text exception as the DSL's ParsingException, keeping only its
            // message, so callers handle one checked parsing type.
            throw new ParsingException(e.getMessage());
        }
    }

    protected void addLikeModifier() {
        // The modifier is optional, and its single parameter comes from createLikeParameter.
        syntax.addModifier(new Modifier("LIKE", false)
                .addParameter(createLikeParameter()).setSyntaxHintSpace());
    }

    protected AbstractParameter createLikeParameter() {
        return null;
    }

    protected void addNameModifier() {
        syntax.addModifier(new Modifier("NAME", false)
                .addParameter(new IdentifierParameter("NewName")));
    }

    protected void addOwnerModifier() {
        syntax.addModifier(new Modifier("OWNER", false)
                .addParameter(new IdentifierParameter("Owner")));
    }

    protected void addDescriptionModifier() {
        syntax.addModifier(new Modifier("DESCRIPTION", false)
                .addParameter(new StringParameter("Description")));
    }

    protected void addModelModifier() {
        syntax.addModifier(new Modifier("MODEL", false));
    }

    protected void addEncryptModifier() {
        syntax.addModifier(new Modifier("ENCRYPT", false));
    }

    protected void addEncryptDecryptModifier() {
        syntax.addModifier(new ChoiceModifier(false)
                .addModifier(new Modifier("ENCRYPT"))
                .addModifier(new Modifier("DECRYPT")));
    }

    protected void addScriptModifier(boolean required) {
        // The required flag decides whether the user must choose between NO RPL and AS {...}.
        syntax.addModifier(createScriptModifier(required));
    }

    /**
     * Variable names a scheduler action script can use; they match the four declarations the
     * completer adds to the wrapper below.
     */
    public static final List<String> SCHEDULER_ACTION_VARIABLES = Arrays.asList(
            "TaskList", "Task", "TaskMetaset", "Completion");

    protected ChoiceModifier createScriptModifier(boolean required) {
        // Offers either NO RPL or AS followed by a brace-delimited script; with NO RPL the RPL
        // parameter is absent, which getScript reports as null.
        return new ChoiceModifier("AsModifier", required)
                .addModifier(new Modifier("NO RPL"))
                .addModifier(new Modifier("AS").addParameter(new ExpressionParameter("RPL", '{', '}').setIgnoreQuotes(false).setSkipOneLineComments(true)
                        .setCompleter((script, processedScript, callable, session) -> {
                            // The completer sees the raw text typed after AS, so leading
                            // whitespace is trimmed before the first character is checked.
                            String rpl = script.trim();
                            if (rpl.startsWith("{")) {
                                // Drops the opening brace because the wrapper below supplies its
                                // own brace before the variable declarations.
                                rpl = rpl.substring(1).trim();
                                // Declaring TaskList, Task, TaskMetaset and Completion ahead of
                                // the user's text lets completion suggest members of these
                                // variables. For example, typing "{ Task." completes as if Task
                                // were a declared local.
                                rpl = RPL_COMPLETION_WRAPPER + "\n{\nTaskList TaskList;\nTask Task;\nMetaset TaskMetaset;\n"+
                                        "SchedulerCompletionEvent Completion;\n" + rpl;
                                // The cast assumes the session is a RuntimeMFSession; any other
                                // session type makes completion fail with a ClassCastException.
                                return ((RuntimeMFSession)session).getDataspaceSDSSession().complete(rpl);
                            } else if (rpl.isEmpty()) {
                                // Nothing typed yet after AS, so the only useful suggestion is the
                                // opening brace.
                                return new DSLCompletion().setCompletion(new TokenSuggestion("{"));
                            } else {
                                // Any other text means the script does not start with a brace, so
                                // an error completion explains the expected form.
                                return new DSLCompletion(new Exception("Expected parameter with syntax {<RPL>}, after 'as'."));
                            }
                        })));
    }

    protected void addEnableModifier() {
        syntax.addModifier(new Modifier("ENABLE", false));
    }

    protected static EnumParameter createTimeUnitParameter(String name) {
        return createTimeUnitParameter(name, true);
    }

    /**
     * Full unit set, used when sub-second intervals are allowed.
     */
    private static final TimeUnit[] TIME_UNITS = new TimeUnit[] { TimeUnit.MILLISECONDS, TimeUnit.SECONDS, TimeUnit.MINUTES, TimeUnit.HOURS, TimeUnit.DAYS };
    /**
     * The same set without milliseconds; both arrays contain SECONDS, so the default chosen below
     * is valid for either.
     */
    private static final TimeUnit[] TIME_UNITS_SHORT = new TimeUnit[] { TimeUnit.SECONDS, TimeUnit.MINUTES, TimeUnit.HOURS, TimeUnit.DAYS };

    protected static EnumParameter createTimeUnitParameter(String name, boolean withMilliseconds) {
        // The enum parameter defaults to SECONDS whether or not milliseconds are offered.
        return new EnumParameter(name, TimeUnit.class, withMilliseconds ? TIME_UNITS : TIME_UNITS_SHORT)
                .setDefaultValue(TimeUnit.SECONDS.name());
    }

    protected static String getNodeName(Definition definition) {
        // Returns whatever value the AT node or domain modifier holds on the wrapped statement.
        return AtNodeOrAtDomainModifier.getValue(definition.statement);
    }

    protected static String getTimeFormat() {
        return getTimeFormat(null);
    }

    protected static String getTimeFormat(String indent) {
        // A null indent becomes empty, so the hint can be used inline or as an indented line of
        // help text.
        return (indent != null ? indent : "") + "Time format is '" + SCHEDULER_DATE_FORMAT.toPattern() +
                "' (e.g. 05-31-2013 08:31:12 PM).";
    }

    /**
     * Parameter names shared by the syntax builders and the getters below; renaming one here
     * changes both sides at once.
     */
    protected static final String TASKLIST_NAME = "TaskListName";
    protected static final String TASK_NAME = "TaskName";
    protected static final String EXCEPTION = "Exception";

    //Job

    public class JobNameCompletionAdviser extends AbstractCompletionAdviser<RuntimeContext> {
        /**
         * Null means no state filter; the constructor maps both a null and an empty varargs array
         * to null.
         */
        protected List<JobState> states;

        public JobNameCompletionAdviser(JobState... states) {
            this.states = states == null || states.length == 0 ? null : Arrays.asList(states);
        }

        @Override
        protected List<String> doGetCompletions(String processedScript, MFSession session) {
            return getJobs()
                    .map(NamedObject::getName)
                    .collect(Collectors.toList());
        }

        protected Stream<ScheduledJob> getJobs() {
            // Reads jobs from the scheduler held by the enclosing operation's callable, not from
            // the session passed to doGetCompletions.
            return AbstractSchedulerOperation.this.callable.getScheduler().getJobs().stream()
                    .filter(this::matchesState);
        }

        protected boolean matchesState(ScheduledJob job) {
            // With no states given every job matches; otherwise a job is suggested only when its
            // current state is one of those listed.
            return states == null || states.contains(job.getState());
        }
    }

    protected IdentifierParameter createJobNameParameter() {
        return new IdentifierParameter("JobName");
    }

    protected IdentifierParameter createJobNameParameterWithAdviser(JobState... states) {
        return createJobNameParameter()
                .setCompletionAdviser(new JobNameCompletionAdviser(states));
    }

    protected ScheduledJob createJob(Scheduler scheduler, JobType type, Definition definition) throws SchedulerException {
        // Only SINGLE creates a single job; any other JobType, including null, creates a repeating
        // job. Both read JobName and SourceName from the statement.
        return type == JobType.SINGLE ?
                scheduler.createSingleJob(getJobName(definition.statement), getSourceName(definition.statement)) :
                scheduler.createRepeatingJob(getJobName(definition.statement), getSourceName(definition.statement));
    }

    protected ScheduledJob lookupJob(Scheduler scheduler, String jobName) throws Exception {
        ScheduledJob result = scheduler.getJob(jobName);
        if (result == null) {
            // Converts a null lookup into an exception, so callers never receive a null job.
            throw new Exception("Job not found.");
        }
        return result;
    }

    protected ScheduledJob lookupJob(Scheduler scheduler, DSLStatement statement) throws Exception {
        return lookupJob(scheduler, getJobName(statement));
    }


    protected static String getJobName(DSLStatement statement) {
        // Assumes the statement carries a JobName parameter, as the parameter from
        // createJobNameParameter provides.
        return statement.getParameter("JobName").getValue();
    }

    //Task List

    public class TaskListNameCompletionAdviser extends AbstractCompletionAdviser<RuntimeContext> {
        protected List<TaskListState> states;

        public TaskListNameCompletionAdviser() {
            // The cast picks the varargs constructor with a null array, which means no state
            // filter.
            this((TaskListState[])null);
        }

        public TaskListNameCompletionAdviser(TaskListState... states) {
            this.states = states == null || states.length == 0 ? null : Arrays.asList(states);
        }

        @Override
        protected List<String> doGetCompletions(String processedScript, MFSession session) {
            return getTaskLists(session)
                    .map(AbstractSchedulerObject::getName)
                    .collect(Collectors.toList());
        }

        protected Stream<TaskList> getTaskLists(MFSession session) {
            // Unlike the job adviser, this resolves the scheduler from the session given to the
            // completion call.
            return AbstractSchedulerOperation.this.getScheduler(session).getTaskLists().stream()
                .filter(tl -> states == null || states.contains(tl.getState()));
        }
    }

    protected IdentifierParameter createTaskListNameParameter() {
        return doCreateTaskListNameParameter();
    }

    protected IdentifierParameter createTaskListNameParameterWithAdviser(TaskListState... states) {
        return createTaskListNameParameter()
                .setCompletionAdviser(new TaskListNameCompletionAdviser(states));
    }

    protected IdentifierParameter doCreateTaskListNameParameter() {
        return new IdentifierParameter(TASKLIST_NAME);
    }

    protected static TaskList createTaskList(Scheduler scheduler, Definition definition) throws SchedulerException {
        // Both the new list's name and its source name come from the statement parameters.
        return scheduler.createTaskList(getTaskListName(definition.statement),
                getSourceName(definition.statement));
    }

    protected static TaskList lookupTaskList(Scheduler scheduler, Definition definition) throws Exception {
        return lookupTaskList(scheduler, getTaskListName(definition.statement));
    }

    protected static TaskList lookupTaskList(Scheduler scheduler, DSLStatement statement) throws Exception {
        return lookupTaskList(scheduler, getTaskListName(statement));
    }

    protected static TaskList lookupTaskList(Scheduler scheduler, String name) throws Exception {
        TaskList result = scheduler.getTaskList(name);
        if (result == null) {
            // Every lookupTaskList overload ends here, so a missing list always surfaces as the
            // same exception.
            throw new Exception("Task List not found.");
        }
        return result;
    }

    protected static String getTaskListName(DSLStatement statement) {
        return statement.getParameter(TASKLIST_NAME).getValue();
    }

    protected static String getTaskListName(Definition definition) {
        return getTaskListName(definition.statement);
    }

    //Task

    public class FullTaskNameParameter extends CompoundParameter {
        /**
         * Builds the two-part name and attaches an adviser that filters task lists by the given
         * states and does not filter tasks.
         */
        public FullTaskNameParameter(TaskListState... states) {
            this();
            setCompletionAdviser(new FullTaskNameCompletionAdviser(states));
        }

        /**
         * Both lists are passed to the adviser: one filters task lists, the other filters tasks.
         */
        public FullTaskNameParameter(List<TaskListState> listStates, List<TaskState> taskStates) {
            this();
            setCompletionAdviser(new FullTaskNameCompletionAdviser(listStates, taskStates));
        }

        public FullTaskNameParameter(TaskType taskType, TaskListState... states) {
            this();
            setCompletionAdviser(new FullTaskNameCompletionAdviser(taskType, states));
        }

        /**
         * Uses caller-chosen parameter names with asterisks disallowed; the adviser filters by
         * task type only, with no task-list state filter.
         */
        public FullTaskNameParameter(String listName, String taskName, TaskType taskType) {
            this(listName, taskName, false);
            setCompletionAdviser(new FullTaskNameCompletionAdviser(taskType, (TaskListState[])null));
        }

        /**
         * Keeps the default TaskListName and TaskName parameter names but lets the caller permit
         * an asterisk in either part.
         */
        public FullTaskNameParameter(TaskType taskType, boolean asteriskAllowed) {
            this(asteriskAllowed);
            setCompletionAdviser(new FullTaskNameCompletionAdviser(taskType, (TaskListState[])null));
        }

        private FullTaskNameParameter() {
            this(false);
        }

        private FullTaskNameParameter(boolean asteriskAllowed) {
            this(TASKLIST_NAME, TASK_NAME, asteriskAllowed);
        }

        private FullTaskNameParameter(String listName, String taskName, boolean asteriskAllowed) {
            // Parts are separated by a dot, so "Nightly.Backup" sets TaskListName to Nightly and
            // TaskName to Backup.
            setParametersDelimiter('.');
            addParameter(createParameter(listName, asteriskAllowed));
            addParameter(createParameter(taskName, asteriskAllowed));
        }

        private IdentifierParameter createParameter(String name, boolean asteriskAllowed) {
            // The asterisk flag applies equally to the list part and the task part.
            return new IdentifierParameter(name).setAsteriskAllowed(asteriskAllowed);
        }
    }

    public class FullTaskNameParameterWithException extends CompoundParameter {
        public FullTaskNameParameterWithException(TaskListState... states) {
            // A null task type means tasks of every type are suggested.
            this(null, states);
        }

        public FullTaskNameParameterWithException(TaskType taskType) {
            this(taskType, (TaskListState[])null);
        }

        public FullTaskNameParameterWithException(TaskType taskType, TaskListState... states) {
            this();
            setCompletionAdviser(new FullTaskNameCompletionAdviser(taskType, states).withExceptions());
        }

        private FullTaskNameParameterWithException() {
            // Three dot-separated parts where only the last, Exception, is optional; the compact
            // syntax also documents a two-part form naming a list's own exception task.
            setReverseOrder(true);
            setParametersDelimiter('.');
            setCompactSyntax("<TaskListName>.<TaskName>[.Exception] | <TaskListName>.Exception");
            addParameter(createParameter(TASKLIST_NAME, true));
            addParameter(createParameter(TASK_NAME, true));
            // Only the Exception part is optional, so "List.Task" and "List.Task.Exception" are
            // both accepted.
            addParameter(createParameter(EXCEPTION, false));
        }

        private IdentifierParameter createParameter(String name, boolean required) {
            return new IdentifierParameter(name).setRequired(required);
        }
    }

    public class FullTaskNameCompletionAdviser extends TaskListNameCompletionAdviser {

        protected TaskType taskType;
        protected List<TaskState> taskStates;
        /**
         * When set, completions also include exception tasks; withExceptions switches it on and
         * returns this, for chaining after the constructor.
         */
        protected boolean withExceptions = false;
        /**
         * When set, bare task-list names are also offered, so the user may stop after the list
         * part.
         */
        protected boolean reducible = false;

        protected FullTaskNameCompletionAdviser(TaskListState... states) {
            super(states);
        }

        protected FullTaskNameCompletionAdviser(List<TaskListState> listStates, List<TaskState> taskStates) {
            // An empty list becomes an empty array, which the parent constructor treats as no
            // filter; listStates itself must not be null, or toArray throws a
            // NullPointerException.
            super(listStates.toArray(new TaskListState[0]));
            this.taskStates = taskStates;
        }

        protected FullTaskNameCompletionAdviser(TaskType taskType, TaskListState... states) {
            super(states);
            this.taskType = taskType;
        }

        public FullTaskNameCompletionAdviser withExceptions() {
            withExceptions = true;
            return this;
        }

        public FullTaskNameCompletionAdviser reducible() {
            reducible = true;
            return this;
        }

        @Override
        protected List<String> doGetCompletions(String processedScript, MFSession session) {
            List<String> result = new ArrayList<>();
            // Task lists arrive already filtered by list state. Their tasks are then filtered by
            // type and state and emitted as full dotted names.
            getTaskLists(session).forEach(tl -> {
                // checkTaskList always returns true here, so with reducible set every listed task
                // list's bare name is offered.
                if (reducible && checkTaskList(tl)) {
                    result.add(tl.getName());
                }
                tl.getTasks().stream()
                        .filter(checkTaskPredicate())
                        .forEach(task -> result.add(tl.getName() + "." + task.getName()));
                if (withExceptions) {
                    // The list-level exception task is offered as "List.Name", without the
                    // Exception suffix, and only if it passes the same type and state check.
                    Task exceptionTask = tl.getExceptionTask();
                    if (exceptionTask != null && checkTask(exceptionTask)) {
                        result.add(tl.getName() + "." + exceptionTask.getName());
                    }
                    // Per-task exception tasks get the suffix. For example, list L with exception
                    // task A yields "L.A.Exception", the three-part form the parameter accepts.
                    tl.getExceptionTasks().stream()
                            .filter(checkTaskPredicate())
                            .forEach(task -> result.add(tl.getName() + "." + task.getName() + "." + EXCEPTION));
                }
            });
            return result;
        }

        protected boolean checkTaskList(TaskList taskList) {
            return true;
        }

        protected boolean checkTask(Task task) {
            // A null task type or null state list means no filter on that criterion. Only the
            // list-based constructor sets taskStates, so other advisers never filter by task
            // state.
            return (taskType == null || task.getType().equals(taskType)) &&
                    (taskStates == null || taskStates.contains(task.getState()));
        }

        private Predicate<Task> checkTaskPredicate() {
            return this::checkTask;
        }
    }

    protected ActionTask addActionTask(TaskList taskList, DSLStatement statement, MFSession session) throws SchedulerException {
        // The owner is taken from the session, and the script comes from getScript, which is null
        // when NO RPL was chosen.
        return taskList.addActionTask(getTaskName(statement),
                getSourceListName(statement), getSourceTaskName(statement), session.getOwnerName(),
                getScript(statement));
    }

    protected EventTask addEventTask(TaskList taskList, DSLStatement statement, MFSession session) throws SchedulerException {
        return taskList.addEventTask(getTaskName(statement),
                getSourceListName(statement), getSourceTaskName(statement), session.getOwnerName());
    }

    protected ExceptionTask addExceptionTask(TaskList taskList, DSLStatement statement, MFSession session) throws SchedulerException {
        // The task name is optional for exception tasks; when the parameter is absent, null is
        // passed to the task list.
        String taskName = statement.existsParameter(TASK_NAME) ? getTaskName(statement) : null;
        return taskList.addExceptionTask(taskName, getSourceListName(statement), getSourceTaskName(statement), session.getOwnerName(),
                getScript(statement));
    }

    protected static String getTaskName(Definition definition) { return getTaskName(definition.statement); }

    protected static String getTaskName(DSLStatement statement) {
        return getTaskName(statement, TASK_NAME);
    }

    protected static String getTaskName(DSLStatement statement, String parameterName) {
        // Reads a task name stored under a custom parameter name, such as one given to
        // FullTaskNameParameter.
        return statement.getParameter(parameterName).getValue();
    }

    protected static boolean hasExceptionTaskName(Definition definition) { return hasExceptionTaskName(definition.statement);}

    protected static boolean hasExceptionTaskName(DSLStatement statement) {
        // True only when the optional third part of a FullTaskNameParameterWithException was
        // given.
        return statement.existsParameter(EXCEPTION);
    }

    protected static String getExceptionTaskName(Definition definition) {
        return getExceptionTaskName(definition.statement);
    }

    protected static String getExceptionTaskName(DSLStatement statement) {
        return statement.getParameter(EXCEPTION).getValue();
    }

    protected static String getScript(DSLStatement statement) {
        // The RPL parameter exists only when the AS branch of the script modifier was chosen.
        if (statement.existsParameter("RPL")) {
            String rpl = statement.getParameter("RPL").getValue();
            // The value is wrapped in braces to form a block, and blank or whitespace-only text
            // becomes the empty block "{}". For example, "x = 1;" becomes "{x = 1;}".
            return StringUtils.isBlank(rpl) ? "{}" :  "{" + rpl + "}";
        } else {
            // Null here means NO RPL was used, not an empty script.
            return null;
        }
    }

    //EventTaskTrigger

    protected IdentifierParameter createTriggerNameParameter() {
        return new IdentifierParameter("TriggerName");
    }

    protected IdentifierParameter createTriggerNameParameterWithAdviser() {
        return createTriggerNameParameter()
                .setCompletionAdviser(new TriggerNameCompletionAdviser(null));
    }

    protected EventTaskTrigger createTrigger(Scheduler scheduler, Definition definition) throws SchedulerException {
        return scheduler.createTrigger(getTriggerName(definition.statement),
                getSourceName(definition.statement));
    }

    protected EventTaskTrigger getTrigger(String triggerName) throws Exception {
        // Uses the callable's scheduler rather than a scheduler passed in, unlike the job and task
        // list lookups.
        EventTaskTrigger result = callable.getScheduler().getTrigger(triggerName);
        if (result == null) {
            // Turns a null lookup into an exception, so callers never receive a null trigger.
            throw new Exception("Trigger not found.");
        }
        return result;
    }

    protected EventTaskTrigger getTrigger(DSLStatement statement) throws Exception {
        return getTrigger(getTriggerName(statement));
    }

    protected static String getTriggerName(DSLStatement statement) {
        return statement.getParameter("TriggerName").getValue();
    }

    public class TriggerNameCompletionAdviser extends AbstractCompletionAdviser<RuntimeContext> {
        /**
         * A boxed Boolean, so null can mean no filter while true and false select enabled or
         * disabled triggers.
         */
        protected Boolean enabled;

        public TriggerNameCompletionAdviser(Boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        protected List<String> doGetCompletions(String processedScript, MFSession session) {
            return getTriggers()
                    .map(AbstractSchedulerObject::getName)
                    .collect(Collectors.toList());
        }

        protected Stream<EventTaskTrigger> getTriggers() {
            return AbstractSchedulerOperation.this.callable.getScheduler().getTriggers().stream()
                    .filter(trigger -> enabled == null || trigger.isEnabled() == enabled);
        }
    }

    //General

    protected static String getSourceName(DSLStatement statement) {
        return statement.getParameter("SourceName").getValue();
    }

    protected static String getSourceListName(DSLStatement statement) {
        return statement.getParameter("SourceList").getValue();
    }

    protected static String getSourceTaskName(DSLStatement statement) {
        return statement.getParameter("SourceTask").getValue();
    }

    protected static void setName(DescribedNamedObject object, Definition definition) throws Exception {
        // Renaming happens only when the optional NAME modifier supplied NewName; otherwise the
        // object's name is left unchanged.
        if (definition.statement.existsParameter("NewName")) {
            object.setName(definition.statement.getParameter("NewName").getValue());
        }
    }

    protected static void setDescription(DescribedNamedObject object, Definition definition) throws Exception {
        // Like setName, leaves the description untouched when the DESCRIPTION modifier is absent.
        if (definition.statement.existsParameter("Description")) {
            object.setDescription(definition.statement.getParameter("Description").getValue());
        }
    }

    protected void checkParametersPresence(DSLStatement statement) throws ParsingException {
        List<String> modifiers = statement.listModifiers();
        // A statement whose only modifier is the action verb has no changes to apply, so it is
        // rejected before any work is done.
        if (modifiers.size() == 1 && modifiers.get(0).equals("ACTION_VERB")) {
            throw new ParsingException("At least one parameter must be specified.");
        }
    }

    public static class ExecDefinition {
        /**
         * Execution selection parsed from the EXEC modifier; fields remain false or null when
         * their keyword or parameter is absent.
         */
        public boolean last;
        /**
         * Set only under LAST: 1 by default, the explicit N when given, or -1 when "*" follows
         * LAST.
         */
        public Integer N;
        public boolean count;
        public UUID eid;
        public Date fromTime;
        public Date toTime;
        public SelectorExpression condition;
        public boolean facets;
        public boolean metaset;
        /**
         * Tri-state: null when neither ASC nor DESC was given; ASC wins if both were somehow
         * present, because it is checked first.
         */
        public Boolean orderByAsc;
        public boolean all;

        public ExecDefinition(AbstractSchedulerOperation operation, DSLStatement statement) throws ParsingException {
            last = statement.existsModifier("LAST");
            count = statement.existsModifier("COUNT");
            all = statement.existsModifier("ALL");
            facets = statement.existsModifier("FACETS");
            metaset = statement.existsModifier("METASET");


            // The ID and condition are parsed first, so malformed input fails before the count and
            // time fields are read.
            initEID(operation, statement);
            initCondition(operation, statement);

            if (last) {
                N = 1;
                if (statement.existsParameter("N")) {
                    // The syntax restricts N to 1 through Integer.MAX_VALUE, so the parse here
                    // sees a value within int range.
                    N = Integer.parseInt(statement.getParameter("N").getValue());
                } else if (statement.existsModifier("*")) {
                    N = -1;
                }
            }
            if (statement.existsParameter("FromTime")) {
                // Both bounds are optional and each is parsed on its own; a missing bound stays
                // null.
                fromTime = parseDate(statement.getParameter("FromTime").getValue());
            }
            if (statement.existsParameter("ToTime")) {
                toTime = parseDate(statement.getParameter("ToTime").getValue());
            }
            if (statement.existsModifier("ASC")) {
                orderByAsc = true;
            } else if (statement.existsModifier("DESC")) {
                orderByAsc = false;
            }
        }

        private void initEID(AbstractSchedulerOperation operation, DSLStatement statement) throws ParsingException {
            if (statement.existsParameter("ExecId")) {
                try {
                    // The ID must be a standard UUID string; anything else raises a syntax error
                    // that names this operation.
                    eid = UUID.fromString(statement.getParameter("ExecId").getValue());
                } catch (IllegalArgumentException e) {
                    throw new ParsingException(AbstractDSLOperation.getSyntaxErrorMessage(operation,
                            "Invalid format of ExecId parameter."));
                }
            }
        }

        private void initCondition(AbstractSchedulerOperation operation, DSLStatement statement) throws ParsingException {
            String conditionStr = null;
            // If both condition parameters were present, ExecCondition would be used and
            // ExecsCondition ignored.
            if (statement.existsParameter("ExecCondition")) {
                conditionStr = statement.getParameter("ExecCondition").getValue();
            } else if (statement.existsParameter("ExecsCondition")) {
                conditionStr = statement.getParameter("ExecsCondition").getValue();
            }
            if (conditionStr != null) {
                conditionStr = conditionStr.trim();
                // Whitespace-only conditions are rejected after trimming rather than passed to the
                // parser.
                if (conditionStr.isEmpty()) {
                    throw new ParsingException(AbstractDSLOperation.getSyntaxErrorMessage(operation,
                            "Condition cannot be null or an empty string."));
                }
                try {
                    condition = SelectorParser.parse(conditionStr);
                } catch (SelectorFormatException e) {
                    // Parser failures are rewrapped with an indented multi-line cause, so the user
                    // sees why the selector is invalid.
                    throw new ParsingException(AbstractDSLOperation.getSyntaxErrorMessage(operation,
                            "Condition is not valid:\n" +
                            "   Cause: " + Utils.formatException(e, "\n   ")));                }
            }
        }
    }

    protected CompoundModifier createExecModifier(boolean withCount, boolean withAscDesc) {
        // "*" selects every execution instead of a count, and may be followed by COUNT and an
        // optional ExecFrom/ExecTo time range.
        final CompoundModifier lastAll = new CompoundModifier().addModifier(new Modifier("*"));
        if (withCount) {
            lastAll.addModifier(new Modifier("COUNT", false));
        }
        lastAll.addModifier(createFromToModifier("Exec"));

        // LAST takes either the "*" branch or an integer N. The exclusion values stop later
        // keywords, such as WHERE or ASC, from being read as N.
        final CompoundModifier last = new CompoundModifier()
                .addModifier(new Modifier("LAST"))
                .addModifier(new ChoiceModifier(false).addModifier(lastAll)
                        .addParameter(new IntegerParameter("N").setRange(1, Integer.MAX_VALUE)
                                .addExclusionValues("AS", "AT", "METASET", "FACETS", "ASC", "DESC", "WHERE", "ALL", "*")))
                .addModifier(createWhereModifier("Exec"));

        if (withAscDesc) {
            last.addModifier(new ChoiceModifier(false).addPossibleValues("ASC", "DESC"));
        }

        // The finished grammar is EXEC followed by either the LAST branch or ID with an ExecId.
        return new CompoundModifier()
                .addModifier(new Modifier("EXEC"))
                .addModifier(new ChoiceModifier(false).addModifier(last).addModifier(new Modifier("ID")
                        .addParameter(new IdentifierParameter("ExecId"))));
    }

    protected CompoundModifier createFromToModifier() {
        return new CompoundModifier(false)
                .addModifier(new Modifier("FROM", false).addParameter(new DateParameter("FromTime", SCHEDULER_DATE_FORMAT)))
                .addModifier(new Modifier("TO", false).addParameter(new DateParameter("ToTime", SCHEDULER_DATE_FORMAT)));
    }

    protected CompoundModifier createFromToModifier(String prefix) {
        // Starts from the plain FROM/TO modifier, then renames each part with the prefix.
        CompoundModifier fromTo = createFromToModifier();
        setFromToItem(fromTo, "From", prefix);
        setFromToItem(fromTo, "To", prefix);
        return fromTo;
    }

    private void setFromToItem(CompoundModifier fromTo, String itemName, String prefix) {
        // The lookup relies on the original names FROM/TO and FromTime/ToTime, so it works only on
        // a modifier fresh from createFromToModifier. With prefix "Exec", FROM becomes ExecFrom
        // and FromTime becomes ExecFromTime.
        Modifier item = (Modifier)fromTo.lookupModifier(itemName.toUpperCase());
        item.setName(prefix + itemName);
        item.getParameter(itemName + "Time").setName(prefix + itemName + "Time");
    }

    protected Modifier createWhereModifier() {
        return new Modifier("WHERE", false).addParameter(new ExpressionParameter("Condition", '(', ')'));
    }

    protected Modifier createWhereModifier(String prefix) {
        Modifier modifier = createWhereModifier();
        modifier.setName(prefix + "Where");
        // With prefix "Exec" the parameter becomes ExecCondition, the name
        // ExecDefinition.initCondition reads.
        modifier.getParameter("Condition").setName(prefix + "Condition");
        return modifier;
    }

    protected static Map<UUID, List<TaskListExecution>> getAllExecutions(Scheduler scheduler, ExecDefinition exec) throws Exception {
        // The scheduler must be a SchedulerProxy; any other implementation fails with a
        // ClassCastException. The same holds for every cast helper below.
        return ((SchedulerProxy)scheduler).getAllExecutions(exec.fromTime, exec.toTime, exec.condition);
    }

    protected static List<TaskListExecution> filterByTaskFacets(List<TaskListExecution> executions, SelectorExpression condition) {
        return SchedulerImpl.filterByTaskFacets(executions, condition);
    }

    protected static String formatExecTime(Date time) {
        return formatDate(time);
    }

    protected static String formatExecTime(Long timeMsec) {
        // Null, zero and negative millisecond values all print as "infinite"; positive values are
        // formatted as dates.
        return timeMsec != null && timeMsec > 0 ? formatExecTime(new Date(timeMsec)) : "infinite";
    }

    protected static String convertNull(String value) {
        // Null prints as "*", shown in place of a missing value.
        return value == null ? "*" : value;
    }

    protected static String formatNonNegativeInterval(Long interval, TimeUnit intervalUnit) {
        // Null or zero prints as "none". Other values go to formatInterval: 5 with MINUTES gives
        // "5 minutes", and a negative value gives "infinite".
        return interval == null || interval == 0 ? "none" : formatInterval(interval, intervalUnit);
    }

    protected static String formatInterval(Long interval, TimeUnit intervalUnit) {
        // The unit name is lowercased, so TimeUnit.HOURS prints as "hours".
        return interval == null ? skipNull(interval) :
                interval > 0 ? interval + " " + intervalUnit.name().toLowerCase() : "infinite";
    }

    //Describe

    protected static RowMetaData createResultDescriptorDescription() {
        // A one-column result layout holding only a Description column.
        RowMetaData result = new RowMetaData();
        addColumn(result, "Description");
        return result;
    }

    protected static RowMetaData createResultDescriptorRpl() {
        RowMetaData result = new RowMetaData();
        addColumn(result, "RPL");
        return result;
    }

    //Definition

    public static class Definition extends AbstractSLStatement {
        /**
         * The parsed statement that the static getters read parameters from; it is public so
         * subclasses and helpers can reach it directly.
         */
        public DSLStatement statement;

        public Definition(String operationName, DSLStatement statement) {
            super(operationName);
            this.statement = statement;
        }
    }

    public static class AbstractPurgeDefinition extends Definition {
        public Date fromTime;
        public Date toTime;
        public String nodeName;

        public AbstractPurgeDefinition(String operationName, DSLStatement statement)
                throws ParsingException {
            super(operationName, statement);
            // Both bounds are optional and stay null when absent; a malformed date throws
            // ParsingException from the constructor.
            fromTime = statement.existsParameter("FromTime") ? parseDate(statement.getParameter("FromTime").getValue()) : null;
            toTime = statement.existsParameter("ToTime") ? parseDate(statement.getParameter("ToTime").getValue()) : null;
            // Takes the node or domain name from the AT modifier the same way getNodeName does.
            nodeName = AtNodeOrAtDomainModifier.getValue(statement);
        }
    }

    //List Events

    protected List<String> listEvents(TaskList taskList) {
        List<String> result = new ArrayList<>();
        // The advisory and exception scheduler events are always listed, whatever the task list
        // contains.
        result.add("advisory.Scheduler");
        result.add("exception.Scheduler");

        ScheduledJob job = taskList.getJob();
        // The email event is added only for jobs with notification on and a TASK or TASKLIST
        // notify level; a task list with no job never gets it.
        if (job != null && job.isNotify()) {
            NotifyLevel level = job.getNotifyLevel();
            if (level == NotifyLevel.TASK || level == NotifyLevel.TASKLIST) {
                result.add("event.Scheduler.Email");
            }
        }

        // The set removes duplicate ids across tasks, but its iteration order is unspecified, so
        // task events follow the fixed entries in no guaranteed order.
        Set<String> taskEvents = new HashSet<>();
        taskList.getTasks().forEach(task -> taskEvents.addAll(task.listEventIds()));
        result.addAll(taskEvents);

        return result;
    }

    //Metaset

    public class MetasetNameCompletionAdviser extends AbstractCompletionAdviser<RuntimeContext> {

        @Override
        protected List<String> doGetCompletions(String processedScript, MFSession session) {
            // Like the job adviser, reads metasets from the callable's scheduler, not from the
            // session.
            return AbstractSchedulerOperation.this.callable.getScheduler().listMetasets();
        }
    }

    protected IdentifierParameter createMetasetNameParameterWithAdviser() {
        return createMetasetNameParameter().setCompletionAdviser(new MetasetNameCompletionAdviser());
    }

    protected IdentifierParameter createMetasetNameParameter() {
        return new IdentifierParameter("MetasetName");
    }

    protected Metaset lookupMetaset(Scheduler scheduler, DSLStatement statement) throws Exception {
        return lookupMetaset(scheduler, getMetasetName(statement));
    }

    protected Metaset lookupMetaset(Scheduler scheduler, String name) throws Exception {
        Metaset result = scheduler.getMetaset(name);
        if (result == null) {
            throw new Exception("Metaset not found.");
        }
        return result;
    }

    protected static String getMetasetName(DSLStatement statement) {
        return statement.getParameter("MetasetName").getValue();
    }

    protected void getPredefinedValues(Metaset metaset, Map<String, Object> result) {
        // The metaset writes its predefined properties into the caller's map; setValues with
        // predefinedOnly relies on the map being filled this way first.
        metaset.getPredefinedProperties(result);
    }

    protected Metaset getMetaset(Definition definition, MFSession session) throws Exception {
        if (definition.statement.existsParameter("Metaset")) {
            // The Metaset parameter is a dataspace variable reference, resolved in the session and
            // cast to Metaset; null is returned when the parameter is absent.
            return (Metaset)DataspaceVariableReferenceParameter.getVariableValue(session,
                    definition.statement.getParameter("Metaset").getValue());
        }
        return null;
    }

    protected Metaset lookupMetasetInstance(Scheduler scheduler, String listName) throws Exception {
        // A missing task list raises "Task List not found." before the metaset instance is
        // checked.
        TaskList taskList = lookupTaskList(scheduler, listName);
        Metaset result = taskList.getMetasetInstance();
        if (result == null) {
            throw new Exception("Metaset instance not found.");
        }
        return result;
    }

    protected CompoundModifier createPropertyModifier(boolean withType) {
        return createPropertyModifier(withType, "");
    }

    protected CompoundModifier createPropertyModifier(boolean withType, String indent) {
        // Defaults the value parameter name to DefaultValue, used when defining facets.
        return createPropertyModifier(withType, indent, "DefaultValue");
    }

    protected CompoundModifier createPropertyModifier(boolean withType, String indent, String valueParameterName) {
        CompoundModifier result = createPropertyNameModifier("Key");

        if (withType) {
            // When a type may be given, the extended type modifier is added with all property
            // types allowed.
            result.addModifier(createPropertyTypeModifierExtended(AbstractDSLOperation.PropertyTypes.ALL,
                    true, indent, true));
        }

        // The value is required only when no type modifier is offered, so a typed property can
        // omit it and putValue supplies a default.
        return result.addParameter(new ExpressionParameter(valueParameterName).setRequired(!withType));
    }

    protected void setValues(DSLStatement dslStatement, Map<String, Object> result,
                             String valueParameterName, boolean predefinedOnly) throws Exception {
        // Each line of the outer block holds an inner block whose first line carries the key, the
        // value and any type or format.
        if (dslStatement.existsBlock("SetFacetsBlock")) {
            StatementBlockValue valuesBlock = dslStatement.getBlock("SetFacetsBlock");
            for (int i = 0; i < valuesBlock.getLinesCount(); i++) {
                StatementValueList line = valuesBlock.getLineByIndex(i)
                        .getBlock("SetFacetsInnerBlock").getLineByIndex(0);
                String key = line.getParameter("Key").getValue();
                // In predefined-only mode the map must already contain every allowed key, so
                // unknown keys are rejected instead of added.
                if (predefinedOnly && !result.containsKey(key)) {
                    throw new Exception("Facet '" + key + "' not found.");
                }
                AbstractDSLOperation.PropertyValue value = new AbstractDSLOperation.PropertyValue(line.getParameter(valueParameterName).getValue());
                // The type and format are parsed from the line before storing, so putValue can
                // choose the default or parse accordingly.
                parseTypeAndFormat(line, value);
                putValue(key, value, result);
            }
        }
    }

    protected void putValue(String key, AbstractDSLOperation.PropertyValue value, Map<String, Object> result) throws Exception {
        if (value.getValue() == null) {
            // A missing value gets a default: the current time for DATE, otherwise the validator's
            // default for that property type.
            result.put(key, value.getType() == AbstractDSLOperation.PropertyValue.Type.DATE ? new Date() :
                    EventPropertyValidator.getDefaultValue(value.toPropertyType()));
        } else {
            // Present values are parsed with the flag set to true; an existing key is overwritten.
            result.put(key, parseValue(value, true));
        }
    }

    protected static RowSet describeSession(Scheduler scheduler) throws SchedulerException {
        return ((SchedulerProxy)scheduler).describeSession();
    }

    protected static RowSet describeDataspace(Scheduler scheduler) throws SchedulerException {
        return ((SchedulerProxy)scheduler).describeDataspace();
    }

    protected static RowSet describeDataspaceHealth(Scheduler scheduler) throws SchedulerException {
        return ((SchedulerProxy)scheduler).describeDataspaceHealth();
    }

    protected static RowSet describeDataspaceConsistency(Scheduler scheduler) throws SchedulerException {
        return ((SchedulerProxy)scheduler).describeDataspaceConsistency();
    }

    protected static RowSet describeCollections(Scheduler scheduler) throws SchedulerException {
        return ((SchedulerProxy)scheduler).describeCollections();
    }

    protected static RowSet describeCollectionsHealth(Scheduler scheduler) throws SchedulerException {
        return ((SchedulerProxy)scheduler).describeCollectionsHealth();
    }

    protected static RowSet describeCollectionsConsistency(Scheduler scheduler) throws SchedulerException {
        return ((SchedulerProxy)scheduler).describeCollectionsConsistency();
    }

    protected static boolean isRunning(TaskList taskList) {
        // A null task list counts as not running, so the job overload works for jobs without a
        // task list.
        return taskList != null && taskList.isRunning();
    }

    protected static boolean isRunning(ScheduledJob job) {
        // The job itself must not be null; only a missing task list is tolerated.
        return isRunning(job.getTaskList());
    }

    protected static Metaset createMetaset(Scheduler scheduler, String name, String description,
                                           Map<String, Object> values, boolean isStatic) throws Exception {
        return ((SchedulerProxy)scheduler).createMetaset(name, description, values, isStatic);
    }

    protected static Metaset updateMetaset(Scheduler scheduler, String name, String description,
                                           Map<String, Object> values, boolean isStatic) throws Exception {
        return ((SchedulerProxy)scheduler).updateMetaset(name, description, values, isStatic);
    }

    protected static String toFullNameWithPrefix(TaskList taskList) {
        return taskList.toLogNameWithPrefix();
    }

    protected static String toFullNameWithPrefix(Task task) {
        // The task must be an AbstractTask; its full name is formatted with the same prefix style
        // as task lists.
        return AbstractTask.toLogNameWithPrefix(((AbstractTask)task).getFullName());
    }
}
