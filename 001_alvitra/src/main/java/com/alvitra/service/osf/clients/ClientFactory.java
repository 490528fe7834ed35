package com.alvitra.service.osf.clients;

import com.alvitra.sdo.excp.ClientException;

import java.io.Serializable;
import java.util.List;
import java.util.Properties;

import javax.naming.Referenceable;

/**
 * Defines an abstract interface for creating reliable connections and client libraries.
 */
public interface ClientFactory extends Referenceable, Serializable
{

    /**
     * Number of milliseconds contained in a second.
     */
    public final static long Second = 1000;
    /**
     * Number of milliseconds contained in a minute.
     */
    public final static long Minute = Second * 60;
    /**
     * Number of milliseconds contained in an hour.
     */
    public final static long Hour = Minute * 60;
    /**
     * Number of milliseconds contained in a day.
     */
    public final static long Day = Hour * 24;

    /**
     * Unique name used when recording classpath registers properties associated to the factory. This name can be used to
     * retrieve the instance of the factory in the classpath property.
     *
     * @return unique name of the factory for which properties are being defined.
     */
    public String getFactoryName();

    /**
     * Sets the factory name.
     *
     * @param factoryName factory name.
     */
    public void setFactoryName(String factoryName);

    /**
     * Gets the factory description.
     *
     * @return factory description.
     */
    public String getDescription();

    /**
     * Sets the factory description.
     *
     * @param description factory description
     */
    public void setDescription(String description);


    /**
     * Gets the general type of client factory.
     *
     * @return Factory type (Database, WebService, MQ).
     */
    public String getFactoryType();

    /**
     * Sets the type of factory.
     *
     * @param factoryType factory type.
     */
    public void setFactoryType(String factoryType);


    /**
     * Gets the major version number of the client factory.
     *
     * @return major client factory version number.
     */
    public int getMajorVersion();

    /**
     * Gets the minor version number of the client factory.
     *
     * @return minor client factory version number.
     */
    public int getMinorVersion();

    /**
     * Gets the vendor string for the factory.
     *
     * @return vendor string.
     */
    public String getVendorString();

    /**
     * Defines the default user for the factory.
     *
     * @param defaultUser default user
     */
    public void setDefaultUser(String defaultUser);

    /**
     * Retrieves the default user for the factory.
     *
     * @return default user.
     */
    public String getDefaultUser();

    /**
     * Defines the default user password for the factory.
     *
     * @param defaultPassword default password
     */
    public void setDefaultPassword(String defaultPassword);

    /**
     * Returns the default user password for the factory.
     *
     * @return defaultPassword default password
     */
    public String getDefaultPassword();


    /**
     * Specifies whether the client connectivity will be managed or not.
     *
     * @return boolean flag indicating whether connections may exhibit transient behaviour.
     */
    public boolean isManaged();

    /**
     * Sets the managed flag.
     *
     * @param manage managed flag.
     */
    public void setManaged(boolean manage);

    /**
     * Specifies whether the connections established will be managed automatically to ensure reliable connectivity.
     *
     * @param reliable flag indicating whether connections to resources will be monitored or not.
     */
    public void setReliable(boolean reliable);

    /**
     * Indicates whether the connections established are managed automatically to ensure reliable connectivity.
     *
     * @return flag indicating whether connections to resources are monitored or not.
     */
    public boolean isReliable();

    /**
     * Retries for reconnection attempts when connections fail.
     *
     * @param reconnectRetries number of reconnection attempts to attempt retry behavior.
     */
    public void setReconnectRetries(int reconnectRetries);

    /**
     * Returns the count of reconnection attempts to retry when connectivity failures are detected.
     *
     * @return the count of reconnection attempts when retry behavior is specified.
     */
    public int getReconnectRetries();


    /**
     * Pings a connection that has been previously defined using the connection's factory name.
     *
     * @param connectionName
     *          Name of the connection as defined in the factory configuration.
     *
     * @return
     *          Round trip latency in milliseconds.
     *
     * @throws ClientException
     *          The connection is in an invalid state or null connection specified.
     */
    public int pingConnection(String connectionName) throws ClientException;

    /**
     * Returns the URL used to define the end point of the connector.
     *
     * @return url
     */
    public String getUrl();

    /**
     * Defines the URL for the end point of the connector.
     *
     * @param url connection end point for which connector resources are managed.
     */
    public void setUrl(String url);

