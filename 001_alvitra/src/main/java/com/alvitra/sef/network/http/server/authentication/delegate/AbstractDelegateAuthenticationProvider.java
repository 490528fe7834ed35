/*
 * Base for OAuth 2 authorization-code providers. init stores the configuration and manager and
 * derives the callback URL, which both the code-request query and the token-request post data
 * reuse. The class parses the code callback into a code and state or an error. It also parses the
 * token endpoint's JSON body, trying a token response first and an error response second.
 * Subclasses supply the access token prefix and the remaining interface methods, and can extend
 * the query, scopes and post data by overriding onGetRequestCodeQuery, onGetScopes and
 * onGetRequestTokenPostData.
 */
package com.alvitra.sef.network.http.server.authentication.delegate;

import com.alvitra.Trace;
import com.alvitra.lib.http.NVPair;
import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.sef.network.http.server.authentication.oauth2.response.OAuthErrorResponse;
import com.alvitra.sef.network.http.server.authentication.oauth2.response.OAuthTokenResponse;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;

import java.util.Map;

public abstract class AbstractDelegateAuthenticationProvider implements DelegateAuthenticationProvider {

    /** Delegate authentication for this provider */
    protected DelegateAuthentication configuration;

    /** Manager that owns this provider */
    protected DelegateAuthenticationProviderManager manager;

    /** Redirect url used in the oauth2 code flow */
    protected String redirectUri;

    /**
     * Does nothing, so every field stays null until init runs. Every other method depends on init
     * having been called first.
     */
    public AbstractDelegateAuthenticationProvider() {

    }

    @Override
    public void init(DelegateAuthentication configuration, DelegateAuthenticationProviderManager manager) throws DelegateAuthenticationException {
        this.configuration = configuration;
        this.manager = manager;
        // For example, base B and a provider named Corp give B/security/delegate/callback/corp.
        // The same value is sent as redirect_uri in both the code query and the token request,
        // which OAuth 2 requires to match.
        this.redirectUri = manager.getConfiguration().getResolvedUrlWithSchema() + "/security/delegate/callback/" + configuration.getName().toLowerCase();
    }

    @Override
    public DelegateAuthentication getConfiguration() {
        return configuration;
    }

    /** Return callback redirect url of this provider */
    @Override
    public final String getRedirectUrl() {
        return redirectUri;
    }

    @Override
    public String getRequestCodeQuery(String state) {
        // For example, client id C, callback R, scopes SC and state S give
        // ?response_type=code&client_id=C&redirect_uri=R&scope=SC&state=S before the subclass hook
        // sees the string.
        String queryString = "?response_type=code";
        queryString += "&client_id=" + configuration.getClientId();
        queryString += "&redirect_uri=" + getRedirectUrl();
        String scopes = onGetScopes();
        // The scope parameter is left out when onGetScopes returns null or empty; by default that
        // happens when the configuration lists no scopes.
        if (scopes != null && scopes.length() > 0) queryString += "&scope=" + scopes;
        if (state != null) queryString += "&state=" + state;

        queryString = onGetRequestCodeQuery(queryString);

        return queryString;
    }

    /** Optional method to override and add additional query string parameters, no need for ? at start */
    protected String onGetRequestCodeQuery(String queryString) {
        return queryString;
    }

    /** Optional method to override to customize scopes */
    protected String onGetScopes() {
        return configuration.getScopesSpaceDelimited();
    }

    @Override
    public CodeInfo parseCodeReply(String query) throws DelegateAuthenticationException {
        // Only the first value of each parameter is used. A code takes precedence over an error
        // when both are present. A query with neither throws INVALID_AUTH_SERVER_RESPONSE.
        Map<String,String[]> params = HTTPUtils.parseQueryString(query, null);
        Trace.logDebug(this, "Code response: " + query);
        if (params.containsKey("code")) {
            CodeInfo codeInfo = new CodeInfo(params.get("code")[0]);
            if (params.containsKey("state")) codeInfo.setState(params.get("state")[0]);
            return codeInfo;
        } else if (params.containsKey("error")) {
            String error_description = null;
            String error_uri = null;
            if (params.containsKey("error_description")) error_description = params.get("error_description")[0];
            if (params.containsKey("error_uri")) error_uri = params.get("error_uri")[0];
            throw new DelegateAuthenticationException(params.get("error")[0], error_description, error_uri);
        } else {
            throw new DelegateAuthenticationException(DelegateAuthenticationError.INVALID_AUTH_SERVER_RESPONSE, "Failed to parse code response query: " + query);
        }
    }

