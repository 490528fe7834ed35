package com.alvitra.ds.schema.collection.qspace;

import com.alvitra.Trace;
import com.alvitra.cli.ds.collection.Queue;
import com.alvitra.cli.ds.collection.Table;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.schema.collection.AbstractDataCollectionProxy;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dispatcher.AbstractAccessibleObjectForCollectionsProxy;
import com.alvitra.sef.dispatcher.AccessibleObjectComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Abstract Queue Sef Proxy class. 
 */
public class AbstractQueueProxy extends AbstractDataCollectionProxy implements Queue {
	
	@Override
	public boolean add(Object e) {
		checkArgumentNotNull("add", e);
	    // The cast unboxes, so a null remote result here throws NullPointerException.
	    return (Boolean)invokeCollectionsMethodWithReturn("add", Boolean.class, e); 
	}

	@Override
	public boolean remove(Object o) {
		checkArgumentNotNull("remove", o);
	    return (Boolean)invokeCollectionsMethodWithReturn("remove", Boolean.class, o);
	}

	@Override
	public int size() {
	    // The remote side answers with a Long; intValue() drops the high bits when the size is
	    // past Integer.MAX_VALUE.
	    return invokeCollectionsMethodWithReturn("size", Long.class).intValue();
	}

	@Override
	public boolean isEmpty() {
	    return invokeCollectionsMethodWithReturn("isEmpty", Boolean.class).booleanValue();
	}

	@Override
	public boolean contains(Object o) {
		checkArgumentNotNull("contains", o);
		return invokeCollectionsMethodWithReturn("contains", Boolean.class, o).booleanValue();
	}

	@Override
	public Iterator<Object> iterator() {
		return invokeCollectionsMethodWithReturn("iterator", Iterator.class);
	}

	@Override
	public Object[] toArray() {
		return invokeCollectionsMethodWithReturn("toArray", Object[].class);
	}

	@Override
	public <T> T[] toArray(T[] a) {
		// The typed array form is not supported; use toArray() instead.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		checkArgumentNotNull("containsAll", c);
		// executeRemoteRequest inspects where c lives and picks the matching
		// CollectionsMethodsExecutor branch, so bulk calls across proxies never pull the data
		// through this client unless they have to.
		return executeRemoteRequest(c, new CollectionsMethodsExecutor("containsAll", c)).booleanValue();
	}

	@Override
	public boolean addAll(Collection<? extends Object> c) {
		checkArgumentNotNull("addAll", c);
		return executeRemoteRequest(c, new CollectionsMethodsExecutor("addAll", c)).booleanValue();
	}
	
	@Override
	public boolean removeAll(Collection<?> c) {
		checkArgumentNotNull("removeAll", c);
		return executeRemoteRequest(c, new CollectionsMethodsExecutor("removeAll", c)).booleanValue();
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		checkArgumentNotNull("retainAll", c);
		return executeRemoteRequest(c, new CollectionsMethodsExecutor("retainAll", c)).booleanValue();		
	}

	@Override
	public void clear() {
		invokeCollectionsMethod("clear"); 		
	}

	/**
	 * Base methods (containsAll, addAll, removeAll, retainAll). Select method taking into account collection passed to
	 * method is in the same Sysplex/Node/Accessor or it is not proxy. Execute corresponding collection method.   
	 *
	 */
	class CollectionsMethodsExecutor implements AbstractAccessibleObjectForCollectionsProxy.RemoteRequestExecutor<Boolean> {
		
		private String methodName;
		private Collection<?> c;

		CollectionsMethodsExecutor(String methodName, Collection<?> c) {
			this.methodName = methodName;
			this.c = c;
		}
		
		@Override
		public Boolean objectNotProxy() {
			return invokeCollectionsMethodWithReturn(methodName, Boolean.class, c);
		}
		
		@Override
		public Boolean objectTheSame() {
			throw new DataspaceException("Specified collection is the same.");
		}

		@Override
		public Boolean objectInTheSameAccessor() {
			// Only another queue proxy can be addressed by name; any other collection in the same
			// accessor is sent by value.
			if (c instanceof AbstractQueueProxy) {
				return objectInTheSameNode(((AccessibleObjectComponent)accessor).getComponentType(),
						                   ((AccessibleObjectComponent)accessor).getComponentName(), 
						                   ((AbstractQueueProxy)c).getCollectionName());
			} else {
				return objectNotProxy();
			}		
		}

