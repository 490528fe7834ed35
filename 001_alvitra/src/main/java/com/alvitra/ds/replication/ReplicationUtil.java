package com.alvitra.ds.replication;

import com.alvitra.Trace;
import com.alvitra.ds.AbstractDataspace;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStoreManager;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.trigger.ReplicationEventTrigger;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.sef.moderator.ReplicationSourceReference;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Helper class to perform daily routine of replication management.
 */
public class ReplicationUtil {
    /**
     * Sends a replication management request to the source defined by a source entity name.
     * The request retrieves the source definition for the replica identified by a replica entity name. The last
     * parameter allows to omit replica counters.
     *
     * @param session             session
     * @param sourceEntityName    source entity name - defines source location
     * @param replicaEntityName   target entity name - replica identification
     * @param global              send request globally if the event scope of the target dataspace is not global
     * @param withMetrics         if true, replica metric data is retrieved from the source shard
     * @return replication response
     */
    public static ReplicationResponse getSourceDefinition(Session session,
                                                          ReplicationEntityName sourceEntityName,
                                                          ReplicationEntityName replicaEntityName,
                                                          boolean global, boolean withMetrics) {
        // The replica's dataspace is used when a replica name is given; with a null replica name
        // the session's current dataspace is used instead.
        AbstractDataspace dataspace = lookupDataspace(session, replicaEntityName != null? replicaEntityName.getDataspaceName() : session.currentDataspace.name);
        ReplicationRequest request = new ReplicationRequest(ReplicationRequest.RequestType.GET_SOURCE_DEFINITION);

        request.setSourceName(sourceEntityName.getSourceOrReplicaName());
        request.setReplicaEntityName(replicaEntityName);
        request.setWithMetrics(withMetrics);
        request.setSession(session);

        // The request goes out globally only when the caller asks for it, the dataspace scope is
        // not already GLOBAL and the source lives on another node; in every other case the
        // dataspace's own replication manager sends it.
        if (global && dataspace.getEventScope() != EventScope.GLOBAL &&
                !DataspaceStoreManager.getRuntimeContext().getName().equals(sourceEntityName.getNodeName()))
            return ReplicationManager.sendReplicationManagementRequestGlobal(request, sourceEntityName);
        else
            return dataspace.getReplicationManager().sendReplicationManagementRequest(request, sourceEntityName);
    }

    /**
     * Sends a replication management request to the shard of a replica defined by a replica entity name. The request
     * retrieves information about the replica.
     *
     * @param session             session
     * @param replicaEntityName   replica entity name - defines replica location
     * @param withMetrics         if true, replica metric data is retrieved as well
     * @return replication response
     */
    public static ReplicationResponse getReplicaInfo(Session session, ReplicationEntityName replicaEntityName, boolean withMetrics) {
        AbstractDataspace dataspace = lookupDataspace(session, session.currentDataspace.name);
        ReplicationRequest request = new ReplicationRequest(ReplicationRequest.RequestType.GET_REPLICA_INFO);

        request.setReplicaEntityName(replicaEntityName);
        request.setSession(session);
        request.setWithMetrics(withMetrics);

        // Unlike getSourceDefinition there is no caller flag here: a replica on another node is
        // always reached globally unless the current dataspace is already GLOBAL in scope.
        if (dataspace.getEventScope() != EventScope.GLOBAL &&
                   !DataspaceStoreManager.getRuntimeContext().getName().equals(replicaEntityName.getNodeName()))
            return ReplicationManager.sendReplicationManagementRequestGlobal(request, replicaEntityName);
        else
            return dataspace.getReplicationManager().sendReplicationManagementRequest(request, replicaEntityName);
    }


    /**
     * Sends a replication management SQL request to the entity defined by a target entity name.
     *
     * @param session       session
     * @param toEntityName  target entity to send the SQL request to
     * @param sql           SQL request
     * @return replication response
     */

    public static ReplicationResponse sendSqlRequestTo(Session session,
                                                       ReplicationEntityName toEntityName,
                                                       String sql) {
        Trace.logDebug(ReplicationUtil.class, "Sending request to {}, sql: {}", toEntityName, sql);

        AbstractDataspace dataspace = lookupDataspace(session, session.currentDataspace.name);
        ReplicationRequest request = new ReplicationRequest(ReplicationRequest.RequestType.SQL_REQUEST);

        request.setSession(session);
        request.setSql(sql);
        // A non-positive session timeout falls back to five minutes (300000 ms); otherwise the
        // timeout is cut by a tenth, so 60000 becomes 54000.
        long timeout = session.getRequestTimeout();
        if (timeout <= 0)
            timeout = 1000*60*5;
        else
            timeout = timeout - timeout/10;
        // The request timeout gets a further tenth off the send timeout, so 54000 becomes 48600
        // and 300000 becomes 270000. The remote side's request then expires before the sender
        // stops waiting.
        request.setRequestTimeout(timeout-timeout/10);
        // Locality is decided by the target entity name itself rather than by comparing node names
        // with the runtime context.
        if (dataspace.getEventScope() != EventScope.GLOBAL &&
                !toEntityName.isLocalNode())
            return ReplicationManager.sendReplicationManagementRequestGlobal(request, toEntityName, timeout);
        else
            return dataspace.getReplicationManager().sendReplicationManagementRequest(request, toEntityName, timeout);
    }

