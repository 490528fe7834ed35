package com.alvitra.sdo.advisory;

import com.alvitra.sdo.enums.Unit;
import com.alvitra.sef.metrics.Metric;

import java.util.Date;

/**
 * Specific advisory dedicated to the metric advisories.
 *
 * A MetricAdvisory carries the state of a metric whose threshold
 * has been exceeded.
 *
 *  A threshold exceeded can happen when:
 * <ul>
 * <li>The maximum threshold is exceeded.</li>
 * <li>The metric is below the minimum threshold.</li>
 * </ul>
 */
public abstract class MetricAdvisory extends AdvisoryEvent
{
	private String metricName = null;
	private String metricDescription = null;
	private long minThreshold = 0;
	private long maxThreshold = 0;
	/**
	 * Defaults to microseconds until init copies the metric's own unit.
	 */
	private Unit units = Unit.Microseconds;
	/**
	 * Held as epoch milliseconds rather than a Date, so no mutable Date is stored in the advisory.
	 */
	private long metricTimeStamp = 0;
	private long metricValue = 0;
    private String advisoryMessage = null;
    private long resetInterval =  0;

    public String getAdvisoryMessage()
    {
        return advisoryMessage;
    }

    public void setAdvisoryMessage(String advisoryMessage)
    {
        // Mutators here call assertState() before changing a field, as init does.
        assertState();
        this.advisoryMessage = advisoryMessage;
    }

    public MetricAdvisory()
	{
	}

	protected MetricAdvisory(String eventId)
	{
		this.eventId = eventId;
	}

    /**
     * Sets the information related to the metric that exceeded the threshold.
     *
     */
    public void init(Metric metric)
    {
        // Checked before any field is copied, so a rejected call leaves every field as it was.
        assertState();

        metricName = metric.getName();
        metricDescription = metric.getDescription();
        minThreshold = metric.getMinThreshold();
        maxThreshold = metric.getMaxThreshold();
        units = metric.getUnits();
        // getMetricTimestamp() must return a non-null Date here, or a NullPointerException is
        // thrown after the earlier fields are already overwritten.
        metricTimeStamp = metric.getMetricTimestamp().getTime();
        metricValue = metric.getValue();
        resetInterval = metric.getResetInterval();

        // When both thresholds are flagged, the minimum threshold message wins.
        if( metric.isMaxThreshold())
            advisoryMessage = "Maximum threshold of " + maxThreshold + " (" + units + ") has been exceeded.";

        // If neither flag is set, advisoryMessage keeps whatever value it had before init.
        if( metric.isMinThreshold())
            advisoryMessage = "Metric is below the minimum threshold of " + minThreshold + " (" + units + ").";
    }

    /**
     * Returns the description of this metric.
     *
     * @return String
     */
	public String getDescription()
	{
		return metricDescription;
	}

    /**
     * Returns the minimum threshold of this metric.
     *
     * @return long
     */
    public long getMinThreshold()
	{
		return minThreshold;
	}

    /**
     * Returns the maximum threshold of this metric.
     *
     * @return long
     */
    public long getMaxThreshold()
	{
		return maxThreshold;
	}

    /**
     * Returns the value of this metric.
     *
     * @return long
     */
    public long getValue()
	{
		return metricValue;
	}

    /**
     * Returns the unit corresponding to measure of this metric.
     *
     * @return Unit
     */
    public Unit getUnits()
	{
		return units;
	}

    /**
     * Returns the name of this metric.
     *
     * @return String
     */
	public String getName()
    {
		return metricName;
	}

    /**
     * Returns the timestamp of this metric.
     *
     * @return Date
     */
	public Date getMetricTimestamp()
    {
		// A new Date is built on each call, so a caller changing it does not change this advisory.
		return new Date(metricTimeStamp);
	}

    /**
     * Returns the interval to reset the data collected by this metric.
     *
     * @return long
     */
    public long getResetInterval()
    {
        return resetInterval;
    }
}
