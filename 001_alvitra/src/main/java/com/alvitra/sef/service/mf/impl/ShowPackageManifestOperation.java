/*
 * Implements the show package manifest command, which reports the packages in the service's
 * package manifest as a table. convertDslToSl ignores the parsed statement and returns an empty
 * Definition. invoke walks the manifest manager's package names, fetches each descriptor and adds
 * one row per package holding its loading flags and whether it is loaded now.
 */
package com.alvitra.sef.service.mf.impl;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.pkg.PackageDescriptor;
import com.alvitra.sef.pkg.PackageManifestManager;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

/**
 * Lists all Service Packages registered in manifest.
 */
public class ShowPackageManifestOperation extends AbstractServiceOperation {
    /**
     * Command name.
     */
    public static final String NAME = "show package manifest";
    
    /**
     * Constructor for show packages operation statement
     */
    public ShowPackageManifestOperation() {
        createDSLSyntax(NAME);
        syntax.setAction("SHOW PACKAGE MANIFEST");
        syntax.setDescription("Shows the list of packages registered in Service Package Manifest.");
    }
    
    /**
     * Put arguments of parameter on DSL statement to definition.
     *
     * @see com.alvitra.slex.lang.DSLStatement
     */
    public SLStatement convertDslToSl(DSLStatement stmt)
        throws ParsingException {
        return new Definition();
    }
    
    /**
     * @see com.alvitra.sdo.operation.SLStatement
     */
    public SLResponse invoke(
        SLStatement stmt, 
        MFSession session,
        long timeout) throws Exception {
        Definition definition = (Definition) stmt;
        
        // Create result set with package header
        RowSet result = new RowSet(createResultDescriptor());
        
        // Every row takes its name list, descriptors and loaded state from this single manager
        // obtained from callable.
        PackageManifestManager pkgManager = callable.getPackageManifestManager();
        for (String pkgName : pkgManager.listPackages()) {
            PackageDescriptor pack = pkgManager.getPackage(pkgName);
            Row row = result.newRow();
            // The five values must stay in the same order as the columns added in
            // createResultDescriptor. The loaded flag is read live from the manager rather than
            // from the descriptor.
            row.setRawData(
                new Object[] {
                    pkgName,
                    pack.isAutoload(),
                    pack.useChainedLoader(),
                    pack.loadAsRoot(),
                    Boolean.valueOf(pkgManager.isPackageLoaded(pkgName))
                }
            );
            // A row created by newRow is only included in the result once it is added here.
            result.addToRowSet(row);
        }
        
        return new SLResponse(result);
    }
    
    /**
     * Defines the five result columns that the rows in invoke fill by position.
     */
    static RowMetaData createResultDescriptor() {
        RowMetaData result = new RowMetaData(10);
        addColumn(result, "Package Name");
        addColumn(result, "Autoload");
        addColumn(result, "Chained Loader");
        addColumn(result, "Load As Root");
        addColumn(result, "Loaded");
        return result;
    }
    
    /**
     * Constructed SL statement
     */
    public static class Definition extends AbstractSLStatement {
        /**
         * Carries no data beyond the command name, since the command takes no arguments.
         */
        public Definition() {
            super(NAME);
        }
    }
}
