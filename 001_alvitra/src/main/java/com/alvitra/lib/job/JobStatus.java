package com.alvitra.lib.job;

/**
 * Status of a job at one moment. A progress of -1 means the progress is not known; times are
 * milliseconds since the epoch, 0 when not set.
 */
public class JobStatus {

	/**
	 * The states of a job; the state name is what descriptions and job events show.
	 */
	public enum State {
		NOT_RUNNING,
		PREP,
		RUNNING,
		SUCCEEDED,
		FAILED,
		KILLED;

		public String getStateName() {
			return name();
		}
	}

	/**
	 * The id the cluster gives a job.
	 */
	public static class JobId {

		private final String jobId;

		public JobId(String jobId) {
			this.jobId = jobId;
		}

		public String getJobId() {
			return jobId;
		}

		@Override
		public String toString() {
			return jobId;
		}
	}

	private JobId jobId;
	private String name;
	private State state = State.NOT_RUNNING;
	private String user;
	private long startTime;
	private long finishTime;
	private float progress = -1;
	private String failureInfo;

	public JobId getJobId() {
		return jobId;
	}

	public void setJobId(JobId jobId) {
		this.jobId = jobId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	/**
	 * True while the job is being prepared or runs.
	 */
	public boolean isRunning() {
		return state == State.PREP || state == State.RUNNING;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getFinishTime() {
		return finishTime;
	}

	public void setFinishTime(long finishTime) {
		this.finishTime = finishTime;
	}

	/**
	 * The done part of the job, from 0 to 1, or -1 when not known.
	 */
	public float getProgress() {
		return progress;
	}

	public void setProgress(float progress) {
		this.progress = progress;
	}

	public String getFailureInfo() {
		return failureInfo;
	}

	public void setFailureInfo(String failureInfo) {
		this.failureInfo = failureInfo;
	}
}
