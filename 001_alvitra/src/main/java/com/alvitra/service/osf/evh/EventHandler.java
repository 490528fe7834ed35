package com.alvitra.service.osf.evh;

import com.alvitra.lib.utils.StringUtils;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sef.dispatcher.AbstractEventHandler;
import com.alvitra.service.osf.ErrorMessages;
import com.alvitra.service.osf.config.AbstractServiceConfigurationObject;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.service.osf.enums.InvokeMode;

/**
 * Binds a service method to at most one request event and one response event. An empty event id
 * means "not bound"; to rebind, call unbind first.
 */
public class EventHandler extends AbstractEventHandler {

    private String methodName = "";
    private String handlerName = "";
    /**
     * isRequestBound treats empty or null as unbound, so only a non-empty id blocks a new bind.
     */
    private String requestEventId = "";     // Special value which indicates that there is no event
    private String requestSemanticType = "Null";
    private String requestSelector = null;
    private String requestSDRPath = null;
    private String responseEventId = "";    // Special value which indicates that there is no event
    private String responseSemanticType = "Void";
    private InvokeMode invokeMode = InvokeMode.ASYNC;
    private long timeout = 0;
    /**
     * Transient, so a deserialized handler has no sco until setServiceConfigurationObject is
     * called. Binding a response before then fails with NullPointerException.
     */
    private transient AbstractServiceConfigurationObject sco = null;

    private static final String NULL_TYPE = "Null";
    private static final String VOID_TYPE = "Void";

    /**
     * Default constructor. Do not use for anything except creating an empty handler object!
     */
    public EventHandler() {

    }

    /**
     * Constructor which should be used by client code.
     *
     * @param sco The service configuration object.
     * @param methodName The name of the handled method.
     * @param handlerName The name of the handler.
     */
    public EventHandler(AbstractServiceConfigurationObject sco, String methodName, String
            handlerName) {
        setMethodName(methodName);
        setHandlerName(handlerName);
        this.sco = sco;
    }

