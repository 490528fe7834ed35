/*
 * Concrete dataspace logger whose behaviour comes entirely from the shared component logger base.
 */
package com.alvitra.ds;

import com.alvitra.Trace;
import com.alvitra.sef.trace.AbstractComponentLogger;

import java.util.TimeZone;

public class DataspaceLoggerImpl extends AbstractComponentLogger implements DataspaceLogger {

    public DataspaceLoggerImpl(String sourceName, Trace.Level level, 
            TimeZone serverTimeZone) {
        // The component name is fixed to DATASPACE, so only source name, level and time zone vary.
        super("DATASPACE", sourceName, level, serverTimeZone);
    }
}
