/*
 * Handles UNREGISTER PACKAGE, which removes a package's entry from the runtime package manifest.
 * It parses a type-qualified name, and invoke passes a dot-joined key to the manifest manager.
 * Completion offers only registered packages.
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
 * Implementation of the unregister package operation
 *
 */
public class UnregisterPackageOperation extends AbstractPackageOperation {
    public static final String NAME = "unregister package";

    public UnregisterPackageOperation() {
        this.createDSLSyntax(NAME);
        this.syntax.setAction("UNREGISTER PACKAGE").addActionParameter(new PackageTypeNameParameter());
        this.syntax.setDescription("Unregisters the specified package from the Runtime Package Manifest.\n" +
                getSupportedTypes());
        this.syntax.setExamples("unregister package service.TestPackage");
        this.syntax.addCompletionCommand(ListPackagesOperation.NAME);
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
        // Only the type and name are captured; the command takes no modifiers.
        return new UnregisterPackageOperation.Definition(getPackageType(dsl), getPackageName(dsl));
    }

    @Override
    protected void doFillCompletionsList(DSLStatementSyntax.DSLStatementCompletion comp, MFSession session, List<String> result) {
        // Suggests only registered packages, the only ones this command can remove.
        fillRegisteredPackages(result);
    }

    @Override
    public SLResponse invoke(SLStatement sl, MFSession session, long outputType) throws Exception {
        Definition def = (Definition) sl;
        // The key is the type text and the package name joined by a dot. invoke checks nothing
        // before calling removePackage, so what happens with an unknown name is decided there.
        callable.getPackageManifestManager().removePackage(def.getPackageType() + "." + def.getPackageName());
        return new SLResponse();
    }

    /**
     * Adds nothing to the base definition except this operation's name.
     */
    public static class Definition extends AbstractPackageOperation.Definition {
        public Definition(String packageType, String packageName) {
            super(NAME, packageType, packageName);
        }
    }
}
