package com.alvitra.sef.dispatcher;
import com.alvitra.lib.loader.TFCacheJarStorage;
import com.alvitra.lib.utils.Pair;
import com.alvitra.lib.utils.StringUtils;
import com.alvitra.repository.types.Prototype;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sdo.mf.admin.SemanticTypeCache;
import com.alvitra.sdo.mf.admin.SemanticTypeFactoryException;
import com.alvitra.sef.coherence.CoherenceAgentAdvisoryType;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.exchange.FabricExchange;
import com.alvitra.sef.exchange.OutOfMemoryErrorHandler;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.sef.pkg.PackageDescriptor;
import com.alvitra.sef.utils.SemanticTypeInfo;
import com.alvitra.sef.utils.SemanticUtils;
import com.alvitra.sef.utils.Utils;
import com.alvitra.slex.file.SLFileUtils;
import com.alvitra.slex.file.SLFileUtilsFactory;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Handles communication between nodes in a Sysplex.
 */
@SuppressWarnings("deprecation")
class RuntimeExchange extends AbstractExchange implements FabricExchange, RuntimeExchangeEventPublisher, OutOfMemoryErrorHandler {

    // CONSTANTS ///////////////////////////////////////////////////////////////////////////////////

    private static final Method ADD_SEMANTIC_TYPE_METHOD;
    private static final Method REMOVE_SEMANTIC_TYPE_METHOD;

    // ATTRIBUTES //////////////////////////////////////////////////////////////////////////////////

    // Transient attributes

    transient RuntimeContext context;
    transient SysplexSynchronizer sysplexSynchronizer;
    transient File jarsDir;

    // INNER CLASSES ///////////////////////////////////////////////////////////////////////////////

    // Abstract class AbstractJoinRequestListener

    abstract class AbstractJoinRequestListener<TRequestData, TConnection extends AbstractExchangeConnection>
            extends InternalRequestListener<TRequestData, TConnection> {

        // CONSTRUCTORS ////////////////////////////////////////////////////////////////////////////

        AbstractJoinRequestListener() {
        }

        // METHODS /////////////////////////////////////////////////////////////////////////////////

        @Override
        InternalEvent onRequest(FabricAddress sourceAddress, TRequestData data, TConnection connection) throws Exception {
            // The join monitor is paused while a join request is handled and resumed in finally,
            // so it restarts even when the handler throws.
            sysplexSynchronizer.suspendJoinMonitor();
            try {
                return doOnRequest(sourceAddress, data, connection);
            }
            finally {
                sysplexSynchronizer.resumeJoinMonitor();
            }
        }

        // Abstract methods

        abstract InternalEvent doOnRequest(FabricAddress sourceAddress, TRequestData data, TConnection connection) throws Exception;
    }

    // METHODS /////////////////////////////////////////////////////////////////////////////////////

    // Synchronization to/from Sysplex: Entry points //////////////////////////////////////////////

    // Copy JARs

    enum PackageSource {
        SYSPLEX,
        NODE
    }

