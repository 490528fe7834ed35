/*
 * Stores scheduler objects in tables of the SCH dataspace: time windows, metasets, per-task-list
 * metaset instances, task lists, jobs, executions, templates and event triggers. Time windows,
 * metasets, task lists, jobs and triggers are also cached in concurrent maps, while instances,
 * executions and templates are read from their tables on each call. init converts and migrates
 * legacy data from the SDS dataspace, creates any missing tables and loads each cached kind,
 * removing objects that fail to initialise. open then works from those maps to enable task lists,
 * jobs and triggers and to resume incomplete runs. Rows written in older layouts are read by
 * temporarily installing older serialization schemas around the read.
 */
package com.alvitra.sef.scheduler;

import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.ds.schema.collection.CollectionMetaData;
import com.alvitra.ds.schema.collection.Tuple;
import com.alvitra.lib.utils.Base64;
import com.alvitra.lib.utils.Pair;
import com.alvitra.lib.utils.TimeWindow;
import com.alvitra.omf.java.SerialSchema;
import com.alvitra.omf.java.SerialSupport;
import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.NamedObject;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.rowset.RowSetPrinter;
import com.alvitra.sef.dataspace.DataspaceComponent;
import com.alvitra.sef.dataspace.DataspaceComponentException;
import com.alvitra.sef.dispatcher.AbstractSystemStore;
import com.alvitra.sef.scheduler.trigger.SystemTaskFactory;
import com.alvitra.sef.scheduler.trigger.SystemTaskImpl;
import com.alvitra.sef.scheduler.trigger.SystemTaskTriggerImpl;
import com.alvitra.sef.utils.RepositoryUtils;
import com.alvitra.sef.utils.Utils;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.tuple.Triple;

/**
 * {@code SchedulerStore} manages the scheduler persistent storage and handles scheduling CRUD
 * operations with it. Each scheduling object type is stored in its own table.
 */
class SchedulerStore extends AbstractSystemStore {
    /**
     * The time window table is keyed by NAME alone, and the window start and end are stored as
     * epoch milliseconds in two long columns.
     */
    private static final String TIME_WINDOWS_TABLE_NAME = "TIME_WINDOWS";

    /**
     * These names carry no dataspace prefix, so the statements below use them as they are; the
     * migration helpers add the SCH. or SDS. prefix through getTableName.
     */
    private static final String METASETS_TABLE_NAME = "SCHEDULER_METASETS";
    private static final String METASET_INSTANCES_TABLE_NAME = "SCHEDULER_METASET_INSTANCES";
    private static final String TASK_LISTS_TABLE_NAME = "SCHEDULER_TASK_LISTS";
    private static final String JOBS_TABLE_NAME = "SCHEDULER_JOBS";
    private static final String EXECUTIONS_TABLE_NAME = "SCHEDULER_EXECUTIONS";
    private static final String TRIGGERS_TABLE_NAME = "SCHEDULER_EVENT_TRIGGERS";
    private static final String TEMPLATES_TABLE_NAME = "SCHEDULER_TEMPLATES";

    /**
     * Handed to each loaded metaset, task list, job and trigger during initialisation, and asked
     * for the default owner when legacy triggers are converted.
     */
    private SchedulerImpl scheduler;
    /**
     * The caches are keyed by name or OID. Concurrent maps let the unsynchronized getters read
     * while the synchronized mutators write, and each map is filled by its init loader and then
     * kept in step with the table writes below.
     */
    private Map<String, TimeWindow> timeWindows = new ConcurrentHashMap<>();
    private Map<UUID, Metaset> metasets = new ConcurrentHashMap<>();
    private Map<UUID, TaskList> taskLists = new ConcurrentHashMap<>();
    private Map<UUID, AbstractJob> jobs = new ConcurrentHashMap<>();
    private Map<UUID, EventTaskTrigger> triggers = new ConcurrentHashMap<>();
    /**
     * Used only by serialize and deserialize, which are synchronized around it, during the
     * conversion of Base64 text columns.
     */
    private JSONSerializer serializer;

    /**
     * The SCH name passed to the base class is the same dataspace name that migrateTable and
     * addModifiedColumnToTable use.
     */
    SchedulerStore(SchedulerImpl scheduler) throws Exception {
        super("SCH");
        this.scheduler = scheduler;
        // Derives a named serializer from the context-wide JSON serializer; with skipNulls set,
        // fields holding null are left out of the output.
        serializer = JSONSerializer.builder(getContext().getJSONSerializer())
                .setName("sys$Scheduler").setSkipNulls(true).build();
        // The same serializer instance is given to the scheduler, so its email handling shares
        // these settings.
        scheduler.initEmailSerializer(serializer);
    }

    /**
     * Steps run in a fixed order: legacy conversion and migration first, then table creation, so
     * createTables only creates tables that neither earlier step produced; then the loaders run
     * for windows, metasets, task lists, jobs and triggers. A failure in any step propagates out
     * of init and stops the later steps.
     */
    void init() throws Exception {
        // Without an accessor nothing is converted, created or loaded, and every cache stays
        // empty.
        if (accessor != null) {
            convertDataInSDSDataspace();   // Used only when converting old format data in SDS dataspace
            migrateSDSToSCH();             // Used only when migrating tables from SDS dataspace to SCH

            dropOldTables();               // Used only when dropping old tables from SDS dataspace

            createTables();
            // Tables created by createTables already have MODIFIED, so this step only changes
            // migrated or older tables that lack the column.
            alterTablesAddModified();      // Adds MODIFIED column to tables that lack it

            initTimeWindows();
            initMetasets();
            initTaskLists(false);
            // Jobs are loaded after task lists; enableJobs later reads each job's taskList field.
            initJobs();

            initTriggers();
        }
    }

    /**
     * Works only from the maps that init filled, so calling it before init, or without an
     * accessor, enables nothing.
     */
    void open() {
        if (accessor != null) {
            // The returned map is mutable: enableJobs removes the task lists whose runs will be
            // continued by their job or interrupted because the job failed.
            Map<UUID, TaskList> runningTaskLists = enableTaskLists();
            List<AbstractJob> runningJobs = enableJobs(runningTaskLists);

            // Jobs are resumed before task lists, and by now the map passed to resumeTaskLists
            // holds only task lists that no resuming job claimed.
            resumeJobs(runningJobs);
            resumeTaskLists(runningTaskLists);

            // Triggers are enabled last, after all jobs and task lists have been resumed.
            enableTriggers();
        }
    }

    protected void createTables() throws Exception {
        // Each create method checks lookupCollection first, so calling this on every start leaves
        // existing tables untouched.
        createTimeWindowsTable();
        createMetasetsTable();
        createMetasetInstancesTable();
        createTaskListsTable();
        createExecutionsTable();
        createJobsTable();
        createTemplatesTable();
        createTriggersTable();
    }

    protected void alterTablesAddModified() throws Exception {
        // The metaset instances table is not in this list.
        addModifiedColumnToTable(TIME_WINDOWS_TABLE_NAME);
        addModifiedColumnToTable(METASETS_TABLE_NAME);
        addModifiedColumnToTable(TASK_LISTS_TABLE_NAME);
        addModifiedColumnToTable(JOBS_TABLE_NAME);
        addModifiedColumnToTable(EXECUTIONS_TABLE_NAME);
        addModifiedColumnToTable(TRIGGERS_TABLE_NAME);
        addModifiedColumnToTable(TEMPLATES_TABLE_NAME);
    }

    // Metasets

    private void initMetasets() throws SchedulerException {
        // Loads each metaset row, and for a row whose initialisation throws SchedulerException
        // records its OID and removes it after the scan, so no row is deleted while the row set is
        // being iterated. initMetaset puts the object into the map before calling initOnLoad,
        // which lets removeMetaset find it and delete both the map entry and the row. A
        // SQLException from reading the table aborts the whole load with error 6113.
        Trace.logInfo(this, "Loading Metasets...");
        try {
            List<String> invalidMetasets = new ArrayList<>();
            RowSet rowSet = getTableWithCheck(METASETS_TABLE_NAME);
            rowSet.beforeFirst();
            while (rowSet.next()) {
                try {
                    initMetaset(getData(rowSet));
                } catch (SchedulerException ex) {
                    Trace.logException(this, ex, true);
                    // The OID is read back from the row rather than from the object, because
                    // initialisation of the object is what failed.
                    String oid = rowSet.getObject("OID").toString();
                    invalidMetasets.add(oid);
                    Trace.logError(this, "Initialization of Metaset [" + oid + "] failed. " +
                            "It will be removed.");
                }
            }
            for (String oid : invalidMetasets) {
                removeMetaset(UUID.fromString(oid));
            }
        } catch (SQLException ex) {
            throw new SchedulerException(6113, "Loading Metasets failed.", ex);
        }
        Trace.logInfo(this, "Metasets loaded.");
    }

    /**
     * The map entry is made first so a failing initOnLoad still leaves an entry for removeMetaset
     * to delete; metasets are always initialised with a null old-format version.
     */
    private void initMetaset(Metaset metaset) throws SchedulerException {
        metasets.put(metaset.getOID(), metaset);
        metaset.initOnLoad(scheduler, null);
    }

    // Task Lists

    private void initTaskLists(boolean fromSDS) throws SchedulerException {
        // The fromSDS flag only changes the log text. The old-format version reported by
        // loadTaskLists is passed to every task list's initOnLoad and, after loading, chooses
        // which executions loader runs.
        OldFormatVersion version = null;
        String logFromSDS = fromSDS ? " from SDS" : "";
        try {
            Trace.logInfo(this, "Loading Task Lists" + logFromSDS + "...");
            List<String> invalidTaskLists = new ArrayList<>();
            Pair<RowSet, OldFormatVersion> table = loadTaskLists();
            table.first.beforeFirst();
            while (table.first.next()) {
                try {
                    // The version is the same for every row, since loadTaskLists decides it once
                    // for the whole table.
                    initTaskList(getData(table.first), table.second);
                } catch (SchedulerException ex) {
                    Trace.logException(this, ex, true);
                    String oid = table.first.getObject("OID").toString();
                    invalidTaskLists.add(oid);
                    Trace.logError(this, "Initialization of Task List [" + oid + "] failed. " +
                            "It will be removed.");
                }
            }
            for (String oid : invalidTaskLists) {
                // removeTaskList also deletes the executions stored under the same OID.
                removeTaskList(UUID.fromString(oid));
            }
            Trace.logInfo(this, "Task Lists loaded" + logFromSDS + ".");

            version = table.second;
        } catch (SQLException ex) {
            throw new SchedulerException(6113, "Loading Task Lists failed.", ex);
        }
        // Versions 2023.1, 2023.2 and 2024.1 each have a dedicated executions loader; 2022 and the
        // current format both fall to loadTaskExecutions, which checks the executions table
        // itself.
        if (version == OldFormatVersion.FORMAT_2023_1) {
            loadTaskExecutionsFromOldFormatInSDS_2023_1();
        } else if (version == OldFormatVersion.FORMAT_2023_2) {
            loadTaskExecutionsFromOldFormatInSDS_2023_2();
        } else if (version == OldFormatVersion.FORMAT_2024_1) {
            loadTaskExecutionsFromOldFormat_2024_1();
        } else {
            loadTaskExecutions();
        }
    }

    // Falls back to 2024.1, 2023.(1-2), 2022 formats for Task Lists
    private Pair<RowSet, OldFormatVersion> loadTaskLists() throws SchedulerException {
        // Reads the table with the current schemas first; any Throwable starts the fallbacks,
        // tried newest first: 2024.1, 2023.2, 2023.1, 2022. Each fallback returns null when it
        // cannot read the table, so the first non-null row set wins and is paired with its
        // version. When every fallback fails, the exception from the first attempt is rethrown. A
        // null version in the pair means the current format.
        try {
            return Pair.of(getTableWithCheck(TASK_LISTS_TABLE_NAME), null);
        } catch (Throwable exc) {
            RowSet result = loadTaskListsFromOldFormat_2024_1();
            if (result == null) {
                result = loadTaskListsFromOldFormat_2023_2();
                if (result == null) {
                    result = loadTaskListsFromOldFormat_2023_1();
                    if (result == null) {
                        result = loadTaskListsFromOldFormat_2022();
                        if (result == null) {
                            // Rethrow original exception
                            throw exc;
                        }
                        return Pair.of(result, OldFormatVersion.FORMAT_2022);
                    }
                    return Pair.of(result, OldFormatVersion.FORMAT_2023_1);
                }
                return Pair.of(result, OldFormatVersion.FORMAT_2023_2);
            }
            return Pair.of(result, OldFormatVersion.FORMAT_2024_1);
        }
    }

    // Handle 2024.(2-4) formats for Executions
    private OldFormatVersion loadTaskExecutions() throws SchedulerException {
        // Returns null when the executions table reads in the current format; otherwise tries the
        // 2024.4, 2024.3 and 2024.2 layouts in that order, returning the version of the first that
        // loads, and rethrows the original exception when none does.
        try {
            checkTable(EXECUTIONS_TABLE_NAME);
            return null;
        } catch (Throwable exc) {
            RowSet result = loadTaskExecutionsFromOldFormat_2024_4();
            if (result == null) {
                result = loadTaskExecutionsFromOldFormat_2024_3();
                if (result == null) {
                    result = loadTaskExecutionsFromOldFormat_2024_2();
                    if (result == null) {
                        // Rethrow original exception
                        throw exc;
                    }
                    return OldFormatVersion.FORMAT_2024_2;
                }
                return OldFormatVersion.FORMAT_2024_3;
            }
            return OldFormatVersion.FORMAT_2024_4;
        }
    }

