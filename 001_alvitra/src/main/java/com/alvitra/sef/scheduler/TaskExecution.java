package com.alvitra.sef.scheduler;

import com.alvitra.sef.utils.Utils;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * This class represents an execution (runtime) object of a task.
 */
public class TaskExecution extends AbstractExecution {

    /**
     * Task list execution (reference implementation)
     */
    transient TaskListExecution taskListExecution;

    /**
     * Task name
     */
    private String taskName;

    /**
     * Task type
     */
    private TaskType taskType;

    /**
     * Task window (relative expiration time)
     */
    private long taskWindow;
    /**
     * Task window unit
     */
    private TimeUnit taskWindowUnit;
    /**
     * The states from which resumption is enabled
     */
    private byte resumptionStates;
    /**
     * Task weight
     */
    private byte weight;
    /**
     * Mode of task auto completion
     */
    private Boolean autoComplete;
    /**
     * The limit of undo operation for action task (0 for tasks other than action tasks)
     */
    private int undoLimit ;
    /**
     * Task state
     */
    private TaskState state;

    /**
     * Waiting completion start time
     */
    private Date completionStartTime;

    /**
     * Waiting completion end time
     */
    private Date completionEndTime;

    /**
     * Completion exit (ref. implementation)
     */
    private TaskState completionState;

    /**
     * Error message in case of errors
     */
    private String errorMessage;

    /**
     * Error code in case of errors
     */
    private int errorCode;

    /**
     * Number of times of the undo operations executed for this task
     */
    private int undoCount;

    /**
     * Flag indicating that this task has been undone in this execution
     */
    private transient boolean isUndone = false;

    /**
     * Delay of the undo operation in seconds
     */
    private transient long undoDelay = 0;

    /**
     * Initializes attributes in this constructor.
     * @param taskListExecution Parent (task list) execution
     * @param task Source (task) object
     * @param state State for this execution
     */
    TaskExecution(TaskListExecution taskListExecution, AbstractTask task,
            TaskState state) {
        // The parent link must be set first, because every later update() and getEID() call goes
        // through taskListExecution.
        init(taskListExecution);
        this.taskName = task.getName();
        this.taskType = task.getType();
        // The raw byte weight is stored; 0 or less means "not set" and getWeight then falls back
        // to the normalized list weight.
        this.weight = task.doGetWeight();
        this.taskWindow = task.getTaskWindow();
        this.taskWindowUnit = task.getTaskWindowUnit();
        this.resumptionStates = task.getResumptionStates();
        this.autoComplete = task.isAutoComplete();
        // Only action tasks have an undo limit, so every other type gets 0 and can never be undone
        // more than zero times.
        this.undoLimit = task instanceof ActionTask ? ((ActionTask) task).getUndoLimit() : 0;
        this.undoCount = 0;
        this.state = state;
        // Back-links the task to this execution so the task always sees its latest run.
        task.execution = this;
    }

    /**
     * Initializes transient attributes in this execution of the task.
     * @param taskListExecution The parent (of this execution) execution of
     *	the task list.
     */
    void init(TaskListExecution taskListExecution) {
        this.taskListExecution = taskListExecution;
    }

    /**
     * Initializes some attributes upon loading this task record from the Scheduler file.
     */
    void initOnLoad(OldFormatVersion oldFormatVersion) {
        // Records loaded from the file always come back as autocompleted, whatever value they were
        // saved with.
        this.autoComplete = true;
    }

    // Public methods

    /**
     * Gets an execution ID of this task, a joint OID of the task list and this task.
     * @return The task execution OID.
     */
    public UUID getEID() {
        return taskListExecution.getEID();
    }

    /**
     * Gets a caller (the user or component name on behalf of which this task was submitted) of this task.
     * @return The caller's ID.
     */
    public String getCaller() {
        return taskListExecution.getCaller();
    }

    /**
     * Gets an execution mode, "on receipt event" or "scheduled", of this task
     * or a null value if the task itself was not executed or was skipped.
     * If the task was executed, the value is the same as one in the parent task list.
     * @return The execution mode or a null value.
     */
    public ExecutionMode getExecutionMode() {
        // A task that never ran (null state) or was skipped has no execution mode, even though its
        // parent list has one.
        return state == null || state == TaskState.SKIPPED ? null : taskListExecution.getExecutionMode();
    }

    /**
     * Gets this task name.
     * @return The task name.
     */
    public String getTaskName() {
        return taskName;
    }

    /**
     * Gets a task type.
     * @return The task type.
     */
    public TaskType getTaskType() {
        return taskType;
    }

