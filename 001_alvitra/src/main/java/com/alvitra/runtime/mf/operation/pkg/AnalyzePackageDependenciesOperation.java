/*
 * Implements the ANALYZE PACKAGE command. convertDslToSl captures the package type and name, and
 * invoke fetches that package and asks SemanticUtils for its archive dependencies. The result has
 * four name/value rows: the archives and packages this package depends on (backward), and the
 * archives and packages that depend on it (forward). External archive sets are shown as they are,
 * while library archive sets are turned into package full names by getPackageNames.
 */
package com.alvitra.runtime.mf.operation.pkg;

import com.alvitra.repository.pkg.Package;
import com.alvitra.runtime.mf.operation.repository.AbstractAnalyzeDependenciesOperation;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.utils.SemanticUtils;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AnalyzePackageDependenciesOperation extends AbstractPackageOperation {

    public static final String NAME = "analyze package";

    public AnalyzePackageDependenciesOperation() {
        createDSLSyntax(NAME);

        // The grammar comes from the shared analyze-dependencies helper, with the package type and
        // name as the action parameter.
        AbstractAnalyzeDependenciesOperation.fillSyntax(syntax, "package", new PackageTypeNameParameter());
        syntax.setDescription("Shows dependencies of the specified package.");
        syntax.addCompletionCommand("list packages");
    }

    @Override
    protected void doFillCompletionsList(
        DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> completions) {
        fillAllPackages(callable, completions);
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
        return new Definition(getPackageType(statement), getPackageName(statement));
    }

    @Override
    public SLResponse invoke(
        final SLStatement statement, final MFSession session, final long timeout) throws Exception {
        
        Definition definition = (Definition)statement;

        Package pkg = callable.getRepositoryAccessor().getPackage(
            getType(definition.packageType), definition.packageName);

        RowSet result = new RowSet(createSimpleResultDescriptor());

        // Backward sets hold what this package depends on and forward sets hold what depends on
        // it, which is how the row labels are paired with them.
        SemanticUtils.ArchiveDependencies dependencies = SemanticUtils.getPackageDependencies(pkg, callable);
        add(result, new Object[] {"Depends On Ext Archives", dependencies.backwardExt});
        add(result, new Object[] {"Depends Packages", getPackageNames(dependencies.backwardLib)});
        add(result, new Object[] {"Dependent Ext Archives", dependencies.forwardExt});
        add(result, new Object[] {"Dependent Packages", getPackageNames(dependencies.forwardLib)});

        return new SLResponse(result);
    }

    /**
     * Maps each archive name to the full name of the package that owns it. Archives with no owning
     * package are dropped, so the list can be shorter than the set. Names appear in the set's
     * iteration order.
     */
    private List<String> getPackageNames(final Set<String> archiveNames) throws Exception {
        List<String> result = new ArrayList<>();
        for (String archiveName : archiveNames) {
            com.alvitra.repository.pkg.Package pkg =
                    callable.getRepositoryAccessor().getPackageByArchive(archiveName);
            if (pkg != null) {
                result.add(pkg.getFullName());
            }
        }
        return result;
    }

    /**
     * Carries only the package type and name; no option is parsed for this command.
     */
    public static class Definition extends AbstractPackageOperation.Definition {

        public Definition(final String packageType, final String packageName) {
            super(NAME, packageType, packageName);
        }
        
    }
}