    /**
     * As with metasets, the map entry is made before initOnLoad so a failed task list can be found
     * and removed by initTaskLists.
     */
    private void initTaskList(TaskList taskList, OldFormatVersion oldFormatVersion) throws SchedulerException {
        taskLists.put(taskList.getOID(), taskList);
        taskList.initOnLoad(scheduler, oldFormatVersion);
    }

    /**
     * Enables a task list that is ENABLED, or one that is running whatever its state, and collects
     * only the running ones. A SchedulerException is logged and that task list is skipped while
     * the loop continues; the returned map is a fresh HashMap, so the caller may change it.
     */
    private Map<UUID, TaskList> enableTaskLists() {
        Map<UUID, TaskList> runningTaskLists = new HashMap<>();
        Trace.logInfo(this, "Enabling Task Lists...");
        for (TaskList taskList : taskLists.values()) {
            try {
                if (taskList.getState() == TaskListState.ENABLED || taskList.isRunning()) {
                    taskList.enableOnLoad();
                    if (taskList.isRunning()) {
                        runningTaskLists.put(taskList.getOID(), taskList);
                    }
                }
            } catch (SchedulerException ex) {
                Trace.logException(this, ex, false);
                Trace.logError(this, "Enabling " + taskList.toLogNameWithPrefix() + " failed. " +
                        "Moved to disabled state.");
            }
        }
        Trace.logInfo(this, "Task Lists enabled.");
        return runningTaskLists;
    }

    /**
     * Each resume runs in its own try, so one failing task list is logged and the rest are still
     * resumed.
     */
    private void resumeTaskLists(Map<UUID, TaskList> runningTaskLists) {
        Trace.logInfo(this, "Resuming incomplete Task Lists...");
        for (TaskList taskList : runningTaskLists.values()) {
            try {
                taskList.resume();
            } catch (Exception ex) {
                Trace.logException(this, ex, false);
                Trace.logError(this, "Resuming incomplete " + taskList.toLogNameWithPrefix() + " failed.");
            }
        }
    }

    // Jobs

    private void initJobs() throws SchedulerException {
        // Same load pattern as metasets: failed jobs are collected by OID and removed from the map
        // and the table after the scan, and a SQLException aborts the load with error 6113.
        Trace.logInfo(this, "Loading Jobs...");
        try {
            List<String> invalidJobs = new ArrayList<>();
            RowSet rowSet = getTableWithCheck(JOBS_TABLE_NAME);
            rowSet.beforeFirst();
            while (rowSet.next()) {
                try {
                    initJob(getData(rowSet));
                } catch (SchedulerException ex) {
                    Trace.logException(this, ex, true);
                    String oid = rowSet.getObject("OID").toString();
                    invalidJobs.add(oid);
                    Trace.logError(this, "Initialization of Job [" + oid + "] failed. " +
                            "It will be removed.");
                }
            }
            for (String oid : invalidJobs) {
                removeJob(UUID.fromString(oid));
            }
        } catch (SQLException ex) {
            throw new SchedulerException(6113, "Loading Jobs failed.", ex);
        }
        Trace.logInfo(this, "Jobs loaded.");
    }

    /**
     * The job is cached before initOnLoad so removeJob can delete it if initialisation throws; the
     * old-format version is always null.
     */
    private void initJob(AbstractJob job) throws SchedulerException {
        jobs.put(job.getOID(), job);
        job.initOnLoad(scheduler, null);
    }

    /**
     * Only ENABLED jobs are enabled. When enableOnLoad returns false the job is treated as
     * unfinished: it is queued for resumeJobs and its task list is removed from the resume map so
     * resumeTaskLists does not resume that task list on its own. When enabling throws, a running
     * task list of the job is interrupted and likewise dropped from the resume map.
     */
    private List<AbstractJob> enableJobs(Map<UUID, TaskList> runningTaskLists) {
        List<AbstractJob> runningJobs = new ArrayList<>();
        Trace.logInfo(this, "Enabling Jobs...");
        for (AbstractJob job : jobs.values()) {
            try {
                if (job.getState() == JobState.ENABLED) {
                    if (!job.enableOnLoad()) {
                        runningJobs.add(job);
                        runningTaskLists.remove(job.getTaskListOID());
                    }
                }
            } catch (SchedulerException ex) {
                Trace.logException(this, ex, false);
                Trace.logError(this, "Enabling " + job.toLogNameWithPrefix() + " failed. Moved to disabled state.");
                // Reads the job's taskList field directly; jobs are loaded after task lists by
                // init.
                if (job.taskList.isRunning()) {
                    job.taskList.interruptExecution("Associated Job disabled. Moving Execution to interrupted state...");
                    runningTaskLists.remove(job.getTaskListOID());
                }
            }
        }
        Trace.logInfo(this, "Jobs enabled.");
        return runningJobs;
    }

    /**
     * Failures are logged per job, and the remaining jobs are still resumed.
     */
    private void resumeJobs(List<AbstractJob> runningJobs) {
        Trace.logInfo(this, "Resuming incomplete Jobs...");
        for (AbstractJob job : runningJobs) {
            try {
                job.resume();
            } catch (Exception ex) {
                Trace.logException(this, ex, false);
                Trace.logError(this, "Resuming incomplete " + job.toLogNameWithPrefix() + " failed.");
            }
        }
    }

    /**
     * Every cached job is destroyed before the map is cleared, and the base store is cleaned up
     * last.
     */
    @Override
    protected void destroy() {
        jobs.values().forEach(AbstractJob::destroy);
        jobs.clear();
        super.destroy();
    }

    // TIME WINDOWS

    private void createTimeWindowsTable() throws Exception {
        // The table is created only when lookupCollection finds no collection of that name, so
        // existing data is kept across starts.
        if (accessor.lookupCollection(TIME_WINDOWS_TABLE_NAME) == null) {
            checkWithException(accessor.invokeLanguageRequest("CREATE PERSISTENT TABLE " + TIME_WINDOWS_TABLE_NAME + "(" +
                            "NAME varchar(255) PRIMARY KEY, START_TIME long, END_TIME long, MODIFIED SQLTIMESTAMP)"),
                    "Creating table [" + TIME_WINDOWS_TABLE_NAME + "]");
        }
    }

    /**
     * Rows are read straight into TimeWindow objects with no per-row error handling; the
     * START_TIME and END_TIME values are cast to Long and turned into dates. Any SQLException
     * aborts the load with error 6113.
     */
    private void initTimeWindows() throws SchedulerException {
        Trace.logInfo(this, "Loading Time Windows...");
        try {
            RowSet rowSet = getTableWithCheck(TIME_WINDOWS_TABLE_NAME);
            rowSet.beforeFirst();
            while (rowSet.next()) {
                TimeWindow window = new TimeWindow(rowSet.getObject("NAME").toString(),
                        new Date((Long) rowSet.getObject("START_TIME")),
                        new Date((Long) rowSet.getObject("END_TIME")));
                timeWindows.put(window.getName(), window);
            }
        } catch (SQLException ex) {
            throw new SchedulerException(6113, "Loading Time Windows failed.", ex);
        }
        Trace.logInfo(this, "Time Windows loaded.");
    }

    /**
     * Rejects a window with no name (error 6007) or one whose name is already cached (error 6119);
     * otherwise it inserts the row and caches the window.
     */
    synchronized void addTimeWindow(TimeWindow window) throws SchedulerException {
        if (window.getName() == null) {
            throw new SchedulerException(6007, "Time Window is unnamed.");
        }
        if (timeWindows.containsKey(window.getName())) {
            throw new SchedulerException(6119,
                    "Time Window '" + window.getName() + "' already exists.");
        }
        doInsertTimeWindow(window);
    }

    /**
     * For an existing name the row is rewritten only when the new window differs by equals, so
     * resubmitting an identical window issues no statement.
     */
    synchronized void addOrUpdateTimeWindow(TimeWindow window) throws SchedulerException {
        TimeWindow oldWindow = timeWindows.get(window.getName());
        if (oldWindow != null) {
            if (!oldWindow.equals(window)) {
                doUpdateTimeWindow(window);
            }
            return;
        }
        doInsertTimeWindow(window);
    }

    /**
     * Quotes in the name are doubled by escapeLiteral, the times are written as epoch milliseconds
     * and MODIFIED is set by now(); the map is updated only after the insert has been checked.
     */
    private void doInsertTimeWindow(TimeWindow window) throws SchedulerException {
        checkWithException(invokeStatement( "INSERT INTO " + TIME_WINDOWS_TABLE_NAME +
                                    " VALUES(" + "'" + escapeLiteral(window.getName()) + "', " + window.getStartTime().getTime() + ", "
                                    + window.getEndTime().getTime() + ", now())"),
                            "Adding Time Window [" + window.getName() + "]");
        timeWindows.put(window.getName(), window);
    }

    /**
     * Keeps the millisecond value of the date, so no precision is lost in the conversion.
     */
    private static Timestamp toTimestamp(Date date) {
        return new Timestamp(date.getTime());
    }

    /**
     * The window is taken out of the cache first, and the DELETE runs only if it was there; for an
     * unknown name the method returns false without touching the table.
     */
    synchronized boolean removeTimeWindow(String name) throws SchedulerException {
        if (timeWindows.remove(name) != null) {
            checkWithException(invokeStatement("DELETE FROM " + TIME_WINDOWS_TABLE_NAME +
                            " WHERE NAME='" + escapeLiteral(name) + "'"),
                    "Removing Time Window [" + name + "]");
            return true;
        }
        return false;
    }

    /**
     * Unlike addOrUpdateTimeWindow, an unknown name is an error (6120). Returns true only when the
     * stored window differed and was rewritten; an identical window returns false with no
     * statement issued.
     */
    synchronized boolean setTimeWindow(TimeWindow window)throws SchedulerException {
        if (window.getName() == null) {
            throw new SchedulerException(6007, "Time Window is unnamed.");
        }
        TimeWindow oldWindow = timeWindows.get(window.getName());
        if (oldWindow == null) {
            throw new SchedulerException(6120,
                    "Time Window [" + window.getName() + "] does not exist.");
        }
        if (!oldWindow.equals(window)) {
            doUpdateTimeWindow(window);
            return true;
        }
        return false;
    }

    /**
     * Only the two times and MODIFIED change; the name in the WHERE clause is the key, so a window
     * cannot be renamed this way. The cache is replaced after the update has been checked.
     */
    private void doUpdateTimeWindow(TimeWindow window) throws SchedulerException {
        checkWithException(invokeStatement("UPDATE " + TIME_WINDOWS_TABLE_NAME +
                        " SET START_TIME=" + window.getStartTime().getTime() + ", END_TIME=" + window.getEndTime().getTime()
                        + ", MODIFIED=NOW() WHERE NAME='" + escapeLiteral(window.getName()) + "'"),
            "Updating Time Window [" + window.getName() + "]");
        timeWindows.put(window.getName(), window);
    }

    boolean existsTimeWindow(String name) {
        return timeWindows.containsKey(name);
    }

    TimeWindow getTimeWindow(String name) {
        return timeWindows.get(name);
    }

    /**
     * Returns the live cache rather than a copy, unlike getTimeWindows and listTimeWindows below.
     */
    Map<String, TimeWindow> getTimeWindowMap() {
        return timeWindows;
    }

    /**
     * A snapshot copy; later changes to the store do not show in the returned list.
     */
    List<TimeWindow> getTimeWindows() {
        return new ArrayList<>(timeWindows.values());
    }

    List<String> listTimeWindows() {
        return new ArrayList<>(timeWindows.keySet());
    }

    // METASETS

    private void createMetasetsTable() throws Exception {
        // The DATA column is typed Metaset, and the ? placeholder in the statements below binds
        // the object passed with the statement.
        if (accessor.lookupCollection(METASETS_TABLE_NAME) == null) {
            checkWithException(accessor.invokeLanguageRequest("CREATE PERSISTENT TABLE " + METASETS_TABLE_NAME + "(" +
                            "OID varchar(36) PRIMARY KEY, DATA Metaset, MODIFIED SQLTIMESTAMP)"),
                    "Creating table [" + METASETS_TABLE_NAME + "]");
        }
    }

    /**
     * The row is written before the map is updated, so a failed insert leaves the cache as it was.
     */
    synchronized void addMetaset(Metaset metaset) throws SchedulerException {
        doAddMetaset(metaset);
        metasets.put(metaset.getOID(), metaset);
    }

    private void doAddMetaset(Metaset metaset) throws SchedulerException {
        // The OID is written as a quoted literal and the object itself is bound to the single ?
        // parameter.
        checkWithException(invokeStatement("INSERT INTO " + METASETS_TABLE_NAME +
                        " VALUES('" + metaset.getOID() + "', ?, NOW())", metaset),
                "Adding " + metaset.toLogNameWithPrefix());
    }

