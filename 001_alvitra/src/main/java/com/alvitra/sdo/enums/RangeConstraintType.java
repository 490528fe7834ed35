package com.alvitra.sdo.enums;

/**
 * Defines the range constraint type values.
 */
public enum RangeConstraintType
{
	/**
	 * Ordinals follow declaration order; reordering changes them.
	 */
	NUMERIC,
    DATE
}
