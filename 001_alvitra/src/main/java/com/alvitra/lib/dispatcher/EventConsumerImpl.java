package com.alvitra.lib.dispatcher;

import com.alvitra.lib.filter.CompositeFilter;
import com.alvitra.lib.filter.FilterFormatException;
import com.alvitra.lib.filter.FilterUtils;
import com.alvitra.lib.selector.SelectorExpression;
import com.alvitra.lib.selector.SelectorFormatException;
import com.alvitra.lib.selector.parser.SelectorParser;
import com.alvitra.sdo.AbstractNamedObject;
import com.alvitra.sdo.ImmutableEventDatagram;

/**
 * Basic event consumer implementation. 
 *
 */
public class EventConsumerImpl extends AbstractNamedObject implements EventConsumer {
	
//================================================================================
//	Fields
//================================================================================
	
	/** Composite event filter */
	protected CompositeFilter eventFilter;
	/** Event selector string */
	protected String eventSelector;
	/** Readiness indicator */
	protected transient boolean isReady;
	/** Selector expression object */
	protected transient SelectorExpression selectorExpression;
    /** Assigned listener */
    protected transient EventListener listener;
	/** Consumer state */
	protected transient ConsumerState consumerState = new ConsumerState();

//================================================================================
//	Constructors
//================================================================================
	
    /**
     * Creates new basic consumer.  
     * 
     * @param consumerName   - consumer name
     * @param eventFilter    - event filter
     * @param eventSelector  - event selector
     * @param listener       - event listener
	 * 
	 * @throws FilterFormatException
	 * @throws SelectorFormatException
     */
    protected EventConsumerImpl(String consumerName, String eventFilter, String eventSelector, EventListener listener) throws FilterFormatException, SelectorFormatException {
		this(consumerName, new CompositeFilter(eventFilter), eventSelector, listener);
	}
	
//================================================================================
//	EventConsumer implementation
//================================================================================

	@Override
	public String getEventFilter() {
		// Returns the filter rendered as a string, not the string the consumer was given.
		return ( eventFilter.toString() );
	}

	@Override
	public EventListener getEventListener() {
		return ( listener );
	}

	@Override
	public void setEventListener(EventListener eventListener) {
		this.listener = eventListener;
	}
	
	@Override
	public String getEventSelector() {
		return eventSelector;
	}
	
	/**
	 * The selector is parsed before either field changes, so a bad selector leaves the old
	 * selector in place. Passing null clears it, and then every event matches.
	 */
	@Override
	public void setEventSelector(String eventSelector) throws SelectorFormatException {
		selectorExpression = (eventSelector != null)? SelectorParser.parse(eventSelector) : null;
		this.eventSelector = eventSelector;
	}

	@Override
	public ConsumerState getCurrentState() {
		return consumerState;
	}
	
	/**
	 * Checks whether specified event id matches this consumer's event filter.
	 * 
	 * @param eventId - event id to be checked
	 */
	@Override
	public boolean matchesEventId(String eventId) {
		// Tests the event id against the filter only; the selector is checked separately in
		// matches.
		return FilterUtils.matches(eventId, eventFilter);
	}
	
//================================================================================
//	Protected methods
//================================================================================
	
	/**
     * Creates new consumer.
     * 
     * @param consumerName - consumer name (if <tt>null</tt> auto generated name will be used)
     * @param eventFilter  - event filter
     * @param listener     - event listener
     */
    protected EventConsumerImpl(final String consumerName, final CompositeFilter eventFilter, final EventListener listener) {
    	// A null name is passed through to the superclass, which supplies the name.
    	super(consumerName);
		this.eventFilter = eventFilter;
		this.listener = listener;
	}
    
    protected EventConsumerImpl(String consumerName, String eventFilter, EventListener listener) throws FilterFormatException {
    	this(consumerName, new CompositeFilter(eventFilter), listener);
    }

    /**
     * Creates new consumer.
     * 
     * @param consumerName   - consumer name (if <tt>null</tt> auto generated name will be used)
     * @param eventFilter    - event filter
     * @param eventSelector  - event selector
     * @param listener       - event listener
	 * 
	 * @throws SelectorFormatException
     */
    protected EventConsumerImpl(final String consumerName, final CompositeFilter eventFilter, final String eventSelector, final EventListener listener) throws SelectorFormatException {
    	this(consumerName, eventFilter, listener);
    	setEventSelector(eventSelector);
	}
    
    /**
     * Sets new name.
     * 
     * @param name - new name
     */
    protected void setName(final String name) {
        this.name = name;
    }

	/**
	 * Gets consumer prefix.
	 * @return consumer prefix string
	 */
	protected String getPrefix() {
		return "Direct";
	}
	
	/**
	 * Checks whether consumer is ready.
	 * 
	 * @return <tt>true</tt> indicates consumer is
	 * ready and <tt>false</tt> otherwise
	 */
	protected boolean isReady() { 
		return isReady; 
	}
	
	/**
	 * Sets consumer readiness.
	 */
	protected void setReady() {
		this.isReady = true;
	}
	
	/** 
	 * Gets consumer complete filter.
	 * 
	 * @return consumer complete filter
	 */
	protected CompositeFilter getCompositeFilter() {
		return ( eventFilter );
	}

	/**
	 * Gets event selector expression.
	 * 
	 * @return event selector expression
	 */
	protected SelectorExpression getSelectorExpression() {
		return selectorExpression;
	}
	
	/**
	 * Sets consumer event selector.
	 * 
	 * @param eventSelector - event selector string
	 * @param selectorExpression - prepared event selector expression
	 */
	protected void setEventSelector(String eventSelector, SelectorExpression selectorExpression) {
		this.eventSelector = eventSelector;
		this.selectorExpression = selectorExpression;
	}
	
	/**
	 * Checks whether consumer should receive certain event.
	 * 
	 * @param event - event to be used for filtering
	 * 
	 * @return <tt>true</tt> indicates event must be 
	 * delivered to listener and <tt>false</tt> otherwise
	 */
	public boolean matches(ImmutableEventDatagram event) {
		return (selectorExpression == null || selectorExpression.matches(event));
	}
	
	/** 
	 * Performs processing of the event. 
	 * 
	 * @param event - event to be processed
	 * 
	 * @throws EventDispatcherException
	 * @throws EventException
	 */
	protected void processEvent(ImmutableEventDatagram event) throws EventDispatcherException, EventException {
		consumerState.busy(event);
		listener.onEvent(event);
		consumerState.free();
	}
}
