/*
 * Defines a schema collection whose rows live in a table or query on a remote database reached
 * over JDBC through a virtual server, with a local table that holds the column metadata and,
 * optionally, a row cache. Compilation reads the remote column, primary-key, foreign-key and index
 * metadata and builds the local table from it, or from user-declared columns. Later, materialize
 * copies remote rows into that local table, and insertIntoExternal and executeExternalUpdate
 * forward writes to the remote side. The setters for query, init values and columns must run
 * before compile, because compile turns them into the cached placeholder list and column list that
 * the insert and select statements use.
 */
package com.alvitra.ds.schema.collection.tspace.vtable;

import com.alvitra.Trace;
import com.alvitra.cli.ds.CollectionType;
import com.alvitra.ds.DataspaceException;
import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.NameManager;
import com.alvitra.ds.core.MemoryModel;
import com.alvitra.ds.lib.DataspaceDateTime;
import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.parser.expression.Expression;
import com.alvitra.ds.replication.ReplicationTarget;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.collection.tspace.table.TableCollection;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.constraint.Constraint;
import com.alvitra.ds.schema.server.VirtualServerObject;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.schema.table.TableUtil;
import com.alvitra.ds.schema.table.VirtualTable;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.state.DataspaceStateHolder;
import com.alvitra.ds.types.BinaryData;
import com.alvitra.ds.types.CharacterType;
import com.alvitra.ds.types.Collation;
import com.alvitra.ds.types.Type;
import com.alvitra.lib.utils.Pair;
import com.alvitra.omf.odata.v4.server.jdbc.model.JdbcModel;
import com.alvitra.omf.odata.v4.server.jdbc.model.JdbcModelGenerator;
import com.alvitra.sdo.enums.ConnectionState;
import com.alvitra.sdo.sql.DatabaseDescriptor;
import com.alvitra.sdo.sql.SQLQueryParameter;
import com.alvitra.sdo.sql.SQLTableName;
import com.alvitra.sef.dii.AccessibleObjectProxy;
import com.alvitra.service.osf.jdbc.DatabaseConnection;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Virtual-table collection: the local table (field table) carries the structure, while the server,
 * external name, schema and query decide where rows are read and written; the cached parameters
 * and columnNames strings are rebuilt whenever the local table is built or recompiled.
 */
@SuppressWarnings("ucd")
public class VirtualTableCollection extends TableCollection implements VirtualTable.VirtualTableHelper {

    /**
     * One user-declared column: the local name, an optional remote name it maps to, and an
     * optional explicit type that overrides what the remote driver reports.
     */
    public static class VColumnInfo {
        public String vColumnName;
        public String remoteColumnName;
        public Type type;

        /**
         * Falls back to the local name when no remote alias was given, so a column declared as
         * just "a" is looked up remotely as "a".
         */
        public String getRemoteColumnName() {
            return remoteColumnName != null ? remoteColumnName : vColumnName;
        }
    }

    /**
     * Working record that merges one user or remote column into what buildTable needs; a user
     * column not found remotely keeps these defaults, so it is created non-nullable and outside
     * the primary key.
     */
    protected static class VtableColumnsMetaData {
        String columnName;
        /**
         * JDBC type code reported by the remote driver; it is used only when definedType is null.
         */
        int type;
        long precision = 0;
        int scale = 0;
        int columnIndex = 0;
        int primaryKeyIndex = -1;        // -1 if not primary, index otherwise
        /**
         * Nullability taken from the remote column; it stays false when the column has no remote
         * match.
         */
        boolean nullable = false;
        Type definedType;
        String remoteColumnName;
    }

    protected VirtualServerObject server = null;
    protected String externalName = null;
    protected String externalSchema = null;
    /**
     * Query text as given by the user, with ${name} placeholders; getSQL and the properties
     * listing show this form.
     */
    protected String externalQuery = null;
    /**
     * The same query with each ${name} replaced by a JDBC "?" marker; this is the text sent to the
     * remote server.
     */
    protected String externalQuerySql = null;
    protected List<VColumnInfo> vtableColumns = null;
    /**
     * Placeholder names in the order they appear in the query, so position i matches "?" number
     * i+1 and initExprs entry i.
     */
    protected List<String> externalQueryParams = null;
    /**
     * Values used only to run the query while reading its column metadata; materialize takes its
     * values from the session context instead.
     */
    protected List<Expression> initExprs = null;
    /**
     * Null means no data cache; otherwise it selects the local table type and lets materialize
     * skip reloading once rows are loaded.
     */
    protected MemoryModel dataCacheModel = null;
    /**
     * Set after a full load by materialize and reset by invalidateCache; it only short-circuits
     * loading when dataCacheModel is set.
     */
    protected boolean materialized = false;
    /**
     * Comma-separated "?" markers, one per local column, used as the VALUES list of remote
     * inserts.
     */
    protected String parameters = null;
    /**
     * Comma-separated remote column names quoted for the server's driver, in local column order;
     * used for remote inserts and the plain select in materialize.
     */
    protected String columnNames = null;
    /**
     * Foreign keys read from remote imported keys, trimmed to the declared columns when a column
     * list is given.
     */
    private List<JdbcModel.JdbcForeignKey> sourceForeignKeys = new ArrayList<>();
    private List<JdbcModel.JdbcForeignKey> targetForeignKeys = new ArrayList<>();
    private List<JdbcModel.JdbcIndex> indexes = new ArrayList<>();

    public VirtualTableCollection(DataspaceStore store, NameManager.ObjectName name) {
        super(store, name, CollectionType.VTABLE, MemoryModel.MEMORY);
    }

    /**
     * Creates the local table and stores it in the table field; the type is derived from
     * dataCacheModel (2 when there is no cache, otherwise the model's internal table type) and not
     * from the tableType argument.
     */
    @Override
    protected void doCreateTable(DataspaceStore store, NameManager.ObjectName name, int tableType) {
        // table type 2 is used when no data cache is configured
        table = TableUtil.newVirtualTable(this.store, name, this, dataCacheModel == null ? 2 : getInternalTableType(dataCacheModel));
    }

    public VirtualServerObject getServer() {
        return server;
    }

    public void setServer(VirtualServerObject server) {
        this.server = server;
    }

    public String getExternalName() {
        return externalName;
    }

    public void setExternalName(String externalName) {
        this.externalName = externalName;
    }

    public String getExternalSchema() {
        return externalSchema;
    }

    public void setExternalSchema(String externalSchema) {
        this.externalSchema = externalSchema;
    }

    public String getExternalQuery() {
        return externalQuery;
    }

    public MemoryModel getDataCacheModel() {
        return dataCacheModel;
    }

    public List<JdbcModel.JdbcForeignKey> getSourceForeignKeys() {
        return sourceForeignKeys;
    }

    public List<JdbcModel.JdbcForeignKey> getTargetForeignKeys() {
        return targetForeignKeys;
    }

    public List<JdbcModel.JdbcIndex> getIndexes() {
        return indexes;
    }

    public void setDataCacheModel(MemoryModel dataCacheModel) {
        this.dataCacheModel = dataCacheModel;
    }

