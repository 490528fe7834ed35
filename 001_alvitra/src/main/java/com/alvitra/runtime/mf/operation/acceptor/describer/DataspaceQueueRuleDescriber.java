/*
 * Describes a queue rule by appending the queue name, operation, object and selector after the
 * dataspace properties, in that order. The operation is rendered with toString.
 */
package com.alvitra.runtime.mf.operation.acceptor.describer;

import com.alvitra.sef.network.http.server.apicustomizer.dataspace.DataspaceQueueRule;

import java.util.List;

public class DataspaceQueueRuleDescriber extends AbstractDataspaceRuleDescriber {

    /**
     * Holds the parent's rule under its specific type so the queue getters need no cast.
     */
    private final DataspaceQueueRule rule;

    public DataspaceQueueRuleDescriber(DataspaceQueueRule rule) {
        super(rule);
        this.rule = rule;
    }

    @Override
    public List<PropertyInfo> getRuleProperties() {
        List<PropertyInfo> properties = super.getRuleProperties();
        properties.add(new PropertyInfo("queueName", "Queue Name", rule.getQueueName()));
        properties.add(new PropertyInfo("operation", "Operation", rule.getOperation().toString()));
        properties.add(new PropertyInfo("object", "Object", rule.getObject()));
        properties.add(new PropertyInfo("selector", "Selector", rule.getSelector()));

        return properties;
    }
}
