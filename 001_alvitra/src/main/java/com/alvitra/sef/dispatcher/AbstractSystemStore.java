package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.omf.java.JSerializerException;
import com.alvitra.omf.java.SerialSchema;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dataspace.DataspaceComponentException;

import java.sql.SQLException;

/**
 * Abstract implementation of system services maintaining its data in database tables (SDS - System DataSpace).
 */
public abstract class AbstractSystemStore extends AbstractRuntimeFactory {
    //==================================================================================================================
    // Fields
    //==================================================================================================================
    protected DataspaceAccessor                         accessor;

    //==================================================================================================================
    // Private startup logic
    //==================================================================================================================
    protected static DataspaceAccessor doCreateAccessor(String datasource) throws Exception {
        // A null datasource falls back to the "SDS" system dataspace, and the accessor is always a
        // TSPACE accessor.
        return ((AbstractRuntimeContext)getContext()).getSystemConnection().
            createDataspaceAccessor(DataspaceType.TSPACE, datasource != null ? datasource : "SDS");
    }

    //==================================================================================================================
    // Constructor
    //==================================================================================================================
    /**
     * Constructor.
     */
    protected AbstractSystemStore() throws Exception {
        this(null);
    }

    /**
     * Constructor.
     *
     * @param   datasource       Data source name.
     */
    protected AbstractSystemStore(String datasource) throws Exception {
        super();
        // When the context is not bound to a dataspace the accessor stays null, and every
        // statement helper then returns null or skips its checks.
        if (getContext().isDataspaceBound()) {
            accessor        = doCreateAccessor(datasource);
            //init specific attributes or state after creating accessor
            initAccessor();
        }
    }

    /**
     * Safe to call more than once, because the accessor is nulled after it is closed.
     */
    protected void destroy() {
        //Destroy the accessor
        if(accessor != null) {
            accessor.close();
            accessor = null;
        }
    }

    /**
     * Method for subclasses to implement if they need to do some initialization after creating the accessor.
     * Default implementation does nothing.
     */
    protected void initAccessor() throws Exception{

    }

    //==================================================================================================================
    // DS
    //==================================================================================================================
    /**
     * Invoke DS for the supplied statement.
     *
     * @param  statement       SQL
     * @return result
     */
    protected synchronized SLResponse invokeStatement(String statement) {
        // Returns null instead of failing when no accessor exists, so callers must handle a null
        // response.
        if(accessor != null) {
            try {
                return new SLResponse(accessor.executeQuery(statement));
            }
            catch (DataspaceComponentException ex) {
                // Dataspace errors are wrapped in the response rather than thrown, so callers must
                // inspect it.
                return new SLResponse(ex);
            }
        }
        else
            return null;
    }

    /**
     * Invoke DS for the supplied statement with parameters.
     *
     * @param  statement       SQL
     * @param  parameters      parameters
     * @return result
     */
    protected synchronized SLResponse invokeStatement(String statement, Object... parameters) {
        if(accessor != null) {
            try {
                // The parameters are handed to the accessor apart from the statement text rather
                // than joined into it.
                return new SLResponse(accessor.executeQuery(statement, parameters));
            }
            catch (DataspaceComponentException ex) {
                return new SLResponse(ex);
            }
        }
        else
            return null;
    }

    //==================================================================================================================
    // Tables
    //==================================================================================================================
    /**
     * Return table with supplied name.
     *
     * @param  table       Table name.
     * @return Return RowSet representing the table.
     */
    protected RowSet getTable(String table) {
        // The table name is joined straight into the SQL text, so it must be a plain identifier.
        SLResponse  response = invokeStatement("SELECT * FROM " + table);
        // A table with no rows also yields null, because isOK requires first() to succeed.
        return isOK(response) ? response.getRowSet() : null;
    }

    /**
     * Return table with supplied name and check for exception.
     *
     * @param  table     Table name.
     * @return Return RowSet representing the table.
     *@throws T         Exception to throw.
     */
    protected <T extends Throwable> RowSet getTableWithCheck(String table) throws T {
        SLResponse  response = invokeStatement("SELECT * FROM " + table);
        // Unlike getTable, an empty table passes this check and returns its row set; with no
        // accessor the response is null, no exception is raised, and the dereference below fails.
        checkWithException(response, "Obtaining table '" + table +"'");
        return response.getRowSet();
    }

