package com.alvitra.lib.job;

import com.alvitra.ds.AbstractDataspace;
import com.alvitra.ds.schema.job.JobObject;

/**
 * Runs one job on the cluster: init is called first, then start. Each change of the job status
 * goes to the status listener.
 */
public interface JobLauncher {

	void init(AbstractDataspace dataspace) throws JobException;

	void setJobStatusListener(JobStatusListener jobStatusListener);

	void start(JobObject job) throws JobException;

	/**
	 * Stops the job and returns its status after the stop.
	 */
	JobStatus stop() throws JobException;
}
