/*
 * Adds CORS handling in front of the handlers this wrapper holds. doStart turns the configured
 * origins into a lookup map, keeping a '*' entry apart as the fallback. handle ignores requests
 * that are already handled, carry no Origin header or come from the server's own scheme, host and
 * port. For any other request it finds the matching origin entry or the fallback. An unknown or
 * disabled origin gets a 403. An allowed origin gets Allow-Origin headers. OPTIONS preflights are
 * answered in full here, while other requests only get the exposed headers added.
 */
package com.alvitra.sef.network.http.server.cors;

import com.alvitra.Trace;
import com.alvitra.lib.utils.CIString;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.HandlerWrapper;

/**
 *
 * This CORS preprocessing handler wraps the handlers further down the
 * handler chain, implementing a CORS filter if configured.
 *
 */
public class CORSPreprocessingHandler extends HandlerWrapper {

    // CORS related HTTP header constants:
    public static final String ACCESS_CONTROL_ALLOW_ORIGIN = "Access-Control-Allow-Origin";
    public static final String ACCESS_CONTROL_ALLOW_CREDENTIALS = "Access-Control-Allow-Credentials";
    public static final String ACCESS_CONTROL_MAX_AGE = "Access-Control-Max-Age";
    public static final String ACCESS_CONTROL_ALLOW_METHODS = "Access-Control-Allow-Methods";
    public static final String ACCESS_CONTROL_ALLOW_HEADERS = "Access-Control-Allow-Headers";
    public static final String ACCESS_CONTROL_EXPOSE_HEADERS = "Access-Control-Expose-Headers";
    public static final String ORIGIN = "Origin";
    /**
     * These request-side headers come with a preflight OPTIONS request, and their values are
     * echoed back when the origin entry lists no methods or headers of its own.
     */
    public static final String ACCESS_CONTROL_REQUEST_METHOD = "Access-Control-Request-Method";
    public static final String ACCESS_CONTROL_REQUEST_HEADERS = "Access-Control-Request-Headers";

    // The map of origins for cross-domain access.
    private Map<CIString, Origin> origins = new HashMap<CIString, Origin>();

    // The default origin configuration ('*')
    private Origin defaultOrigin = null;

    // The host configuration
    private OriginAccessControlConfiguration configuration;

