package com.alvitra.sef.dispatcher;

import static com.alvitra.sef.coherence.CoherenceAgentAdvisoryType.PACKAGE_ADDED;
import static com.alvitra.sef.coherence.CoherenceAgentAdvisoryType.PACKAGE_LOADED;
import static com.alvitra.sef.coherence.CoherenceAgentAdvisoryType.PACKAGE_REMOVED;
import static com.alvitra.sef.coherence.CoherenceAgentAdvisoryType.PACKAGE_UNLOADED;
import static com.alvitra.sef.coherence.CoherenceAgentAdvisoryType.PACKAGE_UPDATED;

import com.alvitra.lib.utils.Pair;
import com.alvitra.repository.pkg.Package;
import com.alvitra.repository.types.Prototype;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.ImmutableEventDatagram;
import com.alvitra.sef.exchange.FabricAddress;
import com.alvitra.sef.exchange.FabricExchange;
import com.alvitra.sef.exchange.OutOfMemoryErrorHandler;
import com.alvitra.sef.pkg.PackageDescriptor;
import com.alvitra.sef.pkg.PackageManifestException;
import com.alvitra.sef.utils.SemanticUtils;
import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.naming.NamingException;

class RuntimeExchange extends AbstractExchange implements FabricExchange, RuntimeExchangeEventPublisher, OutOfMemoryErrorHandler {

    transient RuntimeContext context;
    transient SysplexSynchronizer sysplexSynchronizer;

    /*********************************
     * Package related data carriers *
     *********************************/

    static class AbstractPackageData extends CloneableDataObject {

        PackageDescriptor descriptor;
        Package pkg;

        AbstractPackageData(PackageDescriptor descriptor) {
            this.descriptor = descriptor;
        }

        AbstractPackageData(PackageDescriptor descriptor, Package pkg) {
            this .descriptor = descriptor;
            this.pkg = pkg;
        }

        boolean isEmpty() {
            return descriptor == null && pkg == null;
        }

    }

    static class PackageData extends AbstractPackageData {

        Integer position;
        String jarDir;
        List<String> jars;

        PackageData(PackageDescriptor descriptor) {
            super(descriptor);
        }

        PackageData(PackageDescriptor descriptor, Package pkg, Integer position) {
            super(descriptor, pkg);
            this.position = position;
        }

        PackageData(PackageDescriptor descriptor, Integer position, Package pkg, List<String> jars) {
            this(descriptor, pkg, position);
            this.jars = jars;
        }
    }

    private static class SyncPackageData extends AbstractPackageData {

        private List<String> jars;
        private PackageSource source = PackageSource.SYSPLEX;
        private boolean isLoaded = false;

        SyncPackageData(PackageDescriptor descriptor, boolean isLoaded) {
            super(descriptor);
            this.isLoaded = isLoaded;
            this.source = PackageSource.NODE;
        }

        SyncPackageData(Package pkg, PackageDescriptor descriptor, boolean isLoaded) {
            super(descriptor, pkg);
            this.isLoaded = isLoaded;
        }

        SyncPackageData(Package pkg, List<String> jars, PackageDescriptor descriptor, PackageSource source,
                        boolean isLoaded) {
            this(pkg, descriptor, isLoaded);
            this.jars = jars;
            this.source = source;
        }
    }

    /**
     * Unloads a loaded package before its repository content is replaced and reloads it
     * afterwards, but only when updateCondition holds. Any failure is logged rather than thrown,
     * so one bad package does not stop the synchronization of the others.
     */
    private void updatePackage(String pkgName, SyncPackageData pkgData, File jarDir, boolean updateCondition) {
        try {
            boolean loadPackage = false;
            // The unload happens only if the package is currently loaded, so a package that was
            // unloaded before the sync stays unloaded afterwards.
            if (updateCondition && context.manifestManager.isPackageLoaded(pkgName)) {
                context.manifestManager.doUnloadPackageCore(pkgName, true);
                loadPackage = true;
            }
            doUpdatePackage(pkgData, jarDir);
            if (loadPackage) {
                context.manifestManager.doLoadPackageCore(pkgName, true);
            }
        } catch (Exception e) {
            logException(e, true, "Synchronization of package '" + pkgName + "' failed.");
        }
    }

