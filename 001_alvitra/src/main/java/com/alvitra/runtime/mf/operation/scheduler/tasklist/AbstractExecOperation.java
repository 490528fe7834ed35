/*
 * Builds the shared command syntax for scheduler operations that start a task list run right away,
 * and runs them either blocking or in the background. The syntax covers METASET, UNTIL/AUTOEXPIRE,
 * AT NODE/AT DOMAIN and WITH WAIT. A parsed DSL statement is wrapped in a scheduler Definition,
 * and every later step reads its modifiers and parameters from that object. doInvoke picks the
 * target node from AT NODE/AT DOMAIN and hands off to the inherited invoke. invokeLocal calls the
 * subclass doInvoke inline under WITH WAIT; otherwise it uses a worker thread that ends by sending
 * a null message or an error. The inner listener turns scheduler events into indented text on the
 * session, and each message sent through this class is followed by a short pause.
 */
package com.alvitra.runtime.mf.operation.scheduler.tasklist;

import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.PseudoSLResponse;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.scheduler.AbstractSchedulerOperation;
import com.alvitra.sef.scheduler.ActionTask;
import com.alvitra.sef.scheduler.ExecutionListener;
import com.alvitra.sef.scheduler.ExecutionMode;
import com.alvitra.sef.scheduler.Task;
import com.alvitra.sef.scheduler.TaskList;
import com.alvitra.sef.scheduler.TaskListExecution;
import com.alvitra.sef.scheduler.TaskType;
import com.alvitra.sef.utils.Utils;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.DataspaceVariableReferenceParameter;
import com.alvitra.slex.lang.parameter.DateParameter;

import java.util.Date;
import java.util.stream.Collectors;

/**
 * Abstract superclass for operations that immediately trigger task list execution.
 */
abstract class AbstractExecOperation extends AbstractTaskListOperation
{
    /**
     * Class constructor.
     *
     * @param operationName Name of the operation.
     */
    protected AbstractExecOperation(String operationName)
    {
        // setAction, doGetDescription, doGetExamples and doGetTimeFormat are overridable and run
        // inside this constructor, so an override must not depend on its own class's instance
        // fields, which Java has not yet initialized at this point.
        super();

        // The syntax object is set up here before any modifier is added, and the modifiers below
        // are added in the order they appear.
        createDSLSyntax(operationName);
        setAction();

        // METASET is optional and takes a single dataspace variable reference as its value.
        syntax.addModifier(
                new Modifier("METASET", false)
                        .addParameter(
                                new DataspaceVariableReferenceParameter("Metaset")
                        )
                        .setSyntaxHintSpace()
        );
        // The UNTIL/AUTOEXPIRE part goes through an overridable hook, so a subclass can change or
        // drop it without touching the rest of the syntax.
        addUntilModifier();
        syntax.addModifier(
                new AtNodeOrAtDomainModifier()
        );
        // The modifier is given the name "WithWait", and invokeLocal tests that name rather than
        // the "WITH WAIT" keyword text.
        syntax.addModifier(
                new Modifier("WITH WAIT", false)
                        .setName("WithWait")
        );

        syntax.setDescription(doGetDescription());
        // getUntilDescription is spliced between the metaset and at node lines, so its text must
        // end with a newline to keep the column layout; the time format text from doGetTimeFormat
        // is appended last.
        syntax.setSyntaxDescription(
                "Optional parameters:" +         "\n\n" +
                "   metaset       - Metaset (set of key-value pairs) that is accessible by Task List and its Tasks during execution." + "\n" +
                        getUntilDescription() +
                "   at node       - Executes this command in the specified node." +                                                       "\n" +
                "   at domain     - Executes this command in all nodes of Sysplex." +                                                   "\n" +
                "   with wait     - Performs this operation in blocking mode (waits until completion or reply timeout expiration)." + "\n" +
                "                   This option is intended for use in scripts." +
                doGetTimeFormat()
        );
        syntax.setExamples(
                doGetExamples()
        );
    }

    //-----------------------
    // Abstract Methods
    //-----------------------

    /**
     * Sets the value of the ACTION attribute
     */
    protected abstract void setAction();

