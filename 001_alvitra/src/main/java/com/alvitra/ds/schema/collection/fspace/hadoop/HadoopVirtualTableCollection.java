/*
 * Exposes a read-only, in-memory virtual table whose rows come from the file servers of the
 * current dataspace, showing either Hadoop job statuses or cluster metrics. compile builds the
 * columns and primary key for the kind held in hadoopVirtualTableType, then opens the table if the
 * store is started. materialize clears the row store and refills it, querying each file server
 * that has a connection and whose connection is a JobProviderable. Each query runs with the
 * thread's context class loader switched to the dataspace's manifest class loader and restored
 * afterward. Failures for one server are logged and skipped; errors outside that per-server
 * handling are rethrown as DataspaceException. Inserts and updates from outside always throw.
 */
package com.alvitra.ds.schema.collection.fspace.hadoop;

import com.alvitra.Trace;
import com.alvitra.cli.ds.CollectionType;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.core.MemoryModel;
import org.hsqldb.lib.Iterator;
import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.NotLoggable;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.tspace.table.TableCollection;
import com.alvitra.ds.schema.server.FileServerObject;
import com.alvitra.ds.schema.server.ServerObject;
import com.alvitra.ds.schema.table.TableUtil;
import com.alvitra.ds.schema.table.VirtualTable;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.TimestampData;
import com.alvitra.ds.types.Type;
import com.alvitra.lib.job.ClusterMetrics;
import com.alvitra.lib.job.JobProviderable;
import com.alvitra.lib.job.JobStatus;
import com.alvitra.lib.job.JobsManager;
import com.alvitra.service.osf.clients.ClientConnection;

import java.util.Locale;

public class HadoopVirtualTableCollection extends TableCollection implements VirtualTable.VirtualTableHelper, NotLoggable {

	/**
	 * Chooses both the column layout built in compile and the query run in materialize; both
	 * switches must stay in step.
	 */
	private HadoopVirtualTableType hadoopVirtualTableType;

	public HadoopVirtualTableCollection(DataspaceStore database, NameManager.ObjectName name, HadoopVirtualTableType hadoopVirtualTableType) {
		super(database, name, CollectionType.VTABLE, MemoryModel.MEMORY, 2);
		this.hadoopVirtualTableType = hadoopVirtualTableType;
	}

	@Override
	public String getSQL() {
		// No SQL text is produced; the table is built in code by compile.
		return "";
	}

	public void checkStatements(Session session) {
		super.compileInternalStatements(session);
	}

	@Override
	public Result getCollectionProperties(Session session) {
		return super.getCollectionProperties(session);
	}

	@Override
	public void insertIntoExternal(Session session, Object[] data, int[] channelColumns) {
		// Rows only enter through materialize; an outside insert fails, and the message names the
		// collection.
		throw new DataspaceException("Insertion into '" + name.name + "' not allowed.");
	}

	@Override
	public Result executeExternalUpdate(Session session, String sql, Object[] data, int[] channelColumns) {
		throw new DataspaceException("Update of '" + name.name + "' not allowed.");
	}

	@Override
	public void compile(Session session, SchemaObject parentObject) {

		// Takes the collection's name, quoting and schema, so the virtual table sits in the same
		// schema under the same name.
		NameManager.ObjectName viewName = store.nameManager.newObjectName(name.name, name.isNameQuoted, 3);
		viewName.schema = name.schema;
		table = TableUtil.newVirtualTable(store, viewName, this, 2);
		// ServerName is always column 0, so each row records its source server; both primary keys
		// below start with it.
		this.addColumn(table, "ServerName", Type.STRING);

		switch (hadoopVirtualTableType) {
			case HADOOP_APPLICATIONS:
				addColumn(table, "JobName", Type.STRING);
				addColumn(table, "JobId", Type.STRING);
				addColumn(table, "State", Type.STRING);
				addColumn(table, "User", Type.STRING);
				addColumn(table, "StartTime", Type.SQL_TIMESTAMP);
				addColumn(table, "FinishTime", Type.SQL_TIMESTAMP);
				addColumn(table, "FailureInfo", Type.STRING);
				addColumn(table, "Progress", Type.STRING);
				NameManager.ObjectName internalTableIndexName = NameManager.newInfoSchemaObjectName(table.getObjectName().name, table.getObjectName().isNameQuoted, 21);
				// Key over ServerName, JobName and JobId (columns 0–2), so rows are unique per
				// server, job name and job id.
				table.createPrimaryKeyConstraint(internalTableIndexName, new int[]{0, 1, 2}, true);
				table.setColumnStructures();
				break;
			case HADOOP_CLUSTER_METRICS:
				addColumn(table, "JobsSubmitted", Type.SQL_INTEGER);
				addColumn(table, "JobsRunning", Type.SQL_INTEGER);
				addColumn(table, "JobsCompeted", Type.SQL_INTEGER);
				addColumn(table, "NodeManagersCount", Type.SQL_INTEGER);
				internalTableIndexName = NameManager.newInfoSchemaObjectName(table.getObjectName().name, table.getObjectName().isNameQuoted, 21);
				// Key on ServerName alone: one metrics row per server.
				table.createPrimaryKeyConstraint(internalTableIndexName, new int[]{0}, true);
				table.setColumnStructures();
				break;
			// Any other kind leaves a table with only the ServerName column.
			default:
				break;
		}

		super.compile(session, parentObject);

		// When the store is not started, compile defines the table but does not open it.
		if (store.getStoreState().isStarted()) {
			open(session);
		}
	}

