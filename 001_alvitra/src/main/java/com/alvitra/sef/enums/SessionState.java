package com.alvitra.sef.enums;

/** 
 * A type identifying state of data service sessions.
 * <p/>
 * This type identifies all possible states of a data service session, from
 * the point of view of an application as well as a fabric control component.
 */

public enum SessionState {

    /**
     * Represents a state of an open data service session.
     * The caller can call the acquireSession method of the 
     * DataService interface to open the session or request 
     * client<->DataService session. 
     */
    OPEN,
    
    /**
     * Represents a state of a closed data service session.
     * The session cannot be reused. The caller can call the
     * acquireSession method of the DataService to create
     * another session or request client<->DataService session
     * in order to reestablish the connection.
     */
    CLOSE, 
    
    /**
     * Represents a state of a transaction is attached. 
     */
    ATTACH,
    
    /**
     * Represents a state of a transaction is detached.
     * The session is still opened and can be reused. Cannot reuse
     * transaction id. If the caller is detached from any transaction,
     * then it can obtain new transactionId or attach to another
     * transaction.     
     */
    DETACH
    
}
