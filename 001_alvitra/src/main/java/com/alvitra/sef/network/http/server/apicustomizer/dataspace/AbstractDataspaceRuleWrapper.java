/*
 * Wraps a dataspace rule and turns its string settings into ParameterMacros once, at construction.
 * The shared macros are exposed through getters to the accessors and resolvers, listed by
 * getMacroses under the query-parameter names the accessor uses, and checked by validate for where
 * each value may come from. Subclasses call super in the constructor, getMacroses and validate and
 * then handle their own fields the same way.
 */
package com.alvitra.sef.network.http.server.apicustomizer.dataspace;

import com.alvitra.lib.utils.Pair;
import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerException;
import com.alvitra.sef.network.http.server.apicustomizer.AbstractRuleWrapper;
import com.alvitra.sef.network.http.server.apicustomizer.GenericRule;
import com.alvitra.sef.network.http.server.apicustomizer.ParameterMacros;

import java.util.List;

public abstract class AbstractDataspaceRuleWrapper<T extends AbstractDataspaceRule> extends AbstractRuleWrapper<T>
{
    private ParameterMacros dataspaceNameMacros;
    private ParameterMacros norowsetMacros;
    private ParameterMacros norowsMacros;
    private ParameterMacros transferBufferSizeMacros;
    private ParameterMacros queryTimeoutMacros;


    public AbstractDataspaceRuleWrapper(T dataspaceRule) throws APICustomizerException {
        super(dataspaceRule);

        // Validated before any macro is built, so the dataspace-name macro is set once
        // construction succeeds; validate reads it later without a null check.
        validateParameterNotNullNotEmpty(dataspaceRule.getDataspaceName(), "dataspaceName");
        this.dataspaceNameMacros = createParameterMacrosIfNotNullNotEmpty(dataspaceRule.getDataspaceName());

        // The four optional settings come back null when the rule left them empty, which
        // getMacroses and validate must tolerate.
        this.norowsetMacros = createParameterMacrosIfNotNullNotEmpty(dataspaceRule.getNorowset());

        this.norowsMacros = createParameterMacrosIfNotNullNotEmpty(dataspaceRule.getNorows());

        this.transferBufferSizeMacros = createParameterMacrosIfNotNullNotEmpty(dataspaceRule.getTransferBufferSize());

        this.queryTimeoutMacros = createParameterMacrosIfNotNullNotEmpty(dataspaceRule.getQueryTimeout());
    }

    public ParameterMacros getDataspaceNameMacros() {
        return dataspaceNameMacros;
    }

    public ParameterMacros getNorowsetMacros() {
        return norowsetMacros;
    }

    public ParameterMacros getNorowsMacros() {
        return norowsMacros;
    }

    public ParameterMacros getTransferBufferSizeMacros() {
        return transferBufferSizeMacros;
    }

    public ParameterMacros getQueryTimeoutMacros() {
        return queryTimeoutMacros;
    }


    @Override
    public List<Pair<String, ParameterMacros>> getMacroses() {
        // Adds to the list returned by super in this fixed order and leaves out null macros, so a
        // rule that sets only a name adds one entry.
        List<Pair<String, ParameterMacros>> result = super.getMacroses();

        addIfNotNull(result, "dataspaceName", this.getDataspaceNameMacros());
        addIfNotNull(result, "norowset", this.getNorowsetMacros());
        addIfNotNull(result, "norows", this.getNorowsMacros());
        addIfNotNull(result, "transferBufferSize", this.getTransferBufferSizeMacros());
        addIfNotNull(result, "queryTimeout", this.getQueryTimeoutMacros());
        return result;
    }

    @Override
    public void validate() throws APICustomizerException {
        super.validate();

        // Re-reads the rule's current string rather than relying on the constructor check.
        validateParameterNotNullNotEmpty(getRule().getDataspaceName(), "dataspaceName");

        // Generic rules may not take these settings from the HTTP body, its raw bytes or the whole
        // query-parameter map; checkMacroNotSet receives whether the macro is one of those kinds.
        if (getRule() instanceof GenericRule) {
            checkMacroNotSet("dataspaceName", this.dataspaceNameMacros,
                    this.dataspaceNameMacros.isHttpContent() || this.dataspaceNameMacros.isHttpContentBytes() || this.dataspaceNameMacros.isUrlQueryParameterMap());

            if (this.norowsetMacros != null)
                checkMacroNotSet("norowset", this.norowsetMacros,
                        this.norowsetMacros.isHttpContent() || this.norowsetMacros.isHttpContentBytes() || this.norowsetMacros.isUrlQueryParameterMap());

            if (this.norowsMacros != null)
                checkMacroNotSet("norows", this.norowsMacros,
                        this.norowsMacros.isHttpContent() || this.norowsMacros.isHttpContentBytes() || this.norowsMacros.isUrlQueryParameterMap());

            if (this.transferBufferSizeMacros != null)
                checkMacroNotSet("transferBufferSize", this.transferBufferSizeMacros,
                        this.transferBufferSizeMacros.isHttpContent() || this.transferBufferSizeMacros.isHttpContentBytes() || this.transferBufferSizeMacros.isUrlQueryParameterMap());

            if (this.queryTimeoutMacros != null)
                checkMacroNotSet("queryTimeout", this.queryTimeoutMacros,
                        this.queryTimeoutMacros.isHttpContent() || this.queryTimeoutMacros.isHttpContentBytes() || this.queryTimeoutMacros.isUrlQueryParameterMap());
        }
        else {
            // Other rules need literal values for the name, norowset and norows;
            // transferBufferSize and queryTimeout are not checked on this path.
            checkIsValue("dataspaceName", this.dataspaceNameMacros);
            checkIsValue("norowset", this.norowsetMacros);
            checkIsValue("norows", this.norowsMacros);
        }
    }
}
