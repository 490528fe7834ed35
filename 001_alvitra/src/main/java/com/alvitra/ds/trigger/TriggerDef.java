package com.alvitra.ds.trigger;

import com.alvitra.Trace;
import com.alvitra.ds.AbstractDataspace;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.rights.Grantee;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.procedure.RplScript;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;
import org.hsqldb.lib.OrderedHashSet;

/**
 * A trigger of a collection: what it fires on (the timing, the operation and whether it fires
 * for each row), the table it watches and the range variables through which its body sees the
 * old and new rows. Window triggers of collections use this class directly; triggers with an
 * RPL body extend TriggerDefSQL.
 */
public class TriggerDef implements SchemaObject {

    // timings of a trigger
    public static final int BEFORE       = 5;
    public static final int AFTER        = 6;
    public static final int INSTEAD      = 7;
    public static final int ON           = 8;
    public static final int AFTER_COMMIT = 9;

    // places of the range variables: old and new row, old and new collection, the event
    public static final int OLD_ROW         = 0;
    public static final int NEW_ROW         = 1;
    public static final int OLD_TABLE       = 2;
    public static final int NEW_TABLE       = 3;
    public static final int ACTIONABLE_EVENT = 4;

    public static final TriggerDef[] emptyArray = new TriggerDef[]{};

    public NameManager.ObjectName name;
    public int                    actionTiming;
    public int                    operationType;
    public boolean                forEachRow;
    public Table                  table;
    public Table[]                transitions;
    public RangeVariable[]        rangeVars;
    public Expression             condition;
    public String                 conditionSQL;
    public int[]                  updateColumns;
    public RplScript              routine;

    /** The kind of change the trigger is listed under in its table. */
    public Trigger.Type triggerType;

    /** The place of the trigger among the triggers of its kind; 0 when none is given. */
    public int triggerOrder;

    protected boolean enabled = true;
    protected boolean shouldBeEnabled;
    protected boolean isAutoEnable;
    protected boolean hasTransitionTables;
    protected boolean hasTransitionRanges;
    protected boolean hasActionableEventRange;
    protected long    changeTimestamp;

    protected TriggerDef() {}

    /**
     * Creates a trigger of the given timing and operation on the table. The transitions and
     * range variables hold, by place, the old and new rows, the old and new collections and
     * the actionable event; a null condition means the trigger always fires.
     */
    public TriggerDef(NameManager.ObjectName name, int when, int operation,
                      boolean forEachRow, Table table, Table[] transitions,
                      RangeVariable[] rangeVars, Expression condition,
                      String conditionSQL, int[] updateColumns) {

        this.name          = name;
        this.actionTiming  = when;
        this.operationType = operation;
        this.forEachRow    = forEachRow;
        this.table         = table;
        this.transitions   = transitions;
        this.rangeVars     = rangeVars;
        this.condition     = condition == null ? Expression.EXPR_TRUE
                                               : condition;
        this.conditionSQL  = conditionSQL;
        this.updateColumns = updateColumns;
        this.triggerType   = getTriggerType(when, operation, forEachRow);

        hasTransitionRanges = rangeVars != null
                              && (rangeVars[OLD_ROW] != null || rangeVars[NEW_ROW] != null);
        hasTransitionTables = transitions != null
                              && (transitions[OLD_TABLE] != null
                                  || transitions[NEW_TABLE] != null);
        hasActionableEventRange = rangeVars != null && rangeVars.length > ACTIONABLE_EVENT
                                  && rangeVars[ACTIONABLE_EVENT] != null;
    }

