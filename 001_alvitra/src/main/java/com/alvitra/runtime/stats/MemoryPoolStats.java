/*
 * Holds a snapshot of one memory pool: its name, its type, and its current and peak usage. Each
 * value is kept in an adapter and rebuilt as the platform type when read.
 */
package com.alvitra.runtime.stats;

import com.alvitra.sdo.CloneableDataObject;

import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;

public class MemoryPoolStats extends CloneableDataObject  {
    private String name;
    /**
     * The adapters hold plain values, and the getters rebuild MemoryType and MemoryUsage from
     * them.
     */
    private MemoryTypeAdapter typeAdapter;
    private MemoryUsageAdapter usageAdapter;
    private MemoryUsageAdapter peakUsageAdapter;

    public String getName()  {
        return name;
    }

    public MemoryType getType() {
        return typeAdapter.getMemoryType();
    }

    public MemoryUsage getUsage() {
        return usageAdapter.getMemoryUsage();
    }

    public MemoryUsage getPeakUsage() {
        return peakUsageAdapter.getMemoryUsage();
    }

    /**
     * The adapters copy the usage figures here, so later changes in the pool do not show in this
     * snapshot.
     */
    MemoryPoolStats(String name, MemoryType type, MemoryUsage usage, MemoryUsage peakUsage)  {
        this.name = name;
        this.typeAdapter = new MemoryTypeAdapter(type);
        this.usageAdapter = new MemoryUsageAdapter(usage);
        this.peakUsageAdapter = new MemoryUsageAdapter(peakUsage);
    }
}
