/*
 * Builds TLP connections, each made of two sockets opened to the same address, one for a client
 * channel and one for a server channel, both tagged with one random UUID. Connection types are
 * byte keys into a map of state handlers, and a type with no handler is refused before any socket
 * is opened. Each socket is connected, plain or SSL according to the address protocol, then sends
 * a channel-UID packet and must get the same UUID back before its channel is initialised with it.
 * The factory also owns the request thread pool, which destroy stops.
 */
package com.alvitra.sef.network.tlp.impl;

import com.alvitra.lib.concurrent.FabricThreadManager;
import com.alvitra.lib.concurrent.FabricThreadPool;
import com.alvitra.lib.concurrent.ThreadPoolType;
import com.alvitra.lib.utils.Pair;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.network.LinkAddress;
import com.alvitra.sef.network.LinkProtocol;
import com.alvitra.sef.network.tlp.ClientConnectionChannel;
import com.alvitra.sef.network.tlp.Connection;
import com.alvitra.sef.network.tlp.ConnectionFactory;
import com.alvitra.sef.network.tlp.ConnectionStateHandler;
import com.alvitra.sef.network.tlp.ServerConnectionChannel;
import com.alvitra.sef.network.tlp.SocketConfiguration;
import com.alvitra.sef.network.utils.NetworkUtils;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

public class ConnectionFactoryImpl implements ConnectionFactory {

	/**
	 * A concurrent map, so handlers can be added or removed from other threads while connections
	 * are being created.
	 */
	protected Map<Byte, ConnectionStateHandler> stateHandlers = new ConcurrentHashMap<>();

	/**
	 * Stays null after construction with a pool size of zero or less, and after
	 * destroyRequestThreadPool.
	 */
	protected FabricThreadPool requestThreadPool;
	protected ConnectionChannelFactory channelFactory;

	public ConnectionFactoryImpl(ThreadPoolType requestThreadPoolType, int requestThreadPoolSize) {
		this(null, requestThreadPoolType, requestThreadPoolSize);
	}

	public ConnectionFactoryImpl(ConnectionStateHandler stateHandler, ThreadPoolType requestThreadPoolType,
			int requestThreadPoolSize) {
		// A handler given here is registered as type 0, the type used by createConnection(address,
		// timeout).
		if (stateHandler != null)
			addConnectionStateHandler((byte) 0, stateHandler);
		setRequestThreadPool(requestThreadPoolType, requestThreadPoolSize);
		// createConnectionChannelFactory is overridable and runs inside the constructor, before
		// any subclass field initialisers have run.
		setConnectionChannelFactory(createConnectionChannelFactory());
	}

	/*
	 * Initialization and destroying methods.
	 */
	@Override
	public void addConnectionStateHandler(byte connectionType, ConnectionStateHandler handler) {
		// Registering a type again replaces its earlier handler.
		stateHandlers.put(connectionType, handler);
	}

	@Override
	public void removeConnectionStateHandler(byte connectionType) {
		stateHandlers.remove(connectionType);
	}

	@Override
	public List<Byte> listConnectionStateHandlers() {
		// Returns a copy, so later registrations do not change a list already handed out.
		return new ArrayList<>(stateHandlers.keySet());
	}

	protected ConnectionStateHandler getConnectionStateHandler(byte connectionType)
			throws InvalidConnectionTypeException {
		ConnectionStateHandler result = stateHandlers.get(connectionType);
		// This is the single place where an unknown connection type becomes an
		// InvalidConnectionTypeException.
		if (result == null)
			throw new InvalidConnectionTypeException(
					"State handler for connection type '" + connectionType + "' does not exist.");
		return result;
	}

	@Override
	public synchronized void setRequestThreadPool(ThreadPoolType poolType, int poolSize) {
		// Any existing pool is stopped in both branches. A size of zero or less leaves no pool,
		// and getRequestThreadPool then returns null.
		if (poolSize > 0) {
			destroyRequestThreadPool();
			requestThreadPool = FabricThreadManager.getInstance().createThreadPool(poolType,
					"EXCH:Request.Handler", "Handles synchronous requests.", poolSize);
		} else {
			destroyRequestThreadPool();
		}
	}

	protected FabricThreadPool getRequestThreadPool() {
		return requestThreadPool;
	}

	protected synchronized void destroyRequestThreadPool() {
		if (requestThreadPool != null) {
			requestThreadPool.stop();
			// Cleared so that a second destroy does nothing.
			requestThreadPool = null;
		}
	}

	@Override
	public void setConnectionChannelFactory(ConnectionChannelFactory channelFactory) {
		this.channelFactory = channelFactory;
	}

	protected ConnectionChannelFactory createConnectionChannelFactory() {
		return new ConnectionChannelFactory();
	}

	/*
	 * Connection related methods.
	 */
	@Override
	public synchronized Connection createConnection(LinkAddress address, long timeout) throws FabricException {
		return createConnection(address, timeout, (byte) 0);
	}

