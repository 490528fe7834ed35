package com.alvitra.lib.job;

import com.alvitra.ds.AbstractDataspace;

/**
 * Reads the state of the jobs and of the cluster they run on. init must be called first, close
 * when done.
 */
public interface JobsManager {

	void init(AbstractDataspace dataspace) throws JobException;

	/**
	 * The status of every job the cluster knows.
	 */
	JobStatus[] listJobsStatus() throws JobException;

	ClusterMetrics getClusterMetrics() throws JobException;

	void close();
}
