/*
 * Describes a serializable, JNDI-referenceable factory that holds the settings for one JDBC URL
 * and produces DatabaseConnection objects from them. Callers set the URL, default credentials,
 * driver properties and connection defaults, then call createConnection, and later fetch or drop
 * keyed connections through lookupConnection and removeConnection, or all of them through
 * destroyAll.
 */
package com.alvitra.service.osf.jdbc;

import com.alvitra.runtime.RuntimeContextException;
import com.alvitra.runtime.mf.admin.dfo.JDBCConfigurationException;

import java.io.Serializable;
import java.sql.DriverPropertyInfo;
import java.util.List;
import java.util.Properties;

import javax.naming.Referenceable;

public interface JDBCFactory extends Referenceable, Serializable 
{
  /**
   * Time spans counted in milliseconds: Second is 1000, Minute is 60 × 1000, Hour is 60 × 60000
   * and Day is 24 × 3600000.
   */
  public final static long Day = 86400000;
  public final static long Hour = 3600000;
  public final static long Minute = 60000;
  public final static long Second = 1000;

  public String getFactoryName () ;
  public String getFactoryType () ;
  public String getDescription () ;
  public int getMajorVersion() ;
  public int getMinorVersion() ;
  public String getVendorString () ;
  public void setDefaultUser (String defaultUser) ;
  public String getDefaultUser () ;
  public void setDefaultPassword (String defaultPassword) ;
  public String getDefaultPassword () ;
  public void setDescription (String description) ;
  public String getUrl () ;
  public void setUrl (String url) ;
  public boolean isLifeCycleManaged () ;
  public void setLifeCycleManaged (boolean managed) ;
  public void setReliableConnection (boolean reliable) ;
  public boolean isReliableConnection () ;
  public void setReconnectRetries (int retries) ;
  public int getReconnectRetries () ;
  public void setPollingQuery (String pollingQuery) ;
  public String getPollingQuery () ;
  public String getJDBCDriverClassName () ;
  /**
   * Driver-specific settings go through these name-based accessors, which can fail with
   * JDBCConfigurationException; getProperties hands them back together as a java.util.Properties.
   */
  public void setProperty (String name, String value) throws JDBCConfigurationException;
  public String getProperty (String name) throws JDBCConfigurationException;
  public Properties getProperties () ;
  /**
   * Returns java.sql.DriverPropertyInfo entries, the form a JDBC driver uses to describe the
   * properties it accepts; fails on configuration or runtime context errors.
   */
  public List<DriverPropertyInfo> listDriverProperties () throws JDBCConfigurationException,RuntimeContextException;
  /**
   * Defaults named after the java.sql.Connection settings of the same name.
   */
  public void setAutoCommit (boolean ac) ;
  public boolean getAutoCommit () ;
  public void setCatalog (String catalog) ;
  public String getCatalog () ;
  public void setHoldability (int hold) ;
  public int getHoldability () ;
  public void setReadOnly (boolean rdo) ;
  public boolean getReadOnly () ;
  public void setTransactionIsolation(int level) ;
  public int getTransactionIsolation () ;
  public long getConnectionCheckInterval() ;
  public void setConnectionCheckInterval(long checkInterval) ;
  public void setReconnectInterval(long checkInterval) ;
  public long getReconnectInterval() ;
  public int getConnectionTimeout() ;
  public void setConnectionTimeout(int timeout) ;
  public int getQueryTimeout() ;
  public void setQueryTimeout(int queryTimeout) ;
  public void destroyAll () throws JDBCConfigurationException;
  /**
   * Three overloads: no arguments, a key, or a key with explicit user and password; that key is
   * what removeConnection and lookupConnection take.
   */
  public DatabaseConnection createConnection () throws JDBCConfigurationException;
  public DatabaseConnection createConnection (String key) throws JDBCConfigurationException;
  public DatabaseConnection createConnection (String key,String user,String password) throws JDBCConfigurationException;
  public void removeConnection (String key) throws JDBCConfigurationException;
  public DatabaseConnection lookupConnection (String key) throws JDBCConfigurationException;
}
