package com.alvitra.sef.dispatcher;
import com.alvitra.lib.numalloc.ByteNumberAllocator;
import com.alvitra.lib.numalloc.ShortNumberAllocator;
import com.alvitra.lib.utils.Pair;
import com.alvitra.lib.utils.TimeWindow;
import com.alvitra.runtime.PeerState;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.discovery.DirectoryTable;
import com.alvitra.sef.dropbox.DropBoxTable;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.exchange.FabricExchange;
import com.alvitra.sef.exchange.OutOfMemoryErrorHandler;
import com.alvitra.sef.group.FabricGroup;
import com.alvitra.sef.pkg.PackageDescriptor;
import com.alvitra.sef.security.Groups;
import com.alvitra.sef.security.Organizations;
import com.alvitra.sef.security.UserState;
import com.alvitra.sef.security.Users;
import com.alvitra.sef.utils.Utils;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

class RuntimeExchange extends AbstractExchange implements FabricExchange, RuntimeExchangeEventPublisher, OutOfMemoryErrorHandler {

    private static final VersionData PROTOCOL_VERSION;

    // Suspends the join monitor while a join request is being processed.
    abstract class AbstractJoinRequestListener<TRequestData, TConnection extends AbstractExchange.AbstractExchangeConnection>
            extends AbstractExchange.InternalRequestListener<TRequestData, TConnection> {

        @Override
        InternalEvent onRequest(FabricAddress sourceAddress, TRequestData data, TConnection connection) throws Exception {
            // The monitor is resumed only when doOnRequest returns normally; if it throws,
            // resumeJoinMonitor is skipped and the suspension is left for the caller or
            // completeJoin to clear.
            sysplexSynchronizer.suspendJoinMonitor();
            InternalEvent reply = doOnRequest(sourceAddress, data, connection);
            sysplexSynchronizer.resumeJoinMonitor();
            return reply;
        }

        abstract InternalEvent doOnRequest(FabricAddress sourceAddress, TRequestData data, TConnection connection) throws Exception;
    }

    private static class SyncLevel1Data extends AbstractSyncData {
        
        int    latency;
        AbstractExchange.VersionData    version;
        String    domain;
        List<String>    clusters;
        String    discoveryModuleClass;
        boolean    coherenceEnabled;
        String    timezone;
    	String authenticationModuleClass;
    	String userName;
    	String digest;
    	boolean presence;
        private boolean anonymousRegistration;
        private boolean webAppTokenAuthentication;
    	
        SyncLevel1Data(List<FabricNode> fabricNodes, List<FabricGroup> fabricGroups,
        		List<RoutingTable.Link> routingLinks, 
        		SysGlobals sysGlobals,
        		DirectoryTable directoryTable, 
        		Map<String, TimeWindow> timeWindows, 
        		Map<String, DomainConstraintReferenceImpl> domains, 
        		Map<String, RangeConstraintReferenceImpl> ranges, 
        		long globalCounter) {
            super(fabricNodes, fabricGroups, routingLinks, sysGlobals, directoryTable, timeWindows, domains, ranges, globalCounter);
        }
    }
    
    private static class SyncLevel1ReplyData extends AbstractSyncLevel12BackwardData {
        
        String jarDir;
        Set<String>   extJARs;
        Set<String>   libJARs;
        Map<String, SyncPackageData> packages;
        Set<String>   semanticTypes;
        Set<String>   eventPrototypes;
        
        SyncLevel1ReplyData(
        		List<FabricNode> fabricNodes, 
        		List<FabricGroup> fabricGroups,
        		List<RoutingTable.Link> routingLinks,
        		SysGlobals sysGlobals,
        		DirectoryTable directoryTable, 
        		Map<String, TimeWindow> timeWindows, 
        		Map<String, DomainConstraintReferenceImpl> domains, 
        		Map<String, RangeConstraintReferenceImpl> ranges, 
        		long globalCounter, 
        		ByteNumberAllocator clusterNumberAllocator,
        		ShortNumberAllocator nodeNumberAllocator,
        		Map<String, String> advancedParameters,
        		Map<String, Byte> clusterNumbers,
        		Map<String, Short> nodeNumbers,
        		UUID fabricUid,
        		long tokenId) {
        	super(fabricNodes, fabricGroups, routingLinks, sysGlobals, directoryTable, timeWindows, domains, ranges, globalCounter, 
        			clusterNumberAllocator, nodeNumberAllocator, advancedParameters, clusterNumbers, nodeNumbers, fabricUid, tokenId);
        }
        