    /**
     * Applies one package to the local repository in a fixed order: lib archives first, then the
     * package, then the runtime manifest entry. Each of the three parts is skipped when its field
     * is null, and a failure in one archive or in the package is logged without stopping the later
     * steps.
     */
    private void doUpdatePackage(SyncPackageData pkgData, File jarDir) {
        if (pkgData.jars != null) {
            for (String jarName : pkgData.jars) {
                File jarFile = new File(jarDir, jarName);
                try {
                    // An existing archive of the same name is removed before the new one is added,
                    // so an archive with that name is replaced, never duplicated.
                    if (context.repositoryAccessor.existsArchive(jarName))
                        context.repositoryAccessor.doRemoveArchive(jarName);
                    context.repositoryAccessor.doAddArchive(jarFile);
                    logInfo("Lib archive '" + jarName + "' synchronized.");
                } catch (Exception e) {
                    logException(e, true, "Synchronization of lib archive '" + jarName + "' failed.");
                }
            }
        }
        if (pkgData.pkg != null) {
            String pkgName = pkgData.pkg.getFullName();
            try {
                // Adds the package if the repository lacks it, otherwise forces an update over the
                // existing entry.
                if (!context.repositoryAccessor.existsPackage(pkgData.pkg.getType(), pkgData.pkg.getName()))
                    context.repositoryAccessor.addPackage(pkgData.pkg);
                else
                    context.repositoryAccessor.updatePackageForced(pkgData.pkg);
                logInfo("Package '" + pkgName + "' synchronized.");
            } catch (Exception e) {
                logException(e, true, "Synchronizing package '" + pkgName + "' failed.'");
            }
        }
        if (pkgData.descriptor != null)
            doAddPackageToRuntimeManifest(pkgData);
    }

    /**
     * Adds the descriptor at the end of the manifest (position -1) only if no package of that name
     * exists yet. An existing manifest entry is left untouched.
     */
    private void doAddPackageToRuntimeManifest(SyncPackageData pkgData) {
        String pkgName = pkgData.descriptor.getFullName();
        try {
            if (!context.manifestManager.existsPackage(pkgName)) {
                context.manifestManager.doAddPackageAtCore(-1, pkgData.descriptor, false);
                // An autoload package is not loaded explicitly here. A non-autoload package is
                // loaded only when the source reported it as loaded.
                if (pkgData.isLoaded && !pkgData.descriptor.isAutoload())
                    context.manifestManager.doLoadPackageCore(pkgName, true);
            }
        } catch (Exception e) {
            logException(e, true, "Synchronizing package '" + pkgName + "' in Runtime Package Manifest failed.'");
        }
    }

    private List<String> getPackageJARs(Package pkg, FabricNode targetNode, File targetDir) throws Exception {
        return copyLibJARs(pkg.listJARs(), targetNode, targetDir);
    }

    /***************
     * Add package *
     ***************/

    void addPackage(AbstractPackageManifestManager manager, int position, PackageDescriptor descriptor) throws Exception {
        // Runs doAddPackage through the sysplex synchronizer rather than calling it directly. The
        // other public package operations below follow the same pattern.
        sysplexSynchronizer.invoke(ADD_PACKAGE_METHOD, manager, position, descriptor);
    }

    private static final Method ADD_PACKAGE_METHOD;

    /**
     * Adds the package on this node, copies its lib JARs to every node and waits for their
     * acknowledgements. Excluded packages are added locally only. Coherence listeners get
     * PACKAGE_LOADED as well when the package is autoloaded.
     */
    private void doAddPackage(AbstractPackageManifestManager manager, int position, PackageDescriptor descriptor) throws Exception {
        PackageData data = manager.doAddPackageAtCore(position, descriptor, true);
        if (!isPackageExcluded(descriptor)) {
            data.jarDir = copyLibJARsToAllNodes(data.jars);
            broadcastWithAckToNodes(123, data);
        }
        if (descriptor.isAutoload())
            onCoherenceUpdate(PACKAGE_ADDED, PACKAGE_LOADED, descriptor.getFullName());
        else
            onCoherenceUpdate(PACKAGE_ADDED, descriptor.getFullName());
    }

