/*
 * Implements a time-based batch window for a queue-style collection. pushPair only watches the row
 * count: when the calling session's store holds exactly one row, it creates and starts a timer
 * given the window length. When the timer runs, expireBatch uses a session created in compile to
 * read every row, unwrap its Event column and delete the row, and then commits. After the commit,
 * any collected events go to the base table's window triggers as the old list and a window-change
 * system event is raised. destroy closes that session before unbinding the producer.
 */
package com.alvitra.ds.trigger.window;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.core.CollectionWindowType;
import com.alvitra.ds.navigator.RowIterator;
import com.alvitra.ds.persist.PersistentStore;
import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;
import com.alvitra.lib.timer.FabricTimer;
import com.alvitra.lib.timer.FabricTimerManager;
import com.alvitra.lib.timer.FabricTimerTask;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.MapEvent;

import java.util.ArrayList;
import java.util.List;

public class BatchTimeQueueWindowTrigger extends CollectionWindowTrigger
{
    int eventColumnIndex = -1;
    /**
     * Window length in milliseconds, passed straight to the timer when a batch starts.
     */
    long actualWindowSize = 0;
    /**
     * A separate session with auto-commit off, so expireBatch can read and delete the batch as one
     * explicit transaction independent of whichever session pushed the rows.
     */
    Session windowCheckSession = null;
    /**
     * Holds the timer of the most recent batch; each new batch replaces it with a fresh timer.
     */
    FabricTimer timer = null;

    public BatchTimeQueueWindowTrigger(NameManager.ObjectName name, Collection collection, long windowSizeInMillis)
    {
        super(name, collection, CollectionWindowType.BATCH_TIME_WINDOW, 50);
        this.actualWindowSize = windowSizeInMillis;
    }

    @Override
    public void compile(Session session, SchemaObject parentObject)
    {
        super.compile(session, parentObject);
        // The Event column is resolved once here; expireBatch reads it from every row without
        // looking it up again.
        eventColumnIndex = table.findColumn("Event");
        if (eventColumnIndex < 0)
        {
            throw new DataspaceException("Unable to initialize window mechanism because column with Event is missing.");
        }

        // Created at compile time so it exists before any timer can fire; destroy is what closes
        // it.
        windowCheckSession = dataspace.createSession();
        windowCheckSession.setAutoCommit(false);

        bindEvent();
    }

    @Override
    public synchronized void pushPair(Session session, Object[] oldData, Object[] newData)
    {
        if (eventColumnIndex < 0)
        {
            return;
        }

        PersistentStore store = table.getRowStore(session);
        long currentSize = store.elementCount();


        // Only a count of exactly one starts a timer, so later rows in the same batch see 2, 3 and
        // so on and leave the running timer alone. expireBatch empties the store, so the next
        // insert sees 1 again and starts the next batch.
        try
        {
            // The first element of a new batch starts the timer that expires the batch
            if (currentSize == 1)
            {
                this.timer = FabricTimerManager.getInstance().createTimer("DataspaceBatchTimeWindow", name.name + "Timer",
                        new BatchTimerCaller(), this.actualWindowSize, 1);
                this.timer.start();
            }
        } catch (Exception error)
        {
            // Within this class only the timer calls expireBatch, so if creating or starting it
            // fails the buffered rows are not flushed by time.
            Trace.logError(this, "Unable to initiate the time batch processing. " + error.getMessage());
        }
    }

    /**
     * Timer callback; the lifecycle hooks do nothing, and only execute acts by flushing the batch.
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
     * Unlike pushPair this method is not synchronized. It reads through windowCheckSession rather
     * than a caller's session, and it commits the deletions before any trigger sees the events.
     */
    private void expireBatch()
    {
        List<ImmutableEventDatagram> oldEventList = new ArrayList<ImmutableEventDatagram>();

        try
        {
            windowCheckSession.startTransaction();

            PersistentStore tableStore = table.getRowStore(windowCheckSession);

            RowIterator it = table.getPrimaryIndex().firstRow(tableStore);

            while (it.hasNext())
            {
                Row row = it.getNextRow();
                Object event = row.getData()[eventColumnIndex];
                if (event != null)
                {
                    oldEventList.add(collection.unwrapEvent(windowCheckSession, event));
                }
                windowCheckSession.addDeleteAction((Table) row.getTable(), row, null);
            }

            // Committing before firing means trigger or event failures below cannot bring the
            // removed rows back.
            windowCheckSession.commit(false);

            // If every row had a null Event, or the store was already empty, nothing is fired and
            // no change event is raised, though any such rows are still deleted.
            if (oldEventList.size() > 0)
            {
                try
                {
                    collection.getBaseTable().fireWindowTriggers(windowCheckSession, oldEventList, null);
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
            // Any throwable from starting the transaction up to the commit rolls back the queued
            // deletions, so the batch stays in the table.
            windowCheckSession.rollback(false);
            Trace.logException(this, ex, true);
        }
    }

    @Override
    public void destroy()
    {
        // The null check lets destroy run when compile never ran or when destroy is called twice.
        if (windowCheckSession != null)
        {
            windowCheckSession.close();
            windowCheckSession = null;
        }

        super.destroy();
    }

}
