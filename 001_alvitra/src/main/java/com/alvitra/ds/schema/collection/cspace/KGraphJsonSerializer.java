/*
 * Static helpers that turn objects into JSON text and back through the REST JSON serializer of the
 * current HTTP context. Both directions use type notation, no notation levels and pretty printing.
 * Serializer failures surface as KGraphException carrying the original cause.
 */
package com.alvitra.ds.schema.collection.cspace;

import com.alvitra.ds.schema.collection.cspace.instances.KGraphException;
import com.alvitra.omf.json.jackson.JsonCustomization;
import com.alvitra.omf.json.jackson.JsonNotation;
import com.alvitra.omf.json.jackson.JsonNotationLevel;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class KGraphJsonSerializer {

    /**
     * A new serializer is built on every call, so no state is kept between calls.
     */
    public static <T> String toJSON(T object) {
        try {
            return HTTPUtils.getJsonSerializerForRest(HTTPUtils.getContext(), JsonCustomization.builder()
                                                           .setNotation(JsonNotation.TYPE)
                                                           .addNotationLevel(JsonNotationLevel.NONE)
                                                           .setPrettyPrint(true)
                                                           .build()).serialize(object);
        } catch (SerializerException e) {
            throw new KGraphException("Serialization failed.", e);
        }
    }

    public static <T> T fromJSON(Class<T> classOfT, String json) {
        // String.getBytes() with no argument encodes with the platform default charset, and the
        // InputStreamReader in the stream overload decodes with that same default.
        return fromJSON(classOfT, new ByteArrayInputStream(json.getBytes()));
    }

    /**
     * The stream is read but not closed here, so the caller keeps ownership of it.
     */
    public static <T> T fromJSON(Class<T> classOfT, InputStream inputStream) {
        try {
            return HTTPUtils.getJsonSerializerForRest(HTTPUtils.getContext(), JsonCustomization.builder()
                                                           .setNotation(JsonNotation.TYPE)
                                                           .addNotationLevel(JsonNotationLevel.NONE)
                                                           .setPrettyPrint(true)
                                                           .build()).deserialize(classOfT, new InputStreamReader(inputStream));
        } catch (SerializerException e) {
            throw new KGraphException("Deserialization failed.", e);
        }
    }
}
