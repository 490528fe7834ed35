/*
 * Implements LIST SCHEMAS. onInvoke reads the schemas from the JDBC metadata and returns each one
 * as a row in a single Schema Name column.
 */
package com.alvitra.sef.db.connection;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.service.osf.jdbc.DatabaseConnection;
import com.alvitra.slex.lang.DSLStatement;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;

/**
 * list collections:
 * 		list schemas
 */
class DBConnectionListSchemasOperation extends AbstractDBConnectionOperation {

    public static final String NAME = "list schemas";

    public DBConnectionListSchemasOperation() {
        createDSLSyntax(NAME);

        syntax.setAction("LIST SCHEMAS");
        syntax.setDescription("Returns list of schemas.");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
        return new Definition();
    }

    @Override
    protected SLResponse onInvoke(SLStatement sLStatement, DatabaseConnection connection) throws Exception {
        DatabaseMetaData metaData = connection.getMetaData();
        ResultSet resultSet = metaData.getSchemas();
        RowSet result = new RowSet(createResultDescriptor());

        try {
            // A failure to rewind is ignored, as in the collection types listing, and reading
            // starts wherever the cursor is.
            resultSet.beforeFirst(); // rewind where the driver supports it
        } catch (Exception e) { /* omit exception */ }

        while(resultSet.next()) {
            // Column 1 of getSchemas is the schema name. Rows are copied as returned, with no
            // removal of repeats.
            result.addToRowSet(new Object[]{ resultSet.getString(1) });
        }

        return new SLResponse(result);
    }

    static RowMetaData createResultDescriptor() {
        RowMetaData result = new RowMetaData(10);
        addColumn(result, "Schema Name");

        return result;
    }

    static class Definition extends AbstractSLStatement {

        protected Definition() {
            super(NAME);
        }
    }
}
