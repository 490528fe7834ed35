/*
 * A named statement value that prints as a keyword token, optionally followed by a postfix.
 */
package com.alvitra.slex.lang.value;

public class StatementModifierValue extends AbstractStatementValue {

    private String token;
    /**
     * Null means no postfix is printed.
     */
    private String postfix = null;

    public StatementModifierValue(String name) {
        super(name);
    }

    public StatementModifierValue(String name, String token) {
        super(name);
        this.token = token;
    }

    /**
     * Leaves the token null.
     */
    public StatementModifierValue(String name, boolean present) {
        super(name, present);
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPostfix() {
        return postfix;
    }

    public void setPostfix(String postfix) {
        this.postfix = postfix;
    }

    public void print(StringBuilder sb) {
        if (!isPresent()) {
            return;
        }
        if (!isPrintable()) {
            return;
        }

        // For example, token "limit" with postfix "10" prints "limit 10".
        sb.append(token);
        if(postfix!=null) {
            sb.append(" ").append(postfix);
        }
    }
}
