package com.alvitra.cli.http;

import static com.alvitra.cli.http.HTTPFabricConnection.processServerAnswer;

import com.alvitra.cli.service.ServiceAccessor;
import com.alvitra.ds.stable.rplmethod.RPLMethodsCache;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.enums.RequestDistributionStrategy;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.utils.EIMObject;
import com.alvitra.sef.EventTriggerCompileException;
import com.alvitra.sef.EventTriggerState;
import com.alvitra.sef.IllegalTriggerStateException;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.accessor.FabricComponentAccessorStateListener;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.evtrigger.EventTriggerDefinition;
import com.alvitra.sef.evtrigger.TriggerActionTime;
import com.alvitra.sef.moderator.AccessorSessionReference;
import com.alvitra.sef.moderator.ComponentModel;
import com.alvitra.sef.network.http.server.fabric.HTTPFabricConnectionRemoteCall;
import com.alvitra.sef.network.http.server.fabric.RemoteMethodCall;
import com.alvitra.service.osf.config.ActiveEvent;
import com.alvitra.service.osf.config.EventTriggerData;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.service.osf.evh.EventHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Service accessor implementation that communicates through fabric http api with fabric SDE server.
 */
class HTTPServiceAccessor implements ServiceAccessor {
	/** connection to the server */
	private HTTPFabricConnection connection;

	/**
	 * Target of the remote accessor; these three values are read only in open, where they become
	 * the first three arguments of createServiceAccessor.
	 */
	private String nodeName;
	private String serviceType;
	private String serviceName;

	/**
	 * Null means setAutoSwitching has not yet completed on this instance. Once it holds a value,
	 * open queues that value to be applied again.
	 */
	private Boolean autoSwitching = null;
	/**
	 * -2L is the "never set" marker that open checks before queuing a reapply. This field also
	 * feeds every calculateHttpTimeout and calculateSlangTimeout call below, including calls made
	 * before any timeout was set.
	 */
	private long requestTimeout = -2L;
	
	/**
	 * Built once in the constructor as a one-element array holding uniqueAccessorName. It is
	 * reused as the argument of the leading getServiceAccessor step of every remote call.
	 */
	private Object[] getServiceAccessorArgs;

	/**
	 * Key under which both the server-side accessor and the entry in connection.serviceAccessors
	 * are stored. For example, the first instance in a process is named "fabricconnection_1" and
	 * the second "fabricconnection_2".
	 */
	private String uniqueAccessorName;
	
	/**
	 * Per-accessor HTTP client passed to every invokeRemoteCall. open replaces it and close sets
	 * it back to null, so calls made after close use a null wrapper.
	 */
	private HTTPFabricConnection.HTTPClientWrapper wrapper = null;
	
	/**
	 * Shared by all instances; incrementAndGet makes the suffixes unique across threads and makes
	 * the first suffix 1.
	 */
	private static AtomicLong accessorId = new AtomicLong(0);
	
	/**
	 * Fields must be assigned before open runs, because open reads the names, the connection and
	 * uniqueAccessorName.
	 */
	HTTPServiceAccessor(String nodeName, String serviceType, String serviceName, HTTPFabricConnection connection){
		this.nodeName = nodeName;
		this.serviceType = serviceType;
		this.serviceName = serviceName;
		this.connection = connection;
		// The name comes from the static counter rather than from the node or service names, so
		// two accessors to the same service still get distinct server-side accessors.
		this.uniqueAccessorName = "fabricconnection_" + accessorId.incrementAndGet();
		this.getServiceAccessorArgs = new Object[1];
		this.getServiceAccessorArgs[0] = this.uniqueAccessorName;

		// Called last so that a failure while creating the remote accessor surfaces from the
		// constructor. At this point autoSwitching is null and requestTimeout is -2L, so no reopen
		// actions are queued on this first call.
		open();
	}

