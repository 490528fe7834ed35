/*
 * Holds a plain value; since TokenFormatter has no TextToken overload, format resolves to
 * format(Object).
 */
package com.alvitra.sef.network.http.server.html;

public class TextToken extends AbstractToken {

    private Object value = null;

    public TextToken(Object value) {
        this.value = value;
    }

    public Object getText() {
        return value;
    }

    @Override
    public String format(TokenFormatter formatter) {
        return formatter.format(this);
    }
}
