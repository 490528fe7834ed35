package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.cli.service.ServiceAccessor;
import com.alvitra.cli.tlp.ClientId;
import com.alvitra.cli.tlp.FabricConnection;
import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.cli.tlp.PingResult;
import com.alvitra.cli.tlp.PingState;
import com.alvitra.lib.utils.ArchiveException;
import com.alvitra.repository.RepositoryException;
import com.alvitra.repository.cli.RepositoryAccessor;
import com.alvitra.repository.types.AbstractSemanticFactory;
import com.alvitra.sdo.AdvisoryEventDatagram;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.enums.AcknowledgeAction;
import com.alvitra.sdo.enums.CacheThresholdAction;
import com.alvitra.sdo.enums.ExceptionStrategy;
import com.alvitra.sdo.enums.ReplyMatchStrategy;
import com.alvitra.sdo.enums.RequestDistributionStrategy;
import com.alvitra.sdo.event.AcknowledgementEvent;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sdo.mf.admin.DatagramFactoryException;
import com.alvitra.sdo.mf.admin.SemanticTypeFactoryException;
import com.alvitra.sdo.operation.SLAudioMessage;
import com.alvitra.sdo.operation.SLFileMessage;
import com.alvitra.sef.DomainConstraint;
import com.alvitra.sef.EventAsyncConsumer;
import com.alvitra.sef.EventCache;
import com.alvitra.sef.EventConsumer;
import com.alvitra.sef.EventReceiver;
import com.alvitra.sef.EventRequestConsumer;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.FabricNamingException;
import com.alvitra.sef.FabricRequestException;
import com.alvitra.sef.FabricRequestListener;
import com.alvitra.sef.FabricUnboundEventException;
import com.alvitra.sef.RangeConstraint;
import com.alvitra.sef.accessor.FabricComponentAccessor;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.group.FabricGroupLink;
import com.alvitra.sef.group.FabricGroupManager;
import com.alvitra.sef.group.FabricGroupManagerException;
import com.alvitra.sef.moderator.ComponentReference;
import com.alvitra.sef.moderator.EventFlowEntity;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.moderator.Moderator;
import com.alvitra.sef.moderator.RequestConsumerReference;
import com.alvitra.sef.network.LinkAddress;
import com.alvitra.sef.security.AccessControlOperation;
import com.alvitra.sef.security.AuthenticationType;
import com.alvitra.sef.security.DigestCalculator;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.sef.security.User;
import com.alvitra.slex.slang.SLSession;
import com.alvitra.slex.slang.SLSessionException;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.naming.NamingException;

/**
 * Implementation of Fabric Essentials Client APIs object interface.
 * It is also a factory for other essential objects, such as SL sessions,
 * Repository accessors, dataspace and component accessors, consumers,
 * receivers, event caches and other.
 *
 */
public abstract class AbstractFabricConnection extends AbstractSemanticFactory implements FabricConnection
{
  AbstractClientComponent component;
  ClientId clientId;
  List<String> urls = new ArrayList<String>();
  /**
   * Serializable form keeps only the bound component, client ID, URL list and user name; every
   * transient field below must be rebuilt or reset before the restored connection is used.
   */
  String userName;
  transient String password;
  transient String securityToken;
  transient AuthenticationType authenticationType = AuthenticationType.PASSWORD_PLAIN_TEXT;
  transient Map<String, String> authenticationParameters;
  transient DigestCalculator digestCalculator;
  transient String url;
  transient FabricEventListener exceptionListener;
  transient AbstractRepositoryAccessor localRepositoryAccessor;
  transient Map<String, AbstractRepositoryAccessor> remoteRepositoryAccessors;
  transient Map<String, SLSessionImpl> slSessions;
  transient SLFileMessageProcessor slFileMessageProcessor;
  transient SLAudioMessageProcessor slAudioMessageProcessor;
  transient Map<String, FabricGroupLinkImpl> groupLinks;

  transient TimeZone hostTimezone;
  transient TimeZone nodeTimezone;
  transient Charset ccsid;

  /**
   * Volatile so unsynchronized readers such as isOpened(), checkOpened() and the scope checks see
   * the state that open() and doClose() set while holding the monitor.
   */
  transient volatile boolean isOpened = false;
  
  /**
   * Upper bound on description length checked by checkDescription; a 21-character description is
   * rejected with error 1009, while null passes.
   */
  static final int MAX_DESCRIPTION_LENGTH = 20;

  //==========================================
  // Constructors
  //==========================================

  /**
   * Constructor.
   */
  AbstractFabricConnection()
  {}

  void bind(AbstractClientComponent component)
  {
    // Binding only stores the reference; almost every getter and setter dereferences component, so
    // calling them before bind() fails with a NullPointerException.
    this.component = component;
  }

  //==========================================
  // Common methods
  //==========================================

  /**
   * Gets the name of this object instance.
   *
   * @return name of connection instance
   */
  public String getName()
  {
    return component.getName();
  }

  /**
   * Sets the name of this object instance,
   * which is specific for the connection.
   *
   * @param name name of connection instance
   * @throws FabricConnectionException if object instance is already opened
   */
  public void setName(String name) throws FabricConnectionException
  {
    doSetName(name, false);
  }

  void setSystemName(String name) throws FabricConnectionException
  {
    // System names are passed through InternalUtils.getSystemName first and flagged as system, so
    // the component can tell them apart from user-chosen names.
    doSetName(InternalUtils.getSystemName(name), true);
  }

  void doSetName(String name, boolean isSystem) throws FabricConnectionException
  {
    // Names are fixed once the connection is open; renaming an opened connection fails with error
    // 1010 before the component is touched.
    checkNotOpened();
    try {
      component.setName(name, isSystem);
    } catch (FabricNamingException exception) {
      // A naming failure is rethrown as error 1007, keeping only the message and not the cause.
      throw new FabricConnectionException(1007, exception.getMessage());
    }
  }

  /**
   * Gets the client ID of the connection.
   *
   * @return a client ID, or null if this property has not been set.
   */
  public ClientId getClientId()
  {
    return clientId;
  }

  /**
   * Sets the client ID. The connection name is set to its string form.
   *
   * @param clientId client ID
   *
   * @throws com.alvitra.cli.tlp.FabricConnectionException if error occured.
   */
  public void setClientId(ClientId clientId)
          throws FabricConnectionException
  {
    // The name is set before the field so that, if setName fails (connection opened or name
    // rejected), clientId keeps its previous value; the name becomes the client ID's string form.
    setName(clientId.toString());
    this.clientId = clientId;
  }

  /**
   * Gets the "type" of this object.
   *
   * @return a type of the connection.
   */
  public String getType()
  {
    return component.getType();
  }

  /**
   * Gets the description of this object instance.
   *
   * @return description for connection instance
   */
  public String getDescription()
  {
    return component.description;
  }

  /**
   * Sets the description of the connection.
   *
   * @param description description string
   *
   * @throws FabricConnectionException if object instance is already opened
   */
  public void setDescription(String description) throws FabricConnectionException
  {
    // Description is editable only before open; the length check runs after the open check, so an
    // opened connection reports 1010 even for an over-long value.
    checkNotOpened();
    checkDescription(description);
    component.description = description;
  }
  
  static void checkDescription(String description) throws FabricConnectionException
  {
    // Null is allowed and clears the description; only non-null strings longer than the limit are
    // rejected.
    if (description != null && description.length() > MAX_DESCRIPTION_LENGTH)
      throw new FabricConnectionException(1009,
              "Description length cannot be more than " + MAX_DESCRIPTION_LENGTH + " symbols.");    
  }

  /**
   * Adds the URL to communicate with.
   * The first URL added will be used by default.
   * Local and non-local URLs cannot be mixed.
   *
   * @param url remote server URL
   *
   * @throws com.alvitra.cli.tlp.FabricConnectionException
   */
  public synchronized void addURL(String url) throws FabricConnectionException
  {
    // LOCAL_URL is exempt from format validation; any other URL must pass LinkAddress.checkFormat
    // or error 1005 is raised.
    try {
      if (!url.equals(LOCAL_URL))
        LinkAddress.checkFormat(url);
    } catch (FabricException exception) {
      throw new FabricConnectionException(1005,
              exception.getMessage());
    }

    // Duplicates are ignored silently, so adding the same URL twice leaves the list unchanged and
    // the mixing check does not run for it.
    if (!urls.contains(url))
    {
      // The list never mixes LOCAL_URL with remote URLs: the first URL fixes the kind, and later
      // URLs of the other kind fail with 1006. An empty list accepts either kind.
      if (!urls.isEmpty())
        if (url.equals(LOCAL_URL))
        {
          if (!urls.contains(LOCAL_URL))
            throw new FabricConnectionException(1006,
                    "Local URL cannot be used for remote connection.");
        }
        else
          if (urls.contains(LOCAL_URL))
            throw new FabricConnectionException(1006,
                    "Non-local URL cannot be used for local connection.");
      // Order of insertion matters because setURL() picks element 0 as the active URL.
      urls.add(url);
    }
  }

  /**
   * Appends without format, duplicate or local/remote checks and without the lock taken by addURL;
   * callers must keep the list consistent themselves.
   */
  protected void doAddURL(String url)
  {
    urls.add(url);
  }

  /**
   * Removes the URL from list.
   *
   * @param url remote server URL
   */
  public synchronized void removeURL(String url)
  {
    // Removing the URL does not change the already chosen url field; it only affects the next
    // setURL().
    urls.remove(url);
  }

  /**
   * Gets a copy of the URLs of this object.
   *
   * @return list of URLs
   */
  public List<String> getURLs() {
    // Returns a copy so callers cannot change the list behind the lock that addURL and removeURL
    // hold.
    return new ArrayList<String>(urls);
  }

  /**
   * Chooses the first added URL as the active one; with an empty list the previous url value is
   * left untouched, which may be null.
   */
  protected void setURL()
  {
    // Only element 0 is ever picked; later URLs are not used here as fallbacks.
    if (!urls.isEmpty())
      url = urls.get(0);
  }

  /**
   * Gets the URL of this object.
   *
   * @return URL for connection instance
   */
  public String getURL() {
    return url;
  }

  /**
   * Gets current event scope settings of connection.
   *
   * @return event scope
   */
  public EventScope getEventScope()
  {
    return component.eventScope;
  }

  /**
   * Sets the scope for events and requests inside the connection.
   * It is possible to set scope only before the connection was opened.
   *
   * @param eventScope scope of processing events and requests
   *
   * @throws FabricConnectionException if object instance was already opened
   */
  public void setEventScope(EventScope eventScope)
          throws FabricConnectionException
  {
    // Scope can only be changed before open, since open and most later checks depend on it.
    checkNotOpened();
    component.eventScope = eventScope;
  }

  /**
   * Gets the user name.
   *
   * @return user name.
   */
  public String getUserName()
  {
    return userName;
  }

  /**
   * Sets the user name.
   *
   * If authentication type is not set explicitly, it will be treated as
   * "PLAIN_TEXT" password.
   *
   * @param userName user name
   *
   * @throws FabricConnectionException if object instance is already opened
   *
   */
  public void setUserName(String userName)
          throws FabricConnectionException
  {
    // Credentials are frozen once open; changing them afterwards fails with 1010.
    checkNotOpened();
    this.userName = userName;
  }

