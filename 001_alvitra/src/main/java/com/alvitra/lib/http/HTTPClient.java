package com.alvitra.lib.http;

import com.alvitra.Trace;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.Authenticator;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

/**
 * HTTP(S) client of one server, on the JDK's HTTP client (java.net.http, HTTP/1.1).
 * <p>Get and Post send the request and return at once; the {@link HTTPClientResponse} waits for the answer when it is
 * read, as long as the server does not stay silent longer than the timeout of the client.</p>
 * <p>A 401 (or, through a proxy, 407) answer is answered with the authorizations given to the client for the realm
 * of the challenge: digest (RFC 7616, computed from the challenge), OAuth 2 bearer tokens (when enabled) and basic,
 * in this order of preference. An authorization that succeeded is sent with the following requests up front.
 * Cookies are kept per context (see {@link #setContext(Object)}).</p>
 */
public class HTTPClient {

    /** Path of the OAuth 2 token end-point of the server (password grant). */
    static final String OAUTH_TOKEN_PATH = "/security/oauth2/token";

    /** Content type of form data */
    static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";

    /** Most challenges answered for one request */
    private static final int MAX_AUTHORIZATION_ATTEMPTS = 3;

    /** Cookie stores of the contexts */
    private static final Map<Object, CookieManager> contexts = new WeakHashMap<Object, CookieManager>();

    /** Context of the clients that are given none */
    private static final Object DEFAULT_CONTEXT = new Object();

    private static final SecureRandom random = new SecureRandom();

    /** Scheme: http or https */
    private final String scheme;
    /** Server host */
    private final String host;
    /** Server port */
    private final int port;

    /** Longest silence of the server while a response is read (milliseconds, 0 = no limit) */
    private volatile long timeout = 0;

    /** Whether the user may be asked for missing credentials (through the default java.net.Authenticator) */
    private volatile boolean allowUserInteraction = true;

    /** Cookies of the context of this client */
    private CookieManager cookieManager = getContextCookies(DEFAULT_CONTEXT);

    /** SSL context for https (null = the JDK default) */
    private SSLContext sslContext = null;

    /** Proxy host (null = no proxy) */
    private String proxyHost = null;
    /** Proxy port */
    private int proxyPort = 0;

    /** Headers sent with every request */
    private volatile NVPair[] defaultHeaders = new NVPair[0];

    /** Basic credentials by realm */
    private final Map<String, PasswordAuthentication> basicAuthorizations = new ConcurrentHashMap<String, PasswordAuthentication>();
    /** Digest credentials by realm */
    private final Map<String, PasswordAuthentication> digestAuthorizations = new ConcurrentHashMap<String, PasswordAuthentication>();
    /** Basic credentials sent with every request and for any realm */
    private volatile PasswordAuthentication basicAuthorizationDefault = null;

    /** Whether bearer challenges are answered with an OAuth 2 token */
    private volatile boolean oauthEnabled = false;

    /** Authorization sent up front to the server */
    private volatile Authorization serverAuthorization = null;
    /** Authorization sent up front to the proxy */
    private volatile Authorization proxyAuthorization = null;

    /** JDK client, created on the first request after a change of the settings */
    private HttpClient httpClient = null;

    /** Requests in progress */
    private final Set<HTTPClientResponse> pending = ConcurrentHashMap.newKeySet();

    /**
     * Client of http://host:port.
     *
     * @param host host
     * @param port port (not positive = 80)
     */
    public HTTPClient(String host, int port) {
        this.scheme = "http";
        this.host = host;
        this.port = port > 0 ? port : 80;
    }

