/*
 * Implements "list clusters", which returns one row per cluster name reported by the moderator, in
 * the moderator's order. It refuses to run on a sysplex that is not clustered. The statement takes
 * no parameters, so Definition holds only the operation name.
 */
package com.alvitra.runtime.mf.operation.cluster;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;

public class ListClustersOperation extends AbstractClusterOperation {

    public static final String NAME = "list clusters";

    public ListClustersOperation() {
        createDSLSyntax(NAME);
        syntax.setAction("LIST CLUSTERS");
        syntax.setDescription("Shows a list of all clusters in the sysplex.");
        syntax.addTag(OperationTag.moderator);
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
        return new Definition();
    }

    @Override
    public SLResponse invoke(SLStatement definition, MFSession session, long timeoutMillis) throws Exception {
        checkIsClustered();
        RowSet resultSet = new RowSet(createResultDescriptor());
        // Each cluster name becomes a single-cell row in the one column defined by
        // createResultDescriptor. An empty moderator list gives an empty row set rather than an
        // error.
        callable.getModerator().listClusters().forEach(n -> add(resultSet, n));
        return new SLResponse(resultSet);
    }

    static RowMetaData createResultDescriptor() {
        RowMetaData rmd = new RowMetaData();
        addColumn(rmd, "Nodes");
        return rmd;
    }

    public static class Definition extends AbstractSLStatement {
        public Definition() {
            super(NAME);
        }
    }
}
