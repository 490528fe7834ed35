package com.alvitra.ds.persist;

import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.schema.table.TableBase;
import com.alvitra.ds.session.Session;

/**
 * Store of a temporary table or of a system table, whose definition can change while the store
 * holds rows: before each change the store takes the current indexes of the table, building the
 * trees of new indexes from its rows.
 */
public class RowStoreAVLHybridExtended extends RowStoreAVLHybrid {

    public RowStoreAVLHybridExtended(Session session, PersistentStoreCollection manager,
                                     TableBase table, boolean diskBased) {
        super(session, manager, table, diskBased);
    }

    public CachedObject getNewCachedObject(Session session, Object object, boolean tx) {

        updateAccessorKeys();

        return super.getNewCachedObject(session, object, tx);
    }

    public void indexRow(Session session, Row row) {

        updateAccessorKeys();
        super.indexRow(session, row);
    }

    public void delete(Session session, Row row) {

        updateAccessorKeys();
        super.delete(session, row);
    }

    private void updateAccessorKeys() {

        if (indexList != table.getIndexList()) {
            resetAccessorKeys(table.getIndexList());
        }
    }
}
