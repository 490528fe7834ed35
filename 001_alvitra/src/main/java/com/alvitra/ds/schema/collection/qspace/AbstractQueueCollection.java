/*
 * Keeps a queue as rows of a dataspace table and exposes queue, collection and bulk-copy
 * operations on it. The JMS-style calls (offer, poll, peek, remove, element) only choose head or
 * tail and pass to the abstract pushElement, getElement, dfetchElement and removeElement that
 * subclasses implement. size and clear run statements built in compileInternalStatements, so that
 * method must run before them. RowsPoller reads rows that match a selector and deletes exactly
 * those rows, which lets drainRowsTo move rows to another queue inside one transaction. The
 * to/from methods walk the base table in clustered order and insert row by row into rowsets, Java
 * queues and maps, or new temporary collections.
 */
package com.alvitra.ds.schema.collection.qspace;

import com.alvitra.Trace;
import com.alvitra.cli.ds.CollectionType;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.SqlInvariants;
import com.alvitra.ds.core.MemoryModel;
import com.alvitra.ds.navigator.RowIterator;
import com.alvitra.ds.navigator.RowSetNavigator;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.persist.PersistentStore;
import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.AbstractCollection;
import com.alvitra.ds.schema.collection.AbstractIterator;
import com.alvitra.ds.schema.collection.qspace.queue.BlockingQueueCollection;
import com.alvitra.ds.schema.collection.tspace.map.MapCollection;
import com.alvitra.ds.schema.collection.tspace.table.TableCollection;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.BlobDataID;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.ds.types.Type;
import com.alvitra.ds.types.Types;
import com.alvitra.ds.utils.SqlUtils;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.dataspace.DataspaceComponentException;
import com.alvitra.sef.dii.AccessibleObject;
import com.alvitra.sef.dii.AccessibleObjectProxy;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;

/**
 * AbstractQueueCollection is a base class for implementation of JMS-based queue.
 */
public abstract class AbstractQueueCollection extends AbstractCollection implements AccessibleObject {

	/**
	 * KeyValue represents a key-value pair of database record. 
	 */
	public static class KeyValue {
		/**
		 * The row key; the queue methods in this class return only value to callers.
		 */
		public Object key;
		/**
		 * The element payload, returned by poll, peek, remove and element.
		 */
		public Object value;

		public KeyValue(Object key, Object value) {
			this.key = key;
			this.value = value;
		}
	}

	/**
	 * Defaults to Long.MAX_VALUE; in this class only getMaxDepth reads it.
	 */
	protected long maxDepth = Long.MAX_VALUE;

	/**
	 * Each statement stays null until compiled, and checkOperationIsSupported turns a null
	 * statement into an "operation not supported" DataspaceException. This class compiles
	 * clearQueueStat and querySizeStat in compileInternalStatements and insertStat lazily in
	 * addRow, but never assigns containsStat.
	 */
	protected Statement clearQueueStat = null;
	protected Statement querySizeStat = null;
	protected Statement containsStat = null;
	protected Statement insertStat = null;

	protected AbstractQueueCollection(
			DataspaceStore store,
			NameManager.ObjectName name,
			CollectionType collectionType,
			MemoryModel memoryModel
			) {
		super(store, name, collectionType, memoryModel);
	}

	@Override
	public void compile(Session session, SchemaObject parentObject) {
		super.compile(session, parentObject);
	}

	/**
	 * Pre-compiles statements used by queue to clear all elements and to query queue size.  
	 * @param session Session the collection is compiled into.
	 */
	@Override
	public void compileInternalStatements(Session session) {
		String SQL = null;

		// Targets the schema-qualified name so the statement finds this collection whatever the
		// session's current schema is.
		SQL = "truncate collection " + name.getSchemaQualifiedStatementName();
		clearQueueStat = session.compileStatement(SQL);

		// size reads column 0 of the single result row and casts it to Long.
		SQL = "select count(*) as num from " + name.getSchemaQualifiedStatementName();
		querySizeStat = session.compileStatement(SQL);
	}

	/**
	 * Registers collection name as event producer if it supports it.
	 * @param eventId Event id to register.
	 * @throws FabricEventDispatcherException If producer binding for specified event id failed.
	 */
	protected void bindProducerFor(String eventId) throws FabricEventDispatcherException {
		dataspace.bindProducerFor(eventId);
	}
	/**
	 * Removes previously registered event id for the collection name.
	 * @param eventId  Event id to remove.
	 * @throws FabricEventDispatcherException If producer unbinding for specified event id failed.
	 */
	protected void unbindProducerFor(String eventId) throws FabricEventDispatcherException {
		dataspace.unbindProducerFor(eventId);
	}

	/**
	 * Returns true if the supplied event id is registered in this dataspace instance.
	 */
	protected boolean isBoundEventId(String eventId) {
		return dataspace.isBoundEventId(eventId);
	}

	public long getMaxDepth() {
		return maxDepth;
	}

	public String getName() {
		return name.name;
	}

	public String getQueueName() throws JMSException {
		return name.name;
	}

	public String getSchema() {
		return dataspace.getObjectName().getNameString();
	}

	public String getTableName() {
		return name.name;
	}

	/**
	 * Throws ClassCastException when the owning dataspace is not a QSpace.
	 */
	protected QSpace getQSpace() {
		return (QSpace)dataspace;
	}

