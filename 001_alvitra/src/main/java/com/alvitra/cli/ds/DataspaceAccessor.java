/*
 * Declares the client-side session API for a dataspace. It covers transaction control (commit,
 * rollback, auto-commit, read-only, isolation), queries returning RowSet, function calls, and
 * transfer tuning such as fetch, buffer and blob sizes. Collection management comes from
 * DataspaceContext and further members from FabricComponentAccessor. Alongside the methods it
 * publishes string name constants. Every method declared here except getSessionState reports
 * failure by throwing DataspaceComponentException.
 */
package com.alvitra.cli.ds;

import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.accessor.FabricComponentAccessor;
import com.alvitra.sef.dataspace.DataspaceComponentException;
import com.alvitra.slex.file.SLFileSessionContext;

public interface DataspaceAccessor extends FabricComponentAccessor, DataspaceContext
{
	/**
	 * Where a constant names a method declared here or in DataspaceContext, its string is that
	 * method's exact name; for example, IS_READONLY is "isReadOnly" for isReadOnly(). When either
	 * one is renamed, the other must be changed to match.
	 */
	public static final String GET_SESSION_ID = "getSessionId";
	
	public static final String COMMIT = "commit";
	
	public static final String ROLLBACK = "rollback";
	
	public static final String SET_AUTO_COMMIT = "setAutoCommit";
		
	public static final String GET_AUTO_COMMIT = "getAutoCommit";
	
	public static final String SET_READ_ONLY = "setReadOnly";
	
	public static final String SET_TRANSACTION_ISOLATION = "setTransactionIsolation";
	
	public static final String GET_TRANSACTION_ISOLATION = "getTransactionIsolation";
	
	public static final String CREATE_COLLECTION_FACTORY = "createCollectionFactory";
	
	public static final String STORE_COLLECTION_FACTORY = "storeCollectionFactory";
	
	public static final String DROP_COLLECTION_FACTORY = "dropCollectionFactory";
	
	public static final String LOOKUP_COLLECTION_FACTORY = "lookupCollectionFactory";
	
	public static final String LIST_COLLECTIONS = "listCollections";
	
	public static final String LOOKUP_COLLECTION = "lookupCollection";
	
	public static final String DROP_COLLECTION = "dropCollection";
	
	public static final String GET_LAST_ERROR = "getLastError";
	
	public static final String GET_TRIGGER_STATE = "getTriggerState";
	
	public static final String IS_CLOSED = "isClosed";
	
	public static final String IS_READONLY = "isReadOnly";
	
	public static final String LIST_ACTIONABLE_EVENTS = "listActionableEvents";
	
	public static final String LIST_EVENT_TRIGGERS = "listEventTriggers";
	
	public static final String EXISTS_EVENT_TRIGGER = "existsEventTrigger";

	public static final String HAS_EVENT_TRIGGERS = "hasEventTriggers";
	
	public static final String EXISTS_ACTIONABLE_EVENT = "existsActionableEvent";
	
	public static final String GET_TRIGGER_ACTION_TIME = "getTriggerActionTime";
	
	public static final String GET_EVENT_TRIGGER_DEFINITION = "getEventTriggerDefinition";
	
	public static final String GET_EVENT_TRIGGER_DEFINITIONS = "getEventTriggerDefinitions";
	
	public static final String SET_FETCH_SIZE = "setFetchSize";
	
	public static final String GET_FETCH_SIZE = "getFetchSize";
	
	public static final String EXECUTE_QUERY = "executeQuery";
	
	public static final String CALL_FUNCTION = "callFunction";
	
	public static final String INTERRUPT_TRANSACTION = "interruptTransaction";

	public static final String SET_SESSION_CONTEXT = "setSessionContext";
	
	public static final String GET_SESSION_CONTEXT = "getSessionContext";
	
	public static final String SET_TRANSFER_BUFFER_SIZE = "setTransferBufferSize";
	
	public static final String GET_TRANSFER_BUFFER_SIZE = "getTransferBufferSize";
	
	public static final String SET_DOWNLOADABLE_BLOB_SIZE = "setDownloadableBlobSize";
	
	public static final String GET_DOWNLOADABLE_BLOB_SIZE = "getDownloadableBlobSize";
	
	public static final String SET_REQUEST_TIMEOUT = "setRequestTimeout";
			
    public long getSessionId() throws DataspaceComponentException;
    
    /**
     * Unlike the methods around it, this one returns an int state without declaring
     * DataspaceComponentException. It also has no matching name constant above.
     */
    public int getSessionState();
    
    public void commit() throws DataspaceComponentException;
    
    public boolean getAutoCommit() throws DataspaceComponentException;
    
    public int getTransactionIsolation() throws DataspaceComponentException;
    
    public boolean isClosed() throws DataspaceComponentException;
    
    public boolean isReadOnly() throws DataspaceComponentException;

    public void rollback() throws DataspaceComponentException;
    
    public void setAutoCommit(boolean isAutoCommit) throws DataspaceComponentException;
    
    public void setReadOnly(boolean isReadOnly) throws DataspaceComponentException;
    
    public void setTransactionIsolation(int isolation) throws DataspaceComponentException;
    

    /**
     * This is the varargs form. A call such as executeQuery(q, a, b) arrives here with params
     * holding {a, b}. A call with only a query string binds to the single-argument overload below
     * instead, because Java prefers a match that needs no varargs.
     */
    public RowSet executeQuery(String query, Object... params) throws DataspaceComponentException;
    
    public RowSet executeQuery(String query) throws DataspaceComponentException;

    /**
     * The same overload rule as executeQuery applies: callFunction("f") picks the one-argument
     * form, while callFunction("f", x) lands here with params holding {x}.
     */
    public Object callFunction(String functionName, Object... params) throws DataspaceComponentException;
    
    public Object callFunction(String functionName) throws DataspaceComponentException;

    
    public void setFetchSize(int fetchSize) throws DataspaceComponentException;
    
    public int getFetchSize() throws DataspaceComponentException;

    
    public void setSessionContext(SLFileSessionContext sessionContext) throws DataspaceComponentException;
    
    public SLFileSessionContext getSessionContext() throws DataspaceComponentException;
    
    public void setTransferBufferSize(int bufferSize) throws DataspaceComponentException;

    public int getTransferBufferSize() throws DataspaceComponentException;
    
    public void setDownloadableBlobSize(int fileSize) throws DataspaceComponentException;
    
    public int getDownloadableBlobSize() throws DataspaceComponentException;    
}