    /**
     * The configuration must be set before the handler starts, because doStart reads it only then
     * to build the origin map.
     */
    public void setCorsConfiguration(OriginAccessControlConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Start component.
     */
    @Override
    protected void doStart() throws Exception {
        super.doStart();

        // Without a configuration, the map stays empty and defaultOrigin stays null, so every
        // cross-origin request is answered with 403 in handle.
        if (configuration == null || configuration.getOrigins() == null)
            return;

        // A fresh map replaces the old one, so after a restart with a changed configuration,
        // origins no longer listed are dropped.
        origins = new HashMap<CIString, Origin>();

        for (Origin origin : configuration.getOrigins()) {
            if (origin.getOrigin().equals("*"))
                defaultOrigin = origin;
            else
                origins.put(new CIString(origin.getOrigin()), origin);
        }
    }

    /**
     * Handle a request
     * 
     * @param baseRequest the base request
     * @param request     the servlet request
     * @param response    the servlet response
     * 
     * @throws IOException
     * @throws ServletException
     */
    @Override
    public void handle(String target,
                       Request baseRequest,
                       HttpServletRequest request,
                       HttpServletResponse response)
        throws IOException, ServletException {

        // Another handler has already answered this request, so no CORS headers are added.
        if (baseRequest.isHandled())
            return;

        // Check if incoming request from same origin. If so ignore.
        String originHeaderValue = request.getHeader(ORIGIN);

        if (originHeaderValue == null) {
            return;
        }

        try {
            URL originUri = new URL(originHeaderValue);

            if (originUri.getProtocol().equalsIgnoreCase(request.getScheme())
                && originUri.getHost().equalsIgnoreCase(request.getServerName()) &&
                (originUri.getPort() == request.getServerPort() ||
                (originUri.getPort() == -1 && originUri.getDefaultPort() == request.getServerPort()))) {
                return;
            }
        }

        catch(Exception e) {
            // Do nothing;
        }

        if (origins == null) {
            Trace.logDebug(this,
                           "Incoming request contains ORIGIN header, but CORS not configured, origin: " +
                           originHeaderValue);
            return;
        }

        // Obtain the origin configuration for this host:
        Origin origin = origins.get(new CIString(originHeaderValue));

        // An exact, case-insensitive origin match is used first; otherwise the '*' entry applies,
        // if there is one.
        if (origin == null) {
            origin = defaultOrigin;
        }

        // An unknown or disabled origin gets a plain-text 403. The response is flushed and the
        // request marked handled, so nothing further writes to it.
        if (origin == null || !origin.isEnabled()) {
            // Sender is not a registered cross-domain sender. Don't allow access to this resource.
            String message = "Cross-Origin Request Blocked: Accessing the remote resource at '" +
                              request.getRequestURI() +
                              "' from Origin '" + originHeaderValue + "' not allowed. This can be " +
                              "fixed by moving the resource to the same domain or enabling CORS for this Origin.";
            Trace.logDebug(this, message);
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            response.getOutputStream().println(message);
            response.flushBuffer();
            baseRequest.setHandled(true);
            return;
        }

        // With credentials, the concrete origin must be echoed, because browsers reject a wildcard
        // Allow-Origin together with credentials. A '*' entry never takes this branch, even if it
        // allows credentials, and then sends '*' without the credentials header.
        if (origin.isAllowCredentials() && !origin.getOrigin().equals("*")) {
            // A 'null' origin is answered with the configured origin:
            if (originHeaderValue == null || originHeaderValue.equalsIgnoreCase("null")) {
                // A literal "null" Origin is answered with the configured origin string instead.
                originHeaderValue = origin.getOrigin();
            }

            response.setHeader(ACCESS_CONTROL_ALLOW_ORIGIN, originHeaderValue);
            response.setHeader(ACCESS_CONTROL_ALLOW_CREDENTIALS, "true");
        } else {
            // Without credentials, a '*' entry answers with '*', while a specific entry echoes the
            // request's own Origin value.
            if (origin.getOrigin().equals("*")) {
                response.setHeader(ACCESS_CONTROL_ALLOW_ORIGIN, origin.getOrigin());
            } else {
                response.setHeader(ACCESS_CONTROL_ALLOW_ORIGIN, originHeaderValue);
            }
        }

        // OPTIONS is treated as a preflight: it is answered completely here and marked handled.
        if (request.getMethod().equalsIgnoreCase("OPTIONS")) {

            // If this request has a valid access-control-request-method header then:
            String headerValue = null;
            if ((headerValue = request.getHeader(ACCESS_CONTROL_REQUEST_METHOD)) != null) {
                // A non-empty configured method list wins; otherwise the requested method is
                // echoed, so whatever the client asks for is allowed.
                if (origin.getAllowedMethods() != null && origin.getAllowedMethods().length() > 0) {
                    response.setHeader(ACCESS_CONTROL_ALLOW_METHODS, origin.getAllowedMethods());
                } else {
                    response.setHeader(ACCESS_CONTROL_ALLOW_METHODS, headerValue);
                }
            }

            if ((headerValue = request.getHeader(ACCESS_CONTROL_REQUEST_HEADERS)) != null) {
                // Headers follow the same rule as methods: the configured list if non-empty,
                // otherwise the requested headers are echoed.
                if (origin.getAllowedHeaders() != null && origin.getAllowedHeaders().length() > 0) {
                    response.setHeader(ACCESS_CONTROL_ALLOW_HEADERS, origin.getAllowedHeaders());
                } else {
                    response.setHeader(ACCESS_CONTROL_ALLOW_HEADERS, headerValue);
                }
            }

            // A max age of 0 leaves the header out; a max age of 600 is sent as "600".
            if (origin.getMaxAge() != 0)
                response.setHeader(ACCESS_CONTROL_MAX_AGE, new Long(origin.getMaxAge()).toString());

            // The preflight gets status 200 with an empty body. Flushing commits the headers
            // before the request is marked handled.
            response.setStatus(HttpServletResponse.SC_OK);

            response.flushBuffer();
            baseRequest.setHandled(true);
        } else {
            // Non-preflight requests only get the exposed headers list, and the method returns
            // without marking them handled.
            if (origin.getExposedHeaders() != null && origin.getExposedHeaders().length() > 0)
                response.setHeader(ACCESS_CONTROL_EXPOSE_HEADERS, origin.getExposedHeaders());
        }
    }
}
