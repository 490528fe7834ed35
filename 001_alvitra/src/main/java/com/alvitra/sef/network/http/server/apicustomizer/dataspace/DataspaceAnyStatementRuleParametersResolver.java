/*
 * Adds the DSQL-query macro to the resolver chain: the dataspace resolver and its base are tried
 * first, and only when they throw is the macro compared with the wrapper's query macro and
 * answered by onGetDsqlQuery(). Any other macro still fails with the original exception.
 */
package com.alvitra.sef.network.http.server.apicustomizer.dataspace;

import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerException;
import com.alvitra.sef.network.http.server.apicustomizer.ParameterMacros;
import com.alvitra.sef.network.http.server.apicustomizer.UriBuilder;

public abstract class DataspaceAnyStatementRuleParametersResolver extends AbstractDataspaceRuleParametersResolver {
    private DataspaceAnyStatementRuleWrapper wrapper;

    public DataspaceAnyStatementRuleParametersResolver(DataspaceAnyStatementRuleWrapper wrapper) {
        super(wrapper);
        this.wrapper = wrapper;
    }


    @Override
    public String resolve(ParameterMacros.ParameterMacrosType type, String name) throws APICustomizerException {
        try {
            return super.resolve(type, name);
        } catch (APICustomizerException exception) {
            if (UriBuilder.isThisMacros(type, name, wrapper.getDsqlQueryMacros()))
                return onGetDsqlQuery();
            throw exception;
        }
    }




    protected abstract String onGetDsqlQuery();

}
