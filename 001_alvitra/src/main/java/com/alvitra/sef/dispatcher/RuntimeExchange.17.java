package com.alvitra.sef.dispatcher;
import com.alvitra.lib.numalloc.ByteNumberAllocator;
import com.alvitra.lib.numalloc.ShortNumberAllocator;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.OrderedMap;
import com.alvitra.lib.utils.TimeWindow;
import com.alvitra.repository.types.Prototype;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.coherence.ReplicationRules;
import com.alvitra.sef.discovery.DirectoryTable;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.exchange.FabricExchange;
import com.alvitra.sef.exchange.OutOfMemoryErrorHandler;
import com.alvitra.sef.group.FabricGroup;
import com.alvitra.sef.pkg.PackageDescriptor;
import com.alvitra.sef.security.UserState;
import com.alvitra.sef.utils.SemanticUtils;
import com.alvitra.sef.utils.Utils;
import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

class RuntimeExchange extends AbstractExchange implements FabricExchange, RuntimeExchangeEventPublisher, OutOfMemoryErrorHandler {

	UserState anonymousUser = DEFAULT_ANONYMOUS_USER;
	UUID fabricUid = UUID.randomUUID();
	Long globalCounter = 0L;

	transient RuntimeContext context;
	transient SysplexSynchronizer sysplexSynchronizer;

	transient RoutingTable routingTable;

	transient ShortNumberAllocator nodeNumberAllocator;
	transient ByteNumberAllocator clusterNumberAllocator;

	transient Map<String, Byte> clusterNumbers;

	transient File jarsDir;

	/*
	 * Handling synchronization
	 */

	abstract class SpecialInternalEventListenerWithAck<TEventData, TConnection extends AbstractExchangeConnection>
			extends InternalEventListenerWithAck<TEventData, TConnection> {

		byte eventType;
		String sourceNodeName;

		SpecialInternalEventListenerWithAck() {
		}

		void setAcknowledgementParameters(byte eventType, String sourceNodeName) {
			this.eventType = eventType;
			this.sourceNodeName = sourceNodeName;
		}

		@Override
		void acknowledgeBroadcast(TEventData eventData, TConnection connection, FabricAddress fromAddress, Object data)
				throws FabricException {
			connection.raiseInternalEventSpecial(eventType, sourceNodeName,
					RuntimeExchange.this.createInternalEvent(49, data));
			logReplied(eventData);
		}
	}

	abstract class AbstractJoinRequestListener<TRequestData, TConnection extends AbstractExchangeConnection>
			extends InternalRequestListener<TRequestData, TConnection> {

		AbstractJoinRequestListener() {
		}

		@Override
		InternalEvent onRequest(FabricAddress fromAddress, TRequestData requestData, TConnection connection)
				throws Exception {

			// Suspends the join monitor while the request is handled and resumes it afterwards.
			// There is no finally block, so if doOnRequest throws, resumeJoinMonitor is skipped
			// and the monitor stays suspended.
			RuntimeExchange.this.sysplexSynchronizer.suspendJoinMonitor();
			InternalEvent event = doOnRequest(fromAddress, requestData, connection);
			RuntimeExchange.this.sysplexSynchronizer.resumeJoinMonitor();

			return event;
		}

		abstract InternalEvent doOnRequest(FabricAddress fromAddress, TRequestData requestData, TConnection connection)
				throws Exception;
	}

	private static class SyncPackageData extends AbstractPackageData {

		private List<String> jars;

		private PackageSource source = PackageSource.SYSPLEX;

		private boolean isLoaded = false;

		/**
		 * This constructor marks the package as coming from the node, with no repository package
		 * attached. The other constructors keep SYSPLEX unless a source is passed.
		 */
		SyncPackageData(PackageDescriptor packageDescriptor, boolean isLoaded) {
			super(packageDescriptor);
			this.isLoaded = isLoaded;
			source = PackageSource.NODE;
		}

		SyncPackageData(com.alvitra.repository.pkg.Package aPackage, PackageDescriptor packageDescriptor,
				boolean isLoaded) {
			super(packageDescriptor, aPackage);
			this.isLoaded = isLoaded;
		}

		SyncPackageData(com.alvitra.repository.pkg.Package aPackage, List<String> jars,
				PackageDescriptor packageDescriptor, PackageSource source, boolean isLoaded) {
			this(aPackage, packageDescriptor, isLoaded);
			this.jars = jars;
			this.source = source;
		}
	}

