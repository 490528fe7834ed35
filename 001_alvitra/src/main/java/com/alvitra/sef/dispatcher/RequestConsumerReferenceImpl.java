/*
 * Represents a request consumer endpoint with the REQUEST_CONSUMER role and links three objects
 * both ways: the FabricEventRequestConsumerImpl passed in, its underlying exchange consumer, and
 * this reference. Name and current state are not stored here but read from the underlying
 * consumer, and a rename through update is written to that consumer before the inherited endpoint
 * update runs. skipCheck reports true for references flagged as special.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.lib.dispatcher.ConsumerState;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.moderator.ExchangeRole;
import com.alvitra.sef.moderator.RequestConsumerReference;

class RequestConsumerReferenceImpl extends EndpointReferenceImpl implements RequestConsumerReference, ExchangeConsumerReference
{
	ExchangeEventRequestConsumerImpl underlyingConsumer;
	/**
	 * Transient, so Java serialization leaves it out and it reads back as false; it is the only
	 * input that can make skipCheck true in this class.
	 */
	transient boolean isSpecial = false;
	
	//============================================================================
	RequestConsumerReferenceImpl(FabricEventRequestConsumerImpl fabricImpl, FabricAddress componentAddress, EventScope eventScope, FabricAddress address)
	{
		super(ExchangeRole.REQUEST_CONSUMER, componentAddress, eventScope, address);
		// Must come before any getName or getCurrentState call, since both read through
		// underlyingConsumer; a null underlying consumer fails here with a NullPointerException
		// from the back-link call.
		bind(fabricImpl.underlyingConsumer);
		fabricImpl.bind(this);
	}
	
	//============================================================================
	void bind(ExchangeEventRequestConsumerImpl underlyingConsumer)
	{
		this.underlyingConsumer = underlyingConsumer;
		// The field is set before the back-link call, so it is already in place when the
		// underlying consumer receives this reference.
		underlyingConsumer.bind(this);
	}
	
	//============================================================================
	// ExchangeConsumerReference
	
	//============================================================================
	/*
	 * @see com.alvitra.sef.dispatcher.ExchangeConsumerReference#update(java.lang.String, com.alvitra.sef.exchange.FabricAddress, com.alvitra.sef.exchange.FabricAddress, com.alvitra.sef.dispatcher.AbstractExchange)
	 */
	
	@Override	
	public void update(String name, FabricAddress componentAddress, FabricAddress address, AbstractExchange exchange)
	{
		// The name lives on the underlying consumer, so it is set there, and the inherited update
		// then handles the addresses and the exchange.
		underlyingConsumer.setName(name);
		update(componentAddress, address, exchange);
	}
	
	//============================================================================
	// RequestConsumerReference
	
	//============================================================================
	/*
	 * @see com.alvitra.sef.moderator.RequestConsumerReference#getName()
	 */
	
	@Override	
	public String getName()
	{
		return underlyingConsumer.getName();
	}
	
	//============================================================================
	/*
	 * @see com.alvitra.sef.moderator.RequestConsumerReference#getCurrentState()
	 */
	
	@Override
	public ConsumerState getCurrentState()
	{
		return underlyingConsumer.getCurrentState();
	}
	
	//============================================================================
    @Override
    public String toString()
    {
    	return exchangeRole + ": " + super.toString();
    }
    
	//============================================================================
	boolean skipCheck()
	{
		return isAccessorSession() || isSpecial;
	}

	//============================================================================
	boolean isAccessorSession()
	{
		// Always false in this class, so skipCheck depends on isSpecial alone unless a subclass
		// overrides this method.
		return false;
	}
}
