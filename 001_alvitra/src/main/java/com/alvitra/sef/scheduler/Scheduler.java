package com.alvitra.sef.scheduler;

import com.alvitra.lib.utils.TimeWindow;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Interface to Scheduler.
 */
public interface Scheduler {

    /**
     * Parameter keys for the advisory email subject and recipients.
     */
    String ADVISORY_EMAIL_SUBJECT = "advisory.email.subject";
    String ADVISORY_EMAIL_TO = "advisory.email.to";

    /**
     * Returns scheduler state.
     */
    SchedulerState getState();

    /**
     * Returns name of the logged-in user.
     */
    String getUserName();

    /**
     * Returns scheduler parameter (string).
     */
    String getParameter(String key);

    /**
     * Sets scheduler parameter (string).
     */
    void setParameter(String key, String value) throws SchedulerException;

    /**
     * Returns list of scheduler parameter names.
     */
    List<String> listParameters();

    /**
     * Returns current user session ID.
     */
    long getSessionId() throws SchedulerException;


    // Task List management methods.

    /**
     * Creates Task List by name.
     */
    TaskList createTaskList(String name) throws SchedulerException;

    /**
     * Creates Task List by name with owner.
     */
    TaskList createTaskList(String name, String owner) throws SchedulerException;

    /**
     * Creates Task List by name as copy of template.
     */
    TaskList createTaskList(String name, TaskList template) throws SchedulerException;

    /**
     * Creates Task List by name as copy of template, enabled or not.
     */
    TaskList createTaskList(String name, TaskList template, boolean enabled) throws SchedulerException;

    /**
     * Drops existing Task List.
     */
    void dropTaskList(String name) throws SchedulerException;

    /**
     * Updates existing Task List.
     */
    void updateTaskList(TaskList taskList) throws SchedulerException;

    /**
     * Sets owner for Task List by name.
     */
    void setTaskListOwner(String name, String owner) throws SchedulerException;

    /**
     * Enables Task List by name.
     */
    void enableTaskList(String name) throws SchedulerException;

    /**
     * Disables Task List by name.
     */
    void disableTaskList(String name) throws SchedulerException;

    /**
     * Disables Task List by name, optionally cascading.
     */
    void disableTaskList(String name, boolean cascade) throws SchedulerException;

    /**
     * Checks if Task List exists by name.
     */
    boolean existsTaskList(String name);

    /**
     * Returns Task List by name or null.
     */
    TaskList getTaskList(String name);

    /**
     * Returns Task List by OID or null.
     */
    TaskList getTaskList(UUID listOID);

    /**
     * Retrieves all Task Lists.
     */
    List<TaskList> getTaskLists();

    /**
     * Lists names of Task Lists.
     */
    List<String> listTaskLists();

    /**
     * Executes Task List by name.
     */
    TaskListState executeTaskList(String name) throws SchedulerException;

    /**
     * Executes Task List by name with Execution Metaset.
     */
    TaskListState executeTaskList(String name, Metaset metaset) throws SchedulerException;

    /**
     * Executes Task List by name with Execution Metaset at time.
     */
    TaskListState executeTaskList(String name, Metaset metaset, Date time) throws SchedulerException;

    /**
     * Executes Task List by name with Execution Metaset at time, optionally waiting for completion.
     */
    TaskListState executeTaskList(String name, Metaset metaset, Date time, boolean wait) throws SchedulerException;

    /**
     * Executes Task List by name with Execution Metaset at time, optionally waiting for completion (with execution events).
     */
    TaskListState executeTaskList(String name, Metaset metaset, ExecutionListener listener, Date time, boolean wait) throws SchedulerException;

    /**
     * Starts Task List by name.
     */
    String startTaskList(String name) throws SchedulerException;

    /**
     * Starts Task List by name with Execution Metaset.
     */
    String startTaskList(String name, Metaset metaset) throws SchedulerException;

    /**
     * Starts Task List by name with Execution Metaset at time.
     */
    String startTaskList(String name, Metaset metaset, Date time) throws SchedulerException;

    /**
     * Starts Task List by name with Execution Metaset at time.
     */
    String startTaskList(String name, Metaset metaset, Date time, boolean wait) throws SchedulerException;

    /**
     * Aborts Task List by name.
     */
    void abortTaskList(String name) throws SchedulerException;

    /**
     * Completes Task List execution.
     */
    void completeTaskList(String name) throws SchedulerException;

    /**
     * Completes Task List execution with completion Metaset.
     */
    void completeTaskList(String name, Map<String, Object> completionMetaset) throws SchedulerException;

