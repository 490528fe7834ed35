package com.alvitra.service.osf.clients;

import com.alvitra.Logger;
import com.alvitra.Trace;
import com.alvitra.sdo.advisory.ConnectionStateChangeAdvisory;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.excp.ClientException;
import com.alvitra.sef.network.http.server.apicustomizer.UriMatcher;

/**
 * Provides default capabilities for building client connections.
 */
public abstract class AbstractClientConnection implements ClientConnection
{

    /**
     * Factory instance.
     */
    protected ClientFactory factory;

    /**
     * Connection name.
     */
    private String name;

    /**
     * Indicates whether connection is suspended or not.
     */
    private boolean suspended;

    /**
     * Indicates whether connection is the primary connection or not.
     */
    private boolean primary;

    /**
     * Connection state.
     */
    private ConnectionState state = ConnectionState.CLOSED;

    /**
     * Operating logger reference.
     */
    private Logger serviceLogger;

    /**
     * Exception event listener for reporting exceptions.
     */
    private ExceptionEventListener exceptionEventListener;

    /**
     * State notification event listener for reporting connection state changes.
     */
    private StateNotificationEventListener stateNotificationEventListener;

    /**
     * Protected construct for abstract instantiation.
     */
    protected AbstractClientConnection()
    {
    }


    /**
     * Returns the connection name as defined within the property file.
     *
     * @return connection name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Sets the connection name.
     *
     * @param name
     *     connection name.
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Suspends the connection without closing it.
     */
    public void suspend()
    {
        this.suspended = true;
    }

    /**
     * Resumes a connection.
     */
    public void resume()
    {
        this.suspended = false;
    }

    /**
     * Returns a value which indicates whether the connection is currently suspended or not. A connection can be
     * suspended even when it is inactive.
     *
     * @return a value indicating whether the connection is suspended or not.
     */
    public boolean isSuspended()
    {
        return suspended;
    }


    /**
     * Indicates whether the connection is the primary connection or not.
     *
     * @return boolean indicating whether the connection is the primary connection.
     */
    public boolean isPrimary()
    {
        return primary;
    }

    /**
     * Sets the primary connection flag.
     *
     * @param primary
     *     boolean indicating whether the connection is primary.
     */
    public void setPrimary(boolean primary)
    {
        this.primary = primary;
    }


    /**
     * Indicates whether the connection is active or not.
     *
     * @return boolean indicating if the connection is active or not.
     */
    public boolean isActive()
    {
        return (state == ConnectionState.OPEN);
    }

    /**
     * Returns the current connection state.
     *
     * @return state of connection.
     */
    public ConnectionState getState()
    {
        return (state);
    }

    /**
     * Sets a reference to the operating logger.
     *
     * @param logger
     *     operating logger reference.
     */
    public void setServiceLogger(Logger logger)
    {
        this.serviceLogger = logger;
    }

    /**
     * Returns the operating logger reference.
     *
     * @return operating logger reference.
     */
    public Logger getServiceLogger()
    {
        return serviceLogger;
    }

    /**
     * Sets the state notification event listener to which state changes will be reported.
     *
     * @param listener
     *     state notification event listener reference.
     */
    public void setStateNotificationEventListener(StateNotificationEventListener listener)
    {
        this.stateNotificationEventListener = listener;
    }

    /**
     * Returns the state notification event listener reference.
     *
     * @return state notification event listener reference.
     */
    public StateNotificationEventListener getStateNotificationEventListener()
    {
        return (stateNotificationEventListener);
    }


    /**
     * Sets the exception event listener to which exceptions will be reported.
     *
     * @param listener
     *     exception event listener reference.
     */
    public void setExceptionEventListener(ExceptionEventListener listener)
    {
        this.exceptionEventListener = listener;
    }

    /**
     * Returns the exception event listener reference.
     *
     * @return exception event listener reference.
     */
    public ExceptionEventListener getExceptionEventListener()
    {
        return exceptionEventListener;
    }

