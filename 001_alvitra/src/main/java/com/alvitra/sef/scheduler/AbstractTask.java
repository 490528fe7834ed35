package com.alvitra.sef.scheduler;

import com.alvitra.lib.concurrent.FabricThread;
import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.lib.utils.Pair;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.MapEvent;
import com.alvitra.sef.dispatcher.AbstractRuntimeFactory;
import com.alvitra.sef.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * This class is a base class for all concrete tasks.
 * It provides all common functionality for such tasks.
 */
public abstract class AbstractTask extends AbstractExecutableObject implements Task {

	/** The task list for this task. */
	transient TaskList taskList;

	/** The total time allowed for Task execution, measured in the Task window unit. */
	private long taskWindow;

	/** The time unit of Task window. */
	private TimeUnit taskWindowUnit = TimeUnit.SECONDS;

	/** The states resumptions allowed after. */
	private byte resumptionStates = 0;

	/** The weight of this task in the parent TaskList. */
	private byte weight = 0;

	/** The ID of the AFTER Task. */
	private UUID afterTaskId;

	/** The rule set to determine what task to execute next. */
	private RuleSet ruleSet;

	/** The execution for this task list run. */
	transient TaskExecution execution;

	/**
	 * Constructs a new task with specified name and author.
	 * @param name The name of this task.
	 * @param author The identity of the author of this task.
	 */
	protected AbstractTask(String name, String author) {
		super(name, author);
		// Calls an abstract method from the constructor, so a subclass implementation runs before
		// the subclass's own field initializers; it must rely only on state set by the superclass.
		initTaskWindow();
	}

	/**
	 * Initializes Task Window for this task.
	 */
	protected abstract void initTaskWindow();

	/**
	 * Copy constructor.
	 * @param name The name of this task.
	 * @param source The source task to copy fields.
	 * @param owner The name of new owner.
	 */
	protected AbstractTask(String name, AbstractTask source, String owner) {
		super(name, source, owner);
		// Copies only the window, resumption flags and weight; the AFTER link and the rule set are
		// fixed later by copyLinks, once every task of the new list exists and its OID is known.
		copyFields(source);
	}

	/**
	 * Makes a task copy.
	 * @param owner The new owner task list.
	 * @param ao2a The map binding OID of an original task (as a key)
	 *             to the OID of its task list copy (as a value).
	 * @return The task copy.
	 */
	protected AbstractTask copy(String owner, Map<UUID, UUID> ao2a) {
		AbstractTask newTask = doCopy(getName(), this, owner);
		// Records the original-to-copy OID pairing so that copyLinks on the other copied tasks can
		// point their AFTER links and rules at the new tasks.
		ao2a.put(getOID(), newTask.getOID());
		return newTask;
	}

	/**
	 * Copy constructor.
	 * @param name The name of this task.
	 * @param source The source task to copy fields.
	 * @param owner The name of new owner.
	 * @return The task copy.
	 */
	protected abstract AbstractTask doCopy(String name, AbstractTask source, String owner);

	/**
	 * Adjusts links in this task.
	 * @param source The source task list.
	 * @param ao2a The map binding OID of an original task (as a key)
	 *             to the OID of its task list copy (as a value).
	 */
	protected void copyLinks(TaskList source, Map<UUID, UUID> ao2a) {
		// Looks up the source task by this copy's name, so the copy must keep the source's name;
		// an unknown name makes sourceTask null and the next line throws.
		AbstractTask sourceTask = (AbstractTask)source.getTask(getName());  // corresponding source Task
		if (sourceTask.afterTaskId != null) {
			afterTaskId = sourceTask.afterTaskId;
			// The START OID is shared by every list and is kept as is; any other AFTER OID is
			// mapped to its copy, and becomes null if the map has no entry for it.
			if (!isStartTask(afterTaskId)) afterTaskId = ao2a.get(afterTaskId); // new AFTER task OID
		}
		// The rule set is copied against this task and the OID map, so its targets follow the
		// copied tasks rather than the source list.
		if (sourceTask.ruleSet != null) ruleSet = sourceTask.ruleSet.copy(this, ao2a);
	}

	/**
	 * Copy constructor.
	 * @param source The source task to copy fields.
	 */
	protected AbstractTask(AbstractTask source) {
		super(source);
		copyFields(source);
		// Unlike the named copy constructor, this clone shares the parent list and the current
		// execution with the source instead of detaching from them.
		taskList = source.taskList;
		execution = source.execution;
		afterTaskId = source.afterTaskId;
		// The rule set is cloned so that later edits to the clone's rules do not reach the source.
		ruleSet = (source.ruleSet != null) ? source.ruleSet.clone() : null;
	}

	/**
	 * Constructs a task clone.
	 * @return The clone made of this task.
	 */
	protected AbstractTask copy() {
		return doCopy(this);
	}

	/**
	 * Constructs a task clone.
	 * @param source The source to copy.
	 * @return The task clone.
	 */
	protected abstract AbstractTask doCopy(AbstractTask source);

	/**
	 * Copies specific fields.
	 * @param source The source task to copy fields.
	 */
	protected void copyFields(AbstractTask source) {
		taskWindow = source.taskWindow;
		taskWindowUnit = source.taskWindowUnit;
		resumptionStates = source.resumptionStates;
		weight = source.weight;
	}

	/**
	 * Initializes this task.
	 * @param taskList The parent task list.
	 */
	protected void init(TaskList taskList) {
		// The parent list must already have a scheduler, and the list is stored before the rule
		// set is initialized, in case rule set init reaches back through this task.
		super.init(taskList.scheduler);
		this.taskList = taskList;
		if (ruleSet != null) ruleSet.init(this);
	}

	/**
	 * Performs necessary code when this task is loaded in memory.
	 * Makes sure the data is in actual format.
	 * @param oldVersion The older version this task file was made in.
	 * @return True if this task was converted, false if not.
	 * @throws SchedulerException If the task conversion failed.
	 */
	@Override
	protected boolean checkOnLoad(OldFormatVersion oldVersion) throws SchedulerException {
		boolean converted = super.checkOnLoad(oldVersion);
		// The rule set is checked even when the superclass reports no conversion.
		if (ruleSet != null) ruleSet.checkOnLoad();
		return converted;
	}

