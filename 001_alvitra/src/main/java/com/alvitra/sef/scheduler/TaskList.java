/*
 * Keeps a named set of regular tasks, per-task exception tasks and at most one list-level
 * exception task, links them into a chain from the Start task through after-task ids and rule
 * sets, and runs that chain. Enabling validates the tasks and builds an ExecNode tree plus a
 * skipped-task list, which createExecutionInstance turns into a TaskListExecution; any structural
 * edit drops the cached tree. An ordered list runs by walking the tree recursively, with delays
 * between tasks and rule-set branching, while an unordered list loops on completion events until
 * no pending task is left. Both paths share transient run state (execution, time window,
 * completion receiver, interrupt flags), which completeExecution or interruptExecution clears
 * afterwards. calculateEndTime must run before any waiting so that the window and remaining time
 * are set.
 */
package com.alvitra.sef.scheduler;

import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.lib.numalloc.LongNumberAllocatorSimple;
import com.alvitra.lib.utils.Pair;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.runtime.mf.operation.scheduler.tasklist.DescribeTaskListOperation;
import com.alvitra.sdo.NamedObject;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.EventReceiver;
import com.alvitra.sef.dispatcher.DataspaceAccessorProviderForTaskList;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.utils.Utils;
import com.alvitra.slex.lang.AbstractDSLOperation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

/**
 * TaskList object represents a sequence of Tasks.
 */
public class TaskList extends AbstractExecutableObject implements ExecutableObject {

    /**
     * Prefix of the reserved tag put on a list copied from a model. getBaseModel strips everything
     * up to the first '@', so "model@Orders" yields "Orders".
     */
    public static final String MODEL_TAG = "model@";
    /**
     * Prefix of the reserved tag checked by isImportedFromModel. A non-model list carrying it
     * cannot be disabled. "modelImport@X" does not start with "model@", so each reserved tag
     * matches only one of the two prefixes.
     */
    public static final String MODEL_IMPORT_TAG = "modelImport@";

    /**
     * setRetentionInterval stores every negative value as -1. The value is scaled by
     * retentionIntervalUnit and passed to scheduler.addExecution for each new execution.
     */
    private Long retentionInterval = -1L;
    private TimeUnit retentionIntervalUnit = TimeUnit.SECONDS;
    /**
     * Pause applied before every task except the first in ordered execution. sleep multiplies it
     * by 1000, so 3 waits up to 3000 ms, and setTaskDelay rejects negatives.
     */
    private long taskDelay = 0;
    /**
     * setEventScope accepts only OBSERVABLE or GLOBAL. The scope goes with every advisory and
     * exception raised through the scheduler rather than a job.
     */
    private EventScope eventScope = EventScope.GLOBAL;
    /**
     * Persisted link to the associated Metaset. The transient metaset object beside it is resolved
     * from this id in checkOnLoad and is set together with it in setMetaset.
     */
    private UUID metasetId;

    transient Metaset metaset;

    /**
     * Regular tasks in insertion order. Execution order comes from their after-task links and rule
     * sets, not from list position.
     */
    private List<AbstractTask> tasks = new ArrayList<>();
    /**
     * Per-task exception handlers; initTask requires each one's name to match an existing regular
     * task, which becomes its trigger.
     */
    private List<AbstractTask> exceptionTasks = new ArrayList<>();
    /**
     * List-level exception handler. checkTaskName allows at most one, and
     * getExceptionTaskForExecution falls back to it when a task has no handler of its own.
     */
    private AbstractTask exceptionTask;

    private Boolean model = false;
    private Boolean unordered = false;
    private Boolean transacted = false;
    /**
     * Window for a whole execution, in taskListWindowUnit. Values of zero or below give an
     * infinite window (see getTaskListWindowMsec and isInfiniteTaskListWindow).
     */
    private Long taskListWindow = -1L;
    private TimeUnit taskListWindowUnit = TimeUnit.SECONDS;

    /**
     * Volatile so the state is visible across threads. It moves DISABLED -> ENABLED on enable, to
     * RUNNING or TASK_RUNNING while executing, and back through setNotRunning.
     */
    private volatile TaskListState state = TaskListState.DISABLED;

    /**
     * Job that schedules this list, if any. When it is set and the execution is SCHEDULED,
     * advisories and exceptions go through it instead of the scheduler.
     */
    transient AbstractJob job;
    transient boolean isScheduled;
    /**
     * User passed to scheduler calls such as update and getTaskList. Constructors and init set it
     * to the owner or author.
     */
    transient String currentUser;

    /**
     * Tree built by doEnable and set to null by every structural edit. getExecNode rebuilds it on
     * demand without storing it.
     */
    transient ExecNode execNode;
    /**
     * Tasks not in the root node's pendingTasks. createExecutionInstance registers them as
     * SKIPPED.
     */
    transient List<AbstractTask> skippedTasks;

    /**
     * Per-run state. It is created in doCreateExecutionInstance or restored in resume, and cleared
     * in completeExecution.
     */
    transient TaskListExecution execution;
    transient Metaset executionMetaset;
    /**
     * Task whose executor is running at the moment, set only inside executeTask, so that stop can
     * forward the stop request to it.
     */
    transient AbstractTask executedTask;

    transient Throwable lastException;

    /**
     * Set by stop and checked between tasks and on each loop of unordered waiting. The
     * synchronized accessors below read and write it.
     */
    transient volatile boolean isInterrupted;
    /**
     * True only while sleep is waiting, so wakeUp interrupts the thread only during a delay.
     */
    transient volatile boolean isSleeping;
    /**
     * Set when the until time is already past. It makes isTimeExpired true at once, even with an
     * infinite window.
     */
    transient volatile boolean expiresImmediately;

    /**
     * Created only for manually completed lists in initCompletionEventReceiver, and closed by stop
     * or at the end of execution.
     */
    transient EventReceiver completionEventReceiver;
    /**
     * Last event received. doProcessCompletionEvent reads it, and completeExecution clears it.
     */
    transient SchedulerCompletionEvent completionEvent;

    /**
     * Window length in ms for the current run. Zero or less means infinite, and it is set by
     * calculateEndTime.
     */
    transient long taskListWindowMsec;
    /**
     * Time left until endTimeMsec, refreshed by isTimeExpired. It is -1 when the window is
     * infinite and nothing forces expiry.
     */
    transient long remainingTimeMsec;
    
    /**
     * Source of numbers for generated names like "Task" + n. It is created in init and cloned by
     * the copy constructor.
     */
    transient LongNumberAllocatorSimple taskNamesAllocator;

    /**
     * Per-execution accessor provider, built with the transacted flag. doExecute commits or rolls
     * it back at the end.
     */
    transient DataspaceAccessorProviderForTaskList dataspaceAccessorProvider;

    /**
     * A supplier that may throw SchedulerException. insertTask uses it to run the add only after
     * it has resolved the link targets.
     */
    private interface TaskAdder<T> {
        T get() throws SchedulerException;
    }

    // Constructors

    TaskList(String name, String author) {
        // The author also becomes the current user for scheduler calls made through this object.
        super(name, author);
        setCurrentUser(author);
    }

    /**
     * Copies a list under a new name for a new owner. Task copies are made first, and links are
     * rewritten afterwards, so every old-to-new id in taskIdMap already exists when copyTaskLinks
     * runs.
     */
    TaskList(String name, TaskList sourceList, boolean asModel, String owner) {
        super(name, sourceList, owner);
        setCurrentUser(owner);

        Map<UUID,UUID> taskIdMap = new HashMap<>();
        copyFields(
                sourceList,
                taskCopier(tasks, owner, taskIdMap),
                taskCopier(exceptionTasks, owner, taskIdMap)
        );
        copyTaskLinks(sourceList, tasks, taskIdMap);
        copyTaskLinks(sourceList, exceptionTasks, taskIdMap);
        // copyFields has copied model=true from the source. A non-model copy of a model instead
        // gets the reserved tag naming the source, e.g. "model@Orders", and the flag is cleared.
        if (sourceList.isModel() && !asModel) {
            doAddTag(MODEL_TAG+sourceList.getName());
            doSetModel(false);
        }
        // A copy always starts disabled, whatever the source state.
        state = TaskListState.DISABLED;
    }

    /**
     * Returns a consumer that appends each copy to the given target list; copyTasks clears that
     * list before any copy is added.
     */
    private Consumer<AbstractTask> taskCopier(
            List<AbstractTask> tasks,
            String owner,
            Map<UUID, UUID> taskIdMap
    ) {
        return  task -> tasks.add(task.copy(owner, taskIdMap));
    }

    /**
     * Each copied task updates its own links with the shared id map. This must run after both task
     * lists are filled.
     */
    private void copyTaskLinks(TaskList sourceList, List<AbstractTask> tasks, Map<UUID, UUID> taskIdMap) {
        tasks.forEach(task -> task.copyLinks(sourceList, taskIdMap));
    }

    /**
     * Copy used by clone. Configuration and tasks are copied through copyFields, but the runtime
     * fields are assigned by reference, so this object shares execution, tree and receiver with
     * other; only the name allocator is cloned.
     */
    TaskList(TaskList other, String currentUser) {
        super(other);
        setCurrentUser(currentUser);

        copyFields(
                other,
                taskCopier(tasks),
                taskCopier(exceptionTasks)
        );

        state = other.state;
        job = other.job;
        isScheduled = other.isScheduled;
        execNode = other.execNode;
        skippedTasks = other.skippedTasks;
        execution = other.execution;
        executionMetaset = other.executionMetaset;
        executedTask = other.executedTask;
        lastException = other.lastException;
        isInterrupted = other.isInterrupted;
        isSleeping = other.isSleeping;
        expiresImmediately = other.expiresImmediately;
        taskListWindowMsec = other.taskListWindowMsec;
        remainingTimeMsec = other.remainingTimeMsec;
        completionEventReceiver = other.completionEventReceiver;
        completionEvent = other.completionEvent;
        taskNamesAllocator = other.taskNamesAllocator != null ? other.taskNamesAllocator.clone() : null;
        dataspaceAccessorProvider = other.dataspaceAccessorProvider;
    }

    /**
     * Task names of other are checked for duplicates before copyFields replaces this list's tasks,
     * so a duplicate throws before the task lists are touched.
     */
    protected void update(TaskList other) throws SchedulerException {
        super.update(other);
        checkTaskNamesUniqueness(other.tasks);
        copyFields(
                other,
                taskCopier(tasks),
                taskCopier(exceptionTasks)
        );
    }

    /**
     * Throws 6146 on the first repeated name; for names [A, B, A] it fails on the third entry.
     */
    private void checkTaskNamesUniqueness(List<AbstractTask> tasks) throws SchedulerException {
        Set<String> names = new HashSet<>();
        for (AbstractTask task : tasks) {
            if (names.contains(task.getName())) {
                throw new SchedulerException(6146, "Task " + toLogName(task) + " already exists.");
            }
            names.add(task.getName());
        }
    }

    /**
     * Copies configuration by value and the metaset by reference. It clears and refills both task
     * lists through the given copiers and copies the list-level exception task without the id map.
     */
    private void copyFields(
            TaskList other,
            Consumer<AbstractTask> taskCopier,
            Consumer<AbstractTask> exceptionTaskCopier
    ) {
        retentionInterval = other.retentionInterval;
        retentionIntervalUnit = other.retentionIntervalUnit;
        taskDelay = other.taskDelay;
        metasetId = other.metasetId;
        metaset = other.metaset;
        eventScope = other.eventScope;
        model = other.model;
        unordered = other.unordered;
        transacted = other.transacted;
        taskListWindow = other.taskListWindow;
        taskListWindowUnit = other.taskListWindowUnit;

        copyTasks(tasks, other.tasks, taskCopier);
        copyTasks(exceptionTasks, other.exceptionTasks, exceptionTaskCopier);
        exceptionTask = other.exceptionTask != null ? other.exceptionTask.copy() : null;

        // Re-initialises every copied task against this list so no copy stays bound to the source
        // list.
        initTasks();
    }

    private Consumer<AbstractTask> taskCopier(List<AbstractTask> tasks) {
        return task -> tasks.add(task.copy());
    }

    /**
     * A null source list is treated as empty, leaving the target cleared.
     */
    private void copyTasks(List<AbstractTask> tasks, List<AbstractTask> otherTasks, Consumer<AbstractTask> taskCopier) {
        tasks.clear();
        CollectionUtils.emptyIfNull(otherTasks).forEach(taskCopier);
    }

    /**
     * Runs after the superclass has attached the scheduler. Tasks are bound to this list, a fresh
     * name allocator is created, and the owner becomes the current user.
     */
    @Override
    protected void init(SchedulerImpl scheduler) {
        super.init(scheduler);

        initTasks();
        taskNamesAllocator = new LongNumberAllocatorSimple();
        setCurrentUser(getOwner());
    }

    /**
     * Binds regular tasks, per-task exception tasks and the list-level exception task to this
     * list.
     */
    private void initTasks() {
        tasks.forEach(task -> task.init(this));
        exceptionTasks.forEach(task -> task.init(this));
        if (exceptionTask != null) {
            exceptionTask.init(this);
        }
    }

    /**
     * Resolves the metaset object from the persisted id, then applies format upgrades. It returns
     * true if the superclass reported a change or an old format was given.
     */
    @Override
    protected boolean checkOnLoad(OldFormatVersion oldFormatVersion) throws SchedulerException {
        boolean result = super.checkOnLoad(oldFormatVersion);
        if (metasetId != null) {
            metaset = scheduler.getMetaset(metasetId);
        }
        result |= doCheckOnLoad(oldFormatVersion);
        return result;
    }