    private static class SyncPackageData extends AbstractPackageData {
        private List<String> jars;
        /**
         * The default is SYSPLEX; only the constructor that takes a descriptor alone marks the
         * data as coming from this node, and the full constructor sets the source explicitly.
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

    private void copyJARsToNodes(List<FabricNode> fabricNodes, File jarDir) throws Exception {
        for (FabricNode targetNode: fabricNodes) {
            copyJARsToNode(jarDir, targetNode);
        }
    }

    private void copyJARsToNode(File jarDir, FabricNode targetNode) throws Exception {
        // listFiles returns null when the path is not a readable directory, which makes
        // Arrays.asList throw here rather than skip the node.
        List<File> jars = Arrays.asList(jarDir.listFiles());
        if (!Utils.isEmpty(jars)) {
            SLFileUtils remoteStream = createFileStream(targetNode);
            remoteStream.createDirectory(getJarDirName(jarDir));
            // A failure copying one archive is logged and the next archive is still tried, so a
            // node may end up with only part of the directory.
            for (File jar: jars) {
                try (InputStream inputStream = Files.newInputStream(jar.toPath())) {
                    logInfo("Copying archive '" + jar.getName() + "' to node " + targetNode.getPrintName() + "...");
                    remoteStream.createFile(new File(getJarDirName(jarDir), jar.getName()).getPath(), inputStream, true);
                    logInfo("Archive '" + jar.getName() + "' copied to node " + targetNode.getPrintName() + ".");
                }
                catch (Exception exception) {
                    logException(exception, true, "Copying archive '" + jar.getName() + "' to node " + targetNode.getPrintName() + " failed.");
                }
            }
        }
    }

    @SuppressWarnings("unused")
    private List<String> copyExtJARs(List<String> jars, FabricNode targetNode, File targetDir) throws Exception {
        return copyJARs(jars, targetNode, targetDir, "extension ", jarName -> context.repositoryAccessor.getExtensionArchiveURL(jarName).openStream());
    }

    private String copyLibJARsToAllNodes(List<String> jars) throws Exception {
        if (!Utils.isEmpty(jars)) {
            // A unique name for the dir
            String jarDir = UUID.randomUUID().toString();
            for (FabricNode targetNode: getFabricNodes()) {
                copyLibJARs(jars, targetNode, jarDir);
            }
            return jarDir;
        }
        else {
            // Null means nothing was copied; the JAR directory helpers turn a null name into a
            // null result.
            return null;
        }
    }

    private List<String> copyLibJARs(List<String> jars, FabricNode targetNode, File targetDir) throws Exception {
        return copyLibJARs(jars, targetNode, targetDir.getName());
    }

    private List<String> copyLibJARs(List<String> jars, FabricNode targetNode, String targetDir) throws Exception {
        return copyJARs(jars, targetNode, targetDir, "", jarName -> context.repositoryAccessor.getArchiveStream(jarName));
    }

    private List<String> copyJARs(List<String> jars, FabricNode targetNode, File targetDir, String jarType, Utils.Function<String, InputStream> jarGetter) throws Exception {
        return copyJARs(jars, targetNode, targetDir.getName(), jarType, jarGetter);
    }

    private List<String> copyJARs(List<String> jars, FabricNode targetNode, String targetDir, String jarType, Utils.Function<String, InputStream> jarGetter) throws Exception {
        if (!Utils.isEmpty(jars)) {
            SLFileUtils remoteStream = createFileStream(targetNode);
            remoteStream.createDirectory(getJarDirName(targetDir));
            for (String jarName: jars) {
                // Here, unlike copying from a local directory, any failure to read or write an
                // archive aborts the remaining copies and propagates to the caller.
                try (InputStream inputStream = jarGetter.apply(jarName)) {
                    logInfo("Copying " + jarType + "archive '" + jarName + "' to node " + targetNode.getPrintName() + "...");
                    remoteStream.createFile(new File(getJarDirName(targetDir), jarName).getPath(), inputStream, true);
                    logInfo(StringUtils.toCapitalized(jarType + "archive") + " '" + jarName + "' copied to node " + targetNode.getPrintName() + ".");
                }
            }
        }
        // The list passed in is returned unchanged, including when it is null or empty.
        return jars;
    }

    String getJarDirName(File jarDir) {
        return getJarDirName(jarDir.getName());
    }

    String getJarDirName(String jarDirName) {
        // Returns null for a null name so a missing directory passes through unchanged; otherwise
        // the path is relative to the JARs directory, e.g. "abc" becomes jarsDir's name + "/abc".
        return jarDirName != null? jarsDir.getName() + "/" + jarDirName: null;
    }

    File getJarDir(String jarDirName) {
        return jarDirName != null? new File(jarsDir, jarDirName): null;
    }

    private SLFileUtils createFileStream(FabricNode fabricNode) {
        // The last argument is 5242880 bytes, which is 5 MiB.
        return (SLFileUtils)new SLFileUtilsFactory().create(ModeratorUtils.makeComponentFullName(fabricNode.getName(), ((AbstractRuntimeContext)context).getSystemConnection()),
                null, null, 5242880);
    }

    // Synchronize SemanticTypes

    private Map<String, SemanticType> getSemanticTypesForSysplex(List<String> extJarsForSysplex, SyncLevel1ReplyData data) throws Exception {
        Map<String, SemanticType> result = new HashMap<>();
        // Types related to the extension JARs
        for (String jarName: extJarsForSysplex) {
            // The map is keyed by type name, so a type related to several JARs or packages is sent
            // only once; a later put replaces an earlier one with the same name.
            SemanticUtils.getRelatedSemanticTypes(jarName, true, context).forEach(type -> result.put(type.getTypeName(), type));
        }
        // Types related to the packages coming from this node
        List<SyncPackageData> packagesForSysplex = data.packages.values().stream().filter(pkg -> ((SyncPackageData)pkg).source == PackageSource.NODE).collect(Collectors.toList());
        for (SyncPackageData pkgData: packagesForSysplex) {
            SemanticUtils.getRelatedSemanticTypes(pkgData.descriptor, context).forEach(type -> {
                result.put(type.getTypeName(), type);
                data.semanticTypes.remove(type.getTypeName());
            });
        }
        return result;
    }

    /**
     * Only types both requested and present in the local cache are returned; requested names
     * unknown here are silently left out.
     */
    private Map<String, SemanticType> getSemanticTypesForNode(Set<String> requestedTypes) {
        Map<String, SemanticType> result = new HashMap<>();
        for (String typeName: context.getSemanticTypeCache().listSemanticTypes()) {
            if (requestedTypes.contains(typeName)) {
                result.put(typeName, context.getSemanticTypeCache().lookupSemanticType(typeName));
            }
        }
        return result;
    }