  /**
   * Sets the password.
   *
   * If authentication type is not set explicitly, it will be treated as
   * "PLAIN_TEXT" password.
   *
   * @param password password set for username
   *
   * @throws FabricConnectionException if object instance is already opened
   *
   */
  public void setPassword(String password)
          throws FabricConnectionException
  {
    checkNotOpened();
    // Storing goes through doSetPassword so that subclasses and internal callers can set the
    // normalized password without the opened check.
    doSetPassword(password);
  }

  protected void doSetPassword(String password)
  {
    // The password is kept only in normalized form as returned by
    // SecurityManagerImpl.normalizePassword.
    this.password = SecurityManagerImpl.normalizePassword(password);
  }

  /**
   * Sets the security token.
   *
   * @param token security token
   *
   * @throws FabricConnectionException
   *
   */
  public void setSecurityToken(String token)
          throws FabricConnectionException
  {
    // Unlike setPassword this has no opened check, so the token can be replaced on an open
    // connection; it is normalized the same way as a password.
    securityToken = SecurityManagerImpl.normalizePassword(token);
  }

  /**
   * Not supported; always throws.
   */
  public int getReconnectAttempts()
     throws FabricConnectionException
  {
    // throwOperationNotSupported never returns; its generic return type only satisfies the int
    // return here.
    return throwOperationNotSupported();
  }

  /**
   * Not supported; always throws.
   */
  public void setReconnectAttempts(int reconnectAttempts)
     throws FabricConnectionException
  {
    throwOperationNotSupported();
  }

  /**
   * Not supported; always throws error 1001.
   */
  public long getReconnectInterval()
     throws FabricConnectionException
  {
    return throwOperationNotSupported();
  }

  /**
   * Not supported; always throws error 1001.
   */
  public void setReconnectInterval(long reconnectInterval)
     throws FabricConnectionException
  {
    throwOperationNotSupported();
  }

  /**
   * Not supported; always throws error 1001.
   */
  public boolean isReconnecting()
     throws FabricConnectionException
  {
    return throwOperationNotSupported();
  }

  /**
   * Tests the availability of a fabric connection.
   * Returns UNAVAILABLE for the local event scope, AVAILABLE if the connection
   * is opened, otherwise the result of doPing().
   *
   * @return the PingResult object
   */
  public synchronized PingResult ping()
  {
    // LOCAL scope is always reported UNAVAILABLE, even when opened; for other scopes an opened
    // connection answers AVAILABLE without contacting anything, and only a closed one calls
    // doPing.
    return getEventScope() != EventScope.LOCAL ?
           (isOpened ? new PingResult(PingState.AVAILABLE) : doPing()) :
           new PingResult(PingState.UNAVAILABLE);
  }

  /**
   * Called only for non-LOCAL scopes on a connection that is not yet opened, under this object's
   * monitor.
   */
  protected abstract PingResult doPing();

  /**
   * Returns true
   * if the event scope of the connection is not local
   * and security is enabled.
   *
   * @throws com.alvitra.cli.tlp.FabricConnectionException
   */
  public boolean isSecurityEnabled()
          throws FabricConnectionException
  {
    try {
      // LOCAL scope short-circuits to false without asking the component; any failure from the
      // component is wrapped as error 1014.
      return getEventScope() != EventScope.LOCAL && component.isSecurityEnabled();
    } catch (Exception exception) {
      throw new FabricConnectionException(1014, exception);
    }
  }

  protected void setAuthenticationType(AuthenticationType authenticationType) throws FabricConnectionException
  {
    // Authentication settings are fixed once opened.
    checkNotOpened();
    this.authenticationType = authenticationType;
  }

  protected void addAuthenticationParameter(String key, String value) throws FabricConnectionException
  {
    checkNotOpened();
    // The parameter map is created lazily on the first put, so readers must accept a null map.
    if (authenticationParameters == null)
      authenticationParameters = new HashMap<>();
    authenticationParameters.put(key, value);
  }

  protected void setAuthenticationParameters(Map<String, String> parameters) throws FabricConnectionException
  {
    checkNotOpened();
    // Replaces rather than merges: existing parameters are dropped and the given map is copied, so
    // later changes to the argument do not leak in. A null argument throws from putAll after the
    // old map has already been discarded.
    authenticationParameters = new HashMap<>();
    authenticationParameters.putAll(parameters);
  }

  protected void removeAuthenticationParameter(String key) throws FabricConnectionException
  {
    checkNotOpened();
    // Removing from a map that was never created is a no-op.
    if (authenticationParameters != null)
      authenticationParameters.remove(key);
  }

  protected String getAuthenticationParameter(String key)
  {
    // Returns null both when no parameters were ever set and when the key is absent.
    return authenticationParameters != null ? authenticationParameters.get(key) : null;
  }

  public void setDigestCalculator(DigestCalculator digestCalculator)
  {
    // No opened check; the calculator can be swapped at any time.
    this.digestCalculator = digestCalculator;
  }

  //==========================================
  // Methods for opening/closing connection
  //==========================================

  /**
   * Opens the connection for this Fabric connection instance.
   * On failure the component timestamp is unset and the exception is rethrown.
   * After opening, the system file and audio request consumers are created.
   *
   * @throws com.alvitra.cli.tlp.FabricConnectionException
   * @throws com.alvitra.sef.security.SecurityManagerException
   */
  public synchronized void open()
          throws FabricConnectionException, SecurityManagerException
  {
    // Opening twice is a no-op; the second call does not reopen, recreate consumers or log.
    if (!isOpened)
    {
      try {
        doOpen();
        // The flag is set only after doOpen succeeds, so a failed open leaves the connection
        // closed and retryable.
        isOpened = true;
      } catch (FabricConnectionException exception) {
        // On failure the component timestamp is reset so a failed attempt leaves no session
        // timestamp behind; other exception types, such as runtime exceptions, skip this reset.
        if (component != null)
          component.unsetTimestamp();
        throw exception;
      } catch (SecurityManagerException exception) {
        if (component != null)
          component.unsetTimestamp();
        throw exception;
      }

      // These consumers need an opened connection because the system consumer calls check
      // isOpened, so they are created only after the flag is set. Their failures are logged, not
      // thrown, so open still succeeds.
      createSLFileRequestConsumer();
      createSLAudioRequestConsumer();

      // The info line is skipped when trace broadcasting is enabled for this class.
      if (!Trace.isBroadcastEnabled(this.getClass().getName()))
        Trace.logInfo(this, "Fabric connection '" + component.getFullName() + "' opened.");
    }
  }

  
  /**
   * Not supported; always throws.
   *
   * @throws com.alvitra.cli.tlp.FabricConnectionException
   * @throws com.alvitra.sef.security.SecurityManagerException
   */
  public void open(long timeout)
          throws FabricConnectionException, SecurityManagerException
  {
    // Timed open is not supported; always throws 1001.
    throwOperationNotSupported();
  }
  
  /**
   * Opens connection. Mediator method that calls scope-specific open routines.
   *
   * @throws com.alvitra.cli.tlp.FabricConnectionException
   * @throws com.alvitra.sef.security.SecurityManagerException
   */
  protected abstract void doOpen()
          throws FabricConnectionException, SecurityManagerException;

  /**
   * Closes the connection for this Fabric connection instance.
   *
   * @throws com.alvitra.cli.tlp.FabricConnectionException
   */
  public void close() throws FabricConnectionException
  {
    // Default close waits up to 30000 ms, which is passed on to doCloseInternal.
    close(30000L);
  }
  
  /**
   * Closes the connection for this Fabric connection instance.
   *
   * @throws com.alvitra.cli.tlp.FabricConnectionException
   */
  @Override
  public void close(long timeout) throws FabricConnectionException
  {
    doClose(timeout);
  }
  
  /**
   * Closes this connection with zero timeout.
   */
  public void forceClose() throws FabricConnectionException
  {
    // A zero timeout is passed down to doCloseInternal; what zero means there is decided by the
    // subclass.
    close(0);
  }

  /**
   * Mediator method that calls scope-specific close routine.
   *
   * @throws com.alvitra.cli.tlp.FabricConnectionException
   */
  protected synchronized void doClose(long timeout) throws FabricConnectionException
  {
    // Closing an unopened connection does nothing, so close is idempotent.
    if (isOpened)
    {
      try {
        // Order matters: client-side objects (security manager, repository accessors, SL sessions,
        // accessors, group links) are released before the scope-specific transport is closed by
        // doCloseInternal.
        closeSecurityManager();
        closeRepositoryAccessors(true);
        closeSLSessions();
        closeAccessors();
        // Group links leave their groups here while the transport is still open, since leaving
        // needs the exchange.
        closeGroupLinks();

        // An exception from any earlier step skips this call, but the finally block still marks
        // the connection closed.
        doCloseInternal(timeout);

        if (!Trace.isBroadcastEnabled(this.getClass().getName()))
          Trace.logInfo(this, "Fabric connection '" + component.getFullName() + "' closed.");
      } finally {
        // The connection is marked closed even when a step throws, so a failed close is not
        // retried by a second close() call.
        isOpened = false;
      }
    }
  }
  
  /**
   * Closes security manager.
   */
  protected void closeSecurityManager()
  {
    // Delegates to the component.
    component.closeSecurityManager();
  }
  
  void closeRepositoryAccessors(boolean clear)
  {
    // With clear false the accessors are closed but stay cached, so the same instances are handed
    // out again later.
    if (localRepositoryAccessor != null) {
      localRepositoryAccessor.close();
      if (clear)
        localRepositoryAccessor = null;
    }
    if (remoteRepositoryAccessors != null) {
      // Iterates over a snapshot because closing an accessor may remove it from the shared map.
      new ArrayList<AbstractRepositoryAccessor>(remoteRepositoryAccessors.values()).
          forEach(AbstractRepositoryAccessor::close);
      if (clear) {
          // Clearing and nulling lets the next getRemoteRepositoryAccessor rebuild the map and
          // create fresh accessors.
          remoteRepositoryAccessors.clear();
          remoteRepositoryAccessors = null;
      }
    }
  }

  /**
   * Closes component accessors.
   */
  protected void closeAccessors()
  {
    // Delegates to the component.
    component.closeAccessors();
  }
  
  protected void forcedCloseAccessors(boolean clear)
  {
    // Delegates to the component, passing through whether its state is cleared.
    component.forcedCloseAccessors(clear);
  }

  /**
   * Closes SL sessions.
   */
  protected void closeSLSessions()
  {
    if (slSessions != null) {
        // Iterates a snapshot because SLSessionImpl.close may call removeSLSession and change the
        // map during iteration.
        new ArrayList<SLSessionImpl>(slSessions.values()).forEach(SLSessionImpl::close);
        // The map is dropped after closing; the file and audio processors are closed only when at
        // least one session map existed.
        clearSLSessions();
        closeSLFileMessageProcessor();
        closeSLAudioMessageProcessor();
    }
  }
  
  protected void forcedCloseSLSessions(boolean clear)
  {
    if (slSessions != null) {
        // Snapshot for the same reason as in closeSLSessions; each session is told whether to
        // clear its own state.
        new ArrayList<SLSessionImpl>(slSessions.values()).
            forEach(session -> session.forcedClose(clear));
        // Without clear the closed sessions stay registered and can still be looked up by name.
        if (clear)
          clearSLSessions();
        closeSLFileMessageProcessor();
        closeSLAudioMessageProcessor();
    }
  }
  
