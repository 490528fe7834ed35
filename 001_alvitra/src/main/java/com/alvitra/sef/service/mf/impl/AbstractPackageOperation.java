package com.alvitra.sef.service.mf.impl;

import com.alvitra.Trace;
import com.alvitra.repository.enums.PackageType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.pkg.PackageDescriptor;
import com.alvitra.sef.pkg.PackageManifestManager;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.value.StatementSetValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Abstract class for package actions
 */
public abstract class AbstractPackageOperation extends AbstractServiceOperation {
    /**
     * Package operations carry the service tag from the parent plus the pkg tag, so the super call
     * must come first.
     */
    @Override
    protected void createDSLSyntax(String name) {
        super.createDSLSyntax(name);
        syntax.addTag(OperationTag.pkg);
    }

    /**
     * Returns {@link PackageType} value for string.
     *
     * @param type - string with package type.
     * @return {@link PackageType} object.
     * @throws FabricException if type is not supported.
     */
    protected static PackageType getType(String type) throws FabricException {
        // The name is lowercased before lookup, so "JDBC" and "Jdbc" both resolve to the jdbc
        // constant.
        try {
            return PackageType.valueOf(type.toLowerCase());
        } catch (Exception e) {
            throw new FabricException("Type '" + type + "' is not supported.");
        }
    }

    /**
     * Returns list of supported types.
     *
     * @return list of supported types.
     */
    protected static String getSupportedTypes() {
        // This list is written out by hand, so it must be kept in step with the PackageType
        // constants.
        return "The following package types are supported: " + PackageType.client + ", " + PackageType.collection
                + ", " + PackageType.jdbc + ", " + PackageType.sdo + ", " + PackageType.service
                + ", " + PackageType.transport + ".";
    }

    /**
     * Adds specified package to the manifest.
     *
     * @param definition      - package definition.
     * @param manifestManager - manifest managet.
     * @throws Exception if there is error during package manifest update.
     */
    protected void doRegisterPackage(ManifestDefinition definition, PackageManifestManager manifestManager) throws Exception {
        // The package must already exist in the repository; an unknown type fails in getType
        // before the lookup.
        com.alvitra.repository.pkg.Package pkg = RuntimeContext.getInstance().getRepositoryAccessor()
                .getPackage(getType(definition.getPackageType()), definition.getPackageName());
        // The trailing false is passed as given; only autoload comes from the definition.
        PackageDescriptor descriptor = PackageDescriptor.create(pkg, definition.isAutoload(), false);
        // A sequence of -1 means no LoadSequence was given, so the package is added without an
        // explicit position.
        if (definition.getSequence() != -1) {
            manifestManager.addPackageAt(definition.getSequence(), descriptor);
        } else {
            manifestManager.addPackage(descriptor);
        }
    }

    /**
     * Alters specified package in manifest.
     *
     * @param definition      - package definition.
     * @param manifestManager - manifest managet.
     * @throws Exception if there is error during package manifest update.
     */
    protected void doUpdatePackageManifest(ManifestDefinition definition, PackageManifestManager manifestManager) throws Exception {
        // Manifest entries are keyed as "type.name", for example "service.TestPackage".
        String fullPackageName = definition.getPackageType() + "." + definition.getPackageName();
        PackageDescriptor pkg = manifestManager.getPackage(fullPackageName);
        if (pkg == null) {
            throw new FabricException("Package '" + fullPackageName + "' is not registered in manifest.");
        }
        // The entry is removed and then re-added, so a new sequence moves it to that position
        // rather than leaving a duplicate.
        manifestManager.removePackage(fullPackageName);
        // A null autoload means the statement did not mention it, so the existing setting is kept.
        if (definition.autoload != null) {
            pkg.setAutoload(definition.isAutoload());
        }
        if (definition.getSequence() != -1) {
            manifestManager.addPackageAt(definition.getSequence(), pkg);
        } else {
            manifestManager.addPackage(pkg);
        }
    }