        File getJarDir() {
            return new File(jarDir);
        }
    }
    
    private class SyncLevel1RequestListener extends AbstractJoinRequestListener<SyncLevel1Data, NodeExchangeConnection> {

        @Override
        InternalEvent doOnRequest(FabricAddress sourceAddress, SyncLevel1Data data, NodeExchangeConnection connection) throws Exception {

            connection.latency = data.latency;
            
            // The first entry of fabricNodes is the joining node itself; any later entries are
            // nodes it already knew about.
            FabricNode joiningNode = data.fabricNodes.get(0);
            
            try {
                checkVersion(data.version, "node");
                
                checkDomain(data.domain);
                checkClusters(data.clusters);
                
                checkNodeNames(data.fabricNodes);
                checkDiscovery(data.discoveryModuleClass);
                checkCoherence(data.coherenceEnabled);
                checkTimezone(data.timezone);
                
                // Security is checked last among the checks because it calls
                // connection.authenticate, and the cheaper configuration mismatches should be
                // rejected first.
                checkSecurity(data, connection);
                
                // Cluster numbers are synchronized before node addresses, because each node
                // address is built from its cluster number.
                synchronizeClusterNumbers(data.clusters);
                Map<String, Short> nodeNumbers = synchronizeNodeAddresses(data.fabricNodes);
                
                // The group list is captured before the joining node's groups are merged, so the
                // reply returns only the groups the sysplex already had.
                List<FabricGroup> sysplexGroups = groupManager.getGroups();
                synchronizeFabricGroups(data.fabricGroups);
                
                synchronizeGlobalVariablesInSysplex(data.sysGlobals);

                DirectoryTable sysplexDirectoryTable = synchronizeDirectoryTableInSysplex(data.directoryTable);
                
                // The sysplex time windows, domains and ranges are copied before the joining
                // node's entries are merged, so the reply carries the sysplex's own state and not
                // the merged result.
                Map<String, TimeWindow> sysplexTimeWindows = getTimeWindowsCopy();
                synchronizeTimeWindowsInSysplex(data.timeWindows, false);
                
                Map<String, DomainConstraintReferenceImpl> sysplexDomains = getDomainConstraintsCopy();
                Map<String, RangeConstraintReferenceImpl> sysplexRanges = getRangeConstraintsCopy();
                synchronizeDataConstraintsInSysplex(data.domains, data.ranges, false);

                synchronizeGlobalCounter(data.globalCounter);
                
                InternalEvent<SyncLevel1ReplyData> reply = createSyncLevel1Reply(sysplexGroups, sysplexDirectoryTable, sysplexTimeWindows, sysplexDomains, sysplexRanges, nodeNumbers);
                
                RoutingTable.Link routingLink = routingTable.makeLink(joiningNode, node, connection);
                
                // A standalone node takes in the joiner and all of its peers at once and links
                // them directly. Inside a sysplex only the joining node is added, as a first step,
                // and the synchronizer finishes the join later.
                if (!inSysplex()) {
                    bindConnection(connection.getNetworkAddress(), joiningNode.getFabricAddress());
                    
                    addFabricNodes(data.fabricNodes, false);
                    
                    // The link to the joining node is added to the joiner's own links so that a
                    // single addLinks call installs the whole topology.
                    data.routingLinks.add(routingLink);
                    routingTable.addLinks(data.routingLinks);
                } else {
                    addFabricNodeStep1(joiningNode);
                    sysplexSynchronizer.joiningNode = joiningNode;
                }
                
                // The peer state is set only after every check and merge has succeeded and the
                // reply has been built.
                peerState = PeerState.JOINED_SPX;
                
                return reply;
            } catch (Exception exception) {
                sysplexSynchronizer.completeJoin(connection, false);
                throw exception;
            }
        }

