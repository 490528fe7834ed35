/*
 * Base settings for rules that invoke a service. It adds a service name and an optional event
 * handler to the inherited event settings; both are strings that may hold macros. createWrapper
 * builds a ServiceRuleWrapper, which rejects a null or empty service name and later validates how
 * the two fit together.
 */
package com.alvitra.sef.network.http.server.apicustomizer.service;

import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerException;
import com.alvitra.sef.network.http.server.apicustomizer.AbstractRuleWrapper;
import com.alvitra.sef.network.http.server.apicustomizer.eventfabric.AbstractServiceEventRule;

/**
 * Allows to call services.
 */
public class AbstractServiceRule extends AbstractServiceEventRule
{
    private String serviceName;
    private String eventHandler;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getEventHandler() {
        return eventHandler;
    }

    public void setEventHandler(String eventHandler) {
        this.eventHandler = eventHandler;
    }

    @Override
    public AbstractRuleWrapper createWrapper() throws APICustomizerException
    {
        return new ServiceRuleWrapper(this);
    }
}