	/**
	 * Subclass contract, as used below: getElement reads the head (isLast false) or the tail
	 * without removing it, and dfetchElement takes an element matching an optional selector and
	 * applies action to it. Callers here treat a null KeyValue as "no element".
	 */
	protected abstract boolean pushElement(Session session, final Object element);
	protected abstract KeyValue getElement(Session session, boolean isLast);
	protected abstract boolean removeElement(Session session, final Object element);
	protected abstract boolean removeElementByKey(Session session, final Object key);
	protected abstract KeyValue dfetchElement(Session session, String selector, String action, long timeout, TimeUnit unit, boolean isLast);
	/**
	 * Passes the action "delete row", so a fetch through this overload removes the row it returns.
	 */
	protected KeyValue dfetchElement(Session session, String selector, long timeout, TimeUnit unit, boolean isLast) {
		return dfetchElement(session, selector, "delete row", timeout, unit, isLast);
	}

	// JMS interface methods
	public boolean offer(Session session, final Object eventObject) {
		return pushElement(session, eventObject);
	}

	public Object remove(Session session) {
		return remove(session, false);
	}

	public Object removeLast(Session session) {
		return remove(session, true);
	}

	public Object remove(Session session, boolean isLast) {
		// Passes a null selector and a timeout of -1 ms, whose meaning is left to the subclass.
		// Like java.util.Queue.remove, an empty result raises NoSuchElementException, where poll
		// returns null.
		KeyValue keyValue = dfetchElement(session, null, -1, TimeUnit.MILLISECONDS, isLast);
		if(keyValue == null) throw new NoSuchElementException();
		return keyValue.value;
	}

	public Object poll(Session session) {
		return poll(session, false);
	}

	public Object pollLast(Session session) {
		return poll(session, true);
	}

	public Object poll(Session session, boolean isLast) {
		// Same fetch as remove(session, isLast), but an empty queue gives null instead of an
		// exception.
		KeyValue keyValue = dfetchElement(session, null, -1, TimeUnit.MILLISECONDS, isLast);
		return (keyValue == null) ? null : keyValue.value;
	}

	public Object element(Session session) {
		return element(session, false);
	}

	public Object elementLast(Session session) {
		return element(session, true);
	}

	public Object element(Session session, boolean isLast) {
		// Reads without removing; throws NoSuchElementException when getElement returns null,
		// where peek returns null.
		KeyValue result = getElement(session, isLast);
		if(result == null) throw new NoSuchElementException();
		else return result.value;
	}

	public Object peek(Session session) {
		return peek(session, false);
	}

	public Object peekLast(Session session) {
		return peek(session, true);
	}

	public Object peek(Session session, boolean isLast) {
		KeyValue result = getElement(session, isLast);
		return result == null
				? null
						: result.value;
	}

	/**
	 * Removes a given element by value, unlike remove(session, isLast), which removes head or
	 * tail.
	 */
	public boolean remove(Session session, Object o) {
		return removeElement(session, o);
	}

	public boolean add(Session session, Object object) {
		return pushElement(session, object);
	}

	// Collection interface methods
	/**
	 * Returns number of records in the queue table.
	 * @param session Session to execute the query in.
	 * @return number of records in the queue table.
	 */
	public long size(Session session) {
		// Throws if compileInternalStatements has not run. The result must be a data result with
		// at least one row, or a DataspaceException is thrown.
		checkOperationIsSupported(querySizeStat, "size");

		Result result = session.executeCompiledStatement(querySizeStat, new Object[] { });
		checkResultNotError(result);
		checkResultIsData(result);

		RowSetNavigator rowSet = result.navigator;

		if(rowSet.next()) {
			return (Long) rowSet.getCurrent(0);
		} else throw new DataspaceException("Size query doesn't return result.");
	}

	/**
	 * Runs the full count query; there is no cheaper emptiness check.
	 */
	public boolean isEmpty(Session session) {
		return size(session) == 0;
	}

	/**
	 * Removes all elements of the queue.
	 * @param session Session to execute the statement in.
	 */
	public void clear(Session session) {
		// Only the error check is done; the truncate returns no data.
		checkOperationIsSupported(clearQueueStat, "clear");

		Result result = session.executeCompiledStatement(clearQueueStat, new Object[] { });
		checkResultNotError(result);
	}

	// Collection interface methods
	public boolean contains(Session session, Object o) {
		// The element is the single bound parameter of containsStat, and the answer is true when
		// the query returns any row. A null navigator counts as false.
		checkOperationIsSupported(containsStat, "contains");

		Result result = session.executeCompiledStatement(containsStat, new Object[] { o });
		checkResultNotError(result);

		return result.navigator != null
				&& result.navigator.next()
				? Boolean.TRUE
						: Boolean.FALSE;
	}

	/**
	 * Drains the iterator into a list. Because iterator in this class always throws, toArray works
	 * only where iterator is overridden.
	 */
	public Object[] toArray(Session session) {
		ArrayList<Object> result = new ArrayList<Object>();

		for(AbstractIterator iterator = iterator(session); iterator.hasNext(session); ) {
			result.add(iterator.next(session));
		}

		return result.toArray();
	}

	public AbstractIterator iterator(Session session) {
		// Passing null makes checkOperationIsSupported always throw here, so the return below is
		// reached only in overriding code.
		checkOperationIsSupported(null, "toArray");
		return null;
	}

	/**
	 * ORs the result of each add, so the answer is true if at least one element was added; an
	 * empty collection gives false. Each element is a separate pushElement call, and elements
	 * added before a failure stay added.
	 */
	public boolean addAll(Session session, Collection<? extends Object> c) {
		boolean result = false;

		for(Object o : c) result |= add(session, o);

		return result;
	}