	/** {@inheritDoc} */
	protected void enable() throws SchedulerException {
		// Rule sets apply only to ordered lists; an unordered list skips both checks.
		if (ruleSet != null && !taskList.isUnordered()) {
			if (!ruleSet.hasRules()) throw new SchedulerException(
					6158,
					"No Rules are specified in Rule Set '" + ruleSet.getName() + "'.");
			// An auto-completing list whose tasks use rules needs a Metaset, presumably for the
			// rules to evaluate, so enabling fails early instead of at run time.
			if (taskList.isAutoComplete() && !taskList.hasMetaset())
				throw new SchedulerException(
						6152,
						"At least one Task has Rule Set, but Metaset is not assigned.");
		}
	}

	/** {@inheritDoc} */
	protected void disable() {}

	/** {@inheritDoc}*/
	@Override
	public String getOwner() {
		// Requires taskList to be set, that is, init has run; otherwise this throws
		// NullPointerException.
		return taskList.getOwner();
	}

	/** {@inheritDoc}*/
	@Override
	public TaskList getTaskList() {
		return taskList;
	}

	/** {@inheritDoc}*/
	@Override
	public UUID getAfterTaskOID() {
		return afterTaskId;
	}

	void setAfterTaskId(UUID taskId) {
		afterTaskId = taskId;
	}

	/** {@inheritDoc}*/
	@Override
	public String getAfterTaskName() {
		String name = null;
		// Locks the parent list so that the AFTER link and the task it names are read consistently
		// with concurrent setAfterTask calls.
		synchronized (taskList) {
			if (afterTaskId != null)
				name = (isStartTask(afterTaskId)) ? "Start"
						: taskList.getTask(afterTaskId).getName();
		}
		return name;
	}

	/**
	 * Sets the AFTER task.
	 * @param afterTaskName The task to set as AFTER.
	 * Could be null.
	 * @throws SchedulerException If failed to set the AFTER task.
	 */
	@Override
	public void setAfterTask(String afterTaskName) throws SchedulerException {
		synchronized (taskList) {
			// The execution tree is reset before any check, so it is reset even when a check below
			// throws.
			taskList.resetExecutionTree();
			if (afterTaskName != null) {
				// Only direct self-links are rejected here; longer cycles are not checked by this
				// method.
				checkRecursiveTransition(getName(), afterTaskName);
				UUID afterTaskId = taskList.getAfterTaskId(afterTaskName);
				// The absence checks run only when the link really changes, so setting the same
				// AFTER task again never fails on them.
				if (!Utils.equalsNullSafe(this.afterTaskId, afterTaskId)) {
					taskList.checkAbsenceNextTaskAfter(afterTaskId, afterTaskName);
					taskList.checkAbsenceRuleSetByExecTask(this);
					setAfterTaskId(afterTaskId);
				}
			}
			else setAfterTaskId(null);
			// Persists and notifies even when nothing changed or when the link was cleared.
			onUpdate();
		}
	}

	/** {@inheritDoc}*/
	@Override
	public Task getPrecedent() {
		return taskList.doGetTaskBefore(this);
	}

	/** {@inheritDoc}*/
	@Override
	public Task getConsequent() {
		return taskList.doGetNextTaskAfter(this);
	}

	/**
	 * Returns true if the specified task is a START task.
	 * @param task The task to check.
	 * @return True if the specified task is a START task.
	 */
	static boolean isStartTask(String task) {
		// Case-insensitive, so "start" and "START" both mean the START task; a null name throws.
		return task.equalsIgnoreCase("Start");
	}

	/**
	 * Returns true if the specified task is a START task.
	 * @param taskId The OID of the task to check.
	 * @return True if the specified task is a START task.
	 */
	static boolean isStartTask(UUID taskId) {
		// A null OID throws NullPointerException, so callers check for null first, as copyLinks
		// and getAfterTaskName do.
		return taskId.equals(START_TASK_OID);
	}

	/**
	 * Returns true if the specified task is an EXCEPTION task.
	 * @param task The task to check.
	 * @return True if the specified task is an EXCEPTION task.
	 */
	static boolean isExceptionTask(String task) {
		return task.equalsIgnoreCase("Exception");
	}

	/**
	 * Checks that AFTER Task does not call itself directly.
	 * @param taskName The task name to check.
	 * @param afterTaskName The name of AFTER task
	 * @throws SchedulerException If AFTER Task calls itself directly.
	 */
	static void checkRecursiveTransition(String taskName, String afterTaskName)
			throws SchedulerException {
		if (taskName.equals(afterTaskName)) throw new SchedulerException(
				6148,
				"Recursive State Transition is not allowed (" +
						toLogName(taskName) + " -> " + toLogName(afterTaskName) + ").");
	}

	/**
	 * Gets task full name which includes owner task list and task name.
	 * @return The full name of this task.
	 */
	protected String getFullName() {
		return Task.getFullName(taskList.getName(), getName());
	}

	/** {@inheritDoc}*/
	@Override
	public Long getTaskWindow() {
		return taskWindow;
	}

	/** {@inheritDoc}*/
	@Override
	protected void doSetTaskWindow(long timeWindow) {
		taskWindow = timeWindow;
	}

	/** {@inheritDoc}*/
	@Override
	public TimeUnit getTaskWindowUnit() {
		return taskWindowUnit;
	}

	/** {@inheritDoc}*/
	@Override
	protected void doSetTaskWindowUnit(TimeUnit timeUnit) {
		taskWindowUnit = timeUnit;
	}

	/**
	 * Gets states this task is resumed from.
	 * @return States this task is resumed from.
	 */
	protected byte getResumptionStates() {
		return resumptionStates;
	}

	/** {@inheritDoc}*/
	@Override
	protected void doEnableResumptionOn(byte taskState) {
		setResumptionState(taskState);
	}

