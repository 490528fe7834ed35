package com.alvitra.ds.stable.lists;

import java.util.Iterator;

/**
 * Iterator that hands out primitive byte values; next() boxes the value returned by nextByte().
 */
public interface ByteIterator extends Iterator<Byte> {

    byte nextByte();

    /**
     * @deprecated Please use {@link #nextByte()}, which avoids boxing each element.
     */
    @Deprecated
    @Override
    default Byte next() {
        return nextByte();
    }
}