    /**
     * Destroys all connections within the factory and releases any resources used in the factory.
     *
     * @throws ClientFactoryConfigurationException
     *          The factory could not be successfully destroyed. Check the configuration and active references
     *          to connections prior to destroying.
     */
    public void destroyAll() throws ClientFactoryConfigurationException;

    /**
     * Retrieves a connector to a given URL end-point for the specified name.
     *
     * @param connectorName
     *          Name of the connection defined within the factory.
     *
     * @return ClientConnection object which points to the end-point defined to URL specified.
     *
     * @throws ClientFactoryConfigurationException
     *          Client factory was not properly configured to support connectivity and construction of connections.
     */
    public ClientConnection lookupConnection(String connectorName) throws ClientFactoryConfigurationException;

    /**
     * Lists all the properties defined within the factory.
     *
     * @return list of property names defined within the factory.
     */
    public List<String> listProperties();

    /**
     * Removes a connection from the factory collection of managed connection names. After removal, the connection
     * is no longer managed by the factory in subsequent 'reliable connection manage' cycles.
     *
     * @param connectionName name of connection defined within the factory.
     *
     * @throws ClientFactoryConfigurationException
     *          The connection could not be purged successfully.
     */
    public void removeConnection(String connectionName) throws ClientFactoryConfigurationException;

    /**
     * Lists all the connection names defined within the factory.
     *
     * @return list of connection names defined within the factory.
     */
    public List<String> listConnections();


    /**
     * Returns a previously registered property from the factory. If the property is not defined previously, null is
     * returned.
     *
     * @param propertyName name of the property that has been previously registered.
     *
     * @return property value associated with parameter 'propertyName'. If the property is not defined, null is returned.
     */
    public String getProperty(String propertyName);

    /**
     * Registers a new property with a unique identifier within the client factory. Properties can later be retrieved
     * and inspected during the lifetime of the factory.
     *
     * @param propertyName  name of the property to be registered.
     *
     * @param propertyValue value associated with the property to be registered.
     *
     * @throws ClientFactoryConfigurationException
     *          An error occurred while registering the property value. Duplicate entry or a runtime configuration
     *          problem was encountered.
     */
    public void setProperty(String propertyName, String propertyValue) throws ClientFactoryConfigurationException;


    /**
     * Gets the classloader associated to the client factory.
     *
     * @return class loader.
     */
    public ClassLoader getClassLoader();

    /**
     * Returns reliable connection interval when connections are managed.
     *
     * @return Interval period reliable connections are tested.
     */
    public long getCheckInterval();

    /**
     * Defines the connection check interval. In other words, the time in between connection objects are checked for
     * viability.
     *
     * @param checkInterval duration of time active connections are checked in milliseconds.
     */
    public void setCheckInterval(long checkInterval);

    /**
     * Returns the desired timeout value for a new connection in milliseconds.
     *
     * @return timout value in milliseconds.
     */
    public int getConnectionTimeout();

    /**
     * Sets the desired timeout value for new connections in milliseconds.
     *
     * @param timeout value in milliseconds.
     */
    public void setConnectionTimeout(int timeout);

    /**
     * Returns the connection's underlying classname instance type for which connections supported by the client factory
     * are derived from.
     *
     * @return connection class name.
     */
    public String getConnectionClassName();

    /**
     * Defines the class name for the underlying connections supported by the factory.
     *
     * @param connectionClassName classname of objects created as part of the connection pool.
     */
    public void setConnectionClassName(String connectionClassName);


    /**
     * Creates a new connection using previously cached default connection parameters. The connection is not managed
     * at this point but can later be used within the pool of managed connections if 'reliable connectivity' is enforced
     * within the factory configuration.
     *
     * @return a newly allocated connection.
     *
     * @throws ClientException The factory could not build a new connection using the parameters provided or the driver
     *                         could not be properly loaded.
     */
    public ClientConnection createConnection() throws ClientException;

    /**
     * Creates a new named connection using the specified credentials. The connection is not
     * managed at this point but can later be used within the pool of managed connections if 'reliable connectivity'
     * is enforced within the factory configuration.
     *
     * @param connectionName Name of the connection to be created.
     * @param user     Username to be used to access the underlying connection.
     * @param password Password authorization credentials of the username specified.
     * @return a newly allocated connection.
     *
     * @throws ClientException The factory could not build a new connection using the parameters provided or the driver
     *                         could not be properly loaded.
     */
    public ClientConnection createConnection(final String connectionName, final String user, final String password) throws ClientException;

    /**
     * Returns a list of the factory properties.
     *
     * @return defined factory properties.
     */
    public Properties getProperties();
}
