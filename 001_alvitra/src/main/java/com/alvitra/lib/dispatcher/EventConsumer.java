package com.alvitra.lib.dispatcher;

import com.alvitra.lib.selector.SelectorFormatException;

/**
 * Basic event consumer interface.
 *
 */
public interface EventConsumer {
	/**
     * Gets unique consumer name in the context of a dispatcher.
     * 
     * @return unique consumer name
     */
    String getName();

	/**
     * Gets currently assigned event listener.
     * 
     * @return currently assigned event listener
     */
    EventListener getEventListener();
    
	/**
     * Sets new event listener. 
     * 
     * @param eventListener - new event listener
     */
    void setEventListener(EventListener eventListener);

    /**
     * Gets event filter string.
     * 
     * @return event filter string
     */
    String getEventFilter();
    
	/**
     * Gets event selector string.
     * 
     * @return event selector string
     */
    String getEventSelector();
    
	/**
     * Sets event selector.
     * 
     * @param eventSelector - event selector string
     */
    void setEventSelector(String eventSelector) throws SelectorFormatException;

    /**
     * Gets current state.
     * 
     * @return current state as it's defined in <tt>ConsumerState</tt>
     */
    ConsumerState getCurrentState();

	/**
     * Checks whether specified event id matches this subscriber's 
     * event filter.
     * 
     * @param eventId - event id to be checked
     * 
     * @return <tt>true</tt> indicates that event id matches this 
     * consumer's filter and 
     * <tt>false</tt> otherwise
     */
	boolean matchesEventId(String eventId);
}
