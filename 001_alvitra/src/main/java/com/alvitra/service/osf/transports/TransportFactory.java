package com.alvitra.service.osf.transports;

import com.alvitra.runtime.mf.admin.tfo.TransportConfigurationException;
import com.alvitra.sdo.excp.TransportException;

import java.io.Serializable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.naming.Referenceable;

/**
 * Transport factory interface.
 */

public interface TransportFactory extends Referenceable, Serializable {
    /**
     * Time unit durations in milliseconds
     */
    static final long Second = 1000;
    /**
     * Derived from Second: Minute is 60000, Hour is 3600000, Day is 86400000 milliseconds.
     */
    static final long Minute = Second * 60;
    static final long Hour = Minute * 60;
    static final long Day = Hour * 24;

    /**
     * Gets transport factory name
     *
     * @return Factory name
     */
    String getFactoryName();

    /**
     * Sets the factory name
     *
     * @param factoryName Factory name
     */
    void setFactoryName(String factoryName);

    /**
     * Gets transport factory type
     *
     * @return Factory type
     */
    String getFactoryType();

    /**
     * Sets the factory type
     *
     * @param factoryType Factory type
     */
    void setFactoryType(String factoryType);

    /**
     * Gets transport provider's major version number
     *
     * @return Major version number
     */
    int getMajorVersion();

    /**
     * Gets transport provider's minor version number
     *
     * @return Minor version number
     */
    int getMinorVersion();

    /**
     * Gets the vendor string
     *
     * @return Vendor string
     */
    String getVendorString();

    /**
     * Sets default username for the connection factory
     * @param defaultUser Username
     */
    void setDefaultUser(String defaultUser);

    /**
     * Gets default username used by connection factory
     *
     * @return Username
     */
    String getDefaultUser();

    /**
     * Sets default broker URL for the connection factory
     * @param url Broker URL
     */
    void setDefaultUrl(String url);

    /**
     * Gets default broker URL used by connection factory
     *
     * @return Broker URL
     */
    String getDefaultUrl();

    /**
     * Sets default password for the connection factory
     *
     * @param defaultPassword Password
     */
    void setDefaultPassword(String defaultPassword);

    /**
     * Gets default password used by connection factory
     *
     * @return Default password
     */
    String getDefaultPassword();

    /**
     * Gets is the publisher lifecycle managed
     *
     * @return True if the publisher's lifecycle is managed by the
     * service framework, otherwise false
     */
    boolean isLifeCycleManaged();

    /**
     * Sets the lifecycle management flag
     *
     * @param value True/False
     */
    void setLifeCycleManaged(boolean value);

    /**
     * Sets reliable connection
     *
     * @param reliableConnection "true" if reliable connection; "false" otherwise
     */
    void setReliableConnection(boolean reliableConnection);

    /**
     * Returns if this connection factory is reliable
     *
     * @return "true" if reliable; "false" otherwise
     */
    boolean isReliableConnection();

    /**
     * Sets transport reconnect retries
     *
     * @param transportReconnectRetries Number of reconnect retries
     */
    void setTransportReconnectRetries(int transportReconnectRetries);

    /**
     * Gets transport reconnect retries
     *
     * @return Number of reconnect retries
     */
    int getTransportReconnectRetries();

    /**
     * Pings a broker on default URL
     *
     * @throws com.alvitra.sdo.excp.TransportException
     */
    void pingConnection() throws TransportException;

    /**
     * Destroys all connections managed by this factory
     *
     * @throws TransportConfigurationException if there is an error
     *                                         destroying the connections
     */
    void destroyAll() throws TransportConfigurationException;

    /**
     * Find a registered connection by name.
     *
     * @param connectionName Connection name
     * @return Connection object, if the connection with the given name found;
     * otherwise null
     * @throws TransportConfigurationException If a connection with the given name is not defined
     */
    TransportConnection lookupConnection(String connectionName) throws TransportConfigurationException;

    /**
     * Lists all factory properties excluding system default properties
     *
     * @return List of factory properties
     * @throws TransportConfigurationException
     */
    Vector<String> listFactoryProperties() throws TransportConfigurationException;

    /**
     * Removes a connection with a given connection name
     *
     * @param connectionName Connection name
     * @throws TransportConfigurationException If a connection server error
     */
    void removeConnection(String connectionName) throws TransportConfigurationException;

    /**
     * Lists all connections
     *
     * @return List of connection names
     */
    Vector<String> listConnections();

    /**
     * Gets the value of factory property
     *
     * @param propertyName Property name
     * @return Property value, or null if the property isn't defined
     * @throws TransportConfigurationException
     */
    String getProperty(String propertyName) throws TransportConfigurationException;

    /**
     * Sets the value of factory property
     *
     * @param propertyName        Property name
     * @param propertyValue Property value
     * @throws TransportConfigurationException
     */
    void setProperty(String propertyName, String propertyValue) throws TransportConfigurationException;

    /**
     * Gets connection check intervfal
     *
     * @return Connection check interval
     */
    long getConnectionCheckInterval();

    /**
     * Sets connection check interval
     *
     * @param connectionCheckInterval check interval (ms)
     */
    void setConnectionCheckInterval(long connectionCheckInterval);

    /**
     * Sets the connection reconnect interval
     *
     * @param reconnectinterval Reconnect interval
     */
    public void setReconnectInterval(final long reconnectinterval);

    /**
     * Gets the connection reconnect interval
     *
     * @return Reconnect interval
     */
    public long getReconnectInterval();

    /**
     * Gets connection timeout
     *
     * @return Connection timeout
     */
    public int getConnectionTimeout();

    /**
     * Sets connection default timeout
     *
     * @param connectionTimeout Connection timeout (ms)
     */
    public void setConnectionTimeout(final int connectionTimeout);

    /**
     * Gets the Java class name for the factory
     *
     * @return Java class name
     */
    String getConnectionFactoryClass();

    /**
     * Sets the Java class name for the factory
     * @param connectionFactoryClass Java class name
     */
    void setConnectionFactoryClass(String connectionFactoryClass);

    /**
     * Connect to the broker on a default URL providing default user and password
     * @return Connection
     *
     * @Throws
     * com.alvitra.sdo.excp.TransportException
     */
    public TransportConnection createConnection() throws TransportException;

    /**
     * Connect to the broker on the given URL providing user and password
     * @param url Broker URL
     * @param username Username
     * @param password Password
     * @return Connection
     *
     * @throws com.alvitra.sdo.excp.TransportException
     */
    public TransportConnection createConnection(String url, String username, String password)
            throws com.alvitra.sdo.excp.TransportException;

    /**
     * Gets the list of url
     *
     * @return The list of url
     */
    public List<TransportURL> getURLs();

    /**
     * Sets the list of urls
     *
     * @param urls The list of urls
     */
    public void setURLs(final List<TransportURL> urls);

    /**
     * Sets connection state validator class
     * @param connectionStateValidatorClass Connection state validator class
     */
    void setConnectionStateValidatorClass(String connectionStateValidatorClass);

    /**
     * Gets connection state validator class
     *
     * @return Name of a class implementing connection state validator interface
     */
    String getConnectionStateValidatorClass();

    /**
     * Gets description
     *
     * @return Description
     */
    public String getDescription();

    /**
     * Sets description
     *
     * @param description Description
     */
    public void setDescription(final String description);

    /**
     * Gets properties
     *
     * @return Properties
     */
    public Properties getProperties();
}
