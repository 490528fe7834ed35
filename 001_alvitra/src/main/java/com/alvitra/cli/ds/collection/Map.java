/*
 * Script-side map contract over the raw java.util.Map that adds take and waitToTake by key, the
 * latter with a timed overload, plus conversions to and from RowSet, java.util.Map and
 * java.util.Queue and into the package's collections.
 */
package com.alvitra.cli.ds.collection;

import com.alvitra.cli.ds.DataCollection;
import com.alvitra.sdo.rowset.RowSet;

import java.util.concurrent.TimeUnit;

/**
 * RPL Map extension for java.util.Map
 */
public interface Map extends DataCollection, java.util.Map 
{

// extended methods
    
        public Object take(Object key);

        public Object waitToTake(Object key);

        public Object waitToTake(Object key, long timeout, TimeUnit unit);

        /**
         * Redeclares putAll with a raw java.util.Map argument, matching the raw Map this interface
         * extends.
         */
        @Override
        public void putAll(java.util.Map t);

// special methods   
    
        public RowSet toRowSet();

        public java.util.Map<?,?> toMap();

        public java.util.Queue<?> toQueue();

        public void fromRowSet(RowSet rowset);

        public void fromQueue(java.util.Queue<?> queue);

        public void drainFromQueue(java.util.Queue<?> queue);

        public void fromMap(java.util.Map<?,?> map);

    
    
// collection conversion
    
        public Table toTableCollection();

        public Map toMapCollection();

        public Queue toQueueCollection();    
    
}
