/*
 * Configures and runs a network acceptor for TLP, or for TLPS when enableSSL is true. Its flags
 * are boxed so that init can treat a null as missing. init then fills in the DEFAULT_ value and
 * saves the acceptor through the inherited factory if anything was defaulted. The attribute
 * setters refresh timeStamp through touch. init hands keepAlive to both channels only after the
 * defaults are in place. doStart picks a connection factory and sets each channel's socket stream
 * for the SSL flag, then builds and starts an AcceptorImpl on the inherited linkAddress; doStop
 * stops that AcceptorImpl.
 */
package com.alvitra.sef.network.tlp.acceptor;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.network.LinkProtocol;
import com.alvitra.sef.network.mf.admin.AbstractAcceptor;
import com.alvitra.sef.network.mf.admin.Acceptor;
import com.alvitra.sef.network.mf.admin.AcceptorException;
import com.alvitra.sef.network.tlp.ConnectionFactory;
import com.alvitra.sef.network.tlp.IncomingConnectionChannel;
import com.alvitra.sef.network.tlp.OutgoingConnectionChannel;
import com.alvitra.sef.network.tlp.impl.AcceptorImpl;
import com.alvitra.sef.network.tlp.impl.ClientConnectionChannelImpl;
import com.alvitra.sef.network.tlp.impl.ConnectionChannelFactory;
import com.alvitra.sef.network.tlp.impl.ConnectionFactoryImpl;
import com.alvitra.sef.network.tlp.impl.ServerConnectionChannelImpl;

import java.util.Date;

/**
 * Network acceptor for the TLP protocol, or TLPS when SSL is enabled.
 */
public class TLPAcceptor extends AbstractAcceptor implements Acceptor {

	/**
	 * A null in any of these attributes is treated by init as unset and replaced with its default.
	 */
	private String name = DEFAULT_NAME;
	private String description = DEFAULT_DESCRIPTION;
	/**
	 * getDefaultURL is overridable and runs here during construction, so a subclass override sets
	 * the starting url.
	 */
	private String url = getDefaultURL();
	private Boolean autoStart = DEFAULT_AUTO_START;
	private Boolean abortOnFailure = DEFAULT_ABORT_ON_FAILURE;
	private Boolean anonymousRegistration = DEFAULT_ANONYMOUS_REGISTRATION;
	private Boolean keepAlive = DEFAULT_KEEP_ALIVE;
	private Boolean enableSSL = DEFAULT_ENABLE_SSL;
	/**
	 * Each instance gets its own default client and server channels; init recreates them only if
	 * they are null.
	 */
	private ClientConnectionChannelImpl outgoingChannel = ConnectionChannelFactory.createDefaultClientChannel();
	private ServerConnectionChannelImpl incomingChannel = ConnectionChannelFactory.createDefaultServerChannel();
	/**
	 * Epoch milliseconds of the last touch; getTimestamp exposes it as a Date.
	 */
	private long timeStamp = 0;
	
	/**
	 * transient: the connection factory and the running AcceptorImpl are left out of Java
	 * serialization of the acceptor.
	 */
	private transient ConnectionFactory connectionFactory;
	private transient AcceptorImpl acceptorImpl;
	
	private static final String DEFAULT_NAME = "Default";
	private static final String DEFAULT_DESCRIPTION = "Default TLP acceptor";
	private static final boolean DEFAULT_AUTO_START = true;
	private static final boolean DEFAULT_ABORT_ON_FAILURE = true;
	private static final boolean DEFAULT_ANONYMOUS_REGISTRATION = true;
	private static final boolean DEFAULT_KEEP_ALIVE = true;
	private static final boolean DEFAULT_ENABLE_SSL = false;

	public TLPAcceptor() {
		touch();
	}

	/**
	 * The name is kept as given; a null name lasts until init replaces it with DEFAULT_NAME.
	 */
	public TLPAcceptor(String acceptorName) {
		name = acceptorName;
		touch();
	}
	
	/**
	 * Initialises the network acceptor, filling in defaults for missing attributes and saving the acceptor if any
	 * attribute was changed.
	 */
	@Override
	public void init(RuntimeContext context) throws Exception {
		super.init(context);
		// Set only when something had to be defaulted, so a fully populated acceptor is not saved
		// again.
		boolean needsUpdate = false;
		if (name == null) {
			name = DEFAULT_NAME;
			needsUpdate = true;
		}
		if (description == null) {
			description = DEFAULT_DESCRIPTION;
			needsUpdate = true;
		}
		if (url == null) {
			url = getDefaultURL();
			needsUpdate = true;
		}
		if (autoStart == null) {
			autoStart = DEFAULT_AUTO_START;
			needsUpdate = true;
		}
		if (abortOnFailure == null) {
			abortOnFailure = DEFAULT_ABORT_ON_FAILURE;
			needsUpdate = true;
		}
		if (anonymousRegistration == null) {
			anonymousRegistration = DEFAULT_ANONYMOUS_REGISTRATION;
			needsUpdate = true;
		}
		if (keepAlive == null) {
			keepAlive = DEFAULT_KEEP_ALIVE;
			needsUpdate = true;
		}
		if (enableSSL == null) {
			// Goes through doSetEnableSSL rather than the field, so its touch also applies.
			doSetEnableSSL(DEFAULT_ENABLE_SSL);
			needsUpdate = true;
		}
		// A true result from the inherited isSuitableProtocol() counts like a defaulted attribute
		// and forces a save.
		boolean isUpdated = isSuitableProtocol();
		if (isUpdated) {
			needsUpdate = true;
		}
		if (outgoingChannel == null) {
			outgoingChannel = ConnectionChannelFactory.createDefaultClientChannel();
			needsUpdate = true;
		}
		if (incomingChannel == null) {
			incomingChannel = ConnectionChannelFactory.createDefaultServerChannel();
			needsUpdate = true;
		}
		// Refresh the timestamp, then persist the defaulted values through the inherited factory.
		if (needsUpdate) {
			touch();
			factory.saveAcceptor(this);
		}
		// Initialise channels AFTER possible updates
		outgoingChannel.init(keepAlive);
		// Runs after the defaulting, so both channels get a non-null keepAlive even when the field
		// was null on entry.
		incomingChannel.init(keepAlive);
	}

