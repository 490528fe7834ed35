/*
 * Implements DESCRIBE PACKAGE MANIFEST, a command with no parameters. It lists every package
 * registered in the package manifest, with flags for whether each one is loaded and valid.
 * convertDslToSl produces the nested Definition statement. invoke reads the manifest manager from
 * the inherited callable and adds one row per listed package.
 */
package com.alvitra.sef.service.mf.impl;

import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.pkg.PackageDescriptor;
import com.alvitra.sef.pkg.PackageManifestManager;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class DescribePackageManifestOperation extends AbstractPackageOperation
{
    public static final String NAME = "describe package manifest";

    public DescribePackageManifestOperation()
    {
        this.createDSLSyntax(NAME);
        this.syntax.setAction("DESCRIBE PACKAGE MANIFEST");

        this.syntax.setDescription("Shows a list of all packages registered in Service Package Manifest.");
    }

    /**
     * Returns result descriptor for list of registered packages
     * 
     * @return result descriptor.
     */
    static RowMetaData createResultDescriptor()
    {
        // The column order must match the three-element rows built in invoke: the name, the loaded
        // flag and the validity flag.
        RowMetaData result = new RowMetaData(10);

        addColumn(result, "Package Name");
        addColumn(result, "Loaded");
        addColumn(result, "Valid");

        return result;
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
    {
        // The statement carries no data, so every parsed command yields an equivalent new
        // Definition.
        return new Definition();
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession session, long timeout) throws Exception
    {
        // The cast rejects any statement that is not a Definition with ClassCastException.
        Definition definition = (Definition) statement;
        RowSet result = new RowSet(createResultDescriptor());
        PackageManifestManager manifestManager = callable.getPackageManifestManager();
        for (String pkgName: manifestManager.listPackages())
        {
            // The loaded flag comes from the manager and validity from the descriptor. getPackage
            // must return a descriptor for each listed name, because isValid is called on it
            // directly.
            PackageDescriptor pkg = manifestManager.getPackage(pkgName);
            result.addToRowSet(new Object[] { pkgName, manifestManager.isPackageLoaded(pkgName), pkg.isValid() });
        }

        return new SLResponse(result);
    }

    /**
     * The statement type for this command. It passes the command name and null for
     * ManifestDefinition's other two arguments.
     */
    public static class Definition extends ManifestDefinition
    {
        public Definition()
        {
            super(DescribePackageManifestOperation.NAME, null, null);
        }
    }
}
