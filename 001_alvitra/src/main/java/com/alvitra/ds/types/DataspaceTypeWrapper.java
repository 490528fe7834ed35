package com.alvitra.ds.types;

import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.ds.session.Session;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dataspace.DataspaceComponentException;

import java.util.function.Supplier;

/**
 * The value of a DATASPACE variable: a reference to a dataspace, local or on another node,
 * reached through its accessor. The session supplier gives the session the reference was taken
 * in.
 */
public class DataspaceTypeWrapper implements CloseableWrapper {

    private DataspaceAccessor accessor;
    private final Supplier<Session> sessionSupplier;

    public DataspaceTypeWrapper(DataspaceAccessor accessor, Supplier<Session> sessionSupplier) {
        this.accessor        = accessor;
        this.sessionSupplier = sessionSupplier;
    }

    public RowSet executeQuery(String query, Object... params) throws DataspaceComponentException {
        return accessor.executeQuery(query, params);
    }

    public Object callFunction(String functionName, Object... params) throws DataspaceComponentException {
        return accessor.callFunction(functionName, params);
    }

    public void commit() throws DataspaceComponentException {
        accessor.commit();
    }

    public void rollback() throws DataspaceComponentException {
        accessor.rollback();
    }

    /**
     * Returns the name of the current dataspace of the session that took the reference.
     */
    public String getCurrentDataspace() {
        return sessionSupplier.get().getCurrentDataspaceName().name;
    }

    /**
     * Closes the accessor; a second call does nothing.
     */
    @Override
    public void close() {
        if (accessor != null) {
            accessor.close();
            accessor = null;
        }
    }
}
