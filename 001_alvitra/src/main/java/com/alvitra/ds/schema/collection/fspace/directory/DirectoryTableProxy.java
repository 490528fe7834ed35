/*
 * Proxy for a directory table whose one addition, getServerType, calls the collection's
 * getServerType by name and returns the result as a String.
 */
package com.alvitra.ds.schema.collection.fspace.directory;

import com.alvitra.cli.ds.collection.DirectoryTable;
import com.alvitra.ds.schema.collection.tspace.table.TableProxy;

public class DirectoryTableProxy extends TableProxy implements DirectoryTable {
    @Override
    public String getServerType() {
        return invokeCollectionsMethodWithReturn("getServerType", String.class);
    }
}
