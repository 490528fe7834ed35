/*
 * Gives access to a dataspace component by sending most DataspaceAccessor calls to it as named
 * remote calls. Each method puts its arguments in an Object array and passes the method name to
 * invokeAccessorMethod or invokeAccessorMethodWithReturn. Those wrap the call in an
 * SLDataspaceCall, send it as an "e.sys.sl.DataspaceCall" request with the current requestTimeout,
 * and turn a failed response into DataspaceComponentException 2008. Methods whose interface
 * signature declares no DataspaceComponentException convert it through wrapException into an
 * unchecked DataspaceException. invoke, raiseDataspaceWriteMessage, createOpaqueEvent,
 * lookupFabricNode, getSessionState and the parent-session pair do not use that remote-call path.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.cli.ds.CollectionFactory;
import com.alvitra.cli.ds.CollectionType;
import com.alvitra.cli.ds.DataCollection;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.mf.SLDataspaceCall;
import com.alvitra.ds.session.Session;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.OpaqueEvent;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.sef.EventTriggerState;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.dataspace.DataspaceComponentException;
import com.alvitra.sef.evtrigger.EventTriggerDefinition;
import com.alvitra.sef.evtrigger.TriggerActionTime;
import com.alvitra.sef.moderator.ComponentModel;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.moderator.RequestConsumerReference;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.slex.file.SLFileSessionContext;

import java.util.List;

class DataspaceAccessorImpl extends AbstractComponentAccessor 
                            implements DataspaceAccessor,
                            		   DataspaceAccessorForJDBC,
                            		   AccessibleObjectComponent,
                            		   AccessorParentSessionLink
{
	/**
	 * transient keeps the session out of Java serialization. setParentSession writes it and
	 * getParentSession reads it.
	 */
	private transient Session parentSession;
	
	
	DataspaceAccessorImpl( AbstractFabricComponent owner, 
			               String nodeName,
			               String dataspaceType,
			               String dataspaceName,
			               boolean init,
			               SLSessionImpl sysSession,
			               String username )
				       throws FabricComponentAccessorException
    {
		// ComponentModel.DATASPACE is passed only when init is true; otherwise null is passed.
		super( owner, nodeName, dataspaceType, dataspaceName, (init ? ComponentModel.DATASPACE : null), sysSession, username ); 
 	}
	
	
	DataspaceAccessorImpl( AbstractFabricComponent owner,
			               FabricNodeReference node,
			               ComponentReference dsRef,
			               RequestConsumerReference sys, 
	                       SLSessionImpl sysSession )
				       throws FabricComponentAccessorException
    {
		super( owner, node, dsRef, sys, sysSession ); 
 	}


	@Override
	void open() throws FabricComponentAccessorException 
	{
		super.open();
	}


	@Override
	public long getSessionId() throws DataspaceComponentException 
	{
        // Casting Object to long unboxes a Long, so a null result throws NullPointerException and
        // a result of any other type throws ClassCastException. The other primitive getters work
        // the same way.
        return( (long) invokeAccessorMethodWithReturn( "getSessionId", new Object[] { } ) );
	}


	@Override
	public int getSessionState() 
	{
        // Answered locally without a remote call, and it always returns 0.
        return( 0 );
	}


	@Override
	public void commit() throws DataspaceComponentException 
	{
		invokeAccessorMethod( "commit", new Object[] { } );
	}


	@Override
	public void rollback() throws DataspaceComponentException 
	{
		invokeAccessorMethod( "rollback", new Object[] { } );
	}


	@Override
	public void setAutoCommit( boolean autoCommit ) throws DataspaceComponentException 
	{
		// The boolean is autoboxed into the parameter array and the remote side receives it as a
		// Boolean.
		invokeAccessorMethod( "setAutoCommit", new Object[] { autoCommit } );
	}


	@Override
	public boolean getAutoCommit() throws DataspaceComponentException 
	{
        return( (boolean) invokeAccessorMethodWithReturn( "getAutoCommit", new Object[] { } ) );
	}


	@Override
	public int getTransactionIsolation() throws DataspaceComponentException 
	{
        return( (int) invokeAccessorMethodWithReturn( "getTransactionIsolation", new Object[] { } ) );
	}
    

    public SLResponse invoke( SLStatement request )
                                    throws FabricComponentAccessorException
	{
    	// Sends the statement as a language request through the base class, not as a
    	// DataspaceCall.
    	return( super.invokeLanguageRequest( request ) );
	}
    

	@Override
	public boolean isClosed() throws DataspaceComponentException 
	{
        return( (boolean) invokeAccessorMethodWithReturn( "isClosed", new Object[] { } ) );
	}


	@Override
	public boolean isReadOnly() throws DataspaceComponentException 
	{
        return( (boolean) invokeAccessorMethodWithReturn( "isReadOnly", new Object[] { } ) );
	}


	@Override
	public void setReadOnly( boolean readOnly ) throws DataspaceComponentException 
	{
        invokeAccessorMethod( "setReadOnly", new Object[] { readOnly } );
	}


	@Override
	public void setTransactionIsolation( int level ) throws DataspaceComponentException 
	{
        invokeAccessorMethod( "setTransactionIsolation", new Object[] { level } );
	}


	@Override
	public String getLastError( String triggerName )
	{
		// getLastError declares no checked exceptions, so the failure is logged and rethrown as an
		// unchecked DataspaceException. The trigger and actionable-event methods below do the
		// same.
		try 
		{
	        return( (String) invokeAccessorMethodWithReturn( "getLastError", new Object[] { triggerName } ) );
		} 
		catch ( DataspaceComponentException ex ) 
		{
			throw wrapException( ex );
		}
	}


	@Override
	public TriggerActionTime getTriggerActionTime( String triggerName )
	{
		try 
		{
	        return( (TriggerActionTime) invokeAccessorMethodWithReturn( "getTriggerActionTime", new Object[] { triggerName } ) );
		} 
		catch ( DataspaceComponentException ex ) 
		{
			throw wrapException( ex );
		}
	}


	@Override
	public EventTriggerState getTriggerState( String triggerName )
	{
		try 
		{
	        return( (EventTriggerState) invokeAccessorMethodWithReturn( "getTriggerState", new Object[] { triggerName } ) );
		} 
		catch ( DataspaceComponentException ex ) 
		{
			throw wrapException( ex );
		}
	}


	@Override
	public EventTriggerDefinition getEventTriggerDefinition( String triggerName )
									throws ServiceConfigurationException 
	{
		try 
		{
	        // The declared ServiceConfigurationException is not produced here. Remote failures
	        // still arrive as DataspaceException.
	        return( (EventTriggerDefinition) invokeAccessorMethodWithReturn( "getEventTriggerDefinition", new Object[] { triggerName } ) );
		} 
		catch ( DataspaceComponentException ex ) 
		{
			throw wrapException( ex );
		}
	}


	@Override
	public List<EventTriggerDefinition> getEventTriggerDefinitions()
	{
		try 
		{
	        // The cast is unchecked, so the element types of the returned list are not verified
	        // here.
	        return( (List<EventTriggerDefinition>) invokeAccessorMethodWithReturn( "getEventTriggerDefinitions", new Object[] { } ) );
		} 
		catch ( DataspaceComponentException ex ) 
		{
			throw wrapException( ex );
		}
	}


	@Override
	public CollectionFactory createCollectionFactory( CollectionType type )
										throws DataspaceComponentException 
	{
        return( (CollectionFactory) invokeAccessorMethodWithReturn( "createCollectionFactory", new Object[] { type } ) );
	}


	@Override
	public void storeCollectionFactory( String name, CollectionFactory factory )
									throws DataspaceComponentException 
	{
        invokeAccessorMethod( "storeCollectionFactory", new Object[] { name, factory } );
	}


	@Override
	public void dropCollectionFactory( String name )
									throws DataspaceComponentException 
	{
        invokeAccessorMethod( "dropCollectionFactory", new Object[] { name } );
	}


	@Override
	public CollectionFactory lookupCollectionFactory( String name )
									throws DataspaceComponentException 
	{
        return( (CollectionFactory) invokeAccessorMethodWithReturn( "lookupCollectionFactory", new Object[] { name } ) );
	}


	@Override
	public List<String> listCollections() throws DataspaceComponentException 
	{
        return( (List<String>) invokeAccessorMethodWithReturn( "listCollections", new Object[] { } ) );
	}


	@Override
	public DataCollection lookupCollection( String name )
									throws DataspaceComponentException 
	{
        // The result is passed through unchanged. DataConstraintPersistentStore.initTable treats
        // null as a missing table and creates it.
        return( (DataCollection) invokeAccessorMethodWithReturn( "lookupCollection", new Object[] { name } ) );
	}


	@Override
	public void dropCollection( String name )
									throws DataspaceComponentException 
	{
        // DataConstraintPersistentStore calls this to drop the deprecated range tables after
        // migrating them.
        invokeAccessorMethod( "dropCollection", new Object[] { name } );
	}


	@Override
	public List<String> listEventTriggers()
	{
		try 
		{
	        return( (List<String>) invokeAccessorMethodWithReturn( "listEventTriggers", new Object[] { } ) );
		} 
		catch ( DataspaceComponentException ex ) 
		{
			throw wrapException( ex );
		}
	}


	@Override
	public boolean existsEventTrigger( String trigger )
	{
		try 
		{
	        return( (boolean) invokeAccessorMethodWithReturn( "existsEventTrigger", new Object[] { trigger } ) );
		} 
		catch ( DataspaceComponentException ex ) 
		{
			throw wrapException( ex );
		}
	}


	@Override
	public boolean hasEventTriggers()
	{
		try 
		{
	        return( (boolean) invokeAccessorMethodWithReturn( "hasEventTriggers", new Object[] { } ) );
		} 
		catch ( DataspaceComponentException ex ) 
		{
			throw wrapException( ex );
		}
	}


	@Override
	public boolean existsActionableEvent( String eventId )
	{
		try 
		{
	        return( (boolean) invokeAccessorMethodWithReturn( "existsActionableEvent", new Object[] { eventId } ) );
		} 
		catch ( DataspaceComponentException ex ) 
		{
			throw wrapException( ex );
		}
	}


	@Override
	public List<String> listActionableEvents()
	{
		try 
		{
	        return( (List<String>) invokeAccessorMethodWithReturn( "listActionableEvents", new Object[] { } ) );
		} 
		catch ( DataspaceComponentException ex ) 
		{
			throw wrapException( ex );
		}
	}


    /**
     * Returns the exception instead of throwing it, so callers write "throw wrapException(ex)" and
     * the compiler sees that the method ends there. The message is built from
     * formatExceptionWithUnrepeatedCauses.
     */
    private DataspaceException wrapException( DataspaceComponentException dce )
    {
    	logException( dce );
        return( new DataspaceException( 
        		InternalUtils.formatExceptionWithUnrepeatedCauses( dce ) ) );
    }


	@Override
	public RowSet executeQuery( String query, Object... params )
									throws DataspaceComponentException 
	{
        // The varargs array travels as one element, so executeQuery("q", 1, 2) sends { "q", {1, 2}
        // }.
        return( (RowSet) invokeAccessorMethodWithReturn( "executeQuery", new Object[] { query, params } ) );
	}
    

	@Override
	public RowSet executeQuery( String query )
									throws DataspaceComponentException 
	{
        // The cast makes null the varargs array itself, not a one-element array holding null, so
        // the remote side receives { query, null }.
        return( executeQuery( query, (Object[]) null ) );
	}
    

	@Override
	public Object callFunction( String functionName, Object... args )
									throws DataspaceComponentException 
	{
        // Like executeQuery, the argument array is nested as the second element of the call
        // parameters.
        return( invokeAccessorMethodWithReturn( "callFunction", new Object[] { functionName, args } ) );
	}
    

	@Override
	public Object callFunction( String functionName )
									throws DataspaceComponentException 
	{
        // Sends { functionName, null }, because the cast passes a null array rather than wrapping
        // null.
        return( callFunction( functionName, (Object[]) null ) );
	}


    @Override
    public void setFetchSize( int fetchSize ) throws DataspaceComponentException
    {
        invokeAccessorMethod( "setFetchSize", new Object[] { fetchSize } );
    }
    
    
    @Override
    public int getFetchSize() throws DataspaceComponentException
    {
        return( (int) invokeAccessorMethodWithReturn( "getFetchSize", new Object[] { } ) );
    }


    @Override
    public void setRequestTimeout( long requestTimeout )
    {
        // The local timeout is updated before the remote call. If the remote call fails, it is
        // only logged, so the caller does not learn that the two timeouts may now differ.
        super.setRequestTimeout( requestTimeout );
        try
        {
            invokeAccessorMethod( "setRequestTimeout", new Object[] { requestTimeout } );
        }
        catch ( DataspaceComponentException dce )
        {
            logException( dce, "Unable to set request timeout on underlying dataspace accessor session." );
        }
    }


    @Override
    public void setSessionContext( SLFileSessionContext sessionContext )
                                        throws DataspaceComponentException
    {
        invokeAccessorMethod( "setSessionContext", new Object[] { sessionContext } );
    }


    @Override
    public SLFileSessionContext getSessionContext() throws DataspaceComponentException
    {
        return( (SLFileSessionContext) invokeAccessorMethodWithReturn( "getSessionContext", new Object[] {} ) );
    }


    @Override
    public void setTransferBufferSize( int transferBufferSize )
                                        throws DataspaceComponentException
    {
        invokeAccessorMethod( "setTransferBufferSize", new Object[] { transferBufferSize } );
    }


    @Override
    public int getTransferBufferSize() throws DataspaceComponentException
    {
        return( (int) invokeAccessorMethodWithReturn( "getTransferBufferSize", new Object[] { } ) );
    }


    @Override
    public void setDownloadableBlobSize( int blobTransferSize )
                                        throws DataspaceComponentException
    {
        invokeAccessorMethod( "setDownloadableBlobSize", new Object[] { blobTransferSize } );
    }


    @Override
    public int getDownloadableBlobSize() throws DataspaceComponentException
    {
        return( (int) invokeAccessorMethodWithReturn( "getDownloadableBlobSize", new Object[] { } ) );
    }


    /**
	 * Invokes a Dataspace accessor method in synchronous mode.
	 * 
	 * @throws DataspaceComponentException
	 */
    protected void invokeAccessorMethod( String methodName, Object[] parameters )
                                    throws DataspaceComponentException 
    {
        // Every call here uses request id 0. The current requestTimeout is both stored in the
        // request and used as the wait limit passed to invokeRequest.
        long requestId = 0;

        SLDataspaceCall request = new SLDataspaceCall( requestId, methodName, parameters,
                                                       requestTimeout );
        try 
        {
            SLResponse res = invokeRequest( 
                                        "e.sys.sl.DataspaceCall", request, requestTimeout );
            // When the response is not OK, its exception object is preferred and its text is used
            // only when there is no exception. Both cases, and a transport-level
            // FabricComponentAccessorException, become code 2008.
            if( !res.isOK() ) 
            {
                if( res.getException() != null ) 
                {
                    throw new DataspaceComponentException( 2008,
                                                           res.getException() );
                } 
                else 
                {
                    throw new DataspaceComponentException( 2008,
                                                           res.getText() );
                }
            }
        } 
        catch ( FabricComponentAccessorException fcae ) 
        {
            throw new DataspaceComponentException( 2008, fcae );
        }

    }


    /**
	 * Invokes a Dataspace accessor method in synchronous mode and returns the result.
	 * 
	 * @throws DataspaceComponentException
	 */
    @SuppressWarnings( "unchecked" )
    protected Object invokeAccessorMethodWithReturn( String methodName, Object[] parameters )
                                    throws DataspaceComponentException 
    {
        // Works like invokeAccessorMethod but returns the response object, which callers cast to
        // the type they expect.
        long requestId = 0;

        SLDataspaceCall request = new SLDataspaceCall( requestId, methodName, parameters,
                                                       requestTimeout );
        try 
        {
            SLResponse res = invokeRequest( 
                                        "e.sys.sl.DataspaceCall", request, requestTimeout );
            if( !res.isOK() ) 
            {
                if( res.getException() != null ) 
                {
                    throw new DataspaceComponentException( 2008,
                                                           res.getException() );
                } 
                else 
                {
                    throw new DataspaceComponentException( 2008,
                                                           res.getText() );
                }
            }
            // The object is returned without checks, so a wrong type only fails at the caller's
            // cast.
            return( res.getObject() );
            
        } 
        catch ( FabricComponentAccessorException fcae ) 
        {
            throw new DataspaceComponentException( 2008, fcae );
        }

    }
	
	
	@Override
	public ImmutableEventDatagram raiseDataspaceWriteMessage(OpaqueEvent event, long requestTimeout) throws Exception {
		// Uses the timeout given by the caller, not the requestTimeout field.
		return super.raiseSystemRequest(event, requestTimeout);
	}
	
	
	@Override
	public OpaqueEvent createOpaqueEvent(String eventClassName, Object eventData) throws Exception {
		// Calls a static SDOUtils helper and does not use any state of this accessor.
		return SDOUtils.createOpaqueEvent(eventClassName, eventData);
	}
	
	
	@Override
	public FabricNodeReference lookupFabricNode(String node) {
		// The lookup goes through the owning component's moderator.
		return owningComponent.moderator.lookupFabricNode(node);
	}
	
	
	@Override
	public void setParentSession(Session session) {
		parentSession = session;
	}
	
	
	@Override
	public Session getParentSession() {
		return parentSession;
	}
}
