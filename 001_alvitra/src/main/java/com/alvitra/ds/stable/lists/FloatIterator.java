package com.alvitra.ds.stable.lists;

import java.util.Iterator;

/**
 * Iterator that hands out primitive float values; next() boxes the value returned by nextFloat().
 */
public interface FloatIterator extends Iterator<Float> {

    float nextFloat();

    /**
     * @deprecated Please use {@link #nextFloat()}, which avoids boxing each element.
     */
    @Deprecated
    @Override
    default Float next() {
        return nextFloat();
    }
}
