/*
 * Resolves a service rule's macros for one matched request and builds the /service/invoke call.
 * onCustomizeQuery adds the inherited parameters, then the service name, then either the event
 * handler or the eventId, then data content. When data comes from URL query parameters,
 * parseDataFromUrlContent finds the request event id, either from the rule or from the named
 * handler in the running service's configuration. It then renders the parameters as a JSON object
 * wrapped in the payload class's simple name.
 */
package com.alvitra.sef.network.http.server.apicustomizer.service;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.PayloadEvent;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sef.FabricComponent;
import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerException;
import com.alvitra.sef.network.http.server.apicustomizer.eventfabric.AbstractServiceEventRuleAccessor;
import com.alvitra.sef.service.ServiceContext;
import com.alvitra.service.osf.evh.EventHandler;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

public class ServiceRuleAccessor
        extends AbstractServiceEventRuleAccessor<ServiceRuleWrapper> {
    /**
     * Matches a JSON number, true, false, null, or a complete quoted string with valid escapes.
     * Values that match in full are written unquoted, so 42 becomes a number and abc becomes a
     * quoted string.
     */
    private static final Pattern JSON_SCALAR = Pattern.compile(
            "-?(?:0|[1-9]\\d*)(?:\\.\\d+)?(?:[eE][+-]?\\d+)?"
            + "|true|false|null"
            + "|\"(?:[^\"\\\\\\x00-\\x1F]|\\\\(?:[\"\\\\/bfnrt]|u[0-9a-fA-F]{4}))*\"");

    public ServiceRuleAccessor(ServiceRuleWrapper serviceRuleWrapper, Matcher matcher, HttpServletRequest request) {
        super(serviceRuleWrapper, matcher, request);
    }

    public String getServiceName() throws APICustomizerException {
        return parameterMacrosAccessor.getParameterValue(
                ruleWrapper.getServiceNameMacros(), false);
    }

    public String getEventHandler() throws APICustomizerException {
        return parameterMacrosAccessor.getParameterValue(
                ruleWrapper.getEventHandlerMacros(), true);
    }

    @Override
    protected String parseDataFromUrlContent(String data) throws APICustomizerException {
        String eventId = getEventId();
        // With no explicit eventId, the handler's request event id is used. The service is looked
        // up by its fully qualified name and must be a ServiceContext that has a configuration.
        if (eventId == null || eventId.length() == 0) {
            String serviceName = getServiceName();
            FabricComponent component = RuntimeContext.getInstance().lookupComponentByFQName(serviceName);
            if (!(component instanceof ServiceContext))
                throw new APICustomizerException("Service '" + serviceName + "' is unavailable or does not exist.");

            ServiceConfigurationObject sco = ((ServiceContext) component).getServiceConfiguration();
            if (sco == null)
                throw new APICustomizerException("Failed to get service sco for service '" + serviceName + "'.");

            String eventHandlerName = getEventHandler();
            EventHandler eventHandler = null;
            // The first handler whose name equals the resolved name is chosen, and no match ends
            // in an exception.
            for (EventHandler evhl : sco.getEventHandlers()) {
                if (evhl.getHandlerName().equals(eventHandlerName)) {
                    eventHandler = evhl;
                    break;
                }
            }
            if (eventHandler == null)
                throw new APICustomizerException("Failed to get service handler '" + eventHandlerName + "' for service '" + serviceName + "'.");
            eventId = eventHandler.getRequestEventId();
        }

        try {
            ImmutableEventDatagram event = EventDatagramFactory.getInstance().createEvent(eventId);
            // Only payload events have a class to name the JSON root. This Exception is caught
            // below and rewrapped like every other failure.
            if (!(event instanceof PayloadEvent))
                throw new Exception("URL context parameters type supported for payload events only.");

            Class<?> payloadClass = ((PayloadEvent) event).getPayloadClass();
            String payloadClassName = payloadClass.getSimpleName();

            StringBuilder res = new StringBuilder();
            // Traced example: payload class Order with parameters id=7 and note=x gives
            // {"Order":{"id":7,"note":"x"}}, with entries in the map's iteration order.
            res.append("{\"").append(payloadClassName).append("\":{");

            for (Object item : request.getParameterMap().entrySet()) {
                Map.Entry<String, String[]> e = (Map.Entry<String, String[]>) item;
                // Only the first value of a repeated parameter is used, so a=1&a=2 yields 1.
                String value = e.getValue()[0];
                res.append("\"").append(escapeJson(e.getKey())).append("\":");
                if (value != null && JSON_SCALAR.matcher(value).matches())
                    res.append(value);
                else
                    res.append("\"").append(escapeJson(value == null ? "" : value)).append("\"");
                res.append(",");
            }
            // Removes the comma after the last entry. With no parameters the result is the root
            // with an empty object, such as {"Order":{}}.
            if (request.getParameterMap().entrySet().size() > 0)
                res.setLength(res.length() - 1);
            res.append("}}");
            // Records json as the request format for the text returned below.
            setApiCustomizerRequestFormat(request, "json");

            return res.toString();
        } catch (Exception ex) {
            // Every failure in this block, including the payload-type check, surfaces as an
            // APICustomizerException that keeps only the original message.
            throw new APICustomizerException("Failed to parse data from url query: " + ex.getMessage());
        }
    }

    @Override
    protected void onCustomizeQuery(StringBuilder queryBuilder) throws APICustomizerException {
        super.onCustomizeQuery(queryBuilder);
        appendIfNotNullNotEmpty(queryBuilder, "service", getServiceName());
        String eventHandler = getEventHandler();
        String eventId = getEventId();
        // An event handler takes precedence over an eventId. If neither resolves to a non-empty
        // string, the call fails before data is added.
        if (eventHandler != null && eventHandler.length() > 0)
            appendIfNotNullNotEmpty(queryBuilder, "eventHandler", eventHandler);
        else if (eventId != null && eventId.length() > 0)
            appendIfNotNullNotEmpty(queryBuilder, "eventId", eventId);
        else
            throw new APICustomizerException("One of eventHandler or eventId parameters should be set.");
        appendIfNotNullNotEmpty(queryBuilder, "data", getDataContent());
    }

    @Override
    public String customizeUri() throws APICustomizerException {
        return "/service/invoke";
    }

    private static String escapeJson(String text) {
        // Quotes and backslashes get a preceding backslash. Characters below 0x20 become a
        // four-digit hex unicode escape, so a tab turns into backslash u0009. All other characters
        // pass through unchanged.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' || c == '\\')
                sb.append('\\').append(c);
            else if (c < 0x20)
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.toString();
    }
}
