package com.alvitra.sef.network.http.server.authentication.oauth2.types;

/**
 * OAuth2 display values, how the authorization page is shown.
 */
public enum DisplayType {
    PAGE("page"),
    POPUP("popup"),
    TOUCH("touch"),
    WAP("wap");

    private final String value;

    DisplayType(String value) {
        this.value = value;
    }

    /**
     * @return the display type with the given parameter value, or null
     */
    public static DisplayType parse(String value) {
        for (DisplayType type : values()) {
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
