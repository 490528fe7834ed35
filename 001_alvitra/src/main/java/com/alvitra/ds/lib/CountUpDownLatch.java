package com.alvitra.ds.lib;

import java.util.concurrent.TimeUnit;

/**
 * A latch whose count can be set again after it has reached zero, so one latch can gate
 * repeated open and close cycles. Waiting threads are released when the count is zero.
 */
public class CountUpDownLatch
{
    private int count;

    /**
     * Sets the count. A count of zero releases the waiting threads.
     */
    public synchronized void setCount(int count)
    {
        this.count = count;
        if (count == 0)
            notifyAll();
    }

    /**
     * Decrements the count and releases the waiting threads when it reaches zero. A count of zero
     * stays zero.
     */
    public synchronized void countDown()
    {
        if (count > 0 && --count == 0)
            notifyAll();
    }

    /**
     * Increments the count, so waiting threads wait again.
     */
    public synchronized void countUp()
    {
        count++;
    }

    /**
     * Returns the current count.
     */
    public synchronized int getCount()
    {
        return count;
    }

    /**
     * Waits until the count is zero.
     */
    public synchronized void await() throws InterruptedException
    {
        while (count > 0)
            wait();
    }

    /**
     * Waits until the count is zero, or until the timeout has passed.
     *
     * @param timeout the longest wait in milliseconds
     * @return true if the count is zero, false if the timeout passed first
     */
    public synchronized boolean await(long timeout) throws InterruptedException
    {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeout);
        while (count > 0)
        {
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0)
                return false;
            TimeUnit.NANOSECONDS.timedWait(this, remaining);
        }
        return true;
    }
}