		@Override
		public Boolean objectInTheSameNode(String componentType, String componentName, String collectionName) {
			// An empty node name stands for the local node.
			return objectInTheSameSysplex("", componentType, componentName, collectionName);
		}
		
		@Override
		public Boolean objectInTheSameSysplex(String nodeName, String componentType, String componentName,
				String collectionName) {
			return invokeCollectionsMethodWithReturn(methodName, Boolean.class, nodeName, componentType, componentName, 
					collectionName);
		}
		
		@Override
		public Boolean objectInOtherSysplex(String nodeName, String componentType, String componentName,
				String collectionName) {
			Trace.logInfo(this, "Collection '" + collectionName + "' passed to method is not in current " +
					            "sysplex. Data will be transfered thru client.");
			// The remote proxy cannot be named across sysplexes, so its contents are copied into a
			// local list and sent by value.
			c = new ArrayList<>(c);
			return objectNotProxy();
		}
		
	}

    /**
     * Inserts the specified element into this queue if it is possible to do
     * so immediately without violating capacity restrictions.
     * When using a capacity-restricted queue, this method is generally
     * preferable to {@code add}, which can fail to insert an element only
     * by throwing an exception.
     *
     * @param e the element to add
     * @return {@code true} if the element was added to this queue, else
     *         {@code false}
     */
	@Override
	public boolean offer(Object e) {
		checkArgumentNotNull("offer", e);
		return (Boolean)invokeCollectionsMethodWithReturn("offer", Boolean.class, e); 
	}

    /**
     * Retrieves and removes the head of this queue, or returns {@code null}
     * if this queue is empty.
     *
     * @return the head of this queue, or {@code null} if this queue is empty
     */
	@Override
	public Object poll() {
	    return invokeCollectionsMethodWithReturn("poll", Object.class);
	}

	@Override
	public Object pollLast() {
	    return invokeCollectionsMethodWithReturn("pollLast", Object.class);
	}

	/**
	 * Retrieves and removes the head of this queue.  This method differs
	 * from {@link #poll poll} only in that it throws an exception if this
	 * queue is empty.
	 *
	 * @return the head of this queue
	 * @throws NoSuchElementException if this queue is empty
	 */
	@Override
	public Object remove() {
		try {
			return invokeCollectionsMethodWithReturn("remove", Object.class);
		} catch (DataspaceException exception) {
			// Callers see the NoSuchElementException of the Queue contract on an empty queue
			// rather than the wrapping DataspaceException.
			throw unwrapDataspaceExceptionTo(exception, NoSuchElementException.class);
		}
	}

	@Override
	public Object removeLast() {
		try {
			return invokeCollectionsMethodWithReturn("removeLast", Object.class);
		} catch (DataspaceException exception) {
			throw unwrapDataspaceExceptionTo(exception, NoSuchElementException.class);
		}
	}

    /**
     * Retrieves, but does not remove, the head of this queue,
     * or returns {@code null} if this queue is empty.
     *
     * @return the head of this queue, or {@code null} if this queue is empty
     */
	@Override
	public Object peek() {
	    return invokeCollectionsMethodWithReturn("peek", Object.class);
	}

	@Override
	public Object peekLast() {
	    return invokeCollectionsMethodWithReturn("peekLast", Object.class);
	}

	/**
     * Retrieves, but does not remove, the head of this queue.  This method
     * differs from {@link #peek peek} only in that it throws an exception
     * if this queue is empty.
     *
     * @return the head of this queue
     * @throws NoSuchElementException if this queue is empty
     */
	@Override
	public Object element() {
		try {
			return invokeCollectionsMethodWithReturn("element", Object.class);
		} catch (DataspaceException exception) {
			// Unwraps an empty-queue failure into NoSuchElementException; any other failure is
			// rethrown unchanged.
			if (exception.getCause() != null && exception.getCause() instanceof NoSuchElementException) {
				throw (NoSuchElementException)exception.getCause();
			} else {
				throw (exception);
			}
		}
	}

	@Override
	public Object elementLast() {
		try {
			return invokeCollectionsMethodWithReturn("elementLast", Object.class);
		} catch (DataspaceException exception) {
			if (exception.getCause() != null && exception.getCause() instanceof NoSuchElementException) {
				throw (NoSuchElementException)exception.getCause();
			} else {
				throw (exception);
			}
		}
	}



	@Override
	public RowSet toRowSet() {
		return invokeCollectionsMethodWithReturn("toRowSet", RowSet.class);
	}

