/*
 * Passes one reply and its status from the thread that receives it to the thread waiting for it,
 * using this object's monitor. close wakes the waiter so that it fails.
 */
package com.alvitra.sef.network.tlp.impl;

import com.alvitra.sef.FabricException;

class ReplyWaiter {
	
	private byte[] reply;
	private byte status = PacketUtils.OK;
	private boolean isClosed = false;
	
	synchronized void doWait(long timeout) throws FabricException {
		
		// No wait happens if the reply has already arrived. There is a single wait: a timeout of 0
		// waits until notified, and if the time runs out with no reply and no close, the method
		// returns normally and getReply stays null.
		if (reply == null) {
			try {
				wait(timeout);	
			} catch (InterruptedException exception) {
				throw new FabricException("Waiting of reply interrupted.");
			}
			if (isClosed)
				throw new FabricException("Waiting of reply failed. Cause: Connection was closed.");
		}
		
		// A non-OK status with a body throws, using the body decoded with the platform charset as
		// the message. A non-OK status with a null reply returns normally.
		if (status != PacketUtils.OK && reply != null)
			throw new FabricException(new String(reply));
	}
	
	synchronized void setReply(byte status, byte[] reply) {
		this.status = status;
		this.reply = reply;
		notify();
	}
	
	synchronized byte[] getReply() {
		return reply;
	}

	synchronized void close() {
		// Makes a doWait that is woken by this call throw.
		isClosed = true;
		notify();
	}
		
	synchronized boolean isClosed() {
		return isClosed;
	}
}
