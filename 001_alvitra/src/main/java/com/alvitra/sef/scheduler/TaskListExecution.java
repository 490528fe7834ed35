package com.alvitra.sef.scheduler;

import com.alvitra.lib.selector.SelectorExpression;
import com.alvitra.sef.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * This is a class representing an execution (runtime) object of a task list.
 */
public class TaskListExecution extends AbstractExecution {

	/**
	 * Task list (reference implementation)
	 */
    private transient TaskList taskList;

	/**
	 * Execution ID (same as the task execution ID)
	 */
	private UUID eid;

	/**
	 * Owner (caller)
	 */
	private String owner;
	/**
	 * Execution mode (sheduled, adhoc etc.)
	 */
	private ExecutionMode executionMode;

	/**
	 * Related scheduler job name for "scheduled" mode
	 */
	private String jobName;

	/**
	 * Task list window (relative expiration time)
	 */
	private Long taskListWindow;
	/**
	 * Task list window unit
	 */
	private TimeUnit taskListWindowUnit;

	/**
	 * Mode of task list auto completion
	 */
	private Boolean autoComplete;

	/**
	 * Task list ordering flag
	 */
	private Boolean unordered;

	/**
	 * Transactional flag
	 */
	private Boolean transacted;

	/**
	 * Until date
	 */
	private Date untilTime;

	/**
	 * Related metaset name
	 */
	private String metasetName;
    /**
     * Before metaset global (distribution) values
     */
	private Map<String, Object> beforeMetasetValues;
	/**
	 * After metaset global (distribution) values
	 */
	private Map<String, Object> afterMetasetValues;

	/**
	 * Event delivered, if any, which caused execution
	 */
	private SchedulerCompletionEvent completionEvent;

	/**
	 * One or more task executions corresponding to this execution of the task list
	 */
	private List<TaskExecution> taskExecutions = new ArrayList<TaskExecution>();

	/**
	 * State of this task list execution
	 */
	private TaskListState state;
	/**
	 * Execution completion flag
	 */
	private boolean isCompleted = false;

	/**
	 * Error message in case of errors
	 */
	private String errorMessage;

	/**
	 * Error code in case of errors
	 */
	private int errorCode;

	/**
	 * Executed tasks
	 */
	private transient List<TaskExecution> executedTasks = new ArrayList<TaskExecution>();

	/**
	 * Pending tasks by task name
	 */
	private transient Map<String, TaskExecution> pendingTasks = new LinkedHashMap<String, TaskExecution>();

	// Non-public constructors

	/**
	 * Initializes attributes in this constructor.
	 * @param taskList Source (task list) object
	 * @param owner Owner (caller)
	 * @param executionMode Execution mode
	 * @param startTime Start time as the execution creation time
	 */
	TaskListExecution(TaskList taskList, String owner, ExecutionMode executionMode, Date startTime) {
		doSetStartTime(startTime);
		this.taskList = taskList;
		// Each run gets a fresh random EID, which equals() relies on to tell runs apart.
		this.eid = UUID.randomUUID();
		this.owner = owner;
		this.executionMode = executionMode;
		this.taskListWindow = taskList.getTaskListWindow();
		this.taskListWindowUnit = taskList.getTaskListWindowUnit();
		this.autoComplete = taskList.isAutoComplete();
		this.unordered = taskList.isUnordered();
		this.transacted = taskList.isTransacted();
		this.untilTime = taskList.getExpirationDate();
        // A job name is recorded only for scheduled runs of lists that have a job; otherwise it
        // stays null.
        if(executionMode == ExecutionMode.SCHEDULED && taskList.hasJob()) {
            jobName = taskList.getJobName();
        }
		if(taskList.executionMetaset != null) {
	        this.metasetName = taskList.executionMetaset.getName();
	        // Snapshot of the metaset values at start, kept so they can be compared with
	        // afterMetasetValues.
	        this.beforeMetasetValues = taskList.executionMetaset.getValues();
		}
	}

