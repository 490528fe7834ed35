package com.alvitra.service.osf.eim.mf;

import com.alvitra.Trace;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.repository.object.ReferenceContext;
import com.alvitra.runtime.RuntimeContextException;
import com.alvitra.runtime.mf.admin.obj.ObjectConfigurationException;
import com.alvitra.runtime.mf.admin.obj.SemanticObjectReferenceStore;
import com.alvitra.sdo.ErrorMessages;
import com.alvitra.sef.dispatcher.AbstractRuntimeFactory;
import com.alvitra.service.osf.eim.EventIdentityCustomProcessStart;
import com.alvitra.service.osf.eim.EventIdentityGUIDKey;
import com.alvitra.service.osf.eim.EventIdentityIntegerKeyStart;
import com.alvitra.service.osf.eim.EventIdentityPassthru;
import com.alvitra.service.osf.eim.EventIdentityPlugin;
import com.alvitra.service.osf.eim.EventIdentityProcessStart;
import com.alvitra.service.osf.eim.EventIdentityProcessTracker;
import com.alvitra.service.osf.eim.EventIdentitySequentialKey;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps an in-memory map from plugin name to implementing class name, built from the plugin
 * instances bound in the reference store under PLUGINS_CONTEXT. Registering in the store and
 * adding to the map are separate steps, so a plugin can be registered without being creatable
 * until it is added.
 */
public class EventIdentityPluginManager extends AbstractRuntimeFactory {

    /**
     * Maps plugin name (from getPluginName) to the plugin's class name. It stores the class name,
     * not the instance, so createEventIdentityPlugin builds a fresh instance on every call.
     */
    private ConcurrentHashMap<String, String> eventIdentityPlugins = new ConcurrentHashMap<String, String>();

    // Plugins reference context
    public static final String PLUGINS_CONTEXT = "/sys/event/identity";

    /**
     * These are bound under their simple class names. registerPlugin binds under getPluginName
     * instead, so the two keys only line up if the two names match.
     */
    private static final Class[] SYSTEM_PLUGINS = new Class[]{EventIdentityGUIDKey.class,
                                                              EventIdentityPassthru.class,
                                                              EventIdentitySequentialKey.class,
                                                              EventIdentityProcessStart.class,
                                                              EventIdentityProcessTracker.class,
                                                              EventIdentityIntegerKeyStart.class,
                                                              EventIdentityCustomProcessStart.class};


    /**
     * Initialize plugin manager. Prepopulate {@link ConcurrentHashMap eventIdentityPlugins} map.
     */
    protected EventIdentityPluginManager() throws Exception {

        // Everything from here to commitXact runs in one store transaction, so the context
        // creation and the system plugin bindings commit together. If any step throws, the
        // constructor exits before commitXact.
        SemanticObjectReferenceStore.beginXact();

        ReferenceContext ref = SemanticObjectReferenceStore.lookupReferenceContext(PLUGINS_CONTEXT);
        // On first start the context does not exist yet. It is created here so that later lookups
        // of PLUGINS_CONTEXT in this class find it.
        if (ref == null) {
            logDebug("Creating EIM plugins cache...");
            ref = SemanticObjectReferenceStore.createSubcontextFromNamespace(PLUGINS_CONTEXT);
        }
        // existsBinding and bind in registerSystemPlugin act on the current reference context, so
        // the context must be set before the loop.
        SemanticObjectReferenceStore.setReferenceContext(ref);

        for (Class<?> clazz : SYSTEM_PLUGINS) {
            registerSystemPlugin(clazz);
        }

        // Commit must come before listRegisteredPlugins, which opens its own transaction and would
        // otherwise not see the new system bindings.
        SemanticObjectReferenceStore.commitXact();

        // Prepopulating registered plugins...
        for (String pluginName : listRegisteredPlugins()) {
            // A failure to load or add one plugin is logged and skipped, so the remaining plugins
            // still load. A name that is already in the map fails here with 6031 and is skipped.
            try {
                addEventIdentityPlugin(loadPlugin(pluginName));
                logInfo("EIM plugin '" + pluginName + "' added.");
            } catch (Exception exception) {
                Trace.logException(this, exception, true);
                Trace.logError(this, "Adding EIM plugin '" + pluginName + "' failed.");
            }
        }

    }

    /**
     * Register default system EIM plugin if it is not already registered. This method creates the
     * registration through a static instantiation.
     *
     * @param clazz The class of the plugin which should implement EventIdentityPlugin.
     */
    private void registerSystemPlugin(Class clazz) throws InstantiationException,
                                                                        IllegalAccessException,
                                                                        ObjectConfigurationException {
        // The existing binding is checked by simple class name, so a plugin already bound under
        // that name is never replaced on restart.
        String pluginName = clazz.getSimpleName();
        if (!SemanticObjectReferenceStore.existsBinding(pluginName)) {
            // Needs an accessible no-argument constructor. A class that does not implement
            // EventIdentityPlugin fails here with ClassCastException.
            EventIdentityPlugin plugin = (EventIdentityPlugin) clazz.newInstance();
            SemanticObjectReferenceStore.bind(pluginName, plugin);
            logInfo("Default EIM plugin: " + pluginName + " created.");
        }
    }

