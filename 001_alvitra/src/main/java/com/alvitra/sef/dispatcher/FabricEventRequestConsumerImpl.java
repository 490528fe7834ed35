/*
 * Adapts a user FabricRequestListener to the RequestListener interface of an
 * ExchangeEventRequestConsumerImpl, so the listener's return value becomes the reply to each
 * incoming request. The consumer is built with noLoopback set to true and no group link. Closing
 * drops it through the dispatcher by name, using the system path for "sys$" names.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.lib.dispatcher.RequestException;
import com.alvitra.lib.dispatcher.RequestListener;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sef.EventRequestConsumer;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.FabricRequestException;
import com.alvitra.sef.FabricRequestListener;
import com.alvitra.sef.enums.EventScope;

class FabricEventRequestConsumerImpl extends AbstractFabricConsumer implements EventRequestConsumer {
    transient ExchangeEventRequestConsumerImpl underlyingConsumer;
    transient FabricRequestListener       listener;

    FabricEventRequestConsumerImpl(String consumerName, FabricRequestListener listener, EventScope eventScope, FabricEventDispatcherImpl dispatcher) {
        // true and null fill the noLoopback and group-link slots: request consumers are always
        // created with loopback off and no group.
        super(consumerName, eventScope, true, dispatcher, null);
        // The inner Listener is registered before the listener field is set. It reads the field
        // only when a request arrives, not at registration.
        this.underlyingConsumer = new ExchangeEventRequestConsumerImpl(dispatcher.makeConsumerFullName(consumerName), new Listener());
        this.listener = listener;
    }

    @Override
    public FabricRequestListener getRequestListener() {
        return listener;
    }

    @Override
    public void setRequestListener(FabricRequestListener listener) {
        this.listener = listener;
    }

    class Listener implements RequestListener {
        public ImmutableEventDatagram onRequest(ImmutableEventDatagram event) throws RequestException {
            try {
                // The user listener's result is returned unchanged as the reply. A
                // FabricRequestException is wrapped in RequestException; unlike the direct
                // consumer, no consumer reference is attached.
                return listener.onRequest(event);
            } catch (FabricRequestException exception) {
                throw new RequestException(exception);
            }
        }
    }

    public void close() {
        try {
            // Non-system names go to dropConsumer without a group link, matching the null group
            // used at construction. Dispatcher failures are swallowed.
            if (getName().startsWith("sys$")) {
                dispatcher.dropSystemConsumer(getName());
            } else {
                dispatcher.dropConsumer(getName());
            }
        } catch (FabricEventDispatcherException exception) {
        }
    }

    RequestConsumerReferenceImpl getReference() {
        // A null reference casts to null. A reference of any other type makes the cast throw
        // ClassCastException.
        return (RequestConsumerReferenceImpl)reference;
    }

    @Override
    String getMode() {
        return "Request";
    }
}
