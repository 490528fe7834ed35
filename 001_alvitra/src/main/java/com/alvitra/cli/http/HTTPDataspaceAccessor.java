/*
 * Acts as a client-side proxy for a dataspace accessor that lives on a fabric node and is reached
 * over HTTP through a shared HTTPFabricConnection. Construction creates the server-side accessor
 * under a generated unique name and opens an HTTP client wrapper for it. Every later call goes
 * through invoke, which sends a two-step remote call: it first looks that accessor up by name,
 * then runs the requested method on it. Answers are passed to processServerAnswer with the
 * expected type before being cast, and any accessible-object proxies in them are bound back to
 * this accessor. Values set through the setters are kept in fields so open can queue them for
 * re-application when the accessor is recreated, and a few read-only values are cached after their
 * first fetch.
 */
package com.alvitra.cli.http;

import com.alvitra.Trace;
import com.alvitra.cli.ClientState;
import com.alvitra.cli.ds.CollectionFactory;
import com.alvitra.cli.ds.CollectionType;
import com.alvitra.cli.ds.DataCollection;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.runtime.RuntimeState;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.OpaqueEvent;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.EventTriggerCompileException;
import com.alvitra.sef.EventTriggerState;
import com.alvitra.sef.IllegalTriggerStateException;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.accessor.FabricComponentAccessorStateListener;
import com.alvitra.sef.dataspace.DataspaceComponentException;
import com.alvitra.sef.dii.AccessibleObjectProxy;
import com.alvitra.sef.dispatcher.AccessibleObjectComponent;
import com.alvitra.sef.dispatcher.DataspaceAccessorForJDBC;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.evtrigger.EventTriggerDefinition;
import com.alvitra.sef.evtrigger.TriggerActionTime;
import com.alvitra.sef.moderator.AccessorSessionReference;
import com.alvitra.sef.moderator.ComponentModel;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.sef.network.http.server.fabric.HTTPFabricConnectionRemoteCall;
import com.alvitra.sef.network.http.server.fabric.RemoteMethodCall;
import com.alvitra.service.osf.config.EventTriggerData;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.slex.file.SLFileSessionContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Implements three accessor interfaces at once; most members are thin remote stubs, so validation,
 * behaviour and most errors come from the server and from HTTPFabricConnection rather than from
 * this class.
 */
