package com.alvitra.sef.dataspace;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;

/**
 * Exception relating to the Dataspace Manager.
 */
public class DataspaceManagerException extends IAbstractExceptionEvent
  {
    /**
     * Event identifier assigned to every instance by init(); it is what distinguishes manager
     * exceptions from component exceptions.
     */
    public static final String EVENT_ID = "exception.dataspace.Manager";


    /**
     * Constructs an instance of <code>DataspaceManagerException</code> with 
     * a specific error ID and the detail message.
     * @param errorId The error ID.
     * @param message The detail message.
     */
    public DataspaceManagerException(int errorId, String message)
      {
        // Every public constructor passes its arguments unchanged to the base exception event.
        super(errorId, message);
      }


    /**
     * Constructs an instance of <code>DataspaceManagerException</code> with 
     * a specific error ID and the cause of the error.
     * @param errorId The error ID.
     * @param cause The cause of the error.
     */
    public DataspaceManagerException(int errorId, Throwable cause)
      {
        super(errorId, cause);
      }


    /**
     * Constructs an instance of <code>DataspaceManagerException</code> with 
     * a specific error ID, the detail message, and the cause of the error.
     * @param errorId The error ID.
     * @param message The detail message.
     * @param cause The cause of the error.
     */
    public DataspaceManagerException(int errorId, String message, Throwable cause)
      {
        super(errorId, message, cause);
      }


    /**
     * Constructs an instance of <code>DataspaceManagerException</code> with 
     * a specific error ID, message, and severity.
     * @param errorId The error ID.
     * @param message The detail message.
     * @param severity The severity of the error.
     */
    public DataspaceManagerException(int errorId, String message, Severity severity)
      {
        super(errorId, message, severity);
      }


    /**
     * Constructs an instance of <code>DataspaceManagerException</code> with
     * a specific error ID, cause, and severity.
     * @param errorId The error ID.
     * @param cause The cause of the error.
     * @param severity The severity of the error.
     */
    public DataspaceManagerException(int errorId, Throwable cause, Severity severity)
      {
        super(errorId, cause, severity);
      }


    /**
     * Constructs an instance of <code>DataspaceManagerException</code> with 
     * a specific error ID, message, cause, and severity.
     * @param errorId The error ID.
     * @param message The detail message.
     * @param cause The cause of the error.
     * @param severity The severity of the error.
     */
    public DataspaceManagerException(int errorId, String message, Throwable cause, Severity severity)
      {
        super(errorId, message, cause, severity);
      }


    /**
     * Constructs an instance of <code>DataspaceManagerException</code>.
     */
    protected DataspaceManagerException()
      {
        // Protected no-argument form, available to subclasses; it carries no error ID.
        super();
      }


    /**
     * Constructs an instance of <code>DataspaceManagerException</code> with 
     * the specified detail message.
     * @param message The detail message.
     */
    protected DataspaceManagerException(String message)
      {
        super(message);
      }


    /**
     * Sets the event ID and the "DSP" error prefix, which are the same prefix the component
     * exception uses.
     */
    @Override
    protected void init()
      {
        eventId     = EVENT_ID;
        errPrefix   = "DSP";
      }


    @Override
    protected String getPrefix()
      {
        // Human-readable label that separates manager errors from component errors.
        return "Dataspace Manager Exception";
      }


  }