    /**
     * Receiving side of event 123: replaces any local copy of the package with the one sent and
     * raises the same advisories as the sender.
     */
    private class AddPackageEventListener extends InternalEventListenerWithAck<PackageData, ExchangeConnection> {

        @Override
        void onEvent(FabricAddress sourceAddress, PackageData data, ExchangeConnection connection) throws Exception {
            replacePackage(data);
            if (data.descriptor.isAutoload())
                onCoherenceUpdate(PACKAGE_ADDED, PACKAGE_LOADED, data.descriptor.getFullName());
            else
                onCoherenceUpdate(PACKAGE_ADDED, data.descriptor.getFullName());
        }

    }

    /******************
     * Update package *
     ******************/

    static class UpdatePackageData extends PackageData {

        boolean isSetScope = false;
        List<SemanticType> types;
        Map<Prototype, ImmutableEventDatagram> prototypes;

        UpdatePackageData(PackageDescriptor descriptor) {
            super(descriptor);
        }

        UpdatePackageData(PackageDescriptor descriptor, Package pkg, Integer position) {
            super(descriptor, pkg, position);
        }

        UpdatePackageData(PackageDescriptor descriptor, Integer position, Package pkg, List<String> jars) {
            super(descriptor, position, pkg, jars);
        }

        /**
         * Builds the marker object for a scope change. Receivers branch on isSetScope rather than
         * on which fields are filled in.
         */
        static UpdatePackageData createForSetScope(PackageDescriptor descriptor) {
            UpdatePackageData result = new UpdatePackageData(descriptor);
            result.isSetScope = true;
            return result;
        }

    }

    void updatePackage(AbstractPackageManifestManager manager, Integer position, PackageDescriptor descriptor, Package pkg)
                        throws Exception {

        sysplexSynchronizer.invoke(UPDATE_PACKAGE_METHOD, manager, position, descriptor, pkg);
    }

    private static final Method UPDATE_PACKAGE_METHOD;

    private void doUpdatePackage(AbstractPackageManifestManager manager, Integer position, PackageDescriptor descriptor,
                                    Package pkg) throws Exception {

        UpdatePackageData data = manager.doUpdatePackageAtCore(position, descriptor, pkg);
        // A null or empty result means there was nothing to update, so no broadcast and no
        // advisory are sent.
        if (data != null && !data.isEmpty()) {
            if (!isPackageExcluded(data.descriptor, data.pkg)) {
                data.jarDir = copyLibJARsToAllNodes(data.jars);
                broadcastWithAckToNodes(158, data);
            }
            onCoherenceUpdate(PACKAGE_UPDATED, getPackageName(data.descriptor, data.pkg));
        }
    }

    /**
     * Receiving side of event 158. For a scope change to global, a message with types replaces the
     * package and registers its semantic types. A message without types carries only event
     * prototypes. A change to local only rewrites the scope flag. Any other message is a regular
     * package update.
     */
    private class UpdatePackageEventListener extends InternalEventListenerWithAck<UpdatePackageData, ExchangeConnection> {

        @Override
        void onEvent(FabricAddress sourceAddress, UpdatePackageData data, ExchangeConnection connection) throws Exception {
            if (data.isSetScope) {
                if (data.descriptor.isGlobal()) {
                    if (data.types != null) {
                        replacePackage(data);
                        for (SemanticType type : data.types) {
                            ((RuntimeSemanticTypeFactory) context.semanticTypeFactory).doAddSemanticTypeCore(type, true);
                        }
                    } else {
                        // This branch assumes prototypes is set whenever types is null, which
                        // holds for the second message sent by doSetPackageScope.
                        for (Map.Entry<Prototype, ImmutableEventDatagram> entry : data.prototypes.entrySet()) {
                            addEventPrototype(entry.getKey(), entry.getValue(), false);
                        }
                    }
                } else {
                    updatePackageScopeInRepository(data.descriptor, false);
                    context.manifestManager.doSetPackageScopeCore(data.descriptor.getFullName(), false);
                }
            } else {
                context.manifestManager.doUpdatePackage(data);
            }
            onCoherenceUpdate(PACKAGE_UPDATED, getPackageName(data.descriptor, data.pkg));
        }

    }

    /**
     * Prefers the descriptor's name and falls back to the package's; both must not be null.
     */
    private static String getPackageName(PackageDescriptor descriptor, Package pkg) {
        return descriptor != null ? descriptor.getFullName() : pkg.getFullName();
    }

