package com.alvitra.ds.persist.fulltext;

import com.alvitra.ds.persist.row.RowAction;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.SchemaObject;
import com.alvitra.ds.schema.column.ColumnSchema;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;
import com.alvitra.ds.state.DataspaceStateHolder;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * A full-text index schema object.  When data is added, updated, or removed from an indexed table, its indexed
 * columns are added, updated, or removed from the index for later querying.
 */
public interface FullTextIndex extends SchemaObject
{
  /**
   * Kind of row change applied to the index.
   */
  enum Operation { INSERT, UPDATE, DELETE }

  /**
   * Adds the columns for a particular table to be included in the full text collection.
   *
   * @param table the table whose columns to index.
   * @param indexColumns the specifications for the columns to index.
   */
  void addTableIndex(Table table, List<IndexColumn> indexColumns);

  /**
   * Obtains the document index for this full text index.
   *
   * @return the non null document index
   */
  DocumentIndex getDocumentIndex();

  /**
   * Insert the data into the created index.
   *
   * @param oldValues a non null set of old values of the row
   * @param collectionName a non null table
   */
  void insert (Session s, Object[] oldValues, Table collectionName) throws Exception;

  /**
   * Adds several rows of one table to the index in a single call; each array holds one row's
   * values.
   */
  void batchInsert(Session s, List<Object[]> rows, Table collectionName) throws Exception;

  /**
   * Removes the index entries derived from the given row values of the table.
   */
  void delete (Session s, Object[] oldValues, Table collectionName) throws Exception;

  /**
   * Replaces the entries for the old row values with those for the new ones.
   */
  void update (Session s, Object[] oldValues, Object[] newValues, Table collectionName) throws Exception;

  List<FullTextTableIndex> getTableIndexes();

  FullTextTableIndex getTableIndex(Table table);

  /**
   * Builds the index contents for this index using the session.
   */
  void materialize(Session session) throws Exception;

  /**
   * Rebuilds the index contents from the indexed tables.
   */
  void reindex(Session s) throws Exception;

  void remove();

  String getColumnDescription();

  /**
   * Adds implementation specific properties to the given result.
   *
   * @param resultSet the non null result set to be filled.
   */
  void addSpecificProperties(Result resultSet);

  /**
   * Grabs the statistics of the tuple storage.
   *
   * @return A result set with the statistics of the index
   */
  Result getTupleStatistics();

  /**
   * Gets the values of the list properties.
   */
  String[] getListPropertyValues() throws Exception;

  /**
   * Resolves the given column positions of a table to their schemas; a Set, so repeated positions
   * collapse to one entry.
   */
  public Set<ColumnSchema> getColumns(Table table, int[] columnIndexes);

  /**
   * Index column specifications registered for one table through addTableIndex.
   */
  public List<IndexColumn> getIndexColumns(Table table);

  public ColumnSchema getColumn(Table table, int columnIndex);

  /**
   * Index column specifications across all indexed tables.
   */
  public List<IndexColumn> getIndexColumns();

  public void commit();

  /**
   * Undoes the index changes of the session's current work.
   */
  public void rollback(Session s);

  /**
   * Deletes the entries of a single table from the index, leaving other tables' entries in place.
   */
  public void deleteAllTable(Table collectionName) throws Exception;

  public DataspaceStateHolder getStateHolder();

  public DataspaceStateHolder aggregateStateHolder();

  /**
   * Applies a batch of recorded row changes to the index for the given session.
   */
  public void processRowActions(Session s, List<RowAction> rowActions) throws Exception;

  boolean isExplicitCollection();

  public Date getCreatedDate();
  public Date getModifiedDate();

  void close();
}