	public boolean addAll(final Session session, String nodeName, String componentType,
			String componentName, String collectionName) {
		// executeWithRemoteCollection is given the node, component type, component name and
		// collection name plus Collection.class; the delegate then runs the local addAll with the
		// Collection it receives, and the result is cast back to Boolean.
		CollectionDelegate<Boolean, Collection> delegate = new CollectionDelegate<Boolean, Collection>() {
			@Override
			public Boolean delegate(Collection collection, DataspaceAccessor accessor)
					throws DataspaceComponentException {

				return addAll(session, collection);
			}
		};
		return (Boolean) executeWithRemoteCollection(nodeName, componentType,
				componentName, collectionName, delegate, Collection.class);
	}

	/**
	 * Stops at the first element for which contains is false; an empty collection gives true. Each
	 * element costs one containsStat execution.
	 */
	public boolean containsAll(Session session, Collection<?> c) {
		for(Object o : c) {
			if(!contains(session, o)) return false;
		}
		return true;
	}

	public boolean containsAll(final Session session, String nodeName, String componentType,
			String componentName, String collectionName) {
		// Same delegation pattern as the remote addAll, applying containsAll to the Collection
		// handed to the delegate.
		CollectionDelegate<Boolean, Collection> delegate = new CollectionDelegate<Boolean, Collection>() {
			@Override
			public Boolean delegate(Collection collection, DataspaceAccessor accessor)
					throws DataspaceComponentException {

				return containsAll(session, collection);
			}
		};
		return (Boolean) executeWithRemoteCollection(nodeName, componentType,
				componentName, collectionName, delegate, Collection.class);
	}

	/**
	 * True if at least one removeElement call reported a removal; elements are removed one by one.
	 */
	public boolean removeAll(Session session, Collection<?> c) {
		boolean result = false;

		for(Object o : c) result |= remove(session, o);

		return result;
	}

	public boolean removeAll(final Session session, String nodeName, String componentType,
			String componentName, String collectionName) {
		// Same delegation pattern, applying removeAll to the Collection handed to the delegate.
		CollectionDelegate<Boolean, Collection> delegate = new CollectionDelegate<Boolean, Collection>() {
			@Override
			public Boolean delegate(Collection collection, DataspaceAccessor accessor)
					throws DataspaceComponentException {

				return removeAll(session, collection);
			}
		};
		return (Boolean) executeWithRemoteCollection(nodeName, componentType,
				componentName, collectionName, delegate, Collection.class);
	}

	/**
	 * Walks this queue and removes through the iterator every value that the given collection does
	 * not contain, using that collection's own contains. Like toArray, it depends on iterator
	 * being overridden.
	 */
	public boolean retainAll(Session session, Collection<?> c) {
		boolean modified = false;

		AbstractIterator iterator = iterator(session);

		while(iterator.hasNext(session)) {
			Object value = iterator.next(session);
			if(!c.contains(value)) {
				iterator.remove(session);
				modified = true;
			}
		}

		return modified;
	}

	public boolean retainAll(final Session session, String nodeName, String componentType,
			String componentName, String collectionName) {
		// Same delegation pattern, applying retainAll to the Collection handed to the delegate.
		CollectionDelegate<Boolean, Collection> delegate = new CollectionDelegate<Boolean, Collection>() {
			@Override
			public Boolean delegate(Collection collection, DataspaceAccessor accessor)
					throws DataspaceComponentException {

				return retainAll(session, collection);
			}
		};
		return (Boolean) executeWithRemoteCollection(nodeName, componentType,
				componentName, collectionName, delegate, Collection.class);
	}

	/**
	 * The string is only used in the exception message.
	 */
	protected void checkOperationIsSupported(Object stat, String string) {
		if(stat == null) {
			throw new DataspaceException("Operation " + string + " is not supported for current queue.");
		}
	}

	/**
	 * The method's type parameter is named Object, so inside this signature Object means that type
	 * variable, not java.lang.Object.
	 */
	public <Object> Object[] toArray(Session session, Object[] a) {
		return null;
	}
	
	@Override
	public AccessibleObjectProxy getProxy() {
		// Creates a new proxy on every call.
		return new AbstractQueueProxy();
	}
	
	/**
	 * Holds the bytes of a blob that readRows extracted; addRow turns it back into a newly
	 * allocated blob when the row is inserted elsewhere.
	 */
	static class BlobData {
		byte[] data;
		
		BlobData(byte [] data) {
			this.data = data;
		}
	}
	
	/**
	 * One poll cycle over this queue: the constructor compiles the select, readRows caches the
	 * matching rows, and removeRows deletes exactly the cached rows. removeRows therefore has to
	 * follow readRows, and before readRows it does nothing.
	 */
	class RowsPoller {
		private Session session;
		private Statement selectRowsStat;
		private Object[][] rows;
		
		RowsPoller(Session session, String selector) {
			this.session = session;
			// The selector is appended as raw SQL after the table name, so "where x > 3" gives
			// "select * from <name> where x > 3"; a null or empty selector selects every row.
			String query = "select * from " + name.getSchemaQualifiedStatementName();
			if(selector != null && selector.length() > 0) {
				query += " " + selector;
			}
			selectRowsStat = session.compileStatement(query);
		}
		
