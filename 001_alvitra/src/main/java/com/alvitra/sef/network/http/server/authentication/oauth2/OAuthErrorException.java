package com.alvitra.sef.network.http.server.authentication.oauth2;

import com.alvitra.sef.network.http.server.authentication.oauth2.types.ResponseType;

/**
 * An OAuth2 error: the error code, a description and an optional error uri. With a redirect uri the
 * error is sent there, in the query for the code flow and in the fragment for the token flow.
 */
public class OAuthErrorException extends Exception {

    private String error;
    private String description;
    private String errorUri;
    private String redirectUri;
    private ResponseType responseType;

    public OAuthErrorException(String error, String description) {
        this(error, description, null, null, null);
    }

    public OAuthErrorException(String error, String description, String errorUri, String redirectUri, ResponseType responseType) {
        super(description != null ? error + ": " + description : error);
        this.error = error;
        this.description = description;
        this.errorUri = errorUri;
        this.redirectUri = redirectUri;
        this.responseType = responseType;
    }

    public String getError() {
        return error;
    }

    public String getDescription() {
        return description;
    }

    public String getErrorUri() {
        return errorUri;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public void setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
    }

    public ResponseType getResponseType() {
        return responseType;
    }

    public void setResponseType(ResponseType responseType) {
        this.responseType = responseType;
    }
}
