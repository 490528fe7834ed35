package com.alvitra.sef.dispatcher;

import com.alvitra.sef.cli.ClientComponent;
import com.alvitra.sef.enums.ComponentModel;
import com.alvitra.sef.security.AuthenticationType;
import com.alvitra.sef.security.DigestCalculator;
import com.alvitra.sef.security.SecurityManagerException;

import java.util.Map;

/**
 * Client-side component bound to a LocalFabricConnection; it takes its runtime context, security
 * and event flow handling from that connection instead of a context of its own.
 */
class LocalClientComponent extends AbstractClientComponent implements ClientComponent {
  
  /**
   *  Connection this component is started for
   */
  transient LocalFabricConnection connection;
  
  // Package-PUBLIC constructors
  LocalClientComponent(String type,String name,ComponentModel model,LocalFabricConnection connection) {
    super(type,name,model);
    // The connection must be set before initPackageManifestManager runs, because the manifest
    // manager is built from connection.context.
    this.connection = connection;
    initPackageManifestManager();
  }
 
  /**
   *  Initializes security enabled flag from the connection's runtime context
   */
  @Override
  void initIsSecurityEnabled() {
    // Reads the flag from the connection's runtime context, so this component never holds a
    // security setting separate from the node it runs in.
    isSecurityEnabled = connection.context.isSecurityEnabled();
  }
  
  /**
   *  Security Manager is provided by RuntimeContext; only checks that the connection is opened
   */
  @Override
  void initSecurityManager() throws Exception {
    // Check connection is opened
    connection.checkOpened();
  }
  
  /**
   *  Initializes fabric package manifest for this component 
   */
  @Override
  protected void initPackageManifestManager() {
    manifestManager = new ComponentManifestManager(connection.context,this);
  }
  
///////////////////// CLIENT COMPONENT SERVICE METHODS /////////////////////////
  @Override
  void addEventFlow(EventFlowImpl eventFlow) {
   // Delegates to the shared static helper, so a client component and a fabric component register
   // flows with the context the same way.
   LocalFabricComponent.addEventFlow(connection.context,eventFlow);
  }
  
  @Override
  void removeEventFlow(EventFlowImpl eventFlow) {
   LocalFabricComponent.removeEventFlow(connection.context,eventFlow);
  }
  
  /**
   *  Authenticates given user name / credentials for this component.
   *  Failed attempts are registered with the exchange before the exception is rethrown.
   *
   *  @param   securityManagerImpl - security manager implementation
   *  @param   authenticationType - authentication type
   *  @param   user - user name
   *  @param   credentials - user credentials (password)
   *  @param   authenticationParameters - extra authentication parameters 
   *  @param   digestCalculator - digest calculator
   *
   *  @return  authentication result
   */
  @Override
  String authenticate(SecurityManagerImpl securityManagerImpl,
                      AuthenticationType authenticationType, 
                      String user,String credentials,
                      Map<String,String> authenticationParameters,
                      DigestCalculator digestCalculator) throws Exception {
  // Only SecurityManagerException is recorded as a failed attempt; any other exception passes
  // through without a timestamp being registered.
  try {
    // Execute authentication
    return super.authenticate(securityManagerImpl,
                              authenticationType, 
                              user,credentials,
                              authenticationParameters, 
                              digestCalculator);
  } catch (SecurityManagerException e) {
    // Register last failed attempt
    connection.context.exchange.setLastFailedAttemptTimestamp(
                                    ComponentReferenceImpl.getComponentModel(this),
                                    getType(),user,e);
    // The original exception is rethrown unchanged, so callers still see the security error code
    // after the failure is recorded.
    throw e;
  }
  }
  
  boolean isHTTP() {
    // True only for connections served over HTTP; any other connection type gives false.
    return connection instanceof AbstractHTTPServerFabricConnection;
  }
  
  boolean isXMPP() {
    return connection instanceof AbstractXMPPFabricConnection;
  }
}
