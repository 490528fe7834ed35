package com.alvitra.ds.schema.job;

import com.alvitra.ds.AbstractDataspace;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.navigator.RowSetNavigatorClient;
import com.alvitra.ds.rights.Grantee;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.session.Session;
import com.alvitra.lib.job.JobStatus;

import java.util.Date;
import java.util.Locale;

/**
 * The class that represents the job in Dataspace
 */
public abstract class JobObject implements SchemaObject {

	/** The dataspace store holding the job */
	protected DataspaceStore store = null;

	/** The dataspace the Job created under */
	protected AbstractDataspace dataspace = null;

	/** The name of the Job */
	protected NameManager.ObjectName name = null;

	/** The JobType of the Job */
	protected JobType jobType = null;

	/**
	 * Constructor creates the Job for the Dataspace Store
	 * 
	 * @param store
	 *            the DataspaceStore holding the job
	 * @param name
	 *            the name of the job
	 */
	public JobObject(DataspaceStore store, NameManager.ObjectName name, JobType jobType) {
		this.name = name;
		this.store = store;
		this.jobType = jobType;
		// The dataspace is looked up from the schema named in the job name; the lookup result is
		// cast, so the schema must be an AbstractDataspace.
		this.dataspace = (AbstractDataspace) store.schemaManager.findSchema(name.schema.name);
	}

	/**
	 * @see com.alvitra.ds.schema.SchemaObject#destroy()
	 */
	public void destroy() {

	}

	/**
	 * @see com.alvitra.ds.schema.SchemaObject#compile(com.alvitra.ds.session.Session,
	 *      com.alvitra.ds.schema.SchemaObject)
	 */
	@Override
	public void compile(Session session, SchemaObject parentObject) {
		// do nothing
	}

	/**
	 * Starts the Job
	 */
	public abstract void startJob();

	/**
	 * Stops the Job
	 */
	public abstract void stopJob();

	/**
	 * Returns the Job Status
	 */
	public abstract JobStatus getJobStatus();

	/**
	 * Returns the type of the Job
	 * 
	 * @return the jobType
	 */
	public JobType getJobType() {
		return jobType;
	}

	/**
	 * @see com.alvitra.ds.schema.SchemaObject#getObjectType()
	 */
	@Override
	public int getObjectType() {
		// The fixed object type code shared by all jobs.
		return 31;
	}

	/**
	 * @see com.alvitra.ds.schema.SchemaObject#getObjectName()
	 */
	@Override
	public NameManager.ObjectName getObjectName() {
		return name;
	}

	/**
	 * @see com.alvitra.ds.schema.SchemaObject#getSchemaName()
	 */
	@Override
	public NameManager.ObjectName getSchemaName() {
		return name.schema;
	}

	/**
	 * @see com.alvitra.ds.schema.SchemaObject#getCatalogName()
	 */
	@Override
	public NameManager.ObjectName getCatalogName() {
		return store.getCatalogName();
	}

	/**
	 * @see com.alvitra.ds.schema.SchemaObject#getOwner()
	 */
	@Override
	public Grantee getOwner() {
		return name.schema.owner;
	}

	/**
	 * Returns the names of the objects this job references
	 * 
	 * @return an empty set
	 */
	@Override
	public OrderedHashSet getReferences() {
		return new OrderedHashSet();
	}

	/**
	 * Returns the objects this job includes
	 */
	@Override
	public OrderedHashSet getComponents() {
		return new OrderedHashSet();
	}

	/**
	 * Returns the timestamp of last modification of this object, always 0 for jobs.
	 */
	@Override
	public long getChangeTimestamp() {
		// Always 0, so jobs never report a change time.
		return 0;
	}

	/**
	 * Describes the Job in the ResultSet 's row per property
	 * 
	 * @param navigator
	 *            the RowSetNavigatorClient to load the property rows in
	 */
	public void describeProperties(RowSetNavigatorClient navigator) {
		navigator.add(new Object[] { "Name", getObjectName().name });
		navigator.add(new Object[] { "Type", getJobType().getTypeName() });

		JobStatus jobStatus = getJobStatus();
		if (jobStatus != null) {
			navigator.add(new Object[] { "Status", jobStatus.getState().getStateName() });
			// A job that has never run has no id, shown as N/A.
			navigator.add(new Object[] { "JobId", jobStatus.getJobId() != null ? jobStatus.getJobId().toString()
					: "N/A" });
			navigator.add(new Object[] { "Progress",
					jobStatus.getProgress() != -1 ? String.format(Locale.ENGLISH, "%.0f%%", jobStatus.getProgress() * 100)
							: "N/A" });
			navigator.add(new Object[] { "User",
					jobStatus.getUser() != null && jobStatus.getUser().length() > 0 ? jobStatus.getUser() : "N/A" });
			// A time of 0 means not set and shows as N/A rather than the epoch.
			navigator.add(new Object[] { "Start Time", jobStatus.getStartTime() != 0 ? new Date(jobStatus
					.getStartTime()).toString() : "N/A" });
			navigator.add(new Object[] { "Finish Time", jobStatus.getFinishTime() != 0 ? new Date(jobStatus
					.getFinishTime()).toString() : "N/A" });
			navigator
					.add(new Object[] { "Failure Info", jobStatus.getFailureInfo() != null ? jobStatus.getFailureInfo()
							: "N/A" });
		} else {
			// A missing status is shown as NOT_RUNNING, matching the initial state of a Hadoop
			// job.
			navigator.add(new Object[] { "Status", JobStatus.State.NOT_RUNNING.getStateName() });
		}
	}

}