    /**
     * Adds the optional UNTIL [AUTOEXPIRE] modifier to the syntax.
     */
    protected void addUntilModifier()
    {
        // UNTIL carries a Time parameter parsed with SCHEDULER_DATE_FORMAT, and AUTOEXPIRE is
        // optional inside the compound; getUntilTime reads "Time" and isAutoExpire reads
        // "AUTOEXPIRE", so those names must stay in step with this definition.
        syntax.addModifier(
                new CompoundModifier(false)
                        .addModifier(
                                new Modifier("UNTIL")
                                        .addParameter(new DateParameter("Time", SCHEDULER_DATE_FORMAT))
                        )
                        .addModifier(new Modifier("AUTOEXPIRE", false))
        );
    }

    /**
     * @return This operation's specific description.
     */
    protected abstract String doGetDescription();

    /**
     * @return Description of the UNTIL and AUTOEXPIRE parameters.
     */
    protected String getUntilDescription()
    {
        // Each line ends with "\n" because the caller concatenates the next description line
        // directly after it, so an override must keep that ending.
        return "   until         - Time until the execution must be completed.\n" +
               "      autoexpire - Indicates whether the execution will be started and expire immediately if the until time is in the past.\n";
    }

    /**
     * @return This operation's custom examples section.
     */
    protected abstract String doGetExamples();

    /**
     * This is a template method for indicating a particular SL execution time format on the Task List scheduler.
     *
     * @return SL execution time format.
     */
    protected String doGetTimeFormat()
    {
        // By default this calls the inherited getTimeFormat with a two-newline argument, and the
        // result becomes the final part of the syntax description.
        return getTimeFormat("\n\n");
    }

    /**
     * Performs this operation's specific actions.
     *
     * @param definition This operation's definition.
     * @param session SL Session instance.
     * @param timeoutMs Operation timeout in milliseconds.
     * @return Operation's result.
     * @throws Exception If an error occurred.
     */
    protected abstract SLResponse doInvoke(
            AbstractSchedulerOperation.Definition definition, MFSession session, long timeoutMs
    ) throws Exception;

    //------------------------------------------------------
    // Operation implementation
    //------------------------------------------------------

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
    {
        // The operation name and the parsed statement travel together, and the casts in doInvoke
        // and invokeLocal rely on every statement of this operation being built here.
        return new AbstractSchedulerOperation.Definition(getName(), dslStatement);
    }

    @Override
    protected SLResponse doInvoke(SLStatement slStatement, MFSession session, long timeoutMs) throws Exception
    {
        // Determine whether it is AT NODE or AT DOMAIN execution.
        //
        final String node = AtNodeOrAtDomainModifier.getValue(((AbstractSchedulerOperation.Definition)slStatement).statement);
        // The resolved node value and both boolean flags are passed unchanged to the inherited
        // invoke, which decides where the work runs.
        return invoke(node, slStatement, session, timeoutMs, true, false);
    }

    @Override
    public SLResponse invokeLocal(FabricNodeReference node, SLStatement slStatement, AbstractMFSession session, long timeoutMs) throws Exception
    {
        // The cast holds only for statements produced by convertDslToSl.
        final AbstractSchedulerOperation.Definition definition = (AbstractSchedulerOperation.Definition)slStatement;
        // With WITH WAIT the subclass result is returned to the caller directly; without it the
        // caller gets only a placeholder, and the real outcome reaches the client as session
        // messages.
        if (definition.statement.existsModifier("WithWait"))
        {
            // Blocking execution.
            //
            return doInvoke(definition, session, timeoutMs);
        }
        else
        {
            // Non-blocking execution.
            //
            FabricThreadManager.getInstance().createThread(
                    getThreadName(), getThreadDescription(), () ->
                    {
                        // Small delay before the operation is performed.
                        //
                        Utils.sleep(500);

                        // Any Throwable, including Errors, is routed to processError, so the
                        // client receives an end signal whether the work succeeds or fails.
                        try
                        {
                            // The subclass result is dropped on this path, and only messages
                            // raised during the run reach the client.
                            doInvoke(definition, session, timeoutMs);
                            raiseSLMessage(null /* signal that the command has completed */, session);
                        }
                        catch (Throwable e)
                        {
                            processError(e, session);
                        }
                    }
            ).start();

            // This returns at once, before the worker thread has finished.
            return new PseudoSLResponse();
        }
    }

    /**
     * @return Name of the thread to use.
     */
    protected abstract String getThreadName();