public class HTTPDataspaceAccessor implements
		DataspaceAccessor, DataspaceAccessorForJDBC,
		AccessibleObjectComponent {

	/**
	 * Shared connection that carries the HTTP traffic and owns the dataspaceAccessors registry
	 * this object adds itself to; it also supplies the event factory and the moderator used near
	 * the end of the class.
	 */
	protected HTTPFabricConnection connection;

	//used to store arguments of getDataspaceAccessor() method so that this method can be invoked every single time we are making other calls.
	protected Object [] getDataspaceAccessorArgs;

	/**
	 * Node name as given at construction: it is sent to createDataspaceAccessor and used by
	 * getComponentFullNameWithNode, while getActualNodeName asks the server separately.
	 */
	private String nodeName;
	private DataspaceType dataspaceType;
	private String dataspaceName;
	private String componentType;
	private String componentName;
	/**
	 * Filled lazily by getActualNodeName; like componentType and componentName, it stays null and
	 * is fetched again on each call until the server returns a non-null value.
	 */
	private String actualNodeName;



	/**
	 * Context applied to the server accessor on every open. setSessionContext updates it only
	 * after the remote call returns, so a reopen restores the last value the server accepted.
	 */
	private SLFileSessionContext sessionContext= SLFileSessionContext.CLIENT;
	/**
	 * -2 means no timeout has been set or fetched yet: open then skips re-applying it, and
	 * getRequestTimeout asks the server. The field is also passed as-is, sentinel included, to the
	 * HTTPSLSession timeout helpers.
	 */
	private long requestTimeout = -2;
	/**
	 * These nullable settings stay null until their setter succeeds; null tells open there is
	 * nothing to re-apply.
	 */
	private Boolean autoSwitching = null;
	private Boolean autoCommit = null;
	private Boolean readOnly = null;
	private Integer transactionIsolation = null;
	private Integer transferBufferSize = null;
	private Integer fetchSize = null;
	private Integer downloadableBlobSize = null;
	/**
	 * Key under which both the server and connection.dataspaceAccessors know this accessor. It
	 * never changes across reopens, so getDataspaceAccessorArgs stays valid.
	 */
	private String uniqueAccessorName;

	/**
	 * HTTP client for this accessor's calls: open replaces it, close releases it and sets it to
	 * null, and invoke passes it to every remote call.
	 */
	private HTTPFabricConnection.HTTPClientWrapper wrapper = null;

	/**
	 * Counter shared by all instances, so each accessor created in the JVM gets a distinct suffix;
	 * because incrementAndGet runs before use, the first name ends in _1.
	 */
	private static AtomicLong accessorId = new AtomicLong(0);

	HTTPDataspaceAccessor(String nodeName,
						  DataspaceType dataspaceType,
						  String dataspaceName,
						  HTTPFabricConnection connection) {
		this.nodeName = nodeName;
		this.dataspaceType = dataspaceType;
		this.dataspaceName = dataspaceName;
		this.connection = connection;
		// Example: the third accessor constructed gets the name fabricconnection_3, and that name
		// is the single argument later sent with getDataspaceAccessor.
		this.uniqueAccessorName = "fabricconnection_".concat(String.valueOf(accessorId.incrementAndGet()));
		getDataspaceAccessorArgs = new Object[]{uniqueAccessorName};
		// Opening happens inside the constructor, so any exception from open propagates out of it
		// and no half-built accessor is returned.
		open();
	}

	/**
	 * Creates, or recreates, the server-side accessor and restores local state. Because it can run
	 * more than once, any previous wrapper is closed before a new one is made so the old client is
	 * not left open.
	 */
	protected void open() {
		if (wrapper != null) {
			wrapper.closeQuiet();
		}
		wrapper = connection.createHttpClientWrapper();
		byte[] result;
		// Sent through connection.invoke rather than this class's invoke, so no
		// getDataspaceAccessor lookup is prepended; this call is the one that creates the accessor
		// under uniqueAccessorName.
		result = connection.invoke("createDataspaceAccessor", new Object[]{nodeName, dataspaceType,
				dataspaceName, uniqueAccessorName}, null);
		// A non-null answer is handed to checkException; a null answer is taken as success.
		if (result != null) {
			connection.checkException(result);
		}
		// Registered before the session context is set, so the connection can find this accessor
		// by name from here on; close removes the same key.
		connection.dataspaceAccessors.put(uniqueAccessorName, this);
		// A failure to set the session context is logged and swallowed, so open, and with it the
		// constructor, still completes.
		try {
			setSessionContext(sessionContext);
		} catch (HTTPFabricException e) {
			Trace.logError(this, "Failed to set accessor session context to client, for " + getName());
			Trace.logException(this, e, false);
		}
		// re-apply the settings made before a reopen
		if(requestTimeout != -2){
			// Each lambda reads its field through this when it runs, not when it is queued, so it
			// applies whatever value the field holds at that moment.
			connection.reopenAction(() -> setRequestTimeout(requestTimeout));
		}
		if(autoSwitching != null){
			connection.reopenAction(() -> setAutoSwitching(autoSwitching));
		}
		if(autoCommit != null){
			connection.reopenAction(() -> setAutoCommit(autoCommit));
		}
		if(readOnly != null){
			connection.reopenAction(() -> setReadOnly(readOnly));
		}
		if(transactionIsolation != null){
			connection.reopenAction(() -> setTransactionIsolation(transactionIsolation));
		}
		if(transferBufferSize != null){
			connection.reopenAction(() -> setTransferBufferSize(transferBufferSize));
		}
		if(fetchSize != null){
			connection.reopenAction(() -> setFetchSize(fetchSize));
		}
		if(downloadableBlobSize != null){
			connection.reopenAction(() -> setDownloadableBlobSize(downloadableBlobSize));
		}
	}

	/**
	 * Like the other uncached getters, this asks the server on every call; processServerAnswer is
	 * given the expected type before the unchecked cast.
	 */
	@Override
	public String getAccessorName() {
		Object[] args = new Object[0];
		Object result = invoke("getAccessorName", args);
		HTTPFabricConnection.processServerAnswer(result, String.class);
		return (String)result;
	}

	@Override
	public String getName() {
		Object[] args = new Object[0];
		Object result = invoke("getName", args);
		HTTPFabricConnection.processServerAnswer(result, String.class);
		return (String)result;
	}

	@Override
	public EventScope getEventScope() {
		Object[] args = new Object[0];
		Object result = invoke("getEventScope", args);
		HTTPFabricConnection.processServerAnswer(result, EventScope.class);
		return (EventScope)result;
	}

	@Override
	public String getNodeName() {
		Object[] args = new Object[0];
		Object result = invoke("getNodeName", args);
		HTTPFabricConnection.processServerAnswer(result, String.class);
		return (String)result;
	}

	@Override
	public String getComponentType() {
		// Cached after the first non-null answer, so only the first call, or calls after a null
		// answer, reach the server.
		if( componentType == null ) {
			Object[] args = new Object[0];
			Object result = invoke("getComponentType", args);
			HTTPFabricConnection.processServerAnswer(result, String.class);
			componentType = (String)result;
		}
		return componentType;
	}

	@Override
	public String getComponentName() {
		if( componentName == null ) {
			Object[] args = new Object[0];
			Object result = invoke("getComponentName", args);
			HTTPFabricConnection.processServerAnswer(result, String.class);
			componentName = (String)result;
		}
		return componentName;
	}

	@Override
	public ComponentModel getComponentModel() {
		Object[] args = new Object[0];
		Object result = invoke("getComponentModel", args);
		HTTPFabricConnection.processServerAnswer(result, ComponentModel.class);
		return (ComponentModel)result;
	}

	@Override
	public long getRequestTimeout() {
		// The server is asked only while the -2 sentinel is in place; after a fetch or a set, the
		// local value is returned with no round trip. Any Number answer is widened to long.
		if(requestTimeout == -2){
			Object[] args = new Object[0];
			Object result = invoke("getRequestTimeout", args);
			HTTPFabricConnection.processServerAnswer(result, Number.class);
			requestTimeout = ((Number)result).longValue();
		}
		return requestTimeout;
	}

	@Override
	public void setRequestTimeout(long timeout) {
		Object[] args = new Object[]{timeout};
		invoke("setRequestTimeout", args);
		// Recorded only after invoke returns; as in the other setters, a call that throws leaves
		// the old value in place for the next reopen.
		requestTimeout = timeout;
	}

	/**
	 * Always asks the server, even though setAutoSwitching keeps a local copy; that copy is used
	 * only for re-application in open.
	 */
	@Override
	public boolean autoSwitching() {
		Object[] args = new Object[0];
		Object result = invoke("autoSwitching", args);
		HTTPFabricConnection.processServerAnswer(result, Boolean.class);
		return (Boolean)result;
	}

	@Override
	public void setAutoSwitching(boolean autoSwitching) {
		Object[] args = new Object[]{autoSwitching};
		invoke("setAutoSwitching", args);
		this.autoSwitching = autoSwitching;
	}

	/**
	 * Only the server's answer is returned; nothing local is reset, so cached componentType,
	 * componentName and actualNodeName keep their earlier values.
	 */
	@Override
	public boolean switchComponent() throws FabricComponentAccessorException {
		Object[] args = new Object[0];
		Object result = invoke("switchComponent", args);
		HTTPFabricConnection.processServerAnswer(result, Boolean.class);
		return (Boolean)result;
	}

	@Override
	public boolean resync() throws FabricComponentAccessorException {
		Object[] args = new Object[0];
		Object result = invoke("resync", args);
		HTTPFabricConnection.processServerAnswer(result, Boolean.class);
		return (Boolean)result;
	}

	@Override
	public SLResponse invokeLanguageRequest(SLStatement statement) {
		throw new UnsupportedOperationException("Operation is not supported.");
	}

	@Override
	public SLResponse invokeLanguageRequest(SLStatement statement, long timeout) {
		throw new UnsupportedOperationException("Operation is not supported.");
	}

	@Override
	public SLResponse invokeLanguageRequest(String slRequest) throws FabricComponentAccessorException {
		Object[] args = new Object[]{slRequest};
		// The variants without a timeout pass -1L in place of a caller timeout to
		// calculateHttpTimeout, together with requestTimeout, and send only the request string as
		// an argument.
		Object result = invoke("invokeLanguageRequest", args, HTTPSLSession.calculateHttpTimeout(-1L, requestTimeout));
		HTTPFabricConnection.processServerAnswer(result, SLResponse.class);
		return (SLResponse)result;
	}

	@Override
	public SLResponse invokeLanguageRequest(String slRequest, long timeout)
			throws FabricComponentAccessorException {
		// Two timeouts are derived: calculateSlangTimeout's result is sent to the server as a
		// method argument, while calculateHttpTimeout's result goes to invokeRemoteCall as the
		// timeout of the HTTP call.
		Object[] args = new Object[]{slRequest, HTTPSLSession.calculateSlangTimeout(connection, timeout, requestTimeout)};
		Object result = invoke("invokeLanguageRequest", args, HTTPSLSession.calculateHttpTimeout(timeout, requestTimeout));
		HTTPFabricConnection.processServerAnswer(result, SLResponse.class);
		return (SLResponse)result;
	}

	@Override
	public SLResponse invokeInterruptRequest(String command) throws FabricComponentAccessorException {
		Object[] args = new Object[]{command};
		Object result = invoke("invokeInterruptRequest", args, HTTPSLSession.calculateHttpTimeout(-1L, requestTimeout));
		HTTPFabricConnection.processServerAnswer(result, SLResponse.class);
		return (SLResponse)result;
	}

	@Override
	public SLResponse invokeCompleteRequest(String statement) throws FabricComponentAccessorException {
		Object[] args = new Object[]{statement};
		Object result = invoke("invokeCompleteRequest", args, HTTPSLSession.calculateHttpTimeout(-1L, requestTimeout));
		HTTPFabricConnection.processServerAnswer(result, SLResponse.class);
		return (SLResponse)result;
	}

	@Override
	public SLResponse invokeCompleteRequest(String statement, long timeout)
			throws FabricComponentAccessorException {
		Object[] args = new Object[]{statement, HTTPSLSession.calculateSlangTimeout(connection, timeout, requestTimeout)};
		Object result = invoke("invokeCompleteRequest", args, HTTPSLSession.calculateHttpTimeout(timeout, requestTimeout));
		HTTPFabricConnection.processServerAnswer(result, SLResponse.class);
		return (SLResponse)result;
	}

	@Override
	public boolean isOpened() {
		// Returns false with no network call when the underlying connection is not open.
		if (!connection.isOpened()) {
			return false;
		}
		Object[] args = new Object[0];
		Object result = invoke("isOpened", args);
		HTTPFabricConnection.processServerAnswer(result, Boolean.class);
		return (Boolean)result;
	}

	@Override
	public void close() {
		Object[] args = new Object[0];
		// The finally block removes the accessor from the registry and releases its wrapper even
		// if the remote close throws; the exception still reaches the caller. After this, wrapper
		// stays null until open runs again.
		try{
		invoke("close", args);
		}finally {
			connection.dataspaceAccessors.remove(uniqueAccessorName);
			if (wrapper != null) {
				wrapper.closeQuiet();
				wrapper = null;
			}
		}
	}

	@Override
	public boolean isAvailable() {
		Object[] args = new Object[0];
		Object result = invoke("isAvailable", args);
		HTTPFabricConnection.processServerAnswer(result, Boolean.class);
		return (Boolean)result;
	}

	@Override
	public String getActualNodeName() {
		if(actualNodeName == null) {
			Object[] args = new Object[0];
			Object result = invoke("getActualNodeName", args);
			HTTPFabricConnection.processServerAnswer(result, String.class);
			actualNodeName = (String) result;
		}
		return actualNodeName;
	}

	@Override
	public AccessorSessionReference getSession() {
		Object[] args = new Object[0];
		Object result = invoke("getSession", args);
		HTTPFabricConnection.processServerAnswer(result, AccessorSessionReference.class);
		return (AccessorSessionReference)result;
	}

	@Override
	public void setStateListener(FabricComponentAccessorStateListener listener) {
		throw new UnsupportedOperationException("Operation is not supported.");
	}

	@Override
	public void setStateListener(FabricComponentAccessorStateListener listener,
			long repeatInterval) {
		throw new UnsupportedOperationException("Operation is not supported.");
	}

	@Override
	public List<String> listSinkEvents() {
		Object[] args = new Object[0];
		Object result = invoke("listSinkEvents", args);
		// objectsArrayToStringArrayList checks the array and then each element as a String; an
		// empty array gives an empty list.
		return objectsArrayToStringArrayList(result);
	}

	@Override
	public boolean hasSinkEvents() {
		Object[] args = new Object[0];
		Object result = invoke("hasSinkEvents", args);
		HTTPFabricConnection.processServerAnswer(result, Boolean.class);
		return (Boolean)result;
	}

	@Override
	public List<String> listActionableEvents() {
		Object[] args = new Object[0];
		Object result = invoke("listActionableEvents", args);
		return objectsArrayToStringArrayList(result);
	}

	@Override
	public boolean hasActionableEvents() {
		Object[] args = new Object[0];
		Object result = invoke("hasActionableEvents", args);
		HTTPFabricConnection.processServerAnswer(result, Boolean.class);
		return (Boolean)result;
	}

	@Override
	public boolean existsActionableEvent(String eventId) {
		Object[] args = new Object[]{eventId};
		Object result = invoke("existsActionableEvent", args);
		HTTPFabricConnection.processServerAnswer(result, Boolean.class);
		return (Boolean)result;
	}

	@Override
	public void enableEventTrigger(String triggerName) {
		Object[] args = new Object[]{triggerName};
		invoke("enableEventTrigger", args);
	}

	@Override
	public void disableEventTrigger(String triggerName) {
		Object[] args = new Object[]{triggerName};
		invoke("disableEventTrigger", args);
	}

	@Override
	public void removeEventTrigger(String triggerName)
			throws ServiceConfigurationException {
		Object[] args = new Object[]{triggerName};
		invoke("removeEventTrigger", args);
	}

	@Override
	public EventTriggerDefinition getEventTriggerDefinition(
			String triggerName) throws ServiceConfigurationException {
		Object[] args = new Object[]{triggerName};
		Object result = invoke("getEventTriggerDefinition", args);
		HTTPFabricConnection.processServerAnswer(result, EventTriggerDefinition.class);
		return (EventTriggerDefinition)result;
	}

	@Override
	public void removeAllEventTriggers()
			throws ServiceConfigurationException, IllegalTriggerStateException {
		Object[] args = new Object[0];
		invoke("removeAllEventTriggers", args);
	}

	@Override
	public void compileEventTrigger(String triggerName) throws EventTriggerCompileException, IllegalTriggerStateException {
		Object[] args = new Object[]{triggerName};
		invoke("compileEventTrigger", args);
	}

	@Override
	public String getLastError(String triggerName) {
		Object[] args = new Object[]{triggerName};
		Object result = invoke("getLastError", args);
		HTTPFabricConnection.processServerAnswer(result, String.class);
		return (String)result;
	}

	@Override
	public EventTriggerState getTriggerState(String triggerName) {
		Object[] args = new Object[]{triggerName};
		Object result = invoke("getTriggerState", args);
		HTTPFabricConnection.processServerAnswer(result, EventTriggerState.class);
		return (EventTriggerState)result;
	}

	@Override
	public TriggerActionTime getTriggerActionTime(String triggerName) {
		Object[] args = new Object[]{triggerName};
		Object result = invoke("getTriggerActionTime", args);
		HTTPFabricConnection.processServerAnswer(result, TriggerActionTime.class);
		return (TriggerActionTime)result;
	}

	@Override
	public List<String> listEventTriggers() {
		Object[] args = new Object[0];
		Object result = invoke("listEventTriggers", args);
		return objectsArrayToStringArrayList(result);
	}

	@Override
	public List<EventTriggerDefinition> getEventTriggerDefinitions() {
		Object[] args = new Object[0];
		Object result = invoke("getEventTriggerDefinitions", args);
		// The array is checked as a whole and then element by element, so every entry is checked
		// before it is cast and added.
		HTTPFabricConnection.processServerAnswer(result, Object[].class);
		List<EventTriggerDefinition> list = new ArrayList<EventTriggerDefinition>();
		for (Object o : (Object[])result) {
			HTTPFabricConnection.processServerAnswer(o, EventTriggerDefinition.class);
			list.add((EventTriggerDefinition)o);
		}
		return list;
	}

	@Override
	public boolean hasEventTriggers() {
		Object[] args = new Object[0];
		Object result = invoke("hasEventTriggers", args);
		HTTPFabricConnection.processServerAnswer(result, Boolean.class);
		return (Boolean)result;
	}

	@Override
	public boolean existsEventTrigger(String triggerName) {
		Object[] args = new Object[]{triggerName};
		Object result = invoke("existsEventTrigger", args);
		HTTPFabricConnection.processServerAnswer(result, Boolean.class);
		return (Boolean)result;
	}

	@Override
	public void dropCollectionFactory(String name)
			throws DataspaceComponentException {
		Object[] args = new Object[]{name};
		invoke("dropCollectionFactory", args);
	}

	@Override
	public List<String> listCollections() throws DataspaceComponentException {
		Object[] args = new Object[0];
		Object result = invoke("listCollections", args);
		return objectsArrayToStringArrayList(result);

	}

	@Override
	public DataCollection lookupCollection(String name)
			throws DataspaceComponentException {
		throw new HTTPFabricException("Not implemented yet");
	}

	@Override
	public CollectionFactory createCollectionFactory(CollectionType type)
			throws DataspaceComponentException {
		throw new HTTPFabricException("Not implemented yet");
	}

	@Override
	public void storeCollectionFactory(String name, CollectionFactory factory)
			throws DataspaceComponentException {
		throw new HTTPFabricException("Not implemented yet");
	}

	@Override
	public CollectionFactory lookupCollectionFactory(String name)
			throws DataspaceComponentException {
		throw new HTTPFabricException("Not implemented yet");
	}

	@Override
	public void dropCollection(String name) throws DataspaceComponentException {
		Object[] args = new Object[]{name};
		invoke("dropCollection", args);
	}

	@Override
	public long getSessionId() throws DataspaceComponentException {
		Object[] args = new Object[]{};
		Object result = invoke("getSessionId", args);
		// Expects a Long specifically, whereas the int-valued getters accept any Number and narrow
		// it with intValue.
		HTTPFabricConnection.processServerAnswer(result, Long.class);
		return ((Long)result).longValue();
	}

	@Override
	public int getSessionState() {
		Object[] args = new Object[]{};
		Object result = invoke("getSessionState", args);
		HTTPFabricConnection.processServerAnswer(result, Number.class);
		return ((Number)result).intValue();
	}

	@Override
	public void commit() throws DataspaceComponentException {
		Object[] args = new Object[0];
		invoke("commit", args);
	}

	@Override
	public boolean getAutoCommit() throws DataspaceComponentException {
		Object[] args = new Object[0];
		Object result = invoke("getAutoCommit", args);
		HTTPFabricConnection.processServerAnswer(result, Boolean.class);
		return (Boolean)result;
	}

	@Override
	public int getTransactionIsolation() throws DataspaceComponentException {
		Object[] args = new Object[0];
		Object result = invoke("getTransactionIsolation", args);
		HTTPFabricConnection.processServerAnswer(result, Number.class);
		return ((Number)result).intValue();
	}

	@Override
	public boolean isClosed() throws DataspaceComponentException {
		Object[] args = new Object[0];
		Object result = invoke("isClosed", args);
		HTTPFabricConnection.processServerAnswer(result, Boolean.class);
		return (Boolean)result;
	}

	@Override
	public boolean isReadOnly() throws DataspaceComponentException {
		Object[] args = new Object[0];
		Object result = invoke("isReadOnly", args);
		HTTPFabricConnection.processServerAnswer(result, Boolean.class);
		return (Boolean)result;
	}

	@Override
	public void rollback() throws DataspaceComponentException {
		Object[] args = new Object[0];
		invoke("rollback", args);
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws DataspaceComponentException {
		Object[] args = new Object[]{autoCommit};
		invoke("setAutoCommit", args);
		this.autoCommit = autoCommit;
	}

	@Override
	public void setReadOnly(boolean readOnly) throws DataspaceComponentException {
		Object[] args = new Object[]{readOnly};
		invoke("setReadOnly", args);
		this.readOnly = readOnly;
	}

	@Override
	public void setTransactionIsolation(int level) throws DataspaceComponentException {
		Object[] args = new Object[]{level};
		invoke("setTransactionIsolation", args);
		this.transactionIsolation = level;
	}

	@Override
	public RowSet executeQuery(String statement, Object... params) throws DataspaceComponentException {
		// params travels as one nested array element, so the server receives two arguments: the
		// statement and the whole parameter array.
		Object[] args = new Object[]{statement, params};
		Object result = invoke("executeQuery", args, HTTPSLSession.calculateHttpTimeout(-1L, requestTimeout));
		HTTPFabricConnection.processServerAnswer(result, RowSet.class);
		return (RowSet) result;
	}

	@Override
	public RowSet executeQuery(String statement) throws DataspaceComponentException {
		Object[] args = new Object[]{statement};
		Object result = invoke("executeQuery", args, HTTPSLSession.calculateHttpTimeout(-1L, requestTimeout));
		HTTPFabricConnection.processServerAnswer(result, RowSet.class);
		return (RowSet) result;
	}

	@Override
	public Object callFunction(String statement, Object... params) throws DataspaceComponentException {
		Object[] args = new Object[]{statement, params};
		Object result = invoke("callFunction", args, HTTPSLSession.calculateHttpTimeout(-1L, requestTimeout));
		// Returned without a type check; any accessible-object proxies in it were already bound to
		// this accessor inside invoke.
		return result;
	}

	@Override
	public Object callFunction(String statement) throws DataspaceComponentException {
		Object[] args = new Object[]{statement};
		Object result = invoke("callFunction", args, HTTPSLSession.calculateHttpTimeout(-1L, requestTimeout));
		return result;
	}

	@Override
	public void setFetchSize(int fetchSize) throws DataspaceComponentException {
		Object[] args = new Object[]{fetchSize};
		invoke("setFetchSize", args);
		this.fetchSize = fetchSize;
	}

	@Override
	public int getFetchSize() throws DataspaceComponentException {
		Object[] args = new Object[]{};
		Object result = invoke("getFetchSize", args);
		HTTPFabricConnection.processServerAnswer(result, Number.class);
		return ((Number)result).intValue();
	}

	@Override
	public void setSessionContext(SLFileSessionContext sessionContext) throws HTTPFabricException{
		Object[] args = new Object[]{sessionContext};
		invoke("setSessionContext", args);
		this.sessionContext = sessionContext;
	}

	@Override
	public SLFileSessionContext getSessionContext() throws HTTPFabricException {
		Object[] args = new Object[]{};
		Object result = invoke("getSessionContext", args);
		HTTPFabricConnection.processServerAnswer(result, SLFileSessionContext.class);
		return (SLFileSessionContext)result;
	}

	@Override
	public void setTransferBufferSize(int transferBufferSize) throws DataspaceComponentException {
		Object[] args = new Object[]{transferBufferSize};
		invoke("setTransferBufferSize", args);
		this.transferBufferSize = transferBufferSize;
	}

	@Override
	public int getTransferBufferSize() throws DataspaceComponentException {
		Object[] args = new Object[]{};
		Object result = invoke("getTransferBufferSize", args);
		HTTPFabricConnection.processServerAnswer(result, Number.class);
		return ((Number)result).intValue();
	}

	@Override
	public void setDownloadableBlobSize(int downloadableBlobSize) throws DataspaceComponentException {
		Object[] args = new Object[]{downloadableBlobSize};
		invoke("setDownloadableBlobSize", args);
		this.downloadableBlobSize = downloadableBlobSize;
	}

	@Override
	public int getDownloadableBlobSize() throws DataspaceComponentException {
		Object[] args = new Object[]{};
		Object result = invoke("getDownloadableBlobSize", args);
		HTTPFabricConnection.processServerAnswer(result, Number.class);
		return ((Number)result).intValue();
	}

	/**
	 * Passes -1L as the HTTP timeout for calls that give no timeout of their own.
	 */
	protected Object invoke(String methodName, Object[] methodArgs) throws HTTPFabricException {
		return invoke(methodName, methodArgs, -1L);
	}

	/**
	 * Every remote stub goes through here. The remote call carries two method calls in order:
	 * getDataspaceAccessor with this accessor's unique name, then the requested method, so each
	 * request first resolves this accessor on the server by name. Inside this method the
	 * requestTimeout parameter hides the field of the same name. The result is passed to
	 * processAccessibleObjects and returned without a type check; callers check it themselves.
	 */
	protected Object invoke(String methodName, Object[] methodArgs, final long requestTimeout) throws HTTPFabricException {
		//NOTE: we invoke this accessor's method always through getDataspaceAccessor().
		HTTPFabricConnectionRemoteCall httpConnectionRemoteCall = new HTTPFabricConnectionRemoteCall();
		httpConnectionRemoteCall.pushMethodCall(new RemoteMethodCall("getDataspaceAccessor", getDataspaceAccessorArgs));
		httpConnectionRemoteCall.pushMethodCall(new RemoteMethodCall(methodName, methodArgs));
		Object result = connection.invokeRemoteCall(wrapper, httpConnectionRemoteCall, null, requestTimeout);
		processAccessibleObjects(result, this);
		return result;
	}

	/**
	 * Turns an Object[] answer into a List of String, checking the array first and then each
	 * element; empty input gives an empty list.
	 */
	private List<String> objectsArrayToStringArrayList(Object objectsArray){
		List<String> list = new ArrayList<String>();
		HTTPFabricConnection.processServerAnswer(objectsArray, Object[].class);
		for(Object obj : (Object[])objectsArray){
			HTTPFabricConnection.processServerAnswer(obj, String.class);
			list.add((String)obj);
		}
		return list;
	}

	@Override
	public ImmutableEventDatagram raiseDataspaceWriteMessage(OpaqueEvent event, long timeout) throws Exception {
		// Follows the same two-timeout pattern as invokeLanguageRequest with a timeout: one value
		// is sent to the server, the other bounds the HTTP call.
		Object[] args = new Object[]{event, HTTPSLSession.calculateSlangTimeout(connection, timeout, requestTimeout)};
		Object result = invoke("raiseDataspaceWriteMessage", args, HTTPSLSession.calculateHttpTimeout(timeout, requestTimeout));
		HTTPFabricConnection.processServerAnswer(result, ImmutableEventDatagram.class);
		return (ImmutableEventDatagram)result;
	}

	@Override
	public void addEventTrigger(String triggerSyntax) throws ServiceConfigurationException {
		// irrelevant
	}

	@Override
	public void alterEventTrigger(String triggerSyntax) throws ServiceConfigurationException {
		// irrelevant
	}

	@Override
	public String getEventTriggerSyntax(String triggerName) throws ServiceConfigurationException {
		// irrelevant
		return null;
	}

	@Override
	public EventTriggerData getEventTriggerData(String triggerName) throws ServiceConfigurationException {
		// irrelevant
		return null;
	}

	@Override
	public OpaqueEvent createOpaqueEvent(String eventId, Object value) throws Exception {
		// When runtime or client state is active, the interface's default implementation builds
		// the event; otherwise the connection's event factory creates one for the id and the value
		// is set as its data.
		if( RuntimeState.isActive() || ClientState.isActive() ) {
			return AccessibleObjectComponent.super.createOpaqueEvent(eventId, value);
		}else{
			//neither runtime nor client state is active: use the connection's event factory
			OpaqueEvent event = (OpaqueEvent)connection.getEventFactory().createOpaqueEvent(eventId);
			event.setData(value);
			return event;
		}
	}

	@Override
	public boolean isEventTriggerAutoEnable(String triggerName) throws IllegalTriggerStateException {
		// Answers false without contacting the server.
		return false;
	}

	@Override
	public void setEventTriggerAutoEnable(String triggerName, boolean autoEnable) throws IllegalTriggerStateException, ServiceConfigurationException {
		// irrelevant
	}

	@Override
	public String getComponentFullNameWithNode() {
		// Built from the constructor's nodeName, not getActualNodeName, plus the cached component
		// type and name, so the first call may make up to two remote calls and later calls none.
		return ModeratorUtils.makeComponentFullName(nodeName,
				getComponentType(), getComponentName());
	}

	@Override
	public ImmutableEventDatagram raiseSystemRequest(ImmutableEventDatagram eventDatagram, long timeout) throws Exception {
		Object[] args = new Object[]{eventDatagram, HTTPSLSession.calculateSlangTimeout(connection, timeout, requestTimeout)};
		Object result = invoke("raiseSystemRequest", args, HTTPSLSession.calculateHttpTimeout(timeout, requestTimeout));
		HTTPFabricConnection.processServerAnswer(result, ImmutableEventDatagram.class);
		return (ImmutableEventDatagram)result;
	}

	@Override
	public FabricNodeReference lookupFabricNode(String nodeName) {
		// Answered by the connection's moderator; no accessor round trip through invoke is made.
		return connection.getModerator().lookupFabricNode(nodeName);
	}

	/**
	 * Binds the proxies in a server answer to the given accessor. It is static and takes the
	 * accessor as a plain Object. Only top-level positions are scanned: an SLResponse's row set,
	 * its object, and the elements of that object when it is an Object[], or the value itself when
	 * it is a proxy. Proxies nested deeper, and null or other values, are left untouched.
	 */
	public static void processAccessibleObjects(Object value, Object accessor){
		if(value instanceof SLResponse){
			SLResponse response = (SLResponse)value;
			if(response.getRowSet() != null && response.getRowSet() instanceof AccessibleObjectProxy){
				//a single Row Set
				((AccessibleObjectProxy)response.getRowSet()).setAccessor(accessor);
			}
			if(response.getObject() != null && response.getObject() instanceof AccessibleObjectProxy){
				//a single Accessible Object
				((AccessibleObjectProxy)response.getObject()).setAccessor(accessor);
			}
			if(response.getObject() != null && response.getObject() instanceof Object[]){
				//an array of Accessible Objects
				for(Object obj : (Object[])response.getObject()){
					// Elements are scanned one level deep; null and non-proxy elements fail the
					// instanceof test and are skipped.
					if(obj instanceof AccessibleObjectProxy){
						((AccessibleObjectProxy)obj).setAccessor(accessor);
					}
				}
			}
		} else if (value instanceof AccessibleObjectProxy) {
			//a single Accessible Object returned directly
			((AccessibleObjectProxy)value).setAccessor(accessor);
		}
	}
}
