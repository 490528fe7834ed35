/*
 * Implements the unregister package command, which removes one package from the service package
 * manifest. The syntax takes a package type and name. convertDslToSl reads both through the
 * inherited getPackageType and getPackageName into a Definition, and completion offers every known
 * package. invoke builds the key type.name, unloads the package first when it is loaded, and then
 * removes it from the manifest.
 */
package com.alvitra.sef.service.mf.impl;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;

import java.util.List;

/**
 * Unregisters server package in Service Package Manifest.
 */
public class UnregisterPackageOperation extends AbstractPackageOperation {
    /**
     * Command name.
     */
    public static final String NAME = "unregister package";
    
    /**
     * Constructor for remove package operation statement
     */
    public UnregisterPackageOperation() {
        createDSLSyntax(NAME);
        syntax.setAction("UNREGISTER PACKAGE")
            .addActionParameter(new com.alvitra.runtime.mf.operation.pkg.AbstractPackageOperation.PackageTypeNameParameter());
        syntax.setDescription("Unregisters the specified package from the Service Package Manifest.\n" + getSupportedTypes());
        syntax.setExamples("unregister service package service.TestPackage");
        // Completion also points the user to the list packages command.
        syntax.addCompletionCommand("list packages");
    }
    
    /**
     * Constructed SL statement
     */
    public static class Definition extends AbstractPackageOperation.ManifestDefinition {
        public Definition(
            String packageType, 
            String packageName
        ) {
            super(NAME, packageType, packageName);
        }
    }
    
    /**
     * @see com.alvitra.slex.lang.DSLStatement
     */
    public SLStatement convertDslToSl(DSLStatement stmt)
        throws ParsingException {
        return new Definition(
            getPackageType(stmt),
            getPackageName(stmt)
        );
    }
    
    /**
     * The statement state and the session are ignored, so completion always lists every package.
     */
    protected void doFillCompletionsList(
        DSLStatementSyntax.DSLStatementCompletion comp, 
        MFSession context, 
        List<String> completions) {
            
        fillAllPackages(completions);
    }
    
    /**
     * @see com.alvitra.sdo.operation.SLStatement
     */
    public SLResponse invoke(
        SLStatement stmt, 
        MFSession session,
        long timeout) throws Exception {
        Definition definition = (Definition) stmt;
        // A loaded package is unloaded before it is removed, so removal never acts on a package
        // that is still loaded. The key is the type, a dot and the name, for example
        // "service.TestPackage".
        if(callable.getPackageManifestManager().isPackageLoaded(definition.getPackageType() + "." + definition.getPackageName()))
            callable.getPackageManifestManager().unloadPackage(definition.getPackageType() + "." + definition.getPackageName());
        // Removal runs whether or not an unload happened. The empty response is returned only if
        // both calls complete without throwing.
        callable.getPackageManifestManager().removePackage(definition.getPackageType() + '.' + definition.getPackageName());
        return new SLResponse();
    }

}