	private static class SyncLevel3Data extends CloneableDataObject {

		Map<Prototype, ImmutableEventDatagram> eventPrototypes;

		SyncLevel3Data(Map<Prototype, ImmutableEventDatagram> eventPrototypes) {
			this.eventPrototypes = eventPrototypes;
		}
	}

	private void fillCoherenceEntities(SyncLevel1ReplyData syncLevel1Data) throws Exception {

		// Creates a fresh, timestamp-named directory (for example "1700000000000_sysplex") under
		// jarsDir for this join. The directory is also stored on the synchronizer, because the
		// level-2 and forward listeners later read joinJarDir.
		File jarsDir = FileIOUtils
				.newFileDir(new File(this.jarsDir, System.currentTimeMillis() + "_sysplex").getPath());
		this.sysplexSynchronizer.joinJarDir = jarsDir;

		syncLevel1Data.exclusionList = this.getExclusionList();

		syncLevel1Data.jarDir = jarsDir.getName();

		syncLevel1Data.extJARs = new HashSet<String>();
		syncLevel1Data.libJARs = new HashSet<String>();
		syncLevel1Data.packages = new OrderedMap<String, SyncPackageData>();
		syncLevel1Data.semanticTypes = new HashSet<String>();
		syncLevel1Data.eventPrototypes = new HashSet<String>();

		try {
			for (String extJAR : this.context.repositoryAccessor.listExtensionArchives()) {
				syncLevel1Data.extJARs.add(extJAR);
				SemanticUtils.getRelatedSemanticTypes(extJAR, true, context).stream()
						.map(SemanticType::getTypeName).forEach(t -> syncLevel1Data.semanticTypes.add(t));
			}

			syncLevel1Data.libJARs.addAll(this.context.repositoryAccessor.listArchives());

			for (PackageDescriptor packageDescriptor : this.context.manifestManager.getPackages()) {
				String packageName = packageDescriptor.getFullName();
				// Only replicable packages are sent, and only their related semantic types are
				// added to the set.
				if (packageDescriptor.isReplicable()) {
					syncLevel1Data.packages.put(packageName,
							new SyncPackageData(this.context.repositoryAccessor.getPackage(packageName),
									packageDescriptor, this.context.manifestManager.isPackageLoaded(packageName)));
					SemanticUtils.getRelatedSemanticTypes(packageDescriptor, this.context).stream()
							.map(SemanticType::getTypeName).forEach(t -> syncLevel1Data.semanticTypes.add(t));
				}
			}

			AbstractDatagramPrototypeCache cache = (AbstractDatagramPrototypeCache) this.context
					.getDatagramPrototypeCache();
			for (Map.Entry<Prototype, ImmutableEventDatagram> entry : cache.getPrototypeEntries()) {
				String eventId = entry.getValue().getEventId();
				// A prototype whose data type is known but is not among the collected semantic
				// types is skipped. Prototypes with a null data type are always included.
				if (isPrototypeSynchronizable(eventId)) {
					String dataType = cache.getDataType(entry.getKey(), entry.getValue());
					if (dataType != null && !syncLevel1Data.semanticTypes.contains(dataType)) {
						continue;
					}
					syncLevel1Data.eventPrototypes.add(eventId);
				}
			}
		} catch (Exception e) {
			throw new ExchangeException("Obtaining Coherence Agent entities failed.", e);
		}
	}

