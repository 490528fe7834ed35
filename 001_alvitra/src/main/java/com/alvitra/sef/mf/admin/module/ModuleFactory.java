package com.alvitra.sef.mf.admin.module;

import com.alvitra.Trace;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.runtime.mf.admin.obj.ObjectConfigurationException;
import com.alvitra.runtime.mf.admin.obj.SemanticObjectReferenceStore;
import com.alvitra.sef.dispatcher.AbstractFabricContextFactory;
import com.alvitra.sef.utils.RepositoryUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A helper for implementing a class loading scheme for application modules. This is based on dynamically configured
 * implementation class. The class is loaded when a module becomes active and the previously active module is
 * destroyed.
 */
public abstract class ModuleFactory extends AbstractFabricContextFactory {

    /**
     * Flag to enable/disable repository support.
     */
    protected boolean repositoryEnabled;

    /**
     * Configured modules of this factory.
     */
    private Map<String, ModuleConfiguration> modules = new HashMap<String, ModuleConfiguration>();

    /**
     * Currently active module's configuration.
     */
    private ModuleConfiguration activeModule;


    /**
     * Returns type of the modules created by this factory.
     * 
     * @return Type of the modules created by this factory.
     */
    protected abstract String getModuleType();


    /**
     * Returns type of the module configuration class.
     * 
     * @return Type of the module configuration class.
     */
    protected abstract Class getModuleConfigurationClass();


    /**
     * Returns namespace of the module.
     * 
     * @return Namespace of the module.
     */
    protected abstract String getModuleNamespace();


    /**
     * Returns type of the module class.
     * 
     * @return Type of the module class.
     */
    protected abstract Class getModuleClass();


    /**
     * Returns type of the default module class.
     * 
     * @return Type of the default module class.
     */
    protected abstract Class getDefaultModuleClass();


    /**
     * Returns new instance of the module configuration.
     * 
     * @param name
     *        Management name of the module.
     * @param description
     *        Description of the module.
     * @param moduleClass
     *        Module's class.
     * @param parameters
     *        Parameters of the module.
     * 
     * @return New module configuration instance.
     */
    protected abstract ModuleConfiguration createModuleConfiguration(String name, String description,
            String moduleClass, Map<String, String> parameters);


    /**
     * Creates instance of a ModuleFactory.
     * 
     * @param repositoryEnabled
     *        If true, modules are stored in the repository.
     */
    protected ModuleFactory(boolean repositoryEnabled) {

        this.repositoryEnabled = repositoryEnabled;
    }


    /**
     * Factory initialization. Initializes semantic types used by the factory. If repository is enabled, loads
     * previously saved modules from repository. Adds default module if it does not exist.
     */
    protected void init() throws ModuleFactoryException {

        // Initialize semantic types
        initSemanticTypes();

        // Load modules from repository
        if (repositoryEnabled) {
            loadModules();
        }

        // Add default module if it does not exist
        addDefaultModule();
    }


    /**
     * Initializes semantic types used by the factory.
     * 
     * @throws ModuleFactoryException
     */
    protected abstract void initSemanticTypes() throws ModuleFactoryException;


    /**
     * Loads previously saved modules from repository.
     * 
     * @throws ModuleFactoryException
     */
    protected void loadModules() throws ModuleFactoryException {

        Trace.logDebug(this, "Loading " + getModuleType() + " modules...");

        // Iterate over the bound modules and add into the map
        try {
            SemanticObjectReferenceStore.beginXact();
            SemanticObjectReferenceStore.setReferenceContext(RepositoryUtils.getReferenceContext(
                    getModuleNamespace(), true, true));
            // A null filter is passed, which lists every name bound in the module namespace chosen
            // above.
            for (String moduleName : SemanticObjectReferenceStore.listBoundNames(null)) {
                Object object = SemanticObjectReferenceStore.lookup(moduleName);

                // Objects of another type are logged and skipped so that a single stray entry does
                // not stop the factory from starting.
                if (getModuleConfigurationClass().isAssignableFrom(object.getClass())) {
                    modules.put(moduleName, (ModuleConfiguration) object);
                } else {
                    Trace.logError(this, "Object '" + moduleName + "' is not instance of " + getModuleConfigurationClass()
                            + " and will be ignored.");
                }
            }
            // The commit is reached only if every lookup succeeded; any failure aborts the
            // transaction, and the factory fails with INITIALIZATION_FAILED.
            SemanticObjectReferenceStore.commitXact();
        } // try
        catch (Throwable e) {
            SemanticObjectReferenceStore.abortXactSafe();
            throw new ModuleFactoryException("Loading " + getModuleType() + " modules failed.", e,
                    ModuleFactoryException.ErrorCode.INITIALIZATION_FAILED);
        }

        Trace.logInfo(this, getModuleType() + " modules loaded.");
    }


