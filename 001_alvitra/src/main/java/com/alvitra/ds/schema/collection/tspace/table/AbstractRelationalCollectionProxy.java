package com.alvitra.ds.schema.collection.tspace.table;

import com.alvitra.ds.session.Session;

/**
 * Proxy of a collection kept in a table whose row operations can also run in the process of the
 * collection. A proxy made while a statement of a session runs keeps that session; as long as
 * it has not been handed to a client accessor, inserts, deletes and upserts go straight to the
 * collection in that session instead of through a dataspace call, which would wait for the very
 * session that is running. Every other call, and every call of a client's copy, is forwarded by
 * name as in TableProxy.
 */
public abstract class AbstractRelationalCollectionProxy extends TableProxy {

    /** The session whose statement made this proxy, or null; it is not sent with the proxy. */
    protected transient Session contextSession = Session.sessionThreadLocal.get();

    /**
     * Deletes the row with the given key from the collection, in the context session.
     */
    protected abstract void doProxyDelete(String rowid);

    /**
     * Inserts a row into the collection, in the context session.
     */
    protected abstract void doProxyInsert(Object[] element);

    /**
     * Inserts or updates a row of the collection, in the context session.
     */
    protected abstract void doProxyUpsert(Object[] element);

    private boolean isLocal() {
        return accessor == null && contextSession != null;
    }

    @Override
    public void delete(String selector) {
        if (isLocal()) {
            doProxyDelete(selector);
        } else {
            super.delete(selector);
        }
    }

    @Override
    public void insert(Object[] rowData) {
        if (isLocal()) {
            doProxyInsert(rowData);
        } else {
            super.insert(rowData);
        }
    }

    @Override
    public void upsert(Object[] rowData) {
        if (isLocal()) {
            doProxyUpsert(rowData);
        } else {
            super.upsert(rowData);
        }
    }
}
