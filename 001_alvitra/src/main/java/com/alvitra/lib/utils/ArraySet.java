package com.alvitra.lib.utils;

import java.util.ArrayList;
import java.util.Set;

/**
 * Array backed collection that conforms to the set interface.
 */
public class ArraySet<T> extends ArrayList<T> implements Set<T>
{
    public ArraySet(){}

    public ArraySet(ArrayList<T> arrayList){super(arrayList);}
}