        @Override
        String getNodeName(FabricAddress sourceAddress, SyncLevel1Data data) {
            return data.fabricNodes.get(0).getName();
        }
    }

    private void checkVersion(VersionData version, String entity) throws ExchangeException {
        // A joining peer may be newer than this protocol version but not older; compareTo > 0
        // means the local version is higher.
        if (PROTOCOL_VERSION.compareTo(version) > 0) {
            throw new ExchangeException("Protocol version incompatibility. Connecting " + entity + " version " + version
                    + " is older than protocol version " + PROTOCOL_VERSION + ".");
        }
    }

    private void checkDomain(String nodeDomain) throws ExchangeException {
        if (!context.domain.equalsIgnoreCase(nodeDomain)) {
            throw new ExchangeException("Node domain '" + nodeDomain + "' does not match the sysplex domain '"
                    + context.domain + "'.");
        }
    }

    private void checkClusters(List<String> clusters) throws ExchangeException {
        if (isClustered()) {
            // A clustered sysplex requires a non-null cluster list. A null list marks an
            // unclustered node; an empty list is still accepted here.
            if (clusters == null) {
                throw new ExchangeException("Unclustered node cannot join the clustered sysplex.");
            }
        } else if (clusters != null) {
            throw new ExchangeException("Clustered node cannot join the unclustered sysplex.");
        }
    }

    private void checkNodeNames(List<FabricNode> newFabricNodes) throws ExchangeException {
        for (FabricNode fabricNode : newFabricNodes) {
            // Names are compared case-sensitively with the local node and the known fabric nodes.
            // Duplicates within newFabricNodes itself are not detected here.
            if (node.getName().equals(fabricNode.getName()) || containsFabricNode(fabricNode.getName())) {
                throw new ExchangeException("Node with name '" + fabricNode.getName() + "' already exists in the sysplex.");
            }
        }
    }

    private void checkDiscovery(String discoveryModuleClass) throws ExchangeException {
        // The module class names must match exactly. A null discoveryModuleClass throws
        // NullPointerException, not ExchangeException.
        if (!discoveryModuleClass.equals(context.discoveryModule.getClass().getName())) {
            throw new ExchangeException("Node Discovery Module differs from the sysplex Discovery Module.");
        }
    }

    private void checkCoherence(boolean coherenceEnabled) throws ExchangeException {
        if (context.isCoherenceAgentBound()) {
            if (!coherenceEnabled) {
                throw new ExchangeException("Node with coherence disabled cannot join the sysplex with coherence enabled.");
            }
        } else if (coherenceEnabled) {
            throw new ExchangeException("Node with coherence enabled cannot join the sysplex with coherence disabled.");
        }
    }

    // Time zones match when they share the raw offset and the daylight saving usage.
    private void checkTimezone(String nodeTimezone) throws ExchangeException {
        TimeZone nodeTZ = TimeZone.getTimeZone(nodeTimezone);
        TimeZone sysplexTZ = TimeZone.getTimeZone(getTimezone());
        if (nodeTZ.getRawOffset() == sysplexTZ.getRawOffset() && nodeTZ.useDaylightTime() == sysplexTZ.useDaylightTime()) {
            return;
        }
        throw new ExchangeException("Node timezone '" + nodeTZ.getID() + "' does not match the sysplex timezone '"
                + sysplexTZ.getID() + "'.");
    }

