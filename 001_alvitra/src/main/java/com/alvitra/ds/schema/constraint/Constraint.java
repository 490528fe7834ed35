package com.alvitra.ds.schema.constraint;

import com.alvitra.ds.NameManager;
import com.alvitra.ds.navigator.RangeIterator;
import com.alvitra.ds.navigator.RowSetNavigatorData;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.parser.expression.ExpressionColumn;
import com.alvitra.ds.persist.PersistentStore;
import com.alvitra.ds.persist.index.Index;
import com.alvitra.ds.range.RangeVariable;
import com.alvitra.ds.rights.Grantee;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;
import org.hsqldb.lib.OrderedHashSet;

/**
 * A constraint of a table: its primary key, a unique key, a foreign key or a check. A foreign
 * key is listed by both tables; the one that holds it (the ref table) and the one it refers to
 * (the main table).
 */
public class Constraint implements SchemaObject {

    // kinds of constraint
    public static final int FOREIGN_KEY = 0;
    public static final int UNIQUE      = 2;
    public static final int CHECK       = 3;
    public static final int PRIMARY_KEY = 4;

    // referential actions of a foreign key
    public static final int CASCADE     = 0;
    public static final int RESTRICT    = 1;
    public static final int SET_NULL    = 2;
    public static final int NO_ACTION   = 3;
    public static final int SET_DEFAULT = 4;

    public static final Constraint[] emptyArray = new Constraint[]{};

    private NameManager.ObjectName name;
    private int                    constType;

    /** The tables, columns and indexes of the constraint. */
    public ConstraintCore core;

    /** A foreign key whose main table is created after the table that holds it. */
    public boolean isForward;

    private Expression     check;
    private boolean        isNotNull;
    private int            notNullColumnIndex = -1;
    private RangeVariable  rangeVariable;
    private OrderedHashSet mainColSet;
    private OrderedHashSet refColSet;

    /**
     * Creates a primary key or a unique constraint that the given index of the table enforces.
     */
    public Constraint(NameManager.ObjectName name, Table table, Index index, int type) {

        this.name      = name;
        this.constType = type;
        this.core      = new ConstraintCore();

        core.mainTable     = table;
        core.mainTableName = table.getObjectName();
        core.mainIndex     = index;
        core.mainCols      = index.getColumns();
    }

    /**
     * Creates a foreign key from the columns of the ref table to the columns of the main
     * table. The columns are given by name and resolved by setColumnsIndexes.
     */
    public Constraint(NameManager.ObjectName name, NameManager.ObjectName refTableName,
                      OrderedHashSet refCols, NameManager.ObjectName mainTableName,
                      OrderedHashSet mainCols, int type, int deleteAction,
                      int updateAction, int matchType) {

        this.name      = name;
        this.constType = type;
        this.core      = new ConstraintCore();
        this.refColSet = refCols;
        this.mainColSet = mainCols;

        core.mainTableName = mainTableName;
        core.deleteAction  = deleteAction;
        core.updateAction  = updateAction;
        core.matchType     = matchType;
    }

    /**
     * Creates a check constraint of the table; a check that a single column is not null is a
     * NOT NULL constraint of that column.
     */
    public Constraint(NameManager.ObjectName name, Table table, Expression check,
                      int notNullColumnIndex) {

        this.name               = name;
        this.constType          = CHECK;
        this.core               = new ConstraintCore();
        this.check              = check;
        this.notNullColumnIndex = notNullColumnIndex;
        this.isNotNull          = notNullColumnIndex >= 0;

        core.mainTable     = table;
        core.mainTableName = table.getObjectName();
        core.mainCols      = isNotNull ? new int[]{ notNullColumnIndex }
                                       : new int[0];
    }

