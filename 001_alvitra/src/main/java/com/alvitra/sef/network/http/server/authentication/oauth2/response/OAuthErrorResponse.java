/*
 * Turns an OAuthErrorException into a status-400 reply carrying error, error_description and
 * error_uri. build also carries over the redirect URI that OAuthRequest.validate stored, and picks
 * the format from the response type: QUERY for CODE, FRAGMENT for TOKEN, and otherwise the
 * inherited JSON default.
 */
package com.alvitra.sef.network.http.server.authentication.oauth2.response;

import com.alvitra.sef.network.http.server.authentication.oauth2.OAuthErrorException;
import com.alvitra.sef.network.http.server.authentication.oauth2.types.ResponseType;

import javax.servlet.http.HttpServletResponse;

public class OAuthErrorResponse extends OAuthResponse {
    public static class ResponseObject {
        public String error = null;
        public String error_description = null;
        public String error_uri = null;
    }

    public OAuthErrorResponse() {
        super(HttpServletResponse.SC_BAD_REQUEST);
    }

    public OAuthErrorResponse(int responseStatus) {
        super(responseStatus);
    }

    public static OAuthErrorResponse build(OAuthErrorException oAuthErrorException) {
        OAuthErrorResponse result = new OAuthErrorResponse();
        result.responseStatus = HttpServletResponse.SC_BAD_REQUEST;
        ResponseObject ro = new ResponseObject();

        ro.error = oAuthErrorException.getError();
        ro.error_description = oAuthErrorException.getDescription();
        ro.error_uri = oAuthErrorException.getErrorUri();

        result.responseObject = ro;
        result.redirectURI = oAuthErrorException.getRedirectUri();
        // With a redirect URI but no CODE or TOKEN response type, as for a token-request error,
        // the format stays JSON and reply writes the body instead of redirecting.
        if (result.redirectURI != null) {
            if (oAuthErrorException.getResponseType() == ResponseType.CODE) {
                result.responseFormat = OAuthResponse.ResponseFormat.QUERY;
            }
            else if (oAuthErrorException.getResponseType() == ResponseType.TOKEN) {
                result.responseFormat = OAuthResponse.ResponseFormat.FRAGMENT;
            }
        }

        return result;
    }
}
