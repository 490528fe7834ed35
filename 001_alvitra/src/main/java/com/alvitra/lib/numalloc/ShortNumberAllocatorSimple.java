package com.alvitra.lib.numalloc;

import java.io.Serializable;

/**
 * Hands out the short numbers 1, 2, 3 ... in turn; numbers are never given back.
 */
public class ShortNumberAllocatorSimple implements Serializable
{
    private short lastNumber = 0;

    public synchronized short getNumber()
    {
        return ++lastNumber;
    }
}