    @Override
    public NVPair[] getRequestTokenPostData(String code) {
        // The client secret slot holds null when no secret is configured. The array therefore
        // always has five entries, and the last one may be null.
        NVPair[] data = {
                new NVPair("code", code),
                new NVPair("client_id", configuration.getClientId()),
                new NVPair("redirect_uri", getRedirectUrl()),
                new NVPair("grant_type", "authorization_code"),
                configuration.getClientSecret() != null && configuration.getClientSecret().length() > 0 ? new NVPair("client_secret", configuration.getClientSecret()) : null
        };

        data = onGetRequestTokenPostData(data);

        return data;
    }

    /** Optional method to override and add additional post data */
    protected NVPair[] onGetRequestTokenPostData(NVPair[] data) {
        return data;
    }

    @Override
    public DelegateTokenInfo parseTokenReply(byte[] body) throws DelegateAuthenticationException {
        JSONSerializer jsonSerializer = Utils.getJSONSerializer();
        try {
            Trace.logDebug(this,"Token response received, length: " + body.length);
            // Any exception here, or a reply without access_token, does not fail the call; it
            // falls through to the error-response attempt below.
            OAuthTokenResponse.ResponseObject ro = (OAuthTokenResponse.ResponseObject) jsonSerializer.deserialize("OAuthTokenResponseObject", body);
            if (ro != null && ro.access_token != null) {
                DelegateTokenInfo tokenInfo = new DelegateTokenInfo(ro.access_token, getAccessTokenPrefix());
                tokenInfo.setAccessTokenExpiresIn(ro.expires_in);
                tokenInfo.setRefreshToken(ro.refresh_token);
                tokenInfo.setAccessTokenType(ro.token_type);
                return tokenInfo;
            }
        } catch (Exception e) {
            Trace.logError(this,"Token response deserialization exception: " + e.toString());
        }

        // Else try error response
        try {
            // An error object becomes an exception carrying its error, description and URI. A
            // parsed body with no error field throws INVALID_AUTH_SERVER_RESPONSE with the body
            // text included.
            OAuthErrorResponse.ResponseObject ro = (OAuthErrorResponse.ResponseObject) jsonSerializer.deserialize("OAuthErrorResponseObject", body);
            if (ro != null && ro.error != null) {
                throw new DelegateAuthenticationException(ro.error, ro.error_description, ro.error_uri);
            } else {
                throw new DelegateAuthenticationException(DelegateAuthenticationError.INVALID_AUTH_SERVER_RESPONSE, "Failed to parse token request response: " + new String(body));
            }
        } catch (SerializerException e) {
            Trace.logError(this,"Token response deserialization exception: " + e.toString());
            throw new DelegateAuthenticationException(DelegateAuthenticationError.INVALID_AUTH_SERVER_RESPONSE, "Failed to parse token response");
        }
    }

    /** Return query string with the token to revoke */
    @Override
    public String getRevokeTokenQuery(String token) throws DelegateAuthenticationException {
        // The token is appended to the query as is.
        return "?token=" + token;
    }

    /**
     * Stored alongside the access token in DelegateTokenInfo; each subclass defines its own value.
     */
    protected abstract String getAccessTokenPrefix();

    /** Return the url with its scheme and host replaced by the system property's value when it is set (another server, such as a local stand-in) */
    protected static String resolveUrl(String property, String url) {
        String baseUrl = System.getProperty(property);
        return baseUrl != null ? baseUrl + url.replaceFirst("^https://[^/]+", "") : url;
    }

}