		Object[][] readRows() {
			try {
				Result result = session.executeCompiledStatement(selectRowsStat, new Object[]{});
				checkResultNotError(result);
				checkResultIsData(result);
				RowSetNavigator rowSet = result.navigator;
				// The array is sized from the navigator's row count, and j fills it in read order.
				rows = new Object[rowSet.getSize()][];
				int j = 0;
				while(rowSet.next()) {
					Object[] row = new Object[rowSet.getCurrent().length];
					for(int i = 0; i < rowSet.getCurrent().length; ++i) {
						row[i] = rowSet.getCurrent()[i];
						// Blob references are replaced by their bytes, so the returned row carries
						// the data itself and not a reference into this table's blob storage.
						if(row[i] instanceof BlobDataID) {//handle blob data
							BlobDataID blobId = (BlobDataID)row[i];
							byte[] eventData = SqlUtils.extractBlob(session, blobId);
							row[i] = new BlobData(eventData);
						}
					}					
					rows[j++] = row;
				}
			} catch (Exception error) {
				// Any failure, checked or not, is logged and rethrown as DataspaceException
				// carrying only the cause's message.
				Trace.logException(this, error, true);
				throw new DataspaceException("Failed to poll row. Cause: " + error.getMessage()); 
			}
			return rows;
		}
		
		void removeRows() {
			// Covers both "readRows not yet called" and "nothing matched"; no delete statement is
			// issued.
			if(rows == null || rows.length == 0) {
				return;
			}
			//get sequence ids from rows
			//and prepare batch delete
			StringBuilder query = new StringBuilder();
			// The first column of each cached row is taken as its SeqId. Rows whose first values
			// are 4, 7 and 9 give "delete from <name> where SeqId in (4,7,9)", run as a direct
			// statement and not compiled.
			query.append("delete from " + name.getSchemaQualifiedStatementName() + " where SeqId in (");
			for(int i = 0; i < rows.length; ++i) {
				if(i > 0) {
					query.append(",");
				}
				query.append(rows[i][0]);
			}
			query.append(")");
			Result result = session.executeDirectStatement(query.toString());
			checkResultNotError(result);
		}
	}

	public void addRow(Session session, Object[] row) {
		// Checks insertStat again inside the lock, so only the first caller compiles the insert;
		// later calls reuse it.
		if(insertStat == null) {
			synchronized (this) {
				if(insertStat == null) {
					//prepare statement
					StringBuilder query = new StringBuilder();
					query.append("insert into " + name.getSchemaQualifiedStatementName() + " values(");
					// One placeholder per table column; a three-column table gives
					// "values(?,?,?)".
					for(int i = 0; i < table.columnCount; ++i) {
						if(i > 0) {
							query.append(",");
						}
						query.append("?");
					}
					query.append(")");
					insertStat = session.compileStatement(query.toString());
				}
			}
		}
		//check row data
		for(int i = 0; i < row.length; ++i) {
			// The caller's row array is changed in place: each BlobData becomes a blob allocated
			// in this session, and a failed allocation is logged and rethrown as
			// DataspaceException.
			if(row[i] instanceof BlobData) {
				try {
					row[i] = SqlUtils.allocateBlob(session, ((BlobData)row[i]).data);
				} catch(SQLException exception) {
					Trace.logError(this, "Failed to allocate blob. Cause: " + exception.getMessage());
					throw new DataspaceException("Failed to allocate blob. Cause: " + exception.getMessage());
				}
			}
		}
		Result result = session.executeCompiledStatement(insertStat, row);
		checkResultNotError(result);
	}
	
	/**
	 * One insert per row in array order; the first failure stops the loop and leaves earlier rows
	 * inserted.
	 */
	public void addRows(Session session, Object[][] rows) {
		for(Object[] row : rows) {
			addRow(session, row);
		}
	}
	

	/**
	 * Moves the rows that match selector from this queue into queue using the same session:
	 * auto-commit is turned off, a transaction is started, rows are read, inserted into the target
	 * and then deleted here. Returns the number of rows moved, 0 when none matched.
	 */
	public int drainRowsTo(Session session, AbstractQueueCollection queue, String selector) {
		RowsPoller rowsPoller = new RowsPoller(session, selector);
		// start transaction
		boolean isAutoCommit = session.isAutoCommit();
		try {
			session.setAutoCommit(false);
			session.startTransaction();
			Object[][] rows = rowsPoller.readRows();
			if(rows == null) {
				return 0;
			}
			queue.addRows(session, rows);
			// Deletion follows a successful insert, so a failed insert never removes the source
			// rows.
			rowsPoller.removeRows();
			return rows.length;
		} catch(Throwable error) {
			// On any failure the session is rolled back, runtime exceptions are rethrown as they
			// are and other throwables are wrapped. The finally block then calls commit and
			// restores the caller's auto-commit setting.
			session.rollback(true);
			if(error instanceof RuntimeException) {
				throw (RuntimeException)error;
			} else {
				throw new DataspaceException(error);
			}
		} finally {
			session.commit(true);
			session.setAutoCommit(isAutoCommit);
		}
	}

	/**
	 * Reads and deletes in the session's current transaction mode, with no explicit transaction.
	 * The returned rows hold blob contents as BlobData.
	 */
	public Object[][] drainRows(Session session, String selector) {
		RowsPoller rowsPoller = new RowsPoller(session, selector);
		Object[][] rows = rowsPoller.readRows();
		rowsPoller.removeRows();
		return rows;
	}
	
