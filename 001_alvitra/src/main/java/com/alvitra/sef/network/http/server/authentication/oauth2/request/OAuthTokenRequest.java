/*
 * Validates a token request by its grant_type. onValidate rejects an empty grant type, then
 * validateGrantType parses it into a GrantType and requires the parameters that grant needs. The
 * checks run in a fixed order, so the first missing parameter is the one reported. No method check
 * is overridden, so any HTTP method passes. The getters read username, password, code and the
 * parsed grant type.
 */
package com.alvitra.sef.network.http.server.authentication.oauth2.request;

import com.alvitra.sef.network.http.server.authentication.oauth2.OAuthErrorException;
import com.alvitra.sef.network.http.server.authentication.oauth2.OAuthUtils;
import com.alvitra.sef.network.http.server.authentication.oauth2.types.GrantType;

import javax.servlet.http.HttpServletRequest;

public class OAuthTokenRequest extends OAuthRequest {
    public OAuthTokenRequest(HttpServletRequest request) throws OAuthErrorException {
        super(request);
    }

    @Override
    protected void onValidate() throws OAuthErrorException {
        String grantType = getParam("grant_type");

        if (OAuthUtils.isEmpty(grantType)) {
            throw OAuthUtils.handleOAuthErrorException("Missing grant_type parameter value");
        }

        validateGrantType(grantType);
    }

    private void validateGrantType(String grantType) throws OAuthErrorException {
        GrantType Type = GrantType.parse(grantType);

        if (Type == null) {
            // An unrecognised value gets invalid_grant here, distinct from the
            // unsupported_grant_type raised for a recognised but refused type.
            throw new OAuthErrorException("invalid_grant",
                "Invalid grant_type parameter value: " + grantType);
        }

        // For the authorization-code grant, a request without code fails there, after grant_type
        // and client_id pass.
        if (Type == GrantType.AUTHORIZATION_CODE) {
            validateParameterNotEmpty("grant_type");
            validateParameterNotEmpty("client_id");
            validateParameterNotEmpty("code");
            validateParameterNotEmpty("redirect_uri");
        }
        else if (Type == GrantType.PASSWORD) {
            validateParameterNotEmpty("grant_type");
            validateParameterNotEmpty("client_id");
            validateParameterNotEmpty("username");
            validateParameterNotEmpty("password");
        }
        else if (Type == GrantType.REFRESH_TOKEN) {
            validateParameterNotEmpty("grant_type");
            validateParameterNotEmpty("client_id");
            validateParameterNotEmpty("refresh_token");
        }
        else if (Type == GrantType.CLIENT_CREDENTIALS) {
            throw new OAuthErrorException("unsupported_grant_type",
                "Unsupported grant_type: " + grantType);
        }
    }

    public String getPassword() {
        return getParam("password");
    }

    public String getUsername() {
        return getParam("username");
    }

    @Override
    public String getCode() {
        return getParam("code");
    }

    public GrantType getGrantType() {
        return GrantType.parse(getParam("grant_type"));
    }
}
