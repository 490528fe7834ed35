/*
 * Prepares an EventFabricRule for request handling. It converts the operation, event content and
 * selector strings into parameter macros, reports them by name alongside the inherited ones,
 * checks that their combination suits the chosen operation, and creates an EventFabricRuleAccessor
 * for each matched request. The other two macros stay null when their strings are null or empty,
 * and validate reads null as not configured.
 */
package com.alvitra.sef.network.http.server.apicustomizer.eventfabric;

import com.alvitra.lib.utils.Pair;
import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerException;
import com.alvitra.sef.network.http.server.apicustomizer.AbstractRuleAccessor;
import com.alvitra.sef.network.http.server.apicustomizer.ParameterMacros;

import java.util.List;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

class EventFabricRuleWrapper extends AbstractServiceEventRuleWrapper<EventFabricRule>
{
    private ParameterMacros eventOpMacros;
    private ParameterMacros eventContentAsMacros;
    private ParameterMacros eventSelectorMacros;

    public EventFabricRuleWrapper(EventFabricRule rule) throws APICustomizerException
    {
        super(rule);

        // This check runs before toString on the next line, so a missing operation is reported by
        // name instead of failing with a NullPointerException.
        validateParameterNotNull(rule.getEventOp(), "eventOp");
        eventOpMacros = createParameterMacrosIfNotNullNotEmpty(rule.getEventOp().toString());
        eventContentAsMacros = createParameterMacrosIfNotNullNotEmpty(rule.getEventContentAs());
        eventSelectorMacros = createParameterMacrosIfNotNullNotEmpty(rule.getEventSelector());
    }

    public ParameterMacros getEventOpMacros()
    {
        return eventOpMacros;
    }

    public ParameterMacros getEventContentAsMacros()
    {
        return eventContentAsMacros;
    }

    public ParameterMacros getEventSelectorMacros()
    {
        return eventSelectorMacros;
    }

    @Override
    public List<Pair<String, ParameterMacros>> getMacroses()
    {
        List<Pair<String,ParameterMacros>> res = super.getMacroses();
        addIfNotNull(res, "eventOp", getEventOpMacros());
        addIfNotNull(res, "eventContentAS", getEventContentAsMacros());
        addIfNotNull(res, "eventSelector", getEventSelectorMacros());
        return res;
    }

    @Override
    public void validate() throws APICustomizerException 
    {
        super.validate();

        validateParameterNotNull(getRule().getEventOp(), "eventOp");
        // The operation decides the URI path, so it must be a plain value rather than something
        // drawn from the request.
        if (!eventOpMacros.isAsValue())
            throw new APICustomizerException("EventOp parameter should be set as value.");

        // Raise operations allow at most one content source, need an explicit eventId when
        // dataContentAs is used, and take no selector. For example, dataContentAs without eventId
        // is rejected, while eventContentAs alone passes.
        if (getRule().getEventOp() == EventFabricRule.EventOp.RAISE_EVENT_OP ||
            getRule().getEventOp() == EventFabricRule.EventOp.RAISE_REQUEST_OP)
        {
            if (eventContentAsMacros != null && getDataContentAsMacros() != null)
                throw new APICustomizerException("Only one of eventDataAs or dataContentAs should be set for raise operations.");

            if (getDataContentAsMacros() != null && getEventIdMacros() == null)
                throw new APICustomizerException("If dataContentAs is set the eventId should be set for raise operations.");

            if (eventSelectorMacros != null)
                throw new APICustomizerException("eventSelector cannot be set for raise operations.");
        }
        else
        {
            // This branch covers both receive operations, and each of them must name an eventId.
            if (getEventIdMacros() == null)
                throw new APICustomizerException("EventId parameter should be set for receive operations.");
        }

        if (eventContentAsMacros != null)
        {
            // The flag marks URI fragment and URL query map sources for checkMacroNotSet. The
            // selector check below also adds both HTTP content kinds.
            boolean canSetUri = eventContentAsMacros.isUriFragment()
                || eventContentAsMacros.isUrlQueryParameterMap();
            checkMacroNotSet("eventDataAsMacros", eventContentAsMacros, canSetUri);
        }

        if (eventSelectorMacros != null)
        {
            boolean canSetUri = eventSelectorMacros.isUriFragment()
                || eventSelectorMacros.isHttpContent()
                || eventSelectorMacros.isHttpContentBytes()
                || eventSelectorMacros.isUrlQueryParameterMap();

            checkMacroNotSet("eventSelectorMacros", eventSelectorMacros, canSetUri);
        }
    }

    @Override
    public AbstractRuleAccessor createAccessor(Matcher matcher, HttpServletRequest request)
    {
        return new EventFabricRuleAccessor(this, matcher, request);
    }
}
