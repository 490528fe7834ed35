package com.alvitra.sef.dispatcher;
import com.alvitra.lib.utils.TimeWindow;
import com.alvitra.repository.RepositoryException;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.obj.ObjectConfigurationException;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.coherence.ReplicationRules;
import com.alvitra.sef.discovery.DirectoryTable;
import com.alvitra.sef.discovery.RuntimeDiscoveryModule;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.exchange.FabricExchange;
import com.alvitra.sef.exchange.OutOfMemoryErrorHandler;
import com.alvitra.sef.group.FabricGroup;
import com.alvitra.sef.moderator.ComponentModel;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.ModeratorAdvisoryType;
import com.alvitra.sef.network.LinkAddress;
import com.alvitra.sef.security.SecurityAdvisory;
import com.alvitra.sef.security.SecurityContext;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.sef.security.User;
import com.alvitra.sef.utils.RepositoryUtils;
import com.alvitra.tools.mnode.ManagementNode;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class RuntimeExchange extends AbstractExchange implements FabricExchange, RuntimeExchangeEventPublisher, OutOfMemoryErrorHandler
{
	boolean anonymousRegistration = true;
	Long globalCounter = 0L;
	transient boolean webAppTokenAuthentication = true;
	transient RuntimeContext context;
	transient AbstractTLPAcceptorFactory acceptorFactory;
	transient DataspaceGranteeManager granteeManager;
	transient SysplexSynchronizer sysplexSynchronizer;
	transient RoutingTable routingTable;
	transient ClientNetworkEventDispatcher clientDispatcher;
	private static final Method ON_START_ACCEPTOR_METHOD;
	private static final Method ON_STOP_ACCEPTOR_METHOD;
	private static final Method UPDATE_SECURITY_METHOD2;
	private static final Method UPDATE_SECURITY_METHOD3;
	
	/**
	 * Applies a security change by calling the named method on the proxy through reflection, with
	 * the argument types given explicitly. Every failure comes out as a SecurityManagerException.
	 */
	Object
	updateSecurity(RuntimeSecurityManagerProxy securityManager, String methodName, String securityEventId, Class[] paramTypes, Object ... parameters) throws SecurityManagerException
	{
	    try
			{
			// A call made on behalf of a logged-in user goes through the sysplex synchronizer,
			// which can route it to doUpdateSecurity and so reach the other nodes; a call with no
			// current user runs only on this node and is not broadcast.
			if(securityManager.currentUser != null)
				return sysplexSynchronizer.invoke(UPDATE_SECURITY_METHOD2, securityManager, methodName, securityEventId, paramTypes, parameters);
			else
				return doUpdateSecurityCore(securityManager, methodName, paramTypes, parameters);
			}
	    catch(Throwable exc)
			{
			throw processSecurityException(exc);
			}
	}

	/**
	 * Applies the change locally first and only then broadcasts event 119 with acknowledgement; if
	 * the local call throws, nothing is sent to the other nodes.
	 */
	private Object
	doUpdateSecurity(RuntimeSecurityManagerProxy securityManager, String methodName, String securityEventId, Class[] paramTypes, Object ... parameters) throws Exception
	{
		Object result =  doUpdateSecurityCore(securityManager, methodName, paramTypes, parameters);
		broadcastWithAckToNodes(119, new OperationData(securityEventId, paramTypes, parameters));
		return(result);
	}

	private Object doUpdateSecurityCore(RuntimeSecurityManagerProxy securityManager, String methodName, Object[] parameters) throws Exception
	{
		return(doUpdateSecurityCore(securityManager, methodName, getParameterTypes(parameters), parameters));
	}
	
	private Object doUpdateSecurityCore(RuntimeSecurityManagerProxy securityManager, String methodName, Class[] paramTypes, Object[] parameters) throws Exception
	{
		Method method = RuntimeSecurityManagerProxy.class.getDeclaredMethod(methodName, paramTypes);

		return(method.invoke(securityManager, parameters));
	}

	/**
	 * Overload that takes its arguments in a separate array and finds the argument types from
	 * their runtime classes, so a declared parameter type that differs from the runtime class will
	 * not be matched.
	 */
	Object
	updateSecurity(RuntimeSecurityManagerProxy securityManager, String methodName, Object context[], String securityEventId, Object ... parameters) throws SecurityManagerException
	{
	    try
			{
			// Same split as the other overload: a current user sends the change through the
			// synchronizer and on to the other nodes, otherwise it is applied on this node only.
			if(securityManager.currentUser != null)
				return sysplexSynchronizer.invoke(UPDATE_SECURITY_METHOD3, securityManager, methodName, context, securityEventId, parameters);
				else
			    return doUpdateSecurityCore(securityManager, methodName, context);
			}
	    catch(Throwable exc)
			{
			throw processSecurityException(exc);
			}
	}

	private Object
	doUpdateSecurity(RuntimeSecurityManagerProxy securityManager, String methodName, Object context[], String securityEventId, Object ... parameters) throws Exception
	{
		Object result =  doUpdateSecurityCore(securityManager, methodName, context);

		// an empty second parameter is filled with the local result before it goes to the other nodes
		if(parameters.length > 1 && parameters[1] == null)
			{ parameters[1] = result; }
		broadcastWithAckToNodes(119, new OperationData(securityEventId, parameters));
		return(result);
	}
	
	/**
	 * Unwraps reflection failures so that a SecurityManagerException thrown inside the proxy
	 * reaches the caller unchanged. Any other cause is wrapped under code 6011.
	 */
	private SecurityManagerException
	processSecurityException(Throwable exc)
	{
		if(exc instanceof InvocationTargetException)
			{ exc = ((InvocationTargetException)exc).getTargetException(); }

		if(exc instanceof SecurityManagerException)
			{ return((SecurityManagerException)exc); }
		
		return(new SecurityManagerException(6011, "Unexpected exception", exc));
	}
	
	private class SecurityUpdateEventListener extends InternalEventListenerWithAck<AbstractExchange.OperationData, ExchangeConnection>
		{
		void onEvent(FabricAddress source, AbstractExchange.OperationData event, ExchangeConnection connection) throws Exception
			{
            invokeSecurityOperation(event, connection, true);
   			}
		}
	
	private class IsSecurityEnabledRequestListener extends InternalRequestListener<Void, ExchangeConnection>
	    {
	    AbstractExchange.InternalEvent onRequest(FabricAddress source, Void event, ExchangeConnection connection) throws Exception
	    	{
		    return(createInternalEvent(context.isSecurityEnabled()));
	    	}
	    }
	
	private class SecurityManagerOperationRequestListener extends InternalRequestListener<AbstractExchange.OperationData, ExchangeConnection>
	    {
		AbstractExchange.InternalEvent
		onRequest(FabricAddress source, AbstractExchange.OperationData request, ExchangeConnection connection) throws Exception
            {
			return(createInternalEvent(invokeSecurityOperation(request, connection, false)));
	        }
	    }

    /**
     * Replays a security operation received from another node. For a request (32) a
     * SecurityManagerException is returned as the reply value so the caller gets it back. For an
     * event (119), and for every other failure, an ExchangeException is thrown.
     */
    Object invokeSecurityOperation(AbstractExchange.OperationData operationData, ExchangeConnection connection, boolean isInternalEvent) throws ExchangeException
        {
        try
			{
			Method method = RuntimeSecurityManagerProxy.class.getDeclaredMethod(operationData.methodName, getParameterTypes(operationData));

			return(method.invoke(connection.securityManager, operationData.parameters));
			}
		catch(InvocationTargetException exc)
			{
			if(exc.getCause() instanceof SecurityManagerException && !isInternalEvent)
				return(exc.getCause());
			else
			    {
				throw new ExchangeException(
				    "Processing of internal "+
				    (isInternalEvent ? "event ["+ INTERNAL_EVENT_NAMES.get(Integer.valueOf(119)) : "request ["+INTERNAL_EVENT_NAMES.get(Integer.valueOf(32)))+
				    "] failed.",
				    exc.getCause());
			    }
			}
        catch(Exception exc)
            {
			throw new ExchangeException(
                "Processing of internal "+
			    (isInternalEvent ? "event ["+ INTERNAL_EVENT_NAMES.get(Integer.valueOf(119)) : "request ["+INTERNAL_EVENT_NAMES.get(Integer.valueOf(32)))+
                "] failed.",
                exc);
            }
        }
	
	/**
	 * The Dataspace grantees are updated synchronously and their failure is only logged, so
	 * advisory delivery still happens afterwards on a system pool thread.
	 */
	void onSecurityUpdate(final SecurityAdvisory advisory)
	{
	    try
	    	{ granteeManager.onSecurityUpdate(advisory); }
		catch(Throwable thr)
		    { logException(thr, true, "Update security operation '"+advisory.getType()+"("+advisory.getEntity()+")' in Dataspace failed."); }

		executeInSystemThreadPool(() -> doOnSecurityUpdate(advisory));
	}
	
	private void doOnSecurityUpdate(SecurityAdvisory advisory)
	{
		// Advisories that arrive before the exchange has started are dropped, not queued.
		if(isStarted)
    	    {
			// Coalescing is done before raising, so local listeners and clients receive the
			// advisory after this step.
			coalesce(advisory);
			
        	try
        		{
                dispatcher.raiseEvent(advisory);
    			clientDispatcher.raiseEvent(advisory, (FabricAddress)null, null);
        		}
        	catch(Exception exc)
        		{ logException(exc, true, "Raising of system advisory 'advisory.Security' failed."); }
    	    }
	}
	
    private class AnonymousRegistrationRequestListener extends InternalRequestListener<AbstractExchange.AnonymousRegistrationRequestData, ExchangeConnection>
        {
		RuntimeSecurityManagerProxy securityManager = new RuntimeSecurityManagerProxy(context.securityManagerImpl);

        AbstractExchange.InternalEvent
        onRequest(FabricAddress source, AbstractExchange.AnonymousRegistrationRequestData registrationData, ExchangeConnection connection) throws Exception
            {
						Object ret;

						try
							{
							// Acceptor that has anonymous registration turned off gets error 6083
							// back as the reply value instead of a thrown exception.
							if(!acceptorFactory.lookupAcceptor(connection.getAcceptorName()).anonymousRegistration())
									ret = new SecurityManagerException(6083, "Anonymous Registration is Currently Unavailable.");
							else
									ret = securityManager.createUser(registrationData.userName, registrationData.password, registrationData.description, registrationData.vcard);
							}
						catch(SecurityManagerException exc)
							{ ret = exc; }
      					// Success and failure both travel back as the reply payload; the requester
      					// has to check the type.
      					return(createInternalEvent(ret));
            }
        }
	
	/**
	 * True only if at least one node acknowledges with Boolean true. A null or empty
	 * acknowledgement map gives false.
	 */
	boolean isOwnerActive(String notification)
	    {
	    Map<FabricAddress, Object> acks = broadcastWithAckToNodes(132, notification);

	    return(acks != null && acks.values().stream().anyMatch(ack -> (ack instanceof Boolean) && ((Boolean)ack).booleanValue()));
	    }
	
	private class IsOwnerActiveEventListener extends InternalEventListenerWithAck<String, ExchangeConnection>
		    {
		    Object onEventWithAck(FabricAddress source, String owner, ExchangeConnection connection) throws Exception
		    	{
		    	return(context.securityManagerImpl.hasSecurityContext(owner));
		    	}
		    }
	
	/**
	 * Collects component references from every node that answers with a list. Nodes with no
	 * security context for the owner answer null and add nothing, so an empty list means no node
	 * reported components.
	 */
	List<ComponentReference> getOwnerComponents(String notification)
	    {
	    List<ComponentReference> refs = new ArrayList<>();
	    Map<FabricAddress, Object> acks = broadcastWithAckToNodes(133, notification);
	    
	    if(acks != null)
		    {
	        for(Object ack : acks.values())
	            {
				if(ack instanceof List)
	        	    { refs.addAll((List<ComponentReference>)ack); }
	            }
		    }
	    
	    return(refs);
	    }

	private class GetOwnerComponentsEventListener extends InternalEventListenerWithAck<String, ExchangeConnection>
		    {
		    Object onEventWithAck(FabricAddress source, String owner, ExchangeConnection connection) throws Exception
		    	{
		    	SecurityContext ctx = context.securityManagerImpl.getSecurityContext(owner);
		    	
		    	return(ctx != null ? ctx.listBoundComponents() : null);
		    	}
		    }
	
	private User doAuthenticate(String userName, String password, NetworkConnectionImpl connection) throws SecurityManagerException
	{
		User user;
		
		try
			{
			// With no user name, authentication is attempted from the password alone and the
			// connection security key is not used.
			user = userName != null ?
				context.securityManagerImpl.authenticate(userName, password, connection.getSecurityKey()) :
				context.securityManagerImpl.authenticate(password);
			}
		catch(SecurityManagerException exc)
			{
			// The failed attempt is recorded before the exception is rethrown, so the caller still
			// sees the original error.
			setLastFailedAttemptTimestamp(ComponentModel.REMOTE_CLIENT, null, userName, exc);
			throw exc;
			}

		return user;
	}
	
	/**
	 * Repository and interrupt failures are returned as the reply value for the remote caller. Any
	 * other cause becomes a FabricException under request 34.
	 */
	Object invokeRepositoryOperation(AbstractExchange.OperationData operationData, ExchangeConnection connection) throws FabricException
	    {
        try
			{
			Method method = RuntimeRepositoryAccessorImpl.class.getDeclaredMethod(operationData.methodName, getParameterTypes(operationData));

			return(method.invoke(connection.repositoryAccessor, operationData.parameters));
			}
		catch(InvocationTargetException exc)
			{
			if(exc.getCause() instanceof RepositoryException)
				return(exc.getCause());
			else if(exc.getCause() instanceof InterruptedException)
				return(exc.getCause());
			else
			    {
				throw new FabricException(
                    "Processing of internal request ["+INTERNAL_EVENT_NAMES.get(Integer.valueOf(34))+
                    "] failed.",
                    exc.getCause());
			    }
			}
        catch(Exception exc)
            {
			throw new FabricException("Processing of internal request ["+INTERNAL_EVENT_NAMES.get(Integer.valueOf(34))+"] failed.", exc);
            }
        }
	
	private class RepositoryAccessorRequestListener extends InternalRequestListener<AbstractExchange.OperationData, ExchangeConnection>
	    {
		AbstractExchange.InternalEvent onRequest(FabricAddress source, AbstractExchange.OperationData request, ExchangeConnection connection) throws FabricException
        	{
			return(createInternalEvent(invokeRepositoryOperation(request, connection)));
        	}
	    }
	
	private class GetManagementNodeObjectRequestListener extends InternalRequestListener<Void, ExchangeConnection>
	    {
		AbstractExchange.InternalEvent onRequest(FabricAddress source, Void request, ExchangeConnection connection) throws Exception
	    	{
	        ManagementNode obj;
	        
	        try
	            { obj = (ManagementNode)RepositoryUtils.lookupObject("sys/mf", "ManagementNode"); }
	        catch(ObjectConfigurationException exc)
	            { throw new ExchangeException("Obtaining ManagementNode object from Repository failed.", exc); }
	
	        return(createInternalEvent(obj));
	    	}
	    }

	/**
	 * Runs through the synchronizer, and failures there are not propagated to the caller of
	 * acceptor start.
	 */
	void onStartAcceptor(LinkAddress startedLink, boolean isTLPAcceptor)
	    {
	    sysplexSynchronizer.invokeWithoutException(ON_START_ACCEPTOR_METHOD, startedLink, Boolean.valueOf(isTLPAcceptor));
	    }

	private void doOnStartAcceptor(LinkAddress startedLink, boolean isTLPAcceptor)
	    {
		// The local node is updated before discovery and notification, so listeners already see
		// the new acceptor.
		node.addAcceptor(startedLink);
		// Only TLP acceptors are registered with discovery, and only when the discovery module is
		// the runtime implementation.
		if(isTLPAcceptor && context.discoveryModule instanceof RuntimeDiscoveryModule)
		    { ((RuntimeDiscoveryModule)context.discoveryModule).addAcceptor(startedLink); }
		// True here distributes the change to other nodes. Remote listeners pass false so the
		// event is not forwarded again.
		notifyOnStartAcceptor(new ChangeAcceptorData(node.getFabricAddress(), startedLink), node.getName(), true);
	    }

	private class RuntimeStartAcceptorEventListener extends InternalEventListenerWithAck<AbstractExchange.ChangeAcceptorData, AbstractExchange.AbstractExchangeConnection>
		    {
		    void onEvent(FabricAddress source, AbstractExchange.ChangeAcceptorData startAcceptorData, AbstractExchange.AbstractExchangeConnection connection) throws Exception
		    	{
				FabricNode node = getFabricNode(startAcceptorData.nodeAddress);
				
				// An address for a node not known here is ignored.
				if(node != null)
				    {
					node.addAcceptor(startAcceptorData.linkAddress);
		            notifyOnStartAcceptor(startAcceptorData, node.getName(), false);
				    }
		    	}
		    }

	private void notifyOnStartAcceptor(AbstractExchange.ChangeAcceptorData startAcceptorData, String name, boolean distributeEvent)
	{
		notifyOnAcceptorChange(35, startAcceptorData, ModeratorAdvisoryType.ACCESS_POINT_ADDED, name, distributeEvent);
	}

	void onStopAcceptor(LinkAddress stoppedLink, boolean isTLPAcceptor)
	    {
		sysplexSynchronizer.invokeWithoutException(ON_STOP_ACCEPTOR_METHOD, stoppedLink, Boolean.valueOf(isTLPAcceptor));
	    }

	/**
	 * Mirrors doOnStartAcceptor in the same order, removing the acceptor instead of adding it.
	 */
	private void doOnStopAcceptor(LinkAddress stoppedLink, boolean isTLPAcceptor)
	    {
		node.removeAcceptor(stoppedLink);
        if(isTLPAcceptor && context.discoveryModule instanceof RuntimeDiscoveryModule)
            { ((RuntimeDiscoveryModule)context.discoveryModule).removeAcceptor(stoppedLink); }
		notifyOnStopAcceptor(new ChangeAcceptorData(node.getFabricAddress(), stoppedLink), node.getName(), true);
	    }

	private class RuntimeStopAcceptorEventListener extends InternalEventListenerWithAck<AbstractExchange.ChangeAcceptorData, AbstractExchange.AbstractExchangeConnection>
		    {
		    void onEvent(FabricAddress source, AbstractExchange.ChangeAcceptorData stopAcceptorData, AbstractExchange.AbstractExchangeConnection connection) throws Exception
		    	{
                FabricNode node = getFabricNode(stopAcceptorData.nodeAddress);

                if(node != null)
                    {
                    node.removeAcceptor(stopAcceptorData.linkAddress);
                    notifyOnStopAcceptor(stopAcceptorData, node.getName(), false);
                    }
		    	}
		    }

    private void notifyOnStopAcceptor(AbstractExchange.ChangeAcceptorData stopAcceptorData, String name, boolean distributeEvent)
        {
        notifyOnAcceptorChange(36, stopAcceptorData, ModeratorAdvisoryType.ACCESS_POINT_REMOVED, name, distributeEvent);
        }

	/**
	 * The link address string is passed as the advisory subject.
	 */
	private void notifyOnAcceptorChange(int type, ChangeAcceptorData data, ModeratorAdvisoryType event, String name, boolean distributeEvent)
	{
		notifyOnUpdate(type, data, null, distributeEvent, event, name, data.linkAddress.toString());
	}

	/**
	 * Snapshot of the fabric state shared during level 1 synchronisation. The exclusion list is
	 * not set by the constructor and stays null unless coherence is enabled.
	 */
	static private class AbstractSyncData extends CloneableDataObject
	    {
	    List<FabricNode> fabricNodes;
	    List<FabricGroup> fabricGroups;
	    List<RoutingTable.Link> routingLinks;
	    SysGlobals sysGlobals;
	    DirectoryTable directoryTable;
		Map<String, TimeWindow> timeWindows;
		Map<String, DomainConstraintReferenceImpl> domains;
		Map<String, RangeConstraintReferenceImpl> ranges;
		long globalCounter;
		ReplicationRules.ExclusionList exclusionList;
	    
	    AbstractSyncData(List<FabricNode> fabricNodes, List<FabricGroup> fabricGroups, List<RoutingTable.Link> routingLinks, SysGlobals sysGlobals, DirectoryTable directoryTable, Map<String, TimeWindow> timeWindows, Map<String, DomainConstraintReferenceImpl> domains, Map<String, RangeConstraintReferenceImpl> ranges, long counter)
	        {
    	    this.fabricNodes = fabricNodes;
    	    this.fabricGroups = fabricGroups;
    	    this.routingLinks = routingLinks;
    	    this.sysGlobals = sysGlobals;
    	    this.directoryTable = directoryTable;
			this.timeWindows = timeWindows;
			this.domains = domains;
			this.ranges = ranges;
			globalCounter = counter;
	        }
	    }
	
	private static class SyncLevel1Data extends AbstractSyncData
		{
		int latency;
		VersionData version;
		String domain;
		List<String> clusters;
		String discoveryModuleClass;
		boolean coherenceEnabled;
		String timezone;
		
		String authenticationModuleClass, userName, digest;
		boolean presence;
		private boolean anonymousRegistration;
		private boolean webAppTokenAuthentication;
		
        SyncLevel1Data(List<FabricNode> fabricNodes, List<FabricGroup> fabricGroups, List<RoutingTable.Link> routingLinks, SysGlobals sysGlobals, DirectoryTable directoryTable, Map<String, TimeWindow> timeWindows, Map<String, DomainConstraintReferenceImpl> domains, Map<String, RangeConstraintReferenceImpl> ranges, long counter)
		    { super(fabricNodes, fabricGroups, routingLinks, sysGlobals, directoryTable, timeWindows, domains, ranges, counter); }
		}
	    
	/**
	 * Security fields stay at their defaults (null or false) when security is disabled, and the
	 * receiver has to allow for that.
	 */
	private SyncLevel1Data createSyncLevel1Data(ExchangeConnection connection, List<FabricNode> fabricNodes, List<FabricGroup> fabricGroups) throws Exception
		{
    	SyncLevel1Data syncData = new SyncLevel1Data(fabricNodes, fabricGroups, routingTable.getLinks(), getSysGlobals(), getDirectoryTable(), getTimeWindows(), globalDomainConstraints, globalRangeConstraints, globalCounter);
    	
        syncData.latency = connection.latency;
        syncData.version = VersionData.fromRuntimeVersion();
        syncData.domain = context.domain;
        syncData.clusters = listClusters();
        syncData.discoveryModuleClass = context.discoveryModule.getClass().getName();
        syncData.timezone = getTimezone();
        syncData.coherenceEnabled = context.isCoherenceAgentBound();
        if(syncData.coherenceEnabled)
            { syncData.exclusionList = getExclusionList(); }
		if(context.isSecurityEnabled())
			{
			syncData.authenticationModuleClass = context.securityManagerImpl.getAuthenticationModule().getClass().getName();
            syncData.userName = context.getUserName();
            // The digest is made with this connection's security key, so it is only valid for the
            // peer on that connection.
            syncData.digest = context.securityManagerImpl.createRuntimeUserDigest(connection.networkConnection.getSecurityKey());
			syncData.presence = context.isPresenceEnabled();
        	syncData.anonymousRegistration = anonymousRegistration;
            syncData.webAppTokenAuthentication = webAppTokenAuthentication;
			}

    		return(syncData);
		}

}
