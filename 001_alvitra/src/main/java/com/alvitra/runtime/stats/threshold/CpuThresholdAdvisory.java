/*
 * Advisory event carrying CPU usage against a threshold under a fixed event id; the no-argument
 * constructor leaves threshold and usage at zero with type ABOVE_THRESHOLD.
 */
package com.alvitra.runtime.stats.threshold;

public final class CpuThresholdAdvisory extends AbstractThresholdAdvisory
{
	public static final String EVENT_ID = "advisory.stats.CpuThreshold";
	
	public CpuThresholdAdvisory()
	{
		super(EVENT_ID);
	}
	
	public CpuThresholdAdvisory(final ThresholdAdvisoryType type, final Threshold threshold, final int cpuUsage)
	{
		super(EVENT_ID, type, threshold, cpuUsage);
	}
	
	public ThresholdAdvisoryType getType()
	{
		return type;
	}

	public int getThreshold()
	{
		return threshold;
	}

	public int getCpuUsage()
	{
		return currentValue;
	}
}
