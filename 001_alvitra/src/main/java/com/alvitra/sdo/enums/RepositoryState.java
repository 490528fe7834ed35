package com.alvitra.sdo.enums;

/**
 * Defines the repository state values.
 */
public enum RepositoryState
{
	/**
	 * Ordinals follow declaration order; reordering changes them.
	 */
	INIT,
    OPENED,
    CLOSED,
    SUSPENDED,
    RESUMED
}
