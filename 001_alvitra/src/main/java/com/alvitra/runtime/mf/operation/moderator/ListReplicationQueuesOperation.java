/*
 * Implements "list replication queues", which writes a row for each asynchronous replication
 * source from the chosen node or nodes. The row pairs the source's name with its queue's full
 * name. Sources come from ListReplicationSourcesOperation.getReplicationSources, so node selection
 * is the same as in "list replication sources". The queue name is built from the node, dataspace
 * type, dataspace name and source name taken out of the source's full name.
 */
package com.alvitra.runtime.mf.operation.moderator;

import com.alvitra.ds.replication.ReplicationEntityName;
import com.alvitra.ds.replication.ReplicationQueue;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.moderator.ReplicationSourceReference;
import com.alvitra.slex.MFSession;

public class ListReplicationQueuesOperation extends AbstractListReplicationEntitiesOperation {
    public static final String NAME = "list replication queues";

    public ListReplicationQueuesOperation() {
        super( NAME );
    }

    @Override
	String getEntityName() {
        return "replication queue";
    }

    @Override
    public SLResponse invoke( SLStatement statement, MFSession session, long timeout ) throws Exception
    {
        final AbstractNodeOperation.Definition definition = (AbstractNodeOperation.Definition)statement;

        final RowSet result = new RowSet( createResultDescriptor() );

        // The node name follows the shared rule: null for the local node, "*" for all nodes,
        // otherwise the named node.
        for ( ReplicationSourceReference reference : ListReplicationSourcesOperation.getReplicationSources( this, callable, definition.getNodeName(), getEventScope( definition, session ) ) )
            if ( ! reference.isSync() )
            {
                // Parses the source's full name together with its event scope so the parts can be
                // passed separately to getQueueFullName.
                ReplicationEntityName replicationEntityName = new ReplicationEntityName( null, reference.getName(), reference.getEventScope() );

                result.addToRowSet(
                    reference.getName(),
                    ReplicationQueue.getQueueFullName( replicationEntityName.getNodeName(), replicationEntityName.getDataspaceType(), replicationEntityName.getDataspaceName(), replicationEntityName.getSourceOrReplicaName() )
                );
            }

        return new SLResponse( result );
    }

    /**
     * Two columns, in the order addToRowSet receives them.
     */
    final static String[] DESCRIPTOR_ELEMENTS = new String[] {
        "Replication Source Fully Qualified Name",
        "Replication Queue Fully Qualified Name"
    };

    static RowMetaData createResultDescriptor()
    {
        RowMetaData result = new RowMetaData( 10 );

        for ( String descriptorElement : DESCRIPTOR_ELEMENTS )
            addColumn( result, descriptorElement );

        return result;
    }

    @Override
    public AbstractNodeOperation.Definition createDefinition( String nodeName )
    {
        return new AbstractNodeOperation.Definition( NAME, nodeName );
    }
}
