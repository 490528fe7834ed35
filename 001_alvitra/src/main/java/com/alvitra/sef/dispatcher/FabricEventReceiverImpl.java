/*
 * A pull-style event receiver. Events are held by an ExchangeEventAsyncConsumerImpl created
 * without a listener, and callers take them with the receive methods. The selector, max-depth and
 * flow-control setters change the underlying consumer only when the value differs, and then call
 * onChange. Only the selector passes true to onChange. The blocking receive variants turn
 * EventQueueInterruptException into StreamInterruptException("Receiver closed."). The variants
 * that take a selector compile it for that one call and never store it.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.lib.evqueue.EventQueueInterruptException;
import com.alvitra.lib.filter.CompositeFilter;
import com.alvitra.lib.utils.Utils;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sef.EventReceiver;
import com.alvitra.sef.EventSelectorFormatException;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.StreamInterruptException;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.enums.FlowControlMode;

class FabricEventReceiverImpl extends AbstractFabricConsumer implements EventReceiver {
    transient ExchangeEventAsyncConsumerImpl underlyingConsumer;

    FabricEventReceiverImpl(String receiverName, CompositeFilter eventFilter, String eventSelector, EventScope eventScope, boolean noLocal,
                            FabricEventDispatcherImpl dispatcher, FabricGroupLinkImpl groupLink)
    throws FabricEventDispatcherException {
        super(receiverName, eventScope, noLocal, dispatcher, groupLink);
        // A null listener registers no callback, so delivered events are taken only through the
        // receive methods below. The dispatcher-qualified name is used for the underlying
        // consumer.
        this.underlyingConsumer = new ExchangeEventAsyncConsumerImpl(dispatcher.makeConsumerFullName(receiverName), eventFilter, null);
        this.underlyingConsumer.setEventSelector(eventSelector, createSelectorExpression1(eventSelector));
    }

    public String getEventFilter() {
        return underlyingConsumer.getEventFilter();
    }

    public String getEventSelector() {
        return underlyingConsumer.getEventSelector();
    }

    @Override
    CompositeFilter getCompositeFilter() {
        return underlyingConsumer.getCompositeFilter();
    }

    @Override
    String getMode() {
        return "Receiver";
    }

    public void setEventSelector(String eventSelector) throws EventSelectorFormatException {
        // A matching selector, including both null, is a no-op. A malformed one throws before
        // anything changes, because it is compiled as the argument.
        if (!Utils.equalsNullSafe(getEventSelector(), eventSelector)) {
            underlyingConsumer.setEventSelector(eventSelector, createSelectorExpression2(eventSelector));
            onChange(true);
        }
    }

    public int getMaxDepth() {
        return underlyingConsumer.getMaxDepth();
    }

    public void setMaxDepth(int maxDepth) {
        // Setting the same depth again does nothing. A different depth is handed to the underlying
        // consumer, followed by onChange(false).
        if (getMaxDepth() != maxDepth) {
            underlyingConsumer.setMaxDepth(maxDepth);
            onChange(false);
        }
    }

    public FlowControlMode getFlowControlMode() {
        // The underlying consumer keeps its own flow-control type, which FlowControlMode.convert
        // maps in both directions.
        return FlowControlMode.convert(underlyingConsumer.getFlowControlMode());
    }

    public void setFlowControlMode(FlowControlMode flowControlMode) {
        // The comparison uses the converted public enum, so an unchanged mode skips both the
        // update and the notification.
        if (getFlowControlMode() != flowControlMode) {
            underlyingConsumer.setFlowControlMode(flowControlMode.convert());
            onChange(false);
        }
    }

    public void close() {
        try {
            // Same naming rule as the other consumers: "sys$" names use the system drop path
            // without the group link. Dispatcher failures are swallowed.
            if (getName().startsWith("sys$")) {
                dispatcher.dropSystemEventReceiver(getName());
            } else {
                dispatcher.dropEventReceiver(getName(), groupLink);
            }
        } catch (FabricEventDispatcherException exception) {
        }
    }

    /**
     * Delegates straight to the underlying consumer and, unlike the setters, calls no onChange.
     */
    public void clear() {
        underlyingConsumer.clear();
    }

    public int getCurrentDepth() {
        return underlyingConsumer.getCurrentDepth();
    }

    /**
     * Blocks in the underlying consumer. An interrupt of its queue reaches the caller as
     * StreamInterruptException, with the original exception as its cause.
     */
    public ImmutableEventDatagram receive() throws StreamInterruptException {
        try {
            return underlyingConsumer.receive();
        } catch (EventQueueInterruptException exception) {
            throw new StreamInterruptException("Receiver closed.", exception);
        }
    }

    /**
     * The timeout is passed through unchanged. What comes back when it expires is decided by the
     * underlying consumer.
     */
    public ImmutableEventDatagram receive(long timeout) throws StreamInterruptException {
        try {
            return underlyingConsumer.receive(timeout);
        } catch (EventQueueInterruptException exception) {
            throw new StreamInterruptException("Receiver closed.", exception);
        }
    }

    /**
     * Catches no EventQueueInterruptException and declares no StreamInterruptException, unlike the
     * blocking forms.
     */
    public ImmutableEventDatagram receiveNoWait() {
        return underlyingConsumer.receiveNoWait();
    }

    public ImmutableEventDatagram receive(String eventSelector) throws EventSelectorFormatException, StreamInterruptException {
        try {
            // The selector is compiled on each call. A bad one fails with
            // EventSelectorFormatException before any wait begins, and the stored selector is
            // never consulted or changed.
            return underlyingConsumer.doReceive(createSelectorExpression2(eventSelector));
        } catch (EventQueueInterruptException exception) {
            throw new StreamInterruptException("Receiver closed.", exception);
        }
    }

    public ImmutableEventDatagram receive(String eventSelector, long timeout) throws EventSelectorFormatException, StreamInterruptException {
        try {
            return underlyingConsumer.doReceive(createSelectorExpression2(eventSelector), timeout);
        } catch (EventQueueInterruptException exception) {
            throw new StreamInterruptException("Receiver closed.", exception);
        }
    }

    public ImmutableEventDatagram receiveNoWait(String eventSelector) throws EventSelectorFormatException {
        // Same one-off selector as the blocking form, passed to the non-blocking doReceiveNoWait.
        return underlyingConsumer.doReceiveNoWait(createSelectorExpression2(eventSelector));
    }
}
