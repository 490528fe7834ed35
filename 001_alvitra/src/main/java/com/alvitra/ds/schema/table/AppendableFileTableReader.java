package com.alvitra.ds.schema.table;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.io.rowio.AbstractRowInputText;
import com.alvitra.ds.io.rowio.RowInputInterface;
import com.alvitra.ds.io.rowio.RowInputTextFileDescriptor;
import com.alvitra.ds.persist.FileTableIOManager;
import com.alvitra.ds.persist.PersistentStore;
import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.schema.collection.fspace.table.FileTableCollection;
import com.alvitra.ds.schema.collection.fspace.table.JournalFileTableCollection;
import com.alvitra.ds.session.Session;
import com.alvitra.lib.concurrent.worker.MonitorDaemonWorker;
import com.alvitra.lib.utils.Utils;
import com.alvitra.sdo.advisory.JournalFileTableStateChangeAdvisory;
import com.alvitra.sef.FabricException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Once started monitors underlying appendable table's source file for newly appended rows.
 */
public class AppendableFileTableReader extends MonitorDaemonWorker {

	public static final long CHECK_INTERVAL_DEFAULT = 500;

	public interface AppendableFileTableReaderReplicationListener {
		void onJftAppend(Session session, Object[] row, Long position);

		void onJftTruncate(Session session);

		void onBeforeCommit(Session session);

		void onAfterCommit(Session session);

		void onAfterCommitConfirm(Session session);
	}

	public static class Statistics {

		private long startedAt = 0;
		private long stoppedAt = 0;
		private Exception lastException = null;
		private long lastExceptionAt = 0;
		private String lastExceptionRowText = null;
		private boolean fileNotFound = false;
		private long fileNotFoundSince = 0;
		private long fileFoundSince = 0;
		private long fileTruncatedAt = 0;
		private long lastRowReadAt = 0;
		private long lastRowIndexedAt = 0;
		private long lastContinuousBlockReadSince = 0;
		private long malformedLinesCount = 0;
		private long checkInterval = 0;
		private long currentPosition = 0;
		private long fileLength = -1;
		private long skipSize = 0;
		private boolean suspendOnFail = false;
		public long suspendTime = 0;

		public Statistics() {
		}

		public Statistics(Statistics statistics) {
			this.startedAt = statistics.startedAt;
			this.stoppedAt = statistics.stoppedAt;
			this.lastException = statistics.lastException;
			this.lastExceptionAt = statistics.lastExceptionAt;
			this.lastExceptionRowText = statistics.lastExceptionRowText;
			this.fileNotFound = statistics.fileNotFound;
			this.fileNotFoundSince = statistics.fileNotFoundSince;
			this.fileFoundSince = statistics.fileFoundSince;
			this.fileTruncatedAt = statistics.fileTruncatedAt;
			this.lastRowReadAt = statistics.lastRowReadAt;
			this.lastContinuousBlockReadSince = statistics.lastContinuousBlockReadSince;
			this.malformedLinesCount = statistics.malformedLinesCount;
			this.lastRowIndexedAt = statistics.lastRowIndexedAt;
			this.checkInterval = statistics.checkInterval;
			this.currentPosition = statistics.currentPosition;
			this.fileLength = statistics.fileLength;
			this.skipSize = statistics.skipSize;
			this.suspendOnFail = statistics.suspendOnFail;
			this.suspendTime = statistics.suspendTime;
		}

		/**
		 * Returns since when the JFT started, or 0 if never started.
		 *
		 * @return Started at in epoch milliseconds
		 */
		public long getStartedAt() {
			return startedAt;
		}

		/**
		 * Returns time stamp when the JFT was stopped, or 0 if running or never started.
		 *
		 * @return Stopped at in epoch milliseconds
		 */
		public long getStoppedAt() {
			return stoppedAt;
		}

		/**
		 * Returns last exception object.
		 *
		 * @return Last exception object
		 */
		public Exception getLastException() {
			return lastException;
		}

		/**
		 * Returns time of last exception.
		 *
		 * @return Epoch milliseconds when the last exception occurred
		 */
		public long getLastExceptionAt() {
			return lastExceptionAt;
		}

		/**
		 * Returns source text of row which caused last exception.
		 *
		 * @return Source text of row which caused last exception.
		 */
		public String getLastExceptionRowText() {
			return lastExceptionRowText;
		}

