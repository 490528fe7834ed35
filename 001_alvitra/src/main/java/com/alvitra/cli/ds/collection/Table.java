/*
 * Row-oriented collection contract in which rows are addressed either by a String primary key or
 * by an int position. Rows can be inserted from arrays, Row, RowArray, RowSet, another Table or an
 * SQL query string, and size() returns long. The table converts to and from RowSet, java.util.Map
 * and java.util.Queue, and into the package's Table, Map and Queue.
 */
package com.alvitra.cli.ds.collection;

import com.alvitra.cli.ds.DataCollection;
import com.alvitra.sdo.rowset.Row;
import com.alvitra.sdo.rowset.RowArray;
import com.alvitra.sdo.rowset.RowSet;

import java.util.Set;

/**
 * RPL table
 */
public interface Table extends DataCollection
{

    //Basic util.Collection methods
    public long size();
    public void clear();
    public void deleteAll();
    public void clear(boolean keepStrusture);
    public boolean isEmpty();

// RPL specific methods

    public boolean hasPrimaryKey();
    public boolean hasForeignKey();
    
    public boolean containsPrimarykey(String key);
    
    public Set<String> primaryKeySet(); 
    
    public RowSet rowSet();
   
    public Row getRow(String pk);
   
    public RowSet select(String where);
    
    public void insert(Object[] row);

    public void insert(Row row);
    
    public void insert(RowArray row); 
       
    public void insert(RowSet row);
       
    public void insertAll(Table table);
       
    public void insertAll(String sqlQuery);
        
    /**
     * update and delete pick the row either by int position or by String primary key, so update(3,
     * r) and update("3", r) resolve to different overloads.
     */
    public void update(int row, Row values);
    public void update(String pk, Object[]  values);
    public void update(String pk, Row values); 

    public void delete(String pk); 
    public void delete(int row);    
       
    public void upsert(Row row);

    public void upsert(Object[] row);

    public RowSet toRowSet();
       
    public java.util.Map<?,?> toMap();

    public java.util.Queue<?> toQueue();

    public void fromRowSet(RowSet rowset);

    public void fromQueue(java.util.Queue<?> queue);

    public void  drainFromQueue(java.util.Queue<?> queue);

    public void fromMap(java.util.Map<?,?> map);

// collection conversion
    
    public Table toTableCollection();

    public Map toMapCollection();

    public Queue toQueueCollection();    
    
}
