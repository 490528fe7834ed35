package com.alvitra.tools.log.monitor;

/**
 * Resolves log event sources (their log file, validity and error) before the monitor uses them.
 */
public interface LogEventSourceResolver {

    /**
     * Called once before a series of resolve calls.
     */
    void prepare();

    /**
     * @param source the source to resolve
     * @return true if the source was changed
     */
    boolean resolve(LogEventSource source);
}
