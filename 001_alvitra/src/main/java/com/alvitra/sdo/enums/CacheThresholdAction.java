package com.alvitra.sdo.enums;

/**
 * Defines the cache threshold repositoryService action values.
 */
public enum CacheThresholdAction
{
	/**
	 * Adding or reordering constants shifts ordinal() values.
	 */
	LRE_DISCARD,
    MRE_DISCARD
}
