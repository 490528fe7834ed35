package com.alvitra.service.osf.transports;

import com.alvitra.Logger;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.excp.TransportException;

import javax.jms.Connection;

/**
 * TransportConnection interface
 *
 */
public interface TransportConnection extends Connection {
    /**
     * Gets connection name
     *
     * @return Connection name
     */
    String getName();

    /**
     * Establishes broker connection
     *
     * @throws com.alvitra.sdo.excp.TransportException
     */
    void connect() throws com.alvitra.sdo.excp.TransportException;

    /**
     * Disconnect
     *
     * @throws com.alvitra.sdo.excp.TransportException
     */
    void disconnect() throws com.alvitra.sdo.excp.TransportException;

    /**
     * Suspend connection
     */
    public void suspend();

    /**
     * Resume suspended connection
     */
    void resume();

    /**
     * Force verifying state
     */
    void forceStateCheck();

    /**
     * Gets is primary connection
     *
     * @return "true" if this connection is a primary, otherwise returns "false"
     */
    boolean isPrimary();

    /**
     * Sets is primary connection
     *
     * @param isPrimary "true", if this connection is a primary, otherwise "false"
     */
    void setPrimary(boolean isPrimary);

    /**
     * Gets is connection active
     *
     * @return "true" if the connection is active, otherwise "false"
     */
    public boolean isActive();

    /**
     * Sets service logger
     *
     * @param logger Service logger
     */
    void setServiceLogger(Logger logger);

    /**
     * Gets service logger
     *
     * @return Service logger
     */
    Logger getServiceLogger();

    /**
     * Sets state notification event listener
     *
     * @param listener State notification event listener
     */
    void setStateNotificationEventListener(final StateNotificationEventListener listener);

    /**
     * Gets state notification event listener
     *
     * @return State notification event listener
     */
    StateNotificationEventListener getStateNotificationEventListener();

    /**
     * Sets base exception listener object
     *
     * @param listener Exception listener object
     */
    void setExceptionEventListener(ExceptionEventListener listener);

    /**
     * Gets base exception listener object
     *
     * @return Exception listener object
     */
    ExceptionEventListener getExceptionEventListener();

    /**
     * Gets connection state
     *
     * @return Connection state
     */
    ConnectionState getState();

    /**
     * Raises exception
     *
     * @param e Exception that will be thrown
     */
    public void raiseException(final TransportException e);
}
