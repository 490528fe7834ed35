/*
 * Runs a user-supplied RPL script as a scheduler task by wrapping it in an event trigger. When the
 * task is enabled, enable() trims and checks the script, and initTrigger() then builds an
 * ActionTaskEventTrigger from the definition made by createDefinition() and prepareScript().
 * doExecute() creates a SchedulerEvent, and doExecuteTrigger() passes it to the trigger and then
 * rebuilds the trigger for the next run. The volatile isScriptRunning flag is set only while the
 * trigger handles the event, and that is the only window in which undo() is accepted. Undo
 * handling and failure reporting both lock on the task.
 */
package com.alvitra.sef.scheduler;

import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sef.EventTriggerState;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.dispatcher.AbstractRuntimeFactory;
import com.alvitra.sef.dispatcher.EventTaskEventTriggerImpl;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.evtrigger.EventTriggerDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public class ActionTask extends AbstractTask {

    /**
     * Script text including its outer braces; null means the task has nothing to execute (see
     * needsExecution).
     */
    private String script;
    private String model;
    private boolean encrypted;
    /**
     * Maximum number of undo attempts per execution; doUndo applies no limit when this is
     * negative.
     */
    private int undoLimit;

    /**
     * These members are excluded from Java serialization. The trigger exists only while the task
     * is enabled with a script, and the flag is written by the executing thread outside the task
     * lock, hence volatile.
     */
    private transient EventTaskEventTriggerImpl eventTrigger;
    private transient volatile boolean isScriptRunning;

    ActionTask(String schedulerName, String name) {
        super(schedulerName, name);
    }

    ActionTask(String schedulerName, ActionTask task, String taskListName) {
        super(schedulerName, task, taskListName);
    }

    @Override
    protected AbstractTask doCopy(String schedulerName, AbstractTask task, String taskListName) {
        return new ActionTask(schedulerName, (ActionTask)task, taskListName);
    }

    ActionTask(ActionTask task) {
        super(task);
    }

    @Override
    protected AbstractTask doCopy(AbstractTask task) {
        return new ActionTask((ActionTask)task);
    }

    @Override
    protected void copyFields(AbstractTask task) {
        super.copyFields(task);
        doSetUndoLimit(((ActionTask)task).undoLimit);
        doSetScript(((ActionTask)task).script);
        doSetModel(((ActionTask)task).model);
        doSetEncrypted(((ActionTask)task).encrypted);
        // The copy takes over the trigger and running flag by reference, so it shares the source's
        // live trigger object instead of building its own.
        this.eventTrigger = ((ActionTask)task).eventTrigger;
        this.isScriptRunning = ((ActionTask)task).isScriptRunning;
    }

    @Override
    protected boolean checkOnLoad(OldFormatVersion version) throws SchedulerException {
        boolean changed = super.checkOnLoad(version);
        // Tasks loaded from FORMAT_2024_1 get an undo limit of 3; the changed flag from the
        // superclass is returned unmodified.
        if(version == OldFormatVersion.FORMAT_2024_1)
            undoLimit = 3;
        return changed;
    }

    @Override
    protected void initTaskWindow() {
        // Default window is -1, whereas EventTask starts at 30.
        doSetTaskWindow(-1L);
    }

    @Override
    public TaskType getType() {
        return TaskType.ACTION;
    }

    @Override
    public Long getTaskWindow() {
        return super.getTaskWindow();
    }

    public String getScript() {
        return script;
    }

    public boolean hasScript()
    {
        return script != null;
    }

    public synchronized void setScript(String script) throws SchedulerException {
        doSetScript(script);
        onUpdate();
    }

    protected void doSetScript(String script) {
        this.script = script;
    }

    public String getModel() {
        return model;
    }

    public synchronized void setModel(String model) throws SchedulerException {
        doSetModel(model);
        onUpdate();
    }

    protected void doSetModel(String model) {
        this.model = model;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public synchronized void setEncrypted(boolean encrypted) throws SchedulerException {
        doSetEncrypted(encrypted);
        onUpdate();
    }

    protected void doSetEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public int getUndoLimit()
    {
        return undoLimit;
    }

    public synchronized void setUndoLimit(int undoLimit) throws SchedulerException
    {
        doSetUndoLimit(undoLimit);
        onUpdate();
    }

    public void doSetUndoLimit(int undoLimit)
    {
        this.undoLimit = undoLimit;
    }

    @Override
    public List<String> listEventIds() {
        // Returns a new list on every call, empty when no trigger is active, so callers may modify
        // it.
        return eventTrigger != null? new ArrayList<>(eventTrigger.getTriggerEventIds()): new ArrayList<>();
    }

    @Override
    protected void enable() throws SchedulerException {
        // The order matters: the script is normalized before initTrigger builds the trigger from
        // it.
        super.enable();
        checkScriptFormat();
        initTrigger();
    }

    private void checkScriptFormat() throws SchedulerException {
        if(script != null) {
            // The trimmed text is stored back, and an empty script becomes an empty block; for
            // example "  " becomes "{}", while "x;" fails the opening-brace check.
            script = script.trim();
            if(script.isEmpty())
                script = "{}";
            else if(!script.startsWith("{"))
                throwInvalidScript("must start with {.", false);
            else if(!script.endsWith("}"))
                throwInvalidScript("must end with }.", false);
        }
        else {
            // A missing script is an error only for auto-complete tasks; otherwise the task is
            // enabled without a trigger.
            if(isAutoComplete())
                throw new SchedulerException(6007,
                        "RPL script is not set in "+toLogNameWithPrefix()+".");
        }
    }

    private void initTrigger() throws SchedulerException {
        // Constructing the trigger processes the definition. If the trigger's state is INVALID,
        // the stored exception is preferred, and otherwise the error text is placed on a new line
        // after "Cause:".
        if(script != null) {
            eventTrigger = new ActionTaskEventTrigger(this);
            if(eventTrigger.getState() == EventTriggerState.INVALID) {
                if(eventTrigger.getLastErrorException() != null)
                    throwInvalidScript(eventTrigger.getLastErrorException());
                else
                    throwInvalidScript(eventTrigger.getLastError(), true);
            }
            // The trigger is enabled only after validation passes, so an invalid script never ends
            // up with an enabled trigger.
            eventTrigger.enable();
        }
    }

    /**
     * Event trigger bound to one task and built from that task's definition, its scheduler's
     * component and the runtime context; its failure message names the task.
     */
    private static class ActionTaskEventTrigger extends EventTaskEventTriggerImpl
    {
        private transient ActionTask task;

        public ActionTaskEventTrigger(ActionTask task) throws SchedulerException {
            super(task.createDefinition(), task.taskList.scheduler.getComponent(), AbstractRuntimeFactory.getContext());
            this.task = task;
        }

        @Override
        protected String getOnEventErrorMessage() {
            return "Action Script in "+AbstractTask.toLogNameWithPrefix(task.getFullName())+" execution failed.";
        }
    }

    private void throwInvalidScript(String message, boolean cause) throws SchedulerException {
        // All script errors use code 6007; for example, the message "must start with {." for task
        // T yields "Invalid RPL script in Task 'T'. Cause: must start with {.".
        throw new SchedulerException(
                6007,
                getInvalidScriptPrefix()+"."+(cause?"\n":" ")+"Cause: "+message);
    }

    private void throwInvalidScript(Throwable t) throws SchedulerException {
        throw new SchedulerException(
                6007,
                getInvalidScriptPrefix()+".", t);
    }

    private String getInvalidScriptPrefix() {
        return "Invalid RPL script in Task '"+getName()+"'";
    }

    /**
     * Any failure while filling in the definition is wrapped as error 6026. The trigger listens
     * for event.Scheduler in global scope and enables itself automatically.
     */
    private EventTriggerDefinition createDefinition() throws SchedulerException {
        EventTriggerDefinition definition = new EventTriggerDefinition();
        try {
            definition.setName(getExtendedName());
            definition.setTriggerScript(prepareScript());
            definition.setActionableEventId("event.Scheduler");
            definition.setEventScope(EventScope.GLOBAL);
            definition.setAutoEnable(true);
            return definition;
        } catch(Exception e) {
            throw new SchedulerException(
                    6026,
                    "Creation of event trigger definition failed.", e);
        }
    }

    /**
     * Strips the outer braces and wraps the body in a named exec block after the variable prefix.
     * For example, "{ x = 1; }" becomes " { exec block for '<full name>' {", a newline, the
     * prefix, then "x = 1;}; }". This relies on enable() having already checked both braces.
     */
    private String prepareScript() {
        String prefix = getScriptPrefix();
        String script = this.script.trim();
        script = script.substring(1, script.length()-1).trim();
        script = " { exec block for '"+ getFullName()+"' {\n"+prefix+script+"}; }";
        return script;
    }

    /**
     * Declares TaskList, Task, TaskMetaset and Completion so the script body can refer to its own
     * task list, task, execution metaset and completion event.
     */
    protected String getScriptPrefix() {
        return  "TaskList TaskList = scheduler.getTaskList('"+taskList.getName()+"');\n" +
                "Task Task = TaskList.getTask('"+getName()+"');\n" +
                "Metaset TaskMetaset = TaskList.doGetExecutionMetaset();\n" +
                "SchedulerCompletionEvent Completion = TaskList.doGetCompletionEvent();\n";
    }

    protected String getExtendedName()
    {
        return getName();
    }

    @Override
    protected void disable() {
        doDisable();
    }

    /**
     * Disables and drops the trigger; when no trigger is set, the call does nothing.
     */
    private void doDisable() {
        if(eventTrigger != null) {
            eventTrigger.disable();
            eventTrigger = null;
        }
    }

    @Override
    protected TaskState getRunningState() {
        return TaskState.RUNNING;
    }

    @Override
    protected TaskState getState(TaskState state) {
        // A task without a script reports no state, since it never executes.
        return needsExecution()? state: null;
    }

    @Override
    protected boolean needsExecution() {
        return script != null;
    }

    @Override
    protected CompletionState doExecute(ExecutionListener listener) {
        // With no script the task completes at once; a null event fails the task without touching
        // the trigger.
        if(script != null) {
            SchedulerEvent event = createEvent(
                    execution.getCaller(), execution.getStartTime(), listener);
            return event != null? doExecuteTrigger(event, listener): CompletionState.TASK_FAILED;
        }
        return CompletionState.TASK_COMPLETED;
    }

    protected CompletionState doExecuteTrigger(SchedulerEvent event, ExecutionListener listener) {
        try {
            // The flag is set before onEvent so that undo() calls made from inside the script pass
            // doUndo's check, and the finally block clears it whatever the outcome.
            isScriptRunning = true;
            eventTrigger.setExecutionWindowMs(getTaskWindowMsec());
            eventTrigger.setDataspaceAccessorProvider(taskList.getDataspaceAccessorProvider());
            eventTrigger.onEvent(event);
            // The trigger is rebuilt after every run, whether it succeeded or failed.
            resetTrigger();
        }
        catch(Throwable e) {
            // Locks the task as undo() does, so failure reporting and undo decisions cannot
            // interleave. A failure is reported only while the task is still RUNNING and not
            // undone; otherwise the method just returns TASK_FAILED.
            synchronized(this) {
                if(isTaskRunning() && !execution.isUndone()) {
                    if(e instanceof FabricEventException) {
                        Throwable cause = getCause(e);
                        // Code 6049 from the event source, or an InterruptedException cause,
                        // counts as an interruption; any other fabric error is reported with its
                        // unwrapped cause.
                        if(cause instanceof FabricEventSourceException &&
                                ((FabricEventSourceException)cause).getErrorCode() == 6049 ||
                                cause instanceof InterruptedException)
                            onExecutionInterrupted(cause.getMessage(), 6049, listener);
                        else
                            onExecutionFailed(getCause(e), listener);
                    }
                    else
                        onExecutionFailed(e, listener);
                }
                resetTrigger();
            }
            return CompletionState.TASK_FAILED;
        }
        finally {
            isScriptRunning = false;
        }
        return CompletionState.TASK_COMPLETED;
    }

    @Override
    protected CompletionState waitForResult() throws InterruptedException,
            CancellationException, ExecutionException, TimeoutException {
        long timeout = taskList.adjustTimeAgainstTaskListWindow(getTaskWindowMsec());
        // The timeout is the task window adjusted against the task list window; a non-positive
        // result uses the untimed getResult overload.
        return timeout <= 0? (CompletionState) thread.getResult(): (CompletionState) thread.getResult(timeout);
    }

    /**
     * A SchedulerException from re-initialization is swallowed, so a rebuild error never replaces
     * the execution result.
     */
    private void resetTrigger() {
        doDisable();
        try {
            initTrigger();
        } catch (SchedulerException e) {}
    }

    private boolean isTaskRunning()
    {
        return execution != null && getExecutionState() == getRunningState();
    }

    @Override
    public synchronized void undo() throws SchedulerException {
        doUndo(0);
    }

    @Override
    public synchronized void undo(long undoDelay) throws SchedulerException {
        // Negative delays are rejected; undo() without an argument passes a delay of 0.
        if(undoDelay < 0)
            throw new SchedulerException(6007,
                    "Undo delay must not be a negative number.");
        doUndo(undoDelay);
    }

    private synchronized void doUndo(long undoDelay) throws SchedulerException {
        // Undo is recorded at most once per run and only while the undo count is below the limit.
        // With undoLimit 3 and an undo count of 3 the request is declined and only logged, and a
        // limit of -1 never declines. Outside a running script the call throws 6091.
        if(isScriptRunning) {
            if(execution.isUndone())
                logError("Undo declined (already called in the current RPL script).");
            else if(undoLimit >= 0 && undoLimit <= execution.getUndoCount())
                logError("Undo declined (maximum number of attempts ("+undoLimit+") exceeded).");
            else
                execution.setUndone(undoDelay);
        }
        else
            throw new SchedulerException(6091,
                    "Method 'undo' can only be called within a running RPL script.");
    }

    @Override
    protected boolean isUndone() {
        return execution.isUndone();
    }

    @Override
    protected void resetUndo() {
        execution.resetUndone();
    }

    @Override
    protected long getUndoDelay() {
        return execution.getUndoDelay();
    }
}
