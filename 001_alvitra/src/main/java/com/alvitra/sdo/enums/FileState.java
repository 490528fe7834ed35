package com.alvitra.sdo.enums;

/**
 * Defines the file state values.
 */
public enum FileState
{
	/**
	 * Ordinals follow declaration order; reordering changes them.
	 */
	CREATING,
    CREATED,
    MODIFYING,
    MODIFIED,
    STATIC,
    DELETED
}
