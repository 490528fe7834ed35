package com.alvitra.sdo.enums;

/**
 * Defines the request distribution strategies.
 */
public enum RequestDistributionStrategy
{
	/**
	 * Ordinals follow declaration order; reordering changes them.
	 */
	AUCTION,
    FAIR,
    WEIGHTED,
    CYCLIC
}