    public long getTimeout() {
        return this.timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public InvokeMode getInvokeMode() {
        return invokeMode;
    }

    public void setInvokeMode(InvokeMode invokeMode) {
        this.invokeMode = invokeMode;
    }

    public String getMethodName() {
        return this.methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getHandlerName() {
        return this.handlerName;
    }

    public void setHandlerName(String handlerName) {
        this.handlerName = handlerName;
    }

    public String getRequestEventId() {
        return this.requestEventId;
    }

    /**
     * Returns the request selector.
     *
     * @return String
     */
    public String getRequestSelector() {
        return requestSelector;
    }

    public void setRequestSelector(String requestSelector) {
        this.requestSelector = requestSelector;
    }

    /**
     * Returns the SDR path used to query the request event.
     *
     * @return String
     */
    public String getRequestSDRPath() {
        return requestSDRPath;
    }

    public void setRequestSDRPath(String requestSDRPath) {
        this.requestSDRPath = requestSDRPath;
    }

    public String getRequestObjectClass() {
        // Throws if the semantic type has no class. After unbindRequest the type is null and
        // resolution depends on the cache.
        String objectClass = RuntimeContext.getInstance().getSemanticTypeCache()
                .resolveSemanticType(requestSemanticType);
        if (objectClass == null) {
            throw new RuntimeException("Unable to resolve class name for '" +
                    requestSemanticType + "' semantic type.");
        }
        return objectClass;
    }

    public String getRequestSemanticType() {
        return this.requestSemanticType;
    }

    public boolean isRequestBound() {
        return this.requestEventId != null && requestEventId.length() > 0;
    }

    public String getResponseEventId() {
        return this.responseEventId;
    }

    public String getResponseObjectClass() {
        String objectClass = RuntimeContext.getInstance().getSemanticTypeCache()
                .resolveSemanticType(responseSemanticType);
        if (objectClass == null) {
            throw new RuntimeException("Unable to resolve class name for '" +
                    responseSemanticType + "' semantic type.");
        }
        return objectClass;
    }

    public String getResponseSemanticType() {
        return this.responseSemanticType;
    }

    public boolean isResponseBound() {
        return this.responseEventId != null && responseEventId.length() > 0;
    }

    /**
     * Use when the id and semantic type are already known (frequent case). Populates the fields
     * directly.
     *
     * @param eventId
     * @param type
     * @throws EventHandlerException
     */
    public void bindRequestObject(String eventId, SemanticType type) throws
                  EventHandlerException {
        if (eventId == null) {
            throw new EventHandlerException(ErrorMessages.format("Null Parameter Exception: Null event id specified."));
        }
        if (type == null) {
            throw new EventHandlerException(ErrorMessages.format("Null Parameter Exception: Null semantic type specified."));
        }
        if (!StringUtils.validateEventId(eventId)) {
            throw new EventHandlerException(ErrorMessages.format("Event id [%1$s] is invalid.", eventId));
        }
        if (!type.isValid()) {
            throw new EventHandlerException(ErrorMessages.format("Semantic Integrity Exception: " +
                    "Semantic Type '%1$s' is invalid and may not be used.", type.getTypeName()));
        }

        // The bound-state check comes after argument validation, so a bad argument is reported
        // even when a request is already bound.
        assertStateRequest();
        this.requestEventId = eventId;
        this.requestSemanticType = type.getTypeName();
    }

    public void bindRequestObject(String eventId, String type) throws EventHandlerException {
        if (eventId == null) {
            throw new EventHandlerException(ErrorMessages.format("Null Parameter Exception: Null event id specified."));
        }
        if (type == null) {
            throw new EventHandlerException(ErrorMessages.format("Null Parameter Exception: Null semantic type specified."));
        }
        if (!StringUtils.validateEventId(eventId)) {
            throw new EventHandlerException(ErrorMessages.format("Event id [%1$s] is invalid.", eventId));
        }

        assertStateRequest();
        this.requestEventId = eventId;
        // The string type is stored without a validity check, unlike the SemanticType overload.
        this.requestSemanticType = type;
    }

    /**
     * Binds a request event without a specified type; the semantic type is set to Void.
     *
     * @param eventId
     * @throws EventHandlerException
     */
    public void bindVoidRequestObject(String eventId) throws EventHandlerException {
        if (eventId == null) {
            throw new EventHandlerException(ErrorMessages.format("Null Parameter Exception: Null event id specified."));
        }
        if (!StringUtils.validateEventId(eventId)) {
            throw new EventHandlerException(ErrorMessages.format("Event id [%1$s] is invalid.", eventId));
        }

        assertStateRequest();
        this.requestEventId = eventId;
        this.requestSemanticType = "Void";
    }

    /**
     * Simply takes the event id and type from the event.
     *
     * @param event
     */
    public void bindRequestEvent(ImmutableEventDatagram event) throws EventHandlerException {
        if (event == null) {
            throw new EventHandlerException(ErrorMessages.format("Null Parameter Exception: Null event datagram specified."));
        }

        assertStateRequest();
        this.requestEventId = event.getEventId();
        // Takes the type from the datagram class, not from an argument.
        this.requestSemanticType = RuntimeContext.getInstance().getSemanticTypeCache()
                .resolveSemanticClass(event.getClass());
    }

    public void unbindRequest() {
        this.requestEventId = "";
        // The type becomes null, not the "Null" default, so getRequestObjectClass after an unbind
        // resolves null.
        this.requestSemanticType = null;
    }

    /**
     * Use when the id and semantic type are already known (frequent case). Populates the fields
     * directly.
     *
     * @param eventId
     * @param type
     * @throws EventHandlerException
     * @throws ServiceConfigurationException
     */
    public void bindResponseObject(String eventId, SemanticType type) throws
                  EventHandlerException, ServiceConfigurationException {
        if (eventId == null) {
            throw new EventHandlerException(ErrorMessages.format("Null Parameter Exception: Null event id specified."));
        }
        if (type == null) {
            throw new EventHandlerException(ErrorMessages.format("Null Parameter Exception: Null semantic type specified."));
        }
        if (!StringUtils.validateEventId(eventId)) {
            throw new EventHandlerException(ErrorMessages.format("Event id [%1$s] is invalid.", eventId));
        }
        if (!type.isValid()) {
            throw new EventHandlerException(ErrorMessages.format("Semantic Integrity Exception: " +
                    "Semantic Type '%1$s' is invalid and may not be used.", type.getTypeName()));
        }

        assertStateResponse();
        this.responseEventId = eventId;
        this.responseSemanticType = type.getTypeName();

        // Mark the response event as actionable if not yet done.
        if (!this.sco.existsActionableEvent(this.responseEventId)) {
            this.sco.addActionableEvent(this.responseEventId);
        }
    }

    public void bindResponseObject(String eventId, String type) throws EventHandlerException,
                                          ServiceConfigurationException {
        if (eventId == null) {
            throw new EventHandlerException(ErrorMessages.format("Null Parameter Exception: Null event id specified."));
        }
        if (type == null) {
            throw new EventHandlerException(ErrorMessages.format("Null Parameter Exception: Null semantic type specified."));
        }
        if (!StringUtils.validateEventId(eventId)) {
            throw new EventHandlerException(ErrorMessages.format("Event id [%1$s] is invalid.", eventId));
        }

        assertStateResponse();
        this.responseEventId = eventId;
        this.responseSemanticType = type;

        // Mark the response event as actionable if not yet done.
        if (!this.sco.existsActionableEvent(this.responseEventId)) {
            this.sco.addActionableEvent(this.responseEventId);
        }
    }

    /**
     * Simply takes the event id and type from the event.
     *
     * @param datagram
     * @throws EventHandlerException
     */
    public void bindResponseEvent(ImmutableEventDatagram datagram) throws EventHandlerException {
        if (datagram == null) {
            throw new EventHandlerException(ErrorMessages.format("Null Parameter Exception: Null event datagram specified."));
        }
        // Unlike the other response binds, this does not mark the event as actionable in sco.
        assertStateResponse();
        this.responseEventId = datagram.getEventId();
        this.responseSemanticType = RuntimeContext.getInstance().getSemanticTypeCache()
                .resolveSemanticClass(datagram.getClass());
    }

    /**
     * Binds a response event without a specified type; the semantic type is set to Void.
     *
     * @param eventId
     * @throws EventHandlerException
     * @throws ServiceConfigurationException
     */
    public void bindVoidResponseObject(String eventId) throws EventHandlerException,
                               ServiceConfigurationException {
        // No null or validity check here, and no actionable marking. A null id leaves the response
        // unbound.
        assertStateResponse();
        this.responseEventId = eventId;
        this.responseSemanticType = "Void";
    }

    public void unbindResponse() throws ServiceConfigurationException {
        this.responseEventId = "";
        // The type becomes null rather than the "Void" default. The sco actionable entry added by
        // a bind is not removed.
        this.responseSemanticType = null;
    }

    public void setServiceConfigurationObject(AbstractServiceConfigurationObject sco) {
        // Only the first sco is kept; later calls are ignored, so a handler cannot be moved to
        // another configuration.
        if (this.sco == null) {
            this.sco = sco;
        }
    }

    /**
     * Deters client code from binding if one already bound. A null value is OK.
     *
     * @throws IllegalHandlerStateException
     */
    protected void assertStateRequest() throws IllegalHandlerStateException {
        // Only fails if a non-empty request id is present; a null or empty id counts as unbound.
        if (isRequestBound()) {
            throw new IllegalHandlerStateException("Request Object already bound. Unbind first.", false);
        }
    }

    /**
     * Deters client code from binding if one already bound. A null value is OK.
     *
     * @throws IllegalHandlerStateException
     */
    protected void assertStateResponse() throws IllegalHandlerStateException {
        if (isResponseBound()) {
            throw new IllegalHandlerStateException("Response Object already bound. Unbind first.", false);
        }
    }

    /**
     * Simply a visual convenience.
     *
     * @return EventHandler
     * @see java.lang.Object#clone()
     */
    @Override
    public EventHandler clone() {
        return (EventHandler) super.clone();
    }

    @Override
    public String toString() {
        return handlerName + "(methodName=" + this.methodName +
                ", requestEventId=" + this.requestEventId +
                ", responseEventId=" + this.responseEventId + ")";
    }

    public boolean isValid() {
        return isValid;
    }

    /**
     * Marks the handler as valid after deserialization.
     *
     * @return this handler
     */
    private Object readResolve() {
        // Deserialization bypasses constructors, so validity is restored here.
        this.isValid = true;
        return this;
    }

}
