/*
 * Contract for handing back a type's field map, keyed by field key, in a chosen order.
 */
package com.alvitra.omf.xml.xstream.converters.reflection;

import java.util.Map;

public interface FieldKeySorter {
    Map sort(Class type, Map keyedByFieldKey);
}
