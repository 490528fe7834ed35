/*
 * Reports a 404 error with the URL prefix. The string-only constructors build the message from a
 * path, and optionally a servlet name, and have no cause.
 */
package com.alvitra.sef.network.http.server.servlet;

import javax.servlet.http.HttpServletResponse;

public class ServletErrorNotFound extends ServletError
{
    public ServletErrorNotFound(String description, Exception cause)
    {
        super(HttpServletResponse.SC_NOT_FOUND, "URL", description, cause);
    }

    public ServletErrorNotFound(String uri)
    {
        this("Path '" + uri + "' not found.", (Exception)null);
    }

    public ServletErrorNotFound(String uri, String servletName)
    {
        this("Path '" + uri + "' not found in servlet " + servletName + ".", (Exception)null);
    }
}
