/*
 * Manages the lifecycle of a dynamic component that exposes one named connection factory to
 * statement-language sessions. The constructor only assigns names and state. init then builds the
 * manifest manager, binds the component into the runtime context, starts a session manager whose
 * accessor proxies take their lexicon processor from this component, and finally chooses and
 * starts the factory connection service. destroy stops the service and factory, then the session
 * manager, internal state and manifest manager, and unbinds from the context. Log messages go to
 * the inherited logger when one is set, otherwise to Trace.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Logger;
import com.alvitra.Trace;
import com.alvitra.lib.http.client.HTTPConnection;
import com.alvitra.lib.numalloc.LongNumberAllocatorSimple;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.repository.cli.RepositoryAccessor;
import com.alvitra.repository.enums.PackageType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.cfo.ClientConfigurationFactory;
import com.alvitra.runtime.mf.admin.glv.VariableFactory;
import com.alvitra.sdo.AdvisoryEventDatagram;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.FabricManagedComponentException;
import com.alvitra.sef.FabricUnboundEventException;
import com.alvitra.sef.db.connection.DBFactoryConnectionService;
import com.alvitra.sef.dropbox.DropBoxConnectionService;
import com.alvitra.sef.enums.ComponentModel;
import com.alvitra.sef.enums.ComponentState;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.factory.connection.FactoryConnectionComponent;
import com.alvitra.sef.factory.connection.FactoryConnectionService;
import com.alvitra.sef.factory.connection.UsableClientConnection;
import com.alvitra.sef.pkg.PackageLoaderHelper;
import com.alvitra.service.osf.clients.ClientConnection;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.service.osf.clients.ClientFactoryConfigurationException;
import com.alvitra.service.osf.globals.GlobalVariablesResolverImpl;
import com.alvitra.slex.SemanticLexiconProcessor;

public class FactoryConnectionComponentImpl extends AbstractDynamicFabricComponent implements
    Logger, FactoryConnectionComponent
{
  private RuntimeContext context;
  private FactoryConnectionSessionManager sessionManager;
  private String factoryType;
  private String factoryName;
  private String userName;
  private FactoryConnectionService factoryService;
  private ClientFactory factory;
  private String traceLogPrefix;
  /**
   * Static, so every instance draws its suffix number for names and log prefixes from one shared
   * allocator.
   */
  private static final LongNumberAllocatorSimple NAME_ALLOCATOR = new LongNumberAllocatorSimple();
  FactoryConnectionComponentImpl(String factoryType, String factoryName, String userName)
    throws Exception
  {
    super(factoryType, factoryName, ComponentModel.CTX_FACTORY_CONNECTION,
        ComponentState.NOT_INITIALIZED);
    this.factoryType = factoryType;
    this.factoryName = factoryName;
    this.userName = userName;
    // Example: factoryType "X", factoryName "Y" and id 7 give logPrefix "[Factory Connection
    // Component X.Y#7] ", traceLogPrefix "[X.Y#7] " and component name "sys$Y#7".
    long id = NAME_ALLOCATOR.getNumber();
    logPrefix = "[Factory Connection Component " + factoryType + "." 
        + factoryName + "#" + id + "] ";
    traceLogPrefix = "[" + factoryType + "." + factoryName + "#" + id + "] ";
    logDebug("Creating...");
    setState(ComponentState.NOT_INITIALIZED);
    setModel(ComponentModel.CTX_FACTORY_CONNECTION);
    setEventScope(EventScope.GLOBAL);
    setType(factoryType, true);
    setName("sys$" + factoryName + "#" + id, true);
    context = RuntimeContext.getInstance();
    description = "Factory Connection";
    logInfo("Created.");
  }
  @Override
  public void init() throws Exception
  {
    try
    {
      logDebug("Initializing...");
      setState(ComponentState.INITIALIZING);
      initPackageManifestManager();
      initInternal(context.getDatagramPrototypeCache());
      // Binding happens before the session manager and service are created. If a later step fails,
      // the catch below calls destroy, which unbinds again.
      context.bind(this);
      sessionManager = new FactoryConnectionSessionManager(context, this);
      sessionManager.init();
      initFactoryConnectionService();
      setState(ComponentState.INITIALIZED);
      logInfo("Initialized.");
    }
    catch (Exception installException)
    {
      logError("Initialization failed. Cause: " + installException.getMessage());
      // Cleanup errors are swallowed so that the original cause is the one wrapped and rethrown.
      // The state is then moved from DESTROYED back to NOT_INITIALIZED.
      try
      {
        destroy();
      }
      catch (Exception ignoreDestroyException)
      {
        // ignore inner exception
      }
      setState(ComponentState.NOT_INITIALIZED);
      throw new FabricManagedComponentException("Initialization of the Factory Connection Component '"
          + getFullName() + "' failed.", installException);
    }
  }
  @Override
  protected void initPackageManifestManager()
  {
    manifestManager = new ComponentManifestManager(context, this);
  }
  @Override
  public void destroy() throws Exception
  {
    try
    {
      logDebug("Destroying...");
      setState(ComponentState.DESTROYING);
      // The service goes first. The null checks let destroy run on a partly initialized component,
      // which init's failure path depends on.
      destroyFactoryService();
      if (sessionManager != null)
        sessionManager.destroy();
      destroyInternal();
      if (manifestManager != null)
        manifestManager.destroy();
      context.unbind(contextId);
      setState(ComponentState.DESTROYED);
      logInfo("Destroyed.");
    }
    catch (Exception destroyException)
    {
      // A failure still leaves the state DESTROYED rather than DESTROYING, and the steps after the
      // failing one are skipped before the exception is wrapped and rethrown.
      setState(ComponentState.DESTROYED);
      logError("Destroying failed. Cause: " + destroyException.getMessage());
      throw new FabricManagedComponentException(
        "Destroying Factory Connection Component '" + getFullName() + "' failed.",
          destroyException);
    }
  }
  /**
   * Chooses one of three services in priority order. The type name "DropBox" wins outright; next
   * comes a JDBC factory registered in the repository under this name and type; otherwise a
   * generic client factory is used. Only the last path assigns the factory field, so only then
   * does destroyFactoryService call destroyAll.
   */
  private void initFactoryConnectionService() throws Exception
  {
    RepositoryAccessor repository = context.getRepositoryAccessor();
    if (factoryType.equals("DropBox"))
    {
      factoryService = new DropBoxConnectionService(context, factoryName, userName);
      factoryService.init(this, null);
      return;
    }
    if (repository.existsJDBCFactory(factoryName, factoryType))
    {
      factoryService = new DBFactoryConnectionService(factoryType, factoryName);
      factoryService.init(this, null);
      return;
    }
    factory = ClientConfigurationFactory.loadFactoryObject(context, factoryName,
        factoryType, false);
    // Global variable references in the loaded configuration are resolved before the connection
    // class name is read from it.
    factory = new GlobalVariablesResolverImpl(VariableFactory.getGlobalVariables())
        .resolveVariables(factory);
    String packageName = PackageType.client.toString() + "." + factoryType;
    // An unregistered client package only logs a warning, and loading continues.
    if (!PackageLoaderHelper.loadPackageIfRegistered(context, packageName))
      Trace.logInfo(this, "WARNING: Package '" + packageName + "' not registered.");
    Class<?> connectionClass = ClassUtils.loadClass(factory.getConnectionClassName(),
        factory.getClassLoader());
    // Rejects connection classes that do not implement UsableClientConnection, and also rejects
    // HTTPConnection even though it passes that check.
    if (!UsableClientConnection.class.isAssignableFrom(connectionClass)
        || (connectionClass == HTTPConnection.class))
      throw new Exception("Factory '" + factoryType + "." + factoryName + "' is not usable.");
    ClientConnection connection = factory.createConnection();
    connection.setServiceLogger(this);
    // Connection errors and state advisories are routed to this component's own log methods.
    connection.setExceptionEventListener((exception) -> logError(exception.getMessage()));
    connection.setStateNotificationEventListener((advisory) -> logInfo("State changed to "
      + advisory.getState()));
    factoryService = ((UsableClientConnection)connection).createConnectionService();
    factoryService.init(this, null);
  }
  private void destroyFactoryService()
  {
    // The finally block makes factory.destroyAll run even when the service's destroy throws. Only
    // a ClientFactoryConfigurationException from destroyAll is logged; other exceptions propagate
    // into destroy.
    try
    {
      if (factoryService != null)
        factoryService.destroy();
    }
    finally
    {
      if (factory != null)
      {
        try
        {
          factory.destroyAll();
        }
        catch(ClientFactoryConfigurationException error)
        {
          logError("Destroying connection factory failed. Cause: "
              + error.getMessage());
        }
      }
    }
  }
  public SemanticLexiconProcessor getLexiconProcessor()
  {
    // Null while no service is assigned, for example before init reaches
    // initFactoryConnectionService.
    return(factoryService != null ? factoryService.getLexiconProcessor() : null);
  }
  public FactoryConnectionService getFactoryService()
  {
    return factoryService;
  }
  @Override
  public void raiseSystemAdvisory(AdvisoryEventDatagram advisory) throws
      FabricEventSourceException, FabricUnboundEventException, FabricEventException
  {
    super.raiseSystemAdvisory(advisory);
  }
  @Override
  public void logDebug(String message)
  {
    // With no logger attached, the message goes to Trace with the shorter traceLogPrefix. logInfo
    // and logError use the same fallback.
    if (logger != null)
      logger.logDebug(logPrefix + message);
    else
      Trace.logDebug(this, traceLogPrefix + message);
  }
  @Override
  public void logInfo(String message)
  {
    if (logger != null)
      logger.logInfo(logPrefix + message);
    else
      Trace.logInfo(this, traceLogPrefix + message);
  }
  @Override
  public void logError(String message)
  {
    if (logger != null)
      logger.logError(logPrefix + message);
    else
      Trace.logError(this, traceLogPrefix + message);
  }
}