  /**
   * Nulling the map lets initSLSessions create a fresh one for later sessions.
   */
  private void clearSLSessions()
  {
    if (slSessions != null) {
        slSessions.clear();
        slSessions = null;
    }
  }
  
  private void closeSLFileMessageProcessor()
  {
    // The processor is closed but the field is kept, so a later open reuses the reference until a
    // new listener replaces it.
    if (slFileMessageProcessor != null)
      slFileMessageProcessor.close();    
  }
  
    /**
     * Same as the file processor: closed, but the field is not reset.
     */
    private void closeSLAudioMessageProcessor()
  {
    if (slAudioMessageProcessor != null)
      slAudioMessageProcessor.close();    
  }

  /**
   * Specific close connection routine.
   *
   * @throws com.alvitra.cli.tlp.FabricConnectionException
   *
   */
  protected abstract void doCloseInternal(long timeout) throws FabricConnectionException;

  /**
   * Returns true if connection is opened.
   */
  public boolean isOpened()
  {
    // Reads the volatile flag without locking.
    return isOpened;
  }

  /**
   * Gets the timestamp of the session,
   * associated with object instance.
   * Returns -1 if no component is bound.
   */
  public long getTimestamp()
  {
    // -1 marks a connection with no bound component.
    return component != null ? component.getTimestamp() : -1;
  }

  /**
   * Gets the authentication type.
   * If authentication type is not set, returns
   * "PASSWORD_PLAIN_TEXT"
   *
   * @return authentication type
   * @throws com.alvitra.cli.tlp.FabricConnectionException if connection is not opened
   */
  public AuthenticationType getAuthenticationType() throws FabricConnectionException
  {
    // Unlike the setter, reading requires an opened connection.
    checkOpened();
    return authenticationType;
  }

  //==========================================
  // Methods for getting or creating secondary objects
  //==========================================

  /**
   * Gets component reference.
   */
  public ComponentReference getComponentReference() throws FabricConnectionException
  {
    // Requires an opened connection.
    checkOpened();
    return component.reference;
  }

  /**
   * Gets fabric address.
   */
  public FabricAddress getFabricAddress() throws FabricConnectionException
  {
    // Requires an opened connection.
    checkOpened();
    return component.getFabricAddress();
  }

  /**
   * Gets instance of moderator.
   */
  public Moderator getModerator() throws FabricConnectionException
  {
    // Requires an opened connection.
    checkOpened();
    return component.moderator;
  }

  /**
   * Gets the object for managing users and user groups.
   *
   * @throws com.alvitra.cli.tlp.FabricConnectionException
   * @throws com.alvitra.sef.security.SecurityManagerException
   *
   * @return security manager instance which is associated with this connection instance
   */
  public com.alvitra.sef.security.SecurityManager getSecurityManager()
          throws FabricConnectionException, SecurityManagerException
  {
    // No opened check here; the component decides. Checked exceptions of the two declared types
    // pass through unchanged, and anything else, runtime exceptions included, is wrapped as error
    // 1014.
    try {
      return component.getSecurityManager();
    } catch (Exception exception) {
      if (exception instanceof FabricConnectionException)
        throw (FabricConnectionException)exception;
      else
        if (exception instanceof SecurityManagerException)
          throw (SecurityManagerException)exception;
        else
          throw new FabricConnectionException(1014, exception);
    }
  }

  /**
   * Gets Repository accessor associated with this connection
   * for the current node.
   *
   * @return repository accessor instance, or null for the local event scope
   * @throws FabricConnectionException
   */
  public RepositoryAccessor getRepositoryAccessor() throws FabricConnectionException
  {
    // Null node name selects the current node's accessor.
    return getRepositoryAccessor(null);
  }

  /**
   * Gets Repository accessor associated with this connection
   * and specific for the node with the given name.
   *
   * @param nodeName - node name, or null for the current node.
   *
   * @return repository accessor instance, or null for the local event scope
   * @throws FabricConnectionException
   *
   */
  public RepositoryAccessor getRepositoryAccessor(String nodeName)
          throws FabricConnectionException
  {
    // Authorization also checks that the connection is open, so a closed connection fails here
    // even for LOCAL scope.
    authorize(AccessControlOperation.CLIENT_ACCESS_REPOSITORY);
    // LOCAL scope returns null and creates no accessor. A null node name uses the moderator's own
    // fabric node; otherwise the node is looked up by name.
    return getEventScope() != EventScope.LOCAL ?
           (nodeName == null ?
           getLocalRepositoryAccessor(component.moderator.getFabricNode()) :
           getRemoteRepositoryAccessor(nodeName)) :
           null;
  }
  
  /**
   * A separate lock guards both the local and the remote accessor caches, so accessor creation
   * does not hold the connection's own monitor.
   */
  private final Object repositoryAccessorMutex = new Object();

  RepositoryAccessor getLocalRepositoryAccessor(FabricNodeReference node) throws FabricConnectionException
  {
      synchronized (repositoryAccessorMutex) {
          // One local accessor is reused per connection; on reuse it is repointed to the given
          // node rather than recreated.
          if (localRepositoryAccessor == null)
            localRepositoryAccessor = createLocalRepositoryAccessor();
          else
            localRepositoryAccessor.setNode(node);
          return localRepositoryAccessor;
      }
  }

  /**
   * Called under repositoryAccessorMutex the first time a local accessor is needed, or after it
   * was cleared.
   */
  protected abstract AbstractRepositoryAccessor createLocalRepositoryAccessor() throws FabricConnectionException;

  RepositoryAccessor getRemoteRepositoryAccessor(String nodeName) throws FabricConnectionException
  {
    synchronized (repositoryAccessorMutex) {
        // Lookup happens under the mutex, so node resolution and cache update are atomic with
        // respect to other accessor requests.
        FabricNodeReference node = component.moderator.lookupFabricNode(nodeName);
        // Unknown node names fail with error 1013 and leave the cache unchanged.
        if (node == null)
          throw new FabricConnectionException(1013,
                  "Node '" + nodeName + "' not found.");
        // A name that resolves to the local node shares the single local accessor instead of
        // getting a remote one.
        if (node.isLocal())
          return getLocalRepositoryAccessor(node);
        else {
            // The remote cache is keyed by the node name as passed, not by node identity, so two
            // names for one node yield two accessors.
            if (remoteRepositoryAccessors == null)
              remoteRepositoryAccessors = new ConcurrentHashMap<String, AbstractRepositoryAccessor>();
            AbstractRepositoryAccessor result = remoteRepositoryAccessors.get(nodeName);
            // On a cache miss a new accessor is created and stored; on a hit its node reference is
            // refreshed from the latest lookup.
            if (result == null) {                
                result = createRemoteRepositoryAccessor(node);
                remoteRepositoryAccessors.put(nodeName, result);
            } else
                result.setNode(node);
            return result;
        }
    }
  }

  /**
   * Called under repositoryAccessorMutex for a non-local node not yet cached.
   */
  protected abstract AbstractRepositoryAccessor createRemoteRepositoryAccessor(FabricNodeReference node)
          throws FabricConnectionException;

  /**
   * Creates the dataspace accessor
   * for the particular dataspace type and name
   *
   * @param dataspaceType dataspace type
   * @param dataspaceName dataspace name
   *
   * @throws FabricComponentAccessorException
   * @return dataspace accessor instance
   */
  public DataspaceAccessor createDataspaceAccessor(
          DataspaceType dataspaceType,
          String dataspaceName)
          throws FabricConnectionException, FabricComponentAccessorException
  {
    // Requires an opened connection and DATASPACE_USE rights before delegating.
    authorize(AccessControlOperation.DATASPACE_USE);
    return component.createDataspaceAccessor(dataspaceType, dataspaceName);
  }

  /**
   * Creates the dataspace accessor
   * for the particular node, type and dataspace name
   *
   * @param nodeName name of the node
   * @param dataspaceType dataspace type
   * @param dataspaceName dataspace name
   *
   * @throws FabricComponentAccessorException
   * @return dataspace accessor instance
   */
  public DataspaceAccessor createDataspaceAccessor(
          String nodeName,
          DataspaceType dataspaceType,
          String dataspaceName)
          throws FabricConnectionException, FabricComponentAccessorException
  {
    // Requires an opened connection and DATASPACE_USE rights before delegating.
    authorize(AccessControlOperation.DATASPACE_USE);
    return component.createDataspaceAccessor(nodeName, dataspaceType, dataspaceName);
  }

  /**
   * Internal method that creates
   * the dataspace accessor
   * for the particular node, type and dataspace name
   * in context of the specific SL session.
   *
   * @param nodeName name of the node
   * @param dataspaceType dataspace type
   * @param dataspaceName dataspace name
   * @param checkComponent whether the component is checked
   * @param session SL session
   *
   * @throws FabricComponentAccessorException
   * @return dataspace accessor instance
   */
  DataspaceAccessorImpl createDataspaceAccessor(
      String nodeName,
      DataspaceType dataspaceType,
      String dataspaceName,
      boolean checkComponent,
      SLSessionImpl session)
      throws FabricConnectionException, FabricComponentAccessorException
  {
    // Same check as the public overloads; the last argument, null, is passed through to the
    // component unchanged.
    authorize(AccessControlOperation.DATASPACE_USE);
    return component.createDataspaceAccessor(nodeName, dataspaceType, dataspaceName, checkComponent, session, null);
  }

  /**
   * Creates dataspace accessor for component by it's reference
   * in context of the specific SL Session.
   * 
   * @param node Fabric node on which accessed dataspace resides
   * @param accessedComponent component reference of accessed dataspace
   * @param sessionManager reference to {@code SessionManager} creating this session
   * @param session SLSession owning the new accessor
   * @return new accessor
   * 
   * @throws FabricConnectionException
   * @throws FabricComponentAccessorException 
   */
  DataspaceAccessorImpl createDataspaceAccessor(
      FabricNodeReference node,
      ComponentReference accessedComponent,
      RequestConsumerReference sessionManager,
      SLSessionImpl session)
      throws FabricConnectionException, FabricComponentAccessorException
  {
    // Requires an opened connection and DATASPACE_USE rights before delegating.
    authorize(AccessControlOperation.DATASPACE_USE);
    return component.createDataspaceAccessor(node, accessedComponent, sessionManager, session);
  }

  /**
   * Creates the service accessor
   * for the particular service type and name
   *
   * @param serviceType service type
   * @param serviceName service name
   *
   * @throws FabricComponentAccessorException
   * @return service accessor instance
   */
  public ServiceAccessor createServiceAccessor(
          String serviceType,
          String serviceName)
          throws FabricConnectionException, FabricComponentAccessorException
  {
    // Requires an opened connection and SERVICE_USE rights before delegating.
    authorize(AccessControlOperation.SERVICE_USE);
    return component.createServiceAccessor(serviceType, serviceName);
  }