    /**
     * Linear scan of the placeholder names taken from the external query; false when there is no
     * query or it had no placeholders.
     */
    @Override
    public boolean hasParameter(String name) {
        if (externalQueryParams != null) {
            for (String param : externalQueryParams) {
                if (param.equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getServerType(Session session) {
        if (this.getServer() != null)
            return this.getServer().getServerType();
        else return null;
    }

    /**
     * Stores the raw query and, when it is non-empty, derives externalQuerySql and the parameter
     * names; an empty or null query leaves both unset.
     */
    public void setExternalQuery(String externalQuery) {
        this.externalQuery = externalQuery;
        if (externalQuery == null || externalQuery.length() == 0)
            return;

        // Transforming query to SQL: each ${param} becomes a "?" placeholder
        externalQuerySql = externalQuery;
        int index = 0;
        // Each pass rescans from the start, which works because every matched "${...}" is removed;
        // for example "select * from t where a = ${x} and b = ${ y }" becomes "... a = ? and b =
        // ?" with names [x, y]. A "${" with no closing brace stops the loop and is left in the SQL
        // as is.
        while ((index = externalQuerySql.indexOf("${")) != -1) {
            int index2 = externalQuerySql.indexOf('}', index);
            if (index2 != -1) {
                if (externalQueryParams == null)
                    externalQueryParams = new ArrayList<>();
                // The name is trimmed, so "${ y }" and "${y}" both register as "y".
                externalQueryParams.add(externalQuerySql.substring(index + 2, index2).trim());
                externalQuerySql = externalQuerySql.substring(0, index) + "?" + externalQuerySql.substring(index2 + 1);
            } else
                break;
        }
    }

    /**
     * The count check only applies when setExternalQuery ran first, since that is what fills
     * externalQueryParams; with two placeholders, a list of three values is rejected.
     */
    public void setInitExpressions(List<Expression> exprs) {
        if (externalQueryParams != null && exprs != null && externalQueryParams.size() != exprs.size())
            throw new DataspaceException("Number of external query parameters not match number of init values.");

        initExprs = exprs;
    }

    /*
    Schema Object methods
    */
    @Override
    public void compile(Session session, SchemaObject parentObject) {

        // sanity check
        if (externalQuery != null && externalQueryParams != null && initExprs == null)
            throw new DataspaceException("Init values are not specified for query parameters.");

        // Create Table
        if (table != null && table.columnList != null && table.columnList.size() != 0)
            buildParametersAndColumnNames(table, null);
        else {
            /* Creating local table for metadata and optional cache */
            NameManager.ObjectName name = store.nameManager.newObjectName(this.name.name, this.name.isNameQuoted, 3);
            // With no existing column list, a fresh local table is created and filled from the
            // remote metadata; when a column list already exists, only the parameter and
            // column-name strings are rebuilt, without contacting the remote server.
            name.schema = this.name.schema;
            // doCreateTable assigns the table field, which buildInternalTableFromRemote on the
            // next line then fills in place.
            doCreateTable(store, name, dataCacheModel == null ?
                    2 : getInternalTableType(dataCacheModel));
            // building table structure during compilation
            buildInternalTableFromRemote(session, table);
        }
        // The parent compile runs last, so it sees the finished local table.
        super.compile(session, parentObject);
    }

    @Override
    public void open(Session session) {
        super.open(session);
    }

    /**
     * Resets the table field through doCreateTable and returns a second, separate virtual table
     * with the same name and type; the returned table has no columns yet.
     */
    public Table newInternalTable(Session session)
    {
        NameManager.ObjectName name = store.nameManager.newObjectName(this.name.name, this.name.isNameQuoted, 3);
        name.schema = this.name.schema;
        doCreateTable(store, name, dataCacheModel == null ?
                2 : getInternalTableType(dataCacheModel));
        Table internalTable = TableUtil.newVirtualTable(store, name, this, dataCacheModel == null ?
                2 : getInternalTableType(dataCacheModel));
        return internalTable;
    }

    public Table buildInternalTableFromRemote(Session session)
    {
        // Builds into a new table that has the current name and type, leaving the installed table
        // untouched; replaceInternalTable can then swap it in.
        Table internalTable = TableUtil.newVirtualTable(store, table.getObjectName(), this, table.getTableType());
        return buildInternalTableFromRemote(session, internalTable);
    }

    /**
     * Reads column metadata from the remote query or table, merges it with any declared columns,
     * builds rebuiltTable, compiles it and refreshes parameters and columnNames. It returns null
     * without changes while a log is being processed, and it releases the pooled connection before
     * compiling.
     */
    public Table buildInternalTableFromRemote(Session session, Table rebuiltTable) {

        // no remote access while processing logs
        if (session.isProcessingRecoveryLog() || session.isProcessingLog())
            return null;

        // The server must be running and its connection must be CONNECTED; otherwise no metadata
        // can be read and a DataspaceException is raised.
        if (!server.isRunning())
            throw new DataspaceException("Virtual server is not running.");

        DatabaseConnection dbconn = server.getConnection();
        try {
            if (dbconn.getState() != ConnectionState.CONNECTED) {
                throw new DataspaceException("Virtual server not connected to remote server.");
            }
            /*
            Creating the virtual table.
            We do have 2 possible scenarios:
            1. Remote table or query is specified:
                a) if no metadata is specified then structure is derived from remote object
                b) if metadata is specified then it should match fields in remote object
            2. Remote query is specified but inner metadata is defined:
                - metadata is used, no need to compare
            */

            // Columns as they exist in remote DB, first build them
            List<SQLQueryParameter> columns = new ArrayList<SQLQueryParameter>();
            // Filled only in the table branch; for a query source it stays empty, so query-based
            // tables get no primary key.
            List<String> primaryColumnNames = new ArrayList<>();

            // A query with no declared columns is executed with its init values to learn its
            // result columns. A query that has declared columns but no external name takes neither
            // branch, so every declared column must then carry its own type.
            if (externalQuery != null && ((vtableColumns == null) || (vtableColumns.size() == 0))) {
                // get columns from external query
                List<Object> externalQueryParamsValues = new ArrayList<>();
                // initExprs is indexed in step with externalQueryParams; compile refuses to get
                // here with parameters but no init values, and a null entry is bound as SQL NULL.
                if (externalQueryParams != null)
                    for (int i = 0; i < externalQueryParams.size(); i++) {
                        // Evaluate expression
                        Expression expr = initExprs.get(i);
                        if (expr != null) {
                            externalQueryParamsValues.add(expr.getValue(session));
                        } else
                            externalQueryParamsValues.add(null);
                    }
                columns = DatabaseDescriptor.getQueryColumns(externalQuerySql, dbconn, externalQueryParamsValues);
            } else if (externalName != null || externalQuery == null) {
                // get columns from external table
                StringBuilder fullTableName = new StringBuilder();
                // The name is built in bracket form, for example "[dbo].[orders]", and parsed by
                // SQLTableName so that schema and table can be passed separately to
                // DatabaseMetaData.
                if (externalSchema != null)
                    fullTableName.append('[').append(externalSchema).append("].");
                if (externalName != null)
                    fullTableName.append('[').append(externalName).append(']');
                else
                    fullTableName.append('[').append(name.name).append(']');

                SQLTableName tableName = SQLTableName.parse(fullTableName.toString());
                Trace.logDebug(this, "Retrieving remote table meta information...");
                // Without an external name, the local collection name is used as the remote table
                // name.
                columns = DatabaseDescriptor.getTableColumns(tableName, dbconn, null, DatabaseMetaData.columnNullable);
                // Get primary keys
                String primaryKeyName = null;
                DatabaseMetaData meta = dbconn.getMetaData();

                Trace.logDebug(this, "Retrieving remote table primary keys...");
                // pk is tree map to get it ordered by KEY_SEQ
                ResultSet result = meta.getPrimaryKeys(dbconn.getCatalog(), tableName.getSchema(), tableName.getTable());
                // getPrimaryKeys rows are keyed by KEY_SEQ, so the TreeMap yields key columns in
                // key order; for rows (2, a) and (1, b) the list becomes [b, a].
                Map<Short, String> keys = new TreeMap<>();
                while (result.next()) {
                    keys.put(result.getShort("KEY_SEQ"), result.getString("COLUMN_NAME"));
                    // Every row of one primary key carries the same PK_NAME, so keeping the last
                    // one is enough; it is later passed to index extraction alongside the imported
                    // keys.
                    primaryKeyName = result.getString("PK_NAME");
                }
                primaryColumnNames.addAll(keys.values());

                Trace.logDebug(this, "Retrieving remote table foreign keys...");
                // Get foreign keys
                // 1. imported keys
                ResultSet importedKeys = meta.getImportedKeys(dbconn.getCatalog(), tableName.getSchema(), tableName.getTable());
                // Imported keys are this table's references to other tables; exported keys on the
                // next call are other tables' references to this one.
                sourceForeignKeys = JdbcModelGenerator.extractForeignKeys(importedKeys);

                // 2. exported keys
                ResultSet exportedKeys = meta.getExportedKeys(dbconn.getCatalog(), tableName.getSchema(), tableName.getTable());
                targetForeignKeys = JdbcModelGenerator.extractForeignKeys(exportedKeys);

                Trace.logDebug(this, "Retrieving remote table indexes...");
                // Get indexes
                ResultSet resultSet = meta.getIndexInfo(dbconn.getCatalog(), tableName.getSchema(), tableName.getTable(), false, true);
                indexes = JdbcModelGenerator.extractIndexes(resultSet, primaryKeyName, sourceForeignKeys);
            }

            List<VtableColumnsMetaData> columnsMeta = new ArrayList<>();

            // vtable columns list is optional
            if (vtableColumns != null && vtableColumns.size() > 0) {
                // All trimming below compares remote names, because that is what the metadata
                // uses; a declared column "x as [y]" counts as "y".
                final List<String> vtableColumnsRemoteNames = vtableColumns.stream().map(c -> c.getRemoteColumnName()).collect(Collectors.toList());
                // The primary key is kept only whole: if any key column is left out of the
                // declared list, the table gets no primary key at all.
                if (!vtableColumnsRemoteNames.containsAll(primaryColumnNames)) {
                    // clear all primary key columns if one of the column is not in the list
                    primaryColumnNames.clear();
                }

                // Iterator.remove is used so that indexes touching an undeclared column can be
                // dropped from the list while it is being walked.
                Iterator<JdbcModel.JdbcIndex> indexIterator = indexes.iterator();
                while(indexIterator.hasNext()) {
                    JdbcModel.JdbcIndex index = indexIterator.next();
                    if (!vtableColumnsRemoteNames.containsAll(index.indexColumns.stream().map(c -> c.columnName).collect(Collectors.toList()))) {
                        // delete index if one of the column is not in the list
                        indexIterator.remove();
                    }
                }
                // An imported key is kept only when its pkColumnName is among the declared remote
                // names; the next loop keeps exported keys by their fkColumnName in the same way.
                Iterator<JdbcModel.JdbcForeignKey> sourceKeyIterator = sourceForeignKeys.iterator();
                while(sourceKeyIterator.hasNext()) {
                    JdbcModel.JdbcForeignKey key = sourceKeyIterator.next();
                    if (!vtableColumnsRemoteNames.contains(key.pkColumnName)) {
                        // delete PK-FK relation if PK column is not in the list
                        sourceKeyIterator.remove();
                    }
                }
                Iterator<JdbcModel.JdbcForeignKey> targetKeyIterator = targetForeignKeys.iterator();
                while(targetKeyIterator.hasNext()) {
                    JdbcModel.JdbcForeignKey key = targetKeyIterator.next();
                    if (!vtableColumnsRemoteNames.contains(key.fkColumnName)) {
                        // delete PK-FK relation if FK column is not in the list
                        targetKeyIterator.remove();
                    }
                }

                // use columns specified by user
                for (int i = 0; i < vtableColumns.size(); i++) {
                    // Declared columns keep their declared order and names; the remote lookup only
                    // supplies type, precision, scale, nullability and key position.
                    VColumnInfo vColumnInfo = vtableColumns.get(i);
                    String remoteColumnName = vColumnInfo.getRemoteColumnName();
                    // find column in remote table
                    SQLQueryParameter column = columns.stream().filter(c -> c.getName().equals(remoteColumnName)).findFirst().orElse(null);
                    VtableColumnsMetaData meta = new VtableColumnsMetaData();
                    meta.columnName = vColumnInfo.vColumnName;
                    meta.remoteColumnName = remoteColumnName;
                    meta.definedType = vColumnInfo.type;
                    meta.columnIndex = i;
                    // A declared column missing from the remote result is accepted only with an
                    // explicit type, which buildTable then uses.
                    if (column == null) {
                        if (vColumnInfo.type == null) {
                            throw new DataspaceException("Vtable column '" + vColumnInfo.vColumnName + "' don't have type defined and '" + remoteColumnName + "' not found in remote table.");
                        }
                    } else {
                        meta.type = column.getType();
                        meta.precision = column.getPrecision();
                        meta.scale = column.getScale();
                        // indexOf gives the column's position in the remote key order, or -1 when
                        // it is not a key column; buildTable orders the key columns by this value.
                        meta.primaryKeyIndex = primaryColumnNames.indexOf(remoteColumnName);
                        meta.nullable = column.isNullable();
                    }
                    columnsMeta.add(meta);
                }
            } else {
                // Without declared columns every remote column is taken in remote order, under its
                // remote name.
                for (int i = 0; i < columns.size(); i++) {
                    SQLQueryParameter column = columns.get(i);
                    VtableColumnsMetaData meta = new VtableColumnsMetaData();
                    meta.columnName = column.getName();
                    meta.remoteColumnName = column.getName();
                    meta.type = column.getType();
                    meta.precision = column.getPrecision();
                    meta.scale = column.getScale();
                    meta.columnIndex = i;
                    meta.primaryKeyIndex = primaryColumnNames.indexOf(column.getName());
                    meta.nullable = column.isNullable();
                    columnsMeta.add(meta);
                }
            }

            // build inner table
            buildTable(rebuiltTable, columnsMeta);
            Trace.logDebug(this, "Internal table structure built.");
        } catch (SQLException exception) {
            // SQL errors are translated through the server; any other failure, including the
            // DataspaceExceptions thrown above, is logged and rethrown as a new DataspaceException
            // carrying only the message.
            throw VirtualServerObject.sqlToDataspaceException(dbconn, exception);
        } catch (Exception exception) {
            Trace.logException(this, exception, false);
            throw new DataspaceException(exception.getMessage());
        } finally {
            // The connection goes back to the server on every path, before the table is compiled.
            if (dbconn != null) {
                server.releaseConnection(dbconn);
            }
        }

        // compile this table
        rebuiltTable.compile(session, null);

        // Runs after compile so the column list of rebuiltTable is final when the placeholder and
        // name strings are built from it.
        buildParametersAndColumnNames(rebuiltTable, dbconn);

        return rebuiltTable;
    }

    /**
     * Adds one column per metadata entry to rebuiltTable, sets the primary key in remote key
     * order, and marks the table read-only when it is defined by a query or by declared columns.
     */
    private void buildTable(Table rebuiltTable, List<VtableColumnsMetaData> columnsMeta) {
        // keep list of primary keys (value is index in columnsMeta, key is "primaryKeyIndex" value described there)
        Map<Integer, Integer> keys = new TreeMap<>();

        // create table with columns
        for (int i = 0; i < columnsMeta.size(); i++) {
            VtableColumnsMetaData columnMeta = columnsMeta.get(i);
            Trace.logDebug(this, "Creating new column '" + columnMeta.columnName + "', " + (columnMeta.definedType != null ? "type:" + columnMeta.definedType.getNameString() : "type code: " + columnMeta.type));
            // A declared type wins; otherwise the type is made from the driver's JDBC code,
            // precision and scale.
            Type type = columnMeta.definedType;
            // use info retrieved from jdbc driver if user didn't specify it
            if (type == null) {
                int metaType = columnMeta.type;
                long precision = columnMeta.precision;
                // BLOB, LONGVARBINARY and code 1119 are mapped to VARBINARY
                if (metaType == 2004 || metaType == -4 || metaType == 1119) {
                    // Binary large objects become VARBINARY (-3) with precision 16777216 (2^24),
                    // so the local type has a fixed upper bound instead of the driver's reported
                    // size.
                    metaType = -3;
                    precision = 16777216L;
                }
                // CLOB is mapped to VARCHAR
                if (metaType == 2005) {
                    // CLOB (2005) becomes VARCHAR (12) with the same 2^24 precision.
                    metaType = 12;
                    precision = 16777216L;
                }
                type = Type.getType(metaType, null, null, precision, columnMeta.scale);
            }

            // Column names are quoted as given, so remote or declared case is kept.
            NameManager.ObjectName cn = NameManager.newInfoSchemaColumnName(columnMeta.columnName, rebuiltTable.getObjectName(), true);
            // The key flag on the column follows primaryKeyIndex, and nullability comes from the
            // remote column.
            rebuiltTable.addColumn(new ColumnSchema(cn, type, columnMeta.nullable, columnMeta.primaryKeyIndex != -1, null));
            if (columnMeta.primaryKeyIndex != -1) {
                keys.put(columnMeta.primaryKeyIndex, i);
            }
        }

        // The TreeMap orders column positions by key sequence; with remote key (b, a) and local
        // columns a at 0 and b at 1, keys is {0→1, 1→0} and the key array is [1, 0]. With no key
        // columns an empty array is passed.
        List<Integer> primaryIndexes = new ArrayList<>(keys.values());
        int[] primaryIndexesArray = new int[primaryIndexes.size()];
        for (int i = 0; i < primaryIndexes.size(); i++) {
            primaryIndexesArray[i] = primaryIndexes.get(i);
        }
        NameManager.ObjectName internalTableIndexName = NameManager.newInfoSchemaObjectName(rebuiltTable.getObjectName().name,
                rebuiltTable.getObjectName().isNameQuoted,
                21);
        rebuiltTable.createPrimaryKeyConstraint(internalTableIndexName, primaryIndexesArray, false);
        // if virtual table is defined based on query or vtable columns then do not allow inserts
        if ((externalQuery != null && externalQuery.length() > 0) ||
                (vtableColumns != null && vtableColumns.size() > 0)) {
            // Query results and column subsets cannot take inserts, because there is no single
            // remote table matching the local columns one to one.
            rebuiltTable.setDataReadOnly(true);
        } else {
            rebuiltTable.setDataReadOnly(false);
        }
    }

    /**
     * Builds the "?,?,?" list and the quoted column list in local column order; for three columns
     * parameters becomes "?,?,?".
     */
    private void buildParametersAndColumnNames(Table rebuiltTable, Connection dbconn) {
        StringBuilder params = new StringBuilder();
        StringBuilder names = new StringBuilder();

        boolean first = true;
        for (int i = 0; i < rebuiltTable.columnList.size(); i++) {
            if (!first) {
                params.append(',');
                names.append(',');
            } else
                first = false;
            params.append('?');

            String columnName = rebuiltTable.getColumn(i).getObjectName().name;
            if (vtableColumns != null && vtableColumns.size() > 0) {
                // With declared columns, position i of the local table is assumed to match
                // declared column i, and its remote name is written instead of the local one.
                columnName = vtableColumns.get(i).getRemoteColumnName();
            }
            // Quoting follows the server's JDBC driver class, so the names match the remote
            // dialect.
            names.append(DatabaseDescriptor.quoteColumnName(columnName, server.getJDBCDriverClassName()));
        }
        // These strings are read by insertIntoExternal and materialize, so they must be rebuilt
        // whenever the column list changes.
        parameters = params.toString();
        columnNames = names.toString();
    }

    /**
     * Installs a table built by buildInternalTableFromRemote and clears the loaded flag, so the
     * next materialize reloads rows into the new structure.
     */
    public void replaceInternalTable(Session session, Table rebuiltTable) {
        table = rebuiltTable;
        invalidateCache();
    }

    /**
     * Sends one row to the remote table as a prepared INSERT using columnNames and parameters;
     * data and jdbcTypes are indexed by local column, matching the order of those strings.
     */
    @Override
    public void insertIntoExternal(Session session, Object[] data, int[] jdbcTypes) {
        // Check access
        checkServerAccess(session);

        // Either a pooled connection or the session's transaction connection, depending on the
        // session's vtable auto-commit setting; the release call in finally follows the same rule.
        DatabaseConnection dbconn = getVirtualConnectionForInsertUpdate(session);

        // Create PreparedStatement and execute update
        PreparedStatement statement = null;

        try {
            String sql = "insert into " + getExternalTableFullName(dbconn) + "(" + columnNames + ") values (" + parameters + ")";
            statement = dbconn.prepareStatement(sql);
            // Copy of the converted values, kept only for the debug printout of the statement.
            Object[] ll = new Object[data.length];
            // JDBC parameters are 1-based while data and colTypes are 0-based, hence the i - 1
            // offsets.
            for (int i = 1; i <= table.columnCount; i++) {
                Object l = data[i - 1];
                // Nulls are bound with the caller's JDBC type so the driver knows the parameter
                // type.
                if (l == null) {
                    statement.setNull(i, jdbcTypes[i - 1]);
                } else {
                    // Values arrive in the dataspace's internal form and are turned into Java
                    // objects before driver-specific adjustments.
                    l = table.colTypes[i - 1].convertSQLToJava(session, l);
                    // For Sybase, BigInteger values are bound as BigDecimal.
                    l = convertInsertUpdateValue(dbconn, l);
                    ll[i - 1] = l;
                    // MS SQL does not accept java.sql.timestamp internally - it needs to be a string
                    if (VirtualServerObject.isMSSQLConnection(dbconn) && l instanceof Timestamp) {
                        l = DataspaceDateTime.getSqlTimestampString((Timestamp) l, session.getTimeZone());
                        statement.setObject(i, l);
                    } else                    // anything else
                        statement.setObject(i, l, jdbcTypes[i - 1]);
                }
            }
            if (Trace.isDebugEnabled(this.getClass())) {
                Trace.logDebug(this, "Executing insert:\n{}\n{}", sql, ReplicationTarget.printPreparedStatement(session, sql, ll));
            }
            statement.execute();
            Trace.logDebug(this, "Execution finished.");
        } catch (SQLException exception) {
            if (Trace.isDebugEnabled(this.getClass())) {
                Trace.logException(this, exception, true);
            }
            // SQL errors are translated through the server so its message reaches the user; other
            // failures are wrapped whole.
            throw VirtualServerObject.sqlToDataspaceException(dbconn, exception);
        } catch (Exception exception) {
            if (Trace.isDebugEnabled(this.getClass())) {
                Trace.logException(this, exception, true);
            }
            throw new DataspaceException(exception);
        } finally {
            // Close errors are ignored so they cannot hide the original outcome.
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception exception) {
                }
            }
            // With auto-commit vtables the connection goes back to the pool here; otherwise it
            // stays with the session for its commit or rollback.
            if (dbconn != null) {
                releaseVirtualConnectionForInsertUpdate(session, dbconn);
            }
        }
    }

    /**
     * Only Sybase connections are changed: a BigInteger becomes an equivalent BigDecimal, and
     * every other value passes through.
     */
    private Object convertInsertUpdateValue(DatabaseConnection dbconn, Object l) {
        if (VirtualServerObject.isSybaseConnection(dbconn) && l instanceof BigInteger) {
            l = new BigDecimal((BigInteger) l);
        }
        return l;
    }

    /**
     * Runs an UPDATE or DELETE written against the local name on the remote server, after swapping
     * in the external table name; it returns the update count, which is 0 when the driver reports
     * a result set.
     */
    @Override
    public Result executeExternalUpdate(Session session, String sql, Object[] data, int[] jdbcTypes) {
        // Check access
        checkServerAccess(session);

        DatabaseConnection dbconn = getVirtualConnectionForInsertUpdate(session);

        // Create statement and execute update
        Statement statement = null;

        int count = 0;

        try {
            // With parameters, the SQL is split on "=" and rebuilt fragment by fragment, so that
            // "= ?" compared against a null in the WHERE clause becomes "is NULL" and that value
            // is not bound.
            if (data != null && data.length > 0) {
                // replace table name in original sql
                String ssql = replaceWithExternalTableName(sql, dbconn);
                // "= ?" with a null value in the where clause is rewritten to "is NULL"
                StringTokenizer st = new StringTokenizer(ssql, "=");
                // Rebuilt SQL; each fragment after the first gets its "=" back, except fragments
                // turned into "is NULL".
                StringBuilder ssql1 = new StringBuilder();
                // Becomes true once a fragment containing " where " is seen; before that, "?"
                // parameters belong to SET and are always bound, nulls included.
                boolean whereClause = false;
                // nullParams marks parameters rewritten to "is NULL"; those values are not bound later
                boolean[] nullParams = new boolean[data.length];
                Object[] paramValues = new Object[data.length];
                int paramValuesIndex = 0;
                // Index into data, advanced once per "?" fragment, so data must hold one value per
                // "?" that follows an "=".
                int currentParam = 0;
                String token;
                // Handles the text before the first "=", such as "update [t] set a ", and notes a
                // WHERE that already appears there.
                if (st.hasMoreTokens()) {
                    token = st.nextToken();
                    // Lets check if where clause is already in this first fragment
                    if (token.toLowerCase().matches(".*\\s+where\\s+.*"))
                        whereClause = true;
                    ssql1.append(token);
                }
                while (st.hasMoreTokens()) {
                    token = st.nextToken();
                    // 1. If there is no where clause and this fragment is where clause then we must use "= ?" sql template
                    if (!whereClause && token.toLowerCase().matches(".*\\s+where\\s+.*")) {
                        // The fragment that holds WHERE, such as " ? where b ", still starts with
                        // the last SET value, which is recorded here.
                        ssql1.append("=" + token);
                        whereClause = true;
                        if (token.trim().startsWith("?")) {
                            paramValues[paramValuesIndex++] = data[currentParam];
                            currentParam++;
                        }
                    // 2. For a "?" fragment use "is NULL" in the where clause when the value is null, "= ?" otherwise
                    } else if (token.trim().startsWith("?")) {
                        // Example: "update t set a = ? where b = ?" with data [5, null] gives
                        // "update [ext] set a = ? where b  is NULL " and binds only 5.
                        if (data[currentParam] == null && whereClause) {
                            // data is null, ignore this parameter later and use "is null" sql template
                            nullParams[currentParam] = true;
                            int indexOfQuestion = token.indexOf('?');
                            // Whatever followed the "?" in this fragment, such as " and c ", is
                            // kept after the "is NULL".
                            ssql1.append(" is NULL " + token.substring(indexOfQuestion + 1));
                        } else {
                            nullParams[currentParam] = false;
                            // otherwise form normal fragment and include data at current position
                            ssql1.append("=" + token);
                            paramValues[paramValuesIndex++] = data[currentParam];
                        }
                        currentParam++;
                    } else { // simple hardcoded value, assign and forget
                        // A fragment without a leading "?" compares to a literal, so it is copied
                        // with its "=" and uses no data value.
                        ssql1.append("=" + token);
                    }
                }
                sql = ssql1.toString();
                statement = dbconn.prepareStatement(sql);
                // Cuts the debug copy down to the values actually bound.
                paramValues = Arrays.copyOf(paramValues, paramValuesIndex);
                // now bind data, skipping values that were used for null parameters
                currentParam = 0;
                // Binding walks data again in the same order, advancing the JDBC index only for
                // values that were not turned into "is NULL".
                for (int i = 0; i < data.length; i++) {
                    if (data[i] == null) {
                        // A null outside the WHERE clause, or one in the fragment that holds
                        // WHERE, was not marked and is bound with setNull.
                        if (!nullParams[i]) {
                            ((PreparedStatement)statement).setNull(currentParam + 1, jdbcTypes[i]);
                            currentParam++;
                        }
                    } else {
                        data[i] = convertInsertUpdateValue(dbconn, data[i]);
                        // MS SQL does not accept java.sql.timestamp internally - it needs to be a string yyyy-mm-dd hh:mm:ss[.fff...]
                        if (VirtualServerObject.isMSSQLConnection(dbconn) && data[i] instanceof Timestamp) {
                            data[i] = DataspaceDateTime.getSqlTimestampString((Timestamp) data[i], session.getTimeZone());
                            ((PreparedStatement) statement).setObject(currentParam + 1, data[i]);
                        } else // anything else
                            ((PreparedStatement) statement).setObject(currentParam + 1, data[i], jdbcTypes[i]);
                        currentParam++;
                    }
                }
                if (Trace.isDebugEnabled(this.getClass())) {
                    // payload is adjusted by removing values marked as null parameters
                    Trace.logDebug(this, "Executing update/delete:\n{}\n{}", sql, ReplicationTarget.printPreparedStatement(session, sql, paramValues));
                }
                if (!((PreparedStatement) statement).execute())
                    count = statement.getUpdateCount();
            } else {
                // Without parameters the SQL runs as a plain statement, again after the external
                // table name is swapped in.
                statement = dbconn.createStatement();
                sql = replaceWithExternalTableName(sql, dbconn);
                Trace.logDebug(this, "Executing update/delete {}", sql);
                count = statement.executeUpdate(replaceWithExternalTableName(sql, dbconn));
            }
            Trace.logDebug(this, "Update count result: {}", count);
            // result type 1: update count
            return new Result(1, count);
        } catch (SQLException exception) {
            if (Trace.isDebugEnabled(this.getClass())) {
                Trace.logException(this, exception, true);
            }
            throw VirtualServerObject.sqlToDataspaceException(dbconn, exception);
        } catch (Exception exception) {
            if (Trace.isDebugEnabled(this.getClass())) {
                Trace.logException(this, exception, true);
            }
            throw new DataspaceException(exception);
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception exception) {
                }
            }
            if (dbconn != null) {
                releaseVirtualConnectionForInsertUpdate(session, dbconn);
            }
        }
    }


