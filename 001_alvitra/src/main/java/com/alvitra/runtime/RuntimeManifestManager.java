/*
 * Maintains the Runtime package manifest and a registry of component manifest managers keyed by
 * component full name. Service packages are refused, and dependent packages are not checked. The
 * public add, update, remove, load and unload methods call the superclass's do* methods with true
 * as the last argument. The manifest is stored as a RuntimePackageManifest under its simple class
 * name in the "/sys/package/manifest" reference context. Saving binds or rebinds it there; loading
 * replaces the in-memory manifest with the stored one, and first stores the constructor's empty
 * manifest when none exists.
 */
package com.alvitra.runtime;

import com.alvitra.Trace;
import com.alvitra.repository.enums.PackageType;
import com.alvitra.repository.object.ReferenceContext;
import com.alvitra.runtime.mf.admin.obj.ObjectConfigurationException;
import com.alvitra.runtime.mf.admin.obj.SemanticObjectReferenceStore;
import com.alvitra.sef.dispatcher.AbstractPackageManifestManager;
import com.alvitra.sef.dispatcher.ComponentManifestManager;
import com.alvitra.sef.dispatcher.RuntimeLoaderRegistryImpl;
import com.alvitra.sef.enums.ComponentModel;
import com.alvitra.sef.moderator.ModeratorUtils;
import com.alvitra.sef.pkg.PackageDescriptor;
import com.alvitra.sef.pkg.PackageManifestException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.naming.NamingException;

/**
 * Runtime Package Manifest Manager.
 */

public class RuntimeManifestManager extends AbstractPackageManifestManager {

    /**
     * Concurrent map keyed by component full name; registering a second manager for the same
     * component replaces the first.
     */
    private Map<String, ComponentManifestManager> componentManifestManagers = new ConcurrentHashMap<>();

    RuntimeManifestManager(RuntimeContext ctx) throws PackageManifestException {
        super(ctx);
        // Loaders are resolved through the class loader that loaded the context's class.
        loaderRegistry = new RuntimeLoaderRegistryImpl(ctx, ctx.getClass().getClassLoader());
        // A fresh, empty manifest; doLoadManifest persists it as the default when the store has
        // none.
        manifest = new RuntimePackageManifest();
    }

    protected void addComponentManifestManager(ComponentManifestManager cmm) {
        componentManifestManagers.put(ModeratorUtils.makeComponentFullName(cmm.getComponent()), cmm);
    }

    protected void removeComponentManifestManager(ComponentManifestManager cmm) {
        componentManifestManagers.remove(ModeratorUtils.makeComponentFullName(cmm.getComponent()));
    }

    public List<ComponentManifestManager> getComponentManifestManagers() {
        return getComponentManifestManagers(null);
    }

    public List<ComponentManifestManager> getComponentManifestManagers(ComponentModel model) {
        if (model == null) {
            // Returns a new list, so callers can modify it without affecting the registry.
            return new ArrayList<>(componentManifestManagers.values());
        } else {
            // Keeps only managers whose component model is the same enum constant as the one
            // requested.
            return componentManifestManagers.values()
                    .stream()
                    .filter(cmm2 -> cmm2.getComponent().getComponentModel() == model)
                    .collect(Collectors.toList());
        }
    }

    @Override
    public void addPackageAt(int position, PackageDescriptor desc) throws PackageManifestException {
        doAddPackageAt(position, desc, true);
    }

    @Override
    protected void checkPackageType(PackageDescriptor desc) throws PackageManifestException {
        // Only the service package type is refused; every other type passes.
        if (desc.getPackageType() == PackageType.service) {
            throw new PackageManifestException(
                    "Service package cannot be registered in Runtime Package Manifest.");
        }
    }

    @Override
    protected void checkDependentPackages(PackageDescriptor desc) {
        // No checks.
    }

    @Override
    public void updatePackage(PackageDescriptor desc, com.alvitra.repository.pkg.Package pkg)
            throws PackageManifestException {
        // A null position is passed where updatePackageAt passes an explicit index.
        doUpdatePackageAt(null, desc, pkg, true);
    }

