/*
 * Shared state for page tokens: style classes, an optional id and a title. Setters return the
 * token itself so calls can be chained.
 */
package com.alvitra.sef.network.http.server.html;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractToken implements Token {

    /**
     * Duplicates are kept, and getStyles returns this same list, so changes made through it change
     * the token.
     */
    private List<String> styleClasses = new ArrayList<String>();

    private String id = null;

    private String title;

    @Override
    public Token addStyle(String styleClass) {
        this.styleClasses.add(styleClass);
        return this;
    }

    @Override
    public List<String> getStyles() {
        return styleClasses;
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public Token setId(String id) {
        this.id = id;
        return this;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Token setTitle(String title) {
        this.title = title;
        return this;
    }
    
}
