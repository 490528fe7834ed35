/*
 * Prepares a service rule for request handling. It turns the service name and the optional event
 * handler into parameter macros, lists them with the inherited ones, validates the rule and
 * creates a ServiceRuleAccessor for each matched request. Validation requires exactly one of event
 * handler or eventId, and forbids the event-level properties when a handler is used. Generic rules
 * get source checks, while other rules need literal values and a dotted service name.
 */
package com.alvitra.sef.network.http.server.apicustomizer.service;

import com.alvitra.lib.utils.Pair;
import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerException;
import com.alvitra.sef.network.http.server.apicustomizer.AbstractRuleAccessor;
import com.alvitra.sef.network.http.server.apicustomizer.GenericRule;
import com.alvitra.sef.network.http.server.apicustomizer.ParameterMacros;
import com.alvitra.sef.network.http.server.apicustomizer.eventfabric.AbstractServiceEventRuleWrapper;

import java.util.List;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

public class ServiceRuleWrapper extends AbstractServiceEventRuleWrapper<AbstractServiceRule> {
    private ParameterMacros serviceNameMacros;
    private ParameterMacros eventHandlerMacros;

    public ServiceRuleWrapper(AbstractServiceRule rule) throws APICustomizerException {
        super(rule);

        // Fails fast on a missing or empty name, so serviceNameMacros is set after construction.
        // The event handler macro stays null when the rule has none.
        validateParameterNotNullNotEmpty(rule.getServiceName(), "serviceName");
        serviceNameMacros = createParameterMacrosIfNotNullNotEmpty(rule.getServiceName());
        eventHandlerMacros = createParameterMacrosIfNotNullNotEmpty(rule.getEventHandler());
    }

    public ParameterMacros getServiceNameMacros() {
        return serviceNameMacros;
    }

    public ParameterMacros getEventHandlerMacros() {
        return eventHandlerMacros;
    }

    @Override
    public List<Pair<String, ParameterMacros>> getMacroses() {
        List<Pair<String, ParameterMacros>> res = super.getMacroses();
        addIfNotNull(res, "serviceName", getServiceNameMacros());
        addIfNotNull(res, "eventHandler", getEventHandlerMacros());
        return res;
    }

    @Override
    public void validate() throws APICustomizerException {
        super.validate();

        validateParameterNotNullNotEmpty(getRule().getServiceName(), "serviceName");

        // Exactly one of the two must be present. With no handler and no eventId, the rule is
        // rejected here.
        if (eventHandlerMacros == null && getEventIdMacros() == null)
            throw new APICustomizerException("One of eventHandler or eventId should be set.");

        // With a handler, each event-level property below is rejected with a message saying it
        // needs eventId.
        if (eventHandlerMacros != null) {
            if (getEventIdMacros() != null)
                throw new APICustomizerException("Only one of eventHandler or eventId should be set.");

            if (getCorrelationIdMacros() != null)
                thorwPropertyCannotBeSpecifiedEventHandler("CorrlationId");

            if (getDurableMacros() != null)
                thorwPropertyCannotBeSpecifiedEventHandler("Durable");

            if (getEventGroupIdMacros() != null)
                thorwPropertyCannotBeSpecifiedEventHandler("EventGroupId");

            if (getEventKeyMacros() != null)
                thorwPropertyCannotBeSpecifiedEventHandler("EventKey");

            if (getEventPropertiesMacros() != null)
                thorwPropertyCannotBeSpecifiedEventHandler("Event properties");

            if (getReplyToMacros() != null)
                thorwPropertyCannotBeSpecifiedEventHandler("ReplyTo");
        }

        // Generic rules may take the service name and handler from the request. The flag marks
        // HTTP content, content bytes and URL query map sources for checkMacroNotSet.
        if (getRule() instanceof GenericRule) {
            if (serviceNameMacros != null) {
                final boolean canSetUri = serviceNameMacros.isHttpContent()
                        || serviceNameMacros.isHttpContentBytes()
                        || serviceNameMacros.isUrlQueryParameterMap();
                checkMacroNotSet("serviceName", serviceNameMacros,
                        canSetUri);
            }
            if (eventHandlerMacros != null) {
                final boolean canSetUri = eventHandlerMacros.isHttpContent()
                        || eventHandlerMacros.isHttpContentBytes()
                        || eventHandlerMacros.isUrlQueryParameterMap();
                checkMacroNotSet("eventHandler", eventHandlerMacros,
                        canSetUri);
            }
        } else {
            // Other rules need plain values for both. The service name must also contain a dot, so
            // orders is rejected while app.orders passes.
            checkIsValue("serviceName", serviceNameMacros);
            checkIsValue("eventHandler", eventHandlerMacros);
            if (getRule().getServiceName().indexOf('.') == -1)
                throw new APICustomizerException("Invalid serivce name specified '" + getRule().getServiceName() + "'.");

        }
    }

    @Override
    public AbstractRuleAccessor createAccessor(Matcher matcher, HttpServletRequest request) {
        return new ServiceRuleAccessor(this, matcher, request);
    }

    private void thorwPropertyCannotBeSpecifiedEventHandler(String propetyName) throws APICustomizerException {
        // Always throws. For example, passing ReplyTo produces the message "ReplyTo can be set
        // only with eventId."
        throw new APICustomizerException(propetyName + " can be set only with eventId.");
    }
}