	/**
	 * Can be called again on an existing instance. It then discards the old client, asks the
	 * server to create the accessor again under the same unique name, and re-registers the
	 * instance.
	 */
	protected void open() {
		// Closes the previous client quietly so that re-opening does not leave it open and does
		// not fail on an error from the old client.
		if(wrapper!=null){
			wrapper.closeQuiet();
		}
		// A fresh wrapper is created before the remote create call; only invoke uses it, not the
		// connection.invoke call below.
		wrapper = connection.createHttpClientWrapper();
		{
			Object[] args = new Object[4];
			int j = 0;
			args[j++] = nodeName;
			args[j++] = serviceType;
			args[j++] = serviceName;
			args[j++] = uniqueAccessorName;

			// Goes through connection.invoke directly, not through this class's invoke, because no
			// server-side accessor with this name exists yet for getServiceAccessor to find. The
			// four arguments are ordered node, type, service name, unique name.
			byte[] answer = connection.invoke("createServiceAccessor", args, null);
			// A null answer skips checkException; any non-null reply is handed to checkException
			// before the instance is registered.
			if(answer!=null){
				connection.checkException(answer);
			}
		}

		// put replaces any earlier entry for the same name, so re-opening does not leave
		// duplicates in the map.
		connection.serviceAccessors.put(uniqueAccessorName, this);

		// Only a value that setAutoSwitching has already recorded is queued; the lambda calls
		// setAutoSwitching again with the field's value, which goes back to the server.
		if(this.autoSwitching!=null){
			connection.reopenAction(() -> setAutoSwitching(autoSwitching));
		}

		// Same pattern for the timeout, with -2L meaning no value was ever recorded.
		if(this.requestTimeout!=-2L){
			connection.reopenAction(() -> setRequestTimeout(requestTimeout));
		}
	}

	/**
	 * Ends the remote accessor, then always removes the local registration and closes the client
	 * in the finally block, even when the remote close throws. A second close reaches invoke with
	 * a null wrapper.
	 */
	@Override
	public void close() {
		Object[] args = new Object[0];

		try{
			invoke("close", args);
		}finally{
			connection.serviceAccessors.remove(uniqueAccessorName);

			if(wrapper!=null) {
				wrapper.closeQuiet();
				wrapper = null;
			}
		}
	}

	/**
	 * Representative of the simple getters below: send the call with no arguments, pass the reply
	 * to processServerAnswer together with the expected class, then cast and unbox it.
	 */
	@Override
	public boolean isAvailable() {
		Object[] args = new Object[0];

		Object r = invoke("isAvailable", args);
		processServerAnswer(r, Boolean.class);
		
		return (Boolean)r;
	}

	@Override
	public String getActualNodeName() {
		Object[] args = new Object[0];

		Object r = invoke("getActualNodeName", args);
		processServerAnswer(r, String.class);
		
		return (String)r;
	}

	@Override
	public AccessorSessionReference getSession() {
		Object[] args = new Object[0];

		Object r = invoke("getSession", args);
		processServerAnswer(r, String.class);
		
		return (AccessorSessionReference)r;
	}

	/**
	 * Listener registration is not carried over HTTP; both overloads throw without contacting the
	 * server.
	 */
	@Override
	public void setStateListener(FabricComponentAccessorStateListener listener) {
		throw new UnsupportedOperationException("Operation is not supported.");
	}

	@Override
	public void setStateListener(FabricComponentAccessorStateListener listener, long interval) {
		throw new UnsupportedOperationException("Operation is not supported.");
	}

	@Override
	public String getComponentName() {
		Object[] args = new Object[0];

		Object r = invoke("getComponentName", args);
		processServerAnswer(r, String.class);
		
		return (String)r;
	}

	@Override
	public String getComponentType() {
		Object[] args = new Object[0];

		Object r = invoke("getComponentType", args);
		processServerAnswer(r, String.class);
		
		return (String)r;
	}

