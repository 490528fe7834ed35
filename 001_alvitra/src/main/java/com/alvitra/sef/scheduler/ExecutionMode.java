/*
 * Three execution modes: scheduled, or run directly for a task list or for a single task.
 */
package com.alvitra.sef.scheduler;

public enum ExecutionMode
{
    SCHEDULED,
    TASKLIST_DIRECT,
    TASK_DIRECT
}
