/*
 * Wraps the rest of the Jetty handler chain so that each request gets the trigger's body size
 * limit before handling and has its event posted after handling. The post is in a finally block,
 * so it also runs when a downstream handler throws. The trigger must be set before the first
 * request arrives.
 */
package com.alvitra.sef.network.http.server.jetty;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.HandlerWrapper;

public class HTTPRequestTriggerHandler extends HandlerWrapper
{

    private HTTPRequestTrigger httpRequestTrigger;

    public void setHTTPRequestTrigger(HTTPRequestTrigger httpRequestTrigger) {
        this.httpRequestTrigger = httpRequestTrigger;
    }

    @Override
    public void handle(String path,
                       Request baseRequest,
                       HttpServletRequest request,
                       HttpServletResponse response) throws IOException, ServletException
    {
        try {
            httpRequestTrigger.setupRequest(request);
            super.handle(path, baseRequest, request, response);
        } finally {
            httpRequestTrigger.post(request);
        }
    }
}
