package com.alvitra.lib.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map that iterates its entries in the order they were first put. It is a semantic type of its
 * own, so it keeps that order when it is serialized.
 */
public class OrderedMap<K, V> extends LinkedHashMap<K, V>
{
    public OrderedMap()
    {
        super();
    }

    public OrderedMap(Map<? extends K, ? extends V> map)
    {
        super(map);
    }
}
