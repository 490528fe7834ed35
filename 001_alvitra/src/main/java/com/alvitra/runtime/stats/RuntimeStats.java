/*
 * Carries one node's sampled runtime figures: host free memory, swap and CPU, JVM uptime and CPU,
 * heap and non-heap usage, memory pool and thread lists, and disk space. Package code sets the
 * package-private fields directly after construction. The public getters read those fields and
 * derive combined values such as used memory, free memory and disk usage. Heap and non-heap usage
 * are held in adapters, so both must be set before any memory getter is called.
 */
package com.alvitra.runtime.stats;

import com.alvitra.sdo.CloneableDataObject;

import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.List;

public class RuntimeStats extends CloneableDataObject {
    String nodeName;
    
    long freePhysicalMemorySize;
    long freeSwapSpaceSize;
    double systemCpuUsage;

    long jvmUpTime;
    /**
     * This is a fraction, not a percent: the CPU threshold listener multiplies it by 100.
     */
    double jvmCpuUsage;

    MemoryUsageAdapter heapMemoryUsageAdapter;
    MemoryUsageAdapter nonHeapMemoryUsageAdapter;
    List<MemoryPoolStats> memoryPoolsStats = new ArrayList<MemoryPoolStats>();
    List<ThreadStats> threadsStats = new ArrayList<ThreadStats>();

    long totalDiskSpace;
    long freeDiskSpace;

    RuntimeStats(String nodeName)  {
        this.nodeName = nodeName;
    }
    
    public String getNodeName()  {
        return nodeName;
    }

    public long getFreePhysicalMemorySize() {
        return freePhysicalMemorySize;
    }

    public long getFreeSwapSpaceSize() {
        return freeSwapSpaceSize;
    }

    public double getSystemCpuUsage() {
        return systemCpuUsage;
    }

    public long getJvmUpTime() {
        return jvmUpTime;
    }

    public double getJvmCpuUsage() {
        return jvmCpuUsage;
    }

    /**
     * Sum of heap and non-heap used bytes; the memory threshold listener compares this figure.
     */
    public long getUsedMemorySize() {
        return getHeapUsedMemorySize() + getNonHeapUsedMemorySize();
    }

    public long getFreeMemorySize() {
        return getHeapFreeMemorySize() + getNonHeapFreeMemorySize();
    }

    public MemoryUsage getHeapMemoryUsage() {
        return heapMemoryUsageAdapter.getMemoryUsage();
    }

    public long getHeapUsedMemorySize() {
        return heapMemoryUsageAdapter.getMemoryUsage().getUsed();
    }

    public long getHeapFreeMemorySize() {
        // Free here means committed minus used, not max minus used, so memory the JVM has not yet
        // committed is left out.
        MemoryUsage heapMemoryUsage = heapMemoryUsageAdapter.getMemoryUsage();
        return heapMemoryUsage.getCommitted() - heapMemoryUsage.getUsed();
    }

    public MemoryUsage getNonHeapMemoryUsage() {
        return nonHeapMemoryUsageAdapter.getMemoryUsage();
    }

    public long getNonHeapUsedMemorySize() {
        return nonHeapMemoryUsageAdapter.getMemoryUsage().getUsed();
    }

    public long getNonHeapFreeMemorySize() {
        MemoryUsage nonHeapMemoryUsage = nonHeapMemoryUsageAdapter.getMemoryUsage();
        return nonHeapMemoryUsage.getCommitted() - nonHeapMemoryUsage.getUsed();
    }

    public List<MemoryPoolStats> getMemoryPoolsStats() {
        return memoryPoolsStats;
    }

    public List<ThreadStats> getThreadStats()  {
        return threadsStats;
    }

    public long getTotalDiskSpace()  {
        return totalDiskSpace;
    }

    public long getFreeDiskSpace()  {
        return freeDiskSpace;
    }

    public long getUsedDiskSpace()  {
        return totalDiskSpace - freeDiskSpace;
    }

    public double getDiskUsage()  {
        // Used over total as a fraction: 30 used of 120 gives 0.25. A zero total with zero free
        // gives NaN.
        return getUsedDiskSpace() / (double) totalDiskSpace;
    }
}
