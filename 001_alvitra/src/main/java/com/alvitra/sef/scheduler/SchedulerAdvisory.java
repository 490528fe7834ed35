/*
 * Advisory event reporting a scheduler occurrence for a job, task list or task, along with the
 * node name and an optional execution snapshot. The full constructor picks the event group from
 * the most specific name given and takes the event key and correlation id from facets. The delay
 * is used as the event key only when facets is null. The execution is cloned and the clone's
 * completion event is cleared, so the advisory never carries that event.
 */
package com.alvitra.sef.scheduler;

import com.alvitra.sdo.advisory.AdvisoryEvent;

import java.util.Map;

/**
 * Scheduler Advisory Event.
 */
public final class SchedulerAdvisory extends AdvisoryEvent {

    public static final String EVENT_ID = "advisory.Scheduler";
    public static final String EMAIL_EVENT_ID = "event.Scheduler.Email";
    
    public static final String EVENT_GROUP_ID_TASKLIST = "tasklist";
    public static final String EVENT_GROUP_ID_TASK = "task";

    public static final String EVENT_KEY_PROPERTY = "eventKey";
    public static final String CORRELATION_ID_PROPERTY = "correlationId";


    private SchedulerAdvisoryType type;

    private String nodeName;

    private String jobName;
    private String listName;
    private String taskName;

    private TaskListExecution execution;

    /**
     * Sets only the event id; the full constructor chains here first.
     */
    public SchedulerAdvisory() {
        this.eventId = EVENT_ID;
    }

    SchedulerAdvisory(SchedulerAdvisoryType type, String nodeName, String jobName, String listName, String taskName,
                      TaskListExecution execution, Map<String, Object> facets, Long delay) {

        this();
        this.type = type;
        this.nodeName = nodeName;

        this.jobName = jobName;
        this.listName = listName;
        this.taskName = taskName;

        // The task name wins over the list name: both present gives task, only a list name gives
        // tasklist, and neither leaves the group unset.
        if (taskName != null) {
            setEventGroupId(EVENT_GROUP_ID_TASK);
        } else if (listName != null) {
            setEventGroupId(EVENT_GROUP_ID_TASKLIST);
        }

        // A non-null facets map without an eventKey leaves the key unset even when a delay is
        // given; with facets null and a delay of 5000, the event key becomes "5000".
        if (facets != null) {
            if (facets.containsKey(EVENT_KEY_PROPERTY)) {
                setEventKey(facets.get(EVENT_KEY_PROPERTY).toString());
            }
            if (facets.containsKey(CORRELATION_ID_PROPERTY)) {
                setCorrelationId(facets.get(CORRELATION_ID_PROPERTY).toString());
            }
        } else if (delay != null) {
            setEventKey(delay.toString());
        }

        // The completion event is cleared on the clone, so the caller's execution keeps its own.
        if (execution != null) {
            this.execution = execution.clone();
            this.execution.doSetCompletionEvent(null);
        }
    }

    public SchedulerAdvisoryType getType() {
        return type;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getJobName() {
        return jobName;
    }

    public String getListName() {
        return listName;
    }

    public String getTaskName() {
        return taskName;
    }

    public TaskListExecution getExecution() {
        return execution;
    }
}