    /**
     * Upgrades are cumulative: an older format applies every later step too, so FORMAT_2023_1 runs
     * the 2023_1, 2023_2 and 2024_1 steps. A null format skips all of them and returns false.
     */
    private boolean doCheckOnLoad(OldFormatVersion oldFormatVersion) throws SchedulerException {
        // tweaks for old saved state
        if (oldFormatVersion != null) {
            if (oldFormatVersion == OldFormatVersion.FORMAT_2022) { // older format
                initForOldFormat2022();
                initForOldFormat2023_1();
                initForOldFormat2023_2();
                initForOldFormat2024_1();
            } else if (oldFormatVersion == OldFormatVersion.FORMAT_2023_1) {
                initForOldFormat2023_1();
                initForOldFormat2023_2();
                initForOldFormat2024_1();
            } else if (oldFormatVersion == OldFormatVersion.FORMAT_2023_2) {
                initForOldFormat2023_2();
                initForOldFormat2024_1();
            } else if (oldFormatVersion == OldFormatVersion.FORMAT_2024_1) {
                initForOldFormat2024_1();
            }
        }
        // Task-level load checks run for every format, including current data.
        doCheckTasksOnLoad(tasks, oldFormatVersion);
        doCheckTasksOnLoad(exceptionTasks, oldFormatVersion);
        if (existsExceptionTask()) {
            exceptionTask.checkOnLoad(oldFormatVersion);
        }

        return oldFormatVersion != null;
    }

    // Links the tasks one after another in list order
    private void initForOldFormat2022() {
        // For tasks [A, B, C]: A follows Start, B follows A and C follows B.
        UUID afterTaskOID = Task.START_TASK_OID;
        for (AbstractTask task : tasks) {
            task.setAfterTaskId(afterTaskOID);
            afterTaskOID = task.getOID();
        }
    }

    // Defaults for event scope and exception tasks
    private void initForOldFormat2023_1() {
        // Any exception tasks read from the stored data are replaced by an empty list.
        eventScope = EventScope.GLOBAL;
        exceptionTasks = new ArrayList<>();
    }

    // Defaults for model, unordered mode and Task List window
    private void initForOldFormat2023_2() {
        model = false;
        unordered = false;
        taskListWindow = -1L;
        taskListWindowUnit = TimeUnit.SECONDS;
    }

    // Default for transacted mode
    private void initForOldFormat2024_1() {
        transacted = false;
    }

    private void doCheckTasksOnLoad(List<AbstractTask> tasks, OldFormatVersion oldFormatVersion) throws SchedulerException {
        for (AbstractTask task : tasks) {
            task.checkOnLoad(oldFormatVersion);
        }
    }

    // Enabling/disabling

    void enable() throws SchedulerException {
        // No-op unless disabled. Models are refused with 6151. If doEnable throws, state stays
        // DISABLED and nothing is persisted.
        if (state == TaskListState.DISABLED) {
            if (isModel()) {
                throw new SchedulerException(6151, "Model Task List cannot be enabled.");
            }
            doEnable();
            state = TaskListState.ENABLED;
            updateInStorage();
            raiseAdvisory(SchedulerAdvisoryType.TASKLIST_ENABLED, null, null);
        }
    }

    /**
     * Rebuilds runtime structures without touching state. On failure doDisable sets DISABLED,
     * persists it and raises the advisory before the exception is rethrown.
     */
    void enableOnLoad() throws SchedulerException {
        try {
            doEnable();
        } catch (SchedulerException exception) {
            doDisable();
            throw exception;
        }
    }

    /**
     * Order matters: the unordered/auto-complete conflict is checked first, task enabling is
     * rolled back if any task fails, and only then is the tree built.
     */
    private void doEnable() throws SchedulerException {
        checkAutocompleteUnordered();
        try {
            enableTasks();
        } catch (SchedulerException exception) {
            disableTasks();
            throw exception;
        }
        execNode = buildExecutionTree();
        // Tasks that no path from the first task reaches are recorded so executions can mark them
        // SKIPPED.
        skippedTasks = new LinkedList<>(tasks);
        skippedTasks.removeAll(execNode.pendingTasks);
    }

    /**
     * An empty list is refused with 6137 before any task is enabled.
     */
    private void enableTasks() throws SchedulerException {
        if (tasks.isEmpty()) {
            throw new SchedulerException(6137, "No Tasks are specified in " + toLogNameWithPrefix() + ".");
        }

        checkTaskWeights();

        doEnableTasks(tasks);
        doEnableTasks(exceptionTasks);
        if (existsExceptionTask()) {
            exceptionTask.enable();
        }
    }

    private void doEnableTasks(List<AbstractTask> tasks) throws SchedulerException {
        for (AbstractTask task : tasks) {
            task.enable();
        }
    }

    /**
     * Weights are either absent on every task or present on every task with a sum of exactly 100.
     * Weights 50,50 pass; 50,0 fails naming the zero task; 30,30,30 fails because the sum is 90.
     */
    private void checkTaskWeights() throws SchedulerException {
        List<String> noWeightTasks = tasks.stream()
                .filter(task -> task.doGetWeight() == 0)
                .map(AbstractSchedulerObject::getName)
                .collect(Collectors.toList());
        if (!noWeightTasks.isEmpty()) {
            if (noWeightTasks.size() != tasks.size()) {
                throw new SchedulerException(6007, "Weight not set for Tasks: " + noWeightTasks + ".");
            }
        } else {
            if (tasks.stream().mapToInt(AbstractTask::doGetWeight).sum() != 100) {
                throw new SchedulerException(6007, "Sum of Task weights not equal to 100.");
            }
        }
    }

    /**
     * Even share per task when no weights are set, e.g. 3 tasks give 33.33.
     */
    double getNormalizedWeight() {
        return doGetNormalizedWeight(tasks.size());
    }

    /**
     * The double division yields Infinity for zero tasks instead of throwing.
     */
    static double doGetNormalizedWeight(int tasksCount) {
        return (double) 100/tasksCount;
    }

    /**
     * Refused with 6116 while the job is enabled, and with 6151 for a non-model list imported from
     * a model. A running list needs force, otherwise 6140 is thrown.
     */
    void disable(boolean force) throws SchedulerException {
        if (state != TaskListState.DISABLED) {
            if (job != null && job.getState() == JobState.ENABLED) {
                throw new SchedulerException(6116, "Associated Job " + toLogName(job) + " is enabled. Disable it first.");
            }
            if (!isModel() && isImportedFromModel()) {
                throw new SchedulerException(6151, "Task List imported from Model cannot be disabled.");
            }
            if (isRunning()) {
                if (!force) {
                    throw new SchedulerException(6140, toLogNameWithPrefix() + " is running.");
                }
                // Try to stop it
                state = TaskListState.DISABLED;
                // State is set to DISABLED before stopping, so setNotRunning at the end of the
                // interrupted execution keeps DISABLED rather than reverting to ENABLED. Stop
                // failures are only logged, and the fixed 500 ms wait gives the run time to end.
                try {
                    stop();
                    Utils.sleep(500L);
                } catch (Throwable exception) {
                    logError(exception, "Forcible stopping " + toLogNameWithPrefix() + " failed.");
                }
            }
            disableTasks();
            doDisable();
        }
    }

    private void disableTasks() {
        doDisableTasks(tasks);
        doDisableTasks(exceptionTasks);
        if (existsExceptionTask()) {
            exceptionTask.disable();
        }
    }

    private void doDisableTasks(List<AbstractTask> tasks) {
        for (AbstractTask task : tasks) {
            task.disable();
        }
    }

    /**
     * Drops the cached tree, persists DISABLED and raises TASKLIST_DISABLED. It does not disable
     * the tasks themselves.
     */
    private void doDisable() {
        resetExecutionTree();
        state = TaskListState.DISABLED;
        updateInStorage();
        raiseAdvisory(SchedulerAdvisoryType.TASKLIST_DISABLED, null, null);
    }

    // Called when TaskList is dropped
    void onDrop() {
        // Only the job is notified; the job field here keeps its value.
        if (job != null) {
            job.clearTaskList();
        }
    }

    void setJob(AbstractJob job) {
        this.job = job;
    }
    void clearJob() {
        setJob(null);
    }
    /**
     * The scheduler's doCopy of the job is returned, not the field itself.
     */
    public ScheduledJob getJob() {
        return scheduler.doCopy(job);
    }
    public boolean hasJob() {
        return job != null;
    }
    public String getJobName() {
        return job != null ? job.getName() : null;
    }

    // Name and tags

    @Override
    protected void checkNameUniqueness(String name) throws SchedulerException {
        // The scheduler is asked about the given name, but the error message quotes this list's
        // own name.
        if (scheduler.existsTaskList(name)) {
            throw new SchedulerException(6136, toLogNameWithPrefix() + " already exists.");
        }
    }

    private void setCurrentUser(String user) {
        currentUser = user;
    }

    // scheduler interface

    public void update() throws SchedulerException {
        // Sends this object to the scheduler as the current user.
        scheduler.updateTaskList(this, currentUser);
    }

    // properties

    public Long getTaskListWindow() {
        return taskListWindow;
    }

    /**
     * No validation; zero or negative values mean an infinite window.
     */
    public synchronized void setTaskListWindow(long taskListWindow) {
        this.taskListWindow = taskListWindow;
    }

    public TimeUnit getTaskListWindowUnit() {
        return taskListWindowUnit;
    }

    public void setTaskListWindowUnit(TimeUnit unit) throws SchedulerException {
        if (unit == null) {
            throw new SchedulerException(6004, "Task List Window Unit is null.");
        }
        taskListWindowUnit = unit;
    }

    @Override
    public void setTaskWindowUnit(TimeUnit unit) throws SchedulerException {
        super.setTaskWindowUnit(unit);
    }

    @Override
    public void enableResumptionOn(TaskState state) throws SchedulerException {
        super.enableResumptionOn(state);
    }

    @Override
    public void enableResumptionTotally() throws SchedulerException {
        super.enableResumptionTotally();
    }

    @Override
    public void disableResumptionOn(TaskState state) throws SchedulerException {
        super.disableResumptionOn(state);
    }

    @Override
    public void disableResumptionTotally() throws SchedulerException {
        super.disableResumptionTotally();
    }

    /**
     * Window and resumption settings below are pushed only to regular tasks, not to exception
     * tasks.
     */
    @Override
    protected void doSetTaskWindow(long taskWindow) {
        tasks.forEach(task -> task.doSetTaskWindow(taskWindow));
    }

    @Override
    protected void doSetTaskWindowUnit(TimeUnit unit) {
        tasks.forEach(task -> task.doSetTaskWindowUnit(unit));
    }

    @Override
    protected void doEnableResumptionOn(byte state) {
        tasks.forEach(task -> task.doEnableResumptionOn(state));
    }

    @Override
    protected void doEnableResumptionTotally() {
        tasks.forEach(AbstractTask::doEnableResumptionTotally);
    }

    @Override
    protected void doDisableResumptionOn(byte state) {
        tasks.forEach(task -> task.doDisableResumptionOn(state));
    }

    @Override
    protected void doDisableResumptionTotally() {
        tasks.forEach(AbstractTask::doDisableResumptionTotally);
    }

    public long getRetentionInterval() {
        return retentionInterval;
    }

    public synchronized void setRetentionInterval(long retentionInterval) throws SchedulerException {
        // Normalises every negative value to -1, e.g. -5 becomes -1.
        this.retentionInterval = retentionInterval < 0L ? -1L : retentionInterval;
    }

    public TimeUnit getRetentionIntervalUnit() {
        return retentionIntervalUnit;
    }

    public synchronized void setRetentionIntervalUnit(TimeUnit retentionIntervalUnit) throws SchedulerException {
        this.retentionIntervalUnit = retentionIntervalUnit;
    }

    private long getRetentionIntervalMsec() {
        // Converts with the stored unit, e.g. 2 MINUTES gives 120000.
        return retentionIntervalUnit.toMillis(retentionInterval);
    }

    @Override
    public void setAutoComplete(boolean autoComplete) {
        super.setAutoComplete(autoComplete);
    }

    @Override
    protected void doSetAutoComplete(boolean autoComplete) {
        // Existing regular tasks follow the flag; tasks added later get it in initTask.
        super.doSetAutoComplete(autoComplete);
        tasks.forEach(task -> task.doSetAutoComplete(autoComplete));
    }

    public boolean isUnordered() {
        return unordered;
    }

    public synchronized void setUnordered(boolean unordered) throws SchedulerException {
        this.unordered = unordered;
    }

    private void checkAutocompleteUnordered() throws SchedulerException {
        // Checked only at enable time, so both flags can be set but the list then cannot be
        // enabled (6007).
        if (isUnordered() && isAutoComplete()) {
            throw new SchedulerException(6007, toLogNameWithPrefix() + " is Auto Complete and cannot be in Unordered mode.");
        }
    }

    public boolean isTransacted() {
        return transacted;
    }

    public synchronized void setTransacted(boolean transacted) {
        this.transacted = transacted;
    }

    public EventScope getEventScope() {
        return eventScope;
    }

    public synchronized void setEventScope(EventScope eventScope) throws SchedulerException {
        // Any other scope is rejected with 6017.
        if (eventScope != EventScope.OBSERVABLE && eventScope != EventScope.GLOBAL) {
            throw new SchedulerException(6017, toLogNameWithPrefix() + " cannot have " + eventScope + " event scope.");
        }
        this.eventScope = eventScope;
    }

    public Boolean isModel() {
        return model;
    }

    public synchronized void setModel() {
        doSetModel(true);
    }

    private void doSetModel(boolean model) {
        this.model = model;
    }

    public boolean isCreatedFromModel() {
        return listTags().stream().anyMatch(this::isModelTag);
    }

    public boolean isImportedFromModel() {
        return listTags().stream().anyMatch(this::isModelImportTag);
    }

    public String getBaseModel() {
        // Uses the first reserved tag found and returns what follows its first '@', e.g.
        // "modelImport@Base" yields "Base". It returns null when no reserved tag exists.
        String modelTag = listTags().stream().filter(this::isReservedTag).findFirst().orElse(null);
        return modelTag != null ? modelTag.substring(modelTag.indexOf('@')+1) : null;
    }

