package com.alvitra.ds.schema.job;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.navigator.RowSetNavigatorClient;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.fspace.directory.DirectoryTableCollection;
import com.alvitra.ds.schema.server.FileServerObject;
import com.alvitra.ds.session.Session;
import com.alvitra.lib.job.JobException;
import com.alvitra.lib.job.JobLauncher;
import com.alvitra.lib.job.JobProvider;
import com.alvitra.lib.job.JobProviderable;
import com.alvitra.lib.job.JobStatus;
import com.alvitra.lib.job.JobStatusListener;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.MapEvent;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.dispatcher.AbstractJobStatusRaiser;
import com.alvitra.service.osf.clients.ClientConnection;

import java.util.Map;
import java.util.Properties;

/**
 * The representation of the job that is submitted to Hadoop cluster.
 */
public class HadoopJobObject extends JobObject {

	/** The system event id for Hadoop Job event */
	public static final String HADOOP_JOB_EVENT_ID = "event.ds.hdfs.job";

	/** The File Server object this Job is associated with */
	private FileServerObject fileServerObject;

	/** The Directory Collection where Job picks the files */
	private DirectoryTableCollection inputDirectory;

	/** The Directory Collection where Job puts the files */
	private DirectoryTableCollection outputDirectory;

	/** The name of the the File Descriptor **/
	private String fileDescriptorName;

	/** The Name of the TLP Client Factory to push the records from the file **/
	private String tlpClientFactoryName;

	/** The Schema of the TLP Client Factory to push the records from the file **/
	private String tlpClientFactoryType;

	/** The file matching pattern for input files **/
	private String inputFilesPattern;

	/** The Runtime path **/
	private String runtimePath;

	/** The property list for the Job **/
	private Properties properties;

	/**
	 * Indicates whether the job events should be raised
	 **/
	private boolean raiseJobEvent;

	/** The Job Launcher that is used to pick up the Job Status **/
	private JobLauncher jobLauncher;

	/** The JobStatusUpdator for this Job **/
	private HadoopJobStatusUpdater jobStatusUpdater = new HadoopJobStatusUpdater(dataspace);

	/**
	 * Constructor to create a job object.
	 * 
	 * @param store
	 *            the DataspaceStore holding this job object
	 * @param name
	 *            the represents the job name
	 */
	public HadoopJobObject(DataspaceStore store, NameManager.ObjectName name) {
		super(store, name, JobType.HADOOP);
	}

	/**
	 * Sets the File Server object this Job is associated with
	 */
	public void setFileServerObject(FileServerObject fileServerObject) {
		this.fileServerObject = fileServerObject;
	}

	/**
	 * Returns the File Server object this Job is associated with
	 */
	public FileServerObject getFileServerObject() {
		return this.fileServerObject;
	}

	/**
	 * Returns the Directory Collection where Job picks the files
	 */
	public DirectoryTableCollection getInputDirectory() {
		return this.inputDirectory;
	}

	/**
	 * Sets the Directory Collection where Job picks the files
	 */
	public void setInputDirectory(DirectoryTableCollection inputDirectory) {
		this.inputDirectory = inputDirectory;
	}

	/**
	 * Returns the Directory Collection this Job puts the files to
	 */
	public DirectoryTableCollection getOutputDirectory() {
		return this.outputDirectory;
	}

	/**
	 * Sets the Directory Collection where Job puts the files
	 */
	public void setOutputDirectory(DirectoryTableCollection outputDirectory) {
		this.outputDirectory = outputDirectory;
	}

	/**
	 * Returns the File Descriptor name
	 * 
	 * @return the fileDescriptorName the file Descriptor name
	 */
	public String getFileDescriptorName() {
		return fileDescriptorName;
	}

	/**
	 * Set the fileDescriptorName to be used in this job
	 * 
	 * @param fileDescriptorName
	 *            the fileDescriptorName to set
	 */
	public void setFileDescriptorName(String fileDescriptorName) {
		this.fileDescriptorName = fileDescriptorName;
	}

	/**
	 * Returns the TLP Client Factory name
	 * 
	 * @return the tlpClientFactoryName
	 */
	public String getTlpClientFactoryName() {
		return tlpClientFactoryName;
	}

	/**
	 * Set the tlpClientFactoryName to be used in this job
	 * 
	 * @param tlpClientFactoryName
	 *            the tlpClientFactoryName to set
	 */
	public void setTlpClientFactoryName(String tlpClientFactoryName) {
		this.tlpClientFactoryName = tlpClientFactoryName;
	}

	/**
	 * Returns the TLP Client Factory type
	 * 
	 * @return the tlpClientFactoryType
	 */
	public String getTlpClientFactoryType() {
		return tlpClientFactoryType;
	}

