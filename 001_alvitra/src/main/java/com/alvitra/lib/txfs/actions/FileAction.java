package com.alvitra.lib.txfs.actions;

/**
 * Defines common behavior of file actions. All implementations of this
 * interface should be compatible to FileTransaction.
 * 
 * 
 */
public interface FileAction
{
    /**
     * Makes an action with a file. This method is called internally by
     * transaction manager. This command invoking means that processing of
     * adding actions is finished and preparing for commit started.
     * 
     * @throws com.alvitra.lib.txfs.exceptions.ResourceException
     *             if performing action is impossible
     */
    void action();

    /**
     * Defines if action can be performed several times. This information is
     * needed for transaction to determine which actions may be omited while
     * starting a new transaction.
     * 
     * @return false if action cannot be repeated; otherwise - true
     */
    boolean isRepeatable();

    /**
     * Performs actions needed at the end of transaction life. This method
     * should be invoked by transaction manager at the end of commit or
     * rollback.
     */
    void cleanUp();

    /**
     * Returns a state of action's performance.
     * 
     * @return true if action has been performed; otherwise - false
     */
    boolean isPerformed();

    /**
     * Undoes an action if it was performed before.
     * 
     * @throws com.alvitra.lib.txfs.exceptions.ResourceException
     *             if undoing is impossible
     */
    void undo();

    /**
     * Returns a unique id of this action inside the transaction.
     * 
     * @return an id of this action
     */
    int getId();

    /**
     * Sets an id of this action. This command will be used by transaction that
     * manages the actions.
     * 
     * @param id
     *            an action' identifier
     */
    void setId(int id);

    /**
     * Shuts the action down so file shall not be changed anymore by this
     * action.
     */
    void cancel();

    /**
     * Returns information whether this action is canceled.
     * 
     * @return true if it is canceled; otherwise - false
     */
    boolean isCanceled();

    /**
     * Makes final changes before confirming this action.
     */
    void finish();
}
