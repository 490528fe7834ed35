/*
 * Runs a compiled replication routine once for each row change in a replication transaction, and
 * rebuilds the CREATE REPLICATION TRIGGER text that defines it. The transaction-level execute
 * passes each data item to the per-row execute. That method puts the trigger, its definition and
 * its schema into the session. It maps the operation to old and new row arrays and fills
 * positional trigger arguments for the declared range variables. It then runs the statement and
 * reports any failure to the replication entity and the state holder instead of rethrowing. The
 * finally block clears rplObject and triggerDefinition and restores the caller's current
 * dataspace.
 */
package com.alvitra.ds.trigger;

import com.alvitra.Trace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.parser.statement.StatementRplExec;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.replication.AbstractReplicationEntity;
import com.alvitra.ds.replication.ReplicationData;
import com.alvitra.ds.replication.ReplicationDataTransaction;
import com.alvitra.ds.replication.ReplicationSource;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.session.Session;
import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.EventFlowEntity;
import com.alvitra.sef.utils.Utils;

/**
 * Range variables and trigger arguments share positional slots: 0 is the old row, 1 the new row, 2
 * the replica data, OPERATION the operation descriptor and EXCEPTION the failure details.
 */
public class ReplicationEventTrigger extends AbstractReplicationEventTrigger {

    // Range variable indexes.
    public static final int OPERATION = 3;
    public static final int EXCEPTION = 4;

    // Replication data descriptor.
    public static final String OP_FIELD_NAME = "operation";
    public static final String OP_TYPE_FIELD_NAME = "type";
    /**
     * These codes reach the routine through the OPERATION argument, so their values are part of
     * what trigger scripts compare against.
     */
    public static final int OP_TYPE_UNKNOWN = 0;
    public static final int OP_TYPE_INSERT = 1;
    public static final int OP_TYPE_DELETE = 2;
    public static final int OP_TYPE_UPDATE = 3;
    public static final int OP_TYPE_TRUNCATE = 4;

    // Replication trigger type.
    public enum Type {SUCCESS, FAIL, ROLLBACK}

    // Trigger type.
    protected Type type;

    // The replication source or replica to register the trigger.
    protected AbstractReplicationEntity replicationEntity;

    /**
     * The dataspace is taken from the replication entity only when one is given; with a null
     * entity the inherited field keeps whatever value the superclass set.
     */
    public ReplicationEventTrigger(NameManager.ObjectName objectName, Type type, AbstractReplicationEntity replicationEntity,
                                   RplScript routine, RangeVariable[] rangeVars, StatementRplExec stat,
                                   EventScope eventScope) {
        super(objectName, routine, rangeVars, stat, eventScope);
        this.type = type;
        this.replicationEntity = replicationEntity;
        if (this.replicationEntity != null) {
            dataspace = this.replicationEntity.getDataspace();
        }
    }


    /**
     * Executes the trigger for every data operation of the transaction.
     *
     * @param session     Executor session.
     * @param transaction The processing replication transaction in the replication source or target.
     * @param failureCause The exception raised during replication flow.
     */
    public void execute(Session session, ReplicationDataTransaction transaction, Throwable failureCause) {
        // Items run in the transaction's order with the same failure cause; errors inside each
        // per-row try block are caught and recorded, so a failing row does not stop the rows after
        // it.
        transaction.getData().forEach(data -> execute(session, data, failureCause));
    }

