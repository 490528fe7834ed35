package com.alvitra.lib.job;

/**
 * Failure of a job provider: creating, launching, stopping or querying jobs.
 */
public class JobException extends Exception {

	public JobException(String message) {
		super(message);
	}

	public JobException(String message, Throwable cause) {
		super(message, cause);
	}
}
