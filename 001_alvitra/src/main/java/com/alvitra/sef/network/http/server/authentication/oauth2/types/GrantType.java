package com.alvitra.sef.network.http.server.authentication.oauth2.types;

/**
 * OAuth2 grant_type values.
 */
public enum GrantType {
    AUTHORIZATION_CODE("authorization_code"),
    PASSWORD("password"),
    REFRESH_TOKEN("refresh_token"),
    CLIENT_CREDENTIALS("client_credentials");

    private final String value;

    GrantType(String value) {
        this.value = value;
    }

    /**
     * @return the grant type with the given parameter value, or null
     */
    public static GrantType parse(String value) {
        for (GrantType type : values()) {
            if (type.value.equalsIgnoreCase(value)) {
                return type;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return value;
    }
}
