/*
 * Composite token holding child tokens in order; formatting concatenates each child's output from
 * the same formatter.
 */
package com.alvitra.sef.network.http.server.html;

import java.util.ArrayList;
import java.util.List;

public class ComplexToken extends AbstractToken {

    private List<Token> tokens = new ArrayList<Token>();

    public ComplexToken append(Token child) {
        this.tokens.add(child);
        return this;
    }

    public ComplexToken prepend(Token child) {
        this.tokens.add(0, child);
        return this;
    }

    /**
     * Wraps a non-token value in a TextToken; the overload is picked by the argument's declared
     * type, so a Token declared as Object is wrapped too.
     */
    public ComplexToken append(Object child) {
        this.tokens.add(new TextToken(child));
        return this;
    }

    @Override
    public String format(TokenFormatter formatter) {
        StringBuilder sb = new StringBuilder();
        for(Token child : tokens) {
            sb.append(child.format(formatter));
        }
        return sb.toString();
    }
}
