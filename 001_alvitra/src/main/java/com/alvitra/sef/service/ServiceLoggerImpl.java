/*
 * Service logger that passes a fixed "SERVICE" tag, with the given name, level and time zone, to
 * the shared component-logger base.
 */
package com.alvitra.sef.service;

import com.alvitra.Trace;
import com.alvitra.sef.trace.AbstractComponentLogger;

import java.util.TimeZone;

public class ServiceLoggerImpl extends AbstractComponentLogger implements ServiceLogger {

	public ServiceLoggerImpl(String name, Trace.Level level, TimeZone timeZone) {
		super("SERVICE", name, level, timeZone);
	}
	
}