	@Override
	public synchronized Connection createConnection(LinkAddress address, long timeout, byte connectionType)
			throws FabricException {

		// TLPS makes both channels SSL. connect rejects any protocol other than TLP and TLPS.
		boolean isSSL = address.getProtocol() == LinkProtocol.TLPS;

		// Obtain connection state handler.
		ConnectionStateHandler handler = getConnectionStateHandler(connectionType);

		// The handler lookup above runs first, so an unknown type fails before any socket is
		// opened. This one UUID is sent on both sockets and becomes the connection's unique key.
		UUID channelUid = UUID.randomUUID();
		// Built once and written by both createSocket calls below.
		ByteBuffer channelUidPacket = PacketUtils.createPacketChannelUid(channelUid, connectionType);

		// Create and open client channel.
		ClientConnectionChannelImpl clientChannel = channelFactory.createClientChannel(isSSL);
		clientChannel.init(createSocket(address, timeout, clientChannel.getSocketConfiguration(), channelUid,
				channelUidPacket), true);

		// Create and open server channel.
		ServerConnectionChannelImpl serverChannel = channelFactory.createServerChannel(isSSL);
		serverChannel.init(createSocket(address, timeout, serverChannel.getSocketConfiguration(), channelUid,
				channelUidPacket), true);

		// Create connection.
		ConnectionImpl result = createConnection(clientChannel, serverChannel, handler);
		// ConnectionImpl reads this address's protocol for its log prefix.
		result.setLinkAddress(address);
		result.setUniqueKey(channelUid);

		return result;
	}

	/**
	 * Shared by every socket validation. createSocket is reached only from the synchronized
	 * createConnection, so uses of the reader do not overlap.
	 */
	private final TLPUtils.ConnectionChannelUidReader uidReader = new TLPUtils.ConnectionChannelUidReader(
			"EXCH:TLP.ConnectionChannel.ConfirmationWaiter",
			"Waits for confirmation of successful creation of connection channel.", null, false);

	private Socket createSocket(LinkAddress address, long timeout, SocketConfiguration configuration, UUID uid, ByteBuffer uidPacket)
			throws FabricException {

		Socket socket = connect(address, timeout, configuration);
		try {
			// array() returns the whole backing array whatever the position or limit, so all 22
			// bytes are written even when the buffer was already flipped for the other socket.
			socket.getOutputStream().write(uidPacket.flip().array());
			// The reply pairs the echoed UUID with a connection type byte.
			Pair<UUID, Byte> replyUid = TLPUtils.getUid(uidReader, socket);

			// The acceptor replies with type -1 when it has no handler for the connection type.
			if (replyUid.second.byteValue() == -1)
				throw new InvalidConnectionTypeException("Invalid connection type.");

			if (!uid.equals(replyUid.first))
				throw new FabricException(
						"UID of connection channel mismatch (sent " + "'" + uid + "', but received '" + replyUid + "'.");

			return socket;

		} catch (Throwable exception) {
			TLPUtils.closeInvalidSocket(socket);
			throw new FabricException("Validation of connection channel failed.", exception);
		}
	}

	private Socket connect(LinkAddress address, long timeout, SocketConfiguration configuration) throws FabricException {
		try {
			
			if (address.getProtocol() == LinkProtocol.TLP) {
				
				// A SocketChannel opens in blocking mode by default, and its plain socket is what
				// gets returned.
				SocketChannel result = SocketChannel.open();
				doConnect(result.socket(), address, timeout, configuration);
				
				return result.socket();	
				
			} else if (address.getProtocol() == LinkProtocol.TLPS) {
				
				SSLSocket socket = (SSLSocket) TLPUtils.createSSLContext().getSocketFactory().createSocket();
				doConnect(socket, address, timeout, configuration);
				// The socket connects first, then all supported cipher suites are enabled, then
				// the handshake completes before the UID packet is written.
				socket.setEnabledCipherSuites(socket.getSupportedCipherSuites());

				socket.startHandshake();				
				return socket;
				
			} else {
				throw new FabricException("Invalid protocol " + address.getProtocol().name() + "!");	
			}

		} catch (UnresolvedAddressException exception) {
			throw new FabricException("Unknown host '" + address.getAddress().getHostName() + "'.");
		} catch (SocketTimeoutException exception) {
			// The timeout is nested as the cause of a general connection failure.
			throw new FabricException("Opening network connection failed.",
					new FabricException("Connection timeout expired.", exception));
		}  catch (SSLException exception) {
			throw new FabricException("Establishing SSL session failed.", exception);
		} catch (IOException exception) {
			// SocketTimeoutException and SSLException are IOException subclasses, so they must be
			// caught before this clause.
			throw new FabricException("Opening network connection failed.", exception);
		}
	}
	
	private void doConnect(Socket socket, LinkAddress address, long timeout, SocketConfiguration configuration) throws FabricException, IOException {

		NetworkUtils.configureSocket(socket, configuration, true);
		// A timeout of zero or less becomes 0, which Socket.connect treats as no limit.
		socket.connect(address.getAddress(), timeout > 0 ? (int)timeout : 0);
	}

	ConnectionImpl createConnection(ClientConnectionChannel clientChannel, ServerConnectionChannel serverChannel,
			byte connectionType) throws FabricException {

		// Throws InvalidConnectionTypeException for a type that has no registered handler.
		return createConnection(clientChannel, serverChannel, getConnectionStateHandler(connectionType));
	}

	protected ConnectionImpl createConnection(ClientConnectionChannel clientChannel,
			ServerConnectionChannel serverChannel, ConnectionStateHandler stateHandler) throws FabricException {

		// All connection construction goes through here, so a subclass can override this method to
		// return its own ConnectionImpl subclass.
		return new ConnectionImpl(this, clientChannel, serverChannel, stateHandler);
	}

	ClientConnectionChannel cloneChannel(ClientConnectionChannel channel, Socket socket) throws FabricException {
		return channelFactory.cloneChannel(channel, socket);
	}

	ServerConnectionChannel cloneChannel(ServerConnectionChannel channel, Socket socket) throws FabricException {
		return channelFactory.cloneChannel(channel, socket);
	}

	/*
	 * General methods.
	 */
	@Override
	public void destroy() {
		// Only the request pool is stopped, and connections created earlier stay open.
		destroyRequestThreadPool();
	}
}