	public int drainRowsTo(final Session session, String nodeName, String componentType,
			String componentName, String collectionName, final String selector) {
		// Same read-insert-delete sequence as the local drainRowsTo, but the target is the remote
		// Queue given to the delegate. Auto-commit is turned off on both the session and the
		// accessor, both are rolled back on failure, and in the finally block the session is
		// committed and restored before the accessor.
		CollectionDelegate<Integer, Collection> delegate = new CollectionDelegate<Integer, Collection>() {
			@SuppressWarnings("unchecked")
			@Override
	        public Integer delegate(
	        		Collection collection, DataspaceAccessor accessor) throws DataspaceComponentException {
				
				RowsPoller rowsPoller = new RowsPoller(session, selector);
				// start transaction
				boolean isAutoCommit = session.isAutoCommit();
				boolean isAutoCommit1 = accessor.getAutoCommit();
				try {
					session.setAutoCommit(false);
					session.startTransaction();
					accessor.setAutoCommit(false);
					Object[][] rows = rowsPoller.readRows();
					if(rows != null) {
						((com.alvitra.cli.ds.collection.Queue)collection).addRows(rows);
						// Runs only after the remote addRows returned, so source rows are deleted
						// only once the target accepted them.
						rowsPoller.removeRows();
						return rows.length;
					} else return 0;
				} catch(Throwable error) {
					session.rollback(true);
					accessor.rollback();
					if(error instanceof RuntimeException) {
						throw (RuntimeException)error;
					} else {
						throw new DataspaceException(error);
					}
				} finally {
					session.commit(true);
					session.setAutoCommit(isAutoCommit);
					accessor.commit();
					accessor.setAutoCommit(isAutoCommit1);
				}
			}
		};
		return (Integer) executeWithRemoteCollection(nodeName, componentType,
				componentName, collectionName, delegate, Collection.class);
	}	
	
	/**
	 * Builds a RowSet with this collection's metadata by walking the base table in clustered
	 * order. LOB columns holding a BlobDataID become byte arrays; other columns go through
	 * convertSQLToJava.
	 */
	public RowSet toRowSet(Session session) {
		RowMetaData meta = SqlUtils.getCollectionMeta(this);
		RowSet rowSet = new RowSet(meta);
		Type[] columnTypes = table.colTypes;
		int columnCount = table.getColumnCount();
		RowIterator it = table.rowIteratorClustered(session);
		try {
			while(it.hasNext()) {
				Object[] data = new Object[columnCount];
				Row row = it.getNextRow();
				Object[] currentData = row.getData();
				for(int i = 0; i < columnCount; ++i) {
					if(columnTypes[i].isLobType()) {
						if(currentData[i] instanceof BlobDataID) {
							try {
								data[i] = SqlUtils.extractBlob(session, (BlobDataID)currentData[i]);
							} catch(Exception error) {
								// A failed LOB extraction is logged and the column stays null; the
								// row is still added.
								Trace.logError(this, "Unable to extract LOB object. " + error.getMessage());
							}
						}
					} else {
						data[i] = columnTypes[i].convertSQLToJava(session, currentData[i]);
					}
				}
				rowSet.addToRowSet(data);
			}
		} catch(SQLException error) {
			throw new DataspaceException("Unable to convert collection to RowSet. " + error.getMessage());
		} finally {
			// Releases the iterator even when a conversion fails.
			if(it != null) it.release();
		}
		return rowSet;
	}
	
	public void drainToRowSet(Session session, RowSet rowSet) {
		
	}

	/**
	 * Appends every row of the rowset to the base table. The rowset is first rewound, so rows
	 * already consumed are read as well.
	 */
	public void fromRowSet(Session session, RowSet rowSet) {
		try {
			rowSet.beforeFirst(); // scroll to the begining of rowset
		} catch (Exception error) {
			throw new DataspaceException("Unable to scroll to the begining of rowset.");
		}
		// A column-count mismatch is only logged and the method returns without inserting, unlike
		// fromQueue and fromMap, which throw.
		if(rowSet.getMeta().getColumnCount() != table.getColumnCount()) {
			Trace.logError(this, "Number of columns in rowset "
					+ rowSet.getMeta().getColumnCount() + " does not match number of columns "
					+ table.getColumnCount() + " in transient table.");
			return;
		}
		//get feed types
		Type[] rowSetTypes = new Type[rowSet.getMeta().getColumnCount()];
		// Rowset metadata is 1-based, hence i + 1. Each column's SQL type is derived from its Java
		// class, and a type that cannot be resolved aborts before any row is inserted.
		for(int i = 0; i < rowSet.getMeta().getColumnCount(); ++i) {
			String columnName = null;
			try {
				columnName = rowSet.getMeta().getColumnName(i + 1);
				rowSetTypes[i] = Types.getParameterSQLType(session, rowSet.getMeta().getColumnTypeClass(i + 1));
			} catch (Exception error) {
				throw new DataspaceException("Unable to resolve data type for rowset column "
						+ (columnName == null ? i : columnName) + ".");
			}
			if(rowSetTypes[i] == null) {
				throw new DataspaceException("Unable to resolve data type for rowset column "
						+ (columnName == null ? i : columnName) + ".");
			}
		}
		PersistentStore store = table.getRowStore(session);
		Type[] tableTypes = table.getColumnTypes();
		try {
			while(rowSet.next()) {
				// Converts the raw rowset values from the resolved rowset types to the table's
				// column types before each insert.
				Object[] rowData = SqlUtils.getDataForInsert(session, table,
						rowSet.getCurrentRow().getRawData(), tableTypes, rowSetTypes);
				table.insertSingleRow(session, store, rowData, null);
			}
		} catch(SQLException error) {
			// An SQLException here is logged and not rethrown, so rows inserted before it stay in
			// the table.
			Trace.logError(this, "Unable to load data from rowset into transient table. " + error.getMessage());
		}
	}
	
	/**
	 * Returns a LinkedList holding the second column (index 1) of each row, converted to Java, in
	 * clustered order; the table needs at least two columns.
	 */
	public Queue<?> toQueue(Session session) {
		Queue<Object> queue = new LinkedList<Object>();
		RowIterator it = null;
		Type[] columnTypes = table.colTypes;
		Object[] data = null;
		try {
			it = table.rowIteratorClustered(session);
			try {
				while(it.hasNext()) {
					Row row = it.getNextRow();
					data = SqlUtils.convertRowFromSqlToJava(session, row, columnTypes);
					queue.add(data[1]);
				}
			} catch(Exception error) {
				throw new DataspaceException("Unable to convert collection to Queue. " + error.getMessage());
			}
		} finally {
			if(it != null) {
				it.release();
				it = null;
			}
		}
		return queue;
	}

