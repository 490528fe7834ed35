package com.alvitra.sef.dispatcher;
import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.lib.concurrent.ThreadPoolType;
import com.alvitra.lib.dispatcher.EventDispatcherException;
import com.alvitra.lib.dispatcher.EventException;
import com.alvitra.lib.dispatcher.RequestException;
import com.alvitra.lib.numalloc.LongNumberAllocatorSimple;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.advisory.AdvisoryEvent;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.exchange.FabricExchange;
import com.alvitra.sef.exchange.OutOfMemoryErrorHandler;
import com.alvitra.sef.network.Address;
import com.alvitra.sef.network.LinkAddress;
import com.alvitra.sef.network.tlp.ClientConnectionChannel;
import com.alvitra.sef.network.tlp.Connection;
import com.alvitra.sef.network.tlp.DefaultConnectionStateHandler;
import com.alvitra.sef.network.tlp.ServerConnectionChannel;
import com.alvitra.sef.network.tlp.acceptor.TLPAcceptor;
import com.alvitra.sef.network.tlp.impl.ConnectionChannelFactory;
import com.alvitra.sef.network.tlp.impl.ServerConnectionChannelImpl;
import com.alvitra.sef.network.tlp.impl.TLPPacketHandler;
import com.alvitra.sef.utils.Utils;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeoutException;