	/** {@inheritDoc}*/
	@Override
	protected void doEnableResumptionTotally() {
		// 127 is the all-states marker; isResumptionEnabledTotally tests for exactly this value,
		// so setting the four single flags one by one (giving 15) does not count as total.
		resumptionStates = 127;
	}

	/** {@inheritDoc}*/
	@Override
	public void doDisableResumptionOn(byte taskState) {
		unsetResumptionState(taskState);
	}

	/** {@inheritDoc}*/
	@Override
	protected void doDisableResumptionTotally() {
		resumptionStates = 0;
	}

	/** {@inheritDoc}*/
	@Override
	public boolean isResumptionEnabledOn(TaskState state) {
		byte bstate = convertState(state);
		// convertState returns -1 for a state that has no resumption flag, which is then never
		// reported as enabled.
		return bstate != -1 && existsResumptionState(bstate);
	}

	/** {@inheritDoc}*/
	@Override
	public boolean isResumptionEnabledTotally() {
		return resumptionStates == 127;
	}

	/** {@inheritDoc}*/
	@Override
	public List<TaskState> listResumptionStates() {
		return doListResumptionStates(resumptionStates);
	}

	/**
	 * Lists all states the pending resumption option has been specified for.
	 * @param flags The states to be listed.
	 * @return The list of states.
	 */
	static List<TaskState> doListResumptionStates(byte flags) {
		List<TaskState> states = new ArrayList<TaskState>();
		// One flag covers two states, for example flag 1 lists both EXPIRED_INCOMPLETE and
		// EXECUTION_EXPIRED.
		if (existsResumptionState((byte) 1, flags)) {
			states.add(TaskState.EXPIRED_INCOMPLETE);
			states.add(TaskState.EXECUTION_EXPIRED);
		}
		if (existsResumptionState((byte) 4, flags)) {
			states.add(TaskState.INTERRUPTED_INCOMPLETE);
			states.add(TaskState.EXECUTION_INTERRUPTED);
		}
		if (existsResumptionState((byte) 2, flags)) states.add(TaskState.FAILED);
		if (existsResumptionState((byte) 8, flags))
			states.add(TaskState.EXECUTION_EXCEPTION);
		return states;
	}

	/**
	 * Checks if the specified Task state marks a resumption state.
	 * @param btaskState Byte Task state to check.
	 * @return True if the specified state marks a resumption state, false otherwise.
	 */
	private boolean existsResumptionState(byte btaskState) {
		return existsResumptionState(btaskState, resumptionStates);
	}

	/**
	 * Checks if the specified Task state marks a resumption state.
	 * @param btaskState Byte Task state to check.
	 * @param stateFlags The state flags (127 for all, 0 for none or several flags ORed together).
	 * @return True if the specified state is flagged, false otherwise.
	 */
	private static boolean existsResumptionState(byte btaskState, byte stateFlags) {
		// The equality test adds nothing beyond the bit test for nonzero values; a zero flag is
		// reported as set only when stateFlags is also 0.
		return stateFlags == btaskState || (stateFlags & btaskState) != 0;
	}

	/**
	 * Sets (set flag on) the specified resumption state.
	 * @param resumptionState The resumption state to set.
	 */
	private void setResumptionState(byte resumptionState) {
		resumptionStates |= resumptionState;
	}

	/**
	 * Unsets (remove flag) the specified resumption state.
	 * @param resumptionState The resumption state to unset.
	 */
	private void unsetResumptionState(byte resumptionState) {
		// Clearing a flag from 127 leaves the other low bits set; for example 127 with 2 cleared
		// gives 125, which is no longer "total".
		resumptionStates &= (~resumptionState);
	}

	/**
	 * Checks if task name is unique.
	 * @throws SchedulerException If task name is not unique.
	 */
	@Override
	protected void checkNameUniqueness(String name) throws SchedulerException {
		if (taskList.existsTask(name))
			throw new SchedulerException(6146,
					toLogNameWithPrefix() + " already exists.");
	}

	/** {@inheritDoc} */
	@Override
	public double getWeight() {
		// A weight of 0 means "unset": the task then takes the list's normalized share, but only
		// while the list is attached and not disabled; otherwise 0 is returned.
		return (weight == 0 && taskList != null && taskList.getState() != TaskListState.DISABLED) ?
				taskList.getNormalizedWeight() : weight;
	}

	/**
	 * Gets the weight of this task in its TaskList.
	 * @return The weight of this task in its TaskList.
	 */
	byte doGetWeight() {
		return weight;
	}

	/**
	 * Sets the weight of this task in its TaskList.
	 * @param weight The weight of this task in the parent TaskList.
	 * @throws SchedulerException If the weight is invalid.
	 */
	@Override
	public synchronized void setWeight(byte weight) throws SchedulerException {
		checkWeight(weight);
		this.weight = weight;
		onUpdate();
	}

	/**
	 * Checks if the weight is valid in the range [0,100].
	 * @param weight The weight to check.
	 * @throws SchedulerException If the weight is invalid.
	 */
	private void checkWeight(int weight) throws SchedulerException {
		// The test accepts 0 as well, which means "use the list's normalized weight"; the message
		// states 1 as the lower bound.
		if (!(weight >= 0 && weight <= 100))
			throw new SchedulerException(6007,
					"Task weight must be in [1,100] range.");
	}

	/** {@inheritDoc} */
	@Override
	protected Object resolveMetaset(String expr) {
		return (taskList != null) ? taskList.resolveMetaset(expr) : expr;
	}

	/**
	 * Returns the state of this Task in the current execution.
	 * @return The state of this Task.
	 */
	@Override
	public TaskState getState() {
		if (execution != null) {
			TaskState execState = execution.getState();
			TaskState completionState = execution.getCompletionState();
			if (execState != null) {
				// Once a completion state exists, it replaces SKIPPED and PENDING, so an undone or
				// skipped task still shows how it last completed.
				return (execState == TaskState.SKIPPED || execState == TaskState.PENDING) &&
						completionState != null ? completionState : execState;
			}
			else if (completionState != null) return completionState;
		}
		return TaskState.IDLE;
	}

