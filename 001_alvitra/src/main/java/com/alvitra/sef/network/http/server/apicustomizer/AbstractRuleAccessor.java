/*
 * Builds a per-request view of a rule wrapper and records the request and response formats as
 * servlet request attributes, which subclasses then use to rewrite the method, URI and query
 * string. The constructor resolves formats in two passes: first from the rule's own format macros,
 * then from the Content-Type and Accept headers. Each pass writes only attributes that are still
 * absent, so values from the rule take precedence over the headers. Later, splitDataAndHints can
 * set formats from hints found in the data. customizeQuery copies status settings onto the request
 * before delegating. afterprocess deletes uploaded multipart parts that no multipart macro keeps.
 */
package com.alvitra.sef.network.http.server.apicustomizer;

import com.alvitra.Trace;
import com.alvitra.lib.utils.Pair;
import com.alvitra.sef.network.http.server.servlet.FormatAndMimeTypes;
import com.alvitra.sef.network.http.server.servlet.RestServletUtils;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;
import com.alvitra.sef.network.http.server.utils.MultipartFormDataHelper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;

public abstract class AbstractRuleAccessor<T extends AbstractRuleWrapper<?>> {
    protected T ruleWrapper;
    protected HttpServletRequest request;
    protected ParameterMacrosProcessor parameterMacrosAccessor;

    /**
     * The macro processor must be created first because both parse steps evaluate macros through
     * it. Rule formats are parsed before headers so that header-derived formats fill only what the
     * rule left unset.
     */
    protected AbstractRuleAccessor(T ruleWrapper, Matcher matcher, HttpServletRequest request) {
        this.ruleWrapper = ruleWrapper;
        this.request = request;
        parameterMacrosAccessor = new ParameterMacrosProcessor(request, matcher);
        parseRequestResponseFormatParameters();
        parseContentTypeHeader();
    }

    public T getRuleWrapper() {
        return ruleWrapper;
    }

    public int getReturnCode() {
        return ruleWrapper.getRule().getReturnCode();
    }

    public int getErrorCode() {
        return ruleWrapper.getRule().getErrorCode();
    }

    public boolean isSuppressJSONType() {
        return ruleWrapper.getRule().isSuppressJSONType();
    }

    /**
     * The tail is evaluated from the wrapper's "uri{*}" macro, which the wrapper creates only when
     * the external URI pattern has a "*" parameter.
     */
    public String getUriTail() throws APICustomizerException {
        return parameterMacrosAccessor.getParameterValue(ruleWrapper.getUriTailMacros(), true);
    }

    /**
     * A failing macro is logged, not rethrown, so its attribute stays unset and
     * parseContentTypeHeader may still fill it from headers. The MIME type macro is evaluated only
     * while the response format is unset, and both response values share one try block, so a
     * format failure also skips the MIME type.
     */
    private void parseRequestResponseFormatParameters() {
        if (request == null)
            return;
        if (!isRequestFormatSet(request)) {
            try {
                String requestFormat = parameterMacrosAccessor.getParameterValue(ruleWrapper.getRequestFormatMacros(), true);
                if (requestFormat != null && requestFormat.trim().length() > 0) {
                    requestFormat = updateFormatToSwagger(requestFormat);
                    setApiCustomizerRequestFormat(request, requestFormat.trim());
                }
            } catch (APICustomizerException ex) {
                Trace.logException(this, ex, false);
            }
        }
        if (!isResponseFormatSet(request)) {
            try {
                String responseFormat = parameterMacrosAccessor.getParameterValue(ruleWrapper.getResponseFormatMacros(), true);
                if (responseFormat != null && responseFormat.trim().length() > 0) {
                    responseFormat = updateFormatToSwagger(responseFormat);
                    setApiCustomizerResponseFormat(request, responseFormat.trim());
                }
                String mimeType = parameterMacrosAccessor.getParameterValue(ruleWrapper.getResponseMimeTypeMacros(), true);
                if (mimeType != null && mimeType.trim().length() > 0) {
                    setApiCustomizerResponseMimeType(request, mimeType.trim());
                }
            } catch (APICustomizerException ex) {
                Trace.logException(this, ex, false);
            }
        }
    }