    /**
     * Resolves the column names of a foreign key against the ref table and its main table. A
     * foreign key without main columns refers to the primary key of the main table.
     */
    public void setColumnsIndexes(Table table) {

        if (constType == FOREIGN_KEY) {
            core.refTable = table;

            if (mainColSet == null) {
                core.mainCols = core.mainTable.getPrimaryKey();

                if (core.mainCols == null || core.mainCols.length == 0) {
                    throw com.alvitra.ds.error.Error.error(5581,
                            core.mainTable.getObjectName().statementName);
                }
            } else if (core.mainCols == null) {
                core.mainCols = getColumnIndexes(core.mainTable, mainColSet);
            }

            if (core.refCols == null) {
                core.refCols = getColumnIndexes(table, refColSet);
            }

            if (core.mainCols.length != core.refCols.length) {
                throw com.alvitra.ds.error.Error.error(5593);
            }

            for (int i = 0; i < core.refCols.length; i++) {
                if (table.getColumn(core.refCols[i]).getDataType().typeComparisonGroup
                        != core.mainTable.getColumn(core.mainCols[i]).getDataType()
                           .typeComparisonGroup) {
                    throw com.alvitra.ds.error.Error.error(5562);
                }
            }
        } else if (mainColSet != null) {
            core.mainCols = getColumnIndexes(table, mainColSet);
        }
    }

    private static int[] getColumnIndexes(Table table, OrderedHashSet names) {

        int[] cols = new int[names.size()];

        for (int i = 0; i < cols.length; i++) {
            cols[i] = table.getColumnIndex((String) names.get(i));
        }

        return cols;
    }

    public int getObjectType() {
        return SchemaObject.CONSTRAINT;
    }

    public NameManager.ObjectName getObjectName() {
        return name;
    }

