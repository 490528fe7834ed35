package com.alvitra.sef.scheduler;

import com.alvitra.Trace;
import com.alvitra.lib.concurrent.FabricThread;
import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.lib.timer.AbstractFabricTimerTask;
import com.alvitra.lib.timer.FabricTimer;
import com.alvitra.lib.timer.FabricTimerException;
import com.alvitra.lib.timer.FabricTimerManager;
import com.alvitra.lib.utils.TimeWindow;
import com.alvitra.sef.enums.EventScope;

import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * A one-shot job: it fires once at startTime and then moves to FINISHED, which cannot be changed
 * again. State moves DISABLED to ENABLED to FINISHED, and only enabling or disabling goes back and
 * forth. taskList and the timer fields are transient, so after loading they must be rebuilt from
 * taskListId in checkOnLoad.
 */
@SuppressWarnings("serial")
abstract class AbstractJob extends AbstractSchedulerObject implements ScheduledJob {
	/** Start time. */
	Date startTime;
	/** State. */
	JobState state = JobState.DISABLED;
	/** Associated task list ID. */
	private UUID taskListId;
	/** associated task list. */
	transient TaskList taskList;
	/** Notify flag. */
	private boolean notify;
	/** Notify level. */
	private NotifyLevel level = NotifyLevel.JOB;
	/** Notify to. */
	private String to;
	/** Notify subject. */
	private String subject;
	/** Notify body. */
	private String body;
	/** Metaset used for execution. */
	private Metaset executionMetaset;
	/** Task Timer. */
	transient FabricTimer taskTimer;
	/** Thread running the job. */
	transient FabricThread taskThread;
	/** Timer group. */
	private static final String TIMER_GROUP = "Scheduler";
	
	/**
	 * Creates a job with the given name and author.
	 * @param name Name.
	 * @param author Author. 
	 */
	AbstractJob(String name, String author) {
		super(name, author);
	}
	
	/**
	 * Creates a job as a copy of another one. Resets the state to disabled.
	 * @param name New name.
	 * @param job Job to be copied.
	 * @param owner New owner.
	 */
	AbstractJob(String name, AbstractJob job, String owner) {
		// A copy always starts DISABLED and has no task list, so it never shares a schedule or a
		// task list with the original.
		super(name, job, owner);
		copyFields(job);
		this.state = JobState.DISABLED;
	}

	/**
	 * Creates an instance as a copy of another one.
	 * @param job Instance to be copied.
	 */
	AbstractJob(AbstractJob job) {
		super(job);
		copyFields(job);
		// This constructor, unlike the one above, keeps state and the task list link. The timer
		// and thread are not copied.
		this.state = job.state;
		this.taskListId = job.taskListId;
		this.taskList = job.taskList;
	}

	/**
	 * Creates a new independent instance as a copy of this one.
	 * @return A new independent instance which is a copy of this one.
	 */
	protected abstract AbstractJob copy();

	/**
	 * Updates the job with another one.
	 * @param another Another job to update from.
	 * @throws SchedulerException If updating the job fails.
	 */
	protected void update(AbstractJob another) throws SchedulerException {
		super.update(another);
		copyFields(another);
	}
	
	/**
	 * Copies the fields from the received job into this one
	 * @param job Job to copy fields from.
	 */
	private void copyFields(AbstractJob job) {
		startTime = job.startTime;
		notify = job.notify;
		level = job.level;
		to = job.to;
		subject = job.subject;
		body = job.body;
		executionMetaset = job.executionMetaset;
	}
	
	/**
	 * Initializes the object with a scheduler.
	 * @param scheduler Scheduler.
	 */
	@Override
	protected void init(SchedulerImpl scheduler) {
		super.init(scheduler);
		if (executionMetaset != null) {
			executionMetaset.init(scheduler);
		}
	}
	
