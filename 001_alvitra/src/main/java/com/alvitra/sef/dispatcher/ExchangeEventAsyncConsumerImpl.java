/*
 * Wraps the library's asynchronous consumer so that event scope, address suitability and cluster
 * matching are answered by an optional bound AbstractAsyncConsumerReference. While no reference is
 * bound, the consumer behaves as local: scope is LOCAL and every suitability and cluster check
 * passes. Event processing and receiving defer to the superclass. The one change is that queue
 * failures during processEvent are rewrapped with the reference attached. Close only closes the
 * event queue.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.lib.dispatcher.EventAsyncConsumerImpl;
import com.alvitra.lib.dispatcher.EventDispatcherException;
import com.alvitra.lib.dispatcher.EventListener;
import com.alvitra.lib.evqueue.EventQueueException;
import com.alvitra.lib.evqueue.EventQueueInterruptException;
import com.alvitra.lib.filter.CompositeFilter;
import com.alvitra.lib.filter.FilterFormatException;
import com.alvitra.lib.selector.SelectorExpression;
import com.alvitra.lib.selector.SelectorFormatException;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;

/**
 * This class represents an exchange event asynchronous consumer.
 */
class ExchangeEventAsyncConsumerImpl extends EventAsyncConsumerImpl implements ExchangeEventConsumer
{
    /**
     * Transient, so it is null after deserialization and the consumer falls back to the local
     * defaults below.
     */
    transient AbstractAsyncConsumerReference reference;

    ExchangeEventAsyncConsumerImpl(String consumerName,
                                   CompositeFilter eventFilter,
                                   String eventSelector,
                                   EventListener eventListener)
        throws SelectorFormatException
    {
        super(consumerName, eventFilter, eventSelector, eventListener);
    }

    ExchangeEventAsyncConsumerImpl(String consumerName,
                                   String eventFilter,
                                   String eventSelector,
                                   EventListener eventListener)
        throws FilterFormatException, SelectorFormatException
    {
        // Parses the filter text into a CompositeFilter before delegating, so a malformed filter
        // throws FilterFormatException before the superclass constructor runs.
        this(consumerName, new CompositeFilter(eventFilter), eventSelector, eventListener);
    }

    ExchangeEventAsyncConsumerImpl(String consumerName,
                                   CompositeFilter eventFilter,
                                   EventListener eventListener)
    {
        super(consumerName, eventFilter, eventListener);
    }

    ExchangeEventAsyncConsumerImpl(String consumerName,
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

    void bind(AbstractAsyncConsumerReference reference)
    {
        this.reference = reference;
    }

    @Override
    public EventScope getEventScope()
    {
        // An unbound consumer reports LOCAL scope.
        return reference != null ? reference.getEventScope() : EventScope.LOCAL;
    }

    public boolean isSuitable(FabricAddress address)
    {
        // With a null reference, this check and the three cluster checks below return true, so an
        // unbound consumer accepts any address, cluster ID, event or component address.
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

    public void processEvent(ImmutableEventDatagram event)
        throws EventDispatcherException
    {
        try {
            // An EventDispatcherException is turned into an ExchangeEventDispatcherException
            // carrying the reference only when its cause is an EventQueueException and the
            // consumer is bound. Every other failure is rethrown unchanged, as is any failure
            // while unbound.
            super.processEvent(event);
        } catch (EventDispatcherException e) {
            if (e.getCause() instanceof EventQueueException && reference != null)
                throw new ExchangeEventDispatcherException(e, reference);
            else
                throw e;
        }
    }

    protected void close()
    {
        // Closes only the event queue inherited from the superclass.
        eventQueue.close();
    }

    protected ImmutableEventDatagram doReceive(SelectorExpression selectorExpression)
        throws EventQueueInterruptException
    {
        return super.doReceive(selectorExpression);
    }

    protected ImmutableEventDatagram doReceive(SelectorExpression selectorExpression,
                                               long timeToWait)
        throws EventQueueInterruptException
    {
        return super.doReceive(selectorExpression, timeToWait);
    }

    protected ImmutableEventDatagram doReceiveNoWait(SelectorExpression selectorExpression)
    {
        return super.doReceiveNoWait(selectorExpression);
    }
}