    @Override
    protected void checkReservedTag(String tag) throws SchedulerException {
        // Rejects user-supplied tags that start with either reserved prefix. The error quotes the
        // whole tag.
        doCheckReservedTag(tag, this::isModelTag, MODEL_TAG);
        doCheckReservedTag(tag, this::isModelImportTag, MODEL_IMPORT_TAG);
    }

    private void doCheckReservedTag(String tag, Predicate<String> predicate, String reservedWord) throws SchedulerException {
        if (predicate.test(tag)) {
            throw new SchedulerException(6047, "Word '" + tag + "' is reserved for system purposes.");
        }
    }

    @Override
    protected boolean canHaveReservedTags() {
        return true;
    }

    @Override
    protected boolean isUnreservedTag(String tag) {
        return !isReservedTag(tag);
    }

    protected boolean isReservedTag(String tag) {
        return isModelTag(tag) || isModelImportTag(tag);
    }

    protected boolean isModelTag(String tag) {
        // startsWith with the full prefix, including '@', keeps model and model-import tags apart.
        return tag.startsWith(MODEL_TAG);
    }

    protected boolean isModelImportTag(String tag) {
        return tag.startsWith(MODEL_IMPORT_TAG);
    }

    // Adding/removing tasks

    public ActionTask addActionTask(String taskName) throws SchedulerException {
        // The overloads funnel into addTask. The owner defaults to the list owner, and a script is
        // passed as the first extra parameter.
        return addActionTask(taskName, null, null, getOwner(), null);
    }

    public ActionTask addActionTask(String taskName, String script) throws SchedulerException {
        return addActionTask(taskName, null, null, getOwner(), script);
    }

    public ActionTask addActionTask(String taskName, String sourceListName, String sourceTaskName) throws SchedulerException {
        return addActionTask(taskName, sourceListName, sourceTaskName, getOwner(), null);
    }

    /**
     * Copies a given task object. The parameters array itself is null here, which initTask checks
     * before reading element 0, so no script is set.
     */
    public ActionTask addActionTask(String taskName, ActionTask source) throws SchedulerException {
        return (ActionTask)addTask(taskName, new ActionTask(taskName, source, getOwner()), (Object[]) null);
    }

    ActionTask addActionTask(String taskName, String sourceListName, String sourceTaskName, String owner, String script) throws SchedulerException {
        return (ActionTask)addTask(TaskType.ACTION, taskName, sourceListName, sourceTaskName, owner, script);
    }

    public EventTask addEventTask(String taskName) throws SchedulerException {
        return addEventTask(taskName, null, null);
    }

    public EventTask addEventTask(String taskName, String sourceListName, String sourceTaskName) throws SchedulerException {
        return addEventTask(taskName, sourceListName, sourceTaskName, getOwner());
    }

    public EventTask addEventTask(String taskName, EventTask source) throws SchedulerException {
        return (EventTask)addTask(taskName, new EventTask(taskName, source, getOwner()), (Object[]) null);
    }

    EventTask addEventTask(String taskName, String sourceListName, String sourceTaskName, String owner) throws SchedulerException {
        return (EventTask)addTask(TaskType.EVENT, taskName, sourceListName, sourceTaskName, owner);
    }

    public ExceptionTask addExceptionTask(String taskName, String script) throws SchedulerException {
        return addExceptionTask(taskName, null, null, getOwner(), script);
    }

    public ExceptionTask addExceptionTask(String taskName, String sourceListName, String sourceTaskName) throws SchedulerException {
        return addExceptionTask(taskName, sourceListName, sourceTaskName, getOwner(), null);
    }

    public ExceptionTask addExceptionTask(String taskName, ExceptionTask source) throws SchedulerException {
        return (ExceptionTask)addTask(taskName, new ExceptionTask(taskName, source, getOwner()), (Object[]) null);
    }

    ExceptionTask addExceptionTask(String taskName, String sourceListName, String sourceTaskName, String owner, String script) throws SchedulerException {
        // A null name defaults to "Exception".
        return (ExceptionTask)addTask(TaskType.EXCEPTION, taskName != null ? taskName : "Exception", sourceListName, sourceTaskName, owner, script);
    }

    private synchronized AbstractTask addTask(
            TaskType type,
            String taskName,
            String sourceListName,
            String sourceTaskName,
            String owner,
            Object... parameters
    ) throws SchedulerException {
        // Empty names skip validation here because checkTaskName later generates a "TaskN" name
        // for them.
        if (!StringUtils.isEmpty(taskName)) {
            SchedulerImpl.validateName(taskName);
        }
        return addTask(
                taskName,
                createTaskInstance(type, taskName, sourceListName, sourceTaskName, owner),
                parameters
        );
    }

    /**
     * The tree is dropped first, then the name is checked, the task is initialised and finally it
     * is stored. A failed check leaves the task unstored, and the dropped tree is simply rebuilt
     * on demand.
     */
    private synchronized AbstractTask addTask(String taskName, AbstractTask task, Object... parameters) throws SchedulerException {
        resetExecutionTree();
        checkTaskName(task);
        initTask(task, parameters);

        doAddTask(task);
        return task;
    }

    private void doAddTask(AbstractTask task) {
        // List-level exception tasks go to the single field, per-task ones to exceptionTasks, and
        // everything else to tasks.
        if (task instanceof ExceptionTask) {
            if (((ExceptionTask)task).isForTaskList()) {
                exceptionTask = task;
            } else {
                exceptionTasks.add(task);
            }
        } else {
            tasks.add(task);
        }
    }

    private AbstractTask createTaskInstance(
            TaskType type, String taskName, String sourceListName, String sourceTaskName, String owner
    ) throws SchedulerException {
        // Both source names are needed to copy from another list, resolved as the current user.
        // Missing list (6135), missing task (6145) and type mismatch (6144) are reported in that
        // order.
        if (sourceListName != null && sourceTaskName != null) {
            TaskList sourceList = scheduler.getTaskList(sourceListName, currentUser);
            if (sourceList == null) {
                throw new SchedulerException(6135, "Task List " + toLogName(sourceListName) + " does not exist.");
            }
            AbstractTask sourceTask = (AbstractTask)sourceList.getTask(sourceTaskName);
            if (sourceTask == null) {
                throw new SchedulerException(6145, "Task " + toLogName(sourceTaskName) + " does not exist.");
            }
            if (sourceTask.getType() != type) {
                throw new SchedulerException(6144, "Task " + toLogName(sourceTask.getFullName()) +
                        " is not " + type + " Task.");
            }
            switch (type) {
                case ACTION:
                    return new ActionTask(taskName, (ActionTask)sourceTask, owner);
                case EVENT:
                    return new EventTask(taskName, (EventTask)sourceTask, owner);
                case EXCEPTION:
                    return new ExceptionTask(taskName, (ExceptionTask)sourceTask, owner);
            }
        }
        switch (type) {
            case ACTION:
                return new ActionTask(taskName, owner);
            case EVENT:
                return new EventTask(taskName, owner);
            case EXCEPTION:
                return new ExceptionTask(taskName, owner);
        }
        // Reached only for a TaskType constant other than the three handled above.
        throw new SchedulerException(6007, "TaskType is invalid!");
    }

    private void checkTaskName(AbstractTask task) throws SchedulerException {
        // Exception tasks are limited to one per trigger task name and one at list level. Regular
        // names must be unique among regular tasks and may not be "Start" or "Exception";
        // existsTask also reports true for "Start".
        if (task instanceof ExceptionTask) {
            if (((ExceptionTask)task).isForTaskList()) {
                if (existsExceptionTask()) {
                    throw new SchedulerException(6146, "Exception for " + toLogNameWithPrefix() + " already exists.");
                }
            } else {
                if (existsExceptionTask(task.getName())) {
                    throw new SchedulerException(6146, "Exception for Task " + toLogName(task) + " already exists.");
                }
            }
        } else {
            if (!StringUtils.isEmpty(task.getName())) {
                if (existsTask(task.getName())) {
                    throw new SchedulerException(6146, "Task " + toLogName(task) + " already exists.");
                }
                if (AbstractTask.isStartTask(task.getName())) {
                    throw new SchedulerException(6047, "Name 'Start' is reserved for system purposes.");
                }
                if (AbstractTask.isExceptionTask(task.getName())) {
                    throw new SchedulerException(6047, "Name 'Exception' is reserved for system purposes.");
                }
            } else {
                // Empty names draw numbers from the allocator until the generated "Task" + n name
                // is unused.
                do {
                    task.doSetName("Task" + taskNamesAllocator.getNumber());
                } while (existsTask(task.getName()));
            }
        }
    }

    private void initTask(AbstractTask task, Object... parameters) throws SchedulerException {
        // A script comes from the first extra parameter. A per-task exception task must name an
        // existing regular task (6145 otherwise), which becomes its trigger.
        if (task instanceof ExceptionTask) {
            ExceptionTask exceptionTask = (ExceptionTask) task;
            if (parameters != null && parameters[0] != null) {
                exceptionTask.doSetScript((String)parameters[0]);
            }
            if (!exceptionTask.isForTaskList()) {
                AbstractTask triggerTask = getTaskWithCheck(task.getName());
                ((ExceptionTask)task).setTriggerTask(triggerTask);
            }
        } else if (task instanceof ActionTask) {
            if (parameters != null && parameters[0] != null) {
                ((ActionTask) task).doSetScript((String)parameters[0]);
            }
        }
        // init binds the task to this list before it inherits the list's auto-complete flag.
        task.init(this);
        task.doSetAutoComplete(isAutoComplete());
    }

    public ActionTask insertActionTask(String taskName, String afterTaskName) throws SchedulerException {
        // The add runs inside insertTask, after the after-task has been resolved.
        return (ActionTask)insertTask(() -> addActionTask(taskName), afterTaskName);
    }

    public EventTask insertEventTask(String taskName, String afterTaskName) throws SchedulerException {
        return (EventTask)insertTask(() -> addEventTask(taskName), afterTaskName);
    }

    private synchronized AbstractTask insertTask(TaskAdder<AbstractTask> taskAdder, String afterTaskName) throws SchedulerException {
        // The old successor is looked up before the new task is added, because adding resets
        // nothing in the links. For Start→A→B, inserting X after A sets X after A and B after X,
        // giving Start→A→X→B.
        UUID afterTaskId = getAfterTaskId(afterTaskName);
        AbstractTask nextTask = (AbstractTask)getNextTaskAfter(afterTaskId);
        resetExecutionTree();
        AbstractTask newTask = taskAdder.get();
        newTask.setAfterTaskId(afterTaskId);
        if (nextTask != null) {
            nextTask.setAfterTaskId(newTask.getOID());
        }
        return newTask;
    }

    /**
     * Moving unlinks the task and splices it in elsewhere. Start→A→B→C with C moved after A gives
     * Start→A→C→B; with A moved after B it gives Start→B→A→C. Both successor lookups happen before
     * any link changes, since they scan the current links.
     */
    public synchronized void moveTask(String taskName, String afterTaskName) throws SchedulerException {
        AbstractTask thisTask = getTaskWithCheck(taskName);
        UUID oldAfterTaskId = thisTask.getAfterTaskOID();
        UUID newAfterTaskId = getAfterTaskId(afterTaskName);

        // Recursion check
        AbstractTask.checkRecursiveTransition(taskName, afterTaskName);

        checkAbsenceRuleSet(thisTask, "Existing State Transition cannot be changed.");
        checkAbsenceRuleSetByExecTask(thisTask);

        // Moving onto the same predecessor changes nothing and keeps the cached tree.
        if (!Utils.equalsNullSafe(oldAfterTaskId, newAfterTaskId)) {
            resetExecutionTree();
            AbstractTask nextTaskAfterNewAfterTask = (AbstractTask)getNextTaskAfter(newAfterTaskId);
            AbstractTask nextTaskAfterThisTask = (AbstractTask)getNextTaskAfter(thisTask.getOID());
            thisTask.setAfterTaskId(newAfterTaskId);
            if (nextTaskAfterNewAfterTask != null) {
                nextTaskAfterNewAfterTask.setAfterTaskId(thisTask.getOID());
            }
            if (nextTaskAfterThisTask != null) {
                nextTaskAfterThisTask.setAfterTaskId(oldAfterTaskId);
            }
        }
    }

    /**
     * A null name is refused with 6004, and "Start" maps to START_TASK_OID. Any other name must
     * exist and have no rule set, because a task with a rule set branches conditionally instead of
     * having a direct successor.
     */
    UUID getAfterTaskId(String afterTaskName) throws SchedulerException {
        if (afterTaskName == null) {
            throw new SchedulerException(6004, "After Task name is null.");
        }
        UUID afterTaskId = Task.START_TASK_OID;
        if (!AbstractTask.isStartTask(afterTaskName)) {
            // Must be existing task
            AbstractTask task = getTaskWithCheck(afterTaskName);
            checkAbsenceRuleSet(task, "It cannot be the starting node of new State Transition.");
            afterTaskId = task.getOID();
        }
        return afterTaskId;
    }

    /**
     * Removes without splicing: in Start→A→B→C removing B clears C's link, so C has no
     * predecessor. The task's own rule set, any rule targeting it and its exception task go too.
     */
    public synchronized void removeTask(String taskName) {
        AbstractTask task = (AbstractTask)getTask(taskName);
        if (task != null) {
            resetExecutionTree();
            AbstractTask nextTask = (AbstractTask)getNextTaskAfter(task.getOID());
            if (nextTask != null) {
                nextTask.setAfterTaskId(null);
            }
            if (task.hasRuleSet()) {
                removeRuleSet(task.getRuleSet().getName());
            }
            removeRuleByExecTask(task.getOID());
            doRemoveTask(task);
        }
    }

