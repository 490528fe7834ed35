package com.alvitra.sef.network.http.server.authentication.delegate;

import com.alvitra.lib.http.NVPair;

public interface DelegateAuthenticationProvider {

    /**
     * Initialize the provider.
     * @param config Configuration object for this provider.
     * @param manager Provider manager
     * @throws DelegateAuthenticationException thrown if provider initialization fails.
     */
    void init(DelegateAuthentication config, DelegateAuthenticationProviderManager manager) throws DelegateAuthenticationException;

    /** Return configuration for this provider */
    DelegateAuthentication getConfiguration();

    /** Entry url for authentication that redirects to provider authentication page */
    String getAuthenticationUrl();

    /** Get oauth callback url for this provider */
    String getTokenUrl();

    /** Get oauth revoke token url for this provider */
    String getRevokeUrl();

    /**
     * Return the redirect url to use for that oauth flow. That is the callback url for delegate authentication
     * @return Redirect url
     */
    String getRedirectUrl();

    /**
     * @return query string for request code.
     */
    String getRequestCodeQuery(String state);

    /**
     * Parse the code response. returns pair of code and state.
     * @param query get query string from code response.
     * @return CodeInfo.
     * @throws DelegateAuthenticationException thrown if the response doesn't contain a valid code or error response.
     */
    CodeInfo parseCodeReply(String query) throws DelegateAuthenticationException;

    /**
     * @param code request code.
     * @return post data for the request/
     */
    NVPair[] getRequestTokenPostData(String code);

    /**
     * Parsing the token response, and throw corresponding exception if its a valid error response.
     * @param body response body.
     * @return parsed token info.
     * @throws DelegateAuthenticationException thrown if the response doesn't contain a valid token or error response.
     */
    DelegateTokenInfo parseTokenReply(byte[] body) throws DelegateAuthenticationException;

    /**
     * @param accessToken access token that is requested to be revoked.
     * @return query string for revoke token.
     */
    String getRevokeTokenQuery(String accessToken) throws DelegateAuthenticationException;

    /**
     * Validate user token.
     * @param tokenInfo token info.
     * @throws DelegateAuthenticationException thrown if the token is not valid.
     */
    void validateToken(DelegateTokenInfo tokenInfo) throws DelegateAuthenticationException;

    /**
     * Get user info with additional credentials for the further communication with the specific provider API
     * @param tokenInfo authenticated token info.
     * @return user info.
     */
    UserInfo getUserInfo(DelegateTokenInfo tokenInfo) throws DelegateAuthenticationException;


}
