/*
 * Marker type for loggers used by services; it adds no members.
 */
package com.alvitra.sef.service;

import com.alvitra.sef.trace.ComponentLogger;

public interface ServiceLogger extends ComponentLogger {
}