	public void drainToQueue(Session session, Queue<?> queue) {
		
	}	
	
	public void fromQueue(Session session, Queue<?> queue) {
		// Accepts one- or two-column tables; the element always goes into the last column.
		if(table.getColumnCount() > 2) {
			Trace.logError(this, "Table could not be loaded from queue. Number of columns"
					+ " mismatch (one or two columns expected).");
			throw new DataspaceException("Number of columns mismatch. One or two columns expected.");
		}
		// A queue collection source is copied as raw row arrays from its base table, with no type
		// conversion, so the two tables' layouts need to match.
		if(queue instanceof AbstractQueueCollection) {
			Table table = ((AbstractQueueCollection)queue).getBaseTable();
			PersistentStore tableStore = this.table.getRowStore(session);
			RowIterator iter = table.rowIteratorClustered(session);
			try {
				while(iter.hasNext()) {
					Object[] data = iter.getNext();
					this.table.insertSingleRow(session, tableStore, data, null);
				}
			} finally {
				if(iter != null) {
					iter.release();
				iter = null;
				}
			}
		} else {
			int columnCount = table.getColumnCount();
			Type[] queueTypes = new Type[columnCount];
			Class<?> elemClass = null;
			PersistentStore store = table.getRowStore(session);
			Type[] tableTypes = table.getColumnTypes();
			// For two columns, the first column's type is taken from the table itself; that
			// column's value stays null in rowData.
			if(columnCount == 2) queueTypes[0] = tableTypes[0];
			int elemIndex = columnCount - 1;
			for(Object element : queue) {
				// The element's SQL type is resolved again only when the element class changes.
				// For "a", "b", 5 it is resolved for "a", reused for "b", and resolved again for
				// 5.
				if(queueTypes[elemIndex] == null || element.getClass() != elemClass) {
					queueTypes[elemIndex] = resolveType(session, element);
					elemClass = element.getClass();
				}
				Object[] rowData = new Object[columnCount];
				rowData[elemIndex] = element;
				rowData = SqlUtils.getDataForInsert(session, table, rowData, tableTypes, queueTypes);
				table.insertSingleRow(session, store, rowData, null);
			}
		}
	}
	
	public void drainFromQueue(Session session, Queue<?> queue) {
		// Copies first and empties the source only after the copy succeeded.
		fromQueue(session, queue);
		if(queue instanceof AbstractQueueCollection) {
			AbstractQueueCollection queueCollection = (AbstractQueueCollection)queue;
			PersistentStore store = queueCollection.getBaseTable().getRowStore(session);
			// Delete actions are registered in the session for each source row instead of deleting
			// right away, so the removal follows the session's own delete handling.
			RowIterator it = queueCollection.getBaseTable().getPrimaryIndex().firstRow(store);
			try {
				while(it.hasNext()) {
					Row row = it.getNextRow();
					session.addDeleteAction((Table)row.getTable(), row, null);
				}
			} finally {
				it.release();
			}
		} else {
			queue.clear();
		}
	}
	
	/**
	 * With two columns the map goes from column 0 to column 1, and later rows overwrite earlier
	 * ones with equal keys. Other shapes map a key to an rowset Row of the whole converted row.
	 */
	public Map<?, ?> toMap(Session session) {
		Map<Object, Object> map = new HashMap<Object, Object>();
		RowIterator it = null;
		int columnCount = table.getColumnCount();
		Type[] columnTypes = table.colTypes;
		Object[] data = null;
		try {
			it = table.rowIteratorClustered(session);
			if(columnCount == 2) {
				try {
					while(it.hasNext()) {
						Row row = it.getNextRow();
						data = SqlUtils.convertRowFromSqlToJava(session, row, columnTypes);
						map.put(data[0], data[1]);
					}
				} catch(Exception error) {
					throw new DataspaceException("Unable to convert collection to Map. " + error.getMessage());
				}
			} else {
				RowMetaData meta = SqlUtils.getCollectionMeta(this);
				// With a single-column primary key, that column's value is the key.
				if(table.getPrimaryKey().length == 1) {
					Object key = null;
					try {
						while(it.hasNext()) {
							com.alvitra.sdo.rowset.Row newRow = new com.alvitra.sdo.rowset.Row(meta);
							Row row = it.getNextRow();
							data = SqlUtils.convertRowFromSqlToJava(session, row, columnTypes);
							newRow.setRawData(data);
							key = data[table.getPrimaryKey()[0]];
							map.put(key, newRow);
						}
					} catch(Exception error) {
						throw new DataspaceException("Unable to convert collection to Map. " + error.getMessage());
					}
				} else {
					// Without a single-column primary key, keys are a Long sequence from 0 in
					// clustered order: three rows give keys 0, 1 and 2.
					long sequence = -1;
					try {
						while(it.hasNext()) {
							com.alvitra.sdo.rowset.Row newRow = new com.alvitra.sdo.rowset.Row(meta);
							Row row = it.getNextRow();
							data = SqlUtils.convertRowFromSqlToJava(session, row, columnTypes);
							newRow.setRawData(data);
							map.put(++sequence, newRow);
						}
					} catch(Exception error) {
						throw new DataspaceException("Unable to convert collection to Map. " + error.getMessage());
					}
				}
			}
		} finally {
			if(it != null) {
				it.release();
				it = null;
			}
		}
		return map;
	}