	/**
	 * Initializes transient attributes in this execution of the task list.
	 * @param taskList The parent (of this execution) task list.
	 */
	void init(TaskList taskList) {
		this.taskList = taskList;
	}

	/**
	 * Must run after deserialization, because the parent link in each task execution is transient
	 * and comes back null.
	 */
	TaskListExecution init() {
		// Create references to task executions
		taskExecutions.forEach(t -> t.init(this));
		return this;
	}

	/**
	 * Initializes some attributes upon loading this task list record
	 * from the Scheduler file.
	 *
	 * @param oldFormatVersion Old file format version when the loading task list
	 *    was saved.
	 */
	void initOnLoad(OldFormatVersion oldFormatVersion) {
		// Lists saved in the 2024_1 format are loaded as non-transacted.
		if(oldFormatVersion == OldFormatVersion.FORMAT_2024_1) {
			transacted = false;
		}
		// Initialize child task executions
		taskExecutions.forEach(t -> t.initOnLoad(oldFormatVersion));
	}

	// Public methods

	/**
	 * Gets an execution ID of this task list, which is generated when the execution is created.
	 * @return The task list execution OID.
	 */
	public UUID getEID() {
		return this.eid;
	}

	/**
	 * Gets a caller (the user or component name on behalf of which this task list was submitted) of this task list.
	 * @return The caller's ID.
	 */
	public String getCaller() {
		return owner;
	}

	/**
	 * Gets an execution mode, "on receipt event" or "scheduled", of this task list
	 * @return The execution mode.
	 */
	public ExecutionMode getExecutionMode() {
		return executionMode;
	}

	/**
	 * Gets the job name associated with this execution for the "scheduled" mode,
	 * or null for other modes (or if the task list has no job).
	 * @return The job name or <tt>null</tt> value
	 */
	public String getJobName() {
		return jobName;
	}

	/**
	 * Sets a time to mark the task list has completed.
	 */
	void setEndTime() {
		doSetEndTime();
		update();
	}

	/**
	 * Gets name of the metaset associated with this task list execution, if any.
	 * @return The metaset name or <tt>null</tt> value if not associated.
	 */
	public String getMetasetName() {
		return metasetName;
	}

	/**
	 * Gets a set of before metaset global (i.e. distributed) values associated with this task list execution, if any.
	 * @return A set of values.
	 */
	public Map<String, Object> getBeforeMetasetValues() {
		return beforeMetasetValues;
	}

	/**
	 * Gets a copy of the set of before metaset global (i.e. distributed) values
	 * associated with this task list execution, if any.
	 *
	 * @return A copy of the map of values.
	 */
	Map<String, Object> doGetBeforeMetasetValues() {
		// Returns a copy so the caller can edit it without touching the stored snapshot.
		return beforeMetasetValues != null ? new HashMap<String, Object>(beforeMetasetValues) : null;
	}

	public Map<String, Object> getAfterMetasetValues() {
		return afterMetasetValues != null ? new HashMap<String, Object>(afterMetasetValues) : null;
	}

	Map<String, Object> doGetAfterMetasetValues() {
		return afterMetasetValues;
	}

	SchedulerCompletionEvent getCompletionEvent() {
		return completionEvent;
	}

	/**
	 * Gets a particular task execution by name, from this task list instance
	 * @param taskName Simple (unqualified, i.e. without the task list prefix) name of the task
	 * @return A task execution
	 */
	public TaskExecution getTaskExecution(String taskName) {
		// Null-safe only on the argument; an execution with a null task name would throw here.
		return taskExecutions.stream().filter(t -> t.getTaskName().equals(taskName)).findFirst().orElse(null);
	}

	/**
	 * Gets a set of task execution references
	 * @return A list of task execution objects
	 */
	public List<TaskExecution> getTaskExecutions() {
		return new ArrayList<TaskExecution>(taskExecutions);
	}

