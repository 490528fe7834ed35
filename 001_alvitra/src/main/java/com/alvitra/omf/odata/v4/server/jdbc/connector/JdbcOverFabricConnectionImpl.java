/*
 * Connects to a dataspace through a FabricConnection. When the full name has no node part or its
 * node matches the runtime context's name, and the dataspace exists there, the connection comes
 * straight from the local dataspace manager. Otherwise, or when that attempt throws, a
 * DataspaceAccessor is created and wrapped by JDBCDriver together with the node's time zone. The
 * accessor is created lazily and cached in a field shared by openConnection and
 * getDataspaceAccessor, and disconnect closes the JDBC connection before the accessor.
 */
package com.alvitra.omf.odata.v4.server.jdbc.connector;

import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.ds.jdbc.JDBCDriver;
import com.alvitra.ds.persist.BaseStoreProperties;
import com.alvitra.runtime.RuntimeContext;

import java.io.Closeable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Jdbc interface over {@link FabricConnection}.
 */
public class JdbcOverFabricConnectionImpl extends AbstractJdbc implements 
    Closeable {
  /**
   * Container of the fabric server-side API.
   */
  private FabricConnection fabricConnection;
  
  /**
   * Access to the server-side API to the dataspace.
   * 
   * @see FabricConnection#createDataspaceAccessor(String, DataspaceType, String)
   */
  private DataspaceAccessor dataspaceAccessor;
    
  public JdbcOverFabricConnectionImpl(FabricConnection fabricConnection, 
      String dataspaceFullName) {
    super(dataspaceFullName);
    this.fabricConnection = fabricConnection;
  }
  
  @Override
  protected Connection openConnection() throws SQLException {
    // Only the local path uses the security manager, but a failure to get it aborts both paths
    // with an SQLException that keeps only the cause's message.
    com.alvitra.sef.security.SecurityManager sm;
    try {
      sm = this.fabricConnection.getSecurityManager();
    } catch (Exception e) {
      throw new SQLException("Failed to get security manager. Cause: " 
            + e.getMessage());
    }
    
    if (getNodeName() == null || 
        getNodeName().equals(RuntimeContext.getInstance().getName())) {
      // Dataspace on the same node.
      try {
        Properties connProps = new Properties();
        connProps.setProperty("systemDataspaces", "true");
        // If the dataspace is not known locally, control falls through to the accessor path.
        if (RuntimeContext.getInstance().getDataspaceManager()
            .existsDataspace(getDataspaceName())) {
          return RuntimeContext.getInstance().getDataspaceManager()
              .getJDBCConnection(getDataspaceName(), 
                  sm.getSecurityContext(), new BaseStoreProperties(connProps));
        }
      } catch (Exception e) {
        // Fall back to a connection through the dataspace accessor.
        new SQLException(e.getMessage());
      }
    }
    
    // An accessor left by an earlier getDataspaceAccessor call or connection is reused rather than
    // created again.
    if (this.dataspaceAccessor == null) {
      try {
        this.dataspaceAccessor = this.fabricConnection
            .createDataspaceAccessor(getNodeName(), 
                getDataspaceType(), getDataspaceName());
      } catch (Exception e) {
        throw new SQLException("Failed to open dataspace accessor to '" 
            + getDataspaceFullName() + "'. Cause: " + e.getMessage());
      }
    }

    // A failed time zone lookup leaves null, which is passed to the driver as is.
    TimeZone nodeTimezone = null;
    try {
      nodeTimezone = this.fabricConnection.getNodeTimezone();
    } catch (FabricConnectionException e) {
      // Ignore timezone.
    }
    return new JDBCDriver().connect(this.dataspaceAccessor, nodeTimezone);
  }
  
  /**
   * Returns access to dataspace.
   * 
   * @see FabricConnection#createDataspaceAccessor(String, DataspaceType, String)
   */
  public DataspaceAccessor getDataspaceAccessor() throws SQLException {
    // Uses the same lazy creation as openConnection, so whichever runs first creates the accessor
    // and the other reuses it.
    if (this.dataspaceAccessor == null) {
      try {
        this.dataspaceAccessor = this.fabricConnection
            .createDataspaceAccessor(getNodeName(), 
                getDataspaceType(), getDataspaceName());
      } catch (Exception e) {
        throw new SQLException("Failed to open dataspace accessor to '" 
            + getDataspaceFullName() + "'. Cause: " + e.getMessage());
      }
    }
    return this.dataspaceAccessor;
  }
  
  /**
   * Closes a connection.
   */
  public void disconnect() throws SQLException {
    super.disconnect();
    // The accessor is closed after the connection, which may have been built on it.
    if (this.dataspaceAccessor != null) {
      this.dataspaceAccessor.close();
    }
  }
  
  @Override
  public void close() {
    try {
      // Closeable.close cannot throw SQLException, so a failure is logged through Trace instead of
      // propagated.
      disconnect();
    } catch (SQLException e) {
      Trace.logException(this, e, true);
    }
  }
}
