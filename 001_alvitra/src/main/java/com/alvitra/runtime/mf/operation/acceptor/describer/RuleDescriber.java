/*
 * Maps a request-customization rule to a describer that lists the rule's properties as name, alias
 * and value triples. Callers get a describer from the static factory, which dispatches on the
 * rule's exact runtime class, and then call getRuleProperties on it. Several rule classes share
 * one describer. A rule whose class matches none of the checks yields null instead of a describer.
 */
package com.alvitra.runtime.mf.operation.acceptor.describer;

import com.alvitra.sef.network.http.server.apicustomizer.AbstractRule;
import com.alvitra.sef.network.http.server.apicustomizer.any.AnyRule;
import com.alvitra.sef.network.http.server.apicustomizer.dataspace.AbstractDataspaceRule;
import com.alvitra.sef.network.http.server.apicustomizer.dataspace.DataspaceAnyStatementRule;
import com.alvitra.sef.network.http.server.apicustomizer.dataspace.DataspaceCollectionRule;
import com.alvitra.sef.network.http.server.apicustomizer.dataspace.DataspaceFunctionRule;
import com.alvitra.sef.network.http.server.apicustomizer.dataspace.DataspaceODataRule;
import com.alvitra.sef.network.http.server.apicustomizer.dataspace.DataspaceQueueRule;
import com.alvitra.sef.network.http.server.apicustomizer.eventfabric.EventFabricRule;
import com.alvitra.sef.network.http.server.apicustomizer.service.AbstractServiceRule;
import com.alvitra.sef.network.http.server.apicustomizer.service.ServiceGenericRule;
import com.alvitra.sef.network.http.server.apicustomizer.service.ServiceRule;

import java.util.List;

public interface RuleDescriber {

    /**
     * Holds one property row: its name, its alias and its value as strings, all fixed at
     * construction and read back through the getters.
     */
    class PropertyInfo {
        private final String name;
        private final String alias;
        private final String value;

        public PropertyInfo(String name, String alias, String value) {
            this.name = name;
            this.alias = alias;
            this.value = value;
        }
        public String getName() {
            return name;
        }
        public String getAlias() {
            return alias;
        }
        public String getValue() {
            return value;
        }
    }

    List<PropertyInfo> getRuleProperties();

    /**
     * Each check compares getClass with equals, so only an exact class match counts: a subclass of
     * ServiceRule that is not listed here falls through and gets null. Checks run in order and the
     * first match wins. A null rule throws NullPointerException at the first getClass call.
     * Callers must handle a null return.
     */
    static RuleDescriber createRuleDescriber(AbstractRule rule) {
        if (EventFabricRule.class.equals(rule.getClass())) {
            return new EventFabricRuleDescriber((EventFabricRule) rule);
        }
        // AbstractServiceRule itself and its two listed subclasses all go to the same describer,
        // which is why the cast targets the abstract type.
        if (AbstractServiceRule.class.equals(rule.getClass()) || ServiceRule.class.equals(rule.getClass()) || ServiceGenericRule.class.equals(rule.getClass())) {
            return new AbstractServiceRuleDescriber((AbstractServiceRule) rule);
        }
        if (AbstractDataspaceRule.class.equals(rule.getClass()) || DataspaceODataRule.class.equals(rule.getClass())) {
            return new AbstractDataspaceRuleDescriber((AbstractDataspaceRule) rule);
        }
        if (DataspaceFunctionRule.class.equals(rule.getClass())) {
            return new DataspaceFunctionRuleDescriber((DataspaceFunctionRule) rule);
        }
        if (DataspaceCollectionRule.class.equals(rule.getClass())) {
            return new DataspaceCollectionRuleDescriber((DataspaceCollectionRule) rule);
        }
        if (DataspaceQueueRule.class.equals(rule.getClass())) {
            return new DataspaceQueueRuleDescriber((DataspaceQueueRule) rule);
        }
        if (DataspaceAnyStatementRule.class.equals(rule.getClass())) {
            return new DataspaceAnyStatementRuleDescriber((DataspaceAnyStatementRule) rule);
        }
        if (AnyRule.class.equals(rule.getClass())) {
            return new AnyRuleDescriber((AnyRule) rule);
        }
        return null;
    }

}
