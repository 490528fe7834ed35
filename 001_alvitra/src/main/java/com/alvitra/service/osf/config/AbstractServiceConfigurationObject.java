/*
 * Holds the editable configuration of one service: plain descriptive fields plus eight registry
 * objects for properties, advanced properties, metrics, advisories, actionable events, event
 * handlers, exceptions and event triggers. Most public methods delegate to one registry and then
 * call touch(), which stamps configTimeStamp so getTimestamp() reports the last change. Several
 * setters and mutators keep registries in step with each other: daemon mode clears handlers,
 * interruptable mode manages the "Cancel" advisory, ASYNC invoke mode adds four advanced
 * properties, factory-typed properties bring in a connection advisory, handler response ids become
 * actionable events, and removing a metric also removes an advisory of the same name. The create*
 * methods only validate arguments and build detached objects; callers must pass them to the
 * matching add* method to register them.
 */
package com.alvitra.service.osf.config;

import com.alvitra.Trace;
import com.alvitra.lib.utils.ClassUtils;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.SystemDataObject;
import com.alvitra.sdo.enums.StateAdvisoryType;
import com.alvitra.sef.ConfigurationProperty;
import com.alvitra.sef.FabricComponentConfigurationException;
import com.alvitra.sef.FabricComponentProperties;
import com.alvitra.sef.advisories.StateAdvisoryDefinition;
import com.alvitra.sef.metrics.MetricDefinition;
import com.alvitra.service.osf.ErrorMessages;
import com.alvitra.service.osf.ServiceRuntimeException;
import com.alvitra.service.osf.enums.InvokeMode;
import com.alvitra.service.osf.evh.EventHandler;
import com.alvitra.service.osf.registry.ActionableEvents;
import com.alvitra.service.osf.registry.AdvancedProperties;
import com.alvitra.service.osf.registry.AdvisoryEvents;
import com.alvitra.service.osf.registry.ConfigurationProperties;
import com.alvitra.service.osf.registry.EventHandlers;
import com.alvitra.service.osf.registry.EventTriggers;
import com.alvitra.service.osf.registry.ExceptionEvents;
import com.alvitra.service.osf.registry.Metrics;
import com.alvitra.service.ui.validators.DefaultValidator;

import java.util.Date;
import java.util.List;

/**
 * Implements the configuration interfaces by forwarding each to the registry field for that
 * concern, so the registries are the single store of collection state and the remaining fields
 * hold scalar settings.
 */