    /**
     * @return Description of the thread to use.
     */
    protected abstract String getThreadDescription();

    //----------------------------------
    // SL execution time helper methods
    //----------------------------------

    /**
     * @param definition This operation's definition.
     * @return Value of UNTIL parameter converted to Date  (or null if not defined).
     * @throws Exception If invalid value was specified.
     */
    protected Date getUntilTime(AbstractSchedulerOperation.Definition definition) throws Exception
    {
        // Returns null when UNTIL was not given; a malformed value makes the inherited parseDate
        // throw, and that exception propagates to the caller.
        return definition.statement.existsParameter("Time") ? parseDate(definition.statement.getParameter("Time").getValue()) : null;
    }

    /**
     * @param definition This operation's definition.
     * @return Value of AUTOEXPIRE modifier converted to boolean.
     * @throws Exception If invalid value was specified.
     */
    protected boolean isAutoExpire(AbstractSchedulerOperation.Definition definition) throws Exception
    {
        // The result depends only on whether the modifier is present, and no step here throws
        // despite the declared Exception.
        return definition.statement.existsModifier("AUTOEXPIRE");
    }

    //-------------------------------
    // Inner Class: ExecutionListener
    //-------------------------------

    /**
     * Task List/Task execution listener which writes its activity into SL session.
     */
    protected class ExecutionListenerImpl implements ExecutionListener
    {
        /**
         * Every listener message is written to this session.
         */
        private MFSession session;
        /**
         * When false, no message from this listener includes a total progress figure, whatever
         * each event would otherwise show.
         */
        private boolean withProgress;

        protected ExecutionListenerImpl(MFSession session, boolean withProgress)
        {
            this.session = session;
            this.withProgress = withProgress;
        }

        @Override
        public void onTaskListStarted(TaskList taskList, TaskListExecution execution)
        {
            // Example: an unordered list named X produces "\nExecuting Task List 'X'
            // (Unordered)...\n".
            raiseSLMessage("\nExecuting " + taskListName(taskList) + (isUnordered(execution) ? " (Unordered)" : "") + "..." + "\n", session);
        }

        @Override
        public void onTaskListWaiting(TaskList taskList, TaskListExecution execution)
        {
            // Produces one line per current task execution, each beginning "\n   Inconsequential
            // Task '...'"; an empty list sends only the closing newline.
            final String executingTasks = execution.getTaskExecutions().stream().map(
                    taskExecution -> "\n   Inconsequential " + taskName(taskExecution.getTaskName()) + " waiting for user completion..."
            ).collect(Collectors.joining());
            raiseSLMessage(executingTasks + "\n", session);
        }

        @Override
        public void onTaskListCompleted(TaskList taskList, TaskListExecution execution)
        {
            onTaskList(taskList, execution, "completed");
        }

        @Override
        public void onTaskListFailed(TaskList taskList, TaskListExecution execution)
        {
            onTaskList(taskList, execution, "failed");
        }

        @Override
        public void onTaskListExpired(TaskList taskList, TaskListExecution execution)
        {
            onTaskList(taskList, execution, "expired");
        }

        @Override
        public void onTaskListInterrupted(TaskList taskList, TaskListExecution execution)
        {
            onTaskList(taskList, execution, "interrupted");
        }

        @Override
        public void onTaskExecutionStarted(Task task, TaskListExecution execution)
        {
            // Indentation is three spaces for auto-complete executions and six otherwise, which
            // keeps it three columns left of the "..." result line that onTaskExecution writes
            // (six vs nine).
            final String metasetPrepended = execution.isAutoComplete() ? "   " : "      ";

            raiseSLMessage("\n" + metasetPrepended + "Executing " + taskFullName(task, execution, false) + "..." + "\n", session);
        }

        @Override
        public void onTaskExecutionCompleted(Task task, TaskListExecution execution)
        {
            // Tasks flagged auto-complete are reported as "Autocompleted" instead of "Completed".
            onTaskExecution(task, execution, task.isAutoComplete() ? "autocompleted" : "completed", true);
        }

        @Override
        public void onTaskExecutionExpired(Task task, TaskListExecution execution)
        {
            onTaskExecution(task, execution, "expired", true);
        }

        @Override
        public void onTaskExecutionFailed(Task task, TaskListExecution execution)
        {
            onTaskExecution(task, execution, "failed", true);
        }

