/*
 * Checks a token-revocation request: GET or POST is accepted, and non-empty token and client_id
 * are required, with token checked first, so it is the one reported when both are missing;
 * getToken returns the token parameter.
 */
package com.alvitra.sef.network.http.server.authentication.oauth2.request;

import com.alvitra.sef.network.http.server.authentication.oauth2.OAuthErrorException;
import com.alvitra.sef.network.http.server.authentication.oauth2.OAuthUtils;

import javax.servlet.http.HttpServletRequest;

public class OAuthRevokeRequest extends OAuthRequest {
    public OAuthRevokeRequest(HttpServletRequest request) throws OAuthErrorException {
        super(request);
    }

    @Override
    protected void onValidateMethod() throws OAuthErrorException {
        if (!(request.getMethod().equals("GET") || request.getMethod().equals("POST"))) {
            throw OAuthUtils.handleOAuthErrorException("Method not set to GET/POST.");
        }
    }

    @Override
    protected void onValidate() throws OAuthErrorException {
        // Check to make sure they are both present
        validateParameterNotEmpty("token");
        validateParameterNotEmpty("client_id");
    }

    public String getToken() {
        return getParam("token");
    }
}
