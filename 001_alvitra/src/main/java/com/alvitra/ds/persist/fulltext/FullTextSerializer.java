/*
 * Holds two lazily built, process-wide JSON serializers. One is the runtime's default serializer;
 * the other is a REST serializer customized from a map with level "none" and no notation. Each
 * getter uses double-checked locking on the class. The volatile fields let a serializer built by
 * one thread be seen by the others, so each one is normally created once.
 */
package com.alvitra.ds.persist.fulltext;

import com.alvitra.ds.DataspaceStore;
import com.alvitra.ds.DataspaceStoreManager;
import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.omf.json.jackson.JsonCustomization;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;

import java.util.Collections;

public class FullTextSerializer {

    private static volatile JSONSerializer serializer;

    private static volatile JSONSerializer mserializer;

    public static JSONSerializer getSerializer() {
        if (serializer == null) {
            synchronized (FullTextSerializer.class) {
                if (serializer == null) {
                    serializer = DataspaceStoreManager.getRuntimeContext().getJSONSerializerFactory().getDefaultSerializer();
                }
            }
        }
        return serializer;
    }

    public static JSONSerializer getMSerializer() {
        if (mserializer == null) {
            synchronized (FullTextSerializer.class) {
                if (mserializer == null) {
                    mserializer = doGetMapSerializer();
                }
            }
        }
        return mserializer;
    }

    private static JSONSerializer doGetMapSerializer() {
        JsonCustomization.Builder builder =
                JsonCustomization.builder().
                        fromMap(Collections.singletonMap("level", "none")).setNotation(null);
        return HTTPUtils.getJsonSerializerForRest(DataspaceStore.getContext(), builder.build());
    }
}
