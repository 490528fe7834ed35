/*
 * Plain settings bean shared by every dataspace rule: the dataspace name plus four optional tuning
 * values, all kept as unparsed strings. AbstractDataspaceRuleWrapper reads them through these
 * getters and turns each non-empty one into a ParameterMacros.
 */
package com.alvitra.sef.network.http.server.apicustomizer.dataspace;

import com.alvitra.sef.network.http.server.apicustomizer.AbstractRule;
import com.alvitra.sef.network.http.server.apicustomizer.GenericRule;

public abstract class AbstractDataspaceRule extends AbstractRule implements GenericRule {
    /**
     * Required: the wrapper constructor and validate both throw when it is null or empty.
     */
    private String dataspaceName;
    /**
     * The optional settings below may stay null; the wrapper then holds no macro for them.
     */
    private String norowset;
    private String norows;
    private String transferBufferSize;
    private String queryTimeout;

    public String getDataspaceName() {
        return dataspaceName;
    }

    public void setDataspaceName(String dataspaceName) {
        this.dataspaceName = dataspaceName;
    }

    public String getNorowset() {
        return norowset;
    }

    public void setNorowset(String norowset) {
        this.norowset = norowset;
    }

    public String getNorows() {
        return norows;
    }

    public void setNorows(String norows) {
        this.norows = norows;
    }

    public String getTransferBufferSize() {
        return transferBufferSize;
    }

    public void setTransferBufferSize(String transferBufferSize) {
        this.transferBufferSize = transferBufferSize;
    }

    public String getQueryTimeout() {
        return queryTimeout;
    }

    public void setQueryTimeout(String queryTimeout) {
        this.queryTimeout = queryTimeout;
    }
}
