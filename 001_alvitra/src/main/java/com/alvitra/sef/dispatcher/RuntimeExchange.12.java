package com.alvitra.sef.dispatcher;
import com.alvitra.lib.dispatcher.EventException;
import com.alvitra.lib.utils.Pair;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.exchange.FabricExchange;
import com.alvitra.sef.exchange.OutOfMemoryErrorHandler;
import com.alvitra.sef.network.tlp.Connection;
import com.alvitra.sef.network.tlp.PacketHandler;
import com.alvitra.sef.security.SecurityManagerException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.TimeoutException;

class RuntimeExchange extends AbstractExchange implements FabricExchange, RuntimeExchangeEventPublisher, OutOfMemoryErrorHandler


{
	transient RuntimeContext context;
	transient Map<FabricAddress, NodeExchangeConnection> nodeConnections;
	transient Map<String, Pair<FabricNode, ExchangeConnection>> disconnectedNodes;

	transient SysplexSynchronizer sysplexSynchronizer;
	transient ClientNetworkEventDispatcher clientDispatcher;
	transient RuntimeFabricGroupManager groupManager;


	private abstract class ExchangeConnection extends AbstractExchangeConnection



	{
		RuntimeSecurityManagerProxy securityManager;
		RuntimeRepositoryAccessorImpl repositoryAccessor;

		private static final int TOKEN_PACKET_HEADER_SIZE = 7;


		ExchangeConnection(Connection networkConnection)


		{
			super(networkConnection);
		}


		String getAcceptorName()


		{
			return networkConnection.getAcceptorName();
		}


		void initRepositoryAccessor()


		{
			repositoryAccessor =
					new RuntimeRepositoryAccessorImpl(null, (securityManager != null ? securityManager.getCurrentUserName() : null), moderator.getFabricNode(), context);
		}


		void raiseTokenEvent(FabricAddress address, byte[] tigTokenData) throws FabricException



		{
			// The header size of 7 covers the one type byte plus the address bytes, so
			// address.toBinary() must be at most six bytes or put overflows the buffer. For
			// example, 20 bytes of token data allocate 27 bytes.
			ByteBuffer packet = ByteBuffer.allocate(TOKEN_PACKET_HEADER_SIZE + tigTokenData.length);

			// Type byte 6 comes first here, matching onPacket, which reads the type before the
			// address and hands type 6 to sysplexSynchronizer.onToken.
			raiseInternalEvent(packet.put((byte) 6).put(address.toBinary()).put(tigTokenData).array());
		}


		void raiseTokenRequest(FabricAddress address, byte[] tigTokenData) throws FabricException, TimeoutException



		{
			ByteBuffer packet = ByteBuffer.allocate(TOKEN_PACKET_HEADER_SIZE + tigTokenData.length);

			// Requests carry the address before the type byte, because onRequest unpacks the
			// consumer address first and only then reads the type.
			raiseRequest(packet.put(address.toBinary()).put((byte) 6).put(tigTokenData).array(), fastReplyTimeout);
		}


		@Override
		void raiseInternalEvent(ByteBuffer packet) throws FabricException



		{
			// Events on an invalid connection are dropped silently, while requests and
			// publications throw through checkValidity.
			if (isValid) super.raiseInternalEvent(packet);
		}


		@Override
		ImmutableEventDatagram raiseRequest(byte[] packet, long timeout) throws FabricException, TimeoutException



		{
			checkValidity();

			return super.raiseRequest(packet, timeout);
		}


		@Override
		ImmutableEventDatagram raiseRequestDirect(Pair<Long, ByteBuffer> packet, long timeout) throws FabricException, TimeoutException



		{
			checkValidity();

			return super.raiseRequestDirect(packet, timeout);
		}


		@Override
		byte[] raiseRoutedRequest(byte[] packet, long timeout) throws FabricException, TimeoutException



		{
			checkValidity();

			return super.raiseRoutedRequest(packet, timeout);
		}


		void publish(byte[] packet) throws FabricException



		{
			checkValidity();

			networkConnection.publish(packet);
		}


		@Override
		byte[] publishRoutedRequest(byte[] packet) throws FabricException



		{
			checkValidity();

			return super.publishRoutedRequest(packet);
		}