    /**
     * Splices out: in Start→A→B→C deleting B links C after A. A task with a rule set is refused
     * with 6161.
     */
    public synchronized void deleteTask(String taskName) throws SchedulerException {
        AbstractTask task = (AbstractTask)getTask(taskName);
        if (task != null) {
            checkAbsenceRuleSet(task, "It cannot be removed.");
            resetExecutionTree();
            AbstractTask nextTask = (AbstractTask)getNextTaskAfter(task.getOID());
            if (nextTask != null) {
                UUID afterTaskId = task.getAfterTaskOID();
                if (afterTaskId != null) {
                    nextTask.setAfterTaskId(afterTaskId);
                } else { // check if referenced as conditional
                    // When the deleted task is reached only through a rule, its successor becomes
                    // that rule's target and drops its direct link.
                    RuleSet ruleSet = getRuleSetByExecTask(task.getOID());
                    if (ruleSet != null) {
                        Rule rule = ruleSet.getRuleByExecTask(task.getOID());
                        if (rule != null) {
                            nextTask.setAfterTaskId(null);
                            rule.setExecTaskId(nextTask.getOID());
                        }
                    }
                }
            } else {
                removeRuleByExecTask(task.getOID());
            }
            doRemoveTask(task);
        }
    }

    /**
     * The per-task exception task with the same name is removed as well.
     */
    private void doRemoveTask(AbstractTask task) {
        removeExceptionTask(task.getName());
        tasks.remove(task);
    }

    public synchronized void removeExceptionTask(String taskName) {
        ExceptionTask task = getExceptionTask(taskName);
        if (task != null) {
            exceptionTasks.remove(task);
        }
    }

    /**
     * Clears only the list-level handler.
     */
    public synchronized void removeExceptionTask() {
        exceptionTask = null;
    }

    /**
     * Stops at the first rule set that removed a matching rule.
     */
    synchronized void removeRuleByExecTask(UUID taskOID) {
        resetExecutionTree();
        for (AbstractTask task : tasks) {
            RuleSet ruleSet = task.getRuleSet();
            if (ruleSet != null && ruleSet.removeRuleByExecTask(taskOID)) {
                break;
            }
        }
    }

    /**
     * Successor lookups scan tasks in list order and take the first task whose after-task id
     * matches.
     */
    public synchronized boolean existsNextTaskAfter(UUID taskOID) {
        return tasks.stream().anyMatch(task -> task.getAfterTaskOID() != null && task.getAfterTaskOID().equals(taskOID));
    }
    public synchronized Task getNextTaskAfter(UUID taskOID) {
        return tasks.stream().filter(task -> task.getAfterTaskOID() != null && task.getAfterTaskOID().equals(taskOID)).findFirst().orElse(null);
    }
    public synchronized boolean existsNextTaskAfter(String taskName) {
        if (AbstractTask.isStartTask(taskName)) {
            return existsNextTaskAfter(Task.START_TASK_OID);
        }
        Task task = getTask(taskName);
        return task != null && existsNextTaskAfter(task.getOID());
    }
    /**
     * "Start" maps to START_TASK_OID; an unknown name gives null.
     */
    public synchronized Task getNextTaskAfter(String taskName) {
        return AbstractTask.isStartTask(taskName) ? getNextTaskAfter(Task.START_TASK_OID) : doGetNextTaskAfter(getTask(taskName));
    }
    public Task getConsequentTask(String taskName) {
        return getNextTaskAfter(taskName);
    }
    Task doGetNextTaskAfter(Task task) {
        return task != null ? getNextTaskAfter(task.getOID()) : null;
    }

    public synchronized boolean existsTaskBefore(String taskName) {
        if (AbstractTask.isStartTask(taskName)) {  // no task can precede start task
            return false;
        }
        Task task = getTask(taskName);
        if (task != null) {
            // A task linked directly after Start has no predecessor task.
            UUID afterTaskId = task.getAfterTaskOID();
            return afterTaskId != null && !AbstractTask.isStartTask(afterTaskId);
        }
        return false;
    }

    public synchronized Task getTaskBefore(String taskName) {
        return AbstractTask.isStartTask(taskName) ? null : doGetTaskBefore(getTask(taskName));
    }

    public Task getPrecedentTask(String taskName) {
        return getTaskBefore(taskName);
    }

    Task doGetTaskBefore(Task task) {
        if (task != null) {
            UUID afterTaskId = task.getAfterTaskOID();
            if (afterTaskId != null && !AbstractTask.isStartTask(afterTaskId)) {
                return getTask(afterTaskId);
            }
        }
        return null;
    }

    /**
     * "Start" counts as existing although getTask never returns it.
     */
    public boolean existsTask(String taskName) {
        return AbstractTask.isStartTask(taskName) || doExistsTask(tasks, taskName);
    }

    public boolean existsTask(UUID taskOID) {
        return AbstractTask.isStartTask(taskOID) || doExistsTask(tasks, taskOID);
    }

    /**
     * Lookups by name or id search only regular tasks.
     */
    public Task getTask(String taskName) {
        return doGetTask(tasks, taskName);
    }

    public Task getTask(UUID taskOID) {
        return doGetTask(tasks, taskOID);
    }



    public boolean existsExceptionTask() {
        return exceptionTask != null;
    }

    public ExceptionTask getExceptionTask() {
        return (ExceptionTask)exceptionTask;
    }

    public boolean existsExceptionTask(String taskName) {
        return doExistsTask(exceptionTasks, taskName);
    }

    public boolean existsExceptionTask(UUID taskOID) {
        return doExistsTask(exceptionTasks, taskOID);
    }

    public ExceptionTask getExceptionTask(String taskName) {
        return (ExceptionTask)doGetTask(exceptionTasks, taskName);
    }

    public ExceptionTask getExceptionTask(UUID taskOID) {
        return (ExceptionTask)doGetTask(exceptionTasks, taskOID);
    }

    /**
     * Linear scans; callers pass either the regular or the exception list.
     */
    private synchronized boolean doExistsTask(List<AbstractTask> tasks, String taskName) {
        return tasks.stream().anyMatch(task -> task.getName().equals(taskName));
    }

    private synchronized boolean doExistsTask(List<AbstractTask> tasks, UUID taskOID) {
        return tasks.stream().anyMatch(task -> task.getOID().equals(taskOID));
    }

    private synchronized AbstractTask doGetTask(List<AbstractTask> tasks, String taskName) {
        return tasks.stream().filter(task -> task.getName().equals(taskName)).findFirst().orElse(null);
    }

    private synchronized AbstractTask doGetTask(List<AbstractTask> tasks, UUID taskOID) {
        return tasks.stream().filter(task -> task.getOID().equals(taskOID)).findFirst().orElse(null);
    }

    AbstractTask getTaskWithCheck(String taskName) throws SchedulerException {
        return doGetTaskWithCheck(taskName, (AbstractTask)getTask(taskName));
    }

    AbstractTask getTaskWithCheck(UUID taskOID) throws SchedulerException {
        return doGetTaskWithCheck(taskOID.toString(), (AbstractTask)getTask(taskOID));
    }

    private static AbstractTask doGetTaskWithCheck(String id, AbstractTask task) throws SchedulerException {
        if (task == null) {
            throw new SchedulerException(6145, "Task " + toLogName(id) + " does not exist.");
        }
        return task;
    }

    private static final Predicate<AbstractTask> REGULAR_TASK_FILTER = task -> task.getType() != TaskType.EXCEPTION;
    private static final Predicate<AbstractTask> EXCEPTION_TASK_FILTER = task -> task.getType() == TaskType.EXCEPTION;
    private static final Predicate<AbstractTask> ALL_TASK_FILTER = task -> true;

    /**
     * A new list holding the same task objects.
     */
    public synchronized List<Task> getTasks() {
       return new ArrayList<>(tasks);
    }
    public List<String> listTasks() {
        return doListTasks(tasks);
    }

    public synchronized List<ExceptionTask> getExceptionTasks() {
        // Every element is cast to ExceptionTask.
        return exceptionTasks.stream().map(ExceptionTask.class::cast).collect(Collectors.toList());
    }

    public List<String> listExceptionTasks() {
        return doListTasks(exceptionTasks);
    }

    private synchronized <T extends Task> List<String> doListTasks(List<T> tasks) {
        return tasks.stream().map(NamedObject::getName).collect(Collectors.toList());
    }

    public synchronized boolean hasTasks() {
        return !tasks.isEmpty();
    }

    public synchronized boolean hasExceptionTasks() {
        return !exceptionTasks.isEmpty();
    }

    // Options

    public long getTaskDelay() {
        return taskDelay;
    }

    /**
     * Negative delays are refused with 6007.
     */
    public synchronized void setTaskDelay(long taskDelay) throws SchedulerException {
        checkTaskDelay(taskDelay);
        this.taskDelay = taskDelay;
    }
    private static void checkTaskDelay(long taskDelay) throws SchedulerException {
        if (taskDelay < 0) {
            throw new SchedulerException(6007, "Task delay must not be negative.");
        }
    }

    public Throwable getLastException() {
        return lastException;
    }
    public void setLastException(Throwable lastException) {
        this.lastException = lastException;
    }

    // Metaset methods

    public UUID getMetasetOID() {
        return metasetId;
    }

    public synchronized String getMetasetName() {
        return metaset != null ? metaset.getName() : null;
    }

    /**
     * null clears the association and the scheduler's stored instance, but only if one was set. A
     * name must resolve (6153); on a real change the stored instance is cleared, so one of the
     * previous Metaset is not kept.
     */
    public synchronized void setMetaset(String name) throws SchedulerException {
        if (name == null) {
            if (metasetId != null) {
                metasetId = null;
                metaset = null;
                scheduler.setMetasetInstance(getOID(), null);
            }
        } else {
            Metaset metaset = scheduler.getMetaset(name);
            if (metaset == null) {
                throw new SchedulerException(6153, "Metaset '" + name + "' does not exist.");
            }
            if (metasetId == null || !metasetId.equals(metaset.getOID())) {
                this.metaset = metaset;
                metasetId = metaset.getOID();
                scheduler.setMetasetInstance(getOID(), null);
            }
        }
    }

    boolean hasMetaset() {
        return metasetId != null;
    }

    /**
     * Requires an associated Metaset (6152). A non-null instance must carry the same id, while
     * null passes through to clear the stored instance.
     */
    public synchronized void setMetasetInstance(Metaset metaset) throws SchedulerException {
        if (metasetId == null) {
            throw new SchedulerException(6152, toLogNameWithPrefix() + " has no associated Metaset.");
        }
        if (metaset != null) {
            checkMetasetModel(metaset);
        }
        scheduler.setMetasetInstance(getOID(), metaset);
    }

    public Metaset getMetasetInstance() throws SchedulerException {
        return scheduler.getMetasetInstance(getOID());
    }

    public boolean existsMetasetInstance() {
        return scheduler.existsMetasetInstance(getOID());
    }

    private void checkMetasetModel(Metaset metaset) throws SchedulerException {
        if (!metaset.getOID().equals(metasetId)) {
            throw new SchedulerException(6152, "Metaset instance does not match Metaset associated with " + toLogNameWithPrefix() + ".");
        }
    }

    // State properties

    public TaskListState getState() {
        return state;
    }
    private void setState(TaskListState state) {
        this.state = state;
    }
    public boolean isEnabled() {
        return !isDisabled();
    }
    public boolean isDisabled() {
        return state == TaskListState.DISABLED;
    }

    void fillTaskStates(List<TaskState> result) {
        // Appends the states of regular tasks in list order.
        for (Task task : tasks) {
            result.add(task.getState());
        }
    }

    void setScheduled() {
        setScheduled(true);
    }
    public boolean isScheduled() {
        return isScheduled;
    }
    void setScheduled(boolean scheduled) {
        isScheduled = scheduled;
    }

    // Execution tree
    public static class ExecNode {
        /**
         * Node of the execution tree. It holds its task, every task reachable below it, and either
         * one direct successor or a list of rule-guarded branches, never both as built by
         * addNodeToExecTree.
         */
        AbstractTask task;
        List<AbstractTask> pendingTasks;
        ExecNode nextNodeDirect;
        List<Pair<Rule, ExecNode>> nextNodesConditional;

        ExecNode(AbstractTask task) {
            this.task = task;
            pendingTasks = new LinkedList<>();
        }

        /**
         * Records the child's task as pending for this node; the caller links the returned node.
         */
        ExecNode createNextNode(AbstractTask execTask) {
            pendingTasks.add(execTask);
            return new ExecNode(execTask);
        }

        /**
         * Merges the child's descendants so pendingTasks covers the whole subtree. For A→B→C: C
         * has [], B has [C], A has [B, C].
         */
        void addPendingNodes(ExecNode nextNode) {
            pendingTasks.addAll(nextNode.pendingTasks);
        }

        public Task getTask() {
            return task;
        }
        public List<Task> getPendingTasks() {
            return new ArrayList<>(pendingTasks);
        }
        public ExecNode getNextNodeDirect() {
            return nextNodeDirect;
        }
        public List<Pair<Rule, ExecNode>> getNodesConditional() {
            // null means the node has no rule set.
            return nextNodesConditional != null ? new ArrayList<>(nextNodesConditional) : null;
        }

        /**
         * Lists every path from this node to a leaf as (condition, task name) pairs. The condition
         * is null for the root and for direct links.
         */
        public List<List<Pair<String, String>>> getAllExecChains() {
            List<List<Pair<String, String>>> result = new LinkedList<>();
            addNodeToExecChain(null, this, new LinkedList<>(), result);
            return result;
        }

        /**
         * Branches get a copy of the chain so sibling paths do not share tails. A with rules r1→B
         * and r2→C gives [(null,A),(r1,B)] and [(null,A),(r2,C)].
         */
        private void addNodeToExecChain(Rule rule, ExecNode node, List<Pair<String, String>> chain, List<List<Pair<String, String>>> result) {
            if (node.task == null) {
                return;  // an empty root node
            }
            chain.add(new Pair<>(rule != null ? rule.getCondition() : null, node.task.getName()));
            if (node.nextNodeDirect != null) {
                addNodeToExecChain(null, node.nextNodeDirect, chain, result);
            } else if (!Utils.isEmpty(node.nextNodesConditional)) {
                for (Pair<Rule, ExecNode> execEntry : node.nextNodesConditional) {
                    addNodeToExecChain(execEntry.first, execEntry.second, new LinkedList<>(chain), result);
                }
            } else {
                result.add(chain);
            }
        }