        @Override
        public void onTaskExecutionInterrupted(Task task, TaskListExecution execution)
        {
            onTaskExecution(task, execution, "interrupted", true);
        }

        @Override
        public void onTaskWaiting(Task task, TaskListExecution execution)
        {
            // The type word is capitalized here because it starts the line, as in "Consequential
            // Task 'A' waiting...".
            raiseSLMessage("\n   " + taskFullName(task, execution, true) + " waiting for user completion..." + "\n", session);
        }

        @Override
        public void onTaskCompleted(Task task, TaskListExecution execution)
        {
            onTaskCompletion(task, execution, "user completed");
        }

        @Override
        public void onTaskFailed(Task task, TaskListExecution execution)
        {
            onTaskCompletion(task, execution, "failed");
        }

        @Override
        public void onTaskExpiredIncomplete(Task task, TaskListExecution execution)
        {
            onTaskCompletion(task, execution, "expired incomplete");
        }

        @Override
        public void onTaskInterruptedIncomplete(Task task, TaskListExecution execution)
        {
            onTaskCompletion(task, execution, "interrupted incomplete");
        }

        @Override
        public void onTaskUndone(Task task, TaskListExecution execution)
        {
            // Undo results never show progress, because false is passed for progressVisible.
            onTaskExecution(task, execution, "undone", false);
        }

        @Override
        public void onTaskDelayStarted(Task nextTask, TaskListExecution execution, long delaySeconds)
        {
            // No newline is written here, so the matching onTaskDelayCompleted output " done.\n"
            // finishes the same line.
            raiseSLMessage("\n   Delaying task execution (" + delaySeconds + " seconds)...", session);
        }

        @Override
        public void onTaskDelayCompleted(Task task, TaskListExecution execution)
        {
            // This closes the line opened by onTaskDelayStarted.
            raiseSLMessage(" done." + "\n", session);
        }

        @Override
        public void onTaskUndoDelayStarted(Task task, TaskListExecution execution, long delaySeconds)
        {
            // This works like onTaskDelayStarted: the line stays open until
            // onTaskUndoDelayCompleted appends " done.".
            raiseSLMessage("\n   Delaying after undo (" + delaySeconds + " seconds)...", session);
        }

        @Override
        public void onTaskUndoDelayCompleted(Task task, TaskListExecution execution)
        {
            raiseSLMessage(" done." + "\n", session);
        }

        @Override
        public void onExceptionTaskStarted(Task task, TaskListExecution execution)
        {
            // Error handler runs get the deeper six-space indent so they nest under the task that
            // triggered them.
            raiseSLMessage("\n      Executing error handler for " + taskFullName(task, execution, false) + "..." + "\n", session);
        }

        @Override
        public void onExceptionTaskCompleted(Task task, TaskListExecution execution)
        {
            // Error handler outcomes pass false for progressVisible, so they never show total
            // progress.
            onTaskExecution(task, execution, "completed", false);
        }

        @Override
        public void onExceptionTaskExpired(Task task, TaskListExecution execution)
        {
            onTaskExecution(task, execution, "expired", false);
        }

        @Override
        public void onExceptionTaskFailed(Task task, TaskListExecution execution)
        {
            onTaskExecution(task, execution, "failed", false);
        }

        @Override
        public void onExceptionTaskInterrupted(Task task, TaskListExecution execution)
        {
            onTaskExecution(task, execution, "interrupted", false);
        }

        @Override
        public void onRuleSetError(Task task, TaskListExecution execution)
        {
            // The text is taken from the task's own execution, not from the task list execution
            // passed in.
            raiseSLMessageError(task.getExecution().getErrorMessage(), session);
        }

        //----------------------------------
        // ExecutionListenerImpl helpers
        //----------------------------------

        private void onTaskList(TaskList taskList, TaskListExecution execution, String whatHappenedToIt)
        {
            raiseSLMessage("\n" + taskListName(taskList) + " " + whatHappenedToIt + "." + "\n", session);
        }

        private void onTaskExecution(Task task, TaskListExecution execution, String whatHappenedToIt, boolean progressVisible)
        {
            // Worked trace: with a "completed" event, progress visible, withProgress true and no
            // auto-complete, the message is nine spaces + "... Completed (Total Progress " +
            // formatted weight + ").\n".
            final String prepend = execution.isAutoComplete() ? "      " : "         ";
            raiseSLMessage(prepend + "... " + StringUtils.toCapitalized(whatHappenedToIt) + formatTotalProgress(execution, progressVisible), session);
        }