    private void synchronizeSemanticTypes(Map<String, SemanticType> receivedTypes) {
        logDebug("Semantic types synchronization...");
        // Each type is updated on its own; a failure is logged and the loop goes on, so one bad
        // type does not stop the others, and the final message is logged even after failures.
        for (SemanticType type: receivedTypes.values()) {
            try {
                // The factory reports whether the type actually changed; unchanged types are
                // synchronized silently.
                if (((RuntimeSemanticTypeFactory)context.semanticTypeFactory).updateSemanticType(type)) {
                    logInfo("Semantic type '" + type.getTypeName() + "' (class '" + type.getClassName() + "') synchronized.");
                }
            }
            catch (Exception exception) {
                logException(exception, true);
                logError("Synchronization of semantic type '" + type.getTypeName() + "' (class '" + type.getClassName() + "') failed.");
            }
        }
        logInfo("Semantic types synchronized.");
    }

    // Add SemanticType ////////////////////////////////////////////////////////////////////////////

    void addSemanticType(RuntimeSemanticTypeFactory factory, SemanticType type, boolean force) throws Exception {
        sysplexSynchronizer.invoke(ADD_SEMANTIC_TYPE_METHOD, factory, type, force);
    }

    private void doAddSemanticType(RuntimeSemanticTypeFactory factory, SemanticType type, boolean force) throws SemanticTypeFactoryException {
        factory.doAddSemanticTypeCore(type, force);
        // System types and types that are not global stay local and are never broadcast; the
        // coherence advisory below is sent in both cases.
        if (!type.isSystem() && SemanticUtils.isSemanticTypeGlobal(type, context)) {
            // Broadcast to nodes: Sysplex synchronization.
            boolean failed = false;
            String error = "";
            // A null ack map is treated as no failures, so the add stands.
            Map<FabricAddress, Object> acks = broadcastWithAckToNodes(127, type);
            if (acks != null) {
                for (Map.Entry<FabricAddress, Object> entry: acks.entrySet()) {
                    // A node reports failure by returning a Throwable as its ack; every such
                    // message is collected so the thrown exception names all failing nodes.
                    if (entry.getValue() instanceof Throwable) {
                        failed = true;
                        error += "\n       Cause (in node " + getFabricNodeName(entry.getKey()) + "): " + ((Throwable)entry.getValue()).getMessage();
                    }
                }
            }
            // If any node failed, the local add is undone and the removal is broadcast too, so
            // nodes that did accept the type drop it again; errors during the rollback are ignored
            // so the original cause is what gets reported.
            if (failed) {
                // Undo local change
                try {
                    factory.doRemoveSemanticTypeCore(type.getTypeName(), true, true);
                    broadcastWithAckToNodes(128, new RemoveSemanticTypeData(type.getTypeName(), true));
                }
                catch (Exception ignored) {
                }
                throwFactoryException(6011, "Synchronization in Sysplex failed." + error);
            }
        }
        // Coherence
        onCoherenceUpdate(CoherenceAgentAdvisoryType.SEMANTIC_TYPE_ADDED, type.getTypeName());
    }

