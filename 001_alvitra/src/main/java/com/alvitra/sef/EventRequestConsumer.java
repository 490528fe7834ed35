package com.alvitra.sef;

import com.alvitra.sef.enums.EventScope;

/**
 * Interface EventRequestConsumer defines the contract for the Fabric Request Consumer. 
 *
 */
public interface EventRequestConsumer
{
	/**
	 * Returns the Request Consumer unique name.
	 * 
	 * @return	the Request Consumer unique name.
	 */
	public String getName();
	
	/**
	 * Returns the {@link FabricRequestListener}, Observer of
	 * the Request Consumer to start an event delivery to the Listener.
	 * 
	 * @return the {@link FabricRequestListener}, Observer of the Request consumer.
	 */
	public FabricRequestListener getRequestListener();
	
	/**
	 * Assigns an instance of {@link FabricRequestListener} 
	 * as initiator of the Consumer observation.
	 * 
	 * @param requestListener {@link FabricRequestListener} 
	 * to bind to the Request Consumer for the Event delivery
	 */
	public void setRequestListener(
		FabricRequestListener requestListener);

	/**
	 * Returns an instance of {@link EventScope} of the distribution criteria of the Request consumer.
	 * 
	 * @return	an instance of EventScope of the distribution criteria of the Request consumer.
	 */
	public EventScope getEventScope();
	
	/**
	 * Closes the Request consumer
	 */
	public void close();
}
