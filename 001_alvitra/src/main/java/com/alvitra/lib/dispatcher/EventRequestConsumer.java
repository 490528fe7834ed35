package com.alvitra.lib.dispatcher;

/**
 * Basic event request consumer interface.
 *
 */
public interface EventRequestConsumer {
	/**
     * Gets unique consumer name in the context of a dispatcher.
     * 
     * @return unique consumer name
     */
    String getName();

	/**
     * Gets currently assigned request listener.
     * 
     * @return currently assigned request listener
     */
    RequestListener getRequestListener();
    
	/**
     * Sets new request listener. 
     * 
     * @param requestListener - new request listener
     */
    void setRequestListener(RequestListener requestListener);

    /**
     * Gets current state.
     * 
     * @return current state as it's defined in <tt>ConsumerState</tt>
     */
    ConsumerState getCurrentState();
}