    /**
     * Client of scheme://host:port.
     *
     * @param scheme http or https
     * @param host host
     * @param port port (not positive = the default port of the scheme)
     * @throws ProtocolNotSuppException the scheme is neither http nor https
     */
    public HTTPClient(String scheme, String host, int port) throws ProtocolNotSuppException {
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            throw new ProtocolNotSuppException("Unsupported protocol '" + scheme + "'.");
        }
        this.scheme = scheme.toLowerCase(Locale.ROOT);
        this.host = host;
        this.port = port > 0 ? port : ("https".equals(this.scheme) ? 443 : 80);
    }

    /**
     * Client of the server of the URL (its path is not used).
     *
     * @param url URL
     * @throws ProtocolNotSuppException the protocol of the URL is neither http nor https
     */
    public HTTPClient(URL url) throws ProtocolNotSuppException {
        this(url.getProtocol(), url.getHost(), url.getPort());
    }

// --------------------- SETTINGS ---------------------

    /**
     * @param timeout longest silence of the server while a response is read, in milliseconds (0 = no limit)
     */
    public void setTimeout(long timeout) {
        this.timeout = Math.max(timeout, 0);
    }

    /**
     * @return longest silence of the server while a response is read, in milliseconds (0 = no limit)
     */
    public long getTimeout() {
        return timeout;
    }

    /**
     * @param allow whether the user may be asked for credentials that the client lacks for a challenge
     *        (through the default {@link Authenticator} of the JVM); true by default
     */
    public void setAllowUserInteraction(boolean allow) {
        this.allowUserInteraction = allow;
    }

    /**
     * Clients with the same context share their cookies, and thereby their sessions on the server. Clients without a
     * context share a default one.
     *
     * @param context context
     */
    public synchronized void setContext(Object context) {
        cookieManager = getContextCookies(context != null ? context : DEFAULT_CONTEXT);
        httpClient = null;
    }

    /**
     * @param factory factory of the SSL context of https connections (null = the JDK default)
     * @throws NoSuchAlgorithmException the SSL context cannot be created
     * @throws KeyManagementException the SSL context cannot be created
     */
    public synchronized void setSSLContextFactory(SSLContextFactory factory) throws NoSuchAlgorithmException, KeyManagementException {
        sslContext = (factory != null) ? factory.createSSLContext() : null;
        httpClient = null;
    }

    /**
     * @param host proxy host (null = no proxy)
     * @param port proxy port
     */
    public synchronized void setCurrentProxy(String host, int port) {
        proxyHost = host;
        proxyPort = port;
        proxyAuthorization = null;
        httpClient = null;
    }

    /**
     * @param headers headers sent with every request
     */
    public void setDefaultHeaders(NVPair[] headers) {
        defaultHeaders = (headers != null) ? headers.clone() : new NVPair[0];
    }

    /**
     * Credentials for basic challenges of the realm (of the server or of the proxy).
     */
    public void addBasicAuthorization(String realm, String user, String password) {
        basicAuthorizations.put(realm != null ? realm : "", credentials(user, password));
    }

    /**
     * Credentials for digest challenges of the realm (of the server or of the proxy).
     */
    public void addDigestAuthorization(String realm, String user, String password) {
        digestAuthorizations.put(realm != null ? realm : "", credentials(user, password));
    }

    /**
     * Basic credentials sent to the server with every request, and for basic challenges of any realm.
     */
    public void addBasicAuthorizationDefault(String user, String password) {
        basicAuthorizationDefault = credentials(user, password);
    }

    /**
     * Bearer challenges are answered with an OAuth 2 access token that the client requests from the token end-point
     * of the server ({@value #OAUTH_TOKEN_PATH}, password grant) with the credentials of the realm.
     */
    public void enableOAuthAuthentication() {
        oauthEnabled = true;
    }

