package com.alvitra.sef.network.http.server.authentication.runtime.service;

import com.alvitra.Trace;
import com.alvitra.sef.network.http.server.authentication.Authenticator;
import com.alvitra.sef.network.http.server.authentication.HTTPCredentials;
import com.alvitra.sef.network.http.server.authentication.XSessionAuthenticator.XSessionAuthenticationState;
import com.alvitra.sef.network.http.server.authentication.runtime.dao.ApiKeyTokenDao;
import com.alvitra.sef.network.http.server.authentication.runtime.dao.ApplicationDao;
import com.alvitra.sef.network.http.server.authentication.runtime.model.ApiKeySecurityBinding;
import com.alvitra.sef.network.http.server.authentication.runtime.model.ApiKeyToken;
import com.alvitra.sef.network.http.server.authentication.runtime.model.Application;
import com.alvitra.sef.security.ApiKeyTokenDigestCalculator;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

/**
 * Authenticates requests that carry an API key token: the token must exist and not be expired, its
 * application must grant the request method and uri, and the request must match the token's
 * security bindings. The request then runs as the token owner.
 */
public class ApiKeyTokenAuthenticatorServiceImpl implements ApiKeyTokenAuthenticatorService {

    private final ApplicationDao applicationDao;
    private final ApiKeyTokenDao apiKeyTokenDao;

    public ApiKeyTokenAuthenticatorServiceImpl(ApplicationDao applicationDao, ApiKeyTokenDao apiKeyTokenDao) {
        this.applicationDao = applicationDao;
        this.apiKeyTokenDao = apiKeyTokenDao;
    }

    @Override
    public HTTPCredentials authenticate(String tokenId, String method, String uri, HttpServletRequest request) throws Authenticator.AuthenticationException {

        ApiKeyToken token = apiKeyTokenDao.getByTokenId(tokenId);
        if (token == null) {
            throw new Authenticator.AuthenticationFailedException("Token not found.", XSessionAuthenticationState.TOKEN_NOT_FOUND);
        }

        long now = System.currentTimeMillis();
        // Zero or less never expires; otherwise the token expires expiresIn seconds after its last
        // access.
        if (token.getExpiresIn() > 0 && now - token.getLastAccessedAt() > token.getExpiresIn() * 1000L) {
            throw new Authenticator.AuthenticationFailedException("Token has expired.", XSessionAuthenticationState.TOKEN_EXPIRED);
        }

        Application application = applicationDao.getByApplicationId(token.getApplicationId(), true);
        if (application == null) {
            throw new Authenticator.AuthenticationFailedException("Application of the token doesn't exist.", XSessionAuthenticationState.APPLICATION_DOESNT_EXIST);
        }

        Application.Resource resource = application.matches(method, uri);
        if (resource == null) {
            throw new Authenticator.AccessDeniedException("Access denied by application '" + application.getName() + "' resources list.", XSessionAuthenticationState.ACCESS_DENIED);
        }
        if (Trace.isDebugEnabled(this.getClass())) {
            Trace.logDebug(this, "Request {} {} matched to resource '{}' of application '{}'.", method, uri, resource.toString(), application.getName());
        }

        checkSecurityBindings(token, request);

        // With an extend period the expiry slides. The access time is kept on the cached token and
        // written to the dataspace when at least an extend period passed since the previous
        // access; a time not written yet is written when the cached token is evicted on update.
        if (token.getExtendPeriod() >= 0) {
            synchronized (token) {
                boolean write = now - token.getLastAccessedAt() >= token.getExtendPeriod() * 1000L;
                token.setLastAccessedAt(now);
                token.setLastAccessedAtChanged(!write);
                if (write) {
                    try {
                        apiKeyTokenDao.updateTokenLastAccessedAt(token);
                    } catch (Exception exception) {
                        Trace.logException(this, exception, true);
                    }
                }
            }
        }

        HTTPCredentials credentials = new HTTPCredentials();
        credentials.setUserName(token.getOwner());
        credentials.setCredentials(token.getSecurityTokenId());
        credentials.setDigestCalculator(new ApiKeyTokenDigestCalculator());
        return credentials;
    }

    /**
     * Bindings on authentication compare with the value recorded when the token was created;
     * bindings on first token use record the value of the first request and compare later ones.
     */
    private void checkSecurityBindings(ApiKeyToken token, HttpServletRequest request) throws Authenticator.AuthenticationException {
        if (token.getSecurityBindings() == null || token.getSecurityBindings().isEmpty()) {
            return;
        }

        boolean recorded = false;
        synchronized (token) {
            if (token.getSecurityBindingsValues() == null) {
                token.setSecurityBindingsValues(new HashMap<>());
            }
            Map<ApiKeySecurityBinding, String> values = token.getSecurityBindingsValues();

            for (ApiKeySecurityBinding binding : token.getSecurityBindings()) {
                boolean session = binding == ApiKeySecurityBinding.SESSION_ON_AUTHENTICATION || binding == ApiKeySecurityBinding.SESSION_ON_FIRST_TOKEN_USE;
                String value = session ? request.getSession(true).getId() : request.getHeader("User-Agent");

                if (binding == ApiKeySecurityBinding.SESSION_ON_FIRST_TOKEN_USE || binding == ApiKeySecurityBinding.USER_AGENT_ON_FIRST_TOKEN_USE) {
                    if (values.get(binding) == null) {
                        values.put(binding, value);
                        recorded = true;
                        continue;
                    }
                }

                if (!Objects.equals(values.get(binding), value)) {
                    if (session) {
                        throw new Authenticator.AuthenticationFailedException("Token is bound to another session.", XSessionAuthenticationState.SESSION_EXPIRED);
                    }
                    throw new Authenticator.AuthenticationFailedException("Token is bound to another user agent.", XSessionAuthenticationState.AUTH_FAILED);
                }
            }

            if (recorded) {
                token.setLastUpdatedAt(System.currentTimeMillis());
                apiKeyTokenDao.updateByTokenId(token);
            }
        }
    }
}
