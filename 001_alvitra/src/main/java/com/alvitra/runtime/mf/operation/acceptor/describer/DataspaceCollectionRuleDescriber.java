/*
 * Describes a collection rule by appending the collection name, operation, column assignments and
 * selector after the dataspace properties.
 */
package com.alvitra.runtime.mf.operation.acceptor.describer;

import com.alvitra.sef.network.http.server.apicustomizer.dataspace.DataspaceCollectionRule;

import java.util.List;
import java.util.stream.Collectors;

public class DataspaceCollectionRuleDescriber extends AbstractDataspaceRuleDescriber {

    private final DataspaceCollectionRule rule;

    public DataspaceCollectionRuleDescriber(DataspaceCollectionRule rule) {
        super(rule);
        this.rule = rule;
    }

    @Override
    public List<PropertyInfo> getRuleProperties() {
        List<PropertyInfo> properties = super.getRuleProperties();
        properties.add(new PropertyInfo("collectionName", "Collection Name", rule.getCollectionName()));
        properties.add(new PropertyInfo("operation", "Operation", rule.getOperation().toString()));
        // All columns collapse into one entry with one name=value pair per line. For example,
        // columns a=1 and b=2 give "a=1\nb=2", and no columns give an empty string.
        properties.add(new PropertyInfo("columns", "Columns",
                rule.getColumns().stream()
                        .map(c -> c.getName() + "=" + c.getValue())
                        .collect(Collectors.joining("\n"))));
        properties.add(new PropertyInfo("selector", "Selector", rule.getSelector()));
        return properties;
    }
}
