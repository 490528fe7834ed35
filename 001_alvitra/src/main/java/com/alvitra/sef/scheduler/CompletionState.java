/*
 * Outcomes an execution returns, grouped into task-level and task-list-level results.
 */
package com.alvitra.sef.scheduler;

enum CompletionState {

    TASK_COMPLETED,
    TASK_FAILED,
    TASK_UNDONE,

    TASKLIST_COMPLETED,
    TASKLIST_FAILED,
    TASKLIST_EXPIRED,
    TASKLIST_INTERRUPTED,
    TASKLIST_TRANSACTED_FAIL,
}
