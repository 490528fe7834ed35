package com.alvitra.lib.job;

/**
 * Receives the status of a launched job each time it changes.
 */
public interface JobStatusListener {

	void onStatusUpdate(JobStatus jobStatus);
}
