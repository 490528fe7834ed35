/*
 * Extends java.util.Queue<Object> with conversions to and from RowSet, java.util.Map,
 * java.util.Queue and the package's Table, Map and Queue collections, plus row-wise adds and
 * methods named for the tail end.
 */
package com.alvitra.cli.ds.collection;

import com.alvitra.cli.ds.DataCollection;
import com.alvitra.sdo.rowset.RowSet;

/**
 * RPL Queue extension for java.util.Queue
 */
public interface Queue extends DataCollection, java.util.Queue<Object> 
{

// special methods   
    
    public RowSet toRowSet();

    public java.util.Map<?,?> toMap();

    public java.util.Queue<?> toQueue();

    public void fromRowSet(RowSet rowset);

    public void drainToRowSet(RowSet rowset);

    public void fromQueue(java.util.Queue<?> queue);

    public void drainToQueue(java.util.Queue<?> queue);

    public void fromMap(java.util.Map<?,?> map);

    public void drainToMap(java.util.Map<?,?> map);

    
    public Table toTableCollection();

    public void fromTable(Table table);

    public void  drainToTable(Table table);

    public Map toMapCollection();

    public Queue toQueueCollection();
    
    
    // row-wise operations on queue
    public int drainRowsTo(Queue queue);
    /**
     * Queue here is this package's interface, not java.util.Queue, and both drainRowsTo overloads
     * return an int.
     */
    public int drainRowsTo(Queue queue, String pattern);
    /**
     * addRow takes one row of values, and addRows takes an array of such rows.
     */
    public void addRow(Object[] values);
    public void addRows(Object[][] values);
    
    
    public Object removeLast();
    public Object pollLast();
    public Object elementLast();
    public Object peekLast();
    
}
