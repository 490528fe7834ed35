/*
 * Funnels GET and POST requests of the delegate servlets into one subclass hook and turns its
 * authentication errors into replies. doGet and doPost both call processRequest, which calls
 * onProcessRequest. A DelegateAuthenticationException is logged with the request URI and replied
 * through DelegateAuthenticationResponse.build. ServletException and IOException pass on to the
 * container unchanged. Subclasses reach shared state through getProviderManager, which reads it
 * from the servlet context.
 */
package com.alvitra.sef.network.http.server.authentication.delegate.servlet;

import com.alvitra.Trace;
import com.alvitra.sef.network.http.server.authentication.delegate.DelegateAuthenticationException;
import com.alvitra.sef.network.http.server.authentication.delegate.DelegateAuthenticationProviderManager;
import com.alvitra.sef.network.http.server.authentication.delegate.DelegateAuthenticationResponse;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the /security/delegate servlets. GET and POST requests go to onProcessRequest; a
 * delegate authentication error is replied in OAuth2 form, to its redirect uri if it has one.
 */
public abstract class AbstractDelegateServlet extends HttpServlet {

    /**
     * Each servlet writes its own reply on success and throws DelegateAuthenticationException to
     * have the error replied for it.
     */
    protected abstract void onProcessRequest(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException, DelegateAuthenticationException;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        processRequest(req, res);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        processRequest(req, res);
    }

    protected void processRequest(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        try {
            onProcessRequest(req, res);
        } catch (DelegateAuthenticationException exception) {
            // Logged before replying, so the failure is recorded even if the reply then fails with
            // IOException.
            Trace.logError(this, "Delegate authentication request '" + req.getRequestURI() + "' failed: " + exception.getMessage());
            DelegateAuthenticationResponse.build(exception).reply(res);
        }
    }

    /**
     * The manager that DelegateAuthenticationProviderManager.initServlets stored in the servlet
     * context.
     */
    protected DelegateAuthenticationProviderManager getProviderManager() {
        // Gives null if nothing was stored under the attribute, and fails with ClassCastException
        // if an object of another type was.
        return (DelegateAuthenticationProviderManager) getServletContext().getAttribute(DelegateAuthenticationProviderManager.ATTRIBUTE);
    }
}
