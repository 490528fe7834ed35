/*
 * Builds an in-memory JdbcModel of a database from JDBC DatabaseMetaData, walking schemas, then
 * tables, then columns, each pass reading the containers the previous pass put into the model. In
 * ODATA scope it then adds primary keys, foreign keys, indexes, and entries read from the
 * SYS.REFERENCE_LINKS and SYS.TRIGGERS tables; in both scopes it adds functions with their
 * parameters. Optional access lists, set through chained setters before createJdbcModel is called,
 * filter table and function names, and a dataspace name on the Jdbc object limits every pass to
 * one schema.
 */
package com.alvitra.omf.odata.v4.server.jdbc.model;

import com.alvitra.ds.SqlInvariants;
import com.alvitra.omf.odata.v4.server.jdbc.connector.Jdbc;
import com.alvitra.omf.odata.v4.server.jdbc.model.JdbcModel.JdbcColumn;
import com.alvitra.omf.odata.v4.server.jdbc.model.JdbcModel.JdbcForeignKey;
import com.alvitra.omf.odata.v4.server.jdbc.model.JdbcModel.JdbcFunction;
import com.alvitra.omf.odata.v4.server.jdbc.model.JdbcModel.JdbcIndex;
import com.alvitra.omf.odata.v4.server.jdbc.model.JdbcModel.JdbcPrimaryKey;
import com.alvitra.omf.odata.v4.server.jdbc.model.JdbcModel.JdbcSchema;
import com.alvitra.omf.odata.v4.server.jdbc.model.JdbcModel.JdbcTable;
import com.alvitra.omf.odata.v4.server.jdbc.model.JdbcModel.ReferenceLink;
import com.alvitra.sef.network.http.server.swagger.dataspace.AccessList;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class JdbcModelGenerator {
    /**
     * ODATA adds keys, indexes, reference links and triggers to the model; SWAGGER stops after
     * schemas, tables, columns and functions.
     */
    public enum Scope {ODATA, SWAGGER}

    /**
     * Null means every table name passes; read by the table and column passes of createJdbcModel.
     */
    private AccessList tablesAccessList;
    /**
     * Null means every function name passes; read only by createFunctionsMeta.
     */
    private AccessList functionsAccessList;

    private Scope scope;


    public JdbcModelGenerator(Scope scope) {
        this.scope = scope;
    }


    /**
     * Each metadata call below is keyed by the catalog and schema names stored in the first pass,
     * so the passes must run in this order. Any SQLException from the driver propagates and leaves
     * a partly built model unreturned.
     */
    public JdbcModel createJdbcModel(Jdbc jdbc) throws SQLException {
        JdbcModel model = new JdbcModel();

        DatabaseMetaData meta = jdbc.getConnection().getMetaData();

        ResultSet schemas = meta.getSchemas();
        while(schemas.next()) {
            String schemaName = schemas.getString("TABLE_SCHEM");
            // A non-null dataspace name keeps only the schema that matches it ignoring case; with
            // a null name every schema the driver reports is kept.
            if (jdbc.getDataspaceName() != null && !jdbc.getDataspaceName().equalsIgnoreCase(schemaName))
                continue;

            JdbcSchema schema = model.getOrCreateSchema(schemaName);
            // The catalog is stored here because every later metadata query passes it back as the
            // catalog argument.
            schema.catalogName = schemas.getString("TABLE_CATALOG");
            schema.isDefault = schemas.getBoolean("IS_DEFAULT");
        }
        schemas.close();

        for (JdbcSchema schema : model.schemas.values()) {
            ResultSet tables = meta.getTables(schema.catalogName, schema.schemaName, null, null);
            while(tables.next()) {
                String schemaName = tables.getString("TABLE_SCHEM");
                if (jdbc.getDataspaceName() != null && !jdbc.getDataspaceName().equalsIgnoreCase(schemaName))
                    continue;

                String tableName = tables.getString("TABLE_NAME");
                // Names rejected by the access list are skipped, as are system collections for
                // this dataspace type, so such tables never get columns, keys or indexes.
                if (tablesAccessList != null && !tablesAccessList.isAllowed(tableName))
                    continue;
                if (SqlInvariants.isSystemCollection(jdbc.getDataspaceType(), jdbc.getDataspaceName(), tableName))
                    continue;
                JdbcTable table = model.getOrCreateTable(schemaName, tableName);
                table.tableType = tables.getString("TABLE_TYPE");
            }
            tables.close();
        }

        for (JdbcSchema schema : model.schemas.values()) {
            for (JdbcTable table : schema.tables.values()) {
                // Columns are queried per table already in the model, so only tables that passed
                // the filters above are scanned; the access-list check is repeated on each
                // returned row.
                ResultSet columns = meta.getColumns(schema.catalogName, schema.schemaName, table.tableName, null);
                while (columns.next()) {
                    String schemaName = columns.getString("TABLE_SCHEM");
                    if (jdbc.getDataspaceName() != null && !jdbc.getDataspaceName().equalsIgnoreCase(schemaName))
                        continue;

                    String tableName = columns.getString("TABLE_NAME");
                    if (tablesAccessList != null && !tablesAccessList.isAllowed(tableName))
                        continue;


                    String columnName = columns.getString("COLUMN_NAME");
                    JdbcColumn column = model.createColumn(schemaName, tableName, columnName);
                    column.columnType = columns.getInt("DATA_TYPE");
                    column.columnTypeName = columns.getString("TYPE_NAME");
                    // getObject keeps a null COLUMN_SIZE as null instead of 0, and the cast
                    // expects the driver to return an Integer for this column.
                    column.columnSize = (Integer) columns.getObject("COLUMN_SIZE");
                    column.precision = (Integer) columns.getObject("COLUMN_SIZE");
                    // Reading DECIMAL_DIGITS through Number accepts whatever numeric class the
                    // driver returns, and a null value stays null.
                    column.scale = columns.getObject("DECIMAL_DIGITS") != null ? ((Number) columns.getObject("DECIMAL_DIGITS")).intValue(): null;
                    // Only a value of 1 (columnNullable) counts as nullable, so an unknown
                    // nullability (2) is stored as not nullable.
                    column.isNullable = columns.getInt("NULLABLE") == 1;
                    column.ordinalPosition = columns.getInt("ORDINAL_POSITION");
                }
                columns.close();
            }
        }


        // The driver's row order is not relied on; each table's columns end up in ORDINAL_POSITION
        // order before any later pass runs.
        for (JdbcSchema schema : model.schemas.values()) {
            for (JdbcTable table : schema.tables.values()) {
                sortColumnsByOrdinalPosition(table.columns);
            }
        }

        if (scope == Scope.ODATA) {

            for (JdbcSchema schema : model.schemas.values()) {
                for (JdbcTable table : schema.tables.values()) {
                    ResultSet primaryKeys = meta.getPrimaryKeys(schema.catalogName, schema.schemaName, table.tableName);
                    while (primaryKeys.next()) {
                        // The key object is created on the first row only, so a table with no
                        // primary-key rows keeps a null primaryKey.
                        if (table.primaryKey == null) {
                            table.primaryKey = new JdbcPrimaryKey();
                            table.primaryKey.primaryKeyName = primaryKeys.getString("PK_NAME");
                        }
                        int position = primaryKeys.getInt("KEY_SEQ");
                        // The list grows with nulls up to KEY_SEQ so rows can arrive in any order:
                        // rows with KEY_SEQ 2 then 1 give [null, null], then [null, B], then [A,
                        // B].
                        while (table.primaryKey.columnNames.size() < position) {
                            table.primaryKey.columnNames.add(null);
                        }
                        table.primaryKey.columnNames.set(position - 1, primaryKeys.getString("COLUMN_NAME"));
                    }
                    primaryKeys.close();
                }
            }

            for (JdbcSchema schema : model.schemas.values()) {
                for (JdbcTable table : schema.tables.values()) {
                    // Imported and exported keys go into one list, so a table holds both the keys
                    // it references and the keys that reference it.
                    ResultSet imported = meta.getImportedKeys(schema.catalogName, schema.schemaName, table.tableName);
                    table.foreignKeys.addAll(extractForeignKeys(imported));
                    imported.close();
                    ResultSet exported = meta.getExportedKeys(schema.catalogName, schema.schemaName, table.tableName);
                    table.foreignKeys.addAll(extractForeignKeys(exported));
                    exported.close();
                }
            }

            for (JdbcSchema schema : model.schemas.values()) {
                for (JdbcTable table : schema.tables.values()) {
                  // unique=false requests all indexes and approximate=true allows estimated
                  // statistics. The primary-key name and foreign keys filled in above are passed
                  // in, so this pass must run after them.
                  ResultSet indexes = meta.getIndexInfo(schema.catalogName, schema.schemaName, table.tableName, false, true);
                  table.indexes.clear();
                  table.indexes.addAll(extractIndexes(indexes, table.primaryKey != null ? table.primaryKey.primaryKeyName : null, table.foreignKeys));
                  indexes.close();
                }
            }

            // Both lookups find tables through model.schemas, so they run after every table is in
            // the model.
            initReferenceLinks(jdbc, model);
            initTriggersLinks(jdbc, model);
        }

        // Functions are read in both scopes.
        createFunctionsMeta(jdbc, model);
        return model;
    }

    /**
     * Groups the rows of a getIndexInfo result into one JdbcIndex per name, each holding its
     * columns in ORDINAL_POSITION order. The caller still owns and closes the result set.
     */
    public static List<JdbcIndex> extractIndexes(ResultSet indexes, String primaryKeyName, List<JdbcForeignKey> foreignKeys) throws SQLException {
        List<JdbcIndex> indexList = new ArrayList<>();
        while (indexes.next()) {
            String indexName = indexes.getString("INDEX_NAME");
            // Rows with a null INDEX_NAME are table statistic rows, not index columns.
            if (indexName == null)
                continue;
            // The test is a substring match, so any index whose name contains the primary-key name
            // is left out.
            if (primaryKeyName != null && indexName.contains(primaryKeyName))
                continue;


            // A linear search for an index seen earlier lets rows of one index arrive mixed with
            // rows of others.
            JdbcIndex index = indexList.stream().filter(i -> i.indexName.equals(indexName)).findAny().orElse(null);
            if (index == null) {
                index = new JdbcIndex();
                index.indexName = indexName;
                // Uniqueness is taken from the first row of each index; later rows do not change
                // it.
                index.isUnique = !indexes.getBoolean("NON_UNIQUE");
                indexList.add(index);
            }
            // Padding with nulls until ORDINAL_POSITION fits lets columns arrive out of order:
            // position 3 first gives three slots and fills the third.
            int position = indexes.getInt("ORDINAL_POSITION");
            while (index.indexColumns.size() < position) {
                index.indexColumns.add(null);
            }
            JdbcIndex.JdbcIndexColumn indexColumn = new JdbcIndex.JdbcIndexColumn();
            indexColumn.columnName = indexes.getString("COLUMN_NAME");
            // A null ASC_OR_DESC, meaning no sort order is reported, is stored as ascending.
            indexColumn.isAsc = indexes.getString("ASC_OR_DESC") == null || indexes.getString("ASC_OR_DESC").equals("A");
            indexColumn.type = indexes.getInt("TYPE");
            indexColumn.cardinality = indexes.getInt("CARDINALITY");
            indexColumn.pages = indexes.getInt("PAGES");

            index.indexColumns.set(position - 1, indexColumn);
        }

        // A one-column index is dropped when any entry in foreignKeys has that column as
        // fkColumnName: an index on CUSTOMER_ID is removed if some key row has fkColumnName
        // CUSTOMER_ID, while an index on (CUSTOMER_ID, DATE) is kept.
        if (foreignKeys.size() > 0) {
            Iterator<JdbcModel.JdbcIndex> indexIt = indexList.iterator();
            while (indexIt.hasNext()) {
                JdbcModel.JdbcIndex index = indexIt.next();
                if (index.indexColumns.size() == 1) {
                    long count = foreignKeys.stream().filter(f -> f.fkColumnName != null && f.fkColumnName.equals(index.indexColumns.get(0).columnName)).count();
                    if (count > 0) {
                        indexIt.remove();
                    }
                }
            }
        }
        return indexList;
    }

    /**
     * Makes one JdbcForeignKey per row, so a two-column key gives two entries told apart by
     * sequenceNumber. An empty result set gives an empty list, and the caller closes the result
     * set.
     */
    public static List<JdbcForeignKey> extractForeignKeys(ResultSet resultSet) throws SQLException {
        List<JdbcForeignKey> foreignKeys = new ArrayList<>();
        while (resultSet.next()) {
            JdbcForeignKey fk = new JdbcForeignKey();
            fk.pkSchemaName = resultSet.getString("PKTABLE_SCHEM");
            fk.pkTableName = resultSet.getString("PKTABLE_NAME");
            fk.pkColumnName = resultSet.getString("PKCOLUMN_NAME");
            fk.fkSchemaName = resultSet.getString("FKTABLE_SCHEM");
            fk.fkTableName = resultSet.getString("FKTABLE_NAME");
            fk.fkColumnName = resultSet.getString("FKCOLUMN_NAME");
            fk.sequenceNumber = resultSet.getInt("KEY_SEQ");
            fk.updateRule = resultSet.getInt("UPDATE_RULE");
            fk.deleteRule = resultSet.getInt("DELETE_RULE");
            fk.fkName = resultSet.getString("FK_NAME");
            fk.pkName = resultSet.getString("PK_NAME");
            fk.deferrability = resultSet.getInt("DEFERRABILITY");

            foreignKeys.add(fk);
        }
        return foreignKeys;
    }

    private void initReferenceLinks(Jdbc jdbc, JdbcModel model) throws SQLException {
        // Every row of SYS.REFERENCE_LINKS is read regardless of the dataspace filter; links
        // naming schemas or tables absent from the model are simply not attached.
        ResultSet referenceLinks = jdbc.execute("select * from SYS.REFERENCE_LINKS");
        while (referenceLinks.next()) {
            ReferenceLink rl = new ReferenceLink();
            rl.referenceLinkName = referenceLinks.getString("REFERENCE_LINK_NAME");
            rl.sourceDataspaceName = referenceLinks.getString("SOURCE_DATASPACE_NAME");
            rl.sourceTableName = referenceLinks.getString("SOURCE_TABLE_NAME");
            rl.sourceColumnName = referenceLinks.getString("SOURCE_COLUMN_NAME");
            rl.sourceSpath = referenceLinks.getString("SOURCE_COLUMN_SPATH");
            rl.targetDataspaceName = referenceLinks.getString("TARGET_DATASPACE_NAME");
            rl.targetTableName = referenceLinks.getString("TARGET_TABLE_NAME");
            rl.targetColumnName = referenceLinks.getString("TARGET_COLUMN_NAME");
            rl.targetSpath = referenceLinks.getString("TARGET_COLUMN_SPATH");
            rl.nullable = referenceLinks.getBoolean("NULLABLE");
            rl.description = referenceLinks.getString("DESCRIPTION");
            rl.facetsJoinSql = referenceLinks.getString("FACETS_JOIN");
            rl.aspectsJoinSql = referenceLinks.getString("ASPECTS_JOIN");

            {
                // The same ReferenceLink object is added to the source table's list and to the
                // target table's list, so both tables share it.
                JdbcSchema schema = model.schemas.get(rl.sourceDataspaceName);
                if (schema != null) {
                    JdbcTable table = schema.tables.get(rl.sourceTableName);
                    if (table != null) {
                        table.sourceReferenceLinks.add(rl);
                    }
                }
            }
            {
                JdbcSchema schema = model.schemas.get(rl.targetDataspaceName);
                if (schema != null) {
                    JdbcTable table = schema.tables.get(rl.targetTableName);
                    if (table != null) {
                        table.targetReferenceLinks.add(rl);
                    }
                }
            }
        }
        referenceLinks.close();
    }

    private void initTriggersLinks(Jdbc jdbc, JdbcModel model) throws SQLException {
        StringBuilder where = new StringBuilder();
        // Builds an OR list with single quotes doubled: schemas A and O'B give
        // EVENT_OBJECT_SCHEMA='A' or EVENT_OBJECT_SCHEMA='O''B'.
        for (String ds : model.schemas.keySet()) {
            if (where.length() > 0)
                where.append(" or ");
            where.append("EVENT_OBJECT_SCHEMA='").append(ds.replace("'", "''")).append("'");

        }
        // With no schemas in the model the where clause is left off and every trigger row is
        // returned; rows for unknown tables are then skipped below.
        ResultSet triggers = jdbc.execute("select TRIGGER_SCHEMA,TRIGGER_NAME,EVENT_OBJECT_SCHEMA,EVENT_OBJECT_TABLE from SYS.TRIGGERS" + (where.length() > 0 ? " where " + where.toString() : ""));
        while (triggers.next()) {
            String triggerSchemaName = triggers.getString("TRIGGER_SCHEMA");
            String triggerName = triggers.getString("TRIGGER_NAME");
            String eventObjectSchemaName = triggers.getString("EVENT_OBJECT_SCHEMA");
            String eventObjectTableName = triggers.getString("EVENT_OBJECT_TABLE");

            JdbcSchema schema = model.schemas.get(eventObjectSchemaName);
            if (schema != null) {
                JdbcTable table = schema.tables.get(eventObjectTableName);
                if (table != null) {
                    // Each trigger is stored as its schema name and trigger name joined by a dot.
                    table.triggers.add(triggerSchemaName + "." + triggerName);
                }
            }

        }
        triggers.close();
    }


    /**
     * Fills each schema's functions map with arguments, a scalar result and result-table columns
     * read from getFunctionColumns.
     */
    private void createFunctionsMeta(Jdbc jdbc, JdbcModel model) throws SQLException {

        DatabaseMetaData meta = jdbc.getConnection().getMetaData();

        for (JdbcSchema schema : model.schemas.values()) {

            ResultSet functions = meta.getFunctions(schema.catalogName, schema.schemaName, null);
            while(functions.next()) {
                JdbcFunction f = new JdbcFunction();
                f.functionName = functions.getString("FUNCTION_NAME");

                // Rejected functions are skipped before their parameters are queried.
                if (functionsAccessList != null && !functionsAccessList.isAllowed(f.functionName))
                    continue;

                // The map is keyed by name alone, so a later overload with the same name replaces
                // the earlier one.
                schema.functions.put(f.functionName, f);

                ResultSet fParams = meta.getFunctionColumns(schema.catalogName, schema.schemaName, f.functionName, null);
                while(fParams.next()) {
                    int columnType = fParams.getInt("COLUMN_TYPE");

                    int dataType = fParams.getInt("DATA_TYPE");
                    String typeName = fParams.getString("TYPE_NAME");
                    Integer precision = (Integer) fParams.getObject("PRECISION");
                    // The cast expects the driver to return SCALE as a Short; a null scale stays
                    // null.
                    Short scale = (Short) fParams.getObject("SCALE");
                    boolean isNullable = fParams.getBoolean("NULLABLE");
                    int ordinalPosition = fParams.getInt("ORDINAL_POSITION");

                    JdbcModel.JdbcColumn column = new JdbcModel.JdbcColumn();
                    column.columnName = fParams.getString("COLUMN_NAME");
                    column.columnType = dataType;
                    column.columnTypeName = typeName;
                    // A type named date, in any letter case, gets precision 3 whatever the driver
                    // reports.
                    column.precision = "date".equalsIgnoreCase(typeName) ? 3 : precision;
                    column.scale = scale != null ? scale.intValue() : null;
                    column.isNullable = isNullable;
                    column.ordinalPosition = ordinalPosition;

                    // Parameters of any other COLUMN_TYPE, such as in-out or out parameters, are
                    // read and then left out of the function.
                    if (columnType == DatabaseMetaData.functionColumnIn) {
                        f.arguments.add(column);
                    } else if (columnType == DatabaseMetaData.functionReturn) {
                        f.result = column;
                    } else if (columnType == DatabaseMetaData.functionColumnResult) {
                        f.resultTable.add(column);
                    }
                }

                // Only arguments are sorted; resultTable keeps the order the driver returned.
                sortColumnsByOrdinalPosition(f.arguments);
            }

            functions.close();
        }
    }

    /**
     * Sorts in place in ascending ordinal order; Collections.sort is stable, so columns with equal
     * positions keep their relative order.
     */
    private void sortColumnsByOrdinalPosition(List<JdbcColumn> columns) {
        Collections.sort(columns, new Comparator<JdbcColumn>() {
            @Override
            public int compare(JdbcColumn o1, JdbcColumn o2) {
                return o1.ordinalPosition - o2.ordinalPosition;
            }
        });
    }


    public AccessList getTablesAccessList() {
        return tablesAccessList;
    }

    /**
     * Returns this so the access lists can be set in a chain right after construction.
     */
    public JdbcModelGenerator setTablesAccessList(AccessList tablesAccessList) {
        this.tablesAccessList = tablesAccessList;
        return this;
    }

    public AccessList getFunctionsAccessList() {
        return functionsAccessList;
    }

    public JdbcModelGenerator setFunctionsAccessList(AccessList functionsAccessList) {
        this.functionsAccessList = functionsAccessList;
        return this;
    }
}
