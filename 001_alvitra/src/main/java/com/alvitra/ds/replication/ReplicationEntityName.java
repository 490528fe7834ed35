/*
 * Parses and holds a qualified replication entity name of the form
 * <NodeName>://<DataspaceType>.<DataspaceName>:<EntityName>, where the node, type and dataspace
 * parts may be left out. The session constructor splits the text with findNextPart, which skips
 * delimiters inside square brackets. It fills the missing parts from the runtime context's node
 * name and the session's schemas, and unquotes each part through NameManager. The other
 * constructors take the parts directly, upper-casing the type. The getFullName methods rebuild the
 * text with the type lower-cased and colon-containing names quoted.
 */
package com.alvitra.ds.replication;

import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStoreManager;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.schema.DataspaceSchema;
import com.alvitra.ds.session.Session;
import com.alvitra.lib.utils.Pair;
import com.alvitra.sef.enums.EventScope;

import java.util.Objects;

public class ReplicationEntityName {
    /**
     * Every constructor stores dataspaceType upper-case when it is not null; collectionName is
     * only set through the five-argument constructor.
     */
    private String nodeName = null;
    private String dataspaceType = null;
    private String dataspaceName = null;
    private String sourceOrReplicaName = null;
    private String collectionName = null;

    /**
     * With a non-null, non-GLOBAL scope, a node prefix is only accepted if it equals the local
     * node name. The session must be able to find schemas, because a missing type or dataspace is
     * looked up through it.
     */
    public ReplicationEntityName( Session session, String fullName, EventScope scope )  {
        if( fullName == null || fullName.length() <= 0 )
            throw new DataspaceException( "Invalid replication entity name." );

        // Defaults to the local node; it is replaced below if the text carries a '://' prefix.
        nodeName = DataspaceStoreManager.getRuntimeContext().getName();

        Pair<String, Integer> nodeNameDelimiter = findNextPart( fullName, 0, "://" );
        boolean nodeNameSpecified = false;
        if( nodeNameDelimiter != null ) {
            if( scope != null && scope != EventScope.GLOBAL && nodeName.equals( nodeNameDelimiter.first ) == false )
                throw new DataspaceException( "Event scope violation. Node name can't be specified for the target inside of the dataspace with non-global scope." );
            nodeName = nodeNameDelimiter.first;
            fullName = fullName.substring( nodeNameDelimiter.second + "://".length() );
            nodeNameSpecified = true;
        }

        Pair<String, Integer> colonDelimiter = findNextPart( fullName, 0, ":" );
        if( colonDelimiter != null ) {
            // The text before the first unbracketed ':' is either 'type.dataspace' or just a
            // dataspace name; only a '.' outside brackets splits off a type.
            Pair<String, Integer> dataspaceTypeNameDelimiter = findNextPart( colonDelimiter.first, 0, "." );
            if( dataspaceTypeNameDelimiter != null ) {
                dataspaceType = dataspaceTypeNameDelimiter.first.toUpperCase();
                // A prefix that is not a DataspaceType constant makes valueOf throw, and the catch
                // clears the type so the branch below treats the whole prefix as a dataspace name.
                try {
                    DataspaceType.valueOf( dataspaceType );
                    dataspaceName = NameManager.unquoteString( fullName.substring( dataspaceTypeNameDelimiter.second + 1, colonDelimiter.second ) );
                }
                catch( Exception exception ) {
                    dataspaceType = null;
                }
            }
            if( dataspaceType == null ) {
                // Without a type the schema can only be looked up locally, so a name on another
                // node must give its type.
                if( !nodeName.equals( DataspaceStoreManager.getRuntimeContext().getName() ) )
                    throw new DataspaceException( "Dataspace type should be specified for the entities in other nodes. FQN format: <NodeName>://<DataspaceType>.<DataspaceName>:<EntityName>." );
                dataspaceName = NameManager.unquoteString( colonDelimiter.first );
                DataspaceSchema schema = session.dataspaceStore.schemaManager.findSchema( dataspaceName );
                if (schema == null)
                    throw new DataspaceException("Invalid name specified or schema with name '" + dataspaceName + "' not found.");
                dataspaceType = schema.getType().toUpperCase();
            }
            // Keeps only the entity part after the dataspace separator.
            fullName = fullName.substring( colonDelimiter.second + 1 );
        }
        else {
            // With no dataspace part, a node prefix alone is rejected; otherwise the session's
            // current dataspace supplies the type and name.
            if( nodeNameSpecified )
                throw new DataspaceException( "Invalid FQN. Dataspace type and dataspace name are missing. FQN format: <NodeName>://<DataspaceType>.<DataspaceName>:<EntityName>." );

            DataspaceSchema schema = session.dataspaceStore.schemaManager.findSchema( session.currentDataspace.name );
            dataspaceType = schema.getType().toUpperCase();
            dataspaceName = schema.getName();
        }
        sourceOrReplicaName = NameManager.unquoteString( fullName );
    }

