/*
 * Turns a service event rule's raw strings into parameter macros once, at construction, and keeps
 * them in fields. The accessor and the parameters resolver read these fields for each request.
 * getMacroses lists the macros under their external names after the base class's entries. validate
 * checks which request sources each macro may draw on, depending on whether the rule is a
 * GenericRule.
 */
package com.alvitra.sef.network.http.server.apicustomizer.eventfabric;

import com.alvitra.lib.utils.Pair;
import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerException;
import com.alvitra.sef.network.http.server.apicustomizer.AbstractRuleWrapper;
import com.alvitra.sef.network.http.server.apicustomizer.GenericRule;
import com.alvitra.sef.network.http.server.apicustomizer.ParameterMacros;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractServiceEventRuleWrapper<T extends AbstractServiceEventRule> extends AbstractRuleWrapper<T> {
	/**
	 * Each single-valued macro field may be null when the rule leaves that setting out; validate
	 * and getMacroses null-check them, while the accessor passes them to getParameterValue as they
	 * are.
	 */
	private ParameterMacros dataContentAsMacros;
	private ParameterMacros eventIdMacros;
	private ParameterMacros replyToMacros;
	private ParameterMacros correlationIdMacros;
	private ParameterMacros eventGroupIdMacros;
	private ParameterMacros eventKeyMacros;
	private ParameterMacros loadBalanceMacros;
	private ParameterMacros timeoutMacros;
	private ParameterMacros durableMacros;

	/**
	 * Null, not an empty map, when the rule has no event properties at all.
	 */
	private Map<String, ParameterMacros> eventPropertiesMacros;

	/**
	 * Every macro is built here from the rule's current values, so the rule must be fully
	 * configured before it is wrapped; later changes to its strings are not reflected in these
	 * fields.
	 */
	public AbstractServiceEventRuleWrapper(T serviceEventRule) throws APICustomizerException {
		super(serviceEventRule);
		eventIdMacros = createParameterMacrosIfNotNullNotEmpty(serviceEventRule.getEventId());
		replyToMacros = createParameterMacrosIfNotNullNotEmpty(serviceEventRule.getReplyTo());
		dataContentAsMacros = createParameterMacrosIfNotNullNotEmpty(serviceEventRule.getDataContentAs());
		correlationIdMacros = createParameterMacrosIfNotNullNotEmpty(serviceEventRule.getCorrelationId());
		eventGroupIdMacros = createParameterMacrosIfNotNullNotEmpty(serviceEventRule.getEventGroupId());
		eventKeyMacros = createParameterMacrosIfNotNullNotEmpty(serviceEventRule.getEventKey());
		durableMacros = createParameterMacrosIfNotNullNotEmpty(serviceEventRule.getDurable());
		loadBalanceMacros = createParameterMacrosIfNotNullNotEmpty(serviceEventRule.getLoadBalance());
		timeoutMacros = createParameterMacrosIfNotNullNotEmpty(serviceEventRule.getTimeout());
		
		// A null or empty Properties leaves eventPropertiesMacros null; keys and values are cast
		// to String, so a Properties holding non-String objects throws ClassCastException here.
		if (serviceEventRule.getEventProperties() != null && serviceEventRule.getEventProperties().size() > 0) {
			eventPropertiesMacros = new HashMap<String, ParameterMacros>();
			for (Map.Entry<Object, Object> entry : serviceEventRule.getEventProperties().entrySet()) {
				eventPropertiesMacros.put((String) entry.getKey(), 
						createParameterMacrosIfNotNull((String) entry.getValue()));
			}
		}
	}
	
	public ParameterMacros getEventIdMacros() {
		return eventIdMacros;
	}

	public ParameterMacros getReplyToMacros() {
		return replyToMacros;
	}

	public ParameterMacros getDataContentAsMacros() {
		return dataContentAsMacros;
	}

	public ParameterMacros getCorrelationIdMacros() {
		return correlationIdMacros;
	}
	
	public ParameterMacros getEventGroupIdMacros() {
		return eventGroupIdMacros;
	}

	public ParameterMacros getEventKeyMacros() {
		return eventKeyMacros;
	}
	
	public ParameterMacros getDurableMacros() {
		return durableMacros;
	}
	
	public Map<String, ParameterMacros> getEventPropertiesMacros() {
		return eventPropertiesMacros;
	}
	
	public ParameterMacros getLoadBalanceMacros() {
		return loadBalanceMacros;
	}
	
	public ParameterMacros getTimeoutMacros() {
		return timeoutMacros;
	}
	
	@Override
	public List<Pair<String, ParameterMacros>> getMacroses() {
		// Entries are appended after the base list in this order; the data content is listed as
		// "data", and each event property under its bare key without any prefix.
		List<Pair<String, ParameterMacros>> result = super.getMacroses();
		addIfNotNull(result, "correlationId", getCorrelationIdMacros());
		addIfNotNull(result, "data", getDataContentAsMacros());
		addIfNotNull(result, "durable", getDurableMacros());
		addIfNotNull(result, "eventGroupId", getEventGroupIdMacros());
		addIfNotNull(result, "eventId", getEventIdMacros());
		addIfNotNull(result, "eventKey", getEventKeyMacros());
		addIfNotNull(result, "loadBalance", getLoadBalanceMacros());
		addIfNotNull(result, "timeout", getTimeoutMacros());
		if (getEventPropertiesMacros() != null) {
			for (Map.Entry<String, ParameterMacros> entry : getEventPropertiesMacros().entrySet()) {
				addIfNotNull(result, entry.getKey(), entry.getValue());
			}
		}
		return result;
	}
	
	@Override
	public void validate() throws APICustomizerException {
		// The base checks run first; for every rule type, the data content may not come from the
		// URI fragment.
		super.validate();
		
		if (dataContentAsMacros != null) {
			checkMacroNotSet("dataContentAs", dataContentAsMacros, dataContentAsMacros.isUriFragment());
		}
		
		// GenericRule fields may not draw on the HTTP content, its bytes or the whole
		// query-parameter map, while event property entries are only kept from the query-parameter
		// map.
		if (getRule() instanceof GenericRule) {
			if (eventIdMacros != null) {
				checkMacroNotSet("eventId", eventIdMacros, 
						eventIdMacros.isHttpContent() ||
						eventIdMacros.isHttpContentBytes() ||
						eventIdMacros.isUrlQueryParameterMap());
			}
			
			if (replyToMacros != null) {
				checkMacroNotSet("replyTo", replyToMacros, 
						replyToMacros.isHttpContent() ||
						replyToMacros.isHttpContentBytes() ||
						replyToMacros.isUrlQueryParameterMap());
			}
			
			if (correlationIdMacros != null) {
				checkMacroNotSet("correlationId", correlationIdMacros, 
						correlationIdMacros.isHttpContent() ||
						correlationIdMacros.isHttpContentBytes() ||
						correlationIdMacros.isUrlQueryParameterMap());
			}
			
			if (eventGroupIdMacros != null) {
				checkMacroNotSet("eventGroupId", eventGroupIdMacros, 
						eventGroupIdMacros.isHttpContent() ||
						eventGroupIdMacros.isHttpContentBytes() ||
						eventGroupIdMacros.isUrlQueryParameterMap());
			}
			
			if (eventKeyMacros != null) {
				checkMacroNotSet("eventKey", eventKeyMacros, 
						eventKeyMacros.isHttpContent() ||
						eventKeyMacros.isHttpContentBytes() ||
						eventKeyMacros.isUrlQueryParameterMap());
			}
			
			if (durableMacros != null) {
				checkMacroNotSet("durable", durableMacros, 
						durableMacros.isHttpContent() ||
						durableMacros.isHttpContentBytes() ||
						durableMacros.isUrlQueryParameterMap());
			}
			
			if (loadBalanceMacros != null) {
				checkMacroNotSet("loadBalance", loadBalanceMacros, 
						loadBalanceMacros.isHttpContent() ||
						loadBalanceMacros.isHttpContentBytes() ||
						loadBalanceMacros.isUrlQueryParameterMap());
			}
			
			if (timeoutMacros != null) {
				checkMacroNotSet("timeout", timeoutMacros, 
						timeoutMacros.isHttpContent() ||
						timeoutMacros.isHttpContentBytes() ||
						timeoutMacros.isUrlQueryParameterMap());
			}
			
			if (eventPropertiesMacros != null) {
				for (Map.Entry<String, ParameterMacros> entry : eventPropertiesMacros.entrySet()) {
					// Each entry is named "eventProperties." plus its key, so a property called
					// priority is checked as "eventProperties.priority".
					checkMacroNotSet("eventProperties." + entry.getKey(), entry.getValue(), entry.getValue().isUrlQueryParameterMap());
				}
			}
		} else {
			// Other rule types run checkIsValue on the event id, correlation id, group id, key and
			// load balance, and on each event property.
			checkIsValue("eventId", eventIdMacros);
			checkIsValue("correlationId", correlationIdMacros);
			checkIsValue("eventGroupId", eventGroupIdMacros);
			checkIsValue("eventKey", eventKeyMacros);
			checkIsValue("loadBalance", loadBalanceMacros);
			if (eventPropertiesMacros != null) {
				for (Map.Entry<String, ParameterMacros> entry : eventPropertiesMacros.entrySet()) {
					checkIsValue("eventProperties." + entry.getKey(), entry.getValue());
				}
			}
		}
	}
	
}
