package com.alvitra.service.osf.clients;

/**
 * Thrown to indicate that a client factory could not be configured.
 */
public class ClientFactoryConfigurationException extends Exception
{

    /**
     * Constructs an ClientFactoryConfigurationException with no detail message.
     */
    public ClientFactoryConfigurationException()
    {
    }

    /**
     * Constructs an ClientFactoryConfigurationException with the specified detail
     * message.
     *
     * @param s
     *          the detail message
     */
    public ClientFactoryConfigurationException(String s)
    {
        super(s);
    }

    /**
     * Constructs an ClientFactoryConfigurationException with the specified cause
     * @param throwable source throwable exception
     */
    public ClientFactoryConfigurationException(Throwable throwable) {
        // The message is taken from the cause. A null throwable throws NullPointerException.
        super(throwable.getMessage(), throwable);
    }


    /**
     * Constructs an ClientFactoryConfigurationException with the specified detail
     * message and cause.  Note that the detail message associated with
     * <code>cause</code> is <i>not</i> automatically incorporated into
     * this exception's detail message.
     *
     * @param message the detail message (which is saved for later retrieval
     *                by the {@link #getMessage()} method).
     * @param cause   the cause (which is saved for later retrieval by the
     *                {@link #getCause()} method).  (A <tt>null</tt> value is permitted,
     *                and indicates that the cause is nonexistent or unknown.)
     */
    public ClientFactoryConfigurationException(String message, Throwable cause) {
        // The message and cause are stored separately. The cause's text is not merged into the
        // message.
        super(message, cause);
    }


}
