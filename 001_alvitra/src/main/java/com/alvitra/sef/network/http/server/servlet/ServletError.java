package com.alvitra.sef.network.http.server.servlet;

import com.alvitra.sdo.IAbstractExceptionEvent;

/**
 * This exception details the servlet error.
 */

public class ServletError extends Exception
{
    private int    status;
    private String errorPrefix;

    /**
     * This constructor is used to create the servlet error exception.
     *
     * @param status - HTTP status
     * @param errorPrefix - error prefix
     * @param description - error description
     * @param cause - error cause
     */

    public ServletError(int status, String errorPrefix, String description, Exception cause)
    {
        super(description, cause);

        this.status = status;
        this.errorPrefix = errorPrefix;
    }

    /**
     * This constructor is used to create the server error exception with empty cause.
     *
     * @param status - HTTP status
     * @param errorPrefix - error prefix
     * @param description - error description
     */

    public ServletError(int status, String errorPrefix, String description)
    {
        this(status, errorPrefix, description, null);
    }

    /**
     * This constructor is used to create the server error exception provided exception event object as a cause.
     *
     * @param description - error description
     * @param cause - error cause
     */

    public ServletError(String description, IAbstractExceptionEvent cause)
    {
        this(500, cause.getErrorPrefix(), description, cause);
    }

    public int getStatus()
    {
        return status;
    }

    public String getErrorPrefix()
    {
        return errorPrefix;
    }
}
