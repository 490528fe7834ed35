package com.alvitra.sef.dispatcher;
import com.alvitra.lib.numalloc.ByteNumberAllocator;
import com.alvitra.lib.numalloc.ShortNumberAllocator;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.Pair;
import com.alvitra.lib.utils.TimeWindow;
import com.alvitra.repository.types.Prototype;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.PeerState;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.coherence.ReplicationRules;
import com.alvitra.sef.discovery.DirectoryTable;
import com.alvitra.sef.discovery.DiscoveryLink;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.exchange.FabricExchange;
import com.alvitra.sef.exchange.OutOfMemoryErrorHandler;
import com.alvitra.sef.group.FabricGroup;
import com.alvitra.sef.moderator.ModeratorAdvisoryType;
import com.alvitra.sef.utils.Utils;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class RuntimeExchange extends AbstractExchange implements FabricExchange, RuntimeExchangeEventPublisher,
        OutOfMemoryErrorHandler
{
    Scavenger scavenger = new Scavenger();

    transient RuntimeContext context;
    transient SysplexSynchronizer sysplexSynchronizer;

    transient RoutingTable routingTable;
    transient RuntimeFabricGroupManager groupManager;

    transient volatile PeerState peerState;
    transient Pair<FabricAddress, ExchangeConnection> joinConnection;
    transient volatile boolean isJoinInProgress = false;
    transient volatile boolean isDetachInProgress = false;

    transient File jarsDir;

    private static final Method ON_JOIN_REQUEST_METHOD;

    private static class SyncSemanticData extends CloneableDataObject
    {
        String jarDir;
        List<String> extJARs;
        Map<String, SyncPackageData> packages;
        Map<String, SemanticType> semanticTypes;

        SyncSemanticData(SyncSemanticData other)
        {
            packages = other.packages;
        }

        SyncSemanticData(String jarDir, List<String> extJARs, Map<String, SyncPackageData> packages,
                         Map<String, SemanticType> semanticTypes)
        {
            this.jarDir = jarDir;
            this.extJARs = extJARs;
            this.semanticTypes = semanticTypes;
            this.packages = packages;
        }

        File getJarDir()
        {
            return new File(jarDir);
        }
    }

    private static class SyncLevel2Data extends SyncSemanticData
    {
        Set<String> requestedExtJARs;
        Set<String> requestedSemanticTypes;

        SyncLevel2Data(SyncSemanticData semanticData, SyncLevel1ReplyData sync1Data)
        {
            super(semanticData.jarDir, semanticData.extJARs, semanticData.packages, semanticData.semanticTypes);

            requestedExtJARs = sync1Data.extJARs;
            requestedSemanticTypes = sync1Data.semanticTypes;
        }
    }

    private static class SyncLevel2BackwardData extends CloneableDataObject
    {
        ReplicationRules.ExclusionList exclusionList;
        SyncSemanticData semanticData;
        List<String> duplicatedExtJARs;
        List<String> duplicatedLibJARs;

        SyncLevel2BackwardData(ReplicationRules.ExclusionList exclusionList, SyncSemanticData semanticData,
                               List<String> duplicatedExtJARs, List<String> duplicatedLibJARs)
        {
            this.exclusionList = exclusionList;
            this.semanticData = semanticData;
            this.duplicatedExtJARs = duplicatedExtJARs;
            this.duplicatedLibJARs = duplicatedLibJARs;
        }
    }

    private static class SyncLevel12ForwardData extends AbstractSyncLevel12Data
    {
        Map<String, Byte> clusterNumbers;
        SyncSemanticData semanticData;

        SyncLevel12ForwardData(List<FabricNode> fabricNodes, List<FabricGroup> fabricGroups,
                               List<RoutingTable.Link> routingLinks, SysGlobals sysGlobals, DirectoryTable table,
                               Map<String, TimeWindow> timeWindows,
                               Map<String, DomainConstraintReferenceImpl> domains,
                               Map<String, RangeConstraintReferenceImpl> ranges, long globalCounter,
                               ByteNumberAllocator clusterNumberAllocator,
                               ShortNumberAllocator nodeNumberAllocator, Map<String, Byte> clusterNumbers)
        {
            super(fabricNodes, fabricGroups, routingLinks, sysGlobals, table, timeWindows, domains, ranges,
                    globalCounter, clusterNumberAllocator, nodeNumberAllocator);

            this.clusterNumbers = clusterNumbers;
        }
    }

    private static class SyncForwardData extends CloneableDataObject
    {
        SyncLevel12ForwardData level12Data;
        Map<Prototype, ImmutableEventDatagram> eventPrototypes;

        SyncForwardData(SyncLevel12ForwardData level12Data, Map<Prototype, ImmutableEventDatagram> eventPrototypes)
        {
            this.level12Data = level12Data;
            this.eventPrototypes = eventPrototypes;
        }
    }

    private static class SyncLevel3Data extends CloneableDataObject
    {
        Map<Prototype, ImmutableEventDatagram> eventPrototypes;

        SyncLevel3Data(Map<Prototype, ImmutableEventDatagram> eventPrototypes)
        {
            this.eventPrototypes = eventPrototypes;
        }
    }

    private static class SyncLevel3RequestData extends SyncLevel3Data
    {
        Set<String> requestedEventPrototypes;

        SyncLevel3RequestData(Map<Prototype, ImmutableEventDatagram> eventPrototypes,
                              Set<String> requestedEventPrototypes)
        {
            super(eventPrototypes);

            this.requestedEventPrototypes = requestedEventPrototypes;
        }
    }

    private void doJoinSysplex() throws Throwable
    {
        File jarDir = null;
        ExchangeConnection connection = connectToFirstNode();

        try {
            List<FabricNode> fabricNodesCopy = getFabricNodesForReply(false);
            List<FabricGroup> fabricGroups = groupManager.getGroups();

            SyncLevel1ReplyData sync1Data = (SyncLevel1ReplyData)
                    connection.raiseLongInternalRequest(103,
                            createSyncLevel1Data(connection, fabricNodesCopy, fabricGroups));

            // Computed before synchronizeLevel1Entities changes local state, so each map holds
            // only entries this side has and the joined sysplex lacks.
            Map<String, TimeWindow> newTimeWindows =
                    Utils.removeAll(getTimeWindowsCopy(), sync1Data.timeWindows);

            Map<String, DomainConstraintReferenceImpl> newDomains =
                    Utils.removeAll(getDomainConstraintsCopy(), sync1Data.domains);

            Map<String, RangeConstraintReferenceImpl> newRanges =
                    Utils.removeAll(getRangeConstraintsCopy(), sync1Data.ranges);

            synchronizeLevel1Entities(sync1Data);

            // The node that answered the level 1 request is taken as the first entry of its node
            // list.
            FabricNode nodeToJoin = sync1Data.fabricNodes.get(0);

            // Snapshot of the current sysplex members taken before the new node is added, used to
            // decide on backward sync.
            List<FabricNode> sysplexNodes = getFabricNodes();

            // Kept only for the duration of the join; the finally block clears it.
            joinConnection = new Pair<FabricAddress, ExchangeConnection>(nodeToJoin.getFabricAddress(), connection);
            addFabricNodeStep1(nodeToJoin);

            SyncSemanticData semanticData = null;
            Map<Prototype, ImmutableEventDatagram> prototypesForSysplex = null;
            SyncSemanticData sync2Data = null;
            SyncLevel3Data sync3Data = null;
            List<String> duplicatedExtJARs = null;
            List<String> duplicatedLibJARs = null;

            if (context.isCoherenceAgentBound()) {
                Map<String, SemanticType> typesForSysplex = null;

                try {
                    duplicatedExtJARs = removeDuplicatedExtJARs(sync1Data.libJARs);
                    // The joining node's extJARs feed the lib-JAR check and its libJARs the
                    // ext-JAR check; results go to the backward sync as duplicatedLibJARs and
                    // duplicatedExtJARs respectively.
                    duplicatedLibJARs = removeDuplicatedLibJARs(sync1Data.extJARs);

                    List<String> extJarsForSysplex =
                            getExtJARsForSysplex(sync1Data.extJARs, nodeToJoin, sync1Data.getJarDir());

                    updatePackagesScope(sync1Data.exclusionList, sync1Data.packages);
                    // Taken after updatePackagesScope so the index reflects the scoped package set
                    // passed on to synchronizePackagesInNode.
                    int chainRebuildIndex = getChainRebuildIndex(sync1Data.packages);
                    getPackagesForSysplex(sync1Data.packages, nodeToJoin, sync1Data.getJarDir());

                    typesForSysplex = getSemanticTypesForSysplex(extJarsForSysplex, sync1Data);

                    jarDir = FileIOUtils.newFileDir(new File(jarsDir,
                            System.currentTimeMillis() + "_node").getPath());

                    semanticData = new SyncSemanticData(jarDir.getName(), extJarsForSysplex,
                            sync1Data.packages, typesForSysplex);

                    sync2Data = (SyncSemanticData)
                            connection.raiseLongInternalRequest(104,
                                    new SyncLevel2Data(semanticData, sync1Data));
                    // The reply carries the remote side's directory name, so it is replaced with
                    // the local directory created above before the JARs and packages are written
                    // into it.
                    sync2Data.jarDir = jarDir.getName();

                    synchronizeExtJARs(sync2Data.extJARs, jarDir);
                    synchronizePackagesInNode(sync2Data, chainRebuildIndex, jarDir);
                    synchronizeSemanticTypes(sync2Data.semanticTypes);
                }
                catch (Throwable exception) {
                    logInternalRequestError(exception, 104);
                    logError("Synchronization of JARs, packages and semantic types failed.");
                    // Undoes addFabricNodeStep1 so the node that was going to be joined is not
                    // left half-added when semantic sync fails.
                    doRemoveFabricNodeStep1(nodeToJoin);

                    throw exception;
                }

                prototypesForSysplex = getPrototypesForSysplex(sync1Data.eventPrototypes, typesForSysplex);

                try {
                    sync3Data = (SyncLevel3Data)
                            connection.raiseLongInternalRequest(105,
                                    new SyncLevel3RequestData(prototypesForSysplex, sync1Data.eventPrototypes));

                    synchronizeEventPrototypes(sync3Data.eventPrototypes);
                }
                catch (Throwable exception) {
                    logInternalRequestError(exception, 105);
                    logError("Synchronization of event prototypes failed.");
                    // Same rollback for a failed event-prototype sync; the JAR directory is still
                    // deleted by the finally block.
                    doRemoveFabricNodeStep1(nodeToJoin);

                    throw exception;
                }
            }

            List<RoutingTable.Link> sysplexRoutingLinks = sync1Data.routingLinks;

            RoutingTable.Link firstNodeLink = routingTable.addLink(node, nodeToJoin, connection);

            // Backward sync is needed only when this side already has sysplex members; they must
            // learn about the joined sysplex and get the link just created to the first node.
            if (!sysplexNodes.isEmpty()) {
                sync1Data.routingLinks.add(firstNodeLink);
                synchronizeNodesBackward(sysplexNodes, sync1Data, sync2Data,
                        duplicatedExtJARs, duplicatedLibJARs, sync3Data);
            }

            bindConnection(connection, nodeToJoin.getFabricAddress());
            addFabricNode(nodeToJoin, true, true);

            sysplexSynchronizer.resetToken(sync1Data.tokenId);

            List<RoutingTable.Link> newRoutingLinks = new ArrayList<RoutingTable.Link>();

            // The first entry of sync1Data.fabricNodes is the node connected to; only the
            // remaining nodes, if any, are synchronized forward.
            if (sync1Data.fabricNodes.size() > 1) {
                newRoutingLinks.addAll(
                    synchronizeNodesForward(connection,
                        sync1Data.fabricNodes.subList(1, sync1Data.fabricNodes.size()),
                        createSyncLevel12ForwardData(sync1Data, fabricNodesCopy, fabricGroups,
                                routingTable.getLinks(), newTimeWindows, newDomains, newRanges, semanticData),
                        prototypesForSysplex));

                // Routing links from the level 1 reply are added only when forward sync ran, after
                // the new links have been created.
                routingTable.addLinks(sysplexRoutingLinks);
                routingTable.addLinks(newRoutingLinks);
            }

            ((AbstractApiKeyManager) context.getHTTPAuthenticationManager().getApiKeyManager()).
                                             propagateDataToSysplex(sync1Data.apiKeyReplicatedData);
            context.getDropBoxManagerRemote().getDropBoxTableManager().
                                              propagateDropBoxTableToSysplex(sync1Data.dropBoxTable);

            broadcastWithAckToNodes(102, newRoutingLinks);
        }
        catch (Throwable exception) {
            // Any failure after connecting closes the connection, including failures after
            // bindConnection and addFabricNode have already run.
            connection.close(false);

            throw exception;
        }
        finally {
            // The temporary JAR directory is removed on success as well as failure, so every step
            // that reads JAR files from it must finish inside the try block.
            if (jarDir != null) {
                FileIOUtils.deleteFileDir(jarDir);
            }

            // Cleared in every outcome so no later request sees a connection from a finished or
            // aborted join.
            joinConnection = null;
        }
    }

    private Throwable processJoinFailure(Throwable exception)
    {
        // Memory exhaustion is handed to the handler first and is not logged again below.
        if (exception instanceof OutOfMemoryError) {
            handle((OutOfMemoryError) exception);
        }

        Throwable joinError;

        // A PseudoExchangeException only wraps the real cause, so the cause is returned and the
        // wrapper is not logged.
        if (!(exception instanceof PseudoExchangeException)) {
            joinError = exception;

            if (!(exception instanceof OutOfMemoryError)) {
                logException(exception, true);
            }
        }
        else {
            joinError = exception.getCause();
        }

        onSysplexUpdate(ModeratorAdvisoryType.ATTACH_TO_SYSPLEX_FAILED, null);
        logError("Node " + getNodePrintName() + " failed " + getPeerStateFailed() + ".");

        // Any state other than joining or merging is taken to be a rejoin.
        if (peerState == PeerState.JOINING_SPX) {
            peerState = PeerState.JOIN_SPX_FAILED;
        }
        else if (peerState == PeerState.MERGING_SPX) {
            peerState = PeerState.MERGE_SPX_FAILED;
        }
        else {
            peerState = PeerState.REJOIN_SPX_FAILED;
        }

        return joinError;
    }

    private void processJoinCompletion(boolean fromScavenger, boolean firstTime, boolean noJoin,
                                           boolean isRealJoin)
    {
        // Runs only on the first attempt or after a real join; other completions leave peerState
        // unchanged.
        if (firstTime || isRealJoin) {
            if (!inSysplex()) {
                peerState = PeerState.STANDALONE;

                if (!fromScavenger) {
                    if (firstTime) {
                        logInfo("FAIR: No active Fabric Nodes detected. Assuming the role of a standalone root.");

                        // An exception here is ignored, so the node stays standalone even if
                        // cluster registration failed.
                        try {
                            updateNodeAddress(acquireClusterNumber(), acquireNodeNumber());
                            addFabricNodeToCluster(node, true);
                        }
                        catch (FabricException exception) {
                        }
                    }

                    // With noJoin the scavenger is never started, so no further join attempts
                    // follow.
                    if (!noJoin) {
                        scavenger.start();
                    }
                }
            }
            else {
                onSysplexUpdate(ModeratorAdvisoryType.ATTACHED_TO_SYSPLEX, null);
                // Reads peerState before it is set to JOINED_SPX, to choose between the merge and
                // the join message.
                logInfo(peerState == PeerState.MERGING_SPX ? "Sysplexes [" + getDomain() + "] merged." :
                        "Node " + getNodePrintName() + " joined " + getSysplexPrintName() + ".");

                peerState = PeerState.JOINED_SPX;
            }
        }
    }

    private ExchangeConnection connectToFirstNode() throws Exception
    {
        // Primary links are tried first; the backup pass gets the primary error so the last
        // failure is reported when both lists fail.
        Pair<ExchangeConnection, Exception> primaryResult =
                doFirstConnect(scavenger.absentNodes, scavenger.primaryLinks, null);

        if (primaryResult.first != null) {
            return primaryResult.first;
        }
        else {
            Pair<ExchangeConnection, Exception> backupResult =
                    doFirstConnect(scavenger.backupAbsentNodes, scavenger.backupLinks, primaryResult.second);

            if (backupResult.first != null) {
                return backupResult.first;
            }
            else {
                // Wrapped so processJoinFailure reports the underlying cause; a generic error is
                // used when no attempt produced an exception.
                throw new PseudoExchangeException(backupResult.second != null ? backupResult.second :
                        new ExchangeException("Suitable discovery links not found."));
            }
        }
    }

    private Pair<ExchangeConnection, Exception> doFirstConnect(Set<String> nodes,
                                                               Map<String, List<DiscoveryLink>> links,
                                                               Exception resultError)
    {
        Iterator<String> iter = nodes.iterator();

        while (iter.hasNext()) {
            String nodeName = iter.next();
            // Each node is removed from the set before it is tried, so a failed node is not
            // retried by a later pass over the same set.
            iter.remove();

            logInfo("Connecting to node " + FabricNode.getPrintName(nodeName) + "...");

            // For each node its links are tried in order; the first link that connects, is
            // accepted by request 101 and measures latency wins.
            for (DiscoveryLink link : links.get(nodeName)) {
                ExchangeConnection connection;

                try {
                    connection = ((ExchangeConnection) establishConnection(link.getLinkAddress(), connectionTimeout));
                }
                catch (Exception exception) {
                    resultError = exception;
                    logException(exception, false, "Connecting to " + link.getLinkAddress() + " failed.");

                    continue;
                }

                try {
                    connection.raiseLongInternalRequest(101,
                            new JoinData(node.getName(), nodeName));
                }
                catch (Exception exception) {
                    resultError = exception;

                    // 6014: the remote node has not completed its initialization yet
                    if (exception instanceof ExchangeException &&
                        ((ExchangeException) exception).getErrorCode() == 6014) {
                        logWarning(exception.getMessage());
                    }
                    else {
                        logInternalRequestError(exception, 101);
                    }

                    // A connection that was opened but failed a later step is closed before the
                    // next link is tried.
                    connection.close(true);
                    continue;
                }

                try {
                    connection.calculateLatency();
                }
                catch (Exception exception) {
                    resultError = exception;
                    logException(exception, true, "Calculation of latency failed.");

                    connection.close(true);
                    continue;
                }

                return new Pair<ExchangeConnection, Exception>(connection, null);
            }
        }

        return new Pair<ExchangeConnection, Exception>(null, resultError);
    }

    private void synchronizeNodesBackward(List<FabricNode> fabricNodes, SyncLevel1ReplyData reply1Data,
                                          SyncSemanticData semanticData, List<String> duplicatedExtJARs,
                                          List<String> duplicatedLibJARs, SyncLevel3Data sync3Data)
            throws Exception
    {
        // The first-node entry is removed again before the level 1 backward broadcast;
        // addFabricNode adds it for real afterwards.
        doRemoveFabricNodeStep1(reply1Data.fabricNodes.get(0));
        broadcastWithAckToNodesSpecial(106,
                createSyncLevel1BackwardData(reply1Data));

        if (context.isCoherenceAgentBound()) {
            // JARs are copied to the existing members before the level 2 broadcast, which refers
            // to the same directory.
            copyJARsToNodes(fabricNodes, semanticData.getJarDir());

            broadcastWithAckToNodes(107,
                    new SyncLevel2BackwardData(reply1Data.exclusionList, semanticData,
                            duplicatedExtJARs, duplicatedLibJARs), longReplyTimeout);

            broadcastWithAckToNodes(105,
                    new SyncLevel3Data(sync3Data.eventPrototypes), longReplyTimeout);
        }
    }

    private static class JoinData extends CloneableDataObject
    {
        String joiningNodeName;
        String sysplexNodeName;

        JoinData(String joiningNodeName, String sysplexNodeName)
        {
            this.joiningNodeName = joiningNodeName;
            this.sysplexNodeName = sysplexNodeName;
        }
    }

    private static class JoinReplyData extends CloneableDataObject
    {
        FabricAddress fabricAddress;

        JoinReplyData(FabricAddress fabricAddress)
        {
            this.fabricAddress = fabricAddress;
        }
    }

    private class JoinRequestListener
            extends AbstractExchange.InternalRequestListener<JoinData, ExchangeConnection>
    {
        private JoinRequestListener()
        {
            super();
        }

        @Override
        InternalEvent onRequest(FabricAddress sourceAddress, JoinData data, ExchangeConnection connection)
                throws Exception
        {
            logInfo("Node " + FabricNode.getPrintName(data.joiningNodeName) +
                    " is attempting to join node " + getNodePrintName() + " in " + getSysplexPrintName() + "...");

            // Checks run under a lock so that concurrent join requests see a consistent state; the
            // actual handling then goes through the synchronizer.
            synchronized(this) {
                if (!connection.isValid) {
                    throw new ExchangeException("Connection is not valid.");
                }

                if (peerState == PeerState.UNDEFINED) {
                    logWarning("Initialization of node " + getNodePrintName() + " still not completed.");
                    // Code 6014 lets the joining side tell a not-yet-initialized node from a real
                    // failure and only warn about it.
                    throw new ExchangeException(6014,
                                                "Initialization of node " + getNodePrintName() +
                                                " still not completed.");
                }

                if (isJoinInProgress) {
                    throw new ExchangeException("Joining node " + getNodePrintName() + " to " + getSysplexPrintName() +
                            " is in progress.");
                }

                if (isDetachInProgress) {
                    throw new ExchangeException("Detaching node " + getNodePrintName() + " from " +
                            getSysplexPrintName() + " is in progress.");
                }
            }

            return createInternalEvent(sysplexSynchronizer.invoke(ON_JOIN_REQUEST_METHOD, data, connection));
        }

        @Override
        String getNodeName(FabricAddress sourceAddress, JoinData data)
        {
            return data.joiningNodeName;
        }
    }

    private JoinReplyData onJoinRequest(JoinData data, NodeExchangeConnection connection) throws Exception
    {
        if (connection.isValid) {
            // Rejects a connection that reached a node other than the one discovered under that
            // name.
            if (!node.getName().equals(data.sysplexNodeName)) {
                throw new ExchangeException("Node names mismatch: " + FabricNode.getPrintName(data.sysplexNodeName) +
                        " discovered, but " + getNodePrintName() + " connected.");
            }

            logInfo("Node " + FabricNode.getPrintName(data.sysplexNodeName) + " is in Join.");
            sysplexSynchronizer.startJoin(connection, data.joiningNodeName);

            return new JoinReplyData(node.getFabricAddress());
        }
        else {
            throw new ExchangeException("Connection is not valid.");
        }
    }

    private class JoinConfirmEventListener
            extends AbstractExchange.InternalEventListener<List<RoutingTable.Link>, NodeExchangeConnection>
    {
        private JoinConfirmEventListener()
        {
            super();
        }

        @Override
        void onEvent(FabricAddress sourceAddress, List<RoutingTable.Link> routingLinks, final NodeExchangeConnection connection)
                throws Exception
        {
            // The join monitor is suspended before the joining nodes are marked ready and
            // announced.
            sysplexSynchronizer.suspendJoinMonitor();

            routingTable.addLinks(routingLinks);

            // Nodes are marked ready before listeners are notified, and the list is cleared so
            // they are not announced twice.
            if (sysplexSynchronizer.joiningNodes != null) {
                sysplexSynchronizer.joiningNodes.forEach(node -> node.setReady(true));
                sysplexSynchronizer.joiningNodes.forEach(RuntimeExchange.this::notifyOnAddNode);
                sysplexSynchronizer.joiningNodes = null;
            }

            Utils.sleep(100L);
            acknowledgeBroadcast(routingLinks, connection, sourceAddress);

            // Token passing restarts only when the synchronizer reports that the join is complete.
            if (sysplexSynchronizer.completeJoin(connection, true)) {
                sysplexSynchronizer.startTokenPassing();
            }

            logInfo("Node " + getFabricNodePrintName(sourceAddress) + " joined " + getSysplexPrintName() + ".");
        }
    }

    private String getPeerStateInfo()
    {
        switch (peerState) {
            case JOINING_SPX : return "joining " + getSysplexPrintName();
            case REJOINING_SPX : return "rejoining " + getSysplexPrintName();
            case MERGING_SPX : return "merging " + getSysplexPrintName("Sysplexes");

            default: return "Undefined";
        }
    }

    private String getPeerStateFailed()
    {
        switch (peerState) {
            case JOINING_SPX : return "to join " + getSysplexPrintName();
            case REJOINING_SPX : return "to rejoin " + getSysplexPrintName();
            case MERGING_SPX : return "to merge " + getSysplexPrintName("Sysplexes");

            default: return "Undefined";
        }
    }

    List<Object> getJoinInfo()
    {
        return sysplexSynchronizer.getJoinInfo();
    }

    private List<RoutingTable.Link> synchronizeNodesForward(ExchangeConnection connection, List<FabricNode> newNodes,
                                                            SyncLevel12ForwardData syncData,
                                                            Map<Prototype, ImmutableEventDatagram> eventPrototypes)
            throws Exception
    {
        // Prototypes are not sent without a coherence agent, and an empty map is sent as null.
        if (!context.isCoherenceAgentBound() || eventPrototypes != null && eventPrototypes.isEmpty()) {
            eventPrototypes = null;
        }

        try {
            connection.raiseLongInternalRequest(108,
                    syncData != null ? new SyncForwardData(syncData, eventPrototypes) : null);
        }
        catch (Exception exception) {
            logInternalRequestError(exception, 108);
            logError("Forward synchronization failed.");

            throw exception;
        }

        return addNewNodes(newNodes);
    }
}