        /**
         * Follows one path using the given metaset. It stops with an explanatory pair when no rule
         * or several rules match.
         */
        public List<Pair<String, String>> testExecution(Metaset metaset) throws SchedulerException {
            LinkedList result = new LinkedList();
            addNodeToExecChain(null, this, metaset, result);
            return (List<Pair<String, String>>)result;
        }

        private void addNodeToExecChain(Rule rule, ExecNode node, Metaset metaset, LinkedList<Pair<String, String>> result) {
            result.add(new Pair<>(
                    rule != null ? rule.getCondition() : null,
                    node.task.getName()
            ));
            if (node.nextNodeDirect != null) {
                addNodeToExecChain(null, node.nextNodeDirect, metaset, result);
            } else if (!Utils.isEmpty(node.nextNodesConditional)) {
                // Only rules whose condition matches the metaset are kept; the pair with the
                // message counts as the end of the path.
                LinkedList<Pair<Rule, ExecNode>> matchedNodes = node.nextNodesConditional.stream()
                        .filter(entry -> entry.first.matchesCondition(metaset))
                        .collect(Collectors.toCollection(LinkedList::new));
                if (matchedNodes.isEmpty()) {
                    result.add(new Pair<>(null, "No Condition matches Metaset or Completion event."));
                } else if (matchedNodes.size() > 1) {
                    result.add(new Pair<>(null, "Ambiguity: Multiple Conditions match Metaset or Completion event."));
                } else {
                    Pair<Rule, ExecNode> entry = matchedNodes.getFirst();
                    addNodeToExecChain(entry.first, entry.second, metaset, result);
                }
            }
        }

        /**
         * Applies the states to this node's task and every task below it.
         */
        void setState(TaskState state, TaskState completionState) {
            task.execution.setStates(state, completionState);
            pendingTasks.forEach(task -> task.execution.setStates(state, completionState));
        }
    }

    /**
     * Throws 6162 when no task follows Start. For an unordered list the root's pending set is
     * replaced by all tasks, including the first.
     */
    public synchronized ExecNode buildExecutionTree() throws SchedulerException {
        AbstractTask firstTask = (AbstractTask)getNextTaskAfter(Task.START_TASK_OID);
        if (firstTask == null) {
            throw new SchedulerException(6162, "No Task defined after Start.");
        }
        ExecNode result = buildExecutionTree(firstTask);
        if (isUnordered()) {   // all Tasks are pending
            result.pendingTasks.clear();
            result.pendingTasks.addAll(tasks);
        }
        return result;
    }

    /**
     * A null first task yields a taskless root, which the chain walker skips.
     */
    private ExecNode buildExecutionTree(AbstractTask firstTask) {
        if (firstTask == null) {  // "root" node
            return new ExecNode(null);
        }
        ExecNode result = new ExecNode(firstTask);
        addNodeToExecTree(result);
        return result;
    }

    /**
     * Recursive; depth equals path length, and a cycle in links or rule targets would recurse
     * without end.
     */
    private void addNodeToExecTree(ExecNode node) {
        RuleSet ruleSet = node.task.getRuleSet();
        // A rule set makes the node conditional, and each rule's target becomes a branch resolved
        // by id. Direct links after this task are then ignored.
        if (ruleSet != null) { // a conditional node
            node.nextNodesConditional = new LinkedList<>();
            for (Rule rule : ruleSet.getRules()) {
                ExecNode conditionalNode = node.createNextNode((AbstractTask)getTask(rule.getExecTaskOID()));
                node.nextNodesConditional.add(new Pair<>(rule, conditionalNode));
                addNodeToExecTree(conditionalNode);
                node.addPendingNodes(conditionalNode);
            }
        } else {
            AbstractTask nextTask = (AbstractTask)getNextTaskAfter(node.task.getOID());
            if (nextTask != null) {
                node.nextNodeDirect = node.createNextNode(nextTask);
                addNodeToExecTree(node.nextNodeDirect);
                node.addPendingNodes(node.nextNodeDirect);
            }
        }
    }

    void resetExecutionTree() {
        execNode = null;
    }

    /**
     * Builds a fresh tree when none is cached; getExecNode does not store it.
     */
    public List<List<Pair<String, String>>> getAllExecChains() throws SchedulerException {
        ExecNode node = getExecNode();
        return node.getAllExecChains();
    }

    public List<Pair<String, String>> testExecution(Metaset metaset) throws SchedulerException {
        metaset = checkExecutionMetaset(metaset);
        return getExecNode().testExecution(metaset);
    }

    /**
     * Falls back to a fresh build, which also throws 6162 when nothing follows Start.
     */
    private synchronized ExecNode getExecNode() throws SchedulerException {
        return execNode != null ? execNode : buildExecutionTree();
    }

    /**
     * 1-based position in the first chain containing the name. It returns -1 when the task is in
     * no chain or the tree cannot be built.
     */
    public int getTaskOrder(String taskName) {
        try {
            return doGetTaskOrder(getAllExecChains(), taskName);
        } catch (SchedulerException e) {
            return -1;
        }
    }

    /**
     * Row layout for getTaskOrderList: order number, then task name.
     */
    private static final RowMetaData TASK_ORDER_LIST_DESCRIPTOR = AbstractDSLOperation.createResultDescriptor("seq", "name");

    private static final String DESCRIBE_TASKLIST = "describe tasklist";
    /**
     * Filled with the list name and a where clause, e.g. "describe tasklist L exec x".
     */
    private static final String DESCRIBE_EXEC_COMMAND = "describe tasklist %s exec %s";
    /**
     * Markers that doResolveMetaset looks for around a metaset key.
     */
    public static final String METASET_START = "$metaset:{";
    public static final String METASET_END = "}";

    public RowSet getTaskOrderList() {
        RowSet rowSet = new RowSet(TASK_ORDER_LIST_DESCRIPTOR);
        doGetTaskOrderList().forEach(pair -> AbstractDSLOperation.addValues(rowSet, pair.first, pair.second));
        return rowSet;
    }

    /**
     * Tasks on different branches can share an order (B and C both 2 in a two-branch list). The
     * first one in the stably sorted list wins.
     */
    public Task getTaskByOrder(int order) {
        Pair<Integer, String> result = doGetTaskOrderList().stream()
                .filter(pair -> pair.first == order)
                .findFirst().orElse(null);
        return result != null ? getTask(result.second) : null;
    }

    /**
     * Unreachable tasks get -1 and sort first. A failure to build the tree yields an empty list.
     */
    private List<Pair<Integer, String>> doGetTaskOrderList() {
        List<Pair<Integer, String>> result = new ArrayList<>();
        try {
            List<List<Pair<String, String>>> execChains = getAllExecChains();
            listTasks().forEach(taskName -> result.add(new Pair<>(doGetTaskOrder(execChains, taskName), taskName)));
            result.sort(Comparator.comparing(o -> o.first));
        } catch (SchedulerException e) {
            // Do nothing
        }
        return result;
    }

    /**
     * Counts within each chain: in [(null,A),(c,B)], B has order 2.
     */
    private int doGetTaskOrder(List<List<Pair<String, String>>> execChains, String taskName) {
        for (List<Pair<String, String>> chain : execChains) {
            int order = 1;
            for (Pair<String, String> node : chain) {
                if (node.second.equals(taskName)) {
                    return order;
                }
                order++;
            }
        }
        return -1;
    }

    // ExecutableObject methods

    @Override
    protected ExecutionMode getDirectMode() {
        return ExecutionMode.TASKLIST_DIRECT;
    }

    @Override
    protected void createExecutionInstance(String userName, ExecutionMode executionMode, Date startTime) throws SchedulerException {
        doCreateExecutionInstance(userName, executionMode, startTime, null);
    }

    /**
     * With a single task to run, that task is PENDING, all others SKIPPED and the state is
     * TASK_RUNNING. Otherwise this relies on execNode and skippedTasks from doEnable.
     */
    protected void doCreateExecutionInstance(String userName, ExecutionMode executionMode, Date startTime, AbstractTask taskToExecute) throws SchedulerException {
        execution = new TaskListExecution(this, userName, executionMode, startTime);
        if (taskToExecute != null) {
            execution.doSetState(TaskListState.TASK_RUNNING);
            tasks.forEach(task -> execution.addPendingTask(task, task.equals(taskToExecute) ? TaskState.PENDING : TaskState.SKIPPED));
        } else {
            execution.doSetState(TaskListState.RUNNING);
            execNode.pendingTasks.forEach(task -> execution.addPendingTask(task, TaskState.PENDING));
            skippedTasks.forEach(task -> execution.addPendingTask(task, TaskState.SKIPPED));
        }
        execution.adjustTaskExecutions();
        // The execution is registered with the retention in ms.
        scheduler.addExecution(getOID(), execution, getRetentionIntervalMsec());
    }

    @Override
    protected TaskListState executeDirect(ExecutionListener listener) {
        return doExecute(listener, false).second;
    }

    /**
     * Mutable holder shared through the recursion. firstTime suppresses the delay before the first
     * task, and completionState starts as completed until a failure overwrites it.
     */
    static class ExecutionState {
        Boolean firstTime = true;
        CompletionState completionState = CompletionState.TASKLIST_COMPLETED;
    }

    /**
     * Chooses which listener callback to fire, typically through a method reference such as
     * ExecutionListener::onTaskListStarted.
     */
    public interface ListenerHelper {
        void listen(ExecutionListener listener, TaskList taskList, TaskListExecution execution);
    }

    /**
     * A resumed run skips end-time calculation and the start notification, since resume has
     * already computed the end time.
     */
    private Pair<CompletionState,TaskListState> doExecute(ExecutionListener listener, boolean isResuming) {
        Date startTime = execution.getStartTime();
        setInterrupted(false);

        if (!isResuming) {
            calculateEndTime(startTime);
            startExecution(listener);
        }

        ExecutionState state = new ExecutionState();
        if (unordered) {
            doExecuteUnordered(listener, state, isResuming);
        } else {
            doExecute(execNode, listener, state);
        }

        // Transacted lists commit only on full completion and roll back otherwise. A failure of
        // either step turns the result into TASKLIST_TRANSACTED_FAIL.
        if (transacted) {
            try {
                if (state.completionState == CompletionState.TASKLIST_COMPLETED) {
                    dataspaceAccessorProvider.commit();
                } else {
                    dataspaceAccessorProvider.rollback();
                }
            } catch (Exception exception) {
                logError(exception, "Committing transaction for " + toLogNameWithPrefix() + " failed.");
                state.completionState = CompletionState.TASKLIST_TRANSACTED_FAIL;
            }
        }

        TaskListState resultState = completeExecution(state.completionState, listener);
        return new Pair<>(state.completionState, resultState);
    }

    void startExecution(ExecutionListener listener) {
        logExecInfo("Execution started.");
        onExecution(SchedulerAdvisoryType.TASKLIST_EXECUTION_STARTED, null, listener, ExecutionListener::onTaskListStarted);
    }

    /**
     * Runs one node and then recurses into the chosen successor. On interruption the whole subtree
     * is marked SKIPPED and the list is INTERRUPTED.
     */
    private void doExecute(ExecNode node, ExecutionListener listener, ExecutionState state) {
        if (isInterrupted()) {
            node.setState(TaskState.SKIPPED, TaskState.SKIPPED);
            state.completionState = CompletionState.TASKLIST_INTERRUPTED;
            return;
        }
        // A delay that ends early (expired or interrupted) skips this subtree and sets the list
        // result to that state.
        if (!state.firstTime) {
            if (taskDelay > 0) {
                CompletionState delayState = sleep(taskDelay, node.task, listener, false);
                if (delayState != null) {
                    state.completionState = delayState;
                    node.setState(TaskState.SKIPPED, TaskState.SKIPPED);
                    return;
                }
            }
        } else {
            state.firstTime = false;
        }

        // executeTask makes the task reachable by stop for the duration of the call.
        AbstractTask.ExecutionResult taskResult = executeTask(node.task, () -> node.task.doExecute(new Date(), listener));

        CompletionState completionState = taskResult.state;
        if (completionState == CompletionState.TASKLIST_COMPLETED) {
            resolvePendingTask(node, TaskState.COMPLETED);
        } else if (completionState == CompletionState.TASKLIST_FAILED) {
            resolvePendingTask(node, TaskState.FAILED);
            state.completionState = CompletionState.TASKLIST_FAILED;
        } else if (completionState == CompletionState.TASKLIST_EXPIRED) {
            resolvePendingTask(node, TaskState.SKIPPED);
            state.completionState = CompletionState.TASKLIST_EXPIRED;
        } else if (completionState == CompletionState.TASK_FAILED && !node.task.isResumptionEnabled()) {
            resolvePendingTask(node, TaskState.SKIPPED);
            state.completionState = CompletionState.TASKLIST_FAILED;
        } else if (completionState == CompletionState.TASK_UNDONE) {
            completionState = completeTaskUndo(node.task, listener);
            if (completionState != null) {
                state.completionState = completionState;
                node.setState(TaskState.SKIPPED, TaskState.SKIPPED);
            } else {
                doExecute(node, listener, state); // Re-execute the task
            }
        } else  {
            if (node.nextNodeDirect != null) {
                doExecute(node.nextNodeDirect, listener, state);
            } else if (!Utils.isEmpty(node.nextNodesConditional)) {
                // Branches whose rule does not match are marked CONDITIONAL. Exactly one match
                // continues; none (6163) or several (6164, and every matched subtree SKIPPED) fail
                // the list.
                LinkedList<Pair<Rule, ExecNode>> matchedNodes = new LinkedList<>();
                for (Pair<Rule, ExecNode> entry : node.nextNodesConditional) {
                    if (entry.first.matchesCondition()) {
                        matchedNodes.add(entry);
                    } else {
                        entry.second.setState(TaskState.CONDITIONAL, TaskState.CONDITIONAL);
                    }
                }
                if (matchedNodes.size() == 1) {
                    Pair<Rule, ExecNode> entry = matchedNodes.getFirst();
                    doExecute(entry.second, listener, state);
                } else {
                    if (matchedNodes.isEmpty()) {
                        onRuleSetError(node, "No Condition matches Metaset or Completion event.", 6163, listener);
                    } else if (matchedNodes.size() > 1) {
                        onRuleSetError(node, "Multiple Conditions match Metaset or Completion event.", 6164, listener);
                        matchedNodes.forEach(entry -> entry.second.setState(TaskState.SKIPPED, TaskState.SKIPPED));
                    }
                    state.completionState = CompletionState.TASKLIST_FAILED;
                }
            }
        }
    }

