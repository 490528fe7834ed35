/*
 * Describes an event fabric rule. It lists the service-event properties, then the event operation,
 * event content form and event selector, so these three always follow any dynamic event properties
 * added by the parent.
 */
package com.alvitra.runtime.mf.operation.acceptor.describer;

import com.alvitra.sef.network.http.server.apicustomizer.eventfabric.EventFabricRule;

import java.util.List;

public class EventFabricRuleDescriber extends AbstractServiceEventRuleDescriber {

    private final EventFabricRule rule;

    public EventFabricRuleDescriber(EventFabricRule rule) {
        super(rule);
        this.rule = rule;
    }

    @Override
    public List<PropertyInfo> getRuleProperties() {
        List<PropertyInfo> properties = super.getRuleProperties();
        properties.add(new PropertyInfo("eventOp", "Event Operation", rule.getEventOp().toString()));
        properties.add(new PropertyInfo("eventContentAs", "Event Content As", rule.getEventContentAs()));
        properties.add(new PropertyInfo("eventSelector", "Event Selector", rule.getEventSelector()));
        return properties;
    }
}
