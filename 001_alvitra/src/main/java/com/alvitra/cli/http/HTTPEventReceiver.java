/*
 * Client-side proxy for an event receiver that lives on the server and is reached over HTTP. Each
 * operation goes out as a two-step remote call through an HTTP client wrapper the receiver owns:
 * first the receiver is selected by name, then the requested method runs on it. open() creates the
 * server-side receiver and registers this proxy with the connection. The max depth and flow
 * control mode last set are remembered so open() can arrange for them to be reapplied. Timed
 * receives are split into slices of at most half the HTTP timeout.
 */
package com.alvitra.cli.http;

import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sef.EventReceiver;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.enums.FlowControlMode;
import com.alvitra.sef.network.http.server.fabric.HTTPFabricConnectionRemoteCall;
import com.alvitra.sef.network.http.server.fabric.RemoteMethodCall;

import java.util.function.Function;

class HTTPEventReceiver extends HTTPConsumerBase implements EventReceiver {

	private String eventFilter;
	private EventScope eventScope;
	private boolean noLocal;
	/**
	 * -2 marks that the value was never set, so open() arranges a reapply only after setMaxDepth
	 * has succeeded at least once.
	 */
	private int maxDepth = -2;
	/**
	 * Stays null until setFlowControlMode succeeds, so open() reapplies it only when it is
	 * non-null.
	 */
	private FlowControlMode flowControlMode = null;
	/**
	 * Client owned by this receiver. Every call from invoke goes through it, open() replaces it
	 * and close() releases it.
	 */
	private HTTPFabricConnection.HTTPClientWrapper wrapper = null;
	
	HTTPEventReceiver(String receiverName, String eventFilter, String eventSelector, EventScope eventScope, boolean noLocal, HTTPFabricConnection fabricConnection) {
		super(receiverName, eventSelector, fabricConnection);
		this.eventFilter = eventFilter;
		this.eventScope = eventScope;
		this.noLocal = noLocal;
		this.method = "getEventReceiver";
	}
	
	/**
	 * Any previous wrapper is closed before a new one is made, so reopening does not keep two
	 * clients. The receiver is put into the connection's receivers only after checkException has
	 * accepted the server's reply.
	 */
	protected void open() {
		if (wrapper != null) {
			wrapper.closeQuiet();
			wrapper = null;
		}
		wrapper = connection.createHttpClientWrapper();
		
		Object[] args = new Object[5];
		args[0] = this.getName();
		args[1] = this.eventFilter;
		args[2] = this.eventSelector;
		args[3] = this.eventScope;
		args[4] = this.noLocal;
				
		byte[] data = connection.invoke("createEventReceiver", args, null); 	
		connection.checkException(data);
		connection.receivers.put(this.getName(), this);
		
		// The lambdas read the fields when they run. Each setter sends the value to the server and
		// stores it again.
		if ( maxDepth != -2) {
			connection.reopenAction( () -> {setMaxDepth(maxDepth);} );
		}
		if (flowControlMode != null) {
			connection.reopenAction( () -> {setFlowControlMode(flowControlMode);} );
		}
	}	

	@Override
	public void close() throws HTTPFabricException {
		// The wrapper is released in finally, so it is closed even when super.close() throws.
		try {
			super.close();
		} finally {
			if (wrapper != null) {
				wrapper.closeQuiet();
				wrapper = null;
			}
		}
	}

	
	@Override
	public int getMaxDepth() throws HTTPFabricException {
		Object[] args = new Object[0];
		Object ret = invoke("getMaxDepth", args);
		HTTPFabricConnection.processServerAnswer(ret, Number.class);
		return ((Number)ret).intValue();
	}
	
	@Override
	public void setMaxDepth(int maxDepth) throws HTTPFabricException {
		Object[] args = new Object[1];
		args[0] = maxDepth;
		invoke("setMaxDepth", args);
		// The value is stored only after the remote call returns without throwing, so a failed set
		// is not reapplied.
		this.maxDepth = maxDepth;
	}
	
	@Override
	public FlowControlMode getFlowControlMode() throws HTTPFabricException {
		Object[] args = new Object[0];
		Object ret = invoke("getFlowControlMode", args);
		HTTPFabricConnection.processServerAnswer(ret, FlowControlMode.class);
		return (FlowControlMode) ret;
	}
	
	@Override
	public void setFlowControlMode(FlowControlMode flowControlMode) throws HTTPFabricException {
		Object[] args = new Object[1];
		args[0] = flowControlMode;
		invoke("setFlowControlMode", args);
		this.flowControlMode = flowControlMode;
	}
	
	@Override
	public void clear() throws HTTPFabricException {
		Object[] args = new Object[0];
		invoke("clear", args);
	}
	
