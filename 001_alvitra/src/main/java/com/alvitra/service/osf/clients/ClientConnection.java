package com.alvitra.service.osf.clients;

import com.alvitra.Logger;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.excp.ClientException;

/**
 * Provides interface for building client connections.
 */
public interface ClientConnection
{

    /**
     * Returns the connection name as defined within the property file.
     *
     * @return connection name.
     */
    public String getName();

    /**
     * Initializes the connection.
     *
     * @param factory
     *     factory instance.
     *
     * @throws ClientException
     *     The connection could not be initialized.
     */
    public void init(ClientFactory factory) throws ClientException;

    /**
     * Pings the connection data source to check for availability.
     *
     * @return number of milliseconds to round trip ping.
     */
    public int ping() throws ClientException;

    /**
     * Connects to the data source.
     *
     * @throws ClientException
     *     The connection could not be established.
     */
    public void connect() throws ClientException;

    /**
     * Disconnects from the data source.
     *
     * @throws ClientException
     *     The connection could not be closed.
     */
    public void disconnect() throws ClientException;

    /**
     * Suspends the connection without closing it.
     */
    public void suspend();

    /**
     * Resumes a connection.
     */
    public void resume();


    /**
     * Indicates whether the connection is the primary connection or not.
     *
     * @return boolean indicating whether the connection is the primary connection.
     */
    public boolean isPrimary();


    /**
     * Sets the primary connection flag.
     *
     * @param primary
     *     boolean indicating whether the connection is primary.
     */
    public void setPrimary(boolean primary);

    /**
     * Indicates whether resource is reliably connected or not.
     *
     * @return boolean indicating if the resource is reliably connected or not.
     */
    public boolean isActive();

    /**
     * Sets a reference to the operating logger.
     *
     * @param logger
     *     operating logger reference.
     */
    public void setServiceLogger(Logger logger);

    /**
     * Returns the operating logger reference.
     *
     * @return operating logger reference.
     */
    public Logger getServiceLogger();


    /**
     * Sets the state notification event listener to which state changes will be reported.
     *
     * @param listener
     *     state notification event listener reference.
     */
    public void setStateNotificationEventListener(StateNotificationEventListener listener);

    /**
     * Returns the state notification event listener reference.
     *
     * @return state notification event listener reference.
     */
    public StateNotificationEventListener getStateNotificationEventListener();

    /**
     * Sets the exception event listener to which exceptions will be reported.
     *
     * @param listener
     *     exception event listener reference.
     */
    public void setExceptionEventListener(ExceptionEventListener listener);

    /**
     * Returns the exception event listener reference.
     *
     * @return exception event listener reference.
     */
    public ExceptionEventListener getExceptionEventListener();


    /**
     * Returns the current connection state.
     * @return state of connection.
     */
    public ConnectionState getState();

    /**
     * Passes an exception instance to the attached exception event listener for further processing at the
     * service abstraction layer.
     *
     * @param e exception thrown.
     */
    public void raiseException(Exception e);


}