		/**
		 * Returns whether source file was not found on last attempt to read it.
		 *
		 * @return true if source file was not found on last attempt to read it.
		 */
		public boolean isFileNotFound() {
			return fileNotFound;
		}

		/**
		 * Returns time since the source file was last not found.
		 *
		 * @return Time since the source file was last not found.
		 */
		public long getFileNotFoundSince() {
			return fileNotFoundSince;
		}

		/**
		 * Returns time since the source file was last found.
		 *
		 * @return Time since the source file was last found.
		 */
		public long getFileFoundSince() {
			return fileFoundSince;
		}

		/**
		 * Returns time when the source file was last detected as truncated.
		 *
		 * @return Time when the source file was last detected as truncated.
		 */
		public long getFileTruncatedAt() {
			return fileTruncatedAt;
		}

		/**
		 * Returns time since last row was read from file.
		 *
		 * @return Time since last row was read from file.
		 */
		public long getLastRowReadAt() {
			return lastRowReadAt;
		}

		/**
		 * Returns since when the monitor read continuous block of lines from source file without no caught-up.
		 *
		 * @return Continuous block read since in epoch milliseconds
		 */
		public long getLastContinuousBlockReadSince() {
			return lastContinuousBlockReadSince;
		}

		/**
		 * Returns delay in milliseconds between attempts to read from source file when JFT is caught-up.
		 *
		 * @return Delay between check read attempts
		 */
		public long getCheckInterval() {
			return checkInterval;
		}

		/**
		 * Returns current offset into source file blocked and processed by JFT.
		 *
		 * @return Current offset into source file blocked and processed by JFT.
		 */
		public long getCurrentPosition() {
			return currentPosition;
		}

		/**
		 * Returns source file length, or -1 if unknown.
		 *
		 * @return Source file length, or -1 if unknown.
		 */
		public long getFileLength() {
			return fileLength;
		}

		/**
		 * Returns total number of lines caused malformed line exceptions so far.
		 *
		 * @return Total number of malformed line exceptions
		 */
		public long getMalformedLinesCount() {
			return malformedLinesCount;
		}

		/**
		 * Returns time since when last row has been indexed.
		 *
		 * @return Time when last row has been indexed in epoch milliseconds
		 */
		public long getLastRowIndexedAt() {
			return lastRowIndexedAt;
		}

		/**
		 * Returns number of bytes to be skipped when reading from the source file.
		 *
		 * @return Number of bytes to be skipped.
		 */
		public long getSkipSize() {
			return skipSize;
		}

		/**
		 * Returns suspend on fail mode.
		 *
		 * @return true if suspend on fail mode is active.
		 */
		public boolean isSuspendOnFail() {
			return suspendOnFail;
		}

		/**
		 * Returns suspend time. The suspend time is set when JFT is suspended on fail, and zeroed when is resumed.
		 *
		 * @return Suspend time.
		 */
		public long getSuspendTime() {
			return suspendTime;
		}
	}

	private final FileTable fileTable;

	private final FileTableCollection fileTableCollection;

	private final FileTableIOManager ioManager;

	private final PersistentStore store;

	private Session session;

	private long previousNotZeroPosition = 0;

	private Statistics statistics = new Statistics();

	private final ReentrantLock truncateLock = new ReentrantLock();

	/**
	 * Creates an appendable file table reader for the source file.
	 *
	 * @param fileTableCollection an appendable file table collection.
	 * @param ioManager           file manager
	 * @param position            offset to start reading from.
	 * @param store               persistent store
	 * @throws com.alvitra.sef.FabricException if the reader cannot be created.
	 */
	public AppendableFileTableReader(FileTableCollection fileTableCollection, FileTableIOManager ioManager,
									 long position, PersistentStore store) throws FabricException {
		this(fileTableCollection, ioManager, position, store, CHECK_INTERVAL_DEFAULT, false);
	}

	/**
	 * Creates an appendable file table reader for the source file.
	 *
	 * @param fileTableCollection an appendable file table collection.
	 * @param ioManager           file manager
	 * @param position            offset to start reading from.
	 * @param store               persistent store
	 * @param checkInterval       delay between read attempts; the default is used if not positive.
	 * @param suspendOnFail       whether to suspend reading when a row fails.
	 * @throws com.alvitra.sef.FabricException if the reader cannot be created.
	 */
	public AppendableFileTableReader(FileTableCollection fileTableCollection, FileTableIOManager ioManager,
									 long position, PersistentStore store, long checkInterval,
									 boolean suspendOnFail) throws FabricException {
		super("DSYS:FileTablePoller." + fileTableCollection.getObjectName().getSchemaQualifiedStatementName(),
				"Reads newly appended records from file and adds to file table index.",
				checkInterval > 0 ? checkInterval : CHECK_INTERVAL_DEFAULT);
		this.fileTableCollection = fileTableCollection;
		this.fileTable = fileTableCollection.getFileTable();
		this.ioManager = ioManager;
		this.store = store;
		statistics = new Statistics();
		statistics.currentPosition = position;
		statistics.checkInterval = this.getTimeout();
		statistics.suspendOnFail = suspendOnFail;
	}

