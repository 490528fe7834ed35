/*
 * Runs a DirectoryMonitor as its own loop: run() stores the initial file listing, then repeatedly
 * calls the inherited process() and sleeps watchDelay milliseconds until stop() clears isRunning.
 * Any exception from process() is printed and rethrown wrapped in a RuntimeException, which ends
 * run(). An interrupted sleep is printed and polling continues.
 */
package com.alvitra.lib.evfs;

import com.alvitra.sef.service.ServiceContext;

public class StandaloneDirectoryMonitor extends DirectoryMonitor
{
	protected boolean isRunning;
	private long watchDelay; // in milliseconds

	///////////////////////////////////////////////////////////////////////////
	public StandaloneDirectoryMonitor(String name, String directoryToWatch, boolean recurseRead, FileSortStrategy fileSortStrategy, boolean existingAsCreated)
	throws IllegalArgumentException
	{
		// Defaults the poll interval to 200 milliseconds.
		this(name, directoryToWatch, recurseRead, fileSortStrategy, 200, existingAsCreated);
	}

	///////////////////////////////////////////////////////////////////////////
	public StandaloneDirectoryMonitor(String name, String directoryToWatch, boolean recurseRead, FileSortStrategy fileSortStrategy, long watchDelay, boolean existingAsCreated)
	{
		super("", directoryToWatch, recurseRead, fileSortStrategy, existingAsCreated);
		this.watchDelay = watchDelay;
	}

	///////////////////////////////////////////////////////////////////////////
	public StandaloneDirectoryMonitor(String name, String directoryToWatch, boolean recurseRead, FileSortStrategy fileSortStrategy, boolean fileContentCheckup, boolean existingAsCreated, ServiceContext serviceContext)
	{
		super(name, directoryToWatch, recurseRead, fileSortStrategy, existingAsCreated, serviceContext);
	}

	///////////////////////////////////////////////////////////////////////////
	@Override
	public void run()
	{
		isRunning = true;

		// Stores the getFileObjects() result in the inherited snapshot field before the first
		// process() call.
		snapshot = getFileObjects();

		while (isRunning)
		{
			try
			{
				process();
			}
			catch (Exception exception)
			{
				exception.printStackTrace();
				// Wrapping lets the checked exception leave run(), which ends polling for good.
				throw new RuntimeException(exception);
			}

			try
			{
				Thread.sleep(watchDelay);
			}
			catch (InterruptedException exception)
			{
				// Interruption does not end the loop; only stop() does.
				exception.printStackTrace();
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	public synchronized long getWatchDelay()
	{
		return watchDelay;
	}

	///////////////////////////////////////////////////////////////////////////
	public synchronized void setWatchDelay(long watchDelay)
	{
		this.watchDelay = watchDelay;
	}

	///////////////////////////////////////////////////////////////////////////
	@Override
	public synchronized void stop()
	{
		// The loop checks this flag only between passes, so a pass already in progress and its
		// sleep still finish.
		isRunning = false;
	}
	///////////////////////////////////////////////////////////////////////////
}
