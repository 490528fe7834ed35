/*
 * Returns the user info held in the delegate authentication context that matches the token
 * parameter, built into a delegate authentication response and written to the servlet response.
 */
package com.alvitra.sef.network.http.server.authentication.delegate.servlet;

import com.alvitra.sef.network.http.server.authentication.delegate.DelegateAuthenticationContext;
import com.alvitra.sef.network.http.server.authentication.delegate.DelegateAuthenticationException;
import com.alvitra.sef.network.http.server.authentication.delegate.DelegateAuthenticationResponse;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DelegateUserInfoServlet extends AbstractDelegateServlet
{

    @Override
    protected void onProcessRequest(HttpServletRequest req, HttpServletResponse res) 
            throws ServletException, IOException, DelegateAuthenticationException
    {
        String token = req.getParameter("token");
        // A missing token is rejected before any lookup.
        if (token == null)
        {
            throw new DelegateAuthenticationException(
                    "invalid_request", 
                    "Missing URL parameter 'token'.");
        }
        DelegateAuthenticationContext context = getProviderManager().getContextByToken(token);
        if (context == null)
        {
            // Unlike revocation, which answers 200 for an unknown token, a null context here is an
            // error. Whatever the reason for the null, the result is the same invalid_request.
            throw new DelegateAuthenticationException(
                    "invalid_request", 
                    "Token is expired or invalid.");
        }
        DelegateAuthenticationResponse.build(context.getUserInfo()).reply(res);
    }

}
