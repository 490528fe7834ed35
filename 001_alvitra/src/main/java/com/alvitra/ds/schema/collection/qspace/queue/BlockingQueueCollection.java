package com.alvitra.ds.schema.collection.qspace.queue;

import com.alvitra.cli.ds.CollectionType;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.core.MemoryModel;
import com.alvitra.ds.navigator.RowSetNavigator;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.AbstractCollection;
import com.alvitra.ds.schema.collection.AbstractIterator;
import com.alvitra.ds.schema.collection.Tuple;
import com.alvitra.ds.schema.collection.qspace.AbstractQueueCollection;
import com.alvitra.ds.schema.table.TableUtil;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.OtherTypeWrapper;
import com.alvitra.ds.types.Type;
import com.alvitra.sef.dataspace.DataspaceComponentException;
import com.alvitra.sef.dii.AccessibleObjectProxy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BlockingQueueCollection extends AbstractQueueCollection {

	/**
	 * Element type that every pushed value is converted to and that defines the "Object" column;
	 * it must be set through setConstraint before compile.
	 */
	protected Type dataType = null;

	protected Statement pushElementStat = null;

	protected Statement removeElementStat = null;

	protected Statement removeElementByKeyStat = null;

	protected Statement getElementStat = null;

    protected Statement getElementLastStat = null;

	protected String dfetchNonBlockingStatSql = null;

    protected String dfetchLastNonBlockingStatSql = null;

	public BlockingQueueCollection(DataspaceStore store, NameManager.ObjectName name, MemoryModel memoryModel) {
		super(store, name, CollectionType.BLOCKING_QUEUE, memoryModel);
	}

	protected BlockingQueueCollection(DataspaceStore store, NameManager.ObjectName name, CollectionType collectionType, MemoryModel memoryModel) {
		super(store, name, collectionType, memoryModel);
	}

	public void setConstraint(Type dataType) {
		this.dataType = dataType;
	}

	public Type getDataType() {
		return dataType;
	}

	@Override
	public void compile(Session session, SchemaObject parentObject) {
		super.compile(session, parentObject);

		// Construct an internal table object to use for storing the data (object type 3: table)
		NameManager.ObjectName internalTableName = this.store.nameManager.newObjectName(this.name.name, this.name.isNameQuoted, 3);
		internalTableName.schema = this.name.schema;

		// Backing table layout: column 0 is an identity SeqId used as primary key and ordering
		// key, column 1 holds the element.
		table = TableUtil.newTable(this.store, getInternalTableType(memoryModel), internalTableName);

		this.addIdentityColumn(table, "SeqId", Type.SQL_INTEGER);
		this.addColumn(table, "Object", this.dataType, false);
		// object type 21: primary key constraint
		NameManager.ObjectName name = NameManager.newInfoSchemaObjectName(internalTableName.name, internalTableName.isNameQuoted, 21);
		// Primary key over column index 0, the SeqId identity column.
		table.createPrimaryKeyConstraint(name, new int [] { 0 }, false);

		table.compile(session, parentObject);
	}

	@Override
	public void compileInternalStatements(Session session) {
		String SQL = null;

		// push element
		SQL = "insert into " + this.name.getSchemaQualifiedStatementName() + "(Object) VALUES(?)";
		this.pushElementStat = session.compileStatement(SQL);

		// remove element
		SQL = "delete from " + this.name.getSchemaQualifiedStatementName() + " where Object = ?";
		this.removeElementStat = session.compileStatement(SQL);

		// remove element by seqId
		SQL = "delete from " + this.name.getSchemaQualifiedStatementName() + " where SeqId = ?";
		this.removeElementByKeyStat = session.compileStatement(SQL);

		// get element
		SQL = "select top 1 SeqId, Object from " + this.name.getSchemaQualifiedStatementName();
		// Without an order by, "top 1" relies on the table's natural order for the head; only the
		// last-element variant orders explicitly by SeqId.
		this.getElementStat = session.compileStatement(SQL);

		// get last element
        SQL = "select top 1 SeqId, Object from " + this.name.getSchemaQualifiedStatementName() + " order by SeqId desc";
        this.getElementLastStat = session.compileStatement(SQL);

		// clear queue
		SQL = "truncate collection " + this.name.getSchemaQualifiedStatementName();
		this.clearQueueStat = session.compileStatement(SQL);

		// size
		SQL = "select count(SeqId) from " + this.name.getSchemaQualifiedStatementName();
		this.querySizeStat = session.compileStatement(SQL);

		// contains
		SQL = "select true from " + this.name.getSchemaQualifiedStatementName() + " where Object = ?";
		this.containsStat = session.compileStatement(SQL);

		// dfetch
		this.dfetchNonBlockingStatSql = "dfetch SeqId, Object from " + this.name.getSchemaQualifiedStatementName() + " (delete row)";
		// These two texts are kept as SQL and compiled again on each use in dfetchElement;
		// compiling them here checks their syntax up front.
		this.dfetchLastNonBlockingStatSql = "dfetch SeqId, Object from " + this.name.getSchemaQualifiedStatementName() + " order by SeqId desc (delete row)";

		session.compileStatement(this.dfetchNonBlockingStatSql);
		session.compileStatement(this.dfetchLastNonBlockingStatSql);
	}

	@Override
	public String getCollectionSQL(boolean forReplication) {
	    StringBuilder sb = new StringBuilder();
		sb
		  .append("CONSTRAINED").append(' ')
		  .append("BY").append(' ')
		  .append(this.dataType.getTypeDefinition());
		return sb.toString();
	}

	@Override
	public Result getCollectionProperties(Session session) {
		Result r = super.getCollectionProperties(session);
		r.navigator.add(new Object [] { "Model", Tuple.getTypeName(this.dataType) });
		return r;
	}

	@Override
	public AccessibleObjectProxy getProxy() {
		return new BlockingQueueProxy();
	}

	@Override
	protected boolean pushElement(Session session, Object element) {
		checkOperationIsSupported(this.pushElementStat, "pushElement");
		Result result = session.executeCompiledStatement(this.pushElementStat, new Object [] { this.dataType.convertJavaToSQL(session, element) });
		checkResultNotError(result);
		// Exactly one inserted row means success; any other count returns false rather than
		// throwing.
		return result.getUpdateCount() == 1;
	}

	@Override
	protected KeyValue getElement(Session session, boolean isLast) {
		checkOperationIsSupported(this.getElementStat, "getElement");
		Result result = session.executeCompiledStatement(isLast ? this.getElementLastStat : this.getElementStat, new Object[] { });
		return extractKeyValue(result);
	}

	@Override
	protected KeyValue dfetchElement(Session session, String selector, String updater,
	        long timeout, TimeUnit unit, boolean isLast) {
		checkOperationIsSupported(this.dfetchNonBlockingStatSql, "dfetchElement");
        checkOperationIsSupported(this.dfetchLastNonBlockingStatSql, "dfetchElement");

		Statement dfetchStat;
		// Only a plain non-blocking delete-row fetch with no selector and timeout -1 uses the
		// prebuilt text; any other mix of selector, updater or timeout builds new SQL on every
		// call.
		if (selector == null && timeout == -1 && updater != null && updater.equals("delete row")) {
		    // Non blocking retrieval
			dfetchStat = session.compileStatement(isLast ? this.dfetchLastNonBlockingStatSql : this.dfetchNonBlockingStatSql);
		} else {

		    String dfetchSql = makeDfetchSql("SeqId, Object", selector, updater,
		            isLast ? "order by SeqId desc" : null, timeout, unit);
		    dfetchStat = session.compileStatement(dfetchSql);
		}

		Result result = session.executeCompiledStatement(dfetchStat, new Object[] { });
		return extractKeyValue(result);
	}

	@Override
	protected boolean removeElement(Session session, Object element ) {
		checkOperationIsSupported(this.removeElementStat, "removeElement");
		Result result = session.executeCompiledStatement(this.removeElementStat, new Object [] { this.dataType.convertJavaToSQL(session, element) });
		checkResultNotError(result);
		// Deletes every row whose value equals the element, so duplicates are all removed in one
		// call.
		return result.getUpdateCount() > 0;
	}

	@Override
	protected boolean removeElementByKey(Session session, Object key ) {
		checkOperationIsSupported(this.removeElementByKeyStat, "removeElementByKey");
		Result result = session.executeCompiledStatement(this.removeElementByKeyStat, new Object [] { key });
		checkResultNotError(result);
		return result.getUpdateCount() > 0;
	}

	private KeyValue extractKeyValue(Result result) {
		checkResultNotError(result);
		checkResultIsData(result);

		RowSetNavigator rowSet = result.navigator;

		// Only the first row is read; an empty result gives null, which callers treat as "nothing
		// available".
		if (rowSet.next()) {
			Object data = rowSet.getCurrent(1);
            data = OtherTypeWrapper.unwrap(data);
			// Key is the SeqId from column 0; the value is unwrapped from its OtherTypeWrapper if
			// it was stored as one.
			return new KeyValue(rowSet.getCurrent(0) , data);
		} else {
			return null;
		}
	}


    /**
     * Simulates the behavior of the invocation of the
     * blocking methods of this collection.
     *
     * @param  session  the dataspace session
     * @param e the element to add
     * @param timeout how long to wait before giving up, in units of
     *        {@code unit}
     * @return {@code true} if the element was inserted
     * @param  unit a {@code TimeUnit} determining how to interpret the
     *        {@code timeout} parameter
     * @throws InterruptedException if interrupted while waiting
     */
    public boolean offer(Session session, Object e, long timeout, TimeUnit unit)
            throws InterruptedException {
        // Timeout and unit are ignored: the insert is attempted once and never waits.
        return this.pushElement(session, e);
    }

    /**
     * Simulates the behavior of the invocation of the
     * blocking methods of this collection.
     *
     * @param  session  the dataspace session
     * @param timeout how long to wait before giving up, in units of
     *        {@code unit}
     * @param  unit a {@code TimeUnit} determining how to interpret the
     *        {@code timeout} parameter
     * @return the head of this queue, or {@code null} if the
     *         specified waiting time elapses before an element is available
     * @throws InterruptedException if interrupted while waiting
     */
    public Object poll(Session session, long timeout, TimeUnit unit)
    throws InterruptedException {
        return this.poll(session, timeout, unit, false);
    }

    /**
     * Simulates the behavior of the invocation of the
     * blocking methods of this collection.
     *
     * @param  session  the dataspace session
     * @param timeout how long to wait before giving up, in units of
     *        {@code unit}
     * @param  unit a {@code TimeUnit} determining how to interpret the
     *        {@code timeout} parameter
     * @return the last element of this queue, or {@code null} if the
     *         specified waiting time elapses before an element is available
     * @throws InterruptedException if interrupted while waiting
     */
    public Object pollLast(Session session, long timeout, TimeUnit unit)
    throws InterruptedException {
        return this.poll(session, timeout, unit, true);
    }

    /**
     * Simulates the behavior of the invocation of the
     * blocking methods of this collection.
     *
     * @param  session  the dataspace session
     * @param timeout how long to wait before giving up, in units of
     *        {@code unit}
     * @param  unit a {@code TimeUnit} determining how to interpret the
     *        {@code timeout} parameter
     * @param isLast true to retrieve the last element
     * @return the head of this queue, or {@code null} if the
     *         specified waiting time elapses before an element is available
     * @throws InterruptedException if interrupted while waiting
     */
    public Object poll(Session session, long timeout, TimeUnit unit, boolean isLast)
    throws InterruptedException {
        KeyValue kv = this.dfetchElement(session, null, timeout, unit, isLast);
        if (kv == null) {
            return null;
        } else {
            return kv.value;
        }
    }

    /**
     * Simulates the behavior of the invocation of the
     * blocking methods of this collection.
     *
     * @param  session  the dataspace session
     * @return the head of this queue, or {@code null} if none was fetched
     * @throws InterruptedException if interrupted while waiting
     */
    public Object take(Session session) throws InterruptedException {
        return this.take(session, false);
    }

    /**
     * Simulates the behavior of the invocation of the
     * blocking methods of this collection.
     *
     * @param  session  the dataspace session
     * @return the last element of this queue, or {@code null} if none was fetched
     * @throws InterruptedException if interrupted while waiting
     */
    public Object takeLast(Session session) throws InterruptedException {
        return this.take(session, true);
    }

    /**
     * Simulates the behavior of the invocation of the
     * blocking methods of this collection.
     *
     * @param  session  the dataspace session
     * @param  isLast true to retrieve the last element
     * @return the head of this queue, or {@code null} if none was fetched
     * @throws InterruptedException if interrupted while waiting
     */
    public Object take(Session session, boolean isLast) throws InterruptedException {
        // A zero timeout is passed to dfetch; how zero is treated is decided by the dfetch SQL
        // built from it.
        KeyValue kv = this.dfetchElement(session, null, 0, TimeUnit.MILLISECONDS, isLast);
        if (kv == null) {
            return null;
        } else {
            return kv.value;
        }
    }

    /**
     * Simulates the behavior of the invocation of the
     * blocking methods of this collection.
     *
     * @param  session  the dataspace session
     * @param e the element to add
     * @throws InterruptedException if interrupted while waiting
     */
    public void put(Session session, Object e) throws InterruptedException {
        this.offer(session, e, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * Simulates the behavior of the invocation of the
     * blocking methods of this collection.
     *
     * @param  session  the dataspace session
     * @return {@code Integer.MAX_VALUE} minus the current size
     */
    public int remainingCapacity(Session session) {
        // Size is cast to int before subtracting, e.g. size 10 gives 2147483637.
        return Integer.MAX_VALUE - (int) this.size(session);
    }

    protected Object pollForDrain(Session session, String selector) {
        return this.poll(session);
    }

    /**
     * Removes at most the given number of available elements from
     * this queue and adds them to the given collection.  A failure
     * encountered while attempting to add elements to
     * collection 2 may result in elements being in neither,
     * either or both collections when the associated exception is
     * thrown.  Further, the behavior of
     * this operation is undefined if the specified collection is
     * modified while the operation is in progress.
     *
     * @param  session  the dataspace session
     * @param c the collection to transfer elements into
     * @param maxElements the maximum number of elements to transfer
     * @return the number of elements transferred
     */
    public int drainTo(Session session, BlockingQueueCollection c, int maxElements) {
        return this.drainTo(session, c, maxElements, "");
    }

    /**
     * Each element is moved in its own transaction, so a failure rolls back only the current
     * element; earlier ones stay moved.
     */
    public int drainTo(Session session, BlockingQueueCollection c, int maxElements, String selector) {
        int n = 0;
        while (n < maxElements) {
            boolean isAutoCommit = session.isAutoCommit();
            try {
                session.setAutoCommit(false);
                session.startTransaction();
                Object item = this.pollForDrain(session, selector);
                if (item == null) {
                    break;
                } else {
                    c.add(session, item);
                    ++n;
                }
            } catch (Throwable t) {
                session.rollback(true);
                if (t instanceof RuntimeException) {
                    throw (RuntimeException) t;
                } else {
                    throw new DataspaceException(t);
                }
            } finally {
                // Commit runs in finally even after a rollback or a break on an empty queue; the
                // caller's autocommit setting is restored every pass.
                session.commit(true);
                session.setAutoCommit(isAutoCommit);
            }
        }
        return n;
    }

    public int drainTo(final Session session, String nodeName, String componentType, String componentName,
            String collectionName, final int maxElements, final String selector) {
        // The same per-element transaction is applied to both the local session and the remote
        // accessor, committing or rolling back both together.
        CollectionDelegate<Integer, Collection> delegate = new CollectionDelegate<Integer, Collection>() {
            public Integer delegate(Collection coll, DataspaceAccessor accessor) throws DataspaceComponentException {
                int n = 0;
                while (n < maxElements) {
                    boolean isAutoCommit = session.isAutoCommit();
                    boolean isAutoCommitAccessor = accessor.getAutoCommit();
                    try {
                        session.setAutoCommit(false);
                        session.startTransaction();
                        accessor.setAutoCommit(false);
                        Object item = BlockingQueueCollection.this.pollForDrain(session, selector);
                        if (item == null) {
                            break;
                        } else {
                            coll.add(item);
                            ++n;
                        }
                    } catch (Throwable t) {
                        session.rollback(true);
                        accessor.rollback();
                        if (t instanceof RuntimeException) {
                            throw (RuntimeException) t;
                        } else {
                            throw new DataspaceException(t);
                        }
                    } finally {
                        session.commit(true);
                        session.setAutoCommit(isAutoCommit);
                        accessor.commit();
                        accessor.setAutoCommit(isAutoCommitAccessor);
                    }
                }
                return n;
            }
        };
        return this.executeWithRemoteCollection(nodeName, componentType, componentName, collectionName, delegate, Collection.class);
    }

    /**
     * Removes at most the given number of available elements from
     * this queue.
     *
     * @param  session  the dataspace session
     * @param maxElements the maximum number of elements to transfer
     * @param selector the selector passed on to each removal
     * @return list of removed elements
     */
    public List<Object> drain(Session session, int maxElements, String selector) {
        Object item = null;
        List<Object> result = new ArrayList<Object>();
        // No transaction is opened here, so each poll commits according to the session's current
        // mode.
        for (int i = 0; i < maxElements && (item = this.pollForDrain(session, selector)) != null; ++i) {
            result.add(item);
        }
        return result;
    }

	@Override
	public AbstractIterator iterator(Session session) {
	    return new BlockingQueueIterator(this, session);
	}

}
