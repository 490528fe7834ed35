/*
 * Authenticates an HTTP request from a token string. It decodes and verifies the token against
 * keys found through the runtime context, then rejects it when its time window or resource list
 * does not allow the request. Otherwise it returns credentials that name the token's issuer.
 * Decode and verify failures and time checks raise AuthenticationFailedException, while an empty
 * or non-matching resource list raises AccessDeniedException.
 */
package com.alvitra.sef.network.http.server.authentication.jwt;

import com.alvitra.Trace;
import com.alvitra.lib.utils.Utils;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.network.http.server.authentication.Authenticator;
import com.alvitra.sef.network.http.server.authentication.HTTPCredentials;
import com.alvitra.sef.network.http.server.authentication.runtime.model.Application;
import com.alvitra.sef.network.http.server.authentication.runtime.model.ApplicationResourceMatcher;
import com.alvitra.sef.network.http.server.authentication.runtime.service.ApiKeyTokenAuthenticatorService;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

@SuppressWarnings({"unchecked", "rawtypes"})
public class JWTAuthenticatorServiceImpl implements ApiKeyTokenAuthenticatorService {
    @Override
    public HTTPCredentials authenticate(String tokenId, String method, String uri, HttpServletRequest httpServletRequest) throws Authenticator.AuthenticationException {

        JWTDecodedToken decodedToken = null;
        try {
            // Any failure here, from a malformed token to an unknown key id, is rewrapped with its
            // chained cause messages and a fixed error code.
            decodedToken = JWT.decoder().setContext(RuntimeContext.getInstance()).decodeAndVerify(tokenId);
        } catch (Exception e) {
            throw new Authenticator.AuthenticationFailedException(Utils.formatExceptionWithUnrepeatedCauses(e), "8004");
        }

        JWTPayload payload = decodedToken.getPayload();

        if (payload.getExpiresAt() != null) {
            // Claims are seconds since the epoch, so the clock is cut to seconds. The test is
            // strict: exp 1000 still passes at now 1000 and fails from 1001 on. A null claim skips
            // the check.
            if (payload.getExpiresAt() < System.currentTimeMillis() / 1000) {
                throw new Authenticator.AuthenticationFailedException("Token has expired.","8002");
            }
        }

        // Mirrors the exp check: nbf 1000 is rejected at now 999 and accepted from 1000 on.
        if (payload.getNotBefore() != null) {
            if (payload.getNotBefore() > System.currentTimeMillis() / 1000) {
                throw new Authenticator.AuthenticationFailedException("Token is not valid yet.","8003");
            }
        }

        List<JWTPayload.JWTResource> resources = payload.getResources();

        if (resources == null || resources.size() == 0) {
            throw new Authenticator.AccessDeniedException("Access denied by token resouces list. It is empty.", "8006");
        }

        // The matcher is given a factory that makes a JWTResource from a method and a URL. matches
        // returns null when no listed resource covers this request.
        ApplicationResourceMatcher.Matcher matcher = ApplicationResourceMatcher.create(resources, (s, s2) -> new JWTPayload.JWTResource(s,s2));
        Application.ResourceBase resource = matcher.matches(method, uri);

        if (resource == null) {
            throw new Authenticator.AccessDeniedException("Access denied by token resources list.", "8006");
        }

        // The guard keeps resource.toString() from running when debug logging is off.
        if (Trace.isDebugEnabled(this.getClass())) {
            Trace.logDebug(this, "Request {} {} matched to resource '{}'", method, uri, resource.toString());
        }

        HTTPCredentials httpCredentials = new HTTPCredentials();
        httpCredentials.setUserName(payload.getIssuer());
        httpCredentials.setCredentials(payload.getIssuer());
        // Both the user name and the credentials are the issuer. The digest callback ignores the
        // nonce and the credential part and returns the user's name.
        httpCredentials.setDigestCalculator((nonce, user, credentialsPart) -> {
            return user.getName().toString();
        });
        return httpCredentials;
    }
}
