/*
 * Answers the OAuth2 sign-in, token, user-info and picture requests of the two delegate providers
 * on the JDK's built-in HTTP server, bound to the loopback address. It serves one test user whose
 * fields come from name=value arguments. authorize stores a code in codes, token removes that code
 * and stores an access token in tokens, and userInfo looks the token up. Unlike the real Google
 * and Facebook servers, it shows no sign-in or consent page, accepts any client when no client_id
 * or client_secret is configured, and serves a generated picture.
 */
package com.alvitra.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Stand-in for the Google and Facebook OAuth2 sign-in servers (accounts.google.com, www.googleapis.com,
 * www.facebook.com, graph.facebook.com) that the delegate providers of
 * com.alvitra.sef.network.http.server.authentication.delegate call. It answers, for one configured test user,
 * the endpoints those providers use, under /google and /facebook:
 * <ul>
 * <li>GET /google/o/oauth2/auth, /facebook/dialog/oauth: the authorization request; the user is taken as
 * signed in and consenting, and the browser is sent back to redirect_uri with ?code=&amp;state=.</li>
 * <li>POST /google/o/oauth2/token, /facebook/oauth/access_token: the code is exchanged for an access token
 * (Google: JSON access_token, expires_in, refresh_token, token_type; Facebook: access_token=..&amp;expires=..).</li>
 * <li>GET /google/oauth2/v1/userinfo, /facebook/me ?access_token=: the user's profile as JSON.</li>
 * <li>GET /google/picture/&lt;id&gt;, /facebook/&lt;username&gt;/picture: a generated profile picture.</li>
 * </ul>
 * Codes (single use, 10 minutes) and tokens (one hour) are random and checked against what was issued.
 * Start: java -cp stubs.jar com.alvitra.stubs.DelegateSignInStub [port=8790] [username=..] [first_name=..]
 * [last_name=..] [email=..] [id=..] [locale=..] [gender=..] [client_id=..] [client_secret=..];
 * the node points at it with -Dalvitra.delegate.google.url=http://localhost:8790/google and
 * -Dalvitra.delegate.facebook.url=http://localhost:8790/facebook.
 */
public final class DelegateSignInStub {

    private static final long CODE_LIFETIME = 600;
    private static final long TOKEN_LIFETIME = 3600;

    /** What a code or token was issued for */
    private static final class Grant {
        final String provider;
        final String clientId;
        final String redirectUri;
        final long expires;

        Grant(String provider, String clientId, String redirectUri, long lifetime) {
            this.provider = provider;
            this.clientId = clientId;
            this.redirectUri = redirectUri;
            this.expires = System.currentTimeMillis() + lifetime * 1000;
        }

        boolean valid(String provider) {
            return this.provider.equals(provider) && System.currentTimeMillis() < expires;
        }
    }

    private final Map<String, String> user = new LinkedHashMap<>();
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Map<String, Grant> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private DelegateSignInStub(Map<String, String> settings) {
        user.putAll(settings);
        user.putIfAbsent("username", "tester");
        user.putIfAbsent("first_name", "Test");
        user.putIfAbsent("last_name", "User");
        user.putIfAbsent("email", user.get("username") + "@localhost");
        user.putIfAbsent("id", user.get("username"));
        user.putIfAbsent("locale", "en");
        user.putIfAbsent("gender", "unspecified");
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> settings = new LinkedHashMap<>();
        for (String arg : args) {
            int equals = arg.indexOf('=');
            if (equals <= 0) {
                System.err.println("Usage: DelegateSignInStub [port=8790] [username=..] [first_name=..] [last_name=..] "
                        + "[email=..] [id=..] [locale=..] [gender=..] [client_id=..] [client_secret=..]");
                System.exit(1);
            }
            settings.put(arg.substring(0, equals), arg.substring(equals + 1));
        }
        int port = Integer.parseInt(settings.getOrDefault("port", "8790"));
        settings.remove("port");
        new DelegateSignInStub(settings).start(port);
    }

