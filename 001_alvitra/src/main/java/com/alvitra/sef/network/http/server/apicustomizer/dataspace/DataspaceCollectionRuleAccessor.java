/*
 * Turns a collection rule into a REST call on "/ds/<name>/collection/<collection>", choosing the
 * HTTP method from the operation. The query string is built in order: shared dataspace parameters,
 * then the "where" selector, then one parameter per column. Column values are resolved per request
 * and then checked against the operation, so a rule that passes validation can still fail here for
 * a given request.
 */
package com.alvitra.sef.network.http.server.apicustomizer.dataspace;

import com.alvitra.lib.utils.Pair;
import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerException;
import com.alvitra.sef.network.http.server.apicustomizer.ParameterMacros;
import com.alvitra.sef.network.http.server.apicustomizer.ParameterMacrosProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

class DataspaceCollectionRuleAccessor extends AbstractDataspaceRuleAccessor<DataspaceCollectionRuleWrapper> {


    public DataspaceCollectionRuleAccessor(DataspaceCollectionRuleWrapper dataspaceRuleWrapper, Matcher matcher, HttpServletRequest request) {
        super(dataspaceRuleWrapper, matcher, request);
    }

    public String getCollectionName() throws APICustomizerException {
        return parameterMacrosAccessor.getParameterValue(ruleWrapper.getCollectionNameMacros(), false);
    }

    public String getSelector() throws APICustomizerException {
        // The selector is resolved under the name "where"; a value that
        // ParameterMacrosProcessor.shouldSkip flags becomes null, so no "where" parameter is
        // appended.
        String value = parameterMacrosAccessor.getParameterValue(ruleWrapper.getSelectorMacros(), "where", true, false);
        if (ParameterMacrosProcessor.shouldSkip(value))
            value = null;
        return value;
    }

    public List<Pair<String,String>> getColumns() throws APICustomizerException {
        List<Pair<String, String>> columns = new ArrayList<>();
        // A null or empty column list yields an empty list rather than null, so the loop in
        // onCustomizeQuery just does nothing.
        if (ruleWrapper.getColumnsMacros() == null || ruleWrapper.getColumnsMacros().size() == 0)
            return columns;

        for (Pair<String, ParameterMacros> pair : ruleWrapper.getColumnsMacros()) {
            // The last flag is true for SELECT and DELETE and false for INSERT and UPDATE; values
            // flagged by shouldSkip are dropped, so the result may be shorter than the configured
            // columns.
            String value = parameterMacrosAccessor.getParameterValue(pair.second, pair.first, true,
                    ruleWrapper.getRule().getOperation()!=DataspaceCollectionRule.DataspaceCollectionOperation.INSERT &&
                            ruleWrapper.getRule().getOperation()!=DataspaceCollectionRule.DataspaceCollectionOperation.UPDATE);
            if (!ParameterMacrosProcessor.shouldSkip(value))
                columns.add(new Pair<String, String>(pair.first, value));
        }

        return columns;
    }

    @Override
    protected void onCustomizeQuery(StringBuilder queryBuilder) throws APICustomizerException {

        super.onCustomizeQuery(queryBuilder);

        // selector
        String selector = this.getSelector();
        appendIfNotNullNotEmpty(queryBuilder, "where", selector);

        // columns
        for(Pair<String, String> column : getColumns())
        {
            switch (this.ruleWrapper.getRule().getOperation())
            {
                case INSERT:
                case UPDATE:
                    // INSERT and UPDATE reject a column whose value is null; SELECT rejects any
                    // non-empty value, so it only names columns; DELETE takes either.
                    if (column.second==null||column.second=="")
                        throw new APICustomizerException("Invalid INSERT/UPDATE operation. Value not set for column '"+column.first+"'.");
                    break;

                case SELECT:
                    if (column.second!=null && column.second.length()>0)
                        throw new APICustomizerException("Invalid SELECT operation. Value is set for column '"+column.first+"'.");
                    break;

                default:
                    break;
            }

            // Columns are appended one by one, so an invalid column throws after the earlier ones
            // are already in queryBuilder.
            append(queryBuilder, column.first, column.second);
        }
    }


    @Override
    public String customizeMethod() throws APICustomizerException {
        // E.g. UPDATE maps to PUT; any operation not listed throws instead of falling back to a
        // default method.
        switch (ruleWrapper.getRule().getOperation())
        {
            case INSERT:
                return "POST";

            case UPDATE:
                return "PUT";

            case SELECT:
                return "GET";

            case DELETE:
                return "DELETE";

            default:
                throw new APICustomizerException("Unknown operation " + ruleWrapper.getRule().getOperation());
        }
    }

    @Override
    public String customizeUri() throws APICustomizerException {
        return super.customizeUri() + "/collection/" + this.getCollectionName();
    }
}
