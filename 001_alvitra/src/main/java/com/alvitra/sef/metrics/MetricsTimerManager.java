package com.alvitra.sef.metrics;

import java.util.Timer;

/**
 * Metric timer manager.
 *<br><br>
 * Metric reset interval timers are consolidated into a single timer thread,
 * created when the first metric with a reset interval is added.
 */

public class MetricsTimerManager {

    /**
     * Timer accessor.
     * @return the private timer singleton.
     */
    public static MetricsTimerManager getInstance() {

        // double-checked-locking
        if (null == instance) {
            // Double-checked locking without a volatile field. Only the class lock guarantees that
            // at most one instance is built here.
            synchronized (MetricsTimerManager.class) {
                if (null == instance) {
                    instance = new MetricsTimerManager();
                }
            }
        }

        return instance;
    }

    private MetricsTimerManager() {
    }

    /**
     * Adds a metric timer. Schedules the metric's reset interval timer task.
     * @param runtimeMetric runtime metric.
     */
    public synchronized void addMetric(RuntimeMetric runtimeMetric) {

        // No reset interval... nothing to schedule.
        if (runtimeMetric.getResetInterval() == 0L) {
            return;
        }

        if (timer == null) {
            // The single shared timer thread is created lazily on the first metric that has a
            // nonzero interval. It is never cancelled in the code shown.
            timer = new java.util.Timer("FSYS:Timers.MetricsTimerManager");
        }

        // (re)start the reset interval.
        timer.schedule(runtimeMetric.getResetIntervalTimerTask(), 0L, runtimeMetric.getResetInterval());
    }

    /**
     * Drops a metric reset interval timer.
     * @param runtimeMetric runtime metric.
     */
    public synchronized void removeMetric(RuntimeMetric runtimeMetric) {

        // no master timer... nothing has been scheduled
        // in the first place - nothing to cancel.
        if (timer == null) {
            return;
        }

        // No reset interval... nothing to cancel.
        if (runtimeMetric.getResetInterval() == 0L) {
            return;
        }

        // Cancelling removes the task from the timer, but the metric keeps this same cancelled
        // task. java.util.Timer rejects a cancelled task, so addMetric after removeMetric throws
        // IllegalStateException. The same applies to adding one metric twice, since the task is
        // already scheduled.
        runtimeMetric.getResetIntervalTimerTask().cancel();
    }

    // singleton
    private static MetricsTimerManager instance;

    // underlying mechanism
    private Timer timer;

}
