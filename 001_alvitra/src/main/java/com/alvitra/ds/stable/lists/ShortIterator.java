package com.alvitra.ds.stable.lists;

import java.util.Iterator;

/**
 * Iterator that hands out primitive short values; next() boxes the value returned by nextShort().
 */
public interface ShortIterator extends Iterator<Short> {

    short nextShort();

    /**
     * @deprecated Please use {@link #nextShort()}, which avoids boxing each element.
     */
    @Deprecated
    @Override
    default Short next() {
        return nextShort();
    }
}
