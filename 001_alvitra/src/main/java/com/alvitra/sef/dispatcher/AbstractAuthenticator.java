package com.alvitra.sef.dispatcher;

import com.alvitra.Trace;
import com.alvitra.sef.moderator.ComponentModel;
import com.alvitra.sef.network.http.server.authentication.AuthenticationHelper;
import com.alvitra.sef.network.http.server.authentication.Authenticator;
import com.alvitra.sef.network.http.server.authentication.HTTPCredentials;
import com.alvitra.sef.network.http.server.authentication.RealmAuthenticator;
import com.alvitra.sef.network.http.server.authentication.RuntimeAuthenticator;
import com.alvitra.sef.security.SecurityManagerException;

import java.io.IOException;
import java.security.Principal;

import javax.security.auth.Subject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.UserIdentity;

/**
 * Generic abstract implementation of the HTTP {@link Authenticator Authenticator}.
 */
public abstract class AbstractAuthenticator
implements Authenticator {

    protected RealmAuthenticator realmAuthenticator;

    protected RuntimeAuthenticator runtimeAuthenticator;

    /**
     * Returns the {@link RealmAuthenticator} associated with this instance.
     *
     * @return the {@link RealmAuthenticator}
     */
    public RealmAuthenticator getRealmAuthenticator() {
        return realmAuthenticator;
    }

    /**
     * Sets the realm authenticator.
     *
     * @param realmAuthenticator the {@link RealmAuthenticator}
     */
    public void setRealmAuthenticator(RealmAuthenticator realmAuthenticator) {
        this.realmAuthenticator = realmAuthenticator;
    }

    /**
     * Returns the {@link RuntimeAuthenticator} associated with this instance.
     *
     * @return the {@link RuntimeAuthenticator}
     */
    public RuntimeAuthenticator getRuntimeAuthenticator() {
        return runtimeAuthenticator;
    }

    /**
     * Sets the runtime authenticator.
     *
     * @param runtimeAuthenticator the {@link RuntimeAuthenticator}
     */
    public void setRuntimeAuthenticator(RuntimeAuthenticator runtimeAuthenticator) {
        this.runtimeAuthenticator = runtimeAuthenticator;
    }

    @Override
    public Authentication authenticate(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        // check if it want to authenticate
        if (!this.realmAuthenticator.isAuthenticationRequired(request) && !AuthenticationHelper.isAuthenticationRequired(request)) {
            return Authentication.NO_NEED;
        }

        // obtain the credentials
        HTTPCredentials credentials = obtainCredentials(request, response);

        // return if couldn't be obtained
        if (credentials == null) {
            // Missing credentials fail at once, with no failed-attempt record and no
            // onAuthenticationFailed callback.
            return Authentication.FAILED;
        }

        // The order matters: the realm check comes first, then the runtime check, and credentials
        // are attached only after both pass.
        try {
            // authenticate
            realmAuthenticator.authenticate(credentials, request);

            // authenticate in runtime
            runtimeAuthenticator.authenticate(credentials);

            // set credentials
            setCredentialsToRequest(request, credentials);

            // handle successful authentication
            onAuthenticationSucceeded(request, credentials);

            // return ok
            return Authentication.OK;
        } catch (Authenticator.AuthenticationFailedException afe) {
            // unpack SecurityManagerException for callbacks
            SecurityManagerException ex = (afe.getCause() instanceof SecurityManagerException) ? (SecurityManagerException) afe.getCause() :
                                          new SecurityManagerException(6084, afe, credentials.getUserName());

            // register failed attempt
            runtimeAuthenticator.context.exchange.setLastFailedAttemptTimestamp(ComponentModel.REMOTE_CLIENT,
                                                                                null,
                                                                                credentials.getUserName(),
                                                                                ex);
            // authentication failed
            Trace.logError(this, "Authentication exception: " + afe.getMessage() + ", URI: " + request.getRequestURI() + ", IP: " + request.getRemoteAddr());

            // The subclass builds the failure response; the method then falls through and returns
            // FAILED.
            onAuthenticationFailed(request, response, afe);
        }

        // return failed
        return Authentication.FAILED;
    }

    /**
     * Sets the obtained credentials to the request.
     *
     * @param request the HTTP servlet request
     * @param credentials the credentials object
     */
    public static void setCredentialsToRequest(HttpServletRequest request, HTTPCredentials credentials) {
        // The Jetty authentication is set only on Jetty requests, but the credentials attribute is
        // set on every request.
        if (request instanceof Request) {
            ((Request) request).setAuthentication(new org.eclipse.jetty.server.Authentication.User() {
                @Override
                public String getAuthMethod() {
                    // A null authentication type is reported as UNKNOWN.
                    return credentials.getAuthenticationType() != null ? credentials.getAuthenticationType().toString() : "UNKNOWN";
                }

                @Override
                public UserIdentity getUserIdentity() {
                    return new UserIdentity() {
                        @Override
                        public Subject getSubject() {
                            // No JAAS subject is provided.
                            return null;
                        }

                        @Override
                        public Principal getUserPrincipal() {
                            // The principal reads the user name from the credentials each time it
                            // is asked.
                            return credentials::getUserName;
                        }

                        @Override
                        public boolean isUserInRole(String role, UserIdentity.Scope scope) {
                            // Role checks always fail for this identity.
                            return false;
                        }
                    };
                }

                @Override
                public boolean isUserInRole(UserIdentity.Scope scope, String role) {
                    // Role checks always fail for this authentication.
                    return false;
                }

                @Override
                public void logout() {
                }
            });
        }
        request.setAttribute(HTTPCredentials.ATTRIBUTE, credentials);
    }

    /**
     * Subclasses can override this callback to handle successful authentication.
     *
     * @param request HTTP servlet request
     * @param credentials HTTPCredentials
     */
    protected void onAuthenticationSucceeded(HttpServletRequest request, HTTPCredentials credentials) {
    }

    /**
     * Sends authentication failed response.
     *
     * @param request the http servlet request
     * @param response the http servlet response
     * @param afe the authentication failed exception
     * @throws java.io.IOException on I/O error
     */
    public void sendAuthenticationFailed(HttpServletRequest request, HttpServletResponse response, AuthenticationFailedException afe)
    throws IOException {
        // This delegates to the failure callback, so the response matches the one sent by
        // authenticate.
        onAuthenticationFailed(request, response, afe);
    }

    /**
     * Sends session expired response.
     *
     * @param request the http servlet request
     * @param response the http servlet response
     * @param afe the authentication failed exception
     * @throws java.io.IOException on I/O error
     */
    public void sendSessionExpired(HttpServletRequest request, HttpServletResponse response, AuthenticationFailedException afe)
    throws IOException {
        onSessionExpired(request, response, afe);
    }

    /**
     * Obtains the user credentials from the request.
     *
     * @param request the http servlet request
     * @param response the http servlet response
     * @return an instance of {@link HTTPCredentials}, or null if none could be obtained
     */
    protected abstract HTTPCredentials obtainCredentials(HttpServletRequest request, HttpServletResponse response)
    throws IOException;

    /**
     * Callback to handle failed authentication.
     *
     * @param request the http servlet request
     * @param response the http servlet response
     * @param afe the authentication failed exception
     * @throws java.io.IOException on I/O error
     */
    protected abstract void onAuthenticationFailed(HttpServletRequest request, HttpServletResponse response, AuthenticationFailedException afe)
    throws IOException;

    /**
     * Callback to handle expired session.
     *
     * @param request the http servlet request
     * @param response the http servlet response
     * @param afe the authentication failed exception
     * @throws java.io.IOException on I/O error
     */
    protected abstract void onSessionExpired(HttpServletRequest request, HttpServletResponse response, AuthenticationFailedException afe)
    throws IOException;

    public abstract boolean containsAuthentication(HttpServletRequest request);

}
