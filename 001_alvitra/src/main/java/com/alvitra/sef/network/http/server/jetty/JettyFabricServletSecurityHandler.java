/*
 * Guards the wrapped handler chain with authentication: each request not yet handled is passed to
 * the authenticator that the authentication manager picks for it. When that succeeds and the
 * manager supplies a fabric connections provider, a connection must also be acquired. Requests
 * that end as OK or NO_NEED have their session touched and continue down the chain; any other
 * outcome is posted to the request trigger as AUTH_FAILED, and the request is marked handled. Both
 * setters must have run before the first request, since the fields are used without null checks.
 */
package com.alvitra.sef.network.http.server.jetty;

import com.alvitra.sef.network.http.server.authentication.AuthenticationHelper;
import com.alvitra.sef.network.http.server.authentication.AuthenticationManager;
import com.alvitra.sef.network.http.server.authentication.Authenticator;
import com.alvitra.sef.network.http.server.jetty.fabric.FabricConnectionsProvider;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.HandlerWrapper;

public class JettyFabricServletSecurityHandler extends HandlerWrapper
{
    private AuthenticationManager authenticationManager;
    private HTTPRequestTrigger httpRequestTrigger;
    
    public void seAuthenticationManager(AuthenticationManager authenticationManager)
    {
        this.authenticationManager = authenticationManager;
    }
    
    public void setHTTPRequestTrigger(HTTPRequestTrigger httpRequestTrigger)
    {
        this.httpRequestTrigger = httpRequestTrigger;
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        if (baseRequest.isHandled())
            return;
        
        Authenticator.Authentication authentication = null;

        // Saved so that the finally block can put it back even when authentication throws.
        // Authenticators therefore see the derived path, while handlers further down see the
        // original one.
        String oldContextPath = baseRequest.getContextPath();
        try
        {
            // temporarily set the context path while authenticating; the original value is restored below
            if (oldContextPath == null || oldContextPath.length() == 0)
                baseRequest.setContextPath(AuthenticationHelper.getRequestContextPath(request));

            authentication = authenticationManager.getAuthenticator(request).authenticate(request, response);

            if (authentication == Authenticator.Authentication.OK)
            {
                FabricConnectionsProvider provider = authenticationManager.getFabricConnectionsProvider(request);
                // An OK result is downgraded to FAILED when no connection could be acquired.
                if (provider != null)
                    authentication = provider.provideAndAcquireConnection(request, response) != null ?
                            Authenticator.Authentication.OK :
                            Authenticator.Authentication.FAILED;
            }
        }
        
        finally
        {
            baseRequest.setContextPath(oldContextPath);
        }
        
        if (authentication == Authenticator.Authentication.OK || authentication == Authenticator.Authentication.NO_NEED)
        {
            AuthenticationHelper.touchSession(request.getSession());
            super.handle(target, baseRequest, request, response);
        }
        
        else
        {
            httpRequestTrigger.post(request, HTTPRequestTrigger.OperationType.AUTH_FAILED);
            // Marking the request handled stops later handlers from processing the rejected
            // request.
            baseRequest.setHandled(true);
        }
    }
}
