package com.alvitra.sef.network.tlp.impl;

import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.network.Address;
import com.alvitra.sef.network.tlp.ConnectionChannel;
import com.alvitra.sef.network.tlp.SocketConfiguration;
import com.alvitra.sef.network.utils.NetworkUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * Represents a channel of a TLP connection.
 */
public abstract class AbstractConnectionChannel extends CloneableDataObject implements ConnectionChannel {

	/**
	 * Provides interface to read/write data to a connection channel socket.
	 */
	static abstract class SocketStream extends CloneableDataObject {
		/** Channel where the socket stream is used. */
		AbstractConnectionChannel channel;

		/**
		 * Initializes the socket stream.
		 *
		 * @param channel channel where the socket stream is used
		 * @throws FabricException
		 */
		void init(AbstractConnectionChannel channel) throws FabricException {
			this.channel = channel;
		}

		/**
		 * Reads available data from the channel's socket into a buffer.
		 *
		 * @param buffer buffer to read into
		 * @return true if any data read, false if no data is available
		 * @throws IOException
		 */
		abstract boolean doRead(ByteBuffer buffer) throws IOException;

		/**
		 * Writes data from buffer to the channel's socket.
		 *
		 * @param buffer source buffer
		 * @throws IOException
		 */
		abstract void doWrite(ByteBuffer buffer) throws IOException;
	}

	/** Used to access socket of the connection channel (communication between the channels). */
	transient SocketStream socketStream;
	/** Socket used to communicate to remote host. */
	transient Socket socket;
	/** Physical interface used to communicate with the remote host. */
	transient Address localAddress;
	/** Address of the remote host to communicate to. */
	transient Address remoteAddress;
	/** State of channel to be opened. */
	transient boolean isOpened = false;
	/** Flag that indicates the channel's close method is being executed. */
	transient boolean isClosing = false;
	/** Connection which uses this connection channel. */
	transient ConnectionImpl connection;
	/** Mutual exclusion object. */
	transient Object mutex;

	/**
	 * Creates a new connection channel.
	 */
	AbstractConnectionChannel() {
	}

	/**
	 * Specifies the socket stream.
	 *
	 * @param socketStream socket stream to be used by the channel
	 */
	void setSocketStream(SocketStream socketStream) {
		this.socketStream = socketStream;
	}

	/**
	 * {@inheritDoc}
	 */
	public Address getLocalAddress() {
		return localAddress;
	}

	/**
	 * {@inheritDoc}
	 */
	public Address getRemoteAddress() {
		return remoteAddress;
	}

	/**
	 * {@inheritDoc}
	 */
	public void open() throws FabricException {
		// Opening is idempotent under the mutex. The flag is set only after doOpen returns, so a
		// doOpen that throws leaves the channel closed and a later open retries it. Throws
		// NullPointerException if init(Socket, boolean) has not run yet, because mutex is created
		// there.
		synchronized (mutex) {
			if (!isOpened) {
				doOpen();
				isOpened = true;
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void close() {
		synchronized (mutex) {
			if (isOpened) {
				// isClosing is raised for the duration of doClose so that isOpened() and
				// checkOpened() report the channel as unusable while teardown is still running.
				isClosing = true;
				doClose();
				isClosing = false;
				// If doClose throws, isClosing stays true and isOpened stays true. The channel
				// then reads as closed, but a later close() runs doClose again.
				isOpened = false;
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isOpened() {
		synchronized (mutex) {
			// Reports false both before open and while close is in progress, not only after close
			// finishes.
			return isOpened && !isClosing;
		}
	}

	/**
	 * Makes sure that channel is opened.
	 *
	 * @throws FabricException fails if channel is not opened
	 */
	protected void checkOpened() throws FabricException {
		// Reads the flags without taking the mutex, so the result is only a snapshot. Callers get
		// no guarantee the channel stays open afterwards.
		if (!isOpened || isClosing) {
			throw new FabricException("Connection channel is not opened.");
		}
	}

	/**
	 * Should perform initialization operations required after channel creation and before its first usage.
	 *
	 * @param outgoing type of the channel - <code>true</code> means an outgoing channel is created,
	 * 	<code>false</code> then an incoming one
	 */
	public abstract void init(boolean outgoing);

	/**
	 * Converts the channel into a string containing local and remote addresses of the channel socket.
	 *
	 * @return string representation of the channel
	 */
	@Override
	public String toString() {
		return NetworkUtils.toString(socket);
	}

	/**
	 * Converts the channel's socket into a string containing local and remote addresses of the socket.
	 *
	 * @return string representation of the channel socket
	 */
	String socketChannelToString() {
		return getLocalAddress() + ", " + getRemoteAddress();
	}

	/**
	 * Initializes the channel.
	 *
	 * @param socket socket to be set to the channel
	 * @param outgoing type of the channel - {@code true} means an outgoing channel is created,
	 * {@code false} then an incoming one
	 * @throws FabricException
	 */
	protected void init(Socket socket, boolean outgoing) throws FabricException {
		this.socket = socket;
		// Both casts assume an IP socket that is already connected. An unconnected socket gives a
		// null remote address here.
		this.localAddress = new Address((InetSocketAddress)socket.getLocalSocketAddress());
		this.remoteAddress = new Address((InetSocketAddress)socket.getRemoteSocketAddress());
		// The socket stream must be set with setSocketStream before this call, otherwise it fails
		// with NullPointerException.
		socketStream.init(this);
		// Only incoming channels have their socket configured here. Outgoing sockets are expected
		// to be configured where they are created.
		if (!outgoing) {
			NetworkUtils.configureSocket(socket, getSocketConfiguration(), outgoing);
		}
		// The mutex is created last. Until init completes, open, close and isOpened cannot be
		// used, and finalize skips close.
		mutex = new Object();
	}

	/**
	 * Returns socket configuration used by the channel.
	 * @return channel's socket configuration
	 */
	abstract SocketConfiguration getSocketConfiguration();

	/**
	 * Sets the connection channel uses.
	 *
	 * @param connection connection used by this channel
	 */
	protected void setConnection(ConnectionImpl connection) {
		this.connection = connection;
	}

	/**
	 * Performs operations required to open the channel.
	 *
	 * @throws FabricException fails if open operation fails
	 */
	protected abstract void doOpen() throws FabricException;

	/**
	 * Performs operations required to close the channel.
	 */
	protected abstract void doClose();

	/**
	 * Closes the channel before its destruction.
	 *
	 * @throws Throwable
	 */
	@Override
	protected void finalize() throws Throwable {
		// A null mutex means init never ran, so there is nothing to close and close() would fail
		// on the null lock.
		if (mutex != null) {
			close();
		}
		super.finalize();
	}

	@Override
	public AbstractConnectionChannel clone() {
		// The clone gets its own socket stream copy, so re-initialising the clone's stream does
		// not rebind the original's channel field. The other fields keep the values copied by
		// super.clone().
		AbstractConnectionChannel result = (AbstractConnectionChannel) super.clone();
		result.socketStream = socketStream != null ? (SocketStream) socketStream.clone() : socketStream;
		return result;
	}
}