	public void setSession(Session session) {
		this.session = session;
		this.session.setAutoCommit(true);
	}

	public void setSkipSize(long skipSize) {
		statistics.skipSize = skipSize;
	}

	public void truncate(boolean force) {
		try {
			if (ioManager != null) {
				if (!force && ioManager.getFileLength() > statistics.currentPosition) {
					throw new DataspaceException("JFT cannot be truncated while there are some unhandled rows.");
				}
				ioManager.truncate();
			}
			logFile(Trace.Level.DEBUG, " has been truncated by user.");
			clearCacheAndResetPosition();
		} catch (IOException e) {
			throw new DataspaceException(e);
		}
	}

	/**
	 * Reads the rows appended to the source file since the current position and
	 * adds them to the file table index. If the file has been truncated, the cache
	 * is cleared and reading restarts from the beginning.
	 *
	 * @throws com.alvitra.sef.FabricException if the file table cannot be indexed.
	 */
	@Override
	protected void doExecute() throws FabricException, InterruptedException {

		if (statistics.startedAt == 0) {
			statistics.startedAt = System.currentTimeMillis();
			statistics.stoppedAt = 0;
		}

		while (isStarted() && statistics.suspendTime == 0) {
			truncateLock();
			String currentRowText = null;
			try {
				try {

					Row row = null;
					store.getCache().writeLock();
					int rowInSize = 0;
					try {
						RowInputInterface rowIn = ioManager.readNextRow(statistics.currentPosition);

						if (statistics.fileFoundSince == 0) {
							statistics.fileFoundSince = System.currentTimeMillis();
						}

						if (statistics.fileNotFound) {
							logFile(Trace.Level.DEBUG, " becomes available.");
							statistics.fileNotFound = false;
							statistics.fileFoundSince = System.currentTimeMillis();
							raiseJournalFileTableStateChangeAdvisory(JournalFileTableStateChangeAdvisory.JFTState.SOURCE_FILE_EXIST, null);
							// the file exists again but is smaller than previously read
							if (previousNotZeroPosition != 0 && ioManager.getFileLength() < previousNotZeroPosition) {
								// The file reappeared shorter than the last nonzero position seen
								// before it vanished, so it was replaced or truncated while
								// missing; everything indexed is dropped and reading restarts at
								// offset 0.
								logFile(Trace.Level.DEBUG, " has been truncated.");
								previousNotZeroPosition = 0;
								clearCacheAndResetPosition();
								truncateReplication();
								statistics.fileTruncatedAt = System.currentTimeMillis();
								statistics.skipSize = 0;
								raiseJournalFileTableStateChangeAdvisory(JournalFileTableStateChangeAdvisory.JFTState.SOURCE_FILE_TRUNCATED, null);
								// Restarts the loop without reading the row fetched above, because
								// that row was read from the old position and no longer matches
								// the reset offset of 0.
								continue;
							}
						}

						// A file now shorter than the offset already consumed means it was
						// truncated in place; cached rows no longer match the file and are
						// discarded.
						if (ioManager.getFileLength() < statistics.currentPosition) {
							logFile(Trace.Level.DEBUG, " has been truncated.");
							clearCacheAndResetPosition();
							truncateReplication();
							statistics.fileTruncatedAt = System.currentTimeMillis();
							statistics.skipSize = 0;
							raiseJournalFileTableStateChangeAdvisory(JournalFileTableStateChangeAdvisory.JFTState.SOURCE_FILE_TRUNCATED, null);
							continue;
						}
						if (rowIn == null) {
							break;
						}
						// The offset is resynchronised from the IO manager before the row size is
						// added, so the position after this row is the manager's last position
						// plus the row's byte size.
						statistics.currentPosition = ioManager.getLastPos();
						if (statistics.lastContinuousBlockReadSince == 0) {
							statistics.lastContinuousBlockReadSince = System.currentTimeMillis();
						}
						statistics.lastRowReadAt = System.currentTimeMillis();

						rowInSize = rowIn.getSize();
						statistics.currentPosition += rowInSize;

						// The row text is captured before parsing so that failures can report and
						// log the exact source line.
						currentRowText = ((AbstractRowInputText) rowIn).getText();

						try {
							row = (Row) store.get(rowIn);
							if (row == null) {
								break;
							}
						} catch (Exception e) {
							logException(e, currentRowText);
							statistics.lastException = e;
							statistics.lastExceptionAt = System.currentTimeMillis();
							statistics.lastExceptionRowText = currentRowText;
							statistics.malformedLinesCount++;
							// Malformed-data triggers fire only past the skip size and, for
							// journal tables, only once the position is after the start; rows
							// inside the skipped prefix are counted and logged but otherwise
							// ignored.
							if (statistics.currentPosition > statistics.skipSize &&
									(!(fileTableCollection instanceof JournalFileTableCollection) || ((JournalFileTableCollection) fileTableCollection).isPositionAfterStart())) {
								boolean filled = false;
								// Best-effort column values for the malformed-data trigger; a
								// parsed record list is copied up to the column count, and any
								// extra fields are dropped.
								Object[] rowData = new Object[fileTable.columnCount];
								if (rowIn instanceof RowInputTextFileDescriptor) {
									Object recordObject = ((RowInputTextFileDescriptor) rowIn).getRecordObject();
									if (recordObject instanceof List) {
										Object[] recordObjectArray = ((List) recordObject).toArray();
										System.arraycopy(recordObjectArray, 0, rowData, 0, Math.min(rowData.length, recordObjectArray.length));
										filled = true;
									}
								}
								if (!filled && rowIn instanceof AbstractRowInputText) {
									AbstractRowInputText abstractRowInputText = (AbstractRowInputText) rowIn;
									// Resetting the source rewinds the text reader to the start of
									// this row so the fields can be reread as plain strings.
									abstractRowInputText.setSource(abstractRowInputText.getText(), abstractRowInputText.getPos(), abstractRowInputText.getSize());
									try {
										// A read failure stops filling partway, leaving the
										// remaining columns null; the trigger still receives
										// whatever was read.
										for (int i = 0; i < rowData.length; i++) {
											rowData[i] = abstractRowInputText.readString();
										}
									} catch (Exception ex) {
									}
								}
								fireMalformedDataTriggerOrSuspend(currentRowText, rowData, rowInSize, e);
							}
							// A row that fails to parse is never indexed; the position already
							// points past it, so the next iteration reads the following row unless
							// suspend stepped it back.
							continue;
						}
					} finally {
						// The cache write lock covers only reading and parsing; constraints,
						// triggers and indexing below run without it.
						store.getCache().writeUnlock();
					}

					boolean malformedRow = false;
					try {
						Object[] data = row.getData();

						// Identity values are updated before constraints are checked so that the
						// constraints see the final row data.
						fileTable.systemUpdateIdentityValue(data);

						// Enforce row constraints - this can cause exception!
						fileTable.enforceRowConstraints(session, data);

						// Triggers are not fired for rows within the skip size.
						if (statistics.currentPosition > statistics.skipSize) {
							AppendableFileTableReaderReplicationListener appendableReaderListener = fileTable.getAppendableReaderListener();
							try {
								// Auto-commit is switched off so that the trigger and the
								// listener's pre-commit work commit or roll back together; the
								// finally block always turns it back on.
								session.setAutoCommit(false);
								try {
									fileTableCollection.fireNewRowIndexedTrigger(session, data);
									if (appendableReaderListener != null) {
										appendableReaderListener.onBeforeCommit(session);
									}
									session.commit(true);
								} catch (Exception e) {
									session.rollback(true);
									// Only error codes -7200 and -7201, subject to the same
									// journal start check, count as malformed data: the row is
									// skipped and the malformed-data trigger runs. Any other
									// failure is rethrown to the outer handler, which may suspend
									// the reader.
									if (e instanceof DataspaceException && (((DataspaceException) e).getErrorCode() == -7200 || ((DataspaceException) e).getErrorCode() == -7201) &&
											(!(fileTableCollection instanceof JournalFileTableCollection) || ((JournalFileTableCollection) fileTableCollection).isPositionAfterStart())) {
										logException(e, currentRowText);
										statistics.lastException = e;
										statistics.lastExceptionAt = System.currentTimeMillis();
										statistics.lastExceptionRowText = currentRowText;
										statistics.malformedLinesCount++;
										malformedRow = true;
										fireMalformedDataTriggerOrSuspend(currentRowText, data, rowInSize, e);
										continue;
									} else {
										throw e;
									}
								} finally {
									session.setAutoCommit(true);
								}
								if (appendableReaderListener != null) {
									appendableReaderListener.onAfterCommit(session);
								}
							} finally {
								if (appendableReaderListener != null) {
									// The confirm callback runs even when the commit failed or the
									// row was treated as malformed, so the listener is always told
									// that this row's commit attempt has ended.
									appendableReaderListener.onAfterCommitConfirm(session);
								}
							}
						}
					} catch (Exception e) {
						logException(e, currentRowText);
						session.rollback(true);
						statistics.lastException = e;
						statistics.lastExceptionAt = System.currentTimeMillis();
						statistics.lastExceptionRowText = currentRowText;
						// Suspension takes effect only in suspend-on-fail mode; otherwise the row
						// is still indexed in the finally block below despite the failure.
						suspend(rowInSize, e);
					} finally {
						// The row is indexed unless it was malformed or the reader has been suspended.
						if (!malformedRow && statistics.suspendTime == 0) {
							store.indexRow(session, row);
							statistics.lastRowIndexedAt = System.currentTimeMillis();
						}
					}

				} catch (Exception e) {
					// Missing-file errors are recognised by type and by the message text, either
					// directly or as the cause, so a change to the message wording would stop this
					// detection.
					if ((e instanceof FileNotFoundException && e.getMessage().contains("not found")) ||
							(e.getCause() instanceof FileNotFoundException && e.getCause().getMessage().contains("not found"))) {
						if (!statistics.fileNotFound) {
							logFile(Trace.Level.ERROR, " doesn't exist.");
							statistics.fileNotFound = true;
							statistics.fileNotFoundSince = System.currentTimeMillis();
							raiseJournalFileTableStateChangeAdvisory(JournalFileTableStateChangeAdvisory.JFTState.SOURCE_FILE_NOT_EXIST, e);
						}
						// Remember the last position to detect truncation once the file reappears.
						if (statistics.currentPosition != 0) {
							previousNotZeroPosition = statistics.currentPosition;
						}
						// While the file is missing, the index is emptied and the position is
						// reset; on return, truncation is judged against the saved nonzero
						// position.
						clearCacheAndResetPosition();
						break;
					} else {
						// Any other error proves the file could be opened, so a pending not-found
						// state is cleared here as well.
						if (statistics.fileNotFound) {
							statistics.fileNotFound = false;
							statistics.fileFoundSince = System.currentTimeMillis();
							logFile(Trace.Level.INFO, " becomes available.");
							raiseJournalFileTableStateChangeAdvisory(JournalFileTableStateChangeAdvisory.JFTState.SOURCE_FILE_EXIST, e);
						}
					}
					logException(e, currentRowText);
					statistics.lastException = e;
					statistics.lastExceptionAt = System.currentTimeMillis();
					statistics.lastExceptionRowText = currentRowText;
					break;
				}
			} catch (Exception e) {
				logFile(Trace.Level.ERROR, "Unexpected exception caught!");
				Trace.logException(this, e, true);
			} finally {
				truncateUnlock();
			}
		}

		// Called when the loop ends because the reader caught up, was suspended, stopped, or hit
		// an error; the next pass begins a new continuous block, and the consumed offset is passed
		// to the IO manager.
		statistics.lastContinuousBlockReadSince = 0;
		ioManager.setFileFreePosition(statistics.currentPosition);
	}