  /**
   * Creates the service accessor
   * for the particular node, type and service name
   *
   * @param nodeName name of the node
   * @param serviceType service type
   * @param serviceName service name
   *
   * @throws FabricComponentAccessorException
   * @return service accessor instance
   */
  public ServiceAccessor createServiceAccessor(
          String nodeName,
          String serviceType,
          String serviceName)
          throws FabricConnectionException, FabricComponentAccessorException
  {
    // Requires an opened connection and SERVICE_USE rights before delegating.
    authorize(AccessControlOperation.SERVICE_USE);
    return component.createServiceAccessor(nodeName, serviceType, serviceName);
  }

  /**
   * Internal method that creates
   * the service accessor
   * for the particular node, type and service name
   * in context of the specific SL session.
   *
   * @param nodeName name of the node
   * @param serviceType service type
   * @param serviceName service name
   * @param checkComponent whether the component is checked
   * @param session SL session
   *
   * @throws FabricComponentAccessorException
   * @return service accessor instance
   */
  ServiceAccessorImpl createServiceAccessor(
      String nodeName,
      String serviceType,
      String serviceName,
      boolean checkComponent,
      SLSessionImpl session)
      throws FabricConnectionException, FabricComponentAccessorException
  {
    // Requires an opened connection and SERVICE_USE rights before delegating.
    authorize(AccessControlOperation.SERVICE_USE);
    return component.createServiceAccessor(nodeName, serviceType, serviceName, checkComponent, session);
  }

  /**
   * Creates service accessor for component by it's reference
   * in context of the specific SL Session.
   * 
   * @param node Fabric node on which accessed service resides
   * @param accessedComponent component reference of accessed service
   * @param sessionManager reference to {@code SessionManager} creating this session
   * @param session SLSession owning the new accessor
   * @return new accessor
   * 
   * @throws FabricConnectionException
   * @throws FabricComponentAccessorException 
   */
  ServiceAccessorImpl createServiceAccessor(
      FabricNodeReference node,
      ComponentReference accessedComponent,
      RequestConsumerReference sessionManager,
      SLSessionImpl session)
      throws FabricConnectionException, FabricComponentAccessorException
  {
    // Requires an opened connection and SERVICE_USE rights before delegating.
    authorize(AccessControlOperation.SERVICE_USE);
    return component.createServiceAccessor(node, accessedComponent, sessionManager, session);
  }

  /**
   * Creates accessor for the connection factory component
   * of the particular type.
   * Only administrators may use factories other than "DropBox".
   * 
   * @param nodeName name of the node owning this factory
   * @param factoryType factory type
   * @param factoryName factory component name
   * @param session SLSession owning the new accessor
   * 
   * @throws FabricConnectionException
   * @throws FabricComponentAccessorException 
   */
  FabricComponentAccessor createFactoryConnectionAccessor(
          String nodeName,
          String factoryType,
          String factoryName,
          SLSessionImpl session)
          throws FabricConnectionException, FabricComponentAccessorException
  {
    // Two gates: the general CONNECTION_FACTORY_USE right, then the factory type check below.
    authorize(AccessControlOperation.CONNECTION_FACTORY_USE);
    // Factory type "DropBox" is open to any authorized user; any other type needs an
    // administrator. A null factoryType throws NullPointerException here.
    doAuthorize(() -> factoryType.equals("DropBox") || component.getCurrentUser().isAdministrator());
    // The node name is forwarded only for routed SL sessions; otherwise null is passed. The
    // returned name replaces the requested one and is the name the accessor is created for.
    factoryName = createFactoryConnectionComponent(session.mfSession.isRouted() ? nodeName : null, factoryType, factoryName, session.mfSession.timeout);
    FabricComponentAccessor accessor =
            component.createFactoryConnectionAccessor(nodeName, factoryType, factoryName, true, session);
    // The same routed or null node rule is applied when reporting the new accessor, so both calls
    // target the same node.
    onFactoryConnectionComponentAccessorCreated(session.mfSession.isRouted() ? nodeName : null, accessor);
    return accessor;
  }

  /**
   * Must return the name of the component actually created, which may differ from the requested
   * name.
   */
  protected abstract String createFactoryConnectionComponent(
          String nodeName,
          String factoryType,
          String factoryName,
          long timeout)
          throws FabricConnectionException;

  /**
   * Called after the accessor is created, with null as the node name for sessions that are not
   * routed.
   */
  protected abstract void onFactoryConnectionComponentAccessorCreated(
          String nodeName, FabricComponentAccessor accessor)
          throws FabricConnectionException;

  /**
   * Removes component accessor from client after it was closed.
   * 
   * @param accessor 
   */
  protected void removeAccessor(FabricComponentAccessor accessor)
  {
    // Delegates to the component.
    component.removeAccessor(accessor);
  }
  
  /**
   * Creates the SL session on the current node.
   *
   * @throws FabricConnectionException
   * @throws SLSessionException
   * @return SL session, or null for the local event scope
   */
  public SLSession createSLSession()
          throws FabricConnectionException, SLSessionException
  {
    // The cast picks the String overload; null means the current node.
    return createSLSession((String)null);
  }
  
  /**
   * Creates the system SL session on the current node.
   * 
   * @throws FabricConnectionException
   * @throws SLSessionException 
   */
  SLSession createSystemSLSession() throws FabricConnectionException, SLSessionException
  {
    // Null node name means the current node.
    return createSystemSLSession(null);
  }

  /**
   * Creates the system SL session on the given node.
   *
   * @param nodeName - the name of the node.
   *
   * @throws FabricConnectionException
   * @throws SLSessionException
   * @return SL Session
   *
   */
  SLSession createSystemSLSession(String nodeName) throws FabricConnectionException, SLSessionException
  {
    // Marks the session as system; the same CLIENT_ACCESS_SLANG authorization still applies.
    return createSLSession(nodeName, true);
  }

  /**
   * Creates the SL session on the given node.
   *
   * @param nodeName - the name of the node.
   *
   * @throws FabricConnectionException
   * @throws SLSessionException
   * @return SL Session, or null for the local event scope
   *
   */
  public SLSession createSLSession(String nodeName)
          throws FabricConnectionException, SLSessionException
  {
    // Non-system session on the given node.
    return createSLSession(nodeName, false);
  }

  SLSession createSLSession(String nodeName, boolean isSystem)
          throws FabricConnectionException, SLSessionException
  {
    // Authorization needs an opened connection, even though LOCAL scope returns null afterwards.
    authorize(AccessControlOperation.CLIENT_ACCESS_SLANG);
    // LOCAL scope returns null without creating a session.
    if (getEventScope() != EventScope.LOCAL) {
      // The map is created under the connection's monitor, but the put below is unsynchronized and
      // relies on the concurrent map.
      initSLSessions();
      // The cast requires doCreateSLSession overrides to return SLSessionImpl, or a
      // ClassCastException is thrown here.
      SLSessionImpl result = (SLSessionImpl)doCreateSLSession(nodeName, isSystem);
      // Sessions are keyed by name; a new session with an existing name replaces the earlier
      // entry, which then is not closed by closeSLSessions.
      slSessions.put(result.getName(), result);
      return result;
    } else
      return null;
  }

  /**
   * Creates directly session.
   *
   * @param nodeName - the name of the node.
   * @param isSystem - whether the session is a system one.
   *
   * @throws SLSessionException
   * @return SL Session
   */
  protected SLSession doCreateSLSession(String nodeName, boolean isSystem)
          throws SLSessionException
  {
    // Creates the session with no user of its own (not an instant session).
    return new SLSessionImpl(this, nodeName, (User)null, isSystem);
  }

  /**
   * Synchronized so concurrent first calls create only one map.
   */
  private synchronized void initSLSessions()
  {
    // Lazily created; a close sets it back to null, so a later session creates a new map.
    if (slSessions == null)
      slSessions = new ConcurrentHashMap<String, SLSessionImpl>();
  }

  /**
   * Removes SL session when it's closed.
   */
  protected void removeSLSession(SLSessionImpl session)
  {
    // Safe to call after the map was cleared by close; it is then a no-op.
    if (slSessions != null)
      slSessions.remove(session.getName());
  }

  protected SLSession getSLSession(String sessionName) throws FabricConnectionException
  {
    // Returns null when no session with that name exists or the map was never created.
    return	slSessions != null ? slSessions.get(sessionName) : null;
  }

  //============================================
  // Methods for raising informational events
  //============================================

  /**
   * Sends an advisory message.
   *
   * @param event advisory event
   * @param scope event scope
   *
   * @throws FabricConnectionException
   * @throws FabricEventSourceException
   * @throws FabricUnboundEventException
   * @throws FabricEventException
   */
  public void raiseAdvisory(AdvisoryEventDatagram event, EventScope scope)
         throws FabricConnectionException, FabricEventSourceException,
         FabricUnboundEventException, FabricEventException
  {
    // Requires an opened connection only; no access right is checked.
    checkOpened();
    component.dispatcher.raiseAdvisory(event, scope);
  }

  protected void raiseSystemAdvisory(AdvisoryEventDatagram event, EventScope scope)
         throws FabricConnectionException, FabricEventSourceException,
         FabricUnboundEventException, FabricEventException
  {
    // System variant; requires an opened connection only.
    checkOpened();
    component.dispatcher.raiseSystemAdvisory(event, scope);
  }

  //==========================================
  // Methods for raising general events
  //==========================================

  /**
   * Raises the event and forwards it to Fabric Event Dispatcher.
   *
   * @param event event object of the general type
   * @param eventScope event scope
   * @param timeToLive time to live of the event
   *
   * @throws FabricConnectionException
   * @throws FabricEventSourceException
   * @throws FabricUnboundEventException
   * @throws FabricEventException
   */
  public void raiseEvent(ImmutableEventDatagram event, EventScope eventScope, long timeToLive)
         throws FabricConnectionException, FabricEventSourceException,
         FabricUnboundEventException, FabricEventException
  {
    // Null group link means the event is not raised through a group.
    raiseEvent(event, eventScope, timeToLive, null);
  }

  void raiseEvent(ImmutableEventDatagram event, EventScope eventScope, long timeToLive, FabricGroupLinkImpl groupLink)
         throws FabricConnectionException, FabricEventSourceException,
         FabricUnboundEventException, FabricEventException
  {
    // Requires an opened connection only.
    checkOpened();
    component.dispatcher.raiseEvent(event, eventScope, timeToLive, groupLink);
  }

  protected void raiseSystemEvent(ImmutableEventDatagram event, EventScope scope)
         throws FabricConnectionException, FabricEventSourceException,
         FabricUnboundEventException, FabricEventException
  {
    // System variant; requires an opened connection only.
    checkOpened();
    component.dispatcher.raiseSystemEvent(event, scope);
  }

  //==========================================
  // Methods for raising requests
  //==========================================

  /**
   * Raises request to a Fabric Request consumer
   * and returns the reply.
   *
   * @param consumerReference request consumer reference
   * @param request request object of the generic type
   * @param timeout reply timeout
   *
   * @return reply object
   * @throws FabricConnectionException
   * @throws FabricEventSourceException
   * @throws FabricUnboundEventException
   * @throws FabricRequestException
   */
  public ImmutableEventDatagram raiseRequest(
                                RequestConsumerReference consumerReference,
                                ImmutableEventDatagram request, long timeout)
         throws FabricConnectionException, FabricEventSourceException,
                FabricUnboundEventException, FabricRequestException
  {
    // Requires an opened connection; the timeout is passed to the dispatcher.
    checkOpened();
    return component.dispatcher.raiseRequest(consumerReference, request, timeout);
  }