    /**
     * Add given EIM plugin to the list of EIM plugins.
     *
     * @param plugin The EIM plugin instance to add.
     */
    public void addEventIdentityPlugin(EventIdentityPlugin plugin) throws EventIdentityPluginManagerException {

        checkContext();

        // Plugin names must be unique in the map. A duplicate throws instead of overwriting, so a
        // repeated add leaves the first class in place.
        if (this.eventIdentityPlugins.containsKey(plugin.getPluginName())) {
            throw new EventIdentityPluginManagerException(6031, "EIM plugin '" +
                    plugin.getPluginName() + "' already exists.");

        }
        this.eventIdentityPlugins.put(plugin.getPluginName(), plugin.getClass().getName());
    }

    /**
     * Remove given EIM plugin from the list of EIM plugins.
     *
     * @param pluginName The EIM plugin name to remove.
     */
    public void removeEventIdentityPlugin(String pluginName) throws EventIdentityPluginManagerException {

        checkContext();

        if (!this.eventIdentityPlugins.containsKey(pluginName)) {
            throw new EventIdentityPluginManagerException(6032, "EIM plugin '" +
                    pluginName + "' does not exist.");

        }
        // Removes the name only from the in-memory map. The store binding stays, so the plugin is
        // added back by the next manager that prepopulates from the store.
        this.eventIdentityPlugins.remove(pluginName);
    }

    /**
     * Create an instance of the EIM plugin class registered under the given name.
     *
     * @param pluginName   The EIM plugin name.
     * @param classLoader  The {@link ClassLoader} to use.
     */
    public EventIdentityPlugin createEventIdentityPlugin(String pluginName, ClassLoader classLoader)
                                        throws EventIdentityPluginManagerException {

        checkContext();

        if (!this.eventIdentityPlugins.containsKey(pluginName)) {
            throw new EventIdentityPluginManagerException(6032, "EIM plugin '" +
                    pluginName + "' does not exist.");
        }
        try {
            // The lookup is by class name through the given loader, so the class must be visible
            // to that loader even if it was bound under another one.
            return (EventIdentityPlugin) ClassUtils.createFromClassName(this,
                    eventIdentityPlugins.get(pluginName), classLoader);
        } catch (UtilitiesException exception) {
            throw new EventIdentityPluginManagerException(6002, "Creation of EIM plugin '" +
                    pluginName + "' failed.", exception);
        }
    }

    /**
     * Enlist plugins currently registered. Returning the EIM plugin names as list.
     */
    public List<String> listRegisteredPlugins() {

        checkContext();

        // Any store failure, including a missing context, is logged and gives an empty list, so
        // callers cannot tell "no plugins" from "store error".
        try {
            SemanticObjectReferenceStore.beginXact();
            SemanticObjectReferenceStore.setReferenceContext(SemanticObjectReferenceStore.lookupReferenceContext(PLUGINS_CONTEXT));
            // A null filter is passed to listBoundNames.
            List<String> names = SemanticObjectReferenceStore.listBoundNames(null);
            SemanticObjectReferenceStore.commitXact();
            return names;
        } catch (Exception exception) {
            logException(exception);
            return new ArrayList<String>();
        }
    }

    /**
     * Register a given EIM class as plugin, by instantiating the class, using the EIM's
     * {@link EventIdentityPlugin#getPluginName()} method and binding it to the EIM reference context
     * under that plugin name.
     *
     * @param eimClass The class which implements EventIdentityPlugin interface.
     */
    public void registerPlugin(Class eimClass) throws EventIdentityPluginManagerException {

        checkContext();

        if (eimClass == null) {
            throw new EventIdentityPluginManagerException(6004, "EIM class is null.");
        }
        logDebug("Registering EIM plugin '" + eimClass.getSimpleName() + "'...");

        // Checked before instantiating, so a class that is not a plugin is never constructed and
        // fails with 5008 instead.
        if (EventIdentityPlugin.class.isAssignableFrom(eimClass)) {
            try {
                Constructor c = ClassUtils.getConstructor(eimClass, new Class[]{});
                // setAccessible lets plugins with a non-public no-argument constructor be
                // registered.
                c.setAccessible(true);
                EventIdentityPlugin eim = (EventIdentityPlugin) c.newInstance();
                // Only the store binding is checked for duplicates. The in-memory map is not
                // touched here; call addEventIdentityPlugin separately.
                if (isPluginRegistered(eim.getPluginName())) {
                    throw new EventIdentityPluginManagerException(6033, "EIM plugin '" +
                            eim.getPluginName() + "' already registered.");
                }
                SemanticObjectReferenceStore.beginXact();
                SemanticObjectReferenceStore.setReferenceContext(SemanticObjectReferenceStore.lookupReferenceContext(PLUGINS_CONTEXT));
                SemanticObjectReferenceStore.bind(eim.getPluginName(), eim);
                SemanticObjectReferenceStore.commitXact();
                logInfo("EIM plugin '" + eim.getPluginName() + "' registered.");
            } catch (ObjectConfigurationException exception) {
                throw new EventIdentityPluginManagerException(6025, "Registering EIM plugin failed.", exception);
            } catch (Exception exception) {
                // Re-throws the 6033 duplicate error raised above unchanged, so the generic catch
                // does not wrap it as 6002.
                if (exception instanceof EventIdentityPluginManagerException) {
                    throw (EventIdentityPluginManagerException) exception;
                }
                throw new EventIdentityPluginManagerException(6002, "Registering EIM plugin failed.", exception);
            }
        } else {
            throw new EventIdentityPluginManagerException(5008,
                    ErrorMessages.format("Object is not an instance of '%1$s'.", EventIdentityPlugin.class.getName()));
        }
    }