	/**
	 * Set the tlpClientFactoryType to be used in this job
	 * 
	 * @param tlpClientFactoryType
	 *            the tlpClientFactoryType to set
	 */
	public void setTlpClientFactoryType(String tlpClientFactoryType) {
		this.tlpClientFactoryType = tlpClientFactoryType;
	}

	/**
	 * Returns the input files MATCH pattern
	 * 
	 * @return the inputFilesPattern
	 */
	public String getInputFilesPattern() {
		return inputFilesPattern;
	}

	/**
	 * Sets the input files MATCH pattern
	 */
	public void setInputFilesPattern(String inputFilesPattern) {
		this.inputFilesPattern = inputFilesPattern;
	}

	/**
	 * Returns the properties list for the Job
	 * 
	 * @return the properties list for the job
	 */
	public Properties getProperties() {
		return this.properties;
	}

	/**
	 * Sets the properties list for the Job
	 * 
	 * @param properties
	 *            the properties to set
	 */
	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	/**
	 * Returns the runtime path
	 * 
	 * @return the runtimePath
	 */
	public String getRuntimePath() {
		return runtimePath;
	}

	/**
	 * Sets the runtime path
	 * 
	 * @param runtimePath
	 *            the runtimePath to set
	 */
	public void setRuntimePath(String runtimePath) {
		this.runtimePath = runtimePath;
	}

	/**
	 * Returns whether job events should be raised.
	 * 
	 * @return the raiseJobEvent
	 */
	public boolean isRaiseJobEvent() {
		return raiseJobEvent;
	}

	/**
	 * Sets whether job events should be raised.
	 * 
	 * @param raiseJobEvent
	 *            the raiseJobEvent to set
	 */
	public void setRaiseJobEvent(boolean raiseJobEvent) {
		this.raiseJobEvent = raiseJobEvent;
	}

	/**
	 * @see com.alvitra.ds.schema.SchemaObject#compile(com.alvitra.ds.session.Session,
	 *      com.alvitra.ds.schema.SchemaObject)
	 */
	@Override
	public void compile(Session session, SchemaObject parentObject) {
		super.compile(session, parentObject);
		// The launcher built here is discarded; startJob builds a fresh one. Calling it at compile
		// time makes a file server whose connection is not a JobProviderable, or a failing
		// provider, fail the compile instead of the first start.
		createJobLaucher();
	}

	/**
	 * @see com.alvitra.ds.schema.job.JobObject#startJob()
	 */
	@Override
	public synchronized void startJob() {
		try {
			// Only a RUNNING state blocks a restart; a FAILED, finished or NOT_RUNNING status lets
			// the job be launched again with a new launcher.
			JobStatus jobStatus = jobStatusUpdater.getJobStatus();
			if (jobStatus != null && jobStatus.isRunning()) {
				throw new DataspaceException("Failed to start the job, job already running.");
			}
			// Each start gets its own launcher, so the one kept in jobLauncher is always the one
			// stopJob must stop.
			jobLauncher = createJobLaucher();
			jobLauncher.init(dataspace);
			// The listener is set before start so no status update sent during start is lost.
			jobLauncher.setJobStatusListener(jobStatusUpdater);
			jobLauncher.start(this);
		} catch (JobException jobException) {
			// A failed launch is recorded as a FAILED status, so a later getJobStatus or describe
			// shows the failure text and a restart is not blocked.
			JobStatus jobStatus = new JobStatus();
			jobStatus.setState(JobStatus.State.FAILED);
			jobStatus.setFailureInfo(jobException.toString());
			jobStatusUpdater.onStatusUpdate(jobStatus);
			throw new DataspaceException("Failed to start the job. Cause: " + jobException.toString());
		}
	}

	/**
	 * @see com.alvitra.ds.schema.job.JobObject#getJobStatus()
	 */
	@Override
	public synchronized JobStatus getJobStatus() {
		return jobStatusUpdater.getJobStatus();
	}

	/**
	 * @see com.alvitra.ds.schema.job.JobObject#stopJob()
	 */
	@Override
	public synchronized void stopJob() {
		try {
			// Before the first start there is no launcher and stop does nothing; the status stays
			// as it was.
			if (jobLauncher != null) {
				// The status returned by stop goes through the listener, so a state change can
				// raise a job event like any other update.
				jobStatusUpdater.onStatusUpdate(jobLauncher.stop());
			}
		} catch (JobException jobException) {
			// A failed stop is also recorded as FAILED, which replaces the previous state and so
			// allows startJob to run again.
			JobStatus jobStatus = new JobStatus();
			jobStatus.setState(JobStatus.State.FAILED);
			jobStatus.setFailureInfo(jobException.toString());
			jobStatusUpdater.onStatusUpdate(jobStatus);
			throw new DataspaceException("Failed to stop the job. Cause: " + jobException.toString());
		}
	}

