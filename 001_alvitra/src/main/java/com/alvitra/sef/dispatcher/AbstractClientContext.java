package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.cli.ClientContext;
import com.alvitra.cli.ClientContextException;
import com.alvitra.cli.ClientContextRuntimeException;
import com.alvitra.sdo.AbstractDatagramFactoryManager;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.cli.ClientComponent;
import com.alvitra.sef.security.AuthenticationModule;
import com.alvitra.slex.slang.SLSessionException;
import com.alvitra.slex.slang.SpecialSLSession;
import com.alvitra.tools.mnode.activator.ActivatorSLSessionImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** <b>AbstractClientContext</b> provides API for connecting to the Fabric and automation operation invocation.
 */
public abstract class AbstractClientContext extends AbstractFabricContext
{
    // Properties that must be specified to set the authentication module implementation
    // to be used for client logins. The AUTHENTICATION_MODULE_CLASS property should be set
    // to fully qualified name of class that implements the AuthenticationModule interface.
    public static final String             AUTHENTICATION_MODULE_CLASS = "alvitra.authentication.module.class";
    /** Discovery module class property. */
    public static final String                 DISCOVERY_MODULE_CLASS = "alvitra.discovery.module.class";

    protected UUID                               fabricUid; 
    protected ClientLoaderRegistryImpl      loaderRegistry;   
    protected AuthenticationModule      authenticationModule;          
    protected Map<String, AbstractSpecialSLSession>  specialSessions;
        
    /** Returns fabric's universally unique identifier.
     * @return fabric's universally unique identifier.
     */
    @Override
    public UUID getFabricUID()
    {
        return fabricUid;
    }

    @Override
    protected void initPackageManifestManager()
    {
        loaderRegistry = new ClientLoaderRegistryImpl(this, getClass().getClassLoader());
    }
 
    /** Returns system class loader chain.
     *  @return system class loader chain.
     */
    @Override
    public ClassLoader getSystemClassLoaderChain()
    { 
        return loaderRegistry.getSystemClassLoaderChain();
    }

    protected void initSemanticTypeFactory()
    {
        semanticTypeFactory = new ClientSemanticTypeFactory();
    }

    protected abstract AbstractDatagramFactoryManager  createDatagramFactoryManager() 
        throws Exception;

    /** Initializes datagram factories, used by client. */
    protected void initDatagramFactories() throws Exception
    {   
        datagramPrototypeFactory = new ClientDatagramPrototypeFactory( this  );
        datagramFactoryManager = createDatagramFactoryManager();

        // The prototypes are registered only after both factories above exist.
        addSystemAdvisoryPrototypes();
        addSystemEventPrototypes();
        addSystemExceptionPrototypes(); 
        addPredefinedEventPrototypes();      
    }
    /** Gets client datagram prototype factory.
     * @return client datagram prototype factory.
    */
    protected ClientDatagramPrototypeFactory getClientDatagramPrototypeFactory()
    {
        return (ClientDatagramPrototypeFactory)datagramPrototypeFactory;
    }

    /** Initializes discovery module factory and activates default discovery module. */ 
    protected void initDiscoveryModule()
    {
        try
        {
            Trace.logInfo(this, "Discovery Module initializing...");
            discoveryModuleFactory = new ClientDiscoveryModuleFactory();
            discoveryModuleFactory.init();
            // Parameters for the Default module are set before it is activated.
            setDiscoveryModuleParameters( "Default");
            discoveryModuleFactory.activateModule( "Default" );
            Trace.logInfo(this, "Discovery Module initialized." );
        }
        catch (Exception e)
        {
            // Failures are rethrown unchecked so context startup stops.
            throw new ClientContextRuntimeException("Discovery Module initialization failed.", e);
        }
    }
   
    protected void initAuthenticationModule()
    {
        try
        {
            Trace.logInfo(this, "Authentication Module initializing...");
            authenticationModuleFactory = new ClientAuthenticationModuleFactory();
            authenticationModuleFactory.init();
            authenticationModuleFactory.activateModule( "Default" );
            Trace.logInfo(this, "Authentication Module initialized." );            
        }
        catch (Exception e)
        {
            throw new ClientContextRuntimeException("Authentication Module initialization failed.", e); 
        }
    }
   
    /** Allows client to bind and unbind components. It should be used by components that allow access from remote clients
     *  (such as 'ParserAgent' and 'ClientContext') to receive their management operations and events.  */ 
    protected void bind(ClientComponent component)  
    throws ClientContextException
    {
        // The duplicate check and the put share one lock, so two components cannot both pass the
        // checks and bind at once.
        synchronized (boundComponents)
        {
            // A component is rejected when its context id is already bound or when another bound
            // component has the same type and name.
            if(boundComponents.containsKey(component.getContextId()))
                throw new ClientContextException("Bind Error: component already bound.");

            checkComponentUniqueness(component.getType(), component.getName());
               
            boundComponents.put(component.getContextId(), component);
        }                
    }  

    /** Checks that no bound component has the same type and name.
     * @param type component type.
     * @param name component name.
     */
    void checkComponentUniqueness(String type, String name)  
    throws ClientContextException
    {
        // Callers must hold the boundComponents lock, as bind does, or the iteration can race with
        // changes.
        for(FabricComponent comp : boundComponents.values())
        {
            if(comp.getType().equals(type) && comp.getName().equals(name))
               throw new ClientContextException("Component with type '"  + type + "' and name '" + name + "' already bound.");
        }    
    }  
     
