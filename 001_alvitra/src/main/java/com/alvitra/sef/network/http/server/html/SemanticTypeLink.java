package com.alvitra.sef.network.http.server.html;

import com.alvitra.sef.network.http.server.servlet.SorUriRegistry;

/**
 * Construct HTML to link to a SemanticTypeHtml servlet page.
 *
 */
public class SemanticTypeLink extends LinkToken {

    /**
     * The type name is both the URI path part and the link text.
     */
    public SemanticTypeLink(String typeName) {
        super(SorUriRegistry.registry().formatFullUri(SemanticTypeHtml.class, typeName), typeName);
    }
}
