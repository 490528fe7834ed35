/*
 * Implements "list replicas", which lists replication targets from the local fabric node, a named
 * node, or every node when the name is "*". Each row gives the short replica name, source and
 * target names, target collection, scope, mode, state, suspension and meta schema. The reported
 * state comes from the target's own state adjusted by whether its replication source is enabled.
 */
package com.alvitra.runtime.mf.operation.moderator;

import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.ReplicationSourceReference;
import com.alvitra.sef.moderator.ReplicationTargetReference;
import com.alvitra.slex.MFSession;

import java.util.List;

public class ListReplicasOperation extends AbstractListReplicationEntitiesOperation {
    public static final String NAME = "list replicas";

    public ListReplicasOperation() {
        super( NAME );
    }

    @Override
	String getEntityName() {
        return "replica";
    }

    @Override
    public SLResponse invoke( SLStatement statement, MFSession session, long timeout ) throws Exception
    {
        final AbstractNodeOperation.Definition definition = (AbstractNodeOperation.Definition)statement;

        final RowSet result = new RowSet( createResultDescriptor() );

        for ( ReplicationTargetReference reference : getReplicationTargets( definition.getNodeName(), getEventScope( definition, session ) ) )
        {
            // The replica name is the part after the last colon; for "a:b:r1" the index is 3 and
            // the name is "r1". With no colon the index is -1 and the whole name is kept.
            int index = reference.getName().lastIndexOf( ':' );

            // Look up the source replication endpoint; its enabled state affects the reported state.

            ReplicationSourceReference sourceReference = getReplicationSource( reference );

            // A target whose source cannot be found is reported as if its source were enabled.
            boolean sourceEnabled = sourceReference == null ? true : sourceReference.isEnabled();

            // The Mode column is "Sync" or "Async" when getSync returns a value, and "n/a" when it
            // is null.
            result.addToRowSet(
                reference.getName().substring( index + 1 ),
                reference.getSourceName(),
                reference.getName(),
                reference.getTargetCollectionName(),
                reference.getEventScope(),
                reference.getSync() != null ? ( reference.getSync() ? "Sync" : "Async" ) : "n/a",
                reference.getState().getStateWithSourceDisabled( sourceEnabled ),
                reference.isSuspended(),
                reference.getMetaSchema().toString()
            );
        }

        return new SLResponse( result );
    }

    ReplicationSourceReference getReplicationSource( ReplicationTargetReference reference)
    {
        // Searches the replication sources returned for a null scope and takes any one whose name
        // equals the target's source name. The result is null when none matches.
        return callable.getModerator().getReplicationSources(null).stream().filter( s -> s.getName().equals( reference.getSourceName() ) ).findAny().orElse( null );
    }

    List<ReplicationTargetReference> getReplicationTargets( String nodeName, EventScope eventScope ) throws FabricException
    {
        // A null node name means the local fabric node, and "*" in any case means the moderator
        // across all nodes. Any other value is resolved with getNode.
        if ( nodeName == null )
            return callable.getModerator().getFabricNode().getReplicationTargets( eventScope );
        else
        if ( nodeName.equalsIgnoreCase( "*" ) )
            return callable.getModerator().getReplicationTargets( eventScope );
        else
            return getNode( nodeName ).getReplicationTargets( eventScope );
    }

    /**
     * The nine names follow the argument order of addToRowSet in invoke.
     */
    final static String[] DESCRIPTOR_ELEMENTS = new String[] {
        "Replica Name",
        "Fully Qualified Source Name",
        "Fully Qualified Target Name",
        "Target Collection Name",
        "Event Scope",
        "Mode",
        "State",
        "Suspended",
        "MetaSchema"
    };

    static RowMetaData createResultDescriptor()
    {
        RowMetaData result = new RowMetaData( 11 );

        for ( String descriptorElement : DESCRIPTOR_ELEMENTS )
            addColumn( result, descriptorElement );

        return result;
    }

    @Override
    public AbstractNodeOperation.Definition createDefinition( String nodeName )
    {
        // The statement carries only the operation name and the node name; the event scope is
        // taken from the definition and the session at invoke time.
        return new AbstractNodeOperation.Definition( NAME, nodeName );
    }
}