  protected ImmutableEventDatagram raiseSystemRequest(
                      RequestConsumerReference consumerReference,
                      ImmutableEventDatagram request, long timeout)
       throws FabricConnectionException, FabricEventSourceException,
              FabricUnboundEventException, FabricRequestException
  {
    // System variant; requires an opened connection only.
    checkOpened();
    return component.dispatcher.raiseSystemRequest(consumerReference, request, timeout);
  }

  /**
   * Raises the request object instance and forwards it to Fabric Dispatcher.
   *
   * @param request request object of the general type
   * @param eventScope event scope
   * @param distribution request distribution strategy
   * @param match method used to link the conversations
   * @param timeout reply timeout
   *
   * @return acknowledgement event
   * @throws FabricConnectionException
   * @throws FabricEventSourceException
   * @throws FabricUnboundEventException
   * @throws FabricEventException
   */
  public AcknowledgementEvent raiseRequest(
          EventDatagram request,
          EventScope eventScope,
          RequestDistributionStrategy distribution,
          ReplyMatchStrategy match,
          long timeout)
         throws FabricConnectionException, FabricEventSourceException,
                FabricUnboundEventException, FabricEventException
  {
    // Requires an opened connection only.
    checkOpened();
    return component.dispatcher.raiseRequest(request, eventScope, distribution, match, timeout);
  }

  //==========================================
  // Methods for raising exception events
  //==========================================

  /**
   * Dispatches the exception event.
   *
   * @param event exception event object
   * @param scope event scope
   *
   * @throws FabricConnectionException
   * @throws FabricEventSourceException
   * @throws FabricUnboundEventException
   * @throws FabricEventException
   */
  public void raiseException(ExceptionEventDatagram event, EventScope scope)
         throws FabricConnectionException, FabricEventSourceException,
                FabricUnboundEventException, FabricEventException
  {
    // Requires an opened connection only.
    checkOpened();
    component.dispatcher.raiseException(event, scope);
  }

  //==========================================
  // Methods for acknowledging events
  //==========================================

  /**
   * Sends the acknowledgement event.
   *
   * @param event acknowledgement event
   * @param eventScope event scope
   * @param timeToLive time to live of the event
   *
   * @throws FabricConnectionException
   * @throws FabricEventSourceException
   * @throws FabricUnboundEventException
   * @throws FabricEventException
   */
  public void raiseAcknowledgement(AcknowledgementEvent event, EventScope eventScope, long timeToLive)
         throws FabricConnectionException, FabricEventSourceException,
                FabricUnboundEventException, FabricEventException
  {
    // Requires an opened connection only.
    checkOpened();
    component.dispatcher.raiseAcknowledgement(event, eventScope, timeToLive);
  }

  /**
   * Sends the acknowledgement event on existing event.
   *
   * @param event original event for acknowledgement
   * @param source whether the source data is included in acknowledgement
   * @param action acknowledge action
   * @param recipientId recipient ID
   * @param eventScope event scope
   * @param timeToLive time to live of the event
   *
   * @throws FabricConnectionException
   * @throws FabricEventSourceException
   * @throws FabricUnboundEventException
   * @throws FabricEventException
   */
  public void acknowledgeEvent(
          EventDatagram event,
          boolean source,
          AcknowledgeAction action,
          String recipientId,
          EventScope eventScope,
          long timeToLive
          ) throws FabricConnectionException, FabricEventSourceException,
                   FabricUnboundEventException, FabricEventException
  {
    // Requires an opened connection only.
    checkOpened();
    component.dispatcher.acknowledgeEvent(event, source, action, recipientId, eventScope, timeToLive);
  }

  /**
   * Sends the acknowledgement on exception event.
   *
   * @param event original event for acknowledgement
   * @param action acknowledge action
   * @param recipientId recipient ID
   * @param eventScope event scope
   * @param timeToLive time to live of the event
   *
   * @throws FabricConnectionException
   * @throws FabricEventSourceException
   * @throws FabricUnboundEventException
   * @throws FabricEventException
   */
  public void acknowledgeException(
          ExceptionEventDatagram event,
          AcknowledgeAction action,
          String recipientId,
          EventScope eventScope,
          long timeToLive
          ) throws FabricConnectionException, FabricEventSourceException,
                   FabricUnboundEventException, FabricEventException
  {
    // Requires an opened connection only.
    checkOpened();
    component.dispatcher.acknowledgeException(event, action, recipientId, eventScope, timeToLive);
  }

  //==========================================
  // Methods for creating event consumers
  //==========================================

  /**
   * Creates the direct event consumer.
   *
   * @param consumerName
   * @param listener
   * @param eventFilter
   * @param eventSelector
   * @param scope
   * @param noLocal
   *
   * @return event consumer
   * @throws FabricConnectionException
   * @throws FabricEventDispatcherException
   */
  public EventConsumer createEventConsumer(
         String consumerName,
         FabricEventListener listener,
         String eventFilter,
         String eventSelector,
         EventScope scope,
         boolean noLocal)
         throws FabricConnectionException, FabricEventDispatcherException
  {
    // Null group link creates an ordinary consumer.
    return createEventConsumer(consumerName, listener, eventFilter, eventSelector, scope, noLocal, null);
  }
  
  FabricEventDirectConsumerImpl createEventConsumer(
         String consumerName,
         FabricEventListener listener,
         String eventFilter,
         String eventSelector,
         EventScope scope,
         boolean noLocal,
         FabricGroupLinkImpl groupLink)
         throws FabricConnectionException, FabricEventDispatcherException
  {
    // User consumers require CLIENT_ACCESS_CONSUMER; system ones below need only an opened
    // connection.
    authorize(AccessControlOperation.CLIENT_ACCESS_CONSUMER);
    FabricEventDirectConsumerImpl result = component.dispatcher.createEventConsumer(consumerName, listener, eventFilter, eventSelector, scope, noLocal, groupLink);
    // The hook runs after creation, with isSystem false.
    onConsumerCreated(result, false);
    return result;
  }

  FabricEventDirectConsumerImpl createSystemEventConsumer(
         String consumerName,
         FabricEventListener listener,
         String eventFilter,
         String eventSelector,
         EventScope scope,
         boolean noLocal)
         throws FabricConnectionException, FabricEventDispatcherException
  {
    // System consumers skip authorization and need only an opened connection.
    checkOpened();
    FabricEventDirectConsumerImpl result = component.dispatcher.createSystemEventConsumer(consumerName, listener, eventFilter, eventSelector, scope, noLocal);
    onConsumerCreated(result, true);
    return result;
  }

  /**
   * Hidden consumers skip authorization and are not passed to onConsumerCreated.
   */
  EventConsumer createHiddenEventConsumer(
      String consumerName,
      FabricEventListener listener,
      String eventFilter,
      String eventSelector)
      throws FabricConnectionException, FabricEventDispatcherException
  {
    checkOpened();
    return component.dispatcher.createHiddenEventConsumer(
            consumerName, listener, eventFilter, eventSelector);
  }

  /**
   * Drops consumer.
   *
   * @param consumerName name of registered consumer
   *
   * @throws FabricConnectionException
   * @throws FabricEventDispatcherException
   */
  public void dropEventConsumer(String consumerName)
          throws FabricConnectionException, FabricEventDispatcherException
  {
    // Null group link drops an ordinary consumer.
    dropEventConsumer(consumerName, null);
  }
  
  void dropEventConsumer(String consumerName, FabricGroupLinkImpl groupLink)
          throws FabricConnectionException, FabricEventDispatcherException
  {
    // Requires CLIENT_ACCESS_CONSUMER rights.
    authorize(AccessControlOperation.CLIENT_ACCESS_CONSUMER);
    component.dispatcher.dropEventConsumer(consumerName, groupLink);
  }

  /**
   * Creates the asynchronous event consumer.
   *
   * @param consumerName consumer name
   * @param listener implementation of listener callback object
   * @param eventFilter routing filter
   * @param eventSelector event selector
   * @param scope event scope
   * @param noLocal true if event from this publisher should not be processed by this consumer.
   *
   * @throws FabricConnectionException
   * @throws FabricEventDispatcherException
   *
   */
  public EventAsyncConsumer createEventAsyncConsumer(
         String consumerName,
         FabricEventListener listener,
         String eventFilter,
         String eventSelector,
         EventScope scope,
         boolean noLocal)
         throws FabricConnectionException, FabricEventDispatcherException
  {
    // Null group link creates an ordinary consumer.
    return createEventAsyncConsumer(consumerName, listener, eventFilter, eventSelector, scope, noLocal, null);
  }
  
  FabricEventAsyncConsumerImpl createEventAsyncConsumer(
         String consumerName,
         FabricEventListener listener,
         String eventFilter,
         String eventSelector,
         EventScope scope,
         boolean noLocal,
         FabricGroupLinkImpl groupLink)
         throws FabricConnectionException, FabricEventDispatcherException
  {
    // Requires CLIENT_ACCESS_CONSUMER rights.
    authorize(AccessControlOperation.CLIENT_ACCESS_CONSUMER);
    // The hook below runs after creation, with isSystem false.
    FabricEventAsyncConsumerImpl result = component.dispatcher.createEventAsyncConsumer(consumerName, listener, eventFilter, eventSelector, scope, noLocal, groupLink);
    onConsumerCreated(result, false);
    return result;
  }

  FabricEventAsyncConsumerImpl createSystemEventAsyncConsumer(
         String consumerName,
         FabricEventListener listener,
         String eventFilter,
         String eventSelector,
         EventScope scope,
         boolean noLocal)
         throws FabricConnectionException, FabricEventDispatcherException
  {
    // No authorization; requires an opened connection only.
    checkOpened();
    FabricEventAsyncConsumerImpl result = component.dispatcher.createSystemEventAsyncConsumer(consumerName, listener, eventFilter, eventSelector, scope, noLocal);
    onConsumerCreated(result, true);
    return result;
  }

  /**
   * No authorization and no onConsumerCreated call.
   */
  EventAsyncConsumer createHiddenEventAsyncConsumer(
         String consumerName,
         FabricEventListener listener,
         String eventFilter,
         String eventSelector)
         throws FabricConnectionException, FabricEventDispatcherException
  {
    // Requires an opened connection only.
    checkOpened();
    return component.dispatcher.createHiddenEventAsyncConsumer(
            consumerName, listener, eventFilter, eventSelector);
  }

  /**
   * Drops asynchronous consumer.
   *
   * @param consumerName name of registered consumer
   *
   * @throws FabricConnectionException
   * @throws FabricEventDispatcherException
   */
  public void dropEventAsyncConsumer(String consumerName)
          throws FabricConnectionException, FabricEventDispatcherException
  {
    // Null group link drops an ordinary consumer.
    dropEventAsyncConsumer(consumerName, null);
  }
  
  void dropEventAsyncConsumer(String consumerName, FabricGroupLinkImpl groupLink)
          throws FabricConnectionException, FabricEventDispatcherException
  {
    // Requires CLIENT_ACCESS_CONSUMER rights.
    authorize(AccessControlOperation.CLIENT_ACCESS_CONSUMER);
    // Dropping an async consumer always waits with a fixed 30000 ms timeout.
    component.dispatcher.dropEventAsyncConsumer(consumerName, 30000L, groupLink);
  }

