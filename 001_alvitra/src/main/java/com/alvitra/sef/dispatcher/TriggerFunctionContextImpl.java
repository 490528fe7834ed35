/*
 * Carries the runtime state for trigger functions, on top of the parser context it extends. That
 * state is the owning component, the actionable and source events, the system variable values, an
 * execution window and a lazily created SL session. Functions raise events through the component's
 * dispatcher, picked by scope and event class, and acknowledgements come from the fabric context's
 * event datagram factory. Dataspace, service and SL session access is created through the
 * component's accessors pool when there is one, otherwise through the runtime context's system
 * connection. setComponent must be called before raiseEvent can succeed.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.cli.service.ServiceAccessor;
import com.alvitra.cli.tlp.FabricConnectionException;
import com.alvitra.omf.mapper.mf.ConverterPluginManager;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.AdvisoryEventDatagram;
import com.alvitra.sdo.EventDatagram;
import com.alvitra.sdo.ExceptionEventDatagram;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.event.AcknowledgementEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.dataspace.DataspaceComponent;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.evtrigger.EventTriggerDefinition;
import com.alvitra.sef.evtrigger.function.TriggerFunctionContext;
import com.alvitra.sef.evtrigger.function.TriggerFunctionException;
import com.alvitra.sef.evtrigger.function.TriggerFunctionParserContextImpl;
import com.alvitra.sef.evtrigger.function.types.Type;
import com.alvitra.sef.evtrigger.function.types.TypeConversionException;
import com.alvitra.sef.evtrigger.function.types.TypeFactory;
import com.alvitra.sef.mf.admin.FabricContext;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.slex.slang.SLSession;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Implementation of trigger function context.
 * </p>
 */
public class TriggerFunctionContextImpl extends TriggerFunctionParserContextImpl implements TriggerFunctionContext {
    /**
     * System variable values.
     */
    private Map<String, Object> systemVariableValues;

    /**
     * Reference to event trigger definition.
     */
    private EventTriggerDefinition eventTriggerDefinition;

    /**
     * Incoming event.
     */
    private ImmutableEventDatagram incomingEvent;

    /**
     * Source event.
     */
    private ImmutableEventDatagram sourceEvent;

    /**
     * Component.
     */
    private AbstractFabricComponent component;

    /**
     * SL session.
     */
    private SLSession slSession;

    /**
     * Execution window.
     */
    private long executionWindowMs;

    /**
     * Provider of dataspace accessors.
     */
    private DataspaceAccessorProvider dataspaceAccessorProvider;

    /**
     * <p>
     * Creates TriggerFunctionContextImpl.
     * </p>
     * @param context fabric context
     */
    public TriggerFunctionContextImpl(FabricContext context) {
        super(context);
        // Starts empty. Values appear only through setSystemVariableValue, setActionableEvent and
        // setSourceEvent.
        systemVariableValues = new HashMap<String, Object>();
    }

    public void setComponent(FabricComponent component) throws Exception {
        // Only AbstractFabricComponent is accepted, because raiseEvent and accessor creation use
        // its dispatcher and accessors pool. On rejection, the previously set component is kept.
        if (component instanceof AbstractFabricComponent) {
            this.component = (AbstractFabricComponent) component;
        } else {
            throw new Exception("Component should be instance of AbstractFabricComponent.");
        }
    }

    @Override
    public FabricComponent getComponent() {
        return component;
    }

    @Override
    public void raiseEvent(ImmutableEventDatagram event, EventScope eventScope) throws Exception {
        if (component == null) {
            throw new Exception("Failed to raise event, component not set.");
        }
        // LOCAL scope sends any event class to raiseActionableEvent, skipping the class checks
        // below.
        if (eventScope == EventScope.LOCAL) {
            component.dispatcher.raiseActionableEvent(event, 0L);
        } else if (event instanceof AcknowledgementEvent) {
            component.dispatcher.raiseAcknowledgement((AcknowledgementEvent) event, eventScope, 0L);
            Trace.logDebug(this, "Acknowledgement [" + event.getEventId() + "] raised.");
        } else if (event instanceof EventDatagram) {
            component.dispatcher.raiseEvent(event, eventScope, 0L);
            Trace.logDebug(this, "Event [" + event.getEventId() + "] raised.");
        } else if (event instanceof ExceptionEventDatagram) {
            component.dispatcher.raiseException((ExceptionEventDatagram) event, eventScope);
            Trace.logDebug(this, "Exception [" + event.getEventId() + "] raised.");
        } else if (event instanceof AdvisoryEventDatagram) {
            component.dispatcher.raiseSystemAdvisory((AdvisoryEventDatagram) event, eventScope);
            Trace.logDebug(this, "Advisory [" + event.getEventId() + "] raised.");
        } else {
            // An unsupported event class is only logged; the caller gets no exception.
            Trace.logError(this, "Raising is impossible: Unsupported event type.");
        }
    }

