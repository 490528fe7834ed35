/*
 * Compares the used share of disk space, as a whole percent, with the threshold value, and puts
 * that percent in a disk advisory.
 */
package com.alvitra.runtime.stats;

import com.alvitra.runtime.stats.threshold.DiskThresholdAdvisory;
import com.alvitra.runtime.stats.threshold.Threshold;
import com.alvitra.runtime.stats.threshold.ThresholdAdvisoryType;

class DiskThresholdListenerImpl extends ThresholdListenerImpl {
    DiskThresholdListenerImpl(Threshold threshold) {
        super(threshold);
    }

    @Override
    boolean isAboveThreshold(RuntimeStats stats) {
        return getDiskUsage(stats) >= threshold.getValue();
    }

    @Override
    boolean isBelowThreshold(RuntimeStats stats) {
        return getDiskUsage(stats) < threshold.getValue();
    }

    @Override
    void raiseAdvisory(ThresholdAdvisoryType type, RuntimeStats stats) {
       raiseAdvisory(new DiskThresholdAdvisory(type, threshold, getDiskUsage(stats)));
    }

    private static int getDiskUsage(RuntimeStats stats)  {
        // 0.853 gives 85 by truncation; when total and free space are both zero the ratio is NaN,
        // and the cast yields 0.
        return (int)(Math.abs(stats.getDiskUsage()) * 100);
    }    
}
