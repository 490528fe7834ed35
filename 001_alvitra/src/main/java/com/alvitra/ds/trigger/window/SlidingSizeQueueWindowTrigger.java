/*
 * Implements a count-based sliding window for a queue-style collection. Once the calling session's
 * store holds more than windowSize rows, pushPair takes the first row in primary-index order. It
 * unwraps that row's Event and the Event in newData, and queues the first row for deletion. The
 * two events go to the base table's window triggers as a one-element old list and a one-element
 * new list, and then a window-change system event is raised. compile looks up the Event column
 * but, unlike the batch variants, does not fail when it is missing.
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
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.MapEvent;

import java.util.ArrayList;
import java.util.List;

public class SlidingSizeQueueWindowTrigger extends CollectionWindowTrigger
{
    /**
     * Number of rows kept: with 3, the fourth row makes the count 4, so one row slides out and 3
     * remain.
     */
    long windowSize;
    /**
     * Looked up in compile and used both on the stored row and on newData, so newData must have
     * the table's column layout.
     */
    int eventColumnIndex = -1;

    public SlidingSizeQueueWindowTrigger(NameManager.ObjectName name, Collection collection, long windowSize)
    {
        super(name, collection, CollectionWindowType.SLIDING_SIZE_WINDOW, 50);
        this.windowSize = windowSize;
    }

    @Override
    public void compile(Session session, SchemaObject parentObject)
    {
        super.compile(session, parentObject);
        bindEvent();
        eventColumnIndex = table.findColumn("Event");
    }

    @Override
    public synchronized void pushPair(Session session, Object[] oldData, Object[] newData)
    {
        PersistentStore store = table.getRowStore(session);
        long elementCount = store.elementCount();

        // A count equal to windowSize still fits, so only a count above it slides a row out.
        if (elementCount <= windowSize)
            return;

        // Window overflowed: the oldest row slides out
        RowIterator it = table.getPrimaryIndex().firstRow(store);
        // An empty iterator despite a positive count means there is nothing to remove, so no event
        // is fired.
        if (!it.hasNext())
            return;

        Row row = it.getNextRow();

        ImmutableEventDatagram oldEvent = collection.unwrapEvent(session, row.getData()[eventColumnIndex]);
        List<ImmutableEventDatagram> oldEventList = new ArrayList<ImmutableEventDatagram>();
        oldEventList.add(oldEvent);

        ImmutableEventDatagram newEvent = collection.unwrapEvent(session, newData[eventColumnIndex]);
        List<ImmutableEventDatagram> newEventList = new ArrayList<ImmutableEventDatagram>();
        newEventList.add(newEvent);

        // The delete is queued only after both unwraps succeed; an exception from unwrapping
        // leaves pushPair before any row is removed.
        session.addDeleteAction((Table) row.getTable(), row, null);

        try
        {
            // Firing failures are only logged, and the delete queued above remains on the session.
            collection.getBaseTable().fireWindowTriggers(session, oldEventList, newEventList);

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