    /**
     * The map entry is removed first and the DELETE issued only for a cached metaset, so an
     * unknown OID returns null with no statement.
     */
    synchronized Metaset removeMetaset(UUID objectId) throws SchedulerException {
        Metaset result = metasets.remove(objectId);
        if (result != null) {
            doRemoveMetaset(result.getOID(), result.getName());
        }
        return result;
    }

    private void doRemoveMetaset(UUID oid, String name) throws SchedulerException {
        checkWithException(invokeStatement("DELETE FROM " + METASETS_TABLE_NAME +
                        " WHERE OID='" + oid + "'"),
                "Removing " + Metaset.toLogNameWithPrefix(name));
    }

    boolean existsMetaset(UUID objectId) {
        return metasets.containsKey(objectId);
    }

    /**
     * A linear scan of the cached values comparing names with equals.
     */
    boolean existsMetaset(String name) {
        return metasets.values().stream().anyMatch(metaset -> metaset.getName().equals(name));
    }

    Metaset getMetaset(UUID objectId) {
        return metasets.get(objectId);
    }

    /**
     * Returns the first metaset with the name in the map's iteration order, or null when there is
     * none.
     */
    Metaset getMetaset(String name) {
        return metasets.values().stream().filter(metaset -> metaset.getName().equals(name)).findFirst().orElse(null);
    }

    List<Metaset> getMetasets() {
        return new ArrayList<>(metasets.values());
    }

    List<UUID> listMetasetOIDs() {
        return new ArrayList<>(metasets.keySet());
    }

    List<String> listMetasetNames() {
        return metasets.values().stream().map(NamedObject::getName).collect(Collectors.toList());
    }

    /**
     * Only metasets already cached are updated; an unknown OID is silently ignored and never
     * inserted.
     */
    synchronized void updateMetaset(Metaset metaset) throws SchedulerException {
        if (metasets.containsKey(metaset.getOID())) {
            checkWithException(invokeStatement("UPDATE " + METASETS_TABLE_NAME +
                            " SET DATA=?, MODIFIED=NOW() WHERE OID='" + metaset.getOID() + "'", metaset),
                    "Update " + metaset.toLogNameWithPrefix());
            metasets.put(metaset.getOID(), metaset);
        }
    }

    // METASET INSTANCES

    private void createMetasetInstancesTable() throws Exception {
        // Same layout as the metasets table, but each row is keyed by a task list OID and is never
        // cached, so every read below queries the table.
        if (accessor.lookupCollection(METASET_INSTANCES_TABLE_NAME) == null) {
            checkWithException(accessor.invokeLanguageRequest("CREATE PERSISTENT TABLE " + METASET_INSTANCES_TABLE_NAME + "(" +
                            "OID varchar(36) PRIMARY KEY, DATA Metaset, MODIFIED SQLTIMESTAMP)"),
                    "Creating table [" + METASET_INSTANCES_TABLE_NAME + "]");
        }
    }

    /**
     * Synchronized so that the existence check and the following insert or update happen under one
     * lock; the two methods it picks between are not synchronized themselves.
     */
    synchronized void setMetasetInstance(UUID oid, Metaset metaset) throws SchedulerException {
        if (existsMetasetInstance(oid)) {
            updateMetasetInstance(oid, metaset);
        } else {
            addMetasetInstance(oid, metaset);
        }
    }

    /**
     * Inserts without checking for an existing row; setMetasetInstance is the entry point that
     * chooses between insert and update.
     */
    void addMetasetInstance(UUID oid, Metaset metaset) throws SchedulerException {
        checkWithException(invokeStatement("INSERT INTO " + METASET_INSTANCES_TABLE_NAME +
                        " VALUES('" + oid + "', ?, NOW())", metaset),
                "Adding Metaset instance for Task List [" + oid + "]");
    }

    void updateMetasetInstance(UUID oid, Metaset metaset) throws SchedulerException {
        checkWithException(invokeStatement("UPDATE " + METASET_INSTANCES_TABLE_NAME +
                        " SET DATA=?, MODIFIED=NOW() WHERE OID = '" + oid + "'", metaset),
                "Update Metaset instance for Task List [" + oid + "]");
    }

    synchronized void removeMetasetInstance(UUID oid) throws SchedulerException {
        checkWithException(invokeStatement("DELETE FROM " + METASET_INSTANCES_TABLE_NAME +
                        " WHERE OID = '" + oid + "'"),
                "Removing Metaset instance for Task List [" + oid + "]");
    }

    /**
     * Returns an instance only when exactly one row matches the OID; no row gives null. Read
     * errors are wrapped with error 6113.
     */
    Metaset getMetasetInstance(UUID oid) throws SchedulerException {
        try {
            RowSet rowSet = doGetMetasetInstance(oid);
            if (rowSet != null && rowSet.getRowCount() == 1) {
                rowSet.first();
                return doGetMetasetInstance(rowSet);
            }
            return null;
        } catch (SQLException ex) {
            throw new SchedulerException(6113,
                    "Obtaining Metaset instance for Task List [" + oid + "] failed.", ex);
        }
    }

    /**
     * A null row set or an empty one both mean that no instance is stored.
     */
    boolean existsMetasetInstance(UUID oid) throws SchedulerException {
        RowSet rowSet = doGetMetasetInstance(oid);
        return rowSet != null && !rowSet.isEmpty();
    }

    /**
     * Shared by the existence check and the getter; the response is checked before its row set is
     * returned.
     */
    private RowSet doGetMetasetInstance(UUID oid) throws SchedulerException {
        SLResponse response = invokeStatement("SELECT * FROM " + METASET_INSTANCES_TABLE_NAME +
                    " WHERE OID='" + oid + "'");
        checkWithException(response, "Obtaining Metaset instance for Task List [" + oid + "]");
        return response.getRowSet();
    }

    /**
     * Reads the whole table into a map keyed by task list OID. A row whose OID cannot be parsed or
     * whose data cannot be read is skipped silently, so the map can hold fewer entries than the
     * table has rows.
     */
    Map<UUID, Metaset> getAllMetasetInstances() throws SchedulerException {
        SLResponse response = invokeStatement("SELECT * FROM " + METASET_INSTANCES_TABLE_NAME);
        checkWithException(response, "Obtaining Metaset instances");
        Map<UUID, Metaset> result = new HashMap<>();
        try {
            RowSet rowSet = response.getRowSet();
            rowSet.beforeFirst();
            while (rowSet.next()) {
                try {
                    result.put(getOID(rowSet), doGetMetasetInstance(rowSet));
                } catch (Exception ignored) {
                }
            }
        } catch (SQLException ex) {
            throw new SchedulerException(6113, "Obtaining Metaset instances failed.", ex);
        }
        return result;
    }

    /**
     * Any failure, including a wrong cast, is wrapped as a SchedulerException with code 6113.
     */
    private Metaset doGetMetasetInstance(RowSet rowSet) throws SchedulerException {
        try {
            return getData(rowSet);
        } catch (Exception e) {
            throw new SchedulerException(6113, e);
        }
    }

    // TASK LISTS

    private void createTaskListsTable() throws Exception {
        // The DATA column is typed TaskList; the row is keyed by the task list OID, which is also
        // the OID used in the executions table.
        if (accessor.lookupCollection(TASK_LISTS_TABLE_NAME) == null) {
            checkWithException(accessor.invokeLanguageRequest("CREATE PERSISTENT TABLE " + TASK_LISTS_TABLE_NAME + "(" +
                            "OID varchar(36) PRIMARY KEY, DATA TaskList, MODIFIED SQLTIMESTAMP)"),
                    "Creating table [" + TASK_LISTS_TABLE_NAME + "]");
        }
    }

    /**
     * Written before the map update, so a failed insert leaves the cache unchanged.
     */
    synchronized void addTaskList(TaskList taskList) throws SchedulerException {
        doAddTaskList(taskList);
        taskLists.put(taskList.getOID(), taskList);
    }

    private void doAddTaskList(TaskList taskList) throws SchedulerException {
        checkWithException(invokeStatement("INSERT INTO " + TASK_LISTS_TABLE_NAME +
                            " VALUES('" + taskList.getOID() + "', ?, NOW())", taskList),
                "Adding " + taskList.toLogNameWithPrefix());
    }

    /**
     * The map entry goes first; for a cached task list the row and all of its executions are then
     * deleted.
     */
    synchronized TaskList removeTaskList(UUID objectId) throws SchedulerException {
        TaskList result = taskLists.remove(objectId);
        if (result != null) {
            doRemoveTaskList(result.getOID(), result.getName());
        }
        return result;
    }

    /**
     * Two separate statements run: the task list row is deleted first, then every execution row
     * with the same OID.
     */
    private void doRemoveTaskList(UUID oid, String name) throws SchedulerException {
        checkWithException(invokeStatement("DELETE FROM " + TASK_LISTS_TABLE_NAME +
                        " WHERE OID='" + oid + "'"),
                "Removing " + TaskList.toLogNameWithPrefix(name));
        checkWithException(invokeStatement("DELETE FROM " + EXECUTIONS_TABLE_NAME +
                        " WHERE OID='" + oid + "'"),
                "Removing iterations for " + TaskList.toLogNameWithPrefix(name));
    }

    boolean existsTaskList(UUID objectId) {
        return taskLists.containsKey(objectId);
    }

    /**
     * A linear scan over the cached task lists comparing names with equals.
     */
    boolean existsTaskList(String name) {
        return taskLists.values().stream().anyMatch(taskList -> taskList.getName().equals(name));
    }

    TaskList getTaskList(UUID objectId) {
        return taskLists.get(objectId);
    }

    /**
     * Returns the first match in map iteration order, or null.
     */
    TaskList getTaskList(String name) {
        return taskLists.values().stream().filter(taskList -> taskList.getName().equals(name)).findFirst().orElse(null);
    }

    List<TaskList> getTaskLists() {
        return new ArrayList<>(taskLists.values());
    }

    List<UUID> listTaskListOIDs() {
        return new ArrayList<>(taskLists.keySet());
    }

    List<String> listTaskListNames() {
        return taskLists.values().stream().map(NamedObject::getName).collect(Collectors.toList());
    }

    /**
     * Only cached task lists are rewritten; an unknown OID is ignored and no row is inserted.
     */
    synchronized void updateTaskList(TaskList taskList) throws SchedulerException {
        if (taskLists.containsKey(taskList.getOID())) {
            checkWithException(invokeStatement("UPDATE " + TASK_LISTS_TABLE_NAME +
                            " SET DATA=?, MODIFIED=NOW() WHERE OID='" + taskList.getOID() + "'", taskList),
                    "Update " + taskList.toLogNameWithPrefix());
            taskLists.put(taskList.getOID(), taskList);
        }
    }

    // JOBS

    private void createJobsTable() throws Exception {
        // The DATA column is typed ScheduledJob; it holds the AbstractJob objects cached in the
        // jobs map.
        if (accessor.lookupCollection(JOBS_TABLE_NAME) == null) {
            checkWithException(accessor.invokeLanguageRequest("CREATE PERSISTENT TABLE " + JOBS_TABLE_NAME + "(" +
                            "OID varchar(36) PRIMARY KEY, DATA ScheduledJob, MODIFIED SQLTIMESTAMP)"),
                    "Creating table [" + JOBS_TABLE_NAME + "]");
        }
    }

    /**
     * Table first, then cache, so a failed insert changes nothing in memory.
     */
    synchronized void addJob(AbstractJob job) throws SchedulerException {
        doAddJob(job);
        jobs.put(job.getOID(), job);
    }

    private void doAddJob(AbstractJob job) throws SchedulerException {
        checkWithException(invokeStatement("INSERT INTO " + JOBS_TABLE_NAME +
                            " VALUES('" + job.getOID() + "', ?, NOW())", job),
                "Adding " + job.toLogNameWithPrefix());
    }

    /**
     * Removes from the cache, then deletes the row only for a job that was cached. The job is not
     * destroyed here, unlike in destroy.
     */
    synchronized AbstractJob removeJob(UUID objectId) throws SchedulerException {
        AbstractJob result = jobs.remove(objectId);
        if (result != null) {
            doRemoveJob(result.getOID(), result.getName());
        }
        return result;
    }

    private void doRemoveJob(UUID oid, String name) throws SchedulerException {
        checkWithException(invokeStatement("DELETE FROM " + JOBS_TABLE_NAME +
                        " WHERE OID='" + oid + "'"),
                "Removing " + AbstractJob.toLogNameWithPrefix(name));
    }

    boolean existsJob(UUID oid) {
        return jobs.containsKey(oid);
    }

    boolean existsJob(String name) {
        return jobs.values().stream().anyMatch(job -> job.getName().equals(name));
    }

    AbstractJob getJob(UUID oid) {
        return jobs.get(oid);
    }

    /**
     * First job with the name in map iteration order, or null.
     */
    AbstractJob getJob(String name) {
        return jobs.values().stream().filter(job -> job.getName().equals(name)).findFirst().orElse(null);
    }

    /**
     * The AbstractJob values are accepted here as ScheduledJob elements; the list is a copy.
     */
    List<ScheduledJob> getJobs() {
        return new ArrayList<>(jobs.values());
    }

    List<UUID> listJobOIDs() {
        return new ArrayList<>(jobs.keySet());
    }

    List<String> listJobNames() {
        return jobs.values().stream().map(NamedObject::getName).collect(Collectors.toList());
    }

