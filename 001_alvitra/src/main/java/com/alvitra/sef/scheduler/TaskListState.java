package com.alvitra.sef.scheduler;

/**
 * Task list states (i.e., ones which are not parts of completions of tasks)
 */
public enum TaskListState {
	ENABLED,
	RUNNING,

	TASK_RUNNING,
	DISABLED,

	COMPLETED,
	FAILED,
	EXPIRED,
	INTERRUPTED,
	/**
	 * Final state of a transacted list after a task failure.
	 */
	TRANSACTED_FAIL,
	// Indicates that the task list needs completion handling from its last task or from an autocomplete event
	POST_COMPLETE,
}