  /**
   * Creates the request consumer.
   *
   * @param consumerName
   * @param listener
   * @param scope
   *
   * @return request consumer
   * @throws FabricConnectionException
   * @throws FabricEventDispatcherException
   */
  public EventRequestConsumer createRequestConsumer(
         String consumerName,
         FabricRequestListener listener,
         EventScope scope)
         throws FabricConnectionException, FabricEventDispatcherException
  {
    // Request consumers are not passed to onConsumerCreated.
    authorize(AccessControlOperation.CLIENT_ACCESS_CONSUMER);
    return component.dispatcher.createRequestConsumer(consumerName, listener, scope);
  }

  EventRequestConsumer createSystemRequestConsumer(
         String consumerName,
         FabricRequestListener listener,
         EventScope scope)
         throws FabricConnectionException, FabricEventDispatcherException
  {
    // No authorization; requires an opened connection only.
    checkOpened();
    return component.dispatcher.createSystemRequestConsumer(consumerName, listener, scope);
  }

  /**
   * Drops request consumer.
   *
   * @param consumerName name of registered consumer
   *
   * @throws FabricConnectionException
   * @throws FabricEventDispatcherException
   */
  public void dropRequestConsumer(String consumerName)
          throws FabricConnectionException, FabricEventDispatcherException
  {
    // Requires CLIENT_ACCESS_CONSUMER rights.
    authorize(AccessControlOperation.CLIENT_ACCESS_CONSUMER);
    component.dispatcher.dropRequestConsumer(consumerName);
  }

  /**
   * Drops consumer from the dispatcher.
   *
   * @param consumerName name of registered consumer
   *
   * @throws FabricConnectionException
   * @throws FabricEventDispatcherException
   */
  public void dropConsumer(String consumerName)
          throws FabricConnectionException, FabricEventDispatcherException
  {
    // Requires CLIENT_ACCESS_CONSUMER rights.
    authorize(AccessControlOperation.CLIENT_ACCESS_CONSUMER);
    component.dispatcher.dropConsumer(consumerName);
  }

  void dropSystemConsumer(String consumerName)
          throws FabricConnectionException
  {
    // Used for the exception listener consumer; requires an opened connection only.
    checkOpened();
    component.dispatcher.dropSystemConsumer(consumerName);
  }

  /**
   * Gets consumer by name.
   *
   * @param consumerName name of consumer.
   *
   * @throws FabricConnectionException
   */
  public EventConsumer getEventConsumer(String consumerName)
          throws FabricConnectionException
  {
    // Requires CLIENT_ACCESS_CONSUMER rights.
    authorize(AccessControlOperation.CLIENT_ACCESS_CONSUMER);
    return component.dispatcher.getEventConsumer(consumerName);
  }

  EventConsumer getSystemEventConsumer(String consumerName)
          throws FabricConnectionException
  {
    // No authorization; requires an opened connection only.
    checkOpened();
    return component.dispatcher.getSystemEventConsumer(consumerName);
  }

  /**
   * Gets asynchronous consumer by name.
   *
   * @param consumerName name of consumer.
   *
   * @throws FabricConnectionException
   */
  public EventAsyncConsumer getEventAsyncConsumer(String consumerName)
          throws FabricConnectionException
  {
    // Requires CLIENT_ACCESS_CONSUMER rights.
    authorize(AccessControlOperation.CLIENT_ACCESS_CONSUMER);
    return component.dispatcher.getEventAsyncConsumer(consumerName);
  }

  EventAsyncConsumer getSystemEventAsyncConsumer(String consumerName)
          throws FabricConnectionException
  {
    // No authorization; requires an opened connection only.
    checkOpened();
    return component.dispatcher.getSystemEventAsyncConsumer(consumerName);
  }

  /**
   * Gets request consumer by name.
   *
   * @param consumerName name of consumer.
   *
   * @throws FabricConnectionException
   */
  public EventRequestConsumer getRequestConsumer(String consumerName)
          throws FabricConnectionException
  {
    // Requires CLIENT_ACCESS_CONSUMER rights.
    authorize(AccessControlOperation.CLIENT_ACCESS_CONSUMER);
    return component.dispatcher.getRequestConsumer(consumerName);
  }

  EventRequestConsumer getSystemRequestConsumer(String consumerName)
          throws FabricConnectionException
  {
    // Used at open to detect an existing file or audio consumer; requires an opened connection
    // only.
    checkOpened();
    return component.dispatcher.getSystemRequestConsumer(consumerName);
  }

  /**
   * Lists consumers for this connection.
   *
   * @throws FabricConnectionException
   */
  public List<String> listEventConsumers() throws FabricConnectionException
  {
    // Requires CLIENT_ACCESS_CONSUMER rights.
    authorize(AccessControlOperation.CLIENT_ACCESS_CONSUMER);
    return component.dispatcher.listEventConsumers();
  }

  /**
   * Lists asynchronous consumers for this connection.
   *
   * @throws FabricConnectionException
   */
  public List<String> listEventAsyncConsumers() throws FabricConnectionException
  {
    // Requires CLIENT_ACCESS_CONSUMER rights.
    authorize(AccessControlOperation.CLIENT_ACCESS_CONSUMER);
    return component.dispatcher.listEventAsyncConsumers();
  }

  /**
   * Lists request consumers for this connection.
   *
   * @throws FabricConnectionException
   */
  public List<String> listRequestConsumers() throws FabricConnectionException
  {
    // Requires CLIENT_ACCESS_CONSUMER rights.
    authorize(AccessControlOperation.CLIENT_ACCESS_CONSUMER);
    return component.dispatcher.listRequestConsumers();
  }

  //==========================================
  // Methods for creating event receivers
  //==========================================

  /**
   * Creates the event receiver.
   *
   * @param receiverName
   * @param eventFilter
   * @param eventSelector
   * @param scope
   * @param noLocal
   *
   * @return event receiver
   * @throws FabricConnectionException
   * @throws FabricEventDispatcherException
   */
  public EventReceiver createEventReceiver(
      String receiverName,
      String eventFilter,
      String eventSelector,
      EventScope scope,
      boolean noLocal)
      throws FabricConnectionException, FabricEventDispatcherException
  {
    // Null group link creates an ordinary receiver.
    return createEventReceiver(receiverName, eventFilter, eventSelector, scope, noLocal, null);
  }

  /**
   * Public although it takes the group link type.
   */
  public EventReceiver createEventReceiver(
      String receiverName,
      String eventFilter,
      String eventSelector,
      EventScope scope,
      boolean noLocal,
      FabricGroupLinkImpl groupLink)
      throws FabricConnectionException, FabricEventDispatcherException
  {
    // Receivers are authorized as consumers.
    authorize(AccessControlOperation.CLIENT_ACCESS_CONSUMER);
    FabricEventReceiverImpl result = component.dispatcher.createEventReceiver(receiverName, eventFilter, eventSelector, scope, noLocal, groupLink);
    onConsumerCreated(result, false);
    return result;
  }

  EventReceiver createSystemEventReceiver(
      String receiverName,
      String eventFilter,
      String eventSelector,
      EventScope scope,
      boolean noLocal)
      throws FabricConnectionException, FabricEventDispatcherException
  {
    // No authorization; requires an opened connection only.
    checkOpened();
    FabricEventReceiverImpl result = component.dispatcher.createSystemEventReceiver(receiverName, eventFilter, eventSelector, scope, noLocal);
    onConsumerCreated(result, true);
    return result;
  }

  /**
   * Drops receiver.
   *
   * @param receiverName name of registered receiver
   *
   * @throws FabricConnectionException
   * @throws FabricEventDispatcherException
   */
  public void dropEventReceiver(String receiverName)
          throws FabricConnectionException, FabricEventDispatcherException
  {
    // Null group link drops an ordinary receiver.
    dropEventReceiver(receiverName, null);
  }

  void dropEventReceiver(String receiverName, FabricGroupLinkImpl groupLink)
          throws FabricConnectionException, FabricEventDispatcherException
  {
    // Requires CLIENT_ACCESS_CONSUMER rights.
    authorize(AccessControlOperation.CLIENT_ACCESS_CONSUMER);
    component.dispatcher.dropEventReceiver(receiverName, groupLink);
  }

  void dropSystemEventReceiver(String consumerName)
          throws FabricConnectionException
  {
    // No authorization; requires an opened connection only.
    checkOpened();
    component.dispatcher.dropSystemEventReceiver(consumerName);
  }

  /**
   * Gets receiver by name.
   *
   * @param receiverName name of receiver.
   *
   * @throws FabricConnectionException
   */
  public EventReceiver getEventReceiver(String receiverName)
          throws FabricConnectionException
  {
    // Requires CLIENT_ACCESS_CONSUMER rights.
    authorize(AccessControlOperation.CLIENT_ACCESS_CONSUMER);
    return component.dispatcher.getEventReceiver(receiverName);
  }

  /**
   * Lists receivers for this connection.
   *
   * @throws FabricConnectionException
   */
  public List<String> listEventReceivers() throws FabricConnectionException
  {
    // Requires CLIENT_ACCESS_CONSUMER rights.
    authorize(AccessControlOperation.CLIENT_ACCESS_CONSUMER);
    return component.dispatcher.listEventReceivers();
  }
  
  /**
   * Empty hook called after a direct, async or receiver consumer is created; hidden and request
   * consumers never reach it.
   */
  void onConsumerCreated(AbstractFabricConsumer consumer, boolean isSystem)
  {
  }

  //==========================================
  // Methods for managing event caches
  //==========================================

  /**
   * Adds the event cache.
   * Not available for the LOCAL or OBSERVABLE event scope.
   *
   * @param eventFilter routing filter for consumer
   * @param maximumSize maximum number of cached events
   * @param thresholdAction action on reaching the threshold
   *
   * @throws FabricConnectionException
   * @throws FabricEventDispatcherException
   */
  public void addEventCache(
         String eventFilter,
         int maximumSize,
         CacheThresholdAction thresholdAction)
         throws FabricConnectionException, FabricEventDispatcherException
  {
    // Authorization runs first, so a closed connection reports 1011 before the scope check can
    // report 1012.
    authorize(AccessControlOperation.CLIENT_ACCESS_EVENT_CACHE);
    // Event caches are refused for LOCAL and OBSERVABLE scopes.
    checkEventScope(false);
    component.dispatcher.addEventCache(
      eventFilter,
      maximumSize,
      thresholdAction);
  }

  /**
   * Removes the event cache.
   *
   * @param eventFilter routing filter for consumer
   *
   * @throws FabricConnectionException
   */
  public void removeEventCache(String eventFilter)
          throws FabricConnectionException
  {
    // Requires CLIENT_ACCESS_EVENT_CACHE rights; refused for LOCAL and OBSERVABLE scopes.
    authorize(AccessControlOperation.CLIENT_ACCESS_EVENT_CACHE);
    checkEventScope(false);
    component.dispatcher.removeEventCache(eventFilter);
  }

