/*
 * Two file ordering options passed to the directory monitor constructors.
 */
package com.alvitra.lib.evfs;

public enum FileSortStrategy
{
	SERVER_DEFAULT,
	MODIFICATION_TIME
}
