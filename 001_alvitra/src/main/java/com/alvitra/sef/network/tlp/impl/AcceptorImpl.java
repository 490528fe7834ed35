package com.alvitra.sef.network.tlp.impl;

import com.alvitra.Trace;
import com.alvitra.lib.concurrent.worker.SingleTaskWorker;
import com.alvitra.lib.utils.Pair;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.network.LinkAddress;
import com.alvitra.sef.network.LinkProtocol;
import com.alvitra.sef.network.tlp.Acceptor;
import com.alvitra.sef.network.tlp.ClientConnectionChannel;
import com.alvitra.sef.network.tlp.ConnectionFactory;
import com.alvitra.sef.network.tlp.ServerConnectionChannel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ServerSocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

/**
 * Represents an acceptor of client fundamental QoS (CQoS) and RCM connections.
 *
 * A TLP acceptor uses one of two listeners, depending on the protocol of its address:
 * - TCP - accepts plain TLP connections
 * - SSL - accepts secure TLPS connections
 */
public class AcceptorImpl extends Acceptor {

	/** Abstract listener of an incoming TLP connection. */
	private abstract class AbstractListener extends SingleTaskWorker {
		/** Server-side socket. */
		ServerSocket serverSocket;
		/** Accepted connection channels - the outer key represents a remote host that created a channel, inner keys represent channel IDs. */
		Map<InetAddress, Map<UUID, AcceptedChannel>> acceptedChannels = new HashMap<>();
		/** Provides UIDs recognize connection channels. */
		TLPUtils.ConnectionChannelUidReader uidReader = new TLPUtils.ConnectionChannelUidReader(
				"EXCH:TLP.Acceptor.ConnectionChannel.UidReader",
				"Reads UID of a new connection channel.",
				new TLPUtils.ConnectionTypeValidator() {
					@Override
					public InvalidConnectionTypeException validate(Pair<UUID, Byte> uid) {
						// Returning the exception rather than throwing it hands the verdict to the
						// UID reader. A null result means the type byte is accepted by the
						// factory.
						try {
							connectionFactory.getConnectionStateHandler(uid.second);
							return null;
						} catch (InvalidConnectionTypeException exception) {
							return exception;
						}
					}
				}, true);

		/**
		 * Creates a new listener.
		 *
		 * @throws FabricException
		 */
		private AbstractListener() throws FabricException {
			super("EXCH:TLP.Acceptor.Listener", "Listens and accepts incoming " +
					address.getProtocol().name() + " connections at '" + address.getAddress() + "'.");
		}

		/**
		 * Initializes the listener.
		 *
		 * @throws FabricException fails if listener cannot be initialized
		 */
		private void init() throws FabricException {
			try {
				createServerSocket();
				// The receive buffer size is set before bind because a size above the platform
				// default only takes effect on the listening socket if set before binding.
				serverSocket.setReceiveBufferSize(serverChannel.getSocketConfiguration().receiveBufferSize);

				Trace.logDebug(AcceptorImpl.class, "Acceptor '" + address.getAddress() + "' binding...");
				serverSocket.bind(address.getAddress());
				Trace.logInfo(AcceptorImpl.class, "Acceptor '" + address.getAddress() + "' bound.");
			} catch (Exception exception) {
				// Any setup failure, including a failed bind on an address in use, is wrapped so
				// start() reports a single exception type.
				throw new FabricException("Initialization of acceptor socket failed. Cause: " +
						exception.toString() + ".");
			}
		}

		/** Creates server socket to be used to accept client connections. */
		abstract void createServerSocket() throws Exception;