    /**
     * Adds a replica to the given source. The replica is added as inactive and not suspended.
     *
     * @param session             session
     * @param sourceEntityName    source entity name - defines source and identifies source location
     * @param targetEntityName    target entity name - replica identification
     * @return replication response
     */
    public static ReplicationResponse addReplicaToSource(Session session,
                                                         ReplicationEntityName sourceEntityName,
                                                         ReplicationEntityName targetEntityName) {
        // The dataspace comes from the target name, so a target in an unknown dataspace fails here
        // before anything is sent.
        AbstractDataspace dataspace = lookupDataspace(session, targetEntityName.getDataspaceName());
        ReplicationRequest request = new ReplicationRequest(ReplicationRequest.RequestType.ADD_REPLICA_TO_SOURCE);

        request.setSourceName(sourceEntityName.getSourceOrReplicaName());
        request.setReplicaEntityName(targetEntityName);
        // New replicas always start INACTIVE and not suspended, whatever their earlier state.
        request.setReplicaState(ReplicaState.INACTIVE);
        request.setSuspended(false);

        request.setSession(session);


        // The request is always sent through the local dataspace's manager, even when the
        // dataspace scope is not GLOBAL.
        return dataspace.getReplicationManager().sendReplicationManagementRequest(request, sourceEntityName);
    }

    /**
     * Retrieves the ID of a given replica.
     * Using a combination of a source and the target, the API sends a request to the source
     * to retrieve an ID of the replica for the given source.
     *
     * @param session             session
     * @param sourceEntityName    source entity name - defines source
     * @param targetEntityName    target entity name - replica identification
     * @return replication response
     */
    public static ReplicationResponse getSourceReplicationId(Session session, ReplicationEntityName sourceEntityName,  ReplicationEntityName targetEntityName) {
        // The current session dataspace is used, not the dataspace named in either entity name.
        AbstractDataspace dataspace = lookupDataspace(session, session.currentDataspace.name);
        return getSourceReplicationId(session, dataspace,  sourceEntityName, targetEntityName);
    }

    /**
     * Retrieves the ID of a given replica.
     * Using a replication entity name of the replica, sends a request to the source
     * to retrieve an ID of the replica for the given source.
     *
     * @param session             session
     * @param dataspace           dataspace to associate replication request with
     * @param sourceEntityName    source entity name - defines source
     * @param targetEntityName    target entity name - replica identification
     * @return replication response
     */
    public static ReplicationResponse getSourceReplicationId(Session session, AbstractDataspace dataspace,
                                                             ReplicationEntityName sourceEntityName,
                                                             ReplicationEntityName targetEntityName) {
        ReplicationRequest request = new ReplicationRequest(ReplicationRequest.RequestType.GET_SOURCE_REPLICATION_ID);
        request.setSourceName(sourceEntityName.getSourceOrReplicaName());
        request.setReplicaEntityName(targetEntityName);
        request.setSession(session);


        return dataspace.getReplicationManager().sendReplicationManagementRequest(request, sourceEntityName);
    }

    // looks up dataspace by name, fails if it doesn't exist
    private static AbstractDataspace lookupDataspace(Session session, String dataspaceName) {
        // Throws DataspaceException rather than returning null, so callers can use the result
        // directly.
        AbstractDataspace dataspace = (AbstractDataspace) session.dataspaceStore.lookup(dataspaceName);
        if (dataspace == null)
            throw new DataspaceException("Dataspace '" + dataspaceName + "' doesn't exist.");
        return dataspace;
    }

    /**
     * Takes a list of replicas and returns a formatted string, containing replica names and their states.
     * Replica names are given as fully qualified.
     * @param replicas list of replicas
     * @param withAllStates if true, the actual state is shown for attached, non-suspended replicas instead of ATTACHED
     * @return formatted string with a list of replica names and their statuses
     */
    public static String formattedOutputReplicaList(List<ReplicaInfo> replicas, boolean withAllStates) {
        // A null state means DETACHED. Suspended is checked before withAllStates, so a suspended
        // replica always shows SUSPENDED. Example output: "[a(ATTACHED),b(DETACHED)]". An empty
        // list gives "[]".
        return "[" + replicas.stream()
                .map(r -> r.getReplicaEntityName().getFullName() +
                        "(" + (r.getState() != null? (r.isSuspended()? "SUSPENDED" : withAllStates? String.valueOf(r.getState()) : "ATTACHED")  : "DETACHED") + ")")
                .collect(Collectors.joining(",")) + "]";
    }

    /**
     * Takes an array of replication triggers and returns a formatted string, containing trigger entity names.
     * @param triggers array of replication triggers
     * @return formatted string with a list of trigger names
     */
    public static String formattedOutputTriggerList(ReplicationEventTrigger[] triggers) {
        return "[" + Arrays.stream(triggers)
                .map(t -> t.getEntityName())
                .collect(Collectors.joining(",")) + "]";
    }

    /**
     * Transforms replication source reference to an associated replication queue name.
     *
     * @param sourceReference source reference
     * @return transformed queue full name
     */
    public static String replicationSourceReferenceToQueueFullName(ReplicationSourceReference sourceReference) {
        // The name must look like "<scheme>://<type>.<name>:<rest>". Group 1 keeps the "://",
        // group 2 runs to the last dot before the last colon, and group 3 is the quoted or
        // unquoted dataspace name.
        String pattern = "(.+://)(.+)\\.(.+):.+";
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(sourceReference.getName());
        if (m.find()) {
            String nodeName = m.group(1);
            String dsType = m.group(2);
            String dsName = m.group(3);

            // Three characters are cut from group 1 to drop the trailing "://" and leave the node
            // name.
            return ReplicationQueue.getQueueFullName(nodeName.substring(0, nodeName.length() - 3), dsType, NameManager.unquoteString(dsName), sourceReference.getCollectionName());
        } else throw new DataspaceException("Wrong replication source name format");

    }

}
