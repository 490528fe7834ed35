/*
 * Supplies the JAX-RS runtime delegate for the embedded resource container. Resources get their
 * Response objects from ResponseBuilderImpl, which collects status, entity, headers and cookies
 * and passes new maps holding them to a ResponseImpl on build. Header values stay objects
 * (MediaType, Date, Locale, URI, EntityTag or text) until headerToString turns them into strings,
 * and ResponseImpl's typed getters accept either the object or its text form. MediaType is the
 * only type given a header delegate; the builder factories other than the response builder, and
 * createEndpoint, throw UnsupportedOperationException.
 */
package com.alvitra.sef.network.http.server.jaxrs;

import java.lang.annotation.Annotation;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Link;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.Variant;
import javax.ws.rs.ext.RuntimeDelegate;

/**
 * The JAX-RS runtime of the embedded resource container, used when Jersey is not on the class
 * path: it builds the responses that resources return and converts media types from and to
 * header text. URI, link and variant list builders and endpoints are left to a full JAX-RS
 * implementation.
 */
public class RuntimeDelegateImpl extends RuntimeDelegate {

    /**
     * One stateless instance serves every MediaType conversion. createHeaderDelegate,
     * headerToString and ResponseImpl.getMediaType all use it.
     */
    private static final HeaderDelegate<MediaType> MEDIA_TYPE_DELEGATE = new MediaTypeHeaderDelegate();

    @Override
    public UriBuilder createUriBuilder() {
        throw new UnsupportedOperationException("URI builders need a full JAX-RS implementation.");
    }

    @Override
    public Response.ResponseBuilder createResponseBuilder() {
        return new ResponseBuilderImpl();
    }

    @Override
    public Variant.VariantListBuilder createVariantListBuilder() {
        throw new UnsupportedOperationException("Variant list builders need a full JAX-RS implementation.");
    }