	private void synchronizeLevel1Entities(AbstractSyncLevel12BackwardData syncLevel1Data) {

		boolean saveExchange = this.synchronizeAdvancedParameters(syncLevel1Data.advancedParameters);
		if (!this.fabricUid.equals(syncLevel1Data.fabricUid)) {
			this.fabricUid = syncLevel1Data.fabricUid;
			saveExchange = true;
		}

		// The exchange is persisted once, and only if either the advanced parameters changed or
		// the fabric UID was replaced.
		if (saveExchange)
			this.context.saveExchange();

		// Allocators and number maps are replaced outright with the received instances; they are
		// not merged.
		this.clusterNumberAllocator = syncLevel1Data.clusterNumberAllocator;
		this.clusterNumbers = syncLevel1Data.clusterNumbers;

		this.nodeNumberAllocator = syncLevel1Data.nodeNumberAllocator;

		this.synchronizeNodeAddressesInNode(syncLevel1Data.nodeNumbers);

		this.synchronizeFabricGroups(syncLevel1Data.fabricGroups);

		this.synchronizeSysGlobals(syncLevel1Data.sysGlobals, true);

		this.synchronizeDirectoryTable(syncLevel1Data.directoryTable);

		this.synchronizeTimeWindowsInNode(syncLevel1Data.timeWindows);

		this.synchronizeDataConstraintsInNode(syncLevel1Data.domains, syncLevel1Data.ranges);

		this.synchronizeGlobalCounter(syncLevel1Data.globalCounter);

		if (this.context.isSecurityEnabled()) {
			// This compares references, not values. The anonymous user is only reapplied when the
			// received object differs from the current one.
			if (syncLevel1Data.anonymousUser != this.anonymousUser) {
				this.doSetAnonymousUserCore(syncLevel1Data.anonymousUser);
			}

			this.context.securityManagerImpl.synchronize(syncLevel1Data.users, syncLevel1Data.groups,
					syncLevel1Data.organizations);

			if (this.context.isPresenceEnabled())
				this.context.securityManagerImpl.synchronize(syncLevel1Data.vCardTable, syncLevel1Data.vCardPhotoTable);
		}

		((AbstractApiKeyManager) this.context.getHTTPAuthenticationManager().getApiKeyManager())
				.synchronize(syncLevel1Data.apiKeyReplicatedData);

		this.context.getDropBoxManagerRemote().getDropBoxTableManager()
				.mergeDropBoxTableFromMNode(syncLevel1Data.dropBoxTable);
	}

	private static class SyncSemanticData extends CloneableDataObject {

		String jarDir;
		List<String> extJARs;
		Map<String, SyncPackageData> packages;
		Map<String, SemanticType> semanticTypes;

		// Copies only the packages; the other fields are filled in by the caller
		SyncSemanticData(SyncSemanticData source) {
			this.packages = source.packages;
		}

		SyncSemanticData(String jarDir, List<String> extJARs, Map<String, SyncPackageData> packages,
				Map<String, SemanticType> semanticTypes) {
			this.jarDir = jarDir;
			this.extJARs = extJARs;
			this.semanticTypes = semanticTypes;
			this.packages = packages;
		}

		File getJarDir() {
			return new File(this.jarDir);
		}
	}

	private static class SyncLevel2Data extends SyncSemanticData {

		Set<String> requestedExtJARs;
		Set<String> requestedSemanticTypes;

		SyncLevel2Data(SyncSemanticData forwardData, SyncLevel1ReplyData reply) {
			super(forwardData.jarDir, forwardData.extJARs, forwardData.packages, forwardData.semanticTypes);
			this.requestedExtJARs = reply.extJARs;
			this.requestedSemanticTypes = reply.semanticTypes;
		}
	}

	private class SyncLevel2RequestListener extends AbstractJoinRequestListener<SyncLevel2Data, ExchangeConnection> {

		private SyncLevel2RequestListener() {
		}

		@Override
		InternalEvent doOnRequest(FabricAddress fromAddress, SyncLevel2Data forwardData, ExchangeConnection connection)
				throws Exception {

			// The copy constructor carries over only packages. extJARs and semanticTypes are set
			// below, and jarDir stays null.
			SyncSemanticData backwardData = new SyncSemanticData(forwardData);

			FabricNode syncNode = getFabricNode(fromAddress);
			File jarDir = new File(forwardData.jarDir);

			// The sent JARs are installed from this node's join directory, not from the sender's
			// jarDir. The sender's jarDir is used only as the copy target for the JARs that were
			// requested back.
			synchronizeExtJARs(forwardData.extJARs, sysplexSynchronizer.joinJarDir);

			backwardData.extJARs = getExtJARsForNode(forwardData.requestedExtJARs, syncNode, jarDir);

			// Packages are synchronized before semantic types. The true flag and the node/jarDir
			// arguments are passed here, whereas the forward listener passes false, null, null.
			synchronizePackagesInSysplex(forwardData, sysplexSynchronizer.joinJarDir, true, syncNode, jarDir);

			synchronizeSemanticTypes(forwardData.semanticTypes);

			backwardData.semanticTypes = getSemanticTypesForNode(forwardData.requestedSemanticTypes);

			return createInternalEvent(backwardData);
		}
	}

	private static class SyncLevel1BackwardData extends AbstractSyncLevel12BackwardData {

