/*
 * Holds a fixed snapshot of four cluster counts, each set once by the constructor and only read
 * afterwards through its getter.
 */
package com.alvitra.lib.job;

/**
 * Counts of the jobs and nodes of a cluster at one moment.
 */
public class ClusterMetrics {

	private final int jobsSubmitted;
	private final int jobsRunning;
	private final int jobsCompleted;
	private final int nodeManagersCount;

	/**
	 * Stores each count as given, with no check of sign or of how the three job counts relate to
	 * each other.
	 */
	public ClusterMetrics(int jobsSubmitted, int jobsRunning, int jobsCompleted, int nodeManagersCount) {
		this.jobsSubmitted = jobsSubmitted;
		this.jobsRunning = jobsRunning;
		this.jobsCompleted = jobsCompleted;
		this.nodeManagersCount = nodeManagersCount;
	}

	public int getJobsSubmitted() {
		return jobsSubmitted;
	}

	public int getJobsRunning() {
		return jobsRunning;
	}

	public int getJobsCompleted() {
		return jobsCompleted;
	}

	public int getNodeManagersCount() {
		return nodeManagersCount;
	}
}
