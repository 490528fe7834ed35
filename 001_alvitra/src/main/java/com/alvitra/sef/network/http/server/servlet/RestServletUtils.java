package com.alvitra.sef.network.http.server.servlet;

import com.alvitra.Trace;
import com.alvitra.sef.network.http.server.servlet.FormatAndMimeTypes.FormatAndMimeType;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import java.util.Map;

import org.apache.commons.fileupload.ParameterParser;

public class RestServletUtils {
    // --------------------------------------
    // Request parameters recognized by servlet
    // --------------------------------------
    public static final String REQUEST_FORMAT = "requestFormat";
    public static final String RESPONSE_FORMAT = "responseFormat";
    public static final String EXCEPTION_FORMAT = "exceptionFormat";
    public static final String RESPONSE_MIME_TYPE = "responseMimeType";

    // Template parameters
    public static final String EVENT_ID_PARAMETER = "eventId";
    public static final String HANDLER_PARAMETER = "eventHandler";
    public static final String EVENT_PARAMETER = "event";
    public static final String DATA_PARAMETER = "data";
    public static final String CORRELATION_ID_PARAMETER = "correlationId";
    public static final String EVENT_GROUP_ID_PARAMETER = "eventGroupId";
    public static final String EVENT_KEY_PARAMETER = "eventKey";
    public static final String DURABLE_PARAMETER = "durable";
    public static final String REPLY_TO_PARAMETER = "replyTo";
    public static final String EVENT_PROPERTIES_PARAMETER = "eventProperties";
    public static final String LOAD_BALANCE_PARAMETER = "loadBalance";
    public static final String NODE_NAME_PARAMETER = "nodeName";
    public static final String TIMEOUT_PARAMETER = "timeout";
    public static final String EVENT_SELECTOR_PARAMETER = "eventSelector";
    public static final String USE_EVENT_WRAPPER = "useEventWrapper";


    // Reserved operation names for Exchange Events
    public static final String RAISE_EVENT_OP = "raiseEvent";
    public static final String RAISE_REQUEST_OP = "raiseRequest";
    public static final String RECEIVE_EVENT_OP = "receiveEvent";
    public static final String RECEIVE_EVENT_NO_WAIT_OP = "receiveEventNoWait";
    public static final String INQUIRE_OP = "inquire";

    // Reserved operation name
    public static final String ECHO_OP = "echo";

    // --------------------------------------
    // Supported mime types
    // --------------------------------------
    public static final String APPLICATION_JSON = "application/json";
    public static final String APPLICATION_XML = "application/xml";
    public static final String TEXT_PLAIN = "text/plain";
    public static final String TEXT_HTML = "text/html";
    public static final String APPLICATION_BINARY = "application/octet-stream";
    public static final String APPLICATION_YAML = "application/yml";

    public static final String CHARSET_UTF_8 = "; charset=UTF-8";

    public static final String APPLICATION_JSON_UTF_8 = APPLICATION_JSON + CHARSET_UTF_8;
    public static final String APPLICATION_YAML_UTF_8 = APPLICATION_YAML + CHARSET_UTF_8;

    // --------------------------------------
    // Supported swagger mime types
    // --------------------------------------
    public static final String APPLICATION_JSON_SWAGGER = "application/json;swagger=true";
    public static final String APPLICATION_XML_SWAGGER = "application/xml;swagger=true";

    // --------------------------------------
    // Supported request/response formats
    // --------------------------------------
    public static final String FORMAT_JSON = "json";
    public static final String FORMAT_XML = "xml";
    public static final String FORMAT_STRING = "string";
    public static final String FORMAT_HTML = "html";
    public static final String FORMAT_BINARY = "binary";

    public static final String FORMAT_JSON_SWAGGER = "json;swagger=true";
    public static final String FORMAT_XML_SWAGGER = "xml;swagger=true";

    // --------------------------------------
    // Compute exception response format
    // --------------------------------------