	@Override
	public ComponentModel getComponentModel() {
		Object[] args = new Object[0];

		Object r = invoke("getComponentModel", args);
		processServerAnswer(r, ComponentModel.class);
		
		return (ComponentModel)r;
	}

	@Override
	public String getAccessorName() {
		Object[] args = new Object[0];

		Object r = invoke("getAccessorName", args);
		processServerAnswer(r, String.class);
		
		return (String)r;
	}

	@Override
	public String getName() {
		Object[] args = new Object[0];

		Object r = invoke("getName", args);
		processServerAnswer(r, String.class);
		
		return (String)r;
	}

	@Override
	public EventScope getEventScope() {
		Object[] args = new Object[0];

		Object r = invoke("getEventScope", args);
		processServerAnswer(r, EventScope.class);
		
		return (EventScope)r;
	}

	@Override
	public String getNodeName() {
		Object[] args = new Object[0];

		Object r = invoke("getNodeName", args);
		processServerAnswer(r, String.class);
		
		return (String)r;
	}

	/**
	 * Expects any Number rather than a Long, so a reply decoded as a narrower numeric type still
	 * converts through longValue.
	 */
	@Override
	public long getRequestTimeout() {
		Object[] args = new Object[0];

		Object r = invoke("getRequestTimeout", args);
		processServerAnswer(r, Number.class);
		
		return ((Number)r).longValue();
	}

	@Override
	public boolean autoSwitching() {
		Object[] args = new Object[0];

		Object r = invoke("autoSwitching", args);
		processServerAnswer(r, Boolean.class);
		
		return (boolean)r;
	}

	/**
	 * The server is updated first and the field only after invoke returns normally. A call that
	 * throws therefore keeps the previous remembered value, and open re-applies that one.
	 */
	@Override
	public void setAutoSwitching(boolean value) {
		Object[] args = new Object[1];
		args[0] = value;

		invoke("setAutoSwitching", args);

		autoSwitching = Boolean.valueOf(value);
	}

	@Override
	public boolean switchComponent() throws FabricComponentAccessorException {
		Object[] args = new Object[0];

		Object r = invoke("switchComponent", args);
		processServerAnswer(r, Boolean.class);
		return (boolean)r;
	}

	@Override
	public boolean resync() throws FabricComponentAccessorException {
		Object[] args = new Object[0];

		Object r = invoke("resync", args);
		processServerAnswer(r, Boolean.class);
		
		return (boolean)r;
	}

	@Override
	public SLResponse invokeLanguageRequest(SLStatement statement) throws FabricComponentAccessorException {
		throw new UnsupportedOperationException("Operation is not supported.");
	}

	@Override
	public SLResponse invokeLanguageRequest(SLStatement statement, long timeout) throws FabricComponentAccessorException {
		throw new UnsupportedOperationException("Operation is not supported.");
	}

	/**
	 * Without an explicit timeout only one argument is sent; the HTTP timeout is derived by
	 * calculateHttpTimeout from -1L and the remembered requestTimeout.
	 */
	@Override
	public SLResponse invokeLanguageRequest(String statement) throws FabricComponentAccessorException {
		Object[] args = new Object[1];
		args[0] = statement;

		Object r = invoke("invokeLanguageRequest", args, HTTPSLSession.calculateHttpTimeout(-1L, requestTimeout));
		processServerAnswer(r, SLResponse.class);
		return (SLResponse)r;
	}

	/**
	 * The caller's timeout is converted twice: into a server-side value sent as the second
	 * argument, and into the HTTP timeout for this request. Both conversions take requestTimeout
	 * into account.
	 */
	@Override
	public SLResponse invokeLanguageRequest(String statement, long timeout) throws FabricComponentAccessorException {
		Object[] args = new Object[2];
		args[0] = statement;
		args[1] = HTTPSLSession.calculateSlangTimeout(connection, timeout, requestTimeout);

		Object r = invoke("invokeLanguageRequest", args, HTTPSLSession.calculateHttpTimeout(timeout, requestTimeout));
		processServerAnswer(r, SLResponse.class);
		return (SLResponse)r;
	}