        private void onTaskCompletion(Task task, TaskListExecution execution, String whatHappenedToIt)
        {
            // Progress is hidden only for ACTION tasks that have a script; the && evaluates the
            // type check first, so the ActionTask cast runs only on ACTION tasks.
            final boolean progressVisible = !(task.getType() == TaskType.ACTION && ((ActionTask)task).hasScript());

            // An unordered full run prints the full task name on a new line, for example "\n
            // Inconsequential Task 'A' user completed.\n"; any other run prints the indented "...
            // User completed" form.
            if (this.isUnorderedFullRun(execution))
            {
                // Full Run of Unordered Task List's Task has a slightly different format.
                //
                raiseSLMessage("\n   " + taskFullName(task, execution, true) + " " + whatHappenedToIt + formatTotalProgress(execution, progressVisible), session);
            }
            else
            {
                raiseSLMessage("      ... " + StringUtils.toCapitalized(whatHappenedToIt) + formatTotalProgress(execution, progressVisible), session);
            }
        }

        private String formatTotalProgress(TaskListExecution execution, boolean progressVisible)
        {
            // Both the listener-wide flag and the per-event flag must be true; otherwise the
            // message just ends with ".\n".
            return withProgress && progressVisible
                    ?
                    " (Total Progress " + AbstractTaskListOperation.formatWeight(execution.getTotalProgress(), true) + ")." + "\n"
                    :
                    "." + "\n";
        }

        private String taskListName(TaskList taskList)
        {
            return "Task List '" + taskList.getName() + "'";
        }

        private String taskFullName(Task task, TaskListExecution execution, boolean toCapitalize)
        {
            // The type prefix appears only in a full run; a TASK_DIRECT run shows just "Task 'A'",
            // while a full ordered run shows "consequential Task 'A'".
            return (isFullRun(execution) ? taskType(execution, toCapitalize) + " " : "") + taskName(task);
        }

        private String taskType(TaskListExecution execution, boolean toCapitalize)
        {
            final String result = isUnordered(execution) ? "inconsequential" : "consequential";

            return toCapitalize ? StringUtils.toCapitalized(result) : result;
        }

        private String taskName(Task task)
        {
            return taskName(task.getName());
        }

        private String taskName(String taskName)
        {
            return "Task '" + taskName + "'";
        }

        private boolean isUnordered(TaskListExecution execution)
        {
            return execution.isUnordered();
        }

        private boolean isUnorderedFullRun(TaskListExecution execution)
        {
            return isUnordered(execution) && isFullRun(execution);
        }

        private boolean isFullRun(TaskListExecution execution)
        {
            // Every execution mode other than TASK_DIRECT counts as a full run here.
            return execution.getExecutionMode() != ExecutionMode.TASK_DIRECT;
        }
    }

    /**
     * Sends a diagnostic (status) message to command's client.
     *
     * @param message Status message (null denotes the operation end).
     * @param session SL Session instance.
     */
    @Override
    protected void raiseSLMessage(String message, MFSession session)
    {
        // Each status message is followed by a 10 ms pause, so a burst of listener events is
        // spread out as it goes to the client.
        super.raiseSLMessage(message, session);
        Utils.sleep(10);
    }

    /**
     * Sends a diagnostic (exception) error to command's client.
     *
     * @param errorMessage Error message to send.
     * @param session SL Session instance.
     */
    @Override
    protected void raiseSLMessageError(String errorMessage, MFSession session)
    {
        // Error messages get the same 10 ms pause as status messages.
        super.raiseSLMessageError(errorMessage, session);
        Utils.sleep(10);
    }

    /**
     * Sends the specified exception to command's client and signals the operation end.
     *
     * @param error Error to process.
     * @param session SL Session instance.
     */
    protected void processError(Throwable error, MFSession session)
    {
        // The exception is formatted with a seven-space continuation indent; the error goes out
        // first and the null end signal after it, so the client sees the error before it is told
        // the operation has ended.
        raiseSLMessageError(Utils.formatException(error, "\n       "), session);
        raiseSLMessage(null, session);
    }
}
