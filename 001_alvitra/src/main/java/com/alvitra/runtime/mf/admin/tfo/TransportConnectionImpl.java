/*
 * Wraps one JMS connection from the owning factory behind the platform's TransportConnection
 * interface, tracking a ConnectionState and reporting each state change and each failure to
 * optional listeners. connect opens the connection with the stored credentials and registers this
 * object as its JMS exception listener, so a provider failure reaches onException, which raises
 * the error and suspends; resume later builds a fresh connection. When the factory is marked
 * reliable, the first connect only starts an observer, and disconnect only stops it while it is
 * active. The javax.jms methods pass through to the live connection and refuse to run while none
 * is open, while stop and close are refused outright in favour of disconnect.
 */
package com.alvitra.runtime.mf.admin.tfo;

import com.alvitra.Logger;
import com.alvitra.Trace;
import com.alvitra.sdo.advisory.ConnectionStateChangeAdvisory;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.enums.Severity;
import com.alvitra.sdo.excp.TransportException;
import com.alvitra.service.osf.transports.ExceptionEventListener;
import com.alvitra.service.osf.transports.StateNotificationEventListener;
import com.alvitra.service.osf.transports.TransportConnection;
import com.alvitra.service.osf.transports.TransportConnectionObserver;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;

/**
 * A class that implements the javax.jms... transport connection interface.  This
 * implementation is specific to JMS.
 * 
 * 
 */
