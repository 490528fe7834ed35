/*
 * Builds the request for a free-form DSQL statement: always POST to "/ds/<name>/dsql", with the
 * resolved query added as parameter "q". Being neither a collection nor a queue accessor, it never
 * gets norows but does get norowset when that is set.
 */
package com.alvitra.sef.network.http.server.apicustomizer.dataspace;

import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerException;

import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

public class DataspaceAnyStatementRuleAccessor extends AbstractDataspaceRuleAccessor<DataspaceAnyStatementRuleWrapper> {


    public DataspaceAnyStatementRuleAccessor(DataspaceAnyStatementRuleWrapper dataspaceAnyStatementRuleWrapper, Matcher matcher, HttpServletRequest request) {
        super(dataspaceAnyStatementRuleWrapper, matcher, request);
    }

    public String getDsqlQuery() throws APICustomizerException {
        return parameterMacrosAccessor.getParameterValue(ruleWrapper.getDsqlQueryMacros(), false);
    }


    @Override
    protected void onCustomizeQuery(StringBuilder queryBuilder) throws APICustomizerException {
        // Shared parameters go first, so "q" ends up after them in the query string.
        super.onCustomizeQuery(queryBuilder);

        // dsql
        appendIfNotNullNotEmpty(queryBuilder, "q", getDsqlQuery());
    }


    @Override
    public String customizeMethod() throws APICustomizerException {
        return "POST";
    }

    @Override
    public String customizeUri() throws APICustomizerException {
        return super.customizeUri() + "/dsql";
    }
}