		/**
		 * Destroys the listener.
		 *
		 * @throws FabricException
		 */
		private void destroy() throws FabricException {
			try {
				serverSocket.close();
			} catch (IOException exception) {
				throw new FabricException("Destroying acceptor '" + address.getAddress() +
						"' failed.", exception);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void doExecute() throws FabricException {
			while (canWork()) {
				Socket socket;
				try {
					// Each accepted connection is one channel. Two sockets that carry the same UID
					// from the same remote host are paired into one connection.
					socket = doAccept();
				} catch (AsynchronousCloseException exception) {
					// Closing the server socket channel from stop() ends the loop through this
					// exception rather than through canWork().
					break;
				} catch (IOException exception) {
					Trace.logException(AcceptorImpl.class, exception, false);
					if (exception instanceof SSLException) {
						Trace.logError(AcceptorImpl.class, "Establishing SSL session failed.");
					}

					Trace.logError(AcceptorImpl.class, "Accepting connection at '" +
							address + "' failed.");
					// One failed accept or SSL handshake does not stop the listener. The loop
					// moves on to the next client.
					continue;
				}

				UUID uid;
				AcceptedChannel newAcceptedChannel;
				try {
					Pair<UUID, Byte> uidAndType = TLPUtils.getUid(uidReader, socket);
					uid = uidAndType.first;
					newAcceptedChannel = new AcceptedChannel(socket, uidAndType.second);
				} catch (Throwable exception) {
					Trace.logException(AcceptorImpl.class, exception, false);
					Trace.logError(AcceptorImpl.class, "Reading UID of connection channel failed.");
					// Sockets rejected for an unknown connection type are not closed here. Every
					// other failure to read the UID closes the socket.
					if (!(exception instanceof InvalidConnectionTypeException)) {
						TLPUtils.closeInvalidSocket(socket);
					}

					continue;
				}

				// Pending channels are grouped by remote host, so equal UIDs from different hosts
				// never pair up.
				Map<UUID, AcceptedChannel> hostAcceptedChannels = acceptedChannels.computeIfAbsent(
						socket.getInetAddress(), address -> new HashMap<UUID, AcceptedChannel>());
				// remove() takes the first channel out of pending state. The socket accepted now
				// becomes the client channel and the earlier one becomes the server channel.
				AcceptedChannel acceptedChannel = hostAcceptedChannels.remove(uid);
				if (acceptedChannel != null) {
					try {
						// The connection type comes from the second socket. The type byte of the
						// first socket is not checked against it.
						ConnectionImpl connection = connectionFactory.createConnection(
								connectionFactory.cloneChannel(clientChannel, newAcceptedChannel.socket),
								connectionFactory.cloneChannel(serverChannel, acceptedChannel.socket),
								newAcceptedChannel.connectionType);

						connection.setAcceptorName(name);
						connection.setLinkAddress(address);
						connection.setUniqueKey(uid);

						connection.open(false);
					} catch (Exception exception) {
						Trace.logException(AcceptorImpl.class, exception, true);
						// On failure only the second socket is closed. The first one has already
						// been removed from the pending map, so cleanup will not find it.
						TLPUtils.closeInvalidSocket(newAcceptedChannel.socket);
					}
				} else {
					// The first socket of a pair waits here until its partner arrives or
					// CHANNEL_LIFETIME passes. A repeated UID from the same host replaces the
					// earlier entry without closing its socket.
					hostAcceptedChannels.put(uid, newAcceptedChannel);
				}

				// Expiry is checked only after each accepted connection. If no new connections
				// arrive, stale sockets stay open.
				cleanAcceptedChannels();
			}
		}

		/** Accepts a connection. */
		abstract Socket doAccept() throws IOException;

		/** Closes accepted channels whose unique identifiers has not been received yet during given period. */
		private void cleanAcceptedChannels() {
			Iterator<Map.Entry<InetAddress, Map<UUID, AcceptedChannel>>> hostChannelsIterator =
					acceptedChannels.entrySet().iterator();
			while (hostChannelsIterator.hasNext()) {
				Map<UUID, AcceptedChannel> hostChannels = hostChannelsIterator.next().getValue();
				Iterator<Map.Entry<UUID, AcceptedChannel>> channelsIterator = hostChannels.entrySet().iterator();
				while (channelsIterator.hasNext()) {
					AcceptedChannel channel = channelsIterator.next().getValue();
					// Example: a channel created at t=0 is closed by the first cleanup after
					// t=600001 ms.
					if (System.currentTimeMillis() - channel.creationTime > CHANNEL_LIFETIME) {
						Trace.logError(AcceptorImpl.class, "Lifetime of connection channel '" +
								channel.socket.getInetAddress() + "' expired. Closing socket...");
						TLPUtils.closeInvalidSocket(channel.socket);
						channelsIterator.remove();
					}
				}

				// Hosts with no pending channels left are dropped so the outer map does not grow
				// with every remote address seen.
				if (hostChannels.isEmpty()) {
					hostChannelsIterator.remove();
				}
			}
		}
	}

	/**
	 * Simple TCP listener.
	 */
	private class Listener extends AbstractListener {
		/** Server-side socket channel. */
		ServerSocketChannel serverSocketChannel;

		/**
		 * Creates a new listener.
		 *
		 * @throws FabricException fails if listener cannot be created
		 */
		Listener() throws FabricException {
		}

		/** {@inheritDoc} */
		@Override
		void createServerSocket() throws Exception {
			serverSocketChannel = ServerSocketChannel.open();
			serverSocket = serverSocketChannel.socket();
		}

		/** {@inheritDoc} */
		@Override
		Socket doAccept() throws IOException {
			// The blocking accept on a ServerSocketChannel lets another thread closing the channel
			// interrupt it with AsynchronousCloseException.
			return serverSocketChannel.accept().socket();
		}
	}

	/**
	 * SSL listener.
	 */
	private class SSLListener extends AbstractListener {

		/**
		 * Creates a new SSL listener.
		 *
		 * @throws FabricException
		 */
		SSLListener() throws FabricException {
		}

		/** {@inheritDoc} */
		@Override
		void createServerSocket() throws Exception {
			serverSocket = TLPUtils.createSSLContext().getServerSocketFactory().createServerSocket();
		}

		/** {@inheritDoc} */
		@Override
		Socket doAccept() throws IOException {
			SSLSocket sslSocket = (SSLSocket)serverSocket.accept();
			// The handshake runs on the listener thread, so a slow or stalled client holds up
			// every other accept until it finishes or fails.
			sslSocket.startHandshake();
			return sslSocket;
		}
	}

	/** Represents a connection channel socket that has been accepted, but corresponding UID has not been received yet. */
	private static class AcceptedChannel {
		/** Socket that has been accepted and the channel creation procedure has been started. */
		Socket socket;
		/** Type of the connection in which the channel is/should be used. */
		byte connectionType;
		/** Creation time of the channel. */
		long creationTime;

		/**
		 * Creates a new information holder.
		 *
		 * @param socket socket that has been accepted
		 * @param connectionType type of the connection used by the channel
		 */
		private AcceptedChannel(Socket socket, byte connectionType) {
			this.socket = socket;
			this.connectionType = connectionType;
			creationTime = System.currentTimeMillis();
		}
	}

	/** Connection channel that has been created for accepted connections to client fundamental QoS sockets. */
	private ClientConnectionChannel clientChannel;
	/** Connection channel that has been created for accepted connections to remotecall method sockets. */
	private ServerConnectionChannel serverChannel;
	/** Connection factory instance. */
	private ConnectionFactoryImpl connectionFactory;
	/** Used to listen to incoming TLP connections. */
	private AbstractListener listener;
	/** Maximal value of time (in milliseconds) for which a connection channel can exist. */
	private static final long CHANNEL_LIFETIME = 600000; // ~ 10 minutes

	/**
	 * Creates a new acceptor.
	 *
	 * @param name name of the acceptor
	 * @param address address through which the acceptor accepts connections
	 * @param clientChannel client connection channel (used during client fundamental QoS connection creation)
	 * @param serverChannel server connection channel (used during remote call connection creation)
	 * @param connectionFactory factory that creates TLP connections
	 * @throws FabricException fails if acceptor cannot be created
	 */
	public AcceptorImpl(String name, LinkAddress address, ClientConnectionChannel clientChannel,
			ServerConnectionChannel serverChannel, ConnectionFactory connectionFactory) throws FabricException {
		super(name, address);
		this.clientChannel = clientChannel;
		this.serverChannel = serverChannel;
		this.connectionFactory = (ConnectionFactoryImpl)connectionFactory;
		// Only TLPS addresses get the SSL listener. Every other protocol is served by the plain
		// TCP listener.
		this.listener = address.getProtocol() == LinkProtocol.TLPS ? new SSLListener() : new Listener();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void start() throws FabricException {
		// The socket must be bound before the worker starts accepting on it.
		listener.init();
		listener.start();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void stop() throws FabricException {
		// The worker is stopped before the server socket is closed. Closing the socket is what
		// releases an accept that is still blocked.
		listener.stop();
		listener.destroy();
	}
}
