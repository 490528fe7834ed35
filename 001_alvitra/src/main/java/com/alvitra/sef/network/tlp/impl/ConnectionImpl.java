/*
 * Joins a client channel, which carries every send, request, publish and reply, with a server
 * channel, whose packet handler comes from the state handler. Opening and closing use flags plus a
 * recorded thread id: the first thread to call open or close claims the transition and runs it,
 * and the state handler is told of each one. Threads waiting for replies are kept in a map keyed
 * by request id, and all of them are woken and dropped when the connection closes. The
 * connection's UUID also serves as the security key for credential digests.
 */
package com.alvitra.sef.network.tlp.impl;

import com.alvitra.Trace;
import com.alvitra.lib.utils.Pair;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.network.Address;
import com.alvitra.sef.network.LinkAddress;
import com.alvitra.sef.network.LinkProtocol;
import com.alvitra.sef.network.tlp.ClientConnectionChannel;
import com.alvitra.sef.network.tlp.Connection;
import com.alvitra.sef.network.tlp.ConnectionStateHandler;
import com.alvitra.sef.network.tlp.PacketHandler;
import com.alvitra.sef.network.tlp.ServerConnectionChannel;
import com.alvitra.sef.security.SHA1DigestCalculator;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

public class ConnectionImpl implements Connection {

	protected ConnectionFactoryImpl factory;

	protected ClientConnectionChannelImpl clientChannel;
	protected ServerConnectionChannelImpl serverChannel;
	protected ConnectionStateHandler connectionStateHandler;

	protected String acceptorName;
	protected LinkAddress linkAddress;
	protected UUID uniqueKey;

	/**
	 * Set by open. It chooses which channel's address getAddress reports.
	 */
	protected boolean isOutgoing = true;
	protected boolean isOpened = false;

	/**
	 * Maps request id to waiter and is exposed to package code through getReplyWaiters.
	 */
	protected Map<Long, ReplyWaiter> replyWaiters = new ConcurrentHashMap<>();

	/**
	 * Id of the thread that claimed the current open or close, or -1 when no transition is
	 * running.
	 */
	protected long threadId = -1;
	protected boolean isOpening = false;
	protected boolean isClosing = false;

	protected ConnectionImpl(ConnectionFactoryImpl factory, ClientConnectionChannel clientChannel,
			ServerConnectionChannel serverChannel, ConnectionStateHandler stateHandler) throws FabricException {

		this.factory = factory;

		// Only the Impl channel classes are accepted, since any other implementation fails the
		// cast. Each channel gets a back-reference to this connection.
		this.clientChannel = (ClientConnectionChannelImpl) clientChannel;
		this.clientChannel.setConnection(this);
		this.serverChannel = (ServerConnectionChannelImpl) serverChannel;
		this.serverChannel.setConnection(this);

		this.connectionStateHandler = stateHandler;
		// Installs the packet handler on the server channel, so serverChannel must be assigned
		// before this call.
		setPacketHandler(stateHandler.getPacketHandler());
	}

	/*
	 * Connection's methods.
	 */
	@Override
	public Address getAddress() {
		// Outgoing connections report the client channel's local address. Incoming ones report the
		// server channel's remote address.
		return isOutgoing ? clientChannel.getLocalAddress() : serverChannel.getRemoteAddress();
	}

	@Override
	public String getAcceptorName() {
		return acceptorName;
	}

	protected void setAcceptorName(String acceptorName) {
		this.acceptorName = acceptorName;
	}

	protected LinkAddress getLinkAddress() {
		return linkAddress;
	}

	protected void setLinkAddress(LinkAddress linkAddress) {
		this.linkAddress = linkAddress;
	}

	protected UUID getUniqueKey() {
		return uniqueKey;
	}

	protected void setUniqueKey(UUID uniqueKey) {
		this.uniqueKey = uniqueKey;
	}

	public String getSecurityKey() {
		// Throws NullPointerException while no unique key has been set.
		return getUniqueKey().toString();
	}

	public String createDigest(String userName, String password) throws Exception {
		// The digest combines the user name, this connection's key and the password, so the same
		// credentials give a different digest on each connection.
		return SHA1DigestCalculator.calculateDigest(userName, getSecurityKey(), password);
	}

	@Override
	public boolean isOpened() {
		return isOpened;
	}

	@Override
	public void open(boolean isOutgoing) throws FabricException {

		// A second open does nothing, and so does an open while a close is running.
		if (isOpened || isClosing)
			return;

		prepareOpening();

		// Only the thread that claimed the opening runs doOpen. Other callers return at once
		// without waiting for it to finish.
		if (Thread.currentThread().getId() == threadId)
			doOpen(isOutgoing);

		Trace.logDebug(this, (isOutgoing ? "Outgoing" : "Incoming") + getPrefix() + " connection [" + getAddress() + "] opened.");
	}

