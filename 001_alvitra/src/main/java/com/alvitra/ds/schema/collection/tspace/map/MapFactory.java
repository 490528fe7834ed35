/*
 * Client-side factory for map collections that forwards setting and reading the key and value type
 * names by method name to the remote factory implementation.
 */
package com.alvitra.ds.schema.collection.tspace.map;

import com.alvitra.ds.schema.collection.AbstractCollectionFactory;

public class MapFactory extends AbstractCollectionFactory {

    public void setKeyType(String keyType) {
        invokeCollectionsMethod("setKeyType", keyType);
    }

    public void setValueType(String valueType) {
        invokeCollectionsMethod("setValueType", valueType);
    }

    public String getKeyType() {
        return invokeCollectionsMethodWithReturn("getKeyType", String.class);
    }

    public String getValueType() {
        return invokeCollectionsMethodWithReturn("getValueType", String.class);
    }
}
