/*
 * Advisory event reporting memory usage against a threshold under a fixed event id, together with
 * a list of per-pool stats. The list reference is stored as passed rather than copied, and it is
 * null after the no-argument constructor.
 */
package com.alvitra.runtime.stats.threshold;

import com.alvitra.runtime.stats.MemoryPoolStats;

import java.util.List;

public final class MemoryThresholdAdvisory extends AbstractThresholdAdvisory
{
	public static final String EVENT_ID = "advisory.stats.MemoryThreshold";
	private List<MemoryPoolStats> memoryPoolsStats;
	
	public MemoryThresholdAdvisory()
	{
		super(EVENT_ID);
	}
	
	public MemoryThresholdAdvisory(final ThresholdAdvisoryType type, final Threshold threshold, final int memoryUsage, final List<MemoryPoolStats> memoryPoolStats)
	{
		super(EVENT_ID, type, threshold, memoryUsage);
		this.memoryPoolsStats = memoryPoolStats;
	}
	
	public ThresholdAdvisoryType getType()
	{
		return type;
	}

	public int getThreshold()
	{
		return threshold;
	}

	public int getMemoryUsage()
	{
		return currentValue;
	}

	public List<MemoryPoolStats> getMemoryPoolsStats()
	{
		return memoryPoolsStats;
	}
}
