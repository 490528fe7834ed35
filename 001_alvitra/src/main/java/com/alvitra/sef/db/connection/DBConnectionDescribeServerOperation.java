/*
 * Implements DESCRIBE SERVER. onInvoke reads the connection's JDBC metadata and returns a
 * two-column Property/Value row set: database product, driver, their versions, user name, catalog
 * and the pool factory's connection URL. If any read fails, the rows written so far stay, and rows
 * for connection state, the formatted exception and the URL follow. The command therefore reports
 * a failing connection as data rather than throwing.
 */
package com.alvitra.sef.db.connection;

import com.alvitra.lib.utils.Utils;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.service.osf.jdbc.DatabaseConnection;
import com.alvitra.slex.lang.DSLStatement;

import java.sql.DatabaseMetaData;

class DBConnectionDescribeServerOperation extends AbstractDBConnectionOperation {

    public static final String NAME = "describe server";

    public DBConnectionDescribeServerOperation() {
        createDSLSyntax(NAME);

        syntax.setAction("DESCRIBE SERVER");
        syntax.setDescription("Returns connected server info.");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
        return new Definition();
    }

    @Override
    protected SLResponse onInvoke(SLStatement sLStatement, DatabaseConnection connection) throws Exception {
        // The result is created before the try so the catch block can append to whatever rows were
        // already written.
        RowSet result = new RowSet(createResultDescriptor());
        try {
            DatabaseMetaData metaData = connection.getMetaData();

            result.addToRowSet(new Object[]{ "Database Name", metaData.getDatabaseProductName() });
            result.addToRowSet(new Object[]{ "Database Version", metaData.getDatabaseProductVersion() });

            result.addToRowSet(new Object[]{ "Database Major Version", metaData.getDatabaseMajorVersion() });
            result.addToRowSet(new Object[]{ "Database Minor Version", metaData.getDatabaseMinorVersion() });

            result.addToRowSet(new Object[]{ "Driver Name", metaData.getDriverName() });
            result.addToRowSet(new Object[]{ "Driver Version", metaData.getDriverVersion() });

            result.addToRowSet(new Object[]{ "Driver Major Version", metaData.getDriverMajorVersion() });
            result.addToRowSet(new Object[]{ "Driver Minor Version", metaData.getDriverMinorVersion() });

            result.addToRowSet(new Object[]{ "User name", metaData.getUserName() });
            result.addToRowSet(new Object[]{ "Catalog", connection.getCatalog() });

            // The URL comes from the pool's factory, not from the metadata, which is why the
            // failure path can report it as well.
            result.addToRowSet(new Object[]{ "Connection URL", callable.getConnectionsPool().getFactory().getUrl() });

        } catch (Exception e) {
            // Example: if getDriverName throws, the four database rows stay, then Connection
            // State, Exception and Connection URL are added, giving seven rows in all.
            result.addToRowSet(new Object[]{ "Connection State", connection.getState().toString() });
            result.addToRowSet(new Object[]{ "Exception", Utils.formatExceptionWithUnrepeatedCauses(e) });
            result.addToRowSet(new Object[]{ "Connection URL", callable.getConnectionsPool().getFactory().getUrl() });
        }

        return new SLResponse(result);
    }

    static RowMetaData createResultDescriptor() {
        RowMetaData result = new RowMetaData(10);
        addColumn(result, "Property");
        addColumn(result, "Value");

        return result;
    }

    static class Definition extends AbstractSLStatement {

        protected Definition() {
            super(NAME);
        }
    }
}