    /**
     * Gets a weight of this task (see the <tt>com.alvitra.sef.scheduler.Task.getWeight()</tt> method).
     * @return The task weight.
     */
    public double getWeight() {
        // With no explicit weight every task shares the list evenly; e.g. in a list of 4
        // executions the fallback is the normalized weight for 4 tasks.
        return weight > 0 ? weight
            : taskListExecution.getNormalizedWeight();
    }

    /**
     * Gets window for this task (see the <tt>com.alvitra.sef.scheduler.Task.getTaskWindow()</tt> method).
     * @return The task window.
     */
    public long getTaskWindow() {
        return taskWindow;
    }

    /**
     * Gets a task window unit.
     * @return The unit of the task window.
     */
    public TimeUnit getTaskWindowUnit() {
        return taskWindowUnit;
    }

    /**
     * Lists states from which this task can be recovered from those parts
     * processed within those states.
     * @return List of resumption states.
     * @see com.alvitra.sef.scheduler.Task#listResumptionStates()
     */
    public List<TaskState> listResumptionStates() {
        return AbstractTask.doListResumptionStates(resumptionStates);
    }

    /**
     * Gets a status of the task "autocompletion", i.e. whether completion
     * of this task will be signaled by some external component.
     * @return A status of the task autocompletion.
     */
    public boolean isAutoComplete() {
        return autoComplete;
    }

    /**
     * Gets a limit of undo operation repetitions for the action task
     * (0 for tasks other than action tasks).
     */
    public int getUndoLimit() {
        return undoLimit;
    }

    /**
     * Gets a number of times of undo operations executed for this action task.
     * @return The number of undo operations.
     */
    public int getUndoCount() {
        return undoCount;
    }

    /**
     * Checks if the parent task list is executed in the unordered mode.
     */
    boolean isUnordered() {
        return taskListExecution.isUnordered();
    }

    // Package private methods

    void setStates(TaskState state, TaskState completionState) {
        // Completion state and times are tracked only for non-autocompleted tasks; autocompleted
        // ones get just the execution state.
        doSetState(state);

        if(!isAutoComplete()) {
            doSetCompletionState(completionState);
            if(isUnordered()) {
                // In an unordered list only the end time is stamped here, while the start time
                // comes from onCompletionStarted.
                doSetCompletionEndTime();
            } else {
                if(completionState == TaskState.COMPLETED ||
                        completionState == TaskState.FAILED) {
                    // For an ordered list a final COMPLETED or FAILED completion is stamped with
                    // equal start and end times, so its completion takes zero time.
                    doSetCompletionStartTime();
                    doSetCompletionEndTime(completionStartTime);
                }
            }
        }
        update();
    }

    /**
     * Gets a state of this task execution.
     * @return The task state.
     */
    public TaskState getState() {
        return state;
    }

    /**
     * Gets an execution state of this task execution.
     * @return The task state.
     */
    public TaskState getExecutionState() {
        return getState();
    }

    /**
     * Sets a state of this task execution.
     * @param state The new state.
     */
    void doSetState(TaskState state) {
        this.state = state;
    }

    /**
     * Gets a completion exit of this task execution.
     * @return A completion exit.
     */
    public TaskState getCompletionState() {
        return completionState;
    }

    /**
     * Sets a completion exit of this task execution.
     * @param state A completion exit.
     */
    void doSetCompletionState(TaskState state) {
        this.completionState = state;
    }

    /**
     * Gets a time when the task completion has started (task status is set to WAITING_COMPLETION).
     * @return The completion start time.
     */
    public Date getCompletionStartTime() {
        return completionStartTime;
    }

    /**
     * Sets the completion start time of this task execution.
     * @param startTime A start time
     */
    void doSetCompletionStartTime(Date startTime) {
        completionStartTime = startTime;
    }

    /**
     * Sets the completion start time of this task execution to the current time.
     */
    private void doSetCompletionStartTime() {
        doSetCompletionStartTime(new Date());
    }

    /**
     * Gets a time when the task completion has finished (task status is set to the final state).
     * @return The completion end time.
     */
    public Date getCompletionEndTime() {
        return completionEndTime;
    }

    /**
     * Sets an end time of completion for this task execution.
     * @param endTime An end time
     */
    void doSetCompletionEndTime(Date endTime) {
        completionEndTime = endTime;
    }

    /**
     * Sets an end time of completion for this task execution as the current time.
     */
    private void doSetCompletionEndTime() {
        doSetCompletionEndTime(new Date());
    }

    /**
     * Gets an error message that caused this task execution failure, if any.
     * @return An error message or a null value.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Sets an error massage for this task execution failure.
     * @param errorMessage A error message
     */
    void doSetErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Gets an error code that caused this task execution failure, if any.
     * @return An error code or 0 value.
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Sets an error code for this task execution failure.
     * @param errorCode The error code or a null value.
     */
    void doSetErrorCode(Integer errorCode) {
        // A null code is stored as 0, the same value that means "no error".
        this.errorCode = errorCode != null ? errorCode : 0;
    }

