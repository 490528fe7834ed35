/*
 * Wraps a login request: the base constructor rejects any method other than POST and requires
 * non-empty login and password parameters, and the getters read those same parameters back.
 */
package com.alvitra.sef.network.http.server.authentication.oauth2.request;

import com.alvitra.sef.network.http.server.authentication.oauth2.OAuthErrorException;
import com.alvitra.sef.network.http.server.authentication.oauth2.OAuthUtils;

import javax.servlet.http.HttpServletRequest;

public class OAuthAuthenticateRequest extends OAuthRequest {
    public OAuthAuthenticateRequest(HttpServletRequest request) throws OAuthErrorException {
        super(request);
    }

    @Override
    protected void onValidateMethod() throws OAuthErrorException {
        // The comparison is case-sensitive; the thrown exception passes through the base
        // validate() before it leaves the constructor.
        if (!request.getMethod().equals("POST")) {
            throw OAuthUtils.handleOAuthErrorException("Method not set to POST.");
        }
    }

    protected void onValidateContent() throws OAuthErrorException {

    }

    @Override
    protected void onValidate() throws OAuthErrorException {
        // Check to make sure they are both present
        validateParameterNotEmpty("login");
        // Checked after login, so a request missing both reports only login.
        validateParameterNotEmpty("password");
    }

    public String getUsername() {
        return getParam("login");
    }

    public String getPassword() {
        return getParam("password");
    }
}
