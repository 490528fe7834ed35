package com.alvitra.ds;

import com.alvitra.sef.trace.ComponentLogger;

/**
 * Component logger of the dataspace. Base interface.
 * 
 */
public interface DataspaceLogger extends ComponentLogger {
}
