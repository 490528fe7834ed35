package com.alvitra.sef.network.http.server.jetty;

import org.eclipse.jetty.server.RequestLog;
import org.eclipse.jetty.server.handler.RequestLogHandler;

/**
 * Request log handler that is given its request log when it is created; the log is started and
 * stopped with the handler.
 */
public class CustomizedRequestLogHandler extends RequestLogHandler
{
    public CustomizedRequestLogHandler(RequestLog requestLog)
    {
        setRequestLog(requestLog);
    }
}
