/*
 * Issues and checks HTTP Digest nonces and turns a Digest authorization value into credentials for
 * an MD5 digest calculator. getAuthRequest builds the challenge and calls newNonce, which stores
 * each fresh nonce in both a map for lookup and a queue in issue order. A later request passes
 * through obtainCredentialsFromAuthInfo, where getAndCheckNonce first purges aged nonces from the
 * queue head and then accepts the client's nonce either as a pending one, which it consumes, or as
 * the nonce saved in the session. onAuthenticationSucceeded stores the accepted nonce in the
 * session, so later challenges for that session reuse it instead of issuing a new one.
 */
package com.alvitra.sef.network.http.server.authentication;

import com.alvitra.Trace;
import com.alvitra.lib.utils.CryptoUtils;
import com.alvitra.sef.security.MD5DigestCalculator;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Implementation of Digest Access Authentication
 **/
public class DigestAuthenticator extends AbstractWwwAuthenticator {

    private SecureRandom random = new SecureRandom();
    /**
     * Pending nonces keyed by value; an entry leaves the map when it is used or when it ages out.
     */
    private ConcurrentMap<String, Nonce> nonceMap = new ConcurrentHashMap<>();
    /**
     * Same nonces in the order they were issued, so the oldest is always at the head and purging
     * can stop at the first one that is still fresh.
     */
    private Queue<Nonce> nonceQueue = new ConcurrentLinkedQueue<>();
    /**
     * Lifetime of a pending nonce in milliseconds; 60000 means one minute.
     */
    private long maxNonceAgeMs = 60000;


    static class Nonce {
        String nonce;
        long timestamp;

        Nonce(String nonce, long timestamp) {
            this.nonce = nonce;
            this.timestamp = timestamp;
        }
    }

    /**
     * Overrides base method to obtain credentials from auth info.
     *
     * @param httpAuthType       HTTP authentication type.
     * @param authInfo           Authentication information from request.
     * @param isAuthInfoFromQuery Indicates if authinfo obtained from query param.
     * @return {@link HTTPCredentials} credentials generated from user's credentials.
     * @throws UnauthorizedException In case authInfo exception occurs..
     */
    @Override
    protected HTTPCredentials obtainCredentialsFromAuthInfo(HttpServletRequest request, String httpAuthType, String authInfo,
                                                            boolean isAuthInfoFromQuery) throws UnauthorizedException {

        if (!httpAuthType.equalsIgnoreCase("digest"))
            throw new UnauthorizedException("Wrong authentication type: " + httpAuthType
                    + ", should be digest.", AuthenticationExceptionState.WRONG_AUTH_TYPE);

        // The nonce is checked and, if pending, consumed before any other field is read, so it is
        // removed even when the username check below then fails.
        String nonce = getAndCheckNonce(request, authInfo, isAuthInfoFromQuery);

        HTTPCredentials credentials = new HTTPCredentials();
        credentials.setDigestCalculator(new MD5DigestCalculator());
        credentials.setUserName(getAuthParameter("username", authInfo, isAuthInfoFromQuery));
        credentials.setCredentials(getAuthParameter("response", authInfo, isAuthInfoFromQuery));//digest response

        Map<String, String> securityKeys = new HashMap<>();
        securityKeys.put("realm", getAuthParameter("realm", authInfo, isAuthInfoFromQuery));
        // A query-parameter request is hashed as POST whatever its real method is, while a header
        // request uses the actual method.
        securityKeys.put("method", isAuthInfoFromQuery ? "POST" : request.getMethod());
        securityKeys.put("uri", getAuthParameter("uri", authInfo, isAuthInfoFromQuery));
        securityKeys.put("nonce", nonce);
        credentials.setKeys(securityKeys);

        // The username is checked only after the keys are built, so a missing username still
        // throws INVALID_AUTH_HEADER rather than returning credentials without one.
        if (credentials.getUserName() == null)
            throw new UnauthorizedException("Wrong authentication format: " + authInfo, AuthenticationExceptionState.INVALID_AUTH_HEADER);
        return credentials;
    }

    @Override
    protected String getAuthType() {
        return "digest";
    }

    @Override
    protected String getAuthRequest(HttpServletRequest request, boolean isAuthInfoFromQuery) {
        return "digest" + getAuthInfoDelimiter(isAuthInfoFromQuery) + "realm=" + '"' + realmAuthenticator.getManager().getRealmInfoForRequest(request).getRealmName() + '"' + ","
                + "nonce=" + '"' + newNonce(request) + '"';
    }

