package com.alvitra.sef.network.http.server.dropbox;

/**
 * What users without FULL access may do in a DropBox folder. Each type has the name that the
 * DSL uses for it ("upload", "download", "full", "disabled") and that describe shows.
 */
public enum FolderType {
    DISABLED("disabled"),
    UPLOAD("upload"),
    DOWNLOAD("download"),
    UPLOAD_AND_DOWNLOAD("full");

    private final String nameForDescribe;

    FolderType(String nameForDescribe) {
        this.nameForDescribe = nameForDescribe;
    }

    public String getNameForDescribe() {
        return nameForDescribe;
    }

    /**
     * Accepts the constant name or the DSL name in any case, e.g. "UPLOAD_AND_DOWNLOAD" or "FULL".
     *
     * @throws IllegalArgumentException for any other text.
     */
    public static FolderType parse(String value) {
        if (value != null) {
            String trimmed = value.trim();
            for (FolderType type : values()) {
                if (type.name().equalsIgnoreCase(trimmed) || type.nameForDescribe.equalsIgnoreCase(trimmed)) {
                    return type;
                }
            }
        }
        throw new IllegalArgumentException("Unknown folder type '" + value + "'.");
    }
}
