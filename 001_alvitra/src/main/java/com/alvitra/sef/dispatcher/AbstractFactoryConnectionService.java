package com.alvitra.sef.dispatcher;

import com.alvitra.Logger;
import com.alvitra.Trace;
import com.alvitra.ds.schema.server.ServerObject;
import com.alvitra.sdo.AdvisoryEventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sdo.operation.SLCallable;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.FabricUnboundEventException;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.factory.connection.FactoryConnectionService;
import com.alvitra.slex.DSLComponent;
import com.alvitra.slex.MFSession;

/**
 * Abstract factory connection service.
 * 
 */
public abstract class AbstractFactoryConnectionService
	implements FactoryConnectionService, SLCallable
{
	/**
	 * Component.
	 */
	protected AbstractFabricComponent component;
	/**
	 * Server object.
	 */
	protected ServerObject serverObject;
	/**
	 * Fetch size for "slcallable".
	 */
	protected int fetchSize = 300;
	
	/**
	 * Constructor.
	 */
	public AbstractFactoryConnectionService() {}

	/* (non-Javadoc)
	 * @see com.alvitra.sef.factory.connection.FactoryConnectionService#init(com.alvitra.sef.FabricComponent, com.alvitra.ds.schema.server.ServerObject)
	 */
	public void init(FabricComponent component, ServerObject serverObject) throws Exception {
		// The component must be an AbstractFabricComponent; onInit runs only after both fields are
		// set.
		this.component = (AbstractFabricComponent)component;
		this.serverObject = serverObject;
		onInit();
	}
	
	/**
	 * Performs initialization.
	 * 
	 * @throws Exception
	 */
	protected abstract void onInit() throws Exception;
	
	/* (non-Javadoc)
	 * @see com.alvitra.sef.factory.connection.FactoryConnectionService#onServerDrop(com.alvitra.ds.schema.server.ServerObject)
	 */
	public void onServerDrop(ServerObject serverObject) {
	}
	
	/**
	 * Returns flag indicating whether the context is native for the session.
	 * 
	 * @param frame MF session
	 * @return Always true
	 */
	public boolean isNativeContext(MFSession frame) {
		return true;
	}
	
	/**
	 * Returns component.
	 * 
	 * @return Component
	 */
	public FabricComponent getComponent() {
		return component;
	}

	/**
	 * Returns server object.
	 * 
	 * @return Server object
	 */
	public ServerObject getServerObject () {
		return serverObject;
	}
	
	/**
	 * Returns fetch size.
	 * 
	 * @return Fetch size
	 */
	public int getFetchSize() {
		return fetchSize;
	}
	
	/**
	 * Sets fetch size.
	 * 
	 * @param fetchSize Fetch size
	 */
	public void setFetchSize(int fetchSize) {
		this.fetchSize = fetchSize;
	}
	
	/**
	 * Raises system advisory through the component.
	 * 
	 * @param advisory Advisory to be raised
	 */
	public void raiseSystemAdvisory (AdvisoryEventDatagram advisory)
		throws FabricEventSourceException, FabricUnboundEventException, FabricEventException
	{
		component.raiseSystemAdvisory(advisory);
	}
	
	/**
	 * Creates asynchronous consumer of system events.
	 */
	public FabricEventAsyncConsumerImpl createSystemEventAsyncConsumer(
			String name, FabricEventListener listener, String id, String selector, EventScope scope, boolean ignoreLocal) 
				throws FabricEventDispatcherException {
		// This goes straight to the component's dispatcher and relies on init having been called
		// first.
		return component.dispatcher.createSystemEventAsyncConsumer(name, listener, id, selector, scope, ignoreLocal);
	}

	/**
	 * Raises event through the component.
	 * 
	 * @param event Event to be raised
	 * @param scope Event scope
	 * @param interval Time to live
	 */
	public void raiseEvent(ImmutableEventDatagram event, EventScope scope, long interval) 
		throws FabricEventSourceException, FabricUnboundEventException, FabricEventException
	{
		component.raiseEvent(event, scope, interval);
	}

	/**
	 * Binds producer for the event.
	 * 
	 * @param id Event id
	 */
	public void bindProducerFor(String id) throws FabricEventDispatcherException {
		component.bindProducerFor(id);
	}
	
	/**
	 * Unbinds producer for the event.
	 * 
	 * @param id Event id
	 */
	public void unbindProducerFor(String id) {
		component.unbindProducerFor(id);
	}

	/**
	 * Logs debug message.
	 * 
	 * @param message Message
	 */
	protected void logDebug(String message) {
		// Messages go to the component's own log when it is a Logger, otherwise to the global
		// trace.
		if (component instanceof Logger)
			((Logger)component).logDebug(message);
		else
			Trace.logDebug(this, message);
	}

	/**
	 * Logs info message.
	 * 
	 * @param message Message
	 */
	protected void logInfo(String message) {
		if (component instanceof Logger)
			((Logger)component).logInfo(message);
		else
			Trace.logInfo(this, message);
	}

	/**
	 * Logs error message.
	 * 
	 * @param message Message
	 */
	protected void logError(String message) {
		if (component instanceof Logger)
			((Logger)component).logError(message);
		else
			Trace.logError(this, message);
	}
	
	/**
	 * Creates DSL component based on the callable.
	 * 
	 * @param callable Callable object
	 * @return DSL component
	 */
	protected <T> DSLComponent<T> getDSLComponent(final T callable) {
		// The returned wrapper reads the component type on each call, so it reflects later type
		// changes.
		return new DSLComponent<T>() {
			
			public String getType() {
				return component.getType();
			}

			public T getCallable() {
				return callable;
			}
		};
	}
}
