package com.alvitra.runtime.stats.threshold;

/**
 * A usage limit with an optional key that advisories copy as their event key.
 */
public interface Threshold
{
	/**
	 ** Optional key to identify a particular stats alert. Can be null.
	 */
	String getKey();
	
	/**
	 ** System usage threshold to send an alert.
	 */
	int getValue();
}