	@Override
	public SLResponse invokeInterruptRequest(String command) throws FabricComponentAccessorException {
		Object[] args = new Object[1];
		args[0] = command;

		Object r = invoke("invokeInterruptRequest", args, HTTPSLSession.calculateHttpTimeout(-1L, requestTimeout));
		processServerAnswer(r, SLResponse.class);
		return (SLResponse)r;
	}

	@Override
	public SLResponse invokeCompleteRequest(String statement) throws FabricComponentAccessorException {
		Object[] args = new Object[1];
		args[0] = statement;

		Object r = invoke("invokeCompleteRequest", args, HTTPSLSession.calculateHttpTimeout(-1L, requestTimeout));
		processServerAnswer(r, SLResponse.class);

		return (SLResponse)r;
	}

	@Override
	public SLResponse invokeCompleteRequest(String statement, long timeout) throws FabricComponentAccessorException {
		Object[] args = new Object[2];
		args[0] = statement;
		args[1] = HTTPSLSession.calculateSlangTimeout(connection, timeout, requestTimeout);

		Object r = invoke("invokeCompleteRequest", args, HTTPSLSession.calculateHttpTimeout(timeout, requestTimeout));
		processServerAnswer(r, SLResponse.class);

		return (SLResponse)r;
	}

	/**
	 * Returns false without any network call when the shared connection is not open. Otherwise it
	 * asks the server whether its accessor is open.
	 */
	@Override
	public boolean isOpened() {
		if(!connection.isOpened()) return false;

		Object[] args = new Object[0];

		Object r = invoke("isOpened", args);
		processServerAnswer(r, Boolean.class);
		
		return (Boolean)r;
	}

	/**
	 * The remote call comes first and the field is set only on success. From then on the new value
	 * is used in every timeout calculation below and is re-applied by open.
	 */
	@Override
	public void setRequestTimeout(long value) {
		Object[] args = new Object[1];
		args[0] = value;

		invoke("setRequestTimeout", args);

		this.requestTimeout = value;
	}

	@Override
	public boolean hasSinkEvents() {
		Object[] args = new Object[0];

		Object r = invoke("hasSinkEvents", args);
		processServerAnswer(r, Boolean.class);
		
		return (boolean)r;
	}

	/**
	 * The reply is checked as an Object array, then each element is checked as a String and copied
	 * in order into a new ArrayList. An empty array yields an empty list.
	 */
	@Override
	public List<String> listSinkEvents() {
		Object[] args = new Object[0];

		Object r = invoke("listSinkEvents", args);
		processServerAnswer(r, Object[].class);
		
		List<String> result = new ArrayList<String>();
		
		Object[] resultObj = (Object[])r;
		for(Object obj: resultObj){
			processServerAnswer(obj, String.class);
			result.add((String)obj);
		}
		
		return result;
	}

	@Override
	public boolean existsActionableEvent(String eventName) {
		Object[] args = new Object[1];
		args[0] = eventName;

		Object r = invoke("existsActionableEvent", args);
		processServerAnswer(r, Boolean.class);
		
		return (Boolean)r;
	}

	public boolean existsActionableEventGroup(String groupName) {
		Object[] args = new Object[1];
		args[0] = groupName;

		Object r = invoke("existsActionableEventGroup", args);
		processServerAnswer(r, Boolean.class);
		
		return (Boolean)r;
	}

	public boolean hasActionableEventGroups() {
		Object[] args = new Object[0];

		Object r = invoke("hasActionableEventGroups", args);
		processServerAnswer(r, Boolean.class);
		
		return (Boolean)r;
	}

	@Override
	public boolean hasActionableEvents() {
		Object[] args = new Object[0];

		Object r = invoke("hasActionableEvents", args);
		processServerAnswer(r, Boolean.class);
		
		return (Boolean)r;
	}

