/*
 * Turns rows appended to a journal source file into after-row trigger calls on the table, with
 * optional replication callbacks. fireNewRowIndexedTrigger checks each row and assigns it a seqId.
 * It drops rows that fall before the start position that initSeqId resolved from the processing
 * strategy, and it pairs buffered X rows with later U rows to form updates. After each handled row
 * it writes the last processed position to the JFT seqId tracking table, which the DEFAULT
 * strategy reads back on the next initSeqId. start and stop connect and unlink the file table.
 * getSQL and getCollectionProperties render the stored settings.
 */
package com.alvitra.ds.schema.collection.fspace.table;

import com.alvitra.Trace;
import com.alvitra.cli.ds.CollectionType;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.lib.DataspaceDateTime;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.table.AppendableFileTableReader;
import com.alvitra.ds.schema.table.FileTable;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.trigger.Trigger;
import com.alvitra.ds.types.TimestampData;
import com.alvitra.ds.types.Type;
import com.alvitra.ds.utils.SourceEventFlowData;
import com.alvitra.lib.utils.Pair;
import com.alvitra.sdo.advisory.JournalFileTableStateChangeAdvisory;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.dii.AccessibleObjectProxy;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.EventFlowEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Represents a journal file table.
 * <p>
 * Rows appended to the source file are parsed and fire the table's insert/update/delete after-row triggers.
 * <p>
 * Can be stopped and started. On start the reading position is resolved from the processing strategy.
 */
