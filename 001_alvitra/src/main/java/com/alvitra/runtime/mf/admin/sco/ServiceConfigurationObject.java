/*
 * Builds the configuration object for a service component. The constructor adds the default
 * property group, a fixed set of shared fabric properties and service-specific settings with
 * defaults, plus one exception and one advisory name. The object also keeps the owning fabric
 * component and a transient-loader flag, and `getClassLoader` hands both to the factory lookup.
 * Event scope is kept as the text of the `tlpEventScope` advanced property and turned back into an
 * enum when read. After deserialization, `readResolve` points every event handler back at the new
 * instance.
 */
package com.alvitra.runtime.mf.admin.sco;

import com.alvitra.Trace;
import com.alvitra.runtime.RuntimeContextException;
import com.alvitra.sef.ConfigurationProperty;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.FabricComponentProperties;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.service.osf.config.AbstractServiceConfigurationObject;
import com.alvitra.service.osf.evh.EventHandler;

/**
 * Implements Service Configuration Object.
 *
 */
public class ServiceConfigurationObject extends AbstractServiceConfigurationObject
{
    /**
     * Keys of the service-specific advanced properties that the constructor adds.
     */
    public final static String SERVICE_POOL_SIZE = "servicePoolSize";
    public final static String ENABLE_SERVICE_STATS = "enableServiceStats";
    public final static String SERVICE_STOP_TIMEOUT = "serviceStopTimeout";
    public final static String DAEMON_SERVICE_MAX_WORK_TIME = "daemonServiceMaxWorkTime";

    /**
     * Matches the literal key used by `createSessionDataspaceProperty`.
     */
    public final static String SESSION_DATASPACE_NAME = "sessionDataspace";

    /**
     * Defaults for the properties above; both time values are in seconds, so 3600 is 60 minutes.
     */
    public final static int DEFAULT_SERVICE_POOL_SIZE = 1;
    public final static long DEFAULT_SERVICE_STOP_TIMEOUT = 15L;
    public final static int DEFAULT_DAEMON_SERVICE_MAX_WORK_TIME = 3600;

    /**
     * Java serialization skips these fields. `readResolve` resets the flag to false explicitly.
     */
    protected transient boolean useTransientClassLoader = false;
    protected transient FabricComponent component = null;

    /**
     * Construct a new SCO instance.
     */
    protected ServiceConfigurationObject()
            throws com.alvitra.service.osf.config.ServiceConfigurationException
    {
        useTransientClassLoader = false;
        // set default property group
        addPropertyGroup(getDefaultPropertyGroup());

        // set additional advanced properties
        addAdvancedProperty(FabricComponentProperties.getProperty("tlpLinkSolicitAllow"));
        addAdvancedProperty(FabricComponentProperties.getProperty("tlpLinkMaxSessions"));
        addAdvancedProperty(FabricComponentProperties.getProperty("tlpForceConnection"));
        addAdvancedProperty(FabricComponentProperties.getProperty("tlpSessionFlushDelay"));
        addAdvancedProperty(FabricComponentProperties.getProperty("tlpSessionExchangeMode"));
        addAdvancedProperty(FabricComponentProperties.getProperty("tlpEventScope"));
        addAdvancedProperty(FabricComponentProperties.getProperty("producerMfLeaseInterval"));
        addAdvancedProperty(FabricComponentProperties.getProperty("componentRefNamespace"));
        addAdvancedProperty(FabricComponentProperties.getProperty("exceptionSuppressStacktrace"));

        // Runs after the property is added, so the stored advanced property carries "/service" as
        // its value.
        getAdvancedProperty("componentRefNamespace").setTextValue("/service");

        ConfigurationProperty prop = new ConfigurationProperty(SERVICE_POOL_SIZE, "Service Pool Size",
                "Specifies service pool size in the service component.");
        prop.setNumericValue(DEFAULT_SERVICE_POOL_SIZE);
        addAdvancedProperty(prop);

        prop = new ConfigurationProperty(ENABLE_SERVICE_STATS, "Enable Service Stats",
                "Enables statistics collecting for service, such as method execution time.");
        prop.setBooleanValue(false);
        addAdvancedProperty(prop);

        prop = new ConfigurationProperty(SERVICE_STOP_TIMEOUT, "Service Stop Timeout",
                "Specifies the wait time (in seconds) for completion of pending operations during service stopping. Non-positive value means that service will not wait for completion of pending operations. Default is " + DEFAULT_SERVICE_STOP_TIMEOUT +" seconds.");
        prop.setNumericValue(DEFAULT_SERVICE_STOP_TIMEOUT);
        addAdvancedProperty(prop);

        prop = new ConfigurationProperty(DAEMON_SERVICE_MAX_WORK_TIME, "Daemon Service Max Work Time",
                "This timeout in seconds is used by Service Watcher thread to check if the service is alive and doesn't hang.\nDefault max work time is " + DEFAULT_DAEMON_SERVICE_MAX_WORK_TIME +
                        " seconds(60 minutes). Max time for one service iterations is a sum of passive iteration\ninterval and max work time." +
                        "Check is performed every 30 seconds. [advisory.service.blocked] advisory is sent every 5 minutes.");
        prop.setNumericValue(DEFAULT_DAEMON_SERVICE_MAX_WORK_TIME);
        addAdvancedProperty(prop);

        // The helper returns the property with no value, so the constructor supplies "SDS" as the
        // default here.
        prop = createSessionDataspaceProperty();
        prop.setTextValue("SDS");
        addAdvancedProperty(prop);


        // set additional exceptions
        addException("exception.service.Framework");

        // set additional advisories
        addAdvisory("advisory.component.StateChange");

        Trace.logDebug(ServiceConfigurationObject.class, "Created a new Service Configuration Object instance.");
    }

