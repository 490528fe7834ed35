package com.alvitra.sef.dataspace;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;

/**
 * Exception relating to the Dataspace Component.
 */
public class DataspaceComponentException extends IAbstractExceptionEvent
  {
    /**
     * Event identifier assigned to every instance by init(); it tells dataspace component
     * exceptions apart from dataspace manager exceptions.
     */
    public static final String EVENT_ID = "exception.dataspace.Component";


    /**
     * Constructs an instance of <code>DataspaceComponentException</code> with 
     * a specific error ID and the detail message.
     * @param errorId The error ID.
     * @param message The detail message.
     */
    public DataspaceComponentException(int errorId, String message)
      {
        // Every public constructor delegates unchanged to the base exception event, so the
        // identifier and prefix come only from init() and getPrefix().
        super(errorId, message);
      }


    /**
     * Constructs an instance of <code>DataspaceComponentException</code> with 
     * a specific error ID and the cause of the error.
     * @param errorId The error ID.
     * @param cause The cause of the error.
     */
    public DataspaceComponentException(int errorId, Throwable cause)
      {
        super(errorId, cause);
      }


    /**
     * Constructs an instance of <code>DataspaceComponentException</code> with 
     * a specific error ID, the detail message, and the cause of the error.
     * @param errorId The error ID.
     * @param message The detail message.
     * @param cause The cause of the error.
     */
    public DataspaceComponentException(int errorId, String message, Throwable cause)
      {
        super(errorId, message, cause);
      }


    /**
     * Constructs an instance of <code>DataspaceComponentException</code> with 
     * a specific error ID, message, and severity.
     * @param errorId The error ID.
     * @param message The detail message.
     * @param severity The severity of the error.
     */
    public DataspaceComponentException(int errorId, String message, Severity severity)
      {
        super(errorId, message, severity);
      }


    /**
     * Constructs an instance of <code>DataspaceComponentException</code> with
     * a specific error ID, cause, and severity.
     * @param errorId The error ID.
     * @param cause The cause of the error.
     * @param severity The severity of the error.
     */
    public DataspaceComponentException(int errorId, Throwable cause, Severity severity)
      {
        super(errorId, cause, severity);
      }


    /**
     * Constructs an instance of <code>DataspaceComponentException</code> with 
     * a specific error ID, message, cause, and severity.
     * @param errorId The error ID.
     * @param message The detail message.
     * @param cause The cause of the error.
     * @param severity The severity of the error.
     */
    public DataspaceComponentException(int errorId, String message, Throwable cause, Severity severity)
      {
        super(errorId, message, cause, severity);
      }


    /**
     * Constructs an instance of <code>DataspaceComponentException</code>.
     */
    protected DataspaceComponentException()
      {
        // Protected no-argument form, available to subclasses; it carries no error ID.
        super();
      }


    /**
     * Constructs an instance of <code>DataspaceComponentException</code> with 
     * the specified detail message.
     * @param message The detail message.
     */
    protected DataspaceComponentException(String message)
      {
        super(message);
      }


    /**
     * Sets the event ID and the "DSP" error prefix; the manager exception uses the same prefix, so
     * only the event ID separates the two.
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
        // Human-readable label for this exception kind, distinct from the manager's label.
        return "Dataspace Component Exception";
      }


  }
