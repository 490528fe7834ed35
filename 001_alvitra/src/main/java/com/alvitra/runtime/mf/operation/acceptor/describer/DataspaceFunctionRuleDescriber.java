/*
 * Describes a function rule by appending the function name, then its parameters, after the
 * dataspace properties.
 */
package com.alvitra.runtime.mf.operation.acceptor.describer;

import com.alvitra.sef.network.http.server.apicustomizer.dataspace.DataspaceFunctionRule;

import java.util.List;

public class DataspaceFunctionRuleDescriber extends AbstractDataspaceRuleDescriber {

    private final DataspaceFunctionRule rule;

    public DataspaceFunctionRuleDescriber(DataspaceFunctionRule rule) {
        super(rule);
        this.rule = rule;
    }

    @Override
    public List<PropertyInfo> getRuleProperties() {
        List<PropertyInfo> properties = super.getRuleProperties();
        properties.add(new PropertyInfo("functionName", "Function Name", rule.getFunctionName()));
        // The Parameters header entry, with an empty value, appears only when parameters exist.
        // Each parameter then follows with its bare key as both key and label, unprefixed, unlike
        // the cookies.<name> keys in the any-rule description.
        if (rule.getParameters().size() > 0) {
            properties.add(new PropertyInfo("Parameters", "Function Parameters", ""));
        }
        rule.getParameters().entrySet().forEach(entry -> {
            String name = entry.getKey().toString();
            properties.add(new PropertyInfo(name, name, entry.getValue().toString()));
        });

        return properties;
    }
}