	/**
	 * Gets the Task execution state.
	 * @return The Task execution state.
	 */
	protected TaskState getExecutionState() {
		return (execution != null) ? execution.getState() : TaskState.IDLE;
	}

	/**
	 * Gets Task execution if exists.
	 * @return Task execution if exists.
	 */
	@Override
	public TaskExecution getExecution() {
		return execution;
	}

	/** {@inheritDoc} */
	@Override
	protected UUID getEID() {
		return (execution != null) ? execution.getEID() : null;
	}

	/**
	 * Resets task execution for next run.
	 */
	protected void reset() {
		execution = null;
		// Clears both the execution and the computed deadline so the next run starts from IDLE
		// with a fresh end time.
		endTimeMsec = null;
	}

	/**
	 * Gets the rule set for this task.
	 * The rule set defines Tasks to migrate from this Task.
	 * @return The Rule Set.
	 */
	@Override
	public RuleSet getRuleSet() {
		return ruleSet;
	}

	/**
	 * Sets the rule set for this task.
	 * The rule determines destination Task for migration from this one.
	 * @param ruleSet The Rule Set to set.
	 */
	void setRuleSet(RuleSet ruleSet) {
		// The rule set is initialized against this task before it is attached.
		if (ruleSet != null) ruleSet.init(this);
		this.ruleSet = ruleSet;
	}

	/**
	 * Does this task has a Rule Set?
	 * @return True if this Task has a Rule Set, false if not.
	 */
	boolean hasRuleSet() {
		return ruleSet != null;
	}

	/** {@inheritDoc} */
	@Override
	protected ExecutionMode getDirectMode() {
		return ExecutionMode.TASK_DIRECT;
	}

	/** {@inheritDoc} */
	@Override
	protected void createExecutionInstance(String userName, ExecutionMode executionMode, Date time)
			throws SchedulerException {
		taskList.doCreateExecutionInstance(userName, executionMode, time, this);
	}

	/**
	 * Holds a Task execution result.
	 */
	static class ExecutionResult {
		/** The resulting state. */
		CompletionState state = null;

		/** The generated Metaset if any. */
		Metaset metaset = null;

		ExecutionResult(CompletionState state, Metaset metaset) {
			this.state = state;
			this.metaset = metaset;
		}
	}

	/**
	 * Worker interface to listen for various execution events.
	 */
	public interface ListenerHelper {

		/**
		 * Calls a listener depending on event type.
		 * @param listener The listener to call.
		 * @param task The Task that issues the event.
		 * @param taskListExecution The TaskList execution.
		 */
		void listen(ExecutionListener listener, AbstractTask task,
				TaskListExecution taskListExecution);
	}

	/**
	 * Worker interface to listen for various execution events.
	 */
	public interface ListenerHelperForDelay {

		/**
		 * Calls a listener depending on event type.
		 * @param listener The listener to call.
		 * @param task The Task that issues the event.
		 * @param taskListExecution The TaskList execution.
		 * @param delayMillisec The delay in milliseconds.
		 */
		void listen(ExecutionListener listener, AbstractTask task,
				TaskListExecution taskListExecution, long delayMillisec);
	}


	/** {@inheritDoc} */
	@Override
	protected TaskListState executeDirect(ExecutionListener listener) {

		// Every task is timed from the list execution's start, not from the moment the task itself
		// starts.
		Date startTime = execution.taskListExecution.getStartTime();
		taskList.calculateEndTime(startTime);

		CompletionState state = null;
		// An undone task is run again until it finishes some other way, or until the list-level
		// undo ends the whole list.
		do {
			state = doExecute(startTime, listener).state;
			// Undo nested Task
			if (state == CompletionState.TASK_UNDONE) {
				CompletionState completionState = taskList.completeTaskUndo(this, listener);
				// Undo nested TaskList
				if (completionState != null) {
					// The list-level undo ends the run: this task is marked SKIPPED and the list
					// is completed with the state the undo returned.
					execution.setStates(TaskState.SKIPPED, TaskState.SKIPPED);
					return taskList.completeExecution(completionState, listener); // TaskList done
				}
				// else - re-execute the same Task
			}
		} while (state == CompletionState.TASK_UNDONE);

		return taskList.completeExecution(state, listener);
	}

	/**
	 * Executes this Task.
	 * @param startTime The execution start time.
	 * @param listener The execution listener.
	 * @return The execution completion state.
	 */
	protected ExecutionResult doExecute(Date startTime, ExecutionListener listener) {

		// The deadline is fixed before waiting for a completion event, so the wait and any later
		// steps share one window unless they are recomputed below.
		calculateEndTime(startTime.getTime());
		CompletionState completionState = null;

		// No execution steps, waits for completion event
		if (isManuallyCompleted()) {
			try {
				// Wait for external completion
				onCompletionStarted(listener);
				Pair<CompletionState, SchedulerCompletionEvent> result =
						taskList.receiveCompletionEvent(getName(), getTaskWindowMsec());
				SchedulerCompletionEvent completionEvent = result.second;
				if (completionEvent == null) {
					// A null event means the wait ended without one; it counts as list expiry only
					// when the list deadline caused it, and otherwise as task failure.
					completionState = onCompletionExpired(listener,
							(result.first == CompletionState.TASKLIST_EXPIRED) ?
									CompletionState.TASKLIST_EXPIRED : CompletionState.TASK_FAILED);
				}
				else if (completionEvent.isFailed()) {
					completionState = onCompletionFailed(listener,
							completionEvent.isForTaskList(), completionEvent.getValues());
					// A failure aimed at the whole list overrides the TASK_FAILED returned just
					// above.
					if (completionEvent.isForTaskList()) completionState =
							CompletionState.TASKLIST_FAILED;
				}
				else { // completed
					onCompletionCompleted(listener, completionEvent.isForTaskList(),
							completionEvent.getValues());
					// A completion aimed at the whole list ends the list; otherwise a task without
					// steps leaves the state null.
					if (completionEvent.isForTaskList()) {
						completionState = CompletionState.TASKLIST_COMPLETED;
					}
					else if (needsExecution()) { // Task with execution steps + completion
						// Execution steps after a completion event get a new window, starting now
						// rather than at the list start.
						calculateEndTime(System.currentTimeMillis());
						completionState = doExecutionPart(new Date(), listener);
					}
				}
			}
			catch (SchedulerException ex) {
				logError(ex, "Waiting for Completion Event interrupted.");
				completionState = onCompletionInterrupted(listener);
			}
		}
		// Task with execution steps
		else completionState = doExecutionPart(startTime, listener);

		// Undo is reported here once, after every path, so that executeDirect can re-run the task.
		if (completionState == CompletionState.TASK_UNDONE) onTaskUndone(listener);
		// Returns the list's shared Metaset, not one made by this task.
		return new ExecutionResult(completionState, taskList.executionMetaset);
	}

