package com.alvitra.sdo.enums;

/**
 * Defines the reply match strategy values.
 */
public enum ReplyMatchStrategy
{
	/**
	 * Ordinals follow declaration order; reordering changes them.
	 */
	REPLY_TO,
    REPLY_WITH_CORRELATION_ID
}