    public ReplicationEntityName( String nodeName, String dataspaceType, String dataspaceName, String sourceOrReplicaName )  {
        this( nodeName, dataspaceType, dataspaceName, sourceOrReplicaName, null );
    }

    public ReplicationEntityName( String nodeName, String dataspaceType, String dataspaceName, String sourceOrReplicaName, String collectionName )  {
        this.nodeName = nodeName;
        this.dataspaceType = dataspaceType != null ? dataspaceType.toUpperCase() : null;
        this.dataspaceName = dataspaceName;
        this.sourceOrReplicaName = sourceOrReplicaName;
        this.collectionName = collectionName;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getDataspaceType() {
        return dataspaceType;
    }

    public String getDataspaceName() {
        return dataspaceName;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public String getSourceOrReplicaName() {
        return sourceOrReplicaName;
    }

    @Override
    public String toString() {
        return getFullName();
    }

    public String getFullName() {
        return nodeName + "://" + (dataspaceType != null ? dataspaceType.toLowerCase() + "." : "") + getFullNameNoDataspaceTypeNoNodeName();
    }

    public String getFullNameNoDataspaceType() {
        return nodeName + "://" + getFullNameNoDataspaceTypeNoNodeName();
    }

    public String getFullNameNoDataspaceTypeNoNodeName() {
        return quoteReplicationNameIfNeeded( dataspaceName ) + ":" + quoteReplicationNameIfNeeded( sourceOrReplicaName );
    }

    /**
     * A null nodeName gives false, since equals on the local name returns false for null.
     */
    public boolean isLocalNode() {
        return DataspaceStoreManager.getRuntimeContext().getName().equals( nodeName );
    }

    /**
     * Quotes a name only when it contains ':' and does not start with '['; names starting with '['
     * and null pass through unchanged.
     */
    public static String quoteReplicationNameIfNeeded( String name ) {
        if( name != null ) {
            if( name.startsWith( "[" ) == false && name.contains( ":" ) )
                name = NameManager.quoteName( name );
        }
        return name;
    }

    @Override
    public boolean equals( Object obj ) {
        // Two names match when node, source-or-replica and collection names are equal; type and
        // dataspace name are not compared here.
        if( obj == this )
            return true;

        if( !( obj instanceof ReplicationEntityName ) )
            return false;

        ReplicationEntityName temp = (ReplicationEntityName) obj;

        if( !Objects.equals( this.nodeName, temp.nodeName ) )
            return false;

        if( !Objects.equals( this.sourceOrReplicaName, temp.sourceOrReplicaName ) )
            return false;

        if( !Objects.equals( this.collectionName, temp.collectionName ) )
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash( this.nodeName, this.dataspaceName, this.sourceOrReplicaName, this.collectionName );
    }

    /**
     * Compares node, dataspace and source-or-replica names, ignoring collection and type.
     */
    public boolean equalsNoCollection( ReplicationEntityName replica ) {
        if( !Objects.equals( this.getNodeName(), replica.getNodeName() ) )
            return false;

        if( !Objects.equals( this.getDataspaceName(), replica.getDataspaceName() ) )
            return false;

        if( !Objects.equals( this.getSourceOrReplicaName(), replica.getSourceOrReplicaName() ) )
            return false;

        return true;
    }

    // Finds the next delimiter outside of square brackets; returns the text before it and its position.
    private Pair<String, Integer> findNextPart( String s, int position, String delimiter ) {
        // Trace for ':' on '[a:b]:c': the ':' at 2 lies after the '[' at 0, so the bracket scan
        // runs to the ']' at 4. The next pass finds ':' at 5 with no '[' before it and returns
        // ('[a:b]', 5). The returned text always starts at the original position.
        int startPosition = position;
        while( position < s.length() ) {
            int delimiterPosition = s.indexOf( delimiter, position );
            if( delimiterPosition == -1 )
                return null;

            position = s.indexOf( '[', position );
            if( position == -1 || position >= delimiterPosition )
                return new Pair<String, Integer>( s.substring( startPosition, delimiterPosition ), delimiterPosition );

            // count tracks nesting, so '[[x]]' closes only at its outer ']'; the scan stops on
            // that ']' and the outer loop searches on from there.
            int count = 0;
            while( position < s.length() ) {
                if( s.charAt( position ) == '[' ) {
                    count++;
                    position++;
                    continue;
                }
                if( s.charAt( position ) == ']' ) {
                    count--;
                    if( count == 0 )
                        break;
                }
                position++;
            }
            // Reaching the end of the text means some '[' was never closed.
            if( position == s.length() )
                throw new DataspaceException( "Invalid name '" + s + "', no close bracket." );
        }
        return null;
    }
}