	/**
	 * Same element-by-element conversion as listSinkEvents, applied to the names of event groups.
	 */
	public List<String> listActionableEventGroups() {
		Object[] args = new Object[0];

		Object r = invoke("listActionableEventGroups", args);
		processServerAnswer(r, Object[].class);
		
		List<String> result = new  ArrayList<>();
		
		Object[] resultObj = (Object[])r;
		for(Object obj: resultObj){
			processServerAnswer(obj, String.class);
			result.add((String)obj);
		}
		
		return result;
	}

	@Override
	public List<String> listActionableEvents() {
		Object[] args = new Object[0];

		Object r = invoke("listActionableEvents", args);
		processServerAnswer(r, Object[].class);
		
		List<String> result = new ArrayList<>();
		
		Object[] resultObj = (Object[])r;
		for(Object obj: resultObj){
			processServerAnswer(obj, String.class);
			result.add((String)obj);
		}
		
		return result;
	}

	/**
	 * The value returned by invoke is discarded here and in the other void trigger methods, so any
	 * error must surface from invoke itself.
	 */
	@Override
	public void compileEventTrigger(String name) throws EventTriggerCompileException, IllegalTriggerStateException {
		Object[] args = new Object[1];
		args[0] = name;

		invoke("compileEventTrigger", args);
	}

	@Override
	public void disableEventTrigger(String name){
		Object[] args = new Object[1];
		args[0] = name;

		invoke("disableEventTrigger", args);
	}

	@Override
	public void enableEventTrigger(String name){
		Object[] args = new Object[1];
		args[0] = name;

		invoke("enableEventTrigger", args);
	}
	
	@Override
	public EventTriggerDefinition getEventTriggerDefinition(String name) throws ServiceConfigurationException {
		Object[] args = new Object[1];
		args[0] = name;

		Object r = invoke("getEventTriggerDefinition", args);
		processServerAnswer(r, EventTriggerDefinition.class);
		
		return (EventTriggerDefinition)r;
	}

	@Override
	public String getLastError(String name){
		Object[] args = new Object[1];
		args[0] = name;

		Object r = invoke("getLastError", args);
		processServerAnswer(r, String.class);
		
		return (String)r;
	}

	/**
	 * Builds its argument array inline; otherwise it follows the same invoke, check and cast
	 * sequence as the getters above.
	 */
	@Override
	public TriggerActionTime getTriggerActionTime(String name){
		Object r = invoke("getTriggerActionTime", new Object[] {name});
		processServerAnswer(r, TriggerActionTime.class);
		
		return (TriggerActionTime)r;
	}

	@Override
	public EventTriggerState getTriggerState(String name){
		Object r = invoke("getTriggerState", new Object[] {name});
		processServerAnswer(r, EventTriggerState.class);
		
		return (EventTriggerState)r;
	}

	@Override
	public void removeAllEventTriggers() throws ServiceConfigurationException, IllegalTriggerStateException{
		Object[] args = new Object[0];

		invoke("removeAllEventTriggers", args);
	}

	@Override
	public void removeEventTrigger(String name) throws ServiceConfigurationException{
		Object[] args = new Object[1];
		args[0] = name;

		invoke("removeEventTrigger", args);
	}

	@Override
	public boolean existsEventTrigger(String name){
		Object[] args = new Object[1];
		args[0] = name;

		Object r = invoke("existsEventTrigger", args);
		processServerAnswer(r, Boolean.class);
		
		return (Boolean)r;
	}

	/**
	 * Each element is checked against EventTriggerDefinition before it is added, so the list holds
	 * only elements that passed that check.
	 */
	@Override
	public List<EventTriggerDefinition> getEventTriggerDefinitions(){
		Object[] args = new Object[0];

		Object r = invoke("getEventTriggerDefinitions", args);
		processServerAnswer(r, Object[].class);
		
		ArrayList<EventTriggerDefinition> result = new ArrayList<>();

		for(Object o: (Object[])r){
			processServerAnswer(o, EventTriggerDefinition.class);
			result.add((EventTriggerDefinition)o);
		}
		
		return result;
	}

