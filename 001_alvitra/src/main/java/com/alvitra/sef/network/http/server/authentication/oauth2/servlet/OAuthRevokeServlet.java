/*
 * Revokes an OAuth2 access or refresh token named in the request, choosing the path by the token's
 * type. Unknown, missing or already expired tokens still get status 200. A token bound to another
 * client id is rejected with invalid_client. Revocation sets the token's expires-in to -1, and
 * revoking a refresh token also does this to its linked access token.
 */
package com.alvitra.sef.network.http.server.authentication.oauth2.servlet;

import com.alvitra.sef.network.http.server.authentication.oauth2.OAuthAccessToken;
import com.alvitra.sef.network.http.server.authentication.oauth2.OAuthErrorException;
import com.alvitra.sef.network.http.server.authentication.oauth2.OAuthRefreshToken;
import com.alvitra.sef.network.http.server.authentication.oauth2.OAuthTokenProvider;
import com.alvitra.sef.network.http.server.authentication.oauth2.request.OAuthRevokeRequest;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OAuthRevokeServlet extends AbstractOAuthServlet {

  @Override
  protected void doProcessRequest(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException, OAuthErrorException {
    OAuthRevokeRequest request = new OAuthRevokeRequest(req);

    // The type is decided by static checks on the token string alone, before any lookup in the
    // provider.
    if (OAuthTokenProvider.isAccessToken(request.getToken())) {
      revokeAccessToken(req, res, request.getToken(), request.getClientId());
    } else if (OAuthTokenProvider.isRefreshToken(request.getToken())) {
      revokeRefreshToken(req, res, request.getToken(), request.getClientId());
    } else {
      throw new OAuthErrorException("invalid_request", "Unknown token type, not access or refresh token.");
    }
  }

  protected void revokeAccessToken(HttpServletRequest req, HttpServletResponse res, String token, String client_id) throws OAuthErrorException {
    OAuthTokenProvider provider = getProvider();

    OAuthAccessToken accessToken = provider.getAccessToken(token);
    if (accessToken == null || accessToken.isExpired()) {
      res.setStatus(HttpServletResponse.SC_OK);
      return;
    }

    // A token without a client id is revoked for any caller; otherwise the request's client_id
    // must match it exactly.
    if (accessToken.getClientId() != null && !accessToken.getClientId().equals(client_id)) {
      throw new OAuthErrorException("invalid_client", "Specified access token doesn't match to specified client_id.");
    }
    accessToken.setExpiresIn(-1);
    res.setStatus(HttpServletResponse.SC_OK);
  }

  protected void revokeRefreshToken(HttpServletRequest req, HttpServletResponse res, String token, String client_id) throws OAuthErrorException {
    OAuthTokenProvider provider = getProvider();

    OAuthRefreshToken refreshToken = provider.getRefreshToken(token);
    if (refreshToken == null || refreshToken.isExpired()) {
      res.setStatus(HttpServletResponse.SC_OK);
      return;
    }

    // The client check reads the client id from the refresh token's linked access token, not from
    // the refresh token itself.
    if (refreshToken.getAccessToken().getClientId() != null && !refreshToken.getAccessToken().getClientId().equals(client_id)) {
      throw new OAuthErrorException("invalid_client", "Specified refresh token doesn't match to specified client_id.");
    }
    refreshToken.setExpiresIn(-1);
    // The linked access token is expired as well, so revoking the refresh token also ends the
    // access token tied to it.
    refreshToken.getAccessToken().setExpiresIn(-1);
    res.setStatus(HttpServletResponse.SC_OK);
  }

}
