package com.alvitra.lib.numalloc;

import java.io.Serializable;
import java.util.TreeSet;

/**
 * Hands out the short numbers 1 to Short.MAX_VALUE. A released number is handed out
 * again, the lowest released one first, before any number that was never used.
 */
public class ShortNumberAllocator implements Serializable
{
    /**
     * The highest number handed out so far.
     */
    private short lastNumber = 0;

    /**
     * Numbers that were released and are free again.
     */
    private TreeSet<Short> released = new TreeSet<>();

    public synchronized short getNumber() throws NumberAllocatorException
    {
        if (!released.isEmpty())
        {
            return released.pollFirst();
        }
        if (lastNumber == Short.MAX_VALUE)
        {
            throw new NumberAllocatorException("All numbers up to " + Short.MAX_VALUE + " are allocated.");
        }
        return ++lastNumber;
    }

    public synchronized void releaseNumber(short number)
    {
        released.add(number);
    }
}
