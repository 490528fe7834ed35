package com.alvitra.sef.scheduler;

import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sdo.IAbstractExceptionEvent;

/**
 * Public rendering of a scheduler exception.
 */
@SuppressWarnings("serial")
public class SchedulerException
    extends IAbstractExceptionEvent {

    /**
     * The event identifier for a SchedulerException.
     */
    public static final String EVENT_ID = "exception.Scheduler";

    private String jobName;
    private String listName;
    private String taskName;
    private TaskListExecution execution;

    /**
     * Constructs a <code>SchedulerException</code> with the specified error
     * code and error message.
     *
     * @param errorCode
     *            the error code
     * @param message
     *            the error message
     */
    public SchedulerException(int errorCode, String message) {

        super(
            errorCode,
            message);
    }

    /**
     * Constructs a <code>SchedulerException</code> with the specified error
     * code and cause exception.
     *
     * @param errorCode
     *            the error code
     * @param exception
     *            the cause exception
     */
    public SchedulerException(int errorCode, Throwable exception) {

        super(
            errorCode,
            exception);
    }

    /**
     * Constructs a <code>SchedulerException</code> with the specified error
     * code, error message and cause exception.
     *
     * @param errorCode
     *            the error code
     * @param message
     *            the error message
     * @param exception
     *            the cause exception
     */
    public SchedulerException(
        int errorCode,
        String message,
        Throwable exception) {

        super(
            errorCode,
            message,
            exception);
    }

    /**
     * gets the name of the job that caused the error.
     *
     * @return the name of the job that caused the error.
     */
    public String getJobName() {

        return jobName;
    }

    /**
     * gets the name of the task list that caused the error.
     *
     * @return the name of the task list that caused the error.
     */
    public String getListName() {

        return listName;
    }

    /**
     * gets the name of the task that caused the error.
     *
     * @return the name of the task that caused the error.
     */
    public String getTaskName() {

        return taskName;
    }

    /**
     * gets a clone of the task execution that caused the error.
     *
     * @return a clone of the task execution that caused the error.
     */
    public TaskListExecution getExecution() {

        return execution;
    }

    SchedulerException(
        Throwable exception,
        String jobName,
        String listName,
        String taskName,
        TaskListExecution execution) {

        // The code is taken from the cause when it is an ExceptionEventDatagram, and is 0
        // otherwise.
        this(getErrorCode(exception), exception);
        this.jobName = jobName;
        this.listName = listName;
        this.taskName = taskName;
        // The execution is cloned at construction so later changes to the caller's object do not
        // alter this exception; getExecution returns this stored copy as is.
        this.execution = execution != null ? execution.clone() : null;
    }

    /**
     * 0 is the fallback code for causes that carry no error code of their own, including null.
     */
    static int getErrorCode(Throwable exception) {

        return exception instanceof ExceptionEventDatagram ?
            ((ExceptionEventDatagram) exception).getErrorCode() :
            0;
    }

    /**
     * The constructor: do not use!
     */
    protected SchedulerException() {
    }

    /**
     * Constructs a <code>SchedulerException</code> with the specified error
     * string.
     *
     * @param errorString
     *            the error string
     */
    protected SchedulerException(String errorString) {

        super(errorString);
    }

    /**
     * Initialize internal data.
     */
    @Override
    protected void init() {

        // init sets the event identifier and the "SEF" error prefix that this exception carries; a
        // subclass overriding it replaces both.
        eventId = EVENT_ID;
        errPrefix = "SEF";
    }

    /**
     * This label names the kind of exception and is separate from the "SEF" error prefix.
     */
    @Override
    protected String getPrefix() {

        return "Scheduler Exception";
    }
}