	/**
	 * Records the suspend time, which ends the read loop until resume clears it, and rewinds past
	 * the failed row so it is read again after resume.
	 */
	private void suspend(int rowInSize, Exception e) {
		if (statistics.suspendOnFail) {
			statistics.suspendTime = System.currentTimeMillis();
			// Position is already incremented after reading from rowIn;
			// step back so the record is read again when resumed.
			statistics.currentPosition -= rowInSize;
			fileTableCollection.logInfo("JFT has been suspended.");
			raiseJournalFileTableStateChangeAdvisory(JournalFileTableStateChangeAdvisory.JFTState.SUSPENDED, e);
		}
	}

	/**
	 * A failure of the malformed-data trigger itself is treated as a row failure and may suspend
	 * the reader.
	 */
	private void fireMalformedDataTriggerOrSuspend(String currentRowText, Object[] data, int rowInSize, Exception e) {
		try {
			session.setAutoCommit(false);
			try {
				fileTable.fireMalformedDataTrigger(session, currentRowText, data, e);
				session.commit(true);
			} finally {
				session.setAutoCommit(true);
			}
		} catch (Exception e2) {
			session.rollback(true);
			fileTableCollection.logError("Failed to fire malformed data trigger for line \n" + currentRowText + "\nCause: " + Utils.formatExceptionWithUnrepeatedCauses(e2));
			if (Trace.isDebugEnabled(this.getClass())) {
				Trace.logException(this, e2, true);
			}
			suspend(rowInSize, e);
		} finally {
			session.setAutoCommit(true);
		}
	}

