/*
 * Gives JAX-RS container request filters a view of one servlet request, reached through a
 * FabricHTTPRequest. Each read goes straight to the servlet request. Properties map to its
 * attributes. Method, entity and security data come from its getters. Header-based values come
 * from one HttpHeadersImpl that is made together with the context. Any attempt to replace the URI,
 * method, entity stream or security context throws IllegalStateException.
 */
package com.alvitra.sef.network.http.server.jaxrs;

import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

/**
 * The request as the container request filters see it. Properties are the attributes of the
 * servlet request. The container serves the request as it came in: its URI, method, entity
 * stream and security context can't be replaced.
 */
public class ContainerRequestContextImpl implements ContainerRequestContext {

    /**
     * The wrapped request. Every getter reaches the servlet request through it on each call, so
     * nothing is copied when the context is made.
     */
    private final FabricHTTPRequest url;
    /**
     * Built once per context. The header map it reads lazily is therefore the same object on every
     * getHeaders call, and edits one filter makes to it are seen by the next.
     */
    private final HttpHeadersImpl headers;

    public ContainerRequestContextImpl(FabricHTTPRequest url) {
        this.url = url;
        this.headers = new HttpHeadersImpl(url);
    }

    private HttpServletRequest getHttpRequest() {
        return url.getRequest();
    }

    @Override
    public Object getProperty(String name) {
        return getHttpRequest().getAttribute(name);
    }

    @Override
    public Collection<String> getPropertyNames() {
        // Collections.list copies the attribute names into a new list, so adding or removing
        // properties while iterating the result does not disturb it.
        return Collections.list(getHttpRequest().getAttributeNames());
    }

    @Override
    public void setProperty(String name, Object object) {
        // As for servlet attributes, a null value removes the property.
        getHttpRequest().setAttribute(name, object);
    }

    @Override
    public void removeProperty(String name) {
        getHttpRequest().removeAttribute(name);
    }

    @Override
    public UriInfo getUriInfo() {
        // Returns a new UriInfoImpl on every call, over the same wrapped request.
        return new UriInfoImpl(url);
    }

    @Override
    public void setRequestUri(URI requestUri) {
        // Throws, so a filter that tries to rewrite the URI fails at once rather than running on
        // against the unchanged URI.
        throw new IllegalStateException("The request URI can't be changed in " + WsServletContainer.class.getSimpleName() + ".");
    }

    @Override
    public void setRequestUri(URI baseUri, URI requestUri) {
        throw new IllegalStateException("The request URI can't be changed in " + WsServletContainer.class.getSimpleName() + ".");
    }

    @Override
    public Request getRequest() {
        // No Request object is offered, so filters can't evaluate preconditions or select variants
        // through this context.
        throw new UnsupportedOperationException("Request preconditions and variants need a full JAX-RS implementation.");
    }

    @Override
    public String getMethod() {
        return getHttpRequest().getMethod();
    }

    @Override
    public void setMethod(String method) {
        throw new IllegalStateException("The request method can't be changed in " + WsServletContainer.class.getSimpleName() + ".");
    }

    @Override
    public MultivaluedMap<String, String> getHeaders() {
        return headers.getRequestHeaders();
    }

    @Override
    public String getHeaderString(String name) {
        return headers.getHeaderString(name);
    }

    @Override
    public Date getDate() {
        return headers.getDate();
    }

    @Override
    public Locale getLanguage() {
        return headers.getLanguage();
    }

    @Override
    public int getLength() {
        return headers.getLength();
    }

    @Override
    public MediaType getMediaType() {
        return headers.getMediaType();
    }

    @Override
    public List<MediaType> getAcceptableMediaTypes() {
        return headers.getAcceptableMediaTypes();
    }

    @Override
    public List<Locale> getAcceptableLanguages() {
        return headers.getAcceptableLanguages();
    }

    @Override
    public Map<String, Cookie> getCookies() {
        return headers.getCookies();
    }

    /**
     * A request has an entity when it gives a positive length or sends its body in chunks.
     */
    @Override
    public boolean hasEntity() {
        // getContentLengthLong gives -1 when no length is sent. A request without Content-Length
        // therefore has an entity only if it carries Transfer-Encoding, and an explicit length of
        // 0 without it gives false.
        return getHttpRequest().getContentLengthLong() > 0 || getHttpRequest().getHeader("Transfer-Encoding") != null;
    }

    @Override
    public InputStream getEntityStream() {
        try {
            // The checked IOException is wrapped in the unchecked ProcessingException, because the
            // interface method declares no checked exceptions.
            return getHttpRequest().getInputStream();
        } catch (IOException exception) {
            throw new ProcessingException("Cannot read the request entity.", exception);
        }
    }

    @Override
    public void setEntityStream(InputStream input) {
        throw new IllegalStateException("The request entity can't be replaced in " + WsServletContainer.class.getSimpleName() + ".");
    }

    @Override
    public SecurityContext getSecurityContext() {
        // Kept in a final local so the anonymous class can read it. Each call returns a new
        // wrapper whose answers come from the servlet request at the moment they are asked.
        final HttpServletRequest request = getHttpRequest();
        return new SecurityContext() {
            @Override
            public Principal getUserPrincipal() {
                return request.getUserPrincipal();
            }

            @Override
            public boolean isUserInRole(String role) {
                return request.isUserInRole(role);
            }

            @Override
            public boolean isSecure() {
                return request.isSecure();
            }

            @Override
            public String getAuthenticationScheme() {
                // The servlet auth type, such as BASIC, serves as the scheme name. It is null for
                // a request that was not authenticated.
                return request.getAuthType();
            }
        };
    }

    @Override
    public void setSecurityContext(SecurityContext context) {
        throw new IllegalStateException("The security context can't be replaced in " + WsServletContainer.class.getSimpleName() + ".");
    }

    /**
     * Ends the request with this response: it is thrown, and the container's exception mappers
     * answer with its status.
     */
    @Override
    public void abortWith(Response response) {
        throw new WebApplicationException(response);
    }
}
