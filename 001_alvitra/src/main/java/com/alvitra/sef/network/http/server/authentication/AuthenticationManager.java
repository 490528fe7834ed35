/*
 * Builds and owns the set of authenticators for one HTTP acceptor, then routes each request to one
 * of them and to a Fabric connections provider. start must run first because it creates the realm
 * and runtime authenticators and selects the common authenticator from the configured type (BASIC,
 * DIGEST or OAUTH2). It optionally wraps that authenticator for session authentication and
 * optionally adds delegate authentication. initServlets then exposes the OAuth2 endpoints and
 * shared objects to the servlet context, and stop closes connections and the token cleaner.
 * getAuthenticator and getFabricConnectionsProvider read the fields that start filled in.
 */
package com.alvitra.sef.network.http.server.authentication;

import com.alvitra.lib.concurrent.worker.MonitorDaemonWorker;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.dispatcher.AbstractAuthenticator;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptor;
import com.alvitra.sef.network.http.server.authentication.delegate.DelegateAuthenticationProviderManager;
import com.alvitra.sef.network.http.server.authentication.jaxrs.ApiKeyConfigurator;
import com.alvitra.sef.network.http.server.authentication.oauth2.OAuthTokenProvider;
import com.alvitra.sef.network.http.server.authentication.oauth2.servlet.OAuthAuthorizeServlet;
import com.alvitra.sef.network.http.server.authentication.oauth2.servlet.OAuthRevokeServlet;
import com.alvitra.sef.network.http.server.authentication.oauth2.servlet.OAuthTokenServlet;
import com.alvitra.sef.network.http.server.config.HTTPAuthenticationType;
import com.alvitra.sef.network.http.server.jetty.JettyAdvancedProperties;
import com.alvitra.sef.network.http.server.jetty.fabric.FabricConnectionsProvider;
import com.alvitra.sef.network.http.server.jetty.fabric.FabricConnectionsProviderForFabric;
import com.alvitra.sef.network.http.server.jetty.fabric.FabricConnectionsProviderForRest;
import com.alvitra.sef.network.http.server.jetty.fabric.FabricConnectionsProviders;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.servlet.ServletContextHandler;

public class AuthenticationManager {
    //Background worker that periodically removes expired tokens.

    private class TokensCleaner extends MonitorDaemonWorker {

        /**
         * Passes 10 * 1000 as the worker's period argument. It reads the outer acceptor, so it is
         * only built after the acceptor is set.
         */
        protected TokensCleaner() throws FabricException {
            super(
                    "JETTY:Tokens.Cleaner",
                    "Thread to clear expired tokens for Jetty acceptor '" + acceptor.getConfiguration().getName() + "'.",
                    10 * 1000);
        }

        @Override
        protected void doExecute() throws FabricException, InterruptedException {
            // Either provider may be absent, depending on the configuration, so each one is
            // checked on every pass.
            if (oAuthTokenProvider != null) {
                oAuthTokenProvider.removeExpired();
            }
            if (delegateAuthenticationProviderManager != null) {
                delegateAuthenticationProviderManager.removeExpired();
            }
        }
    }
    private HTTPAcceptor acceptor;
    private RealmManager realmManager;
    private RealmAuthenticator realmAuthenticator;
    private RuntimeAuthenticator runtimeAuthenticator;
    private FabricConnectionsProviders connectionsProviders;
    private FabricConnectionsProvider connectionsProviderForFabric;
    private FabricConnectionsProvider connectionsProviderForRest;
    private AbstractAuthenticator commonAuthenticator;//Common authenticator for Fabric's client access.
    private AbstractAuthenticator xResourceAuthenticator;
    private AbstractAuthenticator httpAuthenticator;
    private DelegateAuthenticator delegateAuthenticator;
    private AbstractAuthenticator dropBoxResourceAuthenticator;
    private OAuthTokenProvider oAuthTokenProvider;//OAuth2 token provider.
    private TokensCleaner tokensCleaner;
    private DelegateAuthenticationProviderManager delegateAuthenticationProviderManager;

    public AuthenticationManager(HTTPAcceptor acceptor) {
        this.acceptor = acceptor;
    }