		SyncLevel1BackwardData(SyncLevel1ReplyData syncLevel1Data) {
			super(syncLevel1Data.fabricNodes, syncLevel1Data.fabricGroups, syncLevel1Data.routingLinks,
					syncLevel1Data.sysGlobals, syncLevel1Data.directoryTable, syncLevel1Data.timeWindows,
					syncLevel1Data.domains, syncLevel1Data.ranges, syncLevel1Data.globalCounter,
					syncLevel1Data.clusterNumberAllocator, syncLevel1Data.nodeNumberAllocator,
					syncLevel1Data.advancedParameters, syncLevel1Data.clusterNumbers, syncLevel1Data.nodeNumbers,
					syncLevel1Data.fabricUid, syncLevel1Data.tokenId);
		}
	}

	private SyncLevel1BackwardData createSyncLevel1BackwardData(SyncLevel1ReplyData syncLevel1Data) {

		SyncLevel1BackwardData backwardData = new SyncLevel1BackwardData(syncLevel1Data);

		// Security tables are copied only when security is enabled here. Otherwise they stay unset
		// in the backward data, while API keys and the drop box table are always copied.
		if (this.context.isSecurityEnabled()) {
			backwardData.anonymousUser = syncLevel1Data.anonymousUser;
			backwardData.users = syncLevel1Data.users;
			backwardData.groups = syncLevel1Data.groups;
			backwardData.organizations = syncLevel1Data.organizations;

			backwardData.vCardTable = syncLevel1Data.vCardTable;
			backwardData.vCardPhotoTable = syncLevel1Data.vCardPhotoTable;
		}

		backwardData.apiKeyReplicatedData = syncLevel1Data.apiKeyReplicatedData;
		backwardData.dropBoxTable = syncLevel1Data.dropBoxTable;

		return backwardData;
	}

	private class SyncLevel1BackwardEventListener
			extends SpecialInternalEventListenerWithAck<SyncLevel1BackwardData, ExchangeConnection> {

		private SyncLevel1BackwardEventListener() {
		}

		@Override
		void onEvent(FabricAddress fromAddress, SyncLevel1BackwardData requestData, ExchangeConnection connection)
				throws Exception {

			// The acknowledgement must be configured before the synchronization runs, so that
			// acknowledgeBroadcast can send event type 1 back under this node's name.
			this.setAcknowledgementParameters((byte) 1, getFabricNode(fromAddress).getName());

			synchronizeLevel1Entities(requestData);

			addFabricNodes(requestData.fabricNodes, true);
			routingTable.addLinks(requestData.routingLinks);

			// The token is reset only after nodes and routing links have been added, so the token
			// arrives after the topology it refers to.
			sysplexSynchronizer.resetToken(requestData.tokenId);

			// Pauses for 500 ms before returning, which delays the acknowledgement that the base
			// listener sends afterwards.
			Utils.sleep(500L);
		}
	}

	private static class SyncLevel2BackwardData extends CloneableDataObject {

		ReplicationRules.ExclusionList exclusionList;

		SyncSemanticData semanticData;
		List<String> duplicatedExtJARs;
		List<String> duplicatedLibJARs;

		SyncLevel2BackwardData(ReplicationRules.ExclusionList exclusionList, SyncSemanticData semanticData,
				List<String> duplicatedExtJARs, List<String> duplicatedLibJARs) {
			this.exclusionList = exclusionList;
			this.semanticData = semanticData;
			this.duplicatedExtJARs = duplicatedExtJARs;
			this.duplicatedLibJARs = duplicatedLibJARs;
		}
	}

	private class SyncLevel2BackwardEventListener
			extends InternalEventListenerWithAck<SyncLevel2BackwardData, ExchangeConnection> {

		private SyncLevel2BackwardEventListener() {
		}

		@Override
		void onEvent(FabricAddress fromAddress, SyncLevel2BackwardData requestData, ExchangeConnection connection)
				throws Exception {

			// All of the semantic work is done only when the coherence agent is bound. Otherwise
			// the received data is ignored.
			if (context.isCoherenceAgentBound()) {
				updatePackagesScope(requestData.exclusionList, requestData.semanticData.packages);

				// Duplicated ext archives are removed before the new ext JARs are installed, so
				// that a JAR which is now a sysplex lib archive is not kept as an ext archive as
				// well.
				requestData.duplicatedExtJARs.forEach(RuntimeExchange.this::doRemoveDuplicatedExtJAR);
				requestData.duplicatedLibJARs.forEach(RuntimeExchange.this::doRemoveDuplicatedLibJAR);

				File jarDir = requestData.semanticData.getJarDir();
				synchronizeExtJARs(requestData.semanticData.extJARs, jarDir);

				synchronizePackagesInNode(requestData.semanticData,
						getChainRebuildIndex(requestData.semanticData.packages), jarDir);

				synchronizeSemanticTypes(requestData.semanticData.semanticTypes);

				// The temporary JAR directory is deleted only after packages and semantic types
				// are synchronized from it. An exception earlier on leaves the directory in place.
				FileIOUtils.deleteFileDir(jarDir);
			}
		}
	}

