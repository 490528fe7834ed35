/*
 * Collection counterpart of the resolver chain: accepts also requires a literal collection name to
 * equal onGetCollectionName(), and resolve, after the dataspace resolver throws, tries the
 * collection-name, selector and column macros in that order. Each hook receives the macro's
 * parameter name, or for columns the configured column name.
 */
package com.alvitra.sef.network.http.server.apicustomizer.dataspace;

import com.alvitra.lib.utils.Pair;
import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerException;
import com.alvitra.sef.network.http.server.apicustomizer.ParameterMacros;
import com.alvitra.sef.network.http.server.apicustomizer.UriBuilder;

public abstract class DataspaceCollectionRuleParametersResolver extends AbstractDataspaceRuleParametersResolver {
    private DataspaceCollectionRuleWrapper wrapper;

    public DataspaceCollectionRuleParametersResolver(DataspaceCollectionRuleWrapper wrapper) {
        super(wrapper);
        this.wrapper = wrapper;
    }


    @Override
    public boolean accepts() {
        return super.accepts() && (
                !wrapper.getCollectionNameMacros().isAsValue() || wrapper.getCollectionNameMacros().getValue().equals(onGetCollectionName(wrapper.getCollectionNameMacros().getParameterName()))
        );
    }


    @Override
    public String resolve(ParameterMacros.ParameterMacrosType type, String name) throws APICustomizerException {
        try {
            return super.resolve(type, name);
        } catch (APICustomizerException exception) {
            if (UriBuilder.isThisMacros(type, name, wrapper.getCollectionNameMacros()))
                return onGetCollectionName(wrapper.getCollectionNameMacros().getParameterName());

            if (UriBuilder.isThisMacros(type, name, wrapper.getSelectorMacros()))
                return onGetSelector(wrapper.getSelectorMacros().getParameterName());

            // Columns may be absent; the first column whose macro matches wins, so two columns
            // sharing a macro both resolve through the first one's name.
            if (wrapper.getColumnsMacros()!=null) {
                for (Pair<String, ParameterMacros> pair: wrapper.getColumnsMacros()) {
                    if (UriBuilder.isThisMacros(type, name, pair.second))
                        return onGetColumn(pair.first);
                }
            }
            // No macro matched, so the exception from the super chain is rethrown unchanged.
            throw exception;
        }

    }


    protected abstract String onGetCollectionName(String parameterName);

    protected abstract String onGetSelector(String parameterName);

    /**
     * Receives the column name from the rule, not a macro parameter name.
     */
    protected abstract String onGetColumn(String parameterName);
}
