package com.alvitra.sef.network.http.server.authentication.oauth2.servlet;

import com.alvitra.Trace;
import com.alvitra.sef.network.http.server.authentication.oauth2.OAuthErrorException;
import com.alvitra.sef.network.http.server.authentication.oauth2.OAuthTokenProvider;
import com.alvitra.sef.network.http.server.authentication.oauth2.response.OAuthErrorResponse;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the /security/oauth2 servlets. GET and POST requests go to doProcessRequest; an OAuth2
 * error is replied as an OAuth2 error response.
 */
public abstract class AbstractOAuthServlet extends HttpServlet {

    protected abstract void doProcessRequest(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException, OAuthErrorException;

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
            doProcessRequest(req, res);
        } catch (OAuthErrorException exception) {
            Trace.logError(this, "OAuth request '" + req.getRequestURI() + "' failed: " + exception.getMessage());
            processException(req, res, exception);
        }
    }

    /**
     * Replies the error, to its redirect uri if it has one.
     */
    protected void processException(HttpServletRequest req, HttpServletResponse res, OAuthErrorException exception)
            throws ServletException, IOException {
        OAuthErrorResponse.build(exception).reply(res);
    }

    /**
     * The provider that AuthenticationManager.initServlets stored in the servlet context.
     */
    protected OAuthTokenProvider getProvider() {
        return (OAuthTokenProvider) getServletContext().getAttribute(OAuthTokenProvider.ATTRIBUTE);
    }
}
