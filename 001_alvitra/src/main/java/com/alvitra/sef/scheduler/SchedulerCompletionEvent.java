package com.alvitra.sef.scheduler;

import com.alvitra.lib.selector.SelectorEvaluationException;
import com.alvitra.lib.selector.SelectorValueSource;
import com.alvitra.lib.selector.VariableSelectorExpression;
import com.alvitra.sdo.SDOException;
import com.alvitra.sdo.event.MapEvent;

import java.util.Map;

/**
 * Represents a single SchedulerCompletionEvent datagram.
 */
public final class SchedulerCompletionEvent
    extends MapEvent
    implements SelectorValueSource {

    /**
     * The event ID for a SchedulerCompletionEvent
     */
    public static final String EVENT_ID = "event.Scheduler.Completion";
    /**
     * The node name property
     */
    public static final String NODE_NAME_PROPERTY = "nodeName";
    /**
     * The list name property
     */
    public static final String LIST_NAME_PROPERTY = "listName";
    /**
     * The task name property
     */
    public static final String TASK_NAME_PROPERTY = "taskName";
    /**
     * The user name property
     */
    public static final String USER_NAME_PROPERTY = "userName";

    /**
     * Both flags start false, so an event on which neither setter is called reports isOK() as
     * true.
     */
    private boolean isFailed;
    private boolean isExpired;

    /**
     * The constructor. Do not use
     */
    protected SchedulerCompletionEvent() {
    }

    /**
     * gets the state of the failed flag.
     *
     * @return <code>true</code> if the task list or task failed, otherwise
     *         <code>false</code>
     */
    public boolean isFailed() {

        return isFailed;
    }

    /**
     * sets the state of the failed flag.
     *
     * @param failed
     *            <code>true</code> if the task list or task failed, otherwise
     *            <code>false</code>
     */
    public void setFailed(boolean failed) {

        isFailed = failed;
    }

    /**
     * gets the state of the expired flag.
     *
     * @return <code>true</code> if the task list or task expired, otherwise
     *         <code>false</code>
     */
    public boolean isExpired() {

        return isExpired;
    }

    /**
     * sets the state of the expired flag.
     *
     * @param expired
     *            <code>true</code> if the task list or task expired, otherwise
     *            <code>false</code>
     */
    public void setExpired(boolean expired) {

        isExpired = expired;
    }

    /**
     * gets whether or not the task list or task completed OK.
     *
     * @return <code>true</code> if the task list or task completed OK, otherwise
     *         <code>false</code>
     */
    public boolean isOK() {

        // A task list or task counts as OK only when it neither failed nor expired; either flag
        // alone makes this false.
        return !isFailed() && !isExpired();
    }

    /**
     * gets whether or not this completion event is for a task list or a task.
     *
     * @return <code>true</code> if this completion event is for a task list,
     *     <code>false</code> if this completion event is for a task.
     */
    public boolean isForTaskList() {

        // An empty task name marks a list-level event. If the name cannot be read, getTaskName
        // returns null and this call throws a NullPointerException.
        return getTaskName().isEmpty();
    }

    /**
     * gets the name of the task list.
     *
     * @return the name of the task list
     */
    public String getTaskListName() {

        // A read failure is swallowed and reported as null, so callers cannot tell a missing name
        // from an unreadable one.
        try {
            return getEventStringProperty(LIST_NAME_PROPERTY);
        } catch (SDOException ignore) {
            return null;
        }
    }

    /**
     * gets the name of the task, or <code>null</code> if the property cannot
     * be read.
     *
     * @return the name of the task or <code>null</code>
     */
    public String getTaskName() {

        try {
            return getEventStringProperty(TASK_NAME_PROPERTY);
        } catch (SDOException ignore) {
            return null;
        }
    }

    @Override
    public Object getValue(VariableSelectorExpression expression)
        throws SelectorEvaluationException {

        // For an exists test the result is whatever itemExists returns; otherwise it is the raw
        // map value. Any exception yields null, so selector evaluation sees an absent value rather
        // than an error.
        try {
            return expression.forExists() ?
                itemExists(expression.getVariableName()) :
                get(expression.getVariableName());
        } catch (Exception ignore) {
        }

        return null;
    }

    /**
     * gets all the data items of the event.
     *
     * @return the data items of the event
     */
    public Map<String, Object> getValues() {

        try {
            Map<String, Object> values = getMap();

            // An empty map is returned as null, so callers need only test for null to detect "no
            // data".
            return values.isEmpty() ? null : values;
        } catch (Exception ignore) {
        }

        return null;
    }

    @Override
    public String toString() {

        // The task part is appended only for task-level events, for example "Task List: L1, Task:
        // T2, Failed: false, Expired: true".
        return "Task List: " +
            getTaskListName() +
            (isForTaskList() ? "" : (", Task: " + getTaskName())) +
            ", Failed: " +
            isFailed() +
            ", Expired: " +
            isExpired();
    }
}
