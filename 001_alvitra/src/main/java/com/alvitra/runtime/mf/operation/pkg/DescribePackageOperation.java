/*
 * Implements the DESCRIBE PACKAGE command. invoke fetches the package from the repository and
 * builds one of two results. With TYPES it lists the semantic types related to the package.
 * Without it, it returns a name/value table of the package's properties, ending with Registered
 * and Loaded flags found by getState. The result descriptor is chosen by the same flag, so its
 * columns fit the branch taken.
 */
package com.alvitra.runtime.mf.operation.pkg;

import com.alvitra.lib.utils.Pair;
import com.alvitra.repository.pkg.Package;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.pkg.PackageManifestManager;
import com.alvitra.sef.utils.SemanticUtils;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;

import java.util.List;

/**
 * DESCRIBE     PACKAGE <package_type>.<mf_package> TYPES
 */
public class DescribePackageOperation extends AbstractPackageOperation {

    public static final String NAME = "describe package";

    public DescribePackageOperation() {
        createDSLSyntax(NAME);

        syntax.setAction("DESCRIBE PACKAGE")
            .addActionParameter(new PackageTypeNameParameter());
        addTypesModifier(false);
        syntax.setDescription("Shows information about the specified package.\n" +
            getSupportedTypes());
        syntax.setExamples("describe package service.TestPackage");
        syntax.addCompletionCommand("list packages");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        return new Definition(getPackageType(statement), getPackageName(statement),
            statement.existsModifier("TYPES"));
    }

    @Override
    protected void doFillCompletionsList(
        DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions) {
        fillAllPackages(completions);
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception {
        Definition definition = (Definition)statement;

        Package pkg = callable.getRepositoryAccessor().getPackage(
            AbstractPackageOperation.getType(definition.packageType), definition.packageName);

        // The descriptor depends on the TYPES flag, so its columns match whichever branch fills
        // the rows.
        RowSet result = new RowSet(createResultDescriptorForDescribe(definition.types));
        if (definition.types) {
            addTypes(SemanticUtils.getRelatedSemanticTypes(pkg, callable), result);
        }
        else {
            addValues(result, "Package Name", pkg.getName());
            addValues(result, "Package Type", pkg.getType().name());
            addValues(result, "Description", skipNull(pkg.getDescription()));
            addValues(result, "Version", pkg.getVersion());
            addValues(result, "Timestamp", formatTimestamp(pkg));
            addValues(result, "Archives", pkg.listJARs());
            addValues(result, "Global", pkg.isGlobal());
            addValues(result, "Autoload", pkg.isAutoload());
            addValues(result, "Dependencies", pkg.listDependencies());
            addValues(result, "Valid", pkg.isValid());
            // The first value is whether the package is registered in any manifest; the second is
            // whether it is loaded there.
            Pair<Boolean, Boolean> pkgState = getState(pkg.getFullName());
            addValues(result, "Registered", pkgState.first);
            addValues(result, "Loaded", pkgState.second);
        }

        return new SLResponse(result);
    }

    /**
     * Checks the runtime package manifest first and then each component manifest in turn; the
     * first manifest that holds the package decides the loaded flag. A package found in no
     * manifest gives (false, false), so Loaded is never true for an unregistered package.
     */
    private Pair<Boolean, Boolean> getState(String pkgFullName) throws Exception {
        if (callable.getPackageManifestManager().existsPackage(pkgFullName)) {
            return new Pair<>(true, callable.getPackageManifestManager().isPackageLoaded(pkgFullName));
        }
        for (PackageManifestManager manifest : callable.getPackageManifestManager().getComponentManifestManagers()) {
            if (manifest.existsPackage(pkgFullName)) {
                return new Pair<>(true, manifest.isPackageLoaded(pkgFullName));
            }
        }
        return new Pair<>(false, false);
    }

    /**
     * Adds the TYPES flag to the package type and name. invoke in this class reads the field
     * directly, and isTypes serves other callers.
     */
    public static class Definition extends AbstractPackageOperation.Definition {

        private boolean types;

        public Definition(final String packageType, final String packageName, final boolean types) {
            super(NAME, packageType, packageName);
            this.types = types;
        }

        public boolean isTypes() {
            return types;
        }

    }
}
