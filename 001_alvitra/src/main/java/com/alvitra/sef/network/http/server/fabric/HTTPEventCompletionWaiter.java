/*
 * Lets one thread block until another marks an event completed or a timeout passes, and carries
 * the reply object between them.
 */
package com.alvitra.sef.network.http.server.fabric;

public class HTTPEventCompletionWaiter {

	boolean completed = false;
	Object reply;

	public HTTPEventCompletionWaiter()
	{
	}

	/**
	 * A timeout of 0 waits until notified, a negative one returns at once, and nothing waits if
	 * already completed.
	 */
	public synchronized void waitForCompletion( long timeoutMillis ) throws InterruptedException
	{	if( !completed && timeoutMillis >= 0 )
			wait( timeoutMillis );
	}
	
	public synchronized boolean completed()
	{	return completed;
	}

	public synchronized void completed( boolean completed )
	{	this.completed = completed;
		notifyAll();
	}

	public Object getReply() 
	{	return reply;
	}
	
	public void setReply( Object reply )
	{	this.reply = reply;
	}	
}
