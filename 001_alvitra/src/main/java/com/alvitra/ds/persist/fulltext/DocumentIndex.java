package com.alvitra.ds.persist.fulltext;

import com.alvitra.ds.NameManager;
import com.alvitra.ds.result.Result;
import com.alvitra.ds.schema.table.Table;
import com.alvitra.ds.session.Session;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;

/**
 * Interface for document index implementations.  Provides the operations needed by the rest of the system
 * (insert, update, delete, search, maintenance).
 */
public interface DocumentIndex
{
  /**
   * Where an index keeps its data: on disk or only in memory.
   */
  public enum StoreType { PERSISTENT, MEMORY }

  /**
   * Inserts a new tuple in the document index.
   *
   * @param oldValues a non null set of old values of a tuple
   * @param tableSchema a non null table schema related to the old tuple
   * @param ftIndexSchema a non null full text index schema
   */
  void insert (Session s, Object[] oldValues, Table tableSchema, FullTextIndex ftIndexSchema) throws Exception;

  /**
   * Deletes a tuple from the document index.
   *
   * @param oldValues a non null set of old values for the tuple
   * @param tableSchema  a non null table schema for the tuple
   * @param ftIndexSchema a non null full text index schema
   */
  void delete (Object[] oldValues, Table tableSchema, FullTextIndex ftIndexSchema) throws Exception;

  /**
   * Updates a tuple of the document index.
   *
   * @param oldValues a non null set of the old values of the tuple
   * @param newValues a non null set of the new values of the tuple
   * @param tableSchema a non null table schema for the tuple
   * @param ftIndexSchema a non null full text index schema
   */
  void update (Session s, Object[] oldValues, Object[] newValues, Table tableSchema, FullTextIndex ftIndexSchema) throws Exception;

  /**
   * Deletes all tuples in the document index.
   */
  void deleteAll() throws Exception;

  /**
   * Performs a search on the document index and returns the results as a result set.
   *
   * @param indexColumns the columns to search
   * @param ftq a non null full text query
   */
  public DocumentResultSet search(List<CollectionColumn> indexColumns, FullTextQuery ftq);

  /**
   * Deletes all tuples of the table from the document index.
   *
   * @param collectionName non null table
   */
  void deleteAll(Table collectionName) throws Exception;

  /**
   * Adds implementation specific properties to the given result.
   *
   * @param result a non null result to be filled
   */
  void addSpecificProperties(Result result);

  /**
   * Grabs the statistics of the tuple storage.
   *
   * @return A result set with the statistics of the document index
   */
  Result getTupleStatistics();

  /**
   * Bulk form of insert for many rows of one table; each array holds the values of one row in
   * table column order.
   */
  void batchInsert(final Session s, List<Object[]> rows, Table tableSchema, FullTextIndex ftIndexSchema) throws Exception;

  /**
   * Deletes the index's on-disk directory; an I/O failure surfaces as IOException.
   */
  void removeDirectory() throws IOException;

  void release() throws IOException;

  /**
   * Makes pending index changes durable and returns a long produced by the implementation.
   */
  long commit() throws IOException;

  /**
   * Discards index changes made since the last commit.
   */
  void rollback() throws IOException;

  /**
   * Checks whether the directory of the given index exists on disk.
   */
  static boolean exists(NameManager.ObjectName indexName) {
    // Resolves the index directory as FULL_TEXT_DIR/schema/index name; only the directory's
    // presence is checked, not its contents.
    return Files.exists(Paths.get(FullTextManager.FULL_TEXT_DIR, indexName.schema.getNameString(), indexName.getNameString()));
  }

  /**
   * Location of the index data, matching the directory checked by exists.
   */
  Path getIndexPath();

  String getIndexFormat();

  Date getCreatedDate();
  Date getModifiedDate();

  void close();
}
