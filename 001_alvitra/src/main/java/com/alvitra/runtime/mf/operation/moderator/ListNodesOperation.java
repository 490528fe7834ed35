/*
 * Implements "list nodes", which writes one row for each fabric node the moderator reports, sorted
 * with NamedObjectComparator. Each row holds the name, role, fabric address, host, process id and
 * release. When the runtime is clustered, the column set and every row gain a trailing Cluster
 * entry.
 */
package com.alvitra.runtime.mf.operation.moderator;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.utils.NamedObjectComparator;
import com.alvitra.sef.dispatcher.AbstractModeratorOperation;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class ListNodesOperation extends AbstractModeratorOperation {
    public static final String NAME = "list nodes";

    public ListNodesOperation() {
        super( false, true );

        createDSLSyntax( NAME );

        syntax.setAction( "LIST NODES" );

        syntax.setDescription(
            "Shows a list of all nodes in the sysplex." );
    }

    @Override
    public SLStatement convertDslToSl( DSLStatement dsl ) throws ParsingException {
        return new Definition();
    }

    @Override
    public SLResponse invoke(SLStatement definition, MFSession session, long timeout) throws Exception {
        // The clustered flag is read here to size the columns and again for each row. Both reads
        // must agree, or row width and column count would differ.
        final RowSet result = new RowSet( createResultDescriptor(((RuntimeContext)callable).isClustered()) );

        callable.getModerator().getFabricNodes().stream().sorted(new NamedObjectComparator()).forEach( node ->
        {
            // "N/A" replaces a missing inet address and a process id of -1.
            Object[] values = new Object[]{
                node.getName(),
                node.getRole().toString(),
                node.getFabricAddress().toString(),
                node.getInetAddress() != null ? node.getInetAddress().toString() : "N/A",
                node.getProcessID() != -1 ? node.getProcessID() : "N/A",
                node.getVersion()
            };

            Object[] resultValues = values;
            if ( ((RuntimeContext)callable).isClustered() ) {
                // Widens the six values to seven and puts the cluster name last, which matches the
                // Cluster column added when addCluster is true.
                resultValues = new Object[values.length + 1];
                System.arraycopy(values,0,resultValues,0,values.length );
                resultValues[values.length] = node.getClusterName();
            }

            add( result, resultValues );
        } );

        return new SLResponse( result );
    }

    /**
     * With addCluster false there are six columns, Node to Release; with true a seventh, Cluster,
     * is added.
     */
    static RowMetaData createResultDescriptor(boolean addCluster) {
        RowMetaData rowMetaData = new RowMetaData();
        addColumn( rowMetaData, "Node" );
        addColumn( rowMetaData, "Role" );
        addColumn( rowMetaData, "Address" );
        addColumn( rowMetaData, "Host" );
        addColumn( rowMetaData, "PID" );
        addColumn( rowMetaData, "Release" );
        if (addCluster)
            addColumn( rowMetaData, "Cluster" );
        return rowMetaData;
    }

    public static class Definition extends AbstractSLStatement {
        public Definition() {
            super( NAME );
        }
    }
}
