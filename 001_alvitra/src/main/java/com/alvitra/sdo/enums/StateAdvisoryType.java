package com.alvitra.sdo.enums;

/**
 * Defines the FSM state advisory types.
 */
public enum StateAdvisoryType
{
	/**
	 * Ordinals follow declaration order; reordering changes them.
	 */
	INFORMATION,
    ERROR,
    WARNING,
    DEBUG,
    FAILURE,
    ABORT,
    EXIT
}
