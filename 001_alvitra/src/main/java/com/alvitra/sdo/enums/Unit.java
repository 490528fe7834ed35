package com.alvitra.sdo.enums;

/**
 * Defines unit of measurement values.
 */
public enum Unit
{
	/**
	 * Ordinals follow declaration order; reordering changes them.
	 */
	Microseconds,
    Milliseconds,
    Seconds,
    Minutes,
    Hours,
    Days,
    Times,
    Average,
    PerInterval,
    Bytes,
    Kilobytes,
    Megabytes
}
