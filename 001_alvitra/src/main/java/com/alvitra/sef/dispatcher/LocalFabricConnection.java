/*
 * Connects a client to a fabric node in the same process by calling its RuntimeContext directly.
 * The constructor binds a LocalClientComponent of model CTX_CLIENT; doOpen authenticates,
 * initializes that component and binds it to the context, and doCloseInternal destroys and unbinds
 * it again. The timezone, CCSID and global counter methods first require an opened connection,
 * then delegate to the context or its exchange. Factory component and accessor creation run on the
 * local DynamicComponentsManager, or are sent to another node as an internal exchange request,
 * depending on event scope and node name.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.cli.tlp.PingResult;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.RuntimeContextException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.vcard.vCard;
import com.alvitra.sef.accessor.FabricComponentAccessor;
import com.alvitra.sef.enums.ComponentModel;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.group.FabricGroupManager;
import com.alvitra.sef.moderator.EventFlowEntity;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.security.AuthenticationType;
import com.alvitra.sef.security.Organization;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.sef.security.User;
import com.alvitra.slex.slang.SLSession;

import java.nio.charset.Charset;
import java.util.List;
import java.util.TimeZone;

public class LocalFabricConnection extends AbstractFabricConnection {

  /**
   * Runtime context of the local node, set once in the constructor; transient, so Java
   * serialization skips it. Nearly every operation here goes through it.
   */
  protected transient RuntimeContext  context;
  
/////////////////////////////////// REQUEST GENERIC COMMANDS    /////////////////////////////////////   

  protected LocalFabricConnection(String type,String name,RuntimeContext runtimeContext) {
    // The context must be assigned before the component is built, because the LocalClientComponent
    // constructor calls initPackageManifestManager, which reads connection.context; in the other
    // order the manifest manager would get null.
    this.context = runtimeContext;
    
    // Bind local component
    bind(new LocalClientComponent(type,name,ComponentModel.CTX_CLIENT,this));
  }
  
  

//  ///////////////////////////////   FABRIC NODE MANAGEMENT      ///////////////////////////////////////
  
  /**
   *  Implements PING command for local client
   */
  @Override
  protected PingResult doPing() {
    // The ping result comes from the runtime context itself rather than from a request sent
    // through the exchange.
    return context.ping();
  }
  
////////////////////////////// REPOSITORY ACCESS //////////////////////////////////////////////////
  
  @Override
  protected AbstractRepositoryAccessor createLocalRepositoryAccessor() throws FabricConnectionException {
  // Any failure while building the accessor is wrapped as error 1002 with the original cause kept.
  try {
    return new RuntimeRepositoryAccessorImpl(this,component.moderator.getFabricNode(),context);
  } catch (Exception e) {
    throw new FabricConnectionException(1002,"Initialization of Repository Accessor failed.",e);
  }
  }

  @Override
  protected AbstractRepositoryAccessor createRemoteRepositoryAccessor(FabricNodeReference nodeReference) throws FabricConnectionException {
  try {
    // Builds the accessor for the given node reference; failures are wrapped the same way as for
    // the local accessor.
    return new RuntimeRemoteRepositoryAccessorImpl(this,nodeReference);
  } catch (Exception e) {
    throw new FabricConnectionException(1002,"Initialization of Repository Accessor failed.",e);
  }
  }
  
