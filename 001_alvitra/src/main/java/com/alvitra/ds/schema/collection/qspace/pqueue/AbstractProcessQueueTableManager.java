/*
 * Base for helpers bound to one table of a q-space; it keeps the shared system-tables manager and
 * the bare table name.
 */
package com.alvitra.ds.schema.collection.qspace.pqueue;

import com.alvitra.ds.schema.collection.qspace.QSpaceSysTablesManager;

abstract class AbstractProcessQueueTableManager {

    protected QSpaceSysTablesManager manager;
    private String tableName;

    AbstractProcessQueueTableManager(QSpaceSysTablesManager manager, String tableName) {
        this.manager = manager;
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getFullTableName() {
        // Joins q-space and table as a bracketed two-part name, e.g. q-space qs1 and table jobs
        // give [qs1].[jobs].
        return '[' + manager.getQSpaceName() + "].["+tableName+']';
    }
}