    /**
     * Order matters: the old package and its archives are removed first, so the new archives and
     * package are added to a clean repository before the manifest entry is restored at the
     * sender's position.
     */
    private void replacePackage(PackageData data) throws Exception {

        doRemoveExistingPackage(data);
        context.repositoryAccessor.doAddArchives(getJarDir(data.jarDir), data.jars);
        context.repositoryAccessor.addPackage(data.pkg);
        context.manifestManager.doAddPackageAtCore(data.position, data.descriptor, false);
    }

    private void updatePackageScopeInRepository(PackageDescriptor descriptor, boolean global) throws Exception {
        updatePackageScopeInRepository(context.manifestManager.getPackageData(descriptor, false), global);
    }

    private void updatePackageScopeInRepository(Package pkg, boolean global) throws Exception {
        pkg.setGlobal(global);
        context.repositoryAccessor.updatePackageForced(pkg);
    }

    /**
     * Clears every trace of the package before it is replaced: the manifest entry, after unloading
     * it if loaded, the repository package with the types and prototypes derived from its JARs,
     * and any archive named in the incoming jar list. This last step assumes jars is not null.
     */
    private void doRemoveExistingPackage(PackageData data) throws Exception {
        if (context.manifestManager.existsPackage(data.descriptor.getPackageType(), data.descriptor.getPackageName())) {
            String pkgName = data.descriptor.getFullName();
            if (context.manifestManager.isPackageLoaded(pkgName))
                context.manifestManager.doUnloadPackageCore(pkgName, false);
            context.manifestManager.doRemovePackageCore(pkgName);
        }
        if (context.repositoryAccessor.existsPackage(data.descriptor.getPackageType(), data.descriptor.getPackageName())) {
            Package pkg = context.repositoryAccessor.getPackage(data.descriptor.getPackageType(), data.descriptor.getPackageName());
            for (String jarName : pkg.listJARs())
                doRemoveArchiveDependentEntities(jarName);
            context.repositoryAccessor.removePackageForced(pkg);
        }
        for (String jarName : data.jars) {
            if (context.repositoryAccessor.existsArchive(jarName)) {
                doRemoveArchiveDependentEntities(jarName);
                context.repositoryAccessor.doRemoveArchiveForced(jarName);
            }
        }
    }

    /**
     * Event prototypes are removed before the semantic types they depend on. Each removal failure
     * is logged, and the remaining entries are still processed.
     */
    private void doRemoveArchiveDependentEntities(String jarName) throws Exception {
        List<SemanticType> types = SemanticUtils.getRelatedSemanticTypes(jarName, false, this.context);
        SemanticUtils.listDependentEventIds(types, this.context).forEach(eventId -> {
            try {
                removeEventPrototype(eventId, true);
            } catch (Exception e) {
                logException(e, true);
            }
        });
        types.forEach(type -> {
            try {
                ((RuntimeSemanticTypeFactory) context.semanticTypeFactory).doRemoveSemanticTypeCore(type.getTypeName(), true, true);
            } catch (Exception e) {
                logException(e, true);
            }
        });
    }

    /**
     * Collects cached prototypes whose data type is one of the given types and whose event is
     * synchronizable. Returns null, not an empty map, for an empty type list. Callers check for
     * both.
     */
    private Map<Prototype, ImmutableEventDatagram> getPrototypes(List<SemanticType> types) {
        if (!types.isEmpty()) {
            Map<Prototype, ImmutableEventDatagram> result = new HashMap<>();
            AbstractDatagramPrototypeCache cache = (AbstractDatagramPrototypeCache)
                                                                    context.getDatagramPrototypeCache();
            Set<String> typeNames = types.stream().map(SemanticType::getTypeName).collect(Collectors.toSet());
            for (Map.Entry<Prototype, ImmutableEventDatagram> entry : cache.getPrototypeEntries()) {
                if (isPrototypeSynchronizable(entry.getValue().getEventId())) {
                    String dataType = cache.getDataType(entry.getKey(), entry.getValue());
                    if (dataType != null && typeNames.contains(dataType))
                        result.put(entry.getKey(), entry.getValue());
                }
            }
            return result;
        }
        return null;
    }

