package com.alvitra.ds.persist;

import com.alvitra.ds.schema.table.TableBase;
import com.alvitra.ds.session.Session;

/**
 * Store of the change set table of a data change statement. Its rows stand for rows of the
 * table that the statement changes, which they refer to, so they are kept in memory and never
 * moved to a data file.
 */
public class RowStoreDataChange extends RowStoreAVLHybrid {

    public RowStoreDataChange(Session session, PersistentStoreCollection manager,
                              TableBase table) {
        super(session, manager, table, false);
    }
}