	/**
	 * Calculates execution end time.
	 * @param startTimeMsec The task execution start time in milliseconds.
	 */
	protected void calculateEndTime(long startTimeMsec) {
		long endTaskListTime = taskList.getEndTimeMsec(), timeWindow = getTaskWindowMsec();
		// With no task window, the task inherits the list deadline, or -1 for no deadline when the
		// list has none either.
		if (timeWindow <= 0) endTimeMsec = (endTaskListTime > 0) ? endTaskListTime : -1;
		else {
			endTimeMsec = startTimeMsec + timeWindow; // as much as possible
			// Example: starting at 1000 with a 500 ms window and a list deadline of 1300 gives an
			// end of 1300; the task never outlives its list.
			if (endTaskListTime > 0) endTimeMsec = Math.min(endTimeMsec, endTaskListTime);
		}
	}

	/**
	 * Executes ready Task instance on the same thread.
	 * @param startTime The execution start time.
	 * @param listener The execution listener to control Task execution.
	 * @return The execution completion state.
	 */
	protected CompletionState doExecutionPart(Date startTime, ExecutionListener listener) {

		CompletionState completionState = null;
		onExecutionStarted(startTime, listener);

		// Expired TaskList has priority over undone Task
		if (taskList.isTimeExpired())
			completionState = onExecutionExpired(listener, CompletionState.TASKLIST_EXPIRED);
		// Execute the Task
		else {
			completionState = doExecutionPartInThread(listener);
			// on completion only if not is undone
			if (!isUndone()) {
				if (completionState == CompletionState.TASK_COMPLETED)
					onExecutionCompleted(listener);
				// Failed
				else taskList.executeExceptionTask(this, listener);
			}
		}

		return completionState;
	}

	/**
	 * Executes ready Task instance on different thread.
	 * @param listener The execution listener to control Task execution.
	 * @return The execution completion state.
	 */
	protected CompletionState doExecutionPartInThread(ExecutionListener listener) {
		// Execute in separate thread to support EXPIRED
		setThread(FabricThreadManager.getInstance().createThread(
				"FSYS:Scheduler.Executor:Task_" + getFullName(),
				"Executes a task.", () -> doExecute(listener)));
		thread.start();

		// Failure is the default, so interruption, cancellation and execution errors all end as
		// TASK_FAILED.
		CompletionState completionState = CompletionState.TASK_FAILED;

		try {
			completionState = waitForResult();
		}
		// Process execution exceptions
		catch (InterruptedException ie) {
			onExecutionInterrupted("Task execution interrupted.", null, listener);
			// Thread.stop is used because the task code may ignore interruption; each error path
			// stops the worker before the thread reference is cleared.
			thread.stop(); // force stop
		}
		catch (CancellationException ex) {
			onExecutionInterrupted("Task execution cancelled.", null, listener);
			thread.stop(); // force stop
		}
		catch (ExecutionException ex) {
			onExecutionFailed(ex.getCause(), listener);
			thread.stop(); // force stop
		}
		catch (TimeoutException ex) {
			// A timeout counts as list expiry only if the list deadline has passed; a task-window
			// timeout is a task failure.
			completionState = onExecutionExpired(listener, taskList.isTimeExpired() ?
					CompletionState.TASKLIST_EXPIRED : CompletionState.TASK_FAILED);
			thread.stop(); // force stop
		}

		// Cleared on every path, since each exception is caught above.
		setThread(null);
		// Undo overrides every result except list expiry.
		return adjustCompletionState(completionState);
	}

	/**
	 * Sets the thread that is executing this task.
	 * @param thread The thread to set.
	 */
	private void setThread(FabricThread thread) {
		doSetThread(thread);
	}

	/**
	 * Returns Task state for starting execution.
	 * @return Task state for starting execution.
	 */
	protected abstract TaskState getRunningState();

	/**
	 * Returns Task state for specified state in current execution.
	 * @param executionState The Task execution state.
	 * @return The Task state for the specified state.
	 */
	protected abstract TaskState getState(TaskState executionState);

	/**
	 * Returns true if the task has execution steps.
	 * @return True if the task has execution steps.
	 */
	protected abstract boolean needsExecution();

	/**
	 * Executes the task steps.
	 * @param listener The execution listener.
	 * @return the completion state.
	 */
	protected abstract CompletionState doExecute(ExecutionListener listener);

	/**
	 * Waits for execution result.
	 * @return The execution completion state.
	 * @throws ExecutionException If execution failed.
	 * @throws InterruptedException If execution was interrupted.
	 * @throws CancellationException If execution was canceled.
	 * @throws TimeoutException If execution timed out.
	 */
	protected abstract CompletionState waitForResult()
			throws ExecutionException, InterruptedException, CancellationException, TimeoutException;

	// >>> Abstract Task Navigator
	/** {@inheritDoc} */
	@Override
	protected void checkEnabled() throws SchedulerException {
		if (taskList.getState() == TaskListState.DISABLED)
			throw new SchedulerException(6139,
					taskList.toLogNameWithPrefix() + " is disabled. Task cannot be executed.");
	}