    public NameManager.ObjectName getName() {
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
     * Returns the main table of a foreign key and the objects a check uses.
     */
    public OrderedHashSet getReferences() {

        OrderedHashSet set = new OrderedHashSet();

        if (constType == FOREIGN_KEY && core.mainTableName != null) {
            set.add(core.mainTableName);
        }

        if (check != null) {
            check.collectObjectNames(set);
        }

        return set;
    }

    public OrderedHashSet getComponents() {
        return null;
    }

    /**
     * Resolves the condition of a check against the columns of its table.
     */
    public void compile(Session session, SchemaObject parentObject) {

        if (check == null) {
            return;
        }

        Table table = core.mainTable;

        rangeVariable = new RangeVariable(table, null, null, null, null);

        ExpressionColumn.checkColumnsResolved(check.resolveColumnReferences(session,
                new RangeVariable[]{ rangeVariable }, null));
        check.resolveTypes(session, null);
    }

    public String getSQL() {
        return getSQL(name.statementName);
    }

    /**
     * Returns the constraint as it stands in CREATE TABLE; a NOT NULL constraint is part of
     * its column and gives an empty text.
     */
    public String getSQL(String statementName) {

        if (isNotNull) {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        if (!name.isReservedName()) {
            sb.append("CONSTRAINT").append(' ').append(statementName).append(' ');
        }

        switch (constType) {

            case PRIMARY_KEY :
                sb.append("PRIMARY").append(' ').append("KEY");
                sb.append(core.mainTable.getColumnListSQL(core.mainCols,
                        core.mainCols.length));
                break;

            case UNIQUE :
                sb.append("UNIQUE");
                sb.append(core.mainTable.getColumnListSQL(core.mainCols,
                        core.mainCols.length));
                break;

            case FOREIGN_KEY :
                sb.append("FOREIGN").append(' ').append("KEY");
                sb.append(core.refTable.getColumnListSQL(core.refCols, core.refCols.length));
                sb.append(' ').append("REFERENCES").append(' ');
                sb.append(core.mainTableName.getSchemaQualifiedStatementName());
                sb.append(core.mainTable.getColumnListSQL(core.mainCols,
                        core.mainCols.length));

                if (core.deleteAction != NO_ACTION) {
                    sb.append(' ').append("ON").append(' ').append("DELETE").append(' ');
                    sb.append(getActionString(core.deleteAction));
                }

                if (core.updateAction != NO_ACTION) {
                    sb.append(' ').append("ON").append(' ').append("UPDATE").append(' ');
                    sb.append(getActionString(core.updateAction));
                }
                break;

            case CHECK :
                sb.append("CHECK").append('(');
                sb.append(check.getSQL());
                sb.append(')');
                break;
        }

        return sb.toString();
    }

    private static String getActionString(int action) {

        switch (action) {

            case CASCADE :
                return "CASCADE";

            case SET_DEFAULT :
                return "SET DEFAULT";

            case SET_NULL :
                return "SET NULL";

            case RESTRICT :
                return "RESTRICT";

            default :
                return "NO ACTION";
        }
    }

    public long getChangeTimestamp() {
        return 0;
    }

    public int getConstraintType() {
        return constType;
    }

    public boolean isNotNull() {
        return isNotNull;
    }

    /**
     * Whether the constraint is over the given column alone.
     */
    public boolean hasColumnOnly(int colIndex) {
        return core.mainCols != null && core.mainCols.length == 1
               && core.mainCols[0] == colIndex;
    }

    public NameManager.ObjectName getMainTableName() {
        return core.mainTableName;
    }

    /**
     * Returns the table a foreign key refers to, or the table of any other constraint.
     */
    public Table getMain() {
        return core.mainTable;
    }

    /**
     * Returns the table that holds a foreign key.
     */
    public Table getRef() {
        return core.refTable;
    }

    public int[] getMainColumns() {
        return core.mainCols;
    }

    public int[] getRefColumns() {
        return core.refCols;
    }

    public int getDeleteAction() {
        return core.deleteAction;
    }

    public int getUpdateAction() {
        return core.updateAction;
    }

    /**
     * Checks a new row of the table: a foreign key needs the row it refers to, a check needs
     * its condition to be true or unknown.
     */
    public void checkInsert(Session session, Table table, Object[] data, boolean isNew) {

        switch (constType) {

            case CHECK :
                checkCheckConstraint(session, table, data);

                return;

            case FOREIGN_KEY :
                int nulls = 0;

                for (int i = 0; i < core.refCols.length; i++) {
                    if (data[core.refCols[i]] == null) {
                        nulls++;
                    }
                }

                // with MATCH FULL (61) a key with some but not all of its values null refers to
                // nothing; with MATCH SIMPLE a null anywhere in the key satisfies it
                if (nulls > 0) {
                    if (core.matchType == 61 && nulls < core.refCols.length) {
                        throw getException(data);
                    }

                    return;
                }

                PersistentStore store = core.mainTable.getRowStore(session);

                if (!core.mainIndex.existsParent(session, store, data, core.refCols)) {
                    throw getException(data);
                }
        }
    }

    /**
     * Evaluates the condition of a check with the row as the current row of its table; an
     * unknown result satisfies the check.
     */
    public synchronized void checkCheckConstraint(Session session, Table table, Object[] data) {

        if (isNotNull) {
            if (data[notNullColumnIndex] == null) {
                throw getException(data);
            }

            return;
        }

        if (rangeVariable == null) {
            compile(session, table);
        }

        RowSetNavigatorData rowIterator = new RowSetNavigatorData(session);

        rowIterator.add(data);
        rowIterator.next();

        int           position = rowIterator.getRangePosition();
        RangeIterator saved    = session.sessionContext.rangeIterators[position];

        rangeVariable.rangePosition = position;

        session.sessionContext.setRangeIterator(rowIterator);

        try {
            Object result = check.getValue(session);

            if (Boolean.FALSE.equals(result)) {
                throw getException(data);
            }
        } finally {
            session.sessionContext.rangeIterators[position] = saved;
        }
    }

    /**
     * Returns the violation of the constraint by the given row.
     */
    public RuntimeException getException(Object[] data) {

        switch (constType) {

            case CHECK :
                return com.alvitra.ds.error.Error.error(157, new Object[]{
                    name.statementName, core.mainTableName.statementName });

            case FOREIGN_KEY :
                StringBuilder sb = new StringBuilder();

                for (int i = 0; i < core.refCols.length; i++) {
                    if (i > 0) {
                        sb.append(',');
                    }

                    sb.append(data[core.refCols[i]]);
                }

                return com.alvitra.ds.error.Error.error(177, new Object[]{
                    name.statementName, core.refTable.getObjectName().statementName,
                    sb.toString() });

            default :
                return com.alvitra.ds.error.Error.error(104, new Object[]{
                    name.statementName, core.mainTableName.statementName });
        }
    }
}
