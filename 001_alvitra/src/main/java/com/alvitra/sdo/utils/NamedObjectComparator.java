/*
 * Sorts NamedObjects by the case-sensitive String order of their names; a null name throws
 * NullPointerException.
 */
package com.alvitra.sdo.utils;

import com.alvitra.sdo.NamedObject;

import java.util.Comparator;

/**
 * Comparator for sorting named objects list.
 */
public class NamedObjectComparator implements Comparator<NamedObject> {

    @Override
    public int compare(NamedObject object1, NamedObject object2) {
        return object1.getName().compareTo(object2.getName());
    }

}
