/*
 * Decides whether JVM CPU usage has stayed at or above, or below, a CPU threshold long enough to
 * report, and builds an advisory carrying the current percent. Both checks share one counter, so
 * each call either extends or resets the current streak. The monitor's sampling interval turns
 * that count into seconds.
 */
package com.alvitra.runtime.stats;

import com.alvitra.runtime.stats.threshold.CpuThreshold;
import com.alvitra.runtime.stats.threshold.CpuThresholdAdvisory;
import com.alvitra.runtime.stats.threshold.ThresholdAdvisoryType;

class CpuThresholdListenerImpl extends ThresholdListenerImpl {
    private int counter = 0;

    CpuThresholdListenerImpl(CpuThreshold threshold) {
        super(threshold);
    }

    /**
     * The cast needs the threshold to be a StatsMonitor.CpuThresholdImpl, or it throws
     * ClassCastException.
     */
    void setInterval(int interval) {
        ((StatsMonitor.CpuThresholdImpl)threshold).setInterval(interval);
    }
    
    @Override
    boolean isAboveThreshold(RuntimeStats stats) {
        return isThresholdExceeded(getCpuUsage(stats) >= threshold.getValue());
    }

    @Override
    boolean isBelowThreshold(RuntimeStats stats) {
        return isThresholdExceeded(getCpuUsage(stats) < threshold.getValue());
    }

    // True once the condition has held for the threshold's interval (in seconds); the counter then restarts.
    private boolean isThresholdExceeded(boolean condition) {
        if (condition)  {
            counter++;
        } else  {
            counter = 0;
        }

        // Example: with 5000 ms sampling and a 10 s interval, the second matching sample gives 2 ×
        // 5.0 = 10, so this returns true.
        if (getCurrentInterval() >= ((CpuThreshold)threshold).getInterval())  {
            counter = 0;
            return true;
        }

        return false;
    }

    private int getCurrentInterval()  {
        return (int)(counter * (monitor.getSamplingInterval() / 1000.));
    }

    @Override
    void raiseAdvisory(ThresholdAdvisoryType type, RuntimeStats stats) {                
        raiseAdvisory(new CpuThresholdAdvisory(type, threshold, getCpuUsage(stats)));
    }

    private static int getCpuUsage(RuntimeStats stats)  {
        // Turns the fraction into a whole percent by truncation, so 0.427 gives 42; zero or
        // negative readings give 0.
        return (stats.getJvmCpuUsage() > 0) ? (int)(Math.abs(stats.getJvmCpuUsage()) * 100) : 0;
    }
}
