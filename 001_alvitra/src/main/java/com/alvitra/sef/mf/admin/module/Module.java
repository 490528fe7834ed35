package com.alvitra.sef.mf.admin.module;

import com.alvitra.sef.mf.admin.FabricContext;

import java.util.Map;

/**
 * Interface for fabric modules.
 */
public interface Module {

    /**
     * Initialization of the module.
     * 
     * @param context
     *        Fabric context.
     * @param parameters
     *        Optional module parameters (may be <code>null</code>).
     */
    void init(FabricContext context, Map<String, String> parameters) throws ModuleException;

    /**
     * Destruction of the module.
     */
    void destroy();

    /**
     * Sets value of the module's parameter.
     * 
     * @param name
     *        Name of the parameter.
     * @param value
     *        New value of the parameter.
     */
    void setParameter(String name, String value) throws ModuleException;
}