    @Override
    public <T> T createEndpoint(Application application, Class<T> endpointType) throws IllegalArgumentException, UnsupportedOperationException {
        throw new UnsupportedOperationException("Resources are served by " + WsServletContainer.class.getSimpleName() + ".");
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> HeaderDelegate<T> createHeaderDelegate(Class<T> type) throws IllegalArgumentException {
        if (type == null) {
            throw new IllegalArgumentException("Header type is null.");
        }
        // isAssignableFrom lets subclasses of MediaType share the delegate. Every other type is
        // refused with IllegalArgumentException.
        if (MediaType.class.isAssignableFrom(type)) {
            return (HeaderDelegate<T>) MEDIA_TYPE_DELEGATE;
        }
        throw new IllegalArgumentException("No header delegate for " + type.getName() + ".");
    }

    @Override
    public Link.Builder createLinkBuilder() {
        throw new UnsupportedOperationException("Link builders need a full JAX-RS implementation.");
    }

    /**
     * Media types as in "application/json;charset=UTF-8", read with MediaTypeParser.
     */
    static class MediaTypeHeaderDelegate implements HeaderDelegate<MediaType> {

        @Override
        public MediaType fromString(String value) {
            if (value == null) {
                throw new IllegalArgumentException("Media type is null.");
            }
            return MediaTypeParser.valueOf(value);
        }

        @Override
        public String toString(MediaType value) {
            StringBuilder builder = new StringBuilder();
            // Parameters follow in map order, each as ;name=value with no quoting, so type
            // application, subtype json and charset=UTF-8 give "application/json;charset=UTF-8".
            builder.append(value.getType()).append('/').append(value.getSubtype());
            for (Map.Entry<String, String> parameter : value.getParameters().entrySet()) {
                builder.append(';').append(parameter.getKey()).append('=').append(parameter.getValue());
            }
            return builder.toString();
        }
    }

    /**
     * Header values as text: media types through their delegate, dates in the HTTP format,
     * everything else through toString().
     */
    static String headerToString(Object value) {
        // Null stays null rather than becoming the text "null".
        if (value == null) {
            return null;
        }
        if (value instanceof MediaType) {
            return MEDIA_TYPE_DELEGATE.toString((MediaType) value);
        }
        if (value instanceof Date) {
            return httpDateFormat().format((Date) value);
        }
        if (value instanceof Locale) {
            // Written as a BCP 47 tag, so English in the US becomes "en-US" rather than toString's
            // "en_US".
            return ((Locale) value).toLanguageTag();
        }
        // URIs, entity tags, cache controls, strings and any other value use their own toString.
        return value.toString();
    }

    static SimpleDateFormat httpDateFormat() {
        // A new formatter is made on each call, because SimpleDateFormat holds parsing state and
        // can't be shared between threads. The US locale keeps day and month names in English, and
        // GMT is the zone HTTP dates use.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    /**
     * The status of a response, with its own reason phrase when one was given.
     */
    static Response.StatusType statusType(final int status, final String reasonPhrase) {
        // fromStatusCode returns null for codes without a Response.Status constant, such as 299.
        final Response.Status known = Response.Status.fromStatusCode(status);
        // The enum constant is reused only when no phrase was given or the phrase equals its own.
        // For example, 404 with "Not Found" gives Status.NOT_FOUND, while 404 with "Gone missing"
        // gives the custom type below.
        if (known != null && (reasonPhrase == null || reasonPhrase.equals(known.getReasonPhrase()))) {
            return known;
        }
        return new Response.StatusType() {
            @Override
            public int getStatusCode() {
                return status;
            }

            @Override
            public Response.Status.Family getFamily() {
                // familyOf maps by the hundreds digit, so 299 is SUCCESSFUL.
                return Response.Status.Family.familyOf(status);
            }

            @Override
            public String getReasonPhrase() {
                // A given phrase wins; otherwise the known phrase is used, and an unknown code
                // with no phrase, such as 299, gets an empty one.
                return reasonPhrase != null ? reasonPhrase : (known != null ? known.getReasonPhrase() : "");
            }

            @Override
            public String toString() {
                return getReasonPhrase();
            }
        };
    }

    /**
     * Collects the parts of one response and turns them into a ResponseImpl. It starts at status
     * 200 with no entity, headers or cookies.
     */
    static class ResponseBuilderImpl extends Response.ResponseBuilder {

        private int status = 200;
        private String reasonPhrase;
        private Object entity;
        private MultivaluedMap<String, Object> headers = new MultivaluedHashMap<>();
        private Map<String, NewCookie> cookies = new LinkedHashMap<>();

        @Override
        public Response build() {
            // The response gets new maps holding the current headers and cookies, so the builder's
            // own maps are not handed out.
            Response response = new ResponseImpl(status, reasonPhrase, entity,
                    new MultivaluedHashMap<>(headers), new LinkedHashMap<>(cookies));
            // A builder is single use: the next build starts from the defaults again.
            status = 200;
            reasonPhrase = null;
            entity = null;
            headers = new MultivaluedHashMap<>();
            cookies = new LinkedHashMap<>();
            return response;
        }

        @Override
        public Response.ResponseBuilder clone() {
            ResponseBuilderImpl copy = new ResponseBuilderImpl();
            copy.status = status;
            copy.reasonPhrase = reasonPhrase;
            copy.entity = entity;
            // The copy gets its own map objects, so removing or replacing a header or cookie in
            // one builder leaves the other as it was.
            copy.headers = new MultivaluedHashMap<>(headers);
            copy.cookies = new LinkedHashMap<>(cookies);
            return copy;
        }

        @Override
        public Response.ResponseBuilder status(int status) {
            return status(status, null);
        }

        @Override
        public Response.ResponseBuilder status(int status, String reasonPhrase) {
            // Codes outside 100–599 are refused. status(int) passes a null phrase, so it also
            // clears any phrase set before.
            if (status < 100 || status > 599) {
                throw new IllegalArgumentException("Invalid status code " + status + ".");
            }
            this.status = status;
            this.reasonPhrase = reasonPhrase;
            return this;
        }

        @Override
        public Response.ResponseBuilder entity(Object entity) {
            this.entity = entity;
            return this;
        }

        /**
         * The annotations are not kept: the response writer picks its body writer by the entity
         * class and media type alone.
         */
        @Override
        public Response.ResponseBuilder entity(Object entity, Annotation[] annotations) {
            this.entity = entity;
            return this;
        }

        @Override
        public Response.ResponseBuilder allow(String... methods) {
            // A LinkedHashSet keeps the given order and drops repeats: allow("GET", "POST", "GET")
            // sets Allow to "GET,POST".
            return allow(methods != null ? new LinkedHashSet<>(Arrays.asList(methods)) : null);
        }

        @Override
        public Response.ResponseBuilder allow(Set<String> methods) {
            if (methods == null) {
                // A null set removes the Allow header, while an empty set leaves it as an empty
                // string.
                return replace(HttpHeaders.ALLOW, null);
            }
            return replace(HttpHeaders.ALLOW, String.join(",", methods));
        }

        @Override
        public Response.ResponseBuilder cacheControl(CacheControl cacheControl) {
            return replace(HttpHeaders.CACHE_CONTROL, cacheControl);
        }

        @Override
        public Response.ResponseBuilder encoding(String encoding) {
            return replace(HttpHeaders.CONTENT_ENCODING, encoding);
        }

        /**
         * Adds a value to the header; a null value removes the header.
         */
        @Override
        public Response.ResponseBuilder header(String name, Object value) {
            if (value == null) {
                headers.remove(name);
            } else {
                headers.add(name, value);
            }
            return this;
        }

        @Override
        public Response.ResponseBuilder replaceAll(MultivaluedMap<String, Object> headers) {
            // The given map is copied, so the caller's later edits don't reach this builder. Null
            // leaves the builder without headers.
            this.headers = headers != null ? new MultivaluedHashMap<>(headers) : new MultivaluedHashMap<>();
            return this;
        }

        @Override
        public Response.ResponseBuilder language(String language) {
            return replace(HttpHeaders.CONTENT_LANGUAGE, language);
        }

        @Override
        public Response.ResponseBuilder language(Locale language) {
            return replace(HttpHeaders.CONTENT_LANGUAGE, language);
        }

        @Override
        public Response.ResponseBuilder type(MediaType type) {
            // Stored as the MediaType object; getMediaType and headerToString turn it into text
            // when needed.
            return replace(HttpHeaders.CONTENT_TYPE, type);
        }

        @Override
        public Response.ResponseBuilder type(String type) {
            // MediaType.valueOf parses the text, so an unreadable type fails here rather than at
            // build.
            return type(type != null ? MediaType.valueOf(type) : null);
        }

        @Override
        public Response.ResponseBuilder variant(Variant variant) {
            // A null variant, or a null part of one, removes that header, because each setter
            // replaces the header with the value or removes it on null.
            type(variant != null ? variant.getMediaType() : null);
            language(variant != null ? variant.getLanguage() : null);
            return encoding(variant != null ? variant.getEncoding() : null);
        }

        @Override
        public Response.ResponseBuilder contentLocation(URI location) {
            return replace(HttpHeaders.CONTENT_LOCATION, location);
        }

        /**
         * Adds the cookies; null removes every cookie added so far.
         */
        @Override
        public Response.ResponseBuilder cookie(NewCookie... cookies) {
            if (cookies == null) {
                this.cookies.clear();
            } else {
                for (NewCookie cookie : cookies) {
                    // Cookies are keyed by name, so a second cookie with the same name replaces
                    // the first.
                    this.cookies.put(cookie.getName(), cookie);
                }
            }
            return this;
        }

        @Override
        public Response.ResponseBuilder expires(Date expires) {
            return replace(HttpHeaders.EXPIRES, expires);
        }

        @Override
        public Response.ResponseBuilder lastModified(Date lastModified) {
            return replace(HttpHeaders.LAST_MODIFIED, lastModified);
        }

        @Override
        public Response.ResponseBuilder location(URI location) {
            return replace(HttpHeaders.LOCATION, location);
        }

        @Override
        public Response.ResponseBuilder tag(EntityTag tag) {
            return replace(HttpHeaders.ETAG, tag);
        }

        @Override
        public Response.ResponseBuilder tag(String tag) {
            // Text is wrapped in a strong EntityTag, and null removes the ETag header.
            return tag(tag != null ? new EntityTag(tag) : null);
        }

        @Override
        public Response.ResponseBuilder variants(Variant... variants) {
            return variants(variants != null ? Arrays.asList(variants) : null);
        }

        /**
         * Sets the Vary header to the request headers by which the variants differ.
         */
        @Override
        public Response.ResponseBuilder variants(List<Variant> variants) {
            if (variants == null || variants.isEmpty()) {
                // No variants, or null, removes Vary.
                return replace(HttpHeaders.VARY, null);
            }
            Set<String> vary = new LinkedHashSet<>();
            // Each variant is compared only with the first. For example, variants
            // (application/json, en) and (application/xml, en) differ only in media type, so Vary
            // becomes "Accept".
            Variant first = variants.get(0);
            for (Variant variant : variants) {
                if (!Objects.equals(first.getMediaType(), variant.getMediaType())) {
                    vary.add(HttpHeaders.ACCEPT);
                }
                if (!Objects.equals(first.getLanguage(), variant.getLanguage())) {
                    vary.add(HttpHeaders.ACCEPT_LANGUAGE);
                }
                if (!Objects.equals(first.getEncoding(), variant.getEncoding())) {
                    vary.add(HttpHeaders.ACCEPT_ENCODING);
                }
            }
            // If all variants agree, no header is set. Otherwise the names are joined in the order
            // their differences were first found.
            return replace(HttpHeaders.VARY, vary.isEmpty() ? null : String.join(",", vary));
        }

        @Override
        public Response.ResponseBuilder links(Link... links) {
            if (links == null) {
                // Null removes every Link header, including those added by link().
                headers.remove(HttpHeaders.LINK);
            } else {
                for (Link link : links) {
                    // Link objects are kept as they are; headerToString writes them with toString
                    // when the headers are read as text.
                    headers.add(HttpHeaders.LINK, link);
                }
            }
            return this;
        }

        @Override
        public Response.ResponseBuilder link(URI uri, String rel) {
            // Goes through the text form, so it shares the header format of link(String, String).
            return link(uri.toString(), rel);
        }

        @Override
        public Response.ResponseBuilder link(String uri, String rel) {
            // Stored as ready-made header text: uri /items/2 with rel next gives </items/2>;
            // rel="next".
            headers.add(HttpHeaders.LINK, "<" + uri + ">; rel=\"" + rel + "\"");
            return this;
        }

        /**
         * Sets a single-valued header: any earlier values are removed first, and a null value
         * leaves the header removed.
         */
        private Response.ResponseBuilder replace(String name, Object value) {
            headers.remove(name);
            if (value != null) {
                headers.add(name, value);
            }
            return this;
        }
    }

    /**
     * A response built by a resource; its entity is the object to write, not a stream to read.
     */
    static class ResponseImpl extends Response {

        /**
         * Status and reason phrase are kept apart so getStatusInfo can rebuild the status type on
         * each call through statusType.
         */
        private final int status;
        private final String reasonPhrase;
        /**
         * Not final, because close clears it.
         */
        private Object entity;
        private final MultivaluedMap<String, Object> headers;
        private final Map<String, NewCookie> cookies;

        ResponseImpl(int status, String reasonPhrase, Object entity,
                     MultivaluedMap<String, Object> headers, Map<String, NewCookie> cookies) {
            this.status = status;
            this.reasonPhrase = reasonPhrase;
            this.entity = entity;
            // The maps are used as given; build passes new ones, so the response doesn't share
            // them with its builder.
            this.headers = headers;
            this.cookies = cookies;
        }

        @Override
        public int getStatus() {
            return status;
        }

        @Override
        public StatusType getStatusInfo() {
            return statusType(status, reasonPhrase);
        }

        @Override
        public Object getEntity() {
            return entity;
        }

        @Override
        public <T> T readEntity(Class<T> entityType) {
            throw new IllegalStateException("The entity of an outbound response is not read from a stream.");
        }

        @Override
        public <T> T readEntity(GenericType<T> entityType) {
            throw new IllegalStateException("The entity of an outbound response is not read from a stream.");
        }

        @Override
        public <T> T readEntity(Class<T> entityType, Annotation[] annotations) {
            throw new IllegalStateException("The entity of an outbound response is not read from a stream.");
        }

        @Override
        public <T> T readEntity(GenericType<T> entityType, Annotation[] annotations) {
            throw new IllegalStateException("The entity of an outbound response is not read from a stream.");
        }

        @Override
        public boolean hasEntity() {
            return entity != null;
        }

        /**
         * There is no stream to buffer: the entity is held in memory already.
         */
        @Override
        public boolean bufferEntity() {
            return false;
        }

        @Override
        public void close() {
            // After close, getEntity returns null and hasEntity returns false.
            entity = null;
        }

        @Override
        public MediaType getMediaType() {
            // The value is a MediaType when set through type() and may be text when set through
            // header(). Text is parsed by the shared delegate.
            Object value = headers.getFirst(HttpHeaders.CONTENT_TYPE);
            if (value == null || value instanceof MediaType) {
                return (MediaType) value;
            }
            return MEDIA_TYPE_DELEGATE.fromString(value.toString());
        }

        @Override
        public Locale getLanguage() {
            Object value = headers.getFirst(HttpHeaders.CONTENT_LANGUAGE);
            if (value == null || value instanceof Locale) {
                return (Locale) value;
            }
            return Locale.forLanguageTag(value.toString());
        }

        @Override
        public int getLength() {
            // The builder never sets Content-Length itself, so this reads only a value given
            // through header() or replaceAll. A missing or non-numeric value gives -1.
            Object value = headers.getFirst(HttpHeaders.CONTENT_LENGTH);
            if (value == null) {
                return -1;
            }
            try {
                return Integer.parseInt(value.toString().trim());
            } catch (NumberFormatException exception) {
                return -1;
            }
        }

        @Override
        public Set<String> getAllowedMethods() {
            Set<String> methods = new LinkedHashSet<>();
            List<Object> values = headers.get(HttpHeaders.ALLOW);
            if (values != null) {
                for (Object value : values) {
                    // Each Allow value may list several methods: "get, post" gives GET and POST,
                    // trimmed and in upper case, with blanks and repeats dropped.
                    for (String method : value.toString().split(",")) {
                        if (method.trim().length() > 0) {
                            methods.add(method.trim().toUpperCase(Locale.ROOT));
                        }
                    }
                }
            }
            return methods;
        }

        @Override
        public Map<String, NewCookie> getCookies() {
            // A read-only view over the map built from the builder's cookies.
            return Collections.unmodifiableMap(cookies);
        }

        @Override
        public EntityTag getEntityTag() {
            Object value = headers.getFirst(HttpHeaders.ETAG);
            if (value == null || value instanceof EntityTag) {
                return (EntityTag) value;
            }
            String text = value.toString().trim();
            // Text such as W/"abc" gives a weak tag with value abc. Plain abc, without W/ and
            // quotes, becomes a strong tag's value as it stands.
            boolean weak = text.startsWith("W/");
            if (weak) {
                text = text.substring(2);
            }
            if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
                text = text.substring(1, text.length() - 1);
            }
            return new EntityTag(text, weak);
        }

        @Override
        public Date getDate() {
            // Both date getters accept either a Date object, as lastModified() stores, or text
            // added through header().
            return getDateHeader(HttpHeaders.DATE);
        }

        @Override
        public Date getLastModified() {
            return getDateHeader(HttpHeaders.LAST_MODIFIED);
        }

        private Date getDateHeader(String name) {
            Object value = headers.getFirst(name);
            if (value == null || value instanceof Date) {
                return (Date) value;
            }
            try {
                // Text dates must match the pattern of httpDateFormat; any other form fails with a
                // ProcessingException that names the header.
                return httpDateFormat().parse(value.toString());
            } catch (ParseException exception) {
                throw new ProcessingException("Invalid date in header " + name + ": " + value, exception);
            }
        }

        @Override
        public URI getLocation() {
            Object value = headers.getFirst(HttpHeaders.LOCATION);
            if (value == null || value instanceof URI) {
                return (URI) value;
            }
            // URI.create throws IllegalArgumentException for text that is not a valid URI.
            return URI.create(value.toString());
        }

        @Override
        public Set<Link> getLinks() {
            Set<Link> links = new LinkedHashSet<>();
            List<Object> values = headers.get(HttpHeaders.LINK);
            if (values != null) {
                for (Object value : values) {
                    // Only Link objects count; values stored as text are skipped.
                    if (value instanceof Link) {
                        links.add((Link) value);
                    }
                }
            }
            return links;
        }

        @Override
        public boolean hasLink(String relation) {
            return getLink(relation) != null;
        }

        @Override
        public Link getLink(String relation) {
            for (Link link : getLinks()) {
                // Returns the first link, in the order added, whose rel list contains the
                // relation, or null if there is none.
                if (link.getRels().contains(relation)) {
                    return link;
                }
            }
            return null;
        }

        @Override
        public Link.Builder getLinkBuilder(String relation) {
            Link link = getLink(relation);
            return link != null ? Link.fromLink(link) : null;
        }

        @Override
        public MultivaluedMap<String, Object> getMetadata() {
            // The live map: changing it changes this response's headers and every getter that
            // reads them.
            return headers;
        }

        @Override
        public MultivaluedMap<String, String> getStringHeaders() {
            MultivaluedMap<String, String> result = new MultivaluedHashMap<>();
            for (Map.Entry<String, List<Object>> header : headers.entrySet()) {
                for (Object value : header.getValue()) {
                    // Each value becomes text through headerToString, so a Date appears in HTTP
                    // date format and a MediaType as type/subtype with its parameters.
                    result.add(header.getKey(), headerToString(value));
                }
            }
            return result;
        }

        @Override
        public String getHeaderString(String name) {
            List<Object> values = headers.get(name);
            if (values == null) {
                return null;
            }
            // Values of one header are joined with commas; the result is null when the header is
            // absent.
            return values.stream().map(RuntimeDelegateImpl::headerToString).collect(Collectors.joining(","));
        }

        @Override
        public String toString() {
            // Shows the reason phrase from getStatusInfo, for example Response(200 OK, entity:
            // ...).
            return "Response(" + status + " " + getStatusInfo().getReasonPhrase() + ", entity: " + entity + ")";
        }
    }
}
