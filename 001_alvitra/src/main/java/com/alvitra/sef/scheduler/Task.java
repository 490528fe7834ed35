package com.alvitra.sef.scheduler;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * The <tt>Task</tt> class represents an abstract task in Scheduler application.
 * The task provides logic of some activity and other characteristics such as name,
 * owner, weight, expiration etc.
 * <p>
 * Task names must be unique within the Scheduler application. Tasks belong to task lists.
 * A task can be a part of one and only one task list but a task list can refer to many
 * tasks.
 * <p>
 * In general, tasks are executed, as defined in task lists, in order
 * within the specific Scheduler, depending on the specific components
 * (task notification listeners) running within the node. Therefore, tasks
 * do not assume which node and when they are executed.
 * Both task list and independent tasks can be executed.
 * <p>
 * All tasks, like any other Scheduler object, have <tt>owner</tt> and optional
 * <tt>tenant</tt> properties. The owner is usually a user of internal or external
 * authentication (it is <tt>username</tt> of a Scheduler user, for which an <tt>User</tt>
 * object with this property exists) or an <i>ad hoc</i> component.
 * The tenant refers to an object with configuration and operating parameters for this
 * group of users and, in turn, for all task objects created by users of this tenant and
 * task executions corresponding to these objects.
 * The tenant property is defined in the production installation type only and can be
 * undefined if a Scheduler user is not a tenant or is not included in any tenant.
 * <h4>Notification</h4>
 * The task has <tt>notify</tt> property allowing to send an event from this task.
 * The event refers to a notification object and is sent through it.
 * <h4>Event Task</h4>
 * Tasks generally belong to a task list (an event source) that sends events of
 * scheduling objects (creation, update, insert, delete, enabling, disabling, execution, etc.).
 * In this case, tasks self are event producers (sources).
 * A task can also be associated with a single event and thus becomes an event
 * consumer ("event task").
 * This means that this task will be executed only when its event is sent/received.
 * In this case, the task can be used out of its task list.
 * However, if an event task has or is included into a task list, all tasks of
 * this list will be executed after this event task.
 * <p>
 * In general, the task window defines the window for a task and its completion, that is,
 * a time period from the start of its execution (possible event for an event task)
 * during which this task must be executed and completed.
 * The time period is defined by a pair of a value and a time unit.
 * A missed (or undefined) task window means that no window is defined.
 * If a task window is defined for an event task, it means <i>event handling window</i>.
 * <h4>Task Completion</h4>
 * A task completion is a signal sent by a component (usually of "com.alvitra.common.task" class)
 * that indicates if this task was executed and successfully completed and
 * consists of a completion state and possibly some facet values. A task completion
 * state can have the same values as execution status shown below, yet often it means
 * that the task was successfully executed when its execution has the "completed" status.
 * The <i>task completion</i> by definition means that the task has returned values
 * of its facets.
 * If the task is not marked as "autocompleted", its completion must be explicitly signaled
 * and includes an exit state (and facet values if any).
 * A completion of an "autocompleted" task isn't signaled explicitly and is assumed to be
 * of some state depending on the task execution status. "Autocompleted" tasks are:
 * <ul>
 * <li>Action tasks (unless otherwise explicitly specified).</li>
 * <li>Atomic newly created tasks after their executions completed with status "Completed"
 * 	and any facets or "Failed" without facets.</li>
 * <li>Task list tasks that are executed in order</li>
 * </ul>
 * <p>
 * "Non-autocompleted" tasks are:
 * <ul>
 * <li>Atomic pre-existing tasks that include facets.</li>
 * <li>Atomic newly created tasks that are explicitly configured as
 *	"not autocompleted".</li>
 * <li>All task list tasks that are executed in parallel.</li>
 * </ul>
 * <h4>Execution status</h4>
 * During the execution phase, tasks pass through a series of the following
 * (execution) states and may have one of the following exit states.<br>
 * Note that an exit state of an "autocompleted" (<em>non-root</em>)
 * task with facets depends on the state of its first-level child.
 * If this task is not executed or is expired, this intermediate state becomes its
 * exit state. Otherwise, an exit state is "waiting_completion".<p>
 * <table>
 * <tr><th>Task state</th><th>Description</th><th>Transitions</th></tr>
 * <tr><td><strong>idle</strong></td>
 * 	<td>Not executed and not in a task list</td><td></td>
 * </tr>
 * <tr><td valign="top"><strong>pending</strong></td>
 * 	<td>Started and waiting for its turn (sequential) or its <i>task window</i> (parallel)</td>
 * 	<td>-&gt; <em>running</em></td>
 * </tr>
 * <tr><td><strong>running</strong></td><td>Execution started</td><td>
 * 	&lt;- <em>pending</em><br>
 * 	-&gt; <em>ack_waiting</em><br>
 * 	-&gt; <em>execution_completed</em><br>
 * 	-&gt; <em>execution_expired</em><br>
 * 	-&gt; <em>exception</em>
 * 	</td>
 * </tr>
 * <tr><td><strong>ack_waiting</strong></td><td>Waiting for <em>acknowledge</em> event from
 * 	<strong>running</strong></td><td>-&gt; <em>running</em>
 * </td>
 * </tr>
 * <tr><td><strong>execution_completed</strong></td><td>Execution completed</td><td>&lt;- <em>running</em></td>
 * </tr>
 * <tr><td><strong>conditional</strong></td><td>The condition expression for this task was
 * 	still unresolved upon completion of task list. The task will be executed later upon event containing
 * 	the resolution of this condition. In case of rejection, the task will be considered skipped without
 *	execution and will be marked as executed (status <strong>completed</strong>, exit status <strong>skipped</strong>).</td>
 * </tr>
 * <tr><td><strong>execution_expired</strong></td>
 * 	<td>(<em>Final</em>)<br>
 * 	Execution in a transacted task list failed because some previous task failed.<br>
 * 	This task was never executed.</td><td></td>
 * </tr>
 * <tr><td><strong>skipped</strong></td>
 * 	<td>(<em>Final</em>)<br>
 * 	Task is never executed<br>
 * 	This status appear in non-transacted State only<br>
 *	Exit status is <strong>skipped</strong></td>
 * 	<td></td>
 * </tr>
 * <tr><td><strong>exception</strong></td>
 * 	<td>(<em>Final</em>)<br>An internal error occurred during startup or execution</td>
 * 	<td></td>
 * </tr>
 * <tr><td><strong>execution_interrupted</strong></td>
 * 	<td>(<em>Final</em>)<br>Task was interrupted in the running state<br>
 *	Exit status is the same as before interruption or <strong>incomplete_interrupted</strong>
 * 	otherwise</td>
 * 	<td></td>
 * </tr>
 * <tr><td><strong>waiting_completion</strong></td><td>"Autocompleted" task with facets waiting for completion<br>
 * 	Exit status is the same as at completion</td><td> -&gt;
 * 	<em>expired/comfailed/comcompleted</em>
 *	</td>
 * </tr>
 * <tr><td><strong>expired_incomplete</strong></td><td>(<em>Final</em>)<br>
 * 	Task was incompletely completed due to expiration<br>
 * 	Exit status is the same</td><td></td>
 * </tr>
 * <tr><td><strong>incomplete_interrupted</strong></td><td>(<em>Final</em>)<br>
 * 	Task was incompletely completed due to interruption or <em>interrupted</em></td><td></td>
 * </tr>
 * <tr><td><strong>failed</strong></td><td>(<em>Final</em>)<br>
 * 	Task was completed incompletely due an execution failure (by an internal error
 * 	or decision of the task based on facets)<br>
 * 	Exit status is <strong>failed</strong></td><td></td>
 * </tr>
 * <tr><td><strong>completed</strong></td><td>(<em>Final</em>)<br>
 * 	Task was completed completely<br>
 * 	Exit status is <strong>completed</strong></td><td></td>
 * </tr>
 * </table>
 * <p>
 * <b>Note</b> that when resuming a task whose state is <tt>pending</tt>, <tt>running</tt>,
 * <tt>waiting_ack</tt>, <tt>execution_completed</tt>, <tt>conditional</tt> or <tt>waiting_completion</tt>,
 * if the corresponding task list is sequential and there are other tasks in this task list,
 * their execution will be blocked.
 * <p>
 * Also, a task can work with events, both sending those to complete its execution of
 * receiving some <i>control</i> events sent by other task components. Therefore,
 * a task possibly has some related scheduler event objects. The task list as well
 * can wait for receiving events sent by its tasks and run based on them.
 * @see TaskList
 */