	/** {@inheritDoc} */
	@Override
	protected void checkDisabled() throws SchedulerException {
		if (taskList.getState() != TaskListState.DISABLED) throw new SchedulerException(
				6138,
				taskList.toLogNameWithPrefix() + " is enabled. Task cannot be changed.");
	}

	/**
	 * Returns true if either this object or parent running.
	 * @return True if either this object or parent running, false otherwise.
	 */
	@Override
	protected boolean isRunning() {
		return taskList.isRunning();
	}

	/**
	 * Checks if this task is running.
	 * @throws SchedulerException If this task is not running.
	 */
	protected void checkRunning() throws SchedulerException {
		// Passes if either the list is running or this task's execution is in its running state.
		if (!isRunning() && getExecutionState() != getRunningState())
			throw new SchedulerException(6141,
					toLogNameWithPrefix() + " is not running.");
	}

	/**
	 * Checks if either this task or one of its parents is not running.
	 * @throws SchedulerException If this task is running.
	 */
	@Override
	protected void checkNotRunning() throws SchedulerException {
		if (taskList.isRunning()) throw new SchedulerException(
				6140,
				taskList.toLogNameWithPrefix() + " (or one of its Tasks) is running.");
	}

	/** {@inheritDoc} */
	@Override
	protected void setRunning() {
		taskList.setRunning(true);
	}

	/** {@inheritDoc} */
	@Override
	protected void setNotRunning() {
		taskList.setNotRunning();
	}

	/** {@inheritDoc} */
	@Override
	protected void checkExecutionMode(ExecutionMode executionMode) throws SchedulerException {
		taskList.checkExecutionMode(executionMode);
	}

	/** {@inheritDoc} */
	@Override
	protected void setExecutionMetaset(Metaset metaset) throws SchedulerException {
		taskList.setExecutionMetaset(metaset);
	}

	/** {@inheritDoc} */
	@Override
	protected void setUntilTime(Date untilTime, boolean autoExpire) throws SchedulerException {
		taskList.setUntilTime(untilTime, autoExpire);
	}

	/** {@inheritDoc} */
	@Override
	protected void initExecutionContext() throws SchedulerException {
		taskList.initExecutionContext();
	}
	// <<< Abstract Task Navigator

	/**
	 * Checks if resumption is enabled for the current state of this task.
	 * @return True if resumption is enabled for the current state, false otherwise.
	 */
	boolean isResumptionEnabled() {
		return isResumptionEnabledOn(getState());
	}

	/**
	 * Gets task window in milliseconds.
	 * @return Task window in milliseconds.
	 */
	protected long getTaskWindowMsec() {
		// Only positive windows are converted; 0 or a negative value means "no window" and is
		// returned unchanged as a marker.
		return (taskWindow > 0) ? taskWindowUnit.toMillis(taskWindow) : taskWindow;
	}

	/**
	 * Performs actions on Task execution start.
	 * @param startTime The execution start time.
	 * @param listener The execution listener.
	 */
	protected void onExecutionStarted(Date startTime, ExecutionListener listener) {
		doOnExecutionStarted(startTime, listener, ExecutionListener::onTaskExecutionStarted);
	}

	/**
	 * Performs actions on Task execution start.
	 * @param startTime The execution start time.
	 * @param listener The execution listener
	 * @param listenHelper The worker to call the specified listener.
	 */
	synchronized void doOnExecutionStarted(Date startTime,
			ExecutionListener listener, ListenerHelper listenHelper) {
		execution.onExecutionStarted(startTime, getRunningState());
		onExecution(SchedulerAdvisoryType.TASK_EXECUTION_STARTED, listener, listenHelper);
	}

	/**
	 * Performs actions on Task execution completion.
	 * @param listener The execution listener.
	 */
	protected void onExecutionCompleted(ExecutionListener listener) {
		doOnExecutionCompleted(listener, ExecutionListener::onTaskExecutionCompleted);
	}

	/**
	 * Performs actions on Task execution completion.
	 * @param listener The execution listener.
	 * @param listenHelper The worker to call the specified listener.
	 */
	synchronized void doOnExecutionCompleted(ExecutionListener listener, ListenerHelper listenHelper) {
		execution.onExecutionCompleted();
		onExecution(SchedulerAdvisoryType.TASK_EXECUTION_COMPLETED, listener, listenHelper);
	}

	/**
	 * Performs actions on Task execution expiration.
	 * @param listener The execution listener.
	 * @param completionState The completion state to return.
	 * @return The completion state.
	 */
	protected CompletionState onExecutionExpired(ExecutionListener listener,
			CompletionState completionState) {
		// Expired by TaskList or real Task Expiration without Undo
		if (completionState == CompletionState.TASKLIST_EXPIRED || !isUndone())
			doOnExecutionExpired(listener, ExecutionListener::onTaskExecutionExpired);
		return completionState;
	}

	/**
	 * Performs actions on Task execution expiration.
	 * @param listener The execution listener.
	 * @param listenHelper The worker to call the specified listener.
	 */
	synchronized void doOnExecutionExpired(ExecutionListener listener,
			ListenerHelper listenHelper) {
		// Expired by EXPIRATION without Undo
		if (!isUndone()) {
			execution.onExecutionExpired();
			onExecution(SchedulerAdvisoryType.TASK_EXECUTION_EXPIRED, listener, listenHelper);
		}
	}

	/**
	 * Performs actions on Task execution failure.
	 * @param ex The execution failure cause.
	 * @param listener The execution listener.
	 */
	protected void onExecutionFailed(Throwable ex, ExecutionListener listener) {
		doOnExecutionFailed(ex, listener, ExecutionListener::onTaskExecutionFailed);
	}

	/**
	 * Performs actions on Task execution failure.
	 * @param ex The execution failure cause.
	 * @param listener The execution listener.
	 * @param listenHelper The worker to call the specified listener.
	 */
	synchronized void doOnExecutionFailed(Throwable ex,
			ExecutionListener listener, ListenerHelper listenHelper) {
		// Setting failed without Undo
		if (!isUndone()) {
			taskList.setLastException(ex);
			// Records the failure on the list as well, so getLastException on any task of the list
			// returns it.
			execution.onExecutionFailed(ex.getMessage(), SchedulerException.getErrorCode(ex));
			onException(ex, listener, listenHelper);
		}
	}