	/**
	 * Gets a list of task states currently executed for this task list instance.
	 * Incomplete (expired or interrupted) completion states take precedence over execution states.
	 * @return List of task states, which can be used to determine the tile state (at least)
	 */
	public List<TaskState> getTaskStates() {
		return taskExecutions.stream().map(e -> {
			// Incomplete completion states win over execution states, and the completion state is
			// used only when no execution state is set.
			return e.getCompletionState() == TaskState.EXPIRED_INCOMPLETE || e.getCompletionState() == TaskState.INTERRUPTED_INCOMPLETE ?
			e.getCompletionState() : (e.getState() != null ? e.getState() : e.getCompletionState());
		}).collect(Collectors.toList());
	}

    /**
     * Gets total progress of all tasks of this task list instance
     * @return A total progress value, from 0 to 1
     */
    public double getTotalProgress() {
        // Sums weights of tasks that executed, are conditional, or completed without still being
        // pending; e.g. two finished tasks of weight 0.25 give 0.5.
        return taskExecutions.stream().filter(e -> e.getState() == TaskState.EXECUTION_COMPLETED ||
        		e.getState() == TaskState.CONDITIONAL ||
        		e.getCompletionState() == TaskState.COMPLETED && e.getState() != TaskState.PENDING).
        		mapToDouble(TaskExecution::getWeight).sum();
    }

    /**
     * Gets a normalized value of task weight, assuming all tasks with the same weight
     * @return The normalized task weight
     */
    double getNormalizedWeight() {
		return TaskList.doGetNormalizedWeight(taskExecutions.size());
    }

    // Package private methods

	/**
	 * Adds the associated executed task in the pending state to this task list execution.
	 * @param task A task added to execution.
	 * @param completionState The state of the task completion assumed before completion events are received
	 */
    void addPendingTask(AbstractTask task, TaskState completionState) {
    	TaskExecution taskExecution = new TaskExecution(this, task, task.getState(completionState));
    	// completion state is tracked only without autocompletion
		if(!this.autoComplete) {
			taskExecution.doSetCompletionState(completionState);
		}

		// Keyed by task name, so adding the same task again replaces the earlier pending entry.
		pendingTasks.put(taskExecution.getTaskName(), taskExecution);
    }

	/**
	 * Gets a set of names of the pending task from this task list instance.
	 * @return List of names of pending tasks.
	 */
	List<String> listPendingTasks() {
		return new ArrayList<String>(pendingTasks.keySet());
	}

	/**
	 * Adds the completed (or started, in case of autocompletion) task execution
	 * to this task list execution.
	 * @param execution A task execution added to execution.
	 */
	void addExecutedTask(TaskExecution execution) {
		pendingTasks.remove(execution.getTaskName());
		doAddExecutedTask(execution);
	}

	/**
	 * Gets a set of names of the executed task from this task list instance.
	 * @return List of names of executed tasks.
	 */
	List<String> listExecutedTasks() {
		return executedTasks.stream().map(TaskExecution::getTaskName).collect(Collectors.toList());
	}

	/**
	 * Adds an exception (aux pseudo task) to this task list execution
	 * @param task A exception task
	 * @param startTime Date and time the exception was fired
	 */
	void addExceptionTask(AbstractTask task, Date startTime) {
		TaskExecution execution = new TaskExecution(this, task, task.getRunningState());
		execution.doSetStartTime(startTime);

		doAddExecutedTask(execution);
	}

	private void doAddExecutedTask(TaskExecution execution) {
		// Executions that were undone before are not appended again, which keeps a rerun after an
		// undo from appearing twice.
		if(execution.isNeverUndone()) {
			executedTasks.add(execution);
			adjustTaskExecutions();
		}
	}

	/**
	 * Rebuilds the list of task executions from the executed and the pending tasks
	 */
	void adjustTaskExecutions() {
		// Executed tasks always come before pending ones, in insertion order, whatever order the
		// list defines.
		List<TaskExecution> newTaskExecutions = new ArrayList<TaskExecution>();
		newTaskExecutions.addAll(executedTasks);
		newTaskExecutions.addAll(pendingTasks.values());
		taskExecutions = newTaskExecutions;
	}

