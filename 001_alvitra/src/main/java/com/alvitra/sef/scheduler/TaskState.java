package com.alvitra.sef.scheduler;

/**
 * Task execution and completion states of this task list.
 * The completion states are a sub set of execution states
 */
public enum TaskState {
	// Not executed, not enabled, not a part of task list
	IDLE,
	PENDING,
	// Execution states
	RUNNING,
	WAITING_ACK,
	EXECUTION_COMPLETED,
	EXECUTION_EXPIRED,
	SKIPPED,
	// Not started yet in this task list execution, but may be
	// completed in the following execution sessions
	CONDITIONAL,
	EXECUTION_EXCEPTION,
	EXECUTION_INTERRUPTED,
	// Waiting for completion
	WAITING_COMPLETION,
	// Completion did not finish
	EXPIRED_INCOMPLETE,
	INTERRUPTED_INCOMPLETE,
	// Execution and completion went well
	COMPLETED,
	FAILED,
    /**
     * Counterpart of TaskListState.POST_COMPLETE, used for the same completion handling.
     */
    POST_COMPLETE
}