public class AbstractServiceConfigurationObject
        extends CloneableDataObject implements ConfigurationObject, MetricsConfiguration,
        AdvisoriesConfiguration, EventHandlersConfiguration, ServiceConfigurationProperties,
        ExceptionsConfiguration, ActionableEventsConfiguration, EventTriggersConfiguration,
        AdvancedPropertiesConfiguration, SystemDataObject {

    /**
     * Text fields start as empty strings rather than null, so getters return "" until a setter is
     * called.
     */
    private String serviceType = "";
    private String serviceName = "";
    private String serviceDisplayName = "";
    private String serviceDesc = "";
    private String serviceClass = "";
    private String eimPlugin = "";
    /**
     * Class name that validate() instantiates by reflection; it defaults to DefaultValidator and
     * can be swapped with setValidatorName.
     */
    private String validatorClass = DefaultValidator.class.getName();
    /**
     * The DIRECT default is assigned here without going through setInvokeMode, so none of the four
     * async advanced properties are added when the object is built.
     */
    private InvokeMode invokeMode = InvokeMode.DIRECT;
    private boolean daemonService = false;
    private boolean interruptable = false;
    /**
     * Also serves as the ServiceConfigurationProperties view that the property-group methods and
     * validate() use.
     */
    private ConfigurationProperties propertiesRegistry = new ConfigurationProperties();
    private AdvancedProperties advancedPropertiesRegistry = new AdvancedProperties();
    private Metrics metricsRegistry = new Metrics();
    private AdvisoryEvents advisoriesRegistry = new AdvisoryEvents();
    private ActionableEvents actionableEventsRegistry = new ActionableEvents();
    private EventHandlers eventHandlersRegistry = new EventHandlers();
    private ExceptionEvents exceptionsRegistry = new ExceptionEvents();
    /**
     * Milliseconds since the epoch of the last touch(); it stays 0 until the first mutation, so
     * getTimestamp() reports the epoch for an untouched object.
     */
    private long configTimeStamp = 0;
    private EventTriggers eventTriggersRegistry = new EventTriggers();

    /**
     * @return the service's name.
     */
    @Override
    public String getServiceName() {
        return serviceName;
    }

    /**
     * @param name service name
     */
    @Override
    public void setServiceName(final String name) {
        this.serviceName = name;
        // Setters call touch() after assigning so the timestamp reflects the newest change; the
        // same pattern runs through every mutator below except the exception methods.
        touch();
    }

    /**
     * @param type service type.
     */
    @Override
    public void setServiceType(final String type) {
        this.serviceType = type;
        touch();
    }

    /**
     * @return service type name.
     */
    @Override
    public String getServiceType() {
        return serviceType;
    }

    /**
     * @param displayName the service display name
     */
    @Override
    public void setServiceDisplayName(final String displayName) {
        this.serviceDisplayName = displayName;
        touch();
    }

    /**
     * @return the service's display name
     */
    @Override
    public String getServiceDisplayName() {
        return serviceDisplayName;
    }

    /**
     * @param desc the service's description
     */
    @Override
    public void setServiceDescription(final String desc) {
        this.serviceDesc = desc;
        touch();
    }

    /**
     * @return the service's description.
     */
    @Override
    public String getServiceDescription() {
        return serviceDesc;
    }

    /**
     * @return TRUE if this service is declared to be a daemon service
     */
    @Override
    public boolean isDaemonService() {
        return daemonService;
    }

    /**
     * Sets the running mode of the service (daemon/single-shot)
     *
     * @param isDaemon true for Daemon Service; false for single shot invoked service.
     */
    @Override
    public void setDaemonService(final boolean isDaemon) {
        this.daemonService = isDaemon;
        // Turning daemon mode on removes every event handler through removeAllEventHandlers, which
        // in turn drops actionable events those handlers referenced; turning it off leaves
        // handlers as they are and restores none.
        if (isDaemon) {
            removeAllEventHandlers();
        }
        touch();
    }

    /**
     * @return true if this service can be canceled before completing
     */
    @Override
    public boolean isInterruptableService() {
        return interruptable;
    }

    /**
     * Configures the Service to be Cancelable. This will add th advisory "Cancel" if the service is set
     * to be interruptable, or remove it if not.
     *
     * @param isInterruptable true if this service can be canceled before completing
     * @throws com.alvitra.service.osf.config.ServiceConfigurationException on errors adding or removing the "Cancel"
     * advisory
     */
    @Override
    public void setInterruptableService(final boolean isInterruptable) throws ServiceConfigurationException {
        this.interruptable = isInterruptable;
        // The "Cancel" advisory is added straight to the registry, bypassing addStateAdvisory,
        // because that method rejects the reserved name "Cancel" for every other caller.
        if (isInterruptable) {
            StateAdvisoryDefinition cancelNotif = new StateAdvisoryDefinition("Cancel");
            cancelNotif.setType(StateAdvisoryType.WARNING);
            advisoriesRegistry.addStateAdvisory(cancelNotif);
        } else {
            try {
                // Switching off when no "Cancel" advisory exists raises
                // ServiceConfigurationException, which is swallowed so that clearing the flag
                // twice, or clearing it without having set it, still succeeds.
                advisoriesRegistry.removeAdvisory("Cancel");
            } catch (ServiceConfigurationException ignored) {}
        }
        touch();
    }

    /**
     * @param className the service's java class.
     */
    @Override
    public void setServiceClassName(final String className) {
        this.serviceClass = className;
        touch();
    }

    /**
     * @return the service's java class.
     */
    @Override
    public String getServiceClassName() {
        return serviceClass;
    }

    /**
     * @param type invoke mode
     */
    @Override
    public void setInvokeMode(final InvokeMode type) {
        invokeMode = type;
        // ASYNC adds the four consumerAsync* advanced properties taken from
        // FabricComponentProperties; any other mode removes the same four by name, so switching
        // ASYNC to DIRECT and back adds them again.
        if (invokeMode == InvokeMode.ASYNC) {
            addAdvancedProperty(FabricComponentProperties.getProperty("consumerAsyncSpinWait"));
            addAdvancedProperty(FabricComponentProperties.getProperty("consumerAsyncDeliveryMode"));
            addAdvancedProperty(FabricComponentProperties.getProperty("consumerAsyncQueueMaxDepth"));
            addAdvancedProperty(FabricComponentProperties.getProperty("consumerAsyncQueueFlowcontrol"));
        } else {
            removeAdvancedProperty("consumerAsyncSpinWait");
            removeAdvancedProperty("consumerAsyncDeliveryMode");
            removeAdvancedProperty("consumerAsyncQueueMaxDepth");
            removeAdvancedProperty("consumerAsyncQueueFlowcontrol");
        }
        touch();
    }

    /**
     * @return invoke mode
     */
    @Override
    public InvokeMode getInvokeMode() {
        return invokeMode;
    }

    /**
     * @return the EIM plugin class name of this service
     */
    @Override
    public String getEIMPluginName() {
        return eimPlugin;
    }

    /**
     * @param name set this service's EIM plugin class name
     */
    @Override
    public void setEIMPluginName(final String name) {
        this.eimPlugin = name;
        touch();
    }

    /**
     * @return true if this service uses an EIM plugin
     */
    @Override
    public boolean hasEIMPlugin() {
        // Only null, "", "none" and "NONE" count as no plugin; the comparison is exact, so for
        // example "None" or " none" makes this return true.
        return (eimPlugin != null) && (!eimPlugin.equals("") && !eimPlugin.equals("none") && !eimPlugin.equals("NONE"));
    }

    /**
     * @return true if any metrics are defined for this service
     */
    @Override
    public boolean hasMetrics() {
        return metricsRegistry.hasMetrics();
    }

    /**
     * @param metricName the metric to check for
     * @return true if it exists
     */
    @Override
    public boolean existsMetric(final String metricName) {
        return metricsRegistry.existsMetric(metricName);
    }

    /**
     * @param metric the metric definition object to add
     * @throws ServiceConfigurationException on errors adding the metric to the service configuration
     */
    @Override
    public void addMetric(final MetricDefinition metric) throws ServiceConfigurationException {
        metricsRegistry.addMetric(metric);
        touch();
        Trace.logDebug(this, "Added configuration metric '" + metric.getName() + "' (" + metric.getUnits().name() + ").");
    }

    /**
     * @param metricName the metric definition object to remove
     * @throws ServiceConfigurationException on errors removing the metric from the service configuration
     */
    @Override
    public void removeMetric(final String metricName) throws ServiceConfigurationException {
        // A metric may have an advisory registered under the same name; it is removed first so no
        // advisory outlives its metric, and a failure there aborts before the metric itself is
        // removed.
        if (existsAdvisory(metricName)) {
            removeAdvisory(metricName);
            Trace.logDebug(this, "Removed configuration metric advisory '" + metricName + "'.");
        }
        metricsRegistry.removeMetric(metricName);
        touch();
        Trace.logDebug(this, "Removed configuration metric '" + metricName + "'.");
    }

    /**
     * remove all metric definition objects
     */
    @Override
    public void removeAllMetrics() {
        // Only the advisories matching metric names are removed one by one in this loop; the
        // metrics themselves are cleared in a single call afterwards.
        for (String metric : listMetrics()) {
            if (existsAdvisory(metric)) {
                try {
                    removeAdvisory(metric);
                    Trace.logDebug(this, "Removed metric advisory '" + metric + "'.");
                } catch (ServiceConfigurationException ex) {
                    // The interface method declares no checked exception, so a failure removing an
                    // advisory is rethrown unchecked and stops the loop, leaving the metrics not
                    // yet cleared.
                    throw new ServiceRuntimeException(ex);
                }
            }
        }
        metricsRegistry.removeAllMetrics();
        touch();
    }

    /**
     * @param metricName the metric name to look for
     * @return the metric definition object for the specified metric name
     * @throws com.alvitra.service.osf.config.ServiceConfigurationException if the metric name does not exist
     */
    @Override
    public MetricDefinition getMetric(final String metricName) throws ServiceConfigurationException {
        // Hands back a clone rather than the stored definition, so changes the caller makes to the
        // returned object are not written into the registry.
        return metricsRegistry.getMetric(metricName).clone();
    }

    /**
     * Return the list of all defined metric definition objects
     *
     * @return of all metric definition objects associated with this service configuration
     */
    @Override
    public List<MetricDefinition> getMetrics() {
        return metricsRegistry.getMetrics();
    }

    /**
     * @return a list of all defined metrics
     */
    @Override
    public List<String> listMetrics() {
        return metricsRegistry.listMetrics();
    }

    /**
     * @return true if there are any advisories
     */
    @Override
    public boolean hasAdvisories() {
        return advisoriesRegistry.hasAdvisories();
    }

    /**
     * @param snName the advisory name
     * @return true if an advisory by the specified name exists
     */
    @Override
    public boolean existsAdvisory(final String snName) {
        return advisoriesRegistry.existsAdvisory(snName);
    }

    /**
     * Add a state advisory. If would-be advisory has reserved name ("Cancel"), an exception is thrown.
     *
     * @param advisory the advisory definition
     * @throws ServiceConfigurationException if advisory definition not accepted
     */
    @Override
    public void addStateAdvisory(final StateAdvisoryDefinition advisory) throws ServiceConfigurationException {
        // Guards the reserved name so only setInterruptableService can create "Cancel"; the
        // string-based addAdvisory below has no such check.
        if (advisory.getName().equals("Cancel")) {
            throw new ServiceConfigurationException("Advisory 'Cancel' is reserved for system use. Choose another name.");
        }
        advisoriesRegistry.addStateAdvisory(advisory);
        touch();
        Trace.logDebug(this, "Added state advisory '" + advisory.getName() + "' (" + advisory.getType().name() + ").");
    }

    /**
     * @param eventId Add this notification id to the list of event advisories the service can emit.
     * @throws ServiceConfigurationException if advisory cannot be added
     */
    @Override
    public void addAdvisory(final String eventId) throws ServiceConfigurationException {
        advisoriesRegistry.addAdvisory(eventId);
        touch();
        Trace.logDebug(this, "Added advisory '" + eventId + "'.");
    }

    /**
     * @param advisoryName remove this advisory event
     * @throws ServiceConfigurationException if cannot remove advisory
     */
    @Override
    public void removeAdvisory(final String advisoryName) throws ServiceConfigurationException {
        advisoriesRegistry.removeAdvisory(advisoryName);
        touch();
        Trace.logDebug(this, "Removed advisory '" + advisoryName + "'.");
    }

    /**
     * @param advisoryName return the advisory description object for the specified advisory name
     * @return the advisory description object for this advisory event id
     * @throws ServiceConfigurationException if cannot get advisory definition
     */
    @Override
    public StateAdvisoryDefinition getStateAdvisoryDefinition(final String advisoryName) throws ServiceConfigurationException {
        return advisoriesRegistry.getStateAdvisoryDefinition(advisoryName);
    }

    /**
     * @return the list of advisory description objects
     */
    @Override
    public List<StateAdvisoryDefinition> getStateAdvisoryDefinitions() {
        return advisoriesRegistry.getStateAdvisoryDefinitions();
    }

    /**
     * @return the list of advisory event ids
     */
    @Override
    public List<String> listAdvisories() {
        return advisoriesRegistry.listAdvisories();
    }

    /**
     * Remove all defined notifications
     */
    @Override
    public void removeAllAdvisories() {
        advisoriesRegistry.removeAllAdvisories();
        touch();
        Trace.logDebug(this, "Removed all advisories.");
    }

    /**
     * Creates a properties object based on the service property type.
     *
     * @param propertyName the property to create
     * @param propertyType the property type object needed to create the property
     * @param propertyGroup the group to add this property to
     * @return the generated service property
     * @throws com.alvitra.service.osf.config.ServiceConfigurationException if input options are invalid
     */
    @SuppressWarnings("deprecation")
    public ServiceConfigurationProperty createProperty(final String propertyName,
                                                       final ServicePropertyType propertyType, final String propertyGroup)
            throws ServiceConfigurationException {
        // Null checks come before the empty-string checks so equals() is never called on null;
        // each failure carries its own message naming the bad argument.
        if (propertyName == null) {
            throw new ServiceConfigurationException("Null property object. : propertyName");
        }
        if (propertyName.equals("")) {
            throw new ServiceConfigurationException("Missing property value : propertyName");
        }
        if (propertyType == null) {
            throw new ServiceConfigurationException("Null property object. : propertyType");
        }
        // A null group is allowed and means the default group, but a non-null group must be
        // non-empty and already exist via existsPropertyGroup, so callers must add a custom group
        // before creating properties in it.
        if (propertyGroup != null) {
            if (propertyGroup.equals("")) {
                throw new ServiceConfigurationException("Missing property value : propertyGroup");
            } else {
                if (!existsPropertyGroup(propertyGroup)) {
                    throw new ServiceConfigurationException("Unknown property group specified.");
                }
            }
        }
        ServiceConfigurationProperty p = new ServiceConfigurationProperty(propertyName);
        p.setType(propertyType);
        // "main.group" is the same literal getDefaultPropertyGroup returns; the property is only
        // built here and is not registered until addProperty is called.
        p.setGroup((propertyGroup == null) ? "main.group" : propertyGroup);
        return p;
    }

    /**
     * Creates an advanced property.
     *
     * @param propertyName the advanced property name
     * @param propertyLabel the advanced property label
     * @param propertyDescription the advanced property description
     * @return the generated ConfigurationProperty object
     */
    public ConfigurationProperty createAdvancedProperty(String propertyName, String propertyLabel, String propertyDescription) {
        // No argument checks are done here, unlike the other create* methods; the result is
        // registered only through addAdvancedProperty.
        return new ConfigurationProperty(propertyName, propertyLabel, propertyDescription);
    }
    /**
     * @param methodName initialize a new event handler object for this service for the given method name
     * @param handlerName the name of this event handler object
     * @return a pre-initialized event handler object
     * @throws ServiceConfigurationException on failure generating this event handler
     */
    public EventHandler createEventHandler(final String methodName, final String handlerName)
            throws ServiceConfigurationException {
        // Checks both names for null before either is tested for emptiness, so a null handler name
        // is reported even when the method name is empty.
        if (methodName == null) {
            throw new ServiceConfigurationException("Null property object.");
        }
        if (handlerName == null) {
            throw new ServiceConfigurationException("Null property object.");
        }
        if (methodName.equals("")) {
            throw new ServiceConfigurationException("Missing property value");
        }
        if (handlerName.equals("")) {
            throw new ServiceConfigurationException("Missing property value");
        }
        // The handler is bound to this configuration but not yet registered; addEventHandler must
        // be called to store it and register its response event.
        return new EventHandler(this, methodName, handlerName);
    }

    /**
     * Builds a detached MetricDefinition after checking the name is non-null, non-empty and passes
     * StringUtils.validateEventId; the result still has to be passed to addMetric.
     */
    public MetricDefinition createMetric(final String metricName)
            throws ServiceConfigurationException {
        if (metricName == null) {
            throw new ServiceConfigurationException("Null Metric name specified.");
        }
        if (metricName.equals("")) {
            throw new ServiceConfigurationException("Unknown Metric specified.''.");
        }
        if (!StringUtils.validateEventId(metricName)) {
            throw new ServiceConfigurationException(ErrorMessages.format("Invalid metric name '%1$s'.", metricName));
        }
        // A FabricComponentConfigurationException from the constructor is wrapped so callers only
        // have to handle ServiceConfigurationException.
        try {
            return new MetricDefinition(metricName);
        } catch (FabricComponentConfigurationException ex) {
            throw new ServiceConfigurationException(ex);
        }
    }

    /**
     * Uses the same null, empty and validateEventId checks as createMetric; the reserved "Cancel"
     * name is not refused here but by addStateAdvisory when the definition is registered.
     */
    public StateAdvisoryDefinition createStateAdvisory(final String eventId) throws ServiceConfigurationException {
        if (eventId == null) {
            throw new ServiceConfigurationException("Null Advisory name specified.");
        }
        if (eventId.equals("")) {
            throw new ServiceConfigurationException("Null Advisory name specified.");
        }
        if (!StringUtils.validateEventId(eventId)) {
            throw new ServiceConfigurationException(ErrorMessages.format("Event id [%1$s] is invalid.", eventId));
        }
        return new StateAdvisoryDefinition(eventId);
    }

    /**
     *
     * @param property the service property to add
     * @throws ServiceConfigurationException on error or general failure
     */
    @Override
    public void addProperty(final ServiceConfigurationProperty property)
            throws ServiceConfigurationException {
        // Any JDBC_FACTORY, TRANSPORT_FACTORY or CLIENT_FACTORY property needs the
        // "advisory.connection.StateChange" advisory, which is added once, only if it is missing,
        // before the property is stored.
        if ((property.getType().equals(ServicePropertyType.JDBC_FACTORY) ||
                property.getType().equals(ServicePropertyType.TRANSPORT_FACTORY) ||
                property.getType().equals(ServicePropertyType.CLIENT_FACTORY)) &&
                !existsAdvisory("advisory.connection.StateChange")) {
            addAdvisory("advisory.connection.StateChange");
            Trace.logDebug(this, "Added configuration advisory 'advisory.connection.StateChange'.");
        }
        // If the registry rejects the property, the connection advisory added just above stays in
        // place.
        propertiesRegistry.addProperty(property);
        touch();
        Trace.logDebug(this, "Added configuration property '" + property.getName() +
                "' (" + property.getClass().getName() + ").");
    }

    @Override
    public void removeProperty(final String name)
            throws ServiceConfigurationException {
        // Removes the property first, then scans what remains for any factory type, because the
        // shared connection advisory must stay while at least one factory property is left.
        boolean hasFactory = false;
        propertiesRegistry.removeProperty(name);
        // Example: with two JDBC_FACTORY properties, removing one leaves hasFactory true and keeps
        // the advisory; removing the second finds none and the advisory is removed below.
        for (ServiceConfigurationProperty p : getProperties()) {
            if (p.getType() == ServicePropertyType.JDBC_FACTORY ||
                    p.getType() == ServicePropertyType.TRANSPORT_FACTORY ||
                    p.getType() == ServicePropertyType.CLIENT_FACTORY) {
                hasFactory = true;
            }
        }
        if (!hasFactory && existsAdvisory("advisory.connection.StateChange")) {
            removeAdvisory("advisory.connection.StateChange");
        }
        touch();
        Trace.logDebug(this, "Removed configuration property '" + name + "'.");
    }

    @Override
    public ServiceConfigurationProperty getProperty(final String name)
            throws ServiceConfigurationException {
        return propertiesRegistry.getProperty(name);
    }

    @Override
    public List<String> getPropertyNames() {
        return propertiesRegistry.getPropertyNames();
    }

    @Override
    public void removeAllProperties() {
        propertiesRegistry.removeAllProperties();
        touch();
    }

    @Override
    public List<ServiceConfigurationProperty> getProperties() {
        return propertiesRegistry.getProperties();
    }

    @Override
    public void setValidatorName(final String validatorClassName) {
        this.validatorClass = validatorClassName;
        touch();
    }

    @Override
    public String getValidatorName() {
        return validatorClass;
    }

    @Override
    public boolean hasProperty(final String name) {
        return propertiesRegistry.hasProperty(name);
    }

    @Override
    public ServiceConfigurationValidatorResults validate() {
        try {
            // Instantiates the validator from its class name on every call; a class that loads but
            // is not an AbstractServiceConfigurationValidator fails the cast with a
            // ClassCastException, which is not caught here.
            AbstractServiceConfigurationValidator validator =
                    (AbstractServiceConfigurationValidator) ClassUtils.createFromClassName(this, getValidatorName(), true);
            // The validator is given the live properties registry, not a copy, so it checks the
            // current property values.
            validator.setProperties(this.getServiceConfigurationProperties());
            Trace.logDebug(this, "Service validator '"+getValidatorName()+"' triggered..");
            return validator.validate();
        } catch (UtilitiesException ex) {
            Trace.logDebug(this, "Service validator Utility Exception: " + ex.getMessage());
            ServiceConfigurationValidatorResults results = new ServiceConfigurationValidatorResults();
            ServiceConfigurationValidatorResults.ValidatorResult rs =
                    new ServiceConfigurationValidatorResults.ValidatorResult( "Validator Class",
                            3, ex.getMessage());
            results.addResult(rs);
            return results;
        }
    }

    @Override
    public String getDefaultPropertyGroup() {
        // This literal must stay equal to the fallback group that createProperty assigns when no
        // group is given.
        return "main.group";
    }

    @Override
    public void addPropertyGroup(final String groupName) {
        // Group operations go through getServiceConfigurationProperties(), which returns
        // propertiesRegistry, so groups and the properties in them share one store.
        getServiceConfigurationProperties().addPropertyGroup(groupName);
        touch();
        Trace.logDebug(this, "Added configuration property group '" + groupName + "'.");
    }

    @Override
    public void removePropertyGroup(final String groupName) {
        getServiceConfigurationProperties().removePropertyGroup(groupName);
        touch();
        Trace.logDebug(this, "Removed configuration property group '" + groupName + "'.");
    }

    @Override
    public boolean existsPropertyGroup(final String groupName) {
        return getServiceConfigurationProperties().existsPropertyGroup(groupName);
    }

    @Override
    public List<String> getPropertyGroups() {
        return getServiceConfigurationProperties().getPropertyGroups();
    }

    @Override
    public List<ServiceConfigurationProperty> getPropertiesForGroup(final String groupName)
            throws ServiceConfigurationException {
        return getServiceConfigurationProperties().getPropertiesForGroup(groupName);
    }

    @Override
    public void setDefaults() {
        // Calls applyDefault on each registered property, then touches once for the whole batch
        // rather than once per property.
        for (final ServiceConfigurationProperty property : getProperties()) {
            property.applyDefault();
        }
        touch();
        Trace.logDebug(this, "Configuration defaults set.");
    }

    @Override
    public ServiceConfigurationProperties getServiceConfigurationProperties() {
        return propertiesRegistry;
    }

    @Override
    public boolean hasEventHandlers() {
        return eventHandlersRegistry.hasEventHandlers();
    }

    @Override
    public void addEventHandler(final EventHandler evh)
            throws ServiceConfigurationException {
        eventHandlersRegistry.addEventHandler(evh);
        // The handler is stored first; its response event id, when non-null and non-empty, is
        // added as an actionable event only if absent, so handlers sharing a response id register
        // it once.
        if ((evh.getResponseEventId() != null) && (evh.getResponseEventId().length() > 0)
                && !existsActionableEvent(evh.getResponseEventId())) {
            // Goes to the registry directly rather than addActionableEvent, which would throw for
            // an id that already exists; the exists check above covers that case instead.
            actionableEventsRegistry.addActionableEvent(evh.getResponseEventId());
        }
        touch();
        Trace.logDebug(this, "Added Event Handler eventId: " + evh.getRequestEventId()
                + ", method : " + evh.getMethodName() + "().");
    }

    @Override
    public void removeEventHandler(final String evhName)
            throws ServiceConfigurationException {
        // The response id must be read before the handler is removed, since afterwards it can no
        // longer be looked up by name.
        String actionable = getEventHandler(evhName).getResponseEventId();
        eventHandlersRegistry.removeEventHandler(evhName);
        // do not pull an actionable event if another handler refers to it.
        boolean shared = false;
        // Scans the handlers that remain after removal; example: handlers A and B both answer with
        // "evt.done", so removing A finds B and keeps the event, and later removing B finds none
        // and drops it.
        for (EventHandler handler : getEventHandlers()) {
            if (actionable != null && actionable.equals(handler.getResponseEventId())) {
                shared = true;
            }
        }
        // The exists check keeps removeActionableEvent from throwing when the event was already
        // removed on its own.
        if (!(shared) && existsActionableEvent(actionable)) {
            removeActionableEvent(actionable);
        }
        touch();
        Trace.logDebug(this, "Removed configuration event handler: " + evhName + "().");
    }

    @Override
    public EventHandler getEventHandler(final String evhName) throws ServiceConfigurationException {
        return eventHandlersRegistry.getEventHandler(evhName);
    }

    @Override
    public List<EventHandler> getEventHandlers() {
        return eventHandlersRegistry.getEventHandlers();
    }

    @Override
    public List<String> listEventHandlers() {
        return eventHandlersRegistry.listEventHandlers();
    }

    @Override
    public void removeAllEventHandlers() {
        // Each handler goes through removeEventHandler so the shared-actionable-event rule runs
        // per handler; the first failure is rethrown unchecked and the remaining handlers stay
        // registered.
        for (String handler : listEventHandlers()) {
            try {
                removeEventHandler(handler);
            } catch (ServiceConfigurationException ex) {
                throw new ServiceRuntimeException(ex);
            }
        }
        touch();
    }

    @Override
    public boolean existsEventHandler(final String evhName) {
        return eventHandlersRegistry.existsEventHandler(evhName);
    }

    @Override
    public List<String> listSinkEvents() {
        return eventHandlersRegistry.listSinkEvents();
    }

    @Override
    public boolean hasSinkEvents() {
        return eventHandlersRegistry.hasSinkEvents();
    }

    @Override
    public EventTriggerData getEventTriggerData(final String triggerName) {
        return eventTriggersRegistry.getEventTriggerData(triggerName);
    }

    public void addEventTriggerData(final EventTriggerData eventTriggerData) throws ServiceConfigurationException {
        eventTriggersRegistry.addEventTriggerData(eventTriggerData);
        touch();
    }

    @Override
    public void addEventTrigger(final String triggerName) throws ServiceConfigurationException {
        eventTriggersRegistry.addEventTrigger(triggerName);
        touch();
    }

    @Override
    public void removeEventTrigger(final String triggerName) throws ServiceConfigurationException {
        eventTriggersRegistry.removeEventTrigger(triggerName);
        touch();
    }

    @Override
    public void removeAllEventTriggers() {
        eventTriggersRegistry.removeAllEventTriggers();
        touch();
    }

    @Override
    public boolean hasEventTriggers() {
        return eventTriggersRegistry.hasEventTriggers();
    }

    @Override
    public boolean existsEventTrigger(final String triggerName) {
        return eventTriggersRegistry.existsEventTrigger(triggerName);
    }

    @Override
    public List<String> listEventTriggers() {
        return eventTriggersRegistry.listEventTriggers();
    }

    @Override
    public void addAdvancedProperty(ConfigurationProperty property) {
        advancedPropertiesRegistry.addAdvancedProperty(property);
        touch();
    }

    @Override
    public void removeAdvancedProperty(String propertyName) {
        advancedPropertiesRegistry.removeAdvancedProperty(propertyName);
        touch();
    }

    @Override
    public List<ConfigurationProperty> getAdvancedProperties() {
        return advancedPropertiesRegistry.getAdvancedProperties();
    }

    @Override
    public List<String> listAdvancedProperties() {
        return advancedPropertiesRegistry.listAdvancedProperties();
    }

    /**
     * Lookup the values of properties that are specific to advanced properties.
     * @param propertyVariable the name of the variable to lookup.
     * @return string matching the property variable
     */
    @Override
    public String lookupAdvancedProperty(String propertyVariable) {
        return advancedPropertiesRegistry.lookupAdvancedProperty(propertyVariable);
    }

    @Override
    public ConfigurationProperty getAdvancedProperty(String propertyName) {
        return advancedPropertiesRegistry.getAdvancedProperty(propertyName);
    }

    @Override
    public void removeAllAdvancedProperties() {
        advancedPropertiesRegistry.removeAllAdvancedProperties();
        touch();
    }

    @Override
    public boolean hasAdvancedProperties() {
        return advancedPropertiesRegistry.hasAdvancedProperties();
    }

    @Override
    public boolean existsAdvancedProperty(String propertyName) {
        return advancedPropertiesRegistry.existsAdvancedProperty(propertyName);
    }

    @Override
    public Date getTimestamp() {
        // A new Date is built on each call, so callers cannot change the stored timestamp through
        // the returned object.
        return new Date(configTimeStamp);
    }

    /**
     * Software developers should call this when making a modification to this data object
     */
    @Override
    public void touch() {
        // Uses wall-clock milliseconds, so two changes within the same millisecond give equal
        // timestamps.
        configTimeStamp = System.currentTimeMillis();
    }

    @Override
    public void addActionableEvent(final String eventId) throws ServiceConfigurationException {
        // Unlike the registry call used by addEventHandler, this public path refuses duplicates
        // with an exception instead of ignoring them.
        if (actionableEventsRegistry.existsActionableEvent(eventId)) {
            throw new ServiceConfigurationException("Actionable event [" + eventId + "] already defined.");
        }
        actionableEventsRegistry.addActionableEvent(eventId);
        touch();
    }

    @Override
    public void setActionableEventId(final String oldId, final String newId) throws ServiceConfigurationException {
        // Only the old id is required to exist; how newId is checked, for example against an id
        // already in use, is left to the registry.
        if (!actionableEventsRegistry.existsActionableEvent(oldId)) {
            throw new ServiceConfigurationException("Actionable event [" + oldId + "] not defined.");
        }
        actionableEventsRegistry.setActionableEventId(oldId, newId);
        touch();
    }

    @Override
    public void removeActionableEvent(final String eventId) throws ServiceConfigurationException {
        // Removing an unknown id throws; removeEventHandler checks existence first so it never
        // reaches this throw.
        if (!actionableEventsRegistry.existsActionableEvent(eventId)) {
            throw new ServiceConfigurationException("Actionable event [" + eventId + "] not defined.");
        }
        actionableEventsRegistry.removeActionableEvent(eventId);
        touch();
    }

    @Override
    public void removeAllActionableEvents() {
        actionableEventsRegistry.removeAllActionableEvents();
        touch();
    }

    @Override
    public List<String> listActionableEvents() {
        return actionableEventsRegistry.listActionableEvents();
    }

    @Override
    public boolean hasActionableEvents() {
        return actionableEventsRegistry.hasActionableEvents();
    }

    @Override
    public boolean existsActionableEvent(final String eventId) {
        return actionableEventsRegistry.existsActionableEvent(eventId);
    }

    @Override
    public List<String> listExceptions() {
        return exceptionsRegistry.listExceptions();
    }

    @Override
    public boolean hasExceptions() {
        return exceptionsRegistry.hasExceptions();
    }

    @Override
    public boolean existsException(final String eventId) {
        return exceptionsRegistry.existsException(eventId);
    }

    /**
     * The exception methods delegate without calling touch(), so adding or removing exception
     * events does not change the value getTimestamp() reports.
     */
    @Override
    public void addException(final String eventId) throws ServiceConfigurationException {
        exceptionsRegistry.addException(eventId);
    }

    @Override
    public void removeException(final String eventId) throws ServiceConfigurationException {
        exceptionsRegistry.removeException(eventId);
    }

    @Override
    public void removeAllExceptions() {
        exceptionsRegistry.removeAllExceptions();
    }

    @Override
    public Object clone() {
        // super.clone() copies the scalar fields, and each registry field is then replaced with
        // that registry's own clone() result, so the copy's registry fields do not refer to the
        // same registry objects as this one.
        AbstractServiceConfigurationObject result = (AbstractServiceConfigurationObject) super.clone();
        // A registry field is set to null in the copy only when it is null here; the field
        // initializers make that happen only if a field was later set to null.
        result.propertiesRegistry = propertiesRegistry != null ? (ConfigurationProperties) propertiesRegistry.clone() : null;
        result.advancedPropertiesRegistry = advancedPropertiesRegistry != null ? (AdvancedProperties) advancedPropertiesRegistry.clone() : null;
        result.metricsRegistry = metricsRegistry != null ? (Metrics) metricsRegistry.clone() : null;
        result.advisoriesRegistry = advisoriesRegistry != null ? (AdvisoryEvents) advisoriesRegistry.clone() : null;
        result.eventTriggersRegistry = eventTriggersRegistry != null ? (EventTriggers) eventTriggersRegistry.clone() : null;
        result.actionableEventsRegistry = actionableEventsRegistry != null ? (ActionableEvents) actionableEventsRegistry.clone() : null;
        result.eventHandlersRegistry = eventHandlersRegistry != null ? (EventHandlers) eventHandlersRegistry.clone() : null;
        result.exceptionsRegistry = exceptionsRegistry != null ? (ExceptionEvents) exceptionsRegistry.clone() : null;
        return result;
    }
}
