/*
 * Declares the per-service facade that a service container reaches through its ctx field.
 * AbstractService.init obtains it from the runtime context for the service instance, then
 * immediately reads its configuration object, so doInit can rely on both. Daemon services use it
 * to name their worker thread from the service type and name, and to log. The methods fall into
 * groups: raising and acknowledging events, creating consumers, building accessors to dataspaces
 * and other services, typed lookups of configuration and current-event properties, and logging.
 */
package com.alvitra.sef.service;

import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.cli.service.ServiceAccessor;
import com.alvitra.lib.utils.MacroProcessor;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.AdvisoryEventDatagram;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.enums.AcknowledgeAction;
import com.alvitra.sdo.enums.ReplyMatchStrategy;
import com.alvitra.sdo.enums.RequestDistributionStrategy;
import com.alvitra.sdo.event.AcknowledgementEvent;
import com.alvitra.sdo.excp.FabricEventException;
import com.alvitra.sdo.operation.SLCallable;
import com.alvitra.sef.EventAsyncConsumer;
import com.alvitra.sef.EventConsumer;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.FabricEventDispatcherException;
import com.alvitra.sef.FabricEventListener;
import com.alvitra.sef.FabricEventSourceException;
import com.alvitra.sef.FabricUnboundEventException;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.advisories.StateAdvisoryFactory;
import com.alvitra.sef.metrics.MetricsFactory;
import com.alvitra.sef.moderator.Moderator;
import com.alvitra.sef.security.SecurityManagerException;
import com.alvitra.service.osf.Service;
import com.alvitra.service.osf.clients.ClientFactory;
import com.alvitra.service.osf.config.ActiveEvent;
import com.alvitra.service.osf.config.ObjectPropertyValue;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.service.osf.config.ServiceConfigurationProperty;
import com.alvitra.service.osf.config.ServicePropertyType;
import com.alvitra.service.osf.eim.EventIdentityPlugin;
import com.alvitra.service.osf.evh.EventHandler;
import com.alvitra.service.osf.jdbc.JDBCFactory;
import com.alvitra.service.osf.transports.TransportFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;

public interface ServiceContext extends ServiceComponent, SLCallable, FabricComponent {

    /**
     * As an interface field it is implicitly public, static and final, so callers can refer to it
     * through the interface without an instance.
     */
    static final String CANCEL_NOTIFICATION = "Cancel";

    String getRuntimeContextName();

    MetricsFactory getMetricsFactory();

    StateAdvisoryFactory getAdvisoriesFactory();

    EventIdentityPlugin getIdentityPlugin();

    boolean existsEventHandler(String type);

    EventHandler getEventHandler(String type) throws ServiceConfigurationException;

    List<String> listEventHandlers();

    List<EventHandler> getEventHandlers();

    List<ActiveEvent> listActiveEvents();

    /**
     * Both consumer factories take the same parameter list and differ only in the consumer type
     * they return, EventConsumer or EventAsyncConsumer.
     */
    EventConsumer createEventConsumer(String consumer, FabricEventListener listener, String channelPattern,
        String criteria) throws FabricEventDispatcherException;

    EventAsyncConsumer createEventAsyncConsumer(String consumer, FabricEventListener listener, String channelPattern,
        String criteria) throws FabricEventDispatcherException;

    void dropConsumer(String consumer) throws FabricEventDispatcherException;

    void raiseAdvisory(AdvisoryEventDatagram event) throws FabricEventSourceException, FabricUnboundEventException,
        FabricEventException;

    void raiseEvent(ImmutableEventDatagram event, long expiry) throws FabricEventSourceException, FabricEventException;

    void raiseException(ExceptionEventDatagram event) throws FabricEventSourceException, FabricUnboundEventException,
        FabricEventException;

    void raiseAcknowledgement(AcknowledgementEvent event, long expiry) throws FabricEventSourceException,
        FabricUnboundEventException, FabricEventException;

    void acknowledgeEvent(EventDatagram req, boolean success, AcknowledgeAction actionToPerformOnFailure,
        String failureReason, long expiry) throws FabricEventSourceException, FabricUnboundEventException,
        FabricEventException;

    void acknowledgeException(ExceptionEventDatagram req, AcknowledgeAction actionToPerform, String ackReason,
        long expiry) throws FabricEventSourceException, FabricUnboundEventException, FabricEventException;

    /**
     * Unlike acknowledgeEvent, it declares only FabricEventSourceException, so callers are not
     * forced to handle the unbound or general event exceptions here.
     */
    void acknowledgeAndForward(EventDatagram req, boolean success, AcknowledgeAction actionToPerformOnFailure,
        String failureReason, long expiry) throws FabricEventSourceException;

