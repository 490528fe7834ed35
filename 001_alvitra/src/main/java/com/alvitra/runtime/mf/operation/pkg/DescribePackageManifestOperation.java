/*
 * Lists the packages known to the runtime package manifest and to the component manifests of
 * services, in one of two layouts. By default it lists the runtime manifest's packages with their
 * positions, then adds service packages, all numbered one past that count, skipping names already
 * shown. With FOR SERVICES it groups component manifests by service type and then by component
 * name, one row per package. Repository lookups go through getPackageObject, which turns any
 * failure into null, and the rows show "n/a" in its place.
 */
package com.alvitra.runtime.mf.operation.pkg;

import com.alvitra.repository.enums.PackageType;
import com.alvitra.repository.pkg.Package;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dispatcher.ComponentManifestManager;
import com.alvitra.sef.pkg.PackageDescriptor;
import com.alvitra.sef.pkg.PackageManifestManager;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Modifier;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * DESCRIBE PACKAGE MANIFEST [FOR SERVICES]
 */
public class DescribePackageManifestOperation extends AbstractPackageOperation {

    public static final String NAME = "describe package manifest";

    public DescribePackageManifestOperation() {
        createDSLSyntax(NAME);

        syntax.setAction("DESCRIBE PACKAGE MANIFEST");
        syntax.addModifier(new Modifier("FOR SERVICES", false));
        syntax.setDescription("Shows a list of all packages registered in Runtime Package Manifest.");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        return new Definition(statement.existsModifier("FOR SERVICES"));
    }

    @Override
    public SLResponse invoke(
        final SLStatement statement, final MFSession session, final long timeout) throws Exception {

        Definition definition = (Definition)statement;

        RowSet result;
        if (definition.forServices) {
            result = new RowSet(createResultDescriptorForServices());
            // The TreeMap orders groups by service type and each TreeSet orders manifests by
            // component name. Because the TreeSet uses that comparator, two manifests whose
            // components share a name under the same type count as one entry, and the first one
            // added is kept.
            Map<String, Set<ComponentManifestManager>> manifestsByServiceType = new TreeMap<>();
            getServiceManifestManagers().forEach(manifest ->
                manifestsByServiceType.computeIfAbsent(
                    manifest.getComponent().getType(),
                    k -> new TreeSet<>(Comparator.comparing(v -> v.getComponent().getName()))
                ).add(manifest));
            // Every manifest in a group is matched with the same repository package: the
            // service-type package named after the group's type key.
            manifestsByServiceType.forEach((key, value) ->
                value.forEach(manifest -> addServicePackages(manifest,
                    getPackageObject(Package.getFullName(PackageType.service, key)), result)));
        }
        else {
            PackageManifestManager manifest = callable.getPackageManifestManager();
            result = new RowSet(createResultDescriptor());
            // The count fixes the position shown for service rows. For example, with 3 runtime
            // packages, every service package row shows 4.
            int nPackages = addPackages(manifest, result);
            // This set removes duplicates by package name across all service manifests, so the
            // first manifest that lists a name wins.
            Set<String> addedPackages = new HashSet<>();
            getServiceManifestManagers().forEach(
                serviceManifest -> addServicePackages(serviceManifest, nPackages + 1, addedPackages, result));
        }

        return new SLResponse(result);
    }

    /**
     * Rows take their positions from the manifest, and the returned count lets the caller number
     * the service rows after them.
     */
    private static int addPackages(PackageManifestManager manifest, RowSet result) {
        List<PackageDescriptor> packages = manifest.getPackages();
        packages.forEach(pkg -> addPackage(manifest, pkg, null, null, result));
        return packages.size();
    }

    /**
     * A null addedPackages turns off duplicate skipping. Dependencies come from the service-type
     * package, not from the descriptor, so every row of one manifest shows the same dependency
     * list.
     */
    private void addServicePackages(ComponentManifestManager manifest, Integer position,
            Set<String> addedPackages, RowSet result) {

        String pkgFullName = Package.getFullName(PackageType.service, manifest.getComponent().getType());
        for (PackageDescriptor descriptor : manifest.getPackages()) {
            if (addedPackages != null && addedPackages.contains(descriptor.getPackageName())) {
                continue;
            }
            Package pkg = getPackageObject(pkgFullName);
            addPackage(manifest, descriptor, position,
                pkg != null ? pkg.listDependencies() : null, result);
            if (addedPackages != null) {
                addedPackages.add(descriptor.getPackageName());
            }
        }
    }

    /**
     * A null position falls back to the manifest's own position for the package, and null
     * dependencies print as "n/a". Runtime manifest rows always pass null, so they always show
     * "n/a". The service branch passes a ComponentManifestManager here, so that type is accepted
     * where a PackageManifestManager is expected.
     */
    private static void addPackage(PackageManifestManager manifest, PackageDescriptor descriptor,
            Integer position, List<String> dependencies, RowSet result) {

        addValues(result, position != null ? position : manifest.getPackagePosition(descriptor),
            descriptor.getFullName(),
            descriptor.isGlobal(),
            descriptor.isAutoload(),
            manifest.isPackageLoaded(descriptor.getFullName()),
            descriptor.isValid(),
            dependencies != null ? dependencies : "n/a");
    }

    /**
     * FOR SERVICES rows. The package name column shows the repository package's full name, not the
     * descriptor's, so it is the same for every descriptor of one manifest.
     */
    private static void addServicePackages(ComponentManifestManager manifest, Package pkg,
            RowSet result) {

        manifest.getPackages().forEach(descriptor ->
            addValues(result,
                manifest.getComponentName(),
                pkg != null ? pkg.getFullName() : "n/a",
                manifest.isPackageLoaded(descriptor.getFullName()),
                descriptor.isValid(),
                pkg != null ? pkg.listDependencies() : "n/a"));

    }

    /**
     * Any Throwable from the lookup, including a missing package, yields null.
     */
    private Package getPackageObject(String pkgName) {
        try {
            return callable.getRepositoryAccessor().getPackage(pkgName);
        }
        catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * The order of these seven columns must match the argument order of addValues in addPackage.
     */
    static RowMetaData createResultDescriptor() {
        RowMetaData result = new RowMetaData();
        addColumn(result, "Sequence");
        addColumn(result, "Package Name");
        addColumn(result, "Global");
        addColumn(result, "Autoload");
        addColumn(result, "Loaded");
        addColumn(result, "Valid");
        addColumn(result, "Dependencies");
        return result;
    }

    /**
     * The order of these five columns must match the addValues call in the static
     * addServicePackages.
     */
    static RowMetaData createResultDescriptorForServices() {
        RowMetaData result = new RowMetaData();
        addColumn(result, "Service Name");
        addColumn(result, "Package Name");
        addColumn(result, "Loaded");
        addColumn(result, "Valid");
        addColumn(result, "Dependencies");
        return result;
    }

    /**
     * Holds only whether FOR SERVICES was given; false selects the default layout.
     */
    public static class Definition extends AbstractSLStatement {

        boolean forServices = false;

        public Definition(final boolean forServices) {
            super(NAME);
            this.forServices = forServices;
        }
        
    }
}
