/*
 * Defines a JMS connection factory that is also Serializable, Referenceable and a JNDI
 * ObjectFactory, and holds a set of link, session, consumer and producer tuning values with fixed
 * defaults.
 */
package com.alvitra.cli.jms;

import java.io.Serializable;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.spi.ObjectFactory;

public class ConnectionFactory implements
		javax.jms.ConnectionFactory, Serializable, Referenceable, ObjectFactory {
	
	/**
	 * Each setting starts at its declared default on construction; none is transient, so all of
	 * them are part of the factory's serialized form.
	 */
	private boolean tlpLinkSolicitAllow = false;
	private int tlpLinkMaxSessions = 20;
	private boolean tlpForceConnection = false;
	private long tlpSessionFlushDelay = 2L;
	private int tlpSessionExchangeMode = 1;
	private long consumerAsyncSpinWait = 3L;
	private int consumerAsyncDeliveryMode = 1;
	private long consumerAsyncQueueMaxDepth = 10000L;
	private int consumerAsyncQueueFlowControl = 1;
	/**
	 * Unlike the private settings above, this one is public and can be read or assigned directly.
	 */
	public long producerMfLeaseInterval = 360000L;
	
	@Override
	public javax.jms.Connection createConnection(String userName, String password)
			throws JMSException {
		return null;
	}

	@Override
	public javax.jms.Connection createConnection() throws JMSException {
		return null;
	}

	@Override
	public Reference getReference() throws NamingException {
		return null;
	}

	@Override
	public Object getObjectInstance(Object obj, Name name, Context nameCtx,
			Hashtable environment) throws Exception {
		return null;
	}
}
