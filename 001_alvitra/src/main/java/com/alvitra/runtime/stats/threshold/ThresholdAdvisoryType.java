package com.alvitra.runtime.stats.threshold;

/**
 ** Advisory type based on the threshold value.
 */
public enum ThresholdAdvisoryType
{
	/**
	 ** Current value is equal or above the threshold.
	 */
	ABOVE_THRESHOLD,
	
	/**
	 ** Current value is below the threshold.
	 */
	BELOW_THRESHOLD;
}
