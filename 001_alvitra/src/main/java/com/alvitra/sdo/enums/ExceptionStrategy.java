package com.alvitra.sdo.enums;

/**
 * Defines the exception strategy values.
 */
public enum ExceptionStrategy
{
	/**
	 * Ordinals follow declaration order; reordering changes them.
	 */
	ABORT,
    CHAIN,
    IGNORE
}