    /**
     * Unregister as plugin, removing given plugin name from the EIM reference context.
     *
     * @param pluginName The plugin name which should be deleted.
     */
    public void unregisterPlugin(String pluginName) throws EventIdentityPluginManagerException {

        checkContext();

        logDebug("Unregistering EIM plugin '" + pluginName + "'...");
        if (pluginName == null) {
            throw new EventIdentityPluginManagerException(6004, "EIM plugin name is null");
        }
        // isPluginRegistered runs its own transaction before this one opens. A missing context
        // makes it throw a RuntimeException instead of returning 6034.
        if (!isPluginRegistered(pluginName)) {
            throw new EventIdentityPluginManagerException(6034, "EIM plugin '" +
                    pluginName + "' is not registered.");
        }
        try {
            SemanticObjectReferenceStore.beginXact();
            SemanticObjectReferenceStore.setReferenceContext(SemanticObjectReferenceStore.lookupReferenceContext(PLUGINS_CONTEXT));
            // Only the store binding is removed. An entry already in the in-memory map stays
            // creatable until removeEventIdentityPlugin is called.
            SemanticObjectReferenceStore.unbind(pluginName);
            SemanticObjectReferenceStore.commitXact();
        } catch (ObjectConfigurationException exception) {
            throw new EventIdentityPluginManagerException(6025, "Unregistering EIM plugin '" +
                    pluginName + "' failed.", exception);
        }
        logDebug("EIM plugin '" + pluginName + "' unregistered.");
    }

    /**
     * Check if given plugin is already registered as named reference.
     *
     * @param pluginName The plugin name which should be checked.
     * @return boolean True when plugin is registered, false otherwise.
     */
    public boolean isPluginRegistered(String pluginName) {

        checkContext();

        boolean registered = false;

        try {
            SemanticObjectReferenceStore.beginXact();
            ReferenceContext ref = SemanticObjectReferenceStore.lookupReferenceContext(PLUGINS_CONTEXT);

            // Unlike listRegisteredPlugins, a missing context is treated as a configuration error,
            // not as "not registered".
            if (ref == null) {
                throw new RuntimeContextException("Runtime Configuration Error: reference context '" + PLUGINS_CONTEXT + "' does not exist.");
            }

            SemanticObjectReferenceStore.setReferenceContext(ref);

            if (SemanticObjectReferenceStore.existsBinding(pluginName)) {
                registered = true;
            }

            SemanticObjectReferenceStore.commitXact();
        } catch (Exception ex) {
            // Every failure, including the missing-context error, is wrapped unchecked, so callers
            // never see false for a store error.
            throw new RuntimeException(ex);
        }

        return registered;
    }

    /**
     * Load the instance of an EIM plugin bound in the EIM reference context.
     *
     * @param pluginName  The plugin name of the instance to load.
     * @return EventIdentityPlugin The instance of the EIM plugin.
     * @throws ObjectConfigurationException
     */
    protected EventIdentityPlugin loadPlugin(String pluginName) throws ObjectConfigurationException {

        logDebug("Loading EIM plugin '" + pluginName + "'...");

        SemanticObjectReferenceStore.beginXact();
        SemanticObjectReferenceStore.setReferenceContext(SemanticObjectReferenceStore.lookupReferenceContext(PLUGINS_CONTEXT));
        // The stored instance itself is returned. Its class name and getPluginName become the map
        // entry in the constructor.
        EventIdentityPlugin plugin = (EventIdentityPlugin)SemanticObjectReferenceStore.lookup(pluginName);
        SemanticObjectReferenceStore.commitXact();
        return plugin;
    }

    protected void logException(Throwable exception) {
        Trace.logException(EventIdentityPluginManager.class, exception, true);
    }

    protected void logError(String message) {
        Trace.logError(EventIdentityPluginManager.class, message);
    }

    protected void logInfo(String message) {
        Trace.logInfo(EventIdentityPluginManager.class, message);
    }

    protected void logDebug(String message) {
        Trace.logDebug(EventIdentityPluginManager.class, message);
    }
}