    /**
     * Set table with supplied name.
     *
     * @param  table        Table name.
     * @param  valueset     Table content.
     * @throws SQLException For the database problem.
     */
    protected synchronized void setTable(String table, RowSet valueset) throws SQLException {
        // The delete is not checked and the inserts are not batched, so a failed insert leaves the
        // table partly rewritten.
        invokeStatement("DELETE FROM " + table);

        // A null valueset just empties the table.
        if (valueset != null) {
            valueset.beforeFirst();
            while (valueset.next()) {
                StringBuilder   sb = new StringBuilder("INSERT INTO " + table + " VALUES(");
                // Columns are 1-based in the row set, hence i + 1. Every value is written as a
                // string literal, and null becomes 'null'.
                for (int i = 0; i < valueset.getRowMetaData().getColumnCount(); i++) {
                    // quotes inside values are doubled so they stay within the literal
                    sb.append(i > 0 ? ", '" : "'").append(String.valueOf(valueset.getObject(i + 1)).replace("'", "''")).append("'");
                }
                sb.append(")");
                invokeStatement(sb.toString());
            }
        }
    }

    protected <T extends Throwable> void checkTable(String table) throws T {
        // Reads at most one row; it only checks that the table is reachable.
        SLResponse  response = invokeStatement("SELECT TOP 1 * FROM " + table);
        checkWithException(response, "Check table '" + table +"'");
    }

    //==================================================================================================================
    // Utils
    //==================================================================================================================
    protected static boolean isOK(SLResponse response) {
        try {
            // Needs a non-null, OK response whose row set has at least one row. Calling first()
            // moves the cursor, so readers start at the first row.
            return response != null && response.isOK() && response.getRowSet() != null && response.getRowSet().first();
        } catch (Exception ex) {
            Trace.logException(AbstractSystemStore.class, ex, false);
            return false;
        }
    }

    /**
     * If DS response indicates failure, throw an exception for it.
     *
     * @param  response     DS response.
     * @throws T            On failure.
     */
    protected <T extends Throwable> void checkWithException(
        SLResponse   response,
        Class<T>     expectedClass,
        int           errorCode,
        String       errorText
        ) throws T {
        // With no accessor, failures are ignored, which matches invokeStatement returning null in
        // that case.
        if (accessor != null && (response == null || !response.isOK())) {
            throwException(response, expectedClass, errorCode, errorText + " failed. ");
        }
    }

    protected <T extends Throwable> void checkWithException(SLResponse response, String errorText) throws T {
        checkWithException(response, getExceptionClass(), getErrorCode(), errorText);
    }

    protected <T extends Throwable> void throwException(
        SLResponse   response,
        Class<T>     expectedClass,
        int           errorCode,
        String        errorText) throws T {
        // If the response holds an exception, it is kept as the cause and any text is appended. A
        // response that is not OK but has neither exception nor text throws nothing.
        if (response != null && response.getException() != null)
            InternalUtils.throwException(expectedClass, errorCode, errorText + (response.getText() != null ? ". " + response.getText() : ""), response.getException());
        if (response != null && response.getText() != null)
            InternalUtils.throwException(expectedClass, errorCode, errorText + response.getText());
    }

    /**
     * Subclasses override this to choose the exception type raised by checkWithException.
     */
    protected Class getExceptionClass() {
        return Exception.class;
    }

    /**
     * Method to be overridden to provide error code for specific places.
     * Default implementation returns generic error code 6000.
     * @return the error code.
     */
    protected int getErrorCode() {
        // 6000 is the default error code; override it for more specific codes.
        return 6000;
    }

    protected SemanticType lookupSemanticClass(Class cls) {
        return context.getJSerializer().lookupSemanticClassFull(cls);
    }

    protected void setSerialSupport(SemanticType st, Class cls, SerialSchema schema) throws JSerializerException {
        setSerialSupport(st, context.getJSerializer().generateSerialSupport(cls, schema));
    }
}
