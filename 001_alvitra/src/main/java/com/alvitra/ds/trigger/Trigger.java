/*
 * Callback contract for code notified of row changes; a call names the event kind, the schema and
 * object, and passes the old and new row arrays.
 */
package com.alvitra.ds.trigger;

import com.alvitra.ds.DataspaceException;

public interface Trigger {

    public void fire(Type type, String  schemaName, String objectName,
                              Object[] oldData,
                              Object[] newData) throws DataspaceException;

    /**
     * Event kinds passed to fire: before and after row events, commit-time variants, truncation,
     * malformed data, validation and replication modification.
     */
    public enum Type {

        INSERT_AFTER,
        DELETE_AFTER,
        UPDATE_AFTER,
        INSERT_AFTER_ROW,
        DELETE_AFTER_ROW,
        UPDATE_AFTER_ROW,
        INSERT_BEFORE_ROW,
        DELETE_BEFORE_ROW,
        UPDATE_BEFORE_ROW,
        CHANGE_AFTER_ROW,
        WINDOW_CHANGE,
        TRUNCATE,
        AFTER_MALFORMED_DATA,
        INSERT_AFTER_ROW_COMMIT,
        DELETE_AFTER_ROW_COMMIT,
        UPDATE_AFTER_ROW_COMMIT,
        INSERT_AFTER_COMMIT,
        DELETE_AFTER_COMMIT,
        UPDATE_AFTER_COMMIT,
        CHANGE_AFTER_ROW_COMMIT,
        VALIDATION_TRIGGER,
        REPLICATION_MODIFY_TRIGGER,
        ;
    }
}
