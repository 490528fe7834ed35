/*
 * Implements DESCRIBE COLLECTION. The given name goes into a Definition. onInvoke then parses it
 * as a table name, reads that table's columns from the database and returns one row per column:
 * name, type name, precision, scale, nullable and searchable. Name completion runs LIST
 * COLLECTIONS and picks the candidates out of its rows.
 */
package com.alvitra.sef.db.connection;

import com.alvitra.Trace;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sdo.sql.DatabaseDescriptor;
import com.alvitra.sdo.sql.SQLQueryParameter;
import com.alvitra.sdo.sql.SQLTableName;
import com.alvitra.sdo.sql.enums.SQLTypeToken;
import com.alvitra.service.osf.jdbc.DatabaseConnection;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.parameter.IdentifierParameter;

import java.sql.SQLException;
import java.util.List;

/**
 * list collections:
 * 		describe collection
 */
class DBConnectionDescribeCollectionOperation extends AbstractDBConnectionOperation {

    public static final String NAME = "describe collection";

    public DBConnectionDescribeCollectionOperation() {
        createDSLSyntax(NAME);

        syntax.setAction("DESCRIBE COLLECTION");
        syntax.addActionParameter(new IdentifierParameter("CollectionName"));
        syntax.setDescription("Returns collection columns description.");
        // The completion candidates come from the list collections result, which
        // doInternalParseCompletionResponse reads.
        syntax.addCompletionCommand(DBConnectionListCollectionsOperation.NAME);
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
        Definition definition = new Definition(dslStatement.getParameter("CollectionName").getValue());
        return definition;
    }

    @Override
    protected void doInternalParseCompletionResponse(SLResponse response, List<String> completionsStrings) {
        RowSet rs = response.getRowSet();
        try {
            while (rs.next()) {
                // Column 3 of the list collections result is Name, after Catalog and Schema. For
                // example, a row (cat, app, ORDERS, TABLE) yields the candidate ORDERS.
                completionsStrings.add(rs.getString(3));
            }
        } catch (SQLException e) {
            // A read failure is logged, and the candidates gathered so far are kept.
            Trace.logError(this, "Failed to extract row set. Cause: " + e.getMessage());
        }
    }

    @Override
    protected SLResponse onInvoke(SLStatement sLStatement, DatabaseConnection connection) throws Exception {
        // This class's convertDslToSl builds exactly this Definition type, which the cast relies
        // on.
        Definition definition = (DBConnectionDescribeCollectionOperation.Definition)sLStatement;
        SQLTableName tableName = SQLTableName.parse(definition.collectionName);
        List<SQLQueryParameter> fields = DatabaseDescriptor.getTableColumns(tableName, connection, null, 1);

        RowSet result = new RowSet(createResultDescriptor());
        for (SQLQueryParameter queryParameter : fields) {
            // Numeric SQL type ids are turned into names through SQLTypeToken. The order of the
            // values must match the six columns of createResultDescriptor.
            result.addToRowSet(new Object[] {
                    queryParameter.getName(),
                    SQLTypeToken.getTypeById(queryParameter.getType()).getName(),
                    queryParameter.getPrecision(),
                    queryParameter.getScale(),
                    queryParameter.isNullable(),
                    queryParameter.isSearchable()
            });
        }
        return new SLResponse(result);
    }

    /**
     * The column order here defines the row layout that onInvoke writes.
     */
    static RowMetaData createResultDescriptor() {
        RowMetaData result = new RowMetaData(10);
        addColumn(result, "Name");
        addColumn(result, "Type");
        addColumn(result, "Precision");
        addColumn(result, "Scale");
        addColumn(result, "Nullable");
        addColumn(result, "Searchable");

        return result;
    }

    static class Definition extends AbstractSLStatement {

        private String collectionName;

        protected Definition(String collectionName) {
            super(NAME);
            this.collectionName = collectionName;
        }
    }
}