	@Override
	public boolean hasEventTriggers(){
		Object[] args = new Object[0];

		Object r = invoke("hasEventTriggers", args);
		processServerAnswer(r, Boolean.class);
		
		return (Boolean)r;
	}

	@Override
	public List<String> listEventTriggers(){
		Object[] args = new Object[0];

		Object r = invoke("listEventTriggers", args);
		processServerAnswer(r, Object[].class);
		
		List<String> result = new ArrayList<>();

		for(Object o: (Object[])r){
			processServerAnswer(o, String.class);
			result.add((String)o);
		}
		
		return result;
	}
	
	/**
	 * Convenience form that passes -1L as the timeout for calls that do not compute an HTTP
	 * timeout.
	 */
	protected Object invoke(String methodName, Object[] args) throws HTTPFabricException{
		return invoke(methodName, args, -1L);
	}

	/**
	 * Shared transport for every remote method of this class. It builds one request carrying two
	 * chained method calls and sends it on this instance's wrapper.
	 */
	protected Object invoke(String methodName, Object[] args, long timeout) throws HTTPFabricException{
		HTTPFabricConnectionRemoteCall req = new HTTPFabricConnectionRemoteCall();
		// Resolves the server-side accessor by unique name first; without this step the server
		// could not tell which accessor the second call targets. For example, getName sends
		// getServiceAccessor("fabricconnection_1") followed by getName().
		req.pushMethodCall(new RemoteMethodCall("getServiceAccessor", getServiceAccessorArgs));
		req.pushMethodCall(new RemoteMethodCall(methodName, args));

		// The null third argument and the timeout are passed to invokeRemoteCall unchanged; the
		// raw result is returned for the caller to check.
		return connection.invokeRemoteCall(wrapper, req, null, timeout);
	}

    /**
     * Datagram request with the default timeout: one argument is sent, and the HTTP timeout comes
     * from -1L and requestTimeout.
     */
    @Override
    public ImmutableEventDatagram invokeServiceRequest(ImmutableEventDatagram data) throws HTTPFabricException{
		Object[] args = new Object[1];
		args[0] = data;
		
		Object r = invoke("invokeServiceRequest", args, HTTPSLSession.calculateHttpTimeout(-1L, requestTimeout));
		processServerAnswer(r, ImmutableEventDatagram.class);
		
		return (ImmutableEventDatagram)r;
    }

    /**
     * Timed variant: the converted server-side timeout travels as the second argument, next to the
     * datagram.
     */
    @Override
    public ImmutableEventDatagram invokeServiceRequest(ImmutableEventDatagram data, long timeout) throws HTTPFabricException{
		Object[] args = new Object[2];
		args[0] = data;
		args[1] = HTTPSLSession.calculateSlangTimeout(connection, timeout, requestTimeout);
		
		Object r = invoke("invokeServiceRequest", args, HTTPSLSession.calculateHttpTimeout(timeout, requestTimeout));
		processServerAnswer(r, ImmutableEventDatagram.class);
		
		return (ImmutableEventDatagram)r;
    }

    /**
     * Name-and-payload request checked only against Object, so the raw reply is returned as it is.
     */
    @Override
    public Object invokeServiceRequest(String eventName, Object data){
		Object r = invoke("invokeServiceRequest", new Object[] {eventName, data}, HTTPSLSession.calculateHttpTimeout(-1L, requestTimeout));
		processServerAnswer(r, Object.class);
		
		return r;
    }

