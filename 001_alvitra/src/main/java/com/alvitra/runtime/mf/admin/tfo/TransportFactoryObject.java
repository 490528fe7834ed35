package com.alvitra.runtime.mf.admin.tfo;

import com.alvitra.Trace;
import com.alvitra.lib.utils.Base64;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.lib.utils.MacroProcessor;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.sdo.excp.TransportException;
import com.alvitra.sef.FabricComponent;
import com.alvitra.service.osf.transports.TransportConnection;
import com.alvitra.service.osf.transports.TransportFactory;
import com.alvitra.service.osf.transports.TransportURL;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jms.ConnectionFactory;
import javax.naming.NamingException;
import javax.naming.Reference;

/**
 * Describes a platform messaging service Transport Factory.  These
 * values are used to set up transport factories from a vendor specific
 * set of Service Provider Interface (SPI) classes.
 * 
 */
public class TransportFactoryObject implements TransportFactory
  {
    /** The default userId for this connection factory **/
    private String dfltUserId = "";

    /** The default password for this connection factory **/
    private String dfltPassword = "";

    /** isReliable /DEFAULT /BOOLEAN Makes this a reliable connection **/
    private boolean isReliable = true;

    /** isManaged /DEFAULT /BOOLEAN Is lifecycle managed by container **/
    private boolean isManaged = false;

    /** factoryType /DEFAULT /VARCHAR Connection factory type **/
    private String factoryType = "";

    /** factoryName /DEFAULT /VARCHAR Connection factory name $(/es) **/
    private String factoryName = "";

    /** factoryDesc /DEFAULT /TEXT _Descriptive name of factory $(/es) **/
    private String factoryDesc = "";

    /** checkInterval /DEFAULT /LONG  Interval to check JMS broker **/
    private long checkInterval = 10000;     // poll interval in milliseconds

    /** reconnectInterval /DEFAULT /LONG Interval between attempts **/
    private long reconnectInterval = 10000; // time interval for rec. in msecs

    /** reconnectRetries /DEFAULT /INTEGER Retries after which give up **/
    private int reconnectRetries = 3;
    
    /** loginTimeout /DEFAULT /INTEGER Seconds given to open a connection **/
    private int loginTimeout = 3;

    /** className /DEFAULT /VARCHAR Name of JMS connection factory **/
    private String className = "";
    
    /** validatorClassName /DEFAULT /VARCHAR Name of connection state validator **/
    private String validatorClassName = "";

    /** url /DEFAULT /TEXT The JMS broker connection URL **/
    private String url = "";

    /** minorVersion /SYSTEM /INTEGER The minor version number **/
    private int minorVersion = 1;

    /** majorVersion /SYSTEM /INTEGER The major version number **/
    private int majorVersion = 0;

    /** vendorString /SYSTEM /STRING The name and version of this vendor **/
    private String vendorString = "Transport Factory Version ";

    // Connection factory properties, applied through its setters.
    private Properties factoryProperties = new Properties();

    /**
     * Transient: after deserialisation this is null until createConnection calls initFactory
     * again.
     */
    private transient ConnectionFactory connectionFactory = null;
    
    // Connections created by this factory, keyed by name.
    private transient Hashtable<String, TransportConnection> connectionPool =
      new Hashtable<String, TransportConnection>();   
    
    /**
     * Serialization hook: the transient pool would otherwise be null after reading, breaking
     * createConnection and lookupConnection. Live connections are not carried over.
     */
    private Object readResolve()
      {
        useTransientClassLoader = false;
        connectionPool = new Hashtable<String, TransportConnection>();
        return this;
      }

    // Attributes used for internal purposes only.
    /** useTransientClassLoader /SYSTEM /BOOLEAN Uses internal JAR flag **/
    protected transient boolean useTransientClassLoader = false;
    
    protected transient FabricComponent component = null;
    
    protected TransportFactoryObject()
      {
        useTransientClassLoader = false;
      }
    
    protected ClassLoader getClassLoader()
      throws TransportConfigurationException, RuntimeException
      {
        return TransportConfigurationFactory.lookupClassLoader(this); 
      }
    
    protected void setTransient(boolean useTransient)
      {
        useTransientClassLoader = useTransient;
      }
    
    public boolean isTransient()
      {
        return useTransientClassLoader;
      }
    
    /**
     * Creates a named connection for the connection factory and adds it to the pool.
     */
    @Override
    public TransportConnection createConnection(String connectionName,
        String userName, String password) throws TransportException
      {
        // The provider factory is built lazily on first use and then reused by every connection
        // this factory creates.
        if (connectionFactory == null)
          {
            initFactory(false);
          }
        TransportConnection con =
          new TransportConnectionImpl(connectionName,
                                      userName, password, this);
        // A name already in the pool is replaced without disconnecting the earlier connection.
        connectionPool.put(connectionName, con);
        return con;
      }

    @Override
    public TransportConnection createConnection()
        throws TransportException
      {
        return createConnection(
            "Sys$Default." + getFullName(), getDefaultUser(), getDefaultPassword());
      }
    
    ConnectionFactory getConnectionFactory()
      {
        return connectionFactory;
      }
    
    /**
     * Gets a descriptive name of the factory.
     * 
     * @return the description of the factory
     */
    @Override
    public String getDescription()
      {
        return factoryDesc;
      }

    /**
     * Sets the descriptive name of the factory
     * 
     * @param desc
     *          The description to assign to the factory
     */
    @Override
    public void setDescription(String desc)
      {
        factoryDesc = desc;
      }

    /**
     * Gets the default password for the system. This is the password used if no
     * password is supplied
     * 
     * @return the default password
     */
    @Override
    public String getDefaultPassword()
      {
        // Macros are stored as given; other values are Base64 text, so the decode here must match
        // the encode in setDefaultPassword.
        if(MacroProcessor.isMacro(dfltPassword))
          return dfltPassword;
        else
          return new String(Base64.decode(dfltPassword));
      }

    /**
     * Set the default password for the system. This is the password used if no
     * password is supplied
     * 
     * @param passwd
     *          The default password (can contain macros)
     */
    @Override
    public void setDefaultPassword(String passwd)
      {
        // Macro values stay unencoded so they can still be recognised and expanded later;
        // everything else is stored Base64 encoded.
        if(MacroProcessor.isMacro(passwd))
           dfltPassword = passwd;
         else
           dfltPassword = Base64.encodeBytes(passwd.getBytes());
      }

    /**
     * Get the default user id for this connection factory
     * 
     * @return the default user id
     */
    @Override
    public String getDefaultUser()
      {
        return dfltUserId;
      }

    /**
     * @return the majorVersion
     */
    @Override
    public int getMajorVersion()
      {
        return this.majorVersion;
      }

    /**
     * @return the minorVersion
     */
    @Override
    public int getMinorVersion()
      {
        return this.minorVersion;
      }

    @Override
    public String getFactoryName()
      {
        return factoryName;
      }

    /*
     * (non-Javadoc)
     * 
     * @see javax.naming.Referenceable#getReference()
     */
    @Override
    public Reference getReference() throws NamingException
      {
        return null;
      }

    /**
     * Sets the target url for this connection factory. This represents the
     * default url for the target system.
     * 
     * @param dfltURL
     *          target url
     */
    @Override
    public void setDefaultUrl(String dfltURL)
      {
        // The URL list is comma separated and its first entry is the default. If the new default
        // is already present it is moved to the front and its other copies are dropped; otherwise
        // it is prepended to the existing list.
        if((url != null) && (url.length() != 0))
          if (url.contains(dfltURL))
            {
              String oldUrl = url;
              url = dfltURL; // Keep the default default.
              // Now we add all the non default entries to the end.
              StringTokenizer tokenizer = new StringTokenizer(oldUrl, URL_SEPARATOR);
              while(tokenizer.hasMoreTokens())
                {
                  String temp = tokenizer.nextToken();
                  // Tokens are trimmed only for comparison, so surrounding spaces on kept entries
                  // are preserved.
                  if(!temp.trim().equals(dfltURL))
                      url += ("," + temp);
                }
            } 
          else
            url = dfltURL + URL_SEPARATOR + url;
        else
          url = dfltURL;
      }

    /**
     * Gets the target url for this connection factory. This represents the
     * default url for the target system.
     * 
     * @return target url
     */
    @Override
    public String getDefaultUrl()
    {
      // Only the first url on the list is the default.
      if (url != null) {
        int index = url.indexOf(URL_SEPARATOR);
        if (index != -1)
          return url.substring(0, index);
      }
      return url;
    }

    /**
     * @return the transportReconnectRetries
     */
    @Override
    public int getTransportReconnectRetries()
      {
        return this.reconnectRetries;
      }

    /**
     * @return the vendor string
     */
    @Override
    public String getVendorString()
      {
        return this.vendorString;
      }

    /**
     * Gets whether a factory is lifecycle managed by container.
     * 
     * @return boolean indicating if lifecycle managed
     */
    @Override
    public boolean isLifeCycleManaged()
      {
        return isManaged;
      }

    /**
     * Gets whether a connection is reliable.
     * 
     * @return a boolean indicating if a connection is reliable
     */
    @Override
    public boolean isReliableConnection()
      {
        return isReliable;
      }

    /**
     * Sets the unique user id identifying the user to the transport system
     * 
     * @param usr
     *          the user id assoc. with this connection factory
     */
    @Override
    public void setDefaultUser(String usr)
      {
        dfltUserId = usr;
      }

    /**
     * Sets whether a factory is lifecycle managed by container.
     * 
     * @param isManaged
     *          lifecycle managed flag
     */
    @Override
    public void setLifeCycleManaged(boolean isManaged)
      {
        this.isManaged = isManaged;
      }

    /**
     * Set the name of the factory.
     * 
     * @param name
     *          the name of the factory.
     */
    @Override
    public void setFactoryName(String name)
      {
        factoryName = name;
      }

    /**
     * Sets whether a connection is reliable.
     * 
     * @param isReliable
     *          flag to set as reliable or unreliable
     */
    @Override
    public void setReliableConnection(boolean isReliable)
      {
        this.isReliable = isReliable;
      }

    /**
     * Sets the maximum number of retries to use to reestablish the the client
     * connection in event of a transport failure.
     */
    @Override
    public void setTransportReconnectRetries(int retries)
      {
        this.reconnectRetries = retries;
      }

    /**
     * The number of seconds alloted to establish a connection. The
     * default is 3 seconds.
     * 
     * @param seconds time given to a broker connection in seconds
     */
    @Override
    public void setConnectionTimeout(int seconds)
      {
        loginTimeout = seconds;
      }

    /**
     * Gets the factory type
     * 
     * @return the type of factory
     */
    @Override
    public String getFactoryType()
      {
        return this.factoryType;
      }

    /**
     * Sets the type of factory.
     * 
     * @param type
     *          the type of factory
     */
    @Override
    public void setFactoryType(String type)
      {
        this.factoryType = type;
      }

    // Does nothing.
    @Override
    public void pingConnection() throws TransportException {}

    /**
     * Initialize the factory by instantiating the configured connection
     * factory class with the factory's class loader.
     */
    protected void initFactory(boolean noParms) throws RuntimeException
      {
        try
          {
            // The context loader is switched so the provider class can find its own resources
            // while it is created. It is restored only on success; if creation throws, the thread
            // keeps the factory's loader.
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(getClassLoader());
            this.connectionFactory = (ConnectionFactory)
                ClassUtils.createFromClassName(this, getConnectionFactoryClass(), getClassLoader());
            Thread.currentThread().setContextClassLoader(loader);
            
            // A true noParms leaves the provider factory at its own defaults and skips the
            // configured properties.
            if (!noParms)
                setParameters();
          }
        catch(TransportConfigurationException error)
          {
            throw new RuntimeException(error);
          }
        catch(UtilitiesException ex)
          {
            ex.printStackTrace();
            throw new RuntimeException(ex);
          }
      }

    private void setParameters()
      {
        if(connectionFactory != null)
          {
            // Properties are matched by setter name without the "set" prefix, for example
            // setBrokerURL reads property "BrokerURL". Empty values are skipped, keeping the
            // provider default.
            HashMap<String, Method> setters = getSetters(connectionFactory.getClass());
            Set<String> keys = setters.keySet();
            Iterator<String> iter = keys.iterator();
            while(iter.hasNext())
              {
                String param = iter.next();
                String value = factoryProperties.getProperty(param);
                if((value != null) && (value.length() > 0))
                  {
                    try
                      {
                        Method method = setters.get(param);
                        Class paramClass = method.getParameterTypes()[0];
                        // convertValue returns null for parameter types it does not handle, so
                        // such setters receive null; number format errors are not caught here and
                        // escape to the caller.
                        method.invoke(connectionFactory,
                            new Object[] { convertValue(value, paramClass)});
                      }
                    catch(InvocationTargetException error)
                      {
                        Trace.logError(this,
                                         "Unable to set Transport Factory parameter: " +
                                         error.getMessage());
                      }
                   catch(IllegalAccessException error)
                     {
                       Trace.logError(this,
                                        "Unable to set Transport Factory parameter: " +
                                        error.getMessage());
                     }
                  }
              }
          }
      }

    protected void initParameterList() throws TransportConfigurationException
      {
        // Seeds one empty property per provider setter, so listFactoryProperties and setProperty
        // know the valid names; empty values are later skipped by setParameters.
        if(connectionFactory != null)
          {
            HashMap<String, Method> setters = getSetters(connectionFactory.getClass());
            Set<String> keys = setters.keySet();
            Iterator<String> iter = keys.iterator();
            while(iter.hasNext())
              {
                String param = iter.next();
                factoryProperties.put(param, "");
              }
          }
      }

    private static HashMap<String, Method> getSetters(Class clazz)
      {
        HashMap<String, Method> setters = new HashMap<String, Method>();
        Method[] allMeths = clazz.getMethods();
        for(int i = 0; i < allMeths.length; i++)
          {
            if(allMeths[i].getName().startsWith("set") && // $NON-NLS-1$
                (allMeths[i].getParameterTypes().length == 1))
              {
                // Overloaded setters share a key and only one of them is kept, whichever
                // getMethods returns last.
                setters.put(allMeths[i]
                    .getName()
                    .substring("set".length()), allMeths[i]); // $NON-NLS-1$
              }
          }
        return setters;
      }

    /**
     * Supports String and the primitive number and boolean types with their wrappers; any other
     * type yields null. Boolean parsing treats anything other than "true", ignoring case, as
     * false.
     */
    private static Object convertValue(String value, Class toClass)
      {
        Object result = null;
        if(String.class.equals(toClass))
          {
            return value;
          }
        else if((int.class.equals(toClass)) || (Integer.class.equals(toClass)))
          {
            result = new Integer(value);
          }
        else if((boolean.class.equals(toClass)) ||
            (Boolean.class.equals(toClass)))
          {
            result = new Boolean(value);
          }
        else if((double.class.equals(toClass)) ||
            (Double.class.equals(toClass)))
          {
            result = new Double(value);
          }
        else if((long.class.equals(toClass)) || (Long.class.equals(toClass)))
          {
            result = new Long(value);
          }
        else if((byte.class.equals(toClass)) || (Byte.class.equals(toClass)))
          {
            result = new Byte(value);
          }
        else if((float.class.equals(toClass)) || (Float.class.equals(toClass)))
          {
            result = new Float(value);
          }
        return result;
      }
    
    @Override
    public void destroyAll() throws TransportConfigurationException
      {
      }

    /**
     * Looks up a connection from the connection pool by name
     * 
     * @param connectionName
     * @return TransportConnection
     * @throws TransportConfigurationException
     */
    @Override
    public TransportConnection lookupConnection(String connectionName)
      throws TransportConfigurationException
      {
        if(!connectionPool.containsKey(connectionName))
          throw new TransportConfigurationException("Connection '"
              + connectionName + "' is not in pool");

        return connectionPool.get(connectionName);
      }

    /**
     * Removes a connection instance from the connection pool
     * 
     * @param connectionName
     * @throws TransportConfigurationException
     */
    @Override
    public void removeConnection(String connectionName)
        throws TransportConfigurationException
      {
        if(!connectionPool.containsKey(connectionName))
          throw new TransportConfigurationException("Connection '"
              + connectionName + "' is not in pool");

        // The entry is removed before disconnect is called. If disconnect itself calls back into
        // removeConnection, the second call finds no entry and raises the not-in-pool error.
        TransportConnection con = connectionPool.remove(connectionName);
        try
          {
            con.disconnect();
            con = null;
          }
        catch(TransportException ex)
          {
            throw new TransportConfigurationException(ex);
          }
      }

    /**
     * Gets a single property
     * 
     * @param name
     * @return String
     */
    @Override
    public String getProperty(String name) throws TransportConfigurationException
      {
        return factoryProperties.getProperty(name);
      }

    /**
     * Sets a single property for this factory
     * 
     * @param name
     * @param value
     */
    @Override
    public void setProperty(String name, String value)
      throws TransportConfigurationException
      {
        // Unknown names are still stored; the warning is the only check, and setParameters ignores
        // names with no matching setter.
        if(!factoryProperties.containsKey(name))
          Trace.logError(this,
                           "WARNING: Factory Property '" + name +
                           "' does not exist.");
        factoryProperties.setProperty(name, value);
      }

    /**
     * Returns the list of properties for this factory.
     * 
     * @return Properties
     */
    @Override
    public Properties getProperties()
      {
        return factoryProperties;
      }

    /**
     * @return the checkInterval
     */
    @Override
    public long getConnectionCheckInterval()
      {
        return this.checkInterval;
      }

    /**
     * @param checkInterval
     *          the checkInterval to set
     */
    @Override
    public void setConnectionCheckInterval(long checkInterval)
      {
        this.checkInterval = checkInterval;
      }

    /**
     * @return the reconnectInterval
     */
    @Override
    public long getReconnectInterval()
      {
        return this.reconnectInterval;
      }

    /**
     * @param reconnectInterval
     *          the reconnectInterval to set
     */
    @Override
    public void setReconnectInterval(long reconnectInterval)
      {
        this.reconnectInterval = reconnectInterval;
      }

    /**
     * The number of seconds alloted to establish a connection. The
     * default is 3 seconds.
     * 
     * @return time given to a broker connection in seconds
     */
    @Override
    public int getConnectionTimeout()
      {
        return loginTimeout;
      }

    /**
     * @return the className
     */
    @Override
    public String getConnectionFactoryClass()
      {
        return this.className;
      }

    /**
     * @param className
     *          the className to set
     */
    @Override
    public void setConnectionFactoryClass(String className)
      {
        this.className = className.trim();
      }

    /**
     * List all the factory property names, sorted. These properties can be
     * set by using the <code>setProperty</code> method.
     * 
     * @return Vector of property names
     * @throws TransportConfigurationException
     */
    @Override
    public Vector<String> listFactoryProperties() throws TransportConfigurationException
      {
        Vector<String> plist = new Vector<String>();
        SortedSet<String> set = new TreeSet<String>();
        // The sorted set already orders the names, so the later sort changes nothing.
        Enumeration e = factoryProperties.keys();
        while(e.hasMoreElements())
          {
            set.add(e.nextElement().toString());
          }
        Iterator props = set.iterator();
        while(props.hasNext())
          {
            plist.add(props.next().toString());
          }
        Collections.sort(plist);
        return plist;
      }

    /**
     * List all the connection names in the pool, sorted.
     * 
     * @return Vector of connection names
     */
    @Override
    public Vector<String> listConnections()
      {
        Enumeration cons = connectionPool.keys();
        Vector<String> clist = new Vector<String>();
        while(cons.hasMoreElements())
          clist.add(cons.nextElement().toString());
        Collections.sort(clist);
        return clist;
      }
    
    /**
     * Returns the string version of the transport configuration.
     */
    @Override
    public String toString()
      {
        return getFullName() + ".tfo";
      }

    public String getFullName()
      {
        return factoryType + "." + factoryName;
      }
    
    public static final String URL_SEPARATOR = ",";
    
    @Override
    public void setURLs(List<TransportURL> urls)
      {
        StringBuilder buffer = new StringBuilder();
        boolean first = true;
        for (TransportURL temp: urls)
          {
            if (!first)
              buffer.append(URL_SEPARATOR);
            else
              first = false;
            buffer.append(temp.toString());
          }
        this.url = buffer.toString();
      }
    
    private static final Pattern URL_PATTERN = Pattern.compile("(\\w+)://([^:]+):(\\d+)");
    
    @Override
    public List<TransportURL> getURLs()
      {
        List<TransportURL> result = new ArrayList<TransportURL>();
        if (this.url != null)
          {
            // A trailing or doubled separator gives no empty token, because StringTokenizer skips
            // empty tokens.
            StringTokenizer tokenizer = new StringTokenizer(url, TransportFactoryObject.URL_SEPARATOR);
            while (tokenizer.hasMoreTokens())
              {
                String temp = tokenizer.nextToken();
                Matcher matcher = URL_PATTERN.matcher(temp);
                if (matcher.find())
                  result.add(new TransportURL(matcher.group(1),
                                              matcher.group(2),
                                              Integer.parseInt(matcher.group(3))));
              }
          }
        return result;
      }

    @Override
    public void setConnectionStateValidatorClass(String validatorClassName)
      {
        this.validatorClassName = validatorClassName;
      }

    @Override
    public String getConnectionStateValidatorClass()
      {
        return validatorClassName;
      }

    protected void setFabricComponent(FabricComponent component)
      {
        this.component = component;
      }
    
    public FabricComponent getFabricComponent()
      {
        return this.component;
      }
}

/* end TransportFactoryObject */