    /**
     * Sets the connection state.
     *
     * @param state
     *     connection state.
     */
    protected void setState(ConnectionState state)
    {

        // The change is noted before the assignment so that listeners are told only on a real
        // transition. Setting the same state twice sends nothing.
        boolean wasUpdated = this.state != state;

        this.state = state;

        // send state event update...
        if (stateNotificationEventListener != null && wasUpdated)
        {
            // The advisory is built after the field is updated, so a listener that calls getState
            // sees the new state.
            ConnectionStateChangeAdvisory e = new ConnectionStateChangeAdvisory();

            e.setConnectionName(getName());
            e.setMessage("Connection State Changed to " + state.name());
            e.setState(state);
            // getUrl is abstract and called here on every transition, so subclasses must be able
            // to answer it while the state changes.
            e.setConnectionUrl(getUrl());

            // The listener runs on the caller's thread. An exception it throws comes out of
            // setState after the state has already changed.
            stateNotificationEventListener.onEvent(e);
        }
    }

    /**
     * Returns the URL used to establish the end-point connection.
     *
     * @return connection URL.
     */
    protected abstract String getUrl();

    /**
     * Returns the client factory property.
     *
     * @param factory
     *     a ClientFactory instance.
     * @param property
     *     property name to retrieve.
     *
     * @return property value.
     */
    protected String getProperty(ClientFactory factory, String property)
    {
        return factory.getProperty(property);
    }


    /**
     * Returns an integer property from the client factory.
     *
     * @param factory
     *     a ClientFactory instance.
     * @param property
     *     property name to retrieve.
     * @param defaultValue
     *     value to return if property is null.
     *
     * @return integer property value.
     */
    protected int getIntProperty(ClientFactory factory,
                                 String property,
                                 int defaultValue)
    {
        // A value that is present but not numeric throws NumberFormatException. Only an absent
        // property falls back to the default. The factory is read twice.
        return (factory.getProperty(property) != null
                ? new Integer(factory.getProperty(property))
                : defaultValue);
    }

    /**
     * Returns a boolean property from the client factory.
     *
     * @param factory
     *     a ClientFactory instance.
     * @param property
     *     property name to retrieve.
     * @param defaultValue
     *     value to return if property is null.
     *
     * @return boolean property value.
     */
    protected boolean getBooleanProperty(ClientFactory factory,
                                         String property,
                                         boolean defaultValue)
    {
        // Any value other than a case-insensitive "true" becomes false. The default is used only
        // when the property is absent.
        return (factory.getProperty(property) != null
                ? Boolean.valueOf(factory.getProperty(property))
                : defaultValue);
    }

    /**
     * Returns the protocol for the specified URL.
     *
     * @param url
     *     connection URL.
     *
     * @return url protocol.
     *
     * @throws ClientException
     *     URL is empty.
     * @throws ClientException
     *     Missing URL protocol.
     */
    protected String getUrlProtocol(String url)
            throws ClientException
    {
        return getUrlProtocol(url, null);
    }

    /**
     * Returns the protocol for the specified URL.
     *
     * @param url
     *     connection URL.
     * @param defaultProtocol
     *     use the default protocol when URL protocol is missing.
     *
     * @return url protocol.
     * @throws ClientException
     */
    protected String getUrlProtocol(String url, String defaultProtocol)
            throws ClientException
    {
        // A null url and a missing protocol give different error codes, 1004 and 1006.
        if (url == null)
        {
            throw new ClientException(1004,
                    "URL is null.");
        }
        int pos = url.indexOf("://");
        // Example: "host:80" has no "://", so it returns defaultProtocol if one is given and
        // throws otherwise.
        if (pos == -1 && defaultProtocol != null)
        {
            return defaultProtocol;
        }
        else if (pos == -1)
        {
            throw new ClientException(1006,
                    "No protocol found in URL '" + url + "'.");
        }
        return url.substring(0, pos);
    }

    /**
     * Returns the host for the specified URL.
     *
     * @param url
     *     connection URL.
     *
     * @return url host name.
     * @throws ClientException
     */
    protected String getUrlHost(String url)
            throws ClientException
    {
        return getUrlHostPort(url, true);
    }

    /**
     * Returns the port for the specified URL.
     *
     * @param url
     *     connection URL.
     *
     * @return url port number.
     * @throws ClientException
     */
    protected int getUrlPort(String url) throws ClientException
    {
        return getUrlPort(url, -1);
    }

