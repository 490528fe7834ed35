/*
 * Answers any request with the providers held by the provider manager, built into a delegate
 * authentication response and written to the servlet response; it reads no request parameter and
 * changes nothing.
 */
package com.alvitra.sef.network.http.server.authentication.delegate.servlet;

import com.alvitra.sef.network.http.server.authentication.delegate.DelegateAuthenticationException;
import com.alvitra.sef.network.http.server.authentication.delegate.DelegateAuthenticationResponse;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DelegateListServlet extends AbstractDelegateServlet
{

    @Override
    protected void onProcessRequest(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException, DelegateAuthenticationException
    {
        DelegateAuthenticationResponse.build(getProviderManager().getProviders()).reply(res);
    }
    
}
