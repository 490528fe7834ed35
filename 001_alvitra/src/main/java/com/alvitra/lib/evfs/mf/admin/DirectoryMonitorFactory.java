/*
 * Static helpers that build a DirectoryMonitor, or a StandaloneDirectoryMonitor that runs its own
 * poll loop, passing every argument through unchanged.
 */
package com.alvitra.lib.evfs.mf.admin;

import com.alvitra.lib.evfs.DirectoryMonitor;
import com.alvitra.lib.evfs.FileSortStrategy;
import com.alvitra.lib.evfs.StandaloneDirectoryMonitor;

public class DirectoryMonitorFactory
{
	///////////////////////////////////////////////////////////////////////////
	public static DirectoryMonitor createDirectoryMonitor(String name, String directoryToWatch, boolean recurseRead, FileSortStrategy fileSortStrategy, boolean existingAsCreated)
	{
		// The caller must run or drive the returned monitor itself.
		return new DirectoryMonitor(name, directoryToWatch, recurseRead, fileSortStrategy, existingAsCreated);
	}

	///////////////////////////////////////////////////////////////////////////
	public static StandaloneDirectoryMonitor createStandaloneDirectoryMonitor(String name, String directoryToWatch, boolean recurseRead, FileSortStrategy fileSortStrategy, long watchDelay, boolean existingAsCreated)
	{
		// Uses the six-argument constructor, so the given watchDelay replaces the 200 ms default.
		return new StandaloneDirectoryMonitor(name, directoryToWatch, recurseRead, fileSortStrategy, watchDelay, existingAsCreated);
	}

	///////////////////////////////////////////////////////////////////////////
}