	/**
	 * Gets a time window for execution of this task list and its completion
	 * (relative to execution start).
	 * @return The task list execution window.
	 */
	public Long getTaskListWindow() {
		return taskListWindow;
	}

	/**
	 * Gets a time unit of this task list window.
	 * @return The unit of the task window.
	 */
	public TimeUnit getTaskListWindowUnit() {
		return taskListWindowUnit;
	}

	/**
	 * Gets a completion mode of this task list, i.e. whether it must be signaled to the Scheduler when
	 * one of its tasks has completed or it is assumed to be completed without signaling this by
	 * an external calling component.
	 * @return The completion mode.
	 */
	public Boolean isAutoComplete() {
		return autoComplete;
	}

	/**
	 * Gets a flag indicating if tasks of this task list are run in an unordered mode.
	 * @return The flag.
	 */
	public Boolean isUnordered() {
		return unordered;
	}

	/**
	 * Gets a flag indicating if this task list is a transactional one, i.e. a failure of a task
	 * causes expiration of the previous tasks, or not.
	 * @return The transacted flag.
	 */
	public Boolean isTransacted() {
		return transacted;
	}

	/**
	 * Gets an expiration time of the task list execution irrespective of the task completions.
	 * @return The expiration date object or <tt>null</tt> value.
	 */
	public Date getUntilTime() {
		return untilTime;
	}

	/**
	 * Gets a state of this task list execution, i.e. whether it is running or completed/failed.
	 * @return The task list execution state.
	 */
	public TaskListState getState() {
		return state;
	}

	/**
	 * Sets the state of this task list execution completion (executed or failed).
	 * @param state The task list execution state.
	 */
	void doSetState(TaskListState state) {
		this.state = state;
	}

	/**
	 * Indicates if the task list execution is completed (with any state), e.g.
	 * failure, expiration, completion etc.
	 * @return A flag indicating if the task list execution is completed.
	 */
	public boolean isCompleted() {
		return isCompleted;
	}

	/**
	 * Gets an error message which has caused the task list execution to fail, if any.
	 * @return The error message.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Gets an error code which has caused the task list execution to fail, if any.
	 * @return The error code.
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Sets the end time and completes this task list execution with the specified state.
	 */
	void complete(TaskListState state) {
		doSetEndTime();
		setCompleted(state);
	}

	/**
	 * Runs only for an unfinished execution, e.g. after a node stopped mid-run; taskList is
	 * reattached first because update() needs it.
	 */
	void interruptCompletion(TaskList taskList) {
		if(!isCompleted) {
			this.taskList = taskList;
			taskExecutions.forEach(e -> {
				// Tasks that were running or awaiting acknowledgement are marked interrupted,
				// while pending tasks and pending completions become SKIPPED.
				if(e.getState() == TaskState.RUNNING || e.getState() == TaskState.WAITING_ACK) {
					e.doSetState(TaskState.EXECUTION_INTERRUPTED);
					e.doSetErrorMessage("Probably, the node was forcibly stopped (or crashed).");
				} else {
			        if (e.getCompletionState() == TaskState.WAITING_COMPLETION) {
			        	e.doSetCompletionState(TaskState.INTERRUPTED_INCOMPLETE);
						e.doSetErrorMessage("Probably, the node was forcibly stopped (or crashed).");
					} else if (e.getState() == TaskState.PENDING) {
			        	e.doSetState(TaskState.SKIPPED);
						e.doSetErrorMessage("Probably, the node was forcibly stopped (or crashed).");
			        } else if (e.getCompletionState() == TaskState.PENDING) {
			        	e.doSetCompletionState(TaskState.SKIPPED);
						e.doSetErrorMessage("Probably, the node was forcibly stopped (or crashed).");
					}
				}
			});
			setCompleted(TaskListState.INTERRUPTED);
		}
	}

	/**
	 * Marks this task list execution as completed with the specified state.
	 * @param state The state to set.
	 */
	private void setCompleted(TaskListState state) {
		doSetState(state);
		// Metaset values are captured before isCompleted is set, so the final snapshot is part of
		// the persisted completed record.
		setAfterMetasetValues();
		isCompleted = true;
		update();
	}