    private void checkSecurity(SyncLevel1Data nodeData, NodeExchangeConnection connection) throws Exception {
        if (context.isSecurityEnabled()) {
            // With security on, the node must run the same authentication module and must
            // authenticate. Presence, anonymous registration and Web App Token authentication must
            // then be either on for both sides or off for both.
            if (nodeData.authenticationModuleClass == null) {
                throw new ExchangeException("Node with security disabled cannot join the sysplex with security enabled.");
            }
            if (!nodeData.authenticationModuleClass.equals(context.securityManagerImpl.getAuthenticationModule()
                    .getClass().getName())) {
                throw new ExchangeException("Node Authentication Module differs from the sysplex Authentication Module.");
            }
            // A failed authentication throws, which aborts the join before any of the flag
            // comparisons below are made.
            connection.authenticate(nodeData.userName, nodeData.digest);
            if (context.isPresenceEnabled() && !nodeData.presence) {
                throw new ExchangeException("Node with presence disabled cannot join the sysplex with presence enabled.");
            }
            if (!context.isPresenceEnabled() && nodeData.presence) {
                throw new ExchangeException("Node with presence enabled cannot join the sysplex with presence disabled.");
            }
            if (anonymousRegistration && !nodeData.anonymousRegistration) {
                throw new ExchangeException("Node with anonymous registration disabled cannot join the sysplex with anonymous registration enabled.");
            }
            if (!anonymousRegistration && nodeData.anonymousRegistration) {
                throw new ExchangeException("Node with anonymous registration enabled cannot join the sysplex with anonymous registration disabled.");
            }
            if (webAppTokenAuthentication && !nodeData.webAppTokenAuthentication) {
                throw new ExchangeException("Node with Web App Token authentication disabled cannot join the sysplex with Web App Token authentication enabled.");
            }
            if (!webAppTokenAuthentication && nodeData.webAppTokenAuthentication) {
                throw new ExchangeException("Node with Web App Token authentication enabled cannot join the sysplex with Web App Token authentication disabled.");
            }
        } else if (nodeData.userName != null) {
            throw new ExchangeException("Node with security enabled cannot join the sysplex with security disabled.");
        }
    }

    private void addFabricNodes(List<FabricNode> fabricNodes, boolean outgoing) {
        // The synchronizer keeps the whole batch so it can finish the join. Each node stays not
        // ready until that happens.
        sysplexSynchronizer.joiningNodes = fabricNodes;
        for (FabricNode fabricNode : fabricNodes) {
            fabricNode.setReady(false);
            addFabricNode(fabricNode, false, outgoing);
        }
    }

    // Updates the local node address and notifies the connected clients about it.
    private void updateNodeAddress(byte clusterNumber, short nodeNumber) {
        // Nothing is changed or broadcast when the address is already current.
        if (getNodeAddress().needUpdate(clusterNumber, nodeNumber)) {
            node.updateAddress(clusterNumber, nodeNumber);
            synchronized (clientConnections) {
                if (!clientConnections.isEmpty()) {
                    // The client connections are recreated under their own lock, because their
                    // keys depend on the node address that just changed.
                    Utils.recreate(clientConnections);
                }
            }
            // Clients are notified with an acknowledged broadcast of type 29 that carries the new
            // cluster and node numbers.
            broadcastWithAckToClients(29, new Pair<>(clusterNumber, nodeNumber), null);
        }
    }

    private Map<String, Short> synchronizeNodeAddresses(List<FabricNode> fabricNodes) throws ExchangeException {
        Map<String, Short> result = new HashMap<String, Short>();
        for (FabricNode fabricNode : fabricNodes) {
            // Every incoming node gets a fresh number from the local allocator, replacing whatever
            // address it arrived with. How the allocator behaves when it runs out is up to
            // acquireNodeNumber.
            short nodeNumber = acquireNodeNumber();
            fabricNode.updateAddress(getClusterNumber(fabricNode), nodeNumber);
            result.put(fabricNode.getName(), nodeNumber);
        }
        return result;
    }