    @Override
    public Object invokeServiceRequest(String eventName, Object data, long timeout){
		Object r = invoke("invokeServiceRequest", new Object[]{eventName, data, HTTPSLSession.calculateSlangTimeout(connection, timeout, requestTimeout)}, HTTPSLSession.calculateHttpTimeout(timeout, requestTimeout));
		processServerAnswer(r, Object.class);
		
		return r;
    }

    /**
     * The properties map is sent in third position, before the converted timeout, which always
     * travels last in the argument array.
     */
    @Override
    public Object invokeServiceRequest(String eventName, Object data, Map<String, Object> properties, long timeout){
		Object r = invoke("invokeServiceRequest", new Object[]{eventName, data, properties, HTTPSLSession.calculateSlangTimeout(connection, timeout, requestTimeout)}, HTTPSLSession.calculateHttpTimeout(timeout, requestTimeout));
		processServerAnswer(r, Object.class);
		
		return r;
    }

    @Override
    public Object invokeServiceRequest(String eventName, EIMObject eim, Object data){
		Object r = invoke("invokeServiceRequest", new Object[] {eventName, eim, data}, HTTPSLSession.calculateHttpTimeout(-1L, requestTimeout));
		processServerAnswer(r, Object.class);
		
		return r;
    }

    @Override
    public Object invokeServiceRequest(String eventName, EIMObject eim, Object data, long timeout){
		Object r = invoke("invokeServiceRequest", new Object[]{eventName, eim, data, HTTPSLSession.calculateSlangTimeout(connection, timeout, requestTimeout)}, HTTPSLSession.calculateHttpTimeout(timeout, requestTimeout));
		processServerAnswer(r, Object.class);
		
		return r;
    }

    /**
     * The distribution strategy is sent as the second argument; no server-side timeout is added in
     * this overload.
     */
    @Override
    public ImmutableEventDatagram invokeServiceRequest(EventDatagram data, RequestDistributionStrategy distributionStrategy) throws HTTPFabricException{
		Object[] args = new Object[2];
		args[0] = data;
		args[1] = distributionStrategy;
		
		Object r = invoke("invokeServiceRequest", args, HTTPSLSession.calculateHttpTimeout(-1L, requestTimeout));
		processServerAnswer(r, ImmutableEventDatagram.class);
		
		return (ImmutableEventDatagram)r;
    }

    /**
     * The converted timeout follows the datagram and the strategy as the third argument.
     */
    @Override
    public ImmutableEventDatagram invokeServiceRequest(EventDatagram data, RequestDistributionStrategy  distributionStrategy, long timeout)  throws HTTPFabricException{
		Object[] args = new Object[3];
		args[0] = data;
		args[1] = distributionStrategy;
		args[2] = HTTPSLSession.calculateSlangTimeout(connection, timeout, requestTimeout);
		
		Object r = invoke("invokeServiceRequest", args, HTTPSLSession.calculateHttpTimeout(timeout, requestTimeout));
		processServerAnswer(r, ImmutableEventDatagram.class);
		
		return (ImmutableEventDatagram)r;
    }

    /**
     * Uses the default -1L HTTP timeout rather than one derived from requestTimeout, and discards
     * the reply.
     */
    @Override
    public void invokeAsyncServiceRequest(ImmutableEventDatagram data) throws HTTPFabricException{
    	Object[] args = new Object[1];
		args[0] = data;
		
		invoke("invokeAsyncServiceRequest", args);
    }

	@Override
	public EventHandler lookupEventHandler(String eventName) {
		Object r = invoke("lookupEventHandler", new Object[]{eventName});
		processServerAnswer(r, EventHandler.class);
		
		return (EventHandler)r;
	}

	@Override
	public EventHandler lookupEventHandlerByMethod(String methodName) {
		Object r = invoke("lookupEventHandlerByMethod", new Object[]{methodName});
		processServerAnswer(r, EventHandler.class);
		
		return (EventHandler)r;
	}