    /**
     * A single data operation trigger executor.
     * Exception raised in the trigger is reported to the replication entity and not rethrown.
     *
     * @param session Executor session.
     * @param replicationData The processing replication data in the replication source or target.
     * @param failureCause The exception raised during replication flow.
     */
    public void execute(Session session, ReplicationData replicationData, Throwable failureCause) {
        // A disabled trigger returns silently, while a trigger in suspect state is skipped with an
        // error log entry.
        if (!isEnabled()) {
            return;
        }
        if (stateHolder.isSuspectState()) {
            Trace.logError(this, "Unable to execute system trigger " + name.name + ". Skipped.");
            return;
        }

        // Saved so the finally block can put back the caller's dataspace after the routine has run
        // under the trigger's own schema.
        NameManager.ObjectName currentDataspace = session.currentDataspace;
        try {
            session.sessionContext.rplObject = this;
            session.sessionContext.triggerDefinition = triggerDefinition;
            session.currentDataspace = name.schema;
            int varCount = routine.getVariableCount();
            // A new variable array sized by the routine is allocated for every row, so no values
            // carry over between rows.
            session.sessionContext.routineVariables = new Object[varCount];
            // Five slots match range variable indexes 0 to 4; a slot whose range variable is not
            // declared stays null.
            session.sessionContext.triggerArguments = new Object[][]{null, null, null, null, null};

            Object[] oldRowData = null;
            Object[] newRowData = null;
            int opType = OP_TYPE_UNKNOWN;
            // INSERT fills only the new row, DELETE only the old row, UPDATE both, and TRUNCATE
            // neither; any other operation leaves the code at OP_TYPE_UNKNOWN.
            switch (replicationData.getOperationType()) {
                case INSERT:
                    newRowData = replicationData.getRow();
                    opType = OP_TYPE_INSERT;
                    break;
                case DELETE:
                    oldRowData = replicationData.getRow();
                    opType = OP_TYPE_DELETE;
                    break;
                case UPDATE:
                    // The Object[] {oldData, newData} as a row pair.
                    Object[] updateRowData = replicationData.getRow();
                    // The UPDATE row is a two-element pair whose elements must be Object arrays;
                    // any other shape throws inside the try and is reported as a trigger failure.
                    oldRowData = (Object[]) updateRowData[0];
                    newRowData = (Object[]) updateRowData[1];
                    opType = OP_TYPE_UPDATE;
                    break;
                case TRUNCATE:
                    opType = OP_TYPE_TRUNCATE;
                    break;
                default:
                    break;
            }

            newRowData = fillDataColumns(newRowData, replicationData);
            oldRowData = fillDataColumns(oldRowData, replicationData);
            // Adding the row data (as instances of Object [] {...}, Old and New) with columns ([] array) to the range variables arguments.
            // oldRow and newRow ranges
            if (rangeVars[0] != null) {
                session.sessionContext.triggerArguments[0] = oldRowData;
            }
            if (rangeVars[1] != null) {
                session.sessionContext.triggerArguments[1] = newRowData;
            }

            // operation range
            if (rangeVars[OPERATION] != null) {
                // The actual code comes first, followed by every known code so the routine can
                // compare against them; for an UPDATE the argument is {3, 1, 2, 3, 4}.
                session.sessionContext.triggerArguments[OPERATION] = new Object[]{opType, OP_TYPE_INSERT,
                        OP_TYPE_DELETE, OP_TYPE_UPDATE, OP_TYPE_TRUNCATE};
            }
            // exception range
            if (rangeVars[EXCEPTION] != null && failureCause != null) {
                int errorCode = 0;
                String severity = "";
                // Other throwables keep error code 0 and an empty severity; only
                // IAbstractExceptionEvent supplies both values.
                if (failureCause instanceof IAbstractExceptionEvent) {
                    IAbstractExceptionEvent appGenEx = (IAbstractExceptionEvent) failureCause;
                    errorCode = appGenEx.getErrorCode();
                    severity = appGenEx.getSeverity().name();
                }
                session.sessionContext.triggerArguments[EXCEPTION] = new Object[]{failureCause.getMessage(), errorCode, severity};
            }
            // Setting the trigger data value to the only input argument. If the argument value exists.
            if (stat.getArguments().length > 0 && stat.getArguments()[0] != null) {
                stat.getArguments()[0].valueData = replicationData;
            }

            // No parameters are passed here because the routine reads its inputs from the session
            // context filled above.
            Result result = session.executeCompiledStatement(stat, new Object[0]);
            session.sessionContext.closeRoutineVariables();
            if (result.isError()) {
                // The wrapped cause is the result's own exception when present, otherwise a
                // DataspaceException built from the result; the last error is then set to the
                // formatted exception or a generic message.
                replicationEntity.raiseReplicationException(new DataspaceException(
                        "Replication event trigger '" + name.name + "' execution failed.",
                        result.getException() != null ? result.getException() : new DataspaceException(result)), true);
                Trace.logError(this, "Replication event trigger '" + name.name + "' execution failure.");
                if (result.getException() != null) {
                    stateHolder.setLastError(Utils.formatExceptionWithUnrepeatedCauses(result.getException()));
                    Trace.logException(this, result.getException(), true);
                } else {
                    stateHolder.setLastError("Trigger execution error.");
                }
            } else {
                // A successful run clears the last error, so the state holder shows only the
                // outcome of the latest row.
                stateHolder.setLastError("");
            }

        } catch (Throwable ex) {
            replicationEntity.raiseReplicationException(new DataspaceException(
                    "Replication event trigger '" + name.name + "' execution failed.", ex), true);
            Trace.logError(this, "Replication event trigger " + name.name + " execution failure.");
            Trace.logException(this, ex, true);
            stateHolder.setLastError(Utils.formatExceptionWithUnrepeatedCauses(ex));
        } finally {
            // Only these session fields are reset; routineVariables and triggerArguments keep the
            // last row's values until the next execution.
            session.sessionContext.rplObject = null;
            session.sessionContext.triggerDefinition = null;
            session.currentDataspace = currentDataspace;
        }

    }

