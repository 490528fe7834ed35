/*
 * Schema object for a facets definition: a name, an ordered list of column schemas, indexed and
 * static flags and an optional description. The constructor also builds a name-keyed map of the
 * same columns, which FacetsType uses to find the column for each key and to reject unknown keys
 * when the definition is static. getSQL rebuilds the CREATE FACETS statement from these fields.
 * Catalog, schema and owner all come from the name's schema; references are empty, components
 * null, compile a no-op and the change timestamp zero.
 */
package com.alvitra.ds.types;

import com.alvitra.ds.NameManager;
import org.hsqldb.lib.OrderedHashSet;
import com.alvitra.ds.rights.Grantee;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.session.Session;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 *  This class contains the schema representation of Facets, a key-value map of columns and their values.
 */
public class FacetsSchemaObject implements SchemaObject {

  private NameManager.ObjectName name;
  private List<ColumnSchema> columns;
  private Map<String, ColumnSchema> columnsMap;
  private boolean isIndexed;
  private boolean isStatic;
  private String description;

  public FacetsSchemaObject(NameManager.ObjectName name, List<ColumnSchema> columns, boolean isIndexed, boolean isStatic, String description) {
    this.name = name;
    this.columns = columns;
    this.isIndexed = isIndexed;
    this.isStatic =isStatic;
    this.description = description;

    this.columnsMap = new LinkedHashMap<>();
    // LinkedHashMap keeps column order; if two columns share a name, the later one wins in the map
    // while both stay in the list.
    columns.forEach(c -> this.columnsMap.put(c.getNameString(), c));
  }

  @Override
  public int getObjectType() {
    return 41;
  }

  @Override
  public NameManager.ObjectName getObjectName() {
    return name;
  }

  @Override
  public NameManager.ObjectName getCatalogName() {
    return name.schema.schema;
  }

  @Override
  public NameManager.ObjectName getSchemaName() {
    return name.schema;
  }

  @Override
  public Grantee getOwner() {
    return name.schema.owner;
  }

  @Override
  public OrderedHashSet getReferences() {
    // A fresh empty set on each call, so callers may modify it.
    OrderedHashSet set = new OrderedHashSet();
    return set;
  }

  @Override
  public OrderedHashSet getComponents() {
    // Null rather than an empty set; callers must check.
    return null;
  }

  @Override
  public void compile(Session session, SchemaObject parentObject){
    // do nothing.
  }

  @Override
  public String getSQL(){
    return getSQL(name.getSchemaQualifiedStatementName());
  }

  @Override
  public String getSQL(String name){
    // Builds e.g. CREATE FACETS S.F(A <def>, B <def>) INDEXED STATIC DESCRIPTION 'd', with each
    // column name quoted only where NameManager requires and typed by its data type's definition;
    // the flags and description appear only when set.
    final StringBuffer sb = new StringBuffer();

    sb.append("CREATE").append(' ').append("FACETS").append(' ');
    sb.append(name);

    sb.append('(');
    {
      sb.append(columns.stream()
          .map(p -> NameManager.quoteNameIfNeeded(p.getObjectName().getStatementName()) + " " + p.dataType.getDefinition())
          .collect(Collectors.joining(", ")));
    }
    sb.append(')').append(' ');

    if (isIndexed) {
      sb.append("INDEXED ");
    }

    if (isStatic) {
      sb.append("STATIC ");
    }

    if (description!=null) {
      sb.append("DESCRIPTION '").append(description).append("'");
    }

    return sb.toString();
  }

  @Override
  public long getChangeTimestamp(){
    return 0L;
  }

  public List<ColumnSchema> getColumns(){
    return columns;
  }

  public Map<String, ColumnSchema> getColumnsMap() {
    return columnsMap;
  }

  public boolean isIndexed() {
    return isIndexed;
  }

  public boolean isStatic() {
    return isStatic;
  }

  public String getDescription() {
    return description;
  }
}
