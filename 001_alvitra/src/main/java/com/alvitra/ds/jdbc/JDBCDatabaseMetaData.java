/*
 * Implements java.sql.DatabaseMetaData for a JDBCConnection. Each describing method builds a
 * SELECT over one SYS system table and appends optional WHERE conditions through addLike or
 * addEquals, which also collect the values to bind. It then passes the SQL text, the values and
 * the name of a dataspace column to query. query prepares and runs the statement, and when the
 * connection hides system dataspaces it removes those rows from the result's navigator and rewinds
 * it. The connection is the only shared state; the other methods answer capability questions with
 * fixed values or throw in place of a description.
 */
package com.alvitra.ds.jdbc;

import com.alvitra.ds.SqlInvariants;
import com.alvitra.ds.navigator.RowSetNavigator;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The description of a dataspace store for JDBC. Dataspaces are the schemas; there are no
 * catalogs. The tables, columns, keys, indexes and functions are read from the system tables of
 * the SYS dataspace, whose columns are named as JDBC names them. The system dataspaces are left
 * out unless the connection property "systemDataspaces" is true.
 */
public class JDBCDatabaseMetaData implements DatabaseMetaData {

    /**
     * The connection every describing query runs on. It is also read for its
     * show-system-dataspaces flag and its read-only state, and getConnection hands it back as is.
     */
    private final JDBCConnection connection;

    /**
     * Package-private, so only classes in this package build the description; it stores the
     * connection and does no work until a method is called.
     */
    JDBCDatabaseMetaData(JDBCConnection connection) {
        this.connection = connection;
    }

    /** Tells whether the dataspace is one of the system dataspaces. */
    private static boolean isSystemDataspace(String name) {
        // A name counts as a system dataspace when any of the four SqlInvariants checks accepts
        // it; query calls this once for each row it walks.
        return SqlInvariants.isSystemSchemaName(name) || SqlInvariants.isLobsSchemaName(name)
               || SqlInvariants.isSdsSchemaName(name) || SqlInvariants.isRdsSchemaName(name);
    }

    /**
     * Runs the query with the parameters; the rows of system dataspaces, named in the given
     * column, are dropped unless the connection shows them. The statement closes with the
     * result set.
     */
    private ResultSet query(String sql, List<Object> parameters,
                            String dataspaceColumn) throws SQLException {

        // The statement is scroll-insensitive and read-only, a pair supportsResultSetConcurrency
        // accepts. It holds cursors over commit, the same value getResultSetHoldability reports.
        JDBCPreparedStatement statement = new JDBCPreparedStatement(connection, sql,
            ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY,
            ResultSet.HOLD_CURSORS_OVER_COMMIT);

        // Under JDBC a fetch size of zero leaves the number of rows fetched at a time to the
        // driver.
        statement.setFetchSize(0);

        // Values are bound in list order at 1-based indexes, so the order in which the "?" markers
        // were appended must match the list. For example, [SALES%, TABLE] binds SALES% to the
        // first marker and TABLE to the second.
        for (int i = 0; i < parameters.size(); i++) {
            statement.setObject(i + 1, parameters.get(i));
        }

        // The statement closes itself once its result set is closed. No other reference to it is
        // kept, so the caller closing the returned result set is what releases it.
        statement.closeOnCompletion();

        // The cast relies on executeQuery returning a JDBCResultSet, since getNavigator below is
        // only on that type.
        JDBCResultSet resultSet = (JDBCResultSet) statement.executeQuery();

        // Filtering is skipped when no dataspace column is given, as with the key and index
        // queries, and when the connection shows system dataspaces. In both cases the rows come
        // back as the SQL produced them.
        if (dataspaceColumn != null && !connection.isShowSystemDataspaces()) {
            // findColumn counts from 1 under JDBC, and the minus one turns that into the index
            // passed to getCurrent. For example, TABLE_SCHEM in second place gives 2 from
            // findColumn and 1 here.
            int             column    = resultSet.findColumn(dataspaceColumn) - 1;
            // Rows are removed through the result set's own navigator instead of being copied into
            // a new result.
            RowSetNavigator navigator = resultSet.getNavigator();

            // Walks every row once, dropping each row whose dataspace value is a system dataspace
            // name and keeping the others.
            while (navigator.next()) {
                // The cast assumes the dataspace column holds text.
                if (isSystemDataspace((String) navigator.getCurrent(column))) {
                    navigator.removeCurrent();
                }
            }

            // The loop leaves the navigator after the last row; rewinding lets the caller's first
            // next() start at the first kept row.
            navigator.beforeFirst();
        }

        return resultSet;
    }