    /**
     * Returns the kind of change a trigger fires on: truncates, malformed lines of file tables
     * and window changes have their own kind; inserts, deletes and updates are split by the
     * timing and by whether the trigger fires for each row. Adding, putting and taking elements
     * of queues and maps are inserts and deletes of their tables.
     */
    public static Trigger.Type getTriggerType(int when, int operation, boolean forEachRow) {

        switch (operation) {

            case 1205 :
                return Trigger.Type.TRUNCATE;

            case 1206 :
                return Trigger.Type.AFTER_MALFORMED_DATA;

            case 3143 :
                return Trigger.Type.WINDOW_CHANGE;
        }

        int kind;

        switch (operation) {

            case 50 :
            case 3031 :
            case 3001 :
                kind = 0;
                break;

            case 19 :
            case 3032 :
                kind = 1;
                break;

            case 82 :
                kind = 2;
                break;

            default :
                throw com.alvitra.ds.error.Error.runtimeError(201, "TriggerDef");
        }

        switch (when) {

            case BEFORE :
            case INSTEAD :
                return new Trigger.Type[]{ Trigger.Type.INSERT_BEFORE_ROW,
                                           Trigger.Type.DELETE_BEFORE_ROW,
                                           Trigger.Type.UPDATE_BEFORE_ROW }[kind];

            case ON :
                return forEachRow ? Trigger.Type.CHANGE_AFTER_ROW
                                  : Trigger.Type.CHANGE_AFTER_ROW_COMMIT;

            case AFTER_COMMIT :
                return forEachRow ? new Trigger.Type[]{ Trigger.Type.INSERT_AFTER_ROW_COMMIT,
                                                        Trigger.Type.DELETE_AFTER_ROW_COMMIT,
                                                        Trigger.Type.UPDATE_AFTER_ROW_COMMIT }[kind]
                                  : new Trigger.Type[]{ Trigger.Type.INSERT_AFTER_COMMIT,
                                                        Trigger.Type.DELETE_AFTER_COMMIT,
                                                        Trigger.Type.UPDATE_AFTER_COMMIT }[kind];

            default :
                return forEachRow ? new Trigger.Type[]{ Trigger.Type.INSERT_AFTER_ROW,
                                                        Trigger.Type.DELETE_AFTER_ROW,
                                                        Trigger.Type.UPDATE_AFTER_ROW }[kind]
                                  : new Trigger.Type[]{ Trigger.Type.INSERT_AFTER,
                                                        Trigger.Type.DELETE_AFTER,
                                                        Trigger.Type.UPDATE_AFTER }[kind];
        }
    }

    /**
     * Returns the words of a timing as they stand in CREATE TRIGGER.
     */
    public static String getTimingString(int when) {

        switch (when) {

            case BEFORE :
                return "BEFORE";

            case AFTER :
                return "AFTER";

            case INSTEAD :
                return "INSTEAD OF";

            case ON :
                return "ON";

            case AFTER_COMMIT :
                return "AFTER COMMIT";

            default :
                throw com.alvitra.ds.error.Error.runtimeError(201, "TriggerDef");
        }
    }

    /**
     * Returns the words of an operation as they stand in CREATE TRIGGER.
     */
    public static String getEventTypeString(int operation) {

        switch (operation) {

            case 50 :
                return "INSERT";

            case 19 :
                return "DELETE";

            case 82 :
                return "UPDATE";

            case 1205 :
                return "TRUNCATE";

            case 1206 :
                return "MALFORMED DATA";

            case 3031 :
                return "ADD";

            case 3032 :
                return "REMOVE";

            case 3001 :
                return "PUT";

            case 3143 :
                return "WINDOW CHANGE";

            default :
                throw com.alvitra.ds.error.Error.runtimeError(201, "TriggerDef");
        }
    }

    public int getObjectType() {
        return SchemaObject.TRIGGER;
    }

    public NameManager.ObjectName getObjectName() {
        return name;
    }

    public NameManager.ObjectName getSchemaName() {
        return name.schema;
    }

    public NameManager.ObjectName getCatalogName() {
        return null;
    }

    public Grantee getOwner() {
        return name.schema == null ? null
                                   : name.schema.owner;
    }

    /**
     * Returns the names of the objects the body and the condition of the trigger use.
     */
    public OrderedHashSet getReferences() {

        OrderedHashSet set = new OrderedHashSet();

        if (routine != null && routine.getReferences() != null) {
            set.addAll(routine.getReferences());
        }

        if (condition != null && condition != Expression.EXPR_TRUE) {
            condition.collectObjectNames(set);
        }

        return set;
    }

    public OrderedHashSet getComponents() {
        return null;
    }

    /**
     * The definition of the trigger is resolved when it is created; window triggers resolve
     * the columns they read here.
     */
    public void compile(Session session, SchemaObject parentObject) {}

    public String getSQL() {
        return getSQL(name.getSchemaQualifiedStatementName());
    }

