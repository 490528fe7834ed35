package com.alvitra.repository.cli;

import com.alvitra.sdo.IAbstractExceptionEvent;
import com.alvitra.sdo.enums.Severity;

/**
 * General RepositoryAccessor interface exception
 */
public class RepositoryAccessorException extends IAbstractExceptionEvent
{

  /**
   * Event identifier given to every instance by init. Code that matches or routes events by id
   * depends on this exact text.
   */
  public static final String EVENT_ID = "exception.repository.Accessor";

  /**
   * Construct with targeted error code and message
   * 
   * @param errorCode Error Code
   * @param message Error message
   */
  public RepositoryAccessorException( int errorCode, String message )
  {
    // Error code and message are both passed straight up, with no wrapping or translation here.
    super( errorCode, message );
  }

  /**
   * Construct with targeted error code and message derrived of causal Throwable
   * 
   * @param errorCode Error Code
   * @param t Causal Throwable
   */
  public RepositoryAccessorException( int errorCode, Throwable t )
  {
    super( errorCode, t );
  }

  /**
   * Construct with targeted error code, message and message derived of causal Throwable
   * 
   * @param errorCode Error Code
   * @param message Error message
   * @param t Causal Throwable
   */
  public RepositoryAccessorException( int errorCode, String message, Throwable t )
  {
    super( errorCode, message, t );
  }

  /**
   * Construct with targeted error code, message and explicit targeted severity
   * 
   * @param errorCode Error Code
   * @param message Error message
   * @param severity Severity
   */
  public RepositoryAccessorException( int errorCode, String message, Severity severity )
  {
    super( errorCode, message, severity );
  }

  /**
   * Construct with targeted error code, message derived of causal Throwable and explicit targeted severity
   * 
   * @param errorCode Error Code
   * @param t Causal Throwable
   * @param severity Severity
   */
  public RepositoryAccessorException( int errorCode, Throwable t, Severity severity )
  {
    super( errorCode, t, severity );
  }

  /**
   * Construct with targeted error code, message, message derived of causal Throwable and explicit targeted severity
   * 
   * @param errorCode Error Code
   * @param message Error message
   * @param t Causal Throwable
   * @param severity Severity
   */
  public RepositoryAccessorException( int errorCode, String message, Throwable t, Severity severity )
  {
    super( errorCode, message, t, severity );
  }

  /**
   * Construct with absent error code and empty message
   */
  protected RepositoryAccessorException()
  {
    // Protected, so only subclasses and classes in this package can build an exception without an
    // error code.
    super();
  }

  /**
   * Construct with absent error code and message
   * 
   * @param message Error message
   */
  protected RepositoryAccessorException( String message )
  {
    super( message );
  }


  /**
   * Initializer to bind eventId and errPrefix
   */
  @Override
  protected void init()
  {
    // Every instance of this class gets the same event id, whichever constructor created it.
    eventId = EVENT_ID;
    // Short prefix used alongside error codes. It is separate from the longer display name
    // returned by getPrefix.
    errPrefix = "REP";
  }

  /**
   * Specify prefix
   * 
   * @return Exception name as prefix
   */
  @Override
  protected String getPrefix()
  {
    // Fixed human-readable name for this exception type, independent of error code and severity.
    return "Repository Accessor Exception";
  }

}
