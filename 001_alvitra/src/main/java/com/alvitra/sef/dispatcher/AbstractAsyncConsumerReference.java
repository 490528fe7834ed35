/*
 * Represents an asynchronous exchange consumer as a reference that forwards name, filter,
 * selector, depth, flow control and state queries to a bound ExchangeEventAsyncConsumerImpl.
 * Binding works both ways: the reference keeps the consumer and the consumer is bound to the
 * reference, and update can rebind to the consumer of another reference. Selectors are parsed only
 * when initSelectorExpression supplies an external data source. A consumer that is not local to
 * the exchange reports its depth through a remote operation call.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.lib.dispatcher.ConsumerState;
import com.alvitra.lib.filter.CompositeFilter;
import com.alvitra.lib.selector.SelectorExternalDataSource;
import com.alvitra.lib.selector.SelectorFormatException;
import com.alvitra.lib.selector.parser.SelectorParser;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.enums.FlowControlMode;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.exchange.FabricExchangeException;
import com.alvitra.sef.moderator.ExchangeRole;

/**
 * <code>AbstractAsyncConsumerReference</code> is a reference to an
 * asynchronous exchange consumer.
 */
abstract class AbstractAsyncConsumerReference
extends EventConsumerReferenceImpl
implements ExchangeConsumerReference {

    /**
     * Holds the real consumer state; it is set only through bind, and update copies another
     * reference's consumer in.
     */
    ExchangeEventAsyncConsumerImpl underlyingConsumer;

    AbstractAsyncConsumerReference(ExchangeRole role,
                                   FabricAddress componentAddress,
                                   EventScope scope,
                                   FabricAddress address,
                                   boolean noLocal,
                                   FabricGroupLinkImpl groupLink,
                                   ExchangeEventAsyncConsumerImpl consumer) {
        super(role, componentAddress, scope, address, noLocal, groupLink);
        // Binding in the constructor lets every getter dereference underlyingConsumer; a null
        // consumer fails here with NullPointerException.
        bind(consumer);
    }

    void bind(ExchangeEventAsyncConsumerImpl consumer) {
        underlyingConsumer = consumer;
        // The consumer is bound back to this reference, so after update the consumer taken from
        // the source reference points here.
        underlyingConsumer.bind(this);
    }

    void update(AbstractAsyncConsumerReference source) {
        bind(source.underlyingConsumer);
    }

    @Override
    public void update(String consumerName,
                       FabricAddress componentAddress,
                       FabricAddress fabricAddress,
                       AbstractExchange exchange) {
        // Only the name is stored on the consumer; the addresses and exchange go to the inherited
        // update.
        underlyingConsumer.setName(consumerName);
        update(componentAddress, fabricAddress, exchange);
    }

    @Override
    public String getName() {
        return underlyingConsumer.getName();
    }

    @Override
    public String getEventFilter() {
        return underlyingConsumer.getEventFilter();
    }

    @Override
    public String getEventSelector() {
        return underlyingConsumer.getEventSelector();
    }

    public int getMaxDepth() {
        return underlyingConsumer.getMaxDepth();
    }

    public FlowControlMode getFlowControlMode() {
        return FlowControlMode.convert(underlyingConsumer.getFlowControlMode());
    }

    @Override
    public CompositeFilter getCompositeFilter() {
        return underlyingConsumer.getCompositeFilter();
    }

    @Override
    public void initSelectorExpression(SelectorExternalDataSource externalDataSource) {
        // Re-parses the selector text the consumer already holds, now resolving it against the
        // given external data source.
        setEventSelector(getEventSelector(), externalDataSource);
    }

    private void setEventSelector(String expression, SelectorExternalDataSource externalDataSource) {
        try {
            // A null expression skips the parser and sets a null parsed selector.
            underlyingConsumer.setEventSelector(expression, (expression != null) ? SelectorParser.parse(expression, externalDataSource) : null);
        } catch (SelectorFormatException sfe) {
            // Parse errors are logged rather than thrown, so the consumer keeps its previous
            // selector and callers carry on.
            Trace.logException(this, sfe, true);
            Trace.logError(this, "Setting of event selector '" + expression + "' for consumer '" + getName() + "' failed.");
        }
    }

    @Override
    public ConsumerState getCurrentState() {
        return underlyingConsumer.getCurrentState();
    }

    @Override
    public boolean matchesEventId(String eventId) {
        return underlyingConsumer.matchesEventId(eventId);
    }

    public int getCurrentDepth()
    throws FabricExchangeException {
        // exchange and address are inherited; only a consumer local to the exchange answers from
        // memory.
        if (exchange.isLocal(address)) {
            return underlyingConsumer.getCurrentDepth();
        } else {
            // Remote consumer: query its depth through an exchange operation
            return (Integer) invokeOperation("getCurrentDepth", null, null);
        }
    }

    // Helper methods for ExchangeConsumerReference methods
    private Object invokeOperation(String operationName, Class parameterType, Object parameter)
    throws FabricExchangeException {
        // A null parameter type or value becomes an empty array, otherwise a one-element array;
        // the code 41 is passed to the inherited invokeOperation as is.
        return invokeOperation(41,
                               operationName,
                               (parameterType != null) ? new Class[] {parameterType} : new Class[0],
                               (parameter != null) ? new Object[] {parameter} : new Object[0]);
    }

    @Override
    public String toString() {
        // Combines the exchange role, the inherited description and the consumer's event filter.
        return exchangeRole + ": " + super.toString() + ", " + getEventFilter();
    }
}