	/**
	 * The class to handle the status update events from JobLauncher
	 */
	private class HadoopJobStatusUpdater extends AbstractJobStatusRaiser implements JobStatusListener {
		/** The job's current status **/
		private JobStatus jobStatus;

		/** Whether the system event id still has to be bound **/
		private boolean firsttime = true;

		/**
		 * Creates the raiser that raises event on behalf of this event source
		 * to OSF
		 */
		protected HadoopJobStatusUpdater(FabricComponent dataspace) {
			super(dataspace);
			// Starts as NOT_RUNNING, never null, so the first real update is compared against a
			// known state.
			this.jobStatus = new JobStatus();
			this.jobStatus.setState(JobStatus.State.NOT_RUNNING);
		}

		/**
		 * The current job status
		 * 
		 * @return the job status
		 */
		public JobStatus getJobStatus() {
			return jobStatus;
		}

		/**
		 * @see com.alvitra.lib.job.JobStatusListener#onStatusUpdate(com.alvitra.lib.job.JobStatus)
		 */
		@Override
		public synchronized void onStatusUpdate(JobStatus jobStatus) {
			// Events fire only on a change of state; repeated updates with the same state, such as
			// progress reports, raise nothing. The comparison uses the old status before it is
			// replaced below.
			if (HadoopJobObject.this.raiseJobEvent && this.jobStatus.getState() != jobStatus.getState()) {
				raiseJobStatusEvent(jobStatus);
			}
			this.jobStatus = jobStatus;
		}

		/**
		 * Raises the job status system event
		 */
		private void raiseJobStatusEvent(JobStatus jobStatus) {
			try {
				// The system event id is bound once, on the first event actually raised, not when
				// the updater is built.
				if (firsttime) {
					super.bindSystemEventId(HadoopJobObject.HADOOP_JOB_EVENT_ID);
					// The flag is cleared only after binding succeeded; if binding throws, the
					// next event tries again.
					firsttime = false;
				}
				MapEvent event = (MapEvent) EventDatagramFactory.getInstance().createEvent(HADOOP_JOB_EVENT_ID);
				// The factory type and name are joined with no separator.
				event.setEventStringProperty("clientFactory", HadoopJobObject.this.fileServerObject
						.getFactoryType()
						+ HadoopJobObject.this.fileServerObject.getFactoryName());
				event.setEventStringProperty("jobName", HadoopJobObject.this.getObjectName().name);
				event.setEventStringProperty("jobState", jobStatus.getState().getStateName());
				// Assumes the status carries a job id; a null id throws and is caught below, so
				// the event is skipped but the status is still stored.
				event.setEventStringProperty("jobId", jobStatus.getJobId().getJobId());
				event.setEventLongProperty("startTime", jobStatus.getStartTime());
				Trace.logInfo(this, "raising event [" + HadoopJobObject.HADOOP_JOB_EVENT_ID + "] " + event.toString());
				super.raiseSystemEvent(event);
			} catch (Exception e) {
				Trace.logException(this, e, true);
				Trace.logError(this, "Raising of '" + HadoopJobObject.HADOOP_JOB_EVENT_ID + "' event failed.");
			}
		}
	}

	/**
	 * Creates the job launcher
	 */
	protected JobLauncher createJobLaucher() {
		// The connection name is made unique per job by appending the job name.
		ClientConnection clientConnection = this.fileServerObject.createConnection("JobLauncherConnection$"
				+ name.name);
		// Only connections that can provide jobs may run a Hadoop job; any other file server
		// connection is rejected.
		if (!(clientConnection instanceof JobProviderable)) {
			throw new DataspaceException("Invalid file server connection, doesn't allow to run the jobs.");
		}
		JobProvider jobProvider = ((JobProviderable) clientConnection).createJobProvider();
		try {
			return jobProvider.createJobLauncher(this);
		} catch (JobException jobException) {
			throw new DataspaceException("Failed to create job laucher for job '" + getObjectName() + "'. Cause: "
					+ jobException.getMessage());
		} finally {
			// The connection is removed whether or not the launcher was created; the launcher must
			// not rely on this connection staying open.
			this.fileServerObject.removeConnection(clientConnection);
		}
	}

