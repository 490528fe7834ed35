package com.alvitra.cli.service;

import com.alvitra.ds.stable.rplmethod.RPLMethodsCache;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.enums.RequestDistributionStrategy;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sdo.utils.EIMObject;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.accessor.FabricComponentAccessor;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.service.osf.config.ActiveEvent;
import com.alvitra.service.osf.evh.EventHandler;

import java.util.List;
import java.util.Map;

/**
 * Fabric client service accessor interface.
 * <br/><br/>
 * Service accessor represents a logical reference to a node or cluster service.
 * It provides interfaces required to:<br/>
 * <ul><li>send data synchronously (i.e. wait on reply messages) or asynchronously to a remote service,
 * <li>request further service parameters as established during the accessor creation. 
 * </ul>
 */
public interface ServiceAccessor extends FabricComponentAccessor {
	
	/** Invokes a complex service request (source-controlled reply matching). */
	public ImmutableEventDatagram invokeServiceRequest(
			ImmutableEventDatagram serviceRequest)
				throws FabricComponentAccessorException, FabricEventSourceException, ServiceFrameworkException;
	
	/** Invokes a complex service request (source-controlled reply matching), specifying timeout. */
	public ImmutableEventDatagram invokeServiceRequest(
			ImmutableEventDatagram serviceRequest, long timeout)
				throws FabricComponentAccessorException, FabricEventSourceException, ServiceFrameworkException;
	
	/** Simple service request (source-controlled reply matching). */
	public Object invokeServiceRequest(String methodName, Object parameter)
			throws FabricComponentAccessorException, ServiceFrameworkException;
		
	/** Simple service request (source-controlled reply matching), specifying timeout. */
	public Object invokeServiceRequest(String methodName, Object parameter,
			long timeout)
				throws FabricComponentAccessorException, ServiceFrameworkException;
	
	/** Simple service request (source-controlled reply matching), specifying custom event properties. */
	public Object invokeServiceRequest(String methodName, Object parameter,
			Map<String, Object> properties, long timeout)
				throws FabricComponentAccessorException, ServiceFrameworkException;
	
	/** Simple arbitrary-wrapped service request (source-controlled reply matching). */
	public Object invokeServiceRequest(
			String methodName, EIMObject eimObject, Object parameter
				) throws FabricComponentAccessorException, ServiceFrameworkException;
	
	
	/** 
	 * Simple arbitrary-wrapped service request (source-controlled reply matching),
	 * specifying timeout.
	 */
	public Object invokeServiceRequest(
			String methodName, EIMObject eimObject, Object parameter, long timeout
				) throws FabricComponentAccessorException, ServiceFrameworkException;

	
	/**
	 * Invokes a complex service request (source-controlled reply matching),
	 * using the given request distribution strategy.
	 */
	public ImmutableEventDatagram invokeServiceRequest(
			EventDatagram serviceRequest, RequestDistributionStrategy distributionStrategy)
				throws FabricComponentAccessorException, FabricEventSourceException, ServiceFrameworkException;
	

	/**
	 * Invokes a complex service request (source-controlled reply matching),
	 * using the given request distribution strategy and specifying timeout.
	 */
	public ImmutableEventDatagram invokeServiceRequest(
			EventDatagram serviceRequest,
			RequestDistributionStrategy distributionStrategy, long timeout)
				throws FabricComponentAccessorException, FabricEventSourceException, ServiceFrameworkException;
	
	
	/** Invokes a complex service request asynchronously (no reply expected). */
	public void invokeAsyncServiceRequest(
			ImmutableEventDatagram serviceRequest)
				throws FabricComponentAccessorException, FabricEventSourceException;
	
	
	/** Looks-up an interface to an event-handler. */
	public EventHandler lookupEventHandler(String interfaceName)
		throws FabricComponentAccessorException;
	
	/** Looks-up an interface to an event-handler based on invocation method. */
	public EventHandler lookupEventHandlerByMethod(String methodName)
		throws FabricComponentAccessorException;
	
	
	/** Checks whether the named event-handler is valid for this service. */
	public boolean isEventHandlerValid(String interfaceName)
		throws FabricComponentAccessorException;
	
	
	/** Lists service event-handlers. */
	public List<EventHandler> getEventHandlers()
		throws FabricComponentAccessorException;
	
	
	/** Lists event handlers by their names. */
	public List<String> listEventHandlers()
			throws FabricComponentAccessorException;
	
	
	/** Lists service active events. */
	public List<ActiveEvent> listActiveEvents()
			throws FabricComponentAccessorException;
	
	
	/** Obtains an interface parameter name associated with a published event handler. */
	String getEventHandlerParameterName(String interfaceName)
			throws FabricComponentAccessorException;

	
	/**
	 * Obtains a service parameter descriptor for methods accepted by the remote service.
	 */
	RPLMethodsCache.RPLMethodInfo getEventHandlerRPLMethodInfo(String interfaceName)
			throws FabricComponentAccessorException;
	
}
