/*
 * Tracks dynamically created factory-connection components and destroys any that stay registered
 * for more than 30 seconds. createComponent builds and initialises a component, then registers it
 * in the Monitor with the current time. The first registration starts a background
 * ComponentsMonitorWorker. onAccessorCreated and removeComponent take a component out of the map
 * by type and name, so it escapes expiry, and removeComponent also destroys it. Both the remove
 * path and the worker stop the worker once the map is empty, and all map access and component
 * destruction lock the same Monitor instance.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.lib.concurrent.worker.MonitorWorker;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sef.FabricException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class DynamicComponentsManager
{
    /**
     * This is both the registry and the lock. destroyComponent synchronizes on it, so a
     * destruction never overlaps a map update or a worker pass.
     */
    private final Monitor monitor;

    /**
     * Carries the three values that createComponent passes straight to the
     * FactoryConnectionComponentImpl constructor.
     */
    static class ComponentData extends CloneableDataObject
    {
        String factoryType;
        String factoryName;
        String userName;

        ComponentData(String factoryType, String factoryName, String userName)
        {
            this.factoryType = factoryType;
            this.factoryName = factoryName;
            this.userName = userName;
        }
    }

    /**
     * Names, by type and name, the component whose accessor has just been created. Monitor.remove
     * compares these values with getType and getName.
     */
    static class AccessorData extends CloneableDataObject
    {
        String componentType;
        String componentName;

        AccessorData(String componentType, String componentName)
        {
            this.componentType = componentType;
            this.componentName = componentName;
        }
    }

    DynamicComponentsManager()
    {
        monitor = new Monitor();
    }

    /**
     * A component is registered only after init succeeds. One whose init throws is never tracked
     * or auto-destroyed, and the exception reaches the caller.
     */
    AbstractDynamicFabricComponent createComponent(ComponentData data) throws Exception
    {
        AbstractDynamicFabricComponent component = new FactoryConnectionComponentImpl(data.factoryType, data.factoryName, data.userName);

        try
        {
            component.init();
            monitor.add(component);
            return component;
        }
        catch (Exception exception)
        {
            throw exception;
        }
    }

    /**
     * The component is unregistered before it is destroyed, so a worker pass can no longer reach
     * it and destroy it again.
     */
    void removeComponent(AbstractDynamicFabricComponent component)
    {
        monitor.remove(component.getType(), component.getName());
        destroyComponent(component);
    }

    /**
     * Once an accessor exists, the component is dropped from monitoring but left alive, so the
     * expiry sweep will no longer destroy it.
     */
    void onAccessorCreated(AccessorData data)
    {
        monitor.remove(data.componentType, data.componentName);
    }

    /**
     * A failure is logged with the component's full name and then swallowed. One failed destroy
     * therefore does not abort removeComponent or the rest of the worker's sweep.
     */
    private void destroyComponent(AbstractDynamicFabricComponent component)
    {
        try
        {
            synchronized(monitor)
            {
                component.destroy();
            }
        }
        catch (Exception exception)
        {
            Trace.logError(this, "Destroying Dynamic Component failed. Cause: " + component.getFullName());
        }
    }

    class Monitor
    {
        private ComponentsMonitorWorker worker;
        /**
         * Maps each tracked component to its registration time in milliseconds. HashMap is not
         * thread-safe, so every access goes through the Monitor lock.
         */
        private Map<AbstractDynamicFabricComponent, Long> components;

        Monitor()
        {
            components = new HashMap<>();
        }

        private synchronized void add(AbstractDynamicFabricComponent component)
        {
            // A new worker is started when none exists or the previous one is no longer started.
            // If starting fails, the error is logged and the component is still recorded, so it
            // waits for a later add to start a worker.
            if(worker == null || !worker.isStarted())
            {
                try
                {
                    worker = new ComponentsMonitorWorker();
                    worker.start();
                }
                catch (Exception exception)
                {
                    Trace.logError(this, "Starting Dynamic Components monitor failed. Cause: " + exception.getMessage());
                }
            }

            components.put(component, System.currentTimeMillis());
        }

        private synchronized void remove(String componentType, String componentName)
        {
            Iterator<AbstractDynamicFabricComponent> iterator = components.keySet().iterator();
            while (iterator.hasNext())
            {
                AbstractDynamicFabricComponent component = iterator.next();
                // Every entry matching both type and name is removed, so duplicates registered
                // under the same identity all go.
                if (component.getType().equals(componentType) && component.getName().equals(componentName))
                {
                    iterator.remove();
                }
            }

            // Because the worker is stopped and cleared once the map empties, the next add creates
            // a fresh worker.
            if (components.size() == 0 && worker != null && worker.isStarted())
            {
                worker.stop();
                worker = null;
            }
        }

        class ComponentsMonitorWorker extends MonitorWorker
        {
            protected ComponentsMonitorWorker() throws FabricException
            {
                super("FSYS:ComponentsMonitorWorker", "Monitors Dynamic Connection components without accessors.", 1000L);
            }

            @Override
            protected void doExecute() throws FabricException
            {
                synchronized (Monitor.this)
                {
                    Long now = System.currentTimeMillis();
                    for(Iterator<Map.Entry<AbstractDynamicFabricComponent, Long>> iterator = components.entrySet().iterator(); iterator.hasNext(); )
                    {
                        Map.Entry<AbstractDynamicFabricComponent, Long> entry = iterator.next();
                        // Example: a component registered at 10,000 ms is seen by a pass at 40,001
                        // ms as 30,001 > 30,000 and is destroyed. At exactly 40,000 ms it survives
                        // until the next pass.
                        if(now - entry.getValue() > 30 * 1000)
                        {
                            destroyComponent(entry.getKey());
                            // Removing through the iterator avoids a
                            // ConcurrentModificationException during the sweep.
                            iterator.remove();
                        }
                    }

                    if (components.size() == 0 && worker != null && worker.isStarted())
                    {
                        // The worker stops itself here and clears the shared reference, so the
                        // next add starts a new worker.
                        stop();
                        worker = null;
                    }
                }
            }
        }
    }
}
