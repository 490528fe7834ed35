package com.alvitra.runtime.stats.threshold;

/**
 * A threshold that also carries the polling interval used for CPU stats.
 */
public interface CpuThreshold extends Threshold
{
	/**
	 ** Interval to check for stats update.
	 */
	int getInterval();
}
