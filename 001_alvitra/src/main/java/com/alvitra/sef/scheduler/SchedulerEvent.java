package com.alvitra.sef.scheduler;

import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.SecurityViolationException;
import com.alvitra.sdo.event.MapEvent;

/**
 * Represents a single scheduler job datagram.
 */
public final class SchedulerEvent
    extends MapEvent {

    /**
     * The event ID for a SchedulerEvent
     */
    public static final String EVENT_ID = "event.Scheduler";
    /**
     * The job name property
     */
    public static final String JOB_NAME_PROPERTY = "jobName";
    /**
     * The job time property
     */
    public static final String JOB_TIME_PROPERTY = "jobTime";
    /**
     * The list name property
     */
    public static final String LIST_NAME_PROPERTY = "listName";
    /**
     * The task name property
     */
    public static final String TASK_NAME_PROPERTY = "taskName";
    /**
     * The node name property
     */
    public static final String NODE_NAME_PROPERTY = "nodeName";
    /**
     * The user name property
     */
    public static final String USER_NAME_PROPERTY = "userName";

    /**
     * The task time property
     */
    public static final String TASK_TIME_PROPERTY = "taskTime";

    /**
     * These fields are replaced by clones in doCloneReturnData, so holders of earlier returned
     * references do not share later ones.
     */
    private TaskList taskList;
    private Metaset metaset;

    /**
     * The constructor. Do not use
     */
    protected SchedulerEvent() {
    }

    /**
     * gets a clone of the task list of this scheduler job, or
     * <code>null</code> if no task list was set for the job.
     *
     * @return a clone of the task list of this scheduler job or
     *         <code>null</code>
     */
    public TaskList getTaskList() {

        // The clone must happen before the field is read so the caller receives the copy rather
        // than the stored instance.
        cloneReturnDataSafe();

        return taskList;
    }

    void setTaskList(TaskList taskList) {

        this.taskList = taskList;
    }

    /**
     * gets the task of this scheduler job from the cloned task list, or
     * <code>null</code> if the task name cannot be read.
     *
     * @return the task of this scheduler job or <code>null</code>
     */
    public Task getTask() {

        try {
            // If no task list was set, taskList is null here and getTask throws a
            // NullPointerException, which this catch does not handle.
            cloneReturnDataSafe();
            return taskList.getTask(getEventStringProperty(TASK_NAME_PROPERTY));
        } catch (SDOException ignore) {
        }

        return null;
    }

    /**
     * gets a clone of the metaset of this scheduler job, or <code>null</code>
     * if no metaset was set for the job.
     *
     * @return a clone of the metaset of this scheduler job or <code>null</code>
     */
    public Metaset getMetaset() {

        cloneReturnDataSafe();

        return metaset;
    }

    void setMetaset(Metaset metaset) {

        this.metaset = metaset;
    }

    /**
     * Replaces the task list and metaset with clones so that returned objects
     * are not shared.
     */
    @Override
    protected void doCloneReturnData() {

        super.doCloneReturnData();
        // A null field stays null; only set objects are cloned, after the superclass has cloned
        // its own return data.
        taskList = taskList != null ? taskList.clone() : null;
        metaset = metaset != null ? metaset.clone() : null;
    }

    /**
     * Get the data to be added to any acknowledge message being generated.
     *
     * @return the data to be added to any acknowledge message being generated
     * @exception SecurityViolationException
     *                if access to the acknowledge data is denied
     * @exception SDOException
     *                if any error occurs when building or accessing the
     *                acknowledgement data
     *
     */
    @Override
    protected Object getAcknowledgementData()
        throws SecurityViolationException,
            SDOException {

        // The acknowledgement carries the metaset field as it stands, which may be null, without
        // calling cloneReturnDataSafe.
        return metaset;
    }
}
