package com.alvitra.ds.parser.statement;

import com.alvitra.Trace;
import com.alvitra.ds.AbstractDataspace;
import com.alvitra.ds.CheckpointManager;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStoreManager;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.core.DataspaceStoreState;
import org.hsqldb.lib.HashMappedList;
import org.hsqldb.lib.Iterator;
import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.navigator.RowSetNavigator;
import com.alvitra.ds.navigator.RowSetNavigatorClient;
import com.alvitra.ds.persist.PersistentStore;
import com.alvitra.ds.persist.fulltext.FullTextIndex;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.result.ResultMetaData;
import com.alvitra.ds.schema.collection.Collection;
import com.alvitra.ds.schema.event.Actor;
import com.alvitra.ds.schema.procedure.RoutineSchema;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.schema.sequence.NumberSequence;
import com.alvitra.ds.schema.table.FileTable;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.trigger.EventTriggerDefSQL;
import com.alvitra.ds.trigger.Trigger;
import com.alvitra.ds.trigger.TriggerDef;
import com.alvitra.ds.utils.SqlUtils;
import com.alvitra.sef.enums.ComponentState;
import com.alvitra.sef.service.ServiceDescriptor;
import com.alvitra.sef.service.ServiceManager;
import com.alvitra.sef.service.ServiceManagerException;
import com.alvitra.service.osf.config.ActiveEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StatementCommand extends Statement {

    Object[] parameters;

    NameManager.ObjectName    logRecordName = null;

    /**
     * Does nothing while the recovery log has recorded failures. Otherwise it marks the store
     * ONLINE, validates it, runs a system checkpoint and then starts every autostart service whose
     * state is null or INITIALIZED.
     */
    private void setDataspaceOnlineAndStartServices(Session session) {
        if ( !session.dataspaceStore.dataspaceLogger
                .isRecoveryLogFailuresEmpty(session)) {
            return;
        }
        session.dataspaceStore.setStoreState(DataspaceStoreState.ONLINE);
        session.dataspaceStore.validate(true);
        if (session.dataspaceStore.checkpointManager != null) {
            session.dataspaceStore.checkpointManager.setLastCheckpointAttemptTimestamp(false);
        }
        // Checkpoint the dataspace store
        CheckpointManager.CheckpointStats.CheckpointAttempt checkpoint = new CheckpointManager.CheckpointStats.CheckpointAttempt(
                CheckpointManager.CheckpointAction.CHECKPOINT_SYSTEM, System.currentTimeMillis(),
                0L, false,
                session.dataspaceStore.checkpointManager == null ? -1L
                        : session.dataspaceStore.checkpointManager
                                .getRecoveryLogSize());

        // The before-consistency figure must be taken before the checkpoint call below, and the
        // after-figure after it.
        if (session.dataspaceStore.checkpointManager != null) {
            checkpoint.setDuplicatesBefore(
                    session.dataspaceStore.checkpointManager.checkConsistencyAndLogBefore());
        }
        // The checkpoint runs even without a checkpoint manager; only the recording of its
        // statistics depends on one.
        Result cpResult =  session.dataspaceStore.dataspaceLogger.checkpoint(false, checkpoint);
        if (session.dataspaceStore.checkpointManager != null) {
            checkpoint.setSuccess(!cpResult.isError());
            checkpoint.setEndTimestamp(System.currentTimeMillis());
            if (session.dataspaceStore.checkpointManager != null) {
                checkpoint.setDuplicatesAfter(session.dataspaceStore.checkpointManager.checkConsistencyAndLogAfter());
            }
            session.dataspaceStore.checkpointManager.addCheckpointAttempt(checkpoint);
            session.dataspaceStore.checkpointManager.updateCheckpointResult(cpResult);
        }
        ServiceManager serviceManager = DataspaceStoreManager.getRuntimeContext().getServiceManager();
        List<String> remainingServices = new ArrayList<>();
        for (String serviceFullName : serviceManager.listRegisteredServices()) {
            ServiceDescriptor service = serviceManager.getService(serviceFullName);
            if (service != null && service.isAutostart()) {
                ComponentState state = serviceManager.getServiceState(serviceFullName);
                if (state == null || state == ComponentState.INITIALIZED) {
                    remainingServices.add(serviceFullName);
                }
            }
        }
        // Retry loop: each pass tries every remaining service, and the loop ends when the list is
        // empty or a pass removes nothing. For example, with A, B and C, where A fails with 6076
        // and B and C start, the size goes from 3 to 1; if A then starts, it goes to 0. A service
        // that keeps failing with 6076 is left unstarted rather than looping forever.
        int lastSize = 0;
        while ((remainingServices.size() > 0) && (lastSize != remainingServices.size()) ) {
            lastSize = remainingServices.size();
            for (java.util.Iterator<String> iterator = remainingServices.iterator(); iterator.hasNext();) {
                String full = iterator.next();
                try {
                    serviceManager.startService(full);
                } catch (ServiceManagerException sme) {
                    if (sme.getErrorCode() == 6076) {
                        // Skipping iterator.remove keeps this service in the list for the next
                        // pass.
                        continue; // OK will try later
                    }
                    Trace.logError(this, "Failed to start service '" + full + "'.");
                    Trace.logException(this, sme, true);
                } catch (Exception e) {
                    Trace.logError(this, "Failed to start service '" + full + "'.");
                    Trace.logException(this, e, true);
                }
                // Reached after a successful start or any failure other than 6076; such failures
                // are logged once and never retried.
                iterator.remove();
            }
        }
    }

    private void setProperty(Session session, String property, int value) {
        session.dataspaceStore.dataspaceStoreProperties.setProperty(property, value);
            session.dataspaceStore.persistStoreState();
    }

    private void setProperty(Session session, String property, boolean on) {
        session.dataspaceStore.dataspaceStoreProperties.setProperty(property, on);
            session.dataspaceStore.persistStoreState();
    }

    private void setProperty(Session session, String property, String value) {
        session.dataspaceStore.dataspaceStoreProperties.setProperty(property, value);
        session.dataspaceStore.persistStoreState();
    }

    /**
     * Parameters: [0] object name, [1] table or null, [2] restart identity, [3] no cascade, [4]
     * optional force, false when absent. Name types 3 and 4 truncate one table; any other name is
     * treated as a schema and all its tables are truncated. A DataspaceException is returned as an
     * error result, never thrown.
     */
    Result getTruncateResult(Session session) {

        try {
            NameManager.ObjectName      name         = (NameManager.ObjectName) parameters[0];
            Table    table        = (Table) parameters[1];
            boolean restartIdentity = ((Boolean) parameters[2]).booleanValue();
            boolean noCascade    = ((Boolean) parameters[3]).booleanValue();
            boolean force = parameters.length > 4 ? ((Boolean)parameters[4]).booleanValue() : false;
            Table[] tables;

            if (name.type == 3
                    || name.type == 4) {
                // A null table is resolved from the name.
                if (table == null) {
                    table = session.dataspaceStore.schemaManager.getUserTable(session, name);
                }
                tables = new Table[]{ table };

                // The delete privilege is checked before the reference check and before any row is
                // removed.
                session.getGrantee().checkDelete(table);

                // no foreign keys referencing this table
                if (!noCascade) {
                    // Self-references are skipped. Any other referencing table that is not empty
                    // aborts with error 8 before any table is touched.
                    for (int i = 0; i < table.fkMainConstraints.length; i++) {
                        if (table.fkMainConstraints[i].getRef() == table) {
                            continue;
                        }

                        NameManager.ObjectName tabName =
                            table.fkMainConstraints[i].getRef().getObjectName();
                        Table otherTable =
                            session.dataspaceStore.schemaManager.getUserTable(session, tabName);

                        if (!otherTable.isEmpty(session)) {
                            throw com.alvitra.ds.error.Error.error(8, otherTable.getObjectName().name);
                        }
                    }
                }
            } else {
                OrderedHashSet schemaReferences = null;

                session.dataspaceStore.schemaManager.getSchemaHsqlName(name.name);
                HashMappedList tablelist =
                    session.dataspaceStore.schemaManager.getTables(name.name);

                tables = new Table[tablelist.size()];

                tablelist.toValuesArray(tables);

                // Authorisation is checked after the tables are listed but before anything
                // changes.
                StatementSchema.checkSchemaUpdateAuthorisation(session, name);

                if (!noCascade) {
                    schemaReferences = new OrderedHashSet();
                    session.dataspaceStore.schemaManager.getCascadingReferencesToSchema(name,schemaReferences);

                    // Only references of type 6 whose parent has type 3 are checked; a non-empty
                    // parent table aborts with error 8.
                    for (int i = 0; i < schemaReferences.size(); i++) {
                        Object   object      = schemaReferences.get(i);
                        NameManager.ObjectName objectName = (NameManager.ObjectName) object;

                        if (objectName.type == 6) {
                            if (objectName.parent.type == 3) {
                                Table table1 =
                                    session.dataspaceStore.schemaManager.getUserTable(session,
                                        objectName.parent);

                                if (!table1.isEmpty(session)) {
                                    throw com.alvitra.ds.error.Error.error(8,
                                            table1.getObjectName().name);
                                }
                            }
                        }
                    }
                }

                // For a schema, every sequence in it is reset, in addition to each table's
                // identity sequence reset in the loop below.
                if (restartIdentity) {
                    Iterator i =
                        session.dataspaceStore.schemaManager.dataspaceObjectIterator(name.name,
                            8);

                    while (i.hasNext()) {
                        NumberSequence sequence = (NumberSequence) i.next();

                        sequence.reset();
                    }
                }
            }

            for (int i = 0; i < tables.length; i++) {
                table = tables[i];

                PersistentStore store  = table.getRowStore(session);

                // A FileTable is truncated with the force flag before its row store is cleared.
                if (table instanceof FileTable) {
                    ((FileTable)table).truncate(session, force);
                }

                store.removeAll();

                if (restartIdentity && table.identitySequence != null) {
                    table.identitySequence.reset();
                }
            }

            if (table.triggerLists[Trigger.Type.TRUNCATE.ordinal()].length > 0 ||
                table.getReplicationSource() != null) {

                // A trigger failure is held here so that replication still runs and the system
                // session is closed before the error is rethrown. An exception that is not a
                // DataspaceException is wrapped.
                Exception exc = null;
                AbstractDataspace ds = (AbstractDataspace)session.dataspaceStore.schemaManager.findSchema(name.schema.name);
                // The system session comes from the dataspace named by the schema part of the name
                // and inherits the caller's replication-disabled setting.
                try(Session sys = ds.createSystemSession()) {
                    sys.disableReplication(session.isReplicationDisabled());

                    try {
                        if (table.triggerLists[Trigger.Type.TRUNCATE.ordinal()].length > 0) {
                            table.fireTriggers(sys, Trigger.Type.TRUNCATE, null, null, null);
                            sys.commit(true);
                        }
                    }
                    catch(Exception e) {
                        exc = e;
                    }
                    // Replication runs only when a source exists, replication is enabled on the
                    // session and the table is replicated. The confirm callback is in finally, so
                    // it runs even if truncate or commit throws.
                    if (table.getReplicationSource() != null &&
                        !sys.isReplicationDisabled() && table.isReplicated()) {
                        try {
                            sys.setAutoCommit(false);
                            sys.setParentSessionId(session.getId());
                            table.getReplicationSource().onTruncate(sys, table);
                            table.getReplicationSource().onBeforeCommit(sys);
                            sys.commit(true);
                            table.getReplicationSource().onAfterCommit(sys);
                        } finally {
                            table.getReplicationSource().onAfterCommitConfirm(sys);
                        }
                    }
                }
                if (exc != null) {
                    throw exc instanceof DataspaceException ? (DataspaceException)exc : new DataspaceException(exc);
                }
            }

            // Full-text cleanup failures are only logged; the truncate still reports success.
            if (table.getFullTextIndexes() != null) {
                try {
                    for (FullTextIndex fti : table.getFullTextIndexes()) {
                        fti.deleteAllTable(table);
                    }
                } catch (Exception e) {
                    Trace.logException(this, e, true);
                }
            }

            // Set only on success; error paths leave it unchanged.
            logRecordName = name;
            return Result.updateNoResult;
        } catch (DataspaceException e) {
            return Result.newErrorResult(e, sql);
        }
    }

    @Override
    public ResultMetaData getResultMetaData() {

        // 1004 yields a COMMANDS column only when statementReturnType is 2, and otherwise falls
        // back to the superclass; 1191 always yields OPERATION.
        switch (type) {

            case 1004:
                if (statementReturnType == 2) {
                    return ResultMetaData.newSingleColumnMetaData("COMMANDS");
                }
                break;
            case 1191:
                return ResultMetaData.newSingleColumnMetaData("OPERATION");
            default:
                break;
        }
        return super.getResultMetaData();

    }

    /** Iterates through active events in 'collection' and in the event triggers of its base table
     * and adds them to the 'navigator' as response
     * @param all - whether each row also carries the owning object's type and name*/
    private void processCollectionEvents(RowSetNavigatorClient navigator, Collection collection, boolean all) {
        for (ActiveEvent event : collection.getEvents()) {
            addActiveEvent(collection.getObjectName(), event, navigator, all);
        }
        // The base table's trigger list may be null, and only EventTriggerDefSQL entries
        // contribute events.
        if (collection.getBaseTable().triggerList != null)
            for (TriggerDef triggerDef : collection.getBaseTable().triggerList) {
                processEventTriggerEvents(navigator, triggerDef, all);
            }
    }

    /** Iterates through active events in 'actor' and adds them to the 'navigator' as response
     * @param all - whether each row also carries the owning object's type and name*/
    private void processActorEvents(RowSetNavigatorClient navigator, Actor actor, boolean all) {
        for (ActiveEvent event : actor.getEvents()) {
            addActiveEvent(actor.getObjectName(), event, navigator, all);
        }
    }

    /** Iterates through active events in 'triggerDef' and adds them to the 'navigator' as response
     * @param all - whether each row also carries the owning object's type and name*/
    private void processEventTriggerEvents(RowSetNavigatorClient navigator,TriggerDef triggerDef, boolean all) {
        if (triggerDef instanceof EventTriggerDefSQL) {
            for (ActiveEvent event : ((EventTriggerDefSQL)triggerDef).getEvents()) {
                addActiveEvent(triggerDef.getObjectName(), event, navigator, all);
            }
        }
    }

    /** Iterates through active events in the routines of 'rplScript' and adds them to the 'navigator' as response
     * @param all - whether each row also carries the owning object's type and name*/
    private void processFunctionEvents(RowSetNavigatorClient navigator, RoutineSchema rplScript, boolean all) {
        if (rplScript.routines != null) {
            for (RplScript rpl : rplScript.routines) {
                for (ActiveEvent event : rpl.getEvents()) {
                    addActiveEvent(rpl.getObjectName(), event, navigator, all);
                }
            }
        }
    }

    @Override
    public boolean isAutoCommitStatement() {
         // Type 3312 never auto-commits; every other type follows isTransactionStatement.
         return type == 3312
             ? false : isTransactionStatement;
    }

    @Override
    public String describe(Session session){
        return sql;
    }

    @Override
    public Map<String,Object> describeJson(Session session){
        Map<String,Object> result = new LinkedHashMap<String,Object>();
        result.put("sql", sql);
        return result;
    }

    /**
     * Adds eight columns when all is set (object type and name first), otherwise six. A null
     * selector or trigger is shown as "-".
     */
    private void addActiveEvent(NameManager.ObjectName objectName, ActiveEvent activeEvent, RowSetNavigator navigator, boolean all) {
        if (all) {
            navigator.add(new Object[]{SqlUtils.getSchemaObjectType(objectName.type),
                    objectName.name,
                    activeEvent.getEventId(),
                    activeEvent.getType().name(),
                    activeEvent.getEventScope(),
                    activeEvent.getSelector() != null ? activeEvent.getSelector() : "-",
                    activeEvent.getTrigger() != null ? activeEvent.getTrigger() : "-",
                    activeEvent.getEventModel()});
        } else {
            navigator.add(new Object[]{activeEvent.getEventId(),
                    activeEvent.getType().name(),
                    activeEvent.getEventScope(),
                    activeEvent.getSelector() != null ? activeEvent.getSelector() : "-",
                    activeEvent.getTrigger() != null ? activeEvent.getTrigger() : "-",
                    activeEvent.getEventModel()});
        }
    }
}
