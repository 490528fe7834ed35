/*
 * Builds the list of property entries common to every API customizer rule; each entry is a key, a
 * display label and a value. Each subclass calls super.getRuleProperties() first and appends to
 * the list it gets back, so entries appear ordered from the most general level to the most
 * specific. Numeric codes and the JSON-type flag are turned into text; for example, a return code
 * of 200 becomes "200" and the flag becomes "true" or "false".
 */
package com.alvitra.runtime.mf.operation.acceptor.describer;

import com.alvitra.sef.network.http.server.apicustomizer.AbstractRule;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractRuleDescriber implements RuleDescriber{
    private final AbstractRule rule;

    public AbstractRuleDescriber(AbstractRule rule) {
        this.rule = rule;
    }

    @Override
    public List<PropertyInfo> getRuleProperties()  {
        // A new list is made on every call, so subclass additions never leak between calls.
        List<PropertyInfo> properties = new ArrayList<>();
        properties.add(new PropertyInfo("externalURI", "External URI", rule.getExternalURI()));
        properties.add(new PropertyInfo("requestHintJSON", "Request Hint JSON", rule.getRequestHintJSON()));
        properties.add(new PropertyInfo("responseHintJSON", "Response Hint JSON", rule.getResponseHintJSON()));
        properties.add(new PropertyInfo("requestHintXML", "Request Hint XML", rule.getRequestHintXML()));
        properties.add(new PropertyInfo("responseHintXML", "Response Hint XML", rule.getResponseHintXML()));
        properties.add(new PropertyInfo("httpMethod", "HTTP Method", rule.getHttpMethod()));
        properties.add(new PropertyInfo("returnCode", "Return Code", Integer.toString(rule.getReturnCode())));
        properties.add(new PropertyInfo("errorCode", "Error Code", Integer.toString(rule.getErrorCode())));
        properties.add(new PropertyInfo("requestFormat", "Request Format", rule.getRequestFormat()));
        properties.add(new PropertyInfo("responseFormat", "Response Format", rule.getResponseFormat()));
        properties.add(new PropertyInfo("responseMimeType", "Response Mime Type", rule.getResponseMimeType()));
        properties.add(new PropertyInfo("suppressJSONType", "Suppress JSON Type", Boolean.toString(rule.isSuppressJSONType())));
        return properties;
    }
}
