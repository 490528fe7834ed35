package com.alvitra.tools.console.terminal;

/**
 * Represents the exceptions thrown by the DLL loader, optionally
 * containing an error code.
 *
 */
public class DllLoaderException extends Exception
{
  private int errorCode;

  /**
   * Constructor. To be used when there is no more user-friendly message
   * to be provided.
   */
  public DllLoaderException()
  {
  }

  /**
   * Constructor. To be normally used for the purposes.
   *
   * @param  message   the detail message. The detail message is saved for
   *           later retrieval by the {@link #getMessage()} method.
   */
  public DllLoaderException(String message)
  {
    super(message);
  }

  /**
   * Constructor.
   *
   * @param  cause     the cause (which is saved for later retrieval by the
   *                   {@link #getCause()} method).  (A null value is permitted,
   *                   and indicates that the cause is nonexistent or unknown.)
   */
  public DllLoaderException(Throwable cause)
  {
    super(cause);
  }

  /**
   * Constructor.
   *
   * @param  message   the detail message. The detail message is saved for
   *           later retrieval by the {@link #getMessage()} method.
   *
   * @param  cause     the cause (which is saved for later retrieval by the
   *                   {@link #getCause()} method).  (A null value is permitted,
   *                   and indicates that the cause is nonexistent or unknown.)
   */
  public DllLoaderException(String message, Throwable cause)
  {
    super(message, cause);
  }

  /**
   * Constructor.
   *
   * @param  message   the detail message. The detail message is saved for
   *           later retrieval by the {@link #getMessage()} method.
   *
   * @param errorCode the error code associated with the exception
   */
  public DllLoaderException(String message, int errorCode)
  {
    this(message);
    this.errorCode = errorCode;
  }

  /**
   * Constructor.
   *
   * @param  cause     the cause (which is saved for later retrieval by the
   *                   {@link #getCause()} method).  (A null value is permitted,
   *                   and indicates that the cause is nonexistent or unknown.)
   *
   * @param errorCode the error code associated with the exception
   */
  public DllLoaderException(Throwable cause, int errorCode)
  {
    this(cause);
    this.errorCode = errorCode;
  }

  /**
   * Constructor.
   *
   * @param  message   the detail message. The detail message is saved for
   *           later retrieval by the {@link #getMessage()} method.
   *
   * @param  cause     the cause (which is saved for later retrieval by the
   *                   {@link #getCause()} method).  (A null value is permitted,
   *                   and indicates that the cause is nonexistent or unknown.)
   *
   * @param errorCode the error code associated with the exception
   */
  public DllLoaderException(String message, Throwable cause, int errorCode)
  {
    this(message, cause);
    this.errorCode = errorCode;
  }

  /**
   * Returns the error code.
   *
   * @return the error code associated with the exception.
   */
  public int getErrorCode()
  {
    return errorCode;
  }

  public String toString()
  {
    return "DLL Loader Exception: " + getMessage() +
        (getCause() != null && getCause().getMessage() != null ? " Cause: " + getCause().getMessage() : "");
  }
}