    void onExecutionStarted(Date startTime, TaskState state) {
        doSetState(state);
        doSetStartTime(startTime);
        // Autocompleted tasks count as executed as soon as they start; others are moved from
        // pending only when onCompletionStarted runs.
        if(autoComplete) {
            taskListExecution.addExecutedTask(this);
        }
        update();
    }

    void onExecutionCompleted() {
        doSetState(TaskState.EXECUTION_COMPLETED);
        doSetEndTime();
        // Captures the metaset values right after each task finishes, so later tasks and readers
        // see the values produced so far.
        taskListExecution.setAfterMetasetValues();
        update();
    }

    void onExecutionExpired() {
        // Expiration carries no message or code, so both are cleared to null and 0.
        doSetError(TaskState.EXECUTION_EXPIRED, null, null);
        update();
    }

    void onExecutionFailed(String errorMessage, int errorCode) {
        doSetError(TaskState.EXECUTION_EXCEPTION, errorMessage, errorCode);
        update();
    }

    void onExecutionInterrupted(String errorMessage, Integer errorCode) {
        doSetError(TaskState.EXECUTION_INTERRUPTED, errorMessage, errorCode);
        update();
    }

    /**
     * Stamps the execution end time as well, so every error path also closes the execution.
     */
    void doSetError(String errorMessage, Integer errorCode) {
        doSetEndTime();
        doSetErrorMessage(errorMessage);
        doSetErrorCode(errorCode);
    }

    private void doSetError(TaskState state, String errorMessage, Integer errorCode) {
        doSetState(state);
        doSetError(errorMessage, errorCode);
    }

    void onCompletionStarted() {
        doSetCompletionState(TaskState.WAITING_COMPLETION);
        doSetCompletionStartTime();
        // Moves a non-autocompleted task from pending to executed once it begins waiting for
        // completion.
        taskListExecution.addExecutedTask(this);
        update();
    }

    void onCompletionCompleted(boolean forTaskList, Map<String, Object> facets) {
        // With forTaskList the facets belong to the whole list, so the task keeps none and the
        // list receives them instead.
        onCompletion(TaskState.COMPLETED, false, forTaskList ? null : facets);
        if(forTaskList) {
            taskListExecution.doSetFacets(facets);
        }
    }

    void onCompletionFailed(boolean skipExecution, boolean forTaskList, Map<String, Object> facets) {
        onCompletion(TaskState.FAILED, skipExecution, forTaskList ? null : facets);
        if(forTaskList) {
            taskListExecution.doSetFacets(facets);
        }
    }

    void onCompletionExpired(boolean skipExecution) {
        onCompletion(TaskState.EXPIRED_INCOMPLETE, skipExecution, null);
    }

    void onCompletionInterrupted(boolean skipExecution) {
        onCompletion(TaskState.INTERRUPTED_INCOMPLETE, skipExecution, null);
    }

    private void onCompletion(TaskState state, boolean skipExecution, Map<String, Object> facets) {
        doSetCompletionState(state);
        doSetCompletionEndTime();
        doSetFacets(facets);
        // skipExecution overrides the execution state with SKIPPED after the completion state has
        // been set.
        if(skipExecution) {
            doSetState(TaskState.SKIPPED);
        }
        update();
    }

    boolean isUndone() {
        return isUndone;
    }

    /**
     * Each undo increments undoCount for good, and resetUndone clears only the flag and delay, so
     * a task undone once never counts as "never undone" again.
     */
    void setUndone(long undoDelay) {
        this.isUndone = true;
        this.undoDelay = undoDelay;
        undoCount++;
    }

    void resetUndone() {
        this.isUndone = false;
        this.undoDelay = 0;
    }

    boolean isNeverUndone() {
        return undoCount == 0;
    }

    long getUndoDelay() {
        return undoDelay;
    }

    /**
     * Updates this object in the underlying domain.
     */
    private void update() {
        taskListExecution.update();
    }

    // Overridden methods

    /**
     * Clones this object
     * @return The cloned object
     */
    @Override
    public TaskExecution clone() {
        // A shallow clone; taskListExecution and the Date fields are shared with the copy.
        return (TaskExecution) super.clone();
    }

    /**
     * Indicates if other object is equal to this one.
     */
    @Override
    public boolean equals(Object other) {
        // Equality uses only the task name, so executions of the same task in different list runs
        // compare equal.
        return this == other ||
            other instanceof TaskExecution && Utils.equalsNullSafe(taskName,
                    ((TaskExecution) other).taskName);
    }

    /**
     * Returns a string representation of this object
     */
    @Override
    public String toString() {
        return taskName + "(state=" + state + ')';
    }
}