	public void drainToMap(Session session, Map<?, ?> map) {
		
	}	
	
	public void fromMap(Session session, Map<?, ?> map) {
		// Only two-column tables can hold a key and a value, so any other shape throws.
		if(this.table.getColumnCount() != 2) {
			Trace.logError(this, "Table could not be loaded from map. Number of columns"
					+ " mismatch (two columns expected).");
			throw new DataspaceException("Number of columns mismatch. Two columns expected.");
		}
		// A MapCollection source is copied as raw rows from its base table without type
		// conversion.
		if(map instanceof MapCollection) {
			Table table = ((MapCollection) map).getBaseTable();
			PersistentStore tableStore = this.table.getRowStore(session);
			RowIterator iter = table.rowIteratorClustered(session);
			try {
				while(iter.hasNext()) {
					Object[] data = iter.getNext();
					this.table.insertSingleRow(session, tableStore, data, null);
				}
			} finally {
				if(iter != null) {
					iter.release();
				iter = null;
				}
			}
		} else {
			Type[] mapDsTypes = new Type[2];
			Class<?>[] mapTypes = new Class[2];
			PersistentStore store = this.table.getRowStore(session);
			Type[] tableTypes = this.table.getColumnTypes();
			for(Map.Entry<?, ?> entry : map.entrySet()) {
				// Key and value types are cached separately and resolved again only when the Java
				// class of the key or the value changes from the previous entry.
				if(mapDsTypes[0] == null || entry.getKey().getClass() != mapTypes[0]) {
					mapDsTypes[0] = resolveType(session, entry.getKey());
					mapTypes[0] = entry.getKey().getClass();
				}
				if(mapDsTypes[1] == null || entry.getValue().getClass() != mapTypes[1]) {
					mapDsTypes[1] = resolveType(session, entry.getValue());
					mapTypes[1] = entry.getValue().getClass();
				}
				Object[] rowData = SqlUtils.getDataForInsert(session, this.table, 
						new Object[] { entry.getKey(), entry.getValue() }, tableTypes, mapDsTypes);
				this.table.insertSingleRow(session, store, rowData, null);
			}
		}
	}
	
	/**
	 * Creates a temporary memory TableCollection in the MODULE_NAME schema, named from the current
	 * time in milliseconds. It copies this table's column definitions, creates its primary key,
	 * registers it with the session context, compiles it and then copies every row's raw data.
	 */
	public TableCollection toTable(Session session) {
		NameManager.ObjectName name = store.nameManager.newObjectName(
				"TEMP_TABLE_" + System.currentTimeMillis(), false, 4);
		name.schema = SqlInvariants.MODULE_NAME;
		TableCollection collection = new TableCollection(store, name, MemoryModel.MEMORY,
				12);
		Table baseTable = this.table;
		Table newBaseTable = collection.getBaseTable();
		for(int i = 0; i < baseTable.getColumnCount(); ++i) {
			newBaseTable.addColumn(baseTable.getColumn(i));
		}
		newBaseTable.createPrimaryKey();
		session.sessionContext.addSessionCollection(collection);
		// The columns and primary key have to exist before compile and compileInternalStatements
		// run.
		collection.compile(session, null);
		collection.compileInternalStatements(session);

		int columnCount = table.getColumnCount();
		RowIterator it = table.rowIteratorClustered(session);
		PersistentStore tableStore = collection.getBaseTable().getRowStore(session);
		try {
			while(it.hasNext()) {
				Object[] data = new Object[columnCount];
				Row row = it.getNextRow();
				Object[] currentData = row.getData();
				// Copies each row into a new array, so the new table gets its own arrays and not
				// this table's row data.
				System.arraycopy(currentData, 0, data, 0, columnCount);
				collection.getBaseTable().insertSingleRow(session, tableStore, data, null);
			}
		} finally {
			if(it != null) it.release();
		}
		return collection;
	}

	public void fromTable(Session session, TableCollection table) {
		// Only column counts are compared; rows are inserted raw, without any check of types.
		if(table.getBaseTable().getColumnCount() != this.table.getColumnCount()) {
			Trace.logError(this, "Number of columns in provided table "
					+ table.getBaseTable().getColumnCount() + " does not match number of"
					+ " columns " + this.table.getColumnCount() + " in current table.");
			throw new DataspaceException("Number of columns mismatch.");
		}
		PersistentStore tableStore = this.table.getRowStore(session);
		RowIterator iter = table.getBaseTable().rowIteratorClustered(session);
		try {
			while(iter.hasNext()) {
				Object[] data = iter.getNext();
				this.table.insertSingleRow(session, tableStore, data, null);
			}
		} finally {
			if(iter != null) {
				iter.release();
				iter = null;
			}
		}
	}