  /**
   * Gets interface for communication with event cache.
   *
   * @param eventFilter routing filter for consumer
   *
   * @throws FabricConnectionException
   */
  public EventCache getEventCache(String eventFilter)
          throws FabricConnectionException
  {
    // Requires CLIENT_ACCESS_EVENT_CACHE rights; refused for LOCAL and OBSERVABLE scopes.
    authorize(AccessControlOperation.CLIENT_ACCESS_EVENT_CACHE);
    checkEventScope(false);
    return component.dispatcher.getEventCache(eventFilter);
  }

  //==========================================
  // Methods for managing event producers
  // and domain constraints
  //==========================================

  /**
   * Binds the producer for declared event.
   *
   * @param eventId identifier of event
   *
   * @throws FabricConnectionException
   * @throws FabricEventDispatcherException
   */
  public void bindProducerFor(String eventId)
          throws FabricConnectionException, FabricEventDispatcherException
  {
    // There is no explicit opened check; it comes through authorize.
    authorize(AccessControlOperation.CLIENT_ACCESS_PRODUCER);
    component.bindProducerFor(eventId);
    // The hook runs only if binding succeeded, with isSystem false.
    onProducerBound(eventId, EventFlowEntity.CLIENT_EVENT_PRODUCER, false);
  }
  
  protected void bindProducerForSystem(String eventId)
          throws FabricConnectionException, FabricEventDispatcherException
  {
      // Defaults the flow entity to CLIENT_EVENT_PRODUCER.
      bindProducerForSystem(eventId, EventFlowEntity.CLIENT_EVENT_PRODUCER);
  }
  
  protected void bindProducerForSystem(String eventId, EventFlowEntity entity)
          throws FabricConnectionException, FabricEventDispatcherException
  {
    // System binding skips authorization; requires an opened connection only.
    checkOpened();
    component.bindProducerForSystem(eventId);
    onProducerBound(eventId, entity, true);
  }
  
  /**
   * Empty hook called after a successful producer bind.
   */
  void onProducerBound(String eventId, EventFlowEntity entity, boolean isSystem)
  {
  }

  /**
   * Unbinds the producer for declared event.
   *
   * @param eventId
   *
   * @throws FabricConnectionException
   */
  public void unbindProducerFor(String eventId)
          throws FabricConnectionException
  {

    // Requires CLIENT_ACCESS_PRODUCER rights.
    authorize(AccessControlOperation.CLIENT_ACCESS_PRODUCER);
    component.unbindProducerFor(eventId);
    // The hook runs only if unbinding succeeded.
    onProducerUnbound(eventId, EventFlowEntity.CLIENT_EVENT_PRODUCER);
  }
  
  protected void unbindProducerForSystem(String eventId)
          throws FabricConnectionException
  {
    // Defaults the flow entity to CLIENT_EVENT_PRODUCER.
    unbindProducerForSystem(eventId, EventFlowEntity.CLIENT_EVENT_PRODUCER);
  }
  
  protected void unbindProducerForSystem(String eventId, EventFlowEntity entity)
          throws FabricConnectionException
  {
      // No authorization; requires an opened connection only.
      checkOpened();
      component.unbindProducerForSystem(eventId);   
      onProducerUnbound(eventId, entity);
  }
  
  /**
   * Empty hook called after a successful producer unbind.
   */
  void onProducerUnbound(String eventId, EventFlowEntity entity)
  {
  }

  /**
   * Returns true if object has at least one bound event ID.
   *
   * @throws FabricConnectionException
   */
  public boolean hasBoundEventIds()
          throws FabricConnectionException
  {
    // Requires CLIENT_ACCESS_PRODUCER rights.
    authorize(AccessControlOperation.CLIENT_ACCESS_PRODUCER);
    return component.dispatcher.hasBoundEventIds();
  }

  /**
   * Returns true if object has the event ID bound to it.
   *
   * @param eventId identifier of event
   *
   * @throws FabricConnectionException
   */
  public boolean isBoundEventId(String eventId)
          throws FabricConnectionException
  {
    // Requires CLIENT_ACCESS_PRODUCER rights.
    authorize(AccessControlOperation.CLIENT_ACCESS_PRODUCER);
    return component.dispatcher.isBoundEventId(eventId);
  }

  /**
   * Lists bound event IDs.
   *
   * @throws FabricConnectionException
   */
  public List<String> listBoundEventIds() throws FabricConnectionException
  {
    // Requires CLIENT_ACCESS_PRODUCER rights.
    authorize(AccessControlOperation.CLIENT_ACCESS_PRODUCER);
    return component.dispatcher.listBoundEventIds();
  }

  /**
   * Gets the exception strategy for this connection instance.
   *
   * @throws FabricConnectionException
   *
   */
  public ExceptionStrategy getExceptionStrategy()
          throws FabricConnectionException
  {
    // Requires an opened connection; no access right is checked.
    checkOpened();
    return component.dispatcher.getExceptionStrategy();
  }

  /**
   * Sets the exception strategy for this connection instance.
   *
   * @param exceptionStrategy new exception strategy
   *
   * @throws FabricConnectionException
   *
   */
  public void setExceptionStrategy(ExceptionStrategy exceptionStrategy)
          throws FabricConnectionException
  {
    // Requires an opened connection; no access right is checked.
    checkOpened();
    component.dispatcher.setExceptionStrategy(exceptionStrategy);
  }

  //===========================================
  // Methods for managing domains and ranges
  //===========================================

  public DomainConstraint createDomainConstraint(
          String domainName,
          String description,
          Set<Object> values)
          throws FabricConnectionException, FabricEventDispatcherException
  {
    // All domain and range operations require CLIENT_ACCESS_DATA_CONSTRAINT rights.
    authorize(AccessControlOperation.CLIENT_ACCESS_DATA_CONSTRAINT);
    return component.dispatcher.createDomainConstraint(domainName, description, values);
  }

  public void dropDomainConstraint(String domainName)
          throws FabricConnectionException, FabricEventDispatcherException
  {
    // Requires CLIENT_ACCESS_DATA_CONSTRAINT rights.
    authorize(AccessControlOperation.CLIENT_ACCESS_DATA_CONSTRAINT);
    component.dispatcher.dropDomainConstraint(domainName);
  }

  public DomainConstraint getDomainConstraint(String domainName)
          throws FabricConnectionException, FabricEventDispatcherException
  {
    // Requires CLIENT_ACCESS_DATA_CONSTRAINT rights.
    authorize(AccessControlOperation.CLIENT_ACCESS_DATA_CONSTRAINT);
    return component.dispatcher.getDomainConstraint(domainName);
  }

  public void setDomainConstraint(DomainConstraint domain)
          throws FabricConnectionException, FabricEventDispatcherException
  {
    // Requires CLIENT_ACCESS_DATA_CONSTRAINT rights.
    authorize(AccessControlOperation.CLIENT_ACCESS_DATA_CONSTRAINT);
    component.dispatcher.setDomainConstraint(domain);
  }

  public RangeConstraint createRangeConstraint(
          String rangeName,
          String description,
          Object minValue,
          Object maxValue)
          throws FabricConnectionException, FabricEventDispatcherException
  {
    // Requires CLIENT_ACCESS_DATA_CONSTRAINT rights; minimum and maximum are passed through
    // unchecked.
    authorize(AccessControlOperation.CLIENT_ACCESS_DATA_CONSTRAINT);
    return component.dispatcher.createRangeConstraint(rangeName, description, minValue, maxValue);
  }

  public void dropRangeConstraint(String rangeName)
          throws FabricConnectionException, FabricEventDispatcherException
  {
    // Requires CLIENT_ACCESS_DATA_CONSTRAINT rights.
    authorize(AccessControlOperation.CLIENT_ACCESS_DATA_CONSTRAINT);
    component.dispatcher.dropRangeConstraint(rangeName);
  }

  public RangeConstraint getRangeConstraint(String rangeName)
          throws FabricConnectionException, FabricEventDispatcherException
  {
    // Requires CLIENT_ACCESS_DATA_CONSTRAINT rights.
    authorize(AccessControlOperation.CLIENT_ACCESS_DATA_CONSTRAINT);
    return component.dispatcher.getRangeConstraint(rangeName);
  }

  public void setRangeConstraint(RangeConstraint range)
          throws FabricConnectionException, FabricEventDispatcherException
  {
    // Requires CLIENT_ACCESS_DATA_CONSTRAINT rights.
    authorize(AccessControlOperation.CLIENT_ACCESS_DATA_CONSTRAINT);
    component.dispatcher.setRangeConstraint(range);
  }

  //===========================================
  // Methods for managing groups.
  //===========================================
  
  /**
   * Gets FabricGroupManager class.
   * 
   * @return Group manager interface.
   * @throws FabricConnectionException
   */
  @Override
  public FabricGroupManager getGroupManager() throws FabricConnectionException
  {
    // Groups are refused for LOCAL and OBSERVABLE scopes.
    authorize(AccessControlOperation.CLIENT_ACCESS_FABRIC_GROUPS);
    checkEventScope(false);
    return doGetFabricGroupManager();
  }
  
  /**
   * Called only after authorization and the scope check.
   */
  abstract FabricGroupManager doGetFabricGroupManager();
  
  /**
   * Joins group defined by the name.
   * 
   * @param groupName Group name.
   * @return Link to communicate with group.
   * @throws com.alvitra.cli.tlp.FabricConnectionException if the group is already joined
   * @throws com.alvitra.sef.group.FabricGroupManagerException 
   */
  @Override
  public synchronized FabricGroupLink joinGroup(String groupName) throws FabricConnectionException, FabricGroupManagerException
  {
    // Synchronized on the connection, so the containsKey and put below are one atomic step and two
    // concurrent joins of the same group cannot both pass.
    authorize(AccessControlOperation.CLIENT_ACCESS_FABRIC_GROUPS);
    checkEventScope(false);
    // The map is created lazily; a null map means no group has been joined yet.
    initGroupLinks();
    // Joining a group this connection is already in fails with 6128 and leaves the existing link
    // intact.
    if (groupLinks.containsKey(groupName))
      throw new FabricConnectionException(6128,
          "Connection already joined group '" + groupName + "'.");
    // Membership is registered on the exchange before the link is recorded; if addGroupMember
    // throws, nothing is stored locally.
    FabricGroupLinkImpl result = new FabricGroupLinkImpl(this, getExchange().addGroupMember(groupName, component.reference, true));
    groupLinks.put(groupName, result);
    return result;
  }
  
  private synchronized void initGroupLinks()
  {
    if (groupLinks == null)
      groupLinks = new ConcurrentHashMap<String, FabricGroupLinkImpl>();
  }
  
  /**
   * Leaves group defined by the name.
   * 
   * @param groupName Group name.
   * @throws com.alvitra.sef.group.FabricGroupManagerException 
   */
  @Override
  public synchronized void leaveGroup(String groupName) throws FabricConnectionException, FabricGroupManagerException
  {
    // Requires CLIENT_ACCESS_FABRIC_GROUPS rights; refused for LOCAL and OBSERVABLE scopes.
    authorize(AccessControlOperation.CLIENT_ACCESS_FABRIC_GROUPS);
    checkEventScope(false);
    // Removing first means the group counts as left locally even if destroy or removeGroupMember
    // fails; leaving an unknown group is a no-op.
    FabricGroupLinkImpl groupLink = (groupLinks != null ? groupLinks.remove(groupName) : null);
    if (groupLink != null) {
      // The link is destroyed with a fixed 30000 ms timeout before the membership is removed from
      // the exchange.
      groupLink.destroy(30000L);
      getExchange().removeGroupMember(groupName, component.reference, true);
    }
  }

