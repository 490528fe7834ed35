package com.alvitra.sef.mf.admin.module;

import com.alvitra.sef.mf.admin.FabricContext;

import java.util.Map;

/**
 * Base class for fabric modules.
 */
public abstract class AbstractModule implements Module {

    /**
     * Configuration of the module.
     */
    protected ModuleConfiguration configuration;


    /**
     * The default implementations do nothing, so subclasses override only the lifecycle hooks they
     * need; init receives the configuration's parameter map, which may be null.
     */
    @Override
    public void init(FabricContext context, Map<String, String> parameters) throws ModuleException {
    }


    @Override
    public void destroy() {
    }


    @Override
    public void setParameter(String name, String value) throws ModuleException {
    }


    /**
     * Sets configuration of the module.
     * 
     * @param configuration
     *        Configuration of the module.
     */
    void setConfiguration(ModuleConfiguration configuration) {

        // Set by ModuleConfiguration.initModule just before init is called, so the configuration
        // is available inside init.
        this.configuration = configuration;
    }
}
