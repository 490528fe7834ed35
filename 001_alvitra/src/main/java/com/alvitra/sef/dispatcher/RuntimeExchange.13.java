package com.alvitra.sef.dispatcher;
import com.alvitra.lib.dispatcher.EventException;
import com.alvitra.lib.utils.Pair;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.exchange.FabricExchange;
import com.alvitra.sef.exchange.OutOfMemoryErrorHandler;
import com.alvitra.sef.moderator.EventCacheReference;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.sef.network.tlp.Connection;
import com.alvitra.sef.network.tlp.PacketHandler;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.sef.security.User;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

class RuntimeExchange extends AbstractExchange implements FabricExchange, RuntimeExchangeEventPublisher, OutOfMemoryErrorHandler {
	transient RuntimeContext context;
	transient RuntimeFabricGroupManager groupManager;
	transient Map<FabricAddress, NodeExchangeConnection> nodeConnections;
	
	transient SysplexSynchronizer sysplexSynchronizer;
	transient RoutingTable routingTable;
	transient ClientNetworkEventDispatcher clientDispatcher;
	transient NetworkEventDispatcher networkDispatcher;
	
	transient Pair<FabricAddress, ExchangeConnection> joinConnection;
	
	@Override
	NetworkConsumersStore getNetworkDispatcher() {
		return networkDispatcher;
	}
	/**
	 * Consumers in a known group use that group's dispatcher. A missing group name, or a group
	 * that is not found, falls back to the exchange-wide client dispatcher.
	 */
	private ClientNetworkEventDispatcher getClientDispatcher(NetworkExchangeConsumer consumer) {
		if (consumer.getGroupName() != null) {
			RuntimeFabricGroup group = (RuntimeFabricGroup)groupManager.lookupGroup(consumer.getGroupName());
			if (group != null) {
				return group.getClientDispatcher();
			}
		}
		return clientDispatcher;
	}
	@Override
	protected ExchangeConnection getConnection(FabricAddress address) throws ExchangeException {
		ExchangeConnection result;
		
		if (isLocal(address)) {
			result = getClient(address);
			if (result == null) {
				throw new ExchangeException(6015, "Connection to client '" + address + "' not established.");
			}
		}
		else {
			FabricAddress nodeAddress = address.getNodeAddress();
			result = getNodeConnection(nodeAddress);
			if (result == null) {
				// If no direct connection exists, the route falls back in order to the routed next
				// hop, then the pending join connection when it targets this node, then any
				// connection the synchronizer is currently joining on. The exception is raised
				// only when all of these give nothing.
				FabricAddress destination = routingTable.getDestination(nodeAddress);
				if (destination != null) {
					result = getNodeConnection(destination);
				}
				else if (joinConnection != null && joinConnection.first.equals(nodeAddress)) {
					result = joinConnection.second;
				}
				else if (sysplexSynchronizer.joiningConnection != null) {
					result = sysplexSynchronizer.joiningConnection;
				}
				if (result == null) {
					throw new ExchangeException(6015, "Connection to node " + getFabricNodePrintName(nodeAddress) + " not established.");
				}
			}
		}
		return result;
	}
	NodeExchangeConnection getNodeConnection(FabricAddress address) {
		return nodeConnections.get(address);
	}
	