	@Override
	public Map<?, ?> toMap() {
		return invokeCollectionsMethodWithReturn("toMap", Map.class);
	}

	@Override
	public java.util.Queue<?> toQueue() {
		return invokeCollectionsMethodWithReturn("toQueue", java.util.Queue.class);
	}

	@Override
	public void fromRowSet(RowSet rowSet) {
		invokeCollectionsMethod("fromRowSet", rowSet);
	}

	@Override
	public void drainToRowSet(RowSet rowSet) {
		invokeCollectionsMethod("drainToRowSet", rowSet);
	}

	@Override
	public void fromQueue(java.util.Queue<?> queue) {
		invokeCollectionsMethod("fromQueue", queue);
	}

	@Override
	public void drainToQueue(java.util.Queue<?> queue) {
		invokeCollectionsMethod("drainToQueue", queue);
	}

	@Override
	public void fromMap(Map<?, ?> map) {
		invokeCollectionsMethod("fromMap", map);
	}

	@Override
	public void drainToMap(Map<?, ?> map) {
		invokeCollectionsMethod("drainToMap", map);
	}

	@Override
	public Table toTableCollection() {
		return invokeCollectionsMethodWithReturn("toTableCollection", Table.class);
	}

	@Override
	public void fromTable(Table table) {
		// The remote method names carry a "Collection" suffix that the local names drop.
		invokeCollectionsMethod("fromTableCollection", table);
	}

	@Override
	public void drainToTable(Table table) {
		invokeCollectionsMethod("drainToTableCollection", table);
	}

	@Override
	public com.alvitra.cli.ds.collection.Map toMapCollection() {
		return invokeCollectionsMethodWithReturn("toMapCollection", com.alvitra.cli.ds.collection.Map.class);
	}

	@Override
	public Queue toQueueCollection() {
		return invokeCollectionsMethodWithReturn("toQueueCollection", Queue.class);
	}

	@Override
	public int drainRowsTo(Queue queue) {
		// An empty selector drains every row.
		return drainRowsToImpl(queue, "");
	}

	@Override
	public int drainRowsTo(Queue queue, String selector) {
		return drainRowsToImpl(queue, selector);
	}

	private int drainRowsToImpl(final Queue queue, final String selector) {
		checkArgumentNotNull("drainRowsTo", queue);
		AbstractAccessibleObjectForCollectionsProxy.RemoteRequestExecutor<Integer> executor = new AbstractAccessibleObjectForCollectionsProxy.RemoteRequestExecutor<Integer>() {

			@Override
			public Integer objectNotProxy() {
				// Rows are drained from this queue before they are added to the target, so a
				// failure in addRows loses the drained rows.
				Object[][] rows = (Object[][])invokeCollectionsMethodWithReturn("drainRows", Object[][].class, selector);
				queue.addRows(rows);
				// The count is the number of rows drained, not what the target accepted.
				return rows.length;
			}

			@Override
			public Integer objectTheSame() {
				throw new DataspaceException("Specified collection is the same.");
			}

			@Override
			public Integer objectInTheSameAccessor() {
				// Inside one accessor the target proxy itself is passed and the server drains
				// directly.
				return invokeCollectionsMethodWithReturn("drainRowsTo", Integer.class, queue, selector);
			}

			@Override
			public Integer objectInTheSameNode(String componentType, String componentName, String collectionName) {
				return objectInTheSameSysplex("", componentType, componentName, collectionName);
			}

			@Override
			public Integer objectInTheSameSysplex(String nodeName, String componentType, String componentName, String collectionName) {
				return invokeCollectionsMethodWithReturn("drainRowsTo", Integer.class, nodeName, componentType, componentName, collectionName, selector);
			}

			@Override
			public Integer objectInOtherSysplex(String nodeName, String componentType, String componentName, String collectionName) {
				Trace.logInfo(this, "Queue '" + collectionName + "' passed to drainRowsTo method is not in current " +
			                        "sysplex. Data will be transfered thru client.");
				return objectNotProxy();
			}

		};	

		return executeRemoteRequest(queue, executor).intValue();  
	}

	@Override
	public void addRow(Object[] row) {
		// Wrapping in an Object[] keeps the row as one argument instead of spreading it as
		// varargs.
		invokeCollectionsMethod("addRow", new Object[]{row}); 
	}

	@Override
	public void addRows(Object[][] rows) {
		// Same wrapping: the 2D array travels as one argument.
		invokeCollectionsMethod("addRows", new Object[]{rows});  
	}

}
