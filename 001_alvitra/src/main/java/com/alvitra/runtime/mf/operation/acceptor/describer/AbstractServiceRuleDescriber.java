/*
 * Describes a service rule. It lists the service-event properties, including any dynamic event
 * properties, then the service name and event handler, which always come last.
 */
package com.alvitra.runtime.mf.operation.acceptor.describer;

import com.alvitra.sef.network.http.server.apicustomizer.service.AbstractServiceRule;

import java.util.List;

public class AbstractServiceRuleDescriber extends AbstractServiceEventRuleDescriber {

    private final AbstractServiceRule rule;

    public AbstractServiceRuleDescriber(AbstractServiceRule rule) {
        super(rule);
        this.rule = rule;
    }

    @Override
    public List<PropertyInfo> getRuleProperties() {
        List<PropertyInfo> properties = super.getRuleProperties();
        properties.add(new PropertyInfo("serviceName", "Service Name", rule.getServiceName()));
        properties.add(new PropertyInfo("eventHandler", "Event Handler", rule.getEventHandler()));
        return properties;
    }
}