class RuntimeExchange extends AbstractExchange implements FabricExchange, RuntimeExchangeEventPublisher,
        OutOfMemoryErrorHandler {
	
	transient RuntimeContext context;
	transient AbstractTLPAcceptorFactory acceptorFactory;
	
    transient Map<FabricAddress, NodeExchangeConnection> nodeConnections;
	transient Map<FabricAddress, ClientExchangeConnection> clientConnections;
	transient Map<Address, ExchangeConnection> unboundConnections;
	transient SysplexSynchronizer sysplexSynchronizer;
    transient ClientNetworkEventDispatcher clientDispatcher;
    transient NetworkEventDispatcher networkDispatcher;
    
	transient long clientBroadcastReplyTimeout; 
    
	/**
	 * Routes incoming acks to the broadcast that expects them, keyed by a number handed out when
	 * the listener is registered; add, remove and lookup are synchronized because acks arrive on
	 * network threads while broadcasts register and unregister.
	 */
	private class ConcurrentBroadcastAckListener extends InternalEventListener<Object, ExchangeConnection> {
		Map<Long, BroadcastAckListener> listeners = new HashMap<Long, BroadcastAckListener>();
		LongNumberAllocatorSimple iEventAllocator = new LongNumberAllocatorSimple();
		
		private ConcurrentBroadcastAckListener() {
            super();
		}

        @Override
        void processEvent(FabricAddress sourceAddress, InternalEvent event, ExchangeConnection connection) {
            try {
            	// An ack for a number with no registered listener, such as one arriving after its
            	// broadcast was removed, throws here and is only logged.
            	BroadcastAckListener listener = getListener(((ConcurrentInternalEvent) event).iEvent);
                listener.logReceived(sourceAddress, event.data);
                listener.onEvent(sourceAddress, event.data, connection);
            } catch (Exception exception) {
                logException(exception, true, "Processing of internal event [" + eventName + "] failed.");
            }
        }
        
        @Override
        void logReceived(FabricAddress sourceAddress, Object data) {
        }

		private synchronized long addListener(BroadcastAckListener listener) {
			long iEvent = iEventAllocator.getNumber();
			listeners.put(iEvent, listener);
			return iEvent;
		}
		
		private synchronized void removeListener(long iEvent) {
			listeners.remove(iEvent);
		}

		/**
		 * Throws instead of returning null so a stale or unknown event number surfaces as a logged
		 * failure.
		 */
		private synchronized BroadcastAckListener getListener(long iEvent) throws ExchangeException {
			BroadcastAckListener listener = listeners.get(iEvent);
			if (listener == null)
				throw new ExchangeException("Broadcast ack listener for event [" + iEvent + "] not found.");
			return listener;
		}
	}

	private class ClientBroadcastAckListener extends BroadcastAckListener {
        FabricAddress excludedAddress;
		
		ClientBroadcastAckListener(int eventId, FabricAddress excludedAddress) {
            // Clients use the configured client reply timeout instead of a per-call value.
            super(eventId, null, clientBroadcastReplyTimeout, 0);
            this.excludedAddress = excludedAddress;
        }
        
		@Override
		void logReceived(FabricAddress sourceAddress, Object data) {
		}

		@Override
		String getRecipient(FabricAddress address) {
		    return "client '" + getClient(address) + "'.";
		}
		
        @Override
        Set<FabricAddress> getMissingRecipients() {
        	// Every client connected now is expected to answer; the sender's own address, when
        	// given, is left out because it does not ack its own broadcast.
        	Set<FabricAddress> result = new HashSet<FabricAddress>(clientConnections.keySet());
            if (excludedAddress != null)
            	result.remove(excludedAddress);
            return result;
        }
        
        @Override
        void processMissingRecipients(Set<FabricAddress> missingRecipients) {
            // Clients are invalidated right away so nothing more is sent to them, while the actual
            // detach runs on a separate thread after a short pause, keeping the ack listener's
            // caller from blocking on the detach work.
            missingRecipients.forEach(address -> {
                ClientExchangeConnection client = getClient(address);
                if (client != null)
                    client.isValid = false;
            });
        	FabricThreadManager.getInstance().createThread("EXCH:Detach.Clients", "Detaches unreachable clients.", () -> {
                Utils.sleep(100);
                missingRecipients.forEach(address -> detachClient(address, true));
            }).start();
        }
        
        @Override
        String logSuffix() {
            return "from clients.";
        }
	}

    private class DiagnosticConnectionStateHandler extends ExchangeConnectionStateHandler {
        /**
         * Each diagnostic connection gets its own number from this allocator.
         */
        final LongNumberAllocatorSimple ID_ALLOCATOR = new LongNumberAllocatorSimple();

        @Override
        ExchangeConnection createExchangeConnection(Connection networkConnection) {
            return new DiagnosticExchangeConnection(networkConnection, ID_ALLOCATOR.getNumber());
        }

        @Override
        void doOnClose(ExchangeConnection connection, boolean isNormal) {
            ((DiagnosticExchangeConnection) connection).disconnect();
        }
    }

    private class NodeConnectionStateHandler extends ExchangeConnectionStateHandler {
        @Override
        ExchangeConnection createExchangeConnection(Connection networkConnection) {
            return new NodeExchangeConnection(networkConnection);
        }

		@Override
		void doOnClose(ExchangeConnection connection, boolean isNormal) {
			connection.cancelLatencyCalculation();
			// A connection already marked disconnected is removed only if it is still the mapped
			// one, so a newer connection for the same address that replaced it is never dropped by
			// a late close of the old one.
			if (connection.isDisconnected) {
			    synchronized (nodeConnections) {
			        if (getNodeConnection(connection.address) == connection)
			            nodeConnections.remove(connection.address);
			    }
			}
			else {
				if (!isNormal) {
					// Completing the join with failure first tells us whether a join was
					// interrupted by this close; that result decides how the forced disconnect is
					// started.
					boolean joinInterrupted = sysplexSynchronizer.completeJoin((NodeExchangeConnection) connection, false);
					// A connection that closed before its address was bound was never put in the
					// node map, so there is nothing to remove and no forced disconnect to start.
					if (connection.address != null) {
					    nodeConnections.remove(connection.address);
						sysplexSynchronizer.checkTokenDelay(true);
						sysplexSynchronizer.startForcedDisconnect(connection.address, joinInterrupted);
					}
				}
			}
		}
	}
    
    private class ClientConnectionStateHandler extends ExchangeConnectionStateHandler {
         @Override
        ExchangeConnection createExchangeConnection(Connection networkConnection) {
            return new ClientExchangeConnection(networkConnection);
        }

		@Override
		void doOnClose(ExchangeConnection connection, boolean isNormal) {
			// Only a connection that was bound to an address was registered as a client; an
			// abnormal close is passed on so removal can treat it as a failure.
			if (connection.address != null)
				removeClient(connection.address, !isNormal);
			// A client that closes mid-connect would otherwise leave waiters on connection
			// completion blocked, so they are woken and the flag cleared.
			if (((ClientExchangeConnection) connection).isConnecting) {
				notifyOnClientConnectionCompletion();
				((ClientExchangeConnection) connection).isConnecting = false;
			}
		}
	}
    
	/**
	 * A TreeMap keys responses by node name in sorted order, giving stable output regardless of
	 * arrival order.
	 */
	private Map<String, Object> convertBroadcastResponse(Map<FabricAddress, Object> responses) {
	    Map<String, Object> result = new TreeMap<>();
	    responses.forEach((key, value) -> result.put(getFabricNodeName(key), value));
		return result;
	}
	
	
    void raiseSystemAdvisory(AdvisoryEvent advisory, EventScope eventScope, boolean forClients) throws EventDispatcherException, FabricException, EventException, FabricEventSourceException, FabricEventException {
        // Coalescing happens before any dispatch so local, client and network receivers all see
        // the same filled-in advisory.
        coalesce(advisory);
    	dispatcher.raiseEvent(advisory);
        if (forClients)
    	    clientDispatcher.raiseEvent(advisory, (FabricAddress) null, null);
        // Observable-scope events stay on this node and its clients; they are never sent to the
        // node network.
        if (eventScope != EventScope.OBSERVABLE)
            networkDispatcher.raiseEvent(advisory, eventScope, null);
    }
	
    /**
     * Failures are logged rather than thrown, so a failed advisory never interrupts the caller.
     */
    private void raiseSystemAdvisory(AdvisoryEvent advisory) {
        try {
            raiseSystemAdvisory(advisory, EventScope.GLOBAL, true);
        } catch (Exception exception) {
            logException(exception, true);
            logError("Raising [" + advisory.getEventId() + "] advisory failed.");
        }
    }

    void raiseSystemException(ExceptionEventDatagram exception, EventScope scope) {
        coalesce(exception);
        raiseException(exception, scope, getNodeAddress(), true);
    }
    
    @Override
    public void raiseEvent(ImmutableEventDatagram event, FabricAddress componentAddress, EventScope eventScope) throws EventException, FabricException, FabricEventSourceException, FabricEventException {
        raiseEvent(event, componentAddress, eventScope, null);
    }
	
    void raiseEvent(ImmutableEventDatagram event, FabricAddress componentAddress, EventScope eventScope, ByteBuffer eventBuffer) throws EventException, FabricException, FabricEventSourceException, FabricEventException {
        dispatcher.raiseEvent(event, componentAddress, eventScope);
        raiseEventToNetwork( event, componentAddress, eventScope, eventBuffer);
    }
    
	@Override
	ImmutableEventDatagram raiseRequest(RequestConsumerReferenceImpl consumer,
			ImmutableEventDatagram request, long timeout) throws EventDispatcherException, RequestException, FabricException, TimeoutException {
		// Local consumers are served in-process; client consumers are routed through their client
		// connection.
		if (isLocal(consumer.address)) {
			if (consumer instanceof ClientRequestConsumer)
				return ((ClientRequestConsumer) consumer).raiseRequest(consumer.address, request, timeout);
			else
				return raiseRequestLocal(consumer, request, timeout);
		}
		else {
			// Only requests whose payload type is global can cross to another node.
			if (isEventGlobal(request))
			    return networkDispatcher.raiseRequest(consumer.address, request, timeout, consumer.skipCheck());
			else
				throw new EventDispatcherException("Semantic type of event payload is not global. Request " + "cannot be raised to remote node.");
		}
	}
	
	@Override
	 RequestConsumerReferenceImpl getRequestConsumer(FabricAddress consumerAddress) {
	    // An accessor session registered with the node takes precedence over a consumer known to
	    // the base exchange.
	    RequestConsumerReferenceImpl result = node.doGetAccessorSession(consumerAddress);
	    return result != null ? result : super.getRequestConsumer(consumerAddress);
	}
    
    @Override
    void deliverEvent(EventDatagram event, FabricAddress componentAddress, EventScope eventScope) throws FabricException, EventException, FabricEventSourceException, FabricEventException {
        dispatcher.deliverEvent(event, componentAddress);
        raiseEventToNetwork( event, componentAddress, eventScope, null );
    }
	
	void raiseEventToNetwork(ImmutableEventDatagram event, FabricAddress componentAddress, EventScope eventScope, ByteBuffer eventBuffer) throws FabricException, FabricEventSourceException, FabricEventException {
		// Clients receive every event, including observable-scope ones; scope only limits
		// node-network delivery.
		clientDispatcher.raiseEvent(event, componentAddress, eventBuffer);
		if (eventScope != EventScope.OBSERVABLE) {
		    if (isEventGlobal(event)) {
		        // the buffer is reused for the node network, resend it from offset 1
	        	if (eventBuffer != null)
	        		eventBuffer.position(1);
	            networkDispatcher.raiseEvent(event, eventScope, eventBuffer);
		    }
		}
	}
	
	private boolean isEventGlobal(ImmutableEventDatagram event) {
		return ((RuntimeDatagramPrototypeFactory) context.datagramPrototypeFactory).isPrototypeGlobal(null, event);
	}

	private class ExchangeConnectionFactoryImpl extends AbstractExchange.ExchangeConnectionFactory {
		
		ExchangeConnectionFactoryImpl(ThreadPoolType requestWorkerThreadPoolType, int requestWorkerThreadPoolSize) {
			super(requestWorkerThreadPoolType, requestWorkerThreadPoolSize);
		}

        @Override
        protected ConnectionChannelFactory createConnectionChannelFactory() {
            return new ExchangeConnectionChannelFactoryImpl();
        }
	}

	private class ExchangeConnectionChannelFactoryImpl extends AbstractExchange.ExchangeConnectionChannelFactory {
	    
        @Override
        protected ClientConnectionChannel doCreateClientChannel(boolean isSSL) throws FabricException {
		    // When a default acceptor exists, its channel settings are cloned so outgoing and
		    // incoming links share its configuration; otherwise the base defaults apply.
		    TLPAcceptor acceptor = acceptorFactory.lookupAcceptor("Default");
		    return acceptor != null ? (ClientConnectionChannel) cloneChannel(acceptor.getOutgoingConnectionChannel(), isSSL) : super.doCreateClientChannel(isSSL);
        }

		@Override
		protected ServerConnectionChannel doCreateServerChannel(boolean isSSL) {
	        TLPAcceptor acceptor = acceptorFactory.lookupAcceptor("Default");
	        return acceptor != null ? (ServerConnectionChannel) cloneChannel(acceptor.getIncomingConnectionChannel(), isSSL) : super.doCreateServerChannel(isSSL);
		}

        @Override
		protected TLPPacketHandler createTlpPacketHandler(ServerConnectionChannelImpl channel) throws FabricException {
        	TLPPacketHandler result = super.createTlpPacketHandler(channel);
        	// Registers this exchange to handle out-of-memory errors raised during packet
        	// handling.
        	result.setOutOfMemoryErrorHandler(RuntimeExchange.this);
			return result;
		}
	}
	
	private abstract class ExchangeConnectionStateHandler extends DefaultConnectionStateHandler {
		@Override
		public void onOpen(Connection networkConnection, boolean isOutgoing) {
			// Outgoing connections already carry the exchange connection created when the link was
			// established; only incoming ones need a new one from the subclass.
			ExchangeConnection connection = isOutgoing ? (ExchangeConnection) ((NetworkConnectionImpl) networkConnection).exchangeConnection : createExchangeConnection(networkConnection);
		    // Every opened connection is tracked as unbound until it is bound to a fabric address;
		    // onClose removes it again.
		    unboundConnections.put(networkConnection.getAddress(), connection);
            doOnOpen(connection);
		}
		
		void doOnOpen(ExchangeConnection connection) {
		}
		
		abstract ExchangeConnection createExchangeConnection(Connection networkConnection);
		
		@Override
		public void onClose(Connection networkConnection, boolean isNormal) {
			ExchangeConnection connection = (ExchangeConnection) ((NetworkConnectionImpl) networkConnection).exchangeConnection;
		    // Marked invalid before the subclass handler runs so no further traffic is routed to
		    // it during cleanup.
		    connection.isValid = false;
		    unboundConnections.remove(networkConnection.getAddress());
            doOnClose(connection, isNormal);
		}
		
		abstract void doOnClose(ExchangeConnection connection, boolean isNormal);
	}
	
    @Override
    void initConnectionFactory() {
        connectionFactory = new ExchangeConnectionFactoryImpl(workerPoolType, workerPoolSize);
        // handler ids: 1 = node, 2 = client, 3 = diagnostic
        connectionFactory.addConnectionStateHandler((byte) 1, new NodeConnectionStateHandler());
        connectionFactory.addConnectionStateHandler((byte) 2, new ClientConnectionStateHandler());
        connectionFactory.addConnectionStateHandler((byte) 3, new DiagnosticConnectionStateHandler());
    }

    @Override
	AbstractExchangeConnection establishConnection(LinkAddress address, long timeout) throws FabricException {
		// Links established from here are node connections, handler id 1.
		return establishConnection(address, timeout, (byte) 1);
	}

    @Override
    ExchangeConnection createConnection(Connection networkConnection) {
        return new NodeExchangeConnection(networkConnection);
    }
}
