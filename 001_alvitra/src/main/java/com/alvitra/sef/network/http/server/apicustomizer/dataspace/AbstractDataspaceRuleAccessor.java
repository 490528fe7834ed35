/*
 * Per-request view of a dataspace rule: each getter resolves one of the wrapper's macros against
 * the matched URI and the request, and the two overrides turn those values into the target query
 * string and URI path. Subclasses call super.onCustomizeQuery first and then add their own
 * parameters, and they extend customizeUri by appending to the "/ds/<name>" prefix.
 */
package com.alvitra.sef.network.http.server.apicustomizer.dataspace;

import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerException;
import com.alvitra.sef.network.http.server.apicustomizer.AbstractRuleAccessor;

import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

abstract class AbstractDataspaceRuleAccessor<T extends AbstractDataspaceRuleWrapper<?>> extends AbstractRuleAccessor<T> {


    public AbstractDataspaceRuleAccessor(T dataspaceRuleWrapper, Matcher matcher, HttpServletRequest request) {
        super(dataspaceRuleWrapper, matcher, request);
    }


    public String getDataspaceName() throws APICustomizerException {
        return parameterMacrosAccessor.getParameterValue(ruleWrapper.getDataspaceNameMacros(), false);
    }

    public String getNorowset() throws APICustomizerException {
        return parameterMacrosAccessor.getParameterValue(ruleWrapper.getNorowsetMacros(), true);
    }

    public String getNorows() throws APICustomizerException {
        return parameterMacrosAccessor.getParameterValue(ruleWrapper.getNorowsMacros(), true);
    }

    public String getTransferBufferSize() throws APICustomizerException {
        return parameterMacrosAccessor.getParameterValue(ruleWrapper.getTransferBufferSizeMacros(), true);
    }

    public String getQueryTimeout() throws APICustomizerException {
        return parameterMacrosAccessor.getParameterValue(ruleWrapper.getQueryTimeoutMacros(), true);
    }


    @Override
    protected void onCustomizeQuery(StringBuilder queryBuilder) throws APICustomizerException {

        // norows only for collection SELECT, norowset for all but queue READ/TAKE
        if (this instanceof DataspaceCollectionRuleAccessor
                && ((DataspaceCollectionRuleAccessor)this).getRuleWrapper().getRule().getOperation() == DataspaceCollectionRule.DataspaceCollectionOperation.SELECT) {
            appendIfNotNullNotEmpty(queryBuilder, "norows", this.getNorows());
        }
        // By operator precedence this reads !queue || (not READ && not TAKE): a queue accessor
        // doing READ fails both halves and skips norowset, while every non-queue accessor, such as
        // the DSQL one, reaches the append.
        if (!(this instanceof DataspaceQueueRuleAccessor)
                || ((DataspaceQueueRuleAccessor)this).getRuleWrapper().getRule().getOperation() != DataspaceQueueRule.DataspaceQueueOperation.READ
                    && ((DataspaceQueueRuleAccessor)this).getRuleWrapper().getRule().getOperation() != DataspaceQueueRule.DataspaceQueueOperation.TAKE) {

            appendIfNotNullNotEmpty(queryBuilder, "norowset", this.getNorowset());
        }

        // transfer buffer
        appendIfNotNullNotEmpty(queryBuilder, "transferBufferSize", this.getTransferBufferSize());

        // query timeout
        appendIfNotNullNotEmpty(queryBuilder, "queryTimeout", this.getQueryTimeout());
    }


    @Override
    public String customizeUri() throws APICustomizerException {
        // Base path for every dataspace call; subclasses append a segment, e.g. name "sales" with
        // the DSQL accessor gives "/ds/sales/dsql".
        return "/ds/" + this.getDataspaceName();
    }
}
