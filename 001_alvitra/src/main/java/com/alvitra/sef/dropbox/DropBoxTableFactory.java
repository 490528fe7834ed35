/*
 * Tells the exchange-object factory how to handle DropBoxTable: an empty table as the default, its
 * class, its simple class name as object name, and the namespace /sys/dropboxes/.
 */
package com.alvitra.sef.dropbox;

import com.alvitra.sef.mf.admin.ExchangeObjectFactory;

public class DropBoxTableFactory extends ExchangeObjectFactory<DropBoxTable> {

    /**
     * Static, so the created flag is shared by every instance of this factory.
     */
    private static boolean isCreated = false;

    @Override
    protected DropBoxTable createDefaultObject() {
        return new DropBoxTable();
    }

    @Override
    protected Class<?> getObjectClass() {
        return DropBoxTable.class;
    }

    @Override
    protected String getObjectName() {
        return DropBoxTable.class.getSimpleName();
    }

    @Override
    protected String getObjectNamespace() {
        return "/sys/dropboxes/";
    }

    @Override
    protected boolean isCreated() {
        return isCreated;
    }

    @Override
    protected void setCreated(boolean isCreated) {
        DropBoxTableFactory.isCreated = isCreated;
    }
}
