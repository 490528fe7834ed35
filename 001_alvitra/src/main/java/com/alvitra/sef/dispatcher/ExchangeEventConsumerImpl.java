/*
 * Synchronous counterpart of the asynchronous exchange consumer: it extends the library's
 * EventConsumerImpl and answers scope, address suitability and cluster matching through an
 * optional DirectConsumerReferenceImpl. While no reference is bound, the consumer acts as local,
 * with LOCAL scope and every check passing. Event processing goes straight to the superclass, and
 * its exceptions are not rewrapped.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.lib.dispatcher.EventConsumerImpl;
import com.alvitra.lib.dispatcher.EventDispatcherException;
import com.alvitra.lib.dispatcher.EventException;
import com.alvitra.lib.dispatcher.EventListener;
import com.alvitra.lib.filter.CompositeFilter;
import com.alvitra.lib.filter.FilterFormatException;
import com.alvitra.lib.selector.SelectorExpression;
import com.alvitra.lib.selector.SelectorFormatException;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;

/**
 * This class represents an exchange event consumer.
 */
class ExchangeEventConsumerImpl extends EventConsumerImpl implements ExchangeEventConsumer
{
    /**
     * Transient, so it is null after deserialization, which puts the consumer back on the local
     * defaults.
     */
    transient DirectConsumerReferenceImpl reference;

    ExchangeEventConsumerImpl(String consumerName,
                              CompositeFilter eventFilter,
                              String eventSelector,
                              EventListener eventListener)
        throws SelectorFormatException
    {
        super(consumerName, eventFilter, eventSelector, eventListener);
    }

    ExchangeEventConsumerImpl(String consumerName,
                              String eventFilter,
                              String eventSelector,
                              EventListener eventListener)
        throws FilterFormatException, SelectorFormatException
    {
        // The filter string is parsed before delegating, so a bad filter throws
        // FilterFormatException before the superclass constructor runs.
        this(consumerName, new CompositeFilter(eventFilter), eventSelector, eventListener);
    }

    ExchangeEventConsumerImpl(String consumerName,
                              CompositeFilter eventFilter,
                              EventListener eventListener)
    {
        super(consumerName, eventFilter, eventListener);
    }

    ExchangeEventConsumerImpl(String consumerName,
                              String eventFilter,
                              EventListener eventListener)
        throws FilterFormatException
    {
        this(consumerName, new CompositeFilter(eventFilter), eventListener);
    }

    protected void setName(String value)
    {
        super.setName(value);
    }

    void bind(DirectConsumerReferenceImpl reference)
    {
        this.reference = reference;
    }

    @Override
    public EventScope getEventScope()
    {
        // Takes the scope from the bound reference; an unbound consumer is LOCAL.
        return reference != null ? reference.getEventScope() : EventScope.LOCAL;
    }

    public boolean isSuitable(FabricAddress address)
    {
        // This check and the cluster checks below return true when no reference is bound, so an
        // unbound consumer matches any address, cluster ID, event or component address.
        return (reference == null) || reference.isSuitable(address);
    }

    public boolean matchesCluster(byte clusterID)
    {
        return (reference == null) || reference.matchesCluster(clusterID);
    }

    public boolean matchesCluster(ImmutableEventDatagram event)
    {
        return (reference == null) || reference.matchesCluster(event);
    }

    public boolean matchesCluster(FabricAddress componentAddress)
    {
        return (reference == null) || reference.matchesCluster(componentAddress);
    }

    public CompositeFilter getCompositeFilter()
    {
        return super.getCompositeFilter();
    }

    public SelectorExpression getSelectorExpression()
    {
        return super.getSelectorExpression();
    }

    protected void setEventSelector(String eventSelector,
                                    SelectorExpression selectorExpression)
    {
        super.setEventSelector(eventSelector, selectorExpression);
    }

    @Override
    public void processEvent(ImmutableEventDatagram event)
        throws EventDispatcherException,
               EventException
    {
        // Unlike the asynchronous consumer, this does not rewrap queue failures with the
        // reference; both declared exception types pass through from the superclass as thrown.
        super.processEvent(event);
    }
}