	private static class SyncLevel12ForwardData extends AbstractSyncLevel12Data {

		Map<String, Byte> clusterNumbers;

		SyncSemanticData semanticData;

		SyncLevel12ForwardData(List<FabricNode> fabricNodes, List<FabricGroup> fabricGroups,
				List<RoutingTable.Link> routingLinks, SysGlobals sysGlobals, DirectoryTable directoryTable,
				Map<String, TimeWindow> timeWindows, Map<String, DomainConstraintReferenceImpl> domains,
				Map<String, RangeConstraintReferenceImpl> ranges, long globalCounter,
				ByteNumberAllocator clusterNumberAllocator, ShortNumberAllocator nodeNumberAllocator,
				Map<String, Byte> clusterNumbers) {
			super(fabricNodes, fabricGroups, routingLinks, sysGlobals, directoryTable, timeWindows, domains, ranges,
					globalCounter, clusterNumberAllocator, nodeNumberAllocator);
			this.clusterNumbers = clusterNumbers;
		}

	}

	private SyncLevel12ForwardData createSyncLevel12ForwardData(SyncLevel1ReplyData syncLevel1Data,
			List<FabricNode> fabricNodes, List<FabricGroup> fabricGroups, List<RoutingTable.Link> routingLinks,
			Map<String, TimeWindow> timeWindows, Map<String, DomainConstraintReferenceImpl> domains,
			Map<String, RangeConstraintReferenceImpl> ranges, SyncSemanticData semanticData) {

		SyncLevel12ForwardData forwardData = new SyncLevel12ForwardData(fabricNodes, fabricGroups, routingLinks,
				syncLevel1Data.sysGlobals, syncLevel1Data.directoryTable, timeWindows, domains, ranges,
				syncLevel1Data.globalCounter, this.clusterNumberAllocator, this.nodeNumberAllocator,
				this.clusterNumbers);

		// The exclusion list and semantic data are attached only when the coherence agent is
		// bound, and receivers check the same condition before reading them.
		if (this.context.isCoherenceAgentBound()) {
			forwardData.exclusionList = this.getExclusionList();
			forwardData.semanticData = semanticData;
		}

		return forwardData;
	}

	private static class SyncForwardData extends CloneableDataObject {

		SyncLevel12ForwardData level12Data;

		Map<Prototype, ImmutableEventDatagram> eventPrototypes;

		SyncForwardData(SyncLevel12ForwardData level12Data, Map<Prototype, ImmutableEventDatagram> eventPrototypes) {
			this.level12Data = level12Data;
			this.eventPrototypes = eventPrototypes;
		}
	}

	private class SyncForwardRequestListener extends AbstractJoinRequestListener<SyncForwardData, ExchangeConnection> {

		private SyncForwardRequestListener() {
		}

		@Override
		InternalEvent doOnRequest(FabricAddress fromAddress, SyncForwardData requestData, ExchangeConnection connection)
				throws Exception {

			// The first entry of fabricNodes is taken as the joining node. It is removed here
			// through step 1 before the sync data is broadcast and before the node is added again
			// further down, so an empty list fails at this point.
			doRemoveFabricNodeStep1(requestData.level12Data.fabricNodes.get(0));

			copyJARsToAllNodes(sysplexSynchronizer.joinJarDir);
			requestData.level12Data.semanticData.jarDir = sysplexSynchronizer.joinJarDir.getName();
			// JARs are copied to all nodes before the broadcast, because receivers read them from
			// the directory named in semanticData.jarDir. The jarDir is rewritten to this node's
			// join directory name so that every receiver resolves the same directory.
			broadcastWithAckToNodes(109, requestData.level12Data, longReplyTimeout);

			// Event prototypes are optional. When the map is null, the level-3 broadcast is
			// skipped entirely.
			if (requestData.eventPrototypes != null)
				broadcastWithAckToNodes(105, new SyncLevel3Data(requestData.eventPrototypes), longReplyTimeout);

			// Binding the connection to the joining node's fabric address happens only after all
			// other nodes have acknowledged the level-1/2 and level-3 data.
			bindConnection(connection.getNetworkAddress(), requestData.level12Data.fabricNodes.get(0).getFabricAddress());

			addFabricNodes(requestData.level12Data.fabricNodes, false);
			routingTable.addLinks(requestData.level12Data.routingLinks);

			return EmptyEvent.defaultInstance;
		}
	}