    /**
     * Adds default module if it does not exist.
     * 
     * @throws ModuleFactoryException
     */
    protected void addDefaultModule() throws ModuleFactoryException {

        // Runs after loadModules, so a Default module saved in the repository, and its stored
        // parameters, take priority over the built-in defaults.
        if (!modules.containsKey("Default")) {
            addModule("Default", "Default " + getModuleType() + " module of the Fabric.",
                    getDefaultModuleClass().getName(), getDefaultModuleParameters());
        }
    }


    /**
     * Returns parameters of the default module.
     * 
     * @return Parameters of the default module.
     */
    protected Map<String, String> getDefaultModuleParameters() {

        // Null means the default module starts with no parameters; subclasses override this to
        // supply some.
        return null;
    }


    /**
     * Destruction of the module factory.
     */
    protected void destroy() {

        // Destroy the active module
        if (activeModule != null) {
            // Only the active configuration holds a live module instance, so it is the only one
            // that needs destroying.
            activeModule.destroyModule();
            activeModule = null;
        }
    }


    /**
     * Adds a new module.
     * 
     * @param name
     *        Management name of the module.
     * @param description
     *        Description of the module.
     * @param moduleClass
     *        Module's class.
     * @param parameters
     *        Parameters of the module.
     */
    public synchronized void addModule(String name, String description, String moduleClass,
            Map<String, String> parameters) throws ModuleFactoryException {

        // Check if module with given name already exists
        if (modules.containsKey(name)) {
            throw new ModuleFactoryException(getModuleType() + " module '" + name + "' already exists.",
                    ModuleFactoryException.ErrorCode.MODULE_ALREADY_EXISTS);
        }

        // The module is added to the map only after the repository bind succeeds, so memory and
        // repository stay consistent. Any failure, including one in createModuleConfiguration, is
        // reported as REPOSITORY_ERROR.
        try {
            ModuleConfiguration moduleConfiguration = createModuleConfiguration(name, description, moduleClass, parameters);

            // Persist the state
            if (repositoryEnabled) {
                RepositoryUtils.bindObject(getModuleNamespace(), name, moduleConfiguration);
            }

            // Add module
            modules.put(name, moduleConfiguration);
        } catch (Exception e) {
            throw new ModuleFactoryException("Binding of " + getModuleType() + " module '" + name
                    + "' to repository failed.", e, ModuleFactoryException.ErrorCode.REPOSITORY_ERROR);
        }
    }


    /**
     * Removes module.
     * 
     * @param name
     *        Management name of the module.
     */
    public synchronized void removeModule(String name) throws ModuleFactoryException {

        // Default module cannot be removed
        if (name.equals("Default")) {
            // Default is re-created by init whenever it is missing, and it is the fallback module,
            // so it is protected from removal.
            throw new ModuleFactoryException("Default " + getModuleType() + " module cannot be removed.",
                    ModuleFactoryException.ErrorCode.MODULE_REMOVING_FAILED);
        }

        // Check if module is active
        if (isModuleActive(name)) {
            throw new ModuleFactoryException(getModuleType() + " module '" + name + "' is active and cannot be removed.",
                    ModuleFactoryException.ErrorCode.MODULE_REMOVING_FAILED);
        }

        // Remove module
        if (modules.remove(name) != null) {
            // Unbinding happens only when the name was present. If unbinding fails, the module is
            // already gone from memory but may remain in the repository.
            if (repositoryEnabled) {
                try {
                    RepositoryUtils.unbindObject(getModuleNamespace(), name);
                } catch (Exception e) {
                    throw new ModuleFactoryException("Unbinding " + getModuleType() + " module '" + name
                            + "' from repository failed.", e, ModuleFactoryException.ErrorCode.REPOSITORY_ERROR);
                }
            }
        }
    }


    /**
     * Returns currently active module's configuration.
     * 
     * @return Currently active module's configuration.
     */
    public ModuleConfiguration getActiveModuleConfiguration() {

        // Not synchronized, so a caller may read this field while activateModule is replacing it.
        return activeModule;
    }


    /**
     * Returns configuration of a module.
     * 
     * @param name
     *        Name of the module.
     * 
     * @return Configuration of the specified module. <code>null</code> if no such module exists.
     */
    public synchronized ModuleConfiguration getModuleConfiguration(String name) {

        return modules.get(name);
    }


    /**
     * Checks whether a module with the specified name exists or not.
     * 
     * @param name
     *        Name of the module.
     * 
     * @return True if a module with the specified name exists.
     */
    public synchronized boolean existsModule(String name) {

        return modules.containsKey(name);
    }


