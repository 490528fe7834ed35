package com.alvitra.ds.stable.lists;

import java.util.Comparator;

/**
 * Comparator over primitive bytes. Implementations only need the primitive overload.
 */
@FunctionalInterface
public interface ByteComparator extends Comparator<Byte> {

    int compare(byte first, byte second);

    /**
     * @deprecated Please use {@link #compare(byte, byte)} if the two elements being compared are byte types. Doing so avoids the boxing overhead.
     * The behavior of this method is the same as {@link java.util.Comparator#compare(Object, Object)}.
     *
     */
    @Override
    @Deprecated
    default int compare(Byte first, Byte second) {
        // Unboxing a null Byte throws NullPointerException, so nulls cannot be ordered by this
        // comparator.
        return compare((byte)first, (byte)second);
    }
}
