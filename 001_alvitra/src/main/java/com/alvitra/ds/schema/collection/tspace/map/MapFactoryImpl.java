/*
 * Server-side factory for MAP collections that keeps the key and value type names as strings in
 * the inherited properties under KeyType and ValueType, and builds the create statement from them.
 */
package com.alvitra.ds.schema.collection.tspace.map;

import com.alvitra.cli.ds.CollectionType;
import com.alvitra.ds.schema.collection.AbstractCollectionFactoryImpl;
import com.alvitra.ds.session.Session;
import com.alvitra.sef.dii.AccessibleObjectProxy;

public class MapFactoryImpl extends AbstractCollectionFactoryImpl {

    public static final String KEY_TYPE_PROPERTY = "KeyType";
    public static final String VALUE_TYPE_PROPERTY = "ValueType";

    public MapFactoryImpl() {
        super(CollectionType.MAP);
    }

    @Override
    public AccessibleObjectProxy getProxy() {
        return new MapFactory();
    }

    public String getKeyType(Session session) {
        return properties.get(KEY_TYPE_PROPERTY);
    }

    public String getValueType(Session session) {
        return properties.get(VALUE_TYPE_PROPERTY);
    }

    public void setKeyType(Session session, String keyType) {
        // Concatenating with an empty string turns a null argument into the text "null".
        properties.put(KEY_TYPE_PROPERTY, keyType + "");
    }

    public void setValueType(Session session, String valueType) {
        properties.put(VALUE_TYPE_PROPERTY, valueType + "");
    }

    @Override
    public String getCreateSql(Session session, String name) {
        // With name m, key type INTEGER and value type VARCHAR this gives "create X map m
        // (INTEGER, VARCHAR)", where X is the memory model's name.
        return "create " + getMemoryModel(session).name() + " map " + name + " (" + getKeyType(session) + ", " + getValueType(session) + ")";
    }
}