    private class AddSemanticTypeEventListener extends InternalEventListenerWithAck<SemanticType, ExchangeConnection> {

        // CONSTRUCTORS ////////////////////////////////////////////////////////////////////////////

        private AddSemanticTypeEventListener() {
        }

        // METHODS /////////////////////////////////////////////////////////////////////////////////

        @Override
        void onEvent(FabricAddress sourceAddress, SemanticType semanticType, ExchangeConnection connection) throws Exception {
            try {
                ((RuntimeSemanticTypeFactory)context.semanticTypeFactory).doAddSemanticTypeCore(semanticType, false);
            }
            catch (SemanticTypeFactoryException exception) {
                throw exception;
            }
        }
    }

    // Remove SemanticType /////////////////////////////////////////////////////////////////////////

    // Class RemoveSemanticTypeData

    private static class RemoveSemanticTypeData extends CloneableDataObject {

        // ATTRIBUTES //////////////////////////////////////////////////////////////////////////////

        String typeName;
        boolean force;

        // CONSTRUCTORS ////////////////////////////////////////////////////////////////////////////

        RemoveSemanticTypeData(String typeName, boolean force) {
            this.typeName = typeName;
            this.force = force;
        }
    }

    void removeSemanticType(RuntimeSemanticTypeFactory factory, String typeName, boolean force) throws Exception {
        sysplexSynchronizer.invoke(REMOVE_SEMANTIC_TYPE_METHOD, factory, typeName, force);
    }

    private void doRemoveSemanticType(RuntimeSemanticTypeFactory factory, String typeName, boolean force) throws SemanticTypeFactoryException {
        // Only a type the factory actually removed triggers the broadcast and the coherence
        // advisory; a null result means nothing changed and nothing is sent.
        SemanticType type = factory.doRemoveSemanticTypeCore(typeName, force, false);
        if (type != null) {
            if (!type.isSystem() && SemanticUtils.isSemanticTypeGlobal(type, context)) {
                // Broadcast to nodes: Sysplex synchronization.
                broadcastWithAckToNodes(128, new RemoveSemanticTypeData(typeName, force));
            }
            // Coherence
            onCoherenceUpdate(CoherenceAgentAdvisoryType.SEMANTIC_TYPE_REMOVED, typeName);
        }
    }

    private class RemoveSemanticTypeEventListener extends InternalEventListenerWithAck<RemoveSemanticTypeData, ExchangeConnection> {

        // CONSTRUCTORS ////////////////////////////////////////////////////////////////////////////

        private RemoveSemanticTypeEventListener() {
        }

        // METHODS /////////////////////////////////////////////////////////////////////////////////

        @Override
        void onEvent(FabricAddress sourceAddress, RemoveSemanticTypeData data, ExchangeConnection connection) throws Exception {
            try {
                ((RuntimeSemanticTypeFactory)context.semanticTypeFactory).doRemoveSemanticTypeCore(data.typeName, data.force, true);
            }
            catch (SemanticTypeFactoryException exception) {
                throw exception;
            }
        }
    }