	/**
	 * Performs actions on Task execution interruption.
	 * @param reason The reason for interruption.
	 * @param code The interruption code (Scheduler error code).
	 * @param listener The execution listener.
	 */
	protected void onExecutionInterrupted(String reason, Integer code, ExecutionListener listener) {
		doOnExecutionInterrupted(reason, code, listener, ExecutionListener::onTaskExecutionInterrupted);
	}

	/**
	 * Performs actions on Task execution interruption.
	 * @param reason The reason for interruption.
	 * @param code The interruption code (Scheduler error code).
	 * @param listener The execution listener.
	 * @param listenHelper The worker to call the specified listener.
	 */
	synchronized void doOnExecutionInterrupted(String reason, Integer code,
			ExecutionListener listener, ListenerHelper listenHelper) {
		// Interruption without Undo
		if (!isUndone()) {
			execution.onExecutionInterrupted(reason, code);
			onExecution(SchedulerAdvisoryType.TASK_EXECUTION_INTERRUPTED, listener, listenHelper);
		}
	}

	/**
	 * Performs actions on Task completion waiting.
	 * @param listener The execution listener.
	 */
	protected synchronized void onCompletionStarted(ExecutionListener listener) {
		execution.onCompletionStarted();
		onExecution(SchedulerAdvisoryType.TASK_WAITING_COMPLETION, listener, ExecutionListener::onTaskWaiting);
	}

	/**
	 * Performs actions on Task completion.
	 * @param listener The execution listener.
	 * @param forTaskList True if this completion is for TaskList execution.
	 * @param outputMetaset The output Metaset of completion event.
	 */
	protected synchronized void onCompletionCompleted(ExecutionListener listener,
			boolean forTaskList, Map<String, Object> outputMetaset) {
		execution.onCompletionCompleted(forTaskList, outputMetaset);
		onExecution(SchedulerAdvisoryType.TASK_COMPLETED, outputMetaset, listener, ExecutionListener::onTaskCompleted);
	}

	/**
	 * Performs actions on Task failure.
	 * @param listener The execution listener.
	 * @param forTaskList True if this completion is for TaskList execution.
	 * @param outputMetaset The output Metaset of completion event.
	 * @return The corresponding TaskList completion state (i.e. failed).
	 */
	protected synchronized CompletionState onCompletionFailed(ExecutionListener listener,
			boolean forTaskList, Map<String, Object> outputMetaset) {
		execution.onCompletionFailed(needsExecution(), forTaskList, outputMetaset);
		onExecution(SchedulerAdvisoryType.TASK_FAILED, outputMetaset, listener, ExecutionListener::onTaskFailed);
		return CompletionState.TASK_FAILED;
	}

	/**
	 * Performs actions on waiting for Task completion expiration.
	 * @param listener The execution listener.
	 * @param completionState The corresponding TaskList completion state
	 *                        (i.e. failed or expired).
	 * @return The corresponding TaskList completion state.
	 */
	protected synchronized CompletionState onCompletionExpired(ExecutionListener listener,
			CompletionState completionState) {
		execution.onCompletionExpired(needsExecution());
		onExecution(SchedulerAdvisoryType.TASK_EXPIRED_INCOMPLETE, listener, ExecutionListener::onTaskExpiredIncomplete);
		return completionState;
	}

	/**
	 * Performs actions on Task interruption during waiting for completion event.
	 * @param listener The execution listener.
	 * @return The corresponding TaskList completion state (i.e. failed).
	 */
	protected synchronized CompletionState onCompletionInterrupted(ExecutionListener listener) {
		execution.onCompletionInterrupted(needsExecution());
		onExecution(SchedulerAdvisoryType.TASK_INTERRUPTED_INCOMPLETE, listener,
				ExecutionListener::onTaskInterruptedIncomplete);
		return CompletionState.TASK_FAILED;
	}

	/**
	 * Performs actions on Task undone.
	 * @param listener The execution listener.
	 */
	protected synchronized void onTaskUndone(ExecutionListener listener) {
		// PENDING marks the task for re-execution; getState then shows the earlier completion
		// state if one exists.
		execution.doSetState(TaskState.PENDING); // set pending
		onExecution(SchedulerAdvisoryType.TASK_UNDONE, listener, ExecutionListener::onTaskUndone);
	}

	/**
	 * Creates Task event.
	 * @param userName The static identity under which this task is executed.
	 * @param time The start time of the task.
	 * @param listener The execution listener for auditing.
	 * @return The executable event.
	 */
	protected SchedulerEvent createEvent(String userName, Date time, ExecutionListener listener) {
		try {
	        SchedulerEvent evt = (SchedulerEvent)
					EventDatagramFactory.getInstance().createEvent("event.Scheduler");
	        // The reply ID is made of the e.reply. prefix and the TaskList execution EID.
	        evt.setReplyTo("e.reply." + taskList.getExecution().getEID().toString());

			// Set properties that reflect association
	        evt.setTaskList(taskList);
			// The list's properties and tags are set before this task's ones, so on a duplicate
			// key the task's value wins.
			evt.setMetaset(taskList.executionMetaset);
			if (taskList.job != null) {
				evt.setEventStringProperty("jobName", taskList.job.getName());
				if (taskList.job.getExecutionTime() != null)
					evt.setEventLongProperty("jobTime", taskList.job.getExecutionTime().getTime());
			}
			evt.setEventStringProperty("listName", taskList.getName());
			evt.setEventStringProperty("taskName", getName());  // Set event name and time
			evt.setEventStringProperty("nodeName",
					AbstractRuntimeFactory.getContext().getName());
			evt.setEventStringProperty("userName", userName);
			evt.setEventLongProperty("taskTime", time.getTime());
			setProperties(evt);
			addTags(evt);

			return evt;
		}
		catch (Throwable ex) {
			logException(ex);
			logError("Creation of Scheduler Event failed.");
			onExecutionFailed(ex, listener);
		}
		return null;
	}

