/*
 * Converts JWT header and payload objects to and from JSON with one lazily built, shared
 * JSONSerializer. Its checked SerializerException is turned into the unchecked JWTException.
 */
package com.alvitra.sef.network.http.server.authentication.jwt;

import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.omf.json.jackson.JsonNotation;
import com.alvitra.omf.json.jackson.JsonNotationLevel;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;

public class JWTSerializer {

    /**
     * volatile, so the double-checked creation in getSerializer publishes a fully built instance
     * to other threads.
     */
    private volatile static JSONSerializer serializer = null;

    public static String serialize(Object object) {

        try {
            return getSerializer().serialize(object);
        } catch (SerializerException e) {
            throw new JWTException("Serialization failed.", e);
        }
    }

    public static Object deserialize(Class<?> clazz, String body) {

        try {
            return getSerializer().deserialize(clazz, body);
        } catch (SerializerException e) {
            throw new JWTException("Deserialization failed.", e);
        }

    }

    public static JSONSerializer getSerializer() {
        if (serializer == null) {
            synchronized (JWTSerializer.class) {
                if (serializer == null) {
                   // Produces compact output with null fields skipped, so claims never set, such
                   // as a missing exp, are left out of the token rather than written as null.
                   serializer = HTTPUtils.getJsonSerializerForRestBuilder("JWTSerializer").apply(configuration -> {
                       configuration.setJsonNotation(JsonNotation.TYPE);
                       configuration.setJsonNotationLevel(JsonNotationLevel.NONE);
                       configuration.setSkipNulls(true);
                       configuration.setPrettyPrint(false);
                   }).build();
                }
            }
        }
        return serializer;
    }
}
