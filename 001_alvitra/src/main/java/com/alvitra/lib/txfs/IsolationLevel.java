package com.alvitra.lib.txfs;

/**
 * Defines supported file transaction isolation levels.
 * 
 * 
 */
public enum IsolationLevel
{
    /**
     * This isolation level acquire exclusive lock for all resources in the
     * scope. So it disallows any operation of other processes on any resources
     * in the scope while they are isolated for writing even reading.
     */
    EXCLUSIVE,

    /**
     * This isolation level does isolate only changeable resources. Read-only
     * operation can be performed on them but nor update, nor delete. The
     * isolated resources will be available for reading only after commit or
     * rollback.
     */
    READ_WRITE,

    /**
     * No protection is ensured with this isolation level so the target
     * resources can be changed by other processes. In case of rollback
     * transaction manager tries to restore the original state only if they were
     * damaged.
     */
    READ_ONLY
}