    @Override
    public String getSQL() {
        // Tokens are joined by single spaces, so a source trigger gives text such as "CREATE
        // REPLICATION TRIGGER s.t ON SOURCE src AFTER SUCCESS EVENT SCOPE <scope> ... AS <body>
        // ENABLE".
        StringBuilder sb = new StringBuilder(256);
        sb.append("CREATE").append(' ');
        sb.append("REPLICATION").append(' ');
        sb.append("TRIGGER").append(' ');
        sb.append(name.getSchemaQualifiedStatementName()).append(' ');
        sb.append("ON").append(' ');
        // Any entity that is not a ReplicationSource is written as REPLICA.
        if (replicationEntity instanceof ReplicationSource) {
            sb.append("SOURCE").append(' ');
        } else {
            sb.append("REPLICA").append(' ');
        }
        sb.append(replicationEntity.getName());
        sb.append(' ');

        // ROLLBACK is written as "ON ROLLBACK", while SUCCESS and FAIL use the AFTER form.
        if (type == Type.ROLLBACK) {
            sb.append("ON").append(' ');
            sb.append(type.name());
            sb.append(' ');
        } else {
            sb.append("AFTER").append(' ');
            sb.append(type.name());
            sb.append(' ');
        }
        sb.append("EVENT").append(' ');

        sb.append("SCOPE").append(' ');
        sb.append(triggerDefinition.getEventScope().name()).append(' ');

        if (rangeVars != null && rangeVars[0] != null) {
            sb.append("OLD").append(' ').append("DATA");
            sb.append(' ').append("AS").append(' ');
            sb.append(rangeVars[0].getTableAlias().getNameString());
            sb.append(' ');
        }
        if (rangeVars != null && rangeVars[1] != null) {
            sb.append("NEW").append(' ').append("DATA");
            sb.append(' ').append("AS").append(' ');
            sb.append(rangeVars[1].getTableAlias().getNameString());
            sb.append(' ');
        }
        // replica data range
        if (rangeVars != null && rangeVars[2] != null) {
            sb.append("REPLICA").append(' ').append("DATA");
            sb.append(' ').append("AS").append(' ');
            // Unlike the other ranges, replica data is named by the first key of its variables
            // rather than by a table alias.
            sb.append(rangeVars[2].getVariables().getKey(0));
            sb.append(' ');
        }
        if (rangeVars != null && rangeVars[EXCEPTION] != null) {
            sb.append("EXCEPTION").append(' ').append("AS").append(' ');
            sb.append(rangeVars[EXCEPTION].getTableAlias().getNameString());
            sb.append(' ');
        }

        // When there is no compiled routine statement, the stored rpl text is written as the body.
        if (routine != null && routine.statement != null) {
            sb.append(' ').append("AS").append(' ');
            sb.append(routine.statement.getSQL());
        } else {
            sb.append(' ').append("AS").append(' ');
            sb.append(rpl);
        }

        if (isAutoEnable()) {
            sb.append(" ").append("ENABLE");
        }

        return sb.toString();
    }

    @Override
    public int getActionTimingIndex() {
        // The same timing index and string are returned for all three trigger types.
        return 7;
    }

    @Override
    public String getActionTimingString() {
        return "ON";
    }

    public AbstractReplicationEntity getReplicationEntity() {
        return replicationEntity;
    }

    public Type getReplicationTriggerType() {
        return type;
    }

    @Override
    public String getOperationTypeString() {
        // The operation string is the trigger type name, such as "ROLLBACK", not one of the row
        // operation codes.
        return type.name();
    }

    @Override
    public EventFlowEntity getEntity() {
        return EventFlowEntity.DATASPACE_REPLICATION_TRIGGER;
    }

}
