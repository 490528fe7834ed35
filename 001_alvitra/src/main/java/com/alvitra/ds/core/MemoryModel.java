/*
 * Three memory model constants, with no fields or behaviour of their own.
 */
package com.alvitra.ds.core;

public enum MemoryModel {
	MEMORY,
	LOGGED,
	PERSISTENT;
}
