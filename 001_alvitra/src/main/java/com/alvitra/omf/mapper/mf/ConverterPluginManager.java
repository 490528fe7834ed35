package com.alvitra.omf.mapper.mf;

import com.alvitra.Trace;
import com.alvitra.omf.mapper.ConverterPlugin;
import com.alvitra.omf.mapper.ConverterPluginDescriptor;
import com.alvitra.repository.types.AbstractSemanticFactory;
import com.alvitra.runtime.mf.admin.obj.ObjectConfigurationException;
import com.alvitra.runtime.mf.admin.obj.SemanticObjectReferenceStore;
import com.alvitra.sef.mf.admin.FabricContext;
import com.alvitra.sef.utils.RepositoryUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages Converter Plugins
 */
public abstract class ConverterPluginManager extends AbstractSemanticFactory {
    // Repository path for converter plugin configurations
    protected static final String NAMESPACE = "/sys/converter";
    /**
     * Supplies the system class loader chain used by the single-argument createConverterPlugin.
     */
    protected FabricContext context;
    /**
     * When false, plugins live only in memory. Nothing is loaded from the repository or written
     * back, and updates to descriptors are ignored.
     */
    protected boolean repositoryEnabled;
    // Collection of existing converters
    private Map<String, ConverterPluginDescriptor> converters = new HashMap<String, ConverterPluginDescriptor>();    
    
    /**
     * Creates Converter Plugin manager for the given fabric context
     */
    protected ConverterPluginManager(FabricContext context, boolean repositoryEnabled) {
        this.context = context;
        this.repositoryEnabled =  repositoryEnabled;
    }
    
    /**
     * Initializes Converter Manager
     */
    public void init() throws ConverterPluginManagerException {
        if (repositoryEnabled)
            loadConverters();
    }
    
    /**
     * Loads converters from repository
     */
    protected void loadConverters() throws ConverterPluginManagerException {
        Trace.logDebug(this, "Loading converter plugins...");
        try {
            // All reads run in one repository transaction. Any failure aborts it and is rethrown,
            // which can leave the plugins read before the failure in the map.
            SemanticObjectReferenceStore.beginXact();
            SemanticObjectReferenceStore.setReferenceContext(      
                RepositoryUtils.getReferenceContext(NAMESPACE, true, true));

            // Lists every name bound under NAMESPACE.
            for (String name : SemanticObjectReferenceStore.listBoundNames(null)) {
                Object descObj = SemanticObjectReferenceStore.lookup(name);
                // Entries of any other type are logged and skipped, so one bad entry does not stop
                // the rest from loading.
                if (ConverterPluginDescriptor.class.isAssignableFrom(descObj.getClass()))
                    converters.put(name, (ConverterPluginDescriptor)descObj);
                else
                    Trace.logError(this, "Object '" + name + "' is not instance of " 
                                + ConverterPluginDescriptor.class.getName() + " and will be ignored.");
            }
            SemanticObjectReferenceStore.commitXact();
        } catch(Throwable e) {
            SemanticObjectReferenceStore.abortXactSafe();
            throw new ConverterPluginManagerException(
                    "Loading of converter plugins failed." + e.getMessage());
        }
        Trace.logInfo(this, "Converter plugins loaded.");
    }
    
    /**
     * Instantiates Converter Plugin using the given class loader
     * @param name Plugin name
     * @param loader Class loader used to load the plugin class
     * @return Returns instantiated Converter Plugin
     * @throws ConverterPluginManagerException
     */
    public synchronized ConverterPlugin<?,?> createConverterPlugin(String name, ClassLoader loader)
                throws ConverterPluginManagerException {
        if (!converters.containsKey(name))
            throw new ConverterPluginManagerException(
                    3044,
                    "Converter plugin '" + name + "' does not exist.");
        try {
            ConverterPluginDescriptor descriptor = converters.get(name);
            // A new instance is created on every call. The plugin class must have an accessible
            // no-argument constructor.
            Class<?> clazz = loader.loadClass(descriptor.getPluginClassName());
            return (ConverterPlugin<?,?>)clazz.newInstance();
        } catch (Exception e) {
            throw new ConverterPluginManagerException(
                    "Instantiation of converter plugin '" + name + "' failed. " + e.getMessage());
        }
    }
    
    /**
     * Instantiates Converter Plugin using default system class loader
     * @param name Plugin name
     * @return Returns instantiated Converter Plugin
     * @throws ConverterPluginManagerException
     */
    public synchronized ConverterPlugin<?,?> createConverterPlugin(String name) throws ConverterPluginManagerException {
        return createConverterPlugin(name, context.getSystemClassLoaderChain());
    }
    
