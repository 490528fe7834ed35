/*
 * Reverse side of the accessor: with values supplied by a subclass, it checks whether a rule
 * applies and fills in the dataspace-name macro. accepts matches a literal dataspace name against
 * onGetDataspaceName(), and resolve lets the base resolver try first, answering for the
 * dataspace-name macro only when that attempt throws.
 */
package com.alvitra.sef.network.http.server.apicustomizer.dataspace;

import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerException;
import com.alvitra.sef.network.http.server.apicustomizer.AbstractRuleParametersResolver;
import com.alvitra.sef.network.http.server.apicustomizer.ParameterMacros;
import com.alvitra.sef.network.http.server.apicustomizer.UriBuilder;

public abstract class AbstractDataspaceRuleParametersResolver extends AbstractRuleParametersResolver {
    private AbstractDataspaceRuleWrapper<?> wrapper;

    public AbstractDataspaceRuleParametersResolver(AbstractDataspaceRuleWrapper<?> wrapper) {
        super(wrapper);
        this.wrapper = wrapper;
    }

    @Override
    public AbstractDataspaceRuleWrapper<?> getWrapper() {
        return wrapper;
    }


    @Override
    public boolean accepts() {
        return !wrapper.getDataspaceNameMacros().isAsValue() || wrapper.getDataspaceNameMacros().getValue().equals(onGetDataspaceName());
    }

    @Override
    public String resolve(ParameterMacros.ParameterMacrosType type, String name) throws APICustomizerException {
        try {
            return super.resolve(type, name);
        } catch (APICustomizerException exception) {
            if (UriBuilder.isThisMacros(type, name, wrapper.getDataspaceNameMacros()))
                return onGetDataspaceName();
            // Rethrowing the original exception lets subclass resolvers catch it and try their own
            // macros in turn.
            throw exception;
        }
    }


    protected abstract String onGetDataspaceName();


}