    /** Allows client to bind and unbind components. It should be used by components that allow access from remote clients
     *  (such as 'ParserAgent' and 'ClientContext') to receive their management operations and events. */
    protected void unbind(ClientComponent component)
    {
        synchronized (boundComponents)
        {
            boundComponents.remove(component.getContextId());

            // When the last component unbinds, the domain and fabric id are cleared, so the next
            // bind starts without the old fabric identity.
            if(boundComponents.isEmpty())
            {
                domain = null; 
                fabricUid = null;
            }
        }
    }  

    /** Returns list of client bound components.
     * @return list of client bound components.
     */
    protected List<FabricComponent> getComponents()
    {             
        // Returns a snapshot copy; later binds and unbinds do not change the returned list.
        return new ArrayList<FabricComponent>(boundComponents.values());        
    }

    /** Creates diagnostic session using specified Node URL and credentials.
     * @param nodeUrl Url of Node to connect to.
     * @param username user name.
     * @param password password.
     * @param timeout timeout for operations with nodes in milliseconds.
     * @return instance of SpecialSLSession interface.
     */
    protected SpecialSLSession createDiagnosticSession(String nodeUrl, String username, String password, long timeout) 
        throws SLSessionException
    {
        return doCreateDiagnosticSession(nodeUrl, username, password, timeout, false);
    }

    /** Creates diagnostic session using specified Node URL and credentials.
     * @param nodeUrl Url of Node to connect to.
     * @param username user name.
     * @param password password.
     * @param timeout timeout for operations with nodes in milliseconds.
     * @param fromSlangTool whether the session is created from slang tool or not.
     * @return instance of SpecialSLSession interface.
     */
    protected SpecialSLSession doCreateDiagnosticSession(String nodeUrl, String username, String password, long timeout,
        boolean fromSlangTool) throws SLSessionException
    {
        // Every created session is registered so closeSpecialSessions can close it later.
        DiagnosticSLSessionImpl session = new DiagnosticSLSessionImpl(this, nodeUrl, username, password, timeout, fromSlangTool);

        // add special session to manage its resources:
        addSpecialSession(session);

        return session;
    }

    /** Creates activator session using specified Node URL and credentials.
     * @param nodeUrl Url of Node to connect to.
     * @param username user name.
     * @param password password.
     * @param timeout timeout for operations with nodes in milliseconds.
     * @return instance of SpecialSLSession interface.
     */
    protected SpecialSLSession createActivatorSession(String nodeUrl, String username, String password, long timeout) 
        throws SLSessionException
    {
        return doCreateActivatorSession(nodeUrl, username, password, timeout, false);
    }

    /** Creates activator session using specified Node URL and credentials.
     * @param nodeUrl Url of Node to connect to.
     * @param username user name.
     * @param password password.
     * @param timeout timeout for operations with nodes in milliseconds.
     * @param fromSlangTool whether the session is created from slang tool or not.
     * @return instance of SpecialSLSession interface.
     */
    protected SpecialSLSession doCreateActivatorSession(String nodeUrl, String username, String password, long timeout,
        boolean fromSlangTool) throws SLSessionException
    {
        ActivatorSLSessionImpl session = new ActivatorSLSessionImpl(this, nodeUrl, username, password, timeout, fromSlangTool);
  
        // add special session to manage its resources:
        addSpecialSession(session);

        return session;   
    }

    /** Adds special session to collection.
     * @param session special session instance.
    */
    private synchronized void addSpecialSession( AbstractSpecialSLSession session ) 
    {
        // The map is created lazily on the first session, so the remove and close methods must
        // handle null.
        if(specialSessions == null)
        
            specialSessions = new ConcurrentHashMap<String, AbstractSpecialSLSession>();

        // Sessions are keyed by name; a second session with the same name replaces the first in
        // the map, and the replaced one is then never closed here.
        specialSessions.put( session.getName(), session );
    }

    /** Removes special session from collection.
     * @param session special session instance.
    */
    synchronized void removeSpecialSession( AbstractSpecialSLSession session )
    {
        if( specialSessions != null )

            specialSessions.remove( session.getName());
    }

    /** Closes special sessions. */
    protected synchronized void closeSpecialSessions()
    {
        if( specialSessions != null )
        {
            // Every tracked session is closed and the map cleared, so a second call does nothing.
            specialSessions.values().forEach(s -> s.close());
            specialSessions.clear();
        }
    }

    /** Common area for diagnostics and exception logging.
     * @param ex Throwable object
     * @param printStackTrace whether to print stack trace.
     */
    @Override
    protected void logException(Throwable ex, boolean printStackTrace )
    {
        // Logging is attributed to ClientContext rather than the concrete subclass.
        Trace.logException(ClientContext.class, ex, printStackTrace ); 
    }
    
    /** Common area to error messages.
     * @param sMsg string contains error message.
     */
    @Override
    protected void logError(String sMsg)
    {
        Trace.logError(ClientContext.class, sMsg );
    }

    /** Common area for diagnostics and info logging.
     * @param sMsg string contains info message.
     */
    @Override
    protected void logInfo(String sMsg)
    {
        Trace.logInfo(ClientContext.class, sMsg );
    } 

        /** Logs debug message.
     * @param sMsg message.
     */
    @Override
    protected void logDebug(String sMsg)
    {
        Trace.logDebug(ClientContext.class, sMsg);
    }    
}
