/*
 * Resolves a service event rule's macros against one HTTP request and turns them into the query
 * hints and data the event call uses. Each getter resolves its macro from the shared wrapper
 * through parameterMacrosAccessor. onCustomizeQuery gathers those values into the hint string in a
 * fixed order. getDataContent chooses how to post-process the payload from the macro's source
 * kind, and subclasses supply parseDataFromUrlContent for payloads taken from the whole
 * query-parameter map.
 */
package com.alvitra.sef.network.http.server.apicustomizer.eventfabric;

import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerException;
import com.alvitra.sef.network.http.server.apicustomizer.AbstractRuleAccessor;
import com.alvitra.sef.network.http.server.apicustomizer.ParameterMacros;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

public abstract class AbstractServiceEventRuleAccessor<T extends AbstractServiceEventRuleWrapper<?>> extends AbstractRuleAccessor<T> {

	public AbstractServiceEventRuleAccessor(T abstractRuleWrapper, Matcher matcher, HttpServletRequest request) {
		super(abstractRuleWrapper, matcher, request);	
	}
	
	@Override
	public String customizeMethod() {
		return "GET";
	}
	
	public String getEventId() throws APICustomizerException {
		return parameterMacrosAccessor.getParameterValue(ruleWrapper.getEventIdMacros(), true);
	}
	
	public String getReplyTo() throws APICustomizerException {
		return parameterMacrosAccessor.getParameterValue(ruleWrapper.getReplyToMacros(), true);
	}

	public String getCorrelationId() throws APICustomizerException {
		return parameterMacrosAccessor.getParameterValue(ruleWrapper.getCorrelationIdMacros(), true);
	}

	public String getEventGroupId() throws APICustomizerException {
		return parameterMacrosAccessor.getParameterValue(ruleWrapper.getEventGroupIdMacros(), true);
	}


	public String getEventKey() throws APICustomizerException {
		return parameterMacrosAccessor.getParameterValue(ruleWrapper.getEventKeyMacros(), true);
	}

	public String getDurable() throws APICustomizerException {
		return parameterMacrosAccessor.getParameterValue(ruleWrapper.getDurableMacros(), true);
	}
	
	public String getLoadBalance() throws APICustomizerException {
		return parameterMacrosAccessor.getParameterValue(ruleWrapper.getLoadBalanceMacros(), true);
	}

	public String getTimeout() throws APICustomizerException {
		return parameterMacrosAccessor.getParameterValue(ruleWrapper.getTimeoutMacros(), true);
	}

	/**
	 * Returns null when the rule has no event properties; otherwise resolves each one and drops
	 * those that come back null, so the result can be an empty map.
	 */
	public Map<String,String> getEventProperties() throws APICustomizerException {
		if (ruleWrapper.getEventPropertiesMacros() == null || ruleWrapper.getEventPropertiesMacros().size() == 0) {
			return null;
		}
		
		Map<String,String> result = new HashMap<String, String>();
		for (Map.Entry<String, ParameterMacros> entry : ruleWrapper.getEventPropertiesMacros().entrySet()) {
			String value = parameterMacrosAccessor.getParameterValue(entry.getValue(), true);
			if (value != null) {
				result.put(entry.getKey(), value);
			}
		}
		
		return result;
	}
	
	/**
	 * An absent data macro yields an empty string rather than null.
	 */
	public String getDataContent() throws APICustomizerException {
		if (ruleWrapper.getDataContentAsMacros() == null) {
			return "";
		}
		
		// Resolved with false as the second argument, unlike every other getter here, which passes
		// true.
		String data = parameterMacrosAccessor.getParameterValue(ruleWrapper.getDataContentAsMacros(), false);
		
		// Query parameter, HTTP content, header and literal values go through splitDataAndHints; a
		// value from the whole query-parameter map goes to the subclass parser; a value from any
		// other source is returned as resolved.
		if (ruleWrapper.getDataContentAsMacros().isUrlQueryParameter() || 
			ruleWrapper.getDataContentAsMacros().isHttpContent() ||
			ruleWrapper.getDataContentAsMacros().isHttpHeader() ||
			ruleWrapper.getDataContentAsMacros().isAsValue()) {
			data = splitDataAndHints(data);
		} else if (ruleWrapper.getDataContentAsMacros().isUrlQueryParameterMap()) {
			data = parseDataFromUrlContent(data);
		}
		
		return data;
	
	}
	
	protected abstract String parseDataFromUrlContent(String content) throws APICustomizerException;
	
	@Override
	protected void onCustomizeQuery(StringBuilder queryHint) throws APICustomizerException {
		
		// Hints are appended in this order, each only when non-null and non-empty, with the event
		// properties last.
		appendIfNotNullNotEmpty(queryHint, "replyTo", getReplyTo());
		appendIfNotNullNotEmpty(queryHint, "correlationId", getCorrelationId());
		appendIfNotNullNotEmpty(queryHint, "eventGroupId", getEventGroupId());
		appendIfNotNullNotEmpty(queryHint, "eventKey", getEventKey());
		appendIfNotNullNotEmpty(queryHint, "durable", getDurable());
		appendIfNotNullNotEmpty(queryHint, "loadBalance", getLoadBalance());
		appendIfNotNullNotEmpty(queryHint, "timeout", getTimeout());
		appendEventProperties(queryHint, getEventProperties());
	}

	private void appendEventProperties(StringBuilder request, Map<String, String> eventProperties) {
		if (eventProperties == null || eventProperties.size() == 0) {
			return;
		}
		// With properties a=1 and b=2 this writes "&eventProperties=a=1;b=2" once the trailing ';'
		// is trimmed; each key and value passes through HTTPUtils.encodeString, and the pair order
		// follows the map's iteration.
		request.append("&").append("eventProperties").append("=");
		
		for (Map.Entry<String, String> property : eventProperties.entrySet()) {
			request.append(HTTPUtils.encodeString(property.getKey())).append("=").append(HTTPUtils.encodeString(property.getValue())).append(";");
		}
		// The map is non-empty here, so the loop has written at least one ';' for this step to
		// remove.
		request.setLength(request.length() - 1);
		
	}
	
	
}