    /**
     * For example, "json" becomes "json;swagger=true" when the request is a swagger request; a
     * format already containing "swagger" is left as is, apart from trimming.
     */
    private String updateFormatToSwagger(String format) {
        format = format.trim();
        if (!format.contains("swagger") && RestServletUtils.isSwaggerRequestForApiCustomizer(request))
            format += ";swagger=true";
        return format;
    }

    /**
     * Content-Type sets the request format and also serves as a fallback response format. Accept
     * then overrides the response format with the first match in the order JSON, XML, plain text,
     * HTML. For example, Content-Type application/xml with no Accept header sets both formats from
     * the XML entry.
     */
    private void parseContentTypeHeader() {
        if (request == null)
            return;

        String requestFormat = null;
        String responseFormat = null;
        if (!isRequestFormatSet(request)) {
            String contentType = request.getHeader("Content-Type");
            if (contentType != null) {
                contentType = contentType.toLowerCase();
                FormatAndMimeTypes.FormatAndMimeType itemContent = FormatAndMimeTypes.lookupByMimeType(contentType.toLowerCase());
                // Only mappings whose format is json, xml or string are accepted; any other known
                // MIME type is discarded as if unknown.
                if (itemContent == null || (!itemContent.isFormat("json") && !itemContent.isFormat("xml") && !itemContent.isFormat("string")))
                    itemContent = null;
                if (itemContent != null)
                    requestFormat = responseFormat = itemContent.getFormatWithParameters();
            }
        }

        if (!isResponseFormatSet(request)) {
            String accept = request.getHeader("Accept");
            if (accept != null) {
                accept = accept.toLowerCase();
                FormatAndMimeTypes.FormatAndMimeType itemAccept = RestServletUtils.getFormatAndMimeTypeFrom(accept, "application/json");
                if (itemAccept == null)
                    itemAccept = RestServletUtils.getFormatAndMimeTypeFrom(accept, "application/xml");
                if (itemAccept == null)
                    itemAccept = RestServletUtils.getFormatAndMimeTypeFrom(accept, "text/plain");
                if (itemAccept == null)
                    itemAccept = RestServletUtils.getFormatAndMimeTypeFrom(accept, "text/html");
                if (itemAccept != null)
                    responseFormat = itemAccept.getFormatWithParameters();
            }
        }

        // The writes happen only after both checks, so the response check above sees the attribute
        // state from before this method changed anything.
        if (requestFormat != null)
            setApiCustomizerRequestFormat(request, requestFormat);
        if (responseFormat != null)
            setApiCustomizerResponseFormat(request, responseFormat);
    }

    /**
     * These attribute names carry the chosen formats between the rule accessor and the later
     * request handling, so every reader and writer must use the same keys.
     */
    public static boolean isRequestFormatSet(HttpServletRequest request) {
        return request.getAttribute("API_CUSTOMIZER_REQUEST_FORMAT") != null;
    }

    public static boolean isResponseFormatSet(HttpServletRequest request) {
        return request.getAttribute("API_CUSTOMIZER_RESPONSE_FORMAT") != null;
    }

    public static void setApiCustomizerRequestFormat(HttpServletRequest request, String value) {
        request.setAttribute("API_CUSTOMIZER_REQUEST_FORMAT", value);
    }

    public static void setApiCustomizerResponseFormat(HttpServletRequest request, String value) {
        request.setAttribute("API_CUSTOMIZER_RESPONSE_FORMAT", value);
    }

    public static void setApiCustomizerResponseMimeType(HttpServletRequest request, String value) {
        request.setAttribute("API_CUSTOMIZER_RESPONSE_MIME_TYPE", value);
    }

