package com.alvitra.sdo;

/**
 * Thread-safe reference counter.
 */
public class ReferenceCounter
{
	/**
	 * Starts at one because the creator holds the first reference.
	 */
	private long counter = 1; // starts with one reference

	ReferenceCounter() {}

	synchronized long getCounter()
	{
		return counter;
	}

	synchronized void increment()
	{
		// Guarded by synchronized, so no update is lost under concurrent increments.
		counter++;
	}

	synchronized void decrement()
	{
		counter--;
	}
}