/////////////////////////////////////  CONNECTION LIFE CYCLE    ////////////////////////////////////////
  
  /**
   *  Starts connection to local fabric node.
   *  
   */
  @Override
  protected void doOpen() throws FabricConnectionException,SecurityManagerException {
    // Authenticate client using RuntimeContext engine
    authenticate();
    
    // Authentication runs first, so a failed login leaves the component uninitialized and unbound.
    // Only RuntimeContextException is wrapped here; SecurityManagerException from authenticate()
    // propagates unchanged.
    try {
      // Initialize Component objects
      component.initInternal(context.getDatagramPrototypeCache());
      
      // Register component with context
      context.bind(component);
    } catch (RuntimeContextException e) {
      throw new FabricConnectionException(1002,"Opening Fabric connection '"+component.getFullName()+"' failed.",e);
    }
  }
  
  /**
   *  Authenticates client at runtime context of the component
   */
  protected void authenticate() throws FabricConnectionException,SecurityManagerException {
  // With security disabled nothing is checked, and userName stays as the caller set it.
  if (isSecurityEnabled()) {
    // Check mandatory security parameters
    checkSecurityParameters();
    
    try {
      // With a token, the type, user, parameters and calculator are all null and the token goes in
      // the credentials slot. In both branches the returned name overwrites userName.
      // LocalClientComponent.authenticate records the failed attempt with the exchange before
      // rethrowing.
      if (securityToken != null) {
        // Authenticate existing principal
        userName = component.authenticate(context.securityManagerImpl,null,null,securityToken,null,null);
      } else {
        userName = component.authenticate(context.securityManagerImpl,authenticationType,userName,password,authenticationParameters,digestCalculator);
      }
    } catch (Exception ex) {
    // SecurityManagerException is rethrown as-is so callers can tell a rejected login from other
    // failures, which become error 1014.
    if (ex instanceof SecurityManagerException) throw (SecurityManagerException)ex; 
    throw new FabricConnectionException(1014,ex);
    }
  }
  }
  
  /**
   * Acts only when no security token is set. A null userName falls back to the principal and
   * credentials of the context descriptor; a user name given without a password keeps whatever
   * password is already set.
   */
  protected void checkSecurityParameters() throws SecurityManagerException {
    // Check security token specified
    if (securityToken == null) {
      // Check user name is NULL --> take component user name and continue
      if (userName == null) {
        userName = context.ctxDescriptor.getSecurityPrincipal();
        doSetPassword(context.ctxDescriptor.getSecurityCredentials());
      }
      
      // DIGEST needs either a digest calculator or a "key" authentication parameter; for example
      // DIGEST with no calculator and no "key" entry fails with 6004, carrying the resolved user
      // name.
      if (authenticationType == AuthenticationType.DIGEST && 
          digestCalculator == null && 
          getAuthenticationParameter("key") == null) 
        throw new SecurityManagerException(6004, "Null security key specified for default DIGEST authentication type.", userName);
      
      // OK, default values are used.
    }
  }

  /**
   *  Destroys component objects and unregisters the component from context 
   */
  @Override
  protected void doCloseInternal(long timeout) throws FabricConnectionException {
  // Undoes doOpen in reverse order: component objects are destroyed first, then the component is
  // unbound by its context ID.
  try {
    // De-initialize component objects
    component.destroyInternal(timeout);
    
    // Un-Register component with context
    context.unbind(component.getContextId());
  } catch (RuntimeContextException e) {
    throw new FabricConnectionException(1002,"Closing Fabric connection '"+component.getFullName()+"' failed.",e);
  }
  }
  
  /**
   * Creates a user, optionally marks it as drop box owner, puts it in the group and assigns the
   * organization whose domain matches. Each step is a separate security manager call, so a failure
   * midway, such as an unknown domain, stops the remaining steps after earlier ones have run.
   */
  protected User createUserAnonymous(String userName,
                                     String userPassword,
                                     String userDescription,
                                     vCard  vcard,
                                     String groupName,
                                     String groupDescription,
                                     String domain,
                                     boolean dropBoxOwner) throws SecurityManagerException {
    // Acquire security manager
    com.alvitra.sef.security.SecurityManager securityManager = context.getSecurityManager();
    // Create user
    RuntimeSecurityManagerProxy proxy = new RuntimeSecurityManagerProxy(context.securityManagerImpl);
    // The user is created through a RuntimeSecurityManagerProxy over securityManagerImpl, while
    // the following steps use the SecurityManager obtained from the context.
    com.alvitra.sef.security.User user = proxy.createUser(userName,userPassword,userDescription,vcard);
    if (dropBoxOwner) {
      // Mark user dropbox owner flag
      user.setDropBoxOwner(true);
      // The drop box flag is set after creation, so it has to be written back with updateUser.
      securityManager.updateUser(user);
    }
    // Create group
    if (!securityManager.existsGroup(groupName)) {
      // The group is created only if missing, so repeated calls with the same group name reuse it.
      securityManager.createGroup(groupName, groupDescription);
    }
    // Add user to group
    securityManager.addUserToGroup(userName, groupName);
    // Find organization by domain_name
    securityManager.setUserOrganization(userName, lookupOrganization(domain).getName().toString());

    // The user is looked up again so the result reflects the group, organization and drop box
    // changes.
    return securityManager.lookupUser(userName);
  }

  protected Organization lookupOrganization(String domain) throws SecurityManagerException {
    // Acquire security manager
    com.alvitra.sef.security.SecurityManager securityManager = context.getSecurityManager();
    List<Organization> organizations = securityManager.getOrganizations();
    for (Organization organization:organizations) {
      // Linear scan returning the first organization whose domain equals the argument exactly; no
      // match ends in error 6094.
      if (organization.getDomain().equals(domain)) return organization;
    }
    throw new SecurityManagerException(6094,"Organization with domain '"+domain+"' does not exist.");
  }
  
  //
  // Host
  //
  @Override
  AbstractExchange getExchange() { 
    return context.exchange; 
  }
  
  @Override
  FabricGroupManager        doGetFabricGroupManager() {
    return context.exchange.groupManager;
  }
  
  /**
   * A session is created for this single request and closed in the finally block, even when the
   * request throws.
   */
  SLResponse instantSlangRequest(String dynamicAccessorName,SLStatement requestObject,User user,long timeout) throws Exception {
    SLSession session = new SLSessionImpl(this,dynamicAccessorName,user,false);
    try {
    	return session.slangRequest(requestObject,timeout);
    } finally {
    	session.close();
    }
  }
  
  
  
  // Client Factory Connections
  @Override
  protected String createFactoryConnectionComponent(String nodeName,String factoryType,String factoryName,long timeout) throws FabricConnectionException {
  try {
    // The component is created locally when the event scope is LOCAL, no node is named, or the
    // named node is this context; for example nodeName equal to context.getName() never reaches
    // the exchange. Otherwise the connection must be open and internal request 52 returns the
    // created component's name.
    if (getEventScope() == EventScope.LOCAL || nodeName == null || nodeName.equals(context.getName())) {
    	// Create component on local node
    	return context.getDynamicComponentsManager().createComponent(new DynamicComponentsManager.ComponentData(factoryType,factoryName,userName)).getName();
    } else {
    	// Create component on remote node
    	checkOpened();
    	
    	try {
    		return (String)getExchange().raiseInternalRequest(nodeName,52,
    				                                          new DynamicComponentsManager.ComponentData(factoryType,factoryName,userName),timeout);
    	} catch (Exception e) {
    		throw new FabricConnectionException(1002,"Creating Client Factory Connection component failed.",e);
    	}
    }
  } catch (Exception e) {
    // FabricConnectionException, including those from checkOpened and the inner catch, passes
    // through unchanged; anything else, such as a local DynamicComponentsManager failure, is
    // wrapped as 1002.
    if (e instanceof FabricConnectionException) throw (FabricConnectionException)e;
    throw new FabricConnectionException(1002,"Creating Client Factory Connection component failed.",e);
  }
  }

  @Override
  protected void onFactoryConnectionComponentAccessorCreated(String nodeName,final FabricComponentAccessor componentAccessor) throws FabricConnectionException {
  try {
    // Same local or remote routing as createFactoryConnectionComponent; the remote case sends
    // internal request 53 without a timeout and ignores its result.
    if (getEventScope() == EventScope.LOCAL || nodeName == null || nodeName.equals(context.getName())) {
    	// Create accessor on local node
    	context.getDynamicComponentsManager().onAccessorCreated(new DynamicComponentsManager.AccessorData(componentAccessor.getComponentType(),componentAccessor.getComponentName()));
    } else {
    	// Create accessor on remote node 
    	checkOpened();
    	try {
    		getExchange().raiseInternalRequest(nodeName,53,
                                           new DynamicComponentsManager.AccessorData(componentAccessor.getComponentType(),componentAccessor.getComponentName())); 
    	} catch (Exception e) {
    		throw new FabricConnectionException(1002,"Creating Client Factory Connection component accessor failed.",e);
    	}
    }
  } catch (Exception e) {
    if (e instanceof FabricConnectionException) throw (FabricConnectionException)e;
    throw new FabricConnectionException(1002,"Creating Client Factory Connection component accessor failed.",e);
  }
  }

  @Override
  void onProducerBound(String eventName,EventFlowEntity eventIdentifier,boolean isSystem) {
  	// The producer is registered as a source event flow using this connection's event scope.
  	component.addSourceEventFlow(eventName,eventIdentifier,null,getEventScope(),isSystem);
  }
  
  @Override
  void onProducerUnbound(String eventName,EventFlowEntity eventIdentifier) {
    // Remove only if the event ID is no longer bound by the dispatcher
    if (!component.dispatcher.isBoundEventId(eventName)) component.removeSourceEventFlow(eventName,eventIdentifier,null);
  }
  
  @Override
  void onConsumerCreated(AbstractFabricConsumer consumer,boolean isSystem) {
	  // Each consumer is registered as a sink flow under CLIENT_EVENT_CONSUMER, keyed by the
	  // consumer name.
	  component.addSinkEventFlow(EventFlowEntity.CLIENT_EVENT_CONSUMER,consumer.getName(),consumer,isSystem);
  }
  
  /**
   *  Returns local (host) timezone for localizing UI operations. 
   */
  @Override
  public TimeZone getHostTimezone() throws FabricConnectionException {
  	// checkOpened runs before the cache test, so a closed connection throws even when a timezone
  	// is already cached.
  	checkOpened();
  	// Cached on first use; later calls return the cached value without asking the context again.
  	if (hostTimezone == null) hostTimezone = context.getHostTimezone();
  	return hostTimezone;
  }
  
  /**
   *  Returns Fabric Node timezone to support repository access
   */
  @Override
  public TimeZone getNodeTimezone() throws FabricConnectionException {
    checkOpened();
    if (nodeTimezone == null) nodeTimezone = context.getNodeTimezone();
    return nodeTimezone;
  }
  
  /**
   *  Returns Fabric Node CCSID to support proper XPT communications
   */
  @Override
  public Charset getCCSID() throws FabricConnectionException {
    // Unlike the timezones, the CCSID is not cached and is read from the context on every call.
    checkOpened();
    return context.getCCSID();
  }
  
  /**
   *  Return next global counter
   *
   *  @throws com.alvitra.cli.tlp.FabricConnectionException
   */
  @Override
  public long nextGlobalCount() throws FabricConnectionException {
  	checkOpened();
  	// The counter lives in the exchange of the runtime context, not in this connection.
  	return context.exchange.nextGlobalCount();
  }
   
  /**
   *  Return current global counter
   *
   *  @throws com.alvitra.cli.tlp.FabricConnectionException
   */
  @Override
  public long showGlobalCounter() throws FabricConnectionException {
    checkOpened();
    return context.exchange.showGlobalCounter();
  }
  
  /**
   *  Reset global counter
   *
   *  @return previous counter count
   *
   *  @throws com.alvitra.cli.tlp.FabricConnectionException
   */
  @Override
  public long resetGlobalCounter() throws FabricConnectionException {
   checkOpened();
   // Check access rights
   checkResetGlobalCounterRights();
   return context.exchange.resetGlobalCounterNoCheck();
  }
  
  
  /**
   * Local connections supply no client info, so this always returns null.
   */
  protected RuntimeExchange.ClientInfo getClientInfo() { return null; }
}
