package com.alvitra.lib.txfs;

/**
 * Defines the internal states of transaction.
 * 
 * 
 */
public enum TransactionState
{
    /**
     * This state indicates that there was created an empty transaction that has
     * not been enlisted any actions.
     */
    NONE,

    /**
     * This state indicates that this transaction has some actions enlisted and
     * can be committed or rolled back.
     */
    STARTED,

    /**
     * This state indicates that this transaction is started commiting and user
     * cannot enlist new actions.
     */
    COMMITING,

    /**
     * This state indicates that transaction has been finished commiting.
     */
    COMMITED,

    /**
     * This state indicates that transaction is started rolling back. It means
     * user cannot enlist any new actions.
     */
    ROLLING_BACK,

    /**
     * This state indicates that transaction is rolled back.
     */
    ROLLED_BACK,

    /**
     * This state indicates that this transaction is suspended and user can do
     * only resume operation with it.
     */
    SUSPEND,

    /**
     * This state indicates that there was an error in this transaction which
     * made it impossible to commit. It can only be rolled back.
     */
    ONLY_ROLLBACK,

    /**
     * This state indicates that there was an error in this transaction while it
     * has been suspended so it can only be rolled back after resume.
     */
    SUSPEND_ROLLBACK,

    /**
     * Entered without a separate description here; its meaning comes from the code that sets and
     * checks it, so read those uses before relying on it.
     */
    DIRTY,

    /**
     * Used for a transaction whose actions were cancelled; an action in this state leaves files
     * unchanged when action() runs.
     */
    CANCELED,
    
    /**
     * Marks a transaction being brought back to a consistent state; new actions should not be
     * enlisted meanwhile.
     */
    RECOVERING
}
