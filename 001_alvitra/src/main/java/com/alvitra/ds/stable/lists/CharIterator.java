package com.alvitra.ds.stable.lists;

import java.util.Iterator;

/**
 * Iterator that hands out primitive char values; next() boxes the value returned by nextChar().
 */
public interface CharIterator extends Iterator<Character> {

    char nextChar();

    /**
     * @deprecated Please use {@link #nextChar()}, which avoids boxing each element.
     */
    @Deprecated
    @Override
    default Character next() {
        return nextChar();
    }
}
