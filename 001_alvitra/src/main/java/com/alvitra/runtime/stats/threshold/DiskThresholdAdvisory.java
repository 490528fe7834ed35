/*
 * Advisory event reporting disk usage against a threshold under a fixed event id; getDiskUsage
 * returns the shared measured value, which stays zero when the no-argument constructor is used.
 */
package com.alvitra.runtime.stats.threshold;

public final class DiskThresholdAdvisory extends AbstractThresholdAdvisory
{
	public static final String EVENT_ID = "advisory.stats.DiskThreshold";
	
	public DiskThresholdAdvisory()
	{
		super(EVENT_ID);
	}
	
	public DiskThresholdAdvisory(final ThresholdAdvisoryType type, final Threshold threshold, final int diskUsage)
	{
		super(EVENT_ID, type, threshold, diskUsage);
	}
	
	public ThresholdAdvisoryType getType()
	{
		return type;
	}

	public int getThreshold()
	{
		return threshold;
	}

	public int getDiskUsage()
	{
		return currentValue;
	}
}
