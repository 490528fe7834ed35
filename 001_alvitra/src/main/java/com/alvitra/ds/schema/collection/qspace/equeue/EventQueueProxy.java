/*
 * Client-side view of an event queue. Every operation is sent by method name through the inherited
 * invocation helpers. Each public method that takes a selector and forwards it directly throws
 * DataspaceException on null; an empty string means no selector. The shorter overloads fill in
 * fixed arguments: take and takeLast pass a timeout of -1 milliseconds, and the waitTo forms
 * without a timeout pass 0 milliseconds. Both take flavours end in the private waitToTake, where a
 * boolean picks the method name. drainTo goes to the inherited drainToImpl.
 */
package com.alvitra.ds.schema.collection.qspace.equeue;

import com.alvitra.cli.ds.collection.EventQueue;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.schema.collection.qspace.queue.BlockingQueueProxy;
import com.alvitra.sdo.ImmutableEventDatagram;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class EventQueueProxy extends BlockingQueueProxy implements EventQueue{
	 // Get elements by condition
    @Override
    public long count(String selector){
    	// Null is rejected here so the call is never forwarded; the message tells callers to pass
    	// "" instead.
    	if(selector == null)
    		throw new DataspaceException("Null selector is not allowed. Use empty string to specify empty selector.");
    	return invokeCollectionsMethodWithReturn("count", Long.class, selector);
    }
    
    public void start(){
		// start and stop forward with no arguments and return nothing.
		invokeCollectionsMethod("start");
	}
	
	public void stop(){
		invokeCollectionsMethod("stop");
	}

    /**
	 * Takes one element by condition from queue
     * @param selector 
     * @return - event datagram instance
     */
	@Override
	public ImmutableEventDatagram take(String selector) {
		// Fixes the timeout at -1 milliseconds and goes through the timed waitToTake, which does
		// the null check.
		return waitToTake(selector, -1, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Takes last element by condition from queue
	 * @param selector
	 * @return
	 */
	@Override
	public ImmutableEventDatagram takeLast(String selector) {
		return waitToTakeLast(selector, -1, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Waits element and take by condition
	 * @param selector
	 * @return
	 */
	@Override
	public ImmutableEventDatagram waitToTake(String selector){
		// Fixes the timeout at 0 milliseconds; the null check happens in the timed overload.
		return waitToTake(selector, 0, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Waits element and takeLast by condition
	 * @param selector
	 * @return
	 */
	@Override
	public ImmutableEventDatagram waitToTakeLast(String selector){
		return waitToTakeLast(selector, 0, TimeUnit.MILLISECONDS);
	}
	
	@Override
	public ImmutableEventDatagram waitToTake(String selector, long timeout, TimeUnit unit){
		return waitToTake(selector, timeout, unit, false);
	}
	
	@Override
	public ImmutableEventDatagram waitToTakeLast(String selector, long timeout, TimeUnit unit) {
		return waitToTake(selector, timeout, unit, true);
	}
	
	/**
	 * Single path for both take flavours: isLast selects "waitToTakeLast" or "waitToTake" as the
	 * forwarded name, with the same selector, timeout and unit.
	 */
	private ImmutableEventDatagram waitToTake(String selector, long timeout, TimeUnit unit, boolean isLast){
		if(selector == null)
    		throw new DataspaceException("Null selector is not allowed. Use empty string to specify empty selector.");
		return invokeCollectionsMethodWithReturn(isLast ? "waitToTakeLast" : "waitToTake", ImmutableEventDatagram.class, selector, timeout, unit);
	}
	
	@Override
	public ImmutableEventDatagram read(String selector){
		if(selector == null)
    		throw new DataspaceException("Null selector is not allowed. Use empty string to specify empty selector.");
        // Unlike waitToRead, this forwards with the selector only and no timeout.
        return invokeCollectionsMethodWithReturn("read", ImmutableEventDatagram.class, selector);
	}

	@Override
	public ImmutableEventDatagram readLast(String selector){
		if(selector == null)
    		throw new DataspaceException("Null selector is not allowed. Use empty string to specify empty selector.");
        return invokeCollectionsMethodWithReturn("readLast", ImmutableEventDatagram.class, selector);
	}
	
	@Override
	public ImmutableEventDatagram waitToRead(String selector){
		// Fills in 0 milliseconds and relies on the timed waitToRead for the null check.
		return waitToRead(selector, 0, TimeUnit.MILLISECONDS);
	}
	
	@Override
	public ImmutableEventDatagram waitToReadLast(String selector){
		return waitToReadLast(selector, 0, TimeUnit.MILLISECONDS);
	}
	
	@Override
	public ImmutableEventDatagram waitToRead(String selector, long timeout, TimeUnit unit){
		if(selector == null)
    		throw new DataspaceException("Null selector is not allowed. Use empty string to specify empty selector.");
		return invokeCollectionsMethodWithReturn("waitToRead", ImmutableEventDatagram.class, selector, timeout, unit);
	}
	
	@Override
	public ImmutableEventDatagram waitToReadLast(String selector, long timeout, TimeUnit unit){
		if(selector == null)
    		throw new DataspaceException("Null selector is not allowed. Use empty string to specify empty selector.");
		return invokeCollectionsMethodWithReturn("waitToReadLast", ImmutableEventDatagram.class, selector, timeout, unit);
	}

	@SuppressWarnings("unchecked")
    @Override
    public List<ImmutableEventDatagram> readAll(){
        // The raw List class token makes the element type unchecked; nothing here verifies that
        // the elements are ImmutableEventDatagram.
        return invokeCollectionsMethodWithReturn("readAll", List.class);
    }

    @SuppressWarnings("unchecked")
	@Override
    public int drainTo(Collection<? super Object> c, String selector) {
		// Integer.MAX_VALUE serves as the element limit when none is given. The selector goes to
		// drainToImpl as is, without the null check the other selector methods do.
		return drainToImpl(c, Integer.MAX_VALUE, selector);
    }

	@SuppressWarnings("unchecked")
	@Override
    public int drainTo(Collection<? super Object> c, int maxElements, String selector) {
		return drainToImpl(c, maxElements, selector);
    }

	public String getEventId() {
		// Forwarded with no arguments; the answer is the remote side's event id string.
		return invokeCollectionsMethodWithReturn("getEventId", String.class);
	}
}