    /**
     * Creates definition for operation in context of manifest processing.
     *
     * @param packageType - package type.
     * @param packageName - package name.
     * @return manifest definition.
     */
    protected ManifestDefinition createManifestDefinition(String packageType, String packageName) {
        // Subclasses that use manifest parsing override this; this base version returns null.
        return null;
    }

    /**
     * Parses manifest definition.
     *
     * @param statement - statement to parse.
     * @param result    - result for parsing.
     * @return parsed definition.
     * @throws ParsingException if there is error during parsing.
     */
    protected ManifestDefinition parseManifestSyntax(DSLStatement statement, ManifestDefinition result)
            throws ParsingException {
        // When no definition is passed in, the subclass factory builds one from the PackageType
        // and PackageName parameters.
        if (result == null) {
            result = createManifestDefinition(getPackageType(statement), getPackageName(statement));
        }
        if (statement.getParameter("Autoload").isPresent()) {
            // Boolean.parseBoolean yields false for any text other than "true", ignoring case.
            result.autoload = Boolean.parseBoolean(statement.getParameter("Autoload").getValue());
        }
        if (statement.getParameter("LoadSequence").isPresent()) {
            // A non-numeric LoadSequence throws NumberFormatException out of this method.
            result.sequence = Integer.parseInt(statement.getParameter("LoadSequence").getValue());
        }
        return result;
    }

    /**
     * Creates definition for operation.
     *
     * @param packageType - package type.
     * @param packageName - package name.
     * @return package definition.
     */
    protected PackageDefinition createPackageDefinition(String packageType, String packageName) {
        return null;
    }

    /**
     * Returns package type from statement.
     *
     * @param statement - statement with package type.
     * @return package type.
     */
    protected String getPackageType(DSLStatement statement) {
        return statement.getParameter("PackageType").getValue();
    }

    /**
     * Returns package name from statement.
     *
     * @param statement - statement with package name.
     * @return package name.
     */
    protected String getPackageName(DSLStatement statement) {
        return statement.getParameter("PackageName").getValue();
    }

    /**
     * Parses package from statement.
     *
     * @param statement - statement so parse.
     * @return parsed package definition.
     * @throws ParsingException if there is error during parsing.
     */
    PackageDefinition parsePackageSyntax(DSLStatement statement) throws ParsingException {
        // Relies on the subclass override; the base factory returns null.
        PackageDefinition result = createPackageDefinition(getPackageType(statement), getPackageName(statement));

        if (statement.getParameter("Description").isPresent()) {
            result.description = statement.getParameter("Description").getValue();
        }
        StatementSetValue archives = statement.getSet("ArchivesSet");
        if (archives.isPresent()) {
            // Archives are added in the order they appear in the statement.
            for (int i = 0; i < archives.size(); i++) {
                result.addArchive(archives.getElement(i).getParameter("Archive").getValue());
            }
        }
        return result;
    }

    /**
     * Fills list by all exist packages.
     *
     * @param result - result list.
     */
    protected void fillAllPackages(List<String> result) {
        // Repository errors are logged and leave the list unchanged, so completion still works
        // with no entries.
        try {
            List<String> packages = RuntimeContext.getInstance().getRepositoryAccessor().listPackages();
            // Sorting happens before adding so completion entries appear alphabetically.
            Collections.sort(packages);
            result.addAll(packages);
        } catch (Exception exception) {
            Trace.logException(this, exception, true);
        }
    }

    /**
     * Fills list by all loaded packages.
     *
     * @param packages - result list.
     */
    protected void fillLoadedPackages(List<String> packages) {
        // Loaded and unloaded lists both start from the manifest, so packages missing from it
        // appear in neither.
        List<String> registered = new ArrayList<>();
        fillRegisteredPackages(registered);
        for (String pkg : registered) {
            if (callable.getPackageManifestManager().isPackageLoaded(pkg)) {
                packages.add(pkg);
            }
        }
    }

    /**
     * Fills list by all unloaded packages.
     *
     * @param packages - result list.
     */
    protected void fillUnLoadedPackages(List<String> packages) {
        List<String> registered = new ArrayList<>();
        fillRegisteredPackages(registered);
        for (String pkg : registered) {
            if (!callable.getPackageManifestManager().isPackageLoaded(pkg)) {
                packages.add(pkg);
            }
        }
    }

