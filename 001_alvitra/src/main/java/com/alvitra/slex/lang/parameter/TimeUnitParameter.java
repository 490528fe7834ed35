/*
 * Enumeration parameter for time unit names, with static conversion between those names and
 * TimeUnit.
 */
package com.alvitra.slex.lang.parameter;

import java.util.concurrent.TimeUnit;

/**
 * Incorporates an enumeration parameter for time unit names
 */
public class TimeUnitParameter extends EnumParameter {

	/**
	 * Constructor.
	 */
	public TimeUnitParameter() {
		super("");
		addPossibleValue("sec");
		addPossibleValue("min");
		addPossibleValue("hr");
		addPossibleValue("days");
	}
	
	/**
	 * The comparison ignores case, so "MIN" gives MINUTES; any other text, null included, throws
	 * IllegalArgumentException.
	 */
	public static TimeUnit parseValue(String value) {
		if ("sec".equalsIgnoreCase(value)) {
			return TimeUnit.SECONDS;
		} else if ("min".equalsIgnoreCase(value)) {
			return TimeUnit.MINUTES;
		} else if ("hr".equalsIgnoreCase(value)) {
			return TimeUnit.HOURS;
		} else if ("days".equalsIgnoreCase(value)) {
			return TimeUnit.DAYS;
		} else {
			throw new IllegalArgumentException("Unknown time unit '" + value + "'.");
		}
	}
	
	/**
	 * Only sec, min, hr and days round-trip through parseValue; nanos, micros and ms are produced
	 * here but rejected there.
	 */
	public static String getName(TimeUnit value) {
		switch (value) {
		case NANOSECONDS: return "nanos";
		case MICROSECONDS: return "micros";
		case MILLISECONDS: return "ms";
		case SECONDS: return "sec";
		case MINUTES: return "min";
		case HOURS: return "hr";
		case DAYS: return "days";
		default: return "none";	
		}
	}
}