    /**
     * Completes Task List execution by key with completion Metaset.
     */
    void completeTaskList(String name, String key, Map<String, Object> completionMetaset) throws SchedulerException;

    /**
     * Fails Task List.
     */
    void failTaskList(String name) throws SchedulerException;

    /**
     * Fails Task List, with failure reason.
     */
    void failTaskList(String name, String reason) throws SchedulerException;

    /**
     * Expires Task List.
     */
    void expireTaskList(String name) throws SchedulerException;

    /**
     * Expires Task List, with expiry reason.
     */
    void expireTaskList(String name, String reason) throws SchedulerException;

    /**
     * Executes State Task within Task List.
     */
    TaskListState executeTask(String listName, String taskName) throws SchedulerException;

    /**
     * Executes State Task within Task List with Execution Metaset.
     */
    TaskListState executeTask(String listName, String taskName, Metaset metaset) throws SchedulerException;

    /**
     * Executes State Task within Task List with Execution Metaset at time.
     */
    TaskListState executeTask(String listName, String taskName, Metaset metaset, Date time) throws SchedulerException;

    /**
     * Executes State Task within Task List with Execution Metaset at time, optionally deferred.
     */
    TaskListState executeTask(String listName, String taskName, Metaset metaset, Date time, boolean defer) throws SchedulerException;

    /**
     * Executes State Task within Task List with Execution Metaset at time, optionally deferred (with execution events).
     */
    TaskListState executeTask(String listName, String taskName, Metaset metaset, ExecutionListener listener, Date time, boolean defer) throws SchedulerException;

    /**
     * Starts State Task within Task List.
     */
    String startTask(String listName, String taskName) throws SchedulerException;

    /**
     * Starts State Task within Task List with Execution Metaset.
     */
    String startTask(String listName, String taskName, Metaset metaset) throws SchedulerException;

    /**
     * Starts State Task within Task List with Execution Metaset at time.
     */
    String startTask(String listName, String taskName, Metaset metaset, Date time) throws SchedulerException;

    /**
     * Starts State Task within Task List with Execution Metaset at time, optionally deferred.
     */
    String startTask(String listName, String taskName, Metaset metaset, Date time, boolean defer) throws SchedulerException;

    /**
     * Aborts State Task within Task List.
     */
    void abortTask(String listName, String taskName) throws SchedulerException;

    /**
     * Completes State Task within Task List.
     */
    void completeTask(String listName, String taskName) throws SchedulerException;

    /**
     * Completes State Task within Task List with completion Metaset.
     */
    void completeTask(String listName, String taskName, Map<String, Object> completionMetaset) throws SchedulerException;

    /**
     * Completes State Task within Task List by key with completion Metaset.
     */
    void completeTask(String listName, String taskName, String key, Map<String, Object> completionMetaset) throws SchedulerException;

    /**
     * Fails State Task within Task List.
     */
    void failTask(String listName, String taskName) throws SchedulerException;

    /**
     * Fails State Task within Task List, with failure reason.
     */
    void failTask(String listName, String taskName, String reason) throws SchedulerException;

    /**
     * Expires State Task within Task List.
     */
    void expireTask(String listName, String taskName) throws SchedulerException;

    /**
     * Expires State Task within Task List, with expiry reason.
     */
    void expireTask(String listName, String taskName, String reason) throws SchedulerException;

    /**
     * Sets post-completion time for Task List.
     */
    void setPostCompleteTaskList(String name, Date time) throws SchedulerException;

    /**
     * Sets post-completion time for Task List by key.
     */
    void setPostCompleteTaskList(String name, String key, Date time) throws SchedulerException;

    /**
     * Sets post-completion time for State Task.
     */
    void setPostCompleteTask(String listName, String taskName, Date time) throws SchedulerException;

    /**
     * Sets post-completion time for State Task by key.
     */
    void setPostCompleteTask(String listName, String taskName, String postKey, Date time) throws SchedulerException;


    /**
     * Returns execution of Task List by OID.
     */
    TaskListExecution getExecution(String listName, UUID executionOID) throws SchedulerException;

    /**
     * Returns execution of Task List by key.
     */
    TaskListExecution getExecution(String listName, String key) throws SchedulerException;

    /**
     * Returns all executions of Task List.
     */
    List<TaskListExecution> getExecutions(String listName) throws SchedulerException;

    /**
     * Returns latest/all executions of Task List.
     */
    List<TaskListExecution> getExecutions(String listName, boolean latest) throws SchedulerException;

    /**
     * Returns executions of all Task Lists within date range.
     */
    Map<UUID, List<TaskListExecution>> getAllExecutions(Date from, Date to) throws SchedulerException;