public interface Task extends ExecutableObject {
	/**
	 * The start task name indicating intermediate event between event received
	 * and task starts to be executed.
	 */
	public static final String START_TASK_NAME = "Start";
	/**
	 * The start task UUID.
	 */
	public static final UUID START_TASK_OID = new UUID(0L, 0L);

    /**
     * Creates a full name of the task from task list and own names
     * @param listName The task list name
     * @param taskName The task name
     * @return The full name
     */
    public static String getFullName(String listName, String taskName) {
        // Concatenates both parts without checks, so a null list name yields "null.Start" style
        // text; e.g. list "Daily" and task "Load" give "Daily.Load".
        return listName + '.' + taskName;
    }

	/**
	 * Gets an owner of this object, that is a user who created it.
	 * @return A username of this object.
	 */
	@Override
	public String getOwner();

	/**
	 * Gets a type of this task.
	 * @return A task type.
	 */
	public TaskType getType();

	/**
	 * Gets the task list to which this task belongs, if any.
	 * @return A task list object or <i>null</i> value for free tasks without
	 *	task list.
	 */
	public TaskList getTaskList();

	/**
	 * Gets a OID of the task after which this task must be executed.
	 * This method is used to retain a sequence of tasks when serializing the task list.
	 * @return The <i>afterTask</i> UUID.
	 */
	public UUID getAfterTaskOID();