    @Override
    public void raiseEvent(ImmutableEventDatagram event) throws Exception {
        // Events raised without a scope use INHERITED.
        raiseEvent(event, EventScope.INHERITED);
    }

    @Override
    public Object getSystemVariableValue(String name) {
        // Returns null for a name that was never set. existsSystemVariableValue tells that apart
        // from a stored null.
        return systemVariableValues.get(name);
    }

    @Override
    public boolean existsSystemVariableValue(String name) {
        return systemVariableValues.containsKey(name);
    }

    public void setSystemVariableValue(String name, Object value) throws TriggerFunctionException {
        // The variable's type must already be declared on the parser context, or the value is
        // refused.
        if (!super.existsSystemVariableType(name)) {
            throw new TriggerFunctionException("System variable '" + name + "' type not defined.");
        }

        final Type<?> variableType = super.getSystemVariableType(name);
        final Type<?> valueType = TypeFactory.resolveObjectType(value, this);
        try {
            // A mismatch shows up as a TypeConversionException from canConvert. It is wrapped
            // together with both type names.
            variableType.canConvert(valueType);
        } catch (TypeConversionException exception) {
            throw new TriggerFunctionException(
                  "System variable '" + name + "' types mismatch, should be '" + variableType 
                  + "', but passed '" + valueType + "'.", exception);
        }
        // The value is stored only after the type check has passed.
        systemVariableValues.put(name, value);
    }

    public void setEventTriggerDefinition(EventTriggerDefinition eventTriggerDefinition) {
        this.eventTriggerDefinition = eventTriggerDefinition;
    }

    @Override
    public EventTriggerDefinition getEventTriggerDefinition() {
        return eventTriggerDefinition;
    }

    public void setActionableEvent(ImmutableEventDatagram actionableEvent) throws TriggerFunctionException {
        // The field is assigned before the check, so if the type check fails, getActionableEvent
        // still returns the new event while the system variable keeps its old value.
        incomingEvent = actionableEvent;
        setSystemVariableValue(actionableEventAlias, actionableEvent);
    }

    @Override
    public ImmutableEventDatagram getActionableEvent() {
        return incomingEvent;
    }

    public void setSourceEvent(ImmutableEventDatagram sourceEvent) {
        this.sourceEvent = sourceEvent;
        // The source event is stored without a type check, and only under the alias when the
        // parser context defines one.
        if (sourceEventAlias != null) {
            systemVariableValues.put(sourceEventAlias, sourceEvent);
        }
    }

    public ImmutableEventDatagram getSourceEvent() {
        return sourceEvent;
    }

    @Override
    public AcknowledgementEvent createAcknowledgement(ImmutableEventDatagram event, boolean withSourceData)
          throws Exception {
        if (event instanceof EventDatagram) {
            // Only EventDatagram acknowledgements honour withSourceData. The
            // ExceptionEventDatagram path ignores it, and every other class is refused.
            return fabricContext.getEventDatagramFactory().createAcknowledgement((EventDatagram) event, withSourceData);
        } else if (event instanceof ExceptionEventDatagram) {
            return fabricContext.getEventDatagramFactory().createAcknowledgement((ExceptionEventDatagram) event);
        } else {
            throw new Exception("Failed to create ack event for event [" + event.getClass().getSimpleName()
                  + "], EventDatagram and ExceptionEventDatagram are allowed only.");
        }
    }

    @Override
    public AcknowledgementEvent createAcknowledgement(String eventId) throws Exception {
        return fabricContext.getEventDatagramFactory().createAcknowledgement(eventId);
    }

    @Override
    public ConverterPluginManager getConverterPluginManager() {
        // Outside a RuntimeContext, no converter plugin manager is available and null is returned.
        if (fabricContext instanceof RuntimeContext) {
            return ((RuntimeContext) fabricContext).getConverterPluginManager();
        }
        return null;
    }

    @Override
    public EventDatagramFactory getEventDatagramFactory() {
        // Returns the inherited eventDatagramFactory field, whereas createAcknowledgement asks
        // fabricContext for its factory.
        return eventDatagramFactory;
    }