    public static FormatAndMimeType getExceptionResponseFormatAndMimeType(FabricHTTPRequest url) {
        String format = url.getParameter(EXCEPTION_FORMAT);
        // If exception format is specified use it
        FormatAndMimeType result = null;
        if (format == null) {
            // Use regular response format
            result = getResponseFormatAndMimeType(url);
            format = result.getFormat();
            // If response format is supported, return it for exception format
            if (format.equalsIgnoreCase(FORMAT_JSON) || format.equalsIgnoreCase(FORMAT_XML)
                || format.equalsIgnoreCase(FORMAT_STRING) || format.equalsIgnoreCase(FORMAT_HTML))
                return result;
            else {
                Trace.logDebug(RestServletUtils.class, "WARNING: Unsupported format for exception response " + format + ". Use " + FORMAT_JSON + '.');
                format = FORMAT_JSON;
            }
        }
        result = FormatAndMimeTypes.lookupByFormat(format);
        if (result == null) {
            Trace.logDebug(RestServletUtils.class, "WARNING: Unknown format, no content type for " + format + ". Use text plain.");
            result = FormatAndMimeTypes.lookupByFormat(FORMAT_STRING);
        }
        return result;
    }

    // --------------------------------------
    // Compute response format
    // --------------------------------------

    public static FormatAndMimeType getResponseFormatAndMimeType(FabricHTTPRequest url) {
        // Values set by an API customizer take precedence over request parameters; blank values
        // count as absent.
        String format = (String)url.getRequest().getAttribute("API_CUSTOMIZER_RESPONSE_FORMAT");
        String mimeType = (String)url.getRequest().getAttribute("API_CUSTOMIZER_RESPONSE_MIME_TYPE");

        // Check explicitly specified response format and mime type
        if (format == null || format.trim().length() == 0)
            format = url.getParameter(RESPONSE_FORMAT);
        if (mimeType == null || mimeType.trim().length() == 0)
            mimeType = url.getParameter(RESPONSE_MIME_TYPE);

        // Blank parameters are treated as unset so the Accept header and the defaults apply.
        if (format != null && format.trim().length() == 0) format = null;
        if (mimeType != null && mimeType.trim().length() == 0) mimeType = null;

        // Response format and mime type are not specified - see what's in Accept header if present
        // Tried in order: html, json, xml
        if (format == null && mimeType == null) {
            // mimeType is always null here, so accept always comes from the Accept header.
            String accept = mimeType;
            if (accept == null)
                accept = url.getRequest().getHeader("Accept");
            if (accept != null) {
                // Lowercased so matches against the lowercase constants ignore case. Accept
                // q-values are not weighed; the search order alone decides.
                accept = accept.toLowerCase();
                FormatAndMimeType formatAndMimeType = getFormatAndMimeTypeFrom(accept, TEXT_HTML);
                if (formatAndMimeType == null)
                    formatAndMimeType = getFormatAndMimeTypeFrom(accept, APPLICATION_JSON);
                // If not found yet, try xml
                if (formatAndMimeType == null)
                    formatAndMimeType = getFormatAndMimeTypeFrom(accept, APPLICATION_XML);

                // Swagger-Codegen clients get the swagger mime type
                formatAndMimeType = hackFormatAndMimeTypeForSwagger(formatAndMimeType, url);

                // Return computed format and mime type if found
                if (formatAndMimeType != null)
                    return formatAndMimeType;
            }
        }

        // Default to json if format is not set
        if (format == null) format = FORMAT_JSON;

        // We are here if any accept header specified does not match any of expected mime types, or no accept header specified
        // Check only format to get mime type, use default mime types for formats
        FormatAndMimeType result = null;
        // A format with no explicit mime type gets its default; an explicit mime type is paired
        // with the format as given, json if none.
        if (mimeType == null) {
            result = FormatAndMimeTypes.lookupByFormat(format);
            if (result == null) {
                Trace.logDebug(RestServletUtils.class, "WARNING: Unknown format, no content type for " + format + ". Use text plain.");
                result = FormatAndMimeTypes.lookupByFormat(FORMAT_STRING);
            }
        } else
            result = FormatAndMimeTypes.create(format, mimeType);
        return result;
    }

