/*
 * Implements a count-based batch window for a queue-style collection. Each pushPair checks the
 * calling session's row store, and once it holds at least windowSize rows, every buffered row is
 * read and queued for deletion on that session. Each row's Event column is unwrapped into an
 * event. The collected events go to the base table's window triggers as the old list, with no new
 * list, and then a window-change system event naming the collection and window type is raised.
 * compile must run first, because it finds the Event column and binds the producer for the change
 * event.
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
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.MapEvent;

import java.util.ArrayList;
import java.util.List;

public class BatchSizeQueueWindowTrigger extends CollectionWindowTrigger
{
    /**
     * Stays -1 until compile finds the "Event" column, and pushPair does nothing while it is
     * negative.
     */
    int eventColumnIndex = -1;
    /**
     * Row count that completes a batch: with 3, the first two rows return early and the third
     * flushes all three rows.
     */
    long windowSize;

    public BatchSizeQueueWindowTrigger(NameManager.ObjectName name, Collection collection, long windowSize)
    {
        super(name, collection, CollectionWindowType.BATCH_SIZE_WINDOW, 50);
        this.windowSize = windowSize;
    }

    @Override
    public void compile(Session session, SchemaObject parentObject)
    {
        super.compile(session, parentObject);
        eventColumnIndex = table.findColumn("Event");
        // A collection without an Event column cannot feed this window, so compile fails outright
        // instead of leaving a trigger that never fires.
        if (eventColumnIndex < 0)
        {
            throw new DataspaceException("Unable to initialize window mechanism because column with Event is missing.");
        }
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
        // The count comes from the store seen by the calling session, so it includes the row that
        // caused this push only if that session's store already holds it.
        long elementCount = store.elementCount();

        if (elementCount < windowSize)
            return;

        List<ImmutableEventDatagram> oldEventList = new ArrayList<ImmutableEventDatagram>();

        RowIterator it = table.getPrimaryIndex().firstRow(store);

        // Collect all buffered events and remove them so the next batch starts empty
        while (it.hasNext())
        {
            Row row = it.getNextRow();
            Object event = row.getData()[eventColumnIndex];
            if (event != null)
            {
                oldEventList.add(collection.unwrapEvent(session, event));
            }
            // Rows whose Event is null are still deleted but add nothing to the list, so the list
            // passed on can be shorter than the number of rows removed.
            session.addDeleteAction((Table) row.getTable(), row, null);
        }

        try
        {
            // A failure here or in raising the change event is only logged; the deletions already
            // queued on the session stay queued.
            collection.getBaseTable().fireWindowTriggers(session, oldEventList, null);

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