    /**
     * The only raise method that returns a value, the AcknowledgementEvent for the request, chosen
     * by the given distribution and reply-match strategies.
     */
    AcknowledgementEvent raiseRequest(EventDatagram request, RequestDistributionStrategy strategy,
        ReplyMatchStrategy matchStrategy, long expiry) throws FabricEventSourceException, FabricUnboundEventException,
        FabricEventException;

    DataspaceAccessor createDataspaceAccessor(DataspaceType type, String name) throws FabricComponentAccessorException;

    /**
     * Same as the two-argument overload but with an extra leading key path; the service accessor
     * overloads below follow the same pattern.
     */
    DataspaceAccessor createDataspaceAccessor(String keyPath, DataspaceType type, String name)
        throws FabricComponentAccessorException;

    ServiceAccessor createServiceAccessor(String serviceName, String contextName) throws FabricComponentAccessorException;

    ServiceAccessor createServiceAccessor(String keyPath, String serviceName, String contextName)
        throws FabricComponentAccessorException;

    void setSuspectState(SuspectState.SuspectStateOriginator originator, String reason);

    /**
     * Takes only the originator, so clearing a suspect state needs no reason string, unlike
     * setting one.
     */
    void resetSuspectState(SuspectState.SuspectStateOriginator originator);

    // ===========================================================================

    boolean existsProperty(String name);

    /**
     * Typed lookups return boxed types (Boolean, Long, Double) rather than primitives, and each
     * declares ServiceConfigurationException.
     */
    String lookupStringProperty(String name) throws ServiceConfigurationException;

    String lookupEnumProperty(String name) throws ServiceConfigurationException;

    String lookupPasswordProperty(String name) throws ServiceConfigurationException;

    Boolean lookupBooleanProperty(String name) throws ServiceConfigurationException;

    Long lookupNumericProperty(String name) throws ServiceConfigurationException;

    Double lookupDecimalProperty(String name) throws ServiceConfigurationException;

    List<ServiceConfigurationProperty> lookupListProperty(String name) throws ServiceConfigurationException;

    Hashtable<String, ServiceConfigurationProperty> lookupTableProperty(String name) throws ServiceConfigurationException;

    ObjectPropertyValue lookupObjectProperty(String name) throws ServiceConfigurationException;

    JDBCFactory lookupJdbcFactoryProperty(String name) throws ServiceConfigurationException;

    TransportFactory lookupTransportFactoryProperty(String name) throws ServiceConfigurationException;

    ClientFactory lookupClientFactoryProperty(String name) throws ServiceConfigurationException;

    // ===========================================================================

    boolean existsAdvancedProperty(String name);

    /**
     * Advanced properties are a separate set with their own existence check and only text, numeric
     * and boolean lookups; AbstractDaemonService reads its max work time setting through the
     * configuration object instead.
     */
    String lookupAdvancedTextProperty(String name) throws ServiceConfigurationException;

    Long lookupAdvancedNumericProperty(String name) throws ServiceConfigurationException;

    Boolean lookupAdvancedBooleanProperty(String name) throws ServiceConfigurationException;

    // ===========================================================================

    Object lookupProperty(String name) throws ServiceConfigurationException;

    /**
     * Can be used to find which typed lookup fits a property when its type is not known in
     * advance.
     */
    ServicePropertyType getPropertyType(String name) throws ServiceConfigurationException;

    boolean hasEventProperty(String name) throws ServiceConfigurationException;

    String lookupEventProperty(String name) throws ServiceConfigurationException;

    /**
     * Unlike lookupEventProperty, these three current-event lookups declare no checked exception.
     */
    String lookupEventCorrelationId();

    String lookupEventKey();

    String lookupEventGroupId();

    ImmutableEventDatagram createResponseEvent(String result) throws ServiceConfigurationException;

    void cancel() throws ServiceContextException;

    /** @return true if this service context is container (owner) for a given service. */
    boolean isContainerFor(Service service);

    /**
     * AbstractService.init calls this right after looking up the context and keeps the result in
     * sco; the property assertions throw IllegalStateException while sco is still null.
     */
    ServiceConfigurationObject getServiceConfiguration();

    Moderator getModerator();

    /**
     * Fully qualified because java.lang is imported implicitly, so a bare SecurityManager would
     * name java.lang.SecurityManager.
     */
    com.alvitra.sef.security.SecurityManager getSecurityManager() throws SecurityManagerException;

    Connection getJDBCConnection(String connectorName) throws SQLException;

    MacroProcessor getMacroProcessor();

    void logDebug(String msg);

    /**
     * AbstractDaemonService.doInit reports the max iteration work time through this, in seconds.
     */
    void logInfo(String msg);

    /**
     * AbstractService calls this before throwing a configuration exception for a missing property,
     * and the daemon run loop calls it after an OutOfMemoryError.
     */
    void logError(String msg);

    /** Returns version of this service, e.g. 1.4.5.0 */
    String getVersion();

}