    /**
     * Returns CREATE TRIGGER with the timing, the operation, the table and the range names.
     */
    public String getSQL(String statementName) {

        StringBuilder sb = new StringBuilder(256);

        sb.append("CREATE").append(' ').append("TRIGGER").append(' ');
        sb.append(statementName).append(' ');
        sb.append(getActionTimingString()).append(' ');
        sb.append(getOperationTypeString()).append(' ');

        if (updateColumns != null && table != null) {
            sb.append("OF").append(' ');

            for (int i = 0; i < updateColumns.length; i++) {
                if (i != 0) {
                    sb.append(',');
                }

                sb.append(table.getColumn(updateColumns[i]).getObjectName().statementName);
            }

            sb.append(' ');
        }

        sb.append("ON").append(' ');
        sb.append(table.getObjectName().getSchemaQualifiedStatementName()).append(' ');

        if (!forEachRow) {
            sb.append("FOR").append(' ').append("EACH").append(' ');
            sb.append("STATEMENT").append(' ');
        }

        if (condition != Expression.EXPR_TRUE && conditionSQL != null) {
            sb.append("WHEN").append(' ').append('(').append(conditionSQL).append(')');
            sb.append(' ');
        }

        if (routine != null && routine.statement != null) {
            sb.append("AS").append(' ').append(routine.statement.getSQL());
        }

        return sb.toString();
    }

    public String getPrettyPrintedSQL() {
        return getSQL();
    }

    public long getChangeTimestamp() {
        return changeTimestamp;
    }

    public String getActionTimingString() {
        return getTimingString(actionTiming);
    }

    public String getOperationTypeString() {
        return getEventTypeString(operationType);
    }

    /**
     * Returns the number by which the triggers of a collection are grouped when they are
     * listed, the timing of the trigger.
     */
    public int getActionTimingIndex() {
        return actionTiming;
    }

    /**
     * Returns the order of the trigger as ORDER gives it: FIRST, LAST or a number.
     */
    public String getTriggerOrderString() {

        if (triggerOrder == Integer.MIN_VALUE) {
            return "FIRST";
        }

        if (triggerOrder == Integer.MAX_VALUE) {
            return "LAST";
        }

        return String.valueOf(triggerOrder);
    }

    public Table getTable() {
        return table;
    }

    public String getConditionSQL() {
        return conditionSQL;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isAutoEnable() {
        return isAutoEnable;
    }

    public void setAutoEnable(boolean value) {
        isAutoEnable = value;
    }

    public void enable(Session session) {

        shouldBeEnabled = true;
        enabled         = true;
    }

    public void disable() {

        shouldBeEnabled = false;
        enabled         = false;
    }

    /**
     * Stops the trigger for good, when the object it serves goes away.
     */
    public void terminate() {
        disable();
    }

    /**
     * Whether a change with the given old and new rows is one the trigger fires on. A trigger
     * that fires on any change (ON) fires only for changes of its operation, and an update
     * trigger with a column list only when one of its columns changed.
     */
    public boolean isFiredBy(Object[] oldData, Object[] newData, int[] changedCols) {

        if (triggerType == Trigger.Type.CHANGE_AFTER_ROW
                || triggerType == Trigger.Type.CHANGE_AFTER_ROW_COMMIT) {
            int kind = oldData == null ? 0
                                       : newData == null ? 1
                                                         : 2;

            switch (operationType) {

                case 50 :
                case 3031 :
                case 3001 :
                    if (kind != 0) {
                        return false;
                    }
                    break;

                case 19 :
                case 3032 :
                    if (kind != 1) {
                        return false;
                    }
                    break;

                case 82 :
                    if (kind != 2) {
                        return false;
                    }
                    break;
            }
        }

        if (updateColumns != null && changedCols != null) {
            for (int i = 0; i < updateColumns.length; i++) {
                for (int j = 0; j < changedCols.length; j++) {
                    if (updateColumns[i] == changedCols[j]) {
                        return true;
                    }
                }
            }

            return false;
        }

        return true;
    }

    /**
     * Hands a changed row to the trigger. A trigger without a body has nothing to run; window
     * triggers collect the rows here and TriggerDefSQL runs its body.
     */
    public void pushPair(Session session, Object[] oldData, Object[] newData) {}

    /**
     * Writes an error of the trigger to the log of its dataspace.
     */
    protected void logError(Session session, String message) {

        DataspaceStore store = session != null ? session.dataspaceStore
                                               : table != null ? table.database
                                                               : null;
        AbstractDataspace dataspace = null;

        if (store != null && name.schema != null) {
            dataspace = (AbstractDataspace) store.schemaManager.findSchema(name.schema.name);
        }

        AbstractDataspace.log(getClass(), Trace.Level.ERROR, dataspace, name, message);
    }
}
