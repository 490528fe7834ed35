/*
 * Collects full-text search hits as rows, each holding the matched table, primary key, column,
 * score, tf, idf and length norm, plus match entries and a text fragment. Rows are kept in
 * insertion order in one list; they are appended one at a time or merged from another set, and can
 * be grouped by table or removed. getSystemValue returns a row's score, column, table, relevance,
 * entries or fragment by system column name.
 */
package com.alvitra.ds.persist.fulltext;

import com.alvitra.ds.DataspaceException;
import com.alvitra.lib.utils.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A full-text result set.  Encapsulates a set of result rows.
 */
public class DocumentResultSet
{
  /**
   * A row in a full-text result set.
   */
  public static class ResultRow
  {
    private String tableName;
    private String pkString;
    private List<Object> pk;
    private String columnName;
    private float score;
    private String indexName;
    /**
     * Built once in the constructor from the table name, a dot and the string form of pk; pkString
     * is not part of it.
     */
    private String uid;
    private Pair<Integer, Integer>[] entries;
    private String fragment;
    /**
     * Not set by the constructor, so it stays 0 until setRelevance is called.
     */
    private float relevance;
    private float tf;
    private float idf;
    private float lengthNorm;

    private Map<String, Object> additionalData;

    public ResultRow(String tableName, String pkString, List<Object> pk, String columnName, Pair<Integer, Integer>[] entries, String fragment, float score, String indexName, float tf, float idf, float lengthNorm)
    {
      this.tableName = tableName;
      this.pk = pk;
      this.columnName = columnName;
      this.score = score;
      this.indexName = indexName;
      this.uid = tableName + "." + pk;
      this.pkString = pkString;
      this.entries = entries;
      this.fragment = fragment;
      this.tf = tf;
      this.idf = idf;
      this.lengthNorm = lengthNorm;
    }

    public String getTableName()
    {
      return tableName;
    }

    public List<Object> getPk()
    {
      return pk;
    }

    public String getColumnName()
    {
      return columnName;
    }

    public float getScore()
    {
      return score;
    }

    public String getIndexName()
    {
      return indexName;
    }

    public String getUid()
    {
      return uid;
    }

    public void setColumnName(String columnName)
    {
      this.columnName = columnName;
    }

    public void setScore(float score)
    {
      this.score = score;
    }

    public String getPkString()
    {
      return pkString;
    }

    /**
     * Checks each system column name in turn; any other name throws a DataspaceException. Entries
     * come back as "first:second" strings, so the pair (3, 8) becomes "3:8".
     */
    public Object getSystemValue(String syscolumnName)
    {
      if (FullTextTuple.FIELD_SCORE_NAME.equals(syscolumnName))
      {
        return score;
      } else if (FullTextTuple.FIELD_TUPLES_NAME.equals(syscolumnName))
      {
        return columnName;
      } else if (FullTextTuple.FIELD_COLLECTION_NAME.equals(syscolumnName))
      {
        return tableName;
      }  else if (FullTextTuple.FIELD_RELEVANCE_NAME.equals(syscolumnName)) {
        return relevance;
      } else if (FullTextTuple.FIELD_ENTRIES_NAME.equals(syscolumnName))
      {
        ArrayList<String> res = new ArrayList<>();
        for (Pair<Integer, Integer> entry : entries) {
          res.add(String.valueOf(entry.first) + ":" + String.valueOf(entry.second));
        }
        return res;
      } else if (FullTextTuple.FIELD_FRAGMENT_NAME.equals(syscolumnName)) {
         return fragment;
      }
      throw new DataspaceException("Wrong system tuple name.");
    }

    public Map<String, Object> getAdditionalData()
    {
      // Created lazily, so this never returns null even after setAdditionalData(null); the
      // returned map is the live one, and writes to it stay on the row.
      if (additionalData == null)
      {
        additionalData = new HashMap<>();
      }
      return additionalData;
    }

    public void setAdditionalData(Map<String, Object> additionalData)
    {
      this.additionalData = additionalData;
    }

    public float getRelevance()
    {
      return relevance;
    }

    public void setRelevance(float relevance)
    {
      this.relevance = relevance;
    }

    public float getTf() {
      return tf;
    }

    public float getIdf() {
      return idf;
    }

    public float getLengthNorm() {
      return lengthNorm;
    }
  }

  private List<ResultRow> rows = new ArrayList<>();

  public DocumentResultSet() { }

  public void addRow(DocumentResultSet.ResultRow row) {
    rows.add(row);
  }

  public void addRow(String tableName, String pkStr, List<Object> pk, String columnName, float score, String indexName, Pair<Integer, Integer>[] entries, String fragment, float tf, float idf, float lengthNorm) {
     // Passes the arguments on in the constructor's order, which puts entries and fragment before
     // score and indexName.
     rows.add(new DocumentResultSet.ResultRow(tableName, pkStr, pk, columnName, entries, fragment, score, indexName, tf, idf, lengthNorm));
  }

  public List<DocumentResultSet.ResultRow> getRows() {
    // Returns the backing list itself, so changes the caller makes to it change this set.
    return rows;
  }

  /**
   * Add a result set to this result set.  Just adds all rows from the other result set to this one.
   *
   * @param resultSet a non null document resultset
   */
  public void addResultSet(DocumentResultSet resultSet)
  {
    // Copies only the row references; the other set keeps its rows, and both sets then share the
    // same row objects.
    rows.addAll(resultSet.rows);
  }

  public Map<String, List<ResultRow>> getRowsIndexedByTable() {
    // Builds a new map on each call; each row must have a non-null table name, because groupingBy
    // rejects null keys.
    return rows.stream()
            .collect(Collectors.groupingBy(ResultRow::getTableName));
  }

  public boolean removeRow(DocumentResultSet.ResultRow row)
  {
    // ResultRow does not override equals, so this matches by identity and removes only the first
    // occurrence.
    return rows.remove(row);
  }

  public boolean removeAllRows(Collection<?> c) {
    return rows.removeAll(c);
  }
}