    public void start() throws Exception {
        // connectionsProviders is created before the type switch because the OAuth2 token provider
        // and the delegate manager take it. Its providers are only registered at the end of start.
        realmManager = new RealmManager(acceptor);
        realmAuthenticator = new RealmAuthenticator(realmManager);
        runtimeAuthenticator = new RuntimeAuthenticator(acceptor.getRuntimeContext());
        connectionsProviders = new FabricConnectionsProviders();

        // Writing the default back into the configuration lets initServlets and getAuthenticator
        // compare the type later without a null check.
        if (acceptor.getConfiguration().getAuthenticationType() == null) {
            //Default authentication is basic.
            acceptor.getConfiguration().setAuthenticationType(HTTPAuthenticationType.BASIC);
        }

        if (acceptor.getConfiguration().getAuthenticationType() == HTTPAuthenticationType.BASIC) {
            commonAuthenticator = new BasicAuthenticator();
            httpAuthenticator = commonAuthenticator;
        } else if (acceptor.getConfiguration().getAuthenticationType() == HTTPAuthenticationType.DIGEST) {
            commonAuthenticator = new DigestAuthenticator();
            httpAuthenticator = commonAuthenticator;
        } else if (acceptor.getConfiguration().getAuthenticationType() == HTTPAuthenticationType.OAUTH2) {
            //Sessions are not supported with OAuth2 authentication.
            if (acceptor.getConfiguration().getSessionAuthentication()) {
                // Fails start before any token provider or cleaner thread exists.
                throw new IllegalArgumentException(
                        "Invalid HTTP acceptor configuration: parameter 'sessionAuthentication' can be enabled only with BASIC/DIGEST authentication types.");
            }
            oAuthTokenProvider = new OAuthTokenProvider();
            oAuthTokenProvider.setConfiguration(acceptor.getConfiguration());
            oAuthTokenProvider.setFabricConnectionsProviders(connectionsProviders);

            // The boolean comes from the acceptor's advanced property
            // 'jetstream.oauth2.share.token.between.sessions' and is passed straight to the
            // authenticator.
            commonAuthenticator = new OAuth2Authenticator(oAuthTokenProvider, JettyAdvancedProperties.build(acceptor.getConfiguration()).getBooleanProperty("jetstream.oauth2.share.token.between.sessions"));
            //Basic authentication is used for 'sor' and swagger requests.
            httpAuthenticator = new BasicAuthenticator();
        }

        // The inner authenticator gets its realm and runtime authenticators before it is wrapped,
        // because the field then refers to the XSessionAuthenticator. httpAuthenticator is
        // replaced by a fresh BasicAuthenticator rather than sharing the wrapped instance.
        if (acceptor.getConfiguration().getSessionAuthentication()) {
            commonAuthenticator.setRealmAuthenticator(realmAuthenticator);
            commonAuthenticator.setRuntimeAuthenticator(runtimeAuthenticator);
            commonAuthenticator = new XSessionAuthenticator(commonAuthenticator, acceptor.getRuntimeContext().getHTTPAuthenticationManager().getApiKeyManager().getApiKeyTokenAuthenticatorService());
            httpAuthenticator = new BasicAuthenticator();
        }

        // Delegate authentication is set up only when at least one OAuth delegate is configured.
        // Otherwise delegateAuthenticator stays null and getAuthenticator skips it.
        if (acceptor.getConfiguration().getOAuthDelegates() != null && acceptor.getConfiguration().getOAuthDelegates().size() > 0) {
            delegateAuthenticationProviderManager = new DelegateAuthenticationProviderManager();
            delegateAuthenticationProviderManager.setConfiguration(acceptor.getConfiguration());
            delegateAuthenticationProviderManager.setFabricConnectionsProviders(connectionsProviders);
            delegateAuthenticationProviderManager.start(acceptor.getHTTPAcceptorFactory().getDelegateAuthenticationManager(), acceptor.getRuntimeContext());

            delegateAuthenticator = new DelegateAuthenticator(delegateAuthenticationProviderManager);
            delegateAuthenticator.setRealmAuthenticator(realmAuthenticator);
            delegateAuthenticator.setRuntimeAuthenticator(runtimeAuthenticator);
        }


        // This applies to whatever commonAuthenticator now is, which is the session wrapper when
        // sessions are enabled.
        commonAuthenticator.setRealmAuthenticator(realmAuthenticator);
        commonAuthenticator.setRuntimeAuthenticator(runtimeAuthenticator);
        xResourceAuthenticator = new XResourceAuthenticator();
        xResourceAuthenticator.setRealmAuthenticator(realmAuthenticator);
        xResourceAuthenticator.setRuntimeAuthenticator(runtimeAuthenticator);
        // The drop box authenticator wraps the final commonAuthenticator, so it sees the session
        // wrapper when sessions are enabled.
        dropBoxResourceAuthenticator = new DropBoxResourceAuthenticator(commonAuthenticator);
        dropBoxResourceAuthenticator.setRealmAuthenticator(realmAuthenticator);
        dropBoxResourceAuthenticator.setRuntimeAuthenticator(runtimeAuthenticator);
        httpAuthenticator.setRealmAuthenticator(realmAuthenticator);
        httpAuthenticator.setRuntimeAuthenticator(runtimeAuthenticator);

        // The cleaner thread is started only when there are tokens to expire.
        if (oAuthTokenProvider != null || delegateAuthenticationProviderManager != null) {
            tokensCleaner = new TokensCleaner();
            tokensCleaner.start();
        }

        // The Fabric provider receives both the HTTP and the common authenticator as they stand
        // once start has finished.
        connectionsProviderForFabric = new FabricConnectionsProviderForFabric(acceptor, httpAuthenticator, commonAuthenticator);
        connectionsProviderForRest = new FabricConnectionsProviderForRest(acceptor);
        connectionsProviders.register(connectionsProviderForFabric);
        connectionsProviders.register(connectionsProviderForRest);
    }

