/*
 * Provides static helpers for the OAuth2 request and response classes: one shared JSON serializer,
 * the invalid_request error, blank checks, scope parsing and null-tolerant string comparisons.
 */
package com.alvitra.sef.network.http.server.authentication.oauth2;

import com.alvitra.omf.json.JSONSerializerFactory;
import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.omf.json.jackson.JsonNotation;
import com.alvitra.omf.json.jackson.JsonNotationLevel;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Helpers of the OAuth2 requests and responses.
 */
public class OAuthUtils {

    /**
     * Built on the first call and then shared; getJsonSerializer is synchronized so that
     * concurrent first calls build it only once.
     */
    private static JSONSerializer serializer = null;

    /**
     * Serializer of the response objects: plain JSON of their fields, without type names and
     * without null values.
     */
    public static synchronized JSONSerializer getJsonSerializer() {
        if (serializer == null) {
            serializer = JSONSerializerFactory.getInstance().createSerializerDefaultBuilderLazy("JSONSerializer$OAuth2")
                    .apply(builder -> {
                        builder.setJsonNotation(JsonNotation.TYPE);
                        builder.setJsonNotationLevel(JsonNotationLevel.NONE);
                        builder.setSkipNulls(true);
                    }).getOrBuild();
        }
        return serializer;
    }

    /**
     * The error of a malformed request.
     */
    public static OAuthErrorException handleOAuthErrorException(String description) {
        return new OAuthErrorException("invalid_request", description);
    }

    public static boolean isNull(String value) {
        return value == null;
    }

    public static boolean isEmpty(String value) {
        // A value of only whitespace counts as empty, as null does.
        return value == null || value.trim().length() == 0;
    }

    /**
     * Scopes are sent as a space delimited list.
     */
    public static Set<String> decodeScopes(String scopes) {
        Set<String> result = new LinkedHashSet<>();
        if (!isEmpty(scopes)) {
            // Trimming first keeps split from producing a leading empty scope, and the set drops
            // repeats but keeps first-seen order: "  read write  read " gives [read, write].
            result.addAll(Arrays.asList(scopes.trim().split("\\s+")));
        }
        return result;
    }

    public static boolean equals(String value1, String value2) {
        // Two nulls are equal; a null and a non-null value never are.
        return value1 == null ? value2 == null : value1.equals(value2);
    }

    public static boolean equalsIgnoreCase(String value1, String value2) {
        return value1 == null ? value2 == null : value1.equalsIgnoreCase(value2);
    }
}
