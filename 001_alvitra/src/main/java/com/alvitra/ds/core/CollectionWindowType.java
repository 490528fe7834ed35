/*
 * Four kinds of collection window: sliding or batch, each sized by count or by time.
 */
package com.alvitra.ds.core;

public enum CollectionWindowType {
	SLIDING_SIZE_WINDOW,
	SLIDING_TIME_WINDOW,
	BATCH_SIZE_WINDOW,
	BATCH_TIME_WINDOW
}
