/*
 * Advisory event that describes a blocked thread and the thread blocking it, each by id, name and
 * stack trace. The no-argument constructor only sets the event ID. The six-argument constructor
 * calls it first, then copies in all six values. There are no setters, so the values can only be
 * read through the getters.
 */
package com.alvitra.sdo.advisory;

/**
 * Indicates that a thread is blocked by another thread.
 *
 */
public final class BlockedThreadAdvisory extends AdvisoryEvent {

    public static final String EVENT_ID = "advisory.BlockedThread";

    private long threadId;
    private String threadName;
    /**
     * The array is kept exactly as passed, and its getter returns that same array rather than a
     * copy.
     */
    private StackTraceElement[] threadStackTrace;

    private long blockedByThreadId;
    private String blockedByThreadName;
    private StackTraceElement[] blockedByThreadStackTrace;

    /**
     * After this constructor alone, both ids are 0 and the names and traces are null.
     */
    public BlockedThreadAdvisory() {
        this.eventId = EVENT_ID;
    }

    public BlockedThreadAdvisory(long threadId, String threadName, StackTraceElement[] threadStackTrace,
            long blockedByThreadId, String blockedByThreadName, StackTraceElement[] blockedByThreadStackTrace) {
        this();

        this.threadId = threadId;
        this.threadName = threadName;
        this.threadStackTrace = threadStackTrace;

        this.blockedByThreadId = blockedByThreadId;
        this.blockedByThreadName = blockedByThreadName;
        this.blockedByThreadStackTrace = blockedByThreadStackTrace;
    }

    public long getThreadId() {
        return threadId;
    }

    public String getThreadName() {
        return threadName;
    }

    public StackTraceElement[] getThreadStackTrace() {
        return threadStackTrace;
    }

    public long getBlockedByThreadId() {
        return blockedByThreadId;
    }

    public String getBlockedByThreadName() {
        return blockedByThreadName;
    }

    public StackTraceElement[] getBlockedByThreadStackTrace() {
        return blockedByThreadStackTrace;
    }
}
