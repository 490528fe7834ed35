/*
 * Keeps recipient definitions for process queues in a PROCESS_QUEUE_RECIPIENTS system table in the
 * qspace schema, keyed by queue name plus recipient name. initialize creates the table when it is
 * missing, and the three synchronized methods insert, delete and select against it. Each of those
 * methods compiles its SQL on first use, caches it in a field and reuses it. reset drops the
 * cached statements so the next call compiles them again. Rows are returned as RecipientInfo
 * objects, which is also the element type the process queue proxy returns from getRecipients.
 */
package com.alvitra.ds.schema.collection.qspace.pqueue;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.navigator.RowSetNavigator;
import com.alvitra.ds.parser.statement.Statement;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.collection.qspace.QSpaceSysTablesManager;
import com.alvitra.ds.schema.collection.qspace.pqueue.consumer.CertifiedRecipient;
import com.alvitra.ds.schema.collection.qspace.pqueue.consumer.Recipient;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.schema.table.TableUtil;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.types.Type;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Table manager for the process queue recipients metadata.
 * </p>
 * <p>
 * Table name - PROCESS_QUEUE_RECIPIENTS.
 * </p>
 * <p>
 * Table columns:
 * <ul>
 * <li>{@code QUEUE_NAME} - Process Queue name. Primary Key column.</li>
 * <li>{@code RECIPIENT_NAME} - Recipient name to identify recipient within queue. Primary Key column.</li>
 * <li>{@code CRTOKEN} - token of a certified recipient.</li>
 * <li>{@code SUBSCRIPTION_RULE} - subscription rule of recipient.</li>
 * <li>{@code EVENT_ID} - recipient event id.</li>
 * <li>{@code ENABLED} - true if recipient is enabled, otherwise false.</li>
 * <li>{@code CERTIFIED} - true if recipient is certified, otherwise false.</li>
 * </ul>
 * </p>
 *
 */
public class ProcessQueueRecipientsTableManager extends AbstractProcessQueueTableManager
{

    /**
     * Read-only view of one recipient row; the fields are set only in the constructor and no
     * setters exist.
     */
    public static class RecipientInfo
    {
        private String recipientName;
        private String token;
        private String subscriptionRule;
        private String eventId;
        private boolean enabled;

        private boolean certified;

        public RecipientInfo(String recipientName, String token, String subscriptionRule, String eventId,
                             boolean enabled, boolean certified)
        {
            this.recipientName = recipientName;
            this.token = token;
            this.subscriptionRule = subscriptionRule;
            this.eventId = eventId;
            this.enabled = enabled;
            this.certified = certified;
        }

        public String getRecipientName()
        {
            return recipientName;
        }

        public String getToken()
        {
            return token;
        }

        public String getSubscriptionRule()
        {
            return subscriptionRule;
        }

        public String getEventId()
        {
            return eventId;
        }

        public boolean isEnabled()
        {
            return enabled;
        }

        public boolean isCertified()
        {
            return certified;
        }
    }

    /**
     * Passed to the superclass as the table name, so getTableName and getFullTableName resolve
     * from it.
     */
    public static String TABLE_NAME = "PROCESS_QUEUE_RECIPIENTS";

    public ProcessQueueRecipientsTableManager(QSpaceSysTablesManager manager)
    {
        super(manager, TABLE_NAME);
    }

    /**
     * Cached compiled statements stay null until first use and are cleared again by reset.
     */
    private Statement createRecipientStat;

    private Statement removeRecipientStat;

    private Statement getRecipientsStat;

    /**
     * Initializes the process queue recipient table.
     * @param session session
     */
    public void initialize(Session session)
    {
        // The existing table is looked up first, so repeated initialize calls leave an existing
        // table and its rows untouched.
        Table recipientsTable = (Table) manager.getStore().schemaManager.findSchemaObject(
                getTableName(), manager.getQspace().getObjectName().name, 3);
        if (recipientsTable == null)
        {
            NameManager.ObjectName recipientsTableName =
                    manager.getStore().nameManager.newObjectName(getTableName(), false, 3);
            // Placing the table in the qspace schema matches the schema the lookup above searches,
            // so a later initialize finds this table.
            recipientsTableName.schema = manager.getQspace().getObjectName();
            recipientsTable = TableUtil.newTable(manager.getStore(), 6, recipientsTableName);
            // The column positions matter: the primary key below refers to columns 0 and 1, which
            // are QUEUE_NAME and RECIPIENT_NAME.
            TableUtil.addColumn(recipientsTable, "QUEUE_NAME", Type.STRING);
            TableUtil.addColumn(recipientsTable, "RECIPIENT_NAME", Type.STRING);
            TableUtil.addColumn(recipientsTable, "CRTOKEN", Type.STRING);
            TableUtil.addColumn(recipientsTable, "SUBSCRIPTION_RULE", Type.STRING);
            TableUtil.addColumn(recipientsTable, "EVENT_ID", Type.STRING);
            TableUtil.addColumn(recipientsTable, "ENABLED", Type.SQL_BOOLEAN);
            TableUtil.addColumn(recipientsTable, "CERTIFIED", Type.SQL_BOOLEAN);
            NameManager.ObjectName indexName = NameManager.newInfoSchemaObjectName(
                    recipientsTableName.name, recipientsTableName.isNameQuoted, 21);
            // With the key on QUEUE_NAME and RECIPIENT_NAME, a recipient name is unique within one
            // queue but may repeat across queues.
            recipientsTable.createPrimaryKeyConstraint(indexName, new int[]{0, 1}, true);
            recipientsTable.setColumnStructures();
            recipientsTable.compile(session, null);
            // Registration comes last, after the table is compiled, so the lookup at the top of
            // the next initialize call finds it.
            manager.getStore().schemaManager.addSchemaObject(recipientsTable);
        }
    }

