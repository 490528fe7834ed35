package com.alvitra.ds.schema.collection.tspace.etable;

import com.alvitra.ds.core.CollectionWindowType;

import java.util.concurrent.TimeUnit;

/**
 * Window settings of a windowed Table, which can be one of:
 * <ul>
 * <li>sliding size windows
 * <li>sliding time windows
 * <li>batch size windows
 * <li>batch time windows
 * </ul>
 */
public interface TimeWindowFactoryInterface 
{
	/**
	 * Get the WindowType of this windowed Table.
	 */
	public CollectionWindowType getWindowType();
	
	/**
	 * Set the WindowType of this windowed Table.
	 */
	public void setWindowType(CollectionWindowType windowType);
	
	/**
	 * Get the value associated with the window type (SIZE for SIZE windows)
	 */
	public long getWindowSize();
	
	/**
	 * Set the value associated with the window type (SIZE for SIZE windows)
	 */
	public void setWindowSize(long size);
	
	/**
	 * Get the TimeUnit associated with the window type (TIME for TIME windows). Can be null for size windows.
	 */
	public TimeUnit getTimeWindowUnit();
	
	/**
	 * Set the TimeUnit associated with the window type (TIME for TIME windows). Can be null for size windows.
	 */
	public void setTimeWindowUnit(TimeUnit unit);
	
	/**
	 * Get the CHECK INTERVAL value of this windowed Table.
	 */
	public long getWindowCheckInterval();
	
	/**
	 * Set the CHECK INTERVAL value of this windowed Table.
	 */
	public void setWindowCheckInterval(long interval);
	
	/**
	 * Get the TimeUnit associated with the CHECK INTERVAL.
	 */
	public TimeUnit getWindowCheckIntervalUnit();
	
	/**
	 * Set the TimeUnit associated with the CHECK INTERVAL.
	 */
	public void setWindowCheckIntervalUnit(TimeUnit unit);

}
