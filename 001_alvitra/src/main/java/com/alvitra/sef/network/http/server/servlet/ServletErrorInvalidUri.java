package com.alvitra.sef.network.http.server.servlet;

import javax.servlet.http.HttpServletResponse;

/**
 * This exception is thrown when invalid URI is detected and reported to client.
 */

public class ServletErrorInvalidUri extends ServletError
{
    /**
     * This constructor is used to create the servlet invalid URI exception.
     *
     * @param description - error description
     * @param cause - error cause
     */
    public ServletErrorInvalidUri(String description, Exception cause)
    {
        super(HttpServletResponse.SC_BAD_REQUEST, "URL", description, cause);
    }

    /**
     * This constructor is used to create the servlet invalid URI exception with empty cause.
     *
     * @param description - error description
     */
    public ServletErrorInvalidUri(String description)
    {
        this(description, null);
    }
}
