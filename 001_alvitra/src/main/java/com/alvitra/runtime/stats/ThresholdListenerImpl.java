/*
 * Turns each stats sample into edge-triggered threshold advisories: a listener starts below
 * threshold, and onStats raises an advisory only when a sample moves it into the opposite state,
 * using tests and raising supplied by subclasses. The monitor calls init before registering the
 * listener.
 */
package com.alvitra.runtime.stats;

import com.alvitra.runtime.stats.threshold.Threshold;
import com.alvitra.runtime.stats.threshold.ThresholdAdvisoryType;
import com.alvitra.sef.dispatcher.AbstractThresholdListener;

/**
 * The threshold listener implementation.
 */
abstract class ThresholdListenerImpl extends AbstractThresholdListener implements StatsListener {
    Threshold threshold;
    /**
     * Starting below means the first advisory a listener can raise is ABOVE_THRESHOLD.
     */
    ThresholdAdvisoryType type = ThresholdAdvisoryType.BELOW_THRESHOLD;
    StatsMonitor monitor;

    // Constructs the listener instance.
    ThresholdListenerImpl(Threshold threshold) {
        this.threshold = threshold;
    }

    // Stores the owning monitor.
    void init(StatsMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onSystemEnvironment(SystemEnvironment environment) {
        // Nothing to do.
    }

    // Tests if the threshold was exceeded. Raises a threshold advisory if transition occurred.
    @Override
    public void onStats(RuntimeStats stats) {
        // Two separate tests decide the crossings, so a sample matching neither keeps the current
        // state and raises nothing.
        if (type == ThresholdAdvisoryType.BELOW_THRESHOLD) {
            if (isAboveThreshold(stats)) {
                type = ThresholdAdvisoryType.ABOVE_THRESHOLD;
                // The state is set before raising, so the advisory carries the new state.
                raiseAdvisory(type, stats);
            }
        } else {
            if (isBelowThreshold(stats)) {
                type = ThresholdAdvisoryType.BELOW_THRESHOLD;
                raiseAdvisory(type, stats);
            }
        }
    }

    abstract boolean isAboveThreshold(RuntimeStats stats);

    abstract boolean isBelowThreshold(RuntimeStats stats);

    abstract void raiseAdvisory(ThresholdAdvisoryType advisoryType, RuntimeStats stats);
}
