/*
 * Describes a rule with service and event settings. After the common rule properties it appends
 * fixed event entries, then one entry per event property, where the property's key serves as both
 * key and label. Subclasses append after that, so the dynamic event properties sit between these
 * fixed entries and any subclass entries.
 */
package com.alvitra.runtime.mf.operation.acceptor.describer;

import com.alvitra.sef.network.http.server.apicustomizer.eventfabric.AbstractServiceEventRule;

import java.util.List;

public abstract class AbstractServiceEventRuleDescriber extends AbstractRuleDescriber {
    private final AbstractServiceEventRule rule;

    public AbstractServiceEventRuleDescriber(AbstractServiceEventRule rule) {
        super(rule);
        this.rule = rule;
    }

    @Override
    public List<PropertyInfo> getRuleProperties() {
        List<PropertyInfo> properties = super.getRuleProperties();
        properties.add(new PropertyInfo("dataContentAs", "Data Content As", rule.getDataContentAs()));
        properties.add(new PropertyInfo("eventId", "Event Id", rule.getEventId()));
        properties.add(new PropertyInfo("replyTo", "Reply To", rule.getReplyTo()));
        properties.add(new PropertyInfo("correlationId", "Correlation Id", rule.getCorrelationId()));
        properties.add(new PropertyInfo("eventGroupId", "Event Group Id", rule.getEventGroupId()));
        properties.add(new PropertyInfo("eventKey", "Event Key", rule.getEventKey()));
        properties.add(new PropertyInfo("durable", "Durable", rule.getDurable()));
        properties.add(new PropertyInfo("loadBalance", "Load Balance", rule.getLoadBalance()));
        properties.add(new PropertyInfo("timeout", "Timeout", rule.getTimeout()));
        // Every key and value must be non-null, since toString is called on each. Entries come in
        // the map's own iteration order.
        rule.getEventProperties().entrySet().forEach(entry -> {
            String name = entry.getKey().toString();
            properties.add(new PropertyInfo(name, name, entry.getValue().toString()));
        });
        return properties;
    }
}
