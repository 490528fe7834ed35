/*
 * Token for a button with a label value and a target href; rendering goes to the formatter's own
 * overload for buttons.
 */
package com.alvitra.sef.network.http.server.html;

public class ButtonToken extends AbstractToken {

    private String value;

    private String href;

    public ButtonToken(String value, String href) {
        this.value = value;
        this.href = href;
    }

    @Override
    public String format(TokenFormatter formatter) {
        return formatter.format(this);
    }

    public String getValue() {
        return value;
    }

    public String getHref() {
        return href;
    }
}
