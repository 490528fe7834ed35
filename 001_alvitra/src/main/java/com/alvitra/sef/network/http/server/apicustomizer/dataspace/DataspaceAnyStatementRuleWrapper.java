/*
 * Wraps a DSQL rule: on top of the shared dataspace macros it requires a non-empty query, builds
 * its macro, lists it under "q" in getMacroses (the same name the accessor appends), checks where
 * it may come from, and creates the matching accessor for a request.
 */
package com.alvitra.sef.network.http.server.apicustomizer.dataspace;

import com.alvitra.lib.utils.Pair;
import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerException;
import com.alvitra.sef.network.http.server.apicustomizer.AbstractRuleAccessor;
import com.alvitra.sef.network.http.server.apicustomizer.GenericRule;
import com.alvitra.sef.network.http.server.apicustomizer.ParameterMacros;

import java.util.List;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

public class DataspaceAnyStatementRuleWrapper extends AbstractDataspaceRuleWrapper<DataspaceAnyStatementRule> {
    private ParameterMacros dsqlQueryMacros;


    public DataspaceAnyStatementRuleWrapper(DataspaceAnyStatementRule dataspaceAnyStatementRule) throws APICustomizerException {
        super(dataspaceAnyStatementRule);

        // Checked after super, so a missing dataspace name is reported first; on success
        // dsqlQueryMacros is set, which validate relies on.
        validateParameterNotNullNotEmpty(dataspaceAnyStatementRule.getDsqlQuery(), "dsqlQuery");
        this.dsqlQueryMacros = createParameterMacrosIfNotNullNotEmpty(dataspaceAnyStatementRule.getDsqlQuery());
    }


    public ParameterMacros getDsqlQueryMacros() {
        return dsqlQueryMacros;
    }



    @Override
    public List<Pair<String, ParameterMacros>> getMacroses() {
        List<Pair<String, ParameterMacros>> result = super.getMacroses();

        addIfNotNull(result, "q", this.getDsqlQueryMacros());
        return result;
    }



    @Override
    public void validate() throws APICustomizerException {
        super.validate();

        validateParameterNotNullNotEmpty(getRule().getDsqlQuery(), "dsqlQuery");

        if (getRule() instanceof GenericRule) {
            // Stricter than the shared settings: the query may not come from the URI fragment
            // either.
            checkMacroNotSet("dsqlQuery", this.dsqlQueryMacros,
                    this.dsqlQueryMacros.isUriFragment()
                            || this.dsqlQueryMacros.isHttpContent() || this.dsqlQueryMacros.isHttpContentBytes() || this.dsqlQueryMacros.isUrlQueryParameterMap());
        }
        else {
            // Non-generic rules must give the query as a literal value.
            checkIsValue("dsqlQuery", this.dsqlQueryMacros);
        }
    }



    @Override
    public AbstractRuleAccessor createAccessor(Matcher matcher, HttpServletRequest request) {
        // Each call builds a new accessor bound to the given matcher and request.
        return new DataspaceAnyStatementRuleAccessor(this, matcher, request);
    }
}
