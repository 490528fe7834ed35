/*
 * Adapts one servlet request, reached through a FabricHTTPRequest, to the JAX-RS UriInfo view.
 * Paths, segments, request URI and base URI are rebuilt from the servlet request on every call,
 * and nothing is cached. Path and query parameters are read from the FabricHTTPRequest. The base
 * URI ends at the context path plus servlet path, and getPath strips that same prefix. resolve and
 * relativize are built on getBaseUri and getRequestUri.
 */
package com.alvitra.sef.network.http.server.jaxrs;

import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.PathSegment;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

/**
 * The URI of the servlet request that a resource is invoked for. The base URI is the address of
 * the servlet that serves the resources; paths are relative to it.
 */
public class UriInfoImpl implements UriInfo {

    private final FabricHTTPRequest url;

    public UriInfoImpl(FabricHTTPRequest url) {
        this.url = url;
    }

    private HttpServletRequest getRequest() {
        return url.getRequest();
    }

    private static String decode(String text) {
        // A literal '+' is escaped to "%2B" first, so it stays a plus instead of becoming a space
        // as form decoding would; e.g. "a+b%20c" decodes to "a+b c".
        return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    @Override
    public String getPath() {
        return getPath(true);
    }

    /**
     * The request path after the servlet path, without the leading '/'.
     */
    @Override
    public String getPath(boolean decode) {
        HttpServletRequest request = getRequest();
        // A null context or servlet path counts as empty. E.g. context "/app", servlet "/api" and
        // URI "/app/api/users/7" give "/users/7", then "users/7". A URI that does not start with
        // the prefix is kept whole, apart from its leading slash.
        String prefix = (request.getContextPath() != null ? request.getContextPath() : "")
                + (request.getServletPath() != null ? request.getServletPath() : "");
        String path = request.getRequestURI();
        if (path.startsWith(prefix)) {
            path = path.substring(prefix.length());
        }
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        // Decoding happens last, on the already stripped path, so the prefix is compared with the
        // raw request URI.
        return decode ? decode(path) : path;
    }

    @Override
    public List<PathSegment> getPathSegments() {
        return getPathSegments(true);
    }

    /**
     * The segments of the path; matrix parameters such as ";v=2" are taken off each segment.
     */
    @Override
    public List<PathSegment> getPathSegments(boolean decode) {
        List<PathSegment> segments = new ArrayList<>();
        // The raw path is split so that an encoded "/" or ";" inside a segment does not cut it;
        // each segment decodes itself. The limit -1 keeps trailing empty strings, so "a/b/" gives
        // "a", "b", "" and an empty path gives one empty segment.
        for (String segment : getPath(false).split("/", -1)) {
            segments.add(new PathSegmentImpl(segment, decode));
        }
        return Collections.unmodifiableList(segments);
    }

    @Override
    public URI getRequestUri() {
        String query = getRequest().getQueryString();
        // The query string is appended exactly as received, without decoding.
        return URI.create(getRequest().getRequestURL().toString() + (query != null ? "?" + query : ""));
    }

    @Override
    public UriBuilder getRequestUriBuilder() {
        return UriBuilder.fromUri(getRequestUri());
    }

    @Override
    public URI getAbsolutePath() {
        return URI.create(getRequest().getRequestURL().toString());
    }

    @Override
    public UriBuilder getAbsolutePathBuilder() {
        return UriBuilder.fromUri(getAbsolutePath());
    }

    /**
     * The address of the servlet, ending with '/', e.g. "http://host:8080/dropbox/".
     */
    @Override
    public URI getBaseUri() {
        HttpServletRequest request = getRequest();
        StringBuilder builder = new StringBuilder();
        builder.append(request.getScheme()).append("://").append(request.getServerName());
        int port = request.getServerPort();
        // The port is left out only for http on 80 and https on 443; http on 443 still gets
        // ":443".
        if (!(("http".equalsIgnoreCase(request.getScheme()) && port == 80) || ("https".equalsIgnoreCase(request.getScheme()) && port == 443))) {
            builder.append(':').append(port);
        }
        builder.append(request.getContextPath() != null ? request.getContextPath() : "");
        builder.append(request.getServletPath() != null ? request.getServletPath() : "");
        // The trailing slash makes resolve put a relative "users" under the servlet path instead
        // of replacing its last segment.
        builder.append('/');
        return URI.create(builder.toString());
    }

    @Override
    public UriBuilder getBaseUriBuilder() {
        return UriBuilder.fromUri(getBaseUri());
    }

    @Override
    public MultivaluedMap<String, String> getPathParameters() {
        return getPathParameters(true);
    }

    /**
     * The values of the path template of the matched resource method; empty before matching.
     * The values are kept decoded, so both forms give them as they are.
     */
    @Override
    public MultivaluedMap<String, String> getPathParameters(boolean decode) {
        // The decode flag is not consulted. The source is a Map, so each name has one value,
        // copied into a new map on each call.
        MultivaluedMap<String, String> parameters = new MultivaluedHashMap<>();
        Map<String, String> uriParameters = url.getUriParameters();
        if (uriParameters != null) {
            for (Map.Entry<String, String> parameter : uriParameters.entrySet()) {
                parameters.add(parameter.getKey(), parameter.getValue());
            }
        }
        return parameters;
    }

    @Override
    public MultivaluedMap<String, String> getQueryParameters() {
        return getQueryParameters(true);
    }

    @Override
    public MultivaluedMap<String, String> getQueryParameters(boolean decode) {
        MultivaluedMap<String, String> parameters = new MultivaluedHashMap<>();
        // Read from the FabricHTTPRequest rather than the servlet's query string.
        String query = url.getQuery();
        if (query == null || query.length() == 0) {
            return parameters;
        }
        // Empty pairs, as in "a=1&&b", are skipped. A pair without '=' gets the value "".
        // "x=1&x=2" gives two values under x. Plain URLDecoder is used here, so '+' becomes a
        // space, unlike in path decoding.
        for (String pair : query.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int pos = pair.indexOf('=');
            String name = pos == -1 ? pair : pair.substring(0, pos);
            String value = pos == -1 ? "" : pair.substring(pos + 1);
            parameters.add(decode ? URLDecoder.decode(name, StandardCharsets.UTF_8) : name,
                    decode ? URLDecoder.decode(value, StandardCharsets.UTF_8) : value);
        }
        return parameters;
    }

    /**
     * The resource container does not record the URIs it matched.
     */
    @Override
    public List<String> getMatchedURIs() {
        return getMatchedURIs(true);
    }

    @Override
    public List<String> getMatchedURIs(boolean decode) {
        throw new UnsupportedOperationException("Matched URIs are not recorded by " + WsServletContainer.class.getSimpleName() + ".");
    }

    @Override
    public List<Object> getMatchedResources() {
        throw new UnsupportedOperationException("Matched resources are not recorded by " + WsServletContainer.class.getSimpleName() + ".");
    }

    @Override
    public URI resolve(URI uri) {
        return getBaseUri().resolve(uri);
    }

    @Override
    public URI relativize(URI uri) {
        // A relative URI is resolved against the base URI first. The result is then relativized
        // against the full request URI, query included; java.net.URI returns it unchanged when the
        // request path is not its prefix.
        URI absolute = uri.isAbsolute() ? uri : resolve(uri);
        return getRequestUri().relativize(absolute);
    }

    /**
     * One segment of a path with its matrix parameters.
     */
    static class PathSegmentImpl implements PathSegment {

        private final String path;
        /**
         * getMatrixParameters hands out this map itself, so changes made by a caller show up in
         * the segment.
         */
        private final MultivaluedMap<String, String> matrixParameters = new MultivaluedHashMap<>();

        PathSegmentImpl(String segment, boolean decode) {
            // parts[0] is the path and the rest are matrix parameters; e.g. "v;a=1;b" gives path
            // "v", a="1" and b="". An empty segment still yields parts[0] = "", and ";a=1" gives
            // an empty path.
            String[] parts = segment.split(";");
            this.path = decode ? decode(parts[0]) : parts[0];
            for (int i = 1; i < parts.length; i++) {
                // Empty parameters, as in "v;;a", are skipped.
                if (parts[i].length() == 0) {
                    continue;
                }
                int pos = parts[i].indexOf('=');
                String name = pos == -1 ? parts[i] : parts[i].substring(0, pos);
                String value = pos == -1 ? "" : parts[i].substring(pos + 1);
                matrixParameters.add(decode ? decode(name) : name, decode ? decode(value) : value);
            }
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public MultivaluedMap<String, String> getMatrixParameters() {
            return matrixParameters;
        }

        @Override
        public String toString() {
            return path;
        }
    }
}