	/**
	 * Sets global metaset values for execution labels that can be used by other tasks.
	 */
	void setAfterMetasetValues() {
		if(this.taskList.executionMetaset != null) {
			this.afterMetasetValues = taskList.executionMetaset.getValues();
		}
	}

	/**
	 * Sets the event that was received and caused task execution
	 * @param completionEvent An event received and matched by this task execution
	 */
	void setCompletionEvent(SchedulerCompletionEvent completionEvent) {
		// Stores a clone so later changes to the delivered event do not alter the recorded one.
		doSetCompletionEvent((SchedulerCompletionEvent) completionEvent.clone());
		update();
	}

	/**
	 * Resets the completion event, if any.
	 */
	void resetCompletionEvent() {
		// Skips update() when there is nothing to clear.
		if(completionEvent != null) {
			doSetCompletionEvent(null);
			update();
		}
	}

	/**
	 * Sets a completion event
	 * @param completionEvent Event received and caused task execution
	 */
	void doSetCompletionEvent(SchedulerCompletionEvent completionEvent) {
		this.completionEvent = completionEvent;
	}

    /**
     * Rebuilds the executed and pending tasks for resuming an unordered task list.
     * @return Names of tasks which are still pending, running or waiting for acknowledgement or completion.
     */
    Set<String> resumeUnordered() {
        // Every known execution counts as executed and the pending map ends up empty; the returned
        // names tell the caller which tasks to restart.
        executedTasks = new ArrayList<TaskExecution>();
        pendingTasks = new LinkedHashMap<String, TaskExecution>();

        Set<String> runningTasks = new HashSet<String>();
        for(TaskExecution taskExecution : taskExecutions) {
            executedTasks.add(taskExecution);

            if(taskExecution.getCompletionState() == TaskState.WAITING_COMPLETION ||
                    taskExecution.getState() == TaskState.PENDING ||
                    taskExecution.getState() == TaskState.RUNNING ||
                    taskExecution.getState() == TaskState.WAITING_ACK) {
                runningTasks.add(taskExecution.getTaskName());
            }
        }

        return runningTasks;
    }

    /**
     * Marks this task list execution as failed (due to exception).
     */
	void setFailed(String errorMessage, int errorCode) {
		this.errorMessage = errorMessage;
		this.errorCode = errorCode;
		setCompleted(TaskListState.FAILED);
	}

	/**
	 * Resets the task executions of the parent task list.
	 */
	void reset() {
		taskList.resetTaskExecutions();
	}

    /**
     * Updates this object in the underlying domain.
     */
    void update() {
        taskList.updateExecution(this);
    }

    /**
     * Clones this object.
     * @return The cloned object.
     */
    @Override
    public TaskListExecution clone() {
    	TaskListExecution result = (TaskListExecution) super.clone();
    	// Task executions are cloned one by one so the copy's list can change without affecting
    	// this one.
    	result.taskExecutions = doCloneTaskExecutions(taskExecutions);

    	return result;
    }

    private List<TaskExecution> doCloneTaskExecutions(List<TaskExecution> taskExecutions) {
    	return taskExecutions != null ? taskExecutions.stream().map(e -> e.clone()).collect(Collectors.toList()) : null;
    }

	/**
	 * Checks if any task execution matches the specified expression (condition)
	 * @param condition A task conditional expression
	 */
	public boolean matchesTaskCondition(SelectorExpression condition) {
		return taskExecutions.stream().anyMatch(e -> e.matchesCondition(condition));
	}

    // Overridden methods

	/**
	 * Indicates if other object is equal to this one.
	 */
	@Override
	public boolean equals(Object other) {
		// Equality relies only on the per-run EID.
		return this == other ||
			other instanceof TaskListExecution && Utils.equalsNullSafe(eid , ((TaskListExecution) other).eid);
	}

	/**
	 * Returns a string representation of this object
	 */
	@Override
	public String toString() {
		return getEID() + "(caller=" + owner +
			", tasks(" + taskExecutions + ")";
	}
}