    private void start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/google/o/oauth2/auth", exchange -> authorize(exchange, "google"));
        server.createContext("/google/o/oauth2/token", exchange -> token(exchange, "google"));
        server.createContext("/google/oauth2/v1/userinfo", exchange -> userInfo(exchange, "google"));
        server.createContext("/google/picture/", this::picture);
        server.createContext("/facebook/dialog/oauth", exchange -> authorize(exchange, "facebook"));
        server.createContext("/facebook/oauth/access_token", exchange -> token(exchange, "facebook"));
        server.createContext("/facebook/me", exchange -> userInfo(exchange, "facebook"));
        server.createContext("/facebook/", this::picture);
        server.start();
        System.out.println("Delegate sign-in stand-in listening on http://localhost:" + server.getAddress().getPort()
                + "/google and /facebook for user '" + user.get("username") + "'");
    }

    /** Authorization request: send the browser back to redirect_uri with a new code, or with an error */
    private void authorize(HttpExchange exchange, String provider) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        log(exchange, provider);
        String redirectUri = query.get("redirect_uri");
        if (redirectUri == null || redirectUri.isEmpty()) {
            send(exchange, 400, "text/plain", "Missing redirect_uri.");
            return;
        }
        String clientId = query.get("client_id");
        String reply;
        if (!"code".equals(query.get("response_type"))) {
            reply = "error=unsupported_response_type";
        } else if (clientId == null || clientId.isEmpty() || !matches("client_id", clientId)) {
            reply = "error=unauthorized_client";
        } else {
            String code = newSecret();
            codes.put(code, new Grant(provider, clientId, redirectUri, CODE_LIFETIME));
            reply = "code=" + code;
        }
        if (query.containsKey("state")) {
            reply += "&state=" + URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Location", redirectUri + (redirectUri.indexOf('?') >= 0 ? "&" : "?") + reply);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    /** Token request: exchange a code issued here, once, for a new access token */
    private void token(HttpExchange exchange, String provider) throws IOException {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        log(exchange, provider);
        String code = form.get("code");
        Grant grant = code != null ? codes.remove(code) : null;
        String error = null;
        if (!"POST".equals(exchange.getRequestMethod())) {
            error = "invalid_request";
        } else if (!"authorization_code".equals(form.get("grant_type"))) {
            error = "unsupported_grant_type";
        } else if (grant == null || !grant.valid(provider) || !grant.redirectUri.equals(form.get("redirect_uri"))) {
            error = "invalid_grant";
        } else if (!grant.clientId.equals(form.get("client_id")) || !matches("client_secret", form.get("client_secret"))) {
            error = "invalid_client";
        }
        if (error != null) {
            if (provider.equals("google")) {
                send(exchange, 400, "application/json", "{\"error\": " + Json.quote(error) + "}");
            } else {
                send(exchange, 400, "text/plain", "error=" + error + "&error_description=Token+request+refused");
            }
            return;
        }
        String accessToken = newSecret();
        tokens.put(accessToken, new Grant(provider, grant.clientId, grant.redirectUri, TOKEN_LIFETIME));
        if (provider.equals("google")) {
            send(exchange, 200, "application/json", "{\"access_token\": " + Json.quote(accessToken)
                    + ", \"expires_in\": " + TOKEN_LIFETIME + ", \"refresh_token\": " + Json.quote(newSecret())
                    + ", \"token_type\": \"Bearer\"}");
        } else {
            send(exchange, 200, "text/plain", "access_token=" + accessToken + "&expires=" + TOKEN_LIFETIME);
        }
    }

    /** User info request: the test user's profile, for an access token issued here */
    private void userInfo(HttpExchange exchange, String provider) throws IOException {
        String accessToken = parse(exchange.getRequestURI().getRawQuery()).get("access_token");
        log(exchange, provider);
        Grant grant = accessToken != null ? tokens.get(accessToken) : null;
        if (grant == null || !grant.valid(provider)) {
            send(exchange, 401, "application/json", "{\"error\": \"invalid_token\"}");
            return;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("id", user.get("id"));
        fields.put("name", user.get("first_name") + " " + user.get("last_name"));
        fields.put("email", user.get("email"));
        fields.put("locale", user.get("locale"));
        fields.put("gender", user.get("gender"));
        StringBuilder json = new StringBuilder("{");
        if (provider.equals("google")) {
            fields.put("verified_email", "true");
            fields.put("given_name", user.get("first_name"));
            fields.put("family_name", user.get("last_name"));
            fields.put("picture", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/google/picture/" + user.get("id"));
        } else {
            fields.put("first_name", user.get("first_name"));
            fields.put("last_name", user.get("last_name"));
            fields.put("username", user.get("username"));
            json.append("\"verified\": true, ");
        }
        for (Map.Entry<String, String> field : fields.entrySet()) {
            json.append(Json.quote(field.getKey())).append(": ").append(Json.quote(field.getValue())).append(", ");
        }
        json.setLength(json.length() - 2);
        send(exchange, 200, "application/json", json.append("}").toString());
    }

    /** Profile picture of the test user: a square in a colour of its own */
    private void picture(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        log(exchange, "picture");
        boolean known = path.equals("/google/picture/" + user.get("id"))
                || path.equals("/facebook/" + user.get("username") + "/picture");
        if (!known) {
            send(exchange, 404, "text/plain", "Not found.");
            return;
        }
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(user.get("username").hashCode() & 0xffffff).getRGB();
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, (x / 16 + y / 16) % 2 == 0 ? rgb : 0xffffff);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream output = exchange.getResponseBody()) {
            png.writeTo(output);
        }
    }

    /** A configured client id or secret must match; without one any value passes */
    private boolean matches(String setting, String value) {
        return !user.containsKey(setting) || user.get(setting).equals(value);
    }

    private String newSecret() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** Parse a query or form body; the providers do not encode every value, so a bad escape is kept as it is */
    private static Map<String, String> parse(String text) {
        Map<String, String> values = new LinkedHashMap<>();
        if (text == null) {
            return values;
        }
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            values.putIfAbsent(decode(name), decode(value));
        }
        return values;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException exception) {
            return text;
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private static void log(HttpExchange exchange, String provider) {
        System.out.println(provider + ": " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
    }
}