	/**
	 * Repeats are suppressed: an error is logged only when its message, or the row text, differs
	 * from the last recorded exception, which prevents one bad line from flooding the log on every
	 * poll.
	 */
	private void logException(Exception e, String currentRowText) {
		if (currentRowText == null) {
			if (statistics.lastException == null || !Objects.equals(statistics.lastException.getMessage(), e.getMessage())) {
				logFile(Trace.Level.ERROR, ": exception caught: " + Utils.formatExceptionWithUnrepeatedCauses(e));
				if (Trace.isDebugEnabled(getClass())) {
					Trace.logException(this, e, true);
				}
			}
		} else if (statistics.lastExceptionRowText == null || !statistics.lastExceptionRowText.equals(currentRowText)
				|| statistics.lastException == null || !Objects.equals(statistics.lastException.getMessage(), e.getMessage())) {
			logFile(Trace.Level.ERROR, ": error while processing line \n" + currentRowText + "\nException: " + Utils.formatExceptionWithUnrepeatedCauses(e));
			if (Trace.isDebugEnabled(getClass())) {
				Trace.logException(this, e, true);
			}
		}
	}

	private void truncateReplication() {
	}

	/**
	 * Resets the malformed count along with the position, because after a reset the counts refer
	 * to content that is no longer in the file.
	 */
	private void clearCacheAndResetPosition() {
		statistics.currentPosition = 0;
		statistics.malformedLinesCount = 0;
		if (store != null) {
			store.removeAll();
		}
		if (store.getCache() != null) {
			store.getCache().clear();
		}
	}