    private UpdatePackageData createPackageDataForSetScope(AbstractPackageManifestManager manager,
                                                            PackageDescriptor descriptor) throws Exception {
        Package pkg = manager.getPackageData(descriptor, true);
        UpdatePackageData result = UpdatePackageData.createForSetScope(descriptor);
        result.position = manager.getPosition(descriptor);
        result.pkg = pkg;
        // Assumes the package exists in the repository; a null pkg would fail here.
        result.jars = pkg.listJARs();
        return result;
    }

    /***************************
     * Set package public/local *
     ***************************/

    void setPackageScope(AbstractPackageManifestManager manager, String pkgName, boolean global) throws Exception {

        sysplexSynchronizer.invoke(SET_PACKAGE_SCOPE_METHOD, manager, pkgName, global);
    }

    private static final Method SET_PACKAGE_SCOPE_METHOD;

    /**
     * Going global takes two broadcasts. The first ships the package, JARs and types so receivers
     * can define the types. The second ships the prototypes that depend on those types, so it must
     * follow the first. Going local only updates the scope flag on every node. A null descriptor
     * means the scope was not changed, so nothing is sent.
     */
    private void doSetPackageScope(AbstractPackageManifestManager manager, String pkgName, boolean global) throws Exception {
        PackageDescriptor descriptor = manager.doSetPackageScopeCore(pkgName, global);
        if (descriptor != null) {
            if (global) {
                UpdatePackageData data = createPackageDataForSetScope(manager, descriptor);
                // First, replace repository entities
                updatePackageScopeInRepository(data.pkg, global);
                data.types = SemanticUtils.getRelatedSemanticTypes(data.pkg, context);
                data.jarDir = copyLibJARsToAllNodes(data.jars);
                broadcastWithAckToNodes(158, data);
                // Second, add event prototypes
                Map<Prototype, ImmutableEventDatagram> prototypes = getPrototypes(data.types);
                // The second broadcast is skipped when no prototypes matched.
                if (prototypes != null && !prototypes.isEmpty()) {
                    data = UpdatePackageData.createForSetScope(descriptor);
                    data.prototypes = prototypes;
                    broadcastWithAckToNodes(158, data);
                }
            }
            else {
                updatePackageScopeInRepository(descriptor, global);
                broadcastWithAckToNodes(158, UpdatePackageData.createForSetScope(descriptor));
            }
            onCoherenceUpdate(PACKAGE_UPDATED, pkgName);
        }
    }

    /*****************
     * Remove package *
     *****************/

    void removePackage(AbstractPackageManifestManager manager, String pkgName) throws Exception {

        sysplexSynchronizer.invoke(REMOVE_PACKAGE_METHOD, manager, pkgName);
    }

    private static final Method REMOVE_PACKAGE_METHOD;

    /**
     * Removed packages are broadcast by name only. Receivers remove the package from their
     * manifest.
     */
    private void doRemovePackage(AbstractPackageManifestManager manager,
                                 String pkgName) throws PackageManifestException, NamingException {
        PackageDescriptor descriptor = manager.doRemovePackageCore(pkgName);
        if (!isPackageExcluded(descriptor))
            broadcastWithAckToNodes(124, pkgName);
        onCoherenceUpdate(PACKAGE_REMOVED, pkgName);
    }

    private class RemovePackageEventListener extends InternalEventListenerWithAck<String, ExchangeConnection> {

        @Override
        void onEvent(FabricAddress sourceAddress, String pkgName, ExchangeConnection connection) throws Exception {
            context.manifestManager.doRemovePackageCore(pkgName);
            onCoherenceUpdate(PACKAGE_REMOVED, pkgName);
        }

    }

    /*****************
     * Load package *
     ****************/

    static class LoadPackageData extends AbstractPackageData {

        boolean checkDependencies;

        LoadPackageData(PackageDescriptor descriptor, Package pkg, boolean checkDependencies) {
            super(descriptor, pkg);
            this.checkDependencies = checkDependencies;
        }

    }

    /**
     * checkDependencies is forwarded unchanged to every node, so all nodes apply the same
     * dependency check.
     */
    void loadPackage(AbstractPackageManifestManager manager, String pkgName, boolean checkDependencies) throws Exception {

        sysplexSynchronizer.invoke(LOAD_PACKAGE_METHOD, manager, pkgName, checkDependencies);
    }