    /**
     * A fresh run starts completion waiting on every task and announces list-level waiting. A
     * resumed run takes only the tasks the execution reports as running. Names are the map keys,
     * which checkTaskName keeps unique.
     */
    private void doExecuteUnordered(ExecutionListener listener, ExecutionState state, boolean isResuming) {
        Map<String, AbstractTask> pendingTasks;  // Need map for fast access
        if (!isResuming) {
            tasks.forEach(task -> task.onCompletionStarted(null));
            onCompletionStarted(listener);
            pendingTasks = tasks.stream().collect(Collectors.toMap(AbstractSchedulerObject::getName, Function.identity()));
        } else {
            Set<String> runningTasks = execution.resumeUnordered();
            pendingTasks = tasks.stream()
                    .filter(task -> runningTasks.contains(task.getName()))
                    .collect(Collectors.toMap(AbstractSchedulerObject::getName, Function.identity()));
        }

        doExecuteUnordered(listener, state, pendingTasks);
    }

    /**
     * Each loop handles one completion event within the remaining list time. The per-loop finally
     * clears the event on the execution, so stale events are not processed twice.
     */
    private void doExecuteUnordered(ExecutionListener listener, ExecutionState state, Map<String, AbstractTask> pendingTasks) {
        try {
            while (!isInterrupted() && !pendingTasks.isEmpty()) {
                try {
                    Pair<CompletionState, SchedulerCompletionEvent> completion = receiveCompletionEvent(null, remainingTimeMsec);
                    SchedulerCompletionEvent event = completion.second;
                    // No event means nothing arrived in time; the leftover tasks are resolved
                    // after the loop.
                    if (event == null) {
                        break;
                    }
                    execution.setCompletionEvent(event);
                    // An event for the list resolves every remaining task as completed or failed,
                    // stores the event values as facets and ends the run.
                    if (event.isForTaskList()) {
                        if (event.isFailed()) {
                            resolvePendingTask(pendingTasks, TaskState.FAILED);
                            state.completionState = CompletionState.TASKLIST_FAILED;
                        } else {
                            resolvePendingTask(pendingTasks, TaskState.COMPLETED);
                        }
                        execution.doSetFacets(event.getValues());
                        return;
                    }

                    // Events for unknown or already resolved tasks are ignored.
                    AbstractTask task = pendingTasks.remove(event.getTaskName());
                    if (task == null) {  // no such pending task
                        continue;
                    }

                    // Failed or expired callbacks fire only if the task does not already have that
                    // completion state. With resumption enabled the task just leaves the pending
                    // set; otherwise the list fails.
                    if (!event.isOK()) {
                        if (event.isFailed() && task.execution.getCompletionState() != TaskState.FAILED) {
                            task.onCompletionFailed(listener, false, event.getValues());
                        } else if (event.isExpired() && task.execution.getCompletionState() != TaskState.EXPIRED_INCOMPLETE) {
                            task.onCompletionExpired(listener, completion.first);
                        }
                        if (task.needsExecution()) {
                            task.execution.doSetState(TaskState.SKIPPED);
                        }
                        if (task.isResumptionEnabled()) {
                            continue;
                        }
                        resolvePendingTask(pendingTasks, TaskState.SKIPPED);
                        state.completionState = CompletionState.TASKLIST_FAILED;
                        return;
                    }
                    if (task.execution.getCompletionState() != TaskState.COMPLETED) {
                        task.onCompletionCompleted(listener, false, event.getValues());
                    }

                    // After completion a task may still need its execution part. A failure without
                    // resumption fails the list, and TASKLIST_EXPIRED leaves the loop.
                    if (task.needsExecution()) {
                        CompletionState completionState = executeTask(task, () -> task.doExecutionPart(new Date(), listener));

                        if (completionState == CompletionState.TASK_FAILED && !task.isResumptionEnabled()) {
                            resolvePendingTask(pendingTasks, TaskState.SKIPPED);
                            state.completionState = CompletionState.TASKLIST_FAILED;
                            return;
                        } else if (completionState == CompletionState.TASK_UNDONE) {
                            // An undone task goes back into the pending set and starts waiting
                            // again after its undo delay, unless the delay ends the run.
                            task.onTaskUndone(listener);
                            pendingTasks.put(task.getName(), task);
                            completionState = completeTaskUndo(task, listener);
                            if (completionState != null) {
                                state.completionState = completionState;
                                break;
                            }
                            task.onCompletionStarted(listener); // initiate waiting for the next Completion Event
                        } else if (completionState == CompletionState.TASKLIST_EXPIRED) {
                            break;
                        }
                    }
                } catch (SchedulerException exception) {
                    // A receive failure is treated as an interruption, which ends the loop.
                    logError(exception, "Waiting for Completion Event interrupted.");
                    isInterrupted = true;
                } finally {
                    execution.resetCompletionEvent();
                }
            }
        } finally {
            execution.resetCompletionEvent();
        }

        // Interruption marks the leftover tasks INTERRUPTED_INCOMPLETE. Tasks still pending
        // without interruption mean the window ran out, so they become EXPIRED_INCOMPLETE.
        if (isInterrupted()) {
            resolvePendingTask(pendingTasks, TaskState.INTERRUPTED_INCOMPLETE);
            state.completionState = CompletionState.TASKLIST_INTERRUPTED;
        } else if (!pendingTasks.isEmpty()){
            resolvePendingTask(pendingTasks, TaskState.EXPIRED_INCOMPLETE);
            state.completionState = CompletionState.TASKLIST_EXPIRED;
        }
    }

    /**
     * The list-level advisory is skipped for TASK_DIRECT runs. Facets are read before the
     * execution is cleared, and setNotRunning comes last.
     */
    TaskListState completeExecution(CompletionState completionState, ExecutionListener listener) {
        TaskListState listState = convertCompletionState(completionState);

        execution.complete(listState);
        logExecInfo("Execution completed (State: " + listState + ").");
        if (execution.getExecutionMode() != ExecutionMode.TASK_DIRECT) {
            if (completionState == CompletionState.TASKLIST_COMPLETED) {
                onExecution(SchedulerAdvisoryType.TASKLIST_EXECUTION_COMPLETED, execution.doGetFacets(), listener, ExecutionListener::onTaskListCompleted);
            } else if (completionState == CompletionState.TASKLIST_FAILED || completionState == CompletionState.TASKLIST_TRANSACTED_FAIL) {
                onExecution(SchedulerAdvisoryType.TASKLIST_EXECUTION_FAILED, execution.doGetFacets(), listener, ExecutionListener::onTaskListFailed);
            } else if (completionState == CompletionState.TASKLIST_EXPIRED) {
                onExecution(SchedulerAdvisoryType.TASKLIST_EXECUTION_EXPIRED, execution.doGetFacets(), listener, ExecutionListener::onTaskListExpired);
            } else if (completionState == CompletionState.TASKLIST_INTERRUPTED) {
                onExecution(SchedulerAdvisoryType.TASKLIST_EXECUTION_INTERRUPTED, execution.doGetFacets(), listener, ExecutionListener::onTaskListInterrupted);
            }
        }

        execution.reset();
        execution = null;
        executionMetaset = null;
        executedTask = null;
        completionEvent = null;
        lastException = null;
        clearExecutionTimes();
        destroyExecutionContext();
        doSetThread(null);
        setNotRunning();
        return listState;
    }

    private void clearExecutionTimes() {
        endTimeMsec = null;
        taskListWindowMsec = 0L;
        remainingTimeMsec = 0L;
        expiresImmediately = false;
    }

    /**
     * Maps the terminal completion states onto list states.
     */
    private static TaskListState convertCompletionState(CompletionState completionState) {
        switch (completionState) {
            case TASKLIST_COMPLETED:
                return TaskListState.COMPLETED;
            case TASKLIST_FAILED:
                return TaskListState.FAILED;
            case TASKLIST_EXPIRED:
                return TaskListState.EXPIRED;
            case TASKLIST_INTERRUPTED:
                return TaskListState.INTERRUPTED;
            case TASKLIST_TRANSACTED_FAIL:
                return TaskListState.TRANSACTED_FAIL;
        }
        // Any other value, such as TASK_FAILED, maps to ENABLED.
        return TaskListState.ENABLED;
    }

    /**
     * The undo state is reset whatever the delay returns. null means retry the task; a non-null
     * state ends the run.
     */
    protected CompletionState completeTaskUndo(AbstractTask task, ExecutionListener listener) {
        CompletionState state = sleep(task.getUndoDelay(), task, listener, true);
        task.resetUndo();
        return state;
    }

    private void onRuleSetError(ExecNode node, String errorMessage, int errorCode, ExecutionListener listener) {
        node.task.execution.doSetError(errorMessage, errorCode);
        node.task.onExecution(SchedulerAdvisoryType.RULE_SET_ERROR, listener, ExecutionListener::onRuleSetError);
    }

    void executeExceptionTask(AbstractTask task, ExecutionListener listener) {
        ExceptionTask exceptionTask = getExceptionTaskForExecution(task);
        if (exceptionTask != null) {
            executeTask(exceptionTask, () -> exceptionTask.doExecute(new Date(), listener));
        }
    }

    /**
     * The task's own handler takes priority over the list-level one; nothing runs if neither
     * exists.
     */
    private ExceptionTask getExceptionTaskForExecution(AbstractTask task) {
        ExceptionTask exceptionTask = task.getExceptionTask(); // First try task-specific exception handler
        return exceptionTask != null ? exceptionTask : getExceptionTask();
    }

    /**
     * The finally clears executedTask even when the executor throws.
     */
    private <R> R executeTask(AbstractTask task, Supplier<R> executor) {
        try {
            executedTask = task;
            return executor.get();
        } finally {
            executedTask = null;
        }
    }

    /**
     * An event already captured during task execution is used first. Otherwise the wait is bounded
     * by the list window, and every failure is wrapped as 6151.
     */
    Pair<CompletionState,SchedulerCompletionEvent> receiveCompletionEvent(String taskName, long timeWindowMsec)
            throws SchedulerException {
        if (execution.getCompletionEvent() != null) {  // Completion Event for Task List was received during Task execution
            completionEvent = execution.getCompletionEvent();
            return doProcessCompletionEvent();
        }

        // An already expired list returns TASKLIST_EXPIRED without waiting.
        if (isTimeExpired()) {
            return new Pair<>(CompletionState.TASKLIST_EXPIRED, null);
        }
        try {
            // Caps the wait at the list's remaining time, e.g. 5000 requested with 3000 left waits
            // 3000.
            timeWindowMsec = adjustTimeAgainstTaskListWindow(timeWindowMsec);

            logExecInfo("Remaining Time for Completion: " + formatInterval(timeWindowMsec) + ".");
            if (taskName != null) {  // waiting for specific task
                // End time for waiting for specific task completion
                long endTimeMsec = timeWindowMsec <= 0 ? -1L : System.currentTimeMillis() + timeWindowMsec;
                // Events for other tasks are received and dropped until the named task's event, a
                // list-level event or a timeout. With endTimeMsec -1 the loop ends only on such an
                // event or interruption.
                for (long remainingTimeMsec = timeWindowMsec;
                     !isInterrupted() && !isTimeExpired(endTimeMsec, remainingTimeMsec);
                     remainingTimeMsec = calculateRemainingTime(endTimeMsec)
                ) {
                    completionEvent = doReceiveCompletionEvent(remainingTimeMsec);
                    if (completionEvent == null
                            || completionEvent.isForTaskList()
                            || completionEvent.getTaskName().equals(taskName)) {
                        break;
                    }
                }
            } else {
                // Without a task name, the first event of any kind is taken.
                completionEvent = doReceiveCompletionEvent(timeWindowMsec);
            }

            if (completionEvent != null) {
                logExecInfo("Received Completion Event (" + completionEvent + ").");
                return doProcessCompletionEvent();
            } else {
                logExecInfo("No Completion Event received.");
                return onCompletionEventExpired(isTimeExpired());
            }
        } catch (Exception exception) {
            throw new SchedulerException(6151, exception);
        }
    }

    /**
     * A positive window waits with a timeout; zero or less waits without one.
     */
    private SchedulerCompletionEvent doReceiveCompletionEvent(long timeWindowMsec) throws Exception {
        return timeWindowMsec > 0L ? (SchedulerCompletionEvent)completionEventReceiver.receive(timeWindowMsec)
                : (SchedulerCompletionEvent)completionEventReceiver.receive();
    }

    /**
     * For an expired event, a list-level one means TASKLIST_EXPIRED and a task-level one means
     * TASK_FAILED. Unordered lists keep the event for task-level expiry so the loop can find the
     * task. Other events return a null state.
     */
    private Pair<CompletionState,SchedulerCompletionEvent> doProcessCompletionEvent() {
        if (completionEvent.isExpired()) {
            if (isUnordered()) {
                return completionEvent.isForTaskList() ? onCompletionEventExpired(true) : new Pair<>(CompletionState.TASK_FAILED, completionEvent);
            } else {
                return onCompletionEventExpired(completionEvent.isForTaskList());
            }
        }
        return new Pair<>(null, completionEvent);
    }

    SchedulerCompletionEvent doGetCompletionEvent() {
        return completionEvent;
    }

