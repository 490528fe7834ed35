package com.alvitra.sef.network.tlp;

import com.alvitra.sef.FabricException;
import com.alvitra.sef.network.LinkAddress;

/**
 * Represents an acceptor, which is responsible for accepting incoming connection requests. An acceptor is bound to a
 * {@link LinkAddress}.
 */
public abstract class Acceptor {

	protected String name;
	protected LinkAddress address;
	
	/**
	 * Name and address are stored as given, with no null check; subclasses read them directly.
	 */
	public Acceptor(String name, LinkAddress address) {
		this.name = name;
		this.address = address;
	}

	/**
	 * Returns the name of this acceptor.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Returns the link address this acceptor is bound to.
	 */
	public LinkAddress getAddress() {
		return address;
	}

	/**
	 * Starts this acceptor.
	 * 
	 * @throws FabricException if an error occurred.
	 */
	public abstract void start() throws FabricException;
	
	/**
	 * Stops this acceptor.
	 * 
	 * @throws FabricException if the acceptor could not be stopped.
	 */
	public abstract void stop() throws FabricException;
	
	@Override
	public String toString() {
		// Throws a NullPointerException if the acceptor was built with a null address.
		return address.toString();
	}
}