    private String newNonce(HttpServletRequest request) {
        // A session that has already authenticated keeps its nonce, so no new nonce is created or
        // queued for it.
        String s = getNonceFromSession(request);
        if(s!=null) return s;

        Nonce nonce;
        // putIfAbsent returns non-null on a collision, so the loop draws new random bytes until
        // the digest is not already pending.
        do {
            byte[] nounce = new byte[24];
            random.nextBytes(nounce);

            try {
                nonce = new Nonce(CryptoUtils.calculateDigest(nounce, "MD5"), System.currentTimeMillis());
            } catch (NoSuchAlgorithmException exception) {
                Trace.logException(this, exception, false);
                // Without MD5 no nonce is issued, and the method returns null into the challenge
                // string.
                return null;
            }
        } while (nonceMap.putIfAbsent(nonce.nonce, nonce) != null);
        nonceQueue.add(nonce);
        return nonce.nonce;
    }

    private String getAndCheckNonce(HttpServletRequest request, String authInfo, boolean isAuthInfoFromQuery) throws UnauthorizedException{
        // Example: with a nonce issued at t=0 and a check at t=61000, expired is 1000, so that
        // nonce (0 < 1000) is purged from both structures.
        long expired = System.currentTimeMillis() - maxNonceAgeMs;
        Nonce nonce = nonceQueue.peek();
        while (nonce != null && nonce.timestamp < expired) {
            nonceQueue.remove(nonce);
            nonceMap.remove(nonce.nonce);
            nonce = nonceQueue.peek();
        }

        String nonces = getAuthParameter("nonce", authInfo, isAuthInfoFromQuery);
        if (nonces == null)
            throw new UnauthorizedException("Nonce not specified.", AuthenticationExceptionState.NONCE_IS_MISSING_OR_INVALID);

        nonce = nonceMap.get(nonces);
        // A pending nonce is single-use: it is removed here, and a later request has to match the
        // session nonce instead.
        if(nonce!=null) {
            nonceQueue.remove(nonce);
            nonceMap.remove(nonce.nonce);
        } else {
            String s = getNonceFromSession(request);
            // A nonce that has aged out or was already used passes only if it equals the one
            // stored in this request's session.
            if(s==null || !s.equals(nonces)) {
                throw new UnauthorizedException("Invalid nonce specified.", AuthenticationExceptionState.NONCE_IS_MISSING_OR_INVALID);
            }
        }
        return nonces;
    }

    private String getNonceFromSession(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        if(session == null || session.getAttribute("nonce") == null)
            return null;
        else
         return (String)session.getAttribute("nonce");
    }

    @Override
    protected void onAuthenticationSucceeded(HttpServletRequest request, HTTPCredentials credentials) {
        if(credentials.getKeys() != null) {
            // Creates the session if needed so that the accepted nonce survives for later
            // requests.
            HttpSession session = request.getSession(true);
            session.setAttribute("nonce", credentials.getKeys().get("nonce"));
        }
    }

    /**
     * Extracts parameter value from authInfo with the given name and boolean value which indicates
     * if authInfo obtained from query param or not.
     *
     * @param paramname           parameter name will be searched for
     * @param authInfo            auth info from http request
     * @param isAuthInfoFromQuery Indicates if authinfo obtained from query param i.e simple key-value query param
     * @return a string value of key-value param.
     */
    private String getAuthParameter(String paramname, String authInfo, boolean isAuthInfoFromQuery) {
        if (authInfo == null)
            return null;

        String quoteSymbol = "\"";
        if (isAuthInfoFromQuery)
            quoteSymbol = "";

        // Example: for paramname "nonce" and a header value `username="bob", nonce="ab12"`, the
        // search key is `nonce="`, the value starts after it and ends at the next quote, giving
        // ab12.
        paramname += "=" + quoteSymbol;
        int startIndex = authInfo.indexOf(paramname);
        if (startIndex == -1)
            return null;

        startIndex += paramname.length();
        int endIndex = -1;
        if (quoteSymbol.isEmpty()) {
            // Unquoted query values run to the next comma or, for the last parameter, to the end
            // of the string.
            endIndex = authInfo.indexOf(",", startIndex);
            if (endIndex == -1)
                endIndex = authInfo.length();
        } else
            endIndex = authInfo.indexOf(quoteSymbol, startIndex);

        // Reached only when a quoted value has no closing quote.
        if (endIndex == -1)
            return null;
        return authInfo.substring(startIndex, endIndex);
    }
}
