/*
 * Renders tokens to strings; the overload is chosen by the argument's static type.
 */
package com.alvitra.sef.network.http.server.html;

public interface TokenFormatter {

    String format(Object value);

    String format(LinkToken linkToken);

    String format(SpanToken spanToken);

    String format(ButtonToken buttonToken);
}
