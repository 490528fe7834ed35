/*
 * Wraps an ExchangeEventConsumerImpl so that each event it accepts is passed at once to a
 * user-supplied FabricEventListener, inside the underlying consumer's own callback. The
 * constructor registers an inner Listener, not the user listener, with the underlying consumer,
 * then installs the initial selector. Filter and selector state live only in the underlying
 * consumer, and the getters read it from there. Selector changes go to the underlying consumer and
 * are then reported through onChange. close() asks the dispatcher to drop the consumer.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.lib.dispatcher.EventException;
import com.alvitra.lib.dispatcher.EventListener;
import com.alvitra.lib.filter.CompositeFilter;
import com.alvitra.lib.utils.Utils;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sef.EventConsumer;
import com.alvitra.sef.EventSelectorFormatException;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.enums.DispatchMode;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.EventConsumerReference;

class FabricEventDirectConsumerImpl extends AbstractFabricConsumer implements EventConsumer {
    transient ExchangeEventConsumerImpl underlyingConsumer;
    /**
     * Read again on every delivered event by the inner Listener, so a replacement set through
     * setEventListener applies from the next event on.
     */
    transient FabricEventListener       listener;

    FabricEventDirectConsumerImpl(String consumerName, CompositeFilter eventFilter, String eventSelector,
                                  FabricEventListener listener, EventScope eventScope, boolean noLoopback,
                                  FabricEventDispatcherImpl dispatcher, FabricGroupLinkImpl groupLink)
    throws FabricEventDispatcherException {
        super(consumerName, eventScope, noLoopback, dispatcher, groupLink);
        this.listener = listener;
        // The inner Listener sits between the underlying consumer and the user listener so that
        // listener failures can be tagged and rewrapped before they leave.
        this.underlyingConsumer = new ExchangeEventConsumerImpl(dispatcher.makeConsumerFullName(consumerName),
                                                                eventFilter, new Listener());
        // The selector text and its compiled expression are stored together, so getEventSelector
        // can return the original string.
        this.underlyingConsumer.setEventSelector(eventSelector, createSelectorExpression1(eventSelector));
    }

    @Override
    public FabricEventListener getEventListener() {
        return listener;
    }

    @Override
    public void setEventListener(FabricEventListener listener) {
        this.listener = listener;
    }

    @Override
    public String getEventFilter() {
        return underlyingConsumer.getEventFilter();
    }

    @Override
    CompositeFilter getCompositeFilter() {
        return underlyingConsumer.getCompositeFilter();
    }

    @Override
    String getMode() {
        return "Direct";
    }

    public String getEventSelector() {
        return underlyingConsumer.getEventSelector();
    }

    public void setEventSelector(String eventSelector) throws EventSelectorFormatException {
        // Equal selectors, including both null, change nothing and fire no onChange. A real change
        // calls onChange(true), whereas the receiver's depth and flow-control setters pass false.
        if (!Utils.equalsNullSafe(getEventSelector(), eventSelector)) {
            // The argument is compiled before the call, so a malformed selector throws
            // EventSelectorFormatException and leaves the stored selector and the change
            // notification untouched.
            underlyingConsumer.setEventSelector(eventSelector, createSelectorExpression2(eventSelector));
            onChange(true);
        }
    }

    public DispatchMode getDispatchMode() {
        return DispatchMode.DIRECT;
    }

    /**
     * A non-static inner class, so it reads the enclosing consumer's current listener and
     * underlyingConsumer fields.
     */
    class Listener implements EventListener {
        public void onEvent(ImmutableEventDatagram event) throws EventException {
            try {
                listener.onEvent(event);
            } catch (FabricEventException exception) {
                // A FabricEventException is tagged with this consumer's reference only when that
                // reference is an EventConsumerReference. It is then wrapped as the EventException
                // that EventListener declares. Unchecked exceptions pass through unwrapped.
                if (underlyingConsumer.reference instanceof EventConsumerReference)
                    exception.setConsumer((EventConsumerReference)underlyingConsumer.reference);
                throw new EventException(exception);
            }
        }
    }

    public void close() {
        try {
            // Names starting with "sys$" go to dropSystemConsumer without the group link. All
            // others go to dropEventConsumer with it. A FabricEventDispatcherException is
            // swallowed, so close() never reports failure.
            if (getName().startsWith("sys$")) {
                dispatcher.dropSystemConsumer(getName());
            } else {
                dispatcher.dropEventConsumer(getName(), groupLink);
            }
        } catch (FabricEventDispatcherException exception) {
        }
    }
}
