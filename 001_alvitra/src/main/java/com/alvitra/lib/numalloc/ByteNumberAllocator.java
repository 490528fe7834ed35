package com.alvitra.lib.numalloc;

import java.io.Serializable;
import java.util.TreeSet;

/**
 * Hands out the byte numbers 1 to Byte.MAX_VALUE. A released number is handed out
 * again, the lowest released one first, before any number that was never used.
 */
public class ByteNumberAllocator implements Serializable
{
    /**
     * The highest number handed out so far.
     */
    private byte lastNumber = 0;

    /**
     * Numbers that were released and are free again.
     */
    private TreeSet<Byte> released = new TreeSet<>();

    public synchronized byte getNumber() throws NumberAllocatorException
    {
        if (!released.isEmpty())
        {
            return released.pollFirst();
        }
        if (lastNumber == Byte.MAX_VALUE)
        {
            throw new NumberAllocatorException("All numbers up to " + Byte.MAX_VALUE + " are allocated.");
        }
        return ++lastNumber;
    }

    public synchronized void releaseNumber(byte number)
    {
        released.add(number);
    }
}
