/*
 * Describes an any rule. It appends the customized URI, the customized method and the redirect
 * flag, rendered "true" or "false", to the common properties, then adds cookies if there are any.
 */
package com.alvitra.runtime.mf.operation.acceptor.describer;

import com.alvitra.sef.network.http.server.apicustomizer.any.AnyRule;

import java.util.List;

public class AnyRuleDescriber extends AbstractRuleDescriber {
    private final AnyRule rule;

    public AnyRuleDescriber(AnyRule rule) {
        super(rule);
        this.rule = rule;
    }

    @Override
    public List<PropertyInfo> getRuleProperties() {
        List<PropertyInfo> properties = super.getRuleProperties();
        properties.add(new PropertyInfo("customizedUri", "Customized URI", rule.getCustomizedUri()));
        properties.add(new PropertyInfo("customizedMethod", "Customized Method", rule.getCustomizedMethod()));
        properties.add(new PropertyInfo("redirect", "Redirect", String.valueOf(rule.isRedirect())));
        // A null or empty cookie map adds nothing. Otherwise a cookies header entry with an empty
        // value comes first, then one entry per cookie keyed cookies.<name> and labelled with the
        // bare name. For example, a cookie sid=abc gives key cookies.sid, label sid and value abc.
        if (rule.getCookies() != null && rule.getCookies().size() > 0) {
            properties.add(new PropertyInfo("cookies", "Cookies", ""));
            rule.getCookies().entrySet().forEach(entry -> {
                String name = entry.getKey().toString();
                properties.add(new PropertyInfo("cookies." + name, name, entry.getValue().toString()));
            });
        }
        return properties;
    }
}
