/*
 * Handles the DROP PACKAGE command. The constructor declares its grammar, and convertDslToSl
 * checks the modifier combinations the grammar cannot express and captures them in a Definition.
 * invoke sends that Definition toward the node or domain named by AT NODE or AT DOMAIN. On each
 * target node invokeLocal rejects packages that are missing from the repository, loaded or
 * registered, then passes the flags to SemanticUtils.dropPackage and reports feedback. The
 * Definition's flags are the only state carried from parsing to execution.
 */
package com.alvitra.runtime.mf.operation.pkg;

import com.alvitra.repository.enums.PackageType;
import com.alvitra.repository.pkg.Package;
import com.alvitra.runtime.mf.operation.AtNodeOrAtDomainModifier;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sef.moderator.FabricNodeReference;
import com.alvitra.sef.utils.SemanticUtils;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.FeedbackOperationInvoker;
import com.alvitra.slex.lang.OperationTag;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;

import java.util.List;

/**
 * Implementation of the drop package operation
 *
 */
public class DropPackageOperation extends AbstractPackageOperation {
    public static final String NAME = "drop package";

    public DropPackageOperation() {
        super(true);
        this.createDSLSyntax(NAME);
        this.syntax.setAction("DROP PACKAGE").addActionParameter(new PackageTypeNameParameter());
        // Grammar: an outer group holding a choice between ARCHIVES (optionally followed by WITH
        // TYPES) and the single word ALL, then FORCE. Rules that tie these words together, such as
        // FORCE needing WITH TYPES, are enforced in convertDslToSl rather than here.
        this.syntax.addModifier(new CompoundModifier(false).addModifier(new ChoiceModifier()
                .addModifier(new CompoundModifier()
                        .addModifier(new Modifier("ARCHIVES"))
                        .addModifier(new Modifier("WITH TYPES", false))
                )
                .addModifier(new Modifier("ALL"))
        ).addModifier(new Modifier("FORCE", false)));
        this.syntax.addModifier(new AtNodeOrAtDomainModifier());
        this.syntax.setDescription(
                "Drops the specified package.\n" + getSupportedTypes() + "\n" +
                "By default this operation does not remove dependent stuff (archives, semantic types, event prototypes)."
        );
        this.syntax.setSyntaxDescription(
                "Optional parameters:\n\n" +
                "   archives      - Drops the package and its archives, but not dependent semantic types.\n" +
                "      with types - Drops the package, its archives and dependent semantic types.\n" +
                "         force   - Drops the package, its archives and dependent semantic types even if there are entities\n" +
                "                   that depend on these types (e.g. event prototypes).\n" +
                "   all           - Drops the package with all dependent stuff (its archives, semantic types and event prototypes).\n" +
                "      force      - Drops the package with all dependent stuff even if there are sub-entities\n" +
                "                   that depend on this stuff (e.g. event flows).\n" +
                "   at node       - Drops the package in the specified node.\n" +
                "   at domain     - Drops the package in all nodes of the sysplex."
        );
        this.syntax.setExamples(
                "drop package sdo.TestPackage\n" +
                "drop package sdo.TestPackage archives\n" +
                "drop package sdo.TestPackage archives with types\n" +
                "drop package sdo.TestPackage archives with types force\n" +
                "drop package sdo.TestPackage all\n" +
                "drop package sdo.TestPackage all force\n" +
                "drop package sdo.TestPackage all force at domain"
        );
        // Lets the shell suggest package names using the list packages command when completing the
        // package parameter.
        this.syntax.addCompletionCommand(ListPackagesOperation.NAME);
        this.syntax.addTag(OperationTag.repository);
    }

    @Override
    protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> result) {
        // Offers every package regardless of state, unlike load, unload and unregister; loaded or
        // registered packages are rejected only when invokeLocal runs.
        fillAllPackages(result);
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
        // WITH TYPES is meaningful only under ARCHIVES, so "drop package sdo.TestPackage with
        // types" fails here with a ParsingException.
        if (dsl.existsModifier("WITH TYPES") && !dsl.existsModifier("ARCHIVES"))
            throw new ParsingException(getSyntaxErrorMessage("Parameter 'with types' must be specified with parameter 'archives'."), this);
        // Under ARCHIVES, FORCE needs WITH TYPES: "archives force" is rejected and "archives with
        // types force" passes. "all force" also passes because ARCHIVES is absent.
        if (dsl.existsModifier("ARCHIVES") && dsl.existsModifier("FORCE") && !dsl.existsModifier("WITH TYPES"))
            throw new ParsingException(getSyntaxErrorMessage("Parameter 'force' must be specified with parameter 'with types'."), this);
        return new Definition(getPackageType(dsl), getPackageName(dsl), dsl);
    }

    @Override
    public SLResponse invoke(SLStatement sl, MFSession session, long outputType) throws Exception {
        // Hands the target captured from AT NODE or AT DOMAIN to the inherited node-aware invoke;
        // the actual drop is carried out in invokeLocal.
        return this.invoke(((Definition) sl).nodeName, sl, session, outputType, true, false);
    }

    @Override
    public SLResponse invokeLocal(FabricNodeReference node, final SLStatement sl, AbstractMFSession session, long outputType) throws Exception {
        // The anonymous FeedbackOperationInvoker collects the addFeedback messages, and the same
        // instance is passed into SemanticUtils.dropPackage.
        return new FeedbackOperationInvoker() {
            @Override
            protected SLResponse onInvoke(SLStatement sl, MFSession session) throws Exception {
                final Definition def = (Definition) sl;
                final PackageType packageType = getType(def.packageType);
                // The three checks each throw before anything is deleted, so a rejected request
                // leaves the repository and manifest untouched.
                if (!callable.getRepositoryAccessor().existsPackage(packageType, def.packageName))
                    throw new Exception("Package not found.");

                // The repository accessor takes type and name separately, while the manifest
                // manager is keyed by the combined full name.
                final String packageFullName = Package.getFullName(packageType, def.packageName);
                if (callable.getPackageManifestManager().isPackageLoaded(packageFullName))
                    throw new Exception("Package is loaded and cannot be dropped.");

                if (callable.getPackageManifestManager().existsPackage(packageFullName))
                    throw new Exception("Package is registered and cannot be dropped.");

                // The four flags come straight from the Definition, where ALL has already switched
                // on archives and withTypes.
                SemanticUtils.dropPackage(packageType, def.packageName, def.archives,
                    def.withTypes, def.all, def.force, callable, this);
                this.addFeedback("Package dropped.");
                return new SLResponse();
            }
        }.invoke(sl, session);
    }

    /**
     * Carries the parsed modifier flags and target node from convertDslToSl to invokeLocal.
     */
    static class Definition extends AbstractPackageOperation.Definition {
        boolean all, archives, withTypes, force;
        String nodeName;

        protected Definition(String packageType, String packageName, DSLStatement statement) {
            super(NAME, packageType, packageName);
            all = statement.existsModifier("ALL");
            force = statement.existsModifier("FORCE");
            nodeName = AtNodeOrAtDomainModifier.getValue(statement);
            // ALL implies both archives and withTypes. For example, "all force" yields all,
            // archives, withTypes and force all true, while plain "archives" yields only archives.
            archives = all || statement.existsModifier("ARCHIVES");
            withTypes = all || statement.existsModifier("WITH TYPES");
        }
    }
}