    private static Pair<CompletionState,SchedulerCompletionEvent> onCompletionEventExpired(boolean isForTaskList) {
        return new Pair<>(isForTaskList ? CompletionState.TASKLIST_EXPIRED : CompletionState.TASK_FAILED, null);
    }

    /**
     * An end time of zero or less means there is no deadline.
     */
    private static boolean isTimeExpired(long endTimeMsec, long remainingTimeMsec) {
        return endTimeMsec > 0 && remainingTimeMsec <= 0;
    }

    private static long calculateRemainingTime(long endTimeMsec) {
        return endTimeMsec <= 0 ? -1L : endTimeMsec - System.currentTimeMillis();
    }

    private boolean isInfiniteTaskListWindow() {
        return taskListWindowMsec <= 0;
    }

    /**
     * A past until time is accepted only with autoExpire, and it then forces immediate expiry. The
     * time becomes endTimeMsec for calculateEndTime.
     */
    @Override
    protected void setUntilTime(Date untilTime, boolean autoExpire) throws SchedulerException {
        if (untilTime != null) {
            if (untilTime.before(new Date())) {
                if (!autoExpire) {
                    throw new SchedulerException(6165, "Value of parameter 'untilTime' must be after the current time.");
                }
                expiresImmediately = true;
            }
            endTimeMsec = untilTime.getTime();
        }
    }

    /**
     * Without a preset end, a 10-minute window started at T ends at T+600000. With a preset end,
     * the window is end minus start. An infinite window gives end and remaining of -1.
     */
    void calculateEndTime(Date startTime) {
        long startTimeMsec = startTime.getTime();
        if (endTimeMsec == null) {
            taskListWindowMsec = getTaskListWindowMsec();
            endTimeMsec = getEndTimeMsec(startTimeMsec);
        } else {
            taskListWindowMsec = endTimeMsec - startTimeMsec;
        }
        remainingTimeMsec = getRemainingTime(endTimeMsec);

        logExecInfo("End Time: " + AbstractSchedulerOperation.formatExecTime(getExpirationDate()) + ", Time Window: " + formatInterval(taskListWindowMsec) +
                ", Remaining Time: " + formatInterval(remainingTimeMsec) + ".");
    }

    /**
     * Non-positive values pass through unchanged, so -1 stays -1 and means infinite.
     */
    private long getTaskListWindowMsec() {
        return taskListWindow > 0 ? taskListWindowUnit.toMillis(taskListWindow) : taskListWindow;
    }

    private long getEndTimeMsec(long startTimeMsec) {
        return isInfiniteTaskListWindow() ? -1L : startTimeMsec + taskListWindowMsec;
    }

    /**
     * Refreshes remainingTimeMsec before testing it, so every call reflects the current clock.
     */
    boolean isTimeExpired() {
        calculateRemainingTime();
        if (isTimeExpired(remainingTimeMsec)) {
            logExecInfo("Execution Time expired.");
            return true;
        }
        return false;
    }

    /**
     * Forced expiry wins; an infinite window never expires on time alone.
     */
    private boolean isTimeExpired(long remainingTimeMsec) {
        return expiresImmediately || !isInfiniteTaskListWindow() && remainingTimeMsec <= 0;
    }

    private void calculateRemainingTime() {
        remainingTimeMsec = getRemainingTime(endTimeMsec);
        logExecInfo("Total Remaining Time: " + formatInterval(remainingTimeMsec) + ".");
    }

    /**
     * The result may be negative once the end time has passed.
     */
    private long getRemainingTime(long endTimeMsec) {
        return isInfiniteTaskListWindow() && !expiresImmediately ? -1L : endTimeMsec - System.currentTimeMillis();
    }

    /**
     * With an infinite window the request is unchanged. Otherwise 5000 with 3000 left gives 3000,
     * and a request of 0 (no limit) gives the 3000 left.
     */
    long adjustTimeAgainstTaskListWindow(long timeMsec) {
        return isInfiniteTaskListWindow() ? timeMsec : timeMsec > 0 ? Math.min(remainingTimeMsec, timeMsec) : remainingTimeMsec;
    }

    private static void resolvePendingTask(ExecNode node, TaskState completionState) {
        resolvePendingTask(node.pendingTasks, completionState);
    }

    private static void resolvePendingTask(Map<String, AbstractTask> tasks, TaskState completionState) {
        resolvePendingTask(tasks.values(), completionState);
    }

    /**
     * The main state comes from task.getState(TaskState.SKIPPED); only the completion state is
     * forced.
     */
    private static void resolvePendingTask(Collection<AbstractTask> tasks, TaskState completionState) {
        tasks.forEach(task -> task.execution.setStates(task.getState(TaskState.SKIPPED), completionState));
    }

    void resetTaskExecutions() {
        doResetTaskExecutions(tasks);
        doResetTaskExecutions(exceptionTasks);
    }
    
    void doResetTaskExecutions(List<AbstractTask> tasks) {
        tasks.forEach(AbstractTask::reset);
    }

    // Scheduler interface

    public TaskListExecution getExecution() {
        return execution;
    }

    /**
     * The execution queries below delegate to the scheduler, keyed by this list's id.
     */
    public TaskListExecution getLastExecution() {
        return scheduler.getLastExecution(getOID());
    }

    public TaskListExecution getExecution(String eid) throws SchedulerException {
        return scheduler.getExecution(getOID(), eid);
    }

    public List<TaskListExecution> getExecutions() throws SchedulerException {
        return getExecutions(true);
    }

    public List<TaskListExecution> getExecutions(boolean orderByAsc) throws SchedulerException {
        return scheduler.getExecutions(getOID(), orderByAsc);
    }

    public List<TaskListExecution> getExecutions(Date fromTime, Date toTime) throws SchedulerException {
        return getExecutions(fromTime, toTime, true);
    }

    public List<TaskListExecution> getExecutions(Date fromTime, Date toTime, boolean orderByAsc) throws SchedulerException {
        return scheduler.getExecutions(getOID(), fromTime, toTime, orderByAsc);
    }

    public List<TaskListExecution> getExecutions(Date fromTime, Date toTime, String condition) throws SchedulerException {
        return scheduler.getExecutions(getOID(), fromTime, toTime, condition);
    }

    public List<TaskListExecution> getExecutions(String condition) throws SchedulerException {
        return getExecutions(null, null, condition);
    }

    public List<TaskListExecution> getLastExecutions(int count) throws SchedulerException {
        return getLastExecutions(count, false);
    }

    public List<TaskListExecution> getLastExecutions(int count, boolean orderByAsc) throws SchedulerException {
        return scheduler.getLastExecutions(getOID(), count, orderByAsc);
    }

    public void setPostComplete(Date endTime) throws SchedulerException {
        setPostComplete(null, endTime);
    }
    public void setPostComplete(String eid, Date endTime) throws SchedulerException {
        scheduler.setPostCompleteState(getOID(), eid, null, endTime, currentUser);
    }
    public void setPostCompleteTask(String taskName, Date endTime) throws SchedulerException {
        setPostCompleteTask(null, taskName, endTime);
    }
    /**
     * A task name is required (6005). The list-level form passes null instead.
     */
    public void setPostCompleteTask(String eid, String taskName, Date endTime) throws SchedulerException {
        if (StringUtils.isEmpty(taskName)) {
            throw new SchedulerException(6005, "Task name cannot be null or empty.");
        }
        scheduler.setPostCompleteState(getOID(), eid, taskName, endTime, currentUser);
    }

    /**
     * Formats the command from the list name and clause. Any failure is wrapped as 6151.
     */
    public RowSet describeExec(String whereClause) throws SchedulerException {
        DescribeTaskListOperation operation = (DescribeTaskListOperation)scheduler.getDSLOperation(DESCRIBE_TASKLIST);
        String command = String.format(DESCRIBE_EXEC_COMMAND, getName(), whereClause);
        try {
            return DescribeTaskListOperation.describeExec(operation, command, scheduler.getScheduler(getOwner()));
        } catch (Exception exception) {
            throw new SchedulerException(6151, exception);
        }
    }

    @Override
    protected UUID getEID() {
        return execution != null ? execution.getEID() : null;
    }

    public Metaset getExecutionMetaset() {
        return scheduler.doCopy(executionMetaset);
    }
    Metaset doGetExecutionMetaset() {
        return executionMetaset;
    }
    @Override
    protected void setExecutionMetaset(Metaset executionMetaset) throws SchedulerException {
        doSetExecutionMetaset(checkExecutionMetaset(executionMetaset));
    }
    void setNonNullExecutionMetaset(Metaset executionMetaset) throws SchedulerException {
        doSetExecutionMetaset(checkNonNullExecutionMetaset(executionMetaset));
    }
    void doSetExecutionMetaset(Metaset executionMetaset) throws SchedulerException {
        this.executionMetaset = executionMetaset;
    }
    /**
     * With null and an associated Metaset, the stored instance is used, or a new one if none
     * exists. Without an associated Metaset a new one named "<list>$ExecutionMetaset" is made. A
     * non-null argument goes through checkNonNullExecutionMetaset.
     */
    Metaset checkExecutionMetaset(Metaset executionMetaset) throws SchedulerException {
        if (executionMetaset == null) {
            if (metasetId != null) {
                executionMetaset = getMetasetInstance();
                return executionMetaset != null ? executionMetaset : scheduler.newMetasetInstance(metasetId);
            } else {
                return new Metaset(getName() + "$ExecutionMetaset", currentUser);
            }
        }
        return checkNonNullExecutionMetaset(executionMetaset);
    }

    Metaset checkNonNullExecutionMetaset(Metaset executionMetaset) throws SchedulerException {
        if (metasetId != null) {
            checkMetasetModel(executionMetaset);
            return scheduler.doCopy(executionMetaset);
        } else {
            throw new SchedulerException(6152, toLogNameWithPrefix() + " has no associated Metaset.");
        }
    }

    /**
     * The execution metaset is preferred over the associated Metaset; with neither, the source is
     * returned unchanged.
     */
    @Override
    protected Object resolveMetaset(String source) {
        if (metasetId != null || executionMetaset != null) {
            return doResolveMetaset(source, executionMetaset != null ? executionMetaset : scheduler.getMetaset(metasetId));
        } else {
            return source;
        }
    }

    /**
     * Returns the metaset value itself, not substituted text. "x$metaset:{a}y" yields the value of
     * "a" and drops the surrounding text, and input without both markers is returned unchanged.
     */
    private Object doResolveMetaset(String source, Metaset metaset) {
        int iMetasetStart = source.indexOf(METASET_START);
        if (iMetasetStart != -1) {
            int iMetasetEnd = source.indexOf(METASET_END, iMetasetStart + METASET_END.length());
            if (iMetasetEnd != -1) {
                return metaset.get(source.substring(iMetasetStart + METASET_START.length(), iMetasetEnd));
            }
        }
        return source;
    }

    // stop & resume

    @Override
    protected void stop() throws SchedulerException {
        // The flag is set before waking, so the loops see it once they resume; closing the
        // receiver ends the completion wait setup.
        logInfo("Trying to forcible stop " + toLogNameWithPrefix() + "...");
        setInterrupted(true);
        if (executedTask != null) {
            executedTask.stop();
        }
        wakeUp();
        destroyCompletionEventReceiver();
    }
    /**
     * Synchronized accessors on the volatile flag.
     */
    private synchronized boolean isInterrupted() {
        return isInterrupted;
    }
    private synchronized void setInterrupted(boolean isInterrupted) {
        this.isInterrupted = isInterrupted;
    }

    /**
     * The delay is multiplied by 1000 and capped by the list window, so 2 waits up to 2000 ms.
     * null means the wait ended normally (or delay was not positive). Expiry before or after the
     * wait gives TASKLIST_EXPIRED, and an interrupted wait gives TASKLIST_INTERRUPTED.
     */
    private CompletionState sleep(long delay, AbstractTask task, ExecutionListener listener, boolean forUndo) {
        if (delay > 0) {
            try {
                if (isTimeExpired()) {
                    return CompletionState.TASKLIST_EXPIRED;
                }
                isSleeping = true;
                if (forUndo) {
                    task.onDelay(SchedulerAdvisoryType.TASK_UNDO_DELAY_STARTED, listener, ExecutionListener::onTaskUndoDelayStarted, delay);
                } else  {
                    task.onDelay(SchedulerAdvisoryType.TASK_DELAY_STARTED, listener, ExecutionListener::onTaskDelayStarted, delay);
                }
                // A false result from sleepNoInterrupt is treated as an interruption by stop.
                if (!Utils.sleepNoInterrupt(adjustTimeAgainstTaskListWindow(delay * 1000))) {
                    return CompletionState.TASKLIST_INTERRUPTED;
                }
                if (isTimeExpired()) {
                    return CompletionState.TASKLIST_EXPIRED;
                }
            } finally {
                isSleeping = false;
            }
            if (forUndo) {
                task.onExecution(SchedulerAdvisoryType.TASK_UNDO_DELAY_COMPLETED, listener, ExecutionListener::onTaskUndoDelayCompleted);
            } else {
                task.onExecution(SchedulerAdvisoryType.TASK_DELAY_COMPLETED, listener, ExecutionListener::onTaskDelayCompleted);
            }
        }
        return null;
    }

    /**
     * Interrupts the executing thread only during a delay.
     */
    private void wakeUp() {
        if (isSleeping && thread != null) {
            thread.interrupt();
        }
    }

    public void complete() throws SchedulerException {
        complete(null, null);
    }

    public void complete(String eventKey, String correlationId) throws SchedulerException {
        doComplete(eventKey, correlationId, false);
    }

    public void fail() throws SchedulerException {
        fail(null, null);
    }

    public void fail(String eventKey, String correlationId) throws SchedulerException {
        doComplete(eventKey, correlationId, true);
    }