  /**
   * Gets group link interface with group defined by the name, for joined group.
   * @param groupName Group name.
   * @return Interface for joined group.
   * @throws com.alvitra.cli.tlp.FabricConnectionException 
   */
  @Override
  public FabricGroupLink getGroupLink(String groupName) throws FabricConnectionException
  {
    // Returns null for a group not joined.
    authorize(AccessControlOperation.CLIENT_ACCESS_FABRIC_GROUPS);
    checkEventScope(false);
    // Returns null when no group was ever joined or this group is not joined.
    return (groupLinks != null ? groupLinks.get(groupName) : null);
  }
  
  /**
   * Lists groups that current connection had joined.
   * 
   * @return List of group names, including only joined groups.
   * @throws com.alvitra.cli.tlp.FabricConnectionException
   */
  @Override
  public List<String> listGroups() throws FabricConnectionException
  {
    authorize(AccessControlOperation.CLIENT_ACCESS_FABRIC_GROUPS);
    checkEventScope(false);
    // Returns a copy, or an empty list when no group was ever joined.
    return (groupLinks != null ? new ArrayList<String>(groupLinks.keySet()) : new ArrayList<String>());
  }
  
  /**
   * Each link's failure is logged and the loop continues, so one failing group cannot stop the
   * connection from closing.
   */
  void closeGroupLinks()
  {
      if (groupLinks != null)
          for (FabricGroupLink groupLink : groupLinks.values()) {
              try {
                groupLink.leaveGroup();
              } catch (Exception exception){
                  Trace.logException(this, exception, true);
                  Trace.logError(this, "Closing group link failed.");
              }
          }
  }

  //===========================================
  // Methods for managing global exception listener
  //===========================================

  public synchronized void setExceptionListener(FabricEventListener listener)
         throws FabricConnectionException, FabricEventDispatcherException
  {
    // The listener lives on a system async consumer named "ExceptionListener" with filter
    // "exception.#"; only one exists per connection.
    checkOpened();
    // A non-null listener replaces any earlier one by dropping its consumer first, then the new
    // consumer is created and started.
    if (listener != null) {
        if (exceptionListener != null)
          dropSystemConsumer("ExceptionListener");
        exceptionListener = listener;
        createSystemEventAsyncConsumer("ExceptionListener", exceptionListener, "exception.#", null, EventScope.INHERITED, false).start();
    } else if (exceptionListener != null) {
        exceptionListener = null;
        dropSystemConsumer("ExceptionListener");
    }
  }

  public FabricEventListener getExceptionListener()
  {
    // May be null when no listener is set.
    return exceptionListener;
  }

  //===========================================
  // Methods for managing custom components - unsupported.
  //===========================================

  /**
   * Not supported; always throws.
   * @param jarFile
   * @throws com.alvitra.cli.tlp.FabricConnectionException
   * @throws com.alvitra.repository.RepositoryException
   */
  public void exportExtensionArchive(File jarFile)
          throws FabricConnectionException, RepositoryException
  {
    // Not supported; always throws error 1001.
    throwOperationNotSupported();
  }

  /**
   * Not supported; always throws.
   * @param jarName
   * @throws com.alvitra.cli.tlp.FabricConnectionException
   * @throws com.alvitra.repository.RepositoryException
   * @throws com.alvitra.lib.utils.ArchiveException
   */
  public void importExtensionArchive(String jarName)
         throws FabricConnectionException, RepositoryException, ArchiveException
  {
    // Not supported; always throws error 1001.
    throwOperationNotSupported();
  }

  /**
   * Not supported; always throws.
   *
   * @param packageName
   *
   * @throws FabricConnectionException
   * @throws NamingException
   * @throws RepositoryException
   * @throws ArchiveException
   */
  public void importPackage(String packageName)
          throws FabricConnectionException, NamingException,
                 RepositoryException, ArchiveException
  {
    // Not supported; always throws error 1001.
    throwOperationNotSupported();
  }
  
  public void exportSemanticType(String typeName)
     throws FabricConnectionException, SemanticTypeFactoryException
  {
    // Not supported; always throws error 1001.
    throwOperationNotSupported();
  }
  
  public void importSemanticType(String typeName)
     throws FabricConnectionException, SemanticTypeFactoryException, ArchiveException
    {
      // Not supported; always throws error 1001.
      throwOperationNotSupported();
    }
  
  public void exportEventPrototype(String eventId)
     throws FabricConnectionException, DatagramFactoryException
  {
    // Not supported; always throws error 1001.
    throwOperationNotSupported();
  }
  
  public void importEventPrototype(String eventId)
     throws FabricConnectionException, DatagramFactoryException, ArchiveException
  {
    // Not supported; always throws error 1001.
    throwOperationNotSupported();
  }

  //==========================================
  // Internal tools
  //==========================================

  /**
   * Check if this object instance is opened,
   * otherwise throws exception.
   */
  protected void checkOpened() throws FabricConnectionException
  {
    // Error 1011; the message uses the component's full name, so a component must be bound.
    if (!isOpened)
      throw new FabricConnectionException(1011,
              "Connection '" + component.getFullName() + "' is not opened.");
  }

  /**
   * Check if this object instance is not opened, otherwise throws exception.
   */
  protected void checkNotOpened() throws FabricConnectionException
  {
    // Error 1010; the message also needs a bound component.
    if (isOpened)
      throw new FabricConnectionException(1010,
              "Connection '" + component.getFullName() + "' is opened.");
  }
  
  /**
   * Throws if the event scope is LOCAL, or OBSERVABLE unless onlyLocal is set.
   */
  protected void checkEventScope(boolean onlyLocal) throws FabricConnectionException
  {
      // With onlyLocal true only LOCAL is refused; with false OBSERVABLE is refused too, and the
      // message names both scopes.
      if (getEventScope() == EventScope.LOCAL || (!onlyLocal && getEventScope() == EventScope.OBSERVABLE))
        throw new FabricConnectionException(1012,
              "Operation is not available for connection with 'LOCAL'" + (onlyLocal ? "" : " or 'OBSERVABLE'") +
              " event scope.");
  }

  /**
   * Always throws; the generic return type lets callers use it in return statements.
   */
  protected <T>T throwOperationNotSupported() throws FabricConnectionException
  {
    // Single error code 1001 for every unsupported operation.
    throw new FabricConnectionException(1001,
          "Operation is not supported in Runtime Context.");
  }
  
  /**
   * Supplies the exchange used for group membership and internal requests.
   */
  abstract AbstractExchange getExchange();
  
  User getCurrentUser()
  {
    return component.getCurrentUser();
  }
  
  String getCurrentUserName()
  {
    // This is the component's owner name, used in the insufficient-rights message.
    return component.getOwnerName();
  }

  Object raiseInternalRequest(
               FabricAddress nodeAddress,
               int eventId,
               Object data)
          throws Exception
  {
    // Delegates to the exchange; any exception propagates unchanged.
    return getExchange().raiseInternalRequest(nodeAddress, eventId, data);
  }
  
  void authorize(AccessControlOperation operation) throws FabricConnectionException
  {
    // Indirection point that allows authorization to be changed separately from the check itself.
    authorizeReal(operation);
  }
  
  void authorizeReal(AccessControlOperation operation) throws FabricConnectionException
  {
    // The opened check comes first, so a closed connection reports 1011 rather than a rights
    // error.
    checkOpened();
    // The component decides; a false result becomes error 6092.
    doAuthorize(() -> component.authorize(operation));
  }
  
  private void doAuthorize(BooleanSupplier predicate) throws FabricConnectionException
  {
    // The shared rights error 6092 names the current owner.
    if (!predicate.getAsBoolean())
       throw new FabricConnectionException(6092,
               "User '" + getCurrentUserName() + "' has insufficient rights for this operation.");
  }
  
  /**
   * Only rejects anonymous users; the operation argument is not consulted.
   */
  void authorizeAnonymous(AccessControlOperation operation) throws FabricConnectionException
  {
    checkOpened();
    if (component.isAnonymous())
       throw new FabricConnectionException(6092,
               "User 'anonymous' has insufficient rights for this operation.");
  }

  protected void createSLFileRequestConsumer()
  {
      // Called at open; an existing consumer with this name is reused so reopening does not
      // register a duplicate.
      String fileRequestConsumerName = SLFileMessage.getRequestConsumerName();
      try {
          EventRequestConsumer requestConsumer = getSystemRequestConsumer(fileRequestConsumerName);
          // The listener, and with it a new processor, is created only when no consumer exists
          // yet.
          if (requestConsumer == null)
            createSystemRequestConsumer(
                   fileRequestConsumerName,
                   createSLFileMessageListener(),
                   EventScope.INHERITED);
      } catch (Exception exception) {
          // Failures are logged and swallowed, so open() still succeeds without the file consumer.
          Trace.logException(this, exception, true);
          Trace.logError(
            this,
            "Creation of file request consumer '" + fileRequestConsumerName +
            "' for fabric connection '" + getName() + "' failed.");
      }
  }
  
    protected FabricRequestListener createSLFileMessageListener()
  {
    // Overwrites any earlier processor reference; the flag is false only for the connection named
    // with the system name of "InternalConnection".
    slFileMessageProcessor = new SLFileMessageProcessor(!getName().equals(InternalUtils.getSystemName("InternalConnection")));
    return new SLFileMessageListener(slFileMessageProcessor);
  }
  
  protected void createSLAudioRequestConsumer()
  {
      // Same pattern as the file consumer: reuse an existing consumer, else create one.
      String audioRequestConsumerName = SLAudioMessage.getRequestConsumerName();
      try {
          EventRequestConsumer requestConsumer = getSystemRequestConsumer(audioRequestConsumerName);
          if (requestConsumer == null)
            createSystemRequestConsumer(
                   audioRequestConsumerName,
                   createSLAudioMessageListener(),
                   EventScope.INHERITED);
      } catch (Exception exception) {
          // Failures are logged and swallowed, so open() still succeeds without the audio
          // consumer.
          Trace.logException(this, exception, true);
          Trace.logError(
                 this,
                 "Creation of audio request consumer '" + audioRequestConsumerName +
                 "' for fabric connection '" + getName() + "' failed.");
      }
  }
  
    protected FabricRequestListener createSLAudioMessageListener()
  {
    // Overwrites any earlier processor reference; the flag is false only for the connection named
    // with the system name of "InternalConnection".
    slAudioMessageProcessor = new SLAudioMessageProcessor(!getName().equals(InternalUtils.getSystemName("InternalConnection")));
    return new SLAudioMessageListener(slAudioMessageProcessor);
  }
  
  void checkResetGlobalCounterRights() throws FabricConnectionException
  {
      // Only administrators may reset the global counter; there is no opened check here.
      if (!getCurrentUser().isAdministrator())
              throw new FabricConnectionException(6092,
                       "User '" + getUserName() +
                       "' has insufficient rights to reset the global counter.");
  }

}
