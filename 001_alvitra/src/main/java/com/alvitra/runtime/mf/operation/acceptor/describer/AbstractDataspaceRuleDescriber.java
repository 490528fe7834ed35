/*
 * Describes a dataspace rule. It takes the common rule properties from the parent and appends the
 * dataspace settings after them: name, row and rowset options, transfer buffer size and query
 * timeout. Subclasses for specific dataspace rules append their own entries to the same list.
 */
package com.alvitra.runtime.mf.operation.acceptor.describer;

import com.alvitra.sef.network.http.server.apicustomizer.dataspace.AbstractDataspaceRule;

import java.util.List;

public class AbstractDataspaceRuleDescriber extends AbstractRuleDescriber {
    /**
     * Holds the same object the parent holds, kept under its specific type so the dataspace
     * getters can be called without a cast.
     */
    private final AbstractDataspaceRule rule;

    public AbstractDataspaceRuleDescriber(AbstractDataspaceRule rule) {
        super(rule);
        this.rule = rule;
    }

    @Override
    public List<PropertyInfo> getRuleProperties() {
        List<PropertyInfo> properties = super.getRuleProperties();

        properties.add(new PropertyInfo("dataspaceName","Dataspace Name",rule.getDataspaceName()));
        properties.add(new PropertyInfo("norowset", "No Row Set", rule.getNorowset()));
        properties.add(new PropertyInfo("norows","No Rows",rule.getNorows()));
        properties.add(new PropertyInfo("transferBufferSize","Transfer Buffer Size",rule.getTransferBufferSize()));
        properties.add(new PropertyInfo("queryTimeout","Query Timeout",rule.getQueryTimeout()));

        return properties;
    }


}
