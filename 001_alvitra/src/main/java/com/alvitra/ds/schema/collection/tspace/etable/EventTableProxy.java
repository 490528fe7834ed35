/*
 * Client-side view of an event table. It turns each EventTable call into a by-name call on the
 * collection through the inherited invoke helpers, passing the same arguments. Methods that return
 * a value name ImmutableEventDatagram.class as the result type. The take, takeLast, read and
 * readLast families each end in a single three-argument form, and only that form reaches the
 * collection.
 */
package com.alvitra.ds.schema.collection.tspace.etable;

import com.alvitra.cli.ds.collection.EventTable;
import com.alvitra.ds.schema.collection.tspace.table.TableProxy;
import com.alvitra.sdo.ImmutableEventDatagram;

import java.util.concurrent.TimeUnit;

public class EventTableProxy extends TableProxy implements EventTable 
{

	@Override
	public void delete(ImmutableEventDatagram event) {
		// The string must match the method name on the collection side, because calls are looked
		// up by name.
		invokeCollectionsMethod("delete", event);
	}
	
	@Override
	public void insert(ImmutableEventDatagram event) {
		invokeCollectionsMethod("insert", event);
	}
	
	@Override
	public void upsert(ImmutableEventDatagram event) {
		invokeCollectionsMethod("upsert", event);
	}

	@Override
	public void start() {
		invokeCollectionsMethod("start");
	}

	@Override
	public void stop() {
		invokeCollectionsMethod("stop");
	}

	@Override
	public ImmutableEventDatagram take(String selector) {
		// Passes a timeout of -1 ms. What -1 means is decided by the collection's waitToTake.
		return waitToTake(selector, -1L, TimeUnit.MILLISECONDS);
	}

	@Override
	public ImmutableEventDatagram waitToTake(String selector) {
		// Passes a timeout of 0 ms. The collection side decides how 0 differs from -1.
		return waitToTake(selector, 0L, TimeUnit.MILLISECONDS);
	}

	@Override
	public ImmutableEventDatagram waitToTake(String selector, long timeout, TimeUnit timeUnit) {
		// Only this overload reaches the collection. Selector, timeout and unit are passed through
		// unchanged.
		return invokeCollectionsMethodWithReturn("waitToTake", ImmutableEventDatagram.class, selector, timeout, timeUnit);
	}

	@Override
	public ImmutableEventDatagram takeLast(String selector) {
		// Same timeout convention as take, routed to waitToTakeLast.
		return waitToTakeLast(selector, -1L, TimeUnit.MILLISECONDS);
	}

	@Override
	public ImmutableEventDatagram waitToTakeLast(String selector) {
		return waitToTakeLast(selector, 0L, TimeUnit.MILLISECONDS);
	}

	@Override
	public ImmutableEventDatagram waitToTakeLast(String selector, long timeout, TimeUnit timeUnit) {
		return invokeCollectionsMethodWithReturn("waitToTakeLast", ImmutableEventDatagram.class, selector, timeout, timeUnit);
	}

	@Override
	public ImmutableEventDatagram read(String selector) {
		// Same timeout convention as take, routed to waitToRead.
		return waitToRead(selector, -1L, TimeUnit.MILLISECONDS);
	}

	@Override
	public ImmutableEventDatagram waitToRead(String selector) {
		return waitToRead(selector, 0L, TimeUnit.MILLISECONDS);
	}

	@Override
	public ImmutableEventDatagram waitToRead(String selector, long timeout, TimeUnit timeUnit) {
		return invokeCollectionsMethodWithReturn("waitToRead", ImmutableEventDatagram.class, selector, timeout, timeUnit);
	}

	@Override
	public ImmutableEventDatagram readLast(String selector) {
		// Same timeout convention as take, routed to waitToReadLast.
		return waitToReadLast(selector, -1L, TimeUnit.MILLISECONDS);
	}

	@Override
	public ImmutableEventDatagram waitToReadLast(String selector) {
		return waitToReadLast(selector, 0L, TimeUnit.MILLISECONDS);
	}

	@Override
	public ImmutableEventDatagram waitToReadLast(String selector, long timeout, TimeUnit timeUnit) {
		return invokeCollectionsMethodWithReturn("waitToReadLast", ImmutableEventDatagram.class, selector, timeout, timeUnit);
	}
}