    /**
     * Creates recipient in process queue.
     * @param session session
     * @param queueName queue name
     * @param recipient recipient object
     */
    public synchronized void createRecipient(Session session, String queueName, Recipient recipient)
    {
        // The statement is compiled once under the method lock and reused by later calls until
        // reset clears it.
        if (createRecipientStat == null)
        {
            String SQL =
                    "insert into " + getFullTableName()
                            + "(  QUEUE_NAME,   RECIPIENT_NAME,   CRTOKEN,   SUBSCRIPTION_RULE,   EVENT_ID,   ENABLED,   CERTIFIED)" +
                            "values (?,?,?,?,?,?,?)";

            createRecipientStat = session.compileStatement(SQL);
        }

        // Plain recipients store a null token and CERTIFIED false; only a CertifiedRecipient
        // supplies a token and sets the flag.
        String token = null;
        boolean certified = false;
        if (recipient instanceof CertifiedRecipient)
        {
            certified = true;
            token = ((CertifiedRecipient) recipient).getToken();
        }

        // The parameters follow the column list in the SQL, so token is third and certified last,
        // even though the Recipient getters are read in a different order.
        Result result = session.executeCompiledStatement(createRecipientStat, new Object[]{
                queueName,
                recipient.getName(),
                token,
                recipient.getSubscriptionRule(),
                recipient.getEventId(),
                recipient.isEnabled(),
                certified});
        // Any error result, including an insert that clashes with the queue and recipient key, is
        // logged and then rethrown as a DataspaceException.
        if (result.isError())
        {
            Trace.logError(this,
                    "Unable to register recipient '" + recipient.getName() + "' for queue '" + queueName + "'.");
            throw new DataspaceException("Failed to create recipient '" + recipient.getName() + "' for queue '" +
                    queueName + "'.");
        }
    }

    /**
     * Drops recipient from process queue.
     * @param session session
     * @param queueName queue name
     * @param recipientName recipient name
     */
    public synchronized void removeRecipient(Session session, String queueName, String recipientName)
    {
        if (removeRecipientStat == null)
        {
            removeRecipientStat = session.compileStatement(
                    "delete from " + getFullTableName() + " where QUEUE_NAME = ? AND RECIPIENT_NAME = ?");
        }

        Result result = session.executeCompiledStatement(removeRecipientStat, new Object[]{queueName, recipientName});
        // Only isError is checked, so deleting a recipient that has no row completes without any
        // error.
        if (result.isError())
        {
            Trace.logError(this,
                    "Unable to drop recipient '" + recipientName + "'.");
            throw new DataspaceException("Unable to drop recipient '" + recipientName + "' for queue '" +
                    queueName + "'.");
        }
    }

    /**
     * Retrieves the list of recipients for the process queue.
     * @param session session
     * @param queueName queue name
     */
    public synchronized List<RecipientInfo> getRecipients(Session session, String queueName)
    {
        if (getRecipientsStat == null)
        {
            // The select list order differs from the table order; the index reads below depend on
            // this exact list.
            getRecipientsStat = session.compileStatement(
                    "select RECIPIENT_NAME,EVENT_ID,CRTOKEN,CERTIFIED,ENABLED,SUBSCRIPTION_RULE from " +
                    getFullTableName() + " where QUEUE_NAME = ?");
        }

        Result result = session.executeCompiledStatement(getRecipientsStat, new Object[]{queueName});
        if (result.isError())
        {
            Trace.logError(this,
                    "Unable to get recipients for queue '" + queueName + "'.");
            throw new DataspaceException("Unable to get recipients for queue '" + queueName + "'.");
        }

        List<RecipientInfo> recipients = new ArrayList<>();
        RowSetNavigator navigator = result.navigator;
        // Positions 0 to 5 follow the select list; a queue with no recipients yields an empty
        // list, not null.
        while (navigator.next())
        {
            String recipientName = (String) navigator.getCurrent(0);
            String eventId = (String) navigator.getCurrent(1);
            String crToken = (String) navigator.getCurrent(2);
            Boolean certified = (Boolean) navigator.getCurrent(3);
            Boolean enabled = (Boolean) navigator.getCurrent(4);
            String subscriptionRule = (String) navigator.getCurrent(5);
            // The constructor takes token before subscription rule and enabled before certified,
            // which differs from the select order above.
            recipients.add(
                    new RecipientInfo(recipientName, crToken, subscriptionRule, eventId, enabled, certified));
        }
        return recipients;
    }

    /**
     * After reset, each statement is compiled afresh on its next use, against the table name
     * getFullTableName returns at that time.
     */
    public void reset()
    {
        createRecipientStat = null;
        removeRecipientStat = null;
        getRecipientsStat = null;
    }
}
