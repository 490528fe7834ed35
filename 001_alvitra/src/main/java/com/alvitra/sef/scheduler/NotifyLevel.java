/*
 * Enumerates three levels, JOB, TASKLIST and TASK, used as a notify level.
 */
package com.alvitra.sef.scheduler;

public enum NotifyLevel {
    JOB,
    TASKLIST,
    TASK
}
