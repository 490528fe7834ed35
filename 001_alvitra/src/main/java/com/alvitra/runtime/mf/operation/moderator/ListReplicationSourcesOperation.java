/*
 * Implements "list replication sources", which writes one row for each replication source of the
 * chosen node or nodes. A row holds the collection, full name, scope, enabled flag, mode, replica
 * count and a formatted replica list. The static getReplicationSources holds the node-selection
 * rule and is shared with "list replication queues".
 */
package com.alvitra.runtime.mf.operation.moderator;

import com.alvitra.ds.replication.ReplicationUtil;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.ReplicationSourceReference;
import com.alvitra.slex.MFSession;

import java.util.List;

public class ListReplicationSourcesOperation extends AbstractListReplicationEntitiesOperation {
    public static final String NAME = "list replication sources";

    public ListReplicationSourcesOperation() {
        super( NAME );
    }

    @Override
	String getEntityName() {
        return "replication source";
    }

    @Override
    public SLResponse invoke( SLStatement statement, MFSession session, long timeout ) throws Exception
    {
        final AbstractNodeOperation.Definition definition = (AbstractNodeOperation.Definition)statement;

        final RowSet result = new RowSet( createResultDescriptor() );

        // Replica count and replica names both come from listReplicas, so the count matches the
        // number of names formatted beside it.
        for ( ReplicationSourceReference reference : getReplicationSources( this, callable, definition.getNodeName(), getEventScope( definition, session ) ) )
            result.addToRowSet(
                reference.getCollectionName(),
                reference.getName(),
                reference.getEventScope(),
                reference.isEnabled(),
                reference.isSync() ? "Sync" : "Async",
                reference.listReplicas().size(),
                ReplicationUtil.formattedOutputReplicaList( reference.listReplicas(), false )
            );

        return new SLResponse( result );
    }

    /**
     * Static so the queue operation can reuse it. The operation argument supplies getNode for a
     * named node. A null name selects the local fabric node and "*", in any case, selects all
     * nodes.
     */
    static List<ReplicationSourceReference> getReplicationSources( AbstractListReplicationEntitiesOperation operation, RuntimeContext callable, String nodeName, EventScope eventScope ) throws FabricException
    {
        if ( nodeName == null )
            return callable.getModerator().getFabricNode().getReplicationSources( eventScope );
        else if ( nodeName.equalsIgnoreCase( "*" ) )
            return callable.getModerator().getReplicationSources( eventScope );
        else
            return operation.getNode( nodeName ).getReplicationSources( eventScope );
    }

    /**
     * The seven names follow the argument order of addToRowSet in invoke.
     */
    final static String[] DESCRIPTOR_ELEMENTS = new String[] {
        "Collection Name",
        "Fully Qualified Name",
        "Event Scope",
        "Enabled",
        "Mode",
        "Total Replicas",
        "Replica Names"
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
