/*
 * Describes a dataspace statement rule by appending its DSQL query text as the last entry after
 * the dataspace properties.
 */
package com.alvitra.runtime.mf.operation.acceptor.describer;

import com.alvitra.sef.network.http.server.apicustomizer.dataspace.DataspaceAnyStatementRule;

import java.util.List;

public class DataspaceAnyStatementRuleDescriber extends AbstractDataspaceRuleDescriber {

    /**
     * Holds the parent's rule under its specific type so getDsqlQuery can be called without a
     * cast.
     */
    private final DataspaceAnyStatementRule rule;

    public DataspaceAnyStatementRuleDescriber(DataspaceAnyStatementRule rule) {
        super(rule);
        this.rule = rule;
    }

    @Override
    public List<PropertyInfo> getRuleProperties() {
        List<PropertyInfo> properties = super.getRuleProperties();
        properties.add(new PropertyInfo("dsqlQuery", "DSQL Query", rule.getDsqlQuery()));
        return properties;
    }
}
