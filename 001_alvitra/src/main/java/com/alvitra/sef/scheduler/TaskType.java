/*
 * Lists the three kinds of task: action, event and exception tasks.
 */
package com.alvitra.sef.scheduler;

public enum TaskType {
	ACTION,
	EVENT,
	EXCEPTION,
}
