package com.alvitra.lib.evfs;

import com.alvitra.sdo.event.FileEvent;

/**
 * The central File Event Service listener interface.
 */
public interface FileEventListener
{
	/**
	 * Called by File Event Service when file event occurs.
	 * 
	 * @param fileEvent File event passed by File Event Service.
	 */
	void onEvent(FileEvent fileEvent);
}