	/**
	 * Gets name of the task after which this task should be executed, if exists.
	 * @return The <i>afterTask</i> name or <i>null</i> value for the first task
	 *	in a sequence.
	 */
	public String getAfterTaskName();

	/**
	 * Sets name of the task after which this task should be executed, if exists.
	 * An incorrect value will cause an exception.
	 * @param afterTaskName The <i>afterTask</i> name or <i>null</i> value to
	 *	make this task first in the list.
	 * @exception SchedulerException The <tt>afterTask</tt> name is illegal.
	 */
	public void setAfterTask(String afterTaskName) throws SchedulerException;

	/**
	 * Gets the task which precedes this task. If this task is first in the
	 * sequence, or it is not sequential, the method will return <tt>null</tt>
	 * value.
	 * @return Returns the previous task or <tt>null</tt> value.
	 */
	public Task getPrecedent();

	/**
	 * Gets the task which follows this task. If this task is last in the
	 * sequence, or it is not sequential, the method will return <tt>null</tt>
	 * value.
	 * @return Returns the next task or <tt>null</tt> value.
	 */
	public Task getConsequent();

	/**
	 * Gets a specification of rules to start and continue execution of
	 * the task depending on events. The specification is required
	 * if two or more events are required for a single task and this task can start,
	 * complete, resume etc. when any or all of them are occured.
	 * Also, the event sequence may be required either in order or not, and
	 * a common expiration time is applied.
	 * <p>
	 * <b>Notes:</b>
	 * <ul>
	 * <li>If a task is executed when an event occurs (or no other events are required),
	 * there is no need to use a ruleset.</li>
	 * <li>If there is a single event only for a task without a ruleset,
	 * the start rule is from this event and end rule is from completion of the
	 * scheduler event for this task.</li>
	 * <li>There is no resumption rules for the ruleset</li>
	 * <li>If a task is included into a task list, its wait rule is an
	 * implicit <em>and</em> between its events and completion of ruleset of all
	 * interdependent tasks and, in a sequential task list, all predecent
	 * tasks</li>
	 * </ul>
	 * @return A ruleset . If it is not defined, a null value is returned.
	 */
	public RuleSet getRuleSet();

	/**
	 * Gets the window for this task and its completion, that is the time period
	 * from the start of its execution (possible event for an event task) during which
	 * this task must be executed and completed.
	 * If a task window is defined for an event task, it means <i>event handling window</i>.
	 * A task window unit defines whether this value should be treated in seconds,
	 * minutes, hours etc.
	 * A missed (or undefined) task event handling window means that no window is defined.
	 * @return The task window or <tt>null</tt> value if it is not defined.
	 */
	public Long getTaskWindow();

    /**
     * Sets the task window for this task, that is the time period
     * from the start of its execution (possible event for an event task) during which
     * this task must be executed and completed.
     * If a task window is defined for an event task, it means <i>event handling window</i>.
     * @param taskWindow The task window value.
     * @see #getTaskWindow()
     */
    @Override
    public void setTaskWindow(long taskWindow);

	/**
	 * Gets a time unit of this task window. If no task window is set, it returns NANOSECONDS.
	 * @return The unit of the task window.
	 */
	public TimeUnit getTaskWindowUnit();