	@Override
	public boolean isEventHandlerValid(String eventHandlerName) throws FabricComponentAccessorException {
		Object r = invoke("isEventHandlerValid", new Object[]{eventHandlerName});
		processServerAnswer(r, Boolean.class);
		
		return (Boolean)r;
	}

	/**
	 * Converts the reply array element by element into EventHandler objects, preserving the
	 * server's order.
	 */
	@Override
	public List<EventHandler> getEventHandlers() {
		Object[] args = new Object[0];

		Object r = invoke("getEventHandlers", args);
		processServerAnswer(r, Object[].class);
		
		ArrayList<EventHandler> result = new ArrayList<>();
		
		for(Object o: (Object[])r){
			processServerAnswer(o, EventHandler.class);
			result.add((EventHandler)o);
		}
		
		return result;
	}

	@Override
	public List<String> listEventHandlers() {
		Object[] args = new Object[0];

		Object r = invoke("listEventHandlers", args);
		processServerAnswer(r, Object[].class);
		
		ArrayList<String> result = new ArrayList<>();
		
		for(Object o: (Object[])r){
			processServerAnswer(o, String.class);
			result.add((String)o);
		}
		
		return result;
	}

	/**
	 * Same array-to-list conversion, typed as ActiveEvent.
	 */
	@Override
	public List<ActiveEvent> listActiveEvents() throws FabricComponentAccessorException {
		Object[] args = new Object[0];

		Object r = invoke("listActiveEvents", args);
		processServerAnswer(r, Object[].class);
		
		ArrayList<ActiveEvent> result = new ArrayList<>();
		
		for(Object o: (Object[])r){
			processServerAnswer(o, ActiveEvent.class);
			result.add((ActiveEvent)o);
		}
		
		return result;
	}

	@Override
	public String getEventHandlerParameterName(String eventHandlerName) throws FabricComponentAccessorException {
		Object r = invoke("getEventHandlerParameterName", new Object[]{eventHandlerName});
		processServerAnswer(r, String.class);
		
		return (String)r;
	}

	@Override
	public RPLMethodsCache.RPLMethodInfo getEventHandlerRPLMethodInfo(String eventHandlerName) throws FabricComponentAccessorException {
		Object r = invoke("getEventHandlerRPLMethodInfo", new Object[]{eventHandlerName});
		processServerAnswer(r, RPLMethodsCache.RPLMethodInfo.class);
		
		return (RPLMethodsCache.RPLMethodInfo)r;
	}

	/**
	 * The trigger text is sent as given; add and alter differ only in the remote method name.
	 */
	@Override
	public void addEventTrigger(String text) throws ServiceConfigurationException{
		invoke("addEventTrigger", new Object[] {text});
	}

	@Override
	public void alterEventTrigger(String text) throws ServiceConfigurationException{
		invoke("alterEventTrigger", new Object[] {text});
	}

	@Override
	public String getEventTriggerSyntax(String triggerName) throws ServiceConfigurationException{
		Object r = invoke("getEventTriggerSyntax", new Object[] {triggerName});
		processServerAnswer(r, String.class);
		
		return (String)r;
	}

	@Override
	public EventTriggerData getEventTriggerData(String name) throws ServiceConfigurationException{
		Object r = invoke("getEventTriggerData", new Object[] {name});
		processServerAnswer(r, EventTriggerData.class);
		
		return (EventTriggerData)r;
	}

	@Override
	public boolean isEventTriggerAutoEnable(String triggerName) throws IllegalTriggerStateException{
		Object r = invoke("isEventTriggerAutoEnable", new Object[] {triggerName});
		processServerAnswer(r, Boolean.class);
		
		return (Boolean)r;
	}

	/**
	 * The boolean is boxed into the argument array next to the trigger name; the reply is not
	 * read.
	 */
	@Override
	public void setEventTriggerAutoEnable(String triggerName, boolean value) throws IllegalTriggerStateException, ServiceConfigurationException {
		invoke("setEventTriggerAutoEnable", new Object[] {triggerName, value});
	}
}
