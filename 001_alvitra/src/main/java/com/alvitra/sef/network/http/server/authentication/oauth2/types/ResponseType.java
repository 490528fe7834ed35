package com.alvitra.sef.network.http.server.authentication.oauth2.types;

/**
 * OAuth2 response_type values: an authorization code or, in the implicit flow, a token.
 */
public enum ResponseType {
    CODE("code"),
    TOKEN("token");

    private final String value;

    ResponseType(String value) {
        this.value = value;
    }

    /**
     * @return the response type with the given parameter value, or null
     */
    public static ResponseType parse(String value) {
        for (ResponseType type : values()) {
            if (type.value.equalsIgnoreCase(value)) {
                return type;
            }
        }
        return null;
    }

    /**
     * The parameter value, so the authentication page sends it back as it came.
     */
    @Override
    public String toString() {
        return value;
    }
}