    /**
     * matchData receives the data and fills the four flags, and its return value replaces the
     * data. When both flags are set for one direction, JSON wins over XML. Matching formats
     * overwrite attributes even if they were already set. With a null request the hints are still
     * processed but nothing is stored. Any exception is rewrapped with its message.
     */
    public static String splitDataAndHints(HttpServletRequest request, AbstractRuleWrapper<?> ruleWrapper, String data) throws APICustomizerException {
        try {
            // hint flags: request JSON, response JSON, request XML, response XML
            boolean[] hints = new boolean[4];
            data = ruleWrapper.getHintsMatcher().matchData(data, hints);
            String requestFormat = null;
            String responseFormat = null;
            if (hints[0])
                requestFormat = "json";
            else if (hints[2])
                requestFormat = "xml";
            if (hints[1])
                responseFormat = "json";
            else if (hints[3])
                responseFormat = "xml";
            if (request != null) {
                if (requestFormat != null)
                    setApiCustomizerRequestFormat(request, requestFormat);
                if (responseFormat != null)
                    setApiCustomizerResponseFormat(request, responseFormat);
            }
        } catch (Exception ex) {
            throw new APICustomizerException("Failed to extract hints from data: " + ex.getMessage());
        }
        return data;
    }

    /**
     * When both formats are already fixed, hint matching is skipped and the data is returned
     * unchanged; if only one is set, hints can still overwrite it.
     */
    protected String splitDataAndHints(String data) throws APICustomizerException {
        if (request != null && isResponseFormatSet(request) && isRequestFormatSet(request))
            return data;

        return splitDataAndHints(this.request, this.ruleWrapper, data);
    }

    public abstract String customizeMethod() throws APICustomizerException;
    public abstract String customizeUri() throws APICustomizerException;

    /**
     * Zero codes and a false suppression flag count as unset, so no attribute is written for them.
     * The query text is built by the subclass into an empty builder.
     */
    public String customizeQuery(HttpServletRequest request) throws APICustomizerException {
        if (getReturnCode() != 0)
            request.setAttribute("API_CUSTOMIZER_RETURN_CODE", getReturnCode());
        if (getErrorCode() != 0)
            request.setAttribute("API_CUSTOMIZER_ERROR_CODE", getErrorCode());
        if (isSuppressJSONType())
            request.setAttribute("API_CUSTOMIZER_SUPPRESS_JSON_TYPE", isSuppressJSONType());

        StringBuilder sb = new StringBuilder();
        onCustomizeQuery(sb);
        return sb.toString();
    }

    protected abstract void onCustomizeQuery(StringBuilder sb) throws APICustomizerException;

    /**
     * Unlike append, this skips the pair entirely when the value is null or empty.
     */
    protected void appendIfNotNullNotEmpty(StringBuilder sb, String name, String value) {
        if (value != null && value.length() > 0)
            append(sb, name, value);
    }

    /**
     * "&" separates pairs only after the first one. The name is always written, and "=value" is
     * added only for a non-empty value; for example, appending ("a", "") to "x=1" gives "x=1&a".
     */
    protected void append(StringBuilder sb, String name, String value) {
        if (sb.length() > 0) {
            sb.append("&");
        }
        sb.append(HTTPUtils.encodeString(name));
        if (value != null && value.length() > 0)
            sb.append("=").append(HTTPUtils.encodeString(value));
    }

    /**
     * Keeps only the parts whose field name equals the name of a macro entry flagged as multipart.
     * When no macro is multipart, the set is empty and every part is kept. Removal goes through
     * the iterator so the shared list shrinks without a concurrent modification error.
     */
    public void afterprocess() {
        Set<String> keepMultiparts = new HashSet<>();
        for (Pair<String, ParameterMacros> macros: this.ruleWrapper.getMacroses()) {
            if (macros.second.isHttpMultipart())
                keepMultiparts.add(macros.first);
        }
        if (keepMultiparts.size() > 0) {
            List<FileItem> multiparts = MultipartFormDataHelper.getMultiParts(this.request);
            if (multiparts != null) {
                Iterator<FileItem> iterator = multiparts.iterator();
                while (iterator.hasNext()) {
                    FileItem multipart = iterator.next();
                    if (!keepMultiparts.contains(multipart.getFieldName())) {
                        MultipartFormDataHelper.removeTemporaryMultiPartFile(multipart);
                        iterator.remove();
                    }
                }
            }
        }
    }
}