    @Override
    public DataspaceAccessor createDataspaceAccessor(String componentName) throws Exception {
        // An installed provider takes precedence, and componentName is then ignored.
        if (dataspaceAccessorProvider != null) {
            return dataspaceAccessorProvider.getDataspaceAccessor();
        }

        if (fabricContext instanceof RuntimeContext) {
            // The component name is split into node, type and name parts by ModeratorUtils.
            final String nodeName = ModeratorUtils.extractNodeName(componentName);
            DataspaceType dataspaceType = getDataspaceType(componentName);
            final String dataspaceName = ModeratorUtils.extractComponentNameName(componentName);

            // A name that includes a node must also carry a type. Without a node, the type is
            // found by looking the name up in the local dataspace manager.
            if (dataspaceType == null && nodeName != null) {
                throw new Exception("Invalid component name specified.");
            }

            if (dataspaceType == null) {
                DataspaceComponent dataspaceComponent = ((RuntimeContext) fabricContext).getDataspaceManager()
                      .lookup(dataspaceName);
                if (dataspaceComponent == null) {
                    throw new Exception("Dataspace with name '" + dataspaceName + "' not found.");
                }
                dataspaceType = dataspaceComponent.getDataspaceType();
            }

            if (component != null && component.getAccessorsPool() != null) {
                // The pool path passes the SL session's user name when a session exists. The
                // system-connection path passes no user.
                return component.getAccessorsPool().createDataspaceAccessor(nodeName, dataspaceType, dataspaceName, 
                        slSession != null ? slSession.getUserName() : null);
            } else {
                return ((AbstractRuntimeContext) fabricContext).getSystemConnection()
                      .createDataspaceAccessor(nodeName, dataspaceType, dataspaceName);
            }
        } else {
            throw new Exception("FabricContext is not RuntimeContext.");
        }
    }

    @Override
    public ServiceAccessor createServiceAccessor(String componentName) throws Exception {
        if (fabricContext instanceof RuntimeContext) {
            final String nodeName = ModeratorUtils.extractNodeName(componentName);
            final String serviceType = ModeratorUtils.extractComponentNameType(componentName);
            final String serviceName = ModeratorUtils.extractComponentNameName(componentName);
            // A service name without a type is rejected. Unlike dataspaces, no lookup is done to
            // infer the type.
            if (serviceType == null && serviceName != null) {
                throw new Exception("Invalid component name specified.");
            }
            if (component != null && component.getAccessorsPool() != null) {
                return component.getAccessorsPool().createServiceAccessor(nodeName, serviceType, serviceName);
            } else {
                return ((AbstractRuntimeContext) fabricContext).getSystemConnection()
                      .createServiceAccessor(nodeName, serviceType, serviceName);
            }
        } else {
            throw new Exception("FabricContext is not RuntimeContext.");
        }
    }

    @Override
    public SLSession createSLSession(String nodeName) throws Exception {
        if (component != null && component.getAccessorsPool() != null) {
            // The pool builds the session on top of the system connection, passing the node name.
            return component.getAccessorsPool().createSLSession(
                  ((AbstractRuntimeContext) fabricContext).getSystemConnection(), nodeName);
        } else if (fabricContext instanceof RuntimeContext) {
            return ((AbstractRuntimeContext) fabricContext).getSystemConnection().createSLSession(nodeName);
        } else {
            throw new Exception("FabricContext is not RuntimeContext.");
        }
    }

    private DataspaceType getDataspaceType(String componentName) throws Exception {
        // The type part of the component name is converted with DataspaceType.valueOf. When there
        // is no type part, null is returned so the caller can look the type up by name.
        final String dataspaceType = ModeratorUtils.extractComponentNameType(componentName);

        if (dataspaceType != null) {
            return DataspaceType.valueOf(dataspaceType);
        } else {
            return null;
        }
    }

    @Override
    public SLSession getSLSession() throws Exception {
        // Double-checked creation: the first call builds the session under the lock, and later
        // calls return the same instance.
        if (slSession == null) {
            synchronized (this) {
                if (slSession == null) {
                    if (fabricContext instanceof RuntimeContext) {
                        slSession = ((AbstractRuntimeContext) fabricContext).getSystemConnection().createSLSession();
                    } else {
                        throw new Exception("FabricContext is not RuntimeContext.");
                    }
                }
            }
        }
        return slSession;
    }

    public synchronized void closeSLSession() {
        // Does nothing if no session was ever created.
        if (slSession != null) {
            slSession.close();
        }
    }

    public void setExecutionWindowMs(long executionWindowMs) {
        // Stored as given and only read back through getExecutionWindowMs.
        this.executionWindowMs = executionWindowMs;
    }

    @Override
    public long getExecutionWindowMs() {
        return executionWindowMs;
    }

    /**
     * <p>
     * Sets dataspace accessor provider.
     * </p>
     * @param provider {@link DataspaceAccessorProvider}
     * @return TriggerFunctionContextImpl
     */
    public TriggerFunctionContextImpl setDataspaceAccessorProvider(DataspaceAccessorProvider provider) {
        this.dataspaceAccessorProvider = provider;
        // Returns this so that calls can be chained after construction.
        return this;
    }

    /**
     * <p>
     * DataspaceAccessorProvider.
     * </p>
     */
    public interface DataspaceAccessorProvider {
        /**
         * <p>
         * Returns dataspace accessor.
         * </p>
         * @return DataspaceAccessor
         * @throws FabricComponentAccessorException
         * @throws FabricConnectionException
         */
        DataspaceAccessor getDataspaceAccessor() throws FabricComponentAccessorException, FabricConnectionException;
    }
}
