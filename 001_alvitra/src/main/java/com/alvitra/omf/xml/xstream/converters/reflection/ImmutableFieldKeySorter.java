/*
 * Field key sorter that returns the given map unchanged, keeping its existing order.
 */
package com.alvitra.omf.xml.xstream.converters.reflection;

import java.util.Map;

public class ImmutableFieldKeySorter implements FieldKeySorter {

    public Map sort(Class type, Map keyedByFieldKey) {
        return keyedByFieldKey;
    }
}
