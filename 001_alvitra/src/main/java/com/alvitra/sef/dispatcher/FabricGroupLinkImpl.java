/*
 * Represents one connection's membership in one group. Raising events and creating or dropping
 * consumers by name are forwarded to the connection, with this link passed along so the results
 * are bound to the group. Package-level drops that take a consumer object skip the connection and
 * go straight to the component's dispatcher. Each link owns a LocalEventDispatcher, started in the
 * constructor and stopped in destroy only after the consumers held in the inherited storage are
 * destroyed.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sef.EventAsyncConsumer;
import com.alvitra.sef.EventConsumer;
import com.alvitra.sef.EventReceiver;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.FabricUnboundEventException;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.group.FabricGroup;
import com.alvitra.sef.group.FabricGroupLink;
import com.alvitra.sef.group.FabricGroupManagerException;

class FabricGroupLinkImpl extends AbstractFabricConsumerStorage implements FabricGroupLink {
    AbstractFabricConnection connection;
    AbstractFabricGroup group;
    /**
     * Bound to the component's dispatcher instance. It is cleared in destroy, so the link cannot
     * use it after destruction.
     */
    FabricEventDispatcherImpl.LocalEventDispatcher localDispatcher;

    FabricGroupLinkImpl(AbstractFabricConnection connection, AbstractFabricGroup group) {
        this.connection = connection;
        this.group = group;
        // The qualified inner-class creation ties the local dispatcher to this connection's
        // component dispatcher. It is started at once, so a new link already has a running
        // dispatcher.
        this.localDispatcher = connection.component.dispatcher.new LocalEventDispatcher();
        this.localDispatcher.start();
    }

    public FabricGroup getGroup() {
        return group;
    }

    public void raiseEvent(ImmutableEventDatagram event, EventScope eventScope, long timeToLive)
    throws FabricConnectionException, FabricEventSourceException, FabricUnboundEventException, FabricEventException {
        // The link passes itself so that the connection can attribute the raised event to this
        // group.
        connection.raiseEvent(event, eventScope, timeToLive, this);
    }

    public EventConsumer createEventConsumer(String name, FabricEventListener eventListener, String eventFilter, String eventSelector,
                                             EventScope eventScope, boolean noLoopback)
    throws FabricConnectionException, FabricEventDispatcherException {
        // Like each create and drop below, this passes the link, so consumers are registered with
        // and removed from this group rather than globally.
        return connection.createEventConsumer(name, eventListener, eventFilter, eventSelector, eventScope, noLoopback, this);
    }

    public void dropEventConsumer(String name) throws FabricConnectionException, FabricEventDispatcherException {
        connection.dropEventConsumer(name, this);
    }

    public EventAsyncConsumer createEventAsyncConsumer(String name, FabricEventListener eventListener, String eventFilter, String eventSelector,
                                                       EventScope eventScope, boolean noLoopback)
    throws FabricConnectionException, FabricEventDispatcherException {
        return connection.createEventAsyncConsumer(name, eventListener, eventFilter, eventSelector, eventScope, noLoopback, this);
    }

    public void dropEventAsyncConsumer(String name) throws FabricConnectionException, FabricEventDispatcherException {
        connection.dropEventAsyncConsumer(name, this);
    }

    public EventReceiver createEventReceiver(String name, String eventFilter, String eventSelector, EventScope eventScope, boolean noLocal)
    throws FabricConnectionException, FabricEventDispatcherException {
        return connection.createEventReceiver(name, eventFilter, eventSelector, eventScope, noLocal, this);
    }

    public void dropEventReceiver(String name) throws FabricConnectionException, FabricEventDispatcherException {
        connection.dropEventReceiver(name, this);
    }

    void dropConsumer(FabricEventDirectConsumerImpl consumer) {
        // These overloads take the consumer object and pass this link straight to the dispatcher,
        // skipping the connection.
        connection.component.dispatcher.dropConsumer(consumer, this);
    }

    void dropConsumer(FabricEventAsyncConsumerImpl consumer, long timeout) {
        // The timeout is forwarded unchanged to the dispatcher's async-consumer drop.
        connection.component.dispatcher.dropConsumer(consumer, timeout, this);
    }

    void dropReceiver(FabricEventReceiverImpl receiver) {
        connection.component.dispatcher.dropReceiver(receiver, this);
    }

    public void leaveGroup()
    throws FabricConnectionException {
        try {
            // Leaving is done by group name through the connection.
            connection.leaveGroup(group.getName());
        } catch (FabricGroupManagerException exception) {
            // A FabricGroupManagerException is converted into the only exception leaveGroup
            // declares, with code 6011, keeping the original as its cause.
            throw new FabricConnectionException(6011, "Unexpected exception.", exception);
        }
    }

    void destroy(long stopTimeout) {
        // Consumers are destroyed, bounded by stopTimeout, before the local dispatcher is stopped
        // and released.
        destroyConsumers(stopTimeout);
        localDispatcher.stop();
        localDispatcher = null;
    }
}