		void checkValidity() throws ExchangeException



		{
			// Every request and publish path calls this first, so an invalidated connection fails
			// fast with an ExchangeException instead of sending.
			if (!isValid) throw new ExchangeException("Connection '" + networkConnection.toString() + "' is not valid.");
		}


		/**
		 * Base packet dispatcher shared by connection types. Any failure while handling a one-way
		 * packet is only reported through onError, because there is no reply to carry it.
		 */
		abstract class AbstractPacketHandler implements PacketHandler



		{
			@Override
			public void onPacket(byte[] packet)


			{
				try {
					ByteBuffer buffer = ByteBuffer.wrap(packet);

					// The first byte selects the packet type.
					byte eventType = buffer.get();

					if (eventType == 7) onLatencyRequest();

					else if (eventType == 8) onLatencyReply();

					else if (eventType == 2) {onBroadcastEvent(buffer, false, false);}



					else if (eventType == 3) {onBroadcastEvent(buffer, true, false);}



					else if (eventType == 4) {onBroadcastEvent(buffer, true, true);}



					else if (eventType == 5)


					{
						// Type 5 carries a target node name. If it is this node the event is
						// delivered here. Otherwise the original packet is relayed through the
						// connection recorded for that node in disconnectedNodes, and a name
						// missing from that map ends in the catch below.
						String nodeName = new String(unpackObjectBytes(buffer));

						if (node.getName().equals(nodeName)) onInternalEvent(getAddress(buffer, true), unpackInternalEvent(buffer), ExchangeConnection.this);



						else disconnectedNodes.get(nodeName).second.raiseInternalEvent(packet);
					}

					else


					{
						// For type 1 the consumer is given by node name rather than by a packed
						// address.
						FabricAddress consumerAddress = getAddress(buffer, (eventType == 1));

						// A null address or this node's own address means the packet is handled
						// here. A local consumer gets the event directly, and anything else is
						// forwarded unchanged to the connection for that address.
						if (consumerAddress.isNull() || consumerAddress.equals(node.getFabricAddress()))

							{if (eventType == 6) sysplexSynchronizer.onToken(buffer);

							else onInternalEvent(getAddress(buffer, (eventType == 1)), unpackInternalEvent(buffer), ExchangeConnection.this);
						}

						else if (isLocal(consumerAddress)) raiseDirectEventLocal(consumerAddress, unpackEvent(buffer));

						else getConnection(consumerAddress).networkConnection.send(packet);
					}
				}


				catch (Throwable exception) {onError(exception, "Packet processing failed.");}
			}


			private FabricAddress getAddress(ByteBuffer buffer, boolean special) throws Exception



			{
				if (special)


				{
					String nodeName = new String(unpackObjectBytes(buffer));

					FabricNode node = RuntimeExchange.this.node.getName().equals(nodeName) ? RuntimeExchange.this.node : getFabricNode(nodeName);

					if (node == null) throw new ExchangeException("Node " + FabricNode.getPrintName(nodeName) + " not found.");

					return node.getFabricAddress();
				}

				return unpackAddress(buffer);
			}


			/**
			 * Types 2, 3 and 4 differ only in flags. Special means the source is named rather than
			 * addressed, and disconnect also allows a source found only in disconnectedNodes.
			 */
			private void onBroadcastEvent(ByteBuffer buffer, boolean special, boolean disconnect) throws Exception



			{
				FabricNode sourceNode;

				if (special)


				{
					String sourceNodeName = new String(unpackObjectBytes(buffer));

					sourceNode = getFabricNode(sourceNodeName);

					if (sourceNode == null && disconnect)


					{
						Pair<FabricNode, ExchangeConnection> disconnectedNode = disconnectedNodes.get(sourceNodeName);

						if (disconnectedNode != null) sourceNode = disconnectedNode.first;
					}

				}

				else sourceNode = getFabricNode(unpackAddress(buffer));

				// The sequence number lets each node accept a broadcast once, so a broadcast
				// flooding back over several links stops. A packet from an unknown source is
				// dropped.
				if (sourceNode != null && sourceNode.isNewBroadcastEvent(buffer.getLong()))


				{
					// The first disconnect broadcast from a node records the connection it arrived
					// on, so later type 5 events for that node can be relayed back through it.
					if (disconnect && !disconnectedNodes.containsKey(sourceNode.getName())) disconnectedNodes.put(sourceNode.getName(), new Pair<FabricNode, ExchangeConnection>(sourceNode, ExchangeConnection.this));

					for (ExchangeConnection connection: nodeConnections.values())


					{
						// The whole original packet is re-sent to every other live connection
						// except the one it came from, before it is delivered locally.
						if (!connection.equals(ExchangeConnection.this) && !connection.isDisconnected)


						{
							connection.raiseInternalEvent(buffer.array());
						}
					}

					onInternalEvent(sourceNode.getFabricAddress(), unpackInternalEvent(buffer), ExchangeConnection.this);
				}
			}


