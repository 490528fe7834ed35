/*
 * Handles LOAD PACKAGE. It parses a type-qualified package name and an optional NO VALIDATE flag,
 * asks the package manifest manager to load the package under its full name, then runs the
 * inherited dependent-package check for that same name. Completion offers only packages not yet
 * loaded.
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
 * Implementation of the load package operation
 *
 */
public class LoadPackageOperation extends AbstractPackageOperation {
    public static final String NAME = "load package";

    public LoadPackageOperation() {
        this.createDSLSyntax(NAME);
        this.syntax.setAction("LOAD PACKAGE").addActionParameter(new PackageTypeNameParameter());
        // Adds the shared NO VALIDATE modifier, which convertDslToSl reads by its exact text.
        this.addNovalidateModifier();
        this.syntax.setDescription(
                "Loads the previously registered package to the package loader registry of the Runtime Package Manifest.\n" +
                "This operation loads all JARs associated with the package to a new class loader.\n" +
                getSupportedTypes());
        this.syntax.setSyntaxDescription(
                "Optional parameters:\n\n" +
                "   no validate - Indicates that package-dependent entities (semantic types and event prototypes)\n" +
                "                 will not be validated after loading. This may allow to load the package faster and\n" +
                "                 can be important in the case of a large package with many dependent entities."
        );
        this.syntax.setExamples("load package sdo.TestPackage\nload package sdo.TestPackage no validate");
        this.syntax.addCompletionCommand(ListPackagesOperation.NAME);
    }

    @Override
    protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> result) {
        fillUnLoadedPackages(result);
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
        // The flag records whether NO VALIDATE appeared, defaulting to false so validation runs
        // unless it is explicitly skipped.
        return new Definition(getPackageType(dsl), getPackageName(dsl), dsl.existsModifier("NO VALIDATE"));
    }

    @Override
    public SLResponse invoke(SLStatement sl, MFSession session, long outputType) throws Exception {
        Definition def = (Definition) sl;
        // The manifest manager works on full names, so the separate type text and name are
        // combined first.
        String pkgFullName = Package.getFullName(getType(def.packageType), def.packageName);
        // The flag is inverted here: "load package sdo.TestPackage no validate" passes false, and
        // the plain form passes true.
        callable.getPackageManifestManager().loadPackage(pkgFullName, !def.noValidate);
        // Runs only after loadPackage returns normally; if the load throws, the dependent check is
        // skipped and the exception propagates.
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
