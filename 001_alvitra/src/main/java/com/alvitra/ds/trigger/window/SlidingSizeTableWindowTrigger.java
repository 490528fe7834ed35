/*
 * Implements a count-based sliding window for a table-style collection. Once the calling session's
 * store holds more than windowSize rows, the first row in primary-index order is converted into a
 * one-row RowSet. The incoming newData is converted into another one-row RowSet, and the first row
 * is queued for deletion. Both RowSets go to the base table's window triggers as old and new rows,
 * and a window-change system event follows. compile must run first to fill metaData and types.
 * Unlike the other window triggers in this package, a failure here is rethrown to the caller.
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
import com.alvitra.ds.types.Type;
import com.alvitra.ds.utils.SqlUtils;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.MapEvent;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;

public class SlidingSizeTableWindowTrigger extends CollectionWindowTrigger
{
    long windowSize;
    /**
     * Built in compile; shapes both the old and the new RowSet.
     */
    RowMetaData metaData;
    /**
     * Base-table column types used to convert both the stored row and newData.
     */
    Type[] types;

    public SlidingSizeTableWindowTrigger(NameManager.ObjectName name, Collection collection, long windowSize)
    {
        super(name, collection, CollectionWindowType.SLIDING_SIZE_WINDOW, 50);
        this.windowSize = windowSize;
    }

    @Override
    public void compile(Session session, SchemaObject parentObject)
    {
        super.compile(session, parentObject);
        bindEvent();
        metaData = SqlUtils.getCollectionMeta(collection);
        types = collection.getBaseTable().getColumnTypes();
    }

    @Override
    public synchronized void pushPair(Session session, Object[] oldData, Object[] newData)
    {
        PersistentStore store = table.getRowStore(session);
        long elementCount = store.elementCount();

        // With windowSize 4, the fifth row gives a count of 5, so one row leaves and 4 remain; a
        // count of exactly 4 returns here.
        if (elementCount <= windowSize)
            return;

        // Window overflowed: the oldest row slides out
        RowIterator it = table.getPrimaryIndex().firstRow(store);
        // With no row to remove, nothing is fired and no event is raised.
        if (!it.hasNext())
            return;

        Row row = it.getNextRow();

        try
        {
            Object[] oldRowSetData = row.getData();
            RowSet oldRowSet = new RowSet(metaData);
            oldRowSet.addToRowSet(SqlUtils.convertSqlToJava(session, oldRowSetData, types));

            Object[] newRowSetData = newData;
            RowSet newRowSet = new RowSet(metaData);
            // newData is converted with the base table's types, so it must carry that table's
            // column layout.
            newRowSet.addToRowSet(SqlUtils.convertSqlToJava(session, newRowSetData, types));

            // The delete is queued only after both conversions succeed, so a conversion error
            // removes no row.
            session.addDeleteAction((Table) row.getTable(), row, null);

            collection.getBaseTable().fireWindowTriggers(session, oldRowSet, newRowSet);

            MapEvent changeEvent = (MapEvent) EventDatagramFactory.getInstance().createEvent(COLLECTION_WINDOW_CHANGE_EVENT_ID);
            changeEvent.setEventStringProperty("collectionName", collection.getObjectName().name);
            changeEvent.setEventStringProperty("windowType", windowType.name());
            dataspace.raiseSystemEvent(changeEvent);

        } catch (Exception error)
        {
            Trace.logException(this, error, true);
            // The error is logged and then rethrown as a DataspaceException carrying its message,
            // so the caller of pushPair sees the failure.
            throw new DataspaceException("Unable to initialize collection window change event. " + error.getMessage());
        }
    }
}
