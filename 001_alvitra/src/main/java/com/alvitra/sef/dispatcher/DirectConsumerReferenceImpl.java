/*
 * A direct-consumer reference that hands name, filter, selector, matching and state queries to a
 * bound ExchangeEventConsumerImpl. Binding goes both ways: bind stores the consumer and calls the
 * consumer's bind with this reference. The fabric constructor also binds the fabric consumer back
 * to this reference and keeps the group link, while the other constructor passes a null link.
 * initSelectorExpression parses the consumer's own selector text and stores the text and its
 * parsed form back on the consumer.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.lib.dispatcher.ConsumerState;
import com.alvitra.lib.filter.CompositeFilter;
import com.alvitra.lib.selector.SelectorExternalDataSource;
import com.alvitra.lib.selector.SelectorFormatException;
import com.alvitra.lib.selector.parser.SelectorParser;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.moderator.DirectConsumerReference;
import com.alvitra.sef.moderator.ExchangeRole;

class DirectConsumerReferenceImpl extends EventConsumerReferenceImpl
	implements DirectConsumerReference, ExchangeConsumerReference {
	/**
	 * Package-private so that update(reference) on another instance can read it.
	 */
	ExchangeEventConsumerImpl underlyingConsumer;
	
	
	DirectConsumerReferenceImpl(FabricEventDirectConsumerImpl fabricConsumer, 
			FabricAddress componentAddress, EventScope scope, 
			FabricAddress address, boolean noLocal,
			FabricGroupLinkImpl fabricLink) {
		super(ExchangeRole.DIRECT_CONSUMER, componentAddress, scope, 
				address, noLocal, fabricLink);
		bind(fabricConsumer.underlyingConsumer);
		fabricConsumer.bind(this);
	}
	
	DirectConsumerReferenceImpl(ExchangeEventConsumerImpl eventConsumer, 
			FabricAddress componentAddress, EventScope scope, 
			FabricAddress address, boolean noLocal) {
		super(ExchangeRole.DIRECT_CONSUMER, componentAddress, scope, 
				address, noLocal, null);
		bind(eventConsumer);
	}
	
	/**
	 * The field is set before the consumer's bind call, so it already holds the new consumer while
	 * that call runs.
	 */
	void bind(ExchangeEventConsumerImpl eventConsumer) {
		underlyingConsumer = eventConsumer;
		eventConsumer.bind(this);
	}
	
	/**
	 * Takes over the other reference's consumer, which is then bound to this reference.
	 */
	void update(DirectConsumerReferenceImpl reference) {
		bind(reference.underlyingConsumer);
	}
	
	/**
	 * Renames the underlying consumer, then hands the addresses and exchange to the inherited
	 * update.
	 */
	public void update(String componentName, 
			FabricAddress componentAddress, FabricAddress address,
			AbstractExchange exchange) {
		underlyingConsumer.setName(componentName);
		update(componentAddress, address, exchange);
	}


	public String getName() {
		return underlyingConsumer.getName();
	}
	
	public String getEventFilter() {
		return underlyingConsumer.getEventFilter();
	}
	
	public String getEventSelector() {
		return underlyingConsumer.getEventSelector();
	}
	
	public CompositeFilter getCompositeFilter() {
		return underlyingConsumer.getCompositeFilter();
	}
	
	/**
	 * Re-parses the consumer's current selector text against the given data source.
	 */
	public void initSelectorExpression(
			SelectorExternalDataSource externalDataSource) {
		setEventSelector(getEventSelector(), externalDataSource);
	}
	
	private void setEventSelector(String consumerSelector, 
			SelectorExternalDataSource externalDataSource) {
		try {
			// A null selector is stored with a null expression and the parser is not called.
			underlyingConsumer.setEventSelector(
					consumerSelector, consumerSelector != null ? 
							SelectorParser.parse(consumerSelector, externalDataSource) :
							null);
		} 
		catch (SelectorFormatException e) {
			Trace.logException(this, e, true);
			Trace.logError(this, "Setting of event selector '" + 
					consumerSelector + "' for consumer '" +
					getName() + "' failed.");
		}
	}		
	
	public boolean matches(ImmutableEventDatagram event) {
		return underlyingConsumer.matches(event);
	}

	public ConsumerState getCurrentState() {
		return underlyingConsumer.getCurrentState();
	}
	
	public boolean matchesEventId(String identity) {
		return underlyingConsumer.matchesEventId(identity);
	}
	
	/**
	 * Adds the consumer's event filter after the role and the inherited description.
	 */
	public String toString() {
		return exchangeRole + ": " + super.toString() + ", " +
				getEventFilter();
	}
}