    /**
     * Returns latest/all executions of all Task Lists within date range.
     */
    Map<UUID, List<TaskListExecution>> getAllExecutions(Date from, Date to, boolean latest) throws SchedulerException;

    /**
     * Returns executions of all Task Lists within date range by key.
     */
    Map<UUID, List<TaskListExecution>> getAllExecutions(Date from, Date to, String key) throws SchedulerException;

    /**
     * Returns executions of all Task Lists by key.
     */
    Map<UUID, List<TaskListExecution>> getAllExecutions(String key) throws SchedulerException;

    /**
     * Returns executions of Task List within date range.
     */
    List<TaskListExecution> getExecutions(String listName, Date from, Date to) throws SchedulerException;

    /**
     * Returns latest/all executions of Task List within date range.
     */
    List<TaskListExecution> getExecutions(String listName, Date from, Date to, boolean latest) throws SchedulerException;

    /**
     * Returns executions of Task List by key.
     */
    List<TaskListExecution> getExecutions(String listName, String key) throws SchedulerException;

    /**
     * Returns executions of Task List with offset and limit.
     */
    List<TaskListExecution> getExecutions(String listName, int offset, int limit) throws SchedulerException;

    /**
     * Returns executions of Task List within date range by key.
     */
    List<TaskListExecution> getExecutions(String listName, Date from, Date to, String key) throws SchedulerException;

    /**
     * Returns last execution of Task List by OID.
     */
    TaskListExecution getLastExecution(UUID executionOID);

    /**
     * Returns last execution of Task List by name.
     */
    TaskListExecution getLastExecution(String listName) throws SchedulerException;

    /**
     * Returns last N executions of Task List.
     */
    List<TaskListExecution> getLastExecutions(String listName, int n) throws SchedulerException;

    /**
     * Returns last N executions of Task List, optionally only executed ones.
     */
    List<TaskListExecution> getLastExecutions(String listName, int n, boolean executed) throws SchedulerException;

    /**
     * Returns number of executions for Task List by name.
     */
    int getExecutionsNumber(String listName) throws SchedulerException;

    /**
     * Returns number of executions for Task List by name within date range.
     */
    int getExecutionsNumber(String listName, Date from, Date to) throws SchedulerException;

    /**
     * Purges all executions of Task List.
     */
    void purgeExecutions(String listName) throws SchedulerException;

    /**
     * Purges Task List executions within date range.
     */
    void purgeExecutions(String listName, Date from, Date to) throws SchedulerException;


    // Scheduled Job management methods.

    /**
     * Creates new Single Job by name.
     */
    SingleJob createSingleJob(String name) throws SchedulerException;

    /**
     * Creates new Single Job by name and Task List name for execution.
     */
    SingleJob createSingleJob(String name, String listName) throws SchedulerException;

    /**
     * Creates Single Job by name as copy of job.
     */
    SingleJob createSingleJob(String name, SingleJob job) throws SchedulerException;

    /**
     * Creates new Repeating Job by name.
     */
    RepeatingJob createRepeatingJob(String name) throws SchedulerException;

    /**
     * Creates new Repeating Job by name and Task List name for execution.
     */
    RepeatingJob createRepeatingJob(String name, String listName) throws SchedulerException;

    /**
     * Creates Repeating Job by name as copy of job.
     */
    RepeatingJob createRepeatingJob(String name, RepeatingJob job) throws SchedulerException;

    /**
     * Creates Job by name as copy of job.
     */
    ScheduledJob createJob(String name, ScheduledJob job) throws SchedulerException;

    /**
     * Drops existing Job.
     */
    void dropJob(String name) throws SchedulerException;

    /**
     * Updates existing Job after change.
     */
    void updateJob(ScheduledJob job) throws SchedulerException;

    /**
     * Sets owner for Job by name.
     */
    void setJobOwner(String name, String owner) throws SchedulerException;

    /**
     * Set Task List for Job by name.
     */
    void setJobTaskList(String jobName, String listName) throws SchedulerException;

    /**
     * Enables Job by name.
     */
    void enableJob(String name) throws SchedulerException;

    /**
     * Disables Job by name.
     */
    void disableJob(String name) throws SchedulerException;

    /**
     * Checks if job exists by name.
     */
    boolean existsJob(String name);

    /**
     * Returns Job by name or null.
     */
    ScheduledJob getJob(String name);

    /**
     * Returns Job by OID or null.
     */
    ScheduledJob getJob(UUID jobOID);

    /**
     * Retrieves all jobs.
     */
    List<ScheduledJob> getJobs();

