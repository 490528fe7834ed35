package com.alvitra.sef.network.http.server.authentication.delegate;

import com.alvitra.Trace;
import com.alvitra.sef.network.http.server.authentication.ExpiredObject;
import com.alvitra.sef.network.http.server.authentication.HTTPCredentials;

/** Generic class for oauth 2 delegate providers to store context across the whole oauth flow */
public class DelegateAuthenticationContext extends ExpiredObject {

    public static final String ATTRIBUTE = DelegateAuthenticationContext.class.getName();

    /** Token response */
    private DelegateTokenInfo tokenInfo;

    /** Authenticated user info */
    private UserInfo userInfo;

    /** Provider instance of this context */
    private DelegateAuthenticationProvider provider;

    /** Many requests may come with this token so cache credentials for it */
    private HTTPCredentials httpCredentials;

    /** Session id that was first bound to this context */
    private String boundSessionId;

    public DelegateAuthenticationContext(DelegateTokenInfo tokenInfo, UserInfo userInfo, DelegateAuthenticationProvider provider, HTTPCredentials httpCredentials) {
        super(tokenInfo.getExpiresIn());
        this.tokenInfo = tokenInfo;
        this.userInfo = userInfo;
        this.provider = provider;
        this.httpCredentials = httpCredentials;
    }

    public DelegateTokenInfo getTokenInfo() {
        return tokenInfo;
    }

    public DelegateAuthenticationProvider getProvider() {
        return provider;
    }

    public HTTPCredentials getHttpCredentials() {
        return httpCredentials;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }


    /** Binds this context to the first given session id. Later calls return the already bound session id. */
    public synchronized String bindToSession(String sessionId) {

        if (boundSessionId == null) {
            Trace.logDebug(this, "Delegate context for token " + tokenInfo.getDelegateToken() + " bound to session " + sessionId);
            boundSessionId = sessionId;
            return sessionId;
        } else if (boundSessionId.equals(sessionId)) {
            return sessionId;
        } else {
            return boundSessionId;
        }

    }

    /** See bindToSession */
    public String getBoundSessionId() {
        return boundSessionId;
    }
}