			private FabricNode getSourceNode(ByteBuffer buffer, boolean special) throws Exception



			{
				return special ? getFabricNode(new String(unpackObjectBytes(buffer))) : getFabricNode(unpackAddress(buffer));
			}


			@Override
			public ByteBuffer onRequest(long requestId, byte[] packet, long timeout) throws FabricException


			{
				try {
					ByteBuffer buffer = ByteBuffer.wrap(packet);

					FabricAddress consumerAddress = unpackAddress(buffer);

					// Requests for another address are routed onward: to a client request consumer
					// or local delivery when the address is local, otherwise to the node
					// connection for that address.
					if (!consumerAddress.isNull() && !consumerAddress.equals(node.getFabricAddress()))


					{
						if (isLocal(consumerAddress))


						{
							ClientRequestConsumer requestConsumer = clientDispatcher.getRequestConsumer(consumerAddress);

							return (requestConsumer != null) ? packReply(requestId, requestConsumer.raiseRoutedRequest(packet, timeout)) : packReply(requestId, raiseRequestLocal(consumerAddress, unpackEvent(buffer)));
						}
						return packReply(requestId, getConnection(consumerAddress).raiseRoutedRequest(packet, timeout));
					}

					byte eventType = buffer.get();

					if (eventType == 6)


					{
						sysplexSynchronizer.onToken(buffer);

						return packReply(requestId, AbstractExchange.EmptyEvent.defaultInstance);
					}

					// Type 10 gets an empty reply and is not dispatched.
					if (eventType == 10) return packReply(requestId, AbstractExchange.EmptyEvent.defaultInstance);

					return packReply(requestId, onInternalRequest(unpackAddress(buffer), unpackInternalEvent(buffer), ExchangeConnection.this));
				}


				catch (Throwable exception)


				{
					// Wrapper exceptions and error code 6014 are not logged, and error code 6084
					// is logged only as info. Every failure still goes back to the caller as a
					// 6043 reply.
					if (exception instanceof ExchangeException &&
							(((ExchangeException) exception).isWrapper()
									|| ((ExchangeException) exception).getErrorCode() == 6014));

					else if (exception instanceof SecurityManagerException && ((SecurityManagerException) exception).getErrorCode() == 6084) RuntimeExchange.this.logInfo(exception.toString());

					else logException(exception, !(exception instanceof ExchangeException));



					return packReply(requestId, new FabricEventSourceException(6043, "Network request processing failed.", exception));
				}
			}
		}


		@Override
		public String toString()


		{
			return "(" + address + ")";
		}
	} // private abstract class ExchangeConnection extends AbstractExchangeConnection


	private class NodeExchangeConnection extends ExchangeConnection



	{
		RoutingTable.Link routingLink;

		String joinNodeName;
		long joinStartTime;
		long joinThreadId;

		NodeExchangeConnection(Connection networkConnection)


		{
			super(networkConnection);

		}

		@Override
		void bind(FabricAddress address)


		{
			super.bind(address);

			// A proxy is created only when none exists, so one already set by authenticate, with
			// its user and digest, is kept.
			if (context.isSecurityEnabled() && securityManager == null)
					securityManager = new RuntimeSecurityManagerProxy(context.securityManagerImpl, null);

			// Must follow the security manager setup, since the accessor takes its user name from
			// it. The user name is null when security is off.
			initRepositoryAccessor();
		}


		void bind(RoutingTable.Link routingLink)



		{
			this.routingLink = routingLink;
		}


		@Override
		PacketHandler createPacketHandler()


