/*
 * Changes the autoload flag or the load position of a package already registered in the service's
 * package manifest. Parsing goes through parseManifestSyntax, whose factory hook is overridden
 * here to return this class's Definition, so the cast in invoke holds. invoke looks the package up
 * by "type.name", takes it out of the manifest, updates it, and puts it back either at the
 * requested sequence or by plain addPackage.
 */
package com.alvitra.sef.service.mf.impl;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.pkg.PackageDescriptor;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;

import java.util.List;

/**
 * Operation for altering a package in the service package manifest.
 */
public class AlterPackageManifestOperation extends AbstractPackageOperation {
    public static final String NAME = "alter package manifest";

    /**
     * Constructor.
     */
    public AlterPackageManifestOperation() {
        createDSLSyntax(NAME);
        // The parameter and modifier classes come from the runtime's own AbstractPackageOperation,
        // so they are fully qualified; the simple name already refers to this class's superclass.
        syntax.setAction("ALTER PACKAGE MANIFEST").addActionParameter(new com.alvitra.runtime.mf.operation.pkg.AbstractPackageOperation.PackageTypeNameParameter());

        syntax.addModifier(new com.alvitra.runtime.mf.operation.pkg.AbstractPackageOperation.PackageAutoloadModifier());
        syntax.addModifier(new com.alvitra.runtime.mf.operation.pkg.AbstractPackageOperation.PackageSequenceModifier());

        syntax.setDescription("Alters the specified package in the Service Package Manifest.\n" + getSupportedTypes());

        syntax.setExamples("alter package manifest service.TestPackage autoload true\n" +
                "alter package manifest service.TestPackage sequence 1\n" +
                "alter package manifest service.TestPackage autoload true sequence 1");
        syntax.addCompletionCommand("list packages");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        return parseManifestSyntax(statement, null);
    }

    @Override
    protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions) {
        // Completion offers every repository package, sorted; a listing failure is logged, leaving
        // the list without repository packages.
        fillAllPackages(completions);
    }

    @Override
    protected ManifestDefinition createManifestDefinition(String packageType, String packageName) {
        return new Definition(packageType, packageName);
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        final Definition definition = (Definition) statement;
        final String fullPackageName = definition.getPackageType() + "." + definition.getPackageName();
        final PackageDescriptor pkg = callable.getPackageManifestManager().getPackage(fullPackageName);
        // An unregistered package gives an unsuccessful response rather than an exception, unlike
        // doUpdatePackageManifest, which throws FabricException.
        if (pkg == null) {
            return new SLResponse("Package '" + fullPackageName + "' is not registered in manifest.", false);
        }
        // The package is removed before it is re-added, so it appears only once and can move to a
        // new position.
        callable.getPackageManifestManager().removePackage(fullPackageName);
        // A null autoload means the command gave no autoload value, so the existing flag is kept;
        // "sequence 1" alone only moves the package, calling addPackageAt(1, pkg).
        if (definition.autoload != null) {
            pkg.setAutoload(definition.isAutoload());
        }
        // A sequence of -1 means none was given, so addPackage chooses the position.
        if (definition.getSequence() != -1) {
            callable.getPackageManifestManager().addPackageAt(definition.getSequence(), pkg);
        } else {
            callable.getPackageManifestManager().addPackage(pkg);
        }
        return new SLResponse();
    }

    /**
     * Definition for alter package manifest operation.
     */
    public static class Definition extends ManifestDefinition {
        /**
         * Constructor.
         *
         * @param packageType - package type.
         * @param packageName - package name.
         */
        public Definition(String packageType, String packageName) {
            super(NAME, packageType, packageName);
        }

        /**
         * Constructor.
         *
         * @param packageType - package type.
         * @param packageName - package name.
         * @param autoload    - auto load.
         * @param sequence    - load sequence.
         */
        public Definition(String packageType, String packageName, boolean autoload, int sequence) {
            // This constructor always sets both fields, so invoke always applies its autoload, and
            // a sequence of -1 still means the default position.
            super(NAME, packageType, packageName, autoload, sequence);
        }
    }
}