	/**
	 * Returns a snapshot copy so that callers can iterate while connections change.
	 */
	List<FabricAddress> getNodeConnectionAddresses() {
		return new ArrayList<>(nodeConnections.keySet());
	}
	class ClientExchangeConnection extends ExchangeConnection {
		ClientExchangeConnection(Connection networkConnection) {
			super(networkConnection);
		}
		@Override
		<TReplyData> InternalEvent<TReplyData> raiseInternalRequest(FabricAddress address, InternalEvent request, long timeout) throws Exception {
			return super.raiseInternalRequest(FabricAddress.NULL, request, timeout);
		}
		@Override
	   	PacketHandler createPacketHandler() {
			return new ClientPacketHandler();
		}
		private class ClientPacketHandler extends AbstractPacketHandler {
			@Override
			public void onPublication(byte[] packet) {
				try {
					publishLocal(packet);
				}
				catch(Throwable exception) {
					RuntimeExchange.this.onError(exception, "Packet processing failed.");
				}
			}
			/**
			 * On success null is returned. Failures are sent back to the client as a packed
			 * exception reply instead of being thrown.
			 */
			@Override
			public byte[] onPublicationRequest(byte[] packet) throws FabricException {
				try {
					publishLocal(packet);
				}
				catch(final EventException exception) {
					// An EventException is expected to wrap a FabricEventException. Its cause is
					// what gets sent back.
					return ClientExchangeConnection.this.pack((FabricEventException)exception.getCause());
				}
				catch(FabricEventSourceException exception) {
					return ClientExchangeConnection.this.pack(exception);
				}
				catch(FabricEventException exception) {
					return ClientExchangeConnection.this.pack(exception);
				}
				catch(Throwable exception) {
					// Wrapper ExchangeExceptions are not logged here. Everything else is logged
					// before being wrapped as error 6043.
					if (!(exception instanceof ExchangeException) || !((ExchangeException)exception).isWrapper()) {
						RuntimeExchange.this.logException(exception, true);
					}
					return ClientExchangeConnection.this.pack(new FabricEventSourceException(6043, "Network request processing failed.", exception));
				}
				return null;
			}
			// The first byte tells an exchange event (0) from a group event, which carries the group id next.
			private void publishLocal(byte[] packet) throws Exception {
				ByteBuffer packetBuffer = ByteBuffer.wrap(packet);
				byte eventType = packetBuffer.get();
				if (eventType == 0) {
					RuntimeExchange.this.raiseEvent(ClientExchangeConnection.this.unpackEvent(packetBuffer), ClientExchangeConnection.this.address, ClientExchangeConnection.this.unpackEventScope(packetBuffer), packetBuffer.position(1));
				}
				else {
					// The group is looked up by its short id. A null group here ends in an
					// exception that the packet handlers catch.
					RuntimeFabricGroup group = (RuntimeFabricGroup)RuntimeExchange.this.groupManager.getGroup(packetBuffer.getShort());
					group.raiseEvent(ClientExchangeConnection.this.unpackEvent(packetBuffer), ClientExchangeConnection.this.address, ClientExchangeConnection.this.unpackEventScope(packetBuffer), packetBuffer.position(3));
				}
			}
		}
		/**
		 * Does nothing when security is disabled, so securityManager stays unset in that case.
		 */
		void authenticate(String userName, String digest) throws SecurityManagerException {
			if (RuntimeExchange.this.context.isSecurityEnabled()) {
				securityManager = new RuntimeSecurityManagerProxy(RuntimeExchange.this.context.securityManagerImpl, RuntimeExchange.this.doAuthenticate(userName, digest, networkConnection), component);
			}
		}
		/**
		 * Returns null whenever security is disabled. Otherwise it returns the anonymous user or
		 * the authenticated session user.
		 */
		User getUser(boolean anonymous) {
			return anonymous ? (RuntimeExchange.this.context.isSecurityEnabled() ? RuntimeExchange.this.context.securityManagerImpl.getAnonymousUser() : null) : (RuntimeExchange.this.context.isSecurityEnabled() ? securityManager.currentUser : null);
		}
		
		/**
		 * Fails if the referenced component is not registered on the node. Event caches are
		 * registered directly, and consumer roles are added with their group when groupName
		 * resolves. Any other role throws.
		 */
		synchronized void addClientEndpoint(EndpointReferenceImpl reference) throws Exception {
			ComponentReferenceImpl component = RuntimeExchange.this.node.getComponent(reference.componentAddress);
			if (component == null) {
				throw new FabricException("Component '" + reference.componentAddress + "' not found.");
			}
			reference.update(component.componentAddress, RuntimeExchange.this.acquireAddress(), RuntimeExchange.this);
			if (reference instanceof AbstractExchange.ClientRequestConsumer) {
				((ClientRequestConsumer)reference).bind(this);
			}
			switch (reference.getExchangeRole()) {
			case DIRECT_CONSUMER:
			case ASYNC_CONSUMER:
			case REQUEST_CONSUMER:
			case RECEIVER:
				EventConsumerReferenceImpl consumer = reference instanceof EventConsumerReferenceImpl ? (EventConsumerReferenceImpl)reference : null;
				RuntimeExchange.this.addConsumer(reference, null, false, true, consumer == null || consumer.groupName == null ? null : RuntimeExchange.this.groupManager.getGroup(consumer.groupName));
				clientEndpoints.add(reference);
				break;
			case EVENT_CACHE:
				RuntimeExchange.this.addEventCache((EventCacheReferenceImpl)reference, true);
				break;
			default: throw new RuntimeException("Invalid ExchangeRole!");
			}
		}
		
