/*
 * Dataspace rule that adds a DSQL query string to the shared settings; createWrapper builds a
 * DataspaceAnyStatementRuleWrapper, whose constructor throws when the query is null or empty.
 */
package com.alvitra.sef.network.http.server.apicustomizer.dataspace;

import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerException;
import com.alvitra.sef.network.http.server.apicustomizer.AbstractRuleWrapper;

public class DataspaceAnyStatementRule extends AbstractDataspaceRule {
    private String dsqlQuery;

    public String getDsqlQuery() {
        return dsqlQuery;
    }

    public void setDsqlQuery(String dsqlQuery) {
        this.dsqlQuery = dsqlQuery;
    }


    @Override
    public AbstractRuleWrapper createWrapper() throws APICustomizerException {
        return new DataspaceAnyStatementRuleWrapper(this);
    }


}
