package com.alvitra.sef.network.http.server.authentication.runtime.model;

/**
 * One configurable API key property as stored in the API_KEY_DEFAULTS table; the value is kept as
 * text.
 */
public class ApiKeyDefault {
    private String name;
    private String value;
    private String description;

    public ApiKeyDefault(String name, String value, String description) {
        this.name = name;
        this.value = value;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDescription() {
        return description;
    }
}
