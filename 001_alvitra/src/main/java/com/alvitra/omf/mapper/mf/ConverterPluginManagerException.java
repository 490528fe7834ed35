/*
 * Exception event raised by ConverterPluginManager, passing a numeric code, message, cause and
 * severity in various combinations to the IAbstractExceptionEvent base.
 */
package com.alvitra.omf.mapper.mf;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;

public class ConverterPluginManagerException extends IAbstractExceptionEvent {
    public static final String EVENT_ID = "exception.omf.ConverterManager";
    
    public ConverterPluginManagerException(int code, String message) {
        super(code, message);
    }
    
    public ConverterPluginManagerException(int code, Throwable throwable) {
        super(code, throwable);
    }
    
    public ConverterPluginManagerException(int code, String message, Throwable throwable) {
        super(code, message, throwable);
    }
    
    public ConverterPluginManagerException(int code, String message, Severity severity) {
        super(code, message, severity);
    }
    
    public ConverterPluginManagerException(int code, Throwable throwable, Severity severity) {
        super(code, throwable, severity);
    }
    
    public ConverterPluginManagerException(int code, String message, Throwable throwable, Severity severity) {
        super(code, message, throwable, severity);
    }

    protected ConverterPluginManagerException() {
        super();
    }
    
    /**
     * ConverterPluginManager, in the same package, uses this message-only form for load,
     * instantiation and repository binding failures that carry no code.
     */
    protected ConverterPluginManagerException(String message) {
        super(message);
    }
    
    /**
     * This hook tags every instance with EVENT_ID and the "OMF" error prefix.
     */
    @Override
    protected void init() {
        eventId = EVENT_ID;
        errPrefix = "OMF";
    }
    
    @Override
    protected String getPrefix() {
        return "Converter Manager Exception";
    }
}
