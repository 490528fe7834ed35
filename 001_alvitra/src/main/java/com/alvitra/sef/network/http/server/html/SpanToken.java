/*
 * Wraps another token so a formatter can render it as a span; format passes itself to the
 * formatter's SpanToken overload.
 */
package com.alvitra.sef.network.http.server.html;

public class SpanToken extends AbstractToken {

    private AbstractToken token;

    public SpanToken(AbstractToken token) {
        this.token = token;
    }

    public AbstractToken getToken() {
        return token;
    }

    @Override
    public String format(TokenFormatter formatter) {
        return formatter.format(this);
    }
}
