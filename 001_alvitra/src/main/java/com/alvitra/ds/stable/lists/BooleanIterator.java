package com.alvitra.ds.stable.lists;

import java.util.Iterator;

/**
 * Iterator that hands out primitive boolean values; next() boxes the value returned by nextBoolean().
 */
public interface BooleanIterator extends Iterator<Boolean> {

    boolean nextBoolean();

    /**
     * @deprecated Please use {@link #nextBoolean()}, which avoids boxing each element.
     */
    @Deprecated
    @Override
    default Boolean next() {
        return nextBoolean();
    }
}
