/*
 * Holds an in-memory description of database metadata. Schemas are keyed by name, each with tables
 * and functions keyed by name, and each table carries its columns, primary key, indexes, foreign
 * keys, reference links and trigger names. The get-or-create methods build the tree on demand, so
 * a table or column can be added without first registering its schema. All fields are public and
 * mutable, and the maps are HashMaps, so iteration over schemas, tables and functions has no set
 * order, while list order follows insertion.
 */
package com.alvitra.omf.odata.v4.server.jdbc.model;

import com.alvitra.cli.ds.DataCollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JdbcModel {
  public final Map<String, JdbcSchema> schemas = new HashMap<>();

  public static class JdbcSchema {
    public String schemaName;
    public String catalogName;
    /**
     * Defaults to false; nothing in this class sets it or catalogName.
     */
    public boolean isDefault;

    public final Map<String, JdbcTable> tables = new HashMap<>();
    public final Map<String, JdbcFunction> functions = new HashMap<>();
  }
  
  public static class JdbcTable {
    public String tableName;
    public String tableType;
    public DataCollection collection;
    public final List<JdbcColumn> columns = new ArrayList<>();
    public JdbcPrimaryKey primaryKey;
    public final List<JdbcIndex> indexes = new ArrayList<>();
    public final List<JdbcForeignKey> foreignKeys = new ArrayList<>();
    public final List<ReferenceLink> sourceReferenceLinks = new ArrayList<>();
    public final List<ReferenceLink> targetReferenceLinks = new ArrayList<>();
    public final List<String> triggers = new ArrayList<>();
  }

  public static class JdbcFunction {
    public String functionName;
    /**
     * A single result column and a list of result-table columns are kept apart; which one is
     * filled is up to the caller.
     */
    public JdbcColumn result;
    public final List<JdbcColumn> resultTable = new ArrayList<>();
    public final List<JdbcColumn> arguments = new ArrayList<>();
  }
  
  public static class JdbcPrimaryKey {
    /**
     * Not final, unlike the other collections, so the list can be replaced as well as filled.
     */
    public List<String> columnNames = new ArrayList<>();
    public String primaryKeyName;
  }

  public static class JdbcIndex {
    public List<JdbcIndexColumn> indexColumns = new ArrayList<JdbcIndexColumn>();
    public String indexName;
    public boolean isUnique;
    
    public static class JdbcIndexColumn {
      public String columnName;
      public boolean isAsc;
      public int type;
      public int cardinality;
      public int pages;
    }
  }
  
  public static class JdbcForeignKey {
    /**
     * Each instance pairs one referencing column with one referenced column, so a key over several
     * columns needs several instances.
     */
    public String fkSchemaName;
    public String fkTableName;
    public String fkColumnName;
    public int sequenceNumber;
    public String pkSchemaName;
    public String pkTableName;
    public String pkColumnName;
    public String foreignKeyName;
    public int updateRule;
    public int deleteRule;
    public String fkName;
    public String pkName;
    public int deferrability;
  }
  
  public static class ReferenceLink {
    public String referenceLinkName;
    public String sourceDataspaceName;
    public String sourceTableName;
    public String sourceColumnName;
    public String sourceSpath;
    public String targetDataspaceName;
    public String targetTableName;
    public String targetColumnName;
    public String targetSpath;
    public boolean nullable;
    public String description;
    public String facetsJoinSql;
    public String aspectsJoinSql;
  }
  
  public static class JdbcColumn {
    public String columnName;
    public int columnType;
    public String columnTypeName;
    /**
     * The boxed fields stay null until set, unlike ordinalPosition, which defaults to 0.
     */
    public Integer columnSize;
    public boolean isNullable;
    public int ordinalPosition;
    public Integer precision;
    public Integer scale;
  }
  
  public JdbcSchema getOrCreateSchema(String schemaName) {
    JdbcSchema schema = schemas.get(schemaName);
    // A null name is accepted and stored, because HashMap allows a null key.
    if (schema == null) {
      schema = new JdbcSchema();
      schema.schemaName = schemaName;
      schemas.put(schemaName, schema);
    }
    
    return schema;
  }

  public JdbcTable getOrCreateTable(String schemaName, String tableName) {
    // Creates the schema as well if it is missing, so getOrCreateTable("s", "t") on an empty model
    // adds both schema s and table t.
    JdbcSchema schema = getOrCreateSchema(schemaName);
    JdbcTable table = schema.tables.get(tableName);
    if (table == null) {
      table = new JdbcTable();
      table.tableName = tableName;
      schema.tables.put(tableName, table);
    }
    return table;
  }
  
  public JdbcColumn createColumn(String schemaName, String tableName, 
      String columnName) {
    JdbcTable table = getOrCreateTable(schemaName, tableName);
    // Always appends a new column, even when one with the same name exists, so two calls for the
    // same name leave two entries.
    JdbcColumn column = new JdbcColumn();
    column.columnName = columnName;
    table.columns.add(column);
    return column;
  }
}
