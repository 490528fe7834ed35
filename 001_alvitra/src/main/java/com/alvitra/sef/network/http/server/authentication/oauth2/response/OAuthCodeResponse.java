/*
 * Builds the success reply to an authorization-code request. build copies the code, and the state
 * of the code's token, into a ResponseObject, then sets the code's redirect URI with QUERY format.
 * When that URI is non-empty, reply redirects with code and state in the query and leaves out
 * either one that is null.
 */
package com.alvitra.sef.network.http.server.authentication.oauth2.response;

import com.alvitra.sef.network.http.server.authentication.oauth2.OAuthCode;

import javax.servlet.http.HttpServletResponse;

public class OAuthCodeResponse extends OAuthResponse {
    public static class ResponseObject {
        String code;
        String state;
    }

    private OAuthCodeResponse() {
        super(HttpServletResponse.SC_OK);
    }

    public static OAuthCodeResponse build(OAuthCode oAuthCode) {
        OAuthCodeResponse result = new OAuthCodeResponse();
        result.responseStatus = HttpServletResponse.SC_OK;
        ResponseObject ro = new ResponseObject();

        ro.code = oAuthCode.getCode();
        ro.state = oAuthCode.getToken().getState();

        result.responseObject = ro;
        result.setRedirectURI(oAuthCode.getRedirectUri());
        result.setResponseFormat(OAuthResponse.ResponseFormat.QUERY);

        return result;
    }
}
