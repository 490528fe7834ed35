/*
 * Implements a time-based batch window for a table-style collection. pushPair starts a timer given
 * the window length whenever the calling session's store holds exactly one row. When the timer
 * runs, expireBatch uses a session created in compile to convert every row into a RowSet with the
 * base table's column types and to delete the row. It then commits and, if any rows were
 * collected, passes them to the base table's window triggers as old rows and raises a
 * window-change system event. compile must run first because it creates that session and fills
 * metaData and types, and destroy closes the session before unbinding.
 */
package com.alvitra.ds.trigger.window;

import com.alvitra.Trace;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.core.CollectionWindowType;
import com.alvitra.ds.navigator.RowIterator;
import com.alvitra.ds.persist.PersistentStore;
import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.Type;
import com.alvitra.ds.utils.SqlUtils;
import com.alvitra.lib.timer.FabricTimer;
import com.alvitra.lib.timer.FabricTimerManager;
import com.alvitra.lib.timer.FabricTimerTask;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.MapEvent;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;

public class BatchTimeTableWindowTrigger extends CollectionWindowTrigger
{
    /**
     * Window length in milliseconds, handed to each new timer.
     */
    long actualWindowSize = 0;
    /**
     * A separate session with auto-commit off, so the read-and-delete in expireBatch forms one
     * transaction apart from the pushing session.
     */
    Session windowCheckSession = null;
    /**
     * Timer for the current batch; replaced when the store next drops back and a new batch begins.
     */
    FabricTimer timer = null;
    /**
     * Built from the collection in compile; shapes every RowSet passed to the triggers.
     */
    RowMetaData metaData;
    Type[] types;

    public BatchTimeTableWindowTrigger(NameManager.ObjectName name, Collection collection, long windowSizeInMillis)
    {
        super(name, collection, CollectionWindowType.BATCH_TIME_WINDOW, 50);
        this.actualWindowSize = windowSizeInMillis;
    }

    @Override
    public void compile(Session session, SchemaObject parentObject)
    {
        super.compile(session, parentObject);
        // Created before any timer exists, so expireBatch always finds it after compile; destroy
        // closes it.
        windowCheckSession = dataspace.createSession();
        windowCheckSession.setAutoCommit(false);
        bindEvent();
        metaData = SqlUtils.getCollectionMeta(collection);
        types = collection.getBaseTable().getColumnTypes();
    }

    @Override
    public synchronized void pushPair(Session session, Object[] oldData, Object[] newData)
    {
        // Unlike the queue variant there is no Event column to check, so every push reaches this
        // count.
        PersistentStore store = table.getRowStore(session);
        long currentSize = store.elementCount();

        try
        {
            // The first row of a new batch starts the timer that expires the batch
            if (currentSize == 1)
            {
                this.timer = FabricTimerManager.getInstance().createTimer("DataspaceBatchTimeWindow", name.name + "Timer",
                        new BatchTimerCaller(), this.actualWindowSize, 1);
                this.timer.start();
            }
        } catch (Exception error)
        {
            // Only the timer invokes expireBatch here, so a failure to start it leaves the batch
            // unflushed by time.
            Trace.logError(this, "Unable to initiate the time batch processing. " + error.getMessage());
        }
    }

    /**
     * Timer callback whose lifecycle hooks are empty; execute alone does the work by flushing the
     * batch.
     */
    class BatchTimerCaller implements FabricTimerTask
    {

        @Override
        public void onSuspend(FabricTimer timer)
        {

        }

        @Override
        public void onStop(FabricTimer timer)
        {

        }

        @Override
        public void onStart(FabricTimer timer)
        {

        }

        @Override
        public void onResume(FabricTimer timer)
        {

        }

        @Override
        public void onReset(FabricTimer timer)
        {

        }

        @Override
        public void onCancel(FabricTimer timer)
        {

        }

        @Override
        public void execute(FabricTimer timer)
        {
            expireBatch();
        }
    }

    /**
     * Not synchronized, unlike pushPair, and works only through windowCheckSession, converting
     * each row before it is queued for deletion.
     */
    private void expireBatch()
    {
        RowSet oldRowSet = new RowSet(metaData);

        try
        {
            windowCheckSession.startTransaction();

            PersistentStore tableStore = table.getRowStore(windowCheckSession);

            RowIterator it = table.getPrimaryIndex().firstRow(tableStore);

            while (it.hasNext())
            {
                Row row = it.getNextRow();
                Object[] oldRowSetData = row.getData();
                // The row data must line up with types index by index for the conversion to hold.
                oldRowSet.addToRowSet(SqlUtils.convertSqlToJava(windowCheckSession, oldRowSetData, types));
                windowCheckSession.addDeleteAction((Table) row.getTable(), row, null);
            }

            // The deletions are committed before the triggers run, so a failure in firing or in
            // the change event does not restore the rows.
            windowCheckSession.commit(true);

            // An empty table produces an empty RowSet, and then nothing is fired and no change
            // event is raised.
            if (oldRowSet.getRowCount() > 0)
            {
                try
                {
                    collection.getBaseTable().fireWindowTriggers(windowCheckSession, oldRowSet, null);

                    MapEvent changeEvent = (MapEvent) EventDatagramFactory.getInstance().createEvent(COLLECTION_WINDOW_CHANGE_EVENT_ID);
                    changeEvent.setEventStringProperty("collectionName", collection.getObjectName().name);
                    changeEvent.setEventStringProperty("windowType", windowType.name());
                    dataspace.raiseSystemEvent(changeEvent);

                } catch (Exception error)
                {
                    Trace.logException(this, error, true);
                }
            }
        }
        catch (Throwable ex)
        {
            // A throwable from starting the transaction, converting rows or committing rolls back
            // the queued deletes, leaving the batch in place.
            windowCheckSession.rollback(true);
            Trace.logException(this, ex, true);
        }
    }

    @Override
    public void destroy()
    {
        // The check lets destroy be called when compile never ran, or a second time.
        if (windowCheckSession != null)
        {
            windowCheckSession.close();
            windowCheckSession = null;
        }

        super.destroy();
    }

}