public class JournalFileTableCollection
    extends FileTableCollection implements SourceEventFlowData {

    /**
     * How initSeqId sets the start bounds: DEFAULT resumes after the position in the tracking
     * table, FROM uses the values given to setProcessingStrategy, and NO_RECOVERY and RECOVERY
     * reset the tracking entry and leave both bounds unset.
     */
    public static enum ProcessingStrategy {
        DEFAULT, NO_RECOVERY, RECOVERY, FROM
    }

    // processing status
    // default
    private ProcessingStrategy processingStrategy = ProcessingStrategy.DEFAULT;
    // if strategy - from , value of seqId/timestamp from which the processing strategy will be started
    private long processingStrategyStartSeqId;
    // if strategy - from , value of seqId/timestamp from which the processing strategy will be started
    private long processingStrategyStartTimestamp;
    /**
     * Start bounds used by fireNewRowIndexedTrigger to skip early rows; -1 means no bound on that
     * field. Only initSeqId sets them.
     */
    private long startSeqId = -1;
    /**
     * Epoch milliseconds, compared with each row's timestamp; -1 disables the timestamp bound.
     */
    private long startTimestamp = -1;
    // set once a row past the configured start position has been reached
    private boolean isPositionAfterStart = false;
    // -2 means that nothing was read yet - first row waiting
    private long lastReadSeqId = -2;
    // last seqId that was read from a row and processed
    private long lastProcessedSeqId = -1;
    // -1 means that nothing was processed yet
    private long lastProcessedTimestamp = -1;

    // other properties
    private boolean noCreateFile;
    /**
     * When a flag is true, a row of that operation whose seqId is not a Long is rejected with
     * error 7200 instead of getting a generated seqId.
     */
    private boolean ignoreMalformedSeqIdOnInsert = false;
    private boolean ignoreMalformedSeqIdOnUpdate = false;
    private boolean ignoreMalformedSeqIdOnDelete = false;

    /**
     * X rows (old images) waiting for their U rows; they are matched by index with udata. Both
     * lists are cleared together on start, after a complete batch and on any sequence error, so
     * udata is never non-empty while xdata is empty.
     */
    private List<Object[]> xdata = new ArrayList<>();
    /**
     * U rows (new images) collected until their count equals the count of xdata.
     */
    private List<Object[]> udata = new ArrayList<>();

    /**
     * Registers the collection with the JOURNAL_FILE_TABLE type.
     */
    public JournalFileTableCollection(DataspaceStore database, NameManager.ObjectName name) {
        super(database, name, CollectionType.JOURNAL_FILE_TABLE);
    }

    @Override
    protected void doCreateTable(DataspaceStore database, NameManager.ObjectName tableName, int tableType) {

        // The superclass creates the table first, so the field holds the FileTable that is then
        // marked for appending.
        super.doCreateTable(database, tableName, tableType);

        ((FileTable) table).setForAppend(true);
    }

    @Override
    public void compile(Session session, SchemaObject parentObject) {

        // The advisory producer is bound after the superclass compile. A binding failure is
        // swallowed so that compilation still succeeds; raiseJournalFileTableStateChangeAdvisory
        // catches and logs its own send failures.
        super.compile(session, parentObject);

        try {
            this.dataspace.bindProducerForSystem("advisory.journal.file.table.StateChange", this);
        }
        catch ( FabricEventDispatcherException ignored ) {
        }
    }

    /**
     * Add JFT specific columns.
     */
    public void addJftSpecificColumns() {
 
        // Adds the three columns in list order to the current table.
        listSpecificJftColumns().forEach(p -> {
            addColumn(table, p.first, p.second);
        });
    }

    /**
     * List JFT specific columns.
     */
    public static List<Pair<String, Type>> listSpecificJftColumns() {

        // fireNewRowIndexedTrigger reads seqId, timestamp and operation from row indexes 0, 1 and
        // 2, the same order as this list.
        return Arrays.asList(
                new Pair<String, Type>("jft_SeqId", Type.LONG),
                new Pair<String, Type>("jft_Timestamp", Type.SQL_TIMESTAMP),
                new Pair<String, Type>("jft_Operation", Type.SQL_CHAR)
        );
    }

    @Override
    public String getSQL() {

        // Rebuilds the CREATE JOURNAL FILE TABLE statement from the current settings. Optional
        // clauses appear only when set.
        StringBuilder builder = new StringBuilder();

        builder.append("CREATE").append(' ');
        builder.append("JOURNAL").append(' ');
        builder.append("FILE").append(' ');
        builder.append("TABLE").append(' ');
        builder.append(getObjectName().getSchemaQualifiedStatementName()).append(' ');
        builder.append("FROM").append(' ');
        builder.append("FILE").append(' ');
        builder.append("DESCRIPTOR").append(" '").append(getFileTable().getFileDescriptorName()).append("'");
        if (null != getFileTable().getDataSource()) {
            // Single quotes in the source path are doubled for the SQL literal, so a'b is written
            // as 'a''b'.
            builder.append(" SOURCE FILE '" + getFileTable().getDataSource().replace("'", "''") + "' ");
        }
        if (isNoCreateFile()) builder.append(" NO CREATE");

        // A check interval of -1 means none was configured, so the clause is left out.
        if (getFileTable().getCheckInterval() != -1) builder.append(" JOURNAL READ INTERVAL ").append(getFileTable().getCheckInterval());

        // The ignore clauses are emitted in the order DELETE, INSERT, UPDATE, each with trailing
        // spaces.
        if (ignoreMalformedSeqIdOnDelete) builder.append(" IGNORE MALFORMED SEQID ON DELETE ");
        if (ignoreMalformedSeqIdOnInsert) builder.append(" IGNORE MALFORMED SEQID ON INSERT ");
        if (ignoreMalformedSeqIdOnUpdate) builder.append(" IGNORE MALFORMED SEQID ON UPDATE ");
        
        return builder.toString();
    }

    public void setDataSource(Session session, String filename) {

        getFileTable().setDataSource(session, filename);
    }

    /**
     * Checks and prepares the source file, then stores the name as given. A null name skips every
     * check and is stored directly.
     */
    public void setDataSource(Session session, String sourceFileName, boolean createIfNotExist, boolean init) {

        if (sourceFileName != null) {
            // resolve file name from the file table settings
            String resolvedFileName = getFileTable().getFileTableSettings(sourceFileName).getFileName();
            // Checks run on the name resolved through the file table settings, trimmed, not on the
            // raw argument.
            resolvedFileName = resolvedFileName.trim();

            if ( resolvedFileName.length() == 0 ) {
                throw new DataspaceException("Source file name is empty.");
            }

            // check SECURE_FILE_ACCESS
            String resolvedFileNameSecured = session.dataspaceStore.dataspaceLogger.getSecurePath( resolvedFileName );
            // A null secure path means the file lies outside the permitted area, which raises
            // error 471.
            if ( resolvedFileNameSecured == null ) {
                throw com.alvitra.ds.error.Error.error( 471, new Object[]{"Source file '" + resolvedFileName + "' is external"});
            }

            // create an empty file
            if (!new File(resolvedFileName).exists()) {
                if (createIfNotExist) {
                    try {
                        new File(resolvedFileName).createNewFile();
                    }
                    catch (IOException e) {
                        // While a log or recovery log is being replayed, a failed creation is only
                        // logged so that replay can continue. Otherwise the caller gets the error.
                        if (!session.isProcessingLog() && !session.isProcessingRecoveryLog()) {
                            throw new DataspaceException("Failed to create empty source file. Cause: " + e.getMessage());
                        }
                        else {
                            Trace.logError(this, "Failed to create empty source '" + resolvedFileName + "' file for JFT '" + getObjectName().getSchemaQualifiedStatementName() + "'.");
                            Trace.logException(this, e, true);
                        }
                    }
                }
            }
            else {
                // With init set, an existing file is truncated to zero length by opening it
                // without append. This is skipped during log replay so that replay does not wipe
                // the journal.
                if ( init && !session.isProcessingLog() && !session.isProcessingRecoveryLog() ) {
                    try {
                        // clean up file
                        FileOutputStream fos = new FileOutputStream(resolvedFileName, false);
                        fos.close();
                    }
                    catch (IOException e) {
                        throw new DataspaceException("Failed to zero-out source file. Cause: " + e.getMessage());
                    }
                }
            }
        }

        // The unresolved name is stored; the resolved one was used only for the checks above.
        setDataSource(session, sourceFileName);
    }

    @Override
    public String getDataSource(Session session) {

        return getFileTable().getDataSource();
    }

    public long getCheckInterval(Session session) {

        return getFileTable().getCheckInterval();
    }

    /**
     * Started means the underlying file table is connected.
     */
    public boolean isStarted(Session session) {

        return getFileTable().isConnected();
    }

    /**
     * Only stores the values; they take effect the next time initSeqId runs.
     */
    public void setProcessingStrategy(Session session,
                                      ProcessingStrategy processingStrategy,
                                      long startSeqId,
                                      long startTimestamp) {
        this.processingStrategy = processingStrategy;
        processingStrategyStartSeqId = startSeqId;
        processingStrategyStartTimestamp = startTimestamp;
    }

    public ProcessingStrategy getProcessingStrategy(Session session) {

        return getProcessingStrategy();
    }

    public ProcessingStrategy getProcessingStrategy() {

        return processingStrategy;
    }

    public void start(Session session) {

        // A blank or missing source fails before any connection attempt. Failures are logged and
        // rethrown.
        try {
            if (getFileTable().getDataSource() == null || getFileTable().getDataSource().trim().length() == 0) {
                throw new DataspaceException("Source file not set.");
            }

            // An already connected table returns early, so its pending X/U buffers are kept.
            if (getFileTable().isConnected()) return;

            // reset data
            xdata.clear();
            // Rows left over from an earlier run cannot pair with new ones, so both buffers are
            // emptied before connecting.
            udata.clear();

            getFileTable().connect(session, true, false, true);
        }
        catch (Exception e) {

            logInfo("Failed to start journal file table. Cause: " + e.getMessage());
            Trace.logException(this, e, false);
            throw e;
        }
    }

    public void stop(Session session) {

        // After unlinking, the STOPPED advisory is raised only if the table is disconnected and
        // the statistics record a positive stoppedAt. A stop that did not take effect reports
        // nothing.
        try {
            // disconnect
            super.unlink(session);

            // report stop state
            if (!getFileTable().isConnected() && getAppendableStatistics(session) != null && getAppendableStatistics(session).getStoppedAt() > 0) {
                // log to system advisory
                raiseJournalFileTableStateChangeAdvisory(JournalFileTableStateChangeAdvisory.JFTState.STOPPED, null);
                logInfo("Journal file table has been stopped.");
            }
        }
        catch (Exception e) {

            logInfo("Failed to stop journal file table. Cause: " + e.getMessage());
            Trace.logException(this, e, false);
            throw e;
        }
    }

    public void setCheckInterval(Session session, Long checkInterval) {

        getFileTable().setCheckInterval(session, checkInterval);
    }

    @Override
    public AccessibleObjectProxy getProxy() {

        return new JournalFileTableProxy();
    }

    @Override
    public void fireNewRowIndexedTrigger(Session session, Object[] data) {

        // Fixed positions of the seqId, timestamp and operation values, matching
        // listSpecificJftColumns.
        final int seqIdIndex = 0;
        final int timestampIndex = 1;
        final int operationIndex = 2;

        // basic validation of data
        if ( data == null ) throw com.alvitra.ds.error.Error.error( null, 7200, 0, new Object[]{"row data is null"});
        // A row needs at least four values, and operation and timestamp must have the expected
        // types. Each failure raises error 7200.
        if ( data.length < 4 ) throw com.alvitra.ds.error.Error.error( null, 7200, 0, new Object[]{"row size is less than 4"});
        if ( data[operationIndex] == null ) throw com.alvitra.ds.error.Error.error( null, 7200, 0, new Object[]{"operation value is null"});
        if ( !(data[operationIndex] instanceof String) ) throw com.alvitra.ds.error.Error.error( null, 7200, 0, new Object[]{"operation value is not string"});
        if ( data[timestampIndex] == null ) throw com.alvitra.ds.error.Error.error( null, 7200, 0, new Object[]{"timestamp id value is null"});
        if ( !(data[timestampIndex] instanceof TimestampData) ) throw com.alvitra.ds.error.Error.error( null, 7200, 0, new Object[]{"timestamp id value is not TimestampData"});


        // in case we have malformed seqIds we auto generate seqId as equal to
        // lastReadSeqId+1 , in this case we can get this seqId even
        // for rows which will not be processed.
        long seqID;

        // The operation is upper-cased, so i, d, x and u are accepted too.
        String operation = ((String) data[operationIndex]).toUpperCase();

        // manage incoming seqId, and define seqId to insert
        if ( data[seqIdIndex] != null && data[seqIdIndex] instanceof Long ) {

            // Only a Long seqId moves lastReadSeqId. Generated ids do not, so after row 10 two
            // malformed rows in a row both get 11. Before any initSeqId the field is -2, so the
            // first generated id is -1. After initSeqId it is 0.
            seqID = (Long) data[seqIdIndex];

            // update lastReadSeqId only if we read seqId
            lastReadSeqId = seqID;
        }
        else if ( operation.equals( "I" ) && !ignoreMalformedSeqIdOnInsert ) {
            // generate new seqId
            // use position of last read row incremented by one
            seqID = lastReadSeqId + 1;
        }
        else if ( operation.equals( "D" ) && !ignoreMalformedSeqIdOnDelete ) {
            // generate new seqId
            // use position of last read row incremented by one
            seqID = lastReadSeqId + 1;
        }
        else if ( ( operation.equals( "X" ) || operation.equals( "U" ) )
                && !ignoreMalformedSeqIdOnUpdate ) {
            // generate new seqId
            // use position of last read row incremented by one
            seqID = lastReadSeqId + 1;
        }
        else {

            // Reached when the operation's ignore flag is set. An unknown operation with a
            // malformed seqId also lands here, so it reports the seqId error rather than the
            // invalid-operation one.
            if ( data[seqIdIndex] == null ) throw com.alvitra.ds.error.Error.error( null, 7200, 0, new Object[]{"sequence id value is null"});

            throw com.alvitra.ds.error.Error.error( null, 7200, 0, new Object[]{"sequence id value is not long"});
        }

        // skip rows before the configured start position
        long dataTimestamp = ((TimestampData) data[timestampIndex]).getMilliseconds();
        // Three filter modes. With only a timestamp bound, older rows are skipped. With only a
        // seqId bound, seqId at or below the bound is skipped. With both, older rows are skipped,
        // and so are rows at the same timestamp with seqId between 0 and the bound. For example,
        // with bound (T, 5): (T, 5) is skipped, (T, 6) passes, (T+1, 3) passes. Skipped rows have
        // still updated lastReadSeqId.
        if ( ( startTimestamp != -1 && startSeqId == -1 && dataTimestamp < startTimestamp )
                || ( startTimestamp == -1 && startSeqId != -1 && seqID <= startSeqId )
                || ( startTimestamp != -1 && startSeqId != -1 &&
                                        ( dataTimestamp < startTimestamp
                                          || ( dataTimestamp == startTimestamp
                                                && seqID <= startSeqId && seqID >= 0 )
                                        )
                   )
                ) {
            return;
        }

        // Set on the first row that passes the filter. No code here sets it back to false.
        isPositionAfterStart = true;

        // Replication callbacks fire only when the reader has a listener; triggers fire in any
        // case.
        AppendableFileTableReader.AppendableFileTableReaderReplicationListener listener = getFileTable().getAppendableReaderListener();

        if ( operation.equals( "I" ) ) {
            if ( xdata.size() > 0 ) {
                logUnhandled(xdata, udata);
                xdata.clear();
                udata.clear();
                throw com.alvitra.ds.error.Error.error( null, 7201, 0, new Object[]{"unexpected I row, after X row there should be X or U row"});
            }

            if ( listener != null ) {
                // fire replication event
                listener.onJftAppend(session, data, null);
            }

            // fire standard triggers
            getFileTable().fireTriggers( session, Trigger.Type.INSERT_AFTER_ROW, null, data, null );
        }
        else if ( operation.equals( "D" ) ) {

            if ( xdata.size() > 0 ) {
                logUnhandled(xdata, udata);
                xdata.clear();
                udata.clear();
                throw com.alvitra.ds.error.Error.error( null, 7201, 0, new Object[]{"unexpected D row, after X row there should be X or U row"});
            }

            if ( listener != null ) {
                // fire replication event
                listener.onJftAppend(session, data, null);
            }

            // fire standard triggers
            getFileTable().fireTriggers( session, Trigger.Type.DELETE_AFTER_ROW, data, null, null );
        }
        else if ( operation.equals( "X" ) ) {

            // An X after some U rows, before the counts match, is an error. A valid X is only
            // buffered, and the early return means it does not update lastProcessedSeqId or the
            // tracking table.
            if ( udata.size() > 0 ) {
                logUnhandled(xdata, udata);
                xdata.clear();
                udata.clear();
                throw com.alvitra.ds.error.Error.error( null, 7201, 0, new Object[]{"unexpected X row, after U row there should be U row"});
            }

            xdata.add( data );
            return;
        }
        else if ( operation.equals( "U" ) ) {

            // Nothing is pending here, since udata is empty whenever xdata is, so only the error
            // is raised.
            if ( xdata.size() == 0 ) {
                throw com.alvitra.ds.error.Error.error( null, 7201, 0, new Object[]{"unexpected U row, it should be after X row"});
            }

            udata.add( data );

            // Waits until every X has its U. For example, with X, X, U the first U returns here,
            // and the second U fires two updates, pairing X1 with U1 and X2 with U2.
            if ( xdata.size() != udata.size() ) return;

            try {

                if ( listener != null ) {
                    // fire replication listener
                    Object[] lastUrow = udata.get( udata.size() - 1 );
                    // Every pair in the batch gets the same group id: the seqId value of the last
                    // U row.
                    Long groupId = (Long) lastUrow[0];
                    for ( int i = 0; i < xdata.size(); i++ ) {
                        // fire replication event
                        listener.onJftAppend(session, xdata.get(i), groupId);
                        listener.onJftAppend(session, udata.get(i), groupId);
                    }
                }

                // fire all standard UPDATE_AFTER_ROW triggers
                for ( int i = 0; i < xdata.size(); i++ ) {

                    // Triggers run only after all replication callbacks for the batch.
                    getFileTable().fireTriggers(session, Trigger.Type.UPDATE_AFTER_ROW, xdata.get(i), udata.get(i), null);
                }
            }
            finally {
                // The buffers are cleared even if a callback or trigger throws, so a failed batch
                // is dropped rather than retried on the next U.
                xdata.clear();
                udata.clear();
            }
        }
        else {
            throw com.alvitra.ds.error.Error.error( null, 7200, 0, new Object[]{"invalid operation type '" + operation + "'"});
        }

        // True only when the seqId came from the row, because a generated id is lastReadSeqId + 1.
        // For example, with lastReadSeqId 10 a malformed row gets 11 and lastProcessedSeqId keeps
        // its old value.
        if ( seqID == lastReadSeqId ) {
            lastProcessedSeqId = seqID;
        }

        // The timestamp advances for every processed I, D and completed U batch, including rows
        // with generated seqIds.
        lastProcessedTimestamp = ((TimestampData) data[timestampIndex]).getMilliseconds();

        // update JFT seqId tracking table
        try ( Session tempSession = this.dataspace.createSystemSession() ) {

            // Each processed row writes the tracking entry through a short-lived system session,
            // which is closed by try-with-resources. It records lastProcessedSeqId, which may be
            // older than this row's generated id.
            store.getSysTablesManager().getJftSeqIdTrackManager().updateSeqId(tempSession, this.getObjectName(), lastProcessedSeqId, data[timestampIndex], operation);
        }
    }

    /**
     * Logs pending X/U rows that are dropped because of an incorrect row sequence.
     */
    private void logUnhandled(List<Object[]> xdata, List<Object[]> udata) {

        // Both buffers empty means nothing to report.
        if ( xdata.size() == 0 && udata.size() == 0 ) return;

        // Each row is joined with commas, and rows are joined with newlines. The X block is
        // followed directly by the U block.
        String xdataStrings = xdata.stream().map(d -> Arrays.asList(d).stream().map(String::valueOf).collect(Collectors.joining(","))).collect(Collectors.joining("\n"));
        String udataStrings = udata.stream().map(d -> Arrays.asList(d).stream().map(String::valueOf).collect(Collectors.joining(","))).collect(Collectors.joining("\n"));

        log(Trace.Level.ERROR, "Unhandled XU updates due to incorrect sequence:\n" + xdataStrings + udataStrings);
    }


    /**
     * Destroy journal file table. Also deletes its seqId tracking entry.
     *
     */
    @Override
    public void destroy(Session session) {

        // update tracking table
        try {
            // A failed tracking delete is only logged, so the collection is still destroyed.
            store.getSysTablesManager().getJftSeqIdTrackManager().deleteSeqId(session, this.getObjectName());
        }
        catch ( Exception e ) {
            logError( "Failed to delete jft seqId track." );
            Trace.logException( this, e, false );
        }

        super.destroy(session);
    }

    /**
     * Resolves starting values for seqId and timestamp based on processing strategy.
     *
     * Before resolving resets lastProcessedSeqId, lastProcessedTimestamp and lastReadSeqId to -1.
     *
     * Sets isPositionAfterStart to true if no start position is resolved.
     *
     * @param session target dataspace session.
     */
    public void initSeqId(Session session) {

        // initialize value for seqid
        lastProcessedSeqId = -1;
        // Also clears the start bounds, so a strategy that sets none leaves filtering off.
        lastProcessedTimestamp = -1;
        this.lastReadSeqId = -1;

        // reset positioning
        this.startSeqId = -1;
        this.startTimestamp = -1;

        switch (processingStrategy) {
            case DEFAULT:
                // from last processed row
                Pair<?, ?> seqInfo = store.getSysTablesManager().getJftSeqIdTrackManager().getSeqId(session, getObjectName());
                // No tracking entry means no stored position, so both bounds stay -1 and every row
                // is processed. Null parts of the pair leave that bound at -1.
                if ( seqInfo != null ) {
                    if ( seqInfo.first != null )
                        this.startSeqId = ((Number) seqInfo.first).longValue();
                    if ( seqInfo.second != null )
                        this.startTimestamp = ((TimestampData) seqInfo.second).getMilliseconds();
                    // The log formats a -1 timestamp as 0, so the conversion never receives a
                    // negative value.
                    logInfo("Starting JFT in default mode from SeqId " + startSeqId
                            + ", and timestamp '"
                            + DataspaceDateTime.formatTimestamp(session,
                            DataspaceDateTime.convertMillisToCalendar(session.getCalendar(), startTimestamp >= 0 ? startTimestamp : 0))
                            + "'.");
                }
                else {
                    logInfo("Starting JFT from the begin.");
                }

                break;
            case NO_RECOVERY:
                // from the end of the file
                this.startSeqId = -1;
                this.startTimestamp = -1;

                // reset tracking table
                store.getSysTablesManager().getJftSeqIdTrackManager().updateSeqId(session, getObjectName(), -1, null, null);

                logInfo("Starting JFT from the end of source file.");

                break;
            case RECOVERY:
                // from begin of file
                this.startSeqId = -1;
                this.startTimestamp = -1;

                // reset tracking table
                store.getSysTablesManager().getJftSeqIdTrackManager().updateSeqId(session, getObjectName(), -1, null, null);

                logInfo("Starting JFT from the begin.");

                break;
            case FROM:
                // start from
                this.startSeqId = processingStrategyStartSeqId >= 0 ? ( processingStrategyStartSeqId - 1 ) : -1;
                this.startTimestamp = processingStrategyStartTimestamp;

                logInfo("Starting JFT from SeqId " + startSeqId
                    + ", and timestamp '"
                    + DataspaceDateTime.formatTimestamp(session,
                    DataspaceDateTime.convertMillisToCalendar(session.getCalendar(), startTimestamp >= 0 ? startTimestamp : 0))
                    + "'.");

                break;
        }

        // When bounds exist the flag is left alone; fireNewRowIndexedTrigger sets it once a row
        // passes.
        if ( startSeqId == -1 && startTimestamp == -1 ) this.isPositionAfterStart = true;
    }

    @Override
    public Result getCollectionProperties(Session session) {

        // Adds JFT rows to the superclass property result as name/value pairs.
        Result result = super.getCollectionProperties( session );

        result.navigator.add(new Object[]{"Processing Strategy",
                                          processingStrategy == ProcessingStrategy.DEFAULT ? "First Unprocessed Row" :
                                          ( processingStrategy == ProcessingStrategy.NO_RECOVERY ? "End Of File" : "Begin Of File" ) });

        String startSeqIdDescription = "n/a";
        String startTimestampDescription = "n/a";

        // Only DEFAULT shows resolved start values, with -1 shown as Begin Of The File. Other
        // strategies use fixed labels or n/a.
        if ( processingStrategy == ProcessingStrategy.DEFAULT ) {
            startSeqIdDescription = startSeqId != -1 ? String.valueOf(startSeqId) : "Begin Of The File";
            startTimestampDescription = startTimestamp != -1 ? DataspaceDateTime.formatTimestamp(session, DataspaceDateTime.convertMillisToCalendar(session.getCalendar(), startTimestamp)) : "Begin Of The File";
        }
        else if ( processingStrategy == ProcessingStrategy.NO_RECOVERY ) {
            startSeqIdDescription = "End Of The File";
            startTimestampDescription = "End Of The File";
        }
        else if ( processingStrategy == ProcessingStrategy.RECOVERY ){
            startSeqIdDescription = "Begin Of The File";
            startTimestampDescription = "Begin Of The File";
        }

        result.navigator.add(new Object[]{"Start SeqId", startSeqIdDescription });
        result.navigator.add(new Object[]{"Start Timestamp", startTimestampDescription });

        // malformed properties
        String s = "";

        // Builds a space-separated list that is trimmed afterwards. For example, insert plus
        // delete gives INSERT DELETE, update alone gives UPDATE after trimming, and no flags give
        // none.
        if ( ignoreMalformedSeqIdOnInsert ) {
            s += "INSERT";
        }
        if ( ignoreMalformedSeqIdOnUpdate ) {
            s += " UPDATE";
        }
        if ( ignoreMalformedSeqIdOnDelete ) {
            s += " DELETE";
        }
        s = s.trim();
        if ( s.length() == 0 ) s = "none";

        result.navigator.add(new Object[]{"Ignore Malformed SeqId On", s });

        // A value of -1 means nothing has been processed yet and is shown as n/a.
        result.navigator.add(new Object[]{"Last Processed SeqId", lastProcessedSeqId != -1 ? lastProcessedSeqId : "n/a" });
        result.navigator.add(new Object[]{"Last Processed Timestamp", lastProcessedTimestamp != -1 ? DataspaceDateTime.formatTimestamp(session, DataspaceDateTime.convertMillisToCalendar(session.getCalendar(), lastProcessedTimestamp)) : "n/a" });

        return result;
    }

    /**
     * Resets the tracking entry and clears the FROM start values, so a later FROM start gets
     * bounds of -1. The start position is re-resolved at once only for a connected table in
     * DEFAULT mode, which then reads the reset entry.
     */
    public void onTruncate( Session session ) {

        // reset seqId
        store.getSysTablesManager().getJftSeqIdTrackManager().updateSeqId(session, getObjectName(), -1, null, null);

        // reset processing strategy
        processingStrategyStartSeqId = -1;
        processingStrategyStartTimestamp = -1;

        // reset processing positions
        if ( getFileTable().isConnected() && processingStrategy == ProcessingStrategy.DEFAULT ) {
            initSeqId(session);
        }
    }

    public void raiseJournalFileTableStateChangeAdvisory( JournalFileTableStateChangeAdvisory.JFTState state, Exception e ) {

        try {

            // Send failures are logged with a stack trace and not thrown, so callers such as stop
            // carry on.
            JournalFileTableStateChangeAdvisory advisory = new JournalFileTableStateChangeAdvisory();

            advisory.setJftName(getObjectName().name);
            advisory.setComponentName(dataspace.getType() + "." + dataspace.getName());
            advisory.setState(state);
            advisory.setException(e);

            dataspace.raiseSystemAdvisory(advisory);
        }
        catch ( Exception ex ) {
            logError("Failed to send journal file table state change advisory.");
            Trace.logException(this, ex, true);
        }
    }


    ////////////////////////////////
    // EVENT FLOW ENTITY DEFINITION
    ////////////////////////////////

    @Override
    public EventFlowEntity getEntity() {
        // Identifies this collection to the event flow framework by entity type and object name;
        // it reports no scope and no parameters.
        return EventFlowEntity.DATASPACE_JFT;
    }

    @Override
    public String getEntityName() {
        return name.name;
    }

    @Override
    public EventScope getEntityScope() {
        return null;
    }

    @Override
    public HashMap<String, String> getEntityParameters() {
        return null;
    }

    ////////////////////////////////////
    // EVENT FLOW ENTITY DEFINITION END.
    ////////////////////////////////////

    // --- getters/setters

    public boolean isNoCreateFile() {
        return noCreateFile;
    }

    /**
     * Returns this so the call can be chained. getSQL uses the flag to emit NO CREATE.
     */
    public JournalFileTableCollection setNoCreateFile( boolean noCreateFile ) {
        this.noCreateFile = noCreateFile;
        return this;
    }

    /**
     * Reports whether a row has passed the start filter, or whether initSeqId found no start
     * bounds.
     */
    public boolean isPositionAfterStart() {
        return isPositionAfterStart;
    }

    /**
     * The three ignore flags control seqId generation in fireNewRowIndexedTrigger and are written
     * back by getSQL and getCollectionProperties.
     */
    public void setIgnoreMalformedSeqIdOnInsert(boolean ignoreMalformedSeqIdOnInsert) {
        this.ignoreMalformedSeqIdOnInsert = ignoreMalformedSeqIdOnInsert;
    }

    public boolean isIgnoreMalformedSeqIdOnInsert() {
        return ignoreMalformedSeqIdOnInsert;
    }

    public void setIgnoreMalformedSeqIdOnUpdate(boolean ignoreMalformedSeqIdOnUpdate) {
        this.ignoreMalformedSeqIdOnUpdate = ignoreMalformedSeqIdOnUpdate;
    }

    public boolean isIgnoreMalformedSeqIdOnUpdate() {
        return ignoreMalformedSeqIdOnUpdate;
    }

    public void setIgnoreMalformedSeqIdOnDelete(boolean ignoreMalformedSeqIdOnDelete) {
        this.ignoreMalformedSeqIdOnDelete = ignoreMalformedSeqIdOnDelete;
    }

    public boolean isIgnoreMalformedSeqIdOnDelete() {
        return ignoreMalformedSeqIdOnDelete;
    }
}
