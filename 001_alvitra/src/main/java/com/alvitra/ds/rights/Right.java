package com.alvitra.ds.rights;

import com.alvitra.ds.NameManager;
import com.alvitra.ds.schema.column.ColumnSchema;
import org.hsqldb.lib.OrderedHashSet;

/**
 * The privileges that one grantee holds on one schema object, given by one grantor.
 * <p>
 * The actions are bit codes: 1 select, 2 delete, 4 insert, 8 update, 16 usage, 32 execute,
 * 64 references and 128 trigger. An action is held on the whole object, or only on some of its
 * columns (select, insert and update), or not at all. A full right holds every action.
 */
public final class Right {

    /** Every action the rights model knows. */
    public static final int ALL = 1 | 2 | 4 | 8 | 16 | 32 | 64 | 128;

    /** The right of an owner or an administrator. */
    public static final Right fullRights = new Right(true);

    /** Whether this right holds every action on the object. */
    boolean isFull;

    /** The actions held on the whole object. */
    int actions;

    /** The columns (their names) on which select, insert or update is held. */
    OrderedHashSet selectColumnSet;
    OrderedHashSet insertColumnSet;
    OrderedHashSet updateColumnSet;

    /** The grantee that holds the right, and the one that gave it. */
    Grantee grantee;
    Grantee grantor;

    public Right() {}

    private Right(boolean isFull) {
        this.isFull  = isFull;
        this.actions = isFull ? ALL
                              : 0;
    }

    /**
     * Returns a right that holds the given actions on the whole object.
     */
    public static Right newRight(int actions) {

        Right right = new Right();

        right.actions = actions & ALL;
        right.isFull  = right.actions == ALL;

        return right;
    }

    /**
     * Adds the action on the given columns only; a null or empty set adds it on the whole object.
     */
    public void addColumns(int action, OrderedHashSet columnNames) {

        if (columnNames == null || columnNames.isEmpty()) {
            actions |= action;
            isFull  = actions == ALL;

            return;
        }

        OrderedHashSet set = getColumnSet(action, true);

        if (set != null) {
            set.addAll(columnNames);
        }
    }

    /**
     * Adds the actions and columns of the other right to this one.
     */
    public void add(Right other) {

        if (other.isFull) {
            isFull  = true;
            actions = ALL;

            return;
        }

        actions |= other.actions;
        isFull  = actions == ALL;

        addSet(1, other.selectColumnSet);
        addSet(4, other.insertColumnSet);
        addSet(8, other.updateColumnSet);
    }

    /**
     * Takes the actions and columns of the other right away from this one.
     */
    public void remove(Right other) {

        if (other.isFull) {
            isFull          = false;
            actions         = 0;
            selectColumnSet = null;
            insertColumnSet = null;
            updateColumnSet = null;

            return;
        }

        actions &= ~other.actions;
        isFull  = false;

        removeSet(1, other.selectColumnSet);
        removeSet(4, other.insertColumnSet);
        removeSet(8, other.updateColumnSet);
    }

    /**
     * Tells whether no action is left in this right.
     */
    public boolean isEmpty() {
        return !isFull && actions == 0 && isEmptySet(selectColumnSet)
               && isEmptySet(insertColumnSet) && isEmptySet(updateColumnSet);
    }

    public boolean isFull() {
        return isFull;
    }

    /**
     * Tells whether the action is held on the whole object.
     */
    public boolean canAccessFully(int action) {
        return isFull || (actions & action) == action;
    }

    /**
     * Tells whether the action is held on some columns of the object only.
     */
    public boolean canAccessPartially(int action) {
        return !isEmptySet(getColumnSet(action, false));
    }

    /**
     * Tells whether the action is held on the given column, through the whole object or through
     * the column itself.
     */
    public boolean canAccessPartially(int action, ColumnSchema column) {

        if (canAccessFully(action)) {
            return true;
        }

        OrderedHashSet set = getColumnSet(action, false);

        return set != null && set.contains(column.getObjectName());
    }

    /**
     * Tells whether the action is held on the object or on any of its columns.
     */
    public boolean canAccess(int action) {
        return canAccessFully(action) || canAccessPartially(action);
    }

    /**
     * Returns the names of the columns on which the action is held, or null when it is held on
     * no column alone.
     */
    public OrderedHashSet getColumnSet(int action) {
        return getColumnSet(action, false);
    }

    public Grantee getGrantee() {
        return grantee;
    }

    public Grantee getGrantor() {
        return grantor;
    }

    /**
     * Returns the privilege words of this right as written in a GRANT statement, for example
     * "SELECT, INSERT(A,B)".
     */
    public String getActionsSQL() {

        if (isFull) {
            return "ALL";
        }

        StringBuilder sb = new StringBuilder();

        appendAction(sb, 1, "SELECT", selectColumnSet);
        appendAction(sb, 2, "DELETE", null);
        appendAction(sb, 4, "INSERT", insertColumnSet);
        appendAction(sb, 8, "UPDATE", updateColumnSet);
        appendAction(sb, 16, "USAGE", null);
        appendAction(sb, 32, "EXECUTE", null);
        appendAction(sb, 64, "REFERENCES", null);
        appendAction(sb, 128, "TRIGGER", null);

        return sb.toString();
    }

    Right duplicate() {

        Right right = new Right();

        right.isFull  = isFull;
        right.actions = actions;
        right.grantee = grantee;
        right.grantor = grantor;

        right.addSet(1, selectColumnSet);
        right.addSet(4, insertColumnSet);
        right.addSet(8, updateColumnSet);

        return right;
    }

    private void appendAction(StringBuilder sb, int action, String word,
                              OrderedHashSet columns) {

        boolean full = (actions & action) == action;

        if (!full && isEmptySet(columns)) {
            return;
        }

        if (sb.length() > 0) {
            sb.append(", ");
        }

        sb.append(word);

        if (!full) {
            sb.append('(');

            for (int i = 0; i < columns.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }

                sb.append(((NameManager.ObjectName) columns.get(i)).statementName);
            }

            sb.append(')');
        }
    }

    private OrderedHashSet getColumnSet(int action, boolean create) {

        switch (action) {

            case 1 :
                if (selectColumnSet == null && create) {
                    selectColumnSet = new OrderedHashSet();
                }

                return selectColumnSet;

            case 4 :
                if (insertColumnSet == null && create) {
                    insertColumnSet = new OrderedHashSet();
                }

                return insertColumnSet;

            case 8 :
                if (updateColumnSet == null && create) {
                    updateColumnSet = new OrderedHashSet();
                }

                return updateColumnSet;

            default :
                return null;
        }
    }

    private void addSet(int action, OrderedHashSet columns) {

        if (!isEmptySet(columns)) {
            getColumnSet(action, true).addAll(columns);
        }
    }

    private void removeSet(int action, OrderedHashSet columns) {

        OrderedHashSet set = getColumnSet(action, false);

        if (set != null && columns != null) {
            set.removeAll(columns);
        }
    }

    private static boolean isEmptySet(OrderedHashSet set) {
        return set == null || set.isEmpty();
    }
}