    // --------------------------------------
    // Compute request format
    // --------------------------------------

    public static FormatAndMimeType getRequestFormatAndMimeType(FabricHTTPRequest url) {

        // Unlike the response path, a blank customizer value or parameter is not treated as
        // absent.
        String format = (String)url.getRequest().getAttribute("API_CUSTOMIZER_REQUEST_FORMAT");

        // Check explicitly set request format
        if (format == null)
            format = url.getParameter(REQUEST_FORMAT);

        // Did not get explicitly specified request format? check content type to match against supported formats
        if (format == null) {
            // Get type from request if recognized
            String contentType = url.getRequest().getHeader("Content-Type");
            if (contentType != null) {
                FormatAndMimeType formatAndMimeType = FormatAndMimeTypes.lookupByMimeType(contentType);
                // Swagger-Codegen clients get the swagger mime type
                formatAndMimeType = hackFormatAndMimeTypeForSwagger(formatAndMimeType, url);
                // Return format and mime type if recognized
                if (formatAndMimeType != null) {
                    // Check that mime type is supported
                    if ((formatAndMimeType.getFormat().equals(FORMAT_JSON))
                        || (formatAndMimeType.getFormat().equals(FORMAT_XML))
                        || (formatAndMimeType.getFormat().equals(FORMAT_STRING))) {
                        return formatAndMimeType;
                    }
                }
            }
        }

        // Default to string format if format is not set
        if (format == null)
            format = FORMAT_STRING;

        FormatAndMimeType formatAndMimeType = FormatAndMimeTypes.lookupByFormat(format);
        // Fall back to string for an unrecognized request format
        if (formatAndMimeType == null) {
            Trace.logError(RestServletUtils.class, "Unknown request format '" + format + "'.");
            formatAndMimeType = FormatAndMimeTypes.lookupByFormat(FORMAT_STRING);
        }

        return formatAndMimeType;
    }

    // Requests from Swagger-Codegen clients are switched to the swagger json mime type
    private static FormatAndMimeType hackFormatAndMimeTypeForSwagger(FormatAndMimeType formatAndMimeType, FabricHTTPRequest url) {
        // Types that already carry a swagger parameter are left alone; a null input stays null.
        if (formatAndMimeType != null && !formatAndMimeType.existsParameter("swagger")) {
            if (url.getRequest().getHeader("User-Agent") != null
                    && url.getRequest().getHeader("User-Agent").indexOf("Swagger-Codegen") != -1) {
                formatAndMimeType = FormatAndMimeTypes.lookupByMimeType(APPLICATION_JSON_SWAGGER);
            }
        }
        return formatAndMimeType;
    }

    //
    // Check if parameterName is a request or response format related parameter
    //

    public static boolean isRequestResponseFormatParameter(FabricHTTPRequest url, String parameterName) {
        // Format parameters are recognized only when no API customizer request format is set
        if (url.getRequest().getAttribute("API_CUSTOMIZER_REQUEST_FORMAT") == null
            && (parameterName.equalsIgnoreCase(RESPONSE_FORMAT)
                || parameterName.equalsIgnoreCase(REQUEST_FORMAT)
                || parameterName.equalsIgnoreCase(RESPONSE_MIME_TYPE)))
            return true;
        return false;
    }

    //
    // Search accept header content for given mime type and return its format and mime type if recognized
    //