    /**
     * Retrieves jobs by date.
     */
    List<ScheduledJob> getJobs(Date from);

    /**
     * Retrieves jobs within from-to range.
     */
    List<ScheduledJob> getJobs(Date from, Date to);

    /**
     * Lists names of Jobs.
     */
    List<String> listJobs();

    /**
     * Purges all jobs.
     */
    void purgeJobs();

    /**
     * Purges jobs by date.
     */
    void purgeJobs(Date before);

    /**
     * Purges jobs within from-to range.
     */
    void purgeJobs(Date from, Date to);


    // Time Window management methods.

    /**
     * Adds Time Window.
     */
    void addTimeWindow(TimeWindow timeWindow) throws SchedulerException;

    /**
     * Removes Time Window by name.
     */
    void removeTimeWindow(String name) throws SchedulerException;

    /**
     * Sets Time Window.
     */
    void setTimeWindow(TimeWindow timeWindow) throws SchedulerException;

    /**
     * Checks if Time Window exists by name.
     */
    boolean existsTimeWindow(String name);

    /**
     * Returns Time Window by name.
     */
    TimeWindow getTimeWindow(String name);

    /**
     * Returns all Time Window(s).
     */
    List<TimeWindow> getTimeWindows();

    /**
     * Lists names of Time Windows.
     */
    List<String> listTimeWindows();


    // Template management methods.

    /**
     * Adds template of the specified type under name.
     */
    void addTemplate(TemplateType type, String name, String body) throws SchedulerException;

    /**
     * Removes template of the specified type under name.
     */
    void removeTemplate(TemplateType type, String name) throws SchedulerException;

    /**
     * Sets template of the specified type under name.
     */
    void setTemplate(TemplateType type, String name, String body) throws SchedulerException;

    /**
     * Returns template body of the specified type by name.
     */
    String getTemplate(TemplateType type, String name);

    /**
     * Checks if template exists of the specified type by name.
     */
    boolean existsTemplate(TemplateType type, String name);

    /**
     * List template names of the specified type.
     */
    List<String> listTemplates(TemplateType type);


    // Default Metaset methods.

    /**
     * Creates new Metaset by name.
     */
    Metaset createMetaset(String name) throws SchedulerException;

    /**
     * Creates new Metaset by name with description.
     */
    Metaset createMetaset(String name, String description) throws SchedulerException;

    /**
     * Updates existing Metaset and returns it.
     */
    Metaset updateMetaset(Metaset metaset) throws SchedulerException;

    /**
     * Updates existing Metaset and returns it, optionally merging data.
     */
    Metaset updateMetaset(Metaset metaset, boolean merge) throws SchedulerException;

    /**
     * Drops existing Metaset by name.
     */
    void dropMetaset(String name) throws SchedulerException;

    /**
     * Checks if Metaset exists by name.
     */
    boolean existsMetaset(String name);

    /**
     * Returns default Metaset by name.
     */
    Metaset getMetaset(String name);

    /**
     * Returns new Metaset instance by name.
     */
    Metaset newMetasetInstance(String name);

    /**
     * Returns all Metaset(s).
     */
    List<Metaset> getMetasets();

    /**
     * Lists names of default Metasets.
     */
    List<String> listMetasets();
    

    // Metaset methods.

    /**
     * Sets Metaset instance by key.
     */
    void setMetasetInstance(String key, Metaset metaset) throws SchedulerException;

    /**
     * Retrieves Metaset instance by key.
     */
    Metaset getMetasetInstance(String key) throws SchedulerException;

    /**
     * Checks if Metaset instance exists by key.
     */
    boolean existsMetasetInstance(String key) throws SchedulerException;

    /**
     * Retrieves all Metaset instances as map of OID to Metaset.
     */
    Map<UUID, Metaset> getAllMetasetInstances() throws SchedulerException;


    // Task Trigger management methods.

    /**
     * Creates Task Trigger by name.
     */
    EventTaskTrigger createTrigger(String name) throws SchedulerException;

    /**
     * Creates Task Trigger by name with Event OID.
     */
    EventTaskTrigger createTrigger(String name, String eventOID) throws SchedulerException;

    /**
     * Drops Task Trigger by name.
     */
    void dropTrigger(String name) throws SchedulerException;

    /**
     * Checks if Task Trigger exists by name.
     */
    boolean existsTrigger(String name);

    /**
     * Returns Task Trigger by name or null.
     */
    EventTaskTrigger getTrigger(String name);

    /**
     * Returns Task Triggers.
     */
    List<EventTaskTrigger> getTriggers();

    /**
     * Lists Task Trigger names.
     */
    List<String> listTriggers();
}