	/**
	 * Performs the necessary checks when loaded from file storage. Returns
	 * <code>true</code> to trigger object update in storage if any changes
	 * are made.
	 * @param version Old format version.
	 * @return <code>true</code> if object update in storage is required, <code>false</code> otherwise.
	 * @throws SchedulerException If the checks fail.
	 */
	@Override
	protected boolean checkOnLoad(OldFormatVersion version) throws SchedulerException {
		boolean updateInStorage = super.checkOnLoad(version);
		// The transient task list link is rebuilt from the stored ID and the back reference to
		// this job is restored. If the ID is unknown, taskList stays null.
		if (taskListId != null) {
			taskList = scheduler.doGetTaskList(taskListId);
			if (taskList != null) {
				taskList.setJob(this);
			}
		}
		// Stored data without a notify level gets the JOB level, and the object is saved again so
		// the value is kept.
		if (level == null) {
			level = NotifyLevel.JOB;
			return true;
		}
		return updateInStorage;
	}
	
	
	/* (non-Javadoc)
	 * @see com.alvitra.sef.scheduler.AbstractSchedulerObject#checkNameUniqueness(String)
	 */
	@Override
	protected void checkNameUniqueness(String name) throws SchedulerException {
		if (scheduler.existsJob(name)) {
			throw new SchedulerException(6115, "Job '" + name + "' already exists.");
		}
	}
	
	/**
	 * Returns the start time of this job in UTC.
	 * @return Start time of this job in UTC.
	 */
	@Override
	public Date getStartTime() {
		return startTime;
	}
	
	/**
	 * Sets the start time to a new one.
	 * @param startTime New start time in UTC.
	 * @throws SchedulerException If the operation fails.
	 */
	@Override
	public synchronized void setStartTime(Date startTime) throws SchedulerException {
		this.startTime = startTime;
	}
	
	/**
	 * Returns execution time of the job which is the same as the scheduled time for scheduled job. 
	 * @return Execution time of the job.
	 */
	Date getExecutionTime() {
		return startTime;
	}

	/**
	 * Returns the next execution time of this job which is the same as
	 * start time if the start time is set and not yet passed.
	 * Returns <code>null</code> otherwise.
	 * @return Next execution time of this job.
	 */
	@Override
	public Date getNextExecutionTime() {
		return isEventAvailable() ? startTime : null;
	}
	
	/**
	 * Returns the last execution time of this job which is the same as
	 * start time if the start time is not set or already passed. Otherwise returns <code>null</code>.
	 * @return Last execution time of this job.
	 */
	@Override
	public Date getLastExecutionTime() {
		return isEventAvailable() ? null : startTime;
	}
	
	/**
	 * Returns state of this schedule event.
	 * @return State of this schedule event.
	 */
	@Override
	public JobState getState() {
		return state;
	}
	
	/**
	 * Returns the notify flag of this schedule event.
	 * @return <code>true</code> if notifications are enabled for this schedule event, <code>false</code> otherwise.
	 */
	@Override
	public boolean isNotify() {
		return notify;
	}
	
	/**
	 * Sets the notify flag of this schedule event to the given value.
	 * @param notify Notify flag to be set.
	 * @throws SchedulerException If the operation fails.
	 */
	@Override
	public synchronized void setNotify(boolean notify) throws SchedulerException {
		this.notify = notify;
	}
	
	/**
	 * Returns notify level of this schedule event.
	 * @return Notify level of this schedule event.
	 */
	@Override
	public NotifyLevel getNotifyLevel() {
		return level;
	}
	
	/**
	 * Sets the notify level of this schedule event to the given value.
	 * @param level Notify level to be set.
	 * @throws SchedulerException If the operation fails.
	 */
	@Override
	public synchronized void setNotifyLevel(NotifyLevel level) throws SchedulerException {
		this.level = level;
	}
	
	/**
	 * Returns the notification recipients of this schedule event.
	 * @return Notification recipients of this schedule event.
	 */
	@Override
	public String getNotifyTo() {
		return to;
	}
	
	/**
	 * Returns the resolved notification recipients of this schedule event.
	 * @return Resolved notification recipients of this schedule event.
	 */
	@Override
	public String getNotifyToResolved() {
		return getResolvedParameter(() -> scheduler.resolveTo(to, null));
	}
	
	/**
	 * Sets the notification recipients of this schedule event to the given value.
	 * @param to Notification recipients to be set.
	 * @throws SchedulerException If the operation fails.
	 */
	@Override
	public synchronized void setNotifyTo(String to) throws SchedulerException {
		this.to = to;
	}
	
	/**
	 * Returns the notification subject of this schedule event.
	 * @return Notification subject of this schedule event.
	 */
	@Override
	public String getNotifySubject() {
		return subject;
	}
	
