/*
 * Resolves an event-fabric rule's macros against one matched request and turns them into the query
 * and path of the exchange call. onCustomizeQuery first adds the parent's parameters, then either
 * event content or data content, then eventId and eventSelector. customizeUri places the resolved
 * operation under /exchange/.
 */
package com.alvitra.sef.network.http.server.apicustomizer.eventfabric;

import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerException;

import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

public class EventFabricRuleAccessor extends AbstractServiceEventRuleAccessor<EventFabricRuleWrapper>
{
    public EventFabricRuleAccessor(EventFabricRuleWrapper eventFabricRuleWrapper,
                                   Matcher matcher,
                                   HttpServletRequest request)
    {
        super(eventFabricRuleWrapper, matcher, request);
    }

    public String getEventOp() throws APICustomizerException
    {
        return parameterMacrosAccessor.getParameterValue(ruleWrapper.getEventOpMacros(), false);
    }

    public String getEventContent() throws APICustomizerException
    {
        // Event content is optional. With no macro there is nothing to resolve, and null tells
        // onCustomizeQuery to use data content instead.
        if (ruleWrapper.getEventContentAsMacros() == null)
            return null;

        String res = parameterMacrosAccessor.getParameterValue(ruleWrapper.getEventContentAsMacros(), false);
        return splitDataAndHints(res);
    }

    public String getEventSelector() throws APICustomizerException
    {
        return parameterMacrosAccessor.getParameterValue(ruleWrapper.getEventSelectorMacros(), false);
    }

    @Override
    protected String parseDataFromUrlContent(String data) throws APICustomizerException
    {
        // Throws for every input, so event data is never built from a URL parameter map for this
        // rule type.
        throw new APICustomizerException("Event data cannot be set as url-parameters map for event fabric calls.");
    }

    @Override
    protected void onCustomizeQuery(StringBuilder queryBuilder) throws APICustomizerException
    {
        super.onCustomizeQuery(queryBuilder);
        String eventContent = getEventContent();
        // An empty resolved event content counts as absent, so the query carries either event or
        // data but never both.
        if (eventContent != null && eventContent.length() > 0)
            appendIfNotNullNotEmpty(queryBuilder, "event", eventContent);
        else
            appendIfNotNullNotEmpty(queryBuilder, "data", getDataContent());
        appendIfNotNullNotEmpty(queryBuilder, "eventId", getEventId());
        appendIfNotNullNotEmpty(queryBuilder, "eventSelector", getEventSelector());
    }

    @Override
    public String customizeUri() throws APICustomizerException {
        // For example, the raiseEvent operation gives the path /exchange/raiseEvent.
        return "/exchange/" + getEventOp();
    }
}
