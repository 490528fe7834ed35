package com.alvitra.sef.scheduler;

import java.util.Date;
import java.util.UUID;

/**
 * Interface for scheduled jobs - use SingleJob and RepeatingJob in applications.
 */
public interface ScheduledJob extends SchedulerObject {

    /**
     * Returns job type.
     */
    JobType getType();

    /**
     * Returns scheduled start time.
     */
    Date getStartTime();

    /**
     * Returns time of next execution.
     */
    Date getNextExecutionTime();

    /**
     * Returns time of last execution.
     */
    Date getLastExecutionTime();

    /**
     * Set new start time.
     */
    void setStartTime(Date startTime) throws SchedulerException;

    /**
     * Returns OID of task list to execute.
     */
    UUID getTaskListOID();

    /**
     * Returns name of task list to execute.
     */
    String getTaskListName();

    /**
     * Returns task list to execute.
     */
    TaskList getTaskList();


    /**
     * Returns true if job notifications are enabled.
     */
    boolean isNotify();

    /**
     * Set notification status.
     */
    void setNotify(boolean enable) throws SchedulerException;


    /**
     * Returns notify level.
     */
    NotifyLevel getNotifyLevel();

    /**
     * Set notify level.
     */
    void setNotifyLevel(NotifyLevel notifyLevel) throws SchedulerException;

    /**
     * Returns notification to address(es) template.
     */
    String getNotifyTo();

    /**
     * Returns notification to address(es) resolved.
     */
    String getNotifyToResolved();

    /**
     * Sets notification to address(es) template.
     */
    void setNotifyTo(String templ) throws SchedulerException;

    /**
     * Returns notification subject template.
     */
    String getNotifySubject();

    /**
     * Returns notification subject template resolved.
     */
    String getNotifySubjectResolved();

    /**
     * Sets notification subject template.
     */
    void setNotifySubject(String templ) throws SchedulerException;

    /**
     * Returns notification body template.
     */
    String getNotifyBody();

    /**
     * Returns notification body template resolved.
     */
    String getNotifyBodyResolved();

    /**
     * Sets notification body template.
     */
    void setNotifyBody(String templ) throws SchedulerException;

    /**
     * Returns true if Execution Metaset is associated with job.
     */
    boolean hasExecutionMetaset();

    /**
     * Returns Execution Metaset associated with job.
     */
    Metaset getExecutionMetaset();

    /**
     * Sets Execution Metaset.
     */
    void setExecutionMetaset(Metaset metaset) throws SchedulerException;

    /**
     * Returns job state.
     */
    JobState getState();
}