    /**
     * Updates only a cached job; an unknown OID is ignored.
     */
    synchronized void updateJob(AbstractJob job) throws SchedulerException {
        if (jobs.containsKey(job.getOID())) {
            checkWithException(invokeStatement("UPDATE " + JOBS_TABLE_NAME +
                        " SET DATA=?, MODIFIED=NOW() WHERE OID='" + job.getOID() + "'", job),
                "Update " + job.toLogNameWithPrefix());
            jobs.put(job.getOID(), job);
        }
    }

    // EXECUTIONS

    private void createExecutionsTable() throws Exception {
        // One row per execution, keyed by the task list OID together with the execution EID. TIME
        // holds the start time rounded to the nearest second and is the column used for ordering
        // and for time-range filters.
        if (accessor.lookupCollection(EXECUTIONS_TABLE_NAME) == null) {
            checkWithException(accessor.invokeLanguageRequest("CREATE PERSISTENT TABLE " + EXECUTIONS_TABLE_NAME + "(" +
                            "OID varchar(36), EID varchar(36), TIME long, " +
                            "DATA TaskListExecution, " +
                            "MODIFIED SQLTIMESTAMP, " +
                            "PRIMARY KEY(OID,EID))"),
                    "Creating table [" + EXECUTIONS_TABLE_NAME + "]");
        }
    }

    /**
     * backlogInterval selects the policy: 0 stores nothing; a positive value first deletes this
     * task list's executions with TIME at or before now minus the interval; a negative value keeps
     * all history. For example, with an interval of 3,600,000 ms, rows whose TIME is an hour old
     * or older are deleted. In every non-zero case the execution is inserted only if its EID is
     * not stored yet.
     */
    synchronized void addExecution(UUID oid, TaskListExecution execution, long backlogInterval) throws SchedulerException {
        if (backlogInterval != 0) {
            if (backlogInterval > 0) {
                // The null start date and the cutoff end date make timeCondition produce only an
                // upper bound, " AND TIME <= cutoff".
                removeExecutions(oid, null, new Date(System.currentTimeMillis() - backlogInterval));
            }
            if (!existsExecution(oid, execution.getEID())) {
                doAddExecution(oid, execution);
            }
        }
    }

    private void doAddExecution(UUID oid, TaskListExecution execution) throws SchedulerException {
        // The start time is rounded to whole seconds before being written into TIME; the execution
        // object is bound to the ? parameter.
        checkWithException(invokeStatement("INSERT INTO " + EXECUTIONS_TABLE_NAME +
                        " VALUES('" + oid + "', '" + execution.getEID() + "', '"
                        + roundMilliseconds(execution.getStartTime()).getTime() + "', ?, NOW())", execution),
                "Adding Execution for Task List [" + oid + "]");
    }

    /**
     * floorMod keeps the millisecond part non-negative even for dates before 1970. Example:
     * 10:00:00.499 has msec 499 and rounds down to 10:00:00.000, while 10:00:00.500 rounds up to
     * 10:00:01.000.
     */
    private static Date roundMilliseconds(Date date) {
        long msec = Math.floorMod(date.getTime(), 1000);
        return msec < 500 ? new Date(date.getTime() - msec) : new Date(date.getTime() - msec + 1000);
    }

    /**
     * A null or empty row set both mean that the execution does not exist.
     */
    boolean existsExecution(UUID oid, UUID eid) throws SchedulerException {
        RowSet rowSet = doGetTaskListExecution(oid, eid);
        return rowSet != null && !rowSet.isEmpty();
    }

    /**
     * Returns the execution only when exactly one row matches both OID and EID; otherwise null.
     * SQL errors are wrapped with code 6113.
     */
    TaskListExecution getExecution(UUID oid, UUID eid) throws SchedulerException {
        try {
            RowSet rowSet = doGetTaskListExecution(oid, eid);
            if (rowSet != null && rowSet.getRowCount() == 1) {
                rowSet.first();
                return doGetTaskListExecution(rowSet);
            }
            return null;
        } catch (SQLException ex) {
            throw new SchedulerException(6113,
                    "Obtaining execution '" + eid + "' for Task List '" + oid + "' failed.", ex);
        }
    }

    private RowSet doGetTaskListExecution(UUID oid, UUID eid) throws SchedulerException {
        SLResponse response = invokeStatement("SELECT * FROM " + EXECUTIONS_TABLE_NAME +
                " WHERE OID='" + oid + "' AND EID = '" + eid + "'");
        checkWithException(response, "Obtaining Execution [" + eid + "] for Task List [" + oid + "]");
        return response.getRowSet();
    }

    /**
     * Returns executions of every task list grouped by OID, optionally limited to a time range.
     * The condition is built with complex set to false because it follows WHERE directly. Rows
     * that fail to read are skipped silently.
     */
    Map<UUID, List<TaskListExecution>> getAllExecutions(Date fromTime, Date toTime, boolean orderByAsc)
            throws SchedulerException {
        String timeCondition = timeCondition(fromTime, toTime, false);
        // With both dates null the condition is empty and no WHERE clause is added, so the whole
        // table is read.
        SLResponse response = invokeStatement("SELECT * FROM " + EXECUTIONS_TABLE_NAME +
                        (timeCondition.isEmpty() ? "" : " WHERE " + timeCondition) + " " + orderBy(orderByAsc));
        checkWithException(response, "Obtaining Executions");
        Map<UUID, List<TaskListExecution>> result = new HashMap<>();
        try {
            RowSet rowSet = response.getRowSet();
            rowSet.beforeFirst();
            while (rowSet.next()) {
                try {
                    UUID oid = getOID(rowSet);
                    // Creates the list for an OID on first sight, so each list keeps the row order
                    // given by ORDER BY TIME.
                    List<TaskListExecution> executions = result.get(oid);
                    if (executions == null) {
                        result.put(oid, new ArrayList<>());
                        executions = result.get(oid);
                    }
                    executions.add(doGetTaskListExecution(rowSet));
                } catch (Exception ignored) {
                }
            }
        } catch (SQLException ex) {
            throw new SchedulerException(6113, "Obtaining Executions failed.", ex);
        }
        return result;
    }

    /**
     * An empty condition returns every execution of the task list.
     */
    List<TaskListExecution> getExecutions(UUID oid, boolean orderByAsc) throws SchedulerException {
        return doGetExecutions(oid, "", orderByAsc);
    }

    /**
     * complex is true because the range is appended after the OID condition and therefore needs a
     * leading AND.
     */
    List<TaskListExecution> getExecutions(UUID oid, Date fromTime, Date toTime, boolean orderByAsc) throws SchedulerException {
        return doGetExecutions(oid, timeCondition(fromTime, toTime, true), orderByAsc);
    }

    /**
     * Builds the SELECT with the OID filter and the given condition; doGetExecutions appends the
     * ORDER BY.
     */
    private List<TaskListExecution> doGetExecutions(UUID oid, String timeCondition, boolean orderByAsc) throws SchedulerException {
        List<TaskListExecution> result = new ArrayList<>();
        doGetExecutions(oid, "SELECT * FROM " + EXECUTIONS_TABLE_NAME +
                (oid != null ? " WHERE OID='" + oid + "'" : "") + timeCondition, orderByAsc, result);
        return result;
    }

    /**
     * Returns a window of a task list's executions in ascending TIME order. The SQL TOP limits the
     * read to toIndex rows and fromIndex then drops the leading ones. Example: fromIndex 2 and
     * toIndex 5 read the five earliest executions and return the three at positions 2 to 4. A
     * negative toIndex reads all rows, a negative fromIndex drops none, and toIndex 0 or fromIndex
     * equal to toIndex gives an empty list.
     */
    List<TaskListExecution> getExecutions(UUID oid, int fromIndex, int toIndex) throws SchedulerException {
        // The range check applies only when toIndex is non-negative, since a negative toIndex
        // means no upper limit.
        if (toIndex >= 0 && fromIndex > toIndex) {
            throw new SchedulerException(6007, "Invalid range: fromIndex ("
                    + fromIndex + ") > toIndex (" + toIndex + ").");
        }
        List<TaskListExecution> result = new ArrayList<>();
        if (toIndex != 0 && fromIndex != toIndex) {
            if (toIndex > 0) {
                doGetExecutions(oid, "SELECT TOP " + toIndex + " * FROM " + EXECUTIONS_TABLE_NAME +
                        " WHERE OID='" + oid + "'", true, result);
            } else {
                doGetExecutions(oid, "SELECT * FROM " + EXECUTIONS_TABLE_NAME +
                        " WHERE OID='" + oid + "'", true, result);
            }
            if (fromIndex >= 0) {
                // A fromIndex past the end yields an empty list instead of letting subList throw;
                // the sublist is copied so the result does not share the full list.
                result = fromIndex >= result.size() ? new ArrayList<TaskListExecution>()
                        : new ArrayList<>(result.subList(fromIndex, result.size()));
            }
        }
        return result;
    }

    /**
     * Appends ORDER BY TIME, ascending or descending, after the given statement, checks the
     * response and appends the rows to the caller's list.
     */
    private void doGetExecutions(UUID oid, String statement, boolean orderByAsc,
                                 List<TaskListExecution> result) throws SchedulerException {
        SLResponse response = invokeStatement(statement + " " + orderBy(orderByAsc));
        checkWithException(response, "Obtaining Executions for Task List [" + oid + "]");
        fillList(oid, response.getRowSet(), result);
    }

    /**
     * Unlike getAllExecutions, a row that fails to read aborts the call: the conversion error
     * propagates as a SchedulerException, and a SQLException is wrapped with 6113.
     */
    private void fillList(UUID oid, RowSet rowSet, List<TaskListExecution> result) throws SchedulerException {
        try {
            rowSet.beforeFirst();
            while (rowSet.next()) {
                result.add(doGetTaskListExecution(rowSet));
            }
        } catch (SQLException ex) {
            throw new SchedulerException(6113, "Obtaining Executions for Task List [" + oid + "] failed.", ex);
        }
    }

    int getExecutionsNumber(UUID oid) throws SchedulerException {
        return doGetExecutionsNumber(oid, "");
    }

    int getExecutionsNumber(UUID oid, Date fromTime, Date toTime) throws SchedulerException {
        return doGetExecutionsNumber(oid, timeCondition(fromTime, toTime, true));
    }

    /**
     * Reads the single COUNT(*) value from the first row; any failure in reading it is wrapped
     * with error 6113.
     */
    private int doGetExecutionsNumber(UUID oid, String timeCondition) throws SchedulerException {
        SLResponse response = invokeStatement("SELECT COUNT(*) FROM " + EXECUTIONS_TABLE_NAME +
                    " WHERE OID='" + oid + "'" + timeCondition);
        checkWithException(response, "Obtaining Executions number for Task List [" + oid + "]");
        try {
            response.getRowSet().first();
            return response.getRowSet().getInt(1);
        } catch (Exception e) {
            throw new SchedulerException(6113, e);
        }
    }

    void removeExecutions(UUID oid) throws SchedulerException {
        doRemoveExecutions(oid, "");
    }

    void removeExecutions(UUID oid, Date fromTime, Date toTime) throws SchedulerException {
        doRemoveExecutions(oid, timeCondition(fromTime, toTime, true));
    }

    /**
     * With an empty condition every execution of the task list is deleted; a range condition
     * deletes only the rows inside it, bounds included.
     */
    private void doRemoveExecutions(UUID oid, String timeCondition) throws SchedulerException {
        checkWithException(invokeStatement("DELETE FROM " + EXECUTIONS_TABLE_NAME +
                    " WHERE OID='" + oid + "'" + timeCondition),
                "Removing Executions for Task List [" + oid + "]");
    }

