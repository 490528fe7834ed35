/*
 * Wraps a dataspace queue rule so that its queue name, object and selector strings become
 * parameter macros. The wrapper can list those macros, check them against the queue operation, and
 * turn itself into a per-request accessor. The constructor checks the required fields and builds
 * the macros once. getMacroses and validate then read those shared fields, and createAccessor
 * hands this wrapper to a new DataspaceQueueRuleAccessor for each matched request.
 */
package com.alvitra.sef.network.http.server.apicustomizer.dataspace;

import com.alvitra.lib.utils.Pair;
import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerException;
import com.alvitra.sef.network.http.server.apicustomizer.AbstractRuleAccessor;
import com.alvitra.sef.network.http.server.apicustomizer.GenericRule;
import com.alvitra.sef.network.http.server.apicustomizer.ParameterMacros;

import java.util.List;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

public class DataspaceQueueRuleWrapper  extends AbstractDataspaceRuleWrapper<DataspaceQueueRule> {
	/**
	 * Built from the rule's queue name, which the constructor requires to be non-empty before any
	 * macro is created.
	 */
	private ParameterMacros queueNameMacros;
	/**
	 * May be null when the rule has no object; validate requires it for PUT and forbids it for
	 * READ and TAKE.
	 */
	private ParameterMacros objectMacros;
	private ParameterMacros selectorMacros;
	
	/**
	 * Required fields are checked before any macro is built, so a rule without a queue name or
	 * operation fails here with APICustomizerException.
	 */
	public DataspaceQueueRuleWrapper(DataspaceQueueRule dataspaceRule) throws APICustomizerException {
		super(dataspaceRule);
		validateParameterNotNullNotEmpty(dataspaceRule.getQueueName(), "queueName");
		validateParameterNotNull(dataspaceRule.getOperation(), "operation");

		queueNameMacros = createParameterMacrosIfNotNullNotEmpty(dataspaceRule.getQueueName());
		objectMacros = createParameterMacrosIfNotNullNotEmpty(dataspaceRule.getObject());
		selectorMacros = createParameterMacrosIfNotNullNotEmpty(dataspaceRule.getSelector());	
	}
	
	public ParameterMacros getQueueNameMacros() {
		return queueNameMacros;
	}

	public ParameterMacros getObjectMacros() {
		return objectMacros;
	}

	public ParameterMacros getSelectorMacros() {
		return selectorMacros;
	}
	
	@Override
	public List<Pair<String, ParameterMacros>> getMacroses() {
		// The fields are exposed under request-facing names, object as "data" and selector as
		// "where", appended after the base class's entries.
		List<Pair<String, ParameterMacros>> result = super.getMacroses();
		addIfNotNull(result, "queueName", getQueueNameMacros());
		addIfNotNull(result, "data", getObjectMacros());
		addIfNotNull(result, "where", getSelectorMacros());
		
		return result;
	}
	
	@Override
	public void validate() throws APICustomizerException {
		super.validate();
		// Checked again because validate reads the rule afresh; the operation check must run
		// before the switch below, which would throw NullPointerException on a null enum.
		validateParameterNotNullNotEmpty(getRule().getQueueName(), "queueName");
		validateParameterNotNull(getRule().getOperation(), "operaiton");
		
		// Additional verifications
		switch (getRule().getOperation()) {
		case PUT:
			if (selectorMacros != null) {
				throw new APICustomizerException("Invalid 'selector' parameter value. Parameter 'selector' is not allowed for PUT into queue operation.");
			}
			if (objectMacros == null) {
				throw new APICustomizerException("Invalid 'object' parameter value. Parameter 'object' should be set for PUT into queue operation.");
			}					
			break;
		case READ:
		case TAKE:
			if (objectMacros != null) {
				throw new APICustomizerException("Invalid 'object' parameter value. Parameter 'object' is not allowed for READ/TAKE from queue operations.");
			}
			break;
		default:
			throw new APICustomizerException("Unsupported operation " + getRule().getOperation().toString());
		}
		
		// For a GenericRule, the queue name and selector may not come from the HTTP content, its
		// bytes or the whole query-parameter map, and the object may not come from the URI
		// fragment; other rule types go through checkIsValue for all three.
		if (getRule() instanceof GenericRule) {
			if (queueNameMacros != null) {
				checkMacroNotSet("queueName", queueNameMacros, 
						queueNameMacros.isHttpContent() ||
						queueNameMacros.isHttpContentBytes() ||
						queueNameMacros.isUrlQueryParameterMap());
			}
			
			if (selectorMacros != null) {
				checkMacroNotSet("selector", selectorMacros,
						selectorMacros.isHttpContent() ||
						selectorMacros.isHttpContentBytes() ||
						selectorMacros.isUrlQueryParameterMap());
			}
			
			if (objectMacros != null) {
				checkMacroNotSet("object", objectMacros, objectMacros.isUriFragment());
			}
		} else {
			checkIsValue("queueName", queueNameMacros);
			checkIsValue("selector", selectorMacros);
			checkIsValue("object", objectMacros);
		}
	}

	@Override
	public AbstractRuleAccessor createAccessor(Matcher matcher, HttpServletRequest request) {
		// A fresh accessor is built per request, sharing this wrapper's macros and the request's
		// regex match.
		return new DataspaceQueueRuleAccessor(this, matcher, request);
	}

}