		/**
		 * The consumer is renamed to the component-qualified full name before being registered. It
		 * is then added to its group's dispatcher when the group resolves, otherwise to this
		 * exchange's dispatcher.
		 */
		synchronized void addClientConsumer(ComponentReferenceImpl component, EndpointReferenceImpl reference) throws Exception {
			((ExchangeConsumerReference)reference).update(ModeratorUtils.makeConsumerFullName(component, ModeratorUtils.extractConsumerName(reference.getName())), component.componentAddress, RuntimeExchange.this.acquireAddress(), RuntimeExchange.this);
			if (reference instanceof AbstractExchange.ClientRequestConsumer) {
				((ClientRequestConsumer)reference).bind(this);
			}
			RuntimeExchange.this.node.addEndpoint(reference);
			EventConsumerReferenceImpl consumer = reference instanceof EventConsumerReferenceImpl ? (EventConsumerReferenceImpl)reference : null;
			RuntimeFabricGroup group = consumer == null || consumer.groupName == null ? null : RuntimeExchange.this.groupManager.getGroup(consumer.groupName);
			((RuntimeExchangeEventPublisher)(group != null ? group : RuntimeExchange.this)).addToDispatcher(reference, null, false, true);
			clientEndpoints.add(reference);
		}
		/**
		 * Endpoints are removed with separateOperation false so that the loop does not modify
		 * clientEndpoints while iterating it. The set is cleared once, afterwards.
		 */
		synchronized void removeClient() {
			for (EndpointReferenceImpl endpoint : clientEndpoints) {
				removeClientEndpoint(endpoint, false);
			}
			clientEndpoints.clear();
			component.unbindSecurityContext();
			RuntimeExchange.this.removeComponent(component);
		}
		synchronized void removeClientEndpoint(EndpointReferenceImpl reference, boolean separateOperation) {
			switch (reference.getExchangeRole()) {
			case DIRECT_CONSUMER:
			case ASYNC_CONSUMER:
			case REQUEST_CONSUMER:
			case RECEIVER:
				EventConsumerReferenceImpl consumer = reference instanceof EventConsumerReferenceImpl ? (EventConsumerReferenceImpl)reference : null;
				RuntimeFabricGroup group = consumer == null || consumer.groupName == null ? null : RuntimeExchange.this.groupManager.getGroup(consumer.groupName);
				// Only a standalone removal also drops the endpoint from clientEndpoints. Bulk
				// removal leaves that to removeClient.
				if (separateOperation) {
					RuntimeExchange.this.removeConsumer(reference, null, true, group);
					clientEndpoints.remove(reference);
				}
				else {
					RuntimeExchange.this.doRemoveConsumer(reference, null, true, group);
				}
				break;
			case EVENT_CACHE:
				RuntimeExchange.this.removeEventCache(((EventCacheReference)reference).getEventFilter(), address);
				break;
			default: throw new RuntimeException("Invalid ExchangeRole!");
			}
		}
		@Override
		public String toString() {
			return ModeratorUtils.makeComponentFullName(component) + super.toString();
		}
		
		AbstractFabricComponent component;
		Set<EndpointReferenceImpl> clientEndpoints = new HashSet<>();
		boolean isConnecting = false;
	}
	
	class NetworkEventDispatcher extends NetworkConsumersStore {
		void raiseEvent(ImmutableEventDatagram event, EventScope eventScope, ByteBuffer eventBuffer) throws FabricException, FabricEventSourceException, FabricEventException {
			Collection<NetworkExchangeConsumer> consumers = getConsumersWithCheckCluster(event, eventScope);
			if (consumers != null) {
				publish(event, consumers, eventBuffer);
			}
		}
		
		void publish(ImmutableEventDatagram event, Collection<NetworkExchangeConsumer> consumers, ByteBuffer eventBuffer) throws FabricException, FabricEventSourceException, FabricEventException {
			Map<FabricAddress, Boolean> destinations = getDestinations(consumers, event);
			if (!destinations.isEmpty()) {
				Pair<Integer, byte[]> packetData = packEvent(6, event, eventBuffer);
				for (Map.Entry<FabricAddress, Boolean> entry : destinations.entrySet()) {
					publishRemote(entry.getKey(), event, packetData.first, packetData.second, eventBuffer, entry.getValue());
				}
			}
		}
		Map<FabricAddress, Boolean> getDestinations(Collection<NetworkExchangeConsumer> consumers, ImmutableEventDatagram event) {
			Map<FabricAddress, Boolean> result = new HashMap<>();
			// One entry per node: the flag is true (publish without waiting) only while every
			// matching consumer on that node is not a DirectConsumerReferenceImpl. Once a direct
			// consumer is seen, false sticks. For example async, direct, async on one node gives
			// false, so the whole node gets a single request-style publish.
			consumers.stream()
				.filter(consumer -> matches(consumer, event))
				.forEach(consumer -> {
					Boolean async = result.get(consumer.getAddress().getNodeAddress());
					if (async == null) {
						result.put(
							consumer.getAddress().getNodeAddress(),
							!(consumer instanceof DirectConsumerReferenceImpl)
						);
					}
					else if (async && consumer instanceof DirectConsumerReferenceImpl) {
						result.put(consumer.getAddress().getNodeAddress(), false);
					}
				});
			return result;
		}
		boolean matches(NetworkExchangeConsumer consumer, ImmutableEventDatagram event) {
			return consumer.matches(event);
		}
		