    /**
     * Selects the rows whose TIME equals the largest TIME stored for the task list. One row is
     * returned directly; when several share that second, the one with the latest full start time
     * wins. Any failure, including a response that is not OK, gives null instead of an exception.
     */
    TaskListExecution getLastExecution(UUID oid) {
        try {
            SLResponse response = invokeStatement("SELECT * FROM " + EXECUTIONS_TABLE_NAME + " WHERE OID='" + oid +
                "'AND TIME = (SELECT MAX(TIME) from " + EXECUTIONS_TABLE_NAME + " WHERE OID='" + oid + "')");
            if (!response.isOK() || response.getRowSet() == null) {
                return null;
            }

            RowSet rowSet = response.getRowSet();

            // A single row is returned directly, otherwise the execution with the latest start time is chosen
            if (response.getRowSet().getRowCount() == 1) {
                response.getRowSet().first();
                return doGetTaskListExecution(response.getRowSet());
            } else {
                TaskListExecution result = null;
                rowSet.beforeFirst();
                while (rowSet.next()) {
                    TaskListExecution execution = doGetTaskListExecution(rowSet);
                    if (result == null || execution.getStartTime().after(result.getStartTime())) {
                        result = execution;
                    }
                }
                return result;
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Reads at most count rows with the newest TIME first and keys them by start time in a
     * descending TreeMap, so executions with the same start time collapse into the one read last.
     * The list is trimmed to count again and reversed when ascending order is requested. A count
     * of zero or less, or any failure, returns an empty list.
     */
    List<TaskListExecution> getLastExecutions(UUID oid, int count, boolean orderByAsc) {
        if (count > 0) {
            try {
                SLResponse response = invokeStatement("SELECT * FROM " + EXECUTIONS_TABLE_NAME +
                        " WHERE OID='" + oid + "' ORDER BY TIME DESC LIMIT " + count);
                if (response.isOK() && response.getRowSet() != null) {
                    Map<Long, TaskListExecution> execs = new TreeMap<>(Comparator.reverseOrder());
                    RowSet rowSet = response.getRowSet();
                    rowSet.beforeFirst();
                    while (rowSet.next()) {
                        TaskListExecution execution = doGetTaskListExecution(rowSet);
                        execs.put(execution.getStartTime().getTime(), execution);
                    }
                    List<TaskListExecution> result = execs.values().stream().limit(count).collect(Collectors.toList());
                    if (orderByAsc) {
                        Collections.reverse(result);
                    }
                    return result;
                }
            } catch (Exception ignore) {
            }
        }
        return Collections.emptyList();
    }

    /**
     * Every execution read from a row goes through init before it is returned; any failure is
     * wrapped with error 6113.
     */
    private TaskListExecution doGetTaskListExecution(RowSet rowSet) throws SchedulerException {
        try {
            TaskListExecution result = getData(rowSet);
            result.init();
            return result;
        } catch (Exception e) {
            throw new SchedulerException(6113, e);
        }
    }

    /**
     * Rewrites the row matched by both OID and EID and stamps MODIFIED; no existence check is made
     * first.
     */
    synchronized void updateExecution(UUID oid, TaskListExecution execution) throws SchedulerException {
        checkWithException(invokeStatement("UPDATE " + EXECUTIONS_TABLE_NAME +
                        " SET DATA=?, MODIFIED=NOW() WHERE OID='" + oid + "' AND EID='" + execution.getEID() + "'", execution),
                "Update Execution [" + execution.getEID() + "]");
    }

    /**
     * Builds a TIME filter in epoch milliseconds. Both dates null give an empty string, and equal
     * dates give an exact match. Otherwise a lower and an upper bound are joined by AND. Example:
     * from 1000 and to 2000 with complex true give " AND TIME >= 1000 AND TIME <= 2000", while
     * complex false gives "TIME >= 1000 AND TIME <= 2000" for use right after WHERE.
     */
    private static String timeCondition(Date fromTime, Date toTime, boolean complex) {
        if (fromTime == null && toTime == null) {
            return "";
        }
        String prefix = complex ? " AND " : "";
        if (Utils.equalsNullSafe(fromTime, toTime)) {
            return prefix + "TIME = " + fromTime.getTime();
        }
        String result = fromTimeCondition(prefix, fromTime);
        // When the lower bound is missing, the upper bound takes the prefix instead of " AND ", so
        // a lone upper bound is not preceded by a dangling AND.
        result += toTimeCondition(result.isEmpty() ? prefix : " AND ", toTime);
        return result;
    }

    private static String fromTimeCondition(String prefix, Date fromTime) {
        return fromTime != null ? prefix + "TIME >= " + fromTime.getTime() : "";
    }

    private static String toTimeCondition(String prefix, Date toTime) {
        return toTime != null ? prefix + "TIME <= " + toTime.getTime() : "";
    }

    /**
     * Ascending by default; the flag only adds DESC.
     */
    private static String orderBy(boolean isAsc) {
        String statement = "ORDER BY TIME";
        return isAsc ? statement : statement + " DESC";
    }

    // TEMPLATES

    private void createTemplatesTable() throws Exception {
        // Templates are keyed by the enum name of their type together with their name, and the
        // value is stored as plain text rather than as a serialized object.
        if (accessor.lookupCollection(TEMPLATES_TABLE_NAME) == null) {
            checkWithException(accessor.invokeLanguageRequest("CREATE PERSISTENT TABLE " + TEMPLATES_TABLE_NAME + "(" +
                            "TYPE varchar(16), NAME varchar(255), VALUE string, " +
                            "MODIFIED SQLTIMESTAMP, " +
                            "PRIMARY KEY(TYPE,NAME))"),
                    "Creating table [" + TEMPLATES_TABLE_NAME + "]");
        }
    }

    /**
     * Both name and value have their single quotes doubled by escapeLiteral; the type is written
     * by its enum constant name.
     */
    synchronized void addTemplate(TemplateType type, String name, String value) throws SchedulerException {
        checkWithException(invokeStatement("INSERT INTO " + TEMPLATES_TABLE_NAME +
                        " VALUES('" + type.name() + "', '" + escapeLiteral(name) + "', '" + escapeLiteral(value) + "', NOW())"),
                "Adding Template [" + type.getFullName(name) + "]");
    }

    /**
     * The type and name must both match for a row to be deleted.
     */
    synchronized void removeTemplate(TemplateType type, String name) throws SchedulerException {
        checkWithException(invokeStatement("DELETE FROM " + TEMPLATES_TABLE_NAME +
                " WHERE TYPE='" + type.name() + "' AND NAME = '" + escapeLiteral(name) + "'"),
                "Removing Template [" + type.getFullName(name) + "]");
    }

    /**
     * Updates an existing row only; setting a template that was never added changes no row.
     */
    synchronized void setTemplate(TemplateType type, String name, String value) throws SchedulerException {
        checkWithException(invokeStatement("UPDATE " + TEMPLATES_TABLE_NAME +
                " SET VALUE = '" + escapeLiteral(value) + "', MODIFIED=NOW() WHERE TYPE='" + type.name() + "' AND NAME = '" + escapeLiteral(name) + "'"),
                "Update Template [" + type.getFullName(name) + "]");
    }

    /**
     * Any SchedulerException from the lookup is reported as false rather than thrown.
     */
    boolean existsTemplate(TemplateType type, String name) {
        try {
            RowSet rowSet = doGetTemplate(type, name);
            return rowSet != null && !rowSet.isEmpty();
        } catch (SchedulerException ignored) {
            return false;
        }
    }

    /**
     * Returns the value only when exactly one row matches; a missing template and any failure both
     * give null.
     */
    String getTemplate(TemplateType type, String name) {
        try {
            RowSet rowSet = doGetTemplate(type, name);
            if (rowSet != null && rowSet.getRowCount() == 1) {
                rowSet.first();
                return doGetTemplate(rowSet);
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Collects the names of one template type; a null or failed response, or an error while
     * reading, yields the names gathered so far, which may be none.
     */
    List<String> listTemplates(TemplateType type) {
        List<String> result = new ArrayList<>();
        SLResponse response = invokeStatement("SELECT NAME FROM " + TEMPLATES_TABLE_NAME + " WHERE TYPE = '" + type.name() + "'");
        if (response != null && response.isOK()) {
            try {
                RowSet rowSet = response.getRowSet();
                rowSet.beforeFirst();
                while (rowSet.next()) {
                    result.add(rowSet.getString("NAME"));
                }
            } catch (Throwable ignored) {
            }
        }
        return result;
    }

    private RowSet doGetTemplate(TemplateType type, String name) throws SchedulerException {
        SLResponse response = invokeStatement("SELECT * FROM " + TEMPLATES_TABLE_NAME + " WHERE TYPE = '" + type.name() + "'"
                + " AND NAME = '" + escapeLiteral(name) + "'");
        checkWithException(response, "Obtaining Template [" + type.getFullName(name) + "]");
        return response.getRowSet();
    }

    /**
     * Converts the VALUE column to a string; any failure, including a null value, is wrapped with
     * code 6113.
     */
    private String doGetTemplate(RowSet rowSet) throws SchedulerException {
        try {
            return rowSet.getObject("VALUE").toString();
        } catch (Throwable e) {
            throw new SchedulerException(6113, e);
        }
    }

    // UTILS

    private <T> T getData(RowSet rowSet) throws SQLException {
        // The cast is unchecked, so the type is inferred at each call site; a row holding another
        // type fails there with a ClassCastException rather than a SchedulerException.
        return (T) rowSet.getObject("DATA");
    }

    private UUID getOID(RowSet rowSet) throws SQLException {
        // UUID.fromString throws IllegalArgumentException for text that is not a UUID, and that
        // exception is not a SQLException.
        return UUID.fromString(rowSet.getString("OID"));
    }

    /**
     * Doubles each single quote so the value can sit inside a quoted literal; for example it's
     * becomes it''s. A null value is returned as null.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    protected Class getExceptionClass() {
        // Exposed to the base store together with getErrorCode below.
        return SchedulerException.class;
    }

    @Override
    protected int getErrorCode() {
        // 6113 is the same code this class uses when it wraps storage failures itself.
        return 6113;
    }

    // Triggers

    private void initTriggers() throws SchedulerException {
        // Same pattern as the other loaders, logged at debug level: each trigger is cached and
        // initialised, and triggers that fail are removed from the map and the table after the
        // scan.
        Trace.logDebug(this, "Loading Event Task Triggers...");
        try {
            List<String> invalidTriggers = new ArrayList<>();
            RowSet rowSet = getTableWithCheck(TRIGGERS_TABLE_NAME);
            rowSet.beforeFirst();
            while (rowSet.next()) {
                try {
                    initTrigger(getData(rowSet));
                } catch (SchedulerException ex) {
                    Trace.logException(this, ex, true);
                    String oid = rowSet.getObject("OID").toString();
                    invalidTriggers.add(oid);
                    Trace.logError(this, "Initialization of Trigger [" + oid + "] failed. " +
                            "It will be removed.");
                }
            }
            for (String oid : invalidTriggers) {
                removeTrigger(UUID.fromString(oid));
            }
        } catch (SQLException ex) {
            throw new SchedulerException(6113, "Loading Event Task Triggers failed.", ex);
        }
        Trace.logDebug(this, "Event Task Triggers loaded.");
    }

    /**
     * Caches before init so a failing trigger can still be removed by initTriggers.
     */
    private void initTrigger(EventTaskTrigger trigger) throws SchedulerException {
        triggers.put(trigger.getOID(), trigger);
        trigger.init(scheduler);
    }

    /**
     * Only triggers reporting isEnabled are enabled; a SchedulerException is logged and the loop
     * moves on to the next trigger.
     */
    private void enableTriggers() {
        Trace.logDebug(this, "Enabling Event Task Triggers...");
        for (EventTaskTrigger trigger : triggers.values()) {
            try {
                if (trigger.isEnabled()) {
                    trigger.enableOnInit();
                }
            } catch (SchedulerException ex) {
                Trace.logException(this, ex, false);
                Trace.logError(this, "Enabling Trigger [" + trigger.getName() + "] failed. Moved to disabled state.");
            }
        }
        Trace.logDebug(this, "Event Task Triggers enabled.");
    }

    private void createTriggersTable() throws Exception {
        // Same layout as the other object tables, with the DATA column typed EventTaskTrigger.
        if (accessor.lookupCollection(TRIGGERS_TABLE_NAME) == null) {
            checkWithException(accessor.invokeLanguageRequest("CREATE PERSISTENT TABLE " + TRIGGERS_TABLE_NAME + "(" +
                    "OID varchar(36) PRIMARY KEY, DATA EventTaskTrigger, MODIFIED SQLTIMESTAMP)"),
                    "Creating table [" + TRIGGERS_TABLE_NAME + "]");
        }
    }

    /**
     * Table first, then cache, as for the other object kinds.
     */
    synchronized void addTrigger(EventTaskTrigger trigger) throws SchedulerException {
        doAddTrigger(trigger);
        triggers.put(trigger.getOID(), trigger);
    }

    private void doAddTrigger(EventTaskTrigger trigger) throws SchedulerException {
        checkWithException(invokeStatement("INSERT INTO " + TRIGGERS_TABLE_NAME +
                " VALUES('" + trigger.getOID() + "', ?, NOW())", trigger),
                "Adding Trigger [" + trigger.getName() + "]");
    }

    /**
     * Removes from the cache, then deletes the row only when the trigger was cached.
     */
    synchronized EventTaskTrigger removeTrigger(UUID oid) throws SchedulerException {
        EventTaskTrigger result = triggers.remove(oid);
        if (result != null) {
            doRemoveTrigger(result.getOID(), result.getName());
        }
        return result;
    }

    private void doRemoveTrigger(UUID oid, String name) throws SchedulerException {
        checkWithException(invokeStatement("DELETE FROM " + TRIGGERS_TABLE_NAME +
                        " WHERE OID='" + oid + "'"),
                "Removing Trigger [" + name + "]");
    }

    boolean existsTrigger(UUID objectId) {
        return triggers.containsKey(objectId);
    }

    boolean existsTrigger(String name) {
        return triggers.values().stream().anyMatch(trigger -> trigger.getName().equals(name));
    }

    EventTaskTrigger getTrigger(UUID oid) {
        return triggers.get(oid);
    }

    /**
     * First trigger with the name in map iteration order, or null.
     */
    EventTaskTrigger getTrigger(String name) {
        return triggers.values().stream().filter(trigger -> trigger.getName().equals(name)).findFirst().orElse(null);
    }

    List<EventTaskTrigger> getTriggers() {
        return new ArrayList<>(triggers.values());
    }

    List<UUID> listTriggerOIDs() {
        return new ArrayList<>(triggers.keySet());
    }

    List<String> listTriggerNames() {
        return triggers.values().stream().map(NamedObject::getName).collect(Collectors.toList());
    }

    /**
     * Only cached triggers are updated; an unknown OID is ignored.
     */
    synchronized void updateTrigger(EventTaskTrigger trigger) throws SchedulerException {
        if (triggers.containsKey(trigger.getOID())) {
            checkWithException(invokeStatement("UPDATE " + TRIGGERS_TABLE_NAME +
                            " SET DATA=?, MODIFIED=NOW() WHERE OID='" + trigger.getOID() + "'", trigger),
                    "Update Trigger [" + trigger.getName() + "]");
            triggers.put(trigger.getOID(), trigger);
        }
    }

    // Conversion

    private void convertDataInSDSDataspace() throws Exception {
        // Runs only when a task list table still exists in SDS. The SCH accessor is set aside and
        // replaced by one for SDS while the old tables are converted and the task lists are loaded
        // from there, which may rewrite old layouts. The task list map is then cleared so the
        // later load from SCH starts empty. The finally block closes the current accessor and puts
        // the SCH accessor back.
        if (existsTableInSDS(TASK_LISTS_TABLE_NAME)) {
            DataspaceAccessor accessorSch = accessor;
            try {
                // Get access to SDS dataspace
                accessor = doCreateAccessor("SDS");
                convertToNewFormatInSDSDataspace();
                initTaskLists(true);
                taskLists.clear();
            } finally {
                if (accessor != null) {
                    accessor.close();
                }
                accessor = accessorSch;
            }
        }
    }

    // Migration from SDS to SCH

    private void migrateSDSToSCH() throws Exception {
        // Each table is copied independently; migrateTable does nothing for a table that no longer
        // exists in SDS.
        migrateTable(TIME_WINDOWS_TABLE_NAME);
        migrateTable(METASETS_TABLE_NAME);
        migrateTable(EXECUTIONS_TABLE_NAME);
        migrateTable(TASK_LISTS_TABLE_NAME);
        migrateTable(JOBS_TABLE_NAME);
        migrateTable(TRIGGERS_TABLE_NAME);
        migrateTable(TEMPLATES_TABLE_NAME);
    }

    /**
     * Creates the SCH copy with create collection ... like and drops the SDS table only after the
     * copy is checked. If copying fails, a partial SCH copy is dropped, with drop errors only
     * logged, and the original exception is rethrown, leaving the SDS table in place.
     */
    private void migrateTable(String tableName) throws Exception {
        if (existsTableInSDS(tableName)) {
            Trace.logInfo(this, "Migrating table [" + tableName + "] to SCH...");
            try {
                checkWithException(accessor.invokeLanguageRequest("create collection " + getTableName("SCH", tableName) +
                        " like " + getTableName("SDS", tableName)), "Migrating table [" + tableName + "]");
            } catch (Exception e) {
                Trace.logError(this, "Migration of table [" + tableName + "] failed.");
                try {
                    dropTable(tableName, "SCH");
                } catch (Exception dropException) {
                    logDropTableError(tableName, "SCH", dropException);
                }
                throw e;
            }
            dropTable(tableName, "SDS");
        }
    }

    /**
     * Both tables are dropped only if they exist in SDS, and failures are logged rather than
     * thrown, so they never stop init.
     */
    private void dropOldTables() {
        dropOldTable("SCHEDULED_JOBS");
        dropOldTable("SCHEDULED_ITERATIONS");
    }

    private void dropOldTable(String tableName) {
        try {
            if (existsTableInSDS(tableName)) {
                dropTable(tableName, "SDS");
            }
        } catch (Exception e) {
            logDropTableError(tableName, "SDS", e);
        }
    }

    /**
     * The name is qualified with the dataspace, e.g. SDS.SCHEDULER_JOBS.
     */
    private void dropTable(String tableName, String schema) throws Exception {
        Trace.logInfo(this, "Dropping table [" + tableName + "] from " + schema + "...");
        checkWithException(accessor.invokeLanguageRequest("drop collection " + getTableName(schema, tableName)),
                "Dropping table [" + tableName + "]");
    }

    private void logDropTableError(String tableName, String schema, Throwable e) {
        Trace.logException(this, e, false);
        Trace.logError(this, "Dropping table [" + tableName + "] from " + schema + " failed.");
    }

    /**
     * Existence is probed by running a count on the qualified table: an OK response means the
     * table exists.
     */
    private boolean existsTableInSDS(String tableName) throws Exception {
        return accessor.invokeLanguageRequest("select count(*) from " + getTableName("SDS", tableName)).isOK();
    }

    /**
     * Example: schema SCH and table TIME_WINDOWS give SCH.TIME_WINDOWS.
     */
    private static String getTableName(String schema, String tableName) {
        return schema + "." + tableName;
    }

    // OLD FORMAT DATA LOADING

    // ----------------------------- 2024 version 1 ---------------------------------------------

    private RowSet loadTaskListsFromOldFormat_2024_1() {
        // Each pair names a class and the schema to install for it while the table is read; the
        // pairs are applied in the order listed.
        return loadTaskListsFromOldFormat(OldFormatVersion.FORMAT_2024_1,
                Pair.of(TaskList.class, createSerialSchemaTaskList_2024_1()),
                Pair.of(AbstractTask.class, null),
                Pair.of(ActionTask.class, createSerialSchemaActionTask_2024_1()),
                Pair.of(EventTask.class, null),
                Pair.of(ExceptionTask.class, null));
    }

    // field of the version fixed with meta (used to init TaskList.serialSchema if old format detected)
    private SerialSchema createSerialSchemaTaskList_2024_1() {
        // Compared with 2023.2, this layout adds exceptionTask, model, taskListWindow,
        // taskListWindowUnit and unordered, and types exceptionTasks as a list instead of a task.
        SerialSchema result = new SerialSchema();
        result.addField("eventScope", "com.alvitra.sef.enums.EventScope", false, false);
        result.addField("exceptionTask", AbstractTask.class.getName(), false, false);
        result.addField("exceptionTasks", "java.util.List", false, false);
        result.addField("metasetId", "java.util.UUID", false, false);
        result.addField("model", "java.lang.Boolean", false, false);
        result.addField("retentionInterval", "java.lang.Long", false, false);
        result.addField("retentionIntervalUnit", "java.util.concurrent.TimeUnit", false, false);
        result.addField("state", TaskListState.class.getName(), false, false);
        result.addField("taskDelay", "long", false, false);
        result.addField("taskListWindow", "java.lang.Long", false, false);
        result.addField("taskListWindowUnit", "java.util.concurrent.TimeUnit", false, false);
        result.addField("tasks", "java.util.List", false, false);
        result.addField("unordered", "java.lang.Boolean", false, false);
        return result;
    }

    // field of the version fixed with meta (used to init ActionTask.serialSchema if old format detected)
    private SerialSchema createSerialSchemaActionTask_2024_1() {
        // The action task layout of this version has three fields, with model typed as a string.
        SerialSchema result = new SerialSchema();
        result.addField("encrypted", "boolean", false, false);
        result.addField("model", "java.lang.String", false, false);
        result.addField("script", "java.lang.String", false, false);
        return result;
    }

    // ----------------------------- 2023 version 2 ---------------------------------------------

    private RowSet loadTaskListsFromOldFormat_2023_2() throws SchedulerException {
        // Only the task list schema is replaced for this version; the other classes keep their
        // current schemas.
        return loadTaskListsFromOldFormat(OldFormatVersion.FORMAT_2023_2,
                Pair.of(TaskList.class, createSerialSchemaTaskList_2023_2()));
    }

    // field of the version fixed with meta (used to init TaskList.serialSchema if old format detected)
    private SerialSchema createSerialSchemaTaskList_2023_2() {
        // Compared with 2023.1, this layout adds eventScope and exceptionTasks, with
        // exceptionTasks typed by the AbstractTask class name.
        SerialSchema result = new SerialSchema();
        result.addField("eventScope", "com.alvitra.sef.enums.EventScope", false, false);
        result.addField("exceptionTasks", AbstractTask.class.getName(), false, false);
        result.addField("metasetId", "java.util.UUID", false, false);
        result.addField("retentionInterval", "java.lang.Long", false, false);
        result.addField("retentionIntervalUnit", "java.util.concurrent.TimeUnit", false, false);
        result.addField("state", TaskListState.class.getName(), false, false);
        result.addField("taskDelay", "long", false, false);
        result.addField("tasks", "java.util.List", false, false);
        return result;
    }

    // ----------------------------- 2023 version 1 ---------------------------------------------

    private RowSet loadTaskListsFromOldFormat_2023_1() throws SchedulerException {
        // The base executable class, the task list and the event task get this version's schemas;
        // the tasks paired with null are passed through as given.
        return loadTaskListsFromOldFormat(OldFormatVersion.FORMAT_2023_1,
                Pair.of(AbstractExecutableObject.class, createSerialSchemaExecutableObject_2023_1()),
                Pair.of(TaskList.class, createSerialSchemaTaskList_2023_1()),
                Pair.of(AbstractTask.class, null),
                Pair.of(ActionTask.class, null),
                Pair.of(EventTask.class, createSerialSchemaEventTask_2023_1()));
    }

    // field of the version fixed with meta (used to init AbstractExecutableObject.serialSchema if old format detected)
    private SerialSchema createSerialSchemaExecutableObject_2023_1() {
        // Metadata is a string here, with properties and tags held as a HashMap and a HashSet.
        SerialSchema result = new SerialSchema();
        result.addField("metadata", "java.lang.String", false, false);
        result.addField("properties", "java.util.HashMap", false, false);
        result.addField("tags", "java.util.HashSet", false, false);
        return result;
    }

    // field of the version fixed with meta (used to init TaskList.serialSchema if old format detected)
    private SerialSchema createSerialSchemaTaskList_2023_1() {
        // The smallest task list layout in the chain: no eventScope, exceptionTasks or window
        // fields.
        SerialSchema result = new SerialSchema();
        result.addField("metasetId", "java.util.UUID", false, false);
        result.addField("retentionInterval", "java.lang.Long", false, false);
        result.addField("retentionIntervalUnit", "java.util.concurrent.TimeUnit", false, false);
        result.addField("state", TaskListState.class.getName(), false, false);
        result.addField("taskDelay", "long", false, false);
        result.addField("tasks", "java.util.List", false, false);
        return result;
    }

    // field of the version fixed with meta (used to init EventTask.serialSchema if old format detected)
    private SerialSchema createSerialSchemaEventTask_2023_1() {
        // Declares eventScope on the event task and then calls removed on that field.
        SerialSchema result = new SerialSchema();
        result.addField("eventScope", "com.alvitra.sef.enums.EventScope", false, false).removed();
        return result;
    }

    // ----------------------------- 2022 version  --------------------------------------------------

    private RowSet loadTaskListsFromOldFormat_2022() throws SchedulerException {
        // The oldest layout tried by loadTaskLists and the last one before the original exception
        // is rethrown.
        return loadTaskListsFromOldFormat(OldFormatVersion.FORMAT_2022,
                Pair.of(AbstractTask.class, createSerialSchemaAbstractTask_2022()),
                Pair.of(ActionTask.class, null),
                Pair.of(EventTask.class, null));
    }

    // field of the version fixed with meta (used to init AbstractTask.serialSchema if old format detected)
    private SerialSchema createSerialSchemaAbstractTask_2022() {
        // The task fields of this version, with resumptionStates and weight held as bytes and
        // taskWindow as a primitive long.
        SerialSchema result = new SerialSchema();
        result.addField("condition", "java.lang.String", false, false);
        result.addField("conditionName", "java.lang.String", false, false);
        result.addField("resumptionStates", "byte", false, false);
        result.addField("taskWindow", "long", false, false);
        result.addField("taskWindowUnit", "java.util.concurrent.TimeUnit", false, false);
        result.addField("weight", "byte", false, false);
        return result;
    }

    @SuppressWarnings("unchecked")
    private RowSet loadTaskListsFromOldFormat(OldFormatVersion version, Pair<Class, SerialSchema>... serialSchemas) {
        return loadFromOldFormat("Task Lists", TASK_LISTS_TABLE_NAME, version, rowSet -> {},
                serialSchemas);
    }

    // ----------------------------- Executions 2024 version 4 --------------------------------------

    private RowSet loadTaskExecutionsFromOldFormat_2024_4() {
        // Only the base execution class gets a schema for this version; the task list and task
        // executions are paired with null.
        return loadTaskExecutionsFromOldFormat(OldFormatVersion.FORMAT_2024_4,
                Pair.of(AbstractExecution.class, createSerialSchemaAbstractExecution_2024_4()),
                Pair.of(TaskListExecution.class, null),
                Pair.of(TaskExecution.class, null));
    }

    // field of the version fixed with meta (used to init AbstractExecution.serialSchema if old format detected)
    private SerialSchema createSerialSchemaAbstractExecution_2024_4() {
        // The base execution schema of this version holds just the start and end times.
        SerialSchema result = new SerialSchema();
        result.addField("endTime", "java.util.Date", false, false);
        result.addField("startTime", "java.util.Date", false, false);
        return result;
    }

    // ----------------------------- Executions 2024 version 3 --------------------------------------

    private RowSet loadTaskExecutionsFromOldFormat_2024_3() {
        // Only the task list execution schema is replaced for this version.
        return loadTaskExecutionsFromOldFormat(OldFormatVersion.FORMAT_2024_3,
                Pair.of(TaskListExecution.class, createSerialSchemaTaskListExecution_2024_3()));
    }

    // field of the version fixed with meta (used to init TaskListExecution.serialSchema if old format detected)
    private SerialSchema createSerialSchemaTaskListExecution_2024_3() {
        // Matches the 2024.2 list field for field, plus untilTime.
        SerialSchema result = new SerialSchema();
        result.addField("afterMetasetValues", "java.util.Map", false, false);
        result.addField("autoComplete", "java.lang.Boolean", false, false);
        result.addField("beforeMetasetValues", "java.util.Map", false, false);
        result.addField("eid", "java.util.UUID", false, false);
        result.addField("errorCode", "int", false, false);
        result.addField("errorMessage", "java.lang.String", false, false);
        result.addField("executionMode", ExecutionMode.class.getName(), false, false);
        result.addField("isCompleted", "boolean", false, false);
        result.addField("jobName", "java.lang.String", false, false);
        result.addField("metasetName", "java.lang.String", false, false);
        result.addField("owner", "java.lang.String", false, false);
        result.addField("state", TaskListState.class.getName(), false, false);
        result.addField("taskExecutions", "java.util.List", false, false);
        result.addField("taskListWindow", "java.lang.Long", false, false);
        result.addField("taskListWindowUnit", "java.util.concurrent.TimeUnit", false, false);
        result.addField("transacted", "java.lang.Boolean", false, false);
        result.addField("unordered", "java.lang.Boolean", false, false);
        result.addField("untilTime", "java.util.Date", false, false);
        return result;
    }

    // ----------------------------- Executions 2024 version 2 --------------------------------------

    private RowSet loadTaskExecutionsFromOldFormat_2024_2() {
        // The oldest layout tried by loadTaskExecutions before the original exception is rethrown.
        return loadTaskExecutionsFromOldFormat(OldFormatVersion.FORMAT_2024_2,
                Pair.of(TaskListExecution.class, createSerialSchemaTaskListExecution_2024_2()));
    }

    // field of the version fixed with meta (used to init TaskListExecution.serialSchema if old format detected)
    private SerialSchema createSerialSchemaTaskListExecution_2024_2() {
        // Compared with 2024.1, this layout adds state and transacted.
        SerialSchema result = new SerialSchema();
        result.addField("afterMetasetValues", "java.util.Map", false, false);
        result.addField("autoComplete", "java.lang.Boolean", false, false);
        result.addField("beforeMetasetValues", "java.util.Map", false, false);
        result.addField("eid", "java.util.UUID", false, false);
        result.addField("errorCode", "int", false, false);
        result.addField("errorMessage", "java.lang.String", false, false);
        result.addField("executionMode", ExecutionMode.class.getName(), false, false);
        result.addField("isCompleted", "boolean", false, false);
        result.addField("jobName", "java.lang.String", false, false);
        result.addField("metasetName", "java.lang.String", false, false);
        result.addField("owner", "java.lang.String", false, false);
        result.addField("state", TaskListState.class.getName(), false, false);
        result.addField("taskExecutions", "java.util.List", false, false);
        result.addField("taskListWindow", "java.lang.Long", false, false);
        result.addField("taskListWindowUnit", "java.util.concurrent.TimeUnit", false, false);
        result.addField("transacted", "java.lang.Boolean", false, false);
        result.addField("unordered", "java.lang.Boolean", false, false);
        return result;
    }

    // ----------------------------- Executions 2024 version 1 --------------------------------------

    private void loadTaskExecutionsFromOldFormat_2024_1() {
        // Called from initTaskLists when the task lists were in 2024.1 format; the returned row
        // set is not kept.
        loadTaskExecutionsFromOldFormat(OldFormatVersion.FORMAT_2024_1,
                Pair.of(TaskExecution.class, createSerialSchemaTaskExecution_2024_1()),
                Pair.of(TaskListExecution.class, createSerialSchemaTaskListExecution_2024_1()));
    }

    // field of the version fixed with meta (used to init TaskExecution.serialSchema if old format detected)
    private SerialSchema createSerialSchemaTaskExecution_2024_1() {
        // Compared with 2023.1, task executions here add autoComplete and the three completion
        // fields.
        SerialSchema result = new SerialSchema();
        result.addField("autoComplete", "java.lang.Boolean", false, false);
        result.addField("completionEndTime", "java.util.Date", false, false);
        result.addField("completionStartTime", "java.util.Date", false, false);
        result.addField("completionState", TaskState.class.getName(), false, false);
        result.addField("errorCode", "int", false, false);
        result.addField("errorMessage", "java.lang.String", false, false);
        result.addField("resumptionStates", "byte", false, false);
        result.addField("state", TaskState.class.getName(), false, false);
        result.addField("taskName", "java.lang.String", false, false);
        result.addField("taskType", TaskType.class.getName(), false, false);
        result.addField("taskWindow", "long", false, false);
        result.addField("taskWindowUnit", "java.util.concurrent.TimeUnit", false, false);
        result.addField("weight", "byte", false, false);
        return result;
    }

    // field of the version fixed with meta (used to init TaskListExecution.serialSchema if old format detected)
    private SerialSchema createSerialSchemaTaskListExecution_2024_1() {
        // Compared with 2023.2, this layout adds autoComplete, taskListWindow, taskListWindowUnit
        // and unordered and no longer declares exceptionTaskExecutions.
        SerialSchema result = new SerialSchema();
        result.addField("afterMetasetValues", "java.util.Map", false, false);
        result.addField("autoComplete", "java.lang.Boolean", false, false);
        result.addField("beforeMetasetValues", "java.util.Map", false, false);
        result.addField("eid", "java.util.UUID", false, false);
        result.addField("errorCode", "int", false, false);
        result.addField("errorMessage", "java.lang.String", false, false);
        result.addField("executionMode", ExecutionMode.class.getName(), false, false);
        result.addField("isCompleted", "boolean", false, false);
        result.addField("jobName", "java.lang.String", false, false);
        result.addField("metasetName", "java.lang.String", false, false);
        result.addField("owner", "java.lang.String", false, false);
        result.addField("taskExecutions", "java.util.List", false, false);
        result.addField("taskListWindow", "java.lang.Long", false, false);
        result.addField("taskListWindowUnit", "java.util.concurrent.TimeUnit", false, false);
        result.addField("unordered", "java.lang.Boolean", false, false);
        return result;
    }

    // ----------------------------- Executions 2023 version 2 --------------------------------------

    private void loadTaskExecutionsFromOldFormatInSDS_2023_2() {
        // Runs after task lists were found in 2023.2 format; only the task list execution schema
        // is replaced.
        loadTaskExecutionsFromOldFormat(OldFormatVersion.FORMAT_2023_2,
                Pair.of(TaskListExecution.class, createSerialSchemaTaskListExecution_2023_2()));
    }

    // field of the version fixed with meta (used to init TaskListExecution.serialSchema if old format detected)
    private SerialSchema createSerialSchemaTaskListExecution_2023_2() {
        // This is the only execution layout that declares exceptionTaskExecutions, and that field
        // is marked with removed.
        SerialSchema result = new SerialSchema();
        result.addField("afterMetasetValues", "java.util.Map", false, false);
        result.addField("beforeMetasetValues", "java.util.Map", false, false);
        result.addField("eid", "java.util.UUID", false, false);
        result.addField("errorCode", "int", false, false);
        result.addField("errorMessage", "java.lang.String", false, false);
        result.addField("exceptionTaskExecutions", "java.util.List", false, false).removed();
        result.addField("executionMode", ExecutionMode.class.getName(), false, false);
        result.addField("isCompleted", "boolean", false, false);
        result.addField("jobName", "java.lang.String", false, false);
        result.addField("metasetName", "java.lang.String", false, false);
        result.addField("owner", "java.lang.String", false, false);
        result.addField("taskExecutions", "java.util.List", false, false);
        return result;
    }

    // ----------------------------- Executions 2023 version 1 --------------------------------------

    private void loadTaskExecutionsFromOldFormatInSDS_2023_1() {
        // Both task execution and task list execution schemas are replaced for this version.
        loadTaskExecutionsFromOldFormat(OldFormatVersion.FORMAT_2023_1,
                Pair.of(TaskExecution.class, createSerialSchemaTaskExecution_2023_1()),
                Pair.of(TaskListExecution.class, createSerialSchemaTaskListExecution_2023_1()));
    }

    // field of the version fixed with meta (used to init TaskExecution.serialSchema if old format detected)
    private SerialSchema createSerialSchemaTaskExecution_2023_1() {
        // The 2023.1 task execution fields, without the autoComplete and completion fields of
        // 2024.1.
        SerialSchema result = new SerialSchema();
        result.addField("errorCode", "int", false, false);
        result.addField("errorMessage", "java.lang.String", false, false);
        result.addField("resumptionStates", "byte", false, false);
        result.addField("state", TaskState.class.getName(), false, false);
        result.addField("taskName", "java.lang.String", false, false);
        result.addField("taskType", TaskType.class.getName(), false, false);
        result.addField("taskWindow", "long", false, false);
        result.addField("taskWindowUnit", "java.util.concurrent.TimeUnit", false, false);
        result.addField("weight", "byte", false, false);
        return result;
    }

    // field of the version fixed with meta (used to init TaskListExecution.serialSchema if old format detected)
    private SerialSchema createSerialSchemaTaskListExecution_2023_1() {
        // The 2023.1 task list execution fields, without errorCode and errorMessage.
        SerialSchema result = new SerialSchema();
        result.addField("afterMetasetValues", "java.util.Map", false, false);
        result.addField("beforeMetasetValues", "java.util.Map", false, false);
        result.addField("eid", "java.util.UUID", false, false);
        result.addField("executionMode", ExecutionMode.class.getName(), false, false);
        result.addField("isCompleted", "boolean", false, false);
        result.addField("jobName", "java.lang.String", false, false);
        result.addField("metasetName", "java.lang.String", false, false);
        result.addField("owner", "java.lang.String", false, false);
        result.addField("taskExecutions", "java.util.List", false, false);
        return result;
    }

    @SuppressWarnings("unchecked")
    private RowSet loadTaskExecutionsFromOldFormat(OldFormatVersion version, Pair<Class, SerialSchema>... serialSchemas) {
        // While the old schemas are still installed, each row is read, given the version through
        // initOnLoad and written back with updateExecution. A failure in any row aborts the
        // processor, which makes loadFromOldFormat return null.
        return loadFromOldFormat("Executions", EXECUTIONS_TABLE_NAME, version, rowSet -> {
            rowSet.beforeFirst();
            while (rowSet.next()) {
                TaskListExecution execution = getData(rowSet);
                execution.initOnLoad(version);
                updateExecution(getOID(rowSet), execution);
            }
        }, serialSchemas);
    }

    @SuppressWarnings("unchecked")
    private RowSet loadFromOldFormat(String entity, String tableName, OldFormatVersion version,
                                     Utils.Consumer<RowSet> processor, Pair<Class, SerialSchema>... serialSchemas) {
        Trace.logInfo(this, "WARNING: Trying to load {} from old format ({})...", entity, version);
        List<Triple<SemanticType, SerialSupport, Pair<Class, SerialSchema>>> types = new ArrayList<>();
        for (Pair<Class, SerialSchema> schema : serialSchemas) {
            // The current serial support of each class is saved before anything is replaced, so
            // the finally block can put it back even if a later lookup or swap throws.
            SemanticType type = lookupSemanticClass(schema.first);
            types.add(Triple.of(type, getSerialSupport(type), schema));
        }
        try {
            for (Triple<SemanticType, SerialSupport, Pair<Class, SerialSchema>> type : types) {
                setSerialSupport(type.getLeft(), type.getRight().first, type.getRight().second);
            }
            RowSet result = getTableWithCheck(tableName);
            processor.accept(result);
            invokeStatement("check collection " + tableName);
            Trace.logInfo(this, "{} loaded from old format.", entity);
            return result;
        } catch (Throwable e) {
            Trace.logException(this, e, true);
            Trace.logError(this, "Loading {} from old format failed.", entity);
            return null;
        } finally {
            for (Triple<SemanticType, SerialSupport, Pair<Class, SerialSchema>> type : types) {
                setSerialSupport(type.getLeft(), type.getMiddle());
            }
        }
    }

    // Conversion

    private void convertToNewFormatInSDSDataspace() throws Exception {
        // Converts each SDS table whose data column is still CLOB: metasets, task lists,
        // executions, jobs, templates and triggers in that order. Templates are checked on their
        // VALUE column and re-added through addTemplate, executions are re-inserted under their
        // task list OID, and the other kinds go through their insert helpers.
        DataspaceComponent sds = getContext().getDataspaceManager().lookup("SDS");
        doConvert(sds, METASETS_TABLE_NAME, "DATA", this::createMetasetsTable,
                rowSet -> doAddObject(rowSet, this::doAddMetaset));
        doConvert(sds, TASK_LISTS_TABLE_NAME, "DATA", this::createTaskListsTable,
                rowSet -> doAddObject(rowSet, this::doAddTaskList));
        doConvert(sds, EXECUTIONS_TABLE_NAME, "DATA", this::createExecutionsTable, this::doAddExecution);
        doConvert(sds, JOBS_TABLE_NAME, "DATA", this::createJobsTable,
                rowSet -> doAddObject(rowSet, this::doAddJob));
        doConvert(sds, TEMPLATES_TABLE_NAME, "VALUE", this::createTemplatesTable, this::doAddTemplate);
        doConvert(sds, TRIGGERS_TABLE_NAME, "DATA", this::createTriggersTable,
                rowSet -> doAddObject(rowSet, this::doAddTrigger));
    }

    // Recreates the table and re-inserts its rows if the given column is still stored as CLOB
    private void doConvert(DataspaceComponent sds, String tableName, String columnName,
                           Utils.Runnable tableCreator, Utils.Consumer<RowSet> addObject) throws Exception {
        // Only tables with a CLOB data column are converted. The rows are read before the table is
        // dropped and recreated, and the loop then re-inserts each row from that result set. A
        // table missing from the SDS metadata, or a column of another type, is left unchanged.
        CollectionMetaData collectionMetadata = sds.lookupCollectionMetaData(tableName);
        if (collectionMetadata != null) {
            Tuple tuple = collectionMetadata.lookupTuple(columnName);
            if (tuple != null && tuple.getDataspaceType().getNameString().equalsIgnoreCase("CLOB")) {
                Trace.logInfo(this, "Migrating table [" + tableName + "] to new format...");
                RowSet rowSet = getTableWithCheck(tableName);
                dropTable(tableName, "SDS");
                tableCreator.run();
                rowSet.beforeFirst();
                while (rowSet.next()) {
                    addObject.accept(rowSet);
                }
                Trace.logInfo(this, "Table [" + tableName + "] converted to new format.");
            }
        }
    }

    /**
     * The row's DATA text is decoded and deserialized, then passed to the insert helper through a
     * raw consumer; the object's real type must match the helper, or the call fails with a
     * ClassCastException.
     */
    private <T extends SchedulerObject> void doAddObject(RowSet rowSet, Utils.Consumer<T> addObject) throws Exception {
        ((Utils.Consumer) addObject).accept((SchedulerObject) deserialize(doGetData(rowSet)));
    }

    /**
     * Keeps the task list OID from the row and inserts the decoded execution under it, using the
     * same rounding of TIME as new executions.
     */
    private void doAddExecution(RowSet rowSet) throws Exception {
        doAddExecution(getOID(rowSet), (TaskListExecution) deserialize(doGetData(rowSet)));
    }

    /**
     * TemplateType.valueOf throws IllegalArgumentException for a TYPE text that names no constant.
     */
    private void doAddTemplate(RowSet rowSet) throws Exception {
        addTemplate(TemplateType.valueOf(rowSet.getString("TYPE")), rowSet.getString("NAME"),
                rowSet.getObject("VALUE").toString());
    }

    /**
     * Uses the DROP TABLE statement with the name as given, unlike the two-argument form which
     * qualifies the name and uses drop collection.
     */
    private void dropTable(String name) {
        checkWithException(invokeStatement("DROP TABLE " + name), "Deletion table [" + name + "]");
    }

    private byte[] doGetData(RowSet rowSet) throws SQLException {
        // The old CLOB columns hold Base64 text, which is decoded back to the serialized bytes
        // here.
        return Base64.decode(rowSet.getObject("DATA").toString());
    }

    private synchronized String serialize(Object object) throws SchedulerException {
        try {
            // Serializes to JSON text, takes its bytes in the platform default charset and
            // Base64-encodes them; failures are wrapped with code 6113.
            return Base64.encodeBytes(serializer.serialize(object).getBytes());
        } catch (Throwable e) {
            throw new SchedulerException(6113, e);
        }
    }

    private synchronized Object deserialize(byte[] data) throws SchedulerException {
        try {
            // Synchronized like serialize, so the shared serializer is used by one thread at a
            // time; failures are wrapped with code 6113.
            return serializer.deserialize(data);
        } catch (Throwable e) {
            throw new SchedulerException(6113, e);
        }
    }

    // Converts old Event Task Triggers stored in the repository into scheduler triggers

    private void initOldTriggers() {
        // Reads a legacy system task object from the repository and copies each of its triggers
        // into a new event trigger owned by the scheduler's default owner. A trigger that cannot
        // be added is logged and skipped. The old object is then unbound and its reference context
        // destroyed, so a later run finds nothing to convert. Any other exception is logged and
        // not thrown.
        try {
            final String namespacePath = "/sys/task";
            final String objectName = "SystemTask";
            if (RepositoryUtils.existsObject(namespacePath, objectName)) {
                Trace.logDebug(this, "Loading old Event Task Triggers...");
                SystemTaskImpl systemTask = new SystemTaskFactory().create();
                if (systemTask.triggers != null) {
                    for (SystemTaskTriggerImpl oldTrigger : systemTask.triggers.values()) {
                        EventTaskTrigger trigger = new EventTaskTrigger(oldTrigger.name,
                                scheduler.getDefaultOwner().getName().toString());
                        trigger.jobName = oldTrigger.jobName;
                        trigger.taskName = oldTrigger.taskName;
                        trigger.nodeName = oldTrigger.nodeName;
                        trigger.userName = oldTrigger.userName;
                        trigger.eventScope = oldTrigger.eventScope;
                        trigger.dispatchMode = oldTrigger.dispatchMode;
                        trigger.script = oldTrigger.script;
                        trigger.init(scheduler);

                        try {
                            addTrigger(trigger);
                        } catch (SchedulerException e) {
                            Trace.logException(this, e, false);
                        }
                    }
                }

                RepositoryUtils.unbindObject(namespacePath, objectName);
                RepositoryUtils.destroyReferenceContext(
                        RepositoryUtils.getReferenceContext(namespacePath, false, false));

                Trace.logDebug(this, "Old Event Task Triggers loaded.");
            }
        } catch (Exception e) {
            Trace.logException(this, e, true);
        }
    }

    /**
     * Looks the table up in the SCH dataspace metadata, and when it has no MODIFIED tuple adds one
     * and sets it to the 1970 epoch timestamp in rows where it is null. A table missing from the
     * metadata is skipped.
     */
    private void addModifiedColumnToTable(String tableName) throws Exception {
        DataspaceComponent sch = getContext().getDataspaceManager().lookup("SCH");
        CollectionMetaData collectionMetadata = sch.lookupCollectionMetaData(tableName);
        if (collectionMetadata != null) {
            Tuple tuple = collectionMetadata.lookupTuple("MODIFIED");
            if (tuple == null) {
                Trace.logInfo(this, "Adding MODIFIED column to table [" + tableName + "].");
                checkWithException(accessor.invokeLanguageRequest("ALTER COLLECTION " + tableName + " ADD TUPLE MODIFIED " +
                        "SQLTIMESTAMP"), "Adding MODIFIED column to table [" + tableName + "]");

                checkWithException(accessor.invokeLanguageRequest("UPDATE " + tableName + " SET MODIFIED = '1970-01-01 00:00:00.000' " +
                        "WHERE MODIFIED=NULL"), "Updating MODIFIED to '1970-01-01 00:00:00.000' in table [" +
                        tableName + "]");
            }
        }
    }

    // Info methods

    long getSessionId() throws SchedulerException {
        // Wraps the accessor's exception with this store's error code.
        try {
            return accessor.getSessionId();
        } catch (DataspaceComponentException ex) {
            throw new SchedulerException(getErrorCode(), ex);
        }
    }

    RowSet describeSession() throws SchedulerException {
        // Each describe and check method runs one statement, checks the response and returns its
        // row set unchanged.
        return getInfo("DESCRIBE SESSION", "Obtaining session info");
    }

    RowSet describeDataspace() throws SchedulerException {
        return getInfo("DESCRIBE DATASPACE", "Obtaining dataspace info");
    }

    RowSet describeDataspaceHealth() throws SchedulerException {
        return getInfo("CHECK DATASPACE", "Checking dataspace health");
    }

    RowSet describeDataspaceConsistency() throws SchedulerException {
        return getInfo("CHECK DATASPACE CONSISTENCY", "Checking dataspace consistency");
    }

    /**
     * Selects how a per-collection result is labelled before merging: a leading name row, a
     * leading name column, or, for null, no label.
     */
    private enum GetInfoOption {
        ADD_NAME_ROW,
        ADD_NAME_COLUMN
    }

    RowSet describeCollections() throws SchedulerException {
        // No label is added because the describe output is merged as it is.
        return getCollectionsInfo("DESCRIBE COLLECTION %s", "Obtaining info", null);
    }

    RowSet describeCollectionsHealth() throws SchedulerException {
        return getCollectionsInfo("CHECK COLLECTION %s", "Checking health", GetInfoOption.ADD_NAME_ROW);
    }

    RowSet describeCollectionsConsistency() throws SchedulerException {
        return getCollectionsInfo("CHECK COLLECTION %s CONSISTENCY", "Checking consistency",
                GetInfoOption.ADD_NAME_COLUMN);
    }

    /**
     * The task list collection is always added first, even when empty, because merge takes its
     * column layout from the first row set; the jobs, executions, metasets and time windows
     * collections are added only when non-empty. Any failure is wrapped with this store's error
     * code.
     */
    RowSet getCollectionsInfo(String statement, String description, GetInfoOption option) throws SchedulerException {
        try {
            List<RowSet> rowSets = new ArrayList<>();
            rowSets.add(getCollectionInfo(TASK_LISTS_TABLE_NAME, statement, description, option));
            addNonEmpty(rowSets, getCollectionInfo(JOBS_TABLE_NAME, statement, description, option));
            addNonEmpty(rowSets, getCollectionInfo(EXECUTIONS_TABLE_NAME, statement, description, option));
            addNonEmpty(rowSets, getCollectionInfo(METASETS_TABLE_NAME, statement, description, option));
            addNonEmpty(rowSets, getCollectionInfo(TIME_WINDOWS_TABLE_NAME, statement, description, option));
            return merge(rowSets);
        } catch (Exception e) {
            throw new SchedulerException(getErrorCode(), e);
        }
    }

    /**
     * Empty results are dropped so that merge does not add dividers with no rows after them.
     */
    private void addNonEmpty(List<RowSet> rowSets, RowSet rowSet) {
        if (!rowSet.isEmpty()) {
            rowSets.add(rowSet);
        }
    }

    // Appends the other row sets to the first one, separated by divider rows as wide as the widest column values
    private RowSet merge(List<RowSet> rowSets) throws Exception {
        // The first row set is extended in place and returned. Each divider cell is as wide as the
        // widest printed value in its column over all row sets. Example: if column 1 prints at
        // most 5 characters in one set and 12 in another, every divider cell in column 1 is 12
        // wide.
        RowSet result = rowSets.get(0);
        int nColumns = result.getMeta().getColumnCount();
        int[] dividerWidths = new int[nColumns];
        Arrays.fill(dividerWidths, 0);
        for (RowSet rowSet : rowSets) {
            RowSetPrinter printer = new RowSetPrinter();
            printer.doPseudoPrint(rowSet);
            for (int i = 1; i <= nColumns; i++) {
                int dividerWidth = printer.getMaxColumnWidth(i);
                if (dividerWidth > dividerWidths[i - 1]) {
                    dividerWidths[i - 1] = dividerWidth;
                }
            }
        }
        Object[] dividers = IntStream.range(0, nColumns).mapToObj(i -> RowSetPrinter.divider(dividerWidths[i])).toArray();
        // One divider row goes before each following row set, so three sets produce two divider
        // rows.
        for (int i = 1; i < rowSets.size(); i++) {
            result.addToRowSet(dividers);
            result.addAll(rowSets.get(i));
        }
        return result;
    }

    private RowSet getCollectionInfo(String collectionName, String statement,
                                 String description, GetInfoOption option) throws Exception {
        // The statement template takes the collection name through String.format, e.g. CHECK
        // COLLECTION SCHEDULER_JOBS for the health check.
        RowSet result = getInfo(String.format(statement, collectionName),
                description + " of collection [" + collectionName + "]");
        if (option == GetInfoOption.ADD_NAME_ROW) {
            // Inserts a row pairing "Name" with the collection name at position 1 of the result.
            result.insertIntoRowSet(1, new Object[] {"Name", collectionName});
        } else if (option == GetInfoOption.ADD_NAME_COLUMN) {
            // Builds a new layout with "Collection Name" first and the original columns after it,
            // then copies each row one place to the right. Example: a row [a, b] becomes
            // [collection name, a, b].
            RowMetaData newMeta = new RowMetaData();
            newMeta.addColumn("Collection Name", String.class);
            RowMetaData meta = result.getMeta();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                newMeta.addColumn(meta.getColumnName(i));
            }
            int newColumnCount = newMeta.getColumnCount();
            RowSet newResult = new RowSet(newMeta);
            for (int iRow = 1; iRow <= result.getRowCount(); iRow ++) {
                Object[] rowData = result.getRowAt(iRow).getRawData();
                Object[] newRowData = new Object[newColumnCount];
                newRowData[0] = collectionName;
                System.arraycopy(rowData, 0, newRowData, 1, newColumnCount - 1);
                newResult.addToRowSet(newRowData);
            }
            return newResult;
        }
       return result;
    }

    /**
     * Returns the row set of the checked response as it is, with no copy.
     */
    private RowSet getInfo(String statement, String description) throws SchedulerException {
        SLResponse response = invokeStatement(statement);
        checkWithException(response, description);
        return response.getRowSet();
    }
}
