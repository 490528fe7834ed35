/*
 * Implements LIST COLLECTIONS with optional SCHEMA, TYPE and ALL modifiers. The parsed values go
 * into a Definition. onInvoke asks the JDBC metadata for the tables in the connection's catalog
 * and the given schema, filters the rows by type and returns Catalog, Schema, Name and Type
 * columns. System tables are hidden unless ALL is given or the requested type is the system table
 * type itself.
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
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.StringParameter;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;

/**
 * list collections:
 * 		list collections
 * 		list collections schema <SCHEMA_NAME>
 * 		list collections schema <SCHEMA_NAME> type <COLLECTION_TYPE>
 * 		list collections type <COLLECTION_TYPE>
 */
class DBConnectionListCollectionsOperation extends AbstractDBConnectionOperation {

    public static final String NAME = "list collections";

    public DBConnectionListCollectionsOperation() {
        createDSLSyntax(NAME);

        syntax.setAction("LIST COLLECTIONS");
        syntax.addModifier(new Modifier("SCHEMA").addParameter(new IdentifierParameter("SchemaName")).setRequired(false));
        syntax.addModifier(new Modifier("TYPE").addParameter(new StringParameter("CollectionType")).setRequired(false));
        syntax.addModifier(new Modifier("ALL").setName("all").setRequired(false));
        syntax.setDescription("Returns list of collections.");
    }

    @Override
    public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException {
        Definition definition = new Definition(
                dslStatement.getParameter("SchemaName").getValue(),
                dslStatement.getParameter("CollectionType").getValue(),
                dslStatement.existsModifier("all")
        );
        return definition;
    }

    @Override
    protected SLResponse onInvoke(SLStatement statement, DatabaseConnection connection) throws Exception {
        Definition definition = (Definition)statement;
        // By default, rows whose type is exactly SYSTEM TABLE are skipped.
        String excludeCollectionType = "SYSTEM TABLE";
        if (definition.all) {
            excludeCollectionType = null;
        }
        // Asking for that type by name, in any case, lifts the exclusion so the type filter alone
        // decides. For example, TYPE 'system table' keeps the rows typed SYSTEM TABLE.
        if (definition.collectionType != null && definition.collectionType.equalsIgnoreCase(excludeCollectionType)) {
            excludeCollectionType = null;
        }

        DatabaseMetaData metaData = connection.getMetaData();
        // Per JDBC, null types request every table type, and a null schemaName does not narrow the
        // search by schema.
        ResultSet resultSet = metaData.getTables(connection.getCatalog(), definition.schemaName, null, null);
        RowSet result = new RowSet(createResultDescriptor());

        while (resultSet.next()) {
            // In getTables results, columns 2, 3 and 4 are the schema, table name and table type.
            String collectionType = resultSet.getString(4);
            // The requested type matches case-insensitively.
            if (definition.collectionType != null &&
                !definition.collectionType.equalsIgnoreCase(collectionType)
            ) {
                continue;
            }
            // The exclusion compares case-sensitively, so only the exact text SYSTEM TABLE is
            // dropped.
            if (excludeCollectionType != null &&
                excludeCollectionType.equals(collectionType)
            ) {
                continue;
            }

            // The catalog value comes from the connection rather than from the row.
            result.addToRowSet(
                    new Object[] {
                            connection.getCatalog(),
                            resultSet.getString(2),
                            resultSet.getString(3),
                            collectionType
                    }
            );
        }

        return new SLResponse(result);
    }

    static RowMetaData createResultDescriptor() {
        RowMetaData result = new RowMetaData(10);
        addColumn(result, "Catalog");
        addColumn(result, "Schema");
        addColumn(result, "Name");
        addColumn(result, "Type");

        return result;
    }

    static class Definition extends AbstractSLStatement {

        private String schemaName;
        private String collectionType;
        private boolean all;

        protected Definition(String schemaName, String collectionType, boolean all) {
            super(NAME);
            this.schemaName = schemaName;
            this.collectionType = collectionType;
            this.all = all;
        }
    }

}