		/**
		 * The packet size is the caller's base size plus the event part. The base is 6 for node
		 * publishes and 0 for client publishes, whose pack writes no address. For example, a
		 * 100-byte serialized event on a node publish gives 6 + 105 = 111.
		 */
		Pair<Integer, byte[]> packEvent(int packetSize, ImmutableEventDatagram event, ByteBuffer eventBuffer) throws ExchangeException {
			Pair<Integer, byte[]> result = new Pair<>(packetSize, null);
			if (eventBuffer == null) {
				// The event is serialized only when no pre-encoded buffer came with it. The bytes
				// are then shared by every destination.
				result.second = serialize(event);
				result.first += getPacketSize(result.second);
			}
			else {
				result.first += getPacketSize(eventBuffer);
			}
			return result;
		}
		byte[] serialize(ImmutableEventDatagram event) throws ExchangeException {
			return RuntimeExchange.this.serialize(event);
		}
		
		int getPacketSize(byte[] eventBytes) {
			// 1 header byte + a 4-byte length + the event bytes, matching pack's
			// putInt(length).put(bytes).
			return 5 + eventBytes.length;
		}
		
		int getPacketSize(ByteBuffer eventBuffer) {
			// 1 header byte + the remaining buffer bytes. The buffer is copied as is, with no
			// length prefix added.
			return 1 + eventBuffer.remaining();
		}
		
		void publishRemote(FabricAddress address, ImmutableEventDatagram event, int packetSize, byte[] eventBytes, ByteBuffer eventBuffer, boolean async) throws FabricException, FabricEventSourceException, FabricEventException {
			ExchangeConnection connection = getConnection(address);
			if (async) {
				// Async publishes are sent without waiting for a reply. Otherwise a request packet
				// is created and sent with its id, so the node's consumers get request semantics.
				ByteBuffer packet = connection.networkConnection.createPacketForPublish(packetSize);
				pack(packet, address, event, eventBytes, eventBuffer);
				connection.networkConnection.publishDirect(packet);
			}
			else {
				Pair<Long, ByteBuffer> packet = connection.networkConnection.createPacketForPublishRequest(packetSize);
				pack(packet.second, address, event, eventBytes, eventBuffer);
				connection.publishRequestDirect(packet);
			}
		}
		/**
		 * Every remote publish or request checks that the connection is still valid before using
		 * it.
		 */
		private ExchangeConnection getConnection(FabricAddress address) throws ExchangeException {
			ExchangeConnection connection = RuntimeExchange.this.getConnection(address);
			connection.checkValidity();
			return connection;
		}
		
		void pack(ByteBuffer packet, FabricAddress address, ImmutableEventDatagram event, byte[] eventBytes, ByteBuffer eventBuffer) {
			packet.put(address.toBinary());
			pack(packet, event, eventBytes, eventBuffer);
		}
		
		void pack(ByteBuffer packet, ImmutableEventDatagram event, byte[] eventBytes, ByteBuffer eventBuffer) {
			putPacketHeader(event, packet);
			if (eventBytes != null) {
				packet.putInt(eventBytes.length).put(eventBytes).flip();
			}
			else {
				// The buffer's position is restored after copying so that the same eventBuffer can
				// be packed again for the next destination in the loop.
				int position = eventBuffer.position();
				packet.put(eventBuffer).flip();
				eventBuffer.position(position);
			}
		}
		
		void putPacketHeader(ImmutableEventDatagram event, ByteBuffer result) {
			result.put((byte)0);
		}
		
		ImmutableEventDatagram raiseRequest(FabricAddress address, ImmutableEventDatagram request, long timeout, boolean skipCheck) throws FabricException, TimeoutException {
			// Unless skipCheck is set, the target node must already know a request consumer at the
			// address. This check runs before any connection is looked up.
			if (!skipCheck && !existsRequestConsumer(address)) {
				throw new ExchangeException("Request consumer not found.");
			}
			return getConnection(address).raiseRequest(address, request, timeout);
		}
		