// --------------------- REQUESTS ---------------------

    /**
     * GET request.
     *
     * @param file path and query
     * @return response
     * @throws IOException the request cannot be sent
     */
    public HTTPClientResponse Get(String file) throws IOException {
        return Get(file, null, null);
    }

    /**
     * GET request.
     *
     * @param file path (and query)
     * @param query query appended to the file (null = none)
     * @param headers headers of the request (null = none)
     * @return response
     * @throws IOException the request cannot be sent
     */
    public HTTPClientResponse Get(String file, String query, NVPair[] headers) throws IOException {
        return send("GET", query != null ? file + "?" + query : file, null, headers, timeout);
    }

    /**
     * POST request.
     *
     * @param file path and query
     * @param data body (null = none)
     * @return response
     * @throws IOException the request cannot be sent
     */
    public HTTPClientResponse Post(String file, byte[] data) throws IOException {
        return send("POST", file, data, null, timeout);
    }

    /**
     * POST request.
     *
     * @param file path and query
     * @param data body, sent in UTF-8 (null = none)
     * @return response
     * @throws IOException the request cannot be sent
     */
    public HTTPClientResponse Post(String file, String data) throws IOException {
        return send("POST", file, data != null ? data.getBytes(StandardCharsets.UTF_8) : null, null, timeout);
    }

    /**
     * POST request of a form (application/x-www-form-urlencoded).
     *
     * @param file path and query
     * @param formData fields of the form (null entries are skipped)
     * @return response
     * @throws IOException the request cannot be sent
     */
    public HTTPClientResponse Post(String file, NVPair[] formData) throws IOException {
        return send("POST", file, encodeForm(formData), new NVPair[] {new NVPair("Content-Type", FORM_CONTENT_TYPE)}, timeout);
    }

    /**
     * Aborts the requests in progress: their responses throw an IOException.
     */
    public void stop() {
        for (HTTPClientResponse response : pending) {
            response.abort();
        }
        pending.clear();
    }

    /**
     * Aborts the requests in progress and releases the connections of the client. A later request opens new ones.
     */
    public void destory() {
        stop();
        synchronized (this) {
            httpClient = null;
        }
        serverAuthorization = null;
        proxyAuthorization = null;
    }

    /**
     * Sends a request.
     *
     * @param method method
     * @param file path and query
     * @param data body (null = none)
     * @param headers headers (null = none)
     * @param timeout longest silence of the server while the response is read (milliseconds, 0 = no limit)
     * @return response
     * @throws IOException the request cannot be sent
     */
    HTTPClientResponse send(String method, String file, byte[] data, NVPair[] headers, long timeout) throws IOException {
        URI uri = createURI(file);
        Trace.logDebug(this, "{} {}", method, uri);
        HTTPClientResponse response = new HTTPClientResponse(uri, timeout);
        Request request = new Request(method, uri, data, headers, response);
        request.serverAuthorization = serverAuthorization;
        request.proxyAuthorization = proxyAuthorization;
        CompletableFuture<HttpResponse<byte[]>> future = sendAttempt(request);
        response.setFuture(future);
        pending.add(response);
        future.whenComplete((result, error) -> pending.remove(response));
        return response;
    }

