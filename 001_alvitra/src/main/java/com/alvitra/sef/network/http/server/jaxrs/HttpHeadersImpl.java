/*
 * Exposes the headers of a servlet request through the JAX-RS HttpHeaders interface. The full
 * header map is read from the servlet request once, on first use, into a case-insensitive
 * multivalued map, and getRequestHeader and getHeaderString answer from that map. The typed
 * getters for media type, language, date, length, cookies and acceptable languages ask the servlet
 * request directly. getAcceptableMediaTypes parses the Accept values itself and orders them by
 * quality.
 */
package com.alvitra.sef.network.http.server.jaxrs;

import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.AbstractMultivaluedMap;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

/**
 * The headers of the servlet request that a resource is invoked for. Header names are
 * compared without regard to case.
 */
public class HttpHeadersImpl implements HttpHeaders {

    private final FabricHTTPRequest url;
    /**
     * Null until getRequestHeaders fills it, then reused. Edits to it therefore change what
     * getRequestHeader and getHeaderString return, but not what the typed getters return.
     */
    private MultivaluedMap<String, String> requestHeaders;

    public HttpHeadersImpl(FabricHTTPRequest url) {
        this.url = url;
    }

    private HttpServletRequest getRequest() {
        return url.getRequest();
    }

    /**
     * A new map with the header names compared without regard to case.
     */
    static MultivaluedMap<String, String> createHeadersMap() {
        // AbstractMultivaluedMap is abstract, hence the empty anonymous subclass. The TreeMap
        // comparator makes "content-type" and "Content-Type" the same key.
        return new AbstractMultivaluedMap<String, String>(new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER)) {
        };
    }

    @Override
    public List<String> getRequestHeader(String name) {
        List<String> values = getRequestHeaders().get(name);
        // Null when the header is absent. The unmodifiable view keeps callers from changing the
        // shared map through it.
        return values != null ? Collections.unmodifiableList(values) : null;
    }

    @Override
    public String getHeaderString(String name) {
        List<String> values = getRequestHeaders().get(name);
        // Repeated header lines are joined with commas: two Accept lines "text/html" and
        // "application/json" give "text/html,application/json".
        return values != null ? String.join(",", values) : null;
    }

    /**
     * Read from the request once, on first use.
     */
    @Override
    public MultivaluedMap<String, String> getRequestHeaders() {
        if (requestHeaders == null) {
            MultivaluedMap<String, String> headers = createHeadersMap();
            Enumeration<String> names = getRequest().getHeaderNames();
            while (names != null && names.hasMoreElements()) {
                String name = names.nextElement();
                // getHeaders gives each line of a repeated header separately, so every line
                // becomes its own value under the name.
                Enumeration<String> values = getRequest().getHeaders(name);
                while (values != null && values.hasMoreElements()) {
                    headers.add(name, values.nextElement());
                }
            }
            requestHeaders = headers;
        }
        return requestHeaders;
    }

    /**
     * The media types of the Accept headers, most preferred (highest q) first and without their
     * q parameter; * / * when the request names none.
     */
    @Override
    public List<MediaType> getAcceptableMediaTypes() {
        List<String> accepts = getRequestHeaders().get(ACCEPT);
        if (accepts == null || accepts.isEmpty()) {
            return Collections.singletonList(MediaType.WILDCARD_TYPE);
        }
        // Insertion order preserves the client's order for the stable sort below. putIfAbsent
        // keeps the first quality seen for a type that appears twice.
        final Map<MediaType, Float> qualities = new LinkedHashMap<>();
        for (String accept : accepts) {
            if (accept.trim().length() == 0) {
                continue;
            }
            for (MediaType mediaType : MediaTypeParser.parse(accept)) {
                float quality = 1;
                Map<String, String> parameters = new HashMap<>();
                for (Map.Entry<String, String> parameter : mediaType.getParameters().entrySet()) {
                    String name = parameter.getKey().trim();
                    if (name.equalsIgnoreCase("q")) {
                        try {
                            // A q value that isn't a number counts as 0, which drops the type
                            // below.
                            quality = Float.parseFloat(parameter.getValue().trim());
                        } catch (NumberFormatException exception) {
                            quality = 0;
                        }
                    } else {
                        // Only parameters other than q are kept, so the q value does not make two
                        // otherwise equal types differ.
                        parameters.put(name, parameter.getValue().trim());
                    }
                }
                // Types with q=0 are refused by the client and left out. For example,
                // "text/html;q=0.5, application/json, image/png;q=0" yields application/json
                // (1.0), then text/html (0.5).
                if (quality > 0) {
                    qualities.putIfAbsent(new MediaType(mediaType.getType().trim(), mediaType.getSubtype().trim(), parameters), quality);
                }
            }
        }
        if (qualities.isEmpty()) {
            // Every listed type was refused or unreadable, so the result falls back to the
            // wildcard, as when there is no header.
            return Collections.singletonList(MediaType.WILDCARD_TYPE);
        }
        List<MediaType> result = new ArrayList<>(qualities.keySet());
        // A stable sort, so types of equal quality keep the order the client gave.
        result.sort(Comparator.comparing((MediaType mediaType) -> qualities.get(mediaType)).reversed());
        return result;
    }

    /**
     * The languages of the Accept-Language header, most preferred first; the wildcard "*" when
     * the request names none.
     */
    @Override
    public List<Locale> getAcceptableLanguages() {
        // The servlet getLocales gives the server's default locale when the header is missing, so
        // absence is checked first in order to answer with the wildcard.
        if (getRequest().getHeader(ACCEPT_LANGUAGE) == null) {
            return Collections.singletonList(new Locale("*"));
        }
        return Collections.list(getRequest().getLocales());
    }

    @Override
    public MediaType getMediaType() {
        String contentType = getRequest().getHeader(CONTENT_TYPE);
        // A blank Content-Type counts as none, and MediaTypeParser.valueOf parses anything else.
        return contentType != null && contentType.trim().length() > 0 ? MediaTypeParser.valueOf(contentType) : null;
    }

    @Override
    public Locale getLanguage() {
        String language = getRequest().getHeader(CONTENT_LANGUAGE);
        return language != null ? Locale.forLanguageTag(language.trim()) : null;
    }

    @Override
    public Map<String, Cookie> getCookies() {
        Map<String, Cookie> cookies = new LinkedHashMap<>();
        javax.servlet.http.Cookie[] requestCookies = getRequest().getCookies();
        if (requestCookies != null) {
            for (javax.servlet.http.Cookie cookie : requestCookies) {
                // Cookies are keyed by name: a later cookie with the same name replaces the
                // earlier value but keeps its place in the order.
                cookies.put(cookie.getName(), new Cookie(cookie.getName(), cookie.getValue(), cookie.getPath(),
                        cookie.getDomain(), cookie.getVersion()));
            }
        }
        return cookies;
    }

    @Override
    public Date getDate() {
        // getDateHeader returns -1 when the header is absent.
        long date = getRequest().getDateHeader(DATE);
        return date != -1 ? new Date(date) : null;
    }

    @Override
    public int getLength() {
        // Gives -1 when the request sends no length or one too large for an int.
        return getRequest().getContentLength();
    }
}
