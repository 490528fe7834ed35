package com.alvitra.sef.group;

import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sef.EventAsyncConsumer;
import com.alvitra.sef.EventReceiver;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.FabricUnboundEventException;
import com.alvitra.sef.enums.EventScope;

import java.util.List;

/**
 * Defines operations that a Component can perform within a group with which this Component is associated. Such an
 * association to a group can be given to a Component upon creation either explicitly or implicitly, i.e. inheriting
 * from its parent Component of a Compositor.
 */
public interface FabricGroupLink {

    /**
     * Gets the {@link FabricGroup group} Component is associated with.
     *
     * @return group Component has been assigned to.
     */
    FabricGroup getGroup();

    /**
     * Raises the given event within the given scope.
     *
     * @param datagram an event to be raised.
     * @param scope    to where this event is to be raised.
     * @param flags    raising flags.
     * @throws FabricConnectionException   on connection error.
     * @throws FabricEventSourceException
     * @throws FabricUnboundEventException
     * @throws FabricEventException
     */
    void raiseEvent(ImmutableEventDatagram datagram, EventScope scope, long flags) throws FabricConnectionException,
            FabricEventSourceException, FabricUnboundEventException, FabricEventException;

    /**
     * Creates an easy way to register an listener which receives an event
     * asynchronously. This is of course assuming that your implementation will
     * not take hold of the callback for too long, or the thread pool for this
     * listener will begin to back up.
     *
     * @param listenerName a name to register this listener against. This name <b>MUST</b>
     *                     be unique within the listeners owned by your Component. If not, this function
     *                     will throw. The created listener will keep this name, and will be reachable
     *                     through {@link #getEventAsyncConsumer(String)}.
     * @param listener     the actual implementation of the listener interface.
     * @param eventName    the event name to subscribe the listener for. Please
     *                     see {@link FabricEventListener} for details. If set to an exact
     *                     event name, the listener will receive ONLY those events which have
     *                     this name. If set to wildcard - all events will be received. If
     *                     set to wildcard with "/" as a tail the events with any name AND
     *                     any values under the path leading to wildcard will be received.
     * @param selector     JMS selector to be used to filter the listener. See
     *                     {@link FabricEventDatagram} for details on standard properties and naming
     *                     conventions.
     * @param scope        The scope this listener will apply to.
     * @param isDurable    If true, then this listener will be a durable listener. This
     *                     means if the connection is broken, and reestablished, this listener
     *                     will begin receiving events again with the same credentials as previous.
     *                     If false, then this listener must be re-registered after the connection is
     *                     re-established.
     * @return an instance of a listener you can use to add the listener to your
     * specific component
     * @throws FabricConnectionException
     * @throws FabricEventDispatcherException on errors occurred while creating of the
     *                                            instance. The reason can be retrieved from the exception.
     */
    EventAsyncConsumer createEventAsyncConsumer(final String listenerName,
                                                final FabricEventListener listener,
                                                final String eventName,
                                                final String selector,
                                                final EventScope scope,
                                                final boolean isDurable)
            throws FabricConnectionException, FabricEventDispatcherException;

    /**
     * Drops an event listener by name from this Component for which it was created.
     *
     * @param listenerName the name of EventListener to be dropped.
     * @throws FabricConnectionException
     * @throws FabricEventDispatcherException on dropping errors. The details are in the exception.
     */
    void dropEventAsyncConsumer(String listenerName) throws FabricConnectionException, FabricEventDispatcherException;

    /**
     * Gets an EventListener by name previously created for this Component on server side
     * with one of {@link FabricGroupLink#createEventAsyncConsumer} methods.
     *
     * @param listenerName name of an EventListener to be used.
     * @return {@link EventAsyncConsumer} instance with given name if present, null otherwise.
     * @throws FabricConnectionException on connection error.
     */
    EventAsyncConsumer getEventAsyncConsumer(String listenerName) throws FabricConnectionException;

    /**
     * Retrieves a list of all created listeners for this Component on server side.
     *
     * @return a list of all created listeners for this Component on server side.
     * @throws FabricConnectionException on connection error.
     */
    List<String> listEventAsyncConsumers() throws FabricConnectionException;

    /**
     * Registers an event receiver with this component.
     *
     * @param receiverName a name to register this receiver against. This name <b>MUST</b>
     *                     be unique within the receivers owned by your Component. If not, this function
     *                     will throw. The created receiver will keep this name, and will be reachable
     *                     through {@link #getEventReceiver(String)}.
     * @param eventName    an event name to match.
     * @param selector     JMS selector to filter these events by.
     * @param scope        the scope under which servicing this receiver.
     * @param isDurable    If true, then this receiver will be a durable one.
     * @return an instance of {@link EventReceiver}
     * @throws FabricConnectionException
     * @throws FabricEventDispatcherException on errors occurred while creating of the
     *                                            instance. The reason can be retrieved from the exception.
     */
    EventReceiver createEventReceiver(final String receiverName, final String eventName,
                                      final String selector, final EventScope scope, final boolean isDurable)
            throws FabricConnectionException, FabricEventDispatcherException;

    /**
     * Drops an {@link EventReceiver} instance from server given by receiver name.
     *
     * @param receiverName a name of the receiver to be dropped of.
     * @throws FabricConnectionException
     * @throws FabricEventDispatcherException on dropping errors. The details are in the exception.
     */
    void dropEventReceiver(String receiverName) throws FabricConnectionException, FabricEventDispatcherException;

    /**
     * Retrieves instance of {@link EventReceiver} by given receiver name.
     *
     * @param receiverName the name of the receiver used for its creation.
     * @return if name of created receiver is found on server returning the instance of {@link EventReceiver}
     * for that receiver name, null otherwise.
     * @throws FabricConnectionException
     */
    EventReceiver getEventReceiver(String receiverName) throws FabricConnectionException;

    /**
     * Retrieves a list of all event receivers previously created for this Component on server side.
     *
     * @return a list of all event receivers previously created for this Component on server side.
     */
    List<String> listEventReceivers() throws FabricConnectionException;

    /**
     * Removes Component from the group which this Component is a member of.
     *
     * @throws FabricConnectionException
     */
    void leaveGroup() throws FabricConnectionException;
}
