/*
 * Contract for renderable HTML pieces; the setters return the token for chaining, and format hands
 * rendering to a formatter.
 */
package com.alvitra.sef.network.http.server.html;

import java.util.List;

public interface Token {
    Token addStyle(String styleName);

    List<String> getStyles();

    Token setId(String id);

    String getId();

    String getTitle();

    Token setTitle(String title);

    String format(TokenFormatter formatter);
}
