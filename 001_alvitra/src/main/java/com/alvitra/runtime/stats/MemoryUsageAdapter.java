/*
 * Copies the four MemoryUsage figures into plain fields at construction and builds an equal
 * MemoryUsage from them on the first request.
 */
package com.alvitra.runtime.stats;

import com.alvitra.sdo.CloneableDataObject;

import java.lang.management.MemoryUsage;

//Adapter to convert non-serializable MemoryUsage to serializable object
class MemoryUsageAdapter extends CloneableDataObject  {
    private long init;
    private long used;
    private long committed;
    private long max;
    /**
     * Transient cache: it is rebuilt lazily after the adapter is restored, and later calls return
     * the same instance.
     */
    private transient MemoryUsage memoryUsage = null;

    MemoryUsageAdapter(MemoryUsage memUsage)  {
        this.init = memUsage.getInit();
        this.used = memUsage.getUsed();
        this.committed = memUsage.getCommitted();
        this.max = memUsage.getMax();
    }

    MemoryUsage getMemoryUsage()  {
        if (memoryUsage == null) {
            memoryUsage = new MemoryUsage(init, used, committed, max);
        }
        return memoryUsage;
    }
}