	@Override
	public LinkProtocol getProtocol() {
		// Unboxes enableSSL, so it needs a non-null value, as init ensures; true gives TLPS and
		// false gives TLP.
		return enableSSL ? LinkProtocol.TLPS : LinkProtocol.TLP;
	}
	
	@Override
	protected boolean isSuitableProtocol(LinkProtocol protocol) {
		// Either protocol is accepted; getProtocol decides which one is reported.
		return protocol == LinkProtocol.TLP || protocol == LinkProtocol.TLPS;
	}

	@Override
	protected boolean isTLP() {
		return true;
	}
	
	protected String getDefaultURL() {
		return "localhost:5000";
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	/**
	 * Returns the network acceptor's description.
	 *
	 * @return The description of this network acceptor.
	 */
	@Override
	public String getDescription() {
		return description;
	}
	
	/**
	 * Sets the network acceptor's description.
	 *
	 * @param description The description to set.
	 */
	@Override
	public void setDescription(String description) {
		this.description = description;
		touch();
	}
	
	@Override
	public String getURL() {
		return url;
	}
	
	@Override
	protected void doSetURL(String url) {
		this.url = url;
		touch();
	}

	@Override
	public boolean autoStart() {
		// Like the other flag getters, this unboxes the field, so it relies on init having
		// replaced any null.
		return autoStart;
	}

	@Override
	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
		touch();
	}

	@Override
	public boolean abortOnFailure() {
		return abortOnFailure;
	}

	@Override
	public void setAbortOnFailure(boolean abortOnFailure) {
		this.abortOnFailure = abortOnFailure;
		touch();
	}

	@Override
	public boolean anonymousRegistration() {
		return anonymousRegistration;
	}

	@Override
	public void setAnonymousRegistration(boolean anonymousRegistration) {
		this.anonymousRegistration = anonymousRegistration;
		touch();
	}
	
	public boolean keepAlive() {
		return keepAlive;
	}
	
	/**
	 * synchronized, unlike the other setters. Channels are re-initialised and touch is called only
	 * on a real change such as true to false; setting the current value does nothing.
	 */
	public synchronized void setKeepAlive(boolean keepAlive) {
		if (this.keepAlive != keepAlive) {
			this.keepAlive = keepAlive;
			outgoingChannel.init(keepAlive);
			incomingChannel.init(keepAlive);
			touch();
		}
	}

	@Override
	public boolean enableSSL() {
		return enableSSL;
	}

	@Override
	protected void doSetEnableSSL(boolean enableSSL) {
		this.enableSSL = enableSSL;
		touch();
	}
	
	public OutgoingConnectionChannel getOutgoingConnectionChannel() {
		return outgoingChannel;
	}
	
	public IncomingConnectionChannel getIncomingConnectionChannel() {
		return incomingChannel;
	}

	@Override
	protected void doStart() throws AcceptorException {
		// Prefers a factory injected through setConnectionFactory, else the one held by
		// TLPAcceptorFactory.
		ConnectionFactory connectionFactory = getConnectionFactory();
		if (connectionFactory == null) {
			// The same code, 6002, is used for every start and stop failure in this class.
			throw new AcceptorException(6002, "Starting TLP acceptor '" + name
				+ "' failed. Cause: Connection factory is null.");
		}
		try {
			// Socket streams follow enableSSL at each start, so an SSL change takes effect at the
			// next start.
			ConnectionChannelFactory.setSocketStream(outgoingChannel, enableSSL);
			ConnectionChannelFactory.setSocketStream(incomingChannel, enableSSL);
			// A new AcceptorImpl is built on every start and shares this acceptor's channel
			// objects; doStop stops the latest one.
			acceptorImpl = new AcceptorImpl(name, linkAddress, outgoingChannel, incomingChannel, connectionFactory);
			acceptorImpl.start();
		} catch (FabricException e) {
			throw new AcceptorException(6002, "Starting TLP acceptor '" + name
				+ "' failed.", e);
		}
	}

	@Override
	protected void doStop() throws AcceptorException {
		try {
			acceptorImpl.stop();
			// isStarted is cleared only after a successful stop; if stop throws, the flag keeps
			// its value.
			isStarted = false;
		} catch (FabricException e) {
			throw new AcceptorException(6002, "Stopping TLP acceptor '" + name
				+ "' failed.", e);
		}
	}

	/**
	 * Stores a ConnectionFactoryImpl that takes precedence in getConnectionFactory; unlike the
	 * attribute setters it does not call touch.
	 */
	public void setConnectionFactory(ConnectionFactoryImpl connectionFactory) {
		this.connectionFactory = connectionFactory;
	}
	
	private ConnectionFactory getConnectionFactory() {
		// Casts the inherited factory to TLPAcceptorFactory; a factory of another type would raise
		// ClassCastException.
		return (connectionFactory != null) ? connectionFactory : 
			((TLPAcceptorFactory) factory).getConnectionFactory();
	}
	
	@Override
	protected String getPrefix() {
		return "TLP Acceptor";
	}

	public Date getTimestamp() {
		// Builds a new Date each call, so changing the returned object leaves timeStamp unchanged.
		return new Date(timeStamp);
	}
	
	public void touch() {
		this.timeStamp = System.currentTimeMillis();
	}
}