    // SemanticType export mechanism ///////////////////////////////////////////////////////////////

    private class ExportSemanticTypeRequestListener extends InternalRequestListener<SemanticType, ExchangeConnection> {

        // CONSTRUCTORS ////////////////////////////////////////////////////////////////////////////

        private ExportSemanticTypeRequestListener() {
        }

        // METHODS /////////////////////////////////////////////////////////////////////////////////

        @Override
        InternalEvent onRequest(FabricAddress sourceAddress, SemanticType semanticType, ExchangeConnection connection) throws Exception {
            try {
                context.semanticTypeFactory.addSemanticType(semanticType);
                return EmptyEvent.defaultInstance;
            }
            catch (SemanticTypeFactoryException exception) {
                throw new ExchangeException(exception);
            }
        }
    }

    // SemanticType import mechanism ///////////////////////////////////////////////////////////////

    private class ImportSemanticTypeRequestListener extends InternalRequestListener<Pair<String, Map<String, Long>>, ExchangeConnection> {

        // CONSTRUCTORS ////////////////////////////////////////////////////////////////////////////

        private ImportSemanticTypeRequestListener() {
        }

        // METHODS /////////////////////////////////////////////////////////////////////////////////

        @Override
        InternalEvent onRequest(FabricAddress sourceAddress, Pair<String, Map<String, Long>> data, ExchangeConnection connection) throws Exception {
            return createInternalEvent(invokeImportSemanticTypeRequest(data.first, data.second));
        }
    }

    // Class JarGetter

    private interface JarGetter {

        // METHODS /////////////////////////////////////////////////////////////////////////////////

        URL getURL(String jarName) throws Exception;
        byte[] getContent(String jarName) throws Exception;
    }

    // Class ExtJarGetter

    private class ExtJarGetter implements JarGetter {

        // METHODS /////////////////////////////////////////////////////////////////////////////////

        public URL getURL(String jarName) throws Exception {
            return context.repositoryAccessor.getExtensionArchiveURL(jarName);
        }

        public byte[] getContent(String jarName) throws Exception {
            return context.repositoryAccessor.getExtensionArchive(jarName);
        }
    }

    // Class LibJarGetter

    private class LibJarGetter implements JarGetter {

        // METHODS /////////////////////////////////////////////////////////////////////////////////

        public URL getURL(String jarName) throws Exception {
            return context.repositoryAccessor.getArchiveURL(jarName);
        }

        public byte[] getContent(String jarName) throws Exception {
            return context.repositoryAccessor.getArchive(jarName);
        }
    }

    protected ImportSemanticTypeData invokeImportSemanticTypeRequest(String typeName, Map<String, Long> remoteJarTimestamps) throws Exception {
        SemanticTypeCache cache = context.getSemanticTypeCache();
        SemanticType type = cache.lookupSemanticType(typeName);
        checkTypeExistence(typeName, type);
        if (!type.isValid()) {
            throw new ExchangeException(6024, "Semantic type not valid.");
        }
        // The reply covers the requested type plus every component type still present in the
        // cache; names the cache no longer resolves are dropped by the non-null filter, and using
        // a set keeps each type once.
        Set<SemanticType> types = cache.listComponentSemanticTypes(typeName).stream().map(cache::lookupSemanticType).filter(Objects::nonNull).collect(Collectors.toSet());
        types.add(type);
        Map<String, Pair<byte[], Long>> jars = new HashMap<>();
        for (SemanticType semanticType: types) {
            SemanticTypeInfo typeInfo = SemanticUtils.getSemanticTypeInfo(semanticType, context);
            if (typeInfo != null) {
                // Only one source is used per type, in priority order: extension JAR, then library
                // JAR, then the library archive of the owning package that holds the type's class.
                if (typeInfo.getExtJar() != null) {
                    addJarData(typeInfo.getExtJar(), new ExtJarGetter(), remoteJarTimestamps, jars);
                }
                else if (typeInfo.getLibJar() != null) {
                    addJarData(typeInfo.getLibJar(), new LibJarGetter(), remoteJarTimestamps, jars);
                }
                else if (typeInfo.getPackage() != null) {
                    com.alvitra.repository.pkg.Package pkg = context.repositoryAccessor.getPackage(typeInfo.getPackage().getPackageType(), typeInfo.getPackage().getPackageName());
                    String jar = SemanticUtils.getLibArchiveByClass(semanticType.getClassName(), pkg, context);
                    if (jar != null) {
                        addJarData(jar, new LibJarGetter(), remoteJarTimestamps, jars);
                    }
                }
            }
        }
        return new ImportSemanticTypeData(types, jars);
    }

