/*
 * Handles UNLOAD PACKAGE, the counterpart of load package. It parses a type-qualified package name
 * and an optional NO VALIDATE flag, asks the package manifest manager to unload the package under
 * its full name, then runs the inherited dependent-package check for that name. Completion offers
 * only packages that are currently loaded.
 */
package com.alvitra.runtime.mf.operation.pkg;

import com.alvitra.repository.pkg.Package;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;

import java.util.List;

/**
 * Implementation of the unload package operation
 *
 */
public class UnloadPackageOperation extends AbstractPackageOperation {
    public static final String NAME = "unload package";

    public UnloadPackageOperation() {
        this.createDSLSyntax(NAME);
        this.syntax.setAction("UNLOAD PACKAGE").addActionParameter(new PackageTypeNameParameter());
        // Adds the shared NO VALIDATE modifier, which convertDslToSl reads by its exact text.
        this.addNovalidateModifier();
        this.syntax.setDescription(
                "Unloads the specified package from the package loader registry of the Runtime Package Manifest.\n" +
                "This operation tries to properly unload all JARs associated with the package.\n" +
                getSupportedTypes());
        this.syntax.setSyntaxDescription(
                "Optional parameters:\n\n" +
                "   no validate - Indicates that package-dependent entities (semantic types and event prototypes)\n" +
                "                 will not be validated after unloading. This may allow to unload the package faster and\n" +
                "                 can be important in the case of a large package with many dependent entities."
        );
        this.syntax.setExamples("unload package sdo.TestPackage\nunload package sdo.TestPackage no validate");
        this.syntax.addCompletionCommand(ListPackagesOperation.NAME);
    }

    @Override
    protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> result) {
        // Suggests only loaded packages, the only ones that unloading applies to.
        fillLoadedPackages(result);
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
        return new UnloadPackageOperation.Definition(getPackageType(dsl), getPackageName(dsl), dsl.existsModifier("NO VALIDATE"));
    }

    @Override
    public SLResponse invoke(SLStatement sl, MFSession session, long outputType) throws Exception {
        Definition def = (Definition) sl;
        // The manifest manager expects the combined full name, so the type text and name are
        // joined through Package.getFullName.
        String pkgFullName = Package.getFullName(getType(def.packageType), def.packageName);
        // The flag is inverted: NO VALIDATE passes false, so dependent entities are not checked
        // after unloading.
        callable.getPackageManifestManager().unloadPackage(pkgFullName, !def.noValidate);
        // Runs only if unloadPackage returns normally; an exception from the unload skips this
        // check.
        checkDependentPackages(pkgFullName, session);
        return new SLResponse();
    }

    /**
     * Adds nothing to LoadUnloadDefinition except this operation's name.
     */
    static class Definition extends LoadUnloadDefinition {
        public Definition(String packageType, String packageName, boolean noValidate) {
            super(NAME, packageType, packageName, noValidate);
        }

    }
}