    /** Adds a LIKE condition on the column for a pattern; a null pattern matches all. */
    private static void addLike(StringBuilder where, List<Object> parameters, String column,
                                String pattern) {

        // Every condition adds exactly one value, so an empty list means nothing has been written
        // yet and WHERE is due; later conditions get AND. A condition must always add a value for
        // this choice to stay right.
        if (pattern != null) {
            where.append(parameters.isEmpty() ? " WHERE " : " AND ").append(column)
                 .append(" LIKE ?");
            // The pattern is passed as a bound value, not as SQL text; % and _ in it act as LIKE
            // wildcards.
            parameters.add(pattern);
        }
    }

    /** Adds an equality condition on the column; a null value matches all. */
    private static void addEquals(StringBuilder where, List<Object> parameters, String column,
                                  Object value) {

        // Follows the same WHERE/AND rule as addLike, but the match is exact. For example,
        // getPrimaryKeys(null, "SALES", "ORDERS") appends " WHERE TABLE_SCHEM = ? AND TABLE_NAME =
        // ?" and adds [SALES, ORDERS].
        if (value != null) {
            where.append(parameters.isEmpty() ? " WHERE " : " AND ").append(column)
                 .append(" = ?");
            // The value can be any object setObject binds; getIndexInfo passes Boolean.FALSE here.
            parameters.add(value);
        }
    }

    @Override
    public ResultSet getSchemas() throws SQLException {
        // Both arguments are null, so no condition is added and every dataspace is listed, still
        // subject to the system-dataspace filter in query.
        return getSchemas(null, null);
    }

    @Override
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {

        StringBuilder sql        = new StringBuilder("SELECT * FROM SYS.SYSTEM_SCHEMAS");
        List<Object>  parameters = new ArrayList<>();

        // A null pattern leaves the query without WHERE. "S%" gives "SELECT * FROM
        // SYS.SYSTEM_SCHEMAS WHERE TABLE_SCHEM LIKE ? ORDER BY TABLE_SCHEM".
        addLike(sql, parameters, "TABLE_SCHEM", schemaPattern);
        // ORDER BY must come after every condition, so it is appended only once the conditions are
        // in place.
        sql.append(" ORDER BY TABLE_SCHEM");

        // When system dataspaces are hidden, rows are filtered on TABLE_SCHEM, so fewer rows can
        // come back than the SQL selected.
        return query(sql.toString(), parameters, "TABLE_SCHEM");
    }

