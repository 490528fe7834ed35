/*
 * Extends the event-rule parameter resolver with service name and event handler values that
 * subclasses supply through the two abstract hooks. accepts matches a rule only when its literal
 * values agree with what the subclass reports. resolve tries the inherited macros first and turns
 * to these two only when the parent fails.
 */
package com.alvitra.sef.network.http.server.apicustomizer.service;

import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerException;
import com.alvitra.sef.network.http.server.apicustomizer.ParameterMacros;
import com.alvitra.sef.network.http.server.apicustomizer.UriBuilder;
import com.alvitra.sef.network.http.server.apicustomizer.eventfabric.AbstractServiceEventRuleParametersResolver;

public abstract class AbstractServiceRuleParametersResolver
        extends AbstractServiceEventRuleParametersResolver {
    private ServiceRuleWrapper wrapper;

    public AbstractServiceRuleParametersResolver(ServiceRuleWrapper wrapper) {
        super(wrapper);
        this.wrapper = wrapper;
    }

    @Override
    public ServiceRuleWrapper getWrapper() {
        return wrapper;
    }

    @Override
    public boolean accepts() {
        // A macro that is not a plain value accepts anything, while a plain value must equal the
        // subclass's answer. For example, a serviceName of a.b rejects a call reporting a.c. Both
        // conditions must hold.
        return (!wrapper.getServiceNameMacros().isAsValue() || wrapper
                .getServiceNameMacros().getValue().equals(onGetServiceName()))
                && (!wrapper.getEventHandlerMacros().isAsValue() || wrapper
                .getEventHandlerMacros()
                .getValue()
                .equals(onGetEventHandler(wrapper.getEventHandlerMacros()
                        .getParameterName())));
    }

    @Override
    public String resolve(ParameterMacros.ParameterMacrosType type, String name)
            throws APICustomizerException {
        try {
            // The parent throws for macros it does not know, and only then are the service name
            // and event handler compared. If neither matches, the parent's exception is rethrown
            // unchanged.
            return super.resolve(type, name);
        } catch (APICustomizerException exception) {
            if (UriBuilder.isThisMacros(type, name,
                    wrapper.getServiceNameMacros()))
                return onGetServiceName();
            if (UriBuilder.isThisMacros(type, name,
                    wrapper.getEventHandlerMacros()))
                return onGetEventHandler(wrapper.getEventHandlerMacros()
                        .getParameterName());
            throw exception;
        }
    }

    protected abstract String onGetServiceName();

    protected abstract String onGetEventHandler(String parameterName);
}
