/*
 * Implements the parameterless "discover" command. invoke runs discovery through the ClientContext
 * singleton and stores the resulting link list on the tool. It then returns one Node/Link row per
 * discovered link. The Definition carries only the command name.
 */
package com.alvitra.tools.slang;

import com.alvitra.cli.ClientContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.discovery.DiscoveryLink;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

import java.util.List;

class DiscoverOperation extends AbstractSessionOperation {
    private static final String NAME = "discover";

    DiscoverOperation() {
        createDSLSyntax(NAME); //defines the operation syntax

        syntax.setAction("DISCOVER");

        syntax.setDescription("Discovers links to which this tool can connect.");
    }

    @Override
    public SLResponse invoke(SLStatement sl, MFSession mfSession, long mfSessionId) throws Exception {
        // The same list object is both stored on the tool and used to build the rows. The cast
        // below requires the callable to be a SLANGTool, or it fails with a ClassCastException.
        List<DiscoveryLink> discoveryLinks = ClientContext.getInstance().discover();

        ((SLANGTool) callable).setDiscoveryLinks(discoveryLinks);

        RowSet rs = new RowSet(createResultDescriptor());

        // Rows follow the list order. An empty discovery result yields a row set with columns but
        // no rows.
        for (DiscoveryLink link : discoveryLinks) {
            rs.addToRowSet(
                    new Object[]{ link.getNodeName(), link.getLinkAddress()});
        }

        return new SLResponse(rs);
    }

    /**
     * Package-private and static so the column layout can be built without an instance. The column
     * order matches the row arrays in invoke.
     */
    static RowMetaData createResultDescriptor() {
        RowMetaData result = new RowMetaData(10);

        addColumn(result, "Node");
        addColumn(result, "Link");

        return result;
    }

    @Override
    public SLStatement convertDslToSl( DSLStatement dsl )
            throws ParsingException { return new Definition(); }

    static class Definition extends AbstractSLStatement {
        Definition() {
            super(NAME);
        }
    }
}