    @Override
    public void updatePackageAt(int position, PackageDescriptor desc, com.alvitra.repository.pkg.Package pkg)
            throws PackageManifestException {
        doUpdatePackageAt(position, desc, pkg, true);
    }

    @Override
    public void removePackage(String name) throws NamingException, PackageManifestException {
        doRemovePackage(name, true);
    }

    @Override
    public void loadPackage(String name, boolean strict) throws NamingException, PackageManifestException {
        doLoadPackage(name, strict, true);
    }

    @Override
    public void unloadPackage(String name, boolean strict) throws NamingException, PackageManifestException {
        doUnloadPackage(name, strict, true);
    }

    @Override
    protected void doSaveManifest() throws PackageManifestException {
        try {
            // When the manifest area is missing, the error is logged and thrown before any
            // transaction is started.
            ReferenceContext manifestContext = SemanticObjectReferenceStore
                    .lookupReferenceContext("/sys/package/manifest");
            if (manifestContext == null) {
                Trace.logError(this, "System Package Manifest Area not found.");
                throw new PackageManifestException("System Package Manifest Area not found.");
            }

            // The transaction is begun and the manifest context selected before the lookup, so the
            // name resolves inside that area.
            SemanticObjectReferenceStore.beginXact();
            SemanticObjectReferenceStore.setReferenceContext(manifestContext);
            // Binds on first save and rebinds afterwards, so the stored entry is replaced rather
            // than duplicated.
            if (SemanticObjectReferenceStore.lookup(RuntimePackageManifest.class.getSimpleName()) == null) {
                Trace.logDebug(this, "Creating Runtime Context Manifest...");
                SemanticObjectReferenceStore.bind(RuntimePackageManifest.class.getSimpleName(), manifest);
            } else {
                Trace.logDebug(this, "Updating Runtime Context Manifest...");
                SemanticObjectReferenceStore.rebind(RuntimePackageManifest.class.getSimpleName(), manifest);
            }

            // Reached only if every step succeeded; store errors are wrapped as
            // PackageManifestException.
            SemanticObjectReferenceStore.commitXact();
        } catch (ObjectConfigurationException e) {
            throw new PackageManifestException("Saving Runtime Package Manifest failed.", e);
        }
    }

    @Override
    protected void doLoadManifest() throws PackageManifestException {
        RuntimePackageManifest saveManifest;

        try {
            ReferenceContext manifestContext = SemanticObjectReferenceStore
                    .lookupReferenceContext("/sys/package/manifest");
            if (manifestContext == null) {
                Trace.logError(this, "Runtime Package Manifest area not found.");
                throw new PackageManifestException("Runtime Package Manifest area not found.");
            }

            SemanticObjectReferenceStore.beginXact();
            SemanticObjectReferenceStore.setReferenceContext(manifestContext);

            saveManifest = (RuntimePackageManifest) SemanticObjectReferenceStore.lookup(
                    RuntimePackageManifest.class.getSimpleName());
            // With nothing stored yet, the constructor's empty manifest is bound and read back, so
            // the field below always ends up as the object returned by the store.
            if (saveManifest == null) {
                Trace.logDebug(this, "Creating default Runtime Package Manifest...");
                SemanticObjectReferenceStore.bind(RuntimePackageManifest.class.getSimpleName(), manifest);
                saveManifest = (RuntimePackageManifest) SemanticObjectReferenceStore.lookup(
                        RuntimePackageManifest.class.getSimpleName());
            }

            // From here the in-memory manifest is the stored instance, replacing the one built by
            // the constructor.
            manifest = saveManifest;

            SemanticObjectReferenceStore.commitXact();
        } catch (ObjectConfigurationException e) {
            throw new PackageManifestException("Loading Runtime Package Manifest failed.", e);
        }
    }

    @Override
    protected String getManifestType() {
        return "Runtime";
    }

}
