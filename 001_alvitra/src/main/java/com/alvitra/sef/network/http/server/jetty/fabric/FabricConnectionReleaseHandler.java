package com.alvitra.sef.network.http.server.jetty.fabric;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.HandlerWrapper;

/**
 * Wraps the handler chain so that the fabric connection a request acquired from its provider is
 * released once the request has been handled, whether it succeeded or not.
 */
public class FabricConnectionReleaseHandler extends HandlerWrapper
{
    @Override
    public void handle(String target,
                       Request baseRequest,
                       HttpServletRequest request,
                       HttpServletResponse response) throws IOException, ServletException
    {
        try {
            super.handle(target, baseRequest, request, response);
        } finally {
            FabricConnectionsProvider.releaseConnectionForRequest(request);
        }
    }
}
