/*
 * Estimates the cost of a query plan from its range variables: a big-O string, an iteration count
 * and a duration scaled by governor settings. init records, for each range variable, whether it
 * uses an index and its table's sample count. It must run before any getter other than the two
 * unit getters, because the others read the arrays it fills.
 */
package com.alvitra.ds.parser.expression;

import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.range.RangeVariable;

import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class ExplainComplexity
{
    private final RangeVariable[] rangeVariables;
    private Boolean[] isIndexScan;
    private long[] sampleCounts;
    private long unitSize;
    private long unitEstTimeMs;

    public ExplainComplexity(RangeVariable[] rangeVariables, DataspaceStore store)
    {
        this.rangeVariables = rangeVariables;
        // Both governor settings are read once at construction, so later property changes are not
        // picked up.
        this.unitSize = store.getProperties().getIntegerProperty("dtspace.governor.unit_size");
        this.unitEstTimeMs = store.getProperties().getIntegerProperty("dtspace.governor.unit_est_time_ms");
    }

    public long getUnitSize()
    {
        return unitSize;
    }

    public long getUnitEstTimeMs()
    {
        return unitEstTimeMs;
    }

    public void init()
    {
        isIndexScan = new Boolean[rangeVariables.length];
        sampleCounts = new long[rangeVariables.length];
        for(int i =0; i < rangeVariables.length; i++)
        {
            // An index scan is any range variable that is not a full scan.
            isIndexScan[i] = !rangeVariables[i].isFullScan();
            sampleCounts[i] = rangeVariables[i].rangeTable.getSampleCount();
        }
    }

    public String getComplexity()
    {
        // Each range gives log(N) for an index scan or N for a full scan, joined by '*': an index
        // scan then a full scan give "O(log(N)*N)", and no ranges give "O(1)".
        return  "O(" +
                (isIndexScan.length > 0
                        ? Arrays.stream(isIndexScan)
                        .map(isScan -> isScan ? "log(N)" : "N")
                        .collect(Collectors.joining("*"))
                        : "1") +
                ")";
    }

    public double getIterationsCount()
    {
        // Index scans contribute the natural log of their sample count and full scans the count
        // itself; factors of 0 become 1 so they don't zero the product. Example: 1000 rows by
        // index and 50 by full scan give about 6.91 * 50 = 345.4.
        return IntStream.range(0, isIndexScan.length).mapToDouble(i -> isIndexScan[i] ? Math.log(sampleCounts[i]) : sampleCounts[i])
                .map(v -> v == 0 ? 1 : v)
                .reduce(1, (v1, v2) -> v1 * v2);
    }

    public String getIterationsCountString()
    {
        return String.format("%.2f", getIterationsCount());
    }

    public long getEstimatedDurationMs()
    {
        // Iterations per unit times time per unit, rounded: 345.4 / 100 * 10 gives 35 ms.
        return Math.round(getIterationsCount() / unitSize * unitEstTimeMs);
    }

    public String getEstimatedDurationString()
    {
        long ms = getEstimatedDurationMs();
        if(ms < 1000)
            return ms + " ms";
        // Example: 125,500 ms gives 125 secs, then 2 minutes and 5 secs, printed as "2.08
        // minutes"; leftover milliseconds are dropped once the value reaches a minute.
        int secs = (int)(ms / 1000);
        ms -= secs * 1000;
        if(secs < 60)
            return String.format("%.2f secs", secs + ms / (float)1000);
        int mins = secs / 60;
        secs -= mins * 60;
        if(mins < 60)
            return String.format("%.2f minutes", mins + secs / 60.0);
        int hours = mins / 60;
        mins -= hours * 60;
        return String.format("%.2f hours", hours + mins / 60.0);
    }

}
