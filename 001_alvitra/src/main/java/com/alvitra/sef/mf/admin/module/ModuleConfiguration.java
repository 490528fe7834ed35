package com.alvitra.sef.mf.admin.module;

import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sef.mf.admin.FabricContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Configuration of a module. Objects of this class may be added as objects to the semantic object repository.
 */
public class ModuleConfiguration extends CloneableDataObject {

    /**
     * Name of the module.
     */
    private String name;

    /**
     * Description of the module.
     */
    private String description;

    /**
     * Name of the module's class.
     */
    private String moduleClass;

    /**
     * Module's parameters.
     */
    private Map<String, String> parameters;

    /**
     * Module instance.
     */
    private transient Module module;

    /**
     * Reference to module factory.
     */
    private transient ModuleFactory moduleFactory;


    /**
     * Creates instance of ModuleConfiguration.
     * 
     * @param name
     *        Name of the module.
     * @param description
     *        Description of the module.
     * @param moduleClass
     *        Module's class name.
     * @param parameters
     *        Module's parameters.
     */
    protected ModuleConfiguration(String name, String description, String moduleClass, Map<String, String> parameters) {

        this.name = name;
        this.description = description;
        this.moduleClass = moduleClass;
        this.parameters = parameters;
    }


    /**
     * Returns module name.
     * 
     * @return Module name.
     */
    public String getName() {

        return name;
    }


    /**
     * Returns module description.
     * 
     * @return Module description (may be <code>null</code>).
     */
    public String getDescription() {

        return description;
    }


    /**
     * Returns name of the module's class.
     * 
     * @return Name of the module's class.
     */
    public String getModuleClass() {

        return moduleClass;
    }


    /**
     * Returns value of the module's parameter.
     * 
     * @param name
     *        Name of the parameter.
     * 
     * @return Value of the parameter.
     */
    public synchronized String getParameter(String name) {

        return parameters != null ? parameters.get(name) : null;
    }


    /**
     * Sets value of the module's parameter.
     * 
     * @param name
     *        Name of the parameter.
     * @param value
     *        New value of the parameter.
     */
    public synchronized void setParameter(String name, String value) throws ModuleException {

        // The live module sees the new value first; if it throws, the stored parameter is not
        // changed and nothing is persisted.
        if (module != null) {
            module.setParameter(name, value);
        }

        // Runs even when no module instance is attached, so parameters of inactive modules can
        // still be edited.
        doSetParameter(name, value);
    }


    /**
     * Sets value of the module's parameter.
     * 
     * @param name
     *        Name of the parameter.
     * @param value
     *        New value of the parameter.
     */
    protected void doSetParameter(String name, String value) throws ModuleException {

        // The parameter map is created lazily because configurations may be built with null
        // parameters.
        if (parameters == null) {
            parameters = new HashMap<String, String>();
        }
        parameters.put(name, value);

        // Persist module
        try {
            // Persists the change only while a factory is attached through setModule; before the
            // first activation the change stays in memory.
            if (moduleFactory != null) moduleFactory.saveModule(this);
        } catch (ModuleFactoryException e) {
            throw new ModuleException(6025, "Saving module '" + getName() + "' failed.", e);
        }
    }


    /**
     * Returns list of the module's parameters.
     * 
     * @return List of the module's parameters.
     */
    public List<String> listParameters() {

        // Returns a copy of the keys, so callers can iterate while parameters change; with no
        // parameters the result is an empty list, never null.
        return parameters != null ? new ArrayList<String>(parameters.keySet()) : new ArrayList<String>();
    }


    /**
     * Returns module instance.
     * 
     * @return Module instance.
     */
    protected Module getModule() {

        return module;
    }


    /**
     * Sets module instance.
     * 
     * @param module
     *        Module instance.
     * @param moduleFactory
     *        Factory of the module.
     */
    void setModule(Module module, ModuleFactory moduleFactory) {

        this.module = module;
        this.moduleFactory = moduleFactory;
    }


    /**
     * Initializes module.
     * 
     * @param context
     *        Fabric context.
     */
    void initModule(FabricContext context) throws ModuleException {

        // The configuration is handed over before init so an AbstractModule can read it during
        // initialization.
        if (module instanceof AbstractModule) {
            ((AbstractModule) module).setConfiguration(this);
        }

        // The live parameter map is passed on, not a copy, and may be null.
        module.init(context, parameters);
    }


    /**
     * Destroys module.
     */
    void destroyModule() {

        module.destroy();
        // Clearing the instance stops later setParameter calls from reaching a destroyed module.
        module = null;
    }


    /**
     * Checks equality of the module configuration. Two module configurations are equal if they have same name.
     * 
     * @param other
     *        Reference object with which to compare.
     * 
     * @return True if two module configurations are equal.
     */
    @Override
    public boolean equals(Object other) {
        // Two module configurations are equal if they have same name
        return this == other
                || (other instanceof ModuleConfiguration && name.equals(((ModuleConfiguration) other).name));
    }
}
