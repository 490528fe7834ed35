/*
 * Renders the SOR servlet start page: a column of image-prefixed links, one per admin page, plus a
 * repository browser link. init only stores the request, and getHtml reads it to find the session
 * token, so init must run before getHtml or getFullHtml. Page links are resolved through the SOR
 * URI registry from the target page class, while the repository browser link is a fixed path that
 * carries the token in its query string.
 */
package com.alvitra.sef.network.http.server.html;

import com.alvitra.runtime.RuntimeContext;
import com.alvitra.sef.network.http.server.authentication.XSessionAuthenticator;
import com.alvitra.sef.network.http.server.fabric.HTTPServerFabricConnection;
import com.alvitra.sef.network.http.server.servlet.SorServletCss;
import com.alvitra.sef.network.http.server.servlet.SorUriRegistry;
import com.alvitra.sef.network.http.server.utils.FabricHTTPRequest;

public class SorHtml extends AbstractHtmlPage {
    /**
     * Request stored by init; it is null until init runs.
     */
    private FabricHTTPRequest url;

    /**
     * An image token followed by a link. The overloads all lead to the last constructor, taking
     * either a literal target or one the registry formats from a page class and arguments.
     */
    public static class PageLinkWithImage extends ComplexToken {
        public PageLinkWithImage(String displayName, String linkTo) {
            this(displayName, linkTo, false);
        }

        public PageLinkWithImage(String displayName, Class<? extends AbstractHtmlPage> pageClass) {
            // Passes an array holding one null argument, not an empty array, to the registry
            // formatter.
            this(displayName, pageClass, new String[] { null });
        }

        public PageLinkWithImage(String displayName, Class<? extends AbstractHtmlPage> pageClass, String... arguments) {
            this(displayName, pageClass, false, arguments);
        }

        public PageLinkWithImage(String displayName, Class<? extends AbstractHtmlPage> pageClass, boolean disabled, String... arguments) {
            this(displayName, SorUriRegistry.registry().formatFullUri(pageClass, arguments), disabled);
        }

        public PageLinkWithImage(String displayName, String linkTo, boolean disabled) {
            append(ServiceHtml.PAGES_LIST_IMAGE);

            LinkToken linkToken = new LinkToken(linkTo, displayName);

            // A disabled link keeps its target but gets the disabled style.
            if (disabled) {
                linkToken.addStyle("disabled");
            }

            append(linkToken);
        }
    }

    public SorHtml() {
    }

    @Override
    public String getHtml() {
        HtmlTokenFormatter formatter = new HtmlTokenFormatter();

        String tokenId = XSessionAuthenticator.getTokenIfAuthenticated(url.getRequest());

        // An authenticated token becomes a query string that also asks for the token to be moved
        // into a cookie; only the Repository Browser link below uses it.
        if (tokenId != null) {
            tokenId = "?x-session-token=" + tokenId + "&x-session-token-move-to-cookie=true";
        }

        StringBuilder builder = new StringBuilder();

        builder.append(new PageLinkWithImage("Services", ServicesHtmlTable.class).format(formatter)).append("<br>");
        builder.append(new PageLinkWithImage("Remote Services", RemoteServicesHtmlTable.class).format(formatter)).append("<br>");
        builder.append(new PageLinkWithImage("Semantic Types", SemanticTypesHtmlTable.class).format(formatter)).append("<br>");
        builder.append(new PageLinkWithImage("Semantic Mappers", MappersHtmlTable.class).format(formatter)).append("<br>");
        builder.append(new PageLinkWithImage("SQL Queries", SQLQueriesHtmlTable.class).format(formatter)).append("<br>");
        builder.append(new PageLinkWithImage("Connection Factories", ConnectionFactoriesHtmlTable.class).format(formatter)).append("<br>");
        builder.append(new PageLinkWithImage("Dataspaces", DataspacesHtmlTable.class).format(formatter)).append("<br>");
        builder.append(new PageLinkWithImage("Remote Dataspaces", DataspacesHtmlTable.RemoteDataspacesHtmlTable.class).format(formatter)).append("<br>");
        builder.append(new PageLinkWithImage("Event Prototypes", EventPrototypesHtmlTable.class).format(formatter)).append("<br>");
        builder.append(new PageLinkWithImage("Web Applications", ApiKeyWebApplicationsHtmlTable.class).format(formatter)).append("<br>");
        // This link is built from the literal /repository path, so it carries the token query
        // explicitly, while the registry-built links carry none.
        builder.append(new PageLinkWithImage("Repository Browser", "/repository" + (tokenId != null ? tokenId : "")).format(formatter)).append("<br>");
        builder.append(new PageLinkWithImage("Swagger Static APIs", SwaggerStaticApisHtmlTable.class).format(formatter)).append("<br>");
        builder.append(new PageLinkWithImage("Web Application Archives", WebAppsHtmlTable.class).format(formatter)).append("<br>");

        return SorServletCss.makeDefaultDiv(builder.toString());
    }

    @Override
    public String getTitle() {
        return "SOR Servlet";
    }

    @Override
    public void init(RuntimeContext runtime, HTTPServerFabricConnection connection, FabricHTTPRequest url) throws Exception {
        this.url = url;
    }

    @Override
    public String getFullHtml() {
        // Wraps the body in a full page with the header version, using the same text getTitle
        // returns as the title.
        return SorServletCss.makeFullHtml(getTitle(), getHtml(), SorServletCss.getHeaderVersion(), "", true);
    }
}
