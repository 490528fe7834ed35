/*
 * Reports a service as a name/value table with four rows: its qualified name, state, default
 * dataspace and version. The statement takes no parameters, so Definition only carries the
 * operation name.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.ConfigurationProperty;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

public class DescribeServiceOperation extends com.alvitra.sef.service.mf.impl.AbstractServiceOperation {

    public static final String NAME = "describe service";

    public DescribeServiceOperation() {
        createDSLSyntax(NAME);
        this.syntax.setAction("DESCRIBE SERVICE");
        this.syntax.setDescription("Returns basic information about service.");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
        return new Definition();
    }

    @Override
    public SLResponse invoke(SLStatement statement, MFSession context, long time) throws Exception {
        RowSet result = new RowSet(new RowMetaData().addColumn("Name", String.class).addColumn("Value", String.class));
        // The qualified name is the service type and name joined by a dot.
        result.addToRowSet(new Object[]{"Service Name", callable.getType() + "." + callable.getName()});
        result.addToRowSet(new Object[]{"Service State", callable.getState()});

        // default sds name
        String defaultDSName = "SDS";
        ConfigurationProperty sds = callable.getServiceConfiguration().getAdvancedProperty("sessionDataspace");
        // The "sessionDataspace" advanced property overrides the default "SDS" only when its value
        // is non-null and non-blank after trimming. For example, "  Main " becomes "Main", and "
        // " keeps "SDS".
        if ((sds != null) && (sds.getValue() != null) && (String.valueOf(sds.getValue()).trim().length() != 0)) {
            defaultDSName = String.valueOf(sds.getValue()).trim();
        }
        result.addToRowSet(new Object[]{"Default Dataspace", defaultDSName});

        // version
        String ver = callable.getVersion();
        if (ver == null) {
            // If the service reports no version itself, the runtime helper derives one from the
            // service configuration and the manifest class loader. "N/A" is shown if that also
            // yields null.
            ver = com.alvitra.runtime.mf.operation.service.DescribeServiceOperation.getServiceVersion(callable, callable.getServiceConfiguration(), callable.getPackageManifestManager().getManifestClassLoader());
        }
        result.addToRowSet(new Object[]{"Version", (ver != null) ? ver : "N/A"});
        return new SLResponse(result);
    }

    static class Definition extends AbstractSLStatement {
        Definition() {
            super(NAME);
        }
    }
}
