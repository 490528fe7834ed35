/*
 * Produces the SOR login page by filling a shared HTML template with fixed API key settings and
 * redirect targets for success and failure. The template is loaded from the jar and compiled once,
 * lazily, under a lock. Each init then builds a fresh page string, which getFullHtml returns while
 * getHtml stays empty. An origin request parameter sets where to go after login, but only when it
 * is non-blank and is either a plain path or on the same host.
 */
package com.alvitra.sef.network.http.server.html;

import java.net.URI;
import java.net.URISyntaxException;

import com.alvitra.Trace;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.network.http.server.authentication.oauth2.servlet.HtmlTemplate;
import com.alvitra.sef.network.http.server.authentication.runtime.model.ApiKeySecurityBinding;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;
import com.alvitra.sef.network.http.server.servlet.SorUriRegistry;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;

public class SorLoginHtml extends AbstractHtmlPage {
    /**
     * Shared by all instances; stays null until initTemplate loads and compiles it successfully.
     */
    private static HtmlTemplate template = null;
    private static final Object templateMutex = new Object();
    /**
     * Complete page built by init; getFullHtml returns null before init runs.
     */
    private String html;

    @Override
    public String getHtml() {
        return "";
    }

    @Override
    public String getTitle() {
        return "SOR Login";
    }

    @Override
    public void init(RuntimeContext runtime, HTTPServerFabricConnection connection, FabricHTTPRequest url) throws Exception {
        initTemplate();

        String origin = url.getParameter("origin");

        // An origin that is blank or only whitespace is treated as absent.
        if (origin != null && origin.trim().length() == 0) {
            origin = null;
        }

        // An origin that is on another host, has a non-web scheme or cannot be parsed is dropped,
        // so the registry prefix is used instead.
        if (origin != null && !isSameSiteTarget(origin, url.getRequest().getServerName())) {
            origin = null;
        }

        HtmlTemplate.Builder builder = template.createBuilder();

        builder.setFieldValue("applicationName", "SOR");
        builder.setFieldValue("description", "Web SOR access.");
        builder.setFieldValue("global", "false");
        // Passes 86400, that is 60 times 60 times 24.
        builder.setFieldValue("expiresIn", String.valueOf(60 * 60 * 24));
        builder.setFieldValue("extendPeriod", String.valueOf(-1));
        builder.setFieldValue("securityBindings", ApiKeySecurityBinding.USER_AGENT_ON_AUTHENTICATION.toString());
        // On success, redirects to the checked origin or else the registry prefix. On error,
        // returns to this login page, keeping the origin parameter if one survived the checks.
        builder.setFieldValue("redirectUri", origin != null ? origin : SorUriRegistry.registry().getPrefix());
        builder.setFieldValue("errorRedirectUri", SorUriRegistry.registry().getPrefix() + "/login" + (origin != null ? ("?origin=" + origin) : ""));
        builder.setFieldValue("basePath", SorUriRegistry.registry().getPrefix());
        builder.setFieldValue("responseFormat", "COOKIE");

        html = builder.build(new StringBuilder()).toString();
    }

    @Override
    public String getFullHtml() {
        return html;
    }

    /**
     * A target with no authority is accepted only when it also has no scheme, so a plain path
     * passes but something like mailto:x is refused. With an authority, the scheme must be absent,
     * http or https, and the host must equal serverName ignoring case. Unparsable targets are
     * refused.
     */
    private static boolean isSameSiteTarget(String target, String serverName) {
        try {
            URI uri = new URI(target);
            if (uri.getAuthority() == null) {
                return uri.getScheme() == null;
            }
            String scheme = uri.getScheme();
            if (scheme != null && !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                return false;
            }
            return uri.getHost() != null && serverName != null && uri.getHost().equalsIgnoreCase(serverName);
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Double-checked lazy setup; a failed load or compile leaves template null, so the next call
     * tries again.
     */
    private static void initTemplate() {
        if (template == null) {
            synchronized (templateMutex) {
                if (template == null) {
                    String filename = "com/alvitra/sef/network/http/server/servlet/html/sor_apikey_authentication.html";

                    try {
                        byte[] resourceBytes = HTTPUtils.getResourceFromJar(filename);

                        if (resourceBytes == null) {
                            throw new Exception("sor_apikey_authentication.html not found..");
                        }

                        // Decodes the bytes with the platform default charset.
                        template = new HtmlTemplate(new String(resourceBytes));
                    } catch (Exception e) {
                        Trace.logError(SorLoginHtml.class, "Failed to load sor auth file '" + filename + "'.");
                        Trace.logException(SorLoginHtml.class, e, false);
                        throw new RuntimeException(e);
                    }

                    // These names must match the setFieldValue keys used in init.
                    template.setTemplateFields(
                            "applicationName",
                            "description",
                            "global",
                            "expiresIn",
                            "extendPeriod",
                            "securityBindings",
                            "redirectUri",
                            "errorRedirectUri",
                            "basePath",
                            "responseFormat");

                    try {
                        template.compile();
                    } catch (Exception e) {
                        Trace.logError(SorLoginHtml.class, "Failed to compile sor authorize html template.");
                        Trace.logException(SorLoginHtml.class, e, false);
                        // Reset so that later calls retry rather than use a template that failed
                        // to compile.
                        template = null;
                        throw e;
                    }
                }
            }
        }
    }

}
