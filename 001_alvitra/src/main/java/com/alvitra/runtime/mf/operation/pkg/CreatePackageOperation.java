/*
 * Implements the CREATE PACKAGE command. The constructor declares the grammar: description,
 * archives, global, autoload and dependencies. convertDslToSl delegates to parsePackageSyntax to
 * fill a Definition. invoke builds a new Package from that Definition and hands it to the
 * repository accessor's addPackage, which is the only repository write in this class. invoke
 * itself does no existence or loaded check before creating.
 */
package com.alvitra.runtime.mf.operation.pkg;

import com.alvitra.lib.utils.Pair;
import com.alvitra.repository.enums.PackageType;
import com.alvitra.repository.pkg.Package;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

/**
 * CREATE   PACKAGE <package_type>.<mf_package> [ DESCRIPTION  'Some description']
 * [ <archives> ]
 * [ GLOBAL true | false ] [ AUTOLOAD true | false ]
 * [ <dependencies> ]
 * .
 * <archives> ::= ARCHIVES (<archive_list>) | ARCHIVE <archive_name>
 * <archive_list> ::= archive1.jar, archive2.jar, ...
 * <archive_name> ::= archive1.jar
 * <dependencies> ::= DEPENDENCIES (<package_list>)
 * <package_list> ::= <package_name1>, <package_name2>,...
 */
public class CreatePackageOperation extends AbstractPackageOperation {

    public static final String NAME = "create package";

    public CreatePackageOperation() {
        createDSLSyntax(NAME);

        syntax.setAction("CREATE PACKAGE")
            .addActionParameter(new PackageTypeNameParameter());
        syntax.addModifier(new PackageDescriptionModifier());
        syntax.addModifier(new PackageArchivesModifier(false));
        syntax.addModifier(new PackageGlobalModifier());
        syntax.addModifier(new PackageAutoloadModifier());
        syntax.addModifier(new PackageDependenciesModifier(false));

        syntax.setDescription("Creates a new package with the specified parameters.\n" +
            getSupportedTypes());
        syntax.setExamples("create package service.TestPackage\n" +
            "create package service.TestPackage description 'Test'\n" +
            "create package service.TestPackage archives(test1.jar, test2.jar)\n" +
            "create package service.TestPackage dependencies(sdo.Test1, sdo.Test2)\n" +
            "create package collection.TestPackage global true\n" +
            "create package collection.TestPackage autoload true");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        return parsePackageSyntax(statement);
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        Definition definition = (Definition)statement;

        // The global setting is validated before the package object is built, so a rejected
        // statement creates nothing.
        definition.checkGlobal();

        // Autoload and global are passed as parsed; they may be null when the statement omits
        // them.
        Package pkg = Package.create(getType(definition.packageType), definition.packageName, definition.autoload, definition.global);
        if (definition.description != null) {
            pkg.setDescription(definition.description);
        }
        // Archives are added in the order they were listed; there is nothing to clear on a new
        // package.
        if (!definition.archives.isEmpty()) {
            for (String file : definition.archives) {
                pkg.addJAR(file);
            }
        }
        if (!definition.dependencies.isEmpty()) {
            // Each dependency pairs a package type with a package name.
            for (Pair<PackageType, String> dependency : definition.dependencies) {
                pkg.addDependency(dependency.first, dependency.second);
            }
        }

        // Everything before this line works only on the in-memory object; the repository sees the
        // package here.
        callable.getRepositoryAccessor().addPackage(pkg);

        return new SLResponse();
    }

    @Override
    protected PackageDefinition createPackageDefinition(
        final String packageType, final String packageName) {
        return new Definition(packageType, packageName);
    }

    /**
     * Adds no fields; the shared package definition holds all the options for this command.
     */
    static class Definition extends PackageDefinition {

        Definition(final String packageType, final String packageName) {
            super(NAME, packageType, packageName);
        }
        
    }
}
