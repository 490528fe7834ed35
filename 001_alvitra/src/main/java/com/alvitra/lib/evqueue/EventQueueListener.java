/*
 * Receives each queued object on the queue's delivery worker thread.
 */
package com.alvitra.lib.evqueue;

public interface EventQueueListener<T>
{
	void onObject(T object);
}
