/*
 * Stores one QueueState name per process queue in a PROCESS_QUEUE_STATE system table in the qspace
 * schema, keyed by queue name. initialize creates the two-column table when it is missing. The
 * synchronized methods compile their SQL on first use, cache it in protected fields and reuse it
 * until reset clears them. A write is an update followed by an insert when no row matched. A read
 * turns the stored text back into a QueueState, and removal only logs failures.
 */
package com.alvitra.ds.schema.collection.qspace.pqueue;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.collection.qspace.QSpaceSysTablesManager;
import com.alvitra.ds.schema.collection.qspace.QueueState;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.schema.table.TableUtil;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.Type;

/**
 * <p>
 * Table manager for the process queue state metadata.
 * </p>
 * <p>
 * Table name - PROCESS_QUEUE_STATE.
 * </p>
 * <p>
 * Table columns:
 * <ul>
 * <li>{@code QUEUE_NAME} - Process Queue name. Primary Key column.</li>
 * <li>{@code STATE} - Initial state for process queue.</li>
 * </ul>
 * </p>

 */
public class ProcessQueueStateTableManager extends AbstractProcessQueueTableManager
{
    /**
     * Passed to the superclass as the table name that getTableName and getFullTableName are built
     * from.
     */
    public static String TABLE_NAME = "PROCESS_QUEUE_STATE";

    public ProcessQueueStateTableManager(QSpaceSysTablesManager manager)
    {
        super(manager, TABLE_NAME);
    }

    /**
     * Initializes the process queue state table.
     * @param session session
     */
    public void initialize(Session session)
    {
        // The existing table is looked up first, so repeated initialize calls leave an existing
        // table and its stored states untouched.
        Table processQueueStateTable = (Table) manager.getStore().schemaManager.findSchemaObject(
                getTableName(), manager.getQspace().getObjectName().name, 3);
        if (processQueueStateTable == null)
        {
            NameManager.ObjectName processQueueStateTableName =
                    manager.getStore().nameManager.newObjectName(getTableName(), false, 3);
            processQueueStateTableName.schema = manager.getQspace().getObjectName();
            processQueueStateTable = TableUtil.newTable(manager.getStore(), 6, processQueueStateTableName);
            TableUtil.addColumn(processQueueStateTable, "QUEUE_NAME", Type.STRING);
            TableUtil.addColumn(processQueueStateTable, "STATE", Type.STRING);
            NameManager.ObjectName indexName = NameManager.newInfoSchemaObjectName(
                    processQueueStateTableName.name, processQueueStateTableName.isNameQuoted, 21);
            // The key covers only column 0, QUEUE_NAME, so each queue has at most one stored
            // state.
            processQueueStateTable.createPrimaryKeyConstraint(indexName, new int[]{0}, true);
            processQueueStateTable.setColumnStructures();
            processQueueStateTable.compile(session, null);
            manager.getStore().schemaManager.addSchemaObject(processQueueStateTable);
        }
    }

    /**
     * Cached compiled statements stay null until first use and are cleared by reset.
     */
    protected Statement getQueueStateStat;

    protected Statement insertQueueStateStat;

    protected Statement updateQueueStateStat;

    protected Statement removeQueueStateStat;

    /**
     * Updates initial states configuration for the process queue.
     * @param session session
     * @param queueName queue name
     * @param state queue state
     */
    public synchronized void updateQueueStateConfiguration(Session session, String queueName, QueueState state)
    {
        if (updateQueueStateStat == null)
        {
            updateQueueStateStat = session.compileStatement(
                    "update " + getFullTableName() + " set STATE = ? where QUEUE_NAME=?");
        }

        // The state is stored as its toString text, which getQueueState later parses back with
        // valueOf.
        Result result = session.executeCompiledStatement(updateQueueStateStat, new Object[]{state.toString(), queueName});
        if (result.isError())
        {
            throw new DataspaceException("Failed to update process queue state '" + queueName + "'. Cause: " +
                    result.getException().toString());
        }
        // An update count of zero means no row exists yet, so the row is inserted; for example, a
        // queue's first save inserts and later saves update it.
        if (result.getUpdateCount() == 0)
        {
            if (insertQueueStateStat == null)
            {
                // The insert names no columns, so it relies on the table order created in
                // initialize: QUEUE_NAME first, then STATE.
                insertQueueStateStat = session.compileStatement(
                        "insert into " + getFullTableName() + " values(?,?)");
            }

            result = session.executeCompiledStatement(insertQueueStateStat, new Object[]{queueName, state.toString()});
            if (result.isError())
            {
                throw new DataspaceException("Failed to insert process queue state '" + queueName + "'. Cause: " +
                        result.getException().toString());
            }
        }
    }

    /**
     * Removes the information about queue state.
     * @param session session
     * @param queueName queue name
     */
    public synchronized void removeQueueState(Session session, String queueName)
    {
        if (removeQueueStateStat == null)
        {
            removeQueueStateStat = session.compileStatement(
                    "delete from " + getFullTableName() + " where QUEUE_NAME=?");
        }
        Result result = session.executeCompiledStatement(removeQueueStateStat, new Object[]{queueName});
        // Unlike the other methods, a failed delete is only logged and does not throw.
        if (result.isError())
        {
            Trace.logError(DataspaceStore.class, "Unable to remove queue state for queue '" + queueName + "'.");
        }
    }

    /**
     * Retrieves information about queue state from catalog.
     * @param session session
     * @param queueName queue name
     */
    public synchronized QueueState getQueueState(Session session, String queueName)
    {
        if (getQueueStateStat == null)
        {
            getQueueStateStat = session.compileStatement("select STATE from " + getFullTableName() +
                    " where QUEUE_NAME=?");
        }

        Result result = session.executeCompiledStatement(getQueueStateStat, new Object[]{queueName});
        if (result.isError())
        {
            throw new DataspaceException("Failed to get process queue state '" + queueName +
                    "' on startup. Cause: " + result.getException().toString());
        }

        QueueState queueState = null;
        // A queue with no row returns null.
        if (result.navigator.hasNext())
        {
            try
            {
                result.navigator.next();
                String stringState = (String) result.navigator.getCurrent(0);
                // The stored text is upper-cased before valueOf, so a value stored in lower case
                // still matches its constant.
                queueState = QueueState.valueOf(stringState.toUpperCase());
            }
            catch (Exception exception)
            {
                // A missing or unparsable value is logged and null is returned, the same result as
                // when no row exists.
                Trace.logError(this,
                        "Failed to convert initial queue state to QueueState. Cause: " + exception.getMessage());
            }
        }
        return queueState;
    }

    /**
     * After reset, each statement is compiled afresh on its next use.
     */
    public void reset()
    {
        getQueueStateStat = null;
        insertQueueStateStat = null;
        updateQueueStateStat = null;
        removeQueueStateStat = null;
    }
}