	@Override
	public int getCurrentDepth() throws HTTPFabricException {
		Object[] args = new Object[0];
		Object ret = invoke("getCurrentDepth", args);
		HTTPFabricConnection.processServerAnswer(ret, Number.class);
		return ((Number)ret).intValue();
	}
	
	@Override
	public ImmutableEventDatagram receive() throws HTTPFabricException {
		ImmutableEventDatagram ret;
		// Loops over timed receives of half the HTTP timeout. A null result only means that slice
		// ended with no datagram.
		do {
			ret = receive(connection.getHttpTimeout() / 2);
		} while (ret == null);
		return ret;
	}

	@Override
	public ImmutableEventDatagram receive(long waitTime) throws HTTPFabricException {
		return invokeRecieveWithTimeout((to) -> {
			Object[] args = new Object[1];
			args[0] = to;
			Object ret = invoke("receive", args);
			HTTPFabricConnection.processServerAnswer(ret, ImmutableEventDatagram.class);
			return (ImmutableEventDatagram) ret;
		}, waitTime);
	}
	
	@Override
	public ImmutableEventDatagram receiveNoWait() throws HTTPFabricException {
		Object[] args = new Object[0];
		Object ret = invoke("receiveNoWait", args);
		HTTPFabricConnection.processServerAnswer(ret, ImmutableEventDatagram.class);
		return (ImmutableEventDatagram) ret;
	}
	
	@Override
	public ImmutableEventDatagram receive(String eventSelector) throws HTTPFabricException {
		Object[] args = new Object[1];
		args[0] = eventSelector;
		Object ret = invoke("receive", args);
		HTTPFabricConnection.processServerAnswer(ret, ImmutableEventDatagram.class);
		return (ImmutableEventDatagram) ret;
	}
	
	@Override
	public ImmutableEventDatagram receive(String eventSelector, long waitTime) throws HTTPFabricException {
		return invokeRecieveWithTimeout((to) -> {
			Object[] args = new Object[2];
			args[0] = eventSelector;
			args[1] = to;
			Object ret = invoke("receive", args);
			HTTPFabricConnection.processServerAnswer(ret, ImmutableEventDatagram.class);
			return (ImmutableEventDatagram) ret;			
		}, waitTime);		
	}

	/**
	 * Returns null at once when waitTime is zero or negative. Example: with an HTTP timeout of
	 * 30000 and a waitTime of 40000, it tries slices of 15000, 15000 and then at most 10000,
	 * trimmed to what is left before endTime. It stops early as soon as one slice returns a
	 * datagram.
	 */
	private ImmutableEventDatagram invokeRecieveWithTimeout(Function<Long, ImmutableEventDatagram> fetch,
			long waitTime) {
		long endTime = System.currentTimeMillis() + waitTime;
		ImmutableEventDatagram ret = null;
		while (waitTime > 0) {
			long timeout = (connection.getHttpTimeout() / 2 < waitTime) ? connection.getHttpTimeout() / 2 : waitTime;
			//timeout can go beyond endtime by up to half of HTTP timeout, fix it.
			if (System.currentTimeMillis() + timeout > endTime) {
				timeout = endTime - System.currentTimeMillis();
			}
			//never pass a non-positive timeout to the server call
			if (timeout <= 0)
				timeout = 1000;
			
			// Taking the requested slice off the budget ends the loop once the budget is spent,
			// even if the clock has not reached endTime.
			waitTime -= timeout;
			ret = fetch.apply(timeout);
			if (ret != null) {
				break;
			}
			// Also stops once the clock reaches endTime, which covers slices that ran longer than
			// requested.
			if (System.currentTimeMillis() >= endTime) { 
				break;
			}
		}
		return ret;
	}
	
	@Override
	public ImmutableEventDatagram receiveNoWait(String eventSelector) throws HTTPFabricException {
		Object[] args = new Object[1];
		args[0] = eventSelector;
		Object ret = invoke("receiveNoWait", args);
		HTTPFabricConnection.processServerAnswer(ret, ImmutableEventDatagram.class);
		return (ImmutableEventDatagram) ret;
	}
	
	@Override
	protected Object invoke(String methodName, Object[] args) throws HTTPFabricException {
		return invoke(methodName, args, -1);
	}
	
	/**
	 * The first call selects this receiver on the server through this.method with its name, and
	 * the second runs methodName on it. Both are sent through this receiver's own wrapper.
	 */
	protected Object invoke(String methodName, Object[] args, long waitTimeoutMs) throws HTTPFabricException {
		HTTPFabricConnectionRemoteCall rc = new HTTPFabricConnectionRemoteCall();

		Object[] componentArgs = new Object[1];
		componentArgs[0] = this.name;
		rc.pushMethodCall(new RemoteMethodCall(this.method, componentArgs));
		rc.pushMethodCall(new RemoteMethodCall(methodName, args));
		return connection.invokeRemoteCall(wrapper, rc, null, waitTimeoutMs);
	}
}
