package com.alvitra.sdo.enums;

/**
 * Defines the file event type values.
 */
public enum FileEventType
{
	/**
	 * Ordinals follow declaration order; reordering changes them.
	 */
	FILE_STATE_CHANGED,
    DIRECTORY_SNAPSHOT,
    DIRECTORY_AVAILABLE,
    DIRECTORY_UNAVAILABLE
}
