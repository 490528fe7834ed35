/*
 * Base for the OAuth request wrappers: the constructor stores the servlet request and runs
 * validate at once, so a constructed object has passed its subclass's checks. validate runs the
 * method, content-type and parameter hooks in that order. On the first OAuthErrorException it
 * records the request's redirect_uri and response type on the exception and rethrows it;
 * OAuthErrorResponse.build uses both to choose between a redirect and a direct reply. Each getter
 * reads a request parameter by name on every call.
 */
package com.alvitra.sef.network.http.server.authentication.oauth2.request;

import com.alvitra.sef.network.http.server.authentication.oauth2.OAuthErrorException;
import com.alvitra.sef.network.http.server.authentication.oauth2.OAuthUtils;
import com.alvitra.sef.network.http.server.authentication.oauth2.types.ResponseType;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public abstract class OAuthRequest {
    protected HttpServletRequest request;

    public OAuthRequest(HttpServletRequest request) throws OAuthErrorException {
        this.request = request;
        // The hooks run from the constructor, before any subclass field initialisers, so overrides
        // must use only the inherited request.
        validate();
    }

    protected void validate() throws OAuthErrorException {
        try {
            onValidateMethod();
            onValidateContentType();
            onValidate();
        }
        catch (OAuthErrorException exception) {
            String redirectUri = request.getParameter("redirect_uri");
            // Only a non-empty redirect_uri is copied onto the exception.
            if (!OAuthUtils.isEmpty(redirectUri))
                exception.setRedirectUri(redirectUri);

            // Set even when parse yields null, as for a token request with no response_type.
            exception.setResponseType(getResponseType());
            throw exception;
        }
    }

    protected void onValidateMethod() throws OAuthErrorException {
        // Do nothing by default
    }

    protected void onValidateContentType() throws OAuthErrorException {
        // Do nothing by default
    }

    protected abstract void onValidate() throws OAuthErrorException;

    protected void validateParameterPresense(String parameter) throws OAuthErrorException {
        if (OAuthUtils.isNull(getParam(parameter))) {
            throw OAuthUtils.handleOAuthErrorException("Missing parameter " +
                parameter + ".");
        }
    }

    protected void validateParameterNotEmpty(String parameter) throws OAuthErrorException {
        // Unlike validateParameterPresense, which tests with OAuthUtils.isNull, this tests with
        // OAuthUtils.isEmpty.
        if (OAuthUtils.isEmpty(getParam(parameter))) {
            throw OAuthUtils.handleOAuthErrorException("Missing parameter " +
                parameter + ".");
        }
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public String getParam(String name) {
        return request.getParameter(name);
    }

    public String getRefreshToken() {
        return getParam("refresh_token");
    }

    public String getClientId() {
        return getParam("client_id");
    }

    public String getRedirectURI() {
        return getParam("redirect_uri");
    }

    public String getClientSecret() {
        return getParam("client_secret");
    }

    public Set<String> getScopes() {
        String scopes = getParam("scope");
        return OAuthUtils.decodeScopes(scopes);
    }

    public String getCode() {
        return getParam("code");
    }

    public ResponseType getResponseType() {
        return ResponseType.parse(getParam("response_type"));
    }

    public String getState() {
        return getParam("state");
    }
}
