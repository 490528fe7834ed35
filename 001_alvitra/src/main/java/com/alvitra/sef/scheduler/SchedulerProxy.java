/*
 * Gives a caller a view of a SchedulerImpl that is tied to one user name. Every call is forwarded
 * to that implementation. Calls that create, change, run, complete, own or purge task lists, jobs,
 * templates, metasets and triggers pass the bound user name with them, and so do the task-list
 * lookups. Short overloads fill in null or false for the arguments they omit and chain down to the
 * widest overload, which is the only one that reaches the implementation. Completing, failing and
 * expiring a list or a task all go through the implementation's completeTask, told apart by a null
 * or non-null task name and two trailing flags.
 */
package com.alvitra.sef.scheduler;

import com.alvitra.lib.selector.SelectorExpression;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.lib.utils.TimeWindow;
import com.alvitra.sdo.rowset.RowSet;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class SchedulerProxy implements Scheduler {

    /**
     * Target of every forwarded call; apart from the user name, the proxy holds no state of its
     * own.
     */
    private SchedulerImpl schedulerIml;
    /**
     * Fixed at construction and sent along on the identity-bearing calls; the time-window calls,
     * dropTrigger and most read-only lookups do not send it.
     */
    private String userName;


    /**
     * Package-private, so only code in this package can bind a user to an implementation; neither
     * argument is checked here.
     */
    SchedulerProxy(SchedulerImpl schedulerIml, String userName) {
        this.schedulerIml = schedulerIml;
        this.userName = userName;
    }


    /**
     * Returns the bound name directly rather than asking the implementation.
     */
    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public SchedulerState getState() {
        return schedulerIml.getState();
    }

    @Override
    public String getParameter(String name) {
        return schedulerIml.getParameter(name);
    }


    /**
     * Reading a parameter sends no user, but changing one does.
     */
    @Override
    public void setParameter(String name, String value) throws SchedulerException {
        schedulerIml.setParameter(name, value, this.userName);
    }

    @Override
    public List<String> listParameters() {
        return schedulerIml.listParameters();
    }


    @Override
    public long getSessionId() throws SchedulerException {
        return schedulerIml.getSessionId();
    }


    /**
     * A package-private method cannot implement an interface method, so this and the other
     * describe methods are reachable only from this package, not through Scheduler.
     */
    RowSet describeSession() throws SchedulerException {
        return schedulerIml.describeSession();
    }

    RowSet describeDataspace() throws SchedulerException {
        return schedulerIml.describeDataspace();
    }

    RowSet describeDataspaceHealth() throws SchedulerException {
        return schedulerIml.describeDataspaceHealth();
    }

    RowSet describeDataspaceConsistency() throws SchedulerException {
        return schedulerIml.describeDataspaceConsistency();
    }


    RowSet describeCollections() throws SchedulerException {
        return schedulerIml.describeCollections();
    }

    RowSet describeCollectionsHealth() throws SchedulerException {
        return schedulerIml.describeCollectionsHealth();
    }

    RowSet describeCollectionsConsistency() throws SchedulerException {
        return schedulerIml.describeCollectionsConsistency();
    }


    /**
     * The cast picks the String overload; a bare null would match both the String and the TaskList
     * overloads and fail to compile as ambiguous.
     */
    @Override
    public TaskList createTaskList(String name) throws SchedulerException {
        return createTaskList(name, (String) null);
    }

    @Override
    public TaskList createTaskList(String name, String sourceName) throws SchedulerException {
        return schedulerIml.createTaskList(name, sourceName, this.userName);
    }

    /**
     * Copying from a TaskList defaults asModel to false.
     */
    @Override
    public TaskList createTaskList(String name, TaskList source) throws SchedulerException {
        return createTaskList(name, source, false);
    }

    @Override
    public TaskList createTaskList(String name, TaskList source, boolean asModel) throws SchedulerException {
        return schedulerIml.createTaskList(name, source, asModel, this.userName);
    }

    @Override
    public void dropTaskList(String name) throws SchedulerException {
        schedulerIml.dropTaskList(name, this.userName);
    }

    @Override
    public void updateTaskList(TaskList taskList) throws SchedulerException {
        schedulerIml.updateTaskList(taskList, this.userName);
    }

    @Override
    public void setTaskListOwner(String listName, String ownerName) throws SchedulerException {
        schedulerIml.setTaskListOwner(listName, ownerName, this.userName);
    }

    @Override
    public void enableTaskList(String name) throws SchedulerException {
        schedulerIml.enableTaskList(name, this.userName);
    }

    /**
     * Defaults force to false; only the two-argument form lets a caller force the disable.
     */
    @Override
    public void disableTaskList(String name) throws SchedulerException {
        disableTaskList(name, false);
    }

    @Override
    public void disableTaskList(String name, boolean force) throws SchedulerException {
        schedulerIml.disableTaskList(name, force, this.userName);
    }

    @Override
    public boolean existsTaskList(String name) {
        return schedulerIml.existsTaskList(name);
    }

    /**
     * Unlike most lookups here, both getTaskList forms and getTaskLists pass the user name.
     */
    @Override
    public TaskList getTaskList(String name) {
        return schedulerIml.getTaskList(name, this.userName);
    }

    @Override
    public TaskList getTaskList(UUID oid) {
        return schedulerIml.getTaskList(oid, this.userName);
    }

    @Override
    public List<TaskList> getTaskLists() {
        return schedulerIml.getTaskLists(this.userName);
    }

    /**
     * Uses listTaskListNames on the implementation and, unlike getTaskLists, sends no user.
     */
    @Override
    public List<String> listTaskLists() {
        return schedulerIml.listTaskListNames();
    }

    @Override
    public TaskListState executeTaskList(String name) throws SchedulerException {
        return executeTaskList(name, null);
    }

    @Override
    public TaskListState executeTaskList(String name, Metaset metaset) throws SchedulerException {
        return executeTaskList(name, metaset, null);
    }

    @Override
    public TaskListState executeTaskList(String name, Metaset metaset, Date untilTime) throws SchedulerException {
        return executeTaskList(name, metaset, untilTime, false);
    }

    /**
     * The listener slot is inserted before untilTime at this step, so argument order differs
     * between this overload and the next; executeTaskList("a") reaches the implementation as ("a",
     * null, null, null, false, userName).
     */
    @Override
    public TaskListState executeTaskList(String name, Metaset metaset, Date untilTime, boolean autoexpire) throws SchedulerException {
        return executeTaskList(name, metaset, null, untilTime, autoexpire);
    }

    @Override
    public TaskListState executeTaskList(String name, Metaset metaset, ExecutionListener listener, Date untilTime, boolean autoExpire) throws SchedulerException {
        return schedulerIml.executeTaskList(name, metaset, listener, untilTime, autoExpire, this.userName);
    }

    /**
     * Same chain as executeTaskList but with no listener slot, and it returns a String instead of
     * a TaskListState.
     */
    @Override
    public String startTaskList(String name) throws SchedulerException {
        return startTaskList(name, null);
    }

    @Override
    public String startTaskList(String name, Metaset metaset) throws SchedulerException {
        return startTaskList(name, metaset, null);
    }

    @Override
    public String startTaskList(String name, Metaset metaset, Date untilTime) throws SchedulerException {
        return startTaskList(name, metaset, untilTime, false);
    }

    @Override
    public String startTaskList(String name, Metaset metaset, Date untilTime, boolean autoExpire) throws SchedulerException {
        return schedulerIml.startTaskList(name, metaset, untilTime, autoExpire, this.userName);
    }

    /**
     * Abort maps to stopTaskList on the implementation.
     */
    @Override
    public void abortTaskList(String listName) throws SchedulerException {
        schedulerIml.stopTaskList(listName, this.userName);
    }

    @Override
    public void completeTaskList(String listName) throws SchedulerException {
        completeTaskList(listName, null);
    }

    @Override
    public void completeTaskList(String listName, Map<String, Object> facets) throws SchedulerException {
        completeTaskList(null, listName, facets);
    }

    /**
     * The list-level form passes null where the task-level form passes a task name; the last two
     * flags are false, false for complete, true, false for fail and false, true for expire.
     */
    @Override
    public void completeTaskList(String nodeName, String listName, Map<String, Object> facets) throws SchedulerException {
        schedulerIml.completeTask(nodeName, listName, null, this.userName, facets, false, false);
    }

    @Override
    public void failTaskList(String listName) throws SchedulerException {
        // In the two-argument list form, the first argument is the node name and the second is the
        // list name.
        failTaskList(null, listName);
    }

    @Override
    public void failTaskList(String nodeName, String listName) throws SchedulerException {
        schedulerIml.completeTask(nodeName, listName, null, this.userName, null, true, false);
    }

    @Override
    public void expireTaskList(String listName) throws SchedulerException {
        expireTaskList(null, listName);
    }

    @Override
    public void expireTaskList(String nodeName, String listName) throws SchedulerException {
        // Expiring sends no facets, like failing; only completion forwards a facets map.
        schedulerIml.completeTask(nodeName, listName, null, this.userName, null, false, true);
    }

    @Override
    public TaskListState executeTask(String listName, String taskName) throws SchedulerException {
        return executeTask(listName, taskName, null);
    }

    @Override
    public TaskListState executeTask(String listName, String taskName, Metaset metaset) throws SchedulerException {
        return executeTask(listName, taskName, metaset, null);
    }

    @Override
    public TaskListState executeTask(String listName, String taskName, Metaset metaset, Date untilTime) throws SchedulerException {
        return executeTask(listName, taskName, metaset, untilTime, false);
    }

    @Override
    public TaskListState executeTask(String listName, String taskName, Metaset metaset, Date untilTime, boolean autoExpire) throws SchedulerException {
        // Inserts a null listener before untilTime, as executeTaskList does; executeTask("l", "t")
        // ends as ("l", "t", null, null, null, false, userName).
        return executeTask(listName, taskName, metaset, null, untilTime, autoExpire);
    }

    @Override
    public TaskListState executeTask(String listName, String taskName, Metaset metaset, ExecutionListener listener, Date untilTime, boolean autoExpire) throws SchedulerException {
        return schedulerIml.executeTask(listName, taskName, metaset, listener, untilTime, autoExpire, this.userName);
    }

    @Override
    public String startTask(String listName, String taskName) throws SchedulerException {
        return startTask(listName, taskName, null);
    }

    @Override
    public String startTask(String listName, String taskName, Metaset metaset) throws SchedulerException {
        return startTask(listName, taskName, metaset, null);
    }

    @Override
    public String startTask(String listName, String taskName, Metaset metaset, Date untilTime) throws SchedulerException {
        return startTask(listName, taskName, metaset, untilTime, false);
    }

    @Override
    public String startTask(String listName, String taskName, Metaset metaset, Date untilTime, boolean autoExpire) throws SchedulerException {
        return schedulerIml.startTask(listName, taskName, metaset, untilTime, autoExpire, this.userName);
    }

    /**
     * Abort maps to stopTask on the implementation.
     */
    @Override
    public void abortTask(String listName, String taskName) throws SchedulerException {
        schedulerIml.stopTask(listName, taskName, this.userName);
    }

    @Override
    public void completeTask(String listName, String taskName) throws SchedulerException {
        completeTask(listName, taskName, null);
    }

    @Override
    public void completeTask(String listName, String taskName, Map<String, Object> facets) throws SchedulerException {
        completeTask(null, listName, taskName, facets);
    }

    /**
     * The same implementation call as the list forms, but with the task name filled in and
     * completion flags false, false.
     */
    @Override
    public void completeTask(String nodeName, String listName, String taskName, Map<String, Object> facets) throws SchedulerException {
        schedulerIml.completeTask(nodeName, listName, taskName, this.userName, facets, false, false);
    }

    @Override
    public void failTask(String listName, String taskName) throws SchedulerException {
        // Arity decides what the first argument means: failTask(a, b) means list a and task b,
        // while failTask(a, b, c) means node a, list a's slot goes to b and task c; the null node
        // here is for the two-argument form.
        failTask(null, listName, taskName);
    }

    @Override
    public void failTask(String nodeName, String listName, String taskName) throws SchedulerException {
        schedulerIml.completeTask(nodeName, listName, taskName, this.userName, null, true, false);
    }

    @Override
    public void expireTask(String listName, String taskName) throws SchedulerException {
        // Same arity rule as failTask: the two-argument form is list and task, and a null node is
        // filled in.
        expireTask(null, listName, taskName);
    }

    @Override
    public void expireTask(String nodeName, String listName, String taskName) throws SchedulerException {
        schedulerIml.completeTask(nodeName, listName, taskName, this.userName, null, false, true);
    }

    @Override
    public void setPostCompleteTaskList(String listName, Date endTime) throws SchedulerException {
        // Omitting the execution id passes null for eid.
        setPostCompleteTaskList(listName, null, endTime);
    }

    @Override
    public void setPostCompleteTaskList(String listName, String eid, Date endTime) throws SchedulerException {
        // Passes null as the task name, which marks the call as list-level to the implementation.
        schedulerIml.setPostCompleteState(listName, eid, null, endTime, this.userName);
    }

    @Override
    public void setPostCompleteTask(String listName, String taskName, Date endTime) throws SchedulerException {
        setPostCompleteTask(listName, null, taskName, endTime);
    }

    @Override
    public void setPostCompleteTask(String listName, String eid, String taskName, Date endTime) throws SchedulerException {
        // Without this check, a null task name would reach setPostCompleteState exactly as the
        // list-level call above does, so an empty or null name is rejected with code 6005 before
        // forwarding.
        if (StringUtils.isEmpty(taskName)) {
            throw new SchedulerException(6005, "Task name cannot be null or empty.");
        }
        schedulerIml.setPostCompleteState(listName, eid, taskName, endTime, this.userName);
    }


    @Override
    public TaskListExecution getExecution(String listName, UUID eid) throws SchedulerException {
        return schedulerIml.getExecution(listName, eid);
    }

    /**
     * A String execution id is forwarded unparsed; the UUID form above goes to a separate
     * implementation overload.
     */
    @Override
    public TaskListExecution getExecution(String listName, String eid) throws SchedulerException {
        return schedulerIml.getExecution(listName, eid);
    }

    /**
     * Defaults to ascending order; getLastExecutions below defaults the opposite way.
     */
    @Override
    public List<TaskListExecution> getExecutions(String listName) throws SchedulerException {
        return getExecutions(listName, true);
    }

    @Override
    public List<TaskListExecution> getExecutions(String listName, boolean orderByAsc) throws SchedulerException {
        return schedulerIml.getExecutions(listName, orderByAsc);
    }

    @Override
    public List<TaskListExecution> getExecutions(String listName, Date fromTime, Date toTime) throws SchedulerException {
        return getExecutions(listName, fromTime, toTime, true);
    }

    @Override
    public List<TaskListExecution> getExecutions(String listName, Date fromTime, Date toTime, boolean orderByAsc) throws SchedulerException {
        return schedulerIml.getExecutions(listName, fromTime, toTime, orderByAsc);
    }

    /**
     * The condition form has no ordering flag; the order is whatever the implementation gives.
     */
    @Override
    public List<TaskListExecution> getExecutions(String listName, Date fromTime, Date toTime, String condition) throws SchedulerException {
        return schedulerIml.getExecutions(listName, fromTime, toTime, condition);
    }

    @Override
    public List<TaskListExecution> getExecutions(String listName, String condition) throws SchedulerException {
        // Passing a String condition selects the String overload over the boolean one, with null
        // bounds for both times.
        return getExecutions(listName, null, null, condition);
    }

    /**
     * Forwards the index range unchanged; range checks, if any, are the implementation's.
     */
    @Override
    public List<TaskListExecution> getExecutions(String listName, int fromIndex, int toIndex) throws SchedulerException {
        return schedulerIml.getExecutions(listName, fromIndex, toIndex);
    }

    @Override
    public Map<UUID, List<TaskListExecution>> getAllExecutions(Date fromTime, Date toTime) throws SchedulerException {
        return getAllExecutions(fromTime, toTime, true);
    }

    @Override
    public Map<UUID, List<TaskListExecution>> getAllExecutions(Date fromTime, Date toTime, boolean orderByAsc) throws SchedulerException {
        return schedulerIml.getAllExecutions(fromTime, toTime, orderByAsc);
    }

    @Override
    public Map<UUID, List<TaskListExecution>> getAllExecutions(Date fromTime, Date toTime, String condition) throws SchedulerException {
        return schedulerIml.getAllExecutions(fromTime, toTime, condition);
    }

    @Override
    public Map<UUID, List<TaskListExecution>> getAllExecutions(String condition) throws SchedulerException {
        // Because condition is typed String, this resolves to the String overload and not to the
        // SelectorExpression one, with both time bounds null.
        return getAllExecutions(null, null, condition);
    }

    /**
     * Package-private form that takes an already-built SelectorExpression instead of a condition
     * string.
     */
    Map<UUID, List<TaskListExecution>> getAllExecutions(Date fromTime, Date toTime, SelectorExpression condition) throws SchedulerException {
        return schedulerIml.getAllExecutions(fromTime, toTime, condition);
    }

    @Override
    public TaskListExecution getLastExecution(UUID oid) {
        return schedulerIml.getLastExecution(oid);
    }

    @Override
    public TaskListExecution getLastExecution(String listName) throws SchedulerException {
        return schedulerIml.getLastExecution(listName);
    }

    /**
     * Defaults orderByAsc to false, unlike getExecutions, which defaults it to true.
     */
    @Override
    public List<TaskListExecution> getLastExecutions(String listName, int count) throws SchedulerException {
        return getLastExecutions(listName, count, false);
    }

    @Override
    public List<TaskListExecution> getLastExecutions(String listName, int count, boolean orderByAsc) throws SchedulerException {
        return schedulerIml.getLastExecutions(listName, count, orderByAsc);
    }

    @Override
    public int getExecutionsNumber(String listName) throws SchedulerException {
        return schedulerIml.getExecutionsNumber(listName);
    }

    @Override
    public int getExecutionsNumber(String listName, Date fromTime, Date toTime) throws SchedulerException {
        return schedulerIml.getExecutionsNumber(listName, fromTime, toTime);
    }

    /**
     * Purging sends the user name, while counting and reading executions does not.
     */
    @Override
    public void purgeExecutions(String listName) throws SchedulerException {
        schedulerIml.purgeExecutions(listName, this.userName);
    }

    @Override
    public void purgeExecutions(String listName, Date fromTime, Date toTime) throws SchedulerException {
        schedulerIml.purgeExecutions(listName, fromTime, toTime, this.userName);
    }

    /**
     * The cast selects the String source-name overload over the SingleJob one, the same as
     * createTaskList.
     */
    @Override
    public SingleJob createSingleJob(String name) throws SchedulerException {
        return createSingleJob(name, (String) null);
    }

    @Override
    public SingleJob createSingleJob(String name, String sourceName) throws SchedulerException {
        return schedulerIml.createSingleJob(name, sourceName, this.userName);
    }

    @Override
    public SingleJob createSingleJob(String name, SingleJob source) throws SchedulerException {
        return schedulerIml.createSingleJob(name, source, this.userName);
    }

    /**
     * The cast selects the String overload over the RepeatingJob one.
     */
    @Override
    public RepeatingJob createRepeatingJob(String name) throws SchedulerException {
        return createRepeatingJob(name, (String) null);
    }

    @Override
    public RepeatingJob createRepeatingJob(String name, String sourceName) throws SchedulerException {
        return schedulerIml.createRepeatingJob(name, sourceName, this.userName);
    }

    @Override
    public RepeatingJob createRepeatingJob(String name, RepeatingJob source) throws SchedulerException {
        return schedulerIml.createRepeatingJob(name, source, this.userName);
    }

    @Override
    public ScheduledJob createJob(String name, ScheduledJob source) throws SchedulerException {
        return schedulerIml.createJob(name, source, this.userName);
    }

    @Override
    public void dropJob(String name) throws SchedulerException {
        schedulerIml.dropJob(name, this.userName);
    }

    @Override
    public void updateJob(ScheduledJob job) throws SchedulerException {
        // The implementation takes an AbstractJob, so a ScheduledJob that does not extend
        // AbstractJob fails with ClassCastException here before anything is forwarded.
        schedulerIml.updateJob((AbstractJob) job, this.userName);
    }

    @Override
    public void setJobOwner(String jobName, String ownerName) throws SchedulerException {
        schedulerIml.setJobOwner(jobName, ownerName, this.userName);
    }

    @Override
    public void setJobTaskList(String jobName, String listName) throws SchedulerException {
        schedulerIml.setJobTaskList(jobName, listName, this.userName);
    }

    @Override
    public void enableJob(String name) throws SchedulerException {
        schedulerIml.enableJob(name, this.userName);
    }

    @Override
    public void disableJob(String name) throws SchedulerException {
        schedulerIml.disableJob(name, this.userName);
    }

    @Override
    public boolean existsJob(String name) {
        return schedulerIml.existsJob(name);
    }

    /**
     * Unlike getTaskList, job lookups send no user name.
     */
    @Override
    public ScheduledJob getJob(String name) {
        return schedulerIml.getJob(name);
    }

    @Override
    public ScheduledJob getJob(UUID oid) {
        return schedulerIml.getJob(oid);
    }

    @Override
    public List<ScheduledJob> getJobs() {
        return schedulerIml.getJobs();
    }

    @Override
    public List<String> listJobs() {
        return schedulerIml.listJobs();
    }

    @Override
    public List<ScheduledJob> getJobs(Date time) {
        return schedulerIml.getJobs(time);
    }

    @Override
    public List<ScheduledJob> getJobs(Date fromTime, Date toTime) {
        return schedulerIml.getJobs(fromTime, toTime);
    }

    /**
     * The purgeJobs forms declare no checked exception, unlike purgeExecutions.
     */
    @Override
    public void purgeJobs() {
        schedulerIml.purgeJobs(this.userName);
    }

    @Override
    public void purgeJobs(Date time) {
        schedulerIml.purgeJobs(time, this.userName);
    }

    @Override
    public void purgeJobs(Date fromTime, Date toTime) {
        schedulerIml.purgeJobs(fromTime, toTime, this.userName);
    }

    @Override
    public void addTimeWindow(TimeWindow window) throws SchedulerException {
        // The time-window calls send no user name, even those that change state.
        schedulerIml.addTimeWindow(window);
    }

    @Override
    public void removeTimeWindow(String name) throws SchedulerException {
        schedulerIml.removeTimeWindow(name);
    }

    @Override
    public void setTimeWindow(TimeWindow window) throws SchedulerException {
        schedulerIml.setTimeWindow(window);
    }

    @Override
    public boolean existsTimeWindow(String name) {
        return schedulerIml.existsTimeWindow(name);
    }

    @Override
    public TimeWindow getTimeWindow(String name) {
        return schedulerIml.getTimeWindow(name);
    }

    @Override
    public List<TimeWindow> getTimeWindows() {
        return schedulerIml.getTimeWindows();
    }

    @Override
    public List<String> listTimeWindows() {
        return schedulerIml.listTimeWindows();
    }

    @Override
    public void addTemplate(TemplateType type, String name, String value) throws SchedulerException {
        // Template changes pass the user name; the template reads below do not.
        schedulerIml.addTemplate(type, name, value, this.userName);
    }

    @Override
    public void removeTemplate(TemplateType type, String name) throws SchedulerException {
        schedulerIml.removeTemplate(type, name, this.userName);
    }

    @Override
    public void setTemplate(TemplateType type, String name, String value) throws SchedulerException {
        schedulerIml.setTemplate(type, name, value, this.userName);
    }

    @Override
    public String getTemplate(TemplateType type, String name) {
        return schedulerIml.getTemplate(type, name);
    }

    @Override
    public boolean existsTemplate(TemplateType type, String name) {
        return schedulerIml.existsTemplate(type, name);
    }

    @Override
    public List<String> listTemplates(TemplateType type) {
        return schedulerIml.listTemplates(type);
    }

    /**
     * Package-private form that builds a metaset from a value map and description instead of
     * copying a named source.
     */
    Metaset createMetaset(String name, String description, Map<String, Object> values, boolean isStatic) throws SchedulerException {
        return schedulerIml.createMetaset(name, description, values, isStatic, this.userName);
    }

    /**
     * Unlike the public overloads, isStatic here is a boxed Boolean, so a caller can pass null.
     */
    Metaset updateMetaset(String name, String description, Map<String, Object> values, Boolean isStatic) throws SchedulerException {
        return schedulerIml.updateMetaset(name, description, values, isStatic, this.userName);
    }

    @Override
    public Metaset createMetaset(String name) throws SchedulerException {
        return createMetaset(name, (String) null);
    }

    @Override
    public Metaset createMetaset(String name, String sourceName) throws SchedulerException {
        return schedulerIml.createMetaset(name, sourceName, this.userName);
    }

    @Override
    public Metaset updateMetaset(Metaset metaset) throws SchedulerException {
        // Passes null where the next overload passes its flag, so the implementation's static-flag
        // parameter must accept null.
        return schedulerIml.updateMetaset(metaset, null, this.userName);
    }

    @Override
    public Metaset updateMetaset(Metaset metaset, boolean isStatic) throws SchedulerException {
        return schedulerIml.updateMetaset(metaset, isStatic, this.userName);
    }

    @Override
    public void dropMetaset(String name) throws SchedulerException {
        schedulerIml.dropMetaset(name, this.userName);
    }

    @Override
    public boolean existsMetaset(String name) {
        return schedulerIml.existsMetaset(name);
    }

    @Override
    public Metaset getMetaset(String name) {
        return schedulerIml.getMetaset(name);
    }

    /**
     * Forwarded without a user name, and it declares no checked exception.
     */
    @Override
    public Metaset newMetasetInstance(String name) {
        return schedulerIml.newMetasetInstance(name);
    }

    @Override
    public List<Metaset> getMetasets() {
        return schedulerIml.getMetasets();
    }

    @Override
    public List<String> listMetasets() {
        return schedulerIml.listMetasets();
    }

    /**
     * Metaset instances are keyed by task list name; only the setter sends the user name.
     */
    @Override
    public void setMetasetInstance(String listName, Metaset metaset) throws SchedulerException {
        schedulerIml.setMetasetInstance(listName, metaset, this.userName);
    }

    @Override
    public Metaset getMetasetInstance(String listName) throws SchedulerException {
        return schedulerIml.getMetasetInstance(listName);
    }

    @Override
    public boolean existsMetasetInstance(String listName) throws SchedulerException {
        return schedulerIml.existsMetasetInstance(listName);
    }

    @Override
    public Map<UUID, Metaset> getAllMetasetInstances() throws SchedulerException {
        return schedulerIml.getAllMetasetInstances();
    }

    @Override
    public EventTaskTrigger createTrigger(String name) throws SchedulerException {
        // The null source takes the same path as createTrigger(name, sourceName).
        return createTrigger(name, null);
    }

    @Override
    public EventTaskTrigger createTrigger(String name, String sourceName) throws SchedulerException {
        return schedulerIml.createTrigger(name, sourceName, this.userName);
    }

    @Override
    public void dropTrigger(String name) throws SchedulerException {
        // Unlike dropJob, dropTaskList and dropMetaset, dropping a trigger sends no user name.
        schedulerIml.dropTrigger(name);
    }

    @Override
    public boolean existsTrigger(String name) {
        return schedulerIml.existsTrigger(name);
    }

    @Override
    public EventTaskTrigger getTrigger(String name) {
        return schedulerIml.getTrigger(name);
    }

    @Override
    public List<EventTaskTrigger> getTriggers() {
        return schedulerIml.getTriggers();
    }

    @Override
    public List<String> listTriggers() {
        return schedulerIml.listTriggers();
    }
}
