package com.alvitra.sdo.enums;

/**
 * Defines the stream state values.
 */
public enum StreamState
{
	/**
	 * Ordinals follow declaration order; reordering changes them.
	 */
	OPEN,
    DATA,
    SKIP,
    REJECT,
    CLOSE,
    ABORT
}
