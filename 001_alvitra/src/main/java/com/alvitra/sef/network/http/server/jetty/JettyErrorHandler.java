package com.alvitra.sef.network.http.server.jetty;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.handler.ErrorHandler;

/**
 * Error pages of the HTTP server: the status and message, without stack traces and without the
 * name and version of the server.
 */
public class JettyErrorHandler extends ErrorHandler
{
    public JettyErrorHandler()
    {
        setShowStacks(false);
    }

    @Override
    protected void writeErrorPageBody(HttpServletRequest request, Writer writer, int code, String message, boolean showStacks)
        throws IOException
    {
        writeErrorPageMessage(request, writer, code, message, request.getRequestURI());
        if (showStacks)
            writeErrorPageStacks(request, writer);
    }
}