	/**
	 * Copy properties from both TaskList and this Task to the event.
	 * On duplications properties from this Task overwrite those from TaskList.
	 * @param evt The target event to set properties.
	 */
	private void setProperties(MapEvent evt) throws Exception {
		if (taskList.properties != null) doSetProperties(evt, taskList.properties);
		if (properties != null) doSetProperties(evt, properties);  // task properties with higher priority
	}

	private void doSetProperties(MapEvent evt, Map<String, Object> properties) throws Exception {
		for (final Map.Entry<String,Object> property : properties.entrySet())
			evt.setObject(property.getKey(), property.getValue());
	}

	/**
	 * Add tags from both TaskList and this Task to the event.
	 * @param evt The target event to set properties.
	 */
	private void addTags(MapEvent evt) throws Exception {
		if (taskList.tags != null) doAddTags(evt, taskList.tags);
		if (tags != null) doAddTags(evt, tags);  // task tags
	}

	private void doAddTags(MapEvent evt, Set<String> tags) throws Exception {
		for (final String tag : tags)
			evt.addTag(tag.startsWith("#") ? tag : ("#" + tag));
	}

	/**
	 * Returns the corresponding exception task if exists.
	 * @return The corresponding exception task if exists, null otherwise.
	 */
	@Override
	public ExceptionTask getExceptionTask() {
		return taskList.getExceptionTask(getName());
	}

	/**
	 * Returns the last exception for this task list.
	 * @return The last exception for this task list.
	 */
	@Override
	public Throwable getLastException() {
		return taskList.getLastException();
	}

	/**
	 * Checks if an EXCEPTION task exists for this task.
	 * @return True if an EXCEPTION task exists for this task.
	 */
	boolean existsExceptionTask() {
		return taskList.existsExceptionTask(getName());
	}

	/** {@inheritDoc} */
	@Override
	public int getOrder() {
		return taskList.getTaskOrder(getName());
	}

	// >>> Notification
	void onExecution(SchedulerAdvisoryType advType,
			ExecutionListener listener, ListenerHelper helper) {
		onExecution(advType, null, listener, helper);
	}

	void onExecution(SchedulerAdvisoryType advType, Map<String, Object> metaset,
			ExecutionListener listener, ListenerHelper helper) {
		doListen(listener, helper);
		raiseAdvisory(advType, metaset, null);
	}

	private void onException(Throwable ex, ExecutionListener listener, ListenerHelper listenHelper) {
		doListen(listener, listenHelper);
		raiseException(ex);
	}

	private void doListen(ExecutionListener listener, ListenerHelper helper) {
		// execution must be set even when there is no listener, because raiseAdvisory reads it
		// afterwards.
		if (listener != null) helper.listen(listener, this, execution.taskListExecution);
	}

	void onDelay(SchedulerAdvisoryType advType, ExecutionListener listener,
			ListenerHelperForDelay listenHelper, long delayMsec) {
		doListen(listener, listenHelper, delayMsec);
		raiseAdvisory(advType, null, delayMsec);
	}

	private void doListen(ExecutionListener listener,
			ListenerHelperForDelay listenHelper, long delayMsec) {
		if (listener != null)
			listenHelper.listen(listener, this, execution.taskListExecution, delayMsec);
	}

	private void raiseAdvisory(SchedulerAdvisoryType advType,
			Map<String, Object> metaset, Long delay) {
		taskList.raiseAdvisory(advType, this, execution.taskListExecution, metaset, delay);
	}

	private void raiseException(Throwable ex) {
		taskList.raiseException(ex, this, execution.taskListExecution);
	}
	// <<< Notification

	/**
	 * Returns the innermost cause of the specified exception.
	 * @param ex The exception to inspect.
	 * @return The innermost cause.
	 */
	protected static Throwable getCause(Throwable ex) {
		while (ex.getCause() != null) ex = ex.getCause();
		return ex;
	}

	/** {@inheritDoc} */
	@Override
	protected void doUpdateInStorage() {
		if (taskList != null) taskList.updateInStorage();
	}

	/** {@inheritDoc} */
	@Override
	protected String toLogName() {
		return toLogName(getFullName());
	}

	/** {@inheritDoc} */
	@Override
	String toLogNameWithPrefix() {
		return toLogNameWithPrefix(getName());
	}

	/**
	 * Gets the log name of the specified task with the Task prefix.
	 * @param name The task name.
	 * @return The prefixed log name.
	 */
	static String toLogNameWithPrefix(String name) {
		return "Task " + toLogName(name);
	}

	/**
	 * Undo-related task specific methods.
	 */
	protected boolean isUndone() {
		// Base tasks never undo; subclasses that support undo override these three methods.
		return false;
	}

	protected void resetUndo() {}

	protected long getUndoDelay() {
		return 0L;
	}

	/**
	 * Returns TASK_UNDONE if this Task is undone; TASKLIST_EXPIRED is kept as is.
	 * @param completionState The TaskList completion state.
	 * @return TASK_UNDONE for an undone Task, otherwise the specified state.
	 */
	private CompletionState adjustCompletionState(CompletionState completionState) {
		// List expiry wins over undo so that an expired list is never re-run through the undo
		// loop.
		if (completionState == CompletionState.TASKLIST_EXPIRED) return completionState;
		return isUndone() ? CompletionState.TASK_UNDONE : completionState;
	}

	/**
	 * Generates an exception for the specified not supported operation.
	 *
	 * @param operation the name of operation to use in description.
	 * @throws SchedulerException Generated exception.
	 */
	protected void throwsNotSupportedOperation(String operation) throws SchedulerException {
		throw new SchedulerException(6001,
				"Operation '" + operation + "' is not supported in " + getType() + " Task.");
	}

	@Override
	public String toString() {
		return getName() + "(" + super.toString() + ", state=" + getState() + ")";
	}

}