    private void synchronizeNodeAddressesInNode(Map<String, Short> nodeNumbers) {
        // The map must hold an entry for the local node and, inside a sysplex, for every known
        // fabric node; a missing name throws NullPointerException when it is unboxed.
        updateNodeAddress(getClusterNumber(node), nodeNumbers.get(node.getName()).shortValue());
        if (inSysplex()) {
            for (FabricNode fabricNode : getFabricNodes()) {
                fabricNode.updateAddress(getClusterNumber(fabricNode), nodeNumbers.get(fabricNode.getName()).shortValue());
            }
            // After the addresses change, the node list and the token ring are rebuilt, and the
            // node connections are recreated, because their keys depend on those addresses.
            recreateFabricNodes();
            sysplexSynchronizer.recreateTokenRing();
        }
        synchronized (nodeConnections) {
            if (!nodeConnections.isEmpty()) {
                Utils.recreate(nodeConnections);
            }
        }
    }
    
    private static class SyncPackageData extends AbstractPackageData {

        private List<String>  jars;
        /**
         * The sysplex is the default source, the descriptor-only constructor marks the source as
         * the node, and the longest constructor sets it explicitly.
         */
        private PackageSource source = PackageSource.SYSPLEX;
        private boolean isLoaded = false;
        
        SyncPackageData(PackageDescriptor descriptor, boolean isLoaded) {
            super(descriptor);
            this.isLoaded = isLoaded;
            this.source = PackageSource.NODE;
        }
        
        SyncPackageData(com.alvitra.repository.pkg.Package pkg, PackageDescriptor descriptor, boolean isLoaded) {
            super(descriptor, pkg);
            this.isLoaded = isLoaded;
        }
        
        SyncPackageData(com.alvitra.repository.pkg.Package pkg, List<String> jars, PackageDescriptor descriptor, PackageSource source, boolean isLoaded) {
            this(pkg, descriptor, isLoaded);
            this.jars = jars;
            this.source = source;
        }
    }
    
    private static class AbstractSyncLevel12Data extends AbstractSyncData {
        
        ByteNumberAllocator clusterNumberAllocator;
        ShortNumberAllocator  nodeNumberAllocator;
        
        AbstractSyncLevel12Data(List<FabricNode> fabricNodes, List<FabricGroup> fabricGroups,
        						List<RoutingTable.Link> routingLinks, 
        						SysGlobals sysGlobals,
        						DirectoryTable directoryTable, 
        						Map<String, TimeWindow> timeWindows, 
        						Map<String, DomainConstraintReferenceImpl> domains, 
        						Map<String, RangeConstraintReferenceImpl> ranges, 
        						long globalCounter,
        						ByteNumberAllocator clusterNumberAllocator,
        						ShortNumberAllocator nodeNumberAllocator) {
            super(fabricNodes, fabricGroups, routingLinks, sysGlobals, directoryTable, timeWindows, domains, ranges, globalCounter);
            this.clusterNumberAllocator = clusterNumberAllocator;
            this.nodeNumberAllocator = nodeNumberAllocator;
        }
    }
    
    private static class AbstractSyncLevel12BackwardData extends AbstractSyncLevel12Data {
        
        UUID   fabricUid;
        long   tokenId;
        UserState anonymousUser;
        Map<String, String> advancedParameters;
        
        // Cluster support
        Map<String, Byte>  clusterNumbers;
        Map<String, Short> nodeNumbers;
        
        // User Store
        Users users;
        Groups groups;
        // Organization Store
        Organizations organizations;
        RowSet vCardTable;
        RowSet vCardPhotoTable;
        AbstractApiKeyManager.ApiKeyReplicatedData apiKeyReplicatedData;
        DropBoxTable dropBoxTable;
        
        AbstractSyncLevel12BackwardData(List<FabricNode> fabricNodes, List<FabricGroup> fabricGroups,
        		                        List<RoutingTable.Link> routingLinks, 
        		                        SysGlobals sysGlobals,
        		                        DirectoryTable directoryTable, 
        		                        Map<String, TimeWindow> timeWindows, 
        		                        Map<String, DomainConstraintReferenceImpl> domains, 
        		                        Map<String, RangeConstraintReferenceImpl> ranges, 
        		                        long globalCounter,
        		                        ByteNumberAllocator clusterNumberAllocator,
        		                        ShortNumberAllocator nodeNumberAllocator,
        		                        Map<String, String> advancedParameters,
        		                        Map<String, Byte>   clusterNumbers,
        		                        Map<String, Short>  nodeNumbers,
        		                        UUID fabricUid,
        		                        long tokenId) {
            super(fabricNodes, fabricGroups, routingLinks, sysGlobals, directoryTable, timeWindows, domains, ranges, globalCounter, 
            		clusterNumberAllocator, nodeNumberAllocator);
            this.advancedParameters = advancedParameters;
            this.clusterNumbers = clusterNumbers;
            this.nodeNumbers = nodeNumbers;
            this.fabricUid = fabricUid;
            this.tokenId = tokenId;
        }
    }

