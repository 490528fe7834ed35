/*
 * Implements the ALTER PACKAGE command. The constructor declares the grammar, and convertDslToSl
 * turns a parsed statement into a Definition that holds the requested changes plus two CLEAR
 * flags. invoke then applies that Definition in one of two ways. For a package registered in the
 * package manifest, a GLOBAL value on its own only switches the package's scope there. Otherwise
 * the package must exist in the repository and must not be loaded; its repository object is
 * fetched, edited and passed to the manifest manager's updatePackage.
 */
package com.alvitra.runtime.mf.operation.pkg;

import com.alvitra.repository.enums.PackageType;
import com.alvitra.repository.pkg.Package;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.pkg.PackageManifestManager;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.modifier.AbstractModifier;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.Modifier;

import java.util.List;

/**
 * ALTER PACKAGE type.name
 * [ DESCRIPTION 'text' ]
 * [ ARCHIVES( jar) ] |( archive1.jar, archive2.jar, ...)
 * [ CLEAR ARCHIVES ]
 * [ GLOBAL true | false ]
 * [ AUTOLOAD true | false ]
 * [DEPENDENCIES (package1, package2, ...) ]
 * [ CLEAR DEPENDENCIES ]
 */
public class AlterPackageOperation extends AbstractPackageOperation {

    public static final String NAME = "alter package";

    public AlterPackageOperation() {
        createDSLSyntax(NAME);

        syntax.setAction("ALTER PACKAGE")
            .addActionParameter(new PackageTypeNameParameter());
        syntax.addModifier(new PackageDescriptionModifier());
        // CLEAR ARCHIVES and an ARCHIVES list are grouped in one ChoiceModifier as alternatives of
        // the same option.
        syntax.addModifier((AbstractModifier)((ChoiceModifier)(new ChoiceModifier(false))
            .addModifier(new Modifier("CLEAR ARCHIVES")))
            .addModifier(new PackageArchivesModifier(true)));
        syntax.addModifier(new PackageGlobalModifier());
        syntax.addModifier(new PackageAutoloadModifier());
        // CLEAR DEPENDENCIES and a DEPENDENCIES list are grouped the same way as the archive
        // options above.
        syntax.addModifier((AbstractModifier)((ChoiceModifier)new ChoiceModifier(false)
            .addModifier(new Modifier("CLEAR DEPENDENCIES")))
            .addModifier(new PackageDependenciesModifier(true)));

        syntax.setDescription("Alters the specified package with the specified parameters.\n" +
            getSupportedTypes() + "\n" +
            "Parameter 'global' cannot be specified with other parameters.");
        syntax.setExamples("alter package service.TestPackage description 'Test'\n" +
            "alter package service.TestPackage archives(test1.jar, test2.jar)\n" +
            "alter package service.TestPackage description 'Test' archives(test1.jar, test2.jar)\n" +
            "alter package service.TestPackage dependencies(sdo.Test1, sdo.Test2)\n" +
            "alter package collection.TestPackage global true\n" +
            "alter package collection.TestPackage autoload true");
        syntax.addCompletionCommand("list packages");
    }

    @Override
    protected void doFillCompletionsList(
        DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions) {
        fillAllPackages(completions);
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        // createPackageDefinition below returns this class's Definition, which is the type this
        // cast expects.
        Definition definition = (Definition)parsePackageSyntax(statement);
        // The CLEAR keywords become flags here; invoke applies each flag before the matching
        // replacement list.
        if (statement.existsModifier("CLEAR ARCHIVES")) {
            definition.clearArchives = true;
        }
        if (statement.existsModifier("CLEAR DEPENDENCIES")) {
            definition.clearDependencies = true;
        }
        return definition;
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        Definition definition = (Definition)statement;
        // Validation of the global setting runs before any lookup or change is made.
        definition.checkGlobal();

        PackageType packageType = getType(definition.packageType);
        String fullPackageName = Package.getFullName(packageType, definition.packageName);

        // A package registered in the Runtime Package Manifest may only be switched to/from global.
        PackageManifestManager manifestManager = callable.getPackageManifestManager();
        // This early path is taken only when GLOBAL is given and the manifest knows the package,
        // so no other option may be combined with it. For example, "global true autoload true" on
        // a registered package raises a ParsingException. If GLOBAL is given but the package is
        // not in the manifest, control falls through and setGlobal is applied together with the
        // other options.
        if (definition.global != null && manifestManager.existsPackage(fullPackageName)) {
            if (definition.description != null || !definition.archives.isEmpty() || definition.autoload != null ||
                    !definition.dependencies.isEmpty()) {
                throw new ParsingException(getSyntaxErrorMessage( "Parameter 'global' cannot be specified with other parameters."));
            }
            manifestManager.setPackageScope(fullPackageName, definition.isGlobal());
            return new SLResponse();
        }

        // The existence check comes before the loaded check, so a missing package reports "Package
        // not found." rather than a state error.
        if (!callable.getRepositoryAccessor().existsPackage(packageType, definition.packageName)) {
            throw new Exception("Package not found.");
        }

        // A package that is currently loaded is refused before any field of it is touched.
        if (callable.getPackageManifestManager().isPackageLoaded(fullPackageName)) {
            throw new Exception("Package is loaded and cannot be changed.");
        }

        Package pkg = callable.getRepositoryAccessor().getPackage(packageType, definition.packageName);
        if (definition.description != null) {
            pkg.setDescription(definition.description);
        }
        if (definition.clearArchives) {
            pkg.clearJARs();
        }
        // A non-empty ARCHIVES list replaces the archives rather than adding to them. For example,
        // archives(a.jar, b.jar) on a package holding c.jar leaves exactly a.jar and b.jar.
        if (!definition.archives.isEmpty()) {
            pkg.clearJARs();
            definition.archives.forEach(pkg::addJAR);
        }
        if (definition.global != null) {
            setGlobal(pkg, definition.global);
        }
        if (definition.autoload != null) {
            setAutoload(pkg, definition.autoload);
        }
        if (definition.clearDependencies) {
            pkg.clearDependencies();
        }
        // DEPENDENCIES also replaces the existing list; each entry is a pair of package type and
        // package name.
        if (!definition.dependencies.isEmpty()) {
            pkg.clearDependencies();
            definition.dependencies.forEach(p -> pkg.addDependency(p.first, p.second));
        }
        // The edits above only change the fetched object; they reach the manifest manager through
        // this call.
        callable.getPackageManifestManager().updatePackage(null, pkg);

        return new SLResponse();
    }

    @Override
    protected PackageDefinition createPackageDefinition(
        final String packageType, final String packageName) {
        return new Definition(packageType, packageName);
    }
    
    /**
     * Adds the two CLEAR flags, which are false unless convertDslToSl sets them.
     */
    static class Definition extends PackageDefinition {
        boolean clearArchives;
        boolean clearDependencies;
        
        Definition(final String packageType, final String packageName) {
                super(NAME, packageType, packageName);
        }
}
}
