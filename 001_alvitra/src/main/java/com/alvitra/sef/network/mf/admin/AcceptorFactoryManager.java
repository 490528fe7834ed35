package com.alvitra.sef.network.mf.admin;

import com.alvitra.Trace;
import com.alvitra.lib.utils.Pair;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptorFactory;
import com.alvitra.sef.network.mf.config.AbstractObjectFactoryManager;
import com.alvitra.sef.network.tlp.acceptor.TLPAcceptorFactory;
import com.alvitra.sef.network.xmpp.acceptor.XMPPAcceptorFactory;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Acceptor Factory Manager registers acceptor factories (XMPP, HTTP and TLP by default)
 * and starts and stops the acceptors of all registered factories.
 */

public class AcceptorFactoryManager extends AbstractObjectFactoryManager<AbstractAcceptorFactory> {

    /**
     * Repository namespace for factory registrations, distinct from the acceptor namespace.
     */
    private static final String FACTORIES_NAMESPACE = "/sys/network/factory";
    
    /**
     * List of mandatory factories.
     */
    private static final List<Class> REQUIRED_FACTORIES;

    static {
        // Only HTTP and TLP are mandatory. XMPP is among the defaults but may be absent.
        REQUIRED_FACTORIES = new LinkedList<Class>();
        REQUIRED_FACTORIES.add(HTTPAcceptorFactory.class);
        REQUIRED_FACTORIES.add(TLPAcceptorFactory.class);
    }
    
    private transient RuntimeContext context;
    
    public AcceptorFactoryManager(RuntimeContext context) throws AcceptorFactoryManagerException
    {
        super(FACTORIES_NAMESPACE);
        
        this.context = context;
        // Runs in the constructor, so a manager that fails initialization is never returned to the
        // caller.
        init();
    }
    
    /**
     * Start Acceptor Factory Manager and
     * all acceptors configured to start automatically.
     * 
     * @throws AcceptorException on problem with starting acceptors.
     */
    public void start() throws AcceptorException
    {
        Trace.logDebug(getClass(), "Acceptor Factory Manager starting...");

        // start active acceptors
        for (AbstractAcceptorFactory factory : factories.values()) {
            // An abortOnFailure exception leaves the remaining factories' acceptors unstarted,
            // while earlier factories keep theirs running.
            factory.startAcceptors();
        }

        Trace.logInfo(getClass(), "Acceptor Factory Manager started.");
    }

    /**
     * Stops all started acceptors, regardless of autostart, failure policy and other settings. 
     */
    public void stop()              
                                                                                                
    {                            
        // stopAcceptors swallows per-acceptor errors, so every factory is visited.
        for (AbstractAcceptorFactory factory : factories.values()) {     
            factory.stopAcceptors();        
        }                                                                                                                                                          
        Trace.logInfo(getClass(), "Acceptor Factory Manager stopped.");        
    }                                                                                           
                                                                                                    
    /**
     * Add a factory to a fabric.
     * 
     * @param factoryName Name of factory.
     * @param factoryClass Class that represents factory.
     * @throws AcceptorFactoryManagerException on error.
     */
    public void registerFactory(String factoryName, Class factoryClass) throws AcceptorFactoryManagerException
    {
        try {
            super.doRegisterFactory(factoryName, factoryClass);
        } catch (Exception e) {
            throw new AcceptorFactoryManagerException(6002, 
                                                      "Registering of factory '" + factoryName + "' failed.", e);
        }
    }
    
    /**
     * Remove registration of a factory from a fabric.
     * 
     * @param factoryName Name of factory.
     * @throws AcceptorFactoryManagerException on error.
     */
    public void unregisterFactory(String factoryName) throws AcceptorFactoryManagerException
    {
        try {
            super.doUnregisterFactory(factoryName);
        } catch (Exception e) {
            throw new AcceptorFactoryManagerException(6002,
                                                      "Unregistering of factory '" + factoryName + "' failed.", e);
        }        
    }

    /**
     * Check if a factory is registered
     * 
     * @param factoryName Name of factory.
     * @return true if factory is registered; otherwise false.
     */
    public boolean isFactoryRegistered(String factoryName)
    {
        return super.isFactoryRegistered(factoryName);
    }
    
    /**
     * List registered factories
     * 
     * @return Names of registered factories
     */
    public List<String> listRegisteredFactories()
    {
        return super.listRegisteredFactories();
    }
    
    /**
     * Lookup a factory by name
     * 
     * @param factoryName Name of factory.
     * @return factory.
     */
    public AcceptorFactory lookupFactory(String factoryName)
    {
        return (AcceptorFactory) super.lookupFactory(factoryName);
    }
    
    /**
     * List of default factories.
     * 
     * @return list of default factories: name + class.
     */
    protected List<Pair<String, Class>> getDefaultFactories()
    {
        List<Pair<String, Class>> result = new ArrayList<Pair<String, Class>>();
        // Registration order follows this list: XMPP, then HTTP, then TLP.
        result.add(new Pair<String, Class>("XMPPAcceptorFactory", XMPPAcceptorFactory.class));
        result.add(new Pair<String, Class>("HTTPAcceptorFactory", HTTPAcceptorFactory.class));
        result.add(new Pair<String, Class>("TLPAcceptorFactory", TLPAcceptorFactory.class));
        return result;
    }

    protected void init() throws AcceptorFactoryManagerException
    {
        try {
            doInit(context);
            // Certificates are set up after the factories, and only if doInit succeeded.
            CertificatesFactory.init(context);
            Trace.logDebug(this, "Acceptor Factory Manager initialized.");
            
        } catch (Exception e) {
            // Any failure from factory or certificate setup surfaces as code 6002.
            throw new AcceptorFactoryManagerException(6002, "Initialization failed.", e);
        }
    }
    
    public void destroy() throws AcceptorFactoryManagerException
    {
        // Does not stop acceptors; call stop first if any are running.
        destroyFactories();
    }
}