    /**
     * Returns list of deployed modules.
     * 
     * @return List of deployed modules.
     */
    public synchronized List<String> listModules() {

        return new ArrayList<String>(modules.keySet());
    }


    /**
     * Activates module and deactivates currently active module if such exists.
     * 
     * @param name
     *        Name of the module to be activated.
     */
    @SuppressWarnings("unchecked")
    protected synchronized void activateModule(String name) throws ModuleFactoryException {

        // Get module
        ModuleConfiguration newActiveModule = modules.get(name);
        if (newActiveModule == null) {
            throw new ModuleFactoryException(getModuleType() + " module '" + name + "' does not exist.",
                    ModuleFactoryException.ErrorCode.MODULE_NOT_EXIST);
        }

        // Check if module is already active
        if (newActiveModule.equals(activeModule)) {
            throw new ModuleFactoryException(getModuleType() + " module '" + name + "' is already active.",
                    ModuleFactoryException.ErrorCode.MODULE_ALREADY_ACTIVE);
        }

        // Activate module
        Trace.logDebug(this, "Activating " + getModuleType() + " module '" + newActiveModule.getName() + "'...");

        try {
            Trace.logDebug(ModuleFactory.class,
                    "Initializing " + getModuleType() + " module '" + newActiveModule.getName() + "'...");

            // Get module class
            Class moduleClass = ClassUtils.loadClass(newActiveModule.getModuleClass(), context.getSystemClassLoaderChain());
            if (!getModuleClass().isAssignableFrom(moduleClass)) {
                throw new ModuleFactoryException("Module class '" + newActiveModule.getModuleClass()
                        + "' is not instance of " + getModuleClass() + ".",
                        ModuleFactoryException.ErrorCode.INVALID_MODULE_CLASS);
            }

            // Create module
            newActiveModule.setModule((Module) moduleClass.newInstance(), this);

            // Initialize module
            newActiveModule.initModule(context);

            Trace.logInfo(this, getModuleType() + " module '" + newActiveModule.getName() + "' initialized.");
        } catch (Exception e) {
            // If the new module fails to load or initialize, the previously active module stays
            // active and untouched. The failed configuration may still hold the created instance.
            throw new ModuleFactoryException("Initialization of " + getModuleType() + " module '"
                    + newActiveModule.getName() + "' failed.", e,
                    ModuleFactoryException.ErrorCode.MODULE_INITIALIZATION_FAILED);
        }

        // Deactivate module if such exist
        if (activeModule != null) {
            Trace.logDebug(this, "Destroying previously active " + getModuleType() + " module '" + activeModule.getName()
                    + "'...");
            activeModule.destroyModule();
            Trace.logInfo(this, getModuleType() + " module '" + activeModule.getName() + "' destroyed.");
        }

        // Set new active module
        activeModule = newActiveModule;

        // Called after activeModule is updated, so subclasses see the new module as the active one
        // while rewiring their context.
        onModuleActivation(activeModule.getModule());

        Trace.logInfo(this, getModuleType() + " module '" + activeModule.getName() + "' activated.");
    }


    /**
     * Performs module modification on factory context when module is activated.
     */
    protected abstract void onModuleActivation(Module module);


    /**
     * Checks if module is active or not.
     * 
     * @param name
     *        Name of the module.
     * 
     * @return True if the specified module is active.
     */
    public boolean isModuleActive(String name) {

        // Not synchronized, so the result may be stale while an activation is in progress.
        return activeModule != null && activeModule.getName().equals(name);
    }


    /**
     * Updates object of the module in the semantic object repository.
     * 
     * @param moduleConfiguration
     *        Configuration of the module.
     */
    public synchronized void saveModule(ModuleConfiguration moduleConfiguration) throws ModuleFactoryException {

        // With the repository disabled this does nothing, so parameter changes live only in
        // memory.
        if (repositoryEnabled) {
            // Check if module exists
            if (!modules.containsKey(moduleConfiguration.getName())) {
                throw new ModuleFactoryException(getModuleType() + " module '" + moduleConfiguration.getName()
                        + "' does not exist.", ModuleFactoryException.ErrorCode.MODULE_NOT_EXIST);
            }

            try {
                // Update the object in the repository
                RepositoryUtils.bindObject(getModuleNamespace(), moduleConfiguration.getName(), moduleConfiguration);
            } catch (ObjectConfigurationException e) {
                throw new ModuleFactoryException("Update " + getModuleType() + " module '"
                        + moduleConfiguration.getName() + "' in repository failed.", e,
                        ModuleFactoryException.ErrorCode.REPOSITORY_ERROR);
            }
        }
    }
}
