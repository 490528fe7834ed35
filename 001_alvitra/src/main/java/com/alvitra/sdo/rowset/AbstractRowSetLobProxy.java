/*
 * Base for LOB proxies that forward calls by method name to a RowSetProxy. Each call carries this
 * proxy's id so the row set side can find the matching LOB. setAccessor must be called before
 * invokeMethod or invokeMethodWithReturn, because rowSetProxy starts out null.
 */
package com.alvitra.sdo.rowset;

import com.alvitra.sef.dii.AccessibleObjectProxy;

import java.sql.SQLException;

public abstract class AbstractRowSetLobProxy implements AccessibleObjectProxy<RowSetProxy> {

    private long id;
    /**
     * Marked transient, and set only through setAccessor.
     */
    protected transient RowSetProxy rowSetProxy;

    AbstractRowSetLobProxy(long id) {
        this.id = id;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    @Override
    public void setAccessor(RowSetProxy accessor) {
        this.rowSetProxy = accessor;
    }

    protected Object invokeMethodWithReturn(String method, Object ... params) throws SQLException {
        return rowSetProxy.invokeRowSetBlobMethodWithReturn(getId(), method, params);
    }

    protected void invokeMethod(String method, Object ... params) throws SQLException {
        rowSetProxy.invokeRowSetBlobMethod(getId(), method, params);
    }
}
