package com.alvitra.lib.http;

import com.alvitra.sdo.http.HTTPRequest;
import com.alvitra.sdo.http.HTTPResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Executes an {@link HTTPRequest} (method, URI, query and form parameters, headers, cookies, body, timeout) with an
 * {@link HTTPClient} and returns the {@link HTTPResponse}.
 */
public class HTTPRequestExecutor {

    /** HTTP client */
    private final HTTPClient client;

    /**
     * @param client HTTP client of the server
     */
    public HTTPRequestExecutor(HTTPClient client) {
        this.client = client;
    }

    /**
     * Executes the request and waits for the response.
     *
     * @param request request; its timeout (seconds) replaces the timeout of the client when it is positive
     * @return response
     * @throws IOException transport error or timeout
     * @throws ModuleException the response could not be processed
     */
    public HTTPResponse execute(HTTPRequest request) throws IOException, ModuleException {
        String method = (request.getMethod() != null) ? request.getMethod().toUpperCase() : "GET";
        StringBuilder file = new StringBuilder((request.getUri() != null && request.getUri().length() > 0) ? request.getUri() : "/");
        String query = encode(request.getQueryParameters());
        if (query.length() > 0) file.append(file.indexOf("?") < 0 ? '?' : '&').append(query);

        List<NVPair> headers = new ArrayList<NVPair>();
        boolean contentType = false;
        if (request.getHeaders() != null) {
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                headers.add(new NVPair(header.getKey(), header.getValue()));
                contentType |= "Content-Type".equalsIgnoreCase(header.getKey());
            }
        }
        if (request.getCookies() != null && !request.getCookies().isEmpty()) {
            StringBuilder cookies = new StringBuilder();
            for (Map.Entry<String, String> cookie : request.getCookies().entrySet()) {
                if (cookies.length() > 0) cookies.append("; ");
                cookies.append(cookie.getKey()).append('=').append(cookie.getValue() != null ? cookie.getValue() : "");
            }
            headers.add(new NVPair("Cookie", cookies.toString()));
        }

        // the body is the data of the request, else its form parameters
        byte[] data = (request.getData() != null) ? request.getDataBytes() : null;
        if (data == null && request.getFormParameters() != null && !request.getFormParameters().isEmpty()) {
            data = encode(request.getFormParameters()).getBytes(StandardCharsets.UTF_8);
            if (!contentType) headers.add(new NVPair("Content-Type", HTTPClient.FORM_CONTENT_TYPE));
        }

        long timeout = (request.getTimeout() > 0) ? request.getTimeout() * 1000L : client.getTimeout();
        HTTPClientResponse clientResponse = client.send(method, file.toString(), data, headers.toArray(new NVPair[0]), timeout);

        HTTPResponse response = new HTTPResponse(request);
        response.setData(clientResponse.getData());
        response.setStatusCode(clientResponse.getStatusCode());
        response.setReasonLine(clientResponse.getReasonLine());
        response.setVersion(clientResponse.getVersion());
        response.setOriginalUri(clientResponse.getOriginalURI().toString());
        response.setEffectiveUri(clientResponse.getEffectiveURI().toString());
        for (Map.Entry<String, List<String>> header : clientResponse.getHeaders().entrySet()) {
            response.addHeader(header.getKey(), String.join(", ", header.getValue()));
        }
        return response;
    }

    /**
     * @return parameters, URL encoded (UTF-8)
     */
    private static String encode(Map<String, String> parameters) {
        if (parameters == null) return "";
        List<NVPair> pairs = new ArrayList<NVPair>();
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            pairs.add(new NVPair(parameter.getKey(), parameter.getValue()));
        }
        return new String(HTTPClient.encodeForm(pairs.toArray(new NVPair[0])), StandardCharsets.UTF_8);
    }
}
