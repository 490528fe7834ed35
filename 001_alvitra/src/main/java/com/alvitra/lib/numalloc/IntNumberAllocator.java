package com.alvitra.lib.numalloc;

import java.io.Serializable;
import java.util.TreeSet;

/**
 * Hands out the int numbers 1 to Integer.MAX_VALUE. A released number is handed out
 * again, the lowest released one first, before any number that was never used.
 */
public class IntNumberAllocator implements Serializable
{
    /**
     * The highest number handed out so far.
     */
    private int lastNumber = 0;

    /**
     * Numbers that were released and are free again.
     */
    private TreeSet<Integer> released = new TreeSet<>();

    public synchronized int getNumber() throws NumberAllocatorException
    {
        if (!released.isEmpty())
        {
            return released.pollFirst();
        }
        if (lastNumber == Integer.MAX_VALUE)
        {
            throw new NumberAllocatorException("All numbers up to " + Integer.MAX_VALUE + " are allocated.");
        }
        return ++lastNumber;
    }

    public synchronized void releaseNumber(int number)
    {
        released.add(number);
    }
}
