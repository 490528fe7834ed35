package com.alvitra.sef.metrics;

import com.alvitra.lib.utils.StringUtils;
import com.alvitra.sdo.CloneableDataObject;
import com.alvitra.sdo.enums.Unit;
import com.alvitra.sef.FabricComponentConfigurationException;

/**
 * A named metric definition.

 */
public class MetricDefinition extends CloneableDataObject {

    /**
     * Initializes a new metric definition.
     */
    public MetricDefinition() {
    }

    /**
     * Initializes a new named metric definition.
     * @param metricName metric name.
     * @throws FabricComponentConfigurationException invalid name.
     */
    public MetricDefinition(String metricName)
                throws FabricComponentConfigurationException  {

        // Names rejected by StringUtils.validateObjectName never reach the field, so a constructed
        // definition only holds a validated name.
        if (!StringUtils.validateObjectName(metricName)) {
            throw new FabricComponentConfigurationException(
                    "Invalid Metric name '" + metricName + "' specified.");
        }

        // The no-argument constructor skips this check and leaves the name as the empty string.
        this.metricName = metricName;
    }

    /**
     * Returns the metric name.
     * @return metric name.
     */
    public String getName() {
        return metricName;
    }

    /**
     * Sets the metric name.
     * @param metricName metric name.
     * @throws FabricComponentConfigurationException invalid name.
     */
    public void setName(String metricName)
            throws FabricComponentConfigurationException  {

        // The same check as the constructor; on failure the previous name is kept unchanged.
        if (!StringUtils.validateObjectName(metricName)) {
            throw new FabricComponentConfigurationException(
                    "Invalid Metric name '" + metricName + "' specified.");
        }

        this.metricName = metricName;
    }

    /**
     * Sets the metric description.
     * @param description description.
     */
    public void setDescription(String description) {
        this.metricDescription = description;
    }

    /**
     * Returns the metric description.
     * @return metric description.
     */
    public String getDescription() {
        return metricDescription;
    }

    /**
     * Sets the minimum threshold (if any).
     * @param threshold minimum threshold (longhand).
     */
    public void setMinThreshold(long threshold) {
        minThreshold = threshold;
    }

    /**
     * Returns the minimum threshold (if specified).
     * @return minimum threshold (longhand).
     */
    public Long getMinThreshold() {
        // The long field is autoboxed here, so the result is never null even though the return
        // type is Long. An unset threshold reads as zero, not null.
        return minThreshold;
    }

    /**
     * Sets the maximum threshold (if any).
     * @param threshold maximum threshold (longhand).
     */
    public void setMaxThreshold(long threshold) {
        maxThreshold = threshold;
    }

    /**
     * Returns the maximum threshold (if specified).
     * @return maximum threshold (longhand).
     */
    public long getMaxThreshold() {
        // Both thresholds default to zero, so a metric with no thresholds set counts any positive
        // value as exceeding its maximum.
        return maxThreshold;
    }

    /**
     * Sets the metric units (if any).
     * @param unit units.
     */
    public void setUnits(Unit unit) {
        // Units are stored by enum name, so a null unit throws NullPointerException here rather
        // than clearing the value.
        units = unit.name();
    }

    /**
     * Returns the metric units (if any).
     * @return units
     */
    public Unit getUnits() {
        // valueOf rebuilds the enum from the stored name. A name that no longer matches a Unit
        // constant throws IllegalArgumentException.
        return Unit.valueOf(units);
    }

    /**
     * Sets the next/prior value increment (longhand).
     * @param units next/prior value increment (longhand).
     */
    public void setIncrementUnits(long units) {
        this.incrementUnits = units;
    }

    /**
     * Returns the next/prior value increment (longhand).
     * @return the next/prior value increment (longhand).
     */
    public long getIncrementUnits() {
        return incrementUnits;
    }

    /**
     * Sets if the metric (and it's runtime) has a notification object.
     * <p>
     * The fabric notifies, through the MetricThresholdListener, when either of the 
     * thresholds (minimum/maximum) are violated.
     * <p>
     * @param notify 'true' indicates the metric (and it's runtime) has an event notification object.
     */
    public void setNotificationEnabled(boolean notify) {
        this.notifyOnThreshold = notify;
    }

    /**
     * Indicates if the metric (and it's runtime) has an event notification object.
     * <br>
     * @return Returns if the metrics runtime has an event notification object
     */
    public boolean hasNotification() {
        return notifyOnThreshold;
    }

    /**
     * Sets the metric reset interval (pass zero to disable).
     * @param resetInterval the metric reset interval (longhand milliseconds). 
     */
    public void setResetInterval(long resetInterval) {
        this.resetInterval = resetInterval;
    }

    /**
     * Returns the metric reset interval.
     * @return the metric reset interval (longhand milliseconds). Zero indicates no interval reset.
     */
    public long getResetInterval() {
        return resetInterval;
    }

    /**
     * Clones the metric definition.
     * @return cloned metric definition.
     */
    @Override
    public MetricDefinition clone() {
        // The covariant return saves callers a cast; the copy semantics are those of
        // CloneableDataObject.clone.
        return (MetricDefinition)super.clone();
    }

    // Fields
    private String metricName = "";
    private String metricDescription = "";
    private long minThreshold = 0L;
    private long maxThreshold = 0L;
    /**
     * Defaults to Times, so getUnits always has a valid name to resolve even when setUnits was
     * never called.
     */
    private String units = Unit.Times.name();
    private long incrementUnits = 1L;
    private boolean notifyOnThreshold = false;
    /**
     * Zero means no reset; MetricsTimerManager schedules nothing for such a metric.
     */
    private long resetInterval = 0L;
}
