/*
 * Handles LIST PACKAGES, returning a RowSet of repository packages sorted by name and optionally
 * restricted to one package type given with TYPE. Whether a type was given decides both which
 * repository listing is read and whether the result gets a leading Package Type column.
 * createResultDescriptor and the two addValues calls must therefore stay in step.
 */
package com.alvitra.runtime.mf.operation.pkg;

import com.alvitra.repository.enums.PackageType;
import com.alvitra.repository.pkg.Package;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.util.Collections;
import java.util.List;

/**
 * Implementation of the list packages operation
 *
 */
public class ListPackagesOperation extends AbstractPackageOperation {
    public static final String NAME = "list packages";

    public ListPackagesOperation() {
        this.createDSLSyntax(NAME);
        this.syntax.setAction("LIST PACKAGES");
        this.syntax.addModifier(new Modifier("TYPE").addParameter(new IdentifierParameter("PackageType"))
                .setRequired(false).setSyntaxHintSpace());
        this.syntax.setDescription(
                "Returns a list of all packages in Repository of the node.\n" +
                getSupportedTypes());
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dsl) throws ParsingException {
        // Stores the raw type text; invoke treats a null type as no filter and lists every type.
        return new Definition(dsl.getParameter("PackageType").getValue());
    }

    @Override
    public SLResponse invoke(SLStatement sl, MFSession session, long outputType) throws Exception {
        Definition def = (Definition) sl;
        // The column layout is chosen by the same null test that picks the branch below, so each
        // row's values line up with the columns.
        RowSet packages = new RowSet(createResultDescriptor(def.getPackageType() == null));
        if (def.getPackageType() != null) {
            final PackageType type = getType(def.packageType);
            // The list is sorted in place by plain string order, so the accessor must return a
            // mutable list.
            List<String> list = callable.getRepositoryAccessor().listPackagesByType(type);
            Collections.sort(list);
            for (String name : list) {
                Package pkg = callable.getRepositoryAccessor().getPackage(type, name);
                // Six values, matching the six columns created when withType is false.
                addValues(packages, pkg.getName(), pkg.getVersion(), formatTimestamp(pkg), pkg.isGlobal(), pkg.isAutoload(), pkg.isValid());
            }
        } else {
            List<String> list = callable.getRepositoryAccessor().listPackages();
            Collections.sort(list);
            for (String packageFullName : list) {
                Package pkg = callable.getRepositoryAccessor().getPackage(packageFullName);
                // The type name comes first to fill the extra "Package Type" column, giving seven
                // values per row.
                addValues(packages, pkg.getType().name(), pkg.getName(), pkg.getVersion(), formatTimestamp(pkg),
                        pkg.isGlobal(), pkg.isAutoload(), pkg.isValid());
            }
        }
        return new SLResponse(packages);
    }

    /**
     * The column order here fixes the order of values every addValues call must supply.
     */
    static RowMetaData createResultDescriptor(boolean withType) {
        RowMetaData result = new RowMetaData(10);
        if (withType)
            addColumn(result, "Package Type");
        addColumn(result, "Package Name");
        addColumn(result, "Version");
        addColumn(result, "Timestamp");
        addColumn(result, "Global");
        addColumn(result, "Autoload");
        addColumn(result, "Valid");
        return result;
    }

    /**
     * Holds only the optional type filter; no filter is represented by null.
     */
    public static class Definition extends AbstractSLStatement {
        private String packageType;

        public Definition(String packageType) {
            super(NAME);
            this.packageType = packageType;
        }

        public String getPackageType() {
            return packageType;
        }
    }
}
