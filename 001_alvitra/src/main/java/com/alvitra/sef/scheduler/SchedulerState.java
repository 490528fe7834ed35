/*
 * The lifecycle states that getState reports, read by the proxy from the implementation.
 */
package com.alvitra.sef.scheduler;

public enum SchedulerState {
    NOT_INITIALIZED,
    INITIALIZING,
    ACTIVE,
    DESTROYING,
    DESTROYED,
    SUSPENDED

}
