/*
 * Rewrites incoming requests according to API customizer rules before passing them to the wrapped
 * Jetty handler. At start it clones the acceptor's customizer configuration and narrows its rules
 * depending on whether the handler sits in front of servlets. It then initializes an APICustomizer
 * from that clone. For each unhandled request it stores the acceptor configuration as a request
 * attribute and looks up a matching rule; with no match the request is forwarded unchanged.
 * Otherwise the query, method and URI are rewritten in place, an any-rule may answer with a
 * redirect or add cookies, and the request is forwarded with the new URI as target.
 */
package com.alvitra.sef.network.http.server.jetty.customizer;

import com.alvitra.Trace;
import com.alvitra.sdo.utils.SDOUtils;
import com.alvitra.sef.network.http.acceptor.HTTPAcceptorConfiguration;
import com.alvitra.sef.network.http.server.apicustomizer.APICustomizer;
import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerConfiguration;
import com.alvitra.sef.network.http.server.apicustomizer.APICustomizerException;
import com.alvitra.sef.network.http.server.apicustomizer.AbstractRuleAccessor;
import com.alvitra.sef.network.http.server.apicustomizer.any.AnyRule;
import com.alvitra.sef.network.http.server.apicustomizer.any.AnyRuleAccessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.HandlerWrapper;

public class APICustomizerHandler extends HandlerWrapper {

    /**
     * Created and initialized in doStart from the cloned customizer configuration.
     */
    private APICustomizer apiCustomizer;
    private HTTPAcceptorConfiguration configuration;
    /**
     * Selects which any-rules survive the filtering in doStart: true keeps only those whose
     * customized URI starts with /dropbox.
     */
    private boolean servlets;

    public APICustomizerHandler(boolean servlets) {
        this.servlets = servlets;
    }

