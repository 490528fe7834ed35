/*
 * Builds the token request's success reply from an OAuthAccessToken, copying its access and
 * refresh tokens, expiry, type, scope and state into a ResponseObject. No redirect URI or format
 * is set, so reply uses the JSON default and writes the object as the body with status 200.
 */
package com.alvitra.sef.network.http.server.authentication.oauth2.response;

import com.alvitra.sef.network.http.server.authentication.oauth2.OAuthAccessToken;

import javax.servlet.http.HttpServletResponse;

public class OAuthTokenResponse extends OAuthResponse {
    public static class ResponseObject {
        public String access_token;
        /**
         * As a primitive, expires_in is never null, so buildResponse always includes it, even when
         * it is 0.
         */
        public long expires_in;
        public String refresh_token;
        public String token_type;
        public String scope;
        public String state;
    }

    private OAuthTokenResponse() {
        super(HttpServletResponse.SC_OK);
    }

    public static OAuthTokenResponse build(OAuthAccessToken oAuthAccessToken) {
        OAuthTokenResponse result = new OAuthTokenResponse();
        result.responseStatus = HttpServletResponse.SC_OK;
        ResponseObject ro = new ResponseObject();

        ro.access_token = oAuthAccessToken.getAccessToken();
        ro.expires_in = oAuthAccessToken.getExpiresIn();
        ro.refresh_token = oAuthAccessToken.getRefreshToken();
        ro.token_type = oAuthAccessToken.getTokenType();
        ro.scope = oAuthAccessToken.getScope();
        ro.state = oAuthAccessToken.getState();

        result.responseObject = ro;

        return result;
    }
}