    /**
     * Fills list by all packages, registered in manifest.
     *
     * @param packages - result list.
     */
    protected void fillRegisteredPackages(List<String> packages) {
        packages.addAll(callable.getPackageManifestManager().listPackages());
    }

    /**
     * Fills list by all existing packages, that are not registered in manifest.
     *
     * @param result - result list.
     */
    protected void fillUnRegisteredPackages(List<String> result) {
        // Lists repository packages that have no manifest entry, sorted by name; errors are logged
        // and add nothing.
        try {
            List<String> packages = RuntimeContext.getInstance().getRepositoryAccessor().listPackages();
            Collections.sort(packages);
            for (String pkgName : packages) {
                if (!callable.getPackageManifestManager().existsPackage(pkgName)) {
                    result.add(pkgName);
                }
            }
        } catch (Exception exception) {
            Trace.logException(this, exception, true);
        }
    }

    /**
     * Base class for package definitions.
     */
    public static class Definition extends AbstractSLStatement {
        String packageType;
        String packageName;

        /**
         * Constructor.
         *
         * @param name        - statement name.
         * @param packageType - package type.
         * @param packageName - package name.
         */
        protected Definition(String name, String packageType, String packageName) {
            super(name);
            this.packageType = packageType;
            this.packageName = packageName;
        }

        /**
         * @return package type.
         */
        public String getPackageType() {
            return packageType;
        }

        /**
         * @return package name.
         */
        public String getPackageName() {
            return packageName;
        }
    }

    /**
     * Definition for manifest operations; null fields mean the value was not given in the
     * statement.
     */
    public static class ManifestDefinition extends Definition {
        Boolean autoload;
        Integer sequence;

        /**
         * Constructor.
         *
         * @param name        - statement name.
         * @param packageType - package type.
         * @param packageName - package name.
         */
        protected ManifestDefinition(String name, String packageType, String packageName) {
            super(name, packageType, packageName);
        }

        /**
         * Constructor.
         *
         * @param name        - statement name.
         * @param packageType - package type.
         * @param packageName - package name.
         * @param autoload    - true if package should be auto loaded.
         * @param sequence    - package loading sequence.
         */
        protected ManifestDefinition(String name, String packageType, String packageName, boolean autoload, int sequence) {
            super(name, packageType, packageName);
            this.autoload = autoload;
            this.sequence = sequence;
        }

        /**
         * @return true if package should be auto loaded.
         */
        public boolean isAutoload() {
            // An unset autoload reads as false.
            return autoload == null ? false : autoload;
        }

        /**
         * @return package loading sequence.
         */
        public int getSequence() {
            // An unset sequence reads as -1, the value callers test for to mean no position was
            // given.
            return sequence == null ? -1 : sequence;
        }
    }

    /**
     * Definition for package operation.
     */
    public static class PackageDefinition extends Definition {
        /**
         * Description for package.
         */
        String description;

        /**
         * List of package archives.
         */
        List<String> archives = new ArrayList<>();

        /**
         * Constructor.
         *
         * @param name        - statement name.
         * @param packageType - package type.
         * @param packageName - package name.
         */
        protected PackageDefinition(String name, String packageType, String packageName) {
            super(name, packageType, packageName);
        }

        /**
         * Constructor.
         *
         * @param name        - statement name.
         * @param packageType - package type.
         * @param packageName - package name.
         * @param description - package description.
         */
        protected PackageDefinition(String name, String packageType, String packageName, String description) {
            super(name, packageType, packageName);
            this.description = description;
        }

        /**
         * @return package description.
         */
        public String getDescription() {
            return description;
        }

        /**
         * Adds archive to the package.
         *
         * @param archive - archive name.
         */
        public void addArchive(String archive) {
            archives.add(archive);
        }

        /**
         * @return list of package archives.
         */
        public List<String> getArchives() {
            return archives;
        }
    }
}
