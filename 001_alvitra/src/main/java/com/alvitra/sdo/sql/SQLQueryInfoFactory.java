/*
 * Builds SQLQueryInfo records that pair a query with its component type, component name, database
 * and URL. A batch gives one record per query, in batch ordinal order, since its iterator sorts
 * first.
 */
package com.alvitra.sdo.sql;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SQLQueryInfoFactory
{
  public static SQLQueryInfo extractInfo(
    SQLQuery query,
    String componentType,
    String componentName,
    String database,
    String url)
  {
    SQLQueryInfo info = new SQLQueryInfo(query);
    
    info.setComponentType(componentType);
    info.setComponentName(componentName);
    info.setDatabase(database);
    info.setUrl(url);
    
    return info;
  }

  public static List<SQLQueryInfo> extractInfo(
    SQLQueryBatch batch,
    String componentType,
    String componentName,
    String database,
    String url)
  {
    List<SQLQueryInfo> infos = new ArrayList<SQLQueryInfo>();
    
    Iterator<SQLQuery> iter = batch.getObjectIterator();
    while(iter.hasNext())
    {
      SQLQuery query = iter.next();
      SQLQueryInfo info = extractInfo(query,componentType,componentName,database,url);
      infos.add(info);
    }
    
    return infos;
  }
}
