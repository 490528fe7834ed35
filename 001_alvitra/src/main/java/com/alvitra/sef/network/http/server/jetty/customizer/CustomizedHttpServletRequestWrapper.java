/*
 * Wraps a Jetty Request and changes it in place: the setters replace the underlying request's URI,
 * query, method and path info rather than overriding getters. As a result, every handler sharing
 * that Request sees the changes. Already-parsed form parameters are read through reflection on
 * Jetty's private _contentParameters field, which the static block opens once. If that field
 * cannot be found, the class fails to initialize.
 */
package com.alvitra.sef.network.http.server.jetty.customizer;

import com.alvitra.Trace;
import com.alvitra.sef.network.http.server.jetty.HTTPRequestTrigger;

import java.lang.reflect.Field;

import javax.servlet.http.HttpServletRequestWrapper;

import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.util.MultiMap;
import org.eclipse.jetty.util.UrlEncoded;

public class CustomizedHttpServletRequestWrapper extends HttpServletRequestWrapper {

    private Request request;
    private static final Field contentParametersField;

    static {
        try {
            contentParametersField = Request.class.getDeclaredField("_contentParameters");
            contentParametersField.setAccessible(true);
        } catch (Exception exception) {
            Trace.logException(CustomizedHttpServletRequestWrapper.class, exception, true);
            throw new RuntimeException(exception);
        }
    }

    public CustomizedHttpServletRequestWrapper(Request request) {
        super(request);
        this.request = request;
    }

    public void setQueryString(String queryString) {
        // Null is treated as an empty query, so passing null strips the query from the URI.
        if (queryString == null) {
            queryString = "";
        }

        // nothing to do if no changes
        if (queryString.equals(request.getQueryString())) {
            return;
        }

        String uriString = request.getHttpURI().toString();

        // Everything from the last '?' onward is dropped before the new query is added, so
        // /a/b?x=1 with new query y=2 becomes /a/b?y=2.
        int index = uriString.lastIndexOf('?');
        if (index != -1) {
            uriString = uriString.substring(0, index);
        }

        if (queryString != null && queryString.length() > 0) {
            uriString += "?" + queryString;
        }

        HttpURI uri = new HttpURI(uriString);

        request.setHttpURI(uri);
        // clear the cached parameters so they are taken from the new URI
        request.resetParameters();
        request.setQueryParameters(null);

    }

    /**
     * Re-encodes the parsed form parameters as the request content through HTTPRequestTrigger and
     * then clears them. A reflection failure is only logged, and the parameters are still cleared.
     */
    public void clearContentParametersAndSetTriggerContent() {
        try {
            //set the trigger data (form data) into the request as original content before erasing it
            MultiMap<String> multiMap = (MultiMap<String>) contentParametersField.get(request);
            if (multiMap != null) {
                // UrlEncoded's default charset does the encoding, while getBytes() uses the
                // platform default charset.
                String content = UrlEncoded.encode(multiMap, UrlEncoded.ENCODING, true);
                HTTPRequestTrigger.setRequestContent(request, content.getBytes());
            }
        } catch (Exception exception) {
            Trace.logException(this, exception, true);
        }

        request.setContentParameters(null);
    }

    public void setMethod(String method) {
        request.setMethod(method);
    }

    public void setRequestUri(String requestURI) {
        // A new HttpURI is set, so the original one kept as API_CUSTOMIZER_ORIGINAL_URI stays unchanged.
        HttpURI uri = new HttpURI(request.getHttpURI());
        uri.setPath(requestURI);
        request.setHttpURI(uri);
    }

    public void setPathInfo(String pathInfo) {
        request.setPathInfo(pathInfo);
    }

}
