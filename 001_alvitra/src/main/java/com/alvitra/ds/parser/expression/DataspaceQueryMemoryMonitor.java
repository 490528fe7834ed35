/*
 * Watches the heap's old-generation memory pool and reports when its usage passes a percentage of
 * the pool's maximum. The pool is found once by name and cached. setThresholdPercent builds or
 * drops a Checker that holds the byte limit, and isExceeded delegates to it. If no old-generation
 * pool is found, no Checker is ever built and isExceeded always answers false. The row start and
 * interval values are only stored and returned here.
 */
package com.alvitra.ds.parser.expression;

import com.alvitra.Trace;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;

public class DataspaceQueryMemoryMonitor
{
    private MemoryPoolMXBean oldGenMemoryPool;
    /**
     * Percentage of the pool's maximum; 0 means no Checker exists and isExceeded answers false.
     */
    private int thresholdPercent = 0;
    /**
     * Byte limit computed by the current Checker; a value of zero or below disables the check.
     */
    private long thresholdBytes;
    private Checker checker;
    private int chkRowsStart;
    private int chkRowsInterval;

    public DataspaceQueryMemoryMonitor(int thresholdPercent, int chkRowsStart, int chkRowsInterval)
    {
        initOldGenMemoryPool();
        setThresholdPercent(thresholdPercent);
        setChkRowsStart(chkRowsStart);
        setChkRowsInterval(chkRowsInterval);
    }

    private void initOldGenMemoryPool()
    {
        // The lookup runs at most once per instance, even though setThresholdPercent calls it
        // again on every change.
        if(oldGenMemoryPool != null)
            return;
        for(MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans())
            if(pool.getType() == MemoryType.HEAP && isOldGenName(pool.getName()))
            {
                oldGenMemoryPool = pool;
                break;
            }
        if(oldGenMemoryPool == null)
        {
            Trace.logError(DataspaceQueryMemoryMonitor.class, "Failed to get on old gen memory pool.");
        }
    }

    public void setThresholdPercent(int thresholdPercent)
    {
        // Any zero or negative percent is stored as 0, which turns monitoring off.
        if(thresholdPercent <= 0)
            thresholdPercent = 0;
        this.thresholdPercent = thresholdPercent;
        initOldGenMemoryPool();
        if(oldGenMemoryPool == null)
            return;

        if(thresholdPercent == 0)
        {
            if(checker != null)
            {
                // With the percent now 0, this recomputes thresholdBytes as 0 before the Checker
                // is dropped.
                checker.updateThreshold();
                checker = null;
            }
        }
        else
        {
            Trace.logDebug(this, "Not use thresholds.");
            // The initializer block computes the limit once, when the Checker is created, from the
            // pool's maximum at that moment.
            checker = new Checker()
            {
                {
                    updateThreshold();
                }

                public void updateThreshold()
                {
                    thresholdBytes = getBytesThreshold(oldGenMemoryPool.getUsage().getMax());
                }

                public boolean isExceeded()
                {
                    // getMax returns -1 when the maximum is undefined, which gives a negative
                    // limit, so the thresholdBytes > 0 test keeps such a pool from ever reporting.
                    return thresholdBytes > 0 && oldGenMemoryPool.getUsage().getUsed() > thresholdBytes;
                }
            };
        }
    }

    public int getThresholdPercent()
    {
        return thresholdPercent;
    }

    public int getChkRowsStart()
    {
        return chkRowsStart;
    }

    public void setChkRowsStart(int chkRowsStart)
    {
        this.chkRowsStart = chkRowsStart;
    }

    public int getChkRowsInterval()
    {
        return chkRowsInterval;
    }

    public void setChkRowsInterval(int chkRowsInterval)
    {
        this.chkRowsInterval = chkRowsInterval;
    }

    public boolean isExceeded()
    {
        if(checker == null)
            return false;
        if(checker.isExceeded())
        {
            // Usage over the limit may be uncollected garbage, so a collection is requested and
            // usage is checked again; only usage still over the limit counts.
            System.gc();
            return checker.isExceeded();
        }
        return false;
    }

    private long getBytesThreshold(long max)
    {
        // Example: a maximum of 1,000,000,000 bytes at 80 percent gives 800,000,000.
        return max * thresholdPercent / 100;
    }

    public static boolean isOldGenName(String name)
    {
        // Case-insensitive check that the name contains both "old" and "gen", so "PS Old Gen" and
        // "G1 Old Gen" match; null never matches.
        return name == null ? false 
            : ((name = name.toLowerCase()).indexOf("old") != -1 && name.indexOf("gen") != -1);
    }

    private interface Checker
    {
        void updateThreshold();
        boolean isExceeded();
    }
}