    public static FormatAndMimeType getFormatAndMimeTypeFrom(String header, String mimeType) {
        if (header == null)
            return null;

        int start = header.indexOf(mimeType);
        if (start == -1)
            return null;
        // Get to the next mime type if present and cut to it
        int end = header.indexOf(',', start);
        if (end == -1)
            end = header.length();

        // If ; parameter for mime type is present, keep the rest of the header
        int semicolonIndex = header.indexOf(';', start);
        // When parameters follow, the rest of the header is kept, including later types, so the
        // lookup must tolerate that tail.
        if (semicolonIndex != -1 && semicolonIndex < end)
            end = header.length();

        header = header.substring(start, end);

        return FormatAndMimeTypes.lookupByMimeType(header);
    }

    public static <T> T getServletInitParameter(ServletConfig config, String parameterName, T defaultValue, Class<T> valueClass)
        throws ServletException {
        String value;
        value = config.getInitParameter(parameterName);
        if (value != null) {
            try {
                // Any conversion failure, such as a bad number, becomes a ServletException naming
                // the parameter and value.
                return convertValue(value, valueClass);
            }
            catch (Exception e) {
                throw new ServletException("Invalid parameter " + parameterName + " value " + value + '.');
            }
        }
        // else return default
        return defaultValue;
    }


    static public <T> T convertValue(String value, Class<T> valueClass) {
        // Boolean.valueOf never fails and yields false for any text other than "true". Unlisted
        // classes get the raw string, which fails at the call site if T is not String.
        if (valueClass==Boolean.class || valueClass==boolean.class)
            return (T) Boolean.valueOf(value);
        else if (valueClass==Long.class || valueClass==long.class)
            return (T) Long.valueOf(value);
        else if (valueClass==Integer.class || valueClass==int.class)
            return (T) Integer.valueOf(value);
        else return (T)value;
    }

    //
    // Parse content type string for charset and return it if found
    //

    static public String getCharset(String contentType) {
        ParameterParser parser = new ParameterParser();
        parser.setLowerCaseNames(true);
        // Parameter parser can handle null input
        Map<String, String> params = parser.parse(contentType, ';');
        // Names are lowercased, so "Charset=" is also found; returns null if absent.
        return params.get("charset");
    }

    public static boolean isContentType(String contentTypeString, String contentType) {
        if (contentTypeString == null || contentType == null)
            return false;
        ParameterParser parser = new ParameterParser();
        parser.setLowerCaseNames(true);
        Map<String, String> params = parser.parse(contentTypeString.toLowerCase(), ';');
        // Matches the type as a parameter-free key of the parsed header, case-insensitively.
        return params.containsKey(contentType.toLowerCase());
    }

    //
    // Check if request is a Swagger request, by its request format, response format or User-Agent header
    //

    public static boolean isSwaggerRequest(FabricHTTPRequest url) {
        // Also computes both the request and response formats, so customizer attributes and Accept
        // or Content-Type headers all count.
        return
            isSwaggerRequest(RestServletUtils.getRequestFormatAndMimeType(url))
                || isSwaggerRequest(RestServletUtils.getResponseFormatAndMimeType(url))
                || (url.getRequest().getHeader("User-Agent") != null
                && url.getRequest().getHeader("User-Agent").indexOf("Swagger-Codegen") != -1);
    }

    public static boolean isSwaggerRequest(FormatAndMimeType formatAndMimeType) {
        // Assumes a non-null argument; both callers pass results that fall back to a lookup for
        // string.
        return formatAndMimeType.existsParameter("swagger");
    }

    public static boolean isSwaggerRequestForApiCustomizer(HttpServletRequest request) {
        // Raw substring checks on the headers, usable before any format is resolved.
        return (request.getHeader("Content-Type") != null
            && request.getHeader("Content-Type").contains("swagger")) ||
            (request.getHeader("Accept") != null
                && request.getHeader("Accept").contains("swagger")) ||
            (request.getHeader("User-Agent") != null
                && request.getHeader("User-Agent").indexOf("Swagger-Codegen") != -1);
    }

}