    /**
     * Loads all remote rows into the local table, from the external query or a select of
     * columnNames on the external table. It clears existing rows first and skips the load only
     * when a cache model is set and rows were already loaded.
     */
    @Override
    public void materialize(Session session) {

        // Check access
        checkServerAccess(session);

        // Without a cache model, materialized never stops a reload, so each call fetches the data
        // again.
        if (dataCacheModel != null && materialized)
            return;
        // Rows are removed before the remote read, so a failed load leaves the table empty and
        // materialized unchanged.
        table.getRowStore(session).removeAll(); // clear whatever was there

        // Getting connection
        DatabaseConnection dbconn = server.getConnection();

        // Executing statement
        Statement statement = null;
        ResultSet result = null;
        try {
            // Query parameters are looked up by name in the session context for this table, not
            // taken from the init values used at compile time.
            if (externalQuery != null) {
                // Statement
                statement = dbconn.prepareStatement(externalQuerySql);
                if (externalQueryParams != null)
                    for (int i = 1; i <= externalQueryParams.size(); i++) {
                        Expression paramValue = session.sessionContext.getVtableParameter(getObjectName(), externalQueryParams.get(i - 1));
                        if (paramValue != null) {
                            ((PreparedStatement) statement).setObject(i, paramValue.getValue(session));

                        } else {
                            // default to null
                            Trace.logError(this, "Table '" + name.name + "' parameter '" + externalQueryParams.get(i - 1) + "' is not set, defaults to NULL.");
                            ((PreparedStatement) statement).setNull(i, table.getColumn(i).getDataType().getJDBCTypeCode());
                        }
                    }

                // Execute
                if (!((PreparedStatement) statement).execute()) {
                    // execute returns false when the query yields an update count instead of rows,
                    // which cannot fill the table.
                    throw new DataspaceException("Unable to retrieve data from virtual table source.");
                }

                result = statement.getResultSet();
                // The query result must have exactly one column per local column, since values are
                // copied by position.
                if (result.getMetaData().getColumnCount() != table.columnCount)
                    throw new DataspaceException("External query returned " + result.getMetaData().getColumnCount() + " columns, but expected " + table.columnCount + ".");

            } else {
                // Selecting the quoted columnNames keeps the result columns in local column order.
                statement = dbconn.createStatement();
                result = statement.executeQuery("select " + columnNames + " from " + getExternalTableFullName(dbconn));
            }

            // Fetch and insert rows
            while (result.next()) {
                // Each row is built by position; date and time types are fetched with the typed
                // getters and converted, and other values are taken as returned by the driver.
                Object[] temp = new Object[table.getColumnCount()];

                for (int i = 1; i <= table.getColumnCount(); i++) {
                    switch (table.colTypes[i - 1].typeCode) {
                        case 91: // DATE
                            temp[i - 1] = table.colTypes[i - 1].convertJavaToSQL(session, result.getDate(i));
                            break;
                        case 92: // TIME
                        case 94: // TIME WITH TIME ZONE
                            temp[i - 1] = table.colTypes[i - 1].convertJavaToSQL(session, result.getTime(i));
                            break;
                        case 93: // TIMESTAMP
                        case 95: // TIMESTAMP WITH TIME ZONE
                            temp[i - 1] = table.colTypes[i - 1].convertJavaToSQL(session, result.getTimestamp(i));
                            break;
                        default:
                            temp[i - 1] = result.getObject(i);
                            // Driver byte arrays are wrapped as BinaryData, the form the local
                            // table stores binary values in.
                            if (temp[i - 1] instanceof byte[])
                                temp[i - 1] = new BinaryData((byte[]) temp[i - 1], false);
                            break;
                    }
                }

                // insert the row without checks
                table.insertNoCheckFromLog(session, temp);
            }
            // Only reached after every row is inserted, so a partial load never counts as cached.
            materialized = true;
        } catch (SQLException exception) {
            // Any non-SQL failure, including errors, is logged and wrapped as a
            // DataspaceException.
            throw VirtualServerObject.sqlToDataspaceException(dbconn, exception);
        } catch (Throwable throwable) {
            Trace.logException(this, throwable, true);
            throw new DataspaceException(throwable);
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception exception) {
                    Trace.logError(this, exception.getMessage());
                }
            }
            if (result != null) {
                try {
                    result.close();
                } catch (Exception exception) {
                    Trace.logError(this, exception.getMessage());
                }
            }
            if (dbconn != null) {
                server.releaseConnection(dbconn);
            }
        }
    }

    /**
     * Builds the remote table reference, quoted for the given connection: schema.name when a
     * schema is set, and the local collection name when no external name is set.
     */
    private String getExternalTableFullName(Connection dbconn) {
        StringBuilder fullTableName = new StringBuilder();
        if (externalSchema != null) {
            fullTableName.append(DatabaseDescriptor.quoteTableName(externalSchema, dbconn)).append(".");
        }
        if (externalName != null) {
            fullTableName.append(DatabaseDescriptor.quoteTableName(externalName, dbconn));
        } else {
            fullTableName.append(DatabaseDescriptor.quoteTableName(name.name, dbconn));
        }
        return fullTableName.toString();
    }

    /**
     * Swaps the table name after "delete from" or "update" for the external full name, matching
     * keywords in any case. For "DELETE FROM t WHERE id=?" it returns "DELETE FROM  <external
     * name> WHERE id=?"; other statements, or a delete without FROM, are returned trimmed and
     * unchanged.
     */
    private String replaceWithExternalTableName(String sql, Connection dbconn) {
        // lets strip first a leading spaces if any
        sql = sql.trim();
        String lowerSQL = sql.toLowerCase();

        int index = 0;
        int endIndex = 0;
        // Both keywords are six characters long, so scanning for the table name starts at offset
        // 6.
        if (lowerSQL.startsWith("delete")) {
            index = skipSpaces(lowerSQL, 6);
            if (index < lowerSQL.length() && lowerSQL.startsWith("from", index)) {
                index = skipSpaces(lowerSQL, index + 4);
                if (index < lowerSQL.length()) {
                    endIndex = nextSpace(lowerSQL, index);
                }
            }
        } else if (lowerSQL.startsWith("update")) {
            index = skipSpaces(lowerSQL, 6);
            if (index < lowerSQL.length()) {
                endIndex = nextSpace(lowerSQL, index);
            }
        }
        // Both offsets stay 0 unless a table name was located, so zero marks "no replacement".
        if (endIndex != 0 && index != 0) {
            String newSQL = sql.substring(0, index) + " " + getExternalTableFullName(dbconn);
            // A name at the very end of the statement has nothing after it to keep.
            if (endIndex < sql.length()) {
                newSQL += " " + sql.substring(endIndex);
            }
            return newSQL;
        }
        return sql;
    }

    /**
     * Returns the first non-whitespace position at or after index, or the string length.
     */
    private int skipSpaces(String s, int index) {
        while (index < s.length() && isSpace(s.charAt(index))) {
            index++;
        }
        return index;
    }

    /**
     * Returns the first whitespace position at or after index, or the string length; this is where
     * the table name ends.
     */
    private int nextSpace(String s, int index) {
        while (index < s.length() && !isSpace(s.charAt(index))) {
            index++;
        }
        return index;
    }

    /**
     * Treats only space, newline, carriage return and tab as separators.
     */
    private boolean isSpace(char c) {
        return " \n\r\t".indexOf(c) != -1;
    }

    @Override
    public AccessibleObjectProxy getProxy() {
        return new VirtualTableProxy();
    }

    /**
     * Appends label/value rows to the parent's property listing; for multi-valued entries only the
     * first row carries the label and later rows use an empty one.
     */
    @Override
    public Result getCollectionProperties(Session session) {
        Result result = super.getCollectionProperties(session);
        // server is read without a null check, so the collection must have its server set.
        result.navigator.add(new Object[]{"Server", server.getObjectName().name});
        if (externalName != null) {
            result.navigator.add(new Object[]{"External Name", externalName});
        }
        if (externalSchema != null) {
            result.navigator.add(new Object[]{"External Schema", externalSchema});
        }
        if (externalQuery != null) {
            result.navigator.add(new Object[]{"External Query", externalQuery});
            if (externalQueryParams != null) {
                boolean first = true;
                for (String param : externalQueryParams) {
                    if (first) {
                        result.navigator.add(new Object[]{"Query Parameters", param});
                        first = false;
                    } else {
                        result.navigator.add(new Object[]{"", param});
                    }
                }
            }
            if (initExprs != null) {
                boolean first = true;
                for (Expression param : initExprs) {
                    if (first) {
                        result.navigator.add(new Object[]{"Initial Values", param.getSQL()});
                        first = false;
                    } else {
                        result.navigator.add(new Object[]{"", param.getSQL()});
                    }
                }
            }
        }
        if (dataCacheModel != null) {
            result.navigator.add(new Object[]{"Data Cache", dataCacheModel.name()});
        } else {
            result.navigator.add(new Object[]{"Data Cache", "DISABLED"});
        }
        if (vtableColumns != null && vtableColumns.size() > 0) {
            boolean first = true;
            for (VColumnInfo vtableColumn : vtableColumns) {
                String s = vtableColumn.vColumnName;
                // A remote alias and a type are shown only when they were declared, for example "a
                // as [b] INTEGER".
                if (vtableColumn.remoteColumnName != null) {
                    s += " as [" + vtableColumn.remoteColumnName + "]";
                }
                if (vtableColumn.type != null)
                    s += " " + vtableColumn.type.getNameString();
                result.navigator.add(new Object[]{first ? "Columns" : "", s});
                first = false;
            }
        }
        return result;
    }

    /**
     * Marks the collection suspect when the server's connection state is neither OPEN nor
     * CONNECTED, giving the state in the reason text.
     */
    @Override
    protected void onAggregateOthers(DataspaceStateHolder stateHolder) {
        if (server != null) {
            ConnectionState connectionState = server.getConnectionState();
            if (connectionState != ConnectionState.OPEN && connectionState != ConnectionState.CONNECTED) {
                stateHolder.setSuspectState(DataspaceStateHolder.serverConnection, "server state is '" + connectionState + "'");
            }
        }
    }

    /**
     * Forces the next materialize to reload even when a cache model is set.
     */
    public void invalidateCache() {
        materialized = false;
    }

    /**
     * Adds the server as a dependency, so the server cannot be dropped while this collection
     * exists.
     */
    @Override
    public OrderedHashSet getReferences() {
        OrderedHashSet set = super.getReferences();

        // Server cannot be dropped while virtual table exists
        set.add(server.getObjectName());

        return set;
    }

    @Override
    public String getSQL() {
        return getSQL(true);
    }

    /**
     * Rebuilds the CREATE VTABLE statement from the stored settings, for example "CREATE VTABLE
     * s.v (...) AT s.srv EXTERNAL NAME 'orders' WITH MEMORY CACHE".
     */
    public String getSQL(boolean forLog) {
        StringBuilder buffer = new StringBuilder();

        buffer.append("CREATE").append(' ').append("VTABLE").append(' ');
        buffer.append(name.getSchemaQualifiedStatementName()).append(' ');
        // Only the log form carries the local column definitions, placed directly after the name;
        // without them a double space comes before AT.
        if (forLog)
            buffer.append(getColumnsInfo());
        buffer.append(' ');
        buffer.append("AT").append(' ').append(server.getObjectName().getSchemaQualifiedStatementName());

        // list of columns
        if (vtableColumns != null && vtableColumns.size() > 0) {
            // Declared columns are written with their alias and type, in the same order
            // setVtableColumns received them.
            buffer.append(" ").append("COLUMNS").append("(");
            for (int i = 0; i < vtableColumns.size(); i++) {
                if (i > 0)
                    buffer.append(",");
                VColumnInfo vtableColumn = vtableColumns.get(i);
                buffer.append(DatabaseDescriptor.quoteColumnName(vtableColumn.vColumnName));
                if (vtableColumn.remoteColumnName != null) {
                    buffer.append(" as ").append(DatabaseDescriptor.quoteColumnName(vtableColumn.remoteColumnName));
                }
                if (vtableColumn.type != null)
                    buffer.append(" ").append(vtableColumn.type.getTypeDefinition());
            }
            buffer.append(")");
        }

        if (externalName != null) {
            buffer.append(' ').append("EXTERNAL").append(' ').append("NAME").append(' ');
            buffer.append('\'').append(externalName).append('\'');
        }

        if (externalSchema != null) {
            buffer.append(' ').append("SCHEMA").append(' ');
            buffer.append('\'').append(externalSchema).append('\'');
        }

        // The original ${name} form is written, so that parsing the statement again repeats the
        // placeholder extraction.
        if (externalQuery != null) {
            buffer.append(' ').append("AS").append(' ');
            buffer.append('\'').append(externalQuery).append('\'');
        }

        // Init values are written in placeholder order, matching the VALUES list that
        // setInitExpressions checks.
        if (initExprs != null) {
            boolean first = true;
            buffer.append(' ').append("VALUES").append("(");
            for (Expression value : initExprs) {
                if (!first)
                    buffer.append(",");
                else
                    first = false;
                buffer.append(value.getSQL());
            }
            buffer.append(")");
        }
        if (dataCacheModel != null) {
            buffer.append(' ').append("WITH").append(' ');
            buffer.append(dataCacheModel.name()).append(' ').append("CACHE");
        }
        return buffer.toString();
    }

    /**
     * Writes the local table's column definitions in parentheses: type, collation, default,
     * identity, generated expression and NOT NULL, followed by the table constraints.
     */
    public String getColumnsInfo() {
        StringBuilder buffer = new StringBuilder();
        buffer.append('(');

        // A one-column key is written inline as PRIMARY KEY only when its constraint has a
        // reserved name; named or multi-column keys come from the constraint list below.
        int[] pk = table.getPrimaryKey();
        Constraint pkConst = table.getPrimaryConstraint();
        for (int j = 0; j < table.getColumnCount(); j++) {
            ColumnSchema column = table.getColumn(j);
            String colname = column.getObjectName().statementName;
            Type type = column.getDataType();

            if (j > 0) {
                buffer.append(',');
            }

            buffer.append(colname);
            buffer.append(' ');
            buffer.append(type.getTypeDefinition());

            // A collation is written only when it is a schema object collation.
            if (type.isCharacterType()) {
                Collation collation = ((CharacterType) type).getCollation();

                if (collation.isObjectCollation()) {
                    buffer.append(' ').append("COLLATE").append(' ');
                    buffer.append(collation.getObjectName().statementName);
                }
            }

            String defaultString = column.getDefaultSQL();

            if (defaultString != null) {
                buffer.append(' ').append("DEFAULT").append(' ');
                buffer.append(defaultString);
            }

            if (column.isIdentity()) {
                buffer.append(' ').append(column.getIdentitySequence().getSQLColumnDefinition());
            }

            if (column.isGenerated()) {
                buffer.append(' ').append("GENERATED").append(' ');
                buffer.append("ALWAYS").append(' ').append("AS").append("(");
                buffer.append(column.getGeneratingExpression().getSQL());
                buffer.append(")");
            }

            // The constraint name is written only when it is not reserved, so system-named NOT
            // NULL constraints appear as plain NOT NULL.
            if (!column.isNullable()) {
                Constraint c = table.getNotNullConstraintForColumn(j);
                if (c != null && !c.getObjectName().isReservedName()) {
                    buffer.append(' ').append("CONSTRAINT").append(' ').append(c.getObjectName().statementName);
                }
                buffer.append(' ').append("NOT").append(' ').append("NULL");
            }
            // pkConst is read only when the key has exactly one column.
            if (pk.length == 1) {
                if (j == pk[0]) {
                    if (pkConst.getObjectName().isReservedName()) {
                        buffer.append(' ').append("PRIMARY").append(' ').append("KEY");
                    }
                }
            }
        }
        // Constraints flagged isForward are skipped, and so are constraints whose SQL is empty.
        Constraint[] constraintList = table.getConstraints();
        for (int j = 0, vSize = constraintList.length; j < vSize; j++) {
            Constraint c = constraintList[j];
            if (c.isForward) {
                continue;
            }
            String d = c.getSQL();
            if (d.length() > 0) {
                buffer.append(',');
                buffer.append(d);
            }
        }
        buffer.append(')');
        return buffer.toString();
    }

    /**
     * With auto-commit vtables, each call takes a fresh pooled connection. Otherwise the session
     * keeps one connection per server with auto-commit off, so all writes in a session share one
     * remote transaction.
     */
    private DatabaseConnection getVirtualConnectionForInsertUpdate(Session session) {
        // unless vtables are auto-committed, the connection is cached in the session with auto-commit off
        // and committed/rolled back together with the session

        if (session.isAutoCommitVtables()) {
            return server.getConnection();
        }

        // Reuses the connection already cached for this server in the session, so a second write
        // joins the first one's transaction.
        DatabaseConnection dbconn = session.getVirtualConnectionFor(server);
        if (dbconn == null) {
            dbconn = server.getConnection();
            // The previous auto-commit flag is stored next to the connection in the session.
            boolean autocommit = true;
            try {
                autocommit = dbconn.getAutoCommit();
                dbconn.setAutoCommit(false);
            } catch (SQLException exception) {
                // On failure the connection is returned before the error propagates, so nothing is
                // cached or leaked.
                server.releaseConnection(dbconn);
                throw VirtualServerObject.sqlToDataspaceException(dbconn, exception);
            } catch (Exception exception) {
                server.releaseConnection(dbconn);
                throw new DataspaceException(exception.getMessage());
            }
            session.putVirtualConnection(server, new Pair<>(dbconn, autocommit));
        }
        return dbconn;
    }

    /**
     * Returns the connection only in auto-commit mode; otherwise it stays cached in the session.
     */
    private void releaseVirtualConnectionForInsertUpdate(Session session,
                                                         DatabaseConnection dbconn) {
        if (session.isAutoCommitVtables()) {
            server.releaseConnection(dbconn);
        }
    }

    /**
     * Any failure from the usage check is reported as missing privileges on this table's virtual
     * server, and the original exception is dropped.
     */
    protected void checkServerAccess(Session session) {
        try {
            session.getGrantee().checkUsage(server);
        } catch (Exception exception) {
            throw new DataspaceException("User lacks privileges to the virtual server: " + server.getObjectName().name);
        }
    }

    /**
     * Declared columns must be set before compile, because they decide which remote columns, keys
     * and indexes are kept and whether the table is read-only.
     */
    public void setVtableColumns(List<VColumnInfo> vtableColumns) {
        this.vtableColumns = vtableColumns;
    }
}