    private InternalEvent createSyncLevel1Reply(List<FabricGroup> sysplexGroups, DirectoryTable directoryTable,
            Map<String, TimeWindow> timeWindows, Map<String, DomainConstraintReferenceImpl> domains,
            Map<String, RangeConstraintReferenceImpl> ranges, Map<String, Short> nodeNumbers) throws Exception {
        SyncLevel1ReplyData data = new SyncLevel1ReplyData(getFabricNodesForReply(false), sysplexGroups,
                routingTable.getLinks(), getSysGlobals(), directoryTable, timeWindows, domains, ranges, globalCounter,
                clusterNumberAllocator, nodeNumberAllocator, advancedParameters, clusterNumbers, nodeNumbers, fabricUid,
                sysplexSynchronizer.getTokenId());
        // The user, group, organization and vCard stores go into the reply only when security is
        // enabled. The API key data and the drop box table are always sent.
        if (context.isSecurityEnabled()) {
            data.anonymousUser = getAnonymousUser();
            data.users = context.securityManagerImpl.getUsersStore();
            data.groups = context.securityManagerImpl.getGroupsStore();
            data.organizations = context.securityManagerImpl.getOrganizationsStore();
            data.vCardTable = context.securityManagerImpl.getVCardTable();
            data.vCardPhotoTable = context.securityManagerImpl.getVCardPhotoTable();
        }
        data.apiKeyReplicatedData = ((AbstractApiKeyManager) context.getHTTPAuthenticationManager().getApiKeyManager())
                .getApiKeyReplicatedData();
        data.dropBoxTable = context.getDropBoxManagerRemote().getDropBoxTableManager().getDropBoxTable();
        if (context.isCoherenceAgentBound()) {
            fillCoherenceEntities(data);
        }
        return createInternalEvent(data);
    }

    // The local node goes first, followed by the known fabric nodes.
    private List<FabricNode> getFabricNodesForReply(boolean forClient) {
        // The capacity of one plus the node count leaves room for the local node ahead of the
        // others.
        List<FabricNode> result = new ArrayList<FabricNode>(getFabricNodesNumber() + 1);
        // The local node is sent as a copy: with non-local scope for clients and with global scope
        // for peers. The other fabric nodes are added as they are.
        result.add(forClient ? node.copyWithNonLocalScope() : node.copyWithGlobalScope());
        result.addAll(getFabricNodes());
        return result;
    }

    boolean anonymousRegistration = true;
    
    Map<String, String> advancedParameters = new HashMap<String, String>();

    UUID fabricUid = UUID.randomUUID();
    /**
     * The counter is a boxed Long and is unboxed when passed to the reply constructor, so it must
     * never be null.
     */
    Long globalCounter = 0L;
    
    transient boolean webAppTokenAuthentication = true;
    
    transient RuntimeContext context;
    
    // Node
    transient Map<FabricAddress, NodeExchangeConnection>   nodeConnections;
    transient Map<FabricAddress, ClientExchangeConnection> clientConnections;
    
    transient SysplexSynchronizer                 sysplexSynchronizer;
    transient RoutingTable                        routingTable;
    
    // Node Address
    transient ShortNumberAllocator nodeNumberAllocator;

    // Cluster support
    transient ByteNumberAllocator      clusterNumberAllocator;
    transient Map<String, Byte>        clusterNumbers;
    
    transient RuntimeFabricGroupManager groupManager;

    transient volatile PeerState peerState;

}
