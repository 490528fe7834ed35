package com.alvitra.ds.schema.collection.tspace.vtable;

import com.alvitra.cli.ds.collection.VirtualTable;
import com.alvitra.ds.schema.collection.tspace.table.TableProxy;

/**
 * Client-side proxy of a virtual table; calls are forwarded by name to the collection.
 */
public class VirtualTableProxy extends TableProxy implements VirtualTable {

    @Override
    public String getServerType() {
        return invokeCollectionsMethodWithReturn("getServerType", String.class);
    }
}
