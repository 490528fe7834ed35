/*
 * Handles REGISTER PACKAGE, which records a package in the runtime package manifest with optional
 * autoload, sequence and global settings. Parsing of those modifiers is left to the inherited
 * parseManifestSyntax. createManifestDefinition supplies this class's Definition, and invoke
 * passes it to the inherited doRegisterPackage together with the manifest manager. Completion
 * offers only packages not yet registered.
 */
package com.alvitra.runtime.mf.operation.pkg;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;

import java.util.List;

/**
 * Implementation of the register package operation
 *
 */
public class RegisterPackageOperation extends AbstractPackageOperation {
    public static final String NAME = "register package";

    public RegisterPackageOperation() {
        this.createDSLSyntax(NAME);
        this.syntax.setAction("REGISTER PACKAGE").addActionParameter(new PackageTypeNameParameter());
        // The autoload, sequence and global modifiers are the values the manifest stores for the
        // package, as in "register package service.TestPackage autoload true sequence 1".
        this.syntax.addModifier(new PackageAutoloadModifier());
        this.syntax.addModifier(new PackageSequenceModifier());
        this.syntax.addModifier(new PackageGlobalModifier());
        this.syntax.setDescription("Registers the specified package in Runtime Package Manifest.\n" +
                getSupportedTypes());
        this.syntax.setExamples(
                "register package service.TestPackage\n" +
                "register package service.TestPackage autoload true\n" +
                "register package service.TestPackage autoload true sequence 1\n" +
                "register package collection.TestPackage global true"
        );
        this.syntax.addCompletionCommand(ListPackagesOperation.NAME);
    }

    @Override
    protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion dslStatementCompletion, MFSession mfSession, List<String> result) {
        fillUnregisteredPackages(result);
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
        // All modifier parsing is inherited; this operation adds no checks of its own.
        return parseManifestSyntax(dsl, null);
    }

    @Override
    public SLResponse invoke(SLStatement sl, MFSession session, long outputType) throws Exception {
        // The cast requires the statement to be this class's Definition, which
        // createManifestDefinition provides.
        doRegisterPackage((Definition) sl, callable.getPackageManifestManager());
        return new SLResponse();
    }

    @Override
    protected AbstractPackageOperation.ManifestDefinition createManifestDefinition(String packageType, String packageName) {
        // Returns the type that invoke casts to; returning a different ManifestDefinition subclass
        // would make that cast fail.
        return new Definition(packageType, packageName);
    }

    /**
     * The two-argument constructor leaves the manifest settings to the base class, and the
     * five-argument one sets autoload, global and sequence explicitly.
     */
    public static class Definition extends AbstractPackageOperation.ManifestDefinition {
        public Definition(String packageType, String packageName) {
            super(NAME, packageType, packageName);
        }

        public Definition(String packageType, String packageName, boolean autoload, boolean global, int sequence) {
            super(NAME, packageType, packageName, autoload, global, sequence);
        }
    }
}
