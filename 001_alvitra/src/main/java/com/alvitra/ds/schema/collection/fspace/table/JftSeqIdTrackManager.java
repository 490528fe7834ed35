/*
 * Keeps at most one row per JFT collection, keyed by schema and collection name, in the
 * JFT_SEQID_TRACK system table. Each row holds a sequence id, timestamp and operation. initialize
 * creates the table if it is missing. updateSeqId updates the row, then inserts when no row
 * matched. deleteSeqId removes the row, and getSeqId returns the sequence id and timestamp as a
 * Pair, or null. Statement errors are logged, not thrown; only a failed table creation throws.
 */
package com.alvitra.ds.schema.collection.fspace.table;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.SysTableManager;
import com.alvitra.ds.SysTablesManager;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.session.Session;
import com.alvitra.lib.utils.Pair;

public class JftSeqIdTrackManager extends SysTableManager {

	// statements compiled lazily on first use
	private Statement updateSeqId;
	private Statement createSeqId;
	private Statement deleteSeqId;
	private Statement getSeqId;

	public JftSeqIdTrackManager(SysTablesManager parent) {
		super(parent, "JFT_SEQID_TRACK");
	}

	@Override
	public void initialize(final Session session) {
		// Creates only when the lookup in schema SDS finds nothing, so calling initialize again
		// leaves an existing table alone.
		if (session.dataspaceStore.schemaManager.findSchemaObject(getTableName(), "SDS",
				4) == null) {
			// The composite primary key allows one row per collection, which the
			// update-then-insert path in updateSeqId relies on.
			final Result result = session.executeDirectStatement(
					"create persistent table " + getFullTableName() + "("
					+ "SCHEMA_NAME varchar(255), "
					+ "JFT_COLLECTION_NAME varchar(255), "
					+ "SEQ_ID long, "
					+ "TIMESTAMP SqlTimestamp, "
					+ "OPERATION character, "
					+ "PRIMARY KEY(SCHEMA_NAME, JFT_COLLECTION_NAME)"
					+ ")");
			if (result.isError()) {
				throw new DataspaceException(result);
			}
		}
	}

	public void updateSeqId(final Session session, final NameManager.ObjectName objectName, final Object seqId, final Object ts, final Object opId) {
		execute(new Executor() {

			@Override
			public void execute(Session session) {
				// Both statements are compiled before use, so the insert is ready whenever the
				// update matches no row.
				if (createSeqId == null) {
					final String SQL = "insert into " + getFullTableName()
							+ "( "
							+ " SCHEMA_NAME, "
							+ "  JFT_COLLECTION_NAME, "
							+ "  SEQ_ID, "
							+ "  TIMESTAMP, "
							+ "  OPERATION "
							+ ")"
							+ "values (?, ?, ?, ?, ?)";
					createSeqId = session.compileStatement(SQL);
				}

				if (updateSeqId == null) {
					final String SQL = "update " + getFullTableName()
							+ " SET SEQ_ID = ?, TIMESTAMP = ?, OPERATION = ? WHERE SCHEMA_NAME = ? and JFT_COLLECTION_NAME = ?";
					updateSeqId = session.compileStatement(SQL);
				}

				// Parameter order differs: the update takes values first and keys last, while the
				// insert takes keys first.
				Result result = session.executeCompiledStatement(updateSeqId, new Object[]{seqId, ts, opId,
						objectName.schema.name, objectName.name});
				if (result.isError()) {
					// After a failed update no insert is tried.
					logError(result, "Unable to update jft seq id.", objectName);
				} else {
					// Zero updated rows means the collection has no row yet. The first call for
					// S.T inserts, and later calls update it.
					if (result.getUpdateCount() == 0) {
						result = session.executeCompiledStatement(createSeqId, new Object[]{objectName.schema.name,
								objectName.name, seqId, ts, opId});
						if (result.isError()) {
							logError(result, "Unable to insert jft seq id.", objectName);
						}
					}
				}
			}
		}, session);
	}

	public void deleteSeqId(final Session session, final NameManager.ObjectName objectName) {
		execute(new Executor() {

			@Override
			public void execute(Session session) {
				if (deleteSeqId == null) {
					final String SQL = "delete from " + getFullTableName() + " where SCHEMA_NAME = ? and JFT_COLLECTION_NAME = ?";
					deleteSeqId = session.compileStatement(SQL);
				}

				Result result = session.executeCompiledStatement(deleteSeqId, new Object[]{objectName.schema.name,
						objectName.name});
				if (result.isError()) {
					logError(result, "Unable to delete jft seq id.", objectName);
				}
			}
		}, session);
	}

	public Pair getSeqId(Session session, final NameManager.ObjectName objectName) {
		return execute(new ExecutorWithReturn<Pair>() {

			@Override
			public Pair execute(Session session) {
				if (getSeqId == null) {
					final String SQL = "select SEQ_ID, TIMESTAMP from  " + getFullTableName()
							+ " where SCHEMA_NAME = ? and JFT_COLLECTION_NAME = ?";
					getSeqId = session.compileStatement(SQL);
				}

				Result result = session
						.executeCompiledStatement(getSeqId, new Object[]{objectName.schema.name, objectName.name});
				if (result.isError()) {
					logError(result, "Unable to get jft seq id.", objectName);
					// Null covers both an error and a missing row, so callers cannot tell them
					// apart.
					return null;
				} else {
					// Only the first row is read; the primary key allows no more. The Pair holds
					// (SEQ_ID, TIMESTAMP).
					if (result.navigator.next()) {
						return new Pair(result.navigator.getCurrent(0), result.navigator.getCurrent(1));
					}
					return null;
				}
			}
		}, session);
	}

	/**
	 * Logs "<message> For JFT collection 'schema.name'." followed by the failed result's main
	 * string.
	 */
	private void logError(Result result, String message, NameManager.ObjectName objectName) {
		Trace.logError(JftSeqIdTrackManager.class, message + " For JFT collection '"
				+ objectName.schema.name + "." + objectName.name
				+ "'.");
		Trace.logError(JftSeqIdTrackManager.class, result.getMainString());
	}

}