	/**
	 * Builds a temporary memory MapCollection registered with the session. Its key and value
	 * columns are defined from this table's shape before compile, and rows are inserted straight
	 * into its base table.
	 */
	public MapCollection toMapCollection(Session session) {
		NameManager.ObjectName name = store.nameManager.newObjectName(
				"TEMP_MAP_" + System.currentTimeMillis(), false, 4);
		name.schema = SqlInvariants.MODULE_NAME;
		MapCollection collection = new MapCollection(
				session.dataspaceStore, name, MemoryModel.MEMORY);
		session.sessionContext.addSessionCollection(collection);
		RowIterator it = null;
		int columnCount = table.getColumnCount();
		Type[] columnTypes = table.colTypes;
		Object[] data = null;
		try {
			it = table.rowIteratorClustered(session);
			// Two columns become key and value columns of the same types, and each row's raw data
			// is inserted unchanged.
			if(columnCount == 2) {
				collection.defineKeyColumn(
						columnTypes[0], columnTypes[0].getNameString());
				collection.defineValueColumn(
						columnTypes[1], columnTypes[1].getNameString());
				collection.compile(session, null);
				collection.compileInternalStatements(session);
				try {
					while(it.hasNext()) {
						Row row = it.getNextRow();
						data = SqlUtils.convertRowFromSqlToJava(session, row, columnTypes);
						collection.getBaseTable().insertSingleRow(session, collection.getBaseTable().getRowStore(
								session), row.getData(), null);
					}
				} catch(Exception error) {
					throw new DataspaceException("Unable to convert collection to Map collection. " + error.getMessage());
				}
			} else {
				RowMetaData meta = SqlUtils.getCollectionMeta(this);
				// Otherwise the key is the single primary-key column, or a LONG sequence when the
				// primary key has any other length; the value column holds a whole rowset Row.
				if(table.getPrimaryKey().length == 1) {
					Type columnType = columnTypes[table.getPrimaryKey()[0]];
					collection.defineKeyColumn(columnType, columnType.getNameString());
				} else {
					collection.defineKeyColumn(Type.LONG, Type.LONG.getNameString());
				}
				Type valueType = Types.getParameterSQLType(session, com.alvitra.sdo.rowset.Row.class);
				collection.defineValueColumn(valueType, valueType.getNameString());
				collection.compile(session, null);
				collection.compileInternalStatements(session);
				if(table.getPrimaryKey().length == 1) {
					Object key = null;
					try {
						while(it.hasNext()) {
							com.alvitra.sdo.rowset.Row newRow = new com.alvitra.sdo.rowset.Row(meta);
							Row row = it.getNextRow();
							data = row.getData();
							newRow.setRawData(data);
							key = data[table.getPrimaryKey()[0]];
							Object[] currentRow = new Object[2];
							currentRow[0] = key;
							// The Row is wrapped in OtherTypeWrapper to fit the value column's
							// type, which was resolved from the Row class.
							currentRow[1] = new OtherTypeWrapper(newRow); 
							collection.getBaseTable().insertSingleRow(session, collection.getBaseTable().getRowStore(
									session), currentRow, null);
						}
					} catch(Exception error) {
						throw new DataspaceException("Unable to convert collection to Map collection. "
								+ error.getMessage());
					}
				} else {
					long sequence = -1;
					try {
						while(it.hasNext()) {
							com.alvitra.sdo.rowset.Row newRow = new com.alvitra.sdo.rowset.Row(meta);
							Row row = it.getNextRow();
							data = row.getData();
							newRow.setRawData(data);
							Object[] currentRow = new Object[2];
							// The sequence starts at 0, matching the keys that toMap produces for
							// the same shape.
							currentRow[0] = ++sequence;
							currentRow[1] = new OtherTypeWrapper(newRow); 
							collection.getBaseTable().insertSingleRow(session, collection.getBaseTable().getRowStore(
									session), currentRow, null);
						}
					} catch(Exception error) {
						throw new DataspaceException("Unable to convert collection to Map collection. "
								+ error.getMessage());
					}
				}
			}
		} finally {
			if(it != null) {
				it.release();
				it = null;
			}
		}
		return collection;
	}

	/**
	 * Builds a temporary memory BlockingQueueCollection registered with the session. For a
	 * one-column table it queues each value; otherwise it queues one rowset Row per table row, in
	 * clustered order.
	 */
	public BlockingQueueCollection toQueueCollection(Session session) {
		NameManager.ObjectName name = store.nameManager.newObjectName(
				"TEMP_QUEUE_" + System.currentTimeMillis(), false, 4);
		name.schema = SqlInvariants.MODULE_NAME;
		BlockingQueueCollection collection = new BlockingQueueCollection(
				session.dataspaceStore, name, MemoryModel.MEMORY);
		Type queueElementType = null;
		session.sessionContext.addSessionCollection(collection);
		RowIterator it = null;
		int columnCount = table.getColumnCount();
		Type[] columnTypes = table.colTypes;
		Object[] data = null;
		if(columnCount == 1) {
			queueElementType = columnTypes[0];
		} else {
			queueElementType = Types.getParameterSQLType(session, com.alvitra.sdo.rowset.Row.class);
		}
		// The element type constraint has to be set before compile so that the compiled collection
		// uses it.
		collection.setConstraint(queueElementType);
		collection.compile(session, null);
		collection.compileInternalStatements(session);
		try {
			it = table.rowIteratorClustered(session);
			if(columnCount == 1) {
				try {
					while(it.hasNext()) {
						Row row = it.getNextRow();
						// Adds through the new collection's add, which goes through its
						// pushElement.
						collection.add(session, row.getData()[0]);
					}
				} catch(Exception error) {
					throw new DataspaceException("Unable to convert collection to Queue collection. "
							+ error.getMessage());
				}
			} else {
				RowMetaData meta = SqlUtils.getCollectionMeta(this);
				try {
					while(it.hasNext()) {
						com.alvitra.sdo.rowset.Row newRow = new com.alvitra.sdo.rowset.Row(meta);
						Row row = it.getNextRow();
						data = row.getData();
						newRow.setRawData(data);
						// Each Row holds the raw unconverted row data under this collection's
						// metadata.
						collection.add(session, newRow);
					}
				} catch(Exception error) {
					throw new DataspaceException("Unable to convert collection to Queue collection. "
							+ error.getMessage());
				}
			}
		} finally {
			if(it != null) {
				it.release();
				it = null;
			}
		}
		return collection;
	}
}