	private class SyncLevel12ForwardEventListener
			extends InternalEventListenerWithAck<SyncLevel12ForwardData, ExchangeConnection> {

		private SyncLevel12ForwardEventListener() {
		}

		@Override
		void onEvent(FabricAddress fromAddress, SyncLevel12ForwardData requestData, ExchangeConnection connection)
				throws Exception {

			clusterNumberAllocator = requestData.clusterNumberAllocator;
			clusterNumbers = requestData.clusterNumbers;

			nodeNumberAllocator = requestData.nodeNumberAllocator;

			synchronizeFabricGroups(requestData.fabricGroups);

			synchronizeSysGlobals(requestData.sysGlobals, true);

			synchronizeDirectoryTable(requestData.directoryTable);

			synchronizeTimeWindowsInSysplex(requestData.timeWindows, true);

			synchronizeDataConstraintsInSysplex(requestData.domains, requestData.ranges, true);

			synchronizeGlobalCounter(requestData.globalCounter);

			// Without a bound coherence agent, semanticData is never filled by the sender, so it
			// is only dereferenced inside this check.
			if (context.isCoherenceAgentBound()) {
				synchronizeExtJARs(requestData.semanticData.extJARs, requestData.semanticData.getJarDir());

				synchronizePackagesInSysplex(requestData.semanticData, requestData.semanticData.getJarDir(), false, null,
						null);

				synchronizeSemanticTypes(requestData.semanticData.semanticTypes);

				// The shared JAR directory is deleted only after everything has been loaded from
				// it.
				FileIOUtils.deleteFileDir(requestData.semanticData.getJarDir());
			}

			addFabricNodes(requestData.fabricNodes, false);
			routingTable.addLinks(requestData.routingLinks);
		}

		@Override
		String getNodeName(FabricAddress fromAddress, SyncLevel12ForwardData requestData) {
			// The node name reported in acknowledgements is taken from the first entry of
			// fabricNodes, not from the sender address.
			return requestData.fabricNodes.get(0).getName();
		}
	}

	private static class AddJarData extends CloneableDataObject {

		String jarName;
		String jarDir;

		AddJarData(File jar) {
			// Keeps only the file name and the name of its parent directory, not the full path.
			// The receiver resolves both against its own JAR location.
			this(jar.getName(), jar.getParentFile().getName());
		}

		AddJarData(String jarName, String jarDir) {
			this.jarName = jarName;
			this.jarDir = jarDir;
		}
	}

	private static class RemoveJarData extends CloneableDataObject {

		String jarName;

		RemoveJarData(String jarName) {
			this.jarName = jarName;
		}
	}

	/*
	 * Handling Duplicated JARs
	 */

	private List<String> removeDuplicatedExtJARs(Set<String> sysplexLibJARs) {
		// Returns only the names whose ext archive existed and was removed. Names that were
		// missing, or that failed to be removed, are left out.
		return sysplexLibJARs.stream().filter(this::doRemoveDuplicatedExtJAR).collect(Collectors.toList());
	}

	private boolean doRemoveDuplicatedExtJAR(String duplicatedExtJarName) {
		try {
			if (!this.context.repositoryAccessor.existsExtensionArchive(duplicatedExtJarName))
				return false;

			this.logWarning("Ext archive '" + duplicatedExtJarName
					+ "' duplicates existing lib archive of Sysplex. Removing...");

			this.context.repositoryAccessor.doRemoveExtensionArchive(duplicatedExtJarName, true);

			return true;
		} catch (Exception e) {
			this.logException(e, true, "Removing duplicated ext archive '" + duplicatedExtJarName + "' failed.");
		}

		return false;
	}

	private List<String> getExtJARsForSysplex(Set<String> sysplexLibJARs, FabricNode fromNode, File jarDir)
			throws Exception {
		// Only ext archives whose names are not already sysplex lib archives are copied for the
		// joining node.
		return this.copyExtJARs(this.context.repositoryAccessor.listExtensionArchives().stream()
				.filter(nodeJar -> !sysplexLibJARs.contains(nodeJar)).collect(Collectors.toList()), fromNode, jarDir);
	}

}