	/**
	 * Stops the reader and closes its session.
	 */
	@Override
	public void stop() {
		try {
			super.stop();
			// Waits at most one second for the worker to end; the session is closed in the finally
			// block even if joining is interrupted or fails.
			super.join(1000);
		} finally {
			if (statistics.startedAt != 0) {
				statistics.stoppedAt = System.currentTimeMillis();
			}
			if (session != null) {
				session.close();
				session = null;
			}
		}
	}

	/**
	 * Returns a copy, so callers never see later changes; the file length is read live, and -1 is
	 * kept if it cannot be obtained.
	 */
	public Statistics getStatistics() {
		Statistics statistics = new Statistics(this.statistics);
		try {
			statistics.fileLength = ioManager.getFileLength();
		} catch (Exception e) {
		}
		return statistics;
	}

	private void logFile(Trace.Level level, String message, Object... args) {
		fileTableCollection.log(level, "Source file '" + fileTable.getDataSource() + "'" + message);
	}

	/**
	 * Clearing the suspend time lets the next execution read again, starting from the row that
	 * caused the suspension.
	 */
	public void resume() {
		if (statistics.suspendTime != 0) {
			fileTableCollection.logInfo("JFT has been resumed.");
			raiseJournalFileTableStateChangeAdvisory(JournalFileTableStateChangeAdvisory.JFTState.RESUMED, null);
		}
		statistics.suspendTime = 0;
	}

	protected void raiseJournalFileTableStateChangeAdvisory(JournalFileTableStateChangeAdvisory.JFTState state, Exception exception) {
		if (fileTableCollection instanceof JournalFileTableCollection) {
			((JournalFileTableCollection) fileTableCollection).raiseJournalFileTableStateChangeAdvisory(state, exception);
		}
	}

	/**
	 * Held for each loop iteration, so external truncation waits until the current row has been
	 * fully processed.
	 */
	public void truncateLock(){
		truncateLock.lock();
	}

	public void truncateUnlock(){
		truncateLock.unlock();
	}
}
