package com.alvitra.sef.dispatcher;

import com.alvitra.sef.mf.admin.module.ModuleFactoryException;

/**
 * Generic base factory for authentication modules.
 */
public abstract class AbstractAuthenticationModuleFactory
extends AbstractModuleFactory {

    /**
     * Protected constructor for subclasses.
     * 
     * @param isRepositoryEnabled Flag if the module is repository enabled 
     */
    protected AbstractAuthenticationModuleFactory(boolean isRepositoryEnabled) {
        super(isRepositoryEnabled);
    }

    /**
     * Initializes the authentication module factory.
     */
    protected void init()
    throws ModuleFactoryException {
        super.init();
    }

    /**
     * Destroys the authentication module factory.
     */
    protected void destroy() {
        super.destroy();
    }
    
    /**
     * Initializes semantic types; none are registered here.
     */
    @Override
    protected void initSemanticTypes()
    throws ModuleFactoryException {
        // Authentication module does not expose any type
    }

    /**
     * Activates the module.
     * @param modulePath the module name
     * @throws com.alvitra.sef.mf.admin.module.ModuleFactoryException
     */
    @Override
    protected void activateModule(String modulePath)
    throws ModuleFactoryException {
        super.activateModule(modulePath);
    }
    
}