	@Override
	public void materialize(Session session) {
		// Clearing first makes each call reflect only the current query results, rather than
		// adding to earlier rows.
		table.getRowStore(session).removeAll();

		try {
			Iterator it = session.dataspaceStore.schemaManager.dataspaceObjectIterator(
					session.getCurrentDataspaceName().name, 27);
			while (it.hasNext()) {
				ServerObject server = (ServerObject) it.next();
				if (server instanceof FileServerObject fileServerObject) {
					// Servers without a connection are skipped without any attempt to connect.
					if (!fileServerObject.hasConnection()) {
						continue;
					}
					ClientConnection connection = null;
					JobsManager jobsManager = null;
					try {
						connection = fileServerObject.createConnection("VirtualTableHelperConnection" + session.getId());
						if (connection instanceof JobProviderable) {
							jobsManager = ((JobProviderable) connection).createJobProvider().createJobsManager();
							jobsManager.init(fileServerObject.getDataspace());
						} else {
							// The continue runs inside the try, so the finally still removes the
							// connection; jobsManager is still null here.
							continue;
						}
						switch (hadoopVirtualTableType) {
							case HADOOP_APPLICATIONS:

								// The previous loader is saved so the finally can restore it even
								// when listing jobs throws; otherwise the thread would keep the
								// manifest loader.
								ClassLoader loader = Thread.currentThread().getContextClassLoader();
								ClassLoader systemClassLoaderChain = fileServerObject.getDataspace().
										getPackageManifestManager().getManifestClassLoader();
								Thread.currentThread().setContextClassLoader(systemClassLoaderChain);

								// Starts empty, so a listing that throws adds no rows for this
								// server; the exception goes on to the per-server catch.
								JobStatus[] statuses = new JobStatus[0];
								try {
									statuses = jobsManager.listJobsStatus();
								} finally {
									Thread.currentThread().setContextClassLoader(loader);
								}
								for (JobStatus status : statuses) {
									// Array indexes follow the addColumn order in compile: 0
									// ServerName, 1 JobName … 8 Progress.
									Object[] temp = new Object[table.getColumnCount()];
									temp[0] = fileServerObject.getObjectName().name;
									temp[1] = status.getName();
									temp[2] = status.getJobId().getJobId();
									temp[3] = status.getState().getStateName();
									temp[4] = status.getUser();
									temp[5] = new TimestampData(status.getStartTime());
									temp[6] = new TimestampData(status.getFinishTime());
									temp[7] = status.getFailureInfo();
									// -1 means no progress value and shows as "N/A"; otherwise the
									// fraction is scaled and rounded to whole percent, e.g. 0.456
									// → 45.6 → "46%". The fixed locale keeps the output the same
									// whatever the default locale is.
									temp[8] = status.getProgress() != -1
											? String.format(Locale.ENGLISH, "%.0f%%", status.getProgress() * 100f)
											: "N/A";

									table.insertNoCheckFromLog(session, temp);
								}
								break;
							case HADOOP_CLUSTER_METRICS:
								loader = Thread.currentThread().getContextClassLoader();
								systemClassLoaderChain = fileServerObject.getDataspace().
										getPackageManifestManager().getManifestClassLoader();
								Thread.currentThread().setContextClassLoader(systemClassLoaderChain);
								try {
									ClusterMetrics metrics = jobsManager.getClusterMetrics();
									Object[] temp = new Object[table.getColumnCount()];
									temp[0] = fileServerObject.getObjectName().name;
									// Indexes 1–4 follow the compile order; getJobsCompleted fills
									// the column spelled JobsCompeted.
									temp[1] = metrics.getJobsSubmitted();
									temp[2] = metrics.getJobsRunning();
									temp[3] = metrics.getJobsCompleted();
									temp[4] = metrics.getNodeManagersCount();

									table.insertNoCheckFromLog(session, temp);
								} finally {
									Thread.currentThread().setContextClassLoader(loader);
								}
								break;
						}
					} catch (Exception exception) {
						// Logging here instead of rethrowing lets the loop go on to the next
						// server, so one failing server does not empty the whole table.
						Trace.logError(this, exception.getMessage());
						Trace.logException(this, exception, true);
					} finally {
						// Runs on success, on failure and on continue: the connection is handed
						// back to its server and the jobs manager is closed.
						if (connection != null) {
							fileServerObject.removeConnection(connection);
						}
						if (jobsManager != null) {
							jobsManager.close();
						}
					}
				}
			}
		} catch (Throwable error) {
			// Reached by errors outside the per-server catch, such as from the iterator or from
			// cleanup in the finally; these are logged and then abort the whole materialize.
			Trace.logException(this, error, true);
			throw new DataspaceException(error);
		}
	}

	@Override
	public boolean hasParameter(String name) {
		// Has no parameters, so any name is reported as absent.
		return false;
	}

	@Override
	public OrderedHashSet getReferences() {
		OrderedHashSet set = super.getReferences();
		return set;
	}
}