	/**
	 * Returns the resolved notification subject of this schedule event.
	 * @return Resolved notification subject of this schedule event.
	 */
	@Override
	public String getNotifySubjectResolved() {
		return getResolvedParameter(() -> scheduler.resolveSubject(subject, null));
	}
	
	/**
	 * Sets the notification subject of this schedule event to the given value.
	 * @param subject Notification subject to be set.
	 * @throws SchedulerException If the operation fails.
	 */
	@Override
	public synchronized void setNotifySubject(String subject) throws SchedulerException {
		this.subject = subject;
	}

	/**
	 * Returns the notification body of this schedule event.
	 * @return Notification body of this schedule event.
	 */
	@Override
	public String getNotifyBody() {
		return body;
	}
	
	/**
	 * Returns the resolved notification body of this schedule event.
	 * @return Resolved notification body of this schedule event.
	 */
	@Override
	public String getNotifyBodyResolved() {
		return getResolvedParameter(() -> scheduler.resolveBody(body, null));
	}
	
	/**
	 * Sets the notification body of this schedule event to the given value.
	 * @param body Notification body to be set.
	 * @throws SchedulerException If the operation fails.
	 */
	@Override
	public synchronized void setNotifyBody(String body) throws SchedulerException {
		this.body = body;
	}
	
