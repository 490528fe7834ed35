package com.alvitra.service.osf.evh;

/**
 * <p>IllegalHandlerStateException</p>
 * 
 * An Event Handler should throw this exception when its state
 * becomes invalid. Examples of this include:<br/><br/>
 * 
 *     1) an IOException occurred during an operation.<br/>
 *     2) an InternalException occurred during an operation.<br/><br/>
 */
public class IllegalHandlerStateException extends EventHandlerException
{
  /**
   * Holds the message. getMessage() returns this field, not the message kept by Throwable.
   */
  private String excp;
  private Exception linkedException;

  public IllegalHandlerStateException()
  {
    super();
  }

  /**
   * @param exception the underlying cause.
   */
  public IllegalHandlerStateException(Throwable exception)
  {
    super(exception);
    // Copies the cause's message, so getMessage() matches it. exception must be non-null.
    this.excp = exception.getMessage();
  }

  /**
   * @param exception the message returned by getMessage().
   * @param assumeInitCause if true, the message refers to the linked Exception.
   */
  public IllegalHandlerStateException(String exception, boolean assumeInitCause)
  {
    // This constructor sets no cause. Call setLinkedException() afterwards so the "see Linked
    // Exception" note points at something.
    if(assumeInitCause == true)
    {
      this.excp = exception+" (see Linked Exception for initial cause)";
    }
    else
    {
      this.excp = exception;
    }
  }
  
  /** (non-Javadoc)
   * @see java.lang.Throwable#getMessage()
   */
  @Override
  public String getMessage()
  {
    return this.excp;
  }
  
  /**
   * Returns the linked Exception.
   * @return an Exception.
   */
  public Exception getLinkedException()
  {
    return this.linkedException;
  }

  /**
   * Sets the linked Exception.
   * @param ex the Exception returned as a linked Exception.
   */
  public void setLinkedException(Exception ex)
  {
    // initCause() can be applied only once. It throws IllegalStateException if a cause already
    // exists, for example one set by the Throwable constructor.
    this.linkedException = ex;
    // set the initial cause
    initCause(ex);
  }
  
}