	private synchronized void prepareOpening() {

		if (!isOpening) {
			threadId = Thread.currentThread().getId();
			isOpening = true;
		}
	}

	private void doOpen(boolean isOutgoing) throws FabricException {

		this.isOutgoing = isOutgoing;

		// The handler's onOpen runs before either channel is opened.
		connectionStateHandler.onOpen(this, isOutgoing);
		clientChannel.open();
		serverChannel.open();

		// The claim is released and isOpened is set only after both channels are open.
		threadId = -1;
		isOpening = false;
		isOpened = true;
	}

	@Override
	public void close(boolean isNormal) {

		// Closing a connection that is not open does nothing.
		if (!isOpened)
			return;

		prepareClosing();

		if (Thread.currentThread().getId() == threadId)
			doClose(isNormal);

		Trace.logDebug(this, (isOutgoing ? "Outgoing" : "Incoming") + getPrefix() + " connection [" + getAddress() + "] closed.");
	}

	private synchronized void prepareClosing() {

		// Checked again under the lock so only one caller claims the close. Clearing isOpened at
		// once makes later close calls return early, and makes open return while isClosing is set.
		if (isOpened) {

			threadId = Thread.currentThread().getId();
			isClosing = true;
			isOpened = false;
		}
	}

	private void doClose(boolean isNormal) {

		// The channels close first. Then every pending waiter is closed, so any thread blocked in
		// doWait throws. onClose runs last.
		clientChannel.close();
		serverChannel.close();

		replyWaiters.values().forEach(ReplyWaiter::close);
		replyWaiters.clear();

		connectionStateHandler.onClose(this, isNormal);

		threadId = -1;
		isClosing = false;
	}

	/*
	 * Messaging methods.
	 */
	@Override
	public void send(byte[] packet) throws FabricException {
		// Every messaging method here delegates to the client channel.
		clientChannel.send(packet);
	}

	public void send(ByteBuffer packet) throws FabricException {
		clientChannel.send(packet);
	}

	public void sendDirect(ByteBuffer packet) throws FabricException {
		clientChannel.sendDirect(packet);
	}

	public ByteBuffer createPacketForSend(int packetLength) {
		return clientChannel.createPacketForSend(packetLength);
	}

	@Override
	public byte[] sendRequest(byte[] packet, long timeout) throws FabricException, TimeoutException {
		return clientChannel.sendRequest(packet, timeout);
	}

	public byte[] sendRequestDirect(Long requestId, ByteBuffer packet, long timeout) throws FabricException, TimeoutException {
		return clientChannel.sendRequestDirect(requestId, packet, timeout);
	}

	public Pair<Long, ByteBuffer> createPacketForSendRequest(long timeout, int packetLength) {
		return clientChannel.createPacketForSendRequest(timeout, packetLength);
	}

	@Override
	public void publish(byte[] packet) throws FabricException {
		clientChannel.publish(packet);
	}

	public void publishDirect(ByteBuffer packet) throws FabricException {
		clientChannel.publishDirect(packet);
	}

	public ByteBuffer createPacketForPublish(int packetLength) {
		return clientChannel.createPacketForPublish(packetLength);
	}

	@Override
	public byte[] publishRequest(byte[] packet) throws FabricException {
		return clientChannel.publishRequest(packet);
	}

	public byte[] publishRequestDirect(Long requestId, ByteBuffer packet) throws FabricException {
		return clientChannel.publishRequestDirect(requestId, packet);
	}

	public Pair<Long, ByteBuffer> createPacketForPublishRequest(int packetLength) {
		return clientChannel.createPacketForPublishRequest(packetLength);
	}

	@Override
	public void sendReply(long requestId, boolean status, ByteBuffer packet) throws FabricException {
		clientChannel.sendReply(requestId, status, packet);
	}

	void sendReplyDirect(ByteBuffer packet) throws FabricException {
		clientChannel.sendReplyDirect(packet);
	}

	public ByteBuffer createPacketForSendReply(long requestId, int packetLength) {
		return clientChannel.createPacketForSendReply(requestId, packetLength);
	}

	@Override
	public void setPacketHandler(PacketHandler packetHandler) {
		// The packet handler is stored on the server channel, not on this object.
		serverChannel.setPacketHandler(packetHandler);
	}

	/*
	 * Package specific methods.
	 */
	protected Map<Long, ReplyWaiter> getReplyWaiters() {
		return replyWaiters;
	}

	@Override
	public String toString() {
		// Follows getAddress, so the result depends on isOutgoing.
		return getAddress().toString();
	}

	protected String getNodeName() {
		// Returns null here. Subclasses may override it.
		return null;
	}

	private String getPrefix() {
		// Reads linkAddress, which the factory sets when it creates a connection by address.
		return linkAddress.getProtocol() == LinkProtocol.TLPS ? " SSL" : "";
	}
}
