/*
 * Ends the process once a license expiration time, in epoch milliseconds, has passed. doExecute
 * computes the remaining time and either shuts down at once or waits on this object's monitor.
 * check is an immediate test that also calls the context's destroyOnFailure before exiting. The
 * timed path exits only while RuntimeState is active and the context is not unloading.
 * shutdownInProgress keeps stop() from stopping the worker once exit has begun.
 */
package com.alvitra.runtime;

import com.alvitra.Trace;
import com.alvitra.lib.concurrent.worker.SingleTaskWorker;
import com.alvitra.sef.FabricException;

import java.util.Date;

class ExpirationTimer extends SingleTaskWorker
{

	private RuntimeContext context;
	private long expirationTime;
	private long waitingTime;
	private volatile boolean shutdownInProgress = false; 
	

	ExpirationTimer(RuntimeContext context, long expirationTime)
	{
		super("FSYS:ExpirationTimer", "Shuts down the program after license expiration.");
		
		this.context = context;
		this.expirationTime = expirationTime;
		
		Trace.logInfo(this, "Expiration Timer enabled. Deployment Descriptor License will expire at " + Trace.DATE_FORMAT.format(new Date(expirationTime)) + ".");
	}


	void check()
	{
		if (this.expirationTime - System.currentTimeMillis() <= 0)
		{
			this.shutdownInProgress = true;
			Trace.logInfo(this, "Deployment Descriptor License has Expired. Runtime Context is Shutting Down...");
			System.out.println("Deployment Descriptor License has Expired. Runtime Context is Shutting Down...");
			this.context.destroyOnFailure();
			System.exit(-999);
		}
	}


	@Override
	protected void doExecute() 
			throws FabricException 
	{
		this.waitingTime = this.expirationTime - System.currentTimeMillis();
		
		if (this.waitingTime <= 0)
			this.shutdown();
		else
			this.doWait();
	}


	private void doShutdown()
	{
		this.shutdownInProgress = true;
		Trace.logInfo(this, "Deployment Descriptor License has Expired. Runtime Context is Shutting Down...");
		System.out.println("Deployment Descriptor License has Expired. Runtime Context is Shutting Down...");
		System.exit(-999);
	}


	
	@Override
	protected synchronized boolean doWait()
	{
		while (this.waitingTime > 0)
		{
			try 
			{
				// A wakeup or interrupt before the deadline only leads to recomputing waitingTime,
				// so the loop simply waits again.
				this.wait(this.waitingTime);
			} 
			catch(InterruptedException ignore) 
			{}
		
			this.waitingTime = this.expirationTime - System.currentTimeMillis();
		}

		this.shutdown();
		return true;
	}


	private void shutdown() 
	{
		// If the runtime is inactive or unloading, no exit happens and doWait still returns true.
		if (RuntimeState.isActive() && !this.context.isUnloadInProgress()) 
			this.doShutdown();
	}

	
	@Override
	public void stop()
	{
		if (!this.shutdownInProgress)
			super.stop();
	}
	
}
