package com.alvitra.sef.metrics;

import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.SystemDataObject;
import com.alvitra.sdo.enums.Unit;

import java.util.Date;
import java.util.TimerTask;

/**
 * A runtime metric.
 */
public class RuntimeMetric extends CloneableDataObject implements SystemDataObject, Metric {

    /**
     * Initializes the runtime metric.
     * @param metric metric definition.
     */
    public RuntimeMetric(MetricDefinition metric) {
        this.metricName = metric.getName();
        this.metricDescription = metric.getDescription();
        this.minThreshold = metric.getMinThreshold();
        this.maxThreshold = metric.getMaxThreshold();
        // getUnits on the definition resolves the stored name, so an invalid unit name fails here
        // at construction.
        this.units = metric.getUnits().name();
        this.incrementUnits = metric.getIncrementUnits();
        this.notifyOnThreshold = metric.hasNotification();
        this.resetInterval = metric.getResetInterval();
        this.metricValue = 0L;
        // The new value is zero and the timestamp marks construction, so getMetricTimestamp is
        // never the zero epoch.
        this.touch();
    }

    @Override
    public String getName() {
        return metricName;
    }

    protected void setName(String name) {
        this.metricName = name;
    }

    /**
     * Sets the listener.
     *
     * @param thListener the threshold listener.
     */
    public void setListener(MetricThresholdListener thListener) {
        this.listener = thListener;
    }

    protected void setDescription(String description) {
        this.metricDescription = description;
    }

    @Override
    public String getDescription() {
        return metricDescription;
    }

    protected void setMinThreshold(long threshold) {
        this.minThreshold = threshold;
    }

    @Override
    public long getMinThreshold() {
        return minThreshold;
    }

    protected void setMaxThreshold(long threshold) {
        this.maxThreshold = threshold;
    }

    @Override
    public long getMaxThreshold() {
        return maxThreshold;
    }

    protected void setUnits(Unit unit) {
        this.units = unit.name();
    }

    @Override
    public Unit getUnits() {
        return Unit.valueOf(units);
    }

    protected void setIncrementUnits(long units) {
        this.incrementUnits = units;
    }

    @Override
    public long getIncrementUnits() {
        return incrementUnits;
    }

    protected void setNotificationEnabled(boolean notify) {
        this.notifyOnThreshold = notify;
    }

    @Override
    public boolean hasNotification() {
        return notifyOnThreshold;
    }

    protected void setValue(long value) {
        // Locks the instance, so value updates are serialized with the reset timer task, which
        // locks the same monitor.
        synchronized (this) {
            // update the metric value and timestamp
            this.metricValue = value;
            this.touch();

            // maximum threshold condition.
            if (this.metricValue > this.maxThreshold) {

                // Only notify ONCE
                if (!xMax) {
                    // The flag latches until the value comes back in range, so a run of violations
                    // calls the listener once. For example, with max 10, setting 11, 12, 13 gives
                    // one notification; then 9 followed by 11 gives a second.
                    xMax = true;

                    // notify if specified.
                    if (notifyOnThreshold && (listener != null)) {
                        // The listener runs while this metric's lock is held, so a slow listener
                        // delays other updates and resets.
                        listener.onThreshold(this.getName());
                    }
                }
            } else {
                xMax = false;
            }

            // minimum threshold condition.
            if (this.metricValue < this.minThreshold) {

                // Only notify ONCE
                if (!xMin) {
                    xMin = true;

                    // notify if specified.
                    if (notifyOnThreshold && (listener != null)) {
                        listener.onThreshold(this.getName());
                    }
                }
            } else {
                xMin = false;
            }
        }
    }

    protected void nextValue() {
        // No overflow check; near Long.MAX_VALUE the sum wraps to a negative number, which can
        // trigger the minimum condition.
        setValue(metricValue + incrementUnits);
    }

    protected void priorValue() {

        // The sampler has to handle running out of bounds.
        setValue(metricValue - incrementUnits);
    }

    @Override
    public long getValue() {
        return metricValue;
    }

    /**
     * Returns the metric timestamp.
     * @return the metric timestamp.
     */
    @Override
    public Date getMetricTimestamp() {
        return this.getTimestamp();
    }

    protected void setResetInterval(long resetInterval) {
        this.resetInterval = resetInterval;
    }

    @Override
    public long getResetInterval() {
        return resetInterval;
    }

    /**
     * Clear the current metric value (reset interval timer)
     */
    protected class ResetIntervalTimerTask
            extends TimerTask {

        @Override
        public void run() {

            // Clear the value. NOTE: THIS IS NOT A SAMPLE
            synchronized (RuntimeMetric.this) {
                // The value is cleared without touch(), so the timestamp still shows the last real
                // update. Clearing the flags lets the next violation notify again.
                RuntimeMetric.this.metricValue = 0L;
                RuntimeMetric.this.xMax = false;
                RuntimeMetric.this.xMin = false;
            }
        }
    }

    /**
     * Returns the timer task.
     * @return the timer task for the scheduler.
     */
    protected synchronized ResetIntervalTimerTask getResetIntervalTimerTask() {
        // Created lazily and cached under the lock, so the timer manager schedules and cancels the
        // same task object.
        if (resetIntervalTimerTask == null) {
            resetIntervalTimerTask = new ResetIntervalTimerTask();
        }

        return resetIntervalTimerTask;
    }

    /**
     * Returns the last modified time.
     * @return the last touch time.
     */
    @Override
    public Date getTimestamp() {
        // A new Date is built on each call, so callers cannot change the stored timestamp.
        return new Date(metricTimeStamp);
    }

    /**
     * Stamps the metric with the current system time.
     */
    @Override
    public void touch() {
        this.metricTimeStamp = System.currentTimeMillis();
    }

    /**
     * Indicates if the metric value exceeds the maximum threshold.
     * @return returns true if the metric value exceeds the maximum threshold.
     */
    @Override
    public boolean isMaxThreshold() {
        return xMax;
    }

    /**
     * Indicates if the metric value is below the minimum threshold.
     * @return returns true if the metric value is below the minimum threshold.
     */
    @Override
    public boolean isMinThreshold() {
        return xMin;
    }

    // Metric definition
    private String metricName = null;
    private String metricDescription = null;
    private long minThreshold = 0L;
    private long maxThreshold = 0L;
    private String units = null;
    private long incrementUnits = 1L;
    private boolean notifyOnThreshold = false;
    private long resetInterval = 0L; // default is ZERO (no reset)

    // timestamp and running metric value.
    private long metricTimeStamp = 0L;
    private long metricValue = 0L;

    // Range condition indicator.
    private transient boolean xMax = false;
    private transient boolean xMin = false;

    // runtime condition listener
    private transient MetricThresholdListener listener = null;

    // reset timer task
    private transient ResetIntervalTimerTask resetIntervalTimerTask = null;
}
