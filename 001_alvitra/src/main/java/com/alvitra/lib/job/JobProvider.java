package com.alvitra.lib.job;

import com.alvitra.ds.schema.job.JobObject;

/**
 * Gives the launchers of the jobs of a dataspace and the manager that watches the jobs of the
 * cluster.
 */
public interface JobProvider {

	JobsManager createJobsManager() throws JobException;

	/**
	 * The launcher of the given job, which it reads its settings from.
	 */
	JobLauncher createJobLauncher(JobObject job) throws JobException;
}