    /**
     * Sets a time unit of this event expiration time window (otherwise, NANOSECONDS is used).
     * This value does not have any effect if no task window for this task is set.
     * @param taskWindowUnit The window size unit or null value for NANOSECONDS.
     * @exception SchedulerException The time unit is illegal.
     * @see #setTaskWindow(long)
     */
    @Override
    public void setTaskWindowUnit(TimeUnit taskWindowUnit) throws SchedulerException;

	/**
	 * Checks if task execution resumption is enabled for the specified state
	 */
	public boolean isResumptionEnabledOn(TaskState state);

	/**
	 * Checks if task execution resumption is enabled on any its state
	 */
	public boolean isResumptionEnabledTotally();

	/**
	 * Lists all states for which resumption is enabled
	 */
	public List<TaskState> listResumptionStates();

	/**
	 * Enables automatic task execution resumption from the specified state. By default,
	 * it is disabled.
	 * @param state The state from which a task is resumed.
	 * @exception SchedulerException Task execution resumption is included in
	 * 	a transacted task list or no any real task is defined.
	 */
	@Override
	public void enableResumptionOn(TaskState state) throws SchedulerException;

	/**
	 * Enables completely automatic task execution resumption
	 * @exception SchedulerException Task execution resumption is included in
	 * 	a transacted task list or no any real task is defined.
	 */
	@Override
	public void enableResumptionTotally() throws SchedulerException;

	/**
	 * Reverses enableResumptionOn for the given state; any exception conditions are left to the
	 * implementation.
	 */
	@Override
	public void disableResumptionOn(TaskState state) throws SchedulerException;
	/**
	 * Reverses enableResumptionTotally, turning off resumption from every state.
	 */
	@Override
	public void disableResumptionTotally() throws SchedulerException;

	/**
	 * Gets a (user-defined) weight of the task, a value between 0 and 1.0 characterizing
	 * an importance of this task. The weight is used to measure a task list progress
	 * as the sum of its completed or started task weights (when the autocompletion is
	 * disabled).
	 * @return The task weight.
	 */
	public double getWeight();

	/**
	 * Sets a weight for this task, a value between 0 and 1.0 characterizing
	 * an importance of this task. The weight is used to measure a task list progress
	 * as the sum of its completed or started task weights (when the autocompletion is
	 * disabled).
	 * @param weight The task weight.
	 * @exception SchedulerException The weight value is beyond the above limits.
	 */
	public void setWeight(byte weight) throws SchedulerException;

	/**
	 * Gets a status of the task "autocompletion", i.e. whether completion
	 * of this task will be signaled by some external component.
	 * If the task is "autocompleted", this means that a completion is assumed
	 * indicating that the task has been executed without facets at least.
	 * Otherwise, the Scheduler listens for the completion notification sent by
	 * a calling component and overrides the "expired" state to "expired_incomplete."
	 * @return A status of the task autocompletion.
	 */
	public boolean isAutoComplete();
	/**
	 * The current task state; the state table in the interface comment lists the possible values
	 * and their transitions.
	 */
	public TaskState getState();
	/**
	 * The runtime record of the most recent execution of this task, holding its state, times and
	 * error data.
	 */
	public TaskExecution getExecution();

	/**
	 * Identifiers of the events this task is associated with, as used by event tasks and rulesets.
	 */
	public List<String> listEventIds();

	/**
	 * Gets a task created for exception handling of this task.
	 * @return An exception task object or <tt>null</tt> value for
	 *	undefined exception task.
	 */
	public ExceptionTask getExceptionTask();
	/**
	 * Gets the last exception occurred during the most recent task execution
	 * @return Returns the exception thrown or null value if not applicable
	 */
	public Throwable getLastException();
	/**
	 * Position of this task in its task list sequence.
	 */
	public int getOrder();

	/**
	 * Undoes this task.
	 * @exception SchedulerException The task cannot be undone from its current state or
	 * 	 this task has reached its undo limit.
	 */
	public void undo() throws SchedulerException;

	/**
	 * Undoes this task with the specified delay after the undo operation has been started.
	 * The delay does not guarantee the minimum time interval of this task between two
	 * consecutive executions.
	 * @param undoDelay The undo delay (in seconds).
	 * @exception SchedulerException The task cannot be undone from its current state,
	 *    the undo limit has been reached or an undo delay value is illegal.
	 */
	public void undo(long undoDelay) throws SchedulerException;
}
