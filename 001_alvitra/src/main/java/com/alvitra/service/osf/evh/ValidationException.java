package com.alvitra.service.osf.evh;

/**
 * <p>ValidationException</p>
 * <p>Represents an exception thrown during validation.</p>
 */
public class ValidationException extends Exception
{
  private String excp = null;

  public ValidationException()
  {
    super();
  }

  /**
   * @param exception the underlying cause.
   */
  public ValidationException(Throwable exception)
  {
    // excp stays null here, so the overridden getMessage() returns null even when the cause has a
    // message.
    super(exception);
  }

  /**
   * @param exception the message returned by getMessage().
   */
  public ValidationException(String exception)
  {
    // No cause is recorded. The message lives only in excp.
    excp = exception;
  }

  @Override
  public String getMessage()
  {
    return this.excp;
  }
}