    @Override
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern,
                               String[] types) throws SQLException {

        StringBuilder sql        = new StringBuilder("SELECT * FROM SYS.SYSTEM_TABLES");
        List<Object>  parameters = new ArrayList<>();

        // The two patterns are added before the types so that their values come first in the list,
        // matching the marker order.
        addLike(sql, parameters, "TABLE_SCHEM", schemaPattern);
        addLike(sql, parameters, "TABLE_NAME", tableNamePattern);

        // A null or empty types array adds no type condition, so tables of every type are listed.
        if (types != null && types.length > 0) {
            // The same empty-list test as addLike picks WHERE or AND; with both patterns null, the
            // IN list opens the WHERE clause.
            sql.append(parameters.isEmpty() ? " WHERE " : " AND ").append("TABLE_TYPE IN (");

            // Adds one marker per type, separated by commas. Pattern "SALES%" with types {TABLE,
            // VIEW} gives "WHERE TABLE_SCHEM LIKE ? AND TABLE_TYPE IN (?, ?)" and values [SALES%,
            // TABLE, VIEW].
            for (int i = 0; i < types.length; i++) {
                sql.append(i == 0 ? "?" : ", ?");
                parameters.add(types[i]);
            }

            sql.append(')');
        }

        // Rows are grouped by type first, then by dataspace and name within each type.
        sql.append(" ORDER BY TABLE_TYPE, TABLE_SCHEM, TABLE_NAME");

        return query(sql.toString(), parameters, "TABLE_SCHEM");
    }

    @Override
    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern,
                                String columnNamePattern) throws SQLException {

        StringBuilder sql        = new StringBuilder("SELECT * FROM SYS.SYSTEM_COLUMNS");
        List<Object>  parameters = new ArrayList<>();

        // Each of the three patterns is optional and adds its own LIKE condition only when it is
        // not null.
        addLike(sql, parameters, "TABLE_SCHEM", schemaPattern);
        addLike(sql, parameters, "TABLE_NAME", tableNamePattern);
        addLike(sql, parameters, "COLUMN_NAME", columnNamePattern);
        // ORDINAL_POSITION as the last key keeps each table's columns in table order, not name
        // order.
        sql.append(" ORDER BY TABLE_SCHEM, TABLE_NAME, ORDINAL_POSITION");

        return query(sql.toString(), parameters, "TABLE_SCHEM");
    }

    @Override
    public ResultSet getPrimaryKeys(String catalog, String schema,
                                    String table) throws SQLException {

        // Schema and table are matched exactly through addEquals, not as patterns; a null for
        // either drops that condition.
        StringBuilder sql        = new StringBuilder("SELECT * FROM SYS.SYSTEM_PRIMARYKEYS");
        List<Object>  parameters = new ArrayList<>();

        addEquals(sql, parameters, "TABLE_SCHEM", schema);
        addEquals(sql, parameters, "TABLE_NAME", table);
        sql.append(" ORDER BY COLUMN_NAME");

        // No dataspace column is passed, so query keeps every row whatever the connection's
        // setting; the same holds for the other key and index queries.
        return query(sql.toString(), parameters, null);
    }

    @Override
    public ResultSet getImportedKeys(String catalog, String schema,
                                     String table) throws SQLException {

        StringBuilder sql        = new StringBuilder("SELECT * FROM SYS.SYSTEM_CROSSREFERENCE");
        List<Object>  parameters = new ArrayList<>();

        // The given table is filtered on the foreign-key side, so the rows are the keys it holds,
        // ordered by referenced table and then key position.
        addEquals(sql, parameters, "FKTABLE_SCHEM", schema);
        addEquals(sql, parameters, "FKTABLE_NAME", table);
        sql.append(" ORDER BY PKTABLE_SCHEM, PKTABLE_NAME, KEY_SEQ");

        return query(sql.toString(), parameters, null);
    }

    @Override
    public ResultSet getExportedKeys(String catalog, String schema,
                                     String table) throws SQLException {

        StringBuilder sql        = new StringBuilder("SELECT * FROM SYS.SYSTEM_CROSSREFERENCE");
        List<Object>  parameters = new ArrayList<>();

        // Reads the same table as getImportedKeys but filters on the referenced side, so the rows
        // name tables whose keys point at the given table.
        addEquals(sql, parameters, "PKTABLE_SCHEM", schema);
        addEquals(sql, parameters, "PKTABLE_NAME", table);
        sql.append(" ORDER BY FKTABLE_SCHEM, FKTABLE_NAME, KEY_SEQ");

        return query(sql.toString(), parameters, null);
    }

    @Override
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique,
                                  boolean approximate) throws SQLException {

        StringBuilder sql        = new StringBuilder("SELECT * FROM SYS.SYSTEM_INDEXINFO");
        List<Object>  parameters = new ArrayList<>();

        addEquals(sql, parameters, "TABLE_SCHEM", schema);
        addEquals(sql, parameters, "TABLE_NAME", table);

        // With unique true, only rows whose NON_UNIQUE equals false are kept; otherwise no
        // condition is added and both kinds appear. A schema, a table and unique true give three
        // markers bound to [schema, table, false].
        if (unique) {
            addEquals(sql, parameters, "NON_UNIQUE", Boolean.FALSE);
        }

        // Within the order set by NON_UNIQUE, TYPE and INDEX_NAME, ORDINAL_POSITION keeps each
        // index's columns in key order.
        sql.append(" ORDER BY NON_UNIQUE, TYPE, INDEX_NAME, ORDINAL_POSITION");

        return query(sql.toString(), parameters, null);
    }

    @Override
    public ResultSet getFunctions(String catalog, String schemaPattern,
                                  String functionNamePattern) throws SQLException {

        StringBuilder sql        = new StringBuilder("SELECT * FROM SYS.SYSTEM_FUNCTIONS");
        List<Object>  parameters = new ArrayList<>();

        // FUNCTION_SCHEM is both the filter column here and the column query checks for system
        // dataspaces.
        addLike(sql, parameters, "FUNCTION_SCHEM", schemaPattern);
        addLike(sql, parameters, "FUNCTION_NAME", functionNamePattern);
        // SPECIFIC_NAME after FUNCTION_NAME orders functions that share a name.
        sql.append(" ORDER BY FUNCTION_CAT, FUNCTION_SCHEM, FUNCTION_NAME, SPECIFIC_NAME");

        return query(sql.toString(), parameters, "FUNCTION_SCHEM");
    }

    @Override
    public ResultSet getFunctionColumns(String catalog, String schemaPattern,
                                        String functionNamePattern,
                                        String columnNamePattern) throws SQLException {

        StringBuilder sql        = new StringBuilder("SELECT * FROM SYS.SYSTEM_FUNCTIONCOLUMNS");
        List<Object>  parameters = new ArrayList<>();

        addLike(sql, parameters, "FUNCTION_SCHEM", schemaPattern);
        addLike(sql, parameters, "FUNCTION_NAME", functionNamePattern);
        addLike(sql, parameters, "COLUMN_NAME", columnNamePattern);
        // ORDINAL_POSITION as the last key keeps each function's columns in their declared order.
        sql.append(" ORDER BY FUNCTION_CAT, FUNCTION_SCHEM, FUNCTION_NAME, SPECIFIC_NAME,"
                   + " ORDINAL_POSITION");

        return query(sql.toString(), parameters, "FUNCTION_SCHEM");
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Returns the connection given to the constructor, not a new one.
        return connection;
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        // Asks the connection on every call, so the answer follows its current read-only setting.
        return connection.isReadOnly();
    }

    @Override
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException {

        // The four standard isolation levels are accepted; TRANSACTION_NONE and any other int fall
        // to default and give false.
        switch (level) {

            case Connection.TRANSACTION_READ_UNCOMMITTED :
            case Connection.TRANSACTION_READ_COMMITTED :
            case Connection.TRANSACTION_REPEATABLE_READ :
            case Connection.TRANSACTION_SERIALIZABLE :
                return true;

            default :
                return false;
        }
    }

    @Override
    public boolean supportsResultSetType(int type) throws SQLException {
        // Only forward-only and scroll-insensitive are accepted; TYPE_SCROLL_SENSITIVE gives
        // false.
        return type == ResultSet.TYPE_FORWARD_ONLY || type == ResultSet.TYPE_SCROLL_INSENSITIVE;
    }

    @Override
    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
        // Both checks must pass. (TYPE_FORWARD_ONLY, CONCUR_READ_ONLY) gives true;
        // (TYPE_FORWARD_ONLY, CONCUR_UPDATABLE) and (TYPE_SCROLL_SENSITIVE, CONCUR_READ_ONLY) give
        // false.
        return supportsResultSetType(type) && concurrency == ResultSet.CONCUR_READ_ONLY;
    }

    @Override
    public boolean supportsResultSetHoldability(int holdability) throws SQLException {
        // Both standard holdabilities are accepted; any other int gives false.
        return holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT
               || holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public RowIdLifetime getRowIdLifetime() throws SQLException {
        return RowIdLifetime.ROWID_UNSUPPORTED;
    }

    // -- fixed properties of the store and the driver

    @Override
    public String getURL() throws SQLException {
        // Gives null, so callers must handle a missing URL; getUserName does the same for the
        // user.
        return null;
    }

    @Override
    public String getUserName() throws SQLException {
        return null;
    }

    @Override
    public String getDatabaseProductName() throws SQLException {
        return "Dataspace";
    }

    @Override
    public String getDatabaseProductVersion() throws SQLException {
        // Product and driver versions both come from Version.getVersion(), so the two report the
        // same string.
        return Version.getVersion();
    }

    @Override
    public String getDriverName() throws SQLException {
        return "Dataspace JDBC driver";
    }

    @Override
    public String getDriverVersion() throws SQLException {
        return Version.getVersion();
    }

    @Override
    public int getDriverMajorVersion() {
        // The major and minor numbers come from parts 0 and 1 of JDBCDriver.getVersionPart, the
        // same calls the database version methods make.
        return JDBCDriver.getVersionPart(0);
    }

    @Override
    public int getDriverMinorVersion() {
        return JDBCDriver.getVersionPart(1);
    }

    @Override
    public String getIdentifierQuoteString() throws SQLException {
        // A double quote delimits identifiers.
        return "\"";
    }

    @Override
    public String getSQLKeywords() throws SQLException {
        return "";
    }

    @Override
    public String getNumericFunctions() throws SQLException {
        return "";
    }

    @Override
    public String getStringFunctions() throws SQLException {
        return "";
    }

    @Override
    public String getSystemFunctions() throws SQLException {
        return "";
    }

    @Override
    public String getTimeDateFunctions() throws SQLException {
        return "";
    }

    @Override
    public String getSearchStringEscape() throws SQLException {
        // The Java literal "\\" is one backslash, the character JDBC clients put before % or _ in
        // pattern arguments such as those of getTables.
        return "\\";
    }

    @Override
    public String getExtraNameCharacters() throws SQLException {
        return "";
    }

    @Override
    public String getSchemaTerm() throws SQLException {
        // The schema term is DATASPACE because dataspaces fill the schema columns TABLE_SCHEM and
        // FUNCTION_SCHEM in the queries above.
        return "DATASPACE";
    }

    @Override
    public String getProcedureTerm() throws SQLException {
        return "PROCEDURE";
    }

    @Override
    public String getCatalogTerm() throws SQLException {
        return "CATALOG";
    }

    @Override
    public String getCatalogSeparator() throws SQLException {
        return ".";
    }

    /**
     * Under JDBC, zero from a limit method means no limit or an unknown one; every getMax method
     * in this block returns zero.
     */
    @Override
    public int getMaxBinaryLiteralLength() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxCharLiteralLength() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxColumnNameLength() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxColumnsInGroupBy() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxColumnsInIndex() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxColumnsInOrderBy() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxColumnsInSelect() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxColumnsInTable() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxConnections() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxCursorNameLength() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxIndexLength() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxSchemaNameLength() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxProcedureNameLength() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxCatalogNameLength() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxRowSize() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxStatementLength() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxStatements() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxTableNameLength() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxTablesInSelect() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxUserNameLength() throws SQLException {
        return 0;
    }

    @Override
    public int getDefaultTransactionIsolation() throws SQLException {
        // READ_COMMITTED is one of the four levels supportsTransactionIsolationLevel accepts.
        return Connection.TRANSACTION_READ_COMMITTED;
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        // Matches the holdability query gives its own statements.
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    @Override
    public int getDatabaseMajorVersion() throws SQLException {
        return JDBCDriver.getVersionPart(0);
    }

    @Override
    public int getDatabaseMinorVersion() throws SQLException {
        return JDBCDriver.getVersionPart(1);
    }

    @Override
    public int getJDBCMajorVersion() throws SQLException {
        // Together with getJDBCMinorVersion, reports JDBC 4.2.
        return 4;
    }

    @Override
    public int getJDBCMinorVersion() throws SQLException {
        return 2;
    }

    @Override
    public int getSQLStateType() throws SQLException {
        // sqlStateSQL is the DatabaseMetaData constant saying SQLSTATE codes follow the SQL
        // standard rather than X/Open.
        return sqlStateSQL;
    }

    @Override
    public boolean allProceduresAreCallable() throws SQLException {
        return true;
    }

    @Override
    public boolean allTablesAreSelectable() throws SQLException {
        return true;
    }

    @Override
    public boolean nullsAreSortedHigh() throws SQLException {
        return false;
    }

    @Override
    public boolean nullsAreSortedLow() throws SQLException {
        return false;
    }

    /**
     * Of the four null-ordering methods, only this one answers true: nulls come first whether the
     * order is ascending or descending.
     */
    @Override
    public boolean nullsAreSortedAtStart() throws SQLException {
        return true;
    }

    @Override
    public boolean nullsAreSortedAtEnd() throws SQLException {
        return false;
    }

    @Override
    public boolean usesLocalFiles() throws SQLException {
        return false;
    }

    @Override
    public boolean usesLocalFilePerTable() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsMixedCaseIdentifiers() throws SQLException {
        return false;
    }

    /**
     * Unquoted identifiers are reported as stored in upper case.
     */
    @Override
    public boolean storesUpperCaseIdentifiers() throws SQLException {
        return true;
    }

    @Override
    public boolean storesLowerCaseIdentifiers() throws SQLException {
        return false;
    }

    @Override
    public boolean storesMixedCaseIdentifiers() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
        return true;
    }

    @Override
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
        return false;
    }

    @Override
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
        return false;
    }

    @Override
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsAlterTableWithAddColumn() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsAlterTableWithDropColumn() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsColumnAliasing() throws SQLException {
        return true;
    }

    @Override
    public boolean nullPlusNonNullIsNull() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsConvert() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsConvert(int fromType, int toType) throws SQLException {
        // Answers false for every pair of types, matching supportsConvert().
        return false;
    }

    @Override
    public boolean supportsTableCorrelationNames() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsDifferentTableCorrelationNames() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsExpressionsInOrderBy() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsOrderByUnrelated() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsGroupBy() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsGroupByUnrelated() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsGroupByBeyondSelect() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsLikeEscapeClause() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsMultipleResultSets() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsMultipleTransactions() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsNonNullableColumns() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsMinimumSQLGrammar() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsCoreSQLGrammar() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsExtendedSQLGrammar() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsANSI92EntryLevelSQL() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsANSI92IntermediateSQL() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsANSI92FullSQL() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsIntegrityEnhancementFacility() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsOuterJoins() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsFullOuterJoins() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsLimitedOuterJoins() throws SQLException {
        return true;
    }

    @Override
    public boolean isCatalogAtStart() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsSchemasInDataManipulation() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsSchemasInProcedureCalls() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsSchemasInTableDefinitions() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsSchemasInIndexDefinitions() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsCatalogsInDataManipulation() throws SQLException {
        // Catalogs are reported as allowed in no statement position, in line with the class having
        // no catalogs.
        return false;
    }

    @Override
    public boolean supportsCatalogsInProcedureCalls() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsCatalogsInTableDefinitions() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsPositionedDelete() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsPositionedUpdate() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsSelectForUpdate() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsStoredProcedures() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsSubqueriesInComparisons() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsSubqueriesInExists() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsSubqueriesInIns() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsSubqueriesInQuantifieds() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsCorrelatedSubqueries() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsUnion() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsUnionAll() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
        // Open cursors are reported to survive a commit, matching HOLD_CURSORS_OVER_COMMIT, but
        // not a rollback; open statements survive both.
        return true;
    }

    @Override
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
        return true;
    }

    @Override
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsTransactions() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
        // Transactions cover data manipulation only, and a data definition statement commits the
        // current transaction.
        return false;
    }

    @Override
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
        return true;
    }

    @Override
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
        return true;
    }

    @Override
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
        return false;
    }

    @Override
    public boolean ownUpdatesAreVisible(int type) throws SQLException {
        // For every result set type, changes are reported as neither visible nor detected.
        return false;
    }

    @Override
    public boolean ownDeletesAreVisible(int type) throws SQLException {
        return false;
    }

    @Override
    public boolean ownInsertsAreVisible(int type) throws SQLException {
        return false;
    }

    @Override
    public boolean othersUpdatesAreVisible(int type) throws SQLException {
        return false;
    }

    @Override
    public boolean othersDeletesAreVisible(int type) throws SQLException {
        return false;
    }

    @Override
    public boolean othersInsertsAreVisible(int type) throws SQLException {
        return false;
    }

    @Override
    public boolean updatesAreDetected(int type) throws SQLException {
        return false;
    }

    @Override
    public boolean deletesAreDetected(int type) throws SQLException {
        return false;
    }

    @Override
    public boolean insertsAreDetected(int type) throws SQLException {
        return false;
    }

    @Override
    public boolean supportsBatchUpdates() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsSavepoints() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsNamedParameters() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsMultipleOpenResults() throws SQLException {
        return true;
    }

    @Override
    public boolean supportsGetGeneratedKeys() throws SQLException {
        // Callers get no generated keys back after an insert, and generatedKeyAlwaysReturned
        // agrees.
        return false;
    }

    @Override
    public boolean locatorsUpdateCopy() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsStatementPooling() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
        return true;
    }

    @Override
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
        return false;
    }

    @Override
    public boolean generatedKeyAlwaysReturned() throws SQLException {
        return false;
    }

    // -- descriptions the driver does not give

    @Override
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
        // Each method in this block throws what Util.notSupported() returns instead of an empty
        // result set, so callers see an SQLException path rather than zero rows.
        throw Util.notSupported();
    }

    @Override
    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public ResultSet getCatalogs() throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public ResultSet getTableTypes() throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public ResultSet getTypeInfo() throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public ResultSet getClientInfoProperties() throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        throw Util.notSupported();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {

        // Succeeds only for types this object is an instance of and returns this same object.
        // DatabaseMetaData.class or JDBCDatabaseMetaData.class succeed; Connection.class reaches
        // the throw below.
        if (isWrapperFor(iface)) {
            return iface.cast(this);
        }

        // The message names the requested class; for a null argument it reads "iface: null".
        throw Util.invalidArgument("iface: " + iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // A null interface gives false instead of a NullPointerException, which is what sends
        // unwrap(null) to the throw.
        return iface != null && iface.isAssignableFrom(getClass());
    }
}
