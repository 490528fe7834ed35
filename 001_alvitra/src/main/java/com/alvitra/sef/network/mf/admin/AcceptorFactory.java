package com.alvitra.sef.network.mf.admin;

import com.alvitra.sef.network.LinkProtocol;

import java.util.List;

/**
 * Contract for a per-protocol acceptor registry. Acceptors are keyed by name, which must match the
 * name stored in the repository configuration. lookupAcceptor returns null for unknown names,
 * while loadAcceptor throws. loadAcceptor refuses while the acceptor is started and replaces the
 * registered instance. startAcceptors only starts auto-start acceptors, but stopAcceptors stops
 * all of them.
 */
public interface AcceptorFactory {
   
    /**
     * Get factory name.
     * 
     * @return factory name.
     */
    public String getName();
    
    /**
     * Get protocol that can be used for acceptors, created by factory.
     * 
     * @return protocol that can be used for acceptors.
     */
    public LinkProtocol getAcceptorProtocol();
    
    /**
     * Get acceptor namespace.
     * 
     * @return acceptor namespace.
     */
    public String getNamespace();
    
    /**
     * List acceptor models supported in this factory.
     * 
     * @return list of acceptor models supported in this factory.
     */
    public List<String> listSupportedModels();
    
    /**
     * Create the specified type of acceptor.
     * Acceptor initialized using defaults stored in factory.
     * 
     * @param model model of acceptor (supported by factory)
     * @return acceptor of specified type.
     */
    public Acceptor createAcceptor(String model);
    
    /**
     * Create acceptor of specified class.
     * Acceptor initialized using defaults stored in factory.
     * 
     * @param model model of acceptor (supported by factory)
     * @param acceptorClass class of acceptor (supported by factory)
     * @return acceptor of specified class.
     */
    public Acceptor createAcceptor(String model, Class acceptorClass);
    
    /**
     * Register acceptor in the factory map.
     *  
     * @param acceptor Acceptor that must be registered.
     * @return registered acceptor.
     * @throws AcceptorFactoryException on error.
     */
    public Acceptor registerAcceptor(Acceptor acceptor) throws AcceptorFactoryException;
    
    /**
     * Register acceptor configuration stored in repository.
     * Acceptor is loaded from the repository according to the configured namespace.
     * 
     * @param acceptorName Name of acceptor to register.
     * @return registered acceptor.
     * @throws AcceptorFactoryException on error.
     */
    public Acceptor registerAcceptor(String acceptorName) throws AcceptorFactoryException;
    
    /**
     * Unregister acceptor of factory map.
     * 
     * @throws AcceptorFactoryException on error.
     */
    public void unregisterAcceptor(String acceptorName) throws AcceptorFactoryException;
    
    /**
     * Check if acceptor is registered in the factory.
     * 
     * @param acceptorName name of acceptor to check.
     * @return true if acceptor is registered; otherwise false.
     */
    public boolean isAcceptorRegistered(String acceptorName);
    
    /**
     * Save configuration of acceptor into repository.
     * 
     * @param acceptor acceptor to save.
     * @throws AcceptorFactoryException on error.
     */
    public void saveAcceptor(Acceptor acceptor) throws AcceptorFactoryException;
    
    /**
     * Load configuration of acceptor from repository.
     * Loads new instance of acceptor and stores it into acceptors map of factory.
     * 
     * @param acceptorName Name of acceptor to load.
     * @return loaded acceptor.
     * @throws AcceptorFactoryException on error.
     */
    public Acceptor loadAcceptor(String acceptorName) throws AcceptorFactoryException;
    
    /**
     * Resolves map "acceptor name" => "acceptor" in fabric.
     * 
     * @param acceptorName acceptor name.
     * @return Registered acceptor or null, if acceptor is not registered. 
     */
    public Acceptor lookupAcceptor(String acceptorName);
    
    /**
     * Get all acceptors, registered in the factory.
     * 
     * @return list of registered acceptors.
     */
    public List<Acceptor> getAcceptors();
    
    /**
     * List names of acceptors, registered in the factory.
     * 
     * @return list of names of registered acceptors in the factory.
     */
    public List<String> listAcceptors();
    
    /**
     * Starts all acceptors, configured to start automatically.
     * 
     * @throws AcceptorException on error
     */
    public void startAcceptors() throws AcceptorException; 
    
    /**
     * Stops all acceptors, registered in the factory.
     */
    public void stopAcceptors(); 
}
