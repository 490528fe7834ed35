/*
 * Maps a queue rule's operation onto an outgoing call. PUT becomes POST and sends the object as
 * the "data" query parameter. TAKE becomes DELETE and READ becomes GET, and both send an optional
 * "where" selector. The URI is the base URI plus "/" and the resolved queue name.
 */
package com.alvitra.sef.network.http.server.apicustomizer.dataspace;

import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerException;
import com.alvitra.sef.network.http.server.apicustomizer.ParameterMacrosProcessor;

import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

/**
 * Accessor class for {@link com.alvitra.sef.network.http.server.apicustomizer.dataspace.DataspaceQueueRuleWrapper} rule.
 */
class DataspaceQueueRuleAccessor extends AbstractDataspaceRuleAccessor<DataspaceQueueRuleWrapper>
{
	public DataspaceQueueRuleAccessor(DataspaceQueueRuleWrapper dataspaceRuleWrapper, Matcher urlMatcher, HttpServletRequest request)
	{
		super(dataspaceRuleWrapper, urlMatcher, request);
	}

	public String getQueueName() throws APICustomizerException
	{
		return parameterMacrosAccessor.getParameterValue(ruleWrapper.getQueueNameMacros(), false);
	}

	public String getSelector() throws APICustomizerException
	{
		return parameterMacrosAccessor.getParameterValue(ruleWrapper.getSelectorMacros(), true);
	}

	public String getObject() throws APICustomizerException
	{
		// With no object macros the result is an empty string, which onCustomizeQuery then passes
		// through shouldSkip.
		if (ruleWrapper.getObjectMacros() == null)
			return "";

		// The object is resolved under the name "data", and the resolved text is run through
		// splitDataAndHints before it is returned.
		String object = parameterMacrosAccessor.getParameterValue(ruleWrapper.getObjectMacros(), "data", false, false);
		return splitDataAndHints(object);
	}

	@Override
	public String customizeMethod() throws APICustomizerException
	{
		switch (ruleWrapper.getRule().getOperation())
		{
		case PUT:
			return "POST";
		case TAKE:
			return "DELETE";
		case READ:
			return "GET";
		default:
			throw new APICustomizerException("Unknown operation " + ruleWrapper.getRule().getOperation());
		}
	}

	@Override
	public String customizeUri() throws APICustomizerException
	{
		return super.customizeUri() + "/" + getQueueName();
	}

	@Override
	protected void onCustomizeQuery(StringBuilder queryBuilder) throws APICustomizerException
	{
		// Here the base class's query comes first, before the operation-specific parameter.
		super.onCustomizeQuery(queryBuilder);
		switch (ruleWrapper.getRule().getOperation())
		{
		case PUT:
			String object = getObject();
			// A skip marker from ParameterMacrosProcessor suppresses the "data" parameter
			// entirely.
			if (!ParameterMacrosProcessor.shouldSkip(object))
				append(queryBuilder, "data", object);
			break;
		case TAKE:
		case READ:
			// TAKE and READ differ only in HTTP method; both add the selector as "where" when it
			// resolves to a non-empty value.
			appendIfNotNullNotEmpty(queryBuilder, "where", getSelector());
			break;
		default:
			throw new APICustomizerException("Unknown operation " + ruleWrapper.getRule().getOperation());
		}
	}
}