    /**
     * Facets are built only from non-empty values; with both empty, null is passed.
     */
    private void doComplete(String eventKey, String correlationId, boolean failed) throws SchedulerException {
        Map<String, Object> facets = null;
        if (!StringUtils.isEmpty(eventKey) || !StringUtils.isEmpty(correlationId)) {
            facets = new HashMap<>();
            if (!StringUtils.isEmpty(eventKey)) {
                facets.put("eventKey", eventKey);
            }
            if (!StringUtils.isEmpty(correlationId)) {
                facets.put("correlationId", correlationId);
            }
        }
        scheduler.completeTask(null, getName(), null, getOwner(), facets, false, false);
    }

    /**
     * Resumes an incomplete last execution. Expired runs and ordered lists are moved to
     * interrupted; a missing or completed execution re-enables the list instead.
     */
    TaskListState resume() throws SchedulerException {
        TaskListExecution execution = getLastExecution();
        if (execution != null && !execution.isCompleted()) {
            logInfo("Last Execution was not completed. Trying to resume...");

            // Restores the until time, forcing immediate expiry when it precedes the start time.
            if (execution.getUntilTime() != null) {
                endTimeMsec = execution.getUntilTime().getTime();
                if (execution.getUntilTime().before(execution.getStartTime())) {
                    expiresImmediately = true;
                }
            }
            calculateEndTime(execution.getStartTime());
            if (isTimeExpired(remainingTimeMsec)) {
                return interruptExecution(execution, "Last Execution time expired. Moving to interrupted state...");
            }
            // Only unordered lists can continue, since their progress is kept as per-task
            // completion state.
            if (!isUnordered()) {
                return interruptExecution(execution, "Moving to interrupted state...");
            }
            try {
                this.execution = execution;
                this.execution.init(this);
                // Task executions are reattached by name from the restored execution.
                tasks.forEach(task -> task.execution = execution.getTaskExecution(task.getName()));
                setExecutionMetaset();

                initExecutionContext();

                // A scheduled list resumes on the caller's thread and returns its result.
                // Otherwise a new thread resumes it and COMPLETED is returned at once.
                if (isScheduled()) {
                    return doResume();
                } else {
                    FabricThreadManager.getInstance().createThread(
                            "FSYS:Scheduler.Executor:TaskList",
                            "Resumes a task list.",
                            () -> { doResume(); }).start();
                }
            } catch (SchedulerException exception) {
                interruptExecution(execution, "Resuming Last Execution failed. Moving to interrupted state...");
                throw exception;
            }
        } else {
            // Should not happen
            logError("Last Execution was not found or marked as completed, but state is RUNNING. Moving to ENABLED state...");
            // Rebuilds the tree and marks the list ENABLED.
            doEnable();
            state = TaskListState.ENABLED;
            updateInStorage();
        }
        return TaskListState.COMPLETED;
    }

    /**
     * Values saved after the run are preferred over those saved before it. They are applied to a
     * clone of the Metaset template.
     */
    private void setExecutionMetaset() throws SchedulerException {
        if (metaset != null) {
            Map<String, Object> values = execution.doGetAfterMetasetValues();
            if (values == null) { // Task List has not been completed
                values = execution.doGetBeforeMetasetValues();
            }
            if (values != null) {
                executionMetaset = metaset.clone();
                for (Map.Entry<String, Object> entry : values.entrySet()) {
                    executionMetaset.set(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    private TaskListState doResume() {
        setExecutionThread();
        return doExecute(null, true).second;
    }

    void interruptExecution(String message) {
        TaskListExecution execution = getLastExecution();
        if (execution != null && !execution.isCompleted()) {
            interruptExecution(execution, message);
        }
    }

    /**
     * Always reports EXPIRED to the caller after marking the execution interrupted.
     */
    private TaskListState interruptExecution(TaskListExecution execution, String message) {
        logInfo(message);
        execution.interruptCompletion(this);
        clearExecutionTimes();
        setNotRunning();
        return TaskListState.EXPIRED;
    }

    // State validation
    @Override
    protected void checkEnabled() throws SchedulerException {
        if (state == TaskListState.DISABLED) {
            throw new SchedulerException(6139, toLogNameWithPrefix() + " is disabled.");
        }
    }
    @Override
    protected void checkDisabled() throws SchedulerException {
        if (state != TaskListState.DISABLED) {
            throw new SchedulerException(6138, toLogNameWithPrefix() + " is enabled and cannot be changed.");
        }
    }

    /**
     * Both list runs and single-task runs count as running.
     */
    @Override
    protected boolean isRunning() {
        return state == TaskListState.RUNNING || state == TaskListState.TASK_RUNNING;
    }
    @Override
    protected void checkNotRunning() throws SchedulerException {
        if (isRunning()) {
            throw new SchedulerException(6140, toLogNameWithPrefix() + " is running.");
        }
    }
    protected void checkRunning() throws SchedulerException {
        if (!isRunning()) {
            throw new SchedulerException(6141, toLogNameWithPrefix() + " is not running.");
        }
    }
    @Override
    protected void setRunning() {
        setRunning(false);
    }
    protected void setRunning(boolean fromTask) {
        state = fromTask ? TaskListState.TASK_RUNNING : TaskListState.RUNNING;
        updateInStorage();
    }
    /**
     * A DISABLED state, e.g. set by a forced disable, is kept.
     */
    @Override
    protected void setNotRunning() {
        if (state != TaskListState.DISABLED) {
            state = TaskListState.ENABLED;
            updateInStorage();
        }
    }

    /**
     * A list attached to a schedule may run only in SCHEDULED mode.
     */
    @Override
    protected void checkExecutionMode(ExecutionMode executionMode) throws SchedulerException {
        if (isScheduled() && executionMode != ExecutionMode.SCHEDULED) {
            throw new SchedulerException(6143, toLogNameWithPrefix() + " is scheduled and cannot be executed directly.");
        }
    }

    // Advisory and exception support

    void onCompletionStarted(ExecutionListener listener) {
        if (listener != null) {
            listener.onTaskListWaiting(this, execution);
        }
    }

    /**
     * The listener is optional, but the advisory is always raised.
     */
    void onExecution(SchedulerAdvisoryType type, Map<String, Object> facets, ExecutionListener listener, ListenerHelper listenerHelper) {
        if (listener != null) {
            listenerHelper.listen(listener, this, execution);
        }
        raiseAdvisory(type, execution, facets);
    }

    private void raiseAdvisory(SchedulerAdvisoryType type, TaskListExecution execution, Map<String, Object> facets) {
        raiseAdvisory(type, null, execution, facets, null);
    }

    /**
     * Scheduled executions with a job report through the job; everything else goes to the
     * scheduler with this list's event scope.
     */
    void raiseAdvisory(SchedulerAdvisoryType type, Task task, TaskListExecution execution, Map<String, Object> facets, Long delay) {
        if (execution != null && execution.getExecutionMode() == ExecutionMode.SCHEDULED && job != null) {
            job.raiseAdvisory(type, task, execution, facets, delay);
        } else {
            scheduler.raiseAdvisory(
                    type,
                    null,
                    getName(),
                    task != null ? task.getName() : null,
                    execution,
                    facets,
                    delay,
                    getEventScope());
        }
    }

    void raiseException(Throwable cause, Task task, TaskListExecution execution) {
        if (execution != null && execution.getExecutionMode() == ExecutionMode.SCHEDULED && job != null) {
            job.raiseException(cause, task, execution);
        } else {
            scheduler.raiseException(
                    cause,
                    null,
                    getName(),
                    task != null ? task.getName() : null,
                    execution,
                    getEventScope());
        }
    }

    // Other methods

    @Override
    protected void initExecutionContext() throws SchedulerException {
        // Must run after the execution exists, because a receiver failure is recorded on it.
        initCompletionEventReceiver();
        initDataspaceAccessorProvider();
    }

    /**
     * Only manually completed lists get a receiver. On failure the execution is marked failed and
     * the exception is rethrown.
     */
    private void initCompletionEventReceiver() throws SchedulerException {
        try {
            if (isManuallyCompleted()) {
                completionEventReceiver = scheduler.createCompletionEventReceiver(this);
            }
        } catch (SchedulerException exception) {
            execution.setFailed(Utils.formatException(exception, "\n"), exception.getErrorCode());
            throw exception;
        }
    }

    private void destroyExecutionContext() {
        destroyCompletionEventReceiver();
        destroyDataspaceAccessorProvider();
    }

    private void destroyCompletionEventReceiver() {
        if (completionEventReceiver != null) {
            completionEventReceiver.close();
            completionEventReceiver = null;
        }
    }

    /**
     * A new provider per execution, built with the transacted flag.
     */
    private void initDataspaceAccessorProvider() {
        dataspaceAccessorProvider = new DataspaceAccessorProviderForTaskList(transacted);
    }

    private void destroyDataspaceAccessorProvider() {
        if (dataspaceAccessorProvider != null) {
            dataspaceAccessorProvider.close();
            dataspaceAccessorProvider = null;
        }
    }

    DataspaceAccessorProviderForTaskList getDataspaceAccessorProvider() {
        return dataspaceAccessorProvider;
    }

    @Override
    protected void doUpdateInStorage() {
        scheduler.doUpdate(this);
    }
    void updateExecution(TaskListExecution execution) {
        scheduler.doUpdate(getOID(), execution);
    }

    // Rule sets

    public synchronized RuleSet addRuleSet(String name, String description, String taskName) throws SchedulerException {
        // The name must be unique across all rule sets (6157). The task must exist, have no rule
        // set and have no direct successor (6147), since a node is either direct or conditional.
        checkRuleSetName(name);
        AbstractTask task = getTaskWithCheck(taskName);
        checkAbsenceRuleSet(task, "");
        checkAbsenceNextTaskAfter(task.getOID(), taskName);
        RuleSet result = new RuleSet(name, description);
        task.setRuleSet(result);
        return result;
    }

    void checkRuleSetName(String ruleSetName) throws SchedulerException {
        doCheckName(ruleSetName, this::existsRuleSet, "Rule Set", 6157);
    }

    /**
     * Validates the name format before checking existence.
     */
    static void doCheckName(String name, Predicate<String> existencePredicate, String namePrefix, int errorCode) throws SchedulerException {
        SchedulerImpl.checkName(name);
        if (existencePredicate.test(name)) {
            throw new SchedulerException(errorCode, namePrefix + " " + toLogName(name) + " already exists.");
        }
    }

    /**
     * Rule sets live on tasks, so these lookups scan regular tasks for a matching name.
     */
    public synchronized void removeRuleSet(String name) {
        tasks.stream().filter(task -> hasRuleSet(task, name)).findFirst()
                .ifPresent(task -> task.setRuleSet(null));
    }

    public RuleSet getRuleSet(String name) {
        return tasks.stream().filter(task -> hasRuleSet(task, name)).findFirst()
                .map(AbstractTask::getRuleSet).orElse(null);
    }

    public synchronized boolean existsRuleSet(String name) {
        return tasks.stream().anyMatch(task -> hasRuleSet(task, name));
    }

    public synchronized List<String> listRules() {
        return tasks.stream()
                .filter(AbstractTask::hasRuleSet)
                .map(task -> task.getRuleSet().getName())
                .collect(Collectors.toList());
    }

    public synchronized List<RuleSet> getRuleSets() {
        return tasks.stream()
                .filter(AbstractTask::hasRuleSet)
                .map(AbstractTask::getRuleSet)
                .collect(Collectors.toList());
    }

    /**
     * Finds the rule set that has a rule targeting the given task.
     */
    public synchronized RuleSet getRuleSetByExecTask(UUID taskOID) {
        return tasks.stream()
                .filter(AbstractTask::hasRuleSet)
                .filter(task -> task.getRuleSet().existsRuleByExecTask(taskOID))
                .findFirst()
                .map(AbstractTask::getRuleSet)
                .orElse(null);
    }

    /**
     * The error names both ends of the existing transition.
     */
    void checkAbsenceNextTaskAfter(UUID taskOID, String taskName) throws SchedulerException {
        String afterTask = taskOID == Task.START_TASK_OID ? "Start" : "Task " + toLogName(taskName);
        Task nextTask = getNextTaskAfter(taskOID);
        if (nextTask != null) {
            throw new SchedulerException(6147, "State Transition after " +
                    afterTask + " already exists (" + toLogName(taskName) + " -> " + toLogName(nextTask) +").");
        }
    }

    void checkAbsenceRuleSet(AbstractTask task, String extendedError) throws SchedulerException {
        if (task.hasRuleSet()) {
            throw new SchedulerException(6161, "Task " + toLogName(task) + " has Rule Set." + extendedError);
        }
    }

    /**
     * Refused with 6147 when some rule already targets the task.
     */
    void checkAbsenceRuleSetByExecTask(Task execTask) throws SchedulerException {
        RuleSet ruleSet = getRuleSetByExecTask(execTask.getOID());
        if (ruleSet != null) {
            throw new SchedulerException(6147, "Conditional State Transition to Task " + toLogName(execTask) +
                    " already exists (in Rule Set " + toLogName(ruleSet) + ")."
            );
        }
    }

    private static boolean hasRuleSet(AbstractTask task, String ruleSetName) {
        return task.hasRuleSet() && task.getRuleSet().getName().equals(ruleSetName);
    }

    @Override
    public String toString() {
        return getName() + "(" +
                super.toString() +
                ", state=" + getState() +
                ", tasks(" + tasks + ")" +
                ")";
    }

    /**
     * Goes through the copy constructor, so the clone shares runtime state.
     */
    @Override
    public TaskList clone() {
        return new TaskList(this, currentUser);
    }

    /**
     * Prefixes messages with the execution id while a run is active.
     */
    void logExecInfo(String message) {
        logInfo((execution != null ? "[" + execution.getEID() + "] " : "") + message);
    }

    @Override
    String toLogNameWithPrefix() {
        return toLogNameWithPrefix(getName());
    }

    static String toLogNameWithPrefix(String name) {
        return "Task List " + toLogName(name);
    }

    /**
     * 5000 gives "5000 milliseconds", -1 gives "infinite", and 0 or any other negative gives
     * "none".
     */
    static String formatInterval(long interval) {
        return interval > 0 ? interval + " milliseconds" : (interval == -1 ? "infinite" : "none");
    }
}