    /**
     * Registers a new converter plugin
     * @param name Plugin name
     * @param className Converter implementation class
     * @param inboundSemanticType Supported inbound Semantic Type class name
     * @param outboundSemanticType Supported outbound Semantic Type class name
     * @param description Converter plugin description
     */
    public synchronized void registerConverterPlugin(
            String name, String className, String inboundSemanticType, String outboundSemanticType, String description) 
            throws ConverterPluginManagerException {
        // Duplicate names are rejected with 3043 before the repository is touched.
        if (converters.containsKey(name))
            throw new ConverterPluginManagerException(
                    3043,
                    "Converter plugin '" + name + "' already exists.");
        try {
            ConverterPluginDescriptor descriptor = new ConverterPluginDescriptor(name, className);
            descriptor.setInboundSemanticType(inboundSemanticType);
            descriptor.setOutboundSemanticType(outboundSemanticType);
            descriptor.setDescription(description);
            // Register new converter
            if (repositoryEnabled)
                RepositoryUtils.bindObject(NAMESPACE, name, descriptor);
            // The in-memory map is updated only after the repository bind succeeds, so a failed
            // bind leaves no trace here.
            converters.put(name, descriptor);
        } catch(Exception e) {
            throw new ConverterPluginManagerException(
                    "Binding of converter plugin '" + name + "' to repository failed. " + e.getMessage());
        }
    }
    
    /**
     * Registers a new converter plugin
     * @param descriptor Converter descriptor
     */
    public synchronized void registerConverterPlugin(ConverterPluginDescriptor descriptor)
            throws ConverterPluginManagerException {
        if (converters.containsKey(descriptor.getName()))
            throw new ConverterPluginManagerException(
                    3043,
                    "Converter plugin '" + descriptor.getName() + "' already exists.");
        try {
            // Register new converter
            if (repositoryEnabled)
                RepositoryUtils.bindObject(NAMESPACE, descriptor.getName(), descriptor);
            // The given descriptor object itself is stored, not a copy.
            converters.put(descriptor.getName(), descriptor);
        } catch(Exception e) {
            throw new ConverterPluginManagerException(
                    "Binding of converter plugin '" + descriptor.getName() + "' to repository failed. " + e.getMessage());
        }
    }

    /**
     * Removes Converter Plugin. Throws if the converter plugin is not registered.
     * @param name Converter plugin name
     * @throws ConverterPluginManagerException
     */
    public synchronized void unregisterConverterPlugin(String name) 
            throws ConverterPluginManagerException {
        // An unknown name is rejected with 3044.
        if (!converters.containsKey(name))
            throw new ConverterPluginManagerException(
                    3044,
                    "Converter plugin '" + name + "' does not exist.");
        try {
            // Remove from repository
            if (converters.remove(name) != null && repositoryEnabled)
                RepositoryUtils.unbindObject(NAMESPACE, name);
        } catch(Exception e) {
            throw new ConverterPluginManagerException(
                    "Unbinding of converter plugin '" + name + "' from repository failed. " + e.getMessage());
        }
    }
    
    /**
     * Gets descriptor for converter plugin with the specified name
     * @param name Converter plugin name
     * @return Converter plugin descriptor or null if not found
     */
    public synchronized ConverterPluginDescriptor getConverterPluginDescriptor(String name) {
        return converters.get(name);
    }
    
    /**
     * Checks if converter plugin exists
     * @param name Converter plugin name
     * @return true if the converter plugin is registered
     */
    public synchronized boolean existsConverterPlugin(String name) {
        return converters.containsKey(name);
    }
    
    /**
     * Gets list of registered converter plugin names
     * @return Names of registered converter plugins
     */
    public synchronized List<String> listConverterPlugins() {
        // Returns a copy, so callers can change the list without affecting the registry.
        return new ArrayList<String>(converters.keySet());
    }
    
    /**
     * Updates converter plugin descriptor
     * @param configuration Converter plugin descriptor
     */
    public synchronized void updateConverterPluginDescriptor(
            ConverterPluginDescriptor configuration) throws ConverterPluginManagerException {
        // Only the repository copy is rewritten. The map keeps its earlier entry, so lookups by
        // name return the earlier descriptor object.
        if (repositoryEnabled) {
            if (!converters.containsKey(configuration.getName()))
                throw new ConverterPluginManagerException(
                        3044,
                        "Converter plugin '" + configuration.getName() + "' does not exist.");
            try {
                RepositoryUtils.bindObject(NAMESPACE, configuration.getName(), configuration);
            } catch (ObjectConfigurationException e) {
                throw new ConverterPluginManagerException(
                        "Update of converter plugin descriptor '" + configuration.getName()
                            + "' in repository failed. " + e.getMessage());
            }
        }
    }
}
