/*
 * Issues OAuth2 access tokens for three grant types read from the request: password, authorization
 * code and refresh token. Password grants are checked against the RuntimeAuthenticator in the
 * servlet context. Code grants are checked against the stored code's redirect URI and client id.
 * Refresh grants are checked only for the refresh token's existence and expiry. Each successful
 * path asks the token provider for a new token and writes it with OAuthTokenResponse, and every
 * check in this file fails with an OAuthErrorException whose code is invalid_client.
 */
package com.alvitra.sef.network.http.server.authentication.oauth2.servlet;

import com.alvitra.sef.network.http.server.authentication.HTTPCredentials;
import com.alvitra.sef.network.http.server.authentication.RuntimeAuthenticator;
import com.alvitra.sef.network.http.server.authentication.oauth2.OAuthAccessToken;
import com.alvitra.sef.network.http.server.authentication.oauth2.OAuthCode;
import com.alvitra.sef.network.http.server.authentication.oauth2.OAuthErrorException;
import com.alvitra.sef.network.http.server.authentication.oauth2.OAuthRefreshToken;
import com.alvitra.sef.network.http.server.authentication.oauth2.OAuthTokenProvider;
import com.alvitra.sef.network.http.server.authentication.oauth2.OAuthUtils;
import com.alvitra.sef.network.http.server.authentication.oauth2.request.OAuthTokenRequest;
import com.alvitra.sef.network.http.server.authentication.oauth2.response.OAuthTokenResponse;
import com.alvitra.sef.network.http.server.authentication.oauth2.types.GrantType;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet exposes REST API end-point for OAuth2 token generation by user's credentials, code or refresh token.
 */
public class OAuthTokenServlet extends AbstractOAuthServlet {

  @Override
  protected void doProcessRequest(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException, OAuthErrorException {
    OAuthTokenRequest request = new OAuthTokenRequest(req);
    // Grant types other than the three handled below leave the response untouched.
    GrantType grantType = request.getGrantType();
    if (grantType == GrantType.PASSWORD) {
      processPasswordGrantType(req, res, request);
    } else if (grantType == GrantType.AUTHORIZATION_CODE) {
      processAuthorizationCodeGrantType(req, res, request);
    } else if (grantType == GrantType.REFRESH_TOKEN) {
      processRefreshTokenGrantType(req, res, request);
    }
  }

  protected void processPasswordGrantType(HttpServletRequest req, HttpServletResponse res, OAuthTokenRequest request) throws OAuthErrorException, ServletException, IOException {
    // The authenticator is read from the servlet context on each call, so it must be stored under
    // RuntimeAuthenticator.ATTRIBUTE before password grants arrive.
    RuntimeAuthenticator runtimeAuthenticator = (RuntimeAuthenticator)getServletContext().getAttribute(RuntimeAuthenticator.ATTRIBUTE);

    HTTPCredentials credentials = HTTPCredentials.buildDigest(request.getUsername(), request.getPassword());
    try {
      runtimeAuthenticator.authenticate(credentials);
    } catch (Exception exception) {
      // The underlying failure reason is dropped; the error message names only the username.
      throw new OAuthErrorException("invalid_client", "Authentication failed for user: " + request.getUsername());
    }

    OAuthAccessToken token = getProvider().createTokenByPasswordGrant(request);
    OAuthTokenResponse.build(token).reply(res);
  }

  protected void processAuthorizationCodeGrantType(HttpServletRequest req, HttpServletResponse res, OAuthTokenRequest request) throws OAuthErrorException, ServletException, IOException {
    OAuthTokenProvider provider = getProvider();

    OAuthCode code = provider.getCode(request.getCode());
    // An unknown or expired code is rejected before the redirect URI and client id are compared.
    if (code == null || code.isExpired()) {
      throw new OAuthErrorException("invalid_client", "code is invalid or expired.");
    }
    // This token is read from the code only to check its client id; the token returned to the
    // client is created afresh below.
    OAuthAccessToken token = code.getToken();
    // The redirect URI sent with the token request must match the one stored with the code.
    if (!OAuthUtils.equalsIgnoreCase(code.getRedirectUri(), request.getRedirectURI())) {
      throw new OAuthErrorException("invalid_client", "redirect_uri mismatch.");
    }
    if (!OAuthUtils.equals(token.getClientId(), request.getClientId())) {
      throw new OAuthErrorException("invalid_client", "client_id mismatch.");
    }

    // The provider builds the response token from the code object, not from the token fetched
    // above.
    token = provider.createTokenByCodeGrant(code);
    OAuthTokenResponse.build(token).reply(res);
  }

  protected void processRefreshTokenGrantType(HttpServletRequest req, HttpServletResponse res, OAuthTokenRequest request) throws OAuthErrorException, ServletException, IOException {
    OAuthTokenProvider provider = getProvider();

    // The refresh token string from the request is resolved through the provider; an unknown
    // string yields null and is rejected below.
    OAuthRefreshToken refreshToken = provider.getRefreshToken(request.getRefreshToken());
    if (refreshToken == null || refreshToken.isExpired()) {
      throw new OAuthErrorException("invalid_client", "refresh token is invalid or expired.");
    }

    // The new token is built from the stored refresh token object, not from the raw string in the
    // request.
    OAuthAccessToken token = provider.createTokenByRefreshTokenGrant(refreshToken);
    OAuthTokenResponse.build(token).reply(res);
  }

}