    /**
     * Must be set before the handler starts, because doStart dereferences it.
     */
    public void setConfiguration(HTTPAcceptorConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    protected void doStart() throws Exception {
        super.doStart();
        // The rule lists below are replaced on this clone, not on the configuration object held by
        // the acceptor.
        APICustomizerConfiguration apiCustomizerConfiguration = (APICustomizerConfiguration) SDOUtils.cloneByJSerializer(configuration.getAPICustomizerConfiguration());
        if (apiCustomizerConfiguration != null) {
            //Servlet handlers keep only the any-rules whose customized URI starts with /dropbox;
            //other handlers drop those, together with the dataspace, event fabric and service rules
            if (servlets) {
                // The prefix test lowercases the customized URI, so /Dropbox/files and /DROPBOXES
                // both count as /dropbox rules.
                apiCustomizerConfiguration.setAnyRules(new ArrayList<>(apiCustomizerConfiguration.listAnyRules().stream().filter(r -> r.getCustomizedUri().toLowerCase().startsWith("/dropbox")).collect(Collectors.toList())));
            } else {
                apiCustomizerConfiguration.setAnyRules(new ArrayList<>(apiCustomizerConfiguration.listAnyRules().stream().filter(r -> !r.getCustomizedUri().toLowerCase().startsWith("/dropbox")).collect(Collectors.toList())));
                apiCustomizerConfiguration.setDataspaceRules(new ArrayList<>());
                apiCustomizerConfiguration.setEventFabricRules(new ArrayList<>());
                apiCustomizerConfiguration.setServiceRules(new ArrayList<>());
            }
        }
        // A failure here is logged but not rethrown, so the handler still counts as started.
        try {
            apiCustomizer = new APICustomizer();
            apiCustomizer.init(apiCustomizerConfiguration);
        } catch (Exception exception) {
            Trace.logError(this, "Failed to start API Customizer");
            Trace.logException(this, exception, true);
        }
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        if (baseRequest.isHandled()) {
            return;
        }

        // The wrapper needs Jetty's own Request type, because it changes the URI and parameters
        // directly on it.
        Request httpRequest = (Request) request;
        HttpServletResponse httpResponse = response;

        //set config as an attribute on the request, so nested handlers can access it
        httpRequest.setAttribute(HTTPAcceptorConfiguration.ATTRIBUTE, configuration);

        // The rule is matched on the original method and URI; with no match the original target is
        // passed on untouched.
        AbstractRuleAccessor<?> rule = apiCustomizer.getRuleFor(httpRequest.getMethod(), httpRequest.getRequestURI(), httpRequest);
        if (rule == null) {
            super.handle(target, baseRequest, request, response);
            return;
        }

        CustomizedHttpServletRequestWrapper customizedRequest = new CustomizedHttpServletRequestWrapper(httpRequest);

        //query string customizations
        try {
            // Hints are split out of the original query before any rule customization. A non-null
            // result replaces the query, and any exception ends the request with an error
            // response.
            String queryString = AbstractRuleAccessor.splitDataAndHints(httpRequest, rule.getRuleWrapper(), httpRequest.getQueryString());
            if (queryString != null) {
                customizedRequest.setQueryString(queryString);
            }
        } catch (Exception exception) {
            sendCustomizerError(httpRequest, httpResponse, "Failed to extract hints from req query: " + exception.getMessage());
            baseRequest.setHandled(true);
            return;
        }

        //customize the request
        try {
            //set attributes so that the original URI, method and parameters before customization can be retrieved by later handlers
            customizedRequest.setAttribute("API_CUSTOMIZER_ORIGINAL_URI", httpRequest.getHttpURI());
            customizedRequest.setAttribute("API_CUSTOMIZER_ORIGINAL_METHOD", httpRequest.getMethod());
            customizedRequest.setAttribute("API_CUSTOMIZER_ORIGINAL_QUERY_PARAMETERS", httpRequest.getParameterMap());

            // keep copy of old method, requestUri and queryString before customization to log the customization in debug mode
            String methodOld = customizedRequest.getMethod();
            String requestUriOld = customizedRequest.getRequestURI();
            String queryStringOld = customizedRequest.getQueryString();

            //method customization + requestUri customization
            String method = rule.customizeMethod();
            String requestUri = rule.customizeUri();

            //query string customization
            String queryString = rule.customizeQuery(httpRequest);

            // afterprocess runs only after all three customize calls and before the redirect
            // check.
            rule.afterprocess();

            if (rule instanceof AnyRuleAccessor) {
                AnyRule anyRule = (AnyRule) rule.getRuleWrapper().getRule();
                // A redirect rule ends the exchange here, without changing the method or URI on
                // the request. The customized query is appended if it is non-empty, otherwise the
                // original query is appended. For example, customized URI /new with an empty
                // customized query and an original query of a=1 gives /new?a=1.
                if (anyRule.isRedirect()) {
                    String redirectUri = requestUri;
                    if (queryString != null && queryString.length() > 0) {
                        redirectUri = redirectUri + ("?" + queryString);
                    } else if (httpRequest.getQueryString() != null && httpRequest.getQueryString().length() > 0) {
                        redirectUri = redirectUri + ("?" + httpRequest.getQueryString());
                    }
                    response.sendRedirect(redirectUri);
                    baseRequest.setHandled(true);
                    return;
                }
                Map<String, String> cookies = ((AnyRuleAccessor) rule).getCookies();
                if (cookies != null) {
                    for (String cookieName : cookies.keySet()) {
                        Cookie cookie = new Cookie(cookieName, cookies.get(cookieName));
                        // Cookies are scoped to the URI before customization, which is the path
                        // the client actually requested.
                        cookie.setPath(requestUriOld);
                        response.addCookie(cookie);
                    }
                }
            }

            //set method in customized request
            customizedRequest.setMethod(method);

            //set requestUri in customized request
            customizedRequest.setRequestUri(requestUri);

            //clear content parameters and potentially set the trigger content from form post params, if any
            customizedRequest.clearContentParametersAndSetTriggerContent();

            //set queryString after requestUri and content
            customizedRequest.setQueryString(queryString);

            // The message is built only when debug tracing is on. It shows the old and new request
            // lines, for example GET /a?x=1 customized to POST /b.
            if (Trace.isDebugEnabled(this.getClass())) {
                String message = methodOld + " " + requestUriOld + (queryStringOld != null && queryStringOld.length() > 0 ? ("?" + queryStringOld) : "")
                        + " customized to " + method + " " + requestUri + ((queryString != null && queryString.length() > 0) ? ("?" + queryString) : "");

                Trace.logDebug(this, message);
            }

            //forward the request to the next handler with the customized URI as target
            super.handle(requestUri, baseRequest, request, response);

        } catch (APICustomizerException exception) {
            sendCustomizerError(httpRequest, httpResponse, exception.getMessage());
            baseRequest.setHandled(true);
        }
    }

    /**
     * The status defaults to 400. An Integer stored earlier under the API_CUSTOMIZER_ERROR_CODE
     * request attribute replaces it, because it is cast directly.
     */
    private void sendCustomizerError(HttpServletRequest request, HttpServletResponse response, String error) throws IOException {
        int errorCode = 400;

        Object apiCustomizerErrorCode = request.getAttribute("API_CUSTOMIZER_ERROR_CODE");
        if (apiCustomizerErrorCode != null) {
            errorCode = (Integer) apiCustomizerErrorCode;
        }

        Trace.logDebug(this, error);
        response.setStatus(errorCode);

        // The error text is written as the response body, followed by a line break.
        response.getOutputStream().println(error);
    }

}