		private boolean existsRequestConsumer(FabricAddress address) {
			FabricNode fabricNode = RuntimeExchange.this.getFabricNode(address);
			return fabricNode != null && fabricNode.getRequestConsumer(address) != null;
		}
	}
	class ClientNetworkEventDispatcher extends NetworkEventDispatcher {
		/**
		 * Only network consumers and client request consumers are tracked. Any other endpoint type
		 * is ignored.
		 */
		void addConsumer(EndpointReferenceImpl consumer) {
			if (consumer instanceof NetworkExchangeConsumer) {
				addConsumer((NetworkExchangeConsumer)consumer);
			}
			else if (consumer instanceof AbstractExchange.ClientRequestConsumer) {
				addRequestConsumer(consumer.getAddress(), (AbstractExchange.ClientRequestConsumer)consumer);
			}
		}
		void removeConsumer(EndpointReferenceImpl consumer) {
			if (consumer instanceof NetworkExchangeConsumer) {
				removeConsumer((NetworkExchangeConsumer)consumer);
			}
			else if (consumer instanceof AbstractExchange.ClientRequestConsumer) {
				removeRequestConsumer(consumer.getAddress());
			}
		}
		
		void addRequestConsumer(FabricAddress address, ClientRequestConsumer consumer) {
			requestConsumers.put(address, consumer);
		}
		void removeRequestConsumer(FabricAddress address) {
			requestConsumers.remove(address);
		}
		ClientRequestConsumer getRequestConsumer(FabricAddress address) {
			return requestConsumers.get(address);
		}
		@Override
		void clear() {
			super.clear();
			requestConsumers.clear();
		}
		void raiseEvent(ImmutableEventDatagram event, FabricAddress componentAddress, ByteBuffer eventBuffer) throws FabricException, FabricEventSourceException, FabricEventException {
			Collection<NetworkExchangeConsumer> consumers = getConsumers(event);
			if (consumers != null) {
				publish(event, consumers, componentAddress, false, eventBuffer);
			}
		}
		void raiseNetworkEvent(ImmutableEventDatagram event, FabricAddress componentAddress, ByteBuffer eventBuffer) throws FabricException, FabricEventSourceException, FabricEventException {
			Collection<NetworkExchangeConsumer> consumers = getConsumers(event);
			if (consumers != null) {
				publish(event, consumers, componentAddress, true, eventBuffer);
			}
		}
		void publish(ImmutableEventDatagram event, Collection<NetworkExchangeConsumer> consumers, FabricAddress componentAddress, boolean fromNetwork, ByteBuffer eventBuffer) throws FabricException, FabricEventSourceException, FabricEventException {
			Map<FabricAddress, Boolean> destinations = getDestinations(consumers, event, componentAddress, fromNetwork);
			if (!destinations.isEmpty()) {
				Pair<Integer, byte[]> packetData = packEvent(0, event, eventBuffer);
				for (Map.Entry<FabricAddress, Boolean> entry : destinations.entrySet()) {
					publishRemote(entry.getKey(), event, packetData.first, packetData.second, eventBuffer, entry.getValue());
				}
			}
		}
		Map<FabricAddress, Boolean> getDestinations(Collection<NetworkExchangeConsumer> consumers, ImmutableEventDatagram event, FabricAddress componentAddress, boolean fromNetwork) {
			Map<FabricAddress, Boolean> result = new HashMap<>();
			// Same rule keyed by component address. A stored true is overwritten by the latest
			// consumer's kind, but a stored false is never replaced. So any direct consumer of the
			// component turns the publish into a request.
			consumers.stream()
				.filter(consumer -> matches(consumer, event, componentAddress, fromNetwork))
				.forEach(consumer -> {
					Boolean async = result.get(consumer.getComponentAddress());
					if (async == null || async) {
						result.put(
							consumer.getComponentAddress(),
							!(consumer instanceof DirectConsumerReferenceImpl)
						);
					}
				});
			return result;
		}
		boolean matches(NetworkExchangeConsumer consumer, ImmutableEventDatagram event, FabricAddress componentAddress, boolean fromNetwork) {
			// Events that arrived from the network skip OBSERVABLE-scope consumers. Locally raised
			// events reach them as long as the consumer accepts the source component and the
			// event.
			return (!fromNetwork || consumer.getEventScope() != EventScope.OBSERVABLE) && consumer.isSuitable(componentAddress) && consumer.matches(event);
		}
		
		@Override
		void pack(ByteBuffer packet, FabricAddress address, ImmutableEventDatagram event, byte[] eventBytes, ByteBuffer eventBuffer) {
			pack(packet, event, eventBytes, eventBuffer);
		}
		
		private Map<FabricAddress, AbstractExchange.ClientRequestConsumer> requestConsumers = new ConcurrentHashMap<>();
	}
}