	/**
	 * Executes the received callable method and returns its result. Returns <code>null</code> if an exception occurs.
	 * @param caller Callable to be executed.
	 * @return Result of the callable execution.
	 */
	private String getResolvedParameter(Callable<String> caller) {
		// Any failure during resolution gives null instead of an exception, so the getters never
		// throw.
		try {
			return caller.call();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Enables the job if it is different than finished. Does nothing if the job
	 * is already enabled. Throws an exception if the event state
	 * is already finished.
	 * @throws SchedulerException If the job is already finished.
	 */
	void enable() throws SchedulerException {
		// A finished job cannot be enabled again, and an enabled job is left as it is. The checks
		// below run in order: parameters, then task list state, then running, and only after that
		// is the task list marked scheduled.
		checkNotFinished();
		if (state == JobState.DISABLED) {
			checkParameters();
			checkTaskListState();
			taskList.checkNotRunning();
			taskList.setScheduled();
			doEnable(false);
			raiseAdvisory(SchedulerAdvisoryType.JOB_ENABLED, false);
		}
	}
	
	/**
	 * Enables the job on scheduler loading. Returns <code>true</code> if the
	 * job has been enabled or <code>false</code> if the task list is still running.
	 * @return <code>true</code> if the job has been enabled or <code>false</code> otherwise.
	 * @throws SchedulerException If the task list is disabled or the job parameters are invalid.
	 */
	boolean enableOnLoad() throws SchedulerException {
		try {
			if (taskList.getState() == TaskListState.DISABLED) {
				throw new SchedulerException(6139, "Enabling " + toLogNameWithPrefix() +
						" failed. Cause: Associated " + taskList.toLogNameWithPrefix() + " disabled.");
			}
			checkParameters();
		} catch (SchedulerException e) {
			// A job that cannot be enabled on load is stored as DISABLED, so the next load does
			// not try again. The exception is still passed to the caller.
			state = JobState.DISABLED;
			updateInStorage();
			throw e;
		}
		// The task list is marked scheduled before the running check. A task list still running
		// from the last start therefore keeps its job link, and the caller can retry after that
		// execution ends.
		taskList.setScheduled();
		if (taskList.isRunning()) {
			// try checking the job back later
			// when the task list execution completes
			return false;
		}
		doEnable(true);
		return true;
	}
	
	/**
	 * Checks the task list state.
	 * @throws SchedulerException If task list is disabled.
	 */
	private void checkTaskListState() throws SchedulerException {
		if (taskList != null && taskList.getState() == TaskListState.DISABLED) {
			throw new SchedulerException(6139,
					"Associated " + taskList.toLogNameWithPrefix() + " disabled. Enable it first.");
		}
	}

	/**
	 * Checks the job parameters before enabling the job.
	 * Throws an exception if a problem occurs.
	 * @throws SchedulerException If a problem occurs.
	 */
	protected void checkParameters() throws SchedulerException {
		checkTaskList();
		checkStartTime();
		if (executionMetaset != null) {
			checkMetaset(executionMetaset);
		}
	}

	/**
	 * Checks the task list setting before enabling the job.
	 * @throws SchedulerException If task list is not set.
	 */
	void checkTaskList() throws SchedulerException {
		if (taskList == null) {
			throw new SchedulerException(6004, "Task List is not set.");
		}
	}

	/**
	 * Checks start time before enabling the job.
	 * @throws SchedulerException If start time is not set.
	 */
	void checkStartTime() throws SchedulerException {
		if (startTime == null) {
			throw new SchedulerException(6004, "Start time is not set.");
		}
	}

	/**
	 * Enables the job.
	 * @param onLoad Flag specifying if enabling on scheduler loading or not.
	 */
	private void doEnable(boolean onLoad) {
		// If startTime has already passed or the timer fails to start, the job goes straight to
		// FINISHED instead of ENABLED, so a job in the past never stays enabled.
		if (scheduleEvent(onLoad)) {
			state = JobState.ENABLED;
			updateInStorage();
		} else {
			finish();
		}
	}
	
	/**
	 * Schedules the event for execution. Returns <code>true</code> on success,
	 * <code>false</code> on failure.
	 * @param onLoad <code>true</code> if the call is on scheduler loading.
	 * @return <code>true</code> on success, <code>false</code> on failure.
	 */
	boolean scheduleEvent(boolean onLoad) {
		return doScheduleEvent(startTime);
	}
	
	/**
	 * Disables the job if it is different than finished.
	 * @throws SchedulerException If the job is finished. 
	 */
	void disable() throws SchedulerException {
		checkNotFinished();
		disableWithoutCheck();
	}
	
	/**
	 * Disables the job without checking the prerequisites, but checks the current state of the event.
	 * IF the job is enabled, it is disabled.
	 * @throws SchedulerException If disabling the job fails.
	 */
	void disableWithoutCheck() throws SchedulerException {
		if (state == JobState.ENABLED) {
			state = JobState.DISABLED;
			doDisable();
		}
	}

	/**
	 * Disables the job.
	 * @throws SchedulerException If disabling the job fails.
	 */
	void doDisable() throws SchedulerException {
		destroyTimer();
		taskList.setScheduled(false);
		updateInStorage();
		raiseAdvisory(SchedulerAdvisoryType.JOB_DISABLED, false);
	}
	
	/**
	 * Destroys this object. Destroys the timer and clears the scheduler reference
	 * so the object can be cleaned up by the garbage collector.
	 */
	void destroy() {
		destroyTimer();
		this.scheduler = null;
	}
	
	/**
	 * Destroys the timer for this job (if any) and clears the values.
	 */
	private void destroyTimer() {
		// The thread is stopped only when a timer exists, because afterTaskListExecution nulls
		// both fields together once a run ends.
		if (taskTimer != null) {
			if (taskThread != null) {
				taskThread.stop();
				taskThread = null;
			}
			taskTimer.stop();
			taskTimer = null;
		}
	}

	/**
	 * Removes the back reference to this job in the associated task list (if any).
	 */
	void onDrop() {
		if (taskList != null) {
			taskList.clearJob();
		}
	}
	
	/**
	 * Returns the unique identifier of the task list associated
	 * with this schedule event, or <code>null</code> if no task list is associated.
	 * @return ID of the task list associated with this schedule event.
	 */
	@Override
	public UUID getTaskListOID() {
		return taskListId;
	}

	/**
	 * Returns the name of the task list associated with this schedule event,
	 * or <code>null</code> if no task list is associated.
	 * @return Name of the task list associated with this schedule event.
	 */
	@Override
	public String getTaskListName() {
		return taskList != null ? taskList.getName() : null;
	}

	/**
	 * Returns a copy of the task list associated with this schedule event.
	 * @return Task list associated with this schedule event.
	 */
	@Override
	public TaskList getTaskList() {
		return scheduler.doCopy(taskList, getOwner());
	}

	/**
	 * Sets the task list for this schedule event to the given task list or removes the association.
	 * Throws an exception if the schedule event is enabled.
	 * @param taskList Task list to be associated with this schedule, or <code>null</code> to remove the
	 * 				   task list from this schedule event.
	 * @throws SchedulerException If the job is not disabled or the task list is used by another unfinished job.
	 */
	void setTaskList(TaskList taskList) throws SchedulerException {
		checkDisabled();
		if (taskList == null) {
			clearTaskList();
		} else {
			// Assigning the same task list again does nothing. A task list still held by an
			// unfinished job is refused, while one held by a finished job is taken from that job
			// first.
			if (taskList.job != this) {
				if (taskList.job != null) {
					if (taskList.job.getState() != JobState.FINISHED) {
						throw new SchedulerException(6142,
								taskList.toLogNameWithPrefix() + " already set for another Job.");
					}
					taskList.job.clearTaskList();
				}
				doSetTaskList(taskList, taskList.getOID());
				this.taskList.setJob(this);
			}
		}
	}
	
	/**
	 * Removes the association with the associated task list.
	 */
	void clearTaskList() {
		doSetTaskList(null, null);
	}
	
	/**
	 * Sets the task list and its ID for this schedule event and updates it in storage.
	 * Clears the job reference in the previously associated task list.
	 * @param taskList Task list to be set.
	 * @param taskListId Task list ID to be set.
	 */
	private void doSetTaskList(TaskList taskList, UUID taskListId) {
		// The old task list loses its back reference before the new one is set, so no task list is
		// left pointing at this job.
		if (this.taskList != null) {
			this.taskList.clearJob();
		}
		this.taskList = taskList;
		this.taskListId = taskListId;
		updateInStorage();
	}
	
	/**
	 * Returns <code>true</code> if this job uses a metaset for
	 * execution, <code>false</code> otherwise.
	 * @return <code>true</code> if this job uses a metaset for execution, <code>false</code> otherwise.
	 */
	@Override
	public boolean hasExecutionMetaset() {
		return executionMetaset != null;
	}

	/**
	 * Returns the metaset used for task list execution.
	 * @return The metaset used for task list execution.
	 */
	@Override
	public Metaset getExecutionMetaset() {
		return scheduler.doCopy(executionMetaset);
	}
	
	/**
	 * Sets the metaset used for task list execution.
	 * @param metaset Metaset to be used for task list execution.
	 * @throws SchedulerException If the metaset is not set for the associated task list or
	 *     if the metaset does not match the metaset associated to the task list.
	 */
	@Override
	public synchronized void setExecutionMetaset(Metaset metaset) throws SchedulerException {
		checkDisabled();
		if (metaset == null) {
			this.executionMetaset = null;
		} else {
			checkTaskList();
			checkMetaset(metaset);
			this.executionMetaset = scheduler.doCopy(metaset);
		}
	}
	
	/**
	 * Checks if execution metaset is set and valid.
	 * @param metaset Metaset to be checked.
	 * @throws SchedulerException If the metaset is not set for the associated task list or
	 *     if the metaset does not match the metaset associated to the task list.
	 */
	private void checkMetaset(Metaset metaset) throws SchedulerException {
		UUID taskListMetasetOid = taskList.getMetasetOID();
		if (taskListMetasetOid == null) {
			throw new SchedulerException(6004, "Metaset is not set for associated Task List.");
		}
		if (!metaset.getOID().equals(taskListMetasetOid)) {
			throw new SchedulerException(6007,
					"Execution Metaset does not match the Metaset of associated Task List.");
		}
	}
	
	/**
	 * Checks if this schedule event is not enabled.
	 * Throws an exception if the schedule event is enabled.
	 * @throws SchedulerException If the schedule event is enabled.
	 */
	@Override
	protected void checkDisabled() throws SchedulerException {
		checkNotFinished();
		if (state != JobState.DISABLED) {
			throw new SchedulerException(6116, toLogNameWithPrefix() + " is enabled and cannot be changed.");
		}
	}
	
	/**
	 * Checks if this scheduler event is not finished.
	 * Throws an exception if the schedule event is finished.
	 * @throws SchedulerException If the scheduler event is finished.
	 */
	void checkNotFinished() throws SchedulerException {
		if (state == JobState.FINISHED) {
			throw new SchedulerException(6117, toLogNameWithPrefix() + " is finished and cannot be changed.");
		}
	}
	
	/**
	 * Returns <code>true</code> if this job has a start time
	 * which has not yet passed, <code>false</code> otherwise.
	 * @return <code>true</code> if this job has a start time in the future, <code>false</code> otherwise.
	 */
	boolean isEventAvailable() {
		return startTime != null && !isExpired();
	}

	/**
	 * Schedules the event for execution at a given time.
	 * Returns <code>true</code> on success, <code>false</code> on failure.
	 * @param execTime Execution time for the event.
	 * @return <code>true</code> on success, <code>false</code> on failure.
	 */
	protected boolean doScheduleEvent(Date execTime) {
		// This checks startTime, not execTime. Overriding classes that pass a different execTime
		// still depend on startTime being set and still in the future.
		if (!isEventAvailable()) {
			return false;
		}
		try {
			// The timer name joins the job name with the epoch millis of execTime. For example,
			// job "a" at 1000 ms gives the name "a1000", so each execution time gets its own timer
			// in the group. It runs once (count 1).
			taskTimer = FabricTimerManager.getInstance().createTimer(TIMER_GROUP, getName() + execTime.getTime(),
					new TimerTask(), 1L, 1);
			taskTimer.start(execTime);
		} catch (FabricTimerException e) {
			Trace.logException(this, e, true);
			Trace.logError(this, "Starting " + toLogNameWithPrefix() + " failed.");
			return false;
		}
		return true;
	}
	
	/**
	 * Implements timer task for executing a job.
	 */
	class TimerTask extends AbstractFabricTimerTask {
		/**
		 * Executes the job.
		 */
		@Override
		public void execute(final FabricTimer timer) {
			// The lock on the job orders this check against destroyTimer and
			// afterTaskListExecution. A job disabled before the timer fires has a null taskTimer
			// here, so no thread is started.
			synchronized (AbstractJob.this) {
				if (taskTimer != null) {
					// Run job in a separate thread
					taskThread = FabricThreadManager.getInstance().createThread(
							"FSYS:Scheduler.Executor:Job_" + getName(), "Executes a job.", () -> {
								// The task list runs on its own thread so that a long execution
								// does not hold up the timer thread or the job lock. setNotRunning
								// is reached only when preparation succeeded, because
								// beforeTaskListExecution already called afterTaskListExecution
								// itself on failure.
								if (beforeTaskListExecution()) {
									try {
										boolean success = executeTaskList();
										afterTaskListExecution(success);
									} catch (SchedulerException e) {
										afterTaskListExecution(false);
									}
									taskList.setNotRunning();
								}
							});
					taskThread.start();
				}
			}
		}
	}
			
	/**
	 * Prepares for task list execution. Returns <code>true</code> on success,
	 * <code>false</code> if there was an error and the task list cannot be executed.
	 * @return <code>true</code> on success, <code>false</code> if there was an error and the task list cannot be executed.
	 */
	boolean beforeTaskListExecution() {
		// can be null if the job has been disabled but the thread is not started yet
		if (taskTimer != null) {
			try {
				// If preparation fails, the execution is reported as skipped and the job is still
				// finished through afterTaskListExecution.
				scheduler.prepareExecution(taskList, executionMetaset, getOwner(), ExecutionMode.SCHEDULED, getExecutionTime(), null, false);
				raiseAdvisory(SchedulerAdvisoryType.JOB_EXECUTION_STARTED, true);
			} catch (SchedulerException e) {
				logError(e, "Executing " + toLogNameWithPrefix() + " skipped.");
				raiseAdvisory(SchedulerAdvisoryType.JOB_EXECUTION_SKIPPED, true);
				afterTaskListExecution(false);
				return false;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Executes the task list of this job. 
	 * Returns <code>true</code> if the execution is completed, and <code>false</code> otherwise.
	 * Returns <code>false</code> if the job was disabled and not started.
	 * @return <code>true</code> if the execution is completed, and <code>false</code> otherwise.
	 * @throws SchedulerException If task list execution fails to start.
	 */
	private boolean executeTaskList() throws SchedulerException {
		// A disabled job leaves taskTimer null, which gives false without running the task list.
		return taskTimer != null && taskList.executeDirect(null) == TaskListState.COMPLETED;
	}
	
	/**
	 * Finishes job execution after task list execution is complete.
	 * @param success Flag specifying if job had been successfully executed or not.
	 */
	synchronized void afterTaskListExecution(boolean success) {
		// taskThread acts as the guard that finishes the job only once. destroyTimer nulls it on
		// disable, so a run that was cut short does not turn a disabled job into FINISHED.
		if (taskThread != null) {
			taskTimer = null;
			taskThread = null;
			if (success) {
				raiseAdvisory(SchedulerAdvisoryType.JOB_EXECUTION_COMPLETED, true);
			} else {
				raiseAdvisory(SchedulerAdvisoryType.JOB_EXECUTION_FAILED, true);
			}
			finish();
		}
	}
	
	/**
	 * Finishes the job.
	 */
	void finish() {
		taskList.setScheduled(false);
		this.state = JobState.FINISHED;
		updateInStorage();
		raiseAdvisory(SchedulerAdvisoryType.JOB_FINISHED, false);		
	}
	
	/**
	 * Resumes the execution of the job.
	 */
	void resume() {
		// This runs an interrupted execution again outside the timer. The completion path is the
		// same as for a timer run, so the job ends as FINISHED.
		taskThread = FabricThreadManager.getInstance().createThread(
				"FSYS:Scheduler.Executor:Job_" + getName(), "Resumes a job.", () -> {
					try {
						logInfo("Last Execution was not completed. Trying to resume...");
						boolean success = resumeTaskList();
						afterTaskListExecution(success);
					} catch (SchedulerException e) {
						afterTaskListExecution(false);
					}
					taskList.setNotRunning();
				});
		taskThread.start();
	}
	
	/**
	 * Resumes the execution of the associated task list.
	 */
	private boolean resumeTaskList() throws SchedulerException {
		return taskList.resume() == TaskListState.COMPLETED;
	}

	/**
	 * Returns <code>true</code> if this job is expired, <code>false</code> otherwise.
	 * @return <code>true</code> if this scheduled event is expired, <code>false</code> otherwise.
	 */
	boolean isExpired() {
		return isExpired(startTime);
	}

	/**
	 * Returns <code>true</code> if the given time is before the current time,
	 * <code>false</code> otherwise.
	 * @param time Time to check.
	 * @return <code>true</code> if the given time has already passed.
	 */
	static boolean isExpired(Date time) {
		// This throws a NullPointerException on a null time, so callers must check for null first.
		return time.getTime() < System.currentTimeMillis();
	}
	
	/**
	 * Returns <code>true</code> if this job scheduled time is the same as the input one,
	 * <code>false</code> otherwise.
	 * @param execTime Execution time to check if it matches.
	 * @return <code>true</code> if this job scheduled time is the same as the input one, <code>false</code> otherwise.
	 */
	synchronized boolean matches(Date execTime) {
		// startTime must not be null here, or this throws.
		return startTime.equals(execTime);
	}
	
	/**
	 * Returns <code>true</code> if this job scheduled time is in
	 * the time interval of the received time window.
	 * @param window Time window to be checked.
	 * @return <code>true</code> if this job scheduled time is in the time interval of the received time window, <code>false</code> otherwise.
	 */
	synchronized boolean matches(TimeWindow window) {
		return matches(window.getStartTime(), window.getEndTime());
	}
	
	/**
	 * Returns <code>true</code> if this job schedule time is in the interval between the two input dates,
	 * <code>false</code> otherwise. A <code>null</code> bound leaves that side of the interval open.
	 * @param fromTime Beginning time of the interval.
	 * @param toTime End time of the interval.
	 * @return <code>true</code> if this job schedule time is in the interval between the two input dates, <code>false</code> otherwise.
	 */
	boolean matches(Date fromTime, Date toTime) {
		// Both bounds are inclusive: a startTime equal to fromTime or toTime matches.
		return startTime != null && (fromTime == null || !startTime.before(fromTime)) &&
				(toTime == null || !startTime.after(toTime));
	}
	
	
	/**
	 * Raises event of the given event type without task list name, task name and execution information.
	 * @param eventType Type of advisory to be raised.
	 * @param withEmail <code>true</code> to test for email to be raised, <code>false</code> otherwise.
	 */
	protected void raiseAdvisory(SchedulerAdvisoryType eventType, boolean withEmail) {
		SchedulerAdvisory advisory = scheduler.raiseAdvisory(eventType, getName(), null, null, null, null, null, getEventScope());
		if (withEmail) {
			raiseMailEvent(advisory);
		}
	}
	
	/**
	 * Raises event of the given event type with task list name, task name and execution information.
	 * @param eventType Type of advisory to be raised.
	 * @param task Task, or <code>null</code> if task list event.
	 * @param execution Execution information of this job.
	 * @param propertyMap Property map.
	 * @param interval Delay.
	 */
	protected void raiseAdvisory(SchedulerAdvisoryType eventType, Task task, TaskListExecution execution,
			Map<String, Object> propertyMap, Long interval) {
		SchedulerAdvisory advisory = scheduler.raiseAdvisory(eventType, getName(), taskList.getName(),
				task != null ? task.getName() : null, execution, propertyMap, interval, getEventScope());
		raiseMailEvent(advisory);
	}
	
	/**
	 * Raises an error event with parameters.
	 * @param error Error.
	 * @param task Task, or <code>null</code> if task list event.
	 * @param execution Execution information of this job.
	 */
	protected void raiseException(Throwable error, Task task, TaskListExecution execution) {
		SchedulerAdvisory advisory = scheduler.raiseException(error, getName(), taskList.getName(),
				task != null ? task.getName() : null, execution, getEventScope());
		raiseMailEvent(advisory);
	}
	
	/**
	 * Raises a mail event for the given advisory, if the job notify level
	 * is compatible with the advisory event type.
	 * @param advisory Advisory event for which to raise a mail event.
	 */
	private void raiseMailEvent(SchedulerAdvisory advisory) {
		if (notify && matchNotifyLevel(advisory.getType())) {
			scheduler.raiseMailEvent(to, subject, body, advisory, getEventScope());
		}
	}
	
	/**
	 * Returns <code>true</code> if the advisory event type can be
	 * email notified, i.e. if it is compatible with the job
	 * notify level, <code>false</code> otherwise.
	 * @param type Advisory event type.
	 * @return <code>true</code> if the advisory event type can be email notified, <code>false</code> otherwise.
	 */
	private boolean matchNotifyLevel(SchedulerAdvisoryType type) {
		// This depends on the order of the SchedulerAdvisoryType constants. Each level lets
		// through every type up to and including its last constant: JOB includes only job
		// advisories, TASKLIST adds task list advisories, and TASK adds task advisories.
		// Reordering that enum changes which mails are sent.
		switch (level) {
		case JOB:
			return type.ordinal() <= SchedulerAdvisoryType.JOB_EXECUTION_SKIPPED.ordinal();
		case TASKLIST:
			return type.ordinal() <= SchedulerAdvisoryType.TASKLIST_FAILED.ordinal();
		case TASK:
			return type.ordinal() <= SchedulerAdvisoryType.TASK_UNDO_DELAY_COMPLETED.ordinal();
		default:
			throw  new RuntimeException("Invalid NotifyLevel!");
		}
	}

	/**
	 * Returns the event scope. 
	 * @return The event scope.
	 */
	private EventScope getEventScope() {
		return taskList.getEventScope();
	}
	
	/**
	 * Updates the object in metadata storage.
	 */
	@Override
	protected void doUpdateInStorage() {
		scheduler.doUpdate(this);
	}
	
	/**
	 * Returns a detailed string representation of this schedule event.
	 * @return A string representation of this schedule event.
	 */
	@Override
	public String toString() {
		return getName() + "(" +
			   super.toString() +
			   "type=" + getType() +
			   ", state=" + getState() +
			   (taskList != null ? ", task list(" + taskList.getOID() + "))" : ")");
	}

	/**
	 * Returns the name of this job enclosed in square brackets, prefixed by "Job ", for logging.
	 * @return Name of this job enclosed in square brackets, prefixed by "Job ".
	 */
	@Override
	String toLogNameWithPrefix() {
		return toLogNameWithPrefix(getName());
	}
	
	/**
	 * Returns the given name enclosed in square brackets, prefixed by
	 * "Job ".
	 * @param name Name to be prefixed and formatted.
	 * @return The given name enclosed in square brackets, prefixed by "Job "
	 */
	static String toLogNameWithPrefix(String name) {
		return "Job " + AbstractJob.toLogName(name);
	}
}
