/*
 * Groups SQL queries into an ordered batch under a name and description. Each query gets its
 * position as a batch ordinal when the batch is built from a list or when the query is added.
 * getObjects and getObjectIterator sort the backing list by ordinal, and getQuery looks up a query
 * by ordinal.
 */
package com.alvitra.sdo.sql;

import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.slex.slang.SemanticQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class SQLQueryBatch   extends CloneableDataObject implements SemanticQuery
{
  private List<SQLQuery> objects = null;
  private String queryName = "";
  private String queryDescription = "";
  
  public SQLQueryBatch()
  {
    objects = new ArrayList<SQLQuery>();
  }

  public void setName(String name)
  {
    this.queryName = name;
  }

  @Override
  public String getName()
  {
    return queryName;
  }

  public void setDescription(String description)
  {
    this.queryDescription = description;
  }

  @Override
  public String getDescription()
  {
    return this.queryDescription;
  }

  /**
   * Keeps the given list itself rather than a copy, and numbers its queries 0, 1, 2 in list order.
   */
  public SQLQueryBatch(List<SQLQuery> objects)
  {
    if (objects == null)
      throw new NullPointerException();
    
    this.objects = objects;
    
    int ordinal = 0;
    
    for (SQLQuery object : this.objects)
      object.setBatchOrdinal(ordinal++);
  }

  public void addQuery(SQLQuery query)
  {
    // The ordinal is the list size before adding, so it continues the numbering.
    query.setBatchOrdinal(objects.size());
    objects.add(query);
  }

  public SQLQuery getQuery(int ordinal)
  {
    for (SQLQuery object : objects)
    {
      if (object.getBatchOrdinal() == ordinal)
        return object;
    }
   
    // An ordinal that no query holds returns null.
    return null; 
  }

  public String getQueryScript()
  {
    // Scripts are joined in the list's current order with no separator between them.
    StringBuffer buffer = new StringBuffer();
    
    for (SQLQuery object : objects)
      buffer.append(object.getSqlScript());
  
    return buffer.toString();
  }

  public List<SQLQuery> getObjects()
  {
    // Sorting happens in place, so the backing list is reordered as well. The returned view
    // rejects changes.
    return Collections.unmodifiableList(sortObjects());
  }

  public Iterator<SQLQuery> getObjectIterator()
  {
    return sortObjects().iterator();
  }

  /**
   * Sorts the queries in place by their batch ordinal.
   */
  private List<SQLQuery> sortObjects()
  {
    Collections.sort(objects, new Comparator<SQLQuery>() {
    
      @Override
      public int compare(SQLQuery o1, SQLQuery o2)
      {
        return o1.getBatchOrdinal() - o2.getBatchOrdinal();
      }
    });

    return objects;
  }
}
