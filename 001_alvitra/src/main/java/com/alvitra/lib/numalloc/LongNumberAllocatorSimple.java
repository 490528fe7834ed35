package com.alvitra.lib.numalloc;

import java.io.Serializable;

/**
 * Hands out 1, 2, 3 ... in turn; numbers are never given back.
 */
public class LongNumberAllocatorSimple implements Serializable, Cloneable
{
    private long lastNumber = 0L;

    public synchronized long getNumber()
    {
        return ++lastNumber;
    }

    /**
     * Starts again from 1.
     */
    public synchronized void clear()
    {
        lastNumber = 0L;
    }

    /**
     * The clone continues from the same number, independently of this allocator.
     */
    @Override
    public synchronized LongNumberAllocatorSimple clone()
    {
        try
        {
            return (LongNumberAllocatorSimple) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new RuntimeException(e);
        }
    }
}
