/*
 * Measures wall-clock time in milliseconds from construction or start(); until stop() is called,
 * durations are measured against the current time.
 */
package com.alvitra.ds.replication;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

public class DurationTimer {
	private long startTime = 0;
	private long stopTime = 0;

	public DurationTimer() {
		start();
	}

	public void start() {
		startTime = System.currentTimeMillis();
		stopTime = 0;
	}
	
	public void stop() {
		stopTime = System.currentTimeMillis();
	}
	
	public long getDuration() {
		return getDuration(TimeUnit.MILLISECONDS);
	}
	
	public long getDuration(TimeUnit unit) {
		long t = stopTime;
		if (t == 0) {
			t = System.currentTimeMillis();
		}
		return unit.convert(t - startTime, TimeUnit.MILLISECONDS);
	}

	public String getDurationString() {
		// Strips "PT" from the ISO-8601 duration, puts a space after each unit but the last, and
		// lowercases it; for example, 3723500 ms gives "PT1H2M3.5S" and then "1h 2m 3.5s".
		return Duration.ofMillis(getDuration()).toString().substring(2).replaceAll("(\\d[HMS])(?!$)", "$1 ").toLowerCase();
	}
	
	public long getStartTime() {
		return startTime;
	}
}
