package com.alvitra.ds.result;

import java.sql.ResultSet;

/**
 * The properties of a result set (returnable, holdable, scrollable, updatable and sensitive)
 * packed as bits of an int, as statements and JDBC pass them.
 */
public class ResultProperties {

    static final int idx_returnable = 0;
    static final int idx_holdable   = 1;
    static final int idx_scrollable = 2;
    static final int idx_updatable  = 3;
    static final int idx_sensitive  = 4;

    /** The SQL value of a sensitive cursor. */
    static final int SQL_SENSITIVE = 2;

    /**
     * Packs the SQL cursor properties: sensitivity (0 asensitive, 1 insensitive, 2 sensitive),
     * then updatable, scrollable, holdable and returnable, each 0 or 1.
     */
    public static int getProperties(int sensitive, int updatable, int scrollable, int holdable,
                                    int returnable) {

        int props = 0;

        props |= (sensitive == SQL_SENSITIVE ? 1 : 0) << idx_sensitive;
        props |= (updatable != 0 ? 1 : 0) << idx_updatable;
        props |= (scrollable != 0 ? 1 : 0) << idx_scrollable;
        props |= (holdable != 0 ? 1 : 0) << idx_holdable;
        props |= (returnable != 0 ? 1 : 0) << idx_returnable;

        return props;
    }

    /** Packs the JDBC result set type, concurrency and holdability. */
    public static int getValueForJDBC(int type, int concurrency, int holdability) {

        int props = 0;

        if (type != ResultSet.TYPE_FORWARD_ONLY) {
            props |= 1 << idx_scrollable;
        }

        if (type == ResultSet.TYPE_SCROLL_SENSITIVE) {
            props |= 1 << idx_sensitive;
        }

        if (concurrency == ResultSet.CONCUR_UPDATABLE) {
            props |= 1 << idx_updatable;
        }

        if (holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT) {
            props |= 1 << idx_holdable;
        }

        return props;
    }

    public static int getJDBCHoldability(int props) {
        return isHoldable(props) ? ResultSet.HOLD_CURSORS_OVER_COMMIT
                                 : ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    public static int getJDBCConcurrency(int props) {
        return isUpdatable(props) ? ResultSet.CONCUR_UPDATABLE
                                  : ResultSet.CONCUR_READ_ONLY;
    }

    public static int getJDBCScrollability(int props) {

        if (!isScrollable(props)) {
            return ResultSet.TYPE_FORWARD_ONLY;
        }

        return isSensitive(props) ? ResultSet.TYPE_SCROLL_SENSITIVE
                                  : ResultSet.TYPE_SCROLL_INSENSITIVE;
    }

    private static boolean isSet(int props, int index) {
        return (props & (1 << index)) != 0;
    }

    public static boolean isUpdatable(int props) {
        return isSet(props, idx_updatable);
    }

    public static boolean isScrollable(int props) {
        return isSet(props, idx_scrollable);
    }

    public static boolean isHoldable(int props) {
        return isSet(props, idx_holdable);
    }

    public static boolean isSensitive(int props) {
        return isSet(props, idx_sensitive);
    }

}
