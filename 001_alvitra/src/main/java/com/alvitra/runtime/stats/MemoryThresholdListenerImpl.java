/*
 * Checks used heap plus non-heap memory against a threshold given in megabytes, and reports the
 * used megabytes along with per-pool stats.
 */
package com.alvitra.runtime.stats;

import com.alvitra.runtime.stats.threshold.MemoryThresholdAdvisory;
import com.alvitra.runtime.stats.threshold.Threshold;
import com.alvitra.runtime.stats.threshold.ThresholdAdvisoryType;

class MemoryThresholdListenerImpl extends ThresholdListenerImpl {
    private static final int MB = 1024 * 1024;

    MemoryThresholdListenerImpl(Threshold threshold) {
        super(threshold);
    }

    @Override
    boolean isAboveThreshold(RuntimeStats stats) {
        // The long cast stops the product from overflowing int: 4096 × MB is 2^32, which would
        // wrap to 0 in int arithmetic.
        return stats.getUsedMemorySize() >= (threshold.getValue() * (long) MB);
    }

    @Override
    boolean isBelowThreshold(RuntimeStats stats) {
        return stats.getUsedMemorySize() < (threshold.getValue() * (long) MB);
    }

    @Override
    void raiseAdvisory(ThresholdAdvisoryType type, RuntimeStats stats) {
        // Integer division truncates, so 1.5 MB used is reported as 1.
        raiseAdvisory(new MemoryThresholdAdvisory(type, threshold,
            (int)(stats.getUsedMemorySize() / MB), stats.getMemoryPoolsStats()));
    }
}
