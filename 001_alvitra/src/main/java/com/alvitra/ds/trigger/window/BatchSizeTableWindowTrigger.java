/*
 * Implements a count-based batch window for a table-style collection. Once the calling session's
 * row store holds at least windowSize rows, every row is converted from SQL to Java values with
 * the base table's column types. The converted rows are gathered into a RowSet shaped by the
 * collection's metadata, and each row is queued for deletion. The RowSet goes to the base table's
 * window triggers as the old rows, and a window-change system event is raised. compile must run
 * before pushPair, because it fills in metaData and types and binds the change event.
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
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.MapEvent;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;

public class BatchSizeTableWindowTrigger extends CollectionWindowTrigger
{
    long windowSize;
    /**
     * Built in compile from the collection; every RowSet this trigger passes on uses it.
     */
    RowMetaData metaData;
    /**
     * Base-table column types, in column order, used to convert each stored row's data array.
     */
    Type[] types;

    public BatchSizeTableWindowTrigger(NameManager.ObjectName name, Collection collection, long windowSize)
    {
        super(name, collection, CollectionWindowType.BATCH_SIZE_WINDOW, 50);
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

        // With windowSize 5, counts 1 to 4 return here and the fifth row flushes all five.
        if (elementCount < windowSize)
            return;

        RowSet oldRowSet = new RowSet(metaData);

        try
        {
            RowIterator it = table.getPrimaryIndex().firstRow(store);

            // Collect all buffered rows and remove them so the next batch starts empty
            while (it.hasNext())
            {
                Row row = it.getNextRow();
                Object[] oldRowSetData = row.getData();
                // Conversion relies on the row data having the base table's column layout,
                // matching the types array index by index.
                oldRowSet.addToRowSet(SqlUtils.convertSqlToJava(session, oldRowSetData, types));
                session.addDeleteAction((Table) row.getTable(), row, null);
            }

            // Conversion and firing share one try block, so a failed conversion skips both the
            // trigger call and the change event and is only logged; deletes queued before the
            // failure stay queued.
            collection.getBaseTable().fireWindowTriggers(session, oldRowSet, null);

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
