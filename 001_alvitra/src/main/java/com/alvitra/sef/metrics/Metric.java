package com.alvitra.sef.metrics;

import com.alvitra.sdo.enums.Unit;

import java.util.Date;

/**
 * Metric interface.

 */
public interface Metric {

    /**
     * Returns the metric name.
     * <br>
     * @return metric name
     */
    public String getName();

    /**
     * Returns the metric description.
     * <br>
     * @return metric description
     */
    public String getDescription();

    /**
     * Returns the minimum threshold.
     * <br>
     * @return minimum threshold (longhand)
     */
    public long getMinThreshold();

    /**
     * Returns the maximum threshold.
     * <br>
     * @return maximum threshold (longhand)
     */
    public long getMaxThreshold();

    /**
     * Returns the metric units, if any.
     * <br>
     * @return units (e.g. PACKETS, KILOBYTES, etc.)
     */
    public Unit getUnits();

    /**
     * Returns the next/prior increment, if any.
     * <br>
     * @return Returns the next/prior increment (in longhand). 
     */
    public long getIncrementUnits();

    /**
     * Indicates if the metric (and it's runtime) has an event notification object.
     * <br>
     * @return Returns if the metric or runtime has an event notification object
     */
    public boolean hasNotification();

    /**
     * Returns the runtime metric value.
     * @return the runtime metric value.
     */
    public long getValue();

    /**
     * Returns the last metric timestamp.
     * @return the last metric timestamp.
     */
    public Date getMetricTimestamp();

    /**
     * Indicates if the runtime metric value has exceeded its maximum threshold condition.
     * @return returns true if the maximum threshold is exceeded.
     */
    public boolean isMaxThreshold();

    /**
     * Indicates if the runtime metric has fallen below its minimum threshold condition.
     * @return returns true if the minimum threshold is not met.
     */
    public boolean isMinThreshold();

    /**
     * Returns the metric interval reset.
     * @return the metric interval reset (in longhand milliseconds). Zero indicates no interval reset.
     */
    public long getResetInterval();

}
