/*
 * Builds client and server connection channels and attaches a plain or SSL socket stream to each.
 * The static methods make default instances. The protected instance methods, which subclasses can
 * override, build only the ASYNC outgoing type and the RELIABLE incoming type and raise
 * FabricException for the other listed types. Cloning copies a configured channel and then
 * initialises the copy with a given socket.
 */
package com.alvitra.sef.network.tlp.impl;

import com.alvitra.sef.FabricException;
import com.alvitra.sef.network.tlp.ClientConnectionChannel;
import com.alvitra.sef.network.tlp.ConnectionChannel;
import com.alvitra.sef.network.tlp.OutgoingConnectionChannelType;
import com.alvitra.sef.network.tlp.ServerConnectionChannel;
import lombok.SneakyThrows;

import java.net.Socket;

/**
 * Factory used for creation of default server and client connection channels.
 */
public class ConnectionChannelFactory {

	/**
	 * Attaches no socket stream here, unlike the boolean overload.
	 */
	public static ClientConnectionChannelImpl createDefaultClientChannel() {
		return new ClientConnectionChannelImpl();
	}

	public static ClientConnectionChannelImpl createDefaultClientChannel(boolean isSSL) {
		return setSocketStream(new ClientConnectionChannelImpl(), isSSL);
	}

	public static ServerConnectionChannelImpl createDefaultServerChannel() {
		return new ServerConnectionChannelImpl();
	}

	public static ServerConnectionChannelImpl createDefaultServerChannel(boolean isSSL) {
		return setSocketStream(new ServerConnectionChannelImpl(), isSSL);
	}

	public static Class getClientChannelClass() {
		return ClientConnectionChannelImpl.class;
	}

	public static Class getServerChannelClass() {
		return ServerConnectionChannelImpl.class;
	}

	protected ClientConnectionChannelImpl createClientChannel(boolean isSSL)
			throws FabricException {
		// The cast holds only while doCreateClientChannel returns a ClientConnectionChannelImpl,
		// as the default does; overrides must keep that.
		return (ClientConnectionChannelImpl)doCreateClientChannel(isSSL);
	}

	@SneakyThrows
	protected ClientConnectionChannelImpl cloneChannel(ClientConnectionChannel connectionChannel, Socket socket)
			throws FabricException {
		ClientConnectionChannelImpl clientConnectionChannel =
				(ClientConnectionChannelImpl) connectionChannel.clone();
		clientConnectionChannel.init(socket, false);
		return clientConnectionChannel;
	}

	protected ServerConnectionChannelImpl createServerChannel(boolean isSSL)
			throws FabricException {
		ServerConnectionChannelImpl serverConnectionChannel =
				(ServerConnectionChannelImpl)doCreateServerChannel(isSSL);
		// The handler is chosen from the channel's incoming type, so anything other than RELIABLE
		// fails here.
		serverConnectionChannel.
				initPacketHandler(createTlpPacketHandler(serverConnectionChannel));
		return serverConnectionChannel;
	}

	@SneakyThrows
	protected ServerConnectionChannel cloneChannel(ServerConnectionChannel connectionChannel, Socket socket)
			throws FabricException {
		ServerConnectionChannelImpl serverConnectionChannel =
				(ServerConnectionChannelImpl) connectionChannel.clone();
		// The clone gets its own packet handler, built for the clone rather than for the original.
		serverConnectionChannel.init(
				socket,
				createTlpPacketHandler(serverConnectionChannel),
				false);
		return serverConnectionChannel;
	}

	@SuppressWarnings(value = "unchecked")
	protected ClientConnectionChannel doCreateClientChannel(boolean isSSL)
			throws FabricException {
		return doCreateClientChannel(OutgoingConnectionChannelType.ASYNC, isSSL);
	}

	@SuppressWarnings(value = "unchecked")
	protected ServerConnectionChannel doCreateServerChannel(boolean isSSL) {
		return createDefaultServerChannel(isSSL);
	}

	@SuppressWarnings(value = "unchecked")
	protected ClientConnectionChannel doCreateClientChannel(OutgoingConnectionChannelType channelType, boolean isSSL)
			throws FabricException {
		// A null channelType throws NullPointerException from the switch.
		switch(channelType) {
			case ASYNC:
				return createDefaultClientChannel(isSSL);
			case ASYNC_SQX:
				throw new FabricException(
						"OutgoingConnectionChannelType '" +
								channelType + "' is not supported.");
			case ASYNC_SAP:
				throw new FabricException(
						"OutgoingConnectionChannelType '" +
								channelType + "' is not supported.");
		}
		// Reached only by enum constants the switch does not list.
		throw new RuntimeException("Invalid OutgoingConnectionChannelType!");
	}

	protected TLPPacketHandler createTlpPacketHandler(ServerConnectionChannelImpl channel)
			throws FabricException {
		return createTlpPacketHandler(channel, false);
	}

	protected TLPPacketHandler createTlpPacketHandler(ServerConnectionChannelImpl channel, boolean useDirectReply)
			throws FabricException {
		switch(channel.getChannelType()) {
			case RELIABLE:
				// useDirectReply is passed through unchanged; the one-argument overload passes
				// false.
				return new TLPPacketHandler(channel, useDirectReply);
			case GUARANTEED:
				throw new FabricException(
						"IncomingConnectionChannelType '" +
								channel.getChannelType() + "' is not supported.");
			case GUARANTEED_UNORDERED:
				throw new FabricException(
						"IncomingConnectionChannelType '" +
								channel.getChannelType() + "' is not supported.");
		}
		throw new RuntimeException("Invalid IncomingConnectionChannelType!");
	}

	@SneakyThrows
	protected static ConnectionChannel cloneChannel(ConnectionChannel channel, boolean isSSL) {
		// Gives the clone a newly created socket stream instead of whatever clone carried over.
		return setSocketStream((AbstractConnectionChannel)channel.clone(), isSSL);
	}

	@SuppressWarnings("unchecked")
	public static <T extends AbstractConnectionChannel> T
		setSocketStream(T channel, boolean isSSL) {
		// Each call creates a new stream, so channels never share one through this method.
		channel.setSocketStream(createSocketStream(isSSL));
		return channel;
	}

	private static AbstractConnectionChannel.SocketStream createSocketStream(boolean isSSL) {
		return isSSL ? new SSLSocketStreamImpl() : new SocketStreamImpl();
	}
}
