package com.alvitra.lib.txfs;

/**
 * Defines file transaction state listeners behavior.
 * 
 * 
 */
public interface FileTransactionStateAdvisoryListener
{
    /**
     * Indicates that transaction state changed.
     * 
     * @param state
     *            target transaction state
     */
    void onStateChange(TransactionState state);
}