    private static final Method LOAD_PACKAGE_METHOD;

    private void doLoadPackage(AbstractPackageManifestManager manager, String pkgName,
                               boolean checkDependencies) throws PackageManifestException, NamingException {
        LoadPackageData data = manager.doLoadPackageCore(pkgName, checkDependencies);
        if (!isPackageExcluded(data.descriptor))
            broadcastWithAckToNodes(125, data);
        onCoherenceUpdate(PACKAGE_LOADED, pkgName);
    }

    private class LoadPackageEventListener extends InternalEventListenerWithAck<LoadPackageData, ExchangeConnection> {

        @Override
        void onEvent(FabricAddress sourceAddress, LoadPackageData data, ExchangeConnection connection) throws Exception {
            // The receiver takes the name from pkg, so LoadPackageData must carry a non-null pkg.
            context.manifestManager.doLoadPackageCore(data.pkg.getFullName(), data.checkDependencies);
            onCoherenceUpdate(PACKAGE_LOADED, data.pkg.getFullName());
        }

    }

    /*******************
     * Unload package *
     ******************/

    void unloadPackage(AbstractPackageManifestManager manager, String pkgName, boolean checkDependencies) throws Exception {

        sysplexSynchronizer.invoke(UNLOAD_PACKAGE_METHOD, manager, pkgName, checkDependencies);
    }

    private static final Method UNLOAD_PACKAGE_METHOD;

    private void doUnloadPackage(AbstractPackageManifestManager manager, String pkgName,
                                    boolean checkDependencies) throws PackageManifestException, NamingException {

        PackageDescriptor descriptor = manager.doUnloadPackageCore(pkgName, checkDependencies);
        if (!isPackageExcluded(descriptor))
            broadcastWithAckToNodes(126, new Pair<>(pkgName, checkDependencies));
        onCoherenceUpdate(PACKAGE_UNLOADED, pkgName);
    }

    private class UnloadPackageEventListener extends InternalEventListenerWithAck<Pair<String, Boolean>, ExchangeConnection> {

        @Override
        void onEvent(FabricAddress sourceAddress, Pair<String, Boolean> data, ExchangeConnection connection) throws Exception {
            context.manifestManager.doUnloadPackageCore(data.first, data.second);
            onCoherenceUpdate(PACKAGE_UNLOADED, data.first);
        }

    }

    /********************
     * Validate package *
     *******************/

    void validatePackage(AbstractPackageManifestManager manager, String pkgName) throws Exception {

        sysplexSynchronizer.invoke(VALIDATE_PACKAGE_METHOD, manager, pkgName);
    }

    private static final Method VALIDATE_PACKAGE_METHOD;

    /**
     * Validation is broadcast to every node with no exclusion check, unlike the other operations.
     */
    private void doValidatePackage(AbstractPackageManifestManager manager, String pkgName) throws PackageManifestException, NamingException {

        manager.doValidatePackageCore(pkgName);
        broadcastWithAckToNodes(156, pkgName);
    }

    private class ValidatePackageEventListener extends InternalEventListenerWithAck<String, ExchangeConnection> {

        @Override
        void onEvent(FabricAddress sourceAddress, String pkgName, ExchangeConnection connection) throws Exception {
            context.manifestManager.doValidatePackageCore(pkgName);
        }

    }

    /****************************
     * Common package utilities *
     ****************************/

    private boolean isPackageExcluded(String pkgName) throws Exception {
        // A package is excluded when it is not synchronizable, and excluded packages are changed
        // on this node only.
        return !context.manifestManager.isPackageSynchronizable(pkgName);
    }

    private boolean isPackageExcluded(PackageDescriptor descriptor) {
        return !AbstractPackageManifestManager.isPackageSynchronizable(descriptor);
    }

    private boolean isPackageExcluded(PackageDescriptor descriptor, Package pkg) {
        return !AbstractPackageManifestManager.isPackageSynchronizable(descriptor, pkg);
    }

    private void copyJARsToAllNodes(File jarDir) throws Exception {
        copyJARsToNodes(getFabricNodes(), jarDir);
    }

}