// -------------------------  private methods -------------------------------------

    private static CookieManager getContextCookies(Object context) {
        synchronized (contexts) {
            return contexts.computeIfAbsent(context, key -> new CookieManager());
        }
    }

    private static PasswordAuthentication credentials(String user, String password) {
        return new PasswordAuthentication(user, (password != null ? password : "").toCharArray());
    }

    private synchronized HttpClient getHttpClient() {
        if (httpClient == null) {
            HttpClient.Builder builder = HttpClient.newBuilder()
                    .version(HttpClient.Version.HTTP_1_1)
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .cookieHandler(cookieManager);
            if (sslContext != null) builder.sslContext(sslContext);
            if (proxyHost != null) builder.proxy(ProxySelector.of(new InetSocketAddress(proxyHost, proxyPort)));
            httpClient = builder.build();
        }
        return httpClient;
    }

    /**
     * URI of a file (path and query) on the server. Characters that may not stand in a URI are percent-encoded
     * (UTF-8); escapes already present are kept.
     */
    private URI createURI(String file) throws MalformedURLException {
        StringBuilder uri = new StringBuilder(scheme).append("://");
        if (host.indexOf(':') >= 0 && !host.startsWith("[")) uri.append('[').append(host).append(']');
        else uri.append(host);
        uri.append(':').append(port);
        if (file == null || !file.startsWith("/")) uri.append('/');
        if (file != null) {
            for (int i = 0; i < file.length(); i++) {
                char c = file.charAt(i);
                if (c == '%' && i + 2 < file.length() && isHex(file.charAt(i + 1)) && isHex(file.charAt(i + 2))) {
                    uri.append(c);
                } else if (c > 0x20 && c < 0x7f && "\"%<>[\\]^`{|}".indexOf(c) < 0) {
                    uri.append(c);
                } else {
                    int end = (Character.isHighSurrogate(c) && i + 1 < file.length()) ? i + 2 : i + 1;
                    for (byte b : file.substring(i, end).getBytes(StandardCharsets.UTF_8)) {
                        uri.append('%').append(HexFormat.of().withUpperCase().toHexDigits(b));
                    }
                    i = end - 1;
                }
            }
        }
        try {
            return new URI(uri.toString());
        } catch (Exception e) {
            throw new MalformedURLException("Invalid request URI '" + uri + "': " + e.getMessage());
        }
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    /**
     * @return form data, application/x-www-form-urlencoded
     */
    static byte[] encodeForm(NVPair[] formData) {
        StringBuilder form = new StringBuilder();
        if (formData != null) {
            for (NVPair pair : formData) {
                if (pair == null) continue;
                if (form.length() > 0) form.append('&');
                form.append(URLEncoder.encode(pair.getName(), StandardCharsets.UTF_8)).append('=');
                if (pair.getValue() != null) form.append(URLEncoder.encode(pair.getValue(), StandardCharsets.UTF_8));
            }
        }
        return form.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Sends the request once, with the authorizations of the client, and answers a challenge in the response.
     */
    private CompletableFuture<HttpResponse<byte[]>> sendAttempt(Request request) {
        HttpRequest httpRequest;
        try {
            HttpRequest.Builder builder = HttpRequest.newBuilder(request.uri).method(request.method,
                    request.data != null ? HttpRequest.BodyPublishers.ofByteArray(request.data) : HttpRequest.BodyPublishers.noBody());
            setHeaders(builder, defaultHeaders);
            setHeaders(builder, request.headers);
            if (request.serverAuthorization != null) {
                builder.setHeader("Authorization", request.serverAuthorization.answer(request.method, request.uri, request.data, false));
            } else if (basicAuthorizationDefault != null) {
                builder.setHeader("Authorization", basicAnswer(basicAuthorizationDefault));
            }
            if (request.proxyAuthorization != null) {
                builder.setHeader("Proxy-Authorization", request.proxyAuthorization.answer(request.method, request.uri, request.data, true));
            }
            httpRequest = builder.build();
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e instanceof IllegalArgumentException ? new IOException("Invalid request: " + e.getMessage(), e) : e);
        }
        CompletableFuture<HttpResponse<byte[]>> future = getHttpClient().sendAsync(httpRequest,
                info -> new HTTPClientResponse.ActivitySubscriber(request.response));
        if (!request.response.setCurrent(future)) return future;
        return future.thenCompose(response -> onResponse(request, response));
    }

    private void setHeaders(HttpRequest.Builder builder, NVPair[] headers) {
        if (headers == null) return;
        for (NVPair header : headers) {
            if (header == null || header.getName() == null || header.getValue() == null) continue;
            try {
                builder.setHeader(header.getName(), header.getValue());
            } catch (IllegalArgumentException e) {
                // headers that the JDK client sets itself (Host, Connection, Content-Length...) cannot be set
                Trace.logError(this, "Header '{}' is not sent: {}", header.getName(), e.getMessage());
            }
        }
    }

    /**
     * Answers a 401 or 407 challenge by sending the request again with an authorization, or returns the response.
     */
    private CompletableFuture<HttpResponse<byte[]>> onResponse(Request request, HttpResponse<byte[]> response) {
        int status = response.statusCode();
        if ((status != 401 && status != 407) || request.response.isAborted()) return CompletableFuture.completedFuture(response);
        boolean proxy = status == 407;
        Authorization sent = proxy ? request.proxyAuthorization : request.serverAuthorization;
        if (request.attempts < MAX_AUTHORIZATION_ATTEMPTS) {
            List<Map<String, String>> challenges = Challenges.parse(response.headers().allValues(proxy ? "Proxy-Authenticate" : "WWW-Authenticate"));
            challenges.sort((a, b) -> rank(b) - rank(a));
            for (Map<String, String> challenge : challenges) {
                Authorization authorization = authorize(request, challenge, proxy);
                if (authorization == null) continue;
                Trace.logDebug(this, "Answering {} challenge of realm '{}' for {}.", authorization.scheme, authorization.realm, request.uri);
                request.attempts++;
                if (proxy) request.proxyAuthorization = authorization;
                else request.serverAuthorization = authorization;
                CompletableFuture<Void> prepared = "Bearer".equals(authorization.scheme)
                        ? requestToken(request, authorization) : CompletableFuture.completedFuture(null);
                return prepared.thenCompose(ignored -> {
                    // the following requests send the authorization up front
                    if (proxy) proxyAuthorization = authorization;
                    else serverAuthorization = authorization;
                    return sendAttempt(request);
                });
            }
        }
        // not answered: the authorization sent up front is not sent again
        if (sent != null) {
            if (proxy && proxyAuthorization == sent) proxyAuthorization = null;
            if (!proxy && serverAuthorization == sent) serverAuthorization = null;
        }
        return CompletableFuture.completedFuture(response);
    }

    /**
     * Preference of a challenge: digest (the stronger the algorithm the better), bearer, basic.
     */
    private static int rank(Map<String, String> challenge) {
        switch (challenge.get(Challenges.SCHEME)) {
            case "digest":
                String algorithm = challenge.getOrDefault("algorithm", "MD5").toUpperCase(Locale.ROOT);
                return algorithm.startsWith("SHA-512-256") ? 6 : algorithm.startsWith("SHA-256") ? 5 : 4;
            case "bearer":
                return 2;
            case "basic":
                return 1;
            default:
                return 0;
        }
    }

    /**
     * @return the authorization that answers the challenge, or null when the client cannot answer it
     */
    private Authorization authorize(Request request, Map<String, String> challenge, boolean proxy) {
        String scheme = challenge.get(Challenges.SCHEME);
        String realm = challenge.getOrDefault("realm", "");
        // a challenge that this request answered already means that the credentials were refused, unless the
        // digest nonce only went stale
        String key = scheme + " " + realm;
        if (request.answered.contains(key) && !("digest".equals(scheme) && "true".equalsIgnoreCase(challenge.get("stale")))) {
            return null;
        }
        PasswordAuthentication credentials;
        Authorization authorization;
        switch (scheme) {
            case "digest":
                if (challenge.get("nonce") == null || Authorization.digestAlgorithm(challenge) == null || "".equals(Authorization.digestQop(challenge))) return null;
                credentials = digestAuthorizations.get(realm);
                if (credentials == null) credentials = askUser(request, realm, "Digest", proxy, digestAuthorizations);
                if (credentials == null) return null;
                authorization = new Authorization("Digest", realm, credentials, challenge);
                break;
            case "bearer":
                if (!oauthEnabled || proxy) return null;
                credentials = digestAuthorizations.get(realm);
                if (credentials == null) credentials = basicAuthorizations.get(realm);
                if (credentials == null) credentials = basicAuthorizationDefault;
                if (credentials == null) credentials = askUser(request, realm, "Bearer", false, basicAuthorizations);
                if (credentials == null) return null;
                authorization = new Authorization("Bearer", realm, credentials, challenge);
                break;
            case "basic":
                credentials = basicAuthorizations.get(realm);
                if (credentials == null && !proxy) credentials = basicAuthorizationDefault;
                if (credentials == null) credentials = askUser(request, realm, "Basic", proxy, basicAuthorizations);
                if (credentials == null) return null;
                authorization = new Authorization("Basic", realm, credentials, challenge);
                break;
            default:
                return null;
        }
        request.answered.add(key);
        return authorization;
    }

    /**
     * Asks the user (through the default Authenticator of the JVM) for credentials of the realm, when allowed, and
     * keeps them.
     */
    private PasswordAuthentication askUser(Request request, String realm, String authScheme, boolean proxy,
                                           Map<String, PasswordAuthentication> authorizations) {
        if (!allowUserInteraction) return null;
        PasswordAuthentication credentials;
        try {
            credentials = Authenticator.requestPasswordAuthentication(proxy ? proxyHost : host, null, proxy ? proxyPort : port,
                    scheme, realm, authScheme, request.uri.toURL(), proxy ? Authenticator.RequestorType.PROXY : Authenticator.RequestorType.SERVER);
        } catch (MalformedURLException | SecurityException e) {
            return null;
        }
        if (credentials != null) authorizations.put(realm, credentials);
        return credentials;
    }

    private static String basicAnswer(PasswordAuthentication credentials) {
        String userPassword = credentials.getUserName() + ":" + new String(credentials.getPassword());
        return "Basic " + Base64.getEncoder().encodeToString(userPassword.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Requests an OAuth 2 access token from the token end-point of the server (password grant) for the bearer
     * authorization.
     */
    private CompletableFuture<Void> requestToken(Request request, Authorization authorization) {
        String user = authorization.credentials.getUserName();
        // the password grant needs a client id: the client is identified by the user it acts for
        byte[] form = encodeForm(new NVPair[] {
                new NVPair("grant_type", "password"),
                new NVPair("client_id", user),
                new NVPair("username", user),
                new NVPair("password", new String(authorization.credentials.getPassword()))});
        HttpRequest tokenRequest;
        try {
            URI uri = createURI(OAUTH_TOKEN_PATH);
            HttpRequest.Builder builder = HttpRequest.newBuilder(uri).POST(HttpRequest.BodyPublishers.ofByteArray(form));
            setHeaders(builder, defaultHeaders);
            builder.setHeader("Content-Type", FORM_CONTENT_TYPE).setHeader("Accept", "application/json");
            if (request.proxyAuthorization != null) {
                builder.setHeader("Proxy-Authorization", request.proxyAuthorization.answer("POST", uri, form, true));
            }
            tokenRequest = builder.build();
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
        Trace.logDebug(this, "Requesting OAuth token of user '{}' from {}.", user, tokenRequest.uri());
        CompletableFuture<HttpResponse<byte[]>> future = getHttpClient().sendAsync(tokenRequest,
                info -> new HTTPClientResponse.ActivitySubscriber(request.response));
        request.response.setCurrent(future);
        return future.thenAccept(response -> {
            String token = null;
            String error = "status " + response.statusCode();
            if (response.statusCode() == 200) {
                try {
                    token = new ObjectMapper().readTree(response.body()).path("access_token").asText(null);
                } catch (IOException e) {
                    error = e.getMessage();
                }
            }
            if (token == null || token.isEmpty()) {
                throw new CompletionException(new ModuleException("OAuth token request for user '" + user + "' failed: " + error
                        + (response.body() != null ? ". " + new String(response.body(), StandardCharsets.UTF_8) : "")));
            }
            authorization.token = token;
        });
    }

// -------------------------  nested classes -------------------------------------

    /**
     * A request in progress.
     */
    private static final class Request {
        final String method;
        final URI uri;
        final byte[] data;
        final NVPair[] headers;
        final HTTPClientResponse response;
        /** Challenges answered (scheme and realm) */
        final Set<String> answered = new HashSet<String>();
        int attempts = 0;
        /** Authorization sent to the server */
        Authorization serverAuthorization = null;
        /** Authorization sent to the proxy */
        Authorization proxyAuthorization = null;

        Request(String method, URI uri, byte[] data, NVPair[] headers, HTTPClientResponse response) {
            this.method = method;
            this.uri = uri;
            this.data = data;
            this.headers = headers;
            this.response = response;
        }
    }

    /**
     * Answer to a challenge, sent with the requests of the client (Authorization or Proxy-Authorization header).
     */
    private static final class Authorization {
        /** Basic, Digest or Bearer */
        final String scheme;
        final String realm;
        final PasswordAuthentication credentials;
        /** Parameters of the challenge */
        final Map<String, String> challenge;
        /** Digest: requests sent with the nonce */
        final AtomicInteger nonceCount = new AtomicInteger();
        /** Bearer: access token */
        volatile String token = null;

        Authorization(String scheme, String realm, PasswordAuthentication credentials, Map<String, String> challenge) {
            this.scheme = scheme;
            this.realm = realm;
            this.credentials = credentials;
            this.challenge = challenge;
        }

        /**
         * @return value of the Authorization (or Proxy-Authorization) header for the request
         */
        String answer(String method, URI uri, byte[] data, boolean proxy) throws ModuleException {
            switch (scheme) {
                case "Basic":
                    return basicAnswer(credentials);
                case "Bearer":
                    return "Bearer " + token;
                default:
                    return digestAnswer(method, uri, data, proxy);
            }
        }

        /**
         * Digest response (RFC 7616, RFC 2617, and RFC 2069 when the challenge has no qop).
         */
        private String digestAnswer(String method, URI uri, byte[] data, boolean proxy) throws ModuleException {
            String algorithm = challenge.getOrDefault("algorithm", "MD5");
            String hash = digestAlgorithm(challenge);
            boolean session = algorithm.toUpperCase(Locale.ROOT).endsWith("-SESS");
            String qop = digestQop(challenge);
            String nonce = challenge.get("nonce");
            // the digest URI is the request target: the absolute URI for a plain http proxy, host:port for a tunnel
            String digestUri;
            if (proxy && "https".equals(uri.getScheme())) digestUri = uri.getHost() + ":" + uri.getPort();
            else if (proxy) digestUri = uri.toString();
            else digestUri = (uri.getRawPath() != null && !uri.getRawPath().isEmpty() ? uri.getRawPath() : "/")
                    + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
            String user = credentials.getUserName();
            String password = new String(credentials.getPassword());
            String nc = String.format("%08x", nonceCount.incrementAndGet());
            byte[] cnonceBytes = new byte[16];
            random.nextBytes(cnonceBytes);
            String cnonce = HexFormat.of().formatHex(cnonceBytes);

            String ha1 = digest(hash, user + ":" + realm + ":" + password);
            if (session) ha1 = digest(hash, ha1 + ":" + nonce + ":" + cnonce);
            String ha2 = "auth-int".equals(qop)
                    ? digest(hash, method + ":" + digestUri + ":" + digest(hash, data != null ? data : new byte[0]))
                    : digest(hash, method + ":" + digestUri);
            String response = (qop != null)
                    ? digest(hash, ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2)
                    : digest(hash, ha1 + ":" + nonce + ":" + ha2);

            boolean userhash = "true".equalsIgnoreCase(challenge.get("userhash"));
            StringBuilder answer = new StringBuilder("Digest ");
            answer.append("username=").append(quote(userhash ? digest(hash, user + ":" + realm) : user));
            answer.append(", realm=").append(quote(realm));
            answer.append(", nonce=").append(quote(nonce));
            answer.append(", uri=").append(quote(digestUri));
            answer.append(", response=").append(quote(response));
            if (challenge.containsKey("algorithm")) answer.append(", algorithm=").append(algorithm);
            if (challenge.containsKey("opaque")) answer.append(", opaque=").append(quote(challenge.get("opaque")));
            if (qop != null) answer.append(", qop=").append(qop).append(", nc=").append(nc);
            if (qop != null || session) answer.append(", cnonce=").append(quote(cnonce));
            if (userhash) answer.append(", userhash=true");
            return answer.toString();
        }

        /**
         * @return MessageDigest algorithm of the digest challenge, or null when it is not supported
         */
        static String digestAlgorithm(Map<String, String> challenge) {
            String algorithm = challenge.getOrDefault("algorithm", "MD5").toUpperCase(Locale.ROOT);
            if (algorithm.endsWith("-SESS")) algorithm = algorithm.substring(0, algorithm.length() - 5);
            switch (algorithm) {
                case "MD5": return "MD5";
                case "SHA-256": return "SHA-256";
                case "SHA-512-256": return "SHA-512/256";
                default: return null;
            }
        }

        /**
         * @return quality of protection chosen from the digest challenge: auth, auth-int, null when the challenge
         *         offers none (RFC 2069), or "" when it offers none that is supported
         */
        static String digestQop(Map<String, String> challenge) {
            String qops = challenge.get("qop");
            if (qops == null) return null;
            String chosen = "";
            for (String qop : qops.split(",")) {
                qop = qop.trim().toLowerCase(Locale.ROOT);
                if (qop.equals("auth")) return qop;
                if (qop.equals("auth-int")) chosen = qop;
            }
            return chosen;
        }

        private static String digest(String algorithm, String text) throws ModuleException {
            return digest(algorithm, text.getBytes(StandardCharsets.UTF_8));
        }

        private static String digest(String algorithm, byte[] data) throws ModuleException {
            try {
                return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(data));
            } catch (NoSuchAlgorithmException e) {
                throw new ModuleException("Digest algorithm " + algorithm + " is not available.", e);
            }
        }

        private static String quote(String value) {
            return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
    }

    /**
     * Parser of WWW-Authenticate and Proxy-Authenticate headers (RFC 9110 section 11.6.1).
     */
    private static final class Challenges {

        /** Key of the (lower case) scheme among the parameters of a challenge */
        static final String SCHEME = "";

        /**
         * @param headers values of the challenge headers
         * @return challenges: the parameters (lower case names) with the scheme under {@link #SCHEME}
         */
        static List<Map<String, String>> parse(List<String> headers) {
            List<Map<String, String>> challenges = new ArrayList<Map<String, String>>();
            for (String header : headers) {
                int[] position = {0};
                while (true) {
                    skip(header, position, true);
                    String scheme = token(header, position);
                    if (scheme.isEmpty()) {
                        if (position[0] < header.length()) position[0]++; // stray character
                        if (position[0] >= header.length()) break;
                        continue;
                    }
                    Map<String, String> challenge = new HashMap<String, String>();
                    challenge.put(SCHEME, scheme.toLowerCase(Locale.ROOT));
                    challenges.add(challenge);
                    // parameters: name=value or name="quoted value", separated by commas
                    while (true) {
                        skip(header, position, true);
                        int mark = position[0];
                        String name = token(header, position);
                        skip(header, position, false);
                        if (name.isEmpty() || position[0] >= header.length() || header.charAt(position[0]) != '=') {
                            position[0] = mark; // the next challenge (or a token68, which is skipped as one)
                            break;
                        }
                        position[0]++;
                        skip(header, position, false);
                        String value;
                        if (position[0] < header.length() && header.charAt(position[0]) == '"') {
                            StringBuilder quoted = new StringBuilder();
                            int i = position[0] + 1;
                            while (i < header.length() && header.charAt(i) != '"') {
                                if (header.charAt(i) == '\\' && i + 1 < header.length()) i++;
                                quoted.append(header.charAt(i++));
                            }
                            position[0] = Math.min(i + 1, header.length());
                            value = quoted.toString();
                        } else {
                            value = token(header, position);
                            while (position[0] < header.length() && header.charAt(position[0]) == '=') position[0]++; // token68 padding
                        }
                        challenge.put(name.toLowerCase(Locale.ROOT), value);
                    }
                    if (position[0] >= header.length()) break;
                }
            }
            return challenges;
        }

        /** Skips white space (and commas). */
        private static void skip(String header, int[] position, boolean commas) {
            while (position[0] < header.length()) {
                char c = header.charAt(position[0]);
                if (c == ' ' || c == '\t' || (commas && c == ',')) position[0]++;
                else break;
            }
        }

        /** Reads a token. */
        private static String token(String header, int[] position) {
            int start = position[0];
            while (position[0] < header.length() && "\t ,=\"".indexOf(header.charAt(position[0])) < 0) position[0]++;
            return header.substring(start, position[0]);
        }
    }
}