	@Override
	public void describeProperties(RowSetNavigatorClient navigator) {
		super.describeProperties(navigator);
		navigator.add(new Object[] { "File Server", this.fileServerObject.getObjectName().name });
		navigator.add(new Object[] { "Input Directory Collection", this.inputDirectory.getObjectName().name });
		navigator.add(new Object[] { "Output Directory Collection", this.outputDirectory.getObjectName().name });
		navigator.add(new Object[] { "File Descriptor", this.fileDescriptorName });
		navigator.add(new Object[] { "Input File Names Pattern", this.inputFilesPattern != null ? this.inputFilesPattern
				: "" });
		// With no runtime path set, the described default is the platform library directory;
		// getSQL writes no RUNTIME PATH clause in that case.
		navigator.add(new Object[] { "Runtime Path", this.runtimePath != null ? this.runtimePath
				: "$STROOT/platform/lib" });
		// Type and name are joined with a dot, in the same form getSQL writes them.
		navigator.add(new Object[] { "TLP Client Factory", this.tlpClientFactoryType + "." + this.tlpClientFactoryName });
		navigator.add(new Object[] { "Properties", getPropertiesString() });
		navigator.add(new Object[] { "Raise Job Event", this.raiseJobEvent  });
	}

	/**
	 * @see com.alvitra.ds.schema.SchemaObject#getSQL()
	 */
	@Override
	public String getSQL() {
		return getSQL(this.name.getSchemaQualifiedStatementName());
	}

	/**
	 * @see com.alvitra.ds.schema.SchemaObject#getSQL(java.lang.String)
	 */
	@Override
	public String getSQL(String name) {
		// Builds the CREATE statement that recreates this job. Required clauses come first, in
		// fixed order; optional clauses appear only when set, each followed by a space.
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE").append(' ');
		sb.append("HADOOP").append(' ');
		sb.append("JOB").append(' ');
		sb.append(name).append(' ');
		sb.append("AT").append(' ').append(this.fileServerObject.getObjectName().name).append(' ');
		sb.append("INPUT").append(' ').append("COLLECTION").append(' ').append(
				this.inputDirectory.getObjectName().name).append(' ');
		sb.append("OUTPUT").append(' ').append("COLLECTION").append(' ').append(
				this.outputDirectory.getObjectName().name).append(' ');
		sb.append("FILE").append(' ').append("DESCRIPTOR").append(' ').append(this.fileDescriptorName)
				.append(' ');
		sb.append("TLP").append(' ').append("CLIENT").append(' ').append("FACTORY").append(' ')
				.append(this.tlpClientFactoryType).append('.').append(this.tlpClientFactoryName).append(' ');
		if (this.inputFilesPattern != null) {
			 // The pattern is wrapped in single quotes; a quote inside it is not escaped.
			 sb.append("INPUT").append(' ').append(
					"FILE").append(' ').append("MATCH").append(" '").append(this.inputFilesPattern)
					.append("' ");
		}
		if (this.runtimePath != null) {
			sb.append("RUNTIME").append(' ').append(
					"PATH").append(" '").append(this.runtimePath).append("' ");
		}
		if (this.properties != null && !this.properties.isEmpty()) {
			// No space is written before the list, giving for example PROPERTIES(a='1',b='2').
			sb.append("PROPERTIES").append(getPropertiesString()).append(' ');
		}
		if (this.raiseJobEvent) {
			sb.append("RAISE").append(' ').append("JOB").append(' ').append("EVENT").append(' ');
		}
		return sb.toString();
	}

	/**
	 * Returns the Properties as string
	 * 
	 * @return the properties as "(key='value',...)", or an empty string if there are none
	 */
	private String getPropertiesString() {
		if (this.properties != null && !this.properties.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			sb.append('(');
			// Entries follow the iteration order of Properties, which is not insertion order, so
			// the text can differ between equal lists.
			for (Map.Entry<Object, Object> entry : this.properties.entrySet()) {
				sb.append(entry.getKey()).append("='").append(entry.getValue()).append("',");
			}
			// Drops the trailing comma after the last entry. The list is non-empty here, so there
			// is always one to drop: {a=1} gives "(a='1',", which becomes "(a='1')".
			sb.setLength(sb.length() - 1);
			sb.append(')');
			return sb.toString();
		}
		return "";
	}

	/**
	 * @see com.alvitra.ds.schema.job.JobObject#getReferences()
	 */
	@Override
	public OrderedHashSet getReferences() {
		OrderedHashSet references = new OrderedHashSet();
		// The file server and both directory collections are the objects this job depends on; all
		// three must be set or this throws.
		references.add(this.fileServerObject.getObjectName());
		references.add(this.inputDirectory.getObjectName());
		references.add(this.outputDirectory.getObjectName());
		return references;
	}

}