    /**
     * Public and static so other code can build the same property definition. Each call returns a
     * new instance with only its key, label and description set.
     */
    public static ConfigurationProperty createSessionDataspaceProperty(){
        ConfigurationProperty ss = new ConfigurationProperty(
                "sessionDataspace",
                "Default Dataspace Name",
                "Name of dataspace to establish default dataspace session from user service session.");
        return ss;
    }


    protected void setFabricComponent(FabricComponent component)
    {
        this.component = component;
    }

    public FabricComponent getFabricComponent()
    {
        return component;
    }

    /**
     * Returns a class loader used to instantiate the service instance.
     *
     * @return    A reference to a class loader instance.
     *
     * @throws com.alvitra.service.osf.config.ServiceConfigurationException    Thrown to indicate any application error condition.
     * @throws com.alvitra.runtime.RuntimeContextException                Thrown if the runtime context is not available.
     */
    protected ClassLoader getClassLoader()
            throws com.alvitra.service.osf.config.ServiceConfigurationException, RuntimeContextException
    {
        // Passes this object to `ServiceConfigurationFactory.lookupClassLoader`. The result can
        // therefore depend on the component and transient flag held here.
        return ServiceConfigurationFactory.lookupClassLoader(this);
    }

    protected void setTransient(boolean useTransient)
    {
        useTransientClassLoader = useTransient;
    }

    public boolean isTransient()
    {
        return useTransientClassLoader;
    }

    public EventScope getEventScope()
    {
        // Falls back to GLOBAL when the property is absent or has no value. Otherwise the value's
        // text is upper-cased and matched to a constant, so "global" yields GLOBAL. Text with no
        // matching constant makes `valueOf` throw IllegalArgumentException.
        EventScope result = EventScope.GLOBAL;
        ConfigurationProperty scope = getAdvancedProperty("tlpEventScope");
        if ((scope != null) && (scope.getValue() != null))
            result = EventScope.valueOf(scope.getValue().toString().toUpperCase());
        return result;
    }

    public void setEventScope(EventScope eventScope)
    {
        // Takes the property definition from `FabricComponentProperties` and sets its text to the
        // enum's string form, which `getEventScope` upper-cases and parses back. It then adds the
        // property again as advanced. A null argument throws NullPointerException at `toString`.
        ConfigurationProperty eventScopeProperty =
                com.alvitra.sef.FabricComponentProperties.getProperty("tlpEventScope");
        eventScopeProperty.setTextValue(eventScope.toString());
        addAdvancedProperty(eventScopeProperty);
    }

    private Object readResolve()
    {
        // Clears the transient-loader flag on the deserialized instance. Each handler is then
        // rebound to this object, because `readResolve` returns `this` as the instance callers
        // receive.
        useTransientClassLoader = false;
        for (EventHandler evh : getEventHandlers())
        {
            evh.setServiceConfigurationObject(this);
        }
        return this;
    }

    @Override
    public String toString()
    {
        // A service of type "x" named "y" prints as "x.y.sco".
        return getServiceType() + "." + getServiceName() + ".sco";
    }

    @Override
    public Object clone()
    {
        return super.clone();
    }
}