    private void addJarData(String jarName, JarGetter getter, Map<String, Long> remoteTimestamps, Map<String, Pair<byte[], Long>> result) throws Exception {
        // The timestamp comes from the cached file backing the JAR URL, so it must match the value
        // the requesting node reports for the same JAR name.
        long timestamp = TFCacheJarStorage.getInstance().getJarFileInfo(getter.getURL(jarName)).getFile().lastModified();
        Long remoteTimestamp = (remoteTimestamps != null)? remoteTimestamps.get(jarName): null;
        // Content is shipped only when the requester has no timestamp for the JAR or its timestamp
        // differs from the local file's last-modified time; an equal timestamp means the remote
        // copy is current and is skipped.
        if (remoteTimestamp == null || remoteTimestamp != timestamp) {
            result.put(jarName, new Pair<>(getter.getContent(jarName), timestamp));
        }
    }

    // Semantic type dependencies //////////////////////////////////////////////////////////////////

    @SuppressWarnings("unchecked")
    Map<String, Map<String, List<String>>> getSemanticTypeDependenciesInSysplex(String typeName) throws Exception {
        Map<String, Map<String, List<String>>> result = new HashMap<>();
        Map<String, List<String>> nodeDependencies = getSemanticTypeDependencies(typeName, false);
        if (!nodeDependencies.isEmpty()) {
            result.put(getNodeName(), nodeDependencies);
        }
        // Broadcast to nodes: To check in all nodes.
        SemanticType type = context.getSemanticTypeCache().lookupSemanticType(typeName);
        // Remote nodes are asked only when the type is known locally and is global; otherwise the
        // result holds at most this node's dependencies.
        if (type != null && SemanticUtils.isSemanticTypeGlobal(type, context)) {
            Map<FabricAddress, Object> acks = broadcastWithAckToNodes(151, typeName);
            if (acks != null) {
                for (Map.Entry<FabricAddress, Object> entry: acks.entrySet()) {
                    // Only nodes that return a non-empty dependency map appear in the result;
                    // empty answers and non-map acks such as errors are skipped.
                    if ((entry.getValue() instanceof Map) && !((Map<?, ?>)entry.getValue()).isEmpty()) {
                        result.put(getFabricNodeName(entry.getKey()), (Map<String, List<String>>)entry.getValue());
                    }
                }
            }
        }
        return result;
    }

    private class GetSemanticTypeDependenciesEventListener extends InternalEventListenerWithAck<String, ExchangeConnection> {

        // CONSTRUCTORS ////////////////////////////////////////////////////////////////////////////

        private GetSemanticTypeDependenciesEventListener() {
        }

        // METHODS /////////////////////////////////////////////////////////////////////////////////

        @Override
        Object onEventWithAck(FabricAddress sourceAddress, String typeName, ExchangeConnection connection) throws Exception {
            // Remote nodes check only their own dependencies, so the request is not broadcast
            // again from them.
            return getSemanticTypeDependencies(typeName, true);
        }
    }

    Map<String, List<String>> getSemanticTypeDependencies(String typeName, boolean localOnly) throws Exception {
        return SemanticUtils.getDependencies(context.getSemanticTypeCache().lookupSemanticType(typeName), context, localOnly);
    }

