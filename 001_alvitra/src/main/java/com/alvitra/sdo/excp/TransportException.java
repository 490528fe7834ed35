/*
 * Exception event for transport failures, usually wrapping a JMS error. Beside the base numeric
 * code it keeps a string error code, a connection name and a component name, which the setters can
 * fill in after construction. The JMS and string-code constructors fix the numeric code at 1025
 * and keep the string code. The other constructors leave the string code null.
 */
package com.alvitra.sdo.excp;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;

import javax.jms.JMSException;

public class TransportException extends IAbstractExceptionEvent {
    public static final String EVENT_ID = "exception.mpi.Transport";
    /**
     * Defaults to ".." until setConnectionName runs, while componentName and errorCode start as
     * null.
     */
    private String connName = "..";
    private String componentName = null;
    private String errorCode = null;

    /**
     * Takes both the message and the provider-specific code from the JMSException, so jmse must
     * not be null.
     */
    public TransportException(JMSException jmse) {
        super(1025, jmse.getMessage());
        this.errorCode = jmse.getErrorCode();
    }

    public TransportException(String errorCode, String errorMessage) {
        super(1025, errorMessage);
        this.errorCode = errorCode;
    }

    public TransportException(int errcode, String message) {
        super(errcode, message);
    }

    public TransportException(int errcode, Throwable cause) {
        super(errcode, cause);
    }

    public TransportException(int errcode, String message, Throwable cause) {
        super(errcode, message, cause);
    }
    
    public TransportException(int errcode, String message, Severity severity) {
        super(errcode, message, severity);
    }

    public TransportException(int errcode, Throwable cause, Severity severity) {
        super(errcode, cause, severity);
    }

    public TransportException(int errcode, String message, Throwable cause, Severity severity) {
        super(errcode, message, cause, severity);
    }

    /**
     * Each setter calls assertState before assigning, so the value changes only when that check
     * returns normally.
     */
    public void setErrorCode(String errorCode){
        assertState();
        this.errorCode = errorCode;
    }

    @Override
    public String getErrorCodeAsString(){
        return errorCode;
    }

    public void setConnectionName(String connName){
        assertState();
        this.connName = connName;
    }

    public String getConnectionName(){
        return connName;
    }

    public void setComponentName(String componentName){
        assertState();
        this.componentName = componentName;
    }

    public String getComponentName(){
        return this.componentName;
    }

    @Override
    protected void init() {
        eventId = EVENT_ID;
        errPrefix = "MPI";
    }

    @Override
    protected String getPrefix() {
        return "Transport Exception"; 
    }

    @SuppressWarnings("unused")
    protected TransportException(){
        super();
    }

    @SuppressWarnings("unused")
    protected TransportException(String message) {
        super(message);
    }
}
