package com.alvitra.sdo.enums;

/**
 * Defines the severity values.
 */
public enum Severity
{
	/**
	 * Ordinals follow declaration order; reordering changes them.
	 */
	SEVERE,
    WARNING,
    INFO,
    GENERIC
}
