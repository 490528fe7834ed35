package com.alvitra.sef.dispatcher;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sef.coherence.CoherenceAgentAdvisoryType;
import com.alvitra.sef.coherence.ReplicationRules;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.exchange.FabricExchange;
import com.alvitra.sef.exchange.OutOfMemoryErrorHandler;
import com.alvitra.sef.pkg.PackageDescriptor;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

class RuntimeExchange extends AbstractExchange
        implements FabricExchange, RuntimeExchangeEventPublisher, OutOfMemoryErrorHandler {

    transient RuntimeContext context;
    transient SysplexSynchronizer sysplexSynchronizer;

    /////////////////////
    // Extension archives synchronization

    private static class SyncSemanticData extends CloneableDataObject {
        List<String> extJARs;
        Map<String, SemanticType> semanticTypes;

        String jarDir;
        Map<String, SyncPackageData> packages;

        /**
         * Creates a shallow copy that carries only the packages map; the other fields are left unset.
         */
        SyncSemanticData(SyncSemanticData other) {
            packages = other.packages;
        }

        SyncSemanticData(String jarDir, List<String> extJARs,
                         Map<String, SyncPackageData> packages,
                         Map<String, SemanticType> semanticTypes) {
            this.jarDir = jarDir;
            this.extJARs = extJARs;
            this.semanticTypes = semanticTypes;
            this.packages = packages;
        }

        File getJarDir() {
            return new File(jarDir);
        }
    }

    /**
     * Only archives that both exist in the repository and were requested are copied to the target
     * node.
     */
    private List<String> getExtJARsForNode(Set<String> requestedJARs, FabricNode targetNode, File jarDir) throws Exception {
        return copyExtJARs(context.repositoryAccessor.listExtensionArchives().stream()
                .filter(requestedJARs::contains).collect(Collectors.toList()), targetNode, jarDir);
    }

    /**
     * For each received archive, a repository copy that differs in content is replaced, and a
     * missing one is added. Equal archives are left alone. A failure on one archive is logged and
     * does not stop the others.
     */
    private void synchronizeExtJARs(List<String> receivedJars, File jarDir) {
        logDebug("Extension archives synchronization...");

        for (String jarName : receivedJars) {
            try {
                File jarFile = new File(jarDir, jarName);

                if (context.repositoryAccessor.existsExtensionArchive(jarName)) {
                    URLConnection repositoryJarConnection = context.repositoryAccessor.getExtensionArchiveURL(jarName).openConnection();

                    try (InputStream receivedJarStream = Files.newInputStream(jarFile.toPath())) {
                        if (!FileIOUtils.equalsByContent(repositoryJarConnection, receivedJarStream)) {
                            context.repositoryAccessor.doRemoveExtensionArchive(jarName, true);
                            context.repositoryAccessor.doAddExtensionArchive(jarFile);
                            logInfo("Extension archive '" + jarName + "' synchronized.");
                        }
                    }
                } else {
                    context.repositoryAccessor.doAddExtensionArchive(jarFile);
                    logInfo("Extension archive '" + jarName + "' synchronized.");
                }

            } catch (Exception exception) {
                logException(exception, true, "Synchronization of extension archive '" + jarName + "' failed.");
            }
        }

        logInfo("Extension archives synchronized.");
    }

    /////////////////////
    // Extension archive add per node

    private static final Method ADD_EXTENSION_JAR_METHOD;

    void addExtensionJar(RuntimeRepositoryAccessorImpl accessor, String userName, File jar) throws Exception {
        sysplexSynchronizer.invoke(ADD_EXTENSION_JAR_METHOD, accessor, userName, jar);
    }

    /**
     * Files are copied to every node before the broadcast, because the listeners load the archive
     * from their local jar directory by name.
     */
    private void doAddExtensionJar(RuntimeRepositoryAccessorImpl accessor, String userName, File jar) throws Exception {
        accessor.doAddExtensionArchiveCore(userName, jar);

        copyJARsToAllNodes(jar.getParentFile());
        broadcastWithAckToNodes(121, new AddJarData(jar));

        onCoherenceUpdate(CoherenceAgentAdvisoryType.EXT_ARCHIVE_ADDED, jar.getName());
    }

    private class AddExtensionJarEventListener extends InternalEventListenerWithAck<AddJarData, ExchangeConnection> {
        @Override
        void onEvent(FabricAddress sourceAddress, AddJarData data, ExchangeConnection connection) throws Exception {
            context.repositoryAccessor.doAddExtensionArchive(getJarDir(data.jarDir), data.jarName);
            onCoherenceUpdate(CoherenceAgentAdvisoryType.EXT_ARCHIVE_ADDED, data.jarName);
        }
    }

    /////////////////////
    // Extension archive remove per node

    private static class RemoveExtensionJarData extends RemoveJarData {
        boolean force;

        RemoveExtensionJarData(String jarName, boolean force) {
            super(jarName);
            this.force = force;
        }
    }

    private static final Method REMOVE_EXTENSION_JAR_METHOD;

    void removeExtensionJar(RuntimeRepositoryAccessorImpl accessor, String userName, String jarName, boolean force) throws Exception {
        sysplexSynchronizer.invoke(REMOVE_EXTENSION_JAR_METHOD, accessor, userName, jarName, force);
    }

    private void doRemoveExtensionJar(RuntimeRepositoryAccessorImpl accessor, String userName, String jarName, boolean force) throws Exception {
        accessor.doRemoveExtensionArchiveCore(userName, jarName, force);

        broadcastWithAckToNodes(122, new RemoveExtensionJarData(jarName, force));

        onCoherenceUpdate(CoherenceAgentAdvisoryType.EXT_ARCHIVE_REMOVED, jarName);
    }

    private class RemoveExtensionJarEventListener extends InternalEventListenerWithAck<RemoveExtensionJarData, ExchangeConnection> {
        @Override
        void onEvent(FabricAddress sourceAddress, RemoveExtensionJarData data, ExchangeConnection connection) throws Exception {
            context.repositoryAccessor.doRemoveExtensionArchive(data.jarName, data.force);
            onCoherenceUpdate(CoherenceAgentAdvisoryType.EXT_ARCHIVE_REMOVED, data.jarName);
        }
    }

    /////////////////////
    // Common operations on archive entities

    private static class AddJarData extends CloneableDataObject {
        String jarName;
        String jarDir;

        AddJarData(File jar) {
            // Only the parent directory's name is sent, not its path; receivers resolve it through
            // getJarDir.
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

    /////////////////////
    // Archive add per node

    private static final Method ADD_JAR_METHOD;
    private static final Method REMOVE_JAR_METHOD;

    void addJar(RuntimeRepositoryAccessorImpl accessor, String userName, File jar) throws Exception {
        sysplexSynchronizer.invoke(ADD_JAR_METHOD, accessor, userName, jar);
    }

    private void doAddJar(RuntimeRepositoryAccessorImpl accessor, String userName, File jar) throws Exception {
        com.alvitra.repository.pkg.Package pkg = accessor.doAddArchiveCore(userName, jar);

        // Only global packages are replicated. Local or null results change this node alone and
        // publish no advisory.
        if ((pkg != null) && pkg.isGlobal()) {
            copyJARsToAllNodes(jar.getParentFile());
            broadcastWithAckToNodes(160, new AddJarData(jar));

            onCoherenceUpdate(CoherenceAgentAdvisoryType.ARCHIVE_ADDED, jar.getName());
        }
    }

    private class AddJarEventListener extends InternalEventListenerWithAck<AddJarData, ExchangeConnection> {
        @Override
        void onEvent(FabricAddress sourceAddress, AddJarData data, ExchangeConnection connection) throws Exception {
            context.repositoryAccessor.doAddArchive(getJarDir(data.jarDir), data.jarName);
            onCoherenceUpdate(CoherenceAgentAdvisoryType.ARCHIVE_ADDED, data.jarName);
        }
    }

    /////////////////////
    // Archive remove per node

    void removeJar(RuntimeRepositoryAccessorImpl accessor, String userName, String jarName) throws Exception {
        sysplexSynchronizer.invoke(REMOVE_JAR_METHOD, accessor, userName, jarName);
    }

    private void doRemoveJar(RuntimeRepositoryAccessorImpl accessor, String userName, String jarName) throws Exception {
        com.alvitra.repository.pkg.Package pkg = accessor.doRemoveArchiveCore(userName, jarName);

        if ((pkg != null) && pkg.isGlobal()) {
            broadcastWithAckToNodes(161, new RemoveJarData(jarName));
            onCoherenceUpdate(CoherenceAgentAdvisoryType.ARCHIVE_REMOVED, jarName);
        }
    }

    private class RemoveJarEventListener extends InternalEventListenerWithAck<RemoveJarData, ExchangeConnection> {
        @Override
        void onEvent(FabricAddress sourceAddress, RemoveJarData data, ExchangeConnection connection) throws Exception {
            context.repositoryAccessor.doRemoveArchive(data.jarName);
            onCoherenceUpdate(CoherenceAgentAdvisoryType.ARCHIVE_REMOVED, data.jarName);
        }
    }

    /////////////////////
    // Packages synchronization

    enum PackageSource {SYSPLEX, NODE}

    static class AbstractPackageData extends CloneableDataObject {
        PackageDescriptor descriptor;
        com.alvitra.repository.pkg.Package pkg;

        AbstractPackageData(PackageDescriptor descriptor) {
            this.descriptor = descriptor;
        }

        AbstractPackageData(PackageDescriptor descriptor, com.alvitra.repository.pkg.Package pkg) {
            this.descriptor = descriptor;
            this.pkg = pkg;
        }

        /**
         * True only when both descriptor and pkg are null, as left after the pruning in
         * checkPackagesForChanges.
         */
        boolean isEmpty() {
            return (descriptor == null) && (pkg == null);
        }
    }

    static class PackageData extends AbstractPackageData {
        Integer position;
        String jarDir;

        List<String> jars;

        PackageData(PackageDescriptor descriptor) {
            super(descriptor);
        }

        PackageData(PackageDescriptor descriptor, com.alvitra.repository.pkg.Package pkg, Integer position) {
            super(descriptor, pkg);
            this.position = position;
        }

        PackageData(PackageDescriptor descriptor, Integer position, com.alvitra.repository.pkg.Package pkg, List<String> jars) {
            this(descriptor, pkg, position);
            this.jars = jars;
        }
    }

    private static class SyncPackageData extends AbstractPackageData {
        private List<String> jars;
        /**
         * Entries default to SYSPLEX; the descriptor-only constructor marks them NODE.
         */
        private PackageSource source = PackageSource.SYSPLEX;
        private boolean isLoaded = false;

        SyncPackageData(PackageDescriptor descriptor, boolean isLoaded) {
            super(descriptor);
            this.isLoaded = isLoaded;
            source = PackageSource.NODE;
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

    /**
     * Keeps only the ext archive names that were found as lib archives on this node and removed;
     * the filter itself performs the removal as a side effect.
     */
    private List<String> removeDuplicatedLibJARs(Set<String> sysplexExtJARs) {
        return sysplexExtJARs.stream()
                .filter(this::doRemoveDuplicatedLibJAR).collect(Collectors.toList());
    }

    /**
     * Returns true only when a same-named lib archive existed and its removal went through. Its
     * owning package is unloaded, dropped from the manifest and dropped from the repository before
     * the archive itself is removed, because the archive would otherwise still be referenced.
     */
    private boolean doRemoveDuplicatedLibJAR(String jarName) {
        try {
            if (context.repositoryAccessor.existsArchive(jarName)) {
                logWarning("Lib archive '" + jarName + "' duplicates existing ext archive of Sysplex. Removing...");

                com.alvitra.repository.pkg.Package pkg = context.repositoryAccessor.getPackageByArchive(jarName);
                if (pkg != null) {
                    String pkgName = pkg.getFullName();
                    logWarning("Duplicated lib archive '" + jarName + "' belongs to '" + pkgName + "' package. Removing package...");

                    if (context.manifestManager.existsPackage(pkgName)) {
                        if (context.manifestManager.isPackageLoaded(pkgName)) {
                            context.manifestManager.doUnloadPackageCore(pkgName, true);
                        }
                        context.manifestManager.doRemovePackageCore(pkgName);
                    }
                    context.repositoryAccessor.removePackage(pkgName, false);
                }

                context.repositoryAccessor.doRemoveArchive(jarName);
                return true;
            } else {
                return false;
            }
        } catch (Exception exception) {
            logException(exception, true, "Removing duplicated lib archive '" + jarName + "' failed.");
            return false;
        }
    }

    /**
     * Excluded packages are forced to local, then all Sysplex packages are forced to global. A
     * name present in both ends up global because of this order. The manifest is saved only when
     * some descriptor actually changed.
     */
    private void updatePackagesScope(ReplicationRules.ExclusionList exclusionList, Map<String, SyncPackageData> sysplexPackages) {
        try {
            boolean needSave = false;
            needSave |= doUpdatePackageScope(exclusionList.getPackages(), false);
            needSave |= doUpdatePackageScope(sysplexPackages.keySet(), true);

            if (needSave) {
                context.manifestManager.doSaveManifest();
            }
        } catch (Exception exception) {
            logException(exception, true, "Update packages global status failed.");
        }
    }

    private boolean doUpdatePackageScope(Set<String> packages, boolean global) throws Exception {
        boolean needSave = false;

        for (String pkgName : packages) {
            PackageDescriptor descriptor = context.manifestManager.getPackageFromManifestSafe(pkgName);
            if ((descriptor != null) && (descriptor.isGlobal() != global)) {
                descriptor.setGlobal(global);
                updatePackageScopeInRepository(descriptor, global);
                needSave = true;
            }
        }

        return needSave;
    }

    /**
     * Returns the node manifest index from which the package chain must be rebuilt, or -1 when
     * nothing has to move. Node packages are walked in order against the Sysplex packages in their
     * map iteration order, and excluded (private) packages are skipped without consuming a Sysplex
     * entry.
     */
    private int getChainRebuildIndex(Map<String, SyncPackageData> sysplexPackages) {
        boolean hasSharedPackages = false;

        int iFirstChangedPackage = -1;
        int iFirstPrivatePackage = -1;
        Iterator<Map.Entry<String, SyncPackageData>> sysplexPkgIter = sysplexPackages.entrySet().iterator();
        List<PackageDescriptor> nodePackages = context.manifestManager.getPackages();

        for (int i = 0; (i < nodePackages.size()) && sysplexPkgIter.hasNext(); i++) {
            PackageDescriptor nodePkgDescr = nodePackages.get(i);
            String nodePkgName = nodePkgDescr.getFullName();

            if (isPackageExcluded(nodePkgDescr)) {
                if (iFirstPrivatePackage == -1) {
                    iFirstPrivatePackage = i;
                }
                continue;
            }

            hasSharedPackages = true;

            Map.Entry<String, SyncPackageData> sysplexPkgEntry = sysplexPkgIter.next();

            // A position counts as changed when the names differ, or when the Sysplex side still
            // carries a descriptor that is not equal to the node's one; a null descriptor on the
            // Sysplex side is taken as no change.
            if (!nodePkgName.equals(sysplexPkgEntry.getKey()) ||
                    sysplexPkgEntry.getValue().descriptor != null && !nodePkgDescr.equals(sysplexPkgEntry.getValue().descriptor)) {
                iFirstChangedPackage = i;
                break;
            }
        }

        // With both a change and a private package found, the earlier index wins, so a private
        // package sitting before the first change is also moved. For example, private at 1 and
        // change at 3 gives 1.
        if (iFirstChangedPackage != -1) {
            return (iFirstPrivatePackage != -1) ? Math.min(iFirstChangedPackage, iFirstPrivatePackage) : iFirstChangedPackage;
        } else {
            // Without a change, a private package only forces a rebuild if some shared package was
            // seen, so a manifest of only private packages is left untouched and -1 is returned.
            if (iFirstPrivatePackage != -1) {
                return (hasSharedPackages) ? iFirstPrivatePackage : -1;
            } else {
                return -1;
            }
        }
    }

    /**
     * Merges this node's non-excluded packages into sysplexPackages. New packages are added as
     * NODE with their jars copied to targetDir, and existing ones go through the version
     * comparison. A failure stops the merge part-way and is only logged.
     */
    private void getPackagesForSysplex(Map<String, SyncPackageData> sysplexPackages,
                                       FabricNode targetNode, File targetDir) {
        AbstractPackageManifestManager manager = context.manifestManager;

        try {
            List<PackageDescriptor> nodePackages = manager.getPackages();

            for (PackageDescriptor nodePkgDescr : nodePackages) {
                String pkgName = nodePkgDescr.getFullName();

                if (isPackageExcluded(pkgName)) {
                    continue;
                }

                com.alvitra.repository.pkg.Package nodePkg = context.repositoryAccessor.getPackage(pkgName);
                SyncPackageData sysplexPkgData = sysplexPackages.get(pkgName);

                if (sysplexPkgData != null) {
                    checkPackageVersion(nodePkg, sysplexPkgData, targetNode, targetDir);
                } else {
                    sysplexPackages.put(pkgName, new SyncPackageData(
                            nodePkg, getPackageJARs(nodePkg, targetNode, targetDir),
                            nodePkgDescr, PackageSource.NODE, manager.isPackageLoaded(pkgName)));
                }
            }
        } catch (Exception exception) {
            logException(exception, true, "Obtaining packages from Repository failed.");
        }
    }

    /**
     * The node copy replaces the Sysplex entry only when its version is strictly higher; on equal
     * versions the Sysplex copy is kept.
     */
    private void checkPackageVersion(com.alvitra.repository.pkg.Package nodePkg, SyncPackageData sysplexPkgData,
                                     FabricNode targetNode, File targetDir) throws Exception {
        if (nodePkg.getVersion() > sysplexPkgData.pkg.getVersion()) {
            sysplexPkgData.pkg = nodePkg;
            sysplexPkgData.jars = getPackageJARs(nodePkg, targetNode, targetDir);
            sysplexPkgData.source = PackageSource.NODE;
        }
    }

    private void synchronizePackagesInSysplex(SyncSemanticData data, File jarDir, boolean needReply,
                                              FabricNode joiningNode, File joiningNodeJarDir) throws Exception {
        logDebug("Packages synchronization...");

        for (SyncPackageData pkgData : data.packages.values()) {
            if (pkgData.source == PackageSource.NODE) {
                checkPackageJARsForChanges(pkgData, jarDir);
                // pkg is dereferenced here before the null check in the flag expression, so NODE
                // entries are expected to always carry a pkg.
                updatePackage(pkgData.pkg.getFullName(), pkgData, jarDir,
                        (pkgData.pkg != null) || (pkgData.descriptor != null) ||
                                (pkgData.jars != null) && !pkgData.jars.isEmpty());
            } else if (needReply && pkgData.source == PackageSource.SYSPLEX) {
                pkgData.jars = getPackageJARs(pkgData.pkg, joiningNode, joiningNodeJarDir);
            }
        }

        logInfo("Packages synchronized.");
    }

    /**
     * Order matters here: the chain is cut first, then Sysplex data is reduced to real
     * differences, Sysplex packages are applied, moved NODE packages are re-added in map order,
     * and private packages are appended last. Any failure is logged and stops the remaining steps.
     */
    private void synchronizePackagesInNode(SyncSemanticData data, int chainRebuildIndex, File jarDir) {
        logDebug("Packages synchronization...");

        try {
            List<String> movedPackages = new ArrayList<>();
            List<SyncPackageData> privatePackages = new ArrayList<>();
            rebuildPackageManifestChain(chainRebuildIndex, movedPackages, privatePackages);

            checkPackagesForChanges(data.packages, jarDir);

            for (Map.Entry<String, SyncPackageData> entry : data.packages.entrySet()) {
                SyncPackageData pkgData = entry.getValue();

                if (pkgData.source == PackageSource.SYSPLEX) {
                    // The last argument is true when anything is left to apply after the pruning
                    // in checkPackagesForChanges.
                    updatePackage(entry.getKey(), pkgData, jarDir,
                            (pkgData.pkg != null) || (pkgData.descriptor != null) ||
                                    (pkgData.jars != null) && !pkgData.jars.isEmpty());
                } else if (pkgData.source == PackageSource.NODE) {
                    if (movedPackages.contains(entry.getKey())) {
                        doAddPackageToRuntimeManifest(pkgData);
                    }
                }
            }

            for (SyncPackageData pkgData : privatePackages) {
                doAddPackageToRuntimeManifest(pkgData);
            }
        } catch (Exception exception) {
            logException(exception, true);
            logError("Synchronization of packages failed.");
        }

        logInfo("Packages synchronized.");
    }

    /**
     * Removes every package from chainRebuildIndex to the end of the node manifest. movedPackages
     * receives their names in the original manifest order, and excluded ones are also captured in
     * privatePackages together with their loaded state, so they can be added back later.
     */
    private void rebuildPackageManifestChain(int chainRebuildIndex,
                                             List<String> movedPackages,
                                             List<SyncPackageData> privatePackages) throws Exception {
        if (chainRebuildIndex != -1) {
            List<PackageDescriptor> nodePackages = context.manifestManager.getPackages();

            for (int i = chainRebuildIndex; i < nodePackages.size(); i++) {
                PackageDescriptor nodePkgDescr = nodePackages.get(i);
                String pkgName = nodePkgDescr.getFullName();
                movedPackages.add(pkgName);

                if (isPackageExcluded(pkgName)) {
                    privatePackages.add(new SyncPackageData(nodePkgDescr,
                            context.manifestManager.isPackageLoaded(pkgName)));
                }
            }

            // Packages are removed from the end of the chain first, then the original order is restored
            Collections.reverse(movedPackages);

            // Each package is unloaded before its removal when it is loaded, because
            // doRemovePackageCore is only reached after the package is no longer loaded.
            for (String pkgName : movedPackages) {
                if (context.manifestManager.isPackageLoaded(pkgName)) {
                    context.manifestManager.doUnloadPackageCore(pkgName, true);
                }
                context.manifestManager.doRemovePackageCore(pkgName);
            }

            // This second reverse restores manifest order, since the caller re-adds NODE packages
            // by checking membership, and private packages are re-added in privatePackages order.
            Collections.reverse(movedPackages);
        }
    }

    /**
     * Reduces each SYSPLEX entry to what actually differs on this node: jars become only the
     * changed ones or null, pkg is nulled when the repository copy is fully equal, and descriptor
     * is nulled when the manifest already has an equal one.
     */
    private void checkPackagesForChanges(Map<String, SyncPackageData> packages, File jarDir) throws Exception {
        for (SyncPackageData pkgData : packages.values()) {
            if (pkgData.source == PackageSource.SYSPLEX) {
                checkPackageJARsForChanges(pkgData, jarDir);

                if ((pkgData.pkg != null) && context.repositoryAccessor.existsPackage(pkgData.pkg.getType(), pkgData.pkg.getName())) {
                    com.alvitra.repository.pkg.Package existingPkg =
                            context.repositoryAccessor.getPackage(pkgData.pkg.getType(), pkgData.pkg.getName());
                    if (existingPkg.equalsFully(pkgData.pkg)) {
                        pkgData.pkg = null;
                    }
                }

                if (pkgData.descriptor != null) {
                    PackageDescriptor nodeDescriptor = context.manifestManager.getPackage(pkgData.descriptor.getFullName());
                    // An equal descriptor is still kept when the node's one is invalid and the
                    // Sysplex marks the package loaded, so the package gets re-applied and loaded
                    // again.
                    if ((nodeDescriptor != null) &&
                            (nodeDescriptor.equals(pkgData.descriptor)) && (nodeDescriptor.isValid() || !pkgData.isLoaded)) {
                        pkgData.descriptor = null;
                    }
                }
            }
        }
    }

    /**
     * Replaces pkgData.jars with only the archives that are missing from the repository or differ
     * in content from the copy in jarDir. An empty result becomes null, so later checks treat it
     * as nothing to update. An archive that fails to compare is logged and left out of the list.
     */
    private void checkPackageJARsForChanges(SyncPackageData pkgData, File jarDir) {
        List<String> changedJars = new ArrayList<>();

        if (pkgData.jars != null) {
            for (String jarName : pkgData.jars) {
                try {
                    if (context.repositoryAccessor.existsArchive(jarName)) {
                        try (InputStream repositoryJarStream = context.repositoryAccessor.getArchiveStream(jarName);
                             InputStream pkgJarStream = Files.newInputStream(new File(jarDir, jarName).toPath())) {
                            if (!FileIOUtils.equalsByContent(repositoryJarStream, pkgJarStream)) {
                                changedJars.add(jarName);
                            }
                        }
                    } else {
                        changedJars.add(jarName);
                    }
                } catch (Exception exception) {
                    logException(exception, true, "Obtaining lib archive '" + jarName + "' failed.");
                }
            }
        }

        pkgData.jars = (!changedJars.isEmpty()) ? changedJars : null;
    }

}
