package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.lib.dispatcher.EventException;
import com.alvitra.lib.utils.Pair;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.NamedObject;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/** A part of the fabric namespace - a group of members.
 * <p>
 * Fabric group is a special object that is shared between members in the
 * Sysplex. It has some group-specific properties, like the group UID, as well
 * as all events associated with the group. The purpose of the group is
 * to control order of events that are dispatched over the network to the
 * group members: each non-observable event gets a sequential event number,
 * and received events are delivered in the order of their numbers.
 * <p>
 */

//
// RuntimeEvent group - this is just a collection of events that have an order -
// the order is maintained by adding the order number in the datagram
//
	class RuntimeFabricGroup
    extends AbstractFabricGroup
    implements RuntimeExchangeEventPublisher
{

// Control parameter: size of the byte buffer that is sent to
// cluster members when we update the current event order number
// (group UID and event number).
    final static int TOKEN_CHUNK_SIZE = 10;

//****************************************************************************
//Instance Variables
//****************************************************************************

    /** Current packet order number. This is the number of the last event
     * raised through this group.
     */
    long iEvent = 0; // Current event number
    /**
     * Compared with iEvent in getTokenChunk. A token chunk is produced only when iEvent has
     * advanced past this value.
     */
    transient long iLastEvent = 0; // Number of the event last sent in a token chunk
    /** Group manager.
     */
    transient RuntimeFabricGroupManager manager;

    /** Network dispatcher dispatches events to the network members.
     */
    transient NetworkEventDispatcher networkDispatcher;

    /** TCP client dispatcher dispatches events to TCP clients.
     */
    transient ClientEventDispatcher clientDispatcher;

    /** Event queue receives events and queues them until
     * all previous events have been processed.
     */
    transient EventQueue eventQueue = new EventQueue();

    /** Buffer to be sent when we need to put a new token in circulation.
     */
    transient ByteBuffer tokenChunk = ByteBuffer.allocate (TOKEN_CHUNK_SIZE);

    /** Mutex guarding the event numbers.
     */
    final transient Object mutex = new Object();

//****************************************************************************
//                         Constructors
//****************************************************************************

    /** Creates a group.
     *
     * @param sName Group name
     * @param sDescription Group description
     * @param uid Group UID
     * @param manager Group manager
     */
      RuntimeFabricGroup (
                                String sName,
                                String sDescription,
                                short uid,
                                RuntimeFabricGroupManager manager)
    {
        // The superclass is initialized first so that uid is set before init writes it into the
        // token chunk.
        super (sName, sDescription, uid);
        init(manager);
    }
    
    /** Creates a group from another group
     * 
     * @param group group descriptor of the group to be created
     * @param manager Group manager
     */
    RuntimeFabricGroup (
            AbstractFabricGroup group,
            RuntimeFabricGroupManager manager)
    {
        super (group);
        // init must run before setEventNumbers, because the token chunk has to hold the UID before
        // any event number is written after it.
        init(manager);
        setEventNumbers(group);
    }
    
    /**
     * The token buffer layout is 2 bytes of UID followed by 8 bytes of event number, which equals
     * TOKEN_CHUNK_SIZE of 10. The UID is written once here, and later writes start at byte 2.
     */
    private void init(RuntimeFabricGroupManager manager)
    {
        this.manager = manager;
        // the group UID goes into the first two bytes of the token
        tokenChunk.putShort(uid);
}


//****************************************************************************
//Initialization/Activation Methods
//****************************************************************************

    /** Initialize dispatchers, if not done yet.
     */
    @Override
    synchronized void initDispatchers()
    {
        // not need to do it again
        if (dispatcher != null)    return;

        // initialize dispatcher
        initDispatcher(manager.exchange);
        
        // create network dispatcher
        networkDispatcher = new NetworkEventDispatcher (
                manager.exchange);
        
        // Create TCP client dispatcher
        clientDispatcher = new ClientEventDispatcher(manager.exchange); 
    }


    /**
     * The network dispatcher is cleared before the queue is deactivated. Deactivation delivers
     * whatever is queued directly.
     */
    @Override
    void clear()
    {
        // clear the network dispatcher
        if (networkDispatcher != null)    networkDispatcher.clear();
        // deactivate the event queue, delivering the queued events
        if (eventQueue != null)    eventQueue.deactivate();
    }


    @Override
    void update (AbstractFabricGroup group)
    {
        super.update (group);
        // Event numbers are copied only when the source is a RuntimeFabricGroup. A plain
        // AbstractFabricGroup descriptor leaves the numbers and the queue state untouched.
        setEventNumbers(group);
    }

    /** Set the event numbers and activate the event queue.
     * @param descriptor group descriptor to get event number from
     */
    void setEventNumbers (AbstractFabricGroup descriptor)
    {
        if (descriptor instanceof RuntimeFabricGroup)
        {
            // when we update, set event numbers
            iEvent = ((RuntimeFabricGroup)descriptor).iEvent;
            // The last-sent mark is set equal to the new number, so no token chunk is produced
            // until a newer event is raised.
            iLastEvent = iEvent;
            // Activation starts in-order delivery from iEvent, so only event iEvent + 1 is
            // delivered immediately after this.
            eventQueue.activate(iEvent);
        }
    }

//*****************************************************************************
//Dispatchers

    /** Get the network dispatcher, initializing the dispatchers if needed.
     * @return network dispatcher
     */
    @Override
    RuntimeExchange.NetworkEventDispatcher getNetworkDispatcher()
    {
        // The dispatchers are created lazily, so this call can trigger initialization on first
        // use.
        initDispatchers();
        return networkDispatcher;
    }

    /** Get the TCP client dispatcher, initializing the dispatchers if needed.
     * @return TCP client dispatcher
     */
    RuntimeExchange.ClientNetworkEventDispatcher getClientDispatcher()
    {
      initDispatchers();
        return clientDispatcher;
    }

//*****************************************************************************
// Methods that belong to RuntimeExchangeEventPublisher

    /**
     * Add a consumer to an event dispatcher. This method can add consumers
     * as well as TCP clients.
     *
     * @param consumerRef TCP client reference
     * @param consumer local consumer
     * @param isSystem whether the local consumer is a system one
     * @param isTCPClient true to add a TCP client
     */
    @Override
    public void addToDispatcher(EndpointReferenceImpl consumerRef, NamedObject consumer,
            boolean isSystem, boolean isTCPClient)
    {
      // Unlike the getters, this method does not call initDispatchers, so the dispatchers must
      // already exist before consumers are added.
      if (isTCPClient)
      {
        clientDispatcher.addConsumer (consumerRef);
      }
      else
      {
          dispatcher.addConsumer (consumer, isSystem);
      }
    }

    /**
     * Remove a consumer from event dispatcher. This method can remove consumers
     * as well as TCP clients.
     *
     * @param consumerRef TCP client reference
     * @param consumer local consumer
     * @param isTCPClient true to remove a TCP client
     */
    @Override
    public void removeFromDispatcher(EndpointReferenceImpl consumerRef, NamedObject consumer, boolean isTCPClient)
    {
      // As with addition, the dispatchers are assumed to be initialized before this is called.
      if (isTCPClient)
      {
        clientDispatcher.removeConsumer (consumerRef);
      }
      else
      {
          dispatcher.dropConsumer (consumer);
      }
    }

//*****************************************************************************

    /**
     * Raise an event. Observable events are delivered locally; other
     * events get the next event number and are sent over the network.
     *
     * <p>
     * NOTE: Two locks are involved - one is the token mutex of the manager,
     * the other is between the producers of the group (this lock).
     *
     * @param event fabric event that will be dispatched.
     * @param componentAddress component address that is raising the event.
     * @param eventScope type of event dispatching: local, network, observable
     *
     * @exception EventException
     * @exception FabricException if a processing exception occurred during
     * event execution.
     * @exception FabricEventSourceException
     * @exception FabricEventException
     */
    @Override
    public void raiseEvent(
            ImmutableEventDatagram event,
            FabricAddress componentAddress,
            EventScope eventScope)
        throws
        EventException,
        FabricException,
        FabricEventSourceException,
        FabricEventException
    {
        raiseEvent(event, componentAddress, eventScope, null);
    }

    /**
     * Raise an event.
     *
     * @param event fabric event that will be dispatched.
     * @param componentAddress component address that is raising the event.
     * @param eventScope type of event dispatching: local, network, observable
     * @param eventBuffer the buffer that was a source for this event. It will
     * be delivered in its marshalled form to the clients.
     *
     * @exception EventException
     * @exception FabricException if a processing exception occurred during
     * event execution.
     * @exception FabricEventSourceException
     * @exception FabricEventException
     */
    void raiseEvent(
            ImmutableEventDatagram event,
            FabricAddress componentAddress,
            EventScope eventScope,
            ByteBuffer eventBuffer)
        throws
        EventException,
        FabricException,
        FabricEventSourceException,
        FabricEventException
    {
        // if this is an observable event, we deliver it locally using the
        // local dispatcher.
        if (eventScope == EventScope.OBSERVABLE)
        {
            
            // We need this lock to prevent TCP clients from receiving
            // consequent events out of order
            synchronized(this)
            {
                // Local dispatch and TCP-client dispatch happen under the same group lock, so two
                // observable events reach the clients in the same order they were dispatched
                // locally.
                dispatcher.raiseEvent(
                        event,
                        componentAddress,
                        eventScope);
                
                // now dispatch the same event to TCP clients
                clientDispatcher.raiseEvent(event, componentAddress, eventBuffer);
            }
        }
        else
        {
            // First, we must wait for the token to be present.
            // Then we obtain the next event number.
            long eventNumber;

            // Numbers are assigned only while this member holds the token. Because the manager's
            // token mutex serializes the assignment, no two members hand out the same number for
            // the group.
            synchronized(manager.tokenMutex)
            {
                // we must wait until we have a token
                waitForToken();
                // increment event number
                eventNumber =
                    incrementEventNumber();
            }

            // We need this lock to prevent TCP clients from
            // receiving consequent events out of order

            synchronized(this)
            {
                // put the event in the queue for local delivery
                eventQueue.putEvent(
                        eventNumber, event, componentAddress, eventBuffer, false);

                // next, send the event over the network
                if (eventBuffer != null)
                    // skip the first 3 bytes of the buffer
                    eventBuffer.position(3);
                // The event is queued locally before it is sent, and both steps happen under the
                // group lock. This keeps the local order, the TCP-client order and the network
                // send order the same.
                networkDispatcher.raiseEvent(new GroupEvent(eventNumber, event), eventScope, eventBuffer);
            }
        }
    }

    /**
     * This method will be called when we receive a network event. The event
     * is put in the queue and delivered in order of the event numbers.
     *
     * @param eventNumber 
     * @param event real event
     * @param componentAddress
     * @param eventBuffer
     * @throws FabricEventSourceException
     * @throws FabricException
     * @throws FabricEventException
     * @throws EventException
     */
    void raiseNetworkEvent (
            long eventNumber,
            ImmutableEventDatagram event,
            FabricAddress componentAddress,
            ByteBuffer eventBuffer)
            throws  EventException,
                    FabricEventSourceException,
                    FabricEventException,
                    FabricException
    {
        // Network events carry the sender's number and go through the same ordering queue as local
        // ones.
        eventQueue.putEvent(
                    eventNumber, event, componentAddress, eventBuffer, true);
    }

    // Wait until the manager holds the token; called with the token mutex held
    private void waitForToken()
        throws FabricException
    {
        // This must be called while holding manager.tokenMutex, because wait() requires that
        // monitor. The loop guards against spurious wakeups.
        try
        {
            while (!manager.hasToken)
                manager.tokenMutex.wait();
        }
        catch (InterruptedException ex)
        {
            // The interrupt is converted to a FabricException, and the thread's interrupt status
            // is not restored.
            Thread thread = Thread.currentThread();
            throw new FabricException("Waiting token interrupted (in thread '<" + thread.getId() + ", "
                    + thread.getName() + ">'.)");
        }
    }

    // Obtain next event number
    private long incrementEventNumber()
    {
        synchronized (mutex)
        {
            // The number is incremented before it is returned, so the first event after 0 gets 1.
            iEvent++;
                return iEvent;
        }
    }

    // Set current event number
      void setEventNumber(long iEvent)
    {
        synchronized (mutex)
        {
            this.iEvent = iEvent;
        }
    }

    // This method returns the buffer with the current event number, if it is
    // greater than the last one sent, and null otherwise.
        ByteBuffer getTokenChunk()
    {
        // The comparison and the update of iLastEvent happen under the same mutex as
        // incrementEventNumber, so no increment is lost between them.
        synchronized (mutex)
        {
            // For example, with iEvent at 12 and iLastEvent at 10, the chunk carries 12 and
            // iLastEvent becomes 12. A second call then returns null.
            if (iEvent > iLastEvent)
            {
                // There were some events through this token
                // Put the event number into the buffer (start from the 2nd byte)
                tokenChunk.position(2);
                // This writes the 8-byte number into bytes 2 through 9 and leaves the position at
                // 10.
                tokenChunk.putLong(iEvent);

                // save this event number to get the changes from the future events
                iLastEvent = iEvent;
                // flip() sets the limit to 10 and the position to 0. The same buffer instance is
                // reused on every call, so the caller must consume it before the next call.
                return tokenChunk.flip();
            }
            return null;
        }
    }

    /**
     * Queue for the events of the group
     */
    private class EventQueue
    {
//*****************************************************************************
// Instance variables
//*****************************************************************************
        /**
         * Is the queue active?
         */
        boolean active = false;

        /**
         * Number of the last received event
         */
        long iReceivedEvent = 0;

        /**
         * Queue of events
         */
        Map<Long, GroupEvent> queue = new TreeMap<>();

//*****************************************************************************
// Queue
//*****************************************************************************
        /**
         * Enable the queue and deliver the queued events.
         * @param iEvent
         */
        synchronized void activate (long iEvent)
        {
            // In-order delivery starts again from the given number. Events already queued are then
            // delivered by flush.
            active = true;
            iReceivedEvent = iEvent;
            flush();
        }

        /**
         * Disable the queue and deliver the queued events.
         */
        synchronized void deactivate ()
        {
            active = false;
            // Once inactive, putEvent delivers directly and no ordering is applied.
            iReceivedEvent = 0;
            flush();
        }

        /**
         * Deliver all queued events, logging failures.
         */
        synchronized void flush()
        {
            // Each event's failure is logged and delivery continues with the rest. Events are
            // delivered in ascending number order because the map is a TreeMap.
            for (GroupEvent e : queue.values())
                try
                {
                    deliverEvent(e);
                }
                catch (Exception ex)
                {
                    Trace.logException(this, ex, true);
                    Trace.logError(this, "Flush of event [" +
                            e.getEventId() + "] from queue failed.");
                }
        }

        /** This method will be called when we receive an event.
         * If all previous events have been processed, process it; otherwise, file it
         * until all previous ones arrive.
         * @param iEvent Event number
         * @param event Event to be processed
         * @param componentAddress
         * @param eventBuffer
         * @param network true if this event is received from the network,
         * false if it is produced from this thread.
         * @throws FabricEventSourceException
         * @throws FabricException
         * @throws FabricEventException
         * @throws EventException
         */
        synchronized void putEvent (
                long iEvent,
                ImmutableEventDatagram event,
                FabricAddress componentAddress,
                ByteBuffer eventBuffer,
                boolean network)
                throws  FabricEventSourceException,
                        FabricException,
                        FabricEventException,
                        EventException
        {
            // All ordering state is guarded by this queue's monitor, and putEvent, activate,
            // deactivate and flush are all synchronized.
            if (active)
            {
                // we are active - check that is is in the order
                if (iEvent <= iReceivedEvent)
                {
                    // An event whose number is at or below the last one received, such as a
                    // duplicate or a late arrival, is delivered at once without changing
                    // iReceivedEvent.
                    deliverEvent(event, componentAddress, eventBuffer,
                            network);
                    return;
                }
                // For example, with iReceivedEvent at 5, event 6 is delivered at once, and queued
                // events 7, 8 and so on are then drained. Event 9 arriving instead would be stored
                // until 6 through 8 arrive.
                if (iEvent == iReceivedEvent + 1)
                {
                    // this one is next
                    iReceivedEvent++;
                    deliverEvent(event, componentAddress, eventBuffer,
                            network);
                    checkQueue();
                    return;
                }
                // Not the next event - put in the queue
                queue.put(iEvent, new GroupEvent (
                        iEvent, event, componentAddress, eventBuffer,
                        network));
            }
            else
            {
                // directly deliver the event
                deliverEvent(event, componentAddress, eventBuffer, 
                        network);
            }
        }

        /** Check the queue to see if we can deliver any more events */
        private void checkQueue()
            throws  FabricEventSourceException,
                    FabricException,
                    FabricEventException,
                    EventException
        {
            // A single pass is enough because the TreeMap iterates in ascending key order. Each
            // delivered key advances iReceivedEvent, so the next consecutive key matches during
            // the same pass.
            if (!queue.isEmpty())
            {

                Iterator<Map.Entry<Long, GroupEvent>> iter = queue.entrySet().iterator();

                while (iter.hasNext())
                {
                    Map.Entry<Long, GroupEvent> item = iter.next();

                    // Comparing a Long key with a long expression unboxes the key, so this is a
                    // numeric comparison and not a reference comparison.
                    if (item.getKey() == iReceivedEvent + 1)
                    {
                        iReceivedEvent++;
                        // The entry is removed through the iterator before delivery, which keeps
                        // the iteration valid and ensures an event is taken off the queue even if
                        // its delivery throws.
                        iter.remove();
                        // This one is the next
                        deliverEvent(item.getValue());
                    }
                }
            }
        }

        /**
         * Unwraps a queued GroupEvent back into its parts.
         */
        private void deliverEvent (GroupEvent e)
            throws  FabricEventSourceException,
                    FabricEventException,
                    EventException,
                    FabricException
        {
            deliverEvent(e.event, e.componentAddress, e.eventBuffer,
                    e.network);
        }

        private void deliverEvent (ImmutableEventDatagram event,
                FabricAddress componentAddress, ByteBuffer eventBuffer,
                boolean network)
                throws FabricEventSourceException,
                       FabricEventException,
                       FabricException,
                       EventException
        {
            // Null events are ignored silently.
            if (event != null)
            {

                // Network events go to the network-event paths of both dispatchers. Local events
                // are raised with GLOBAL scope.
                if (network)
                {
                // event received from the network
                    dispatcher.raiseNetworkEvent (event, componentAddress);
    
                    // now dispatch the same event to TCP clients
        
                    clientDispatcher.raiseNetworkEvent(event, componentAddress,
                            eventBuffer);
                }
                else
                {
                    dispatcher.raiseEvent(event, componentAddress,
                            EventScope.GLOBAL); 
                    // now dispatch the same event to TCP clients
                    clientDispatcher.raiseEvent (event, componentAddress, eventBuffer);
                }
            }
        }
    }

    /**
     * This class wraps the event and adds group-specific information to it.
     */
    private static class GroupEvent extends AbstractExchange.PseudoEvent
    {
        // number of the sequential event
        long eventNumber;
        // real event wrapped by this object
        ImmutableEventDatagram event;
        // component address of the event
        FabricAddress componentAddress;
        // marshalled event presentation
        ByteBuffer eventBuffer;
        // true if this event is received from the network, false if it is
        // produced locally.
        boolean network;

        /**
         * Only the number and the event are set here. This constructor is used for outgoing
         * network packets, where the address, buffer and flag are not needed.
         */
        GroupEvent (long eventNumber, ImmutableEventDatagram event)
        {
            this.eventNumber = eventNumber;
            this.event = event;
        }

        /**
         * Used for queued entries, which need everything required for later delivery.
         */
        GroupEvent (long eventNumber, ImmutableEventDatagram event, 
                FabricAddress componentAddress, ByteBuffer eventBuffer,
                boolean network)
        {
            this(eventNumber, event);
            this.componentAddress = componentAddress;
            this.eventBuffer = eventBuffer;
            this.network = network;
        }

        /**
         * Delegates to the wrapped event, so lookups by event id see the real event's id.
         */
        public @Override String getEventId()
        {
            return event.getEventId();
        }
    }

//*****************************************************************************
// Network Event Dispatcher
//*****************************************************************************

    /**
     * The <code>NetworkEventDispatcher</code> dispatches group events
     * over the network.
     */
    private class NetworkEventDispatcher
        extends RuntimeExchange.NetworkEventDispatcher
    {
        //
        // Constructor
        //

    /**
     * Creates a network event dispatcher.
     */
        NetworkEventDispatcher(RuntimeExchange exchange)
    {
        // This is an inner-class superclass constructor call, bound to the given exchange as the
        // enclosing instance.
        exchange.super();
    }

    /**
     * Dispatch the event to the receivers.
     * @param event
     * @param eventScope
     * @param eventBuffer
     * @throws FabricException
     * @throws FabricEventSourceException
     * @throws FabricEventException
     */
    @Override
        void raiseEvent(
            ImmutableEventDatagram event,
            EventScope eventScope,
            ByteBuffer eventBuffer)
        throws
            FabricException,
            FabricEventSourceException,
            FabricEventException
    {
       // The consumers are selected with a cluster check based on the event scope.
       publish (event, getConsumersWithCheckCluster (event, eventScope), eventBuffer);
    }


    /**
     * Dispatch the event to all nodes. 
     * @param consumers Network consumers of this event
     * @param event
     * @param eventBuffer
     * @throws FabricException
     * @throws FabricEventSourceException
     * @throws FabricEventException
     */    
    @Override
        void publish(
        ImmutableEventDatagram event,
            Collection<NetworkExchangeConsumer> consumers,
        ByteBuffer eventBuffer) 
            throws  FabricException,
                    FabricEventSourceException,
                    FabricEventException
        {
        // Get the flags specifying whether the consumer should be called
        // asynchronously.
        Map<FabricAddress, Boolean> destinations =
                consumers != null ? getDestinations (consumers, event) : null;
        // When no consumer destination is found, an empty buffer is sent, but the packet still
        // goes to every node. This keeps the event numbering continuous for the other members.
        if (destinations == null || destinations.isEmpty())
            // if event is not going to any place, send it with an empty buffer
            eventBuffer = ByteBuffer.allocate(0);

        // The event is packed only once, and the same bytes are reused for every node below.
        Pair<Integer, byte[]> sizeAndBArray = packEvent (
                6, event, eventBuffer);

        // send to every node
        for (FabricAddress nodeAddress :
                manager.exchange.getNodeAddresses())
        {
            // Set up the flag specifying whether the consumer is to be called
            // asynchronously.
            Boolean async =
                    destinations != null ?
                        destinations.get(nodeAddress) : null;
            // A node with no entry in the destination map is sent the event with async set to
            // true.
            publishRemote (nodeAddress, event,
                    sizeAndBArray.first.intValue (), sizeAndBArray.second,
                    eventBuffer,
                    // the async flag, if it is not null, or true otherwise
                    async != null ? async : true);   
        }
        }
        
        @Override
        boolean matches(
            NetworkExchangeConsumer consumer, ImmutableEventDatagram event)
        {
            // Consumers are matched against the wrapped event and not the GroupEvent wrapper.
            // Events passed here must therefore be GroupEvents, or the cast fails.
            return super.matches(consumer, ((GroupEvent) event).event);
        }

        @Override
        byte[] serialize(ImmutableEventDatagram event)
            throws ExchangeException
        {
            // Only the wrapped event is serialized. The group UID and event number travel in the
            // packet header instead.
            return super.serialize(((GroupEvent) event).event);
        }

        @Override
        int getPacketSize (byte[] eventBArray)
        {
            // The 10 extra bytes correspond to the 2-byte UID and the 8-byte event number written
            // by putPacketHeader.
            return super.getPacketSize(eventBArray) +
                   2 + 8; // group UID and order number
        }

        @Override
        int getPacketSize (ByteBuffer eventBuffer)
        {
            // The same 10-byte addition applies when the event arrives already marshalled.
            return super.getPacketSize(eventBuffer) + 2 + 8;
        }

        @Override
        void putPacketHeader(
            ImmutableEventDatagram event, ByteBuffer result)
        {
            // The header layout is one marker byte, then 2 bytes of UID, then 8 bytes of event
            // number. This must stay consistent with the sizes added in getPacketSize.
            result.put((byte) 9).
                   putShort (uid).
                   putLong (((GroupEvent) event).eventNumber);
        }
    }

//******************************************************************************

    /**
     * The <code>ClientEventDispatcher</code> dispatches events to TCP clients.
     */
    private class ClientEventDispatcher
        extends RuntimeExchange.ClientNetworkEventDispatcher
    {
        /**
         * This is an inner-class superclass constructor call, bound to the given exchange as the
         * enclosing instance.
         */
        ClientEventDispatcher(RuntimeExchange exchange)
        {
            exchange.super();
        }
        
    /**
     * Process the local event.
     */
    @Override
        synchronized void
        raiseEvent(
            ImmutableEventDatagram event,
            FabricAddress componentAddress,
            ByteBuffer eventBuffer)
        throws
            FabricException,
            FabricEventSourceException,
            FabricEventException
    {
        // Synchronized so that local and network events are not interleaved while being sent to
        // the TCP clients.
        super.raiseEvent(event, componentAddress, eventBuffer);
    }

    /**
     * Raise a network event - some other engine has sent this event.
     *
     * @param event fabric event to be dispatched.
     * @param componentAddress component address raising the event.
     * @param eventBuffer contains the marshalled event.
     */
    @Override
        synchronized void
        raiseNetworkEvent(
            ImmutableEventDatagram event,
            FabricAddress componentAddress,
            ByteBuffer eventBuffer)
        throws
            FabricException,
            FabricEventSourceException,
            FabricEventException
    {
        // Holds the same monitor as raiseEvent, so local and network deliveries to clients are
        // serialized.
        super.raiseNetworkEvent(event, componentAddress, eventBuffer);
    }    

    //**************************************************************************
    // INHERITED methods
    //**************************************************************************    
    
        @Override
        int getPacketSize (byte[] eventBArray)
        {
            // The 2 extra bytes are for the group UID written by putPacketHeader. Unlike network
            // packets, client packets carry no event number.
            return super.getPacketSize(eventBArray) + 2;    // + group UID
        }

        @Override
        int getPacketSize (ByteBuffer eventBuffer)
        {
            // The same 2-byte addition applies when the event arrives already marshalled.
            return super.getPacketSize(eventBuffer) + 2;    // + group UID
        }

        /**
         * The header is the marker byte followed by the 2-byte UID, matching the 2 bytes added in
         * getPacketSize.
         */
        @Override
        void putPacketHeader(    ImmutableEventDatagram event, ByteBuffer result)
        {
            // put the UID of the group
            result.put((byte) 9).putShort (uid);
        }
    }
}