    public void initServlets(ServletContextHandler context) {
        // These paths fall under '/security/oauth2', which getAuthenticator exempts from
        // authentication. The token provider is published under its ATTRIBUTE key so the servlets
        // can reach it.
        if (acceptor.getConfiguration().getAuthenticationType() == HTTPAuthenticationType.OAUTH2) {
            context.addServlet(OAuthTokenServlet.class, "/security/oauth2/token");
            context.addServlet(OAuthAuthorizeServlet.class, "/security/oauth2/authorize");
            context.addServlet(OAuthRevokeServlet.class, "/security/oauth2/revoke");
            context.getServletContext().setAttribute(OAuthTokenProvider.ATTRIBUTE, oAuthTokenProvider);
        }
        // The runtime authenticator created in start is published for any servlet. If start has
        // not run, null is stored here.
        context.getServletContext().setAttribute(RuntimeAuthenticator.ATTRIBUTE, runtimeAuthenticator);
        ApiKeyConfigurator apiKeyConfigurator = new ApiKeyConfigurator();
        apiKeyConfigurator.configure(context, acceptor.getRuntimeContext());
        if (delegateAuthenticationProviderManager != null) {
            delegateAuthenticationProviderManager.initServlets(context);
        }
    }

    /**
     * Each resource is checked for null, so stop is harmless if start never ran or failed partway.
     */
    public void stop() {
        if (connectionsProviders != null) {
            //Closes all open connections.
            connectionsProviders.closeAllConnections();
        }
        if (tokensCleaner != null) {
            tokensCleaner.stop();
        }
    }

    /**
     * Select authenticator that will handle incoming request. Returns Authenticator.NO_NEED if authentication is not required.
     */
    public Authenticator getAuthenticator(HttpServletRequest request) {
        // Checks run in order and the first match wins. Swagger metadata files, the OAuth2
        // endpoints and the delegate service are served without authentication.
        if (AuthenticationHelper.isApiKeySwaggerMetadataRequest(request) || AuthenticationHelper.isDropBoxSwaggerMetadataRequest(request)) {
            return Authenticator.NO_NEED;
        }
        if (AuthenticationHelper.isOAuth2Request(request)) {
            return Authenticator.NO_NEED;
        }
        if (AuthenticationHelper.isDelegateRequest(request)) {
            return Authenticator.NO_NEED;
        }
        // A delegate authentication request falls through to the checks below when no delegates
        // are configured.
        if (DelegateAuthenticationProviderManager.isDelegateAuthenticationRequest(request)) {
            if (delegateAuthenticator != null) {
                return delegateAuthenticator;
            }
        }
        // The explicit resource authenticators win whenever the request carries their kind of
        // credentials, before any URI-based choice.
        if (xResourceAuthenticator != null && xResourceAuthenticator.containsAuthentication(request)) {
            return xResourceAuthenticator;
        }
        if (dropBoxResourceAuthenticator != null && dropBoxResourceAuthenticator.containsAuthentication(request)) {
            return dropBoxResourceAuthenticator;
        }
        // With OAuth2 authentication on the acceptor, 'sor' and swagger requests use the HTTP (basic) authenticator.
        if (acceptor.getConfiguration().getAuthenticationType() == HTTPAuthenticationType.OAUTH2) {
            // For example, with OAUTH2 configured, '/sor/x' and '/swagger/v2/x' are answered by
            // the BasicAuthenticator created in start, and every other request goes to
            // OAuth2Authenticator.
            if (AuthenticationHelper.isSorRequest(request) || AuthenticationHelper.isSwaggerRequest(request)) {
                return httpAuthenticator;
            }
        }
        return commonAuthenticator;
    }

    /**
     * Select Fabric connections provider that will handle current request.
     */
    public FabricConnectionsProvider getFabricConnectionsProvider(HttpServletRequest request) {
        // Due to operator precedence this is fabric, or drop box with a 'FabricSession' parameter,
        // or OData whose session already has a Fabric connection. The OData test calls
        // getSession(true), which creates a session if the request has none. For example,
        // '/odata/v4/Orders' with no existing Fabric connection goes to the REST provider.
        if (AuthenticationHelper.isFabricRequest(request)
                || (AuthenticationHelper.isDropBoxRequest(request) && request.getParameter("FabricSession") != null)
                || AuthenticationHelper.isOdataRequest(request) && connectionsProviderForFabric.getConnection(request.getSession(true).getId()) != null) {
            return connectionsProviderForFabric;
        } else {
            return connectionsProviderForRest;
        }
    }

    public FabricConnectionsProviders getFabricConnectionsProviders() {
        return connectionsProviders;
    }

    public RealmManager getRealmManager() {
        return realmManager;
    }
}
