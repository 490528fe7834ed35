package com.alvitra.ds.analyze.finder;

/**
 * Matches TIMER_NAME in SYS.TIMERS; parent is the owning dataspace.
 */
public class TimerFinder extends SchemaTypeFinder {
	public TimerFinder() {		
		super("Timer","SYS","TIMERS","TIMER_NAME","DATASPACE_NAME");
	}
}