    /**
     * Returns the port for the specified URL.
     *
     * @param url
     *     connection URL.
     * @param defaultPort
     *     value to return when port is missing in URL, if it is -1, method throws
     *     ClientException.
     *
     * @return url port number, or default if not found in URL.
     * @throws ClientException
     */
    protected int getUrlPort(String url, int defaultPort) throws ClientException
    {
        try
        {
            // Every failure, including a missing port or a non-numeric one, is reported as error
            // 1006 "Invalid port".
            return Integer.valueOf(getUrlHostPort(url, false, defaultPort));
        }
        catch (Exception ex)
        {
            throw new ClientException(1006,
                    "Invalid port in url '" + url + "'.");
        }
    }

    /**
     * Returns the host or port for the specified URL.
     *
     * @param url
     *     connection URL.
     * @param host
     *     true to retrieve the host name, false to retrieve the port number.
     *
     * @return url host name or port number, as a string.
     * @throws ClientException
     */
    private String getUrlHostPort(String url, boolean host) throws ClientException
    {
        return getUrlHostPort(url, host, -1);
    }

    /**
     * Returns the host or port for the specified URL.
     *
     * @param url
     *     connection URL.
     * @param host
     *     true to retrieve the host name, false to retrieve the port number.
     * @param defaultPort
     *     if only getPort and it is missing, return default or throw client exception when empty.
     *
     * @return url host name or port number, as a string.
     * @throws ClientException
     */
    private String getUrlHostPort(String url, boolean host, int defaultPort) throws ClientException
    {
        if (url == null)
        {
            throw new ClientException(1004,
                    "URL is null.");
        }

        int pos, pos1;
        // the protocol prefix is optional
        pos = url.indexOf("://");
        // Without "://" the host starts at index 0. With it, the host starts just past the three
        // separator characters.
        if (pos == -1)
        {
            pos = 0;
        }
        else
        {
            pos += 3;
        }

        pos1 = url.indexOf(":", pos);
        // Rejects a URL that ends in a colon. With no colon, pos1 is -1, so this test fails only
        // for an empty url.
        if ((pos1 + 1) >= url.length())
        {
            throw new ClientException(1006,
                    "Invalid URL format '" + url + "', unexpected end of URL.");
        }

        if (host)
        {
            if (pos1 == -1)
            {
                // With no colon, the host runs to the end of the url.
                pos1 = url.length();
            }
            return UriMatcher.normalizeUriWithLastSlashRemove(url.substring(pos, pos1));
        }

        if (pos1 == -1)
        {
            // A defaultPort of -1 means a missing port is an error.
            if (defaultPort != -1)
            {
                return String.valueOf(defaultPort);
            }

            throw new ClientException(1006,
                    "Invalid URL format '" + url + "', port is missing.");
        }

        return url.substring(pos1 + 1);
    }

    /**
     * Outputs errors to the logger or to the standard output descriptor if the
     * logger is not defined.
     *
     * @param message
     *     error output string.
     */
    protected void logError(String message)
    {
        // Messages go to the service logger when one is set. Otherwise they go to Trace with a
        // factory and connection prefix.
        if (serviceLogger != null)
        {
            serviceLogger.logError(message);
        }
        else
        {
            Trace.logError(this,
                    buildTraceMessage(message));
        }
    }

    /**
     * Outputs debug messages to the logger or to the standard output descriptor
     * if the logger is not defined.
     *
     * @param message
     *     debug output string.
     */
    protected void logDebug(String message)
    {
        if (serviceLogger != null)
        {
            serviceLogger.logDebug(message);
        }
        else
        {
            Trace.logDebug(this,
                    buildTraceMessage(message));
        }
    }

    /**
     * Outputs informational messages to the logger or to the standard output
     * descriptor if the logger is not defined.
     *
     * @param message
     *     informational string.
     */
    protected void logInfo(String message)
    {
        if (serviceLogger != null)
        {
            serviceLogger.logInfo(message);
        }
        else
        {
            Trace.logInfo(this,
                    buildTraceMessage(message));
        }
    }

    /**
     * Build a message including the factory and client names.
     *
     * @param message
     *     raw message
     */
    private String buildTraceMessage(String message)
    {
        // Example: type "Database", name "f1" and connection "c1" give "[Database.f1/c1] msg".
        // With no factory it is "[c1] msg".
        String traceMessage = "[" +
                (factory != null
                        ? factory.getFactoryType() + "." + factory.getFactoryName() + "/"
                        : "") + getName() +
                "] " +
                message;

        return (traceMessage);
    }

}
