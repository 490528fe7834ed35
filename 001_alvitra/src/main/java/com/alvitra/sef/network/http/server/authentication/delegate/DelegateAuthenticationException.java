package com.alvitra.sef.network.http.server.authentication.delegate;

/**
 * An error of the delegate authentication flow, in OAuth2 terms: an error code (see
 * DelegateAuthenticationError), a description, an optional error uri and the optional redirect uri
 * the error is sent to.
 */
public class DelegateAuthenticationException extends Exception {

    private String error;
    private String description;
    private String errorUri;
    private String redirectUri;

    public DelegateAuthenticationException(String error, String description) {
        this(error, description, null, null);
    }

    public DelegateAuthenticationException(String error, String description, String errorUri) {
        this(error, description, errorUri, null);
    }

    public DelegateAuthenticationException(String error, String description, String errorUri, String redirectUri) {
        super(description != null ? error + ": " + description : error);
        this.error = error;
        this.description = description;
        this.errorUri = errorUri;
        this.redirectUri = redirectUri;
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
}
