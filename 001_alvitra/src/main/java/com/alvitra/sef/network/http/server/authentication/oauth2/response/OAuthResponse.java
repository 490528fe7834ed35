/*
 * Base for OAuth replies: a subclass fills responseObject, a plain holder whose declared fields
 * become the reply's parameters, and may set a redirect URI and a format. reply either redirects,
 * with the parameters appended as a query or fragment, or writes the status and body directly. The
 * parameter text comes from buildResponse, which reflects over the holder's fields and passes each
 * non-null one to a ParametersBuilder. The query and header builders differ only in separator and
 * quoting.
 */
package com.alvitra.sef.network.http.server.authentication.oauth2.response;

import com.alvitra.Trace;
import com.alvitra.sef.network.http.server.authentication.oauth2.OAuthUtils;

import java.io.IOException;
import java.lang.reflect.Field;

import javax.servlet.http.HttpServletResponse;

public abstract class OAuthResponse {
    /**
     * XML has no branch of its own in reply, so it is written as query text.
     */
    public enum ResponseFormat {XML, JSON, QUERY, FRAGMENT}

    protected int responseStatus;
    protected Object responseObject;
    protected String redirectURI = null;
    protected ResponseFormat responseFormat = ResponseFormat.JSON;

    protected OAuthResponse() {
        this.responseStatus = HttpServletResponse.SC_OK;
    }

    protected OAuthResponse(int responseStatus) {
        this.responseStatus = responseStatus;
    }

    public OAuthResponse setResponseStatus(int responseStatus) {
        this.responseStatus = responseStatus;
        return this;
    }

    public OAuthResponse setRedirectURI(String redirectURI) {
        this.redirectURI = redirectURI;
        return this;
    }

    public OAuthResponse setResponseFormat(ResponseFormat responseFormat) {
        this.responseFormat = responseFormat;
        return this;
    }

    public void reply(HttpServletResponse response) throws IOException {
        // A redirect needs a non-empty URI and QUERY or FRAGMENT format; for example, a QUERY
        // reply with code abc and state xyz on URI cb becomes cb?code=abc&state=xyz. Anything else
        // falls through to a direct write.
        if ((redirectURI != null) && (redirectURI.length() > 0) &&
                ((responseFormat == ResponseFormat.QUERY) || (responseFormat == ResponseFormat.FRAGMENT))) {
            String redirectString = redirectURI;
            if (responseFormat == ResponseFormat.QUERY) {
                redirectString += "?";
            }
            else {
                redirectString += "#";
            }
            redirectString += queryResponse();
            response.sendRedirect(redirectString);
        }
        else {
            response.setStatus(responseStatus);
            // Any format but JSON, including QUERY or FRAGMENT without a redirect URI, is written
            // as query text such as error=x&error_description=y.
            if (responseFormat == ResponseFormat.JSON) {
                response.setContentType("application/json; charset=UTF-8");
                response.getOutputStream().write(jsonResponse().getBytes());
                response.flushBuffer();
            }
            else {
                response.setContentType("application/json; charset=UTF-8");
                response.getOutputStream().write(queryResponse().getBytes());
                response.flushBuffer();
            }
        }
    }

    public String jsonResponse() {
        // A serializer failure is logged and yields an empty body instead of propagating.
        try {
            return OAuthUtils.getJsonSerializer().serialize(responseObject);
        }
        catch (Exception exception) {
            Trace.logException(this, exception, true);
        }

        return "";
    }

    public String queryResponse() {
        QueryParametersBuilder builder = new QueryParametersBuilder();
        buildResponse(builder);

        return builder.getResult().toString();
    }

    public String headerResponse() {
        HeaderParametersBuilder builder = new HeaderParametersBuilder();
        buildResponse(builder);

        return builder.getResult().toString();
    }

    protected void buildResponse(ParametersBuilder builder) {
        try {
            // getDeclaredFields returns only the holder's own fields, in an order the Java
            // specification leaves unspecified; setAccessible lets package-private fields such as
            // OAuthCodeResponse's be read. Primitive fields are boxed and so are never skipped as
            // null.
            Field[] fields = responseObject.getClass().getDeclaredFields();

            for (Field field : fields) {
                field.setAccessible(true);

                Object value = field.get(responseObject);

                if (value != null) {
                    builder.append(field.getName(), value);
                }
            }
        }
        catch (Exception exception) {
            // Failures, including a null responseObject, are logged; pairs appended before the
            // failure stay in the builder.
            Trace.logException(this, exception, true);
        }
    }

    interface ParametersBuilder {
        void append(String name, Object value);
    }

    abstract static class AbstractParametersBuilder implements ParametersBuilder {
        protected StringBuilder builder = new StringBuilder();

        /**
         * Strings are wrapped in double quotes with no escaping; Booleans and all other values use
         * toString, so true stays unquoted.
         */
        public static String valueToStringWithQuotes(Object value) {
            if (value instanceof String) {
                return "\"" + ((String) value) + "\"";
            }
            else if (value instanceof Boolean) {
                return value.toString();
            }
            else {
                return value.toString();
            }
        }

        public String getResult() {
            return builder.toString();
        }
    }

    static class QueryParametersBuilder extends AbstractParametersBuilder {
        public void append(String name, Object value) {
            // The & goes before every pair except the first, so no separator trails.
            if (builder.length() > 0) {
                builder.append("&");
            }
            builder.append(name).append("=").append(value);
        }
    }

    static class HeaderParametersBuilder extends AbstractParametersBuilder {
        public void append(String name, Object value) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            // For example, error "bad" followed by expires_in 3600 gives: error="bad",
            // expires_in=3600.
            builder.append(name).append("=").append(valueToStringWithQuotes(value));
        }
    }
}
