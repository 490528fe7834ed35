package com.alvitra.sdo.advisory;

/**
 * This class describes a deadlock between 2 threads.
 *
 */
public final class ThreadDeadlockAdvisory extends AdvisoryEvent {
    /**
     * Advisory event name.
     */
    public static final String EVENT_ID = "advisory.ThreadDeadlock";

    /**
     * Fields are set once by the full constructor; the class has no setters.
     */
    private long firstThreadId;
    private String firstThreadName;
    private StackTraceElement[] firstThreadStackTrace;
    private long secondThreadId;
    private String secondThreadName;
    private StackTraceElement[] secondThreadStackTrace;

    /**
     * Creates a new default ThreadDeadlock Advisory.
     */
    public ThreadDeadlockAdvisory() {
        eventId = EVENT_ID;
    }

    /**
     * Creates a new ThreadDeadlock Advisory.
     */
    public ThreadDeadlockAdvisory(long firstThreadId, String firstThreadName, StackTraceElement[] firstThreadStackTrace, long secondThreadId, String secondThreadName, StackTraceElement[] secondThreadStackTrace)  {
        // Chaining to the default constructor sets the event id first.
        this();
        this.firstThreadId = firstThreadId;
        this.firstThreadName = firstThreadName;
        // The stack trace arrays are stored as given, not copied.
        this.firstThreadStackTrace = firstThreadStackTrace;
        this.secondThreadId = secondThreadId;
        this.secondThreadName = secondThreadName;
        this.secondThreadStackTrace = secondThreadStackTrace;
    }

    /**
     * Returns the thread id of the first deadLocked thread.
     *
     * @return Thread Id.
     */
    public long getFirstThreadId() {
        return firstThreadId;
    }

    /**
     * Returns the name of the first deadLocked thread.
     *
     * @return Thread name.
     */
    public String getFirstThreadName() {
        return firstThreadName;
    }

    /**
     * Returns the StackTrace of the first deadLocked thread.
     *
     * @return Thread StackTrace.
     */
    public StackTraceElement[] getFirstThreadStackTrace() {
        // Returns the stored array itself, so changes made by a caller are visible in this
        // advisory.
        return firstThreadStackTrace;
    }

    /**
     * Returns the thread id of the second deadLocked thread.
     *
     * @return Thread Id.
     */
    public long getSecondThreadId() {
        return secondThreadId;
    }

    /**
     * Returns the name of the second deadLocked thread.
     *
     * @return Thread name.
     */
    public String getSecondThreadName() {
        return secondThreadName;
    }

    /**
     * Returns the StackTrace of the second deadLocked thread.
     *
     * @return Thread StackTrace.
     */
    public StackTraceElement[] getSecondThreadStackTrace() {
        return secondThreadStackTrace;
    }
}
