/*
 * Returns one row for each service the service manager lists as registered. Each row holds the
 * type and name split from the full name, the autostart flag, the log level and a comma-joined
 * dependency list. The Definition carries no data; all values are read from the service manager at
 * invoke time.
 */
package com.alvitra.runtime.mf.operation.service;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dispatcher.AbstractServiceOperation;
import com.alvitra.sef.service.ServiceDescriptor;
import com.alvitra.sef.service.ServiceName;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;

import java.util.List;

/**
 *
 * Operation for "describe service manifest" command which creates rowset with the services
 * registered in Service Manager.
 *
 */
public class DescribeServiceManifestOperation extends AbstractServiceOperation
{
    public static final String NAME = "describe service manifest";

    public DescribeServiceManifestOperation()
    {
        super(true);

        createDSLSyntax(NAME);

        syntax.setAction("DESCRIBE SERVICE MANIFEST");
        syntax.setDescription("Shows a list of services registered in Service Manager.");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException
    {
        return new Definition();
    }

    @Override
    public SLResponse invoke(SLStatement slStatement, MFSession session, long invokeTimeout) throws Exception
    {
        Definition definition = (Definition) slStatement;

        RowSet result = new RowSet(createResultDescriptor());

        // Each full name is split by ServiceName into the type and name columns. Row values must
        // follow the column order set in createResultDescriptor.
        List<String> services = callable.getServiceManager().listRegisteredServices();
        for (String fullName : services)
        {
            ServiceName serviceName = new ServiceName(fullName);
            // The descriptor is looked up again by the same full name to get the runtime settings
            // shown in the last three columns.
            ServiceDescriptor service = callable.getServiceManager().getService(fullName);

            result.addToRowSet(new Object[]
            {
                serviceName.getType(),
                serviceName.getName(),
                service.isAutostart(),
                service.getLogLevel(),
                getDependencies(service)
            });
        }

        return new SLResponse(result);
    }

    /**
     * Joins dependencies with commas and no spaces, putting the separator before every entry
     * except the first. For example, [A, B, C] gives "A,B,C". A null or empty list gives an empty
     * string.
     */
    protected String getDependencies(ServiceDescriptor service)
    {
        StringBuilder buffer = new StringBuilder();
        List<String> depends = service.getDependencies();
        if (depends != null)
        {
            boolean first = true;
            for (String depend : depends)
            {
                if (!first)
                {
                    buffer.append(",");
                    buffer.append(depend);
                }
                else
                {
                    buffer.append(depend);
                    first = false;
                }
            }
        }
        return buffer.toString();
    }

    static RowMetaData createResultDescriptor()
    {
        RowMetaData result = new RowMetaData(10);

        // There are five columns, in the same order as the values in each row array built in
        // invoke.
        addColumn(result, "Service Type");
        addColumn(result, "Service Name");
        addColumn(result, "Autostart");
        addColumn(result, "Log Level");
        addColumn(result, "Dependencies");

        return result;
    }

    public static class Definition extends AbstractSLStatement
    {
        public Definition()
        {
            super(NAME);
        }
    }
}