		{
			return new NodePacketHandler();
		}


		private class NodePacketHandler extends AbstractPacketHandler



		{
			@Override
			public void onPublication(byte[] packet)


			{
				try {
					ByteBuffer packetBuffer = ByteBuffer.wrap(packet);

					FabricAddress nodeAddress = unpackAddress(packetBuffer);

					// The first address names the target node. Publications for other nodes are
					// passed on unchanged.
					if (isLocal(nodeAddress)) publishLocal(packetBuffer);

					else getConnection(nodeAddress).publish(packet);
				}


				catch (Throwable exception) {onError(exception, "Packet processing failed.");}
			}


			@Override
			public byte[] onPublicationRequest(byte[] packet) throws FabricException


			{
				try {
					ByteBuffer packetBuffer = ByteBuffer.wrap(packet);

					FabricAddress nodeAddress = unpackAddress(packetBuffer);

					if (isLocal(nodeAddress))
					{
						publishLocal(packetBuffer);

						return null;
					}

					return getConnection(nodeAddress).publishRoutedRequest(packet);
				}


				catch (EventException exception) {return pack((FabricEventException) exception.getCause());}



				catch (FabricEventSourceException exception) {return pack(exception);}


				catch (FabricEventException exception) {return pack(exception);}


				catch (Throwable exception)


				{
					// Wrapper exceptions are returned without logging, since they only wrap a
					// failure from elsewhere.
					if (!(exception instanceof ExchangeException && ((ExchangeException) exception).isWrapper())) logException(exception, true);

					return pack(new FabricEventSourceException(6043, "Network request processing failed.", exception));
				}
			}


			/**
			 * Type 0 is a plain event. Any other type is a group event preceded by a short group
			 * id and a long event number.
			 */
			private void publishLocal(ByteBuffer packetBuffer) throws Exception

			{
				byte eventType = packetBuffer.get();

				if (eventType == 0)


				{
					// The position is saved because unpackEvent consumes the event bytes. It is
					// restored so the client dispatcher gets the raw event bytes again.
					int position = packetBuffer.position();

					ImmutableEventDatagram event = unpackEvent(packetBuffer);

					FabricAddress sourceAddress = new FabricAddress(event.getEventSource());

					dispatcher.raiseNetworkEvent(event, sourceAddress);

					clientDispatcher.raiseNetworkEvent(event, sourceAddress, packetBuffer.position(position));
				}


				else


				{
					RuntimeFabricGroup group = (RuntimeFabricGroup) groupManager.getGroup(packetBuffer.getShort());

					long eventNumber = packetBuffer.getLong();

					int position = packetBuffer.position();
					// A group packet with nothing after the event number carries no event. The
					// group then gets null for both the event and the source.
					ImmutableEventDatagram event = (packetBuffer.remaining() > 0) ? unpackEvent(packetBuffer) : null;

					group.raiseNetworkEvent(eventNumber, event, (event != null) ? new FabricAddress(event.getEventSource()) : null, packetBuffer.position(position));
				}
			}
		} // class NodePacketHandler extends AbstractPacketHandler


		void authenticate(String userName, String digest) throws SecurityManagerException


		{
			if (context.isSecurityEnabled()) securityManager = new RuntimeSecurityManagerProxy(context.securityManagerImpl, userName, digest, networkConnection.getSecurityKey());
		}


		void onStartJoin(String nodeName)



		{
			joinNodeName = nodeName;
			joinStartTime = System.currentTimeMillis();
			joinThreadId = Thread.currentThread().getId();
		}


		void onCompleteJoin(boolean isNormal)


		{
			// If an abnormal join ended before an address was bound, the address is taken from the
			// node named at join start, when that node is known.
			if (!isNormal && address == null)
			{
				FabricNode node = getFabricNode(joinNodeName);

				if (node != null) address = node.getFabricAddress();
			}

			// Clearing these marks that no join is in progress. The times and thread id use -1 as
			// the idle value.
			joinNodeName = null;
			joinStartTime = -1;
			joinThreadId = -1;
		}
	} // private class NodeExchangeConnection extends ExchangeConnection


} // class RuntimeExchange extends AbstractExchange implements FabricExchange, RuntimeExchangeEventPublisher, OutOfMemoryErrorHandler