    boolean hasDependenciesInSysplex(SemanticType type) {
        // Local dependencies are checked first; when they exist no broadcast is made.
        if (SemanticUtils.hasDependencies(type, context, false)) {
            return true;
        }
        if (SemanticUtils.isSemanticTypeGlobal(type, context)) {
            Map<FabricAddress, Object> acks = broadcastWithAckToNodes(152, type);
            // A node counts only if it returns Boolean true; null acks, errors and other values
            // count as having no dependencies.
            return acks != null && acks.values().stream().filter(ack -> ack instanceof Boolean).anyMatch(ack -> (Boolean) ack);
        }
        else {
            return false;
        }
    }

    private class CheckSemanticTypeDependenciesEventListener extends InternalEventListenerWithAck<SemanticType, ExchangeConnection> {

        // CONSTRUCTORS ////////////////////////////////////////////////////////////////////////////

        private CheckSemanticTypeDependenciesEventListener() {
        }

        // METHODS /////////////////////////////////////////////////////////////////////////////////

        @Override
        Object onEventWithAck(FabricAddress sourceAddress, SemanticType type, ExchangeConnection connection) throws Exception {
            return SemanticUtils.hasDependencies(type, context, true);
        }
    }

    // EventTypes handling /////////////////////////////////////////////////////////////////////////

    // Class SyncLevel3Data

    private static class SyncLevel3Data extends CloneableDataObject {

        // ATTRIBUTES //////////////////////////////////////////////////////////////////////////////

        Map<Prototype, ImmutableEventDatagram> eventPrototypes;

        // CONSTRUCTORS ////////////////////////////////////////////////////////////////////////////

        SyncLevel3Data(Map<Prototype, ImmutableEventDatagram> eventPrototypes) {
            this.eventPrototypes = eventPrototypes;
        }
    }

    // Class SyncLevel3RequestData

    private static class SyncLevel3RequestData extends SyncLevel3Data {

        // ATTRIBUTES //////////////////////////////////////////////////////////////////////////////

        Set<String> requestedEventPrototypes;

        // CONSTRUCTORS ////////////////////////////////////////////////////////////////////////////

        SyncLevel3RequestData(Map<Prototype, ImmutableEventDatagram> eventPrototypes, Set<String> requestedEventPrototypes) {
            super(eventPrototypes);
            this.requestedEventPrototypes = requestedEventPrototypes;
        }
    }

    // Sysplex synchronization protocol ////////////////////////////////////////////////////////////

    private class SyncLevel3RequestListener extends AbstractJoinRequestListener<SyncLevel3RequestData, ExchangeConnection> {

        // CONSTRUCTORS ////////////////////////////////////////////////////////////////////////////

        private SyncLevel3RequestListener() {
        }

        // METHODS /////////////////////////////////////////////////////////////////////////////////

        @Override
        InternalEvent doOnRequest(FabricAddress sourceAddress, SyncLevel3RequestData data, ExchangeConnection connection) throws Exception {
            // Synchronize EventTypes
            synchronizeEventPrototypes(data.eventPrototypes);
            // Return the RuntimeContext prototypes filtered by node requested prototypes
            return createInternalEvent(new SyncLevel3Data(getEventPrototypesForNode(data.requestedEventPrototypes)));
        }
    }

    private class SyncLevel3EventListener extends InternalEventListenerWithAck<SyncLevel3Data, ExchangeConnection> {

        // CONSTRUCTORS ////////////////////////////////////////////////////////////////////////////

        private SyncLevel3EventListener() {
        }

        // METHODS /////////////////////////////////////////////////////////////////////////////////

        @Override
        void onEvent(FabricAddress sourceAddress, SyncLevel3Data data, ExchangeConnection connection) throws Exception {
            // Synchronize EventTypes
            synchronizeEventPrototypes(data.eventPrototypes);
        }
    }
}
