/*
 * Validates an authorization request and rebuilds its query string. The base constructor runs the
 * GET check and then onValidate. onValidate needs a response_type that ResponseType.parse
 * recognises and, for CODE or TOKEN, non-empty client_id and redirect_uri. Any failure passes
 * through the base validate(), which attaches redirect_uri and the parsed response type to the
 * exception. getDisplayType and getQueryStringForPage only read parameters from a request that has
 * already passed these checks.
 */
package com.alvitra.sef.network.http.server.authentication.oauth2.request;

import com.alvitra.sef.network.http.server.authentication.oauth2.OAuthErrorException;
import com.alvitra.sef.network.http.server.authentication.oauth2.OAuthUtils;
import com.alvitra.sef.network.http.server.authentication.oauth2.types.DisplayType;
import com.alvitra.sef.network.http.server.authentication.oauth2.types.ResponseType;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

public class OAuthAuthorizeRequest extends OAuthRequest {
    public OAuthAuthorizeRequest(HttpServletRequest request) throws OAuthErrorException {
        super(request);
    }

    @Override
    protected void onValidateMethod() throws OAuthErrorException {
        if (!request.getMethod().equals("GET")) {
            throw OAuthUtils.handleOAuthErrorException("Method not set to GET.");
        }
    }

    @Override
    protected void onValidate() throws OAuthErrorException {
        String responseType = getParam("response_type");
        // An empty value gets the generic error from OAuthUtils here, while a non-empty but
        // unrecognised value gets the unsupported_response_type error below.
        if (OAuthUtils.isEmpty(responseType)) {
            throw OAuthUtils.handleOAuthErrorException("Missing response_type parameter value");
        }
        validateResponseType(responseType);
    }

    private void validateResponseType(String responseType) throws OAuthErrorException {
        ResponseType Type = ResponseType.parse(responseType);

        // A null from parse means the value matches no ResponseType constant.
        if (Type == null) {
            throw new OAuthErrorException("unsupported_response_type",
                "Invalid response_type parameter value: " + responseType);
        }

        if (Type == ResponseType.CODE) {
            // response_type is checked again though onValidate already required it; checks run in
            // order, so the first missing parameter is the one reported.
            validateParameterNotEmpty("response_type");
            validateParameterNotEmpty("client_id");
            validateParameterNotEmpty("redirect_uri");
        }
        else if (Type == ResponseType.TOKEN) {
            validateParameterNotEmpty("response_type");
            validateParameterNotEmpty("client_id");
            validateParameterNotEmpty("redirect_uri");
        }
        else {
            throw new OAuthErrorException("unsupported_response_type",
                "Unsupported grant_type: " + responseType);
        }
    }

    public DisplayType getDisplayType() {
        DisplayType displayType = DisplayType.parse(getParam("display"));

        // When parse yields null, the page display is used.
        if (displayType == null) {
            return DisplayType.PAGE;
        }

        return displayType;
    }

    public String getQueryStringForPage() {
        StringBuilder queryString = new StringBuilder();

        Enumeration<String> parameterNames = request.getParameterNames();
        // Each parameter is emitted as name=value followed by &, and display is replaced by
        // display=page whatever its value; for parameters a=1 and display=popup this gives
        // "a=1&display=page&" before trimming. getParameter returns only the first value of a
        // multi-valued parameter.
        while ((parameterNames != null) && parameterNames.hasMoreElements()) {
            String param = parameterNames.nextElement();

            if (param.equalsIgnoreCase("display")) {
                queryString.append("display=page");
            }
            else {
                queryString.append(param).append("=").append(request.getParameter(param));
            }
            queryString.append("&");
        }

        // Drops the trailing &, so with no parameters the result is an empty string.
        if (queryString.length() > 0) {
            queryString.setLength(queryString.length() - 1);
        }

        return queryString.toString();
    }
}