public class TransportConnectionImpl implements TransportConnection, ExceptionListener
  {
    /** The name of the connection (Fabric name) **/
    private String name = "";
    
    // The closest thing to a priority JMS provides (currently not implemented).
    private boolean primary = true;
    
    /** The JMS connection **/
    private Connection connection = null;
    
    /** Observer used for connection or failover recovery **/
    private TransportConnectionObserver observer = null;
    
    /** A logger that can be attached to transport connections **/
    private Logger logger = null;
    
    /** The current state of the connection **/
    private ConnectionState state = ConnectionState.CLOSED;
    
    /** A observerable state notification event listener **/
    private StateNotificationEventListener sneListener = null;
    
    /** Observable interface for transport exception notification **/
    private ExceptionEventListener excpListener = null;
    
    /**
     * Owner of this connection; supplies the JMS ConnectionFactory, the reliability flag and the
     * default URL, and holds the pool entry that disconnect removes.
     */
    private TransportFactoryObject factory = null;
    
    /**
     * Credentials passed on every createConnection call, by connect and by resume alike.
     */
    private String username = "";
    private String password = "";

    /**
     * Package-private: the factory's createConnection builds each instance and puts it in its pool
     * under this name, which disconnect later uses to remove it.
     */
    TransportConnectionImpl(String name, String username, String password, TransportFactoryObject factory)
      {
        this.name = name;
        this.username = username;
        this.password = password;
        this.factory = factory;
      }
    
    /**
     * Open a connection to the target client service.  If the factory
     * is configured for reliable connections, the first call starts a
     * connection observer instead of opening the connection directly.
     */
    @Override
    public void connect() throws TransportException
      {
        // Only the first call on a reliable factory takes this branch: it starts the observer and
        // returns without opening anything, leaving state unchanged. Once observer is set, later
        // calls fall through and open the connection directly.
        if (factory.isReliableConnection() && observer == null)
          {
            Trace.logInfo(this, "Starting reliable connection observer thread..");
            observer = new TransportConnectionObserver(factory, this);
            observer.start();
            return;
          }
        try
          {
            // CONNECTING is published before the provider is called, so a listener sees it even
            // when the open fails; on failure the state stays CONNECTING.
            setState(ConnectionState.CONNECTING);
            Trace.logInfo(this, "Opening new connection '" + getName() + "'.");
            Trace.logDebug(this, "\nBroker URL: " + factory.getDefaultUrl() + "\n");
        
            connection = factory.getConnectionFactory()
                                .createConnection(username, password);
            connection.start();
            // Registering this object as the JMS exception listener routes provider failures to
            // onException, which suspends the connection.
            connection.setExceptionListener(this);
            setState(ConnectionState.CONNECTED);
            Trace.logInfo(this, "Connection open.");
            logInfo("Opened new connection '" + getName() + "'.");
          } 
        catch(JMSException exception)
          {
            // Failures are reported three ways before being rethrown: to the exception listener
            // with code 047 and SEVERE severity, to the service logger, and with the provider's
            // linked cause when there is one.
            TransportException error = new TransportException(exception);
            error.setSeverity(Severity.SEVERE);
            error.setErrorCode("047");
            raiseException(error);
            logError("Connection Open Error: 047" + 
                      ", Reason: " + exception.getMessage());
            Exception linkedException = exception.getLinkedException();
            if(linkedException != null)
              logError("Linked Error: " + linkedException.getMessage());
            throw error;
          }
      }

    @Override
    public void disconnect() throws TransportException
      {
        // While the reliable observer is active, disconnect only stops it and returns; the JMS
        // connection, its state and its pool entry are left as they are.
        if (factory.isReliableConnection() && observer != null && observer.isActive())
          {
            Trace.logInfo(this, "Stopping reliable connection observer thread...");
            observer.stop();
            return;
          }
        try
          {
            if (connection != null)
              {
                setState(ConnectionState.CLOSING);
                connection.stop();
                connection.close();
                // Clearing the field makes every JMS pass-through method below throw until connect
                // or resume runs again.
                connection = null;
                setState(ConnectionState.CLOSED);
                Trace.logInfo(this, "Closed connection '" + getName() + "'.");
                logInfo("Closed connection '" + getName() + "'.");
              } 
            else 
              {
                setState(ConnectionState.CLOSED);
                Trace.logInfo(this, "Closed connection '" + getName() + "'.");
                logInfo("Closed connection '" + getName() + "'.");
              }
            // When the name is pooled, the factory's removeConnection drops the entry and calls
            // disconnect on it again; the field is already null by then, so that nested call takes
            // the else branch. A name missing from the pool throws instead and lands in the second
            // catch.
            factory.removeConnection(getName());
          }
        catch (JMSException ex)
          {
            // A JMS failure while stopping or closing is raised but not rethrown, and state is
            // forced to CLOSED; the connection field and the pool entry are left untouched.
            TransportException error = new TransportException(ex);
            Trace.logError(this, "Exception disconnecting '" + getName() + "': " + ex.getMessage());
            raiseException(error);
            setState(ConnectionState.CLOSED);
          } 
        catch (TransportConfigurationException ex)
          {
            Trace.logError(this, "Exception removing connection '" + getName() + "': " + ex.getMessage());
            // A pool error is reported with numeric code 1025 and SEVERE severity; the CLOSED
            // state set just before stays.
            TransportException excp = new TransportException(1025, ex.getMessage());
            excp.setConnectionName(getName());
            excp.setSeverity(Severity.SEVERE);
            raiseException(excp);
            logError("Connection remove error: " + ex.getMessage());
          }
      }

    @Override
    public void suspend()
      {
        // RECONNECTING is published before the close, so listeners see it whether or not the close
        // succeeds. Unlike disconnect, the connection is not stopped first and the pool entry is
        // kept.
        setState(ConnectionState.RECONNECTING);
        try
          {
            if (connection != null)
                connection.close();
            // Only reached when close succeeds; if close throws, the old connection stays in the
            // field.
            connection = null;
            Trace.logInfo(this, "Suspended active connection '" + getName() + "'.");
            logInfo("Suspended active connection '" + getName() + "'.");
          } 
        catch (JMSException ex)
          {
            // Errors here are raised and logged but not rethrown, so onException can call this
            // without catching anything.
            raiseException(new TransportException(ex));
            logError("Connection Suspend Error: " + ex.getErrorCode() +
                      ", Reason: " + ex.getMessage());
            Exception exl = ex.getLinkedException();
            if(exl != null)
              logError("Linked Error: " + exl.getMessage());
          }
      }

    @Override
    public void resume()
      {
        try
          {
            // Builds a new connection instead of restarting the old one, since suspend has closed
            // and dropped it. No CONNECTING state is published first.
            connection = factory.getConnectionFactory().createConnection(username, password);
            connection.start();
            connection.setExceptionListener(this);
            setState(ConnectionState.CONNECTED);
            Trace.logInfo(this, "Resumed active connection '" + getName() + "'.");
            logInfo("Resumed active connection '" + getName() + "'.");
          } 
        catch (JMSException ex)
          {
            // On failure the code is 048 and nothing is rethrown; the state keeps whatever it held
            // before, e.g. RECONNECTING when called after suspend, and if start fails the field
            // keeps the created but unstarted connection.
            Trace.logError(this, "Exception resuming connection '" + 
                getName() + "': " + ex.getMessage());
            TransportException excp = new TransportException(ex);
            excp.setSeverity(Severity.SEVERE);
            excp.setErrorCode("048");
            raiseException(excp);
            logError("Connection Resume Error: 048" + 
                      ", Reason: " + ex.getMessage());
            Exception exl = ex.getLinkedException();
            if(exl != null)
              logError("Linked Error: " + exl.getMessage());
          }
      }

    @Override
    public void forceStateCheck()
      {
        // Without a reliable factory and a started observer there is nothing to check, so the call
        // does nothing.
        if (factory.isReliableConnection() && observer != null)
          {
            observer.forceStateCheck();
          }
      }

    @Override
    public String getName()
      {
        return name;
      }

    @Override
    public Logger getServiceLogger()
      {
        return logger;
      }

    @Override
    public ConnectionState getState()
      {
        return state;
      }

    @Override
    public boolean isActive()
      {
        return true;
      }

    @Override
    public void setPrimary(boolean primary)
      {
        // TODO Implement me??  Not sure what the JMS analogy would be.
        this.primary = primary;
      }

    @Override
    public void setServiceLogger(Logger logger)
      {
        this.logger = logger;
      }
    
    @Override
    public boolean isPrimary()
      {
        return primary;
      }
    
    @Override
    public void setStateNotificationEventListener(StateNotificationEventListener listener)
      {
        sneListener = listener;
      }
    
    @Override
    public StateNotificationEventListener getStateNotificationEventListener()
      {
        return sneListener;
      }
    
    protected void logDebug(String msg)
      {
        // The logging helpers are silent until setServiceLogger supplies a logger; the Trace calls
        // elsewhere log regardless.
        if(logger != null)
          logger.logDebug(msg);
      }

    protected void logInfo(String msg)
      {
        if(logger != null)
          logger.logInfo(msg);
      }

    protected void logError(String msg)
      {
        if(logger != null)
          logger.logError(msg);
      }

    @Override
    public void setExceptionEventListener(ExceptionEventListener listener)
      {
        this.excpListener = listener;
      }

    @Override
    public ExceptionEventListener getExceptionEventListener()
      {
        return excpListener;
      }

    @Override
    public void raiseException(TransportException error)
      {
        // With no exception listener set, the error is dropped here; callers still log it and, in
        // connect, rethrow it. The connection name is stamped onto the error only when it is
        // delivered.
        if(excpListener != null)
          {
            error.setConnectionName(getName());
            excpListener.onEvent(error);
          }
      }

    protected void setState(ConnectionState state)
      {
        // The field changes even when no listener is set; with one, each change produces a new
        // advisory carrying the connection name, the new state and the factory's default URL,
        // which is the first entry of its comma-separated URL list.
        this.state = state;
        if(sneListener != null)
          {
            ConnectionStateChangeAdvisory e = 
              new ConnectionStateChangeAdvisory();
            e.setConnectionName(getName());
            e.setMessage("Connection State Changed to " + state.name());
            e.setState(state);
            e.setConnectionUrl(factory.getDefaultUrl());
            sneListener.onEvent(e);
          }
      }

    @Override
    public String getClientID() throws JMSException
      {
        // Each pass-through below refuses with an Illegal State JMSException while connection is
        // null: before the first connect, after disconnect, or after a successful suspend until
        // resume succeeds.
        if(connection == null)
          throw new JMSException("Connection not open (Illegal State).");
        return connection.getClientID();
      }

    @Override
    public ExceptionListener getExceptionListener() throws JMSException
      {
        if(connection == null)
          throw new JMSException("Connection not open (Illegal State).");
        return connection.getExceptionListener();
      }

    @Override
    public ConnectionMetaData getMetaData() throws JMSException
      {
        if(connection == null)
          throw new JMSException("Connection not open (Illegal State).");
        return connection.getMetaData();
      }

    @Override
    public void setClientID(String clientId) throws JMSException
      {
        if(connection == null)
          throw new JMSException("Connection not open (Illegal State).");
        connection.setClientID(clientId);
      }

    @Override
    public void setExceptionListener(ExceptionListener exceptionListener) throws JMSException
      {
        // Replacing the listener on the underlying connection displaces this object, so
        // onException stops receiving that connection's failures until connect or resume registers
        // it again.
        if(connection == null)
          throw new JMSException("Connection not open (Illegal State).");
        connection.setExceptionListener(exceptionListener);
      }

    /* (non-Javadoc)
     * @see javax.jms.Connection#start()
     */
    @Override
    public void start() throws JMSException
      {
        if(connection == null)
          throw new JMSException("Connection not open (Illegal State).");
        connection.start();
      }

    /* (non-Javadoc)
     * @see javax.jms.Connection#stop()
     */
    @Override
    public void stop() throws JMSException
      {
        // stop and close always throw, so the connection can only be shut down through disconnect,
        // which also updates state and the factory pool.
        throw new JMSException("Fabric error: Operation not supported.  " + 
            "Use disconnect() instead.");
      }

    /* (non-Javadoc)
     * @see javax.jms.Connection#close()
     */
    @Override
    public void close() throws JMSException
      {
        throw new JMSException("Fabric error: Operation not supported.  " + 
            "Use disconnect() instead.");
      }
    
    /* (non-Javadoc) 
     * @see javax.jms.Connection#createConnectionConsumer(javax.jms.Destination, java.lang.String, javax.jms.ServerSessionPool, int)
     */
    @Override
    public ConnectionConsumer createConnectionConsumer(Destination destination,
                                                       String messageSelector,
                                                       ServerSessionPool sessionPool,
                                                       int maxMessages)
      throws JMSException
      {
        if(connection == null)
          throw new JMSException("Connection not open (Illegal State).");
        return connection.createConnectionConsumer(destination, 
            messageSelector, sessionPool, maxMessages);
      }

    /* (non-Javadoc)
     * @see javax.jms.Connection#createDurableConnectionConsumer(javax.jms.Topic, java.lang.String, java.lang.String, javax.jms.ServerSessionPool, int)
     */
    @Override
    public ConnectionConsumer createDurableConnectionConsumer(Topic topic,
                                                              String subscriptionName,
                                                              String messageSelector,
                                                              ServerSessionPool sessionPool,
                                                              int maxMessages) throws JMSException
      {
        if(connection == null)
          throw new JMSException("Connection not open (Illegal State).");
        return connection.createDurableConnectionConsumer(topic, subscriptionName,
            messageSelector, sessionPool, maxMessages);
      }

    /* (non-Javadoc)
     * @see javax.jms.Connection#createSession(boolean, int)
     */
    @Override
    public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException
      {
        if(connection == null)
          throw new JMSException("Connection not open (Illegal State).");
        return connection.createSession(transacted, acknowledgeMode);
      }

    /* (non-Javadoc)
     * @see javax.jms.ExceptionListener#onException(javax.jms.JMSException)
     */
    @Override
    public void onException(JMSException exception)
      {
        // The error is raised before suspend, so the exception listener sees the failure first and
        // the state listener then sees RECONNECTING; the connection is closed and cleared when
        // close succeeds, leaving resume to build a new one.
        raiseException(new TransportException(exception));
        suspend();
      }
  }
